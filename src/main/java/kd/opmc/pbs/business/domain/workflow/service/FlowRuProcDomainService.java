/*
 * Drives runtime workflow instances, which are stored as process, node, role and task records,
 * through their life: starting, pausing, restarting, ending, exiting, stopping and submitting
 * tasks. Submission either marks tasks processed and publishes them (submitTaskToMQ) or advances
 * the flow in place (dealSubmitTask → doSubmitTasks → runProcess). runProcess finishes a role,
 * activates the next role in turnover order, or finishes the node; the process then moves to its
 * next node by index or completes. Status codes on each record and the process's "entryentity"
 * list of current running roles are the shared state, and setCurrentRunRole rebuilds that list.
 * The workflow type codes "1", "2" and "3" choose which nodes expire sibling tasks, trigger score
 * calculation, allow same-handler skipping, and which completion call runs at the end.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.impl.mq.SubmitTaskPublisher;
import kd.opmc.pbs.business.domain.extpoint.IJumpTaskForNoAuditorService;
import kd.opmc.pbs.business.domain.extpoint.IWorkflowSupportCopyService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskProcLogEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowDefRoleOutEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPAEvalResultCalcService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 流程运行实例‘动作’相关领域服务
 */
public class FlowRuProcDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuProcDomainService.class);
    /**
     * The entity and domain service singletons are resolved once, when the class loads, and every
     * instance shares them; every runtime record this class reads or writes goes through them.
     */
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final IEPAEvalResultCalcService IEPA_EVAL_RESULT_CALC_SERVICE = IEPAEvalResultCalcService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    private static final IEPAActevalobjService IEPA_ACTEVALOBJ_SERVICE = IEPAActevalobjService.getInstance();
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();
    private static final FlowRuTaskProcLogEntityService FLOW_RUTASK_LOG_SERVICE = FlowRuTaskProcLogEntityService.getInstance();
    private static final FlowCooperateRuProcDomainService FLOW_COOPERATE_RU_PROC_DOMAIN_SERVICE = FlowCooperateRuProcDomainService.getInstance();
    private static final IJumpTaskForNoAuditorService I_JUMP_TASK_FOR_NO_AUDITOR_SERVICE = IJumpTaskForNoAuditorService.getInstance();

    private static final IWorkflowSupportCopyService I_WORKFLOW_SUPPORT_COPY_SERVICE = IWorkflowSupportCopyService.getInstance();

    /**
     * 获取领域服务实例
     */
    public static FlowRuProcDomainService getInstance() {
        // Returns whatever ServiceFactory registers for this class; the public no-argument
        // constructor below also allows direct creation.
        return ServiceFactory.getService(FlowRuProcDomainService.class);
    }

    public FlowRuProcDomainService() {
    }

    /**
     * 启动实例
     *
     * @param flowRuProcBo -
     */
    public FlowRuResultBo startProcess(FlowRuProcBo flowRuProcBo) {
        // Logged at error level, so this start trace reaches the error log on every start and not
        // only when a start fails.
        LOG.error("begin startProcess,actevaObjId is [{}],flowvid is [{}],traceId is [{}]",
                flowRuProcBo.getActEvalObjId(), flowRuProcBo.getFlowVid(), RequestContext.get().getTraceId());
        long procStart = System.currentTimeMillis();

        FlowRuResultBo resultBo = new FlowRuResultBo();
        // 1.初始化getWorkFlow
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);

        // A fresh batch service is created on each call; initializWorkflowMap fills workflowMap
        // keyed by id, and both the flow version and the flow definition are then read from that
        // same map.
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowMap(Collections.singletonList(flowRuProcBo), workflowMap);
        Long flowDefId = flowRuProcBo.getFlowDefId();
        DynamicObject workflow = workflowMap.get(flowRuProcBo.getFlowVid());
        DynamicObject flowDef = workflowMap.get(flowDefId);

        //先判断流程是否存在，若不存在，则可以发起
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.generateEmptyDynamicObject();
        // 2. 生成Proc  3. 生成Node 包括任务；  4. 生成Role  5. 生成Task
        List<DynamicObject> ruNodeList = new ArrayList<>(10);
        // If the evaluation object already has an instance of this definition, the first one
        // returned is reused together with all its nodes; only when none exists are the process,
        // nodes and roles generated, so a repeated start does not create a second instance.
        DynamicObject[] runProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIdAndDefprocId(flowRuProcBo.getActEvalObjId(), flowDefId);
        if (runProcDyns.length < 1) {
            //流程不存在
            ruProc = FLOW_RU_PROC_ENTITY_SERVICE.generateRuProcess(flowRuProcBo, flowDef, workflow.getString("name"), Boolean.TRUE);
            ruNodeList = FLOW_RU_NODE_ENTITY_SERVICE.generateRuNode(ruProc, flowDef, Boolean.TRUE);
            FLOW_RU_ROLE_ENTITY_SERVICE.generateRuRole(ruNodeList, flowDef, false, flowRuProcBo, Boolean.TRUE);
        } else {
            //流程已经存在
            ruProc = runProcDyns[0];
            Collections.addAll(ruNodeList, FLOW_RUSUP_DOMAIN_SERVICE.queryAllNodeByProcId(ruProc.getLong("id")));
        }
        // 6. 处理跨越循环发起评估的情况
        CROSS_SCORE_DOMAIN_SERVICE.dealCrossNodeForStartProc(flowRuProcBo, ruProc, ruNodeList);

        // 7. 更新Proc,并且开启运行Node相关流程， 8. 生成过程流转记录
        DynamicObject ruNode = ruNodeList.get(0);
        // The process is loaded again by key and the updates below go onto that loaded copy;
        // ruNodeList.get(0) is the node that becomes current, so an empty node list fails with
        // IndexOutOfBoundsException.
        Long ruProcId = (Long) ruProc.getPkValue();
        DynamicObject updateProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
        // majorproc points at the process's own id.
        updateProc.set("majorproc", ruProcId);
        updateProc.set("currentnode", ruNode);
        updateProc.set("updatestatustime", new Date());
        // 激活首个节点，并按激活结果设置流程状态
        boolean isPending = FLOW_RUSUP_DOMAIN_SERVICE.activeRuNode(ruNode, ruProc);
        if (isPending) {
            updateProc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
        } else {
            updateProc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        }

        //发起流程时设置当前运行角色
        setCurrentRunRole(updateProc, ruNode);
        // The process is saved only after setCurrentRunRole has refilled its running-role entries,
        // so the saved record already lists the first node's active roles.
        FLOW_RU_PROC_ENTITY_SERVICE.saveOne(updateProc);
        // Every task of the process, including tasks of a reused instance, is stamped with this
        // start's batch number and saved in one call.
        DynamicObject[] ruTaskDyns = FLOW_RU_TASK_ENTITY_SERVICE.queryAllTasksByProcId(ruProcId);
        for (DynamicObject ruTask : ruTaskDyns) {
            ruTask.set("batchno", flowRuProcBo.getBatchNo());
        }
        FLOW_RU_TASK_ENTITY_SERVICE.save(ruTaskDyns);
        // The result reports the process id, the handler-setting mode passed in and whether the
        // first node is pending.
        resultBo.setRuProcId(ruProcId);
        resultBo.setHandlerGetMode(flowRuProcBo.getSettingMode());
        resultBo.setPending(isPending);
        // 耗时埋点
        long procEnd = System.currentTimeMillis();

        // The elapsed milliseconds run from the start log to just before returning.
        LOG.info("procEnd-procStart takes time : {} ms", (procEnd - procStart));
        return resultBo;
    }

    /**
     * 批量生成运行流程，流程为待处理中。
     *
     * @param flowRuProcBo -
     * @return 运行流程id
     */
    public List<Long> preCreateProcessInstance(FlowRuProcBo flowRuProcBo) {
        // Pre-creation is handled entirely by the second-level domain service.
        return FLOW_RUSECOND_DOMAIN_SERVICE.preCreateProcessInstance(flowRuProcBo);
    }

    /**
     * 重置运行流程
     */
    public void resetProcess() {
        // 特殊运维，禁止删除数据、重置等高危操作
    }

    /**
     * 结束运行流程
     *
     * @param ruProcId 流程id
     */
    public boolean endProcess(Long ruProcId) {
        // Returns false for a missing or zero id without touching any record.
        if (null == ruProcId || ruProcId.equals(0L)) {
            return Boolean.FALSE;
        }
        // The process status, modifier and timestamps are written together with a single date
        // value.
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        // 流程实例都置为已废弃
        ruProc.set("procstatus", FlowRuProcStatusEnum.DEPRECATED.getCode());
        ruProc.set("updatestatustime", date);
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);
        // Only the process and its tasks change here; unlike expiredAllProcStatus, the nodes and
        // roles keep their current status.
        FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);

        // 所有的任务置为已过期
        DynamicObject[] taskArray = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByProcIds(Collections.singletonList(ruProcId));
        // Every task of the process becomes EXPIRED, whatever its earlier status, and then the
        // tasks are saved in one call.
        FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(taskArray, FlowRuTaskStatusEnum.EXPIRED.getCode());
        FLOW_RU_TASK_ENTITY_SERVICE.save(taskArray);
        return true;
    }

    /**
     * 暂停运行流程
     *
     * @param ruProcIds 运行流程id列表
     * @param pauseType 暂停原因 {@link FLowOpEnum}
     * @param describe  暂停说明
     */
    public void pauseProcess(List<Long> ruProcIds, String pauseType, String describe) {
        //同时在该业务中，更新流程实例、流程节点、流程流转记录；
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(ruProcIds);

        // Both lists are sized to the process count because each process adds exactly one
        // current-node id and one op record.
        List<Long> ruNodeIds = new ArrayList<>(ruProcs.length);
        List<DynamicObject> opRecords = new ArrayList<>(ruProcs.length);

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        for (DynamicObject ruProc : ruProcs) {
            // The current node id is collected here so that the running nodes can be paused in one
            // query after the loop.
            ruNodeIds.add(ruProc.getLong("currentnode.id"));

            // 流程实例都置为已暂停
            ruProc.set("procstatus", FlowRuProcStatusEnum.STOP.getCode());
            ruProc.set("updatestatustime", date);
            ruProc.set("modifier", userId);
            ruProc.set("modifytime", date);

            //生成流转记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            // The pause reason and description are stored on the op record, not on the process.
            opRecord.set("pausetype", pauseType);
            opRecord.set("optype", FLowOpEnum.PAUSE.getValue());
            //暂停说明字段
            opRecord.set("description", describe);
            opRecords.add(opRecord);
        }
        // Processes and op records are written before the node check below runs.
        FLOW_RU_PROC_ENTITY_SERVICE.save(ruProcs);
        FLOW_RU_OP_ENTITY_SERVICE.save(opRecords.toArray(new DynamicObject[0]));

        //运行中当前节点改为：暂停
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryRunningNodeByPks(ruNodeIds);
        //一对一
        if (ruNodes.length != ruProcs.length) {
            // Each process must have its current node in RUNNING status: for example, with 3
            // processes but one current node already stopped, only 2 nodes come back and a
            // KDException is thrown.
            String msg = String.format("pauseProcess: runtime node status is invalid, ruNodeIds:%s", ruNodeIds);
            LOG.error(msg);
            throw new KDException(new ErrorCode("pauseProcess", msg));
        }
        for (DynamicObject ruNode : ruNodes) {
            // Every returned running node gets the STOP status, with the same date and user as the
            // processes.
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.STOP.getCode());
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
        }
        FLOW_RU_NODE_ENTITY_SERVICE.save(ruNodes);
    }

    /**
     * 重启运行流程
     *
     * @param ruProcIds 流程id
     */
    public void restartProcess(List<Long> ruProcIds) {
        //同时在该业务中，更新流程实例、流程节点、流程流转记录；
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(ruProcIds);

        // These lists are sized like the pause case; one current-node id and one START op record
        // are added per process.
        List<Long> ruNodeIds = new ArrayList<>(ruProcs.length);
        List<DynamicObject> opRecords = new ArrayList<>(ruProcs.length);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        //更新流程实例
        Map<Long, DynamicObject> procMap = Maps.newHashMapWithExpectedSize(ruProcs.length);
        for (DynamicObject ruProc : ruProcs) {
            // procMap lets the later steps find the process of a pending node or of a notified
            // task by id.
            procMap.put((Long) ruProc.getPkValue(), ruProc);
            ruNodeIds.add(ruProc.getLong("currentnode.id"));

            // 流程实例都置为已运行
            ruProc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            ruProc.set("updatestatustime", date);
            ruProc.set("modifier", userId);
            ruProc.set("modifytime", date);

            //生成流转记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            // Each restart is recorded as a START op on the process.
            opRecord.set("optype", FLowOpEnum.START.getValue());
            opRecords.add(opRecord);
        }
        FLOW_RU_PROC_ENTITY_SERVICE.save(ruProcs);
        FLOW_RU_OP_ENTITY_SERVICE.save(opRecords.toArray(new DynamicObject[0]));

        // Only nodes in PENDING or STOP status are returned; if any current node is in another
        // status the counts differ and a KDException is thrown after the processes and op records
        // have already been written.
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryPendingOrStopNodeByPks(ruNodeIds);
        //一对一
        if (ruNodes.length != ruNodeIds.size()) {
            String msg = String.format("restartProcess: runtime node status is invalid, ruNodeIds:%s", ruNodeIds);
            LOG.error(msg);
            throw new KDException(new ErrorCode("restartProcess", msg));
        }
        List<Long> pendingNodeIds = new ArrayList<>();
        List<Long> stopNodeIds = new ArrayList<>(ruNodeIds.size());
        for (DynamicObject ruNode : ruNodes) {
            // The node status before this call decides the follow-up: PENDING nodes go to
            // restartPendingNode, all others (STOP) have their handlers notified.
            if (FlowRuNodeStatusEnum.PENDING.getCode().equals(ruNode.getString("nodestatus"))) {
                pendingNodeIds.add((Long) ruNode.getPkValue());
            } else {
                stopNodeIds.add((Long) ruNode.getPkValue());
            }
            // Both groups are set to RUNNING and saved before either follow-up runs.
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
        }
        FLOW_RU_NODE_ENTITY_SERVICE.save(ruNodes);

        // 1. 处于待激活节点，等待时间运行节点
        if (pendingNodeIds.size() > 0) {
            // Restarting pending nodes is handled entirely by the second-level domain service,
            // which receives the process map and the node ids.
            restartPendingNode(procMap, pendingNodeIds);
        }

        // 2.处于暂停状态的节点，直接给处理人发消息
        if (stopNodeIds.size() > 0) {
            // Each handler task of the formerly stopped nodes triggers one RESTART notification,
            // sent with that task's own process from procMap.
            DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskHandlersByNodeIds(stopNodeIds);
            if (tasks.length > 0) {
                for (DynamicObject task : tasks) {
                    FLOW_RUSUP_DOMAIN_SERVICE.notifyHandler(procMap.get(task.getLong("flowruproc.id")), task, FlowRuMsgEnum.RESTART);
                }
            }
        }
    }

    public boolean notPrepareRestart(Long ruProcId) {
        // The check is answered entirely by the second-level domain service.
        return FLOW_RUSECOND_DOMAIN_SERVICE.notPrepareRestart(ruProcId);
    }

    /**
     * 重启待运行节点
     *
     * @param procMap       流程实例ID-对象映射
     * @param pendingNodeIds 流程节点id
     */
    private void restartPendingNode(Map<Long, DynamicObject> procMap, List<Long> pendingNodeIds) {
        // Pending nodes are restarted entirely by the second-level domain service.
        FLOW_RUSECOND_DOMAIN_SERVICE.restartPendingNode(procMap, pendingNodeIds);
    }


    /**
     * 开始处理当前任务
     *
     * @param taskId 任务id
     * @return 是否成功
     */
    public boolean processTask(Long taskId) {
        // Only a WAITING task moves to PROCESSING, stamped with the time and the current user; a
        // task in any other status, including PROCESSING, is left as is and false is returned.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(task, FlowRuTaskStatusEnum.PROCESSING.getCode(), new Date(), UserServiceHelper.getCurrentUserId());
            FLOW_RU_TASK_ENTITY_SERVICE.saveOne(task);
            return true;
        }
        return false;
    }

    /**
     * 为待处理或处理中的任务设置退回标志
     *
     * @param taskIds 任务id列表
     * @return 提交结果
     */
    public boolean resetRollBackedMark(List<Long> taskIds) {
        // Only tasks in WAITING or PROCESSING get isrollbacked set to 1; the method returns true
        // only if at least one task was updated and saved.
        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
        if (taskObjs != null && taskObjs.length > 0) {
            //待处理或处理中的任务清单
            List<DynamicObject> resetRollBackTasks = Arrays.stream(taskObjs).filter(taskObj -> {
                String taskStatus = taskObj.getString("taskstatus");
                return FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                        || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus);
            }).collect(Collectors.toList());
            if (!resetRollBackTasks.isEmpty()) {
                Long userId = UserServiceHelper.getCurrentUserId();
                Date date = new Date();
                //更新退回标志为退回
                for (DynamicObject taskObj : resetRollBackTasks) {
                    taskObj.set("isrollbacked", 1);
                    taskObj.set("modifier", userId);
                    taskObj.set("modifytime", date);
                }
                FLOW_RU_TASK_ENTITY_SERVICE.save(resetRollBackTasks.toArray(new DynamicObject[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 开始处理当前任务,并返回运行时任务实体
     *
     * @param taskId 任务id
     * @return 任务实体
     */
    public DynamicObject processTaskAndGetTask(Long taskId) {
        // Same status change as processTask, but the task is returned whether or not it changed,
        // so callers can read its current status.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(task, FlowRuTaskStatusEnum.PROCESSING.getCode(), new Date(), UserServiceHelper.getCurrentUserId());
            FLOW_RU_TASK_ENTITY_SERVICE.saveOne(task);
        }
        return task;
    }

    /**
     * 获取任务所在流程实例信息
     *
     * @param taskId 任务id
     * @return 流程实例
     */
    public DynamicObject getTaskProcDynamicObj(Long taskId) {
        // Returns null both for a null id and when no task is found; otherwise the task's
        // flowruproc reference is returned.
        if (taskId == null) {
            return null;
        }
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if (task != null) {
            return task.getDynamicObject("flowruproc");
        }
        return null;
    }

    /**
     * 获取任务实体
     *
     * @param taskId 任务id
     * @return 任务实体信息
     */
    public DynamicObject getTaskById(Long taskId) {
        // Plain lookup by primary key; it does not change the task's status.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
    }

    /**
     * 获取任务状态
     *
     * @param taskIds 任务id列表
     * @return 任务结果状态
     */
    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        // The status map is built entirely by the task entity service.
        return FLOW_RU_TASK_ENTITY_SERVICE.getSubmitTaskStatus(taskIds);
    }

    /**
     * 提交任务
     *
     * @param taskId 任务id
     * @return 提交结果
     */
    public boolean submitTask(Long taskId) {
        // submitTaskToMQ puts an entry for every requested id, true or false, so the unboxed map
        // value here is always set.
        return submitTask(Collections.singletonList(taskId)).get(taskId);
    }

    /**
     * Chooses the single and multiple message enum pair from the task's process workflow type,
     * "1", "2" or "3"; any other type yields null.
     */
    protected FlowMsgMergeEnumBO getFlowRuMsgEnum(DynamicObject task) {
        // 流程实例
        DynamicObject proc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(task.getLong("flowruproc_id"));
        String flowType = proc.getString("workflowtype");
        FlowMsgMergeEnumBO ret = null;
        if ("1".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.START_FORMULATE_MUL);
        } else if ("2".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN, FlowRuMsgMergeEnum.START_EVALUATE_MUL);
        } else if ("3".equals(flowType)) {
            ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_INTERVIEW_SIN, FlowRuMsgMergeEnum.START_INTERVIEW_MUL);
        }
        return ret;
    }

    /**
     * 提交任务
     *
     * @param taskIds 任务id列表
     * @return 提交结果
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        // This path only marks tasks processed and publishes them; roles, nodes and the process
        // are not advanced in this call.
        return submitTaskToMQ(taskIds);
    }

    /**
     * 提交任务-更新任务状态后发布MQ消息
     *
     * @param taskIds 任务id列表
     * @return 提交结果
     */
    public Map<Long, Boolean> submitTaskToMQ(List<Long> taskIds) {
        LOG.info("submitTaskToMQ start taskIds={}", taskIds);
        // An empty or null id list returns an empty map without any query.
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<>(0);
        }

        // 查询任务
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByIds(taskIds);
        // Distinct process ids make one query load each process once, even when several tasks
        // share a process.
        List<Long> procIds = Arrays.stream(tasks).map(e -> e.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
        Map<Long, DynamicObject> procMap = Arrays.stream(ruProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 有效的待处理任务
        List<DynamicObject> submitTasks = getValidSubmitTasks(tasks, procMap);

        //关联记录保存
        FLOW_RUTASK_LOG_SERVICE.generateRuTaskLog(submitTasks);
        // Each valid task is set to PROCESSED with the current time and user, after the task log
        // has been generated from the same list.
        for (DynamicObject submitTask : submitTasks) {
            FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(submitTask, FlowRuTaskStatusEnum.PROCESSED.getCode(), new Date(), UserServiceHelper.getCurrentUserId());
        }
        FLOW_RU_TASK_ENTITY_SERVICE.save(submitTasks.toArray(new DynamicObject[0]));
        // Submitted tasks map to true and every other requested id to false: for example, ids [10,
        // 11] where 11 is already processed give {10: true, 11: false}.
        Map<Long, Boolean> resultMap = submitTasks.stream().map(o -> o.getLong("id")).collect(Collectors.toMap(k -> k, v -> Boolean.TRUE));
        for (Long taskId : taskIds) {
            if (null == resultMap.get(taskId)) {
                resultMap.put(taskId, Boolean.FALSE);
            }
        }
        // Only the ids that were actually saved as processed are published.
        SubmitTaskPublisher.publish(submitTasks.stream().map(k -> k.getLong("id")).collect(Collectors.toList()));
        return resultMap;
    }

    /**
     * 提交任务
     *
     * @param taskIds       任务id列表
     * @param isAutoSubmit 是否自动提交
     * @return 提交结果
     */
    public Map<Long, Boolean> dealSubmitTask(List<Long> taskIds, Boolean isAutoSubmit) {
        // Unlike submitTaskToMQ, this path advances the flow for each task and then auto-submits
        // follow-up tasks that qualify for same-handler skipping.
        LOG.info("submitTask start taskIds={}", taskIds);
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<>(0);
        }

        // 查询任务
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
        List<Long> procIds = Arrays.stream(tasks).map(e -> e.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
        Map<Long, DynamicObject> procMap = Arrays.stream(ruProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<DynamicObject> submitTasks = Arrays.stream(tasks).collect(Collectors.toList());

        Map<Long, Boolean> submitResult = new ConcurrentHashMap<>(16);
        List<DynamicObject> runNextTaskAll = Collections.synchronizedList(new ArrayList<>(10));
        int count = submitTasks.size();
        // runNextTasks collects the tasks whose submission advanced the flow; when not
        // auto-submitting, its contents are copied into runNextTaskAll after each task for the
        // merged message.
        List<DynamicObject> runNextTasks = new CopyOnWriteArrayList<>();
        // Each task is submitted alone, so each gets its own transaction inside doSubmitTasks; an
        // exception is logged and the loop moves on, and that task then has no entry in
        // submitResult.
        for (int j = 0; j < count; j++) {
            try {
                Map<Long, Boolean> submitTaskResult = doSubmitTasks(procMap, Collections.singletonList(submitTasks.get(j)), runNextTasks);
                submitResult.putAll(submitTaskResult);
                // isAutoSubmit is unboxed here and must not be null; auto-submit rounds collect
                // nothing for messages.
                if (!isAutoSubmit) {
                    runNextTaskAll.addAll(runNextTasks);
                }
            } catch (Exception exception) {
                LOG.error(exception);
            }
        }

        // 自动跳过的任务
        Map<Long, Long> soureOfJumpTaskMap = new HashMap<>(16);
        // The first process's workflow type is used for the whole batch, and queryJumpTasks keeps
        // only processes of that type; soureOfJumpTaskMap is handed over so the source task of
        // each jump task can be read later.
        List<Long> needAutoSubmitTaskIds = queryJumpTasks(ruProcs, ruProcs[0].getString("workflowtype"), soureOfJumpTaskMap);
        // Candidates that belonged to this batch but did not submit successfully are dropped: task
        // 7 requested and failed is removed, while task 9, not requested in this call, stays.
        needAutoSubmitTaskIds.removeIf(id -> taskIds.contains(id) && !Boolean.TRUE.equals(submitResult.get(id)));
        LOG.info("【OPMC】-dealSubmitTask-queryJumpTasks,traceId={},taskIds={},needAutoSubmitTaskIds={}", RequestContext.get().getTraceId(), taskIds, needAutoSubmitTaskIds);
        if (needAutoSubmitTaskIds.size() > 0) {
            // For workflow type "2", each jump task must first get an evaluation record built from
            // its source task; a false result or an exception removes it from auto-submission.
            if ("2".equals(ruProcs[0].getString("workflowtype"))) {
                QFilter taskFilter = new QFilter("id", "in", needAutoSubmitTaskIds);
                DynamicObject[] jumpTaskDyns = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,flowrunode.id,handler.id,flowruproc.id", new QFilter[]{taskFilter});
                Map<Long, List<Long>> jumpProcTaskMap = Arrays.stream(jumpTaskDyns).collect(Collectors.groupingBy(e -> e.getLong("flowruproc.id"), Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
                for (Map.Entry<Long, List<Long>> jumpProcTaskEntry : jumpProcTaskMap.entrySet()) {
                    Long procTmpId = jumpProcTaskEntry.getKey();
                    List<Long> jumpTaskValues = jumpProcTaskEntry.getValue();
                    for (Long jumpTaskId : jumpTaskValues) {
                        try {
                            boolean genEvaRecordResult = IEPAActEvalRecordService.getInstance().genEvalRecordForJump(soureOfJumpTaskMap.get(jumpTaskId), procMap.get(procTmpId).getLong("actevalobj"), Collections.singletonList(jumpTaskId));
                            if (!genEvaRecordResult) {
                                // jumpTaskId is a Long, so remove(Object) deletes that value from
                                // the list rather than an element at an index.
                                needAutoSubmitTaskIds.remove(jumpTaskId);
                            }
                        } catch (Exception e) {
                            needAutoSubmitTaskIds.remove(jumpTaskId);
                            LOG.error("【OPMC】-genEvalRecordForJump error,message is {0}", e);
                        }
                    }
                }
            }
            // The recursion ends when a round finds no task to skip. Each round submits tasks, and
            // submitted tasks no longer match the waiting statuses that queryJumpTasks looks for;
            // tasks of this round that failed to submit were left out above.
            dealSubmitTask(needAutoSubmitTaskIds, true);
        }

        // Messages are sent once per call, after any auto-submit rounds; those rounds pass an
        // empty list, so submitTaskMessage returns at once for them.
        long startProcessMsg = System.currentTimeMillis();
        submitTaskMessage(runNextTaskAll);
        long endProcessMsg = System.currentTimeMillis();
        LOG.info("dealSubmitTask process msg :{} ms,task size is :{}", (endProcessMsg - startProcessMsg), taskIds.size());

        // The result covers only this call's ids, defaulting to false when absent; a repeated id
        // in taskIds makes toMap throw IllegalStateException.
        return taskIds.stream().collect(Collectors.toMap(k -> k, v -> submitResult.getOrDefault(v, false)));
    }

    /**
     * 获取有效待处理任务
     */
    protected List<DynamicObject> getValidSubmitTasks(DynamicObject[] submitTasks, Map<Long, DynamicObject> procMap) {
        // A task is kept only when its process is RUNNING or PENDING and the task is WAITING,
        // PROCESSING or BE_WAITTING; for example, a WAITING task in a stopped process is dropped.
        List<DynamicObject> retTasks = new ArrayList<>(submitTasks.length);
        for (DynamicObject task : submitTasks) {
            // Every task's process must be present in procMap, because its status is read without
            // a null check.
            DynamicObject ruProc = procMap.get(task.getLong("flowruproc.id"));
            // 流程实例既不是‘已运行’也不是‘待激活’状态，则跳过
            String procStatus = ruProc.getString("procstatus");
            boolean isProcStatusValid = FlowRuProcStatusEnum.RUNNING.getCode().equals(procStatus)
                    || FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
            // 任务状态需为‘待处理’、‘处理中’或跳转的待办任务
            String taskStatus = task.getString("taskstatus");
            boolean isTaskStatusValid = FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)
                    || FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus);
            if (isProcStatusValid && isTaskStatusValid) {
                retTasks.add(task);
            }
        }
        return retTasks;
    }

    /**
     * 执行提交任务操作
     */
    protected Map<Long, Boolean> doSubmitTasks(Map<Long, DynamicObject> procMap, List<DynamicObject> submitTasks, List<DynamicObject> runNextTasks) {
        // An empty list returns an empty map; otherwise every id starts as true and is flipped to
        // false only if its transaction fails.
        if (CollectionUtils.isEmpty(submitTasks)) {
            return new HashMap<>(0);
        }
        Map<Long, Boolean> result = submitTasks.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> true));

        LOG.info("doSubmitTasks start");

        long start = System.currentTimeMillis();
        for (DynamicObject task : submitTasks) {
            long submitStart = System.currentTimeMillis();

            DynamicObject ruProc = procMap.get(task.getLong("flowruproc.id"));
            LOG.info("doSubmitTasks start taskId={},traceId={}", task.getLong("id"), RequestContext.get().getTraceId());
            long updateTaskStart = System.currentTimeMillis();

            // Each task runs inside its own TX.required() handle; on an exception the handle is
            // marked for rollback, the task's result becomes false, and the loop goes on with the
            // next task.
            TXHandle txhandle = TX.required();
            try {
                //更新提交任务及其协作任务的状态
                FLOW_COOPERATE_RU_PROC_DOMAIN_SERVICE.dealTaskStatusForSubmit(task);

                long updateTaskStartEnd = System.currentTimeMillis();

                LOG.info("doSubmitTasks-updateTask takes time :" + (updateTaskStartEnd - updateTaskStart) + "ms");
                // 将同角色下的其他未处理过的任务都设置为已过期（指标审核节点除外）
                Long nodeDefId = task.getLong("flowrunode.flownodedef.id");
                // The node definition's type decides whether the other tasks of the submitter's
                // role expire.
                QFilter nodeFilter = new QFilter("id", "=", nodeDefId);
                DynamicObject nodeDefDyn = FLOW_DEF_NODE_ENTITY_SERVICE.queryOne("nodetype.id", new QFilter[]{nodeFilter});
                // For type "1" any node except indicator audit, and for type "3" only the
                // interview-write node, expire the role's other tasks: with tasks A submitted, B
                // WAITING and C PENDING, only B becomes EXPIRED.
                if (("1".equals(ruProc.getString("workflowtype")) && !NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDefDyn.get("nodetype.id")))
                        || ("3".equals(ruProc.getString("workflowtype")) && NodeTypeConstants.INTERVIEW_WRITE.equals(nodeDefDyn.get("nodetype.id")))) {

                    DynamicObject[] taskDynArr = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleId(task.getLong("flowrurole.id"));
                    List<DynamicObject> taskList = new ArrayList<>(10);
                    for (DynamicObject taskObj : taskDynArr) {
                        if (task.getLong("id") != taskObj.getLong("id")) {
                            if (!FlowRuTaskStatusEnum.PENDING.getCode().equals(taskObj.getString("taskstatus"))) {
                                // Only taskstatus is changed on these tasks; modifier and
                                // timestamps are left as they were.
                                taskObj.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                                taskList.add(taskObj);
                            }
                        }

                    }
                    if (taskList.size() > 0) {
                        FLOW_RU_TASK_ENTITY_SERVICE.save(taskList.toArray(new DynamicObject[0]));
                    }
                }

                //如果当前任务角色下有任务还是待处理状态，则不推进；如果所有任务都处理完了，则推进到下一角色或节点
                boolean isRunNext = runProcess(task.getLong("flowrurole.id"), task.getLong("flowrunode.id"), task.getLong("flowruproc.id"), ruProc.getLong("actevalobj"));

                //如果扩展插件返回可跳转的任务，则直接运行该任务所在角色
                HRPluginProxy<IJumpTaskForNoAuditorService> pluginProxy = HRPlugInProxyFactory.create(I_JUMP_TASK_FOR_NO_AUDITOR_SERVICE, IJumpTaskForNoAuditorService.class, "kd.opmc.pbs.business.domain.extpoint.IJumpTaskForNoAuditorService#needJumpTasks", (PluginFilter) null);
                // The plugin result is read only from its first map: if that map's first key is
                // TRUE, the role of the task stored under true is run, and its result replaces
                // isRunNext.
                List<Map<Boolean, DynamicObject>> needJumpTasks = pluginProxy.callReplaceIfPresent(service -> service.needJumpTasks(task));
                if (CollectionUtils.isNotEmpty(needJumpTasks)) {
                    Map<Boolean, DynamicObject> jumpTaskMap = needJumpTasks.get(0);
                    if (!jumpTaskMap.isEmpty()) {
                        Boolean canJump = jumpTaskMap.keySet().stream().findFirst().orElse(Boolean.FALSE);
                        if (Boolean.TRUE.equals(canJump)) {
                            DynamicObject jumpTask = jumpTaskMap.get(true);
                            isRunNext = runProcess(jumpTask.getLong("flowrurole.id"), jumpTask.getLong("flowrunode.id"), jumpTask.getLong("flowruproc.id"), ruProc.getLong("actevalobj"));
                        }
                    }
                }
                // Only tasks whose role or node actually advanced are collected for the merged
                // message.
                if (isRunNext) {
                    runNextTasks.add(task);
                }
            } catch (Exception exc) {
                // The failure is recorded per task, so the other tasks in the list still run in
                // their own transactions.
                LOG.error("doSubmitTasks fail:" + task.getLong("id"), exc);
                result.put(task.getLong("id"), false);
                txhandle.markRollback();
            } finally {
                txhandle.close();
            }
            long submitEnd = System.currentTimeMillis();
            LOG.info("doSubmitTasks takes time :" + (submitEnd - submitStart) + "ms");
        }
        // The total time covers every task in the list, successful or not.
        long processTasks = System.currentTimeMillis();
        LOG.info("doSubmitTasks process tasks :{}", processTasks - start + "ms");

        return result;
    }

    /**
     * 提交任务消息发送：
     * 查询推进后流程中所有待处理的任务，合并发送消息
     */
    protected void submitTaskMessage(List<DynamicObject> runNextTasks) {
        // Nothing is sent for an empty or null list.
        if (CollectionUtils.isEmpty(runNextTasks)) {
            return;
        }

        // 查询流程中所有等待处理中的任务
        Set<Long> sendProcIds = runNextTasks.stream().map(e -> e.getLong("flowruproc.id")).collect(Collectors.toSet());
        // All waiting tasks of every process touched are loaded, not only the tasks just
        // activated, so one merged message covers them.
        DynamicObject[] waitingTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryWaittingTasksByProcIds(sendProcIds);

        sendMessageMerge(waitingTasks);
    }

    /**
     * 合并消息
     */
    protected void sendMessageMerge(DynamicObject[] waitingTasks) {
        // A null or empty array returns without sending anything.
        if (null == waitingTasks || waitingTasks.length == 0) {
            return;
        }

        List<Long> waitingTaskIds = Arrays.stream(waitingTasks).map(e -> e.getLong("id")).collect(Collectors.toList());

        //按工作流类型确定消息类型
        FlowMsgMergeEnumBO bo = getFlowRuMsgEnum(waitingTasks[0]);
        // The message type comes from the first task's process and is applied to all waiting tasks
        // in the single DTO.
        SendMessageDTO dto = new SendMessageDTO(waitingTaskIds, bo);
        FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(dto));
    }

    /**
     * 加入多级成绩复核角色 验证通过后下一角色判断
     *
     * @param submitRunNextTasks 已提交并推进的任务
     * @param waitingTasks       待处理任务
     * @return 需发送消息的任务
     */
    protected List<DynamicObject> submitCorssTasks(List<DynamicObject> submitRunNextTasks, DynamicObject[] waitingTasks) {
        // Starts from all waiting tasks and removes only those cross-evaluate tasks whose role set
        // number matches no submitted cross-evaluate role on the same node.
        List<DynamicObject> msgTasks = Arrays.stream(waitingTasks).collect(Collectors.toList());
        // Groups the submitted cross-evaluate tasks by node id, collecting the role ids seen on
        // each node.
        Map<Long, Set<Long>> crossNodeRoleIdsMap = submitRunNextTasks.stream().filter(e -> e.getBoolean("iscrossevaluate")).collect(Collectors.groupingBy(e -> e.getLong("flowrunode.id"), Collectors.mapping(e -> e.getLong("flowrurole.id"), Collectors.toSet())));
        List<DynamicObject> waitingCrossTasks = Arrays.stream(waitingTasks).filter(e -> e.getBoolean("iscrossevaluate") && crossNodeRoleIdsMap.containsKey(e.getLong("flowrunode.id"))).collect(Collectors.toList());
        Set<Long> roleIds = submitRunNextTasks.stream().map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet());
        roleIds.addAll(waitingCrossTasks.stream().map(e -> e.getLong("flowrurole.id")).collect(Collectors.toSet()));
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByIds(new ArrayList<>(roleIds));
        // Role ids are loaded once each, so every id in this map is unique.
        Map<Long, String> roleSetNoMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("setno")));
        // A submitted role with setno "A" on node 5 keeps a waiting node-5 cross task whose role
        // setno is "A" and removes one whose setno is "B".
        for (DynamicObject crossTask : waitingCrossTasks) {
            if (!crossNodeRoleIdsMap.containsKey(crossTask.getLong("flowrunode.id"))) {
                continue;
            }
            String crossRoleSetNo = roleSetNoMap.get(crossTask.getLong("flowrurole.id"));
            Set<Long> nodeRoleIds = crossNodeRoleIdsMap.get(crossTask.getLong("flowrunode.id"));
            boolean setNoEquals = nodeRoleIds.stream().anyMatch(e -> crossRoleSetNo.equals(roleSetNoMap.get(e)));
            if (!setNoEquals) {
                // Removal compares by reference, so only this exact task object is dropped.
                msgTasks.removeIf(e -> e == crossTask);
            }
        }
        return msgTasks;
    }

    /**
     * 运行流程节点
     *
     * @param ruRoleId    角色id
     * @param ruNodeId    节点id
     * @param ruProcId    实例id
     * @param actEvalObjId  评估对象ID
     * @return 运行结果
     */
    protected boolean runProcess(Long ruRoleId, Long ruNodeId, Long ruProcId, Long actEvalObjId) {

        // Returns true when the submission advanced the flow by activating the next role or by
        // finishing the node, and false when it had to stop.
        DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
        DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.queryRuRoleByPk(ruRoleId);
        // checkAndRunRole returns true when the role cannot finish yet or has an invalid status;
        // the node and process are then left alone.
        if (checkAndRunRole(ruRoleId, ruRole)) {
            return false;
        }

        // Whether unhandled tasks remain on this node is checked after the role may have been
        // marked finished.
        boolean isExistUnHandleTask = FLOW_RUSUP_DOMAIN_SERVICE.isExistUnHandleTask(ruRole, ruNode, ruProcId);

        //在当前节点下的所有转交顺序一样的角色都已完成后，才可执行下一个角色；
        boolean isAllConcurrentRoleFinshed = Boolean.TRUE;
        // Every role on the node that shares this turnover sort must be FINISHED or EXPIRED before
        // any later role starts.
        DynamicObject[] concurrentRuRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryConcurrentRuRole(ruNodeId, ruRoleId, ruRole.getInt("turnoversort"));
        isAllConcurrentRoleFinshed = judgeIsAllConcurrentRuRolesFinshed(concurrentRuRoles);
        if (!isAllConcurrentRoleFinshed) {
            return false;
        }

        boolean isPending = Boolean.FALSE;
        // 检查是否有下一个运行角色，有则激活；
        DynamicObject[] nextRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryNextNeedActiveRunRole(ruNodeId, ruRole.getInt("turnoversort"), "");
        // When later roles exist and no task is unhandled, the non-PENDING ones are activated and
        // true is returned without checking the node; if unhandled tasks remain, control falls
        // through to the node check.
        if (nextRoles.length > 0 && !isExistUnHandleTask) { //更新节点下一个角色的状态
            DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
            List<DynamicObject> nextToActiveRoleList = new ArrayList<>(nextRoles.length);
            for (DynamicObject nextRole : nextRoles) {
                // Roles already PENDING are not activated again.
                if (!FlowRuRoleStatusEnum.PENDING.getCode().equals(nextRole.getString("rolestatus"))) {
                    nextToActiveRoleList.add(nextRole);
                }
            }
            if (nextToActiveRoleList.size() > 0) {
                isPending = FLOW_RUSUP_DOMAIN_SERVICE.activeRuRole(ruNode, ruProc, nextToActiveRoleList.toArray(new DynamicObject[0]));
            }
            if (isPending) {
                // If activation left roles pending, the node is saved as PENDING and the process
                // is marked PENDING; the process itself is saved a few steps later.
                WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
                FLOW_RU_NODE_ENTITY_SERVICE.saveOne(ruNode);
                WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.PENDING.getCode());
            }
            //每运行下个角色，更新当前运行角色
            setCurrentRunRole(ruProc, ruNode);
            FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);
            return true;
        }
        //检查当前节点是否已全部处理完毕，未完毕则停止推进；
        if (checkAndRunNode(ruNodeId, ruNode)) {
            return false;
        }

        // 评价工作流
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
        //如果发现当前完成的节点是评分节点，且后面还有评分节点
        if ("2".equals(ruProc.getString("workflowtype")) && judgeCurNodeIsEvaNodeNotLast(ruProcId, ruNodeId)) {
            // For type "2", a scoring node followed by another scoring node gets its node result
            // calculated; a failure here is only logged and the submission continues.
            long calcNodeResultStart = System.currentTimeMillis();
            try {
                IEPA_EVAL_RESULT_CALC_SERVICE.calcRuNodeResult(ruNodeId, actEvalObjId);
            } catch (Exception e) {
                LOG.error("calcRuNodeResult error:", e);
            }
            long calcNodeResultEnd = System.currentTimeMillis();
            LOG.info("calcRuNodeResult takes time :" + (calcNodeResultEnd - calcNodeResultStart) + "ms");
        }
        // 评价工作流
        // 如果发现当前完成的节点是最后一个评分节点
        if ("2".equals(ruProc.getString("workflowtype")) && judgeCurrentNodeIsLastEvaNode(ruProcId, ruNodeId)) {
            // On the last scoring node the process result is calculated; a failure is rethrown as
            // KDException, which makes doSubmitTasks roll back this task.
            long calcRuProcResultStart = System.currentTimeMillis();
            try {
                IEPA_EVAL_RESULT_CALC_SERVICE.calcRuProcResult(ruNodeId, ruProcId, actEvalObjId);
            } catch (Exception e) {
                LOG.error("calcRuProcResult error:", e);
                throw new KDException(new ErrorCode("calcRuProcResult", e.getMessage()));
            }
            long calcRuProcResultEnd = System.currentTimeMillis();
            LOG.info("calcRuProcResult takes time :" + (calcRuProcResultEnd - calcRuProcResultStart) + "ms");
        }

        //检查流程实例是否需要运行下节点；
        if (!isExistUnHandleTask) {
            // The process moves to the next node or completes only when no task on this node is
            // unhandled.
            checkAndRunProcess(ruProcId, ruProc);
        }

        // True is returned even when the process did not move on, because the role and node were
        // still finished.
        return true;
    }


    /**
     * 判断同一转交顺序的并行角色是否都已完成或过期
     *
     * @param concurrentRuRoles 同时生效角色列表
     * @return boolean
     */
    private boolean judgeIsAllConcurrentRuRolesFinshed(DynamicObject[] concurrentRuRoles) {
        // An empty array counts as all finished.
        boolean isAllConcurrentRoleFinshed = Boolean.TRUE;
        for (DynamicObject concurrentRole : concurrentRuRoles) {
            if (!FlowRuRoleStatusEnum.FINISHED.getCode().equals(concurrentRole.getString("rolestatus"))
                    && !FlowRuRoleStatusEnum.EXPIRED.getCode().equals(concurrentRole.getString("rolestatus"))) {
                isAllConcurrentRoleFinshed = Boolean.FALSE;
            }
        }
        return isAllConcurrentRoleFinshed;
    }

    /**
     * 判断当前节点是否是评分节点并且是最后一个评分节点
     *
     * @param ruProcId 实例id
     * @param ruNodeId 节点id
     * @return boolean
     */
    private boolean judgeCurrentNodeIsLastEvaNode(Long ruProcId, Long ruNodeId) {
        // The index is read from the process's current node, and node indexes run up to nodenum.
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
        int currentNodeIndex = ruProc.getInt("currentnode.index");
        DynamicObject currentRuNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
        // With nodenum 4 and current index 2: if node 2 is a scoring node and node 3 is neither
        // scoring type, the result is true; if node 3 is BATCH_EVALUSUMSCORE, the result is false.
        if (ruProc.getInt("nodenum") > currentNodeIndex) {
            DynamicObject nextRuNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(ruProcId, currentNodeIndex + 1);
            if ((NodeTypeConstants.EVALUATE_SCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")))
                    && !NodeTypeConstants.EVALUATE_SCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id"))
                    && !NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id"))) {
                return Boolean.TRUE;
            }
        } else if (NodeTypeConstants.EVALUATE_SCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id"))) {
            // 当前节点是最后一个节点，且是评分节点
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * 判断当前节点是评分节点但不是最后一个评分节点
     *
     * @param ruProcId 实例id
     * @param ruNodeId 节点id
     * @return boolean
     */
    private boolean judgeCurNodeIsEvaNodeNotLast(Long ruProcId, Long ruNodeId) {
        // For a scoring node, exactly one of this check and judgeCurrentNodeIsLastEvaNode holds,
        // since both read the same next node; a non-scoring node fails both checks.
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
        int currentNodeIndex = ruProc.getInt("currentnode.index");
        DynamicObject currentRuNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
        if (!(NodeTypeConstants.EVALUATE_SCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(currentRuNode.getLong("flownodedef.nodetype.id")))) {
            return Boolean.FALSE;
        } else if (ruProc.getInt("nodenum") > currentNodeIndex) {
            DynamicObject nextRuNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(ruProcId, currentNodeIndex + 1);
            if (NodeTypeConstants.EVALUATE_SCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nextRuNode.getLong("flownodedef.nodetype.id"))) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * 检查并运行角色
     *
     * @param ruRoleId  角色id
     * @param ruRole    角色实体
     * @return 运行结果
     */
    private boolean checkAndRunRole(long ruRoleId, DynamicObject ruRole) {
        // A value of true in isRoleCanRun tells the caller to stop; false means the role was saved
        // as FINISHED.
        Boolean isRoleCanRun = Boolean.FALSE;

        // 检查该角色运行状态（已完结、已过期、待激活、未激活）
        if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(ruRole.getString("rolestatus"))
                || FlowRuRoleStatusEnum.EXPIRED.getCode().equals(ruRole.getString("rolestatus"))
                || FlowRuRoleStatusEnum.PENDING.getCode().equals(ruRole.getString("rolestatus"))
                || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(ruRole.getString("rolestatus"))) {
            String msg = String.format("checkAndRunRole: runtime role status is invalid, ruRoleId:%s", ruRoleId);
            LOG.error(msg);
            isRoleCanRun = Boolean.TRUE;
        }

        //流程节点角色按转出类型判断，如果是指定处理数，则需要处理到相应数量才进行下一步；
        String outFlow = ruRole.getString("flowdefrole.outflow");
        // The out-flow code of the role definition decides how many of the role's tasks must be
        // processed.
        FlowDefRoleOutEnum outEnum = FlowDefRoleOutEnum.getOutEnumByCode(outFlow);

        //如果是跨越角色,需要判断该跨越角色是否所有人都已处理
        if (ruRole.getBoolean("iscrossrole")) {
            // A cross role always waits until every handler has acted, whatever its definition
            // says.
            outEnum = FlowDefRoleOutEnum.ALL_HANDLER;
        }
        switch (outEnum) {
            case FIRST_SUBMIT:
                // First-submit is the count rule with a minimum of one processed task.
                if (runSetOutNumRole(ruRoleId, 1)) {
                    return true;
                }

                break;
            case SET_OUT_NUM:
                int minNum = ruRole.getInt("flowdefrole.minnum");
                if (runSetOutNumRole(ruRoleId, minNum)) {
                    return true;
                }

                break;
            case ALL_HANDLER:
                // Any unhandled task in the role blocks finishing.
                if (FLOW_RU_TASK_ENTITY_SERVICE.countUnhandTaskByRoleId(ruRoleId) > 0) {
                    return true;
                }

                break;
            default:
                break;
        }

        // Reached only when no rule blocked and the status was valid; the role is then saved as
        // FINISHED.
        if (!isRoleCanRun) {
            Date date = new Date();
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", UserServiceHelper.getCurrentUserId());
            ruRole.set("modifytime", date);
            FLOW_RU_ROLE_ENTITY_SERVICE.saveOne(ruRole);
        }

        return isRoleCanRun;
    }

    /**
     * 按处理数判断角色是否可结束
     *
     * @param ruRoleId 流程角色id
     * @param minNum   处理次数
     * @return boolean
     */
    private boolean runSetOutNumRole(Long ruRoleId, int minNum) {
        // Processed tasks are counted, and every other non-PENDING task is set to EXPIRED in
        // memory only; those changes are saved only if the role may finish.
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryValidTaskByRoleId(ruRoleId);

        int processedCount = 0;
        List<DynamicObject> needExpiredTasks = new ArrayList<>();
        Date date = new Date();
        //计算已处理任务数
        for (DynamicObject task : tasks) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                processedCount++;
            } else if (!FlowRuTaskStatusEnum.PENDING.getCode().equals(task.getString("taskstatus"))) {
                FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(task, FlowRuTaskStatusEnum.EXPIRED.getCode(), date, UserServiceHelper.getCurrentUserId());
                //所有未处理的任务都需要过期
                needExpiredTasks.add(task);
            }
        }

        // 角色处理的人数不满足
        if (processedCount != tasks.length && processedCount < minNum) {
            // With minNum 2, three tasks and one processed, the check gives 1 ≠ 3 and 1 < 2, so
            // the role waits; with one task processed out of one, it finishes even below minNum; a
            // minNum of 0 never blocks.
            return true;
        }

        // 将需过期任务的协作任务置为已过期
        List<Long> needExpiredMainTaskIdList = needExpiredTasks.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Cooperation tasks of the expired main tasks are expired too, unless they are already
        // PROCESSED.
        DynamicObject[] coopTaskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadCoopTasksByMainTaskIds(needExpiredMainTaskIdList);
        for (DynamicObject coopTask : coopTaskDyns) {
            if (!coopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(coopTask, FlowRuTaskStatusEnum.EXPIRED.getCode(), date, UserServiceHelper.getCurrentUserId());
                needExpiredTasks.add(coopTask);
            }
        }

        if (needExpiredTasks.size() > 0) {
            // Expired main and cooperation tasks are saved in one call.
            FLOW_RU_TASK_ENTITY_SERVICE.save(needExpiredTasks.toArray(new DynamicObject[0]));
        }
        return false;
    }

    /**
     * 检查并运行流程节点
     *
     * @param ruNodeId 节点id
     * @param ruNode   运行时节点实体
     * @return boolean
     */
    private boolean checkAndRunNode(Long ruNodeId, DynamicObject ruNode) {
        // A node already FINISHED or EXPIRED makes isNodeStatusValid true, and that leads to a
        // KDException.
        String nodeStatus = ruNode.getString("nodestatus");
        boolean isNodeStatusValid = FlowRuNodeStatusEnum.FINISHED.getCode().equals(nodeStatus)
                || FlowRuNodeStatusEnum.EXPIRED.getCode().equals(nodeStatus);
        if (isNodeStatusValid) {
            String msg = String.format("checkAndRunNode: runtime node status is invalid, ruNodeId:%s", ruNodeId);
            LOG.error(msg);
            throw new KDException(new ErrorCode("checkAndRunNode", msg));
        }

        // Any unhandled role on the node returns true, which stops the advance at this node.
        if (FLOW_RU_ROLE_ENTITY_SERVICE.countUnhandRoleByNodeId(ruNodeId) > 0) {
            // 当前节点还有角色未处理，本次推进到此为止
            return true;
        }

        // 当前节点的所有角色都处理完毕，节点置为已完成
        Date date = new Date();
        // Reached only when every role is handled; the node is saved as FINISHED and false lets
        // the caller move the process on.
        ruNode.set("nodestatus", FlowRuNodeStatusEnum.FINISHED.getCode());
        ruNode.set("updatestatustime", date);
        ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
        ruNode.set("modifytime", date);
        FLOW_RU_NODE_ENTITY_SERVICE.saveOne(ruNode);

        return false;
    }

    /**
     * 检查并运行流程
     *
     * @param ruProcId 实例ID
     * @param ruProc   流程实例实体
     * @return boolean
     */
    private boolean checkAndRunProcess(Long ruProcId, DynamicObject ruProc) {
        // 检查流程状态，如果既不是已运行也不是待激活，抛出异常。
        if (!FlowRuProcStatusEnum.RUNNING.getCode().equals(ruProc.getString("procstatus"))
                && !FlowRuProcStatusEnum.PENDING.getCode().equals(ruProc.getString("procstatus"))) {
            // Only RUNNING or PENDING processes may advance; any other status throws.
            String msg = String.format("checkAndRunProcess: runtime process status is invalid, ruProcId:%s", ruProcId);
            LOG.error(msg);
            throw new KDException(new ErrorCode("checkAndRunProcess", msg));
        }

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        boolean isProcFinished;
        // While nodenum is greater than the current index, the process moves to a later node;
        // otherwise it completes.
        int currentNodeIndex = ruProc.getInt("currentnode.index");
        if (ruProc.getInt("nodenum") > currentNodeIndex) {
            // 该流程有后续节点，激活下一个节点
            isProcFinished = false;
            LOG.info("**************flow checkAndRunProcess: ruProcId {} actevalobj {} **************",
                    ruProcId, ruProc.getLong("actevalobj"));
            DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(ruProcId, currentNodeIndex + 1);
            // If the next node is already FINISHED, checkNodeStatus looks further ahead for a node
            // that is not finished.
            ruNode = checkNodeStatus(ruProc, ruNode, currentNodeIndex + 2);

            ruProc.set("currentnode", ruNode);
            // 激活节点，若为待激活则流程置为待激活
            if (FLOW_RUSUP_DOMAIN_SERVICE.activeRuNode(ruNode, ruProc)) {
                ruProc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
                ruProc.set("updatestatustime", date);
            }
            //每运行下个节点，更新当前运行角色
            setCurrentRunRole(ruProc, ruNode);
        } else {
            LOG.info("=============flow checkAndRunProcess: ruProcId {} actevalobj {} ==============",
                    ruProcId, ruProc.getLong("actevalobj"));
            // 该流程没有后续节点，流程状态置为已完成
            isProcFinished = true;
            // On completion the current node and the running-role entries are cleared, and the
            // evaluation object is completed according to the workflow type.
            ruProc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
            // 流程运行完成时，清空当前节点和当前运行角色。
            ruProc.set("currentnode", null);
            ruProc.set("entryentity", null);
            ruProc.set("updatestatustime", date);
            // 评价
            if (HRStringUtils.equals(ruProc.getString("workflowtype"), "2")) {
                IEPA_ACTEVALOBJ_SERVICE.completeEvaluate(ruProc.getLong("actevalobj"));
            }
            // 制定
            if (HRStringUtils.equals(ruProc.getString("workflowtype"), "1")) {
                IEPA_ACTEVALOBJ_SERVICE.finishIndicator(Collections.singletonList(ruProc.getLong("actevalobj")));
            }
            //面试终面
            if (HRStringUtils.equals(ruProc.getString("workflowtype"), "3")) {
                IEPA_ACTEVALOBJ_SERVICE.finishIntview(Collections.singletonList(ruProc.getLong("actevalobj")));
            }
        }
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);
        // The process is saved before the copy plugin runs, so the plugin sees the stored state.
        FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);

        // Only workflow types "2" and "1" call the copy plugin, which receives the process and
        // whether it has finished.
        if (HRStringUtils.equals(ruProc.getString("workflowtype"), "2") || HRStringUtils.equals(ruProc.getString("workflowtype"), "1")) {
            HRPluginProxy<IWorkflowSupportCopyService> pluginProxy = HRPlugInProxyFactory.create(I_WORKFLOW_SUPPORT_COPY_SERVICE, IWorkflowSupportCopyService.class,
                    "kd.opmc.pbs.business.domain.extpoint.IWorkflowSupportCopyService#supportCopy", (PluginFilter) null);
            pluginProxy.callReplaceIfPresent(service -> {
                service.supportCopy(ruProc, isProcFinished);
                return null;
            });
        }

        return isProcFinished;
    }

    private DynamicObject checkNodeStatus(DynamicObject ruProc, DynamicObject ruNode, int nextNodeIndex) {
        // Example: nodenum 5, current index 2, node 3 FINISHED, node 4 RUNNING returns node 4; if
        // nodes 3 to 5 are all finished, node 3 itself comes back.
        if (HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(), ruNode.getString("nodestatus"))) {
            // 遍历剩余的节点是否有没有执行的,避免跨越节点数据问题
            int nodenum = ruProc.getInt("nodenum");
            long ruProcId = ruProc.getLong("id");
            for (int i = nextNodeIndex; i <= nodenum; i++) {
                DynamicObject tempRuNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(ruProcId, i);
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(), tempRuNode.getString("nodestatus"))) {
                    return tempRuNode;
                }
            }
        }
        return ruNode;
    }

    /**
     * 判断任务状态是否允许更改处理人
     */
    public boolean isAllowedChangeHandler(Long ruTaskId) {
        // Handlers can change only while the task is WAITING or PROCESSING.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(ruTaskId);
        String taskStatus = task.getString("taskstatus");
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus);
    }

    public void pauseProcessForChangeHandler(Long ruProcId) {
        FLOW_RUSECOND_DOMAIN_SERVICE.pauseProcessForChangeHandler(ruProcId);
    }

    public boolean isFormulateLastTask(Long taskId) {
        return FLOW_RUSECOND_DOMAIN_SERVICE.isFormulateLastTask(taskId);
    }

    /**
     * 更换处理人
     */
    public boolean changeHandler(Long ruTaskId, Long newHandlerId) {
        return FLOW_RUSUP_DOMAIN_SERVICE.changeHandler(ruTaskId, newHandlerId);
    }

    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> actEvalObjIds) {
        return FLOW_RUSUP_DOMAIN_SERVICE.verifyHandlerBeforeStartProcess(actEvalObjIds);
    }

    /**
     * 批量查询流程实例
     *
     * @param actEvalObjIds -
     * @return -
     */
    public DynamicObject[] queryProcByEvaObjIds(List<Long> actEvalObjIds) {
        return FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(actEvalObjIds);
    }

    /**
     * 退出流程
     *
     * @param ruProcId 运行流程ID
     * @param reason    退出原因
     */
    public FlowCommonResultBo exitProcess(Long ruProcId, String reason) {
        // Exit deprecates the process and expires the current node, its running roles and every
        // task of the process.
        FlowParamBo flowParamBo = new FlowParamBo();
        String remark = ResManager.loadKDString("退出流程", "FlowRuProcDomainService_0", "opmc-pbs-business");
        flowParamBo.setRemark(remark);
        flowParamBo.setRuProcId(ruProcId);
        flowParamBo.setOpType(FLowOpEnum.EXIT.getValue());
        flowParamBo.setProcStatus(FlowRuProcStatusEnum.DEPRECATED.getCode());
        flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.EXPIRED.getCode());
        flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.EXPIRED.getCode());
        flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.EXPIRED.getCode());

        // One input always yields exactly one result, so get(0) is that process's outcome.
        return dealProcessStatus(Collections.singletonList(flowParamBo), reason, FLowOpEnum.EXIT.getValue()).get(0);
    }

    /**
     * 结束流程
     *
     * @param ruProcIdList 运行流程ID列表
     * @param reason       结束原因
     * @return 处理结果列表
     */
    public List<FlowCommonResultBo> stopProcess(List<Long> ruProcIdList, String reason) {
        // Stop finishes the process, its current node and its running roles, and expires the
        // unprocessed tasks and the other unfinished nodes.
        List<FlowParamBo> flowParamBoList = new ArrayList<>(10);
        for (Long ruProcId : ruProcIdList) {
            FlowParamBo flowParamBo = new FlowParamBo();
            String remark = ResManager.loadKDString("结束流程", "FlowRuProcDomainService_1", "opmc-pbs-business");
            flowParamBo.setRemark(remark);
            flowParamBo.setRuProcId(ruProcId);
            flowParamBo.setOpType(FLowOpEnum.STOP.getValue());
            flowParamBo.setProcStatus(FlowRuProcStatusEnum.FINISHED.getCode());
            flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.FINISHED.getCode());
            flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.FINISHED.getCode());
            flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.EXPIRED.getCode());
            flowParamBoList.add(flowParamBo);
        }
        return dealProcessStatus(flowParamBoList, reason, FLowOpEnum.STOP.getValue());
    }


    private List<FlowCommonResultBo> dealProcessStatus(List<FlowParamBo> flowParamBoList, String reason, String opType) {
        List<FlowCommonResultBo> resultBoList = new ArrayList<>(10);
        //批量查询流程实例
        List<Long> ruProcIdList = flowParamBoList.stream().filter(e -> null != e.getRuProcId() && 0L != e.getRuProcId()).map(FlowParamBo::getRuProcId).collect(Collectors.toList());
        DynamicObject[] ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(ruProcIdList);

        List<DynamicObject> needUpdateProcList = new ArrayList<>(flowParamBoList.size());
        List<DynamicObject> needUpdateFlowRuNodeList = new ArrayList<>(10);
        List<DynamicObject> needUpdateRuRoleList = new ArrayList<>(10);
        List<DynamicObject> needUpdateRuTaskList = new ArrayList<>(10);
        List<DynamicObject> needUpdateOpRecordList = new ArrayList<>(10);
        Map<Long, DynamicObject> ruProcMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(rp -> rp.getLong("id"), proc -> proc));

        //批量查询当前运行节点实例
        List<Long> currentRuNodeIdList = Arrays.stream(ruProcDyns).filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode"))).map(dy -> dy.getDynamicObject("currentnode").getLong("id")).collect(Collectors.toList());
        // Processes without a current node contribute no node id, so roles and tasks are loaded
        // only for current nodes.
        DynamicObject[] currentRuNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(currentRuNodeIdList);
        Map<Long, DynamicObject> ruNodeMap = Arrays.stream(currentRuNodeDyns).collect(Collectors.toMap(rn -> rn.getLong("id"), runode -> runode));

        // 批量查询符合条件的角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRolesByNodeIds(currentRuNodeIdList.toArray(new Long[0]));
        // Roles are grouped by node and tasks by role, so the loop can reach them without further
        // queries.
        Map<Long, List<DynamicObject>> ruRoleListMap = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id"), Collectors.mapping(role -> role, Collectors.toList())));

        //批量查询任务数据
        List<Long> ruRoleIdList = Arrays.stream(ruRoles).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] ruTaskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIdList);
        Map<Long, List<DynamicObject>> ruTaskListMap = Arrays.stream(ruTaskDyns).collect(Collectors.groupingBy(rt -> rt.getLong("flowrurole.id"), Collectors.mapping(task -> task, Collectors.toList())));

        // 评估对象是否已启动 true｜已启动
        Map<Long, Boolean> evaObjStartedMap = judgeWorkflowFlowIsStarted(ruProcIdList);

        // Each rejected process gets a code "-1" result right away; accepted ones get their
        // results only after the batch save.
        for (FlowParamBo flowParamBo : flowParamBoList) {
            FlowCommonResultBo resultBo = new FlowCommonResultBo();
            Long ruProcId = flowParamBo.getRuProcId();
            if (null == ruProcId || 0L == ruProcId) {
                String message = ResManager.loadKDString("流程实例ID“{0}”不存在，请重新确认数据。", "FlowRuProcDomainService_2", "opmc-pbs-business", ruProcId);
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }
            DynamicObject ruProc = ruProcMap.get(ruProcId);
            // 如果ruProc 不存在
            if (HRObjectUtils.isEmpty(ruProc)) {
                // This result carries a message and code but no data id.
                getFlowCommonResultBo(ResManager.loadKDString("流程不存在，请检查。", "FlowRuProcDomainService_3", "opmc-pbs-business"), resultBo);
                resultBoList.add(resultBo);
                continue;
            }

            // The started map is keyed by evaluation object; NOTACTIVE processes are reported as
            // not started.
            if (!evaObjStartedMap.get(ruProc.getLong("actevalobj"))) {
                String message = ResManager.loadKDString("评估对象流程尚未启动，请稍后再试。", "FlowRuProcDomainService_4", "opmc-pbs-business");
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }

            // The remark is kept on the process so the error message after a failed save can name
            // the operation.
            ruProc.set("remark", flowParamBo.getRemark());
            // The op record is built before the current-node and status checks; a process rejected
            // by them discards it.
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", flowParamBo.getOpType());
            opRecord.set("description", reason);
            // 若流程不存在“当前节点”，则返回错误
            if (HRObjectUtils.isEmpty(ruProc.getDynamicObject("currentnode"))) {
                String message = ResManager.loadKDString("流程“已启动”或“已结束”，当前节点已失效。", "FlowRuProcDomainService_5", "opmc-pbs-business");
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }
            long currentNodeId = ruProc.getDynamicObject("currentnode").getLong("id");

            // 如果是“已废弃”或“已完成”不可操作
            String procStatus = ruProc.getString("procstatus");
            if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus) || FlowRuProcStatusEnum.FINISHED.getCode().equals(procStatus)) {
                String message = ResManager.loadKDString("无法操作“已废弃”或“已完成”的流程。", "FlowRuProcDomainService_6", "opmc-pbs-business");
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProcId);
                resultBoList.add(resultBo);
                continue;
            }

            // 更新流程实例状态
            needUpdateOpRecordList.add(opRecord);
            // Process and current-node statuses are taken from the parameter object, so exit and
            // stop share this path.
            WorkflowUtils.updateStatus(ruProc, "procstatus", flowParamBo.getProcStatus());

            // 更新当前节点状态
            DynamicObject flowRuNode = ruNodeMap.get(currentNodeId);
            WorkflowUtils.updateStatus(flowRuNode, "nodestatus", flowParamBo.getNodeStatus());

            // 获取当前实例中所有运行角色
            List<Long> currentRoleIds = new ArrayList<>(10);
            // entryentity holds the running roles that setCurrentRunRole recorded; only roles of
            // the current node that are listed there get the new role status.
            DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : curRunRoleColl) {
                currentRoleIds.add(entity.getDynamicObject("ruroleid").getLong("id"));
            }

            // 需要更新的运行角色（和任务）
            //根据当前节点获取运行角色集合（查询条件为当前节点下的所有运行角色）
            List<DynamicObject> ruRoleList = ruRoleListMap.get(currentNodeId);
            List<DynamicObject> needToUpdateStatusTaskList = new ArrayList<>(10);
            for (DynamicObject ruRole : ruRoleList) {
                if (currentRoleIds.contains(ruRole.getLong("id"))) {
                    WorkflowUtils.updateStatus(ruRole, "rolestatus", flowParamBo.getRoleStatus());
                    flowParamBo.getRuRoleColl().add(ruRole);

                    //只有结束流程时才处理角色下未处理的任务
                    if (HRStringUtils.equals(FLowOpEnum.STOP.getValue(), opType)) {
                        // For stop, the unprocessed tasks of each running role get the task
                        // status; the list is cleared after each role so tasks are not carried
                        // over to the next one.
                        List<DynamicObject> flowRuTaskList = ruTaskListMap.get(ruRole.getLong("id"));
                        for (DynamicObject tempTask : flowRuTaskList) {
                            if (!tempTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                                needToUpdateStatusTaskList.add(tempTask);
                            }
                        }

                        WorkflowUtils.updateTaskStatus(needToUpdateStatusTaskList, flowParamBo.getTaskStatus());
                        flowParamBo.getRuTaskColl().addAll(needToUpdateStatusTaskList);
                        needToUpdateStatusTaskList.clear();
                    }
                }
            }


            //退出流程时，该流程下所有task都会变成已过期。
            if (HRStringUtils.equals(FLowOpEnum.EXIT.getValue(), opType)) {
                // Exit expires every task of the process, including PROCESSED ones.
                DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByProcIds(Collections.singletonList(ruProcId));
                WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                flowParamBo.getRuTaskColl().addAll(Arrays.stream(ruTasks).collect(Collectors.toList()));
            }

            // 结束流程时，未处理的task都会变成已过期，其他未完成节点变成已过期；
            if (HRStringUtils.equals(FLowOpEnum.STOP.getValue(), opType)) {
                // Stop expires every non-PROCESSED task of the process, then expires its
                // unfinished nodes other than the current one.
                QFilter qFilter = new QFilter("flowruproc", "in", Collections.singletonList(ruProcId));
                qFilter.and(new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
                DynamicObject[] toBeExpiredTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(qFilter);
                WorkflowUtils.updateTaskStatus(toBeExpiredTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
                flowParamBo.getRuTaskColl().addAll(Arrays.asList(toBeExpiredTasks));

                DynamicObject[] ruNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.loadAllRuNodeByProcIds(Collections.singletonList(ruProcId));
                for (DynamicObject ruNode : ruNodeDyns) {
                    if (!HRObjectUtils.equals(ruNode.getLong("id"), currentNodeId)) {
                        //排除当前节点
                        if (!ruNode.getString("nodestatus").equals(FlowRuNodeStatusEnum.FINISHED.getCode())) {
                            //排除节点状态为已完成的
                            WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.EXPIRED.getCode());
                            needUpdateFlowRuNodeList.add(ruNode);
                        }
                    }
                }
            }

            // Records are gathered across all processes and saved in one batch per entity type.
            needUpdateProcList.add(ruProc);
            needUpdateFlowRuNodeList.add(flowRuNode);
            DynamicObjectCollection ruRoleColl = flowParamBo.getRuRoleColl();
            needUpdateRuRoleList.addAll(ruRoleColl);
            DynamicObjectCollection ruTaskColl = flowParamBo.getRuTaskColl();
            needUpdateRuTaskList.addAll(ruTaskColl);
        }
        // Success results are appended after the per-item errors, so the output lists the rejects
        // first in input order, then the successes.
        try {
            FLOW_RU_PROC_ENTITY_SERVICE.save(needUpdateProcList.toArray(new DynamicObject[0]));
            FLOW_RU_NODE_ENTITY_SERVICE.save(needUpdateFlowRuNodeList.toArray(new DynamicObject[0]));
            FLOW_RU_ROLE_ENTITY_SERVICE.save(needUpdateRuRoleList.toArray(new DynamicObject[0]));
            FLOW_RU_TASK_ENTITY_SERVICE.save(needUpdateRuTaskList.toArray(new DynamicObject[0]));
            FLOW_RU_OP_ENTITY_SERVICE.save(needUpdateOpRecordList.toArray(new DynamicObject[0]));
            for (DynamicObject ruProc : needUpdateProcList) {
                FlowCommonResultBo resultBo = new FlowCommonResultBo();
                resultBo.setMessage("success");
                resultBo.setCode("1");
                resultBo.setDataId(ruProc.getLong("id"));
                resultBoList.add(resultBo);
            }
        } catch (Exception exc) {
            // If any save fails, every accepted process is reported as "-1" with its remark in the
            // message.
            LOG.error("dealProcessStatus fail: message is {0}", exc);
            for (DynamicObject ruProc : needUpdateProcList) {
                FlowCommonResultBo resultBo = new FlowCommonResultBo();
                String message = ResManager.loadKDString("“{0}”操作出现错误。", "FlowRuProcDomainService_7", "opmc-pbs-business", ruProc.get("remark"));
                resultBo.setMessage(message);
                resultBo.setCode("-1");
                resultBo.setDataId(ruProc.getLong("id"));
                resultBoList.add(resultBo);
            }
        }
        return resultBoList;
    }

    /**
     * 重启流程实例
     *
     * @param flowRuProcBo 运行流程参数
     * @return 流程运行结果
     */
    public FlowRuResultBo reStartProcess(FlowRuProcBo flowRuProcBo) {
        // Expiring the old instance and starting the new one share one transaction; any exception
        // rolls both back and returns null.
        TXHandle txhandle = TX.required();
        try {
            // 1. 首先查询出该数据未废弃的流程
            DynamicObject[] runProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryNoDeprecatedProcByEvaObjIds(Collections.singletonList(flowRuProcBo.getActEvalObjId()));
            // 2. 全部置为已废弃/已过期
            expiredAllProcStatus(runProcDyns);
            // 3. 开启新的流程
            return startProcess(flowRuProcBo);
        } catch (Exception e) {
            LOG.error("reStartProcess fail:" + flowRuProcBo.toString(), e);
            txhandle.markRollback();
            return null;
        } finally {
            txhandle.close();
        }
    }

    protected void expiredAllProcStatus(DynamicObject[] runProcDyns) {
        // An empty array does nothing; otherwise only the first non-deprecated process is
        // deprecated.
        if (runProcDyns.length == 0) {
            return;
        }

        // 暂时只处理一个，后续有场景再做处理
        DynamicObject ruProc = runProcDyns[0];

        // Process, nodes, roles and tasks are all stamped with the same date and user.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        // 流程实例都置为已废弃
        ruProc.set("modifier", userId);
        ruProc.set("modifytime", date);
        ruProc.set("updatestatustime", date);
        ruProc.set("procstatus", FlowRuProcStatusEnum.DEPRECATED.getCode());
        FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);

        //2.1 流程所有节点都查询出来变为已过期
        Long procId = ruProc.getLong("id");
        List<Long> procIdList = Collections.singletonList(procId);
        new QFilter("flowruproc", "=", procId);
        // Every node of the process becomes EXPIRED, whatever its earlier status.
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByProcIds(procIdList);
        for (DynamicObject ruNode : ruNodes) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.EXPIRED.getCode());
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
        }
        FLOW_RU_NODE_ENTITY_SERVICE.save(ruNodes);

        //2.2 流程中所有角色都置为已过期
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuProcIds(procIdList);
        // Every role of the process becomes EXPIRED.
        for (DynamicObject ruRole : ruRoles) {
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode());
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
        }
        FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoles);

        //2.3 流程中所有任务都置为已过期
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByProcId(procId);
        // Every task of the process becomes EXPIRED, including PROCESSED ones.
        for (DynamicObject task : tasks) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            task.set("updatestatustime", date);
            task.set("modifier", userId);
            task.set("modifytime", date);
        }
        FLOW_RU_TASK_ENTITY_SERVICE.save(tasks);
    }

    /**
     * 获取当前用户任务
     */
    public DynamicObject getEvalTask(long taskId) {
        // Plain lookup by primary key; the task is returned as loaded.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
    }

    /**
     * 批量获取当前用户任务
     */
    public DynamicObject[] getEvalTasks(List<Long> taskIds) {
        // Plain lookup of several tasks by primary key.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
    }

    /**
     * 任务查定义节点
     *
     * @param taskId 任务ID
     * @return 节点ID
     */
    public Long queryDefNodeByTaskId(Long taskId) {
        // The node entity service resolves the definition node id from the task id.
        return FLOW_RU_NODE_ENTITY_SERVICE.queryDefNodeByTaskId(taskId);
    }

    /**
     * 流程推进时，设置当前运行角色（为了便于查询）
     */
    public DynamicObjectCollection setCurrentRunRole(DynamicObject ruProc, DynamicObject curNode) {
        // The entries are cleared and rebuilt with the node's PENDING and RUNNING roles but not
        // saved here; every caller in this class saves the process afterwards.
        DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
        curRunRoleColl.clear();

        // 查询待运行和运行中的角色
        QFilter qFilter = new QFilter("flowrunode", "=", curNode.getLong("id"));
        qFilter.and(new QFilter("rolestatus", "in", Arrays.asList(FlowRuRoleStatusEnum.PENDING.getCode(), FlowRuRoleStatusEnum.RUNNING.getCode())));
        DynamicObject[] runRoleArr = FLOW_RU_ROLE_ENTITY_SERVICE.queryRuRoleByCusFilter(qFilter);
        for (DynamicObject ruRole : runRoleArr) {
            DynamicObject roleDy = curRunRoleColl.addNew();
            roleDy.set("ruroleid", ruRole);
        }

        return curRunRoleColl;
    }

    /**
     * 通过ru节点ID获取索引
     *
     * @param nodeId 节点id
     * @return 节点索引值
     */
    public Integer getIndexByRUNodeId(Long nodeId) {
        // Returns 0 when the node is not found.
        List<Long> nodeIds = new ArrayList<>();
        nodeIds.add(nodeId);
        DynamicObject[] dynamicObjects = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(nodeIds);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0].getInt("index");
        }
        return 0;
    }

    /**
     * 通过任务Id获取任务状态CODE
     *
     * @param taskId 任务id
     * @return 任务状态
     */
    public String getTaskStateCode(Long taskId) {
        // Returns null when no task exists for the id.
        DynamicObject dynamicObject = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if (dynamicObject != null) {
            return dynamicObject.getString("taskstatus");
        }
        return null;
    }

    public DynamicObject[] queryNoOperateTasksById(List<Long> ids) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryNoOperateTasksById(ids);
    }

    public Map<Long, String> queryRoleStatusByIds(List<Long> taskIds) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryRoleStatusByIds(taskIds);
    }

    /**
     * 根据taskId获取Ru_node节点（及index顺序）
     *
     * @param taskIds 任务id
     * @return 任务id索引映射
     */
    public Map<Long, Integer> getTaskIdIndexMap(List<Long> taskIds) {
        // 根据任务ID查询节点ID
        DynamicObject[] taskDys = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByIds(taskIds);
        // Tasks map to their node id, and nodes map to their index; a task whose node is not
        // loaded gets a null index.
        Map<Long, Long> taskIdNodeIdMap = Arrays.stream(taskDys).collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrunode.id")));
        // 节点Id查询index
        List<Long> nodeIds = Arrays.stream(taskDys).map(dy -> dy.getLong("flowrunode.id")).collect(Collectors.toList());
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(nodeIds);
        Map<Long, Integer> nodeIdIndexMap = Arrays.stream(ruNodes).collect(Collectors.toMap(node -> node.getLong("id"), node -> node.getInt("index")));
        // 组装并返回TaskId对应index
        Map<Long, Integer> taskIdIndexMap = new HashMap<>();
        taskIdNodeIdMap.forEach((taskId, nodeId) -> {
            taskIdIndexMap.put(taskId, nodeIdIndexMap.get(nodeId));
        });
        return taskIdIndexMap;
    }

    /**
     * 判断是否需要跳过同个处理人审核
     *
     * @param ruProcs           运行时实例
     * @param workflowType      工作流类型
     * @param soureOfJumpTaskMap 跳转任务来源集合
     * @return 任务集合
     */
    protected List<Long> queryJumpTasks(DynamicObject[] ruProcs, String workflowType, Map<Long, Long> soureOfJumpTaskMap) {
        List<Long> needAutoSubmitTaskIds = new ArrayList<>(10);
        // Only processes of the given workflow type are considered.
        List<Long> procIds = Arrays.stream(ruProcs).filter(e -> e.getString("workflowtype").equals(workflowType)).map(v -> v.getLong("id")).collect(Collectors.toList());
        String selectedFields = "id,flownodedef.id,flownodedef.nodetype.id,flownodedef.sameauditjump,flowruproc.id,index";
        QFilter filter = new QFilter("flowruproc", "in", procIds);
        // Type "1" looks only at indicator-audit nodes and type "2" only at the two scoring node
        // types; any other type applies no node-type filter and returns an empty list.
        if (workflowType.equals("1")) {
            filter.and("flownodedef.nodetype.id", "=", NodeTypeConstants.INDICATOR_AUDIT);
        } else if (workflowType.equals("2")) {
            filter.and("flownodedef.nodetype.id", "in", Arrays.asList(NodeTypeConstants.EVALUATE_SCORE, NodeTypeConstants.BATCH_EVALUSUMSCORE));
        }
        DynamicObject[] ruNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalArray(selectedFields, new QFilter[]{filter});
        Map<Long, DynamicObject> ruNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<Long> ruNodeIdList = Arrays.stream(ruNodeDyns).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter taskFilter = new QFilter("flowrunode.id", "in", ruNodeIdList);
        // Candidate tasks are those WAITING, BE_WAITTING or RETURNED on those nodes.
        taskFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,flowrunode.id,handler.id,flowrurole.id,flowrurole.turnoversort", new QFilter[]{taskFilter});

        // 指标审核节点按同人审核跳过 & 评估工作流的评分节点按同人评分跳过
        if (workflowType.equals("1")) {
            // An indicator-audit task is auto-submitted when its node definition allows
            // same-auditor skipping and the same handler has already completed a task there.
            for (DynamicObject runTask : taskDyns) {
                DynamicObject ruNode = ruNodeMap.get(runTask.getLong("flowrunode.id"));
                if (!NodeTypeConstants.INDICATOR_AUDIT.equals(ruNode.getLong("flownodedef.nodetype.id"))) {
                    continue;
                }
                if (!ruNode.getBoolean("flownodedef.sameauditjump")) {
                    continue;
                }
                boolean isPreAuditorHandled = FLOW_RU_TASK_ENTITY_SERVICE.queryHasSameHandlerCompleteTask(ruNode, runTask.getLong("handler.id"));
                if (isPreAuditorHandled) {
                    needAutoSubmitTaskIds.add(runTask.getLong("id"));
                }
            }
        } else if (workflowType.equals("2")) {
            // A scoring task is auto-submitted on the same terms; the query also receives
            // soureOfJumpTaskMap, which dealSubmitTask later reads by jump task id.
            for (DynamicObject runTask : taskDyns) {
                DynamicObject ruNode = ruNodeMap.get(runTask.getLong("flowrunode.id"));
                if (!(NodeTypeConstants.EVALUATE_SCORE.equals(ruNode.getLong("flownodedef.nodetype.id")) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(ruNode.getLong("flownodedef.nodetype.id")))) {
                    continue;
                }
                if (!ruNode.getBoolean("flownodedef.sameauditjump")) {
                    continue;
                }
                boolean isPreSameHandled = FLOW_RU_TASK_ENTITY_SERVICE.queryHasSameHandlerCompleteTaskForEvalWorkflow(ruNode, runTask, soureOfJumpTaskMap);
                if (isPreSameHandled) {
                    needAutoSubmitTaskIds.add(runTask.getLong("id"));
                }
            }
        }

        return needAutoSubmitTaskIds;
    }

    public Map<Long, Boolean> judgeWorkflowFlowIsStarted(List<Long> procIdList) {
        // Keyed by evaluation object; two processes of the same evaluation object make toMap throw
        // IllegalStateException.
        Map<Long, Boolean> evaObjStartedMap = new HashMap<>(16);
        DynamicObject[] ruProDyns = FlowRuProcEntityService.getInstance().loadRuProcByIds(procIdList);
        Map<Long, String> actEvaObjProcStatusMap = Arrays.stream(ruProDyns).collect(Collectors.toMap(k -> k.getLong("actevalobj"), v -> v.getString("procstatus")));
        for (Map.Entry<Long, String> evaObjProcEntry : actEvaObjProcStatusMap.entrySet()) {
            if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(evaObjProcEntry.getValue())) {
                evaObjStartedMap.put(evaObjProcEntry.getKey(), Boolean.FALSE);
            } else {
                evaObjStartedMap.put(evaObjProcEntry.getKey(), Boolean.TRUE);
            }
        }
        return evaObjStartedMap;
    }

    private FlowCommonResultBo getFlowCommonResultBo(String message, FlowCommonResultBo resultBo) {
        // Sets code "-1" and the message but leaves the data id unset.
        String code = "-1";
        resultBo.setMessage(message);
        resultBo.setCode(code);
        return resultBo;
    }

    public DynamicObject[] procsProgressingOrFinishByProdefActivity(Long activityId, Long procDefId) {
        // The query is answered entirely by the process entity service.
        return FLOW_RU_PROC_ENTITY_SERVICE.procsProgressingOrFinishByProdefActivity(activityId, procDefId);
    }
}
