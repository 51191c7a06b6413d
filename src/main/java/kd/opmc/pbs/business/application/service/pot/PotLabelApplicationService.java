/*
 * Serves as the application-layer entry point for project member labels, covering lookup by
 * project organisation id, deletion from the list and edit views, saving, and enabling or
 * disabling. Every method forwards its arguments unchanged to one label domain service, fetched
 * when the class loads. Because that service is shared, this class keeps no state of its own.
 */
package kd.opmc.pbs.business.application.service.pot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.pot.service.PotLabelDomainService;

public class PotLabelApplicationService {

    private static final PotLabelDomainService LABEL_DOMAIN_SERVICE = PotLabelDomainService.getInstance();

    public static PotLabelApplicationService getInstance() {
        return ServiceFactory.getService(PotLabelApplicationService.class);
    }

    /**
     * 根据项目组织id获取项目成员标签list
     */
    public DynamicObject[] queryLabels(long potId) {
        return LABEL_DOMAIN_SERVICE.queryLabels(potId);
    }

    /**
     * 删除项目成员标签
     */
    public void deleteLabelById(List<Long> deleteIds) {
        LABEL_DOMAIN_SERVICE.deleteLabelById(deleteIds);
    }

    /**
     * 编辑页删除项目组成员标签
     */
    public void deleteEditLabelById(List<Long> deleteIds) {
        LABEL_DOMAIN_SERVICE.deleteEditLabelById(deleteIds);
    }

    /**
     * 保存标签
     */
    public void saveLabels(DynamicObjectCollection entryEntity, Long potId) {
        LABEL_DOMAIN_SERVICE.saveLabels(entryEntity, potId);
    }

    /**
     * 禁用标签
     */
    public boolean disable(List<DynamicObject> selectDys) {
        // The boolean result comes straight from the domain service, and this layer adds no
        // meaning to it; enable below behaves the same way.
        return LABEL_DOMAIN_SERVICE.disable(selectDys);
    }

    /**
     * 启用标签
     */
    public boolean enable(List<DynamicObject> selectedEntry) {
        return LABEL_DOMAIN_SERVICE.enable(selectedEntry);
    }
}
