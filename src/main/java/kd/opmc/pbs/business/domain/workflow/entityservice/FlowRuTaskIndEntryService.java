/*
 * Queries and deletes the indicator rows of pbs_flowrutaskindentry that belong to running tasks.
 * Rows are looked up by a list of task ids, and they are deleted by one task id together with a
 * list of indicators.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskIndEntryService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskindentry");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public static FlowRuTaskIndEntryService getInstance() {
        return ServiceFactory.getService(FlowRuTaskIndEntryService.class);
    }

    //根据RuTask查询entry
    public DynamicObject[] queryRuTaskIndEntrysByTaskIds(List<Long> taskIds) {
        // Besides each row's indicator and areareg, it returns the owning task's id and that
        // task's role id, so callers can group the rows by task or role.
        String selectFields = "entryid, rutask.id,rutask.flowrurole.id, indicator,areareg";
        QFilter qFilter = new QFilter("rutask", "in", taskIds);
        return query(selectFields, qFilter.toArray());
    }

    /**
     * 删除流程实例任务下的具体指标行
     *
     * @param taskId
     * @param indicators
     * @return
     */
    public boolean deleteRuTaskIndEntryByTaskAndIndicator(Long taskId, List<Long> indicators) {
        QFilter qFilter = new QFilter("rutask", "=", taskId).and("indicator", "in", indicators);
        // Only rows of the given task whose indicator is in the list are removed; the result is
        // true when at least one row was deleted.
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }
}
