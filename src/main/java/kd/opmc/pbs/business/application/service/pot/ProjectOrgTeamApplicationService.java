/*
 * Forwards project organisation team operations to one domain service fetched when the class
 * loads. These operations are manager lookup by administrative organisation, member counting,
 * person lookup, saving, parent-id queries and update checks. The class keeps no state, and each
 * method returns whatever that service returns.
 */
package kd.opmc.pbs.business.application.service.pot;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.pot.service.ProjectOrgTeamDomainService;

public class ProjectOrgTeamApplicationService {

    private static final ProjectOrgTeamDomainService POT_DOMAIN = ProjectOrgTeamDomainService.getInstance();

    public static ProjectOrgTeamApplicationService getInstance() {
        return ServiceFactory.getService(ProjectOrgTeamApplicationService.class);
    }

    /**
     * 通过行政组织ID获取管理组长信息
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
        // Each map in the returned list is one row of the domain service's result, passed back
        // without changes.
        return POT_DOMAIN.getMainChargeInfoByOrg(adminOrgId);
    }

    /**
     * 根据项目组织id统计组成员人数
     */
    public int countMember(Long potId) {
        return POT_DOMAIN.countMember(potId);
    }

    /**
     * 根据人员主数据id获取人员主数据
     */
    public DynamicObject getPerson(long personId) {
        return POT_DOMAIN.getPerson(personId);
    }

    /**
     * 保存项目组信息
     */
    public void save(DynamicObject[] dataEntities) {
        POT_DOMAIN.save(dataEntities);
    }

    /**
     * 根据父级组织id查询项目信息
     */
    public DynamicObjectCollection queryPotByParentId(Long parentId) {
        return POT_DOMAIN.queryPotByParentId(parentId);
    }

    /**
     * @Description 判断项目组是否可修改
     */
    public boolean canUpdate(Long primaryKeyValue) {
        return POT_DOMAIN.canUpdate(primaryKeyValue);
    }


    /**
     * Takes no arguments and returns nothing; the whole status change is carried out inside the
     * domain service.
     */
    public void TeamStatusChange() {
        POT_DOMAIN.TeamStatusChange();
    }
}
