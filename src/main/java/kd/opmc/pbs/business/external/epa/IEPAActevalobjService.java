/*
 * Declares the lookups and state changes the pbs workflow side needs on epa evaluation objects and
 * interview objects. It reads them singly or in batches and maps object ids to people,
 * organisations, indicators and performance-file details. It also records flow instance ids and
 * marks the evaluation, indicator and interview stages finished. Batch queries take id lists and
 * return maps keyed by object id. getInstance resolves the implementation through ServiceFactory,
 * so callers depend only on this interface.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * 评估活动结果接口
 */
public interface IEPAActevalobjService {

    public static IEPAActevalobjService getInstance() {
        return ServiceFactory.getService(IEPAActevalobjService.class);
    }

    /**
     * 根据id，获取活动id，人员id
     *
     * @param actevalobjId
     * @return
     */
    public DynamicObject getActevalobjById(Long actevalobjId);

    /**
     * 根据面谈对象id获取面谈对象
     *
     * @param interviewobjId
     * @return
     */
    public DynamicObject getInterViewobjById(Long interviewobjId);

    /**
     * 根据评估对象id，获取对应绩效档案的组织id
     *
     * @param actevalobjIdList
     * @return
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList);

    /**
     * 根据评估对象id,获得考核单负责人
     *
     * @param actevalobjIdList 评估对象id
     * @return
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList);

    /**
     * 根据评估对象id,获得考核计划制定人
     *
     * @param actevalobjIdList 考核评价id
     * @return
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList);

    /**
     * 根据评估id，获得考核单创建人
     *
     * @param actevalobjIdList 考核评价id
     * @return
     */
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList);

    /**
     * 根据评估对id拿生成节点序列及流程状态
     *
     * @param actevalobjIds
     * @return
     */
    public DynamicObject[] getActevalobjArrayById(List<Long> actevalobjIds);


    /**
     * 根据评估对id拿生成节点序列及流程状态
     *
     * @param interobjIds
     * @return
     */
    public DynamicObject[] getInterviewobjArrayById(List<Long> interobjIds);

    /**
     * 根据评估对象id获得评估指标
     */
    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> evalObjIds);


    /**
     * Takes interview-object ids like getInterviewobjArrayById, but the implementation sends it to
     * a separately named remote method.
     */
    public DynamicObject[] getIntObjArrayById(List<Long> intObjIds);

    /**
     * Returns a list rather than a map; workflowType is sent along with the ids to build the flow
     * process objects.
     */
    List<FlowRuProcBo> buildFlowRuProcBosByObjIds(List<Long> evalObjIds, String workflowType);

    /**
     * Both id lists go in one call and come back as a single map of id to entry row, so the
     * argument order objGenIndicatorIds then objAddsubIndicatorIds matters.
     */
    Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds, List<Long> objAddsubIndicatorIds);

    void completeEvaluate(Long actEvalObjId);

    void finishIndicator(List<Long> objIds);

    /**
     * Takes two Long-to-Long maps, fomulateInsMap and evalInsMap, and reports the outcome as a
     * boolean; updateIntObjFlowInstance is the single-map counterpart for interview objects.
     */
    boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap);

    boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap);

    /**
     * Name lookups keyed by object id: this one for evaluation objects, the next for interview
     * objects.
     */
    Map<Long,String> queryActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds);

    Map<Long,String> queryInterViewObjPerffileNamesByObjIds(List<Long> interObjIds);

    Map<Long, Map<String, String>> queryActEvalObjPerffilePersonInfo(List<Long> evalObjIds);

    Map<Long, Map<String, String>> queryInterViewObjPerffilePersonInfo(List<Long> interObjIds);

    void finishIntview(List<Long> intObjIds);


    /**
     * Unlike the batch queries above, this is scoped by one activity id and filtered by
     * authorizedIdList and businessType, returning id-to-id-list mappings.
     */
    Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType);

    Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList);
}
