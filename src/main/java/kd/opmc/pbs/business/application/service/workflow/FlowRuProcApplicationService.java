/*
 * Collects the application-layer operations for running process instances and routes each one to
 * one of five shared services. The process domain service handles pause, restart, handler changes,
 * submission and task status. The monitor service supplies report DataSets, and the support
 * service answers node, task and role queries. A second-level service handles batch tasks and
 * rollbacks, and a node entity service maps tasks to definition nodes. All five are static fields
 * fetched when the class loads. The class's only logic of its own is grouping already-loaded task
 * entities by their runtime node id.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuMonitorDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

/**
 * 流程运行相关应用服务
 *
 */
public class FlowRuProcApplicationService {

    /**
     * 流程实例业务服务
     */
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    /**
     * Report and name lookups go through this monitor service, which is separate from the process
     * service that pauses, restarts and submits.
     */
    private static final FlowRuMonitorDomainService FLOW_RU_MONITOR_DOMAIN_SERVICE = FlowRuMonitorDomainService.getInstance();
    /**
     * Lookups of nodes, tasks, roles and process instances by id go through this service.
     */
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    /**
     * Batch task queries, batchRollbackTasks and every rollback-to variant are routed to this
     * service.
     */
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    /**
     * Used only by queryDefNodeByTaskIds; the single-id queryDefNodeByTaskId goes to the process
     * domain service instead.
     */
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    /**
     * 获取 FlowRuProcApplicationService 实例
     */
    public static FlowRuProcApplicationService getInstance() {
        return ServiceFactory.getService(FlowRuProcApplicationService.class);
    }


    /**
     * 根据活动ID获取活动名称
     *
     * @param ids 活动ID
     * @return 活动名称
     */
    public Map<Long, String> queryActivityNameByIds(List<Long> ids) {
        return FLOW_RU_MONITOR_DOMAIN_SERVICE.queryActivityNameByIds(ids);
    }

    /**
     * 获取流程运行统计报表数据
     *
     * @return 返回结果集
     */
    public DataSet queryFlowRuntimeReportDataSet(Long id) {
        // The four report methods each pass one Long id to the monitor service and hand its
        // DataSet back to the caller as returned.
        return FLOW_RU_MONITOR_DOMAIN_SERVICE.queryFlowRuntimeReportDataSet(id);
    }

    /**
     * 查询流程的数据透视图
     */
    public DataSet queryFlowTaskReportDataSet(Long id) {
        return FLOW_RU_MONITOR_DOMAIN_SERVICE.queryFlowTaskReportDataSet(id);
    }


    /**
     * 节点中的任务报表数据查询
     */
    public DataSet queryFlowNodeReportDataSet(Long id) {
        return FLOW_RU_MONITOR_DOMAIN_SERVICE.queryFlowNodeReportDataSet(id);
    }

    /**
     * 流程节点分录查询
     */
    public DataSet queryFlowRuntimeNodeReportDataSet(Long id) {
        return FLOW_RU_MONITOR_DOMAIN_SERVICE.queryFlowRuntimeNodeReportDataSet(id);
    }

    /**
     * 根据流程实例id查询所有的节点
     */
    public DynamicObject[] queryAllNodeByProcId(Long ruProcId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryAllNodeByProcId(ruProcId);
    }

    /**
     * 根据流程实例id查询所有的任务
     */
    public DynamicObject[] queryAllTaskByProcId(Long ruProcId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryAllTaskByProcId(ruProcId);
    }

    /**
     * 根据流程实例id查询所有的角色
     */
    public DynamicObject[] queryAllRoleByProcId(Long ruProcId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryAllRoleByProcId(ruProcId);
    }

    /**
     * 暂停流程
     *
     * @param procIdList 流程实例ID
     * @param pauseType  流程暂停类型
     */
    public void pauseProcess(List<Long> procIdList, String pauseType, String describe) {
        // pauseType and describe travel with the id list to the domain service, and this method
        // checks none of them.
        FLOW_RU_PROC_DOMAIN_SERVICE.pauseProcess(procIdList, pauseType, describe);
    }

    /**
     * 重启流程
     *
     * @param procIdList 流程实例ID
     */
    public void restartProcess(List<Long> procIdList) {
        FLOW_RU_PROC_DOMAIN_SERVICE.restartProcess(procIdList);
    }

    /**
     * 是否不准重启
     *
     * @param getruProcId 实例编号
     * @return 是否不准重启
     */
    public boolean notPrepareRestart(Long getruProcId) {
        // A true result means restart is not allowed; the value comes from the process domain
        // service unchanged.
        return FLOW_RU_PROC_DOMAIN_SERVICE.notPrepareRestart(getruProcId);
    }

    /**
     * 根据流程实例ID列表查询流程实例
     *
     * @param procIds 流程实例ID，必填
     * @return 流程实例列表
     */
    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryProcByProcIds(procIds);
    }

    /**
     * 查询流程实例状态
     */
    public String queryProcStatus(Long procId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryProcStatus(procId);
    }

    /**
     * 判断是否允许变更经办人
     *
     * @param taskId 当前任务，必填
     * @return true：允许 false：不允许
     */
    public boolean isAllowedChangeHandler(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.isAllowedChangeHandler(taskId);
    }

    /**
     * 变更经办人前暂停
     *
     * @param procId 流程实例ID
     */
    public void pauseProcessForChangeHandler(Long procId) {
        // Pausing for a handler change is a separate call from changeHandler; this class does not
        // chain the two, so the caller sets the order.
        FLOW_RU_PROC_DOMAIN_SERVICE.pauseProcessForChangeHandler(procId);
    }

    /**
     * 变更经办人
     *
     * @param personId 新经办人
     */
    public boolean changeHandler(Long taskId, Long personId) {
        // Goes to the process domain service, the same one that answers isAllowedChangeHandler,
        // and returns its boolean as is.
        return FLOW_RU_PROC_DOMAIN_SERVICE.changeHandler(taskId, personId);
    }

    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> ruNodeIds) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryTaskByNodeIds(ruNodeIds);
    }

    /**
     * In this id-based form the domain service resolves the tasks for the node ids itself, while
     * the overload below groups entities the caller already holds.
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(List<Long> ruNodeIds) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryCanSetHandlerTaskByNodeIds(ruNodeIds);
    }

    /**
     * Groups the given task entities by the value of their flowrunode.id property, using only data
     * already on each entity. Within each list, tasks keep their array order, but the HashMap
     * imposes no order on its keys. For example, tasks A and C on node 5 and task B on node 7 give
     * {5: [A, C], 7: [B]}. An empty array gives an empty map, and a null array throws
     * NullPointerException when the loop starts.
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(ExtendedDataEntity[] taskEntity) {
        // The initial capacity of 16 is only a sizing hint; the map still grows past 16 node ids.
        Map<Long, List<DynamicObject>> nodeIdTaskDyListMap = new HashMap<>(16);
        for (ExtendedDataEntity task : taskEntity) {
            // The node id is read through the dotted property path on the task's data entity and
            // held as a Long so it can serve as the map key.
            Long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
            // A node seen for the first time gets a new list holding this task; later tasks for
            // the same node are appended to that list.
            if (nodeIdTaskDyListMap.get(ruNodeId) == null) {
                List<DynamicObject> taskDyList = new ArrayList<>(10);
                taskDyList.add(task.getDataEntity());
                nodeIdTaskDyListMap.put(ruNodeId, taskDyList);
            } else {
                List<DynamicObject> taskDyList = nodeIdTaskDyListMap.get(ruNodeId);
                taskDyList.add(task.getDataEntity());
            }
        }
        return nodeIdTaskDyListMap;
    }

    /**
     * 根据评估对象id查询流程实例
     */
    public DynamicObject[] queryProcByEvaObjIds(List<Long> actEvalObjIds) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.queryProcByEvaObjIds(actEvalObjIds);
    }

    public DynamicObject[] queryNoOperateTasksById(List<Long> ids) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.queryNoOperateTasksById(ids);
    }

    public Map<Long, String> queryRoleStatusByIds(List<Long> taskIds) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.queryRoleStatusByIds(taskIds);
    }

    /**
     * Takes a QFilter the caller has already prepared; building the filter conditions is the
     * caller's job.
     */
    public Map<Long, List<Map<String, Long>>> queryBatchTaskByFitlers(QFilter qFilter) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.queryBatchTaskByFitlers(qFilter);
    }

    public List<Map<String, Object>> getBatchTaskDetails(Long taskId, QFilter cusFilter) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.getBatchTaskDetails(taskId, cusFilter);
    }

    public Map<Long, List<Map<String, Object>>> getAllBatchTaskDetails(List<Long> taskIds) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.getAllBatchTaskDetails(taskIds);
    }

    public boolean isFormulateLastTask(Long taskId) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.isFormulateLastTask(taskId);
    }

    /**
     * 根据任务id查询节点存根并获取责任角色
     *
     * @param taskId 任务id
     * @return 节点存根
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.queryNodeRoleByTask(taskId);
    }

    public FlowRuNodeBo getRuNodeInstance(Long ruNodeId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.getRuNodeInstance(ruNodeId);
    }

    /**
     * 根据taskId查询出对应的任务数据
     */
    public DynamicObject getTaskById(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.getTaskById(taskId);
    }

    /**
     * 校验任务是否可以提交
     */
    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.getSubmitTaskStatus(taskIds);
    }

    /**
     * 提交任务
     */
    public boolean submitTask(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(taskId);
    }

    /**
     * This list overload of submitTask returns one boolean per task id, as supplied by the domain
     * service.
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(taskIds);
    }

    public Long queryDefNodeByTaskId(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.queryDefNodeByTaskId(taskId);
    }

    public Map<Long, Long> queryDefNodeByTaskIds(List<Long> taskIds) {
        return FLOW_RU_NODE_ENTITY_SERVICE.queryDefNodeByTaskIds(taskIds);
    }

    /**
     * 驳回任务
     *
     * @return 校验结果
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> ruTaskIds, String reason) {
        // The outcome comes back as a FlowValidateResultBo from the second-level service, and
        // reason is forwarded together with the id list.
        return FLOW_RUSECOND_DOMAIN_SERVICE.batchRollbackTasks(ruTaskIds, reason);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.queryTaskByIds(taskIds);
    }

    /**
     * 查询任务的执行状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    public String getTaskStatus(Long taskId) {
        // The public name differs from the delegate: this calls getTaskStateCode on the process
        // domain service and returns its String.
        return FLOW_RU_PROC_DOMAIN_SERVICE.getTaskStateCode(taskId);
    }


    /**
     * 获取 对应的顺序字段
     */
    public Map<Long, Integer> getTaskIdIndexMap(List<Long> taskIds) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.getTaskIdIndexMap(taskIds);
    }

    /**
     * 获取 nodeIdMap 和 taskIdMap
     */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> ruTaskIds) {
        // Both maps come back in one NodeIdAndTaskIdMapVO from the second-level service, so a
        // single call serves both the node and the task lookups.
        return FLOW_RUSECOND_DOMAIN_SERVICE.getNodeIdAndTaskIdMapVO(ruTaskIds);
    }

    /**
     * 判断对应的流程定义中是否存在进行中或已完成的流程实例
     *
     * @param activityIds 需要判断的活动id
     * @param procDefId   流程定义id
     */
    public DynamicObject[] haveInHandCompleteProcs(Long activityIds, Long procDefId) {
        // Delegates to procsProgressingOrFinishByProdefActivity, passing the single activity id
        // first and the definition id second, and returns its DynamicObject array.
        return FLOW_RU_PROC_DOMAIN_SERVICE.procsProgressingOrFinishByProdefActivity(activityIds, procDefId);
    }

    /**
     * 回退到指定节点
     *
     * @param rollbackParamBos 回退参数
     * @return 需要的结果
     */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> rollbackParamBos) {
        // The three rollback methods differ only in the delegate they call; each takes the same
        // RollbackParamBo list and returns a FlowValidateResultBo.
        return FLOW_RUSECOND_DOMAIN_SERVICE.rollbackToSpecifiedNode(rollbackParamBos);
    }

    /**
     * 回退到上一节点或角色
     *
     * @param rollbackParamBos 回退的参数
     * @return 需要的结果
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBos) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.rollbackToLastNodeOrRole(rollbackParamBos);
    }

    /**
     * 回退到任务
     *
     * @param rollbackParamBos 回退参数
     * @return 需要的结果
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> rollbackParamBos) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);
    }

}
