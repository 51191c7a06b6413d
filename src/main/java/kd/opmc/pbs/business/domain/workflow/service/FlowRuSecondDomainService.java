/*
 * Runs the runtime side of a staged workflow. It pre-creates a process instance with its nodes,
 * roles and tasks, restarts pending nodes, pauses, skips and restores tasks, deletes or resets
 * instances, and rolls tasks back in several ways. It also offers read helpers over batch-task
 * mappings and tasks. Most operations load runtime instance, node, role and task records through
 * the static entity-service singletons, change statuses in memory and collect the changed records
 * in a FlowParamBo or BatchFlowParamBo. The batch rollbacks share one tail: findPendingTasks, then
 * updateRollbackTasksStatus to save, and then messages and, in most of them, the indicator edit
 * update, which run only when saving reported no error.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;
import kd.opmc.pbs.business.external.epa.IEPAActEvalRecordService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * Workflow step helpers that work on a shared BatchFlowParamBo. Changed procs, roles and tasks are
 * added to its collections and are not saved here.
 *
 * Workflow domain service. Among other things it handles rolling back
 * workflow processes: it works out which roles, nodes and tasks must be
 * returned or reactivated, updates their statuses, and records the
 * rollback operations.
 *
 * @Description 工作流运行数据领域服务
 *
 * @desc 工作流运行期实例领域服务二
 */
public class FlowRuSecondDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);
    /**
     * These singletons are shared by every call, and the class keeps no per-call state in fields.
     * All mutable state therefore lives in the parameter objects and local collections that each
     * public method creates, so concurrent calls do not share working data through this class.
     */
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();
    private static final RollbackMsgSendService ROLLBACK_MSG_SEND_SERVICE = RollbackMsgSendService.getInstance();
    /**
     * Within this class it is used only to dispatch the merged rollback messages that
     * sendMessageMerge builds, after the rollback data has been saved.
     */
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    /**
     * Within this class it is used only by deleteRunProc, which removes cross-score settings by
     * evaluation object id after the runtime records are deleted.
     */
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    /**
     * 获取评估对象
     */
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
    /**
     * Reads, creates and deletes batch-task mappings. Each mapping row links a batch task id to
     * one runtime task and its evaluation object.
     */
    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();

    /**
     * Returns the instance managed by ServiceFactory. Elsewhere in this class,
     * FlowRuProcBatchDomainService and FlowHandlerDomainService are instead created with new on
     * each call.
     */
    public static FlowRuSecondDomainService getInstance(){
        return ServiceFactory.getService(FlowRuSecondDomainService.class);
    }

    /**
     * 重启 和 预创建流程实例，统一处理
     * @param flowRuProcBo
     * @param flowOpType
     * @return
     */
    public  List<Long> preCreateProcessInstance(FlowRuProcBo flowRuProcBo,String flowOpType){

        // A start marker at error level that carries the evaluation object, the flow version and
        // the request trace id, so a slow or failed pre-create can be matched with the trace of
        // the calling request.
        LOG.error("begin preCreateProcessInstance,actevaObjId is [{}],flowvid is [{}],traceId is [{}]",flowRuProcBo.getActEvalObjId(),flowRuProcBo.getFlowVid(),RequestContext.get().getTraceId());
        // Start time for the duration that is logged at info level once the instance has been
        // saved.
        long preCreateStart = System.currentTimeMillis();
        // initializWorkflowMap fills this map by id. The code below reads both the flow version
        // (getFlowVid) and the flow definition (getFlowDefId) from it, so the BO must carry both
        // ids for the lookups to succeed.
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        // A fresh batch service for this call, used here only to fill the workflow map.
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        // 初始化工作流缓存
        FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowMap(Collections.singletonList(flowRuProcBo),workflowMap);

        Long flowDefId = flowRuProcBo.getFlowDefId();
        // If the version id is missing from the map, workflow stays null and the name lookup below
        // throws. The catch block then turns this into the single 0 result.
        DynamicObject workflow = workflowMap.get(flowRuProcBo.getFlowVid());
        DynamicObject flowDef = workflowMap.get(flowDefId);
        //流程创建
        try {
            // Outside a reset, an existing instance for the same evaluation object and definition
            // is reused: the first match's id is returned and nothing new is created. A reset
            // skips this lookup and always goes on to build a fresh instance, nodes and roles.
            if(!HRStringUtils.equals(FLowOpEnum.RESET.getValue(),flowOpType)) {
                // 通过考评对象和流程实例定义ID获取流程实例数据
                DynamicObject[] runProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIdAndDefprocId(flowRuProcBo.getActEvalObjId(), flowDefId);
                if(runProcDyns.length > 0) {
                    // Only the first row is returned even when several instances match the object
                    // and definition.
                    return Collections.singletonList(runProcDyns[0].getLong("id"));
                }
            }

            //流程实例
            DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.generateRuProcess(flowRuProcBo, flowDef, workflow.getString("name"),Boolean.TRUE);
            //节点
            List<DynamicObject> ruNodeList = FLOW_RU_NODE_ENTITY_SERVICE.generateRuNode(ruProc, flowDef,Boolean.FALSE);
            // Roles are generated from the nodes just built. Each generated role must carry
            // flowrunode.id, because the next step groups the roles on that reference.
            List<DynamicObject> ruRoleList = FLOW_RU_ROLE_ENTITY_SERVICE.generateRuRole(ruNodeList, flowDef, true, flowRuProcBo,Boolean.FALSE);
            //角色执行人初始化
            List<DynamicObject> taskList = new ArrayList<>(10);
            // The empty map is only a placeholder; the grouping on the next line replaces it. Keys
            // are runtime node ids.
            Map<Long,List<DynamicObject>> ruRoleMap=new HashMap<>(16);
            // 运行时角色按运行时节点ID分组
            ruRoleMap= ruRoleList.stream().collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.mapping(v -> v, Collectors.toList())));

            // Collects the roles to save. On the task-assembly path each role is appended inside
            // the loop; on the other path the generated list is copied as it stands.
            List<DynamicObject> toSaveRuRoleList = new ArrayList<>(10);
            // Setting mode "20" always assembles handlers and tasks. Any other mode assembles only
            // for a reset and otherwise saves the roles without creating any tasks, so taskList
            // stays empty. A null setting mode throws here and ends in the 0 result.
            if (flowRuProcBo.getSettingMode().equals("20")) {
                assemblePreInstanceCreateData(ruNodeList, ruRoleMap, ruProc, flowOpType, flowRuProcBo, taskList, toSaveRuRoleList);
            }else {
                if(HRStringUtils.equals(FLowOpEnum.RESET.getValue(),flowOpType)){
                    assemblePreInstanceCreateData(ruNodeList, ruRoleMap, ruProc, flowOpType, flowRuProcBo, taskList, toSaveRuRoleList);
                }else {
                    toSaveRuRoleList.addAll(ruRoleList);
                }
            }

            // 保存运行时准方案角色集合
            FLOW_RU_ROLE_ENTITY_SERVICE.save(toSaveRuRoleList.toArray(new DynamicObject[0]));
            // 保存运行时准方案节点集合
            FLOW_RU_NODE_ENTITY_SERVICE.save(ruNodeList.toArray(new DynamicObject[0]));
            // 保存运行时准方案任务集合
            if(taskList.size()>0){
                // Tasks are saved only when assembly produced some. Roles and nodes were saved
                // first, in that order, so the task records can refer to stored roles and nodes.
                FLOW_RU_TASK_ENTITY_SERVICE.save(taskList.toArray(new DynamicObject[0]));
            }

            //更新流程实例
            Long ruProcId = (Long)ruProc.getPkValue();
            // The instance is reloaded by its key and updated on its own: majorproc is set to its
            // own id and its status to NOTACTIVE, so the pre-created instance waits until it is
            // started.
            DynamicObject updateProc =  FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
            updateProc.set("majorproc", ruProcId);
            updateProc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
            FLOW_RU_PROC_ENTITY_SERVICE.saveOne(updateProc);
            long preCreateEnd = System.currentTimeMillis();
            // Duration in milliseconds from the start marker to the final save.
            LOG.info("preCreateProcessInstance takes time : "+ (preCreateEnd-preCreateStart) + " ms");
            // Success returns a one-element list with the new instance id; any exception above
            // instead returns a list holding 0.
            return Collections.singletonList(ruProcId);


        } catch (Exception exc) {
            // 记录日志
            LOG.error("preCreateProcessInstance fail:" + flowRuProcBo.toString(), exc);
            // 设置返回值为0，表示预创建方案实例失败
            return Collections.singletonList(0L);
        }
    }

    /**
     * 组装运行时流程节点、角色、任务数据
     *
     * @param ruNodeList        运行时流程节点集合
     * @param ruRoleMap         运行时流程角色集合
     * @param ruProc            运行时流程
     * @param flowOpType        流程操作类型
     * @param flowRuProcBo      流程实例业务对象
     * @param taskList          任务集合
     * @param toSaveRuRoleList  要保存的运行时流程角色集合
     */
    private void assemblePreInstanceCreateData(List<DynamicObject> ruNodeList, Map<Long, List<DynamicObject>> ruRoleMap,
                                               DynamicObject ruProc, String flowOpType, FlowRuProcBo flowRuProcBo,
                                               List<DynamicObject> taskList, List<DynamicObject> toSaveRuRoleList) {

        // 遍历运行时流程节点集合
        for (DynamicObject ruNode : ruNodeList) {
            // Roles were grouped by flowrunode.id, so the node's primary key is the lookup key. A
            // node with no roles gets the empty default list and adds nothing.
            Long ruNodeId = (Long) ruNode.getPkValue();
            List<DynamicObject> ruRolesList = new ArrayList<>(10);
            ruRolesList = ruRoleMap.getOrDefault(ruNodeId, ruRolesList);
            // Each role is handled on its own: handlers are resolved, statuses set and tasks
            // generated for that role only.
            for (DynamicObject ruRole : ruRolesList) {
                // Decides whether this role gets tasks at all. Only the reset branch below can
                // clear it, for setting mode "10" when the matching old role was not marked
                // issethandler.
                boolean isNeedPreInstHandler = Boolean.TRUE;
                // 获取指定流程、节点和角色的执行人列表
                List<Long> handlerList = FLOW_RUSUP_DOMAIN_SERVICE.getHandlerList(ruNode.getLong("flowruproc.id"), ruNode, ruRole, ruProc);

                // 如果操作类型为重置且原始角色不为空
                if (HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType) && flowRuProcBo.getRawRoles() != null) {

                    // Old roles come from the instance being reset. Cross roles are dropped and
                    // the rest are grouped by definition role id, so old and new roles meet
                    // through flowdefrole.id. This map is rebuilt for every role of every node.
                    Map<Long, List<DynamicObject>> rawRoleDefRoleMap = flowRuProcBo.getRawRoles().stream().filter(e -> !e.getBoolean("iscrossrole")).collect(Collectors.groupingBy(k -> k.getLong("flowdefrole.id"), Collectors.toList()));
                    // In mode "20", or when the first old role for this definition role had
                    // issethandler, the handlers of the old tasks replace the computed list.
                    // Example: old tasks of definition role 7 with handlers 11 and 12 give the new
                    // role of definition 7 the list [11, 12].
                    if (flowRuProcBo.getSettingMode().equals("20") ||
                            (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                                    &&
                                    rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")
                            )) {
                        // Old tasks on cross nodes are ignored and the rest are keyed by their
                        // role's definition id. getRawTasks must not be null on this path, because
                        // it is streamed directly.
                        Map<Long, List<DynamicObject>> rawRoleDefTaskMap = flowRuProcBo.getRawTasks().stream().filter(e -> !e.getBoolean("flowrunode.iscrossnode")).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));

                        // With no old tasks for this definition role, the computed handler list is
                        // kept.
                        if (rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")) != null) {
                            // The replacement list follows the order of the old tasks and keeps
                            // any repeated handler ids.
                            handlerList = rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")).stream().map(k -> k.getLong("handler_id")).collect(Collectors.toList());
                        }
                    }

                    // In mode "10", a role whose old counterpart is missing, empty or lacked
                    // issethandler gets no tasks and, further down, no placeholder either.
                    if (flowRuProcBo.getSettingMode().equals("10") &&
                            (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) == null || rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty() ||
                            !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))) {
                        isNeedPreInstHandler = Boolean.FALSE;
                    }
                    // In the opposite case, the new role copies issethandler, so a later reset of
                    // this new instance finds the flag on its raw roles again.
                    if (flowRuProcBo.getSettingMode().equals("10") && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty() &&
                            rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")) {
                        ruRole.set("issethandler", 1);
                    }
                }

                boolean isPending = Boolean.FALSE;
                // 如果执行人列表为空并且需要预置执行人
                if (CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler) {
                    // 将0L添加到执行人列表中并标记为待定
                    handlerList.add(0L);
                    isPending = Boolean.TRUE;
                }
                // Created per role. It reports which handler ids belong to enabled users, and a 0
                // placeholder added for an empty list is queried along with any real ids.
                FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
                Map<Long, Boolean> userValidMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(handlerList);
                // 遍历执行人列表
                for(Long handler : handlerList){
                    // The loop stops at the first handler that is reported as disabled, and an id
                    // missing from the map counts as enabled. An exception inside the check is
                    // logged with the handler id and does not stop the loop.
                    try {
                        if (!userValidMap.isEmpty() && null != userValidMap.get(handler) && !userValidMap.get(handler) && isNeedPreInstHandler) {
                            isPending = Boolean.TRUE;
                            break;
                        }
                    } catch (Exception e) {
                        LOG.error("UserServiceHelper.isUserEnable(handler) fail,handler is :"+handler,e);
                    }
                }

                // 更新节点和角色的状态
                ruNode.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                // Node and role start as NOT_ACTIVE whatever the handler outcome. The node gets
                // the same value again for each of its roles.
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());

                // Roles without preset handlers keep no tasks but are still added to the save list
                // after this block.
                if(isNeedPreInstHandler){
                    // 生成任务列表
                    List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode, ruRole, handlerList,false);

                    // 更新任务状态并添加到任务列表中
                    for (DynamicObject task : tasks) {
                        // Tasks that the generator already marked PENDING keep that status; every
                        // other task is parked as NOT_ACTIVE until its node is activated.
                        if (!task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                        }
                        // Tasks go into the caller's list, which preCreateProcessInstance saves
                        // after the roles and nodes.
                        taskList.add(task);
                    }
                }


                // 将角色添加到要保存的角色列表中
                toSaveRuRoleList.add(ruRole);
            }
        }
    }

    /**
     * 预创建流程实例
     *
     * @param flowRuProcBo
     * @return  主流程实例id
     */
    public  List<Long>  preCreateProcessInstance(FlowRuProcBo flowRuProcBo) {
        // Same as the two-argument form with no operation type, so an existing instance for the
        // object and definition is reused instead of a new one being built.
        return preCreateProcessInstance(flowRuProcBo,null);
    }

    /**
     * //判断考评任务状态是否有误，有误需要人工处理
     * @param ruProcId
     * @return
     */
    public boolean notPrepareRestart(Long ruProcId) {
        // Answers true as soon as one pending role has neither role handlers nor replacement node
        // handlers; the restart then needs manual handling.
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        // Only the roles in pending state for this instance are checked.
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryPendingRoleByProcId(ruProcId);
        for (DynamicObject ruRole : ruRoles) {
            // 角色的执行人列表为空
            Map<Long,List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"),null);
            List<Long> handlerIds = procHandlerMap.get(ruProcId);
            if (CollectionUtils.isEmpty(handlerIds)) {
                // 进一步获取节点执行人
                DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");
                // Only a node with a handlertype can supply replacement handlers. Without one the
                // list stays null, which the empty check below treats like an empty list.
                List<Long> nodeHandlerList = null == ruNode.getDynamicObject("handlertype") ? null
                        : FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                // 节点执行人为空，返回错误
                if (CollectionUtils.isEmpty(nodeHandlerList)) {
                    // One role without any handler is enough to block the restart, and the
                    // remaining roles are not checked.
                    return true;

                }
            }
        }
        // No pending roles, or handlers found for all of them, means the restart can go ahead.
        return false;
    }

    /**
     * 重启待处理节点
     * @param pendingNodeIds 等待节点列表
     */
    protected void restartPendingNode(Map<Long,DynamicObject> procMap, List<Long> pendingNodeIds) {
        // Creates a per-call handler service. Restarting finds handlers for every pending role,
        // creates their tasks, expires the stored placeholder tasks, saves, and finally notifies
        // the handlers.
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();

        // 根据待处理节点ID，查询待处理的运行时角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryPendingRoleByNodeIds(pendingNodeIds);
        // 校验运行时角色数量是否与待处理节点数量一致，不一致则抛出异常
        if (ruRoles.length < pendingNodeIds.size()) {
            // Fewer pending roles than node ids means that some node has no pending role; more
            // roles than nodes passes, since one node can hold several. Example: 3 node ids with 2
            // roles throw, while 2 node ids with 3 roles continue.
            String msg = String.format("restartPendingNode: runtime role status is invalid, pendingNodeIds:%s", pendingNodeIds);
            LOG.error(msg);
            // The exception stops the restart before anything has been saved.
            throw new KDException(new ErrorCode("restartPendingNode", msg));
        }

        // 初始化运行时角色列表和任务列表
        List<DynamicObject> ruRoleList = new ArrayList<>(pendingNodeIds.size());
        // The list sizes are only capacity hints; one role can produce several tasks.
        List<DynamicObject> taskList = new ArrayList<>(pendingNodeIds.size());
        // One timestamp and one user are stamped on every role changed in this call.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        // 遍历运行时角色，查询角色的执行人
        for (DynamicObject ruRole : ruRoles) {
            Long ruProcId = ruRole.getLong("flowruproc.id");
            // Handlers are looked up by instance and definition role. A role with none falls back
            // to the node's handler type, and such tasks are generated with the replacement flag
            // set.
            Map<Long,List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"),null);
            List<Long> handlerIds = procHandlerMap.get(ruProcId);
            DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");

            // 角色的执行人列表为空
            if (CollectionUtils.isEmpty(handlerIds)) {
                // 进一步获取节点执行人
                List<Long> nodeHandlerList = null == ruNode.getDynamicObject("handlertype") ? null
                        : FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                // 节点执行人为空，返回错误
                if (CollectionUtils.isEmpty(nodeHandlerList)) {
                    // A role with neither role handlers nor node handlers aborts the whole
                    // restart, and no role or task from earlier iterations has been saved at that
                    // point.
                    String msg = String.format("restartPendingNode: runtime role can not find handler, ruRoleId:%s", ruRole.getPkValue());
                    LOG.error(msg);
                    throw new KDException(new ErrorCode("restartPendingNode", msg));
                }
                // 生成任务列表
                taskList.addAll(FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode,ruRole, nodeHandlerList,true));
            } else {
                // 生成任务列表
                taskList.addAll(FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode,ruRole, handlerIds,false));
            }
            // the role runs, so its new tasks open as activeRuRole opens them; a disabled handler's task stays pending
            for (DynamicObject task : taskList) {
                // The loop walks the whole accumulated taskList, so tasks of earlier roles are
                // checked again; after their first pass they are no longer NOT_ACTIVE and are left
                // alone. Tasks on manual-operation nodes open as BE_WAITTING, others as WAITING.
                if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(task.getString("taskstatus"))) {
                    task.set("taskstatus", ruNode.getBoolean("flownodedef.manualop")
                            ? FlowRuTaskStatusEnum.BE_WAITTING.getCode() : FlowRuTaskStatusEnum.WAITING.getCode());
                }
            }

            // 修改运行时角色状态为运行中
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            // Time and user of this status change, shared by all restarted roles.
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
            ruRoleList.add(ruRole);
        }

        // the roles' placeholder tasks (no handler) expire now that handlers are found, as an assignment expires them
        DynamicObject[] placeholders = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleIds(ruRoleList.stream()
                .map(role -> role.getLong("id")).collect(Collectors.toList()))).filter(task -> 0L == task.getLong("handler.id")
                && FlowRuTaskStatusEnum.PENDING.getCode().equals(task.getString("taskstatus"))).toArray(DynamicObject[]::new);
        // Placeholders are the tasks with handler 0 that are still PENDING on the restarted roles.
        // They are read from storage, so the new tasks in taskList, which are not saved yet, are
        // not among them.
        FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(placeholders, FlowRuTaskStatusEnum.EXPIRED.getCode());
        // The expired placeholders are saved before the roles and the new tasks.
        FLOW_RU_TASK_ENTITY_SERVICE.save(placeholders);

        // 保存运行时角色和任务列表
        FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoleList.toArray(new DynamicObject[0]));
        // Roles and tasks are saved before any notification, so each handler is notified about a
        // stored task.
        FLOW_RU_TASK_ENTITY_SERVICE.save(taskList.toArray(new DynamicObject[0]));

        // 遍历任务列表，发送任务通知
        for (DynamicObject task : taskList) {
            // procMap must hold the instance of every new task. The message is REPLACE for tasks
            // marked isreplace and START for all others.
            FLOW_RUSUP_DOMAIN_SERVICE.notifyHandler(procMap.get(task.getLong("flowruproc.id")), task, task.getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
        }
    }

   /***

     * 管理人员变更 暂停流程 撤销后重新生成
     * @param ruProcId
     */
   public void pauseProcessForChangeHandler(Long ruProcId) {
       // Pauses a running instance and its current node by setting both to STOP; any other
       // instance status returns without a change.
       DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
       String procStatus = ruProc.getString("procstatus");

       //未生效节点管理人变更，考评中的才需要暂停
       if (!FlowRuProcStatusEnum.RUNNING.getCode().equals(procStatus)) {

           return;
       }

       // Time and user are shared by the instance and the node change.
       Date date = new Date();
       long userId = UserServiceHelper.getCurrentUserId();

       ruProc.set("procstatus", FlowRuProcStatusEnum.STOP.getCode());
       ruProc.set("updatestatustime", date);
       ruProc.set("modifier", userId);
       ruProc.set("modifytime", date);

       // A running instance is expected to have a current node; it is reloaded by key and stopped
       // together with the instance.
       DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruProc.getLong("currentnode.id"));
       ruNode.set("nodestatus", FlowRuNodeStatusEnum.STOP.getCode());
       ruNode.set("updatestatustime", date);
       ruNode.set("modifier", userId);
       ruNode.set("modifytime", date);

       // Both saves join one required transaction. A failure is logged and marks the transaction
       // for rollback, but it is not rethrown, so the caller receives no signal of it.
       TXHandle txhandle = TX.required();
       try {
           FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);
           FLOW_RU_NODE_ENTITY_SERVICE.saveOne(ruNode);
       } catch (Exception exc) {
           LOG.error("pauseProcessForChangeHandler fail:" + ruProcId, exc);
           // 回滚事务
           txhandle.markRollback();
       }finally {
           // 关闭事务
           txhandle.close();
       }
   }


    /**
     * 判断任务是否是最后一个指标制定任务
     *
     * @param taskId 任务ID
     * @return 如果是最后一个指标制定任务，返回true；否则，返回false
     */
    public boolean isFormulateLastTask(Long taskId){
        // 通过任务ID查询原始任务
        DynamicObject taskDyn = FlowRuTaskEntityService.getInstance().queryOriginalTaskByPk(taskId);
        // 获取任务所属的流程定义ID
        Long procDefId = taskDyn.getLong("flowruproc.defproc");
        // 通过流程定义ID获取流程定义
        DynamicObject flowDefDyn = FlowDefProcEntityService.getInstance().getFlowDefProcByPkValue(procDefId);
        // 获取流程定义下的节点集合
        DynamicObjectCollection nodeDyns = flowDefDyn.getDynamicObjectCollection("nodeentry");
        // 定义一个变量来记录最后一个指标制定节点的索引
        int lastFormulateIndex = 0;
        // 遍历节点集合，找到最后一个指标制定节点的索引
        for (DynamicObject node : nodeDyns) {
            // Tracks the highest seq among INDICATOR_FORMULATE nodes of the definition, starting
            // from 0. Example: formulate nodes at seq 2 and 4 give 4; a definition without
            // formulate nodes leaves 0.
            if (NodeTypeConstants.INDICATOR_FORMULATE.equals(node.getLong("nodetype.id")) && node.getInt("seq") > lastFormulateIndex) {
                lastFormulateIndex = node.getInt("seq");
            }
        }
        // 如果任务所属的节点索引与最后一个指标制定节点的索引相同，则返回true，否则返回false
        if(taskDyn.getInt("flowrunode.index")== lastFormulateIndex){
            // The task's runtime node index is compared with that definition seq, so both are
            // taken as the same numbering. In the example, a task on index 4 returns true and one
            // on index 2 returns false.
            return Boolean.TRUE;
        }else{
            return Boolean.FALSE;
        }

    }


    /**
     * 批量查询任务根据过滤条件
     *
     * @param qfilter 过滤条件
     * @return 任务列表
     */
    public Map<Long,List<Map<String,Long>>> queryBatchTaskByFitlers(QFilter qfilter){

        // 批量任务查询
        Map<Long,List<Map<String,Long>>> taskListMap = new HashMap<>(16);
        // Each mapping row links a batch task id (batchtask) to one runtime task and its
        // evaluation object; rows are grouped by the batch task id.
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryBatchTaskByFilter(qfilter);
        // 循环批量任务

        for (DynamicObject batchTask:batchTaskDyns){

            //存在批量任务与原子任务映射
            if(null != taskListMap.get(batchTask.getLong("batchtask")) &&
                    !taskListMap.get(batchTask.getLong("batchtask")).isEmpty()){

                // An existing, non-empty list for the batch task receives another entry with the
                // task id and the evaluation object id.
                Map<String,Long> taskMap = new HashMap<>(16);
                taskMap.put("taskId",batchTask.getLong("rutask.id"));
                taskMap.put("actEvaObjId",batchTask.getLong("actevaobj.id"));
                taskListMap.get(batchTask.getLong("batchtask")).add(taskMap);

            }else{

                // The first row for a batch task starts a new list. Example: rows (B1, t1, o1),
                // (B1, t2, o2), (B2, t3, o3) give {B1: [t1/o1, t2/o2], B2: [t3/o3]}.
                Map<String,Long> taskMap = new HashMap<>(16);
                taskMap.put("taskId",batchTask.getLong("rutask.id"));
                taskMap.put("actEvaObjId",batchTask.getLong("actevaobj.id"));
                List<Map<String,Long>> taskList = new ArrayList<>(10);
                taskList.add(taskMap);
                taskListMap.put(batchTask.getLong("batchtask"),taskList);

            }

        }

        return taskListMap;
    }

    /**
     * Returns the tasks a handler can process together with the given task, each described by a
     * map of ids, statuses, indicator rows and a merge code (taskUnicode).
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // The given id is first treated as a batch task id. If the mapping has effective rows, it
        // is replaced by the first mapped runtime task id; otherwise it is used directly as a task
        // id.
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryEffectTaskByBatchTaskIds(Collections.singletonList(taskId), null);
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        DynamicObject taskDyo = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        // A missing task yields an empty list instead of an error.
        if (null == taskDyo) {
            return taskListMap;
        }
        // An expired task also yields an empty list, so a batch is not built around it.
        if (taskDyo.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
            return taskListMap;
        }
        // Sibling tasks share handler, activity, cotask flag and definition role; cross-evaluation
        // tasks must also share the node definition. The task must have a handler, since its id is
        // read directly.
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        // The cotask flag is compared as the string "1" or "0".
        taskFilter.and("iscotask", "=", taskDyo.getBoolean("iscotask") ? "1" : "0");
        if (taskDyo.getBoolean("iscrossevaluate")) {
            taskFilter.and("flowrunode.flownodedef.id", "=", taskDyo.getLong("flowrunode.flownodedef.id"));
            taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
        } else {
            taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
        }
        // The caller's filter narrows the siblings further.
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
        // Groups sibling ids by evaluation object, so each object gets one shared merge code.
        Map<Long, Set<Long>> sameHandleTaskMap = Arrays.stream(taskDyns).collect(Collectors.groupingBy(e -> e.getLong("flowruproc.actevalobj"), Collectors.mapping(e -> e.getLong("id"), Collectors.toSet())));
        Map<Long, String> taskUnicodeMap = new HashMap<>(taskDyns.length);
        for (Map.Entry<Long, Set<Long>> entry : sameHandleTaskMap.entrySet()) {
            // Each evaluation object gets a fresh id from the ORM id generator, prefixed with T,
            // and all its tasks share it. The codes therefore differ between calls.
            String unicode = "T" + ORM.create().genLongId("pbs_flowrutask");
            for (Long task : entry.getValue()) {
                taskUnicodeMap.put(task, unicode);
            }
        }

        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            // Tasks with no instance, or with a DEPRECATED instance, are skipped, and the map
            // already started for them is dropped.
            if (null == task.get("flowruproc") || FlowRuProcStatusEnum.DEPRECATED.getCode().equals(task.getString("flowruproc.procstatus"))) {
                continue;
            }
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskMap.put("isrollbacked", task.getBoolean("isrollbacked"));
            taskMap.put("iscotask", task.getBoolean("iscotask"));
            taskMap.put("iscohandlerdeal", task.getBoolean("iscohandlerdeal"));
            taskMap.put("hosttask", task.getLong("hosttask.id"));
            // Cross-evaluation tasks take the per-object code, so getBatchTaskMergeDetails puts
            // them together; others get T plus their own id and stay alone. Example: two cross
            // tasks of object 5 share one T code, while task 88 gets T88.
            if (task.getBoolean("iscrossevaluate")) {
                taskMap.put("taskUnicode", taskUnicodeMap.get(task.getLong("id")));
            } else {
                taskMap.put("taskUnicode", "T" + task.getLong("id"));
            }
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    public Map<String, List<Map<String, Object>>> getBatchTaskMergeDetails(Long taskId, QFilter cusFilter) {
        // Groups the details by merge code; a detail without a code goes under the empty-string
        // key.
        List<Map<String, Object>> taskListMap = this.getBatchTaskDetails(taskId, cusFilter);
        Map<String, List<Map<String, Object>>> mergeTaskMap = taskListMap.stream().collect(Collectors.groupingBy(e -> e.get("taskUnicode") == null ? "" : e.get("taskUnicode").toString(), Collectors.mapping(e -> e, Collectors.toList())));
        return mergeTaskMap;
    }

    /**
     * Like queryBatchTaskByFitlers, but for given batch task ids and with each runtime task's
     * status added to its entry.
     */
    public Map<Long, List<Map<String, Object>>> getAllBatchTaskDetails(List<Long> batchTaskIdList) {
        Map<Long, List<Map<String, Object>>> taskListMap = new HashMap<>(16);
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryTaskByBatchTaskIds(batchTaskIdList);
        for (DynamicObject batchTask : batchTaskDyns) {
            // An existing, non-empty list for the batch task receives another entry; otherwise a
            // new list is started.
            if (null != taskListMap.get(batchTask.getLong("batchtask")) && !taskListMap.get(batchTask.getLong("batchtask")).isEmpty()) {
                Map<String, Object> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("taskStatus", batchTask.getString("rutask.taskstatus"));
                taskMap.put("actEvaObjId", batchTask.getLong("actevaobj.id"));
                taskListMap.get(batchTask.getLong("batchtask")).add(taskMap);
            } else {
                Map<String, Object> taskMap = new HashMap<>(16);
                taskMap.put("taskId", batchTask.getLong("rutask.id"));
                taskMap.put("taskStatus", batchTask.getString("rutask.taskstatus"));
                taskMap.put("actEvaObjId", batchTask.getLong("actevaobj.id"));
                List<Map<String, Object>> taskList = new ArrayList<>(10);
                taskList.add(taskMap);
                taskListMap.put(batchTask.getLong("batchtask"), taskList);
            }
        }
        return taskListMap;
    }

    /**
     * Creates the batch-task mapping and reports TRUE once generateBatchTask returns.
     */
    public boolean saveBatchTaskDetails(Long batchTaskId, List<Long> taskIdList) {
        BATCH_TASKMAP_ENTITY_SERVICE.generateBatchTask(batchTaskId, taskIdList);
        return Boolean.TRUE;
    }

    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        // Task id to status code, as returned by the entity service.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTasksStatusByIds(taskIds);
    }

    /**
     * 废弃
     * 任务回退
     */
    @Deprecated
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        // Old single-role rollback. It checks the tasks, marks nodes, roles and tasks from the
        // first task's node onward, and saves all of them with one operation record in one
        // transaction.
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        // Validation returns null when the tasks may roll back, or a result with code -1, which is
        // returned as it is.
        FlowRollbackResultBo result = this.verificationTasks(taskIds, tasks);
        if (result != null && HRStringUtils.equals(result.getCode(), "-1")) {
            return result;
        }
        FlowParamBo flowParamBo = new FlowParamBo();
        // Only the first task defines role, node and instance; validation has ensured that the
        // tasks have at most one role.
        DynamicObject rollbackTask = tasks[0];

        FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
        // 角色实例是否存在
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowrurole"))) {
            // Each structural check fails the whole input list with code -1 and a message naming
            // the first task.
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”绑定的角色实例不存在。", "FlowRuSecondDomainService_23", "opmc-pbs-business"), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        long ruRoleId = rollbackTask.getDynamicObject("flowrurole").getLong("id");
        flowParamBo.setRuRoleId(ruRoleId);

        // 节点实例是否存在
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowrunode"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”绑定的节点实例不存在。", "FlowRuSecondDomainService_24", "opmc-pbs-business"), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        DynamicObject rollbackNode = rollbackTask.getDynamicObject("flowrunode");
        // The rollback target is the first task's node index; role, node and task statuses are
        // decided by comparing other indexes with it.
        long rollbackNodeIndex = rollbackNode.getInt("index");
        long rollbackNodeId = rollbackNode.getLong("id");

        // 流程实例是否存在
        if (HRObjectUtils.isEmpty(rollbackTask.getDynamicObject("flowruproc"))) {
            resultBo.setCode("-1");
            String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”绑定的流程实例不存在。", "FlowRuSecondDomainService_25", "opmc-pbs-business"), rollbackTask.getLong("id"));
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        long ruProcId = rollbackTask.getDynamicObject("flowruproc").getLong("id");
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
        // PENDING, DEPRECATED and FINISHED instances cannot roll back; any other status continues.
        if (HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), ruProc.getString("procstatus")) || HRStringUtils.equals(FlowRuProcStatusEnum.DEPRECATED.getCode(), ruProc.getString("procstatus")) || HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(), ruProc.getString("procstatus"))) {
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("不支持退回“已挂起”、“已废弃”或“已完成”的流程。", "FlowRuSecondDomainService_3", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        if (HRObjectUtils.isEmpty(ruProc.getDynamicObject("currentnode"))) {
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("当前流程“已废弃”或者“已完成”，操作失败。", "FlowRuSecondDomainService_4", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        DynamicObject currentNode = ruProc.getDynamicObject("currentnode");
        // Index of the instance's current node, used to know which node is current while walking
        // the nodes.
        long currentNodeIndex = currentNode.getInt("index");
        // currentnode is moved to the target in memory, but the instance is saved only when the
        // target lies before the current node.
        ruProc.set("currentnode", rollbackNodeId);
        // The operation record is built before node processing and saved inside the transaction
        // with the rest.
        DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
        opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
        opRecord.set("description", reason);
        // Fills flowParamBo's node, role and task collections; nothing is saved yet.
        this.dealEachNodes(taskIds, flowParamBo, rollbackNodeIndex, ruProcId, currentNodeIndex);
        // All saves share one required transaction. An exception marks it for rollback and reports
        // code -1 with the exception message.
        TXHandle txhandle = TX.required();
        try {
            // Example: target index 2 and current index 4 save the instance; a rollback within the
            // current node (2 and 2) leaves the instance unsaved.
            if (rollbackNodeIndex < currentNodeIndex) {
                FLOW_RU_PROC_ENTITY_SERVICE.saveOne(ruProc);
            }
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                FLOW_RU_NODE_ENTITY_SERVICE.save(flowParamBo.getRuNodeColl());
            }

            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                FLOW_RU_ROLE_ENTITY_SERVICE.save(flowParamBo.getRuRoleColl());
            }
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                FLOW_RU_TASK_ENTITY_SERVICE.save(flowParamBo.getRuTaskColl());
            }
            FLOW_RU_OP_ENTITY_SERVICE.saveOne(opRecord);
            resultBo.setCode("1");
        } catch (Exception exc) {
            LOG.error("rollbackTask fail:", exc);
            txhandle.markRollback();
            resultBo.setCode("-1");
            resultBo.setMessage(exc.getMessage());
        } finally {
            txhandle.close();
        }
        // Handlers are notified only for workflow type "2". This runs after the transaction is
        // closed, whatever result code it produced.
        if ("2".equals(ruProc.getString("workflowtype"))) {
            this.notifyHandler(ruProc, tasks, reason);
        }
        return resultBo;
    }

    private void dealEachNodes(List<Long> taskIds, FlowParamBo flowParamBo, long rollbackNodeIndex, long ruProcId, long currentNodeIndex) {
        // Every node of the instance is visited in the order the query returns.
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcId(ruProcId);
        for (DynamicObject ruNode : ruNodes) {
            int index = ruNode.getInt("index");
            long currentNodeId = ruNode.getLong("id");
            String nodeStatus = ruNode.getString("nodestatus");
            // NOT_ACTIVE and RETURNED nodes are left as they are.
            if (HRStringUtils.equals(nodeStatus, FlowRuNodeStatusEnum.NOT_ACTIVE.getCode()) || HRStringUtils.equals(nodeStatus, FlowRuNodeStatusEnum.RETURNED.getCode())) {
                continue;
            }
            // Role and task targets are reset to RETURNED for each node, because collectAllStatus
            // overwrites them while it handles the target node.
            flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
            flowParamBo.setCurrentNodeId(currentNodeId);
            // Marks the node at the current index. The flag stays set until collectAllStatus's
            // current-node branch clears it.
            if (index == currentNodeIndex) {
                flowParamBo.setCurrentNode(Boolean.TRUE);
            }
            // Nodes after the target return, the target node runs again with the selected tasks,
            // and nodes before it are skipped. Example: target 2, current 4: index 1 is skipped, 2
            // runs, 3 and 4 return.
            if (index > rollbackNodeIndex) {
                flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.setRollbackNode(Boolean.FALSE);
            } else if (index == rollbackNodeIndex) {
                flowParamBo.setNodeStatus(FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.setTaskIds(taskIds);
                flowParamBo.setRollbackNode(Boolean.TRUE);
            } else {
                continue;
            }
            this.collectAllStatus(flowParamBo);
        }
    }

    private void notifyHandler(DynamicObject ruProc, DynamicObject[] tasks, String reason) {
        // The evaluation object id, read as a string, becomes the pkId of the message link.
        String actEvalObjId = ruProc.getString("actevalobj");
        for (DynamicObject task : tasks) {
            if (task.getDynamicObject("handler") != null) {
                long handlerId = task.getDynamicObject("handler").getLong("id");
                // The link opens the evaluation message form; taskId and batchTaskId both carry
                // the task's own id, and reason carries the caller's text.
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(4);
                urlParams.put("formId", "epa_actevalobj_evalmsg");
                urlParams.put("pkId", actEvalObjId);
                urlParams.put("taskId", task.getPkValue().toString());
                urlParams.put("batchTaskId", task.getPkValue().toString());
                urlParams.put("reason", reason);
                // One message per task handler, using the EVALUATION_ROLLBACK template and tag.
                ROLLBACK_MSG_SEND_SERVICE.sendMessageWithUrl(FlowRuMsgEnum.EVALUATION_ROLLBACK.getTemplateId(), Collections.singletonList(handlerId), ruProc, urlParams, FlowRuMsgEnum.EVALUATION_ROLLBACK.getTag());
            } else {
                // A task without a handler is only logged and gets no message.
                String message = MessageFormat.format(ResManager.loadKDString("任务：“{0}”处理人不存在。", "FlowRuSecondDomainService_26", "opmc-pbs-business"), task.getLong("id"));
                LOG.error(message);
            }
        }
    }

    private FlowRollbackResultBo verificationTasks(List<Long> taskIds, DynamicObject[] tasks) {
        // Checks run in order and the first failure wins: empty input, no loaded tasks, expired or
        // returned tasks, then more than one role.
        if (null == taskIds || taskIds.isEmpty()) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("入参任务ID不存在，请重新确认。", "FlowRuSecondDomainService_6", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        if (null == tasks || tasks.length == 0) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        // Only this check lists the offending ids instead of the whole input. Example: tasks 1
        // (WAITING) and 2 (EXPIRED) fail with [2].
        List<Long> failIds = Arrays.stream(tasks).filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")) || HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus"))).map(task -> task.getLong("id")).collect(Collectors.toList());
        if (!failIds.isEmpty()) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("存在“已失效”或“已退回”的任务。", "FlowRuSecondDomainService_8", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(failIds);
            return resultBo;
        }

        // Tasks without a role are ignored here; two distinct role ids among the rest fail.
        List<Long> taskRoleIds = Arrays.stream(tasks).filter(task -> !HRObjectUtils.isEmpty(task.getDynamicObject("flowrurole"))).map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        if (!taskRoleIds.isEmpty() && taskRoleIds.size() > 1) {
            FlowRollbackResultBo resultBo = new FlowRollbackResultBo();
            resultBo.setCode("-1");
            String message = ResManager.loadKDString("请选择属于同一角色的任务退回。", "FlowRuSecondDomainService_9", "opmc-pbs-business");
            resultBo.setMessage(message);
            resultBo.setFailList(taskIds);
            return resultBo;
        }
        // null means that all checks passed.
        return null;
    }

    /**
     * 收集需要流转的数据
     */
    private void collectAllStatus(FlowParamBo flowParamBo) {
        // Loads the node with its roles and tasks. The node status is set from nodeStatus and the
        // node is queued, whatever branch follows.
        FlowRuNodeBo ruNodeInstance = FLOW_RUSUP_DOMAIN_SERVICE.getRuNodeInstance(flowParamBo.getCurrentNodeId());
        DynamicObject flowRuNode = ruNodeInstance.getFlowRuNode();
        WorkflowUtils.updateStatus(flowRuNode, "nodestatus", flowParamBo.getNodeStatus());
        flowParamBo.getRuNodeColl().add(flowRuNode);
        List<FlowRuRoleBo> flowRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
        boolean isRollbackNode = flowParamBo.getRollbackNode();
        boolean istCurrentNode = flowParamBo.getCurrentNode();

        // The target node: only roles from the rolled-back role's sort onward change.
        if (isRollbackNode) {
            // 如果是退回节点 获取退回角色
            long ruRoleId = flowParamBo.getRuRoleId();
            // 判断退回角色所在顺序
            Optional<FlowRuRoleBo> optional = flowRuRoleBoList.stream()
                    .filter(flowRuRoleBo -> ruRoleId == flowRuRoleBo.getFlowRuRole().getLong("id")).findFirst();
            // If the rolled-back role is not on this node, no role or task on it changes.
            if (optional.isPresent()) {
                // 退回的角色
                FlowRuRoleBo rollbackRole = optional.get();
                DynamicObject flowDefRole = rollbackRole.getFlowDefRole();
                // Roles are compared by their definition role's turnoversort. Example: with target
                // sort 2, sort-3 roles return, sort-2 roles run again and sort-1 roles are left.
                int turnOverSort = flowDefRole.getInt("turnoversort");
                // 遍历所有顺序  跟退回角色顺序比  退回节点之后的顺序 均修改为【已退回】
                for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                    DynamicObject defRole = flowRuRoleBo.getFlowDefRole();
                    int turnOverNo = defRole.getInt("turnoversort");
                    // turnOverNo 大于退回角色的顺序
                    if (turnOverNo > turnOverSort) {
                        // With the flag FALSE, dealRoleAndTasks also returns these roles' tasks.
                        flowParamBo.setRollbackNode(Boolean.FALSE);
                        flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RETURNED.getCode());
                        flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.RETURNED.getCode());
                        dealRoleAndTasks(flowParamBo, flowRuRoleBo);
                        continue;
                    }
                    // 退回角色
                    if (turnOverNo == turnOverSort) {
                        // With the flag TRUE, dealRoleAndTasks changes only the role, and the
                        // tasks are picked below.
                        flowParamBo.setRollbackNode(Boolean.TRUE);
                        flowParamBo.setRoleStatus(FlowRuRoleStatusEnum.RUNNING.getCode());
                        flowParamBo.setTaskStatus(FlowRuTaskStatusEnum.WAITING.getCode());
                        dealRoleAndTasks(flowParamBo, flowRuRoleBo);
                        // Only the selected task ids that are still live (not NOT_ACTIVE, REJECTED
                        // or EXPIRED) go back to WAITING through the rollback task update.
                        List<Long> rollbackTaskIds = flowParamBo.getTaskIds();
                        List<DynamicObject> taskList = flowRuRoleBo.getFlowRuTaskList().stream()
                                .filter(taks -> !HRStringUtils.equals(taks.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                        && !HRStringUtils.equals(taks.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
                                        && !HRStringUtils.equals(taks.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
                                .filter(taks -> rollbackTaskIds.contains(taks.getLong("id")))
                                .collect(Collectors.toList());
                        if (!taskList.isEmpty()) {
                            WorkflowUtils.updateRollbackTaskStatus(taskList, flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().addAll(taskList);
                        }
                    }
                }
            }
        } else if (istCurrentNode) {
            // 当前节点：已退回或待等待的角色按当前节点规则处理任务
            List<FlowRuRoleBo> flowRuRoleBos = flowRuRoleBoList.stream()
                    .filter(flowRuRoleBo -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), flowRuRoleBo.getFlowRuRole().getString("rolestatus"))
                            || !HRStringUtils.equals(FlowRuRoleStatusEnum.EXPIRED.getCode(), flowRuRoleBo.getFlowRuRole().getString("rolestatus"))
                            || !HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), flowRuRoleBo.getFlowRuRole().getString("rolestatus")))
                    .collect(Collectors.toList());

            for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBos) {
                String roleStatus = flowRuRoleBo.getFlowRuRole().getString("rolestatus");
                // RETURNED and BE_WAITTING roles take the current-node rule, which also spares
                // PROCESSED tasks; other roles take the general rule.
                if (HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), roleStatus)
                        || HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), roleStatus)) {
                    flowParamBo.setCurrentNode(Boolean.TRUE);
                } else {
                    flowParamBo.setCurrentNode(Boolean.FALSE);
                }
                dealRoleAndTasks(flowParamBo, flowRuRoleBo);
            }
            // Cleared so that later nodes are not treated as the current one.
            flowParamBo.setCurrentNode(Boolean.FALSE);
        } else {
            // 其他节点的所有角色都进行流转
            for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                // Nodes after the target other than the current one: every role and its live tasks
                // return.
                dealRoleAndTasks(flowParamBo, flowRuRoleBo);
            }
        }
    }

    /**
     * 根据输入参数  处理角色和任务状态
     */
    private void dealRoleAndTasks(FlowParamBo flowParamBo, FlowRuRoleBo flowRuRoleBo) {
        DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
        String roleStatus = flowRuRole.getString("rolestatus");
        // NOT_ACTIVE roles are left untouched together with their tasks.
        if (!HRStringUtils.equals(roleStatus, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode())) {
            WorkflowUtils.updateStatus(flowRuRole, "rolestatus", flowParamBo.getRoleStatus());
            flowParamBo.getRuRoleColl().add(flowRuRole);
            // 退回节点的任务不在此处处理
            boolean isRollbackNode = flowParamBo.getRollbackNode();
            // On the target node tasks are handled by collectAllStatus, so only the role is
            // changed here.
            if (!isRollbackNode) {
                boolean istCurrentNode = flowParamBo.getCurrentNode();
                List<DynamicObject> tasks = flowRuRoleBo.getFlowRuTaskList();
                for (DynamicObject task : tasks) {
                    if (istCurrentNode) {
                        // Current-node tasks keep NOT_ACTIVE, REJECTED, PROCESSED and EXPIRED,
                        // while other nodes also change PROCESSED tasks. Example: on a later node
                        // a PROCESSED task becomes RETURNED, on the current node it stays
                        // PROCESSED.
                        if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                            WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().add(task);
                        }
                    } else {
                        if (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.REJECTED.getCode())
                                && !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                            WorkflowUtils.updateStatus(task, "taskstatus", flowParamBo.getTaskStatus());
                            flowParamBo.getRuTaskColl().add(task);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除流程
     */
    public boolean deleteRunProc(List<Long> runProIds) {
        // 根据流程id删除所有记录
        DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(runProIds);
        // Evaluation object ids are read before deletion, because cross-score settings and batch
        // mappings are removed by evaluation object rather than by instance id.
        List<Long> actEvalObjIds = Arrays.stream(procs).map(e -> e.getLong("actevalobj")).collect(Collectors.toList());
        // Deletes tasks, roles, nodes and instances in that order, then the object-level data, all
        // in one required transaction. Any exception is logged, marks rollback and returns false.
        TXHandle txhandle = TX.required();
        try {
            FLOW_RU_TASK_ENTITY_SERVICE.deleteAllTaskByProcInstId(runProIds);
            FLOW_RU_ROLE_ENTITY_SERVICE.deleteAllRoleByProcInstId(runProIds);
            FLOW_RU_NODE_ENTITY_SERVICE.deleteAllNodeByProcInstId(runProIds);
            FLOW_RU_PROC_ENTITY_SERVICE.deleteProcByPk(runProIds);
            CROSS_SCORE_DOMAIN_SERVICE.deleteSetByActEvalObjs(actEvalObjIds);
            BATCH_TASKMAP_ENTITY_SERVICE.deleteByActevalObjs(actEvalObjIds);
        } catch (Exception exc) {
            LOG.error("delete operation fail", exc);
            txhandle.markRollback();
            return Boolean.FALSE;
        } finally {
            txhandle.close();
        }
        return Boolean.TRUE;
    }

    /**
     * 跳过
     * 已失效或已退回的任务不支持跳过。
     * 角色只剩一个有效处理人时，不支持跳过。
     * 其余情况将选中的任务状态置为“已失效”，描述信息赋值为“跳过”；
     * 若选中了角色全部有效任务，则保留最后一个任务不跳过。
     */
    public FlowValidateResultBo skipTask(List<Long> taskIds) {
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        // Task id to refusal message. Any entry makes the code -1, but the valid skips are still
        // saved.
        Map<Long, String> resultMap = new HashMap<>(16);
        // Expired or returned selected tasks are refused outright.
        List<Long> skipTasks = Arrays.stream(tasks).filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))
                || HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
                .map(task -> task.getLong("id"))
                .collect(Collectors.toList());
        for (long taskId : skipTasks) {
            String message = ResManager.loadKDString("任务“已失效”或“已退回”。", "FlowRuSecondDomainService_27", "opmc-pbs-business", new Object[0]);
            resultMap.put(taskId, message);
        }
        //剔除已经失效或者已经退回的任务
        Map<Long, List<DynamicObject>> skipTasksMap = Arrays.stream(tasks).filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))
                && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
                .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrurole").getLong("id")));
        // The remaining tasks were grouped by role, and each role is judged against all its live
        // tasks, loaded fresh. Live means neither EXPIRED nor RETURNED.
        DynamicObjectCollection needSkipTasks = new DynamicObjectCollection();
        for (Map.Entry<Long, List<DynamicObject>> entry : skipTasksMap.entrySet()) {
            FlowRuRoleBo ruRoleInstance = FLOW_RUSUP_DOMAIN_SERVICE.getRuRoleInstance(entry.getKey());
            List<DynamicObject> flowRuTaskList = ruRoleInstance.getFlowRuTaskList();
            List<DynamicObject> ruTasks = flowRuTaskList.stream().filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))
                    && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
                    .collect(Collectors.toList());
            // One live task means one handler, so the refusal is recorded against that task, which
            // is the selected one.
            if (ruTasks.size() == 1) {
                String message = ResManager.loadKDString("任务只有一个处理人，不支持跳过。", "FlowRuSecondDomainService_11", "opmc-pbs-business", new Object[0]);
                long taskId = ruTasks.get(0).getLong("id");
                resultMap.put(taskId, message);
            } else {
                String tabStr = ResManager.loadKDString("跳过", "FlowRuSecondDomainService_12", "opmc-pbs-business", new Object[0]);
                List<DynamicObject> dynamicObjectList = entry.getValue();
                // When every live task is selected, all but the last in the loaded order expire,
                // which keeps one handler. Example: live tasks [a, b, c], all selected: a and b
                // expire and c stays.
                if (ruTasks.size() == dynamicObjectList.size()) {
                    for (int i = 0; i < ruTasks.size() - 1; i++) {
                        DynamicObject task = ruTasks.get(i);
                        WorkflowUtils.updateStatus(task, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        task.set("description", tabStr);
                        needSkipTasks.add(task);
                    }
                } else {
                    // Otherwise only the selected tasks expire, matched by id against the loaded
                    // copies, which are the ones saved.
                    for (DynamicObject shipTask : dynamicObjectList) {
                        for (DynamicObject ruTask : ruTasks) {
                            if (HRObjectUtils.equals(shipTask.getLong("id"), ruTask.getLong("id"))) {
                                WorkflowUtils.updateStatus(ruTask, "taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                                ruTask.set("description", tabStr);
                                needSkipTasks.add(ruTask);
                            }
                        }
                    }
                }
            }
        }
        if (!needSkipTasks.isEmpty()) {
            // A single save for all skipped tasks of all roles.
            FLOW_RU_TASK_ENTITY_SERVICE.save(needSkipTasks);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    public FlowValidateResultBo restoreTask(List<Long> taskIds) {
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        DynamicObjectCollection needRestoreProc = new DynamicObjectCollection();
        DynamicObjectCollection opRecordColl = new DynamicObjectCollection();
        FlowParamBo flowParamBo = new FlowParamBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Only EXPIRED tasks can be restored, grouped by role; other selected tasks are ignored
        // without a message.
        Map<Long, List<DynamicObject>> restoreTasksMap = Arrays.stream(tasks)
                .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrurole").getLong("id")));
        List<DynamicObject> restoreTaskList = Arrays.stream(tasks)
                .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus")))
                .collect(Collectors.toList());
        List<Long> ruProcIds = restoreTaskList.stream().map(task ->
                task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> nodes = restoreTaskList.stream().map(task ->
                task.getDynamicObject("flowrunode")).distinct().collect(Collectors.toList());
        List<Integer> nodeIndexs = nodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        // Example: restored tasks on nodes with index 2 and 3 give next indexes 3 and 4, which are
        // loaded for all involved instances.
        List<Integer> nextIndexs = nodeIndexs.stream().map(index -> index + 1).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(nextIndexs)) {
            List<DynamicObject> nextRuNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.
                    loadRuNodeByProcIdsAndIndexs(ruProcIds, nextIndexs)).collect(Collectors.toList());
            nodes.addAll(nextRuNodes);
        }
        List<Long> nodeIds = nodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] dynamicObjects = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(nodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(dynamicObjects).collect(Collectors
                .groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : restoreTasksMap.entrySet()) {
            long ruRoleId = entry.getKey();
            // The role is reloaded by id so that its node and turnoversort come from storage.
            DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.loadSingle(ruRoleId);
            if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowrunode"))) {
                long ruNodeId = ruRole.getDynamicObject("flowrunode").getLong("id");
                // Asks for the roles with the next turnoversort. The result carries a node, which
                // can differ from this role's node, as the step further down checks.
                FlowRuNodeBo flowRuNodeBo = FLOW_RUSUP_DOMAIN_SERVICE.querySpecifyRoles(ruNodeId,
                        ruRole.getInt("turnoversort") + 1);
                List<FlowRuRoleBo> specifyRoles = flowRuNodeBo.getFlowRuRoleBoList();
                if (specifyRoles.isEmpty()) {
                    //no later role on this node: reopen the finished process, node and role
                    if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowruproc"))) {
                        long ruProcId = ruRole.getDynamicObject("flowruproc").getLong("id");
                        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
                        // A FINISHED instance is reopened at this node with a RESTORE operation
                        // record; other instance statuses are left.
                        if (HRStringUtils.equals(FlowRuProcStatusEnum.FINISHED.getCode(),
                                ruProc.getString("procstatus"))) {
                            ruProc.set("currentnode", ruNodeId);
                            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                            needRestoreProc.add(ruProc);
                            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                            opRecord.set("optype", FLowOpEnum.RESTORE.getValue());
                            String message = ResManager.loadKDString("\u6062\u590d\u670d\u52a1",
                                    "FlowRuSecondDomainService_13",
                                    "opmc-pbs-business", new Object[]{});
                            opRecord.set("description", message);
                            opRecordColl.add(opRecord);
                        }
                    }
                    DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
                    // Node and role are reopened only if FINISHED, but the restored tasks go back
                    // to WAITING in every case.
                    if (HRStringUtils.equals(FlowRuNodeStatusEnum.FINISHED.getCode(),
                            flowRuNode.getString("nodestatus"))) {
                        WorkflowUtils.updateStatus(flowRuNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuNodeColl().add(flowRuNode);
                    }
                    if (HRStringUtils.equals(FlowRuRoleStatusEnum.FINISHED.getCode(),
                            ruRole.getString("rolestatus"))) {
                        WorkflowUtils.updateStatus(ruRole, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                        flowParamBo.getRuRoleColl().add(ruRole);
                    }
                    List<DynamicObject> restoreTasks = entry.getValue();
                    WorkflowUtils.updateTaskStatus(restoreTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                    flowParamBo.getRuTaskColl().addAll(restoreTasks);
                    // continue skips the node-switch step below, which is not needed when no later
                    // role exists.
                    continue;
                } else {
                    // Later roles that have not started count as waiting: NOT_ACTIVE, BE_WAITTING
                    // or RETURNED.
                    List<FlowRuRoleBo> waitingRoles = specifyRoles.stream().filter(role -> HRStringUtils.equals(
                            FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), role.getFlowRuRole().getString("rolestatus"))
                            || HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(),
                            role.getFlowRuRole().getString("rolestatus"))
                            || HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(),
                            role.getFlowRuRole().getString("rolestatus"))
                    ).collect(Collectors.toList());
                    // If every later role is still waiting, the handover is undone directly.
                    if (waitingRoles.size() == specifyRoles.size()) {
                        updateNextRoleAndTasksStatus(flowParamBo, waitingRoles, entry.getValue());
                    } else {
                        //some later roles are already active: restore only if none of their tasks has moved on
                        specifyRoles.removeAll(waitingRoles);
                        // Collects tasks of the later roles that have started. If any has moved
                        // past NOT_ACTIVE, WAITING, BE_WAITTING, RETURNED or PENDING, restoring
                        // this role is refused. Example: a PROCESSED later task blocks it; a
                        // WAITING one does not.
                        List<DynamicObject> allTasks = specifyRoles.stream().filter(role ->
                                !HRStringUtils.equals(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                                        role.getFlowRuRole().getString("rolestatus"))
                                        && !HRStringUtils.equals(FlowRuRoleStatusEnum.BE_WAITTING.getCode(),
                                        role.getFlowRuRole().getString("rolestatus"))
                                        && !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(),
                                        role.getFlowRuRole().getString("rolestatus"))).
                                map(FlowRuRoleBo::getFlowRuTaskList).flatMap(Collection::stream).collect(Collectors.toList());
                        List<DynamicObject> notWaitingTasks = allTasks.stream().filter(task ->
                                !HRStringUtils.equals(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),
                                        task.getString("taskstatus"))
                                        && !HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
                                        task.getString("taskstatus"))).collect(Collectors.toList());
                        if (!notWaitingTasks.isEmpty()) {
                            List<DynamicObject> restoreTasks = entry.getValue();
                            for (DynamicObject task : restoreTasks) {
                                String message = ResManager.loadKDString("\u4e0b\u4e00\u8282\u70b9\u89d2\u8272\u6216\u8282\u70b9\u5904\u7406\u4eba\u4e0d\u662f\u201c\u5f85\u5904\u7406\u201d\u72b6\u6001\uff0c\u4e0d\u652f\u6301\u6062\u590d\u4efb\u52a1\u3002",
                                        "FlowRuSecondDomainService_28",
                                        "opmc-pbs-business", new Object[]{});
                                long taskId = task.getLong("id");
                                resultMap.put(taskId, message);
                            }
                            // Refused groups skip the node-switch step and keep their statuses.
                            continue;
                        } else {
                            // Only the started later roles are deactivated here, since the waiting
                            // ones were removed from the list.
                            updateNextRoleAndTasksStatus(flowParamBo, specifyRoles, entry.getValue());
                        }
                    }
                }
                DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
                //the later roles sit on another node: move the process back to the restored node
                if (flowRuNode.getLong("id") != ruNodeId) {
                    if (!HRObjectUtils.isEmpty(ruRole.getDynamicObject("flowruproc"))) {
                        long ruProcId = ruRole.getDynamicObject("flowruproc").getLong("id");
                        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
                        // The instance moves back to the restored node and gets a RESTORE record;
                        // the later node becomes NOT_ACTIVE, while this node and role run.
                        ruProc.set("currentnode", ruNodeId);
                        needRestoreProc.add(ruProc);
                        DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                        opRecord.set("optype", FLowOpEnum.RESTORE.getValue());
                        String message = ResManager.loadKDString("\u6062\u590d\u670d\u52a1",
                                "FlowRuSecondDomainService_13",
                                "opmc-pbs-business", new Object[]{});
                        opRecord.set("description", message);
                        opRecordColl.add(opRecord);
                    }
                    WorkflowUtils.updateStatus(flowRuNode, "nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
                    flowParamBo.getRuNodeColl().add(flowRuNode);
                    // The restored node is reloaded by id, so it is a separate object from the
                    // later node queued above.
                    DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.loadSingle(ruNodeId);
                    WorkflowUtils.updateStatus(ruNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuNodeColl().add(ruNode);
                    WorkflowUtils.updateStatus(ruRole, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().add(ruRole);
                }
            }
        }
        if (!needRestoreProc.isEmpty()) {
            // Saves run in the order instances, nodes, roles, tasks, records, without a
            // transaction in this method; refusals in resultMap do not stop the others.
            FLOW_RU_PROC_ENTITY_SERVICE.save(needRestoreProc);
        }
        if (!flowParamBo.getRuNodeColl().isEmpty()) {
            FLOW_RU_NODE_ENTITY_SERVICE.save(flowParamBo.getRuNodeColl());
        }
        if (!flowParamBo.getRuRoleColl().isEmpty()) {
            FLOW_RU_ROLE_ENTITY_SERVICE.save(flowParamBo.getRuRoleColl());
        }
        if (!flowParamBo.getRuTaskColl().isEmpty()) {
            FLOW_RU_TASK_ENTITY_SERVICE.save(flowParamBo.getRuTaskColl());
        }
        if (!opRecordColl.isEmpty()) {
            FLOW_RU_OP_ENTITY_SERVICE.save(opRecordColl);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    //sets the restored tasks to waiting and deactivates the later roles and their open tasks
    private void updateNextRoleAndTasksStatus(FlowParamBo flowParamBo, List<FlowRuRoleBo> specifyRoles, List<DynamicObject> restoreTasks) {
        // Restored tasks become waiting again, while the later roles and their tasks become not
        // active (expired ones stay expired), so the handover is undone and activeRuRole reopens them.
        WorkflowUtils.updateTaskStatus(restoreTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(restoreTasks);
        for (FlowRuRoleBo roleBo : specifyRoles) {
            DynamicObject flowRuRole = roleBo.getFlowRuRole();
            WorkflowUtils.updateStatus(flowRuRole, "rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            flowParamBo.getRuRoleColl().add(flowRuRole);
            // Example: a later role with tasks WAITING and EXPIRED: the WAITING one becomes
            // NOT_ACTIVE, and the EXPIRED one is left out of the save list.
            List<DynamicObject> flowRuTaskList = roleBo.getFlowRuTaskList().stream().filter(task -> !HRStringUtils.equals(
                    FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
            WorkflowUtils.updateTaskStatus(flowRuTaskList, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            flowParamBo.getRuTaskColl().addAll(flowRuTaskList);
        }
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        // Empty input returns the no-task message with code -1 and no validate map.
        if (CollectionUtils.isEmpty(taskIds)) {
            return getFlowValidateResultBo(ResManager.loadKDString("\u5f53\u524d\u65e0\u53ef\u56de\u9000\u7684\u4efb\u52a1\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u3002",
                    "FlowRuSecondDomainService_7",
                    "opmc-pbs-business", new Object[]{}), "FlowRuSecondDomainService_7");
        }
        // Collects everything that the sub-flows below produce through integrateBos; the reason is
        // passed through WorkflowUtils.getReason first.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        flowParamBo.setReason(WorkflowUtils.getReason(reason));
        // Tasks are loaded by id. Each must reference an instance, or the grouping by instance
        // throws.
        List<DynamicObject> wantToRollbackTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByIds(taskIds))
                .collect(Collectors.toList());
        List<Long> procIds = wantToRollbackTasks.stream().map(task ->
                task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<DynamicObject> ruProcs = Arrays.stream(FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(procIds))
                .collect(Collectors.toList());
        //only running or pending processes can be rolled back
        List<DynamicObject> canNotRollbackRuprocs = ruProcs.stream().filter(proc ->
                !HRStringUtils.equals(proc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())
                        && !HRStringUtils.equals(proc.getString("procstatus"), FlowRuProcStatusEnum.PENDING.getCode())
        ).collect(Collectors.toList());
        // Ids of instances that cannot roll back; their tasks are only reported.
        List<Long> canNotRollbackRuprocIds = canNotRollbackRuprocs.stream().map(proc -> proc.getLong("id"))
                .distinct().collect(Collectors.toList());
        // Splits the loaded tasks: canRollbackTasks keeps those on allowed instances, and
        // wantToRollbackTasks is cut down to the blocked ones.
        List<DynamicObject> canRollbackTasks = wantToRollbackTasks.stream().filter(task -> !canNotRollbackRuprocIds
                .contains(task.getDynamicObject("flowruproc").getLong("id"))).collect(Collectors.toList());
        wantToRollbackTasks.removeAll(canRollbackTasks);
        // Blocked tasks by instance, used by buildValidateMap for per-task messages.
        Map<Long, List<DynamicObject>> keyProcIdValCanNotRollbackTask = wantToRollbackTasks.stream()
                .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
        // From here on ruProcs keeps only allowed instances. It is stored as allRuProcs, which
        // messages and indicator updates read later.
        ruProcs.removeAll(canNotRollbackRuprocs);
        flowParamBo.setAllRuProcs(ruProcs);
        List<Long> ruNodeIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrunode")
                .getLong("id")).distinct().collect(Collectors.toList());
        List<Long> currentNodeIds = ruProcs.stream().filter(proc -> !HRObjectUtils
                .isEmpty(proc.getDynamicObject("currentnode")))
                .map(proc -> proc.getDynamicObject("currentnode").getLong("id")).distinct().collect(Collectors.toList());
        //keep only the current nodes that hold tasks to roll back
        currentNodeIds.retainAll(ruNodeIds);
        if (!canRollbackTasks.isEmpty()) {
            //tasks on a process's current node go back to the previous node or role
            List<DynamicObject> backToLastTasks = canRollbackTasks.stream().filter(task -> currentNodeIds
                    .contains(task.getDynamicObject("flowrunode").getLong("id"))).collect(Collectors.toList());
            // Instances by id, shared by all sub-flows so that they change the same objects.
            Map<Long, DynamicObject> keyIdValProc = ruProcs.stream()
                    .collect(Collectors.toMap(key -> key.getLong("id"), value -> value));
            if (!currentNodeIds.isEmpty()) {
                // Each sub-flow fills its own parameter object, which is merged into the main one
                // afterwards.
                BatchFlowParamBo backToLastParamBo = new BatchFlowParamBo();
                backToLastParamBo.setKeyIdValProc(keyIdValProc);
                backToLastParamBo.setReason(reason);
                if (!backToLastTasks.isEmpty()) {
                    List<Long> backToLastProcIds = backToLastTasks.stream().map(task -> task.getDynamicObject("flowruproc")
                            .getLong("id")).distinct().collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(backToLastProcIds)) {
                        // The callee removes entries from both lists it receives, so
                        // backToLastTasks and currentNodeIds are smaller afterwards, and the steps
                        // below see the reduced lists.
                        rollbackToLastNodeOrRole(backToLastParamBo, backToLastTasks, backToLastProcIds, currentNodeIds);
                    }
                    integrateBos(flowParamBo, backToLastParamBo);
                }
            }
            //processed tasks on earlier nodes are rolled back to themselves as target
            ruNodeIds.removeAll(currentNodeIds);
            // Nodes holding tasks that are not an instance's current node are earlier nodes; their
            // PROCESSED tasks become rollback targets.
            if (!ruNodeIds.isEmpty()) {
                canRollbackTasks.removeAll(backToLastTasks);
                BatchFlowParamBo backToTargetParamBo = new BatchFlowParamBo();
                backToTargetParamBo.setKeyIdValProc(keyIdValProc);
                backToTargetParamBo.setReason(reason);
                List<DynamicObject> backToTargetTasks = canRollbackTasks.stream()
                        .filter(task -> HRStringUtils.equals(task.getString("taskstatus"),
                                FlowRuTaskStatusEnum.PROCESSED.getCode())).collect(Collectors.toList());
                canRollbackTasks.removeAll(backToTargetTasks);
                // Unprocessed tasks on earlier nodes cannot be targets; they are kept only for
                // validation messages.
                backToTargetParamBo.getValidateTargetTaskColl().addAll(canRollbackTasks);
                if (!backToTargetTasks.isEmpty()) {
                    List<Long> backToTargetProcIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowruproc")
                            .getLong("id")).distinct().collect(Collectors.toList());
                    rollbackToTargetTask(backToTargetParamBo, backToTargetTasks, backToTargetProcIds, ruNodeIds);
                    integrateBos(flowParamBo, backToTargetParamBo);
                    // After a target rollback nothing is left for the cross-node step.
                    canRollbackTasks.clear();
                }
            }
            //remaining tasks on a returned cross node
            List<DynamicObject> crossNodeLeftTasks = canRollbackTasks.stream().filter(task ->
                    task.getDynamicObject("flowrunode").getBoolean("iscrossnode")
                            && HRStringUtils.equals(task.getDynamicObject("flowrunode")
                            .getString("nodestatus"), FlowRuNodeStatusEnum.RETURNED.getCode())).collect(Collectors.toList());
            // Tasks still left whose node is a cross node already RETURNED are handled as roles
            // without their own tasks.
            if (CollectionUtils.isNotEmpty(crossNodeLeftTasks)) {
                BatchFlowParamBo crossNodeLeftParamBo = new BatchFlowParamBo();
                crossNodeLeftParamBo.setKeyIdValProc(keyIdValProc);
                dealCrossNodeLeftSetNoTask(crossNodeLeftTasks, crossNodeLeftParamBo);
                integrateBos(flowParamBo, crossNodeLeftParamBo);
            }
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        // Messages are built before saving, from the blocked instances and the three validation
        // collections.
        Map<Long, String> resultMap = buildValidateMap(canNotRollbackRuprocs, keyProcIdValCanNotRollbackTask, flowParamBo);
        // Moves WAITING tasks with invalid users to PENDING, along with their roles, nodes and
        // instances, before anything is saved.
        findPendingTasks(flowParamBo);
        // A non-empty result means saving failed; the method then returns -1 with that message and
        // sends nothing.
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // Rollback type "0" sends one merged message per workflow type, with the common reason.
        sendMessageMerge(flowParamBo, "0");
        sendPendingMessage(flowParamBo);
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        // Any validation message makes the overall code -1, even though the valid part has been
        // saved.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 更新评价线流程的指标编辑状态
     **/
    private void updateEvaluatorFlowIndicatorEditStatus(BatchFlowParamBo flowParamBo) {
        // Tells the evaluation side which indicators become editable again for the reopened tasks
        // of workflow type "2".
        if (CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())) {
            // Maps each WAITING or PENDING task to its instance. toMap throws
            // IllegalStateException if the same task id appears twice in the collection.
            Map<Long, Long> keyTaskValProc = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())
                    || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))
                    .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getDynamicObject("flowruproc").getLong("id")));
            // All queued tasks grouped by instance, whatever their status.
            Map<Long, List<DynamicObject>> keyProcIdValBackTask = flowParamBo.getRuTaskColl().stream()
                    .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // Instances that have queued tasks, grouped by workflow type.
            Map<String, List<DynamicObject>> keyTypeValProc = flowParamBo.getAllRuProcs().stream().filter(proc -> keyProcIdValBackTask.containsKey(proc.getLong("id")))
                    .collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
            List<Map<String, Object>> paramList = new ArrayList<>(10);
            Map<Long, List<Long>> taskAndIndicatorMap = flowParamBo.getTaskAndIndicatorMap();
            Map<Long, List<Long>> procAndIndicatorMap = new HashMap<>(16);
            // Without per-task indicator lists, each instance of a reopened task gets an empty
            // list, which means no instance-level filter.
            if (taskAndIndicatorMap == null || taskAndIndicatorMap.entrySet().isEmpty()) {
                for (Long procId : keyTaskValProc.values()) {
                    procAndIndicatorMap.put(procId, new ArrayList<>(10));
                }
            } else {
                // Per-task lists are merged per instance; a task that was not reopened maps to a
                // null instance key.
                for (Map.Entry<Long, List<Long>> taskAndIndicator : taskAndIndicatorMap.entrySet()) {
                    Long taskId = taskAndIndicator.getKey();
                    Long procId = keyTaskValProc.get(taskId);
                    List<Long> indicatorIds = taskAndIndicator.getValue();
                    if (procAndIndicatorMap.containsKey(procId)) {
                        List<Long> indIds = procAndIndicatorMap.get(procId);
                        // The first list stored for an instance is the list object from
                        // taskAndIndicatorMap, and later lists are appended into that object.
                        indIds.addAll(indicatorIds);
                        procAndIndicatorMap.put(procId, indIds);
                    } else {
                        procAndIndicatorMap.put(procId, indicatorIds);
                    }
                }
            }
            for (Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
                String flowType = entry.getKey();
                // 评价线流程
                if (HRStringUtils.equals("2", flowType)) {
                    // Only type "2" instances produce parameters, and every queued task of such an
                    // instance is included, not only reopened ones.
                    List<Long> procIds = entry.getValue().stream().map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
                    for (Long procId : procIds) {
                        List<DynamicObject> tasks = keyProcIdValBackTask.get(procId);
                        List<Long> indicIds = procAndIndicatorMap.get(procId);
                        for (DynamicObject task : tasks) {
                            Map<String, Object> paramMap = new HashMap<>(16);
                            Long taskId = task.getLong("id");
                            // Type "2" marks tasks on cross nodes and "1" all others.
                            boolean isCrossNode = task.getDynamicObject("flowrunode").getBoolean("iscrossnode");
                            paramMap.put("taskId", taskId);
                            paramMap.put("type", isCrossNode ? "2" : "1");
                            List<Long> indicIdsByTask = getIndicIds(task);
                            // With both lists, the task's indicators are narrowed to the instance
                            // list; if the task has none, the instance list is used; with no
                            // instance list, the task's own. Example: task [1, 2, 3] and instance
                            // [2, 4] give [2].
                            if (CollectionUtils.isNotEmpty(indicIds)) {
                                if (CollectionUtils.isNotEmpty(indicIdsByTask)) {
                                    indicIdsByTask.retainAll(indicIds);
                                    paramMap.put("indicatorIds", indicIdsByTask);
                                } else {
                                    paramMap.put("indicatorIds", indicIds);
                                }
                            } else {
                                paramMap.put("indicatorIds", indicIdsByTask);
                            }
                            paramList.add(paramMap);
                        }
                    }
                    // rollbackType 为 1 时，追加 keyProcValTask 中的任务
                    String rollbackType = flowParamBo.getRollbackType();
                    Map<Long, List<DynamicObject>> keyProcValTask = flowParamBo.getKeyProcValTask();
                    // Rollback type "1" also sends the already returned tasks kept in
                    // keyProcValTask, with their full indicator lists. keyProcValTask needs an
                    // entry for each such instance.
                    if (HRStringUtils.equals(rollbackType, "1") && !keyProcValTask.isEmpty()) {
                        for (Long procId : procIds) {
                            List<DynamicObject> tasks = keyProcValTask.get(procId);
                            for (DynamicObject task : tasks) {
                                Map<String, Object> paramMap = new HashMap<>(16);
                                Long taskId = task.getLong("id");
                                boolean isCrossNode = task.getDynamicObject("flowrunode").getBoolean("iscrossnode");
                                paramMap.put("taskId", taskId);
                                paramMap.put("type", isCrossNode ? "2" : "1");
                                List<Long> indicIdsByTask = getIndicIds(task);
                                paramMap.put("indicatorIds", indicIdsByTask);
                                paramList.add(paramMap);
                            }
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(paramList)) {
                // One call carries the parameters for all collected tasks.
                IEPAActEvalRecordService.getInstance().updateGenAreaIndicatorCanEdit(paramList);
            }
        }
    }

    private List<Long> getIndicIds(DynamicObject task) {
        DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
        // Indicator ids of the task's entryentity rows, in row order, with duplicates kept.
        return indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toList());
    }

    /**
     * 跨节点打回到本节点时，部分角色存在没有任务的情况
     */
    private void dealCrossNodeLeftSetNoTask(List<DynamicObject> crossNodeLeftTasks, BatchFlowParamBo flowParamBo) {
        // Handles leftover tasks on a returned cross node: their roles return, and an earlier role
        // on the node or the previous node runs again.
        List<Long> ruProcIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        List<Long> ruNodeIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());
        // Loads the task nodes plus, per instance, the node one index lower. Index 1 has no
        // predecessor, because 0 is filtered out.
        List<DynamicObject> currentNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
        List<Integer> nodeIndexs = currentNodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        // Example: task nodes at indexes 1 and 3 give previous indexes [2].
        List<Integer> preIndexs = nodeIndexs.stream().map(index -> index - 1).filter(index -> index > 0).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(preIndexs)) {
            List<DynamicObject> preRuNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
            currentNodes.addAll(preRuNodes);
        }

        Map<Long, List<DynamicObject>> keyProcValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        List<Long> allRuNodeIds = currentNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // Roles of the task nodes and their previous nodes, grouped by node.
        List<DynamicObject> allRuRoles = Arrays.stream(FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValRole = allRuRoles.stream()
                .collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // 本节点打回角色
        List<Long> ruRoleIds = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        // Role groups (setno) of the returned roles; only roles in these groups are considered on
        // each node.
        List<String> setNos = crossNodeLeftTasks.stream().map(task -> task.getDynamicObject("flowrurole").getString("setno")).distinct().collect(Collectors.toList());
        for (Long nodeId : ruNodeIds) {
            Optional<DynamicObject> nodeOptional = currentNodes.stream().filter(node -> node.getLong("id") == nodeId).findFirst();
            if (nodeOptional.isPresent()) {
                DynamicObject currentNode = nodeOptional.get();
                // keyNodeValRole holds every task node, since all of them were loaded above.
                List<DynamicObject> ruRoles = keyNodeValRole.get(nodeId).stream().filter(role -> setNos.contains(role.getString("setno"))).collect(Collectors.toList());
                List<DynamicObject> currentRoles = ruRoles.stream().filter(role -> ruRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                // 1. 打回角色状态变为已打回
                WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(currentRoles);
                // 按角色组分组，组内角色按顺序号倒序
                Map<String, List<DynamicObject>> keySetNoValRole = currentRoles.stream()
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    // 记录已处理的排序号
                    Set<Integer> sortSet = new HashSet<>(16);
                    String setNo = entry.getKey();
                    // Roles come in descending turnoversort, so the first role of each sort drives
                    // the step, and later ones with the same sort are just returned.
                    for (DynamicObject currentRole : rolesGroupBySetNo) {
                        int turnSort = currentRole.getInt("turnoversort");
                        if (sortSet.contains(turnSort)) {
                            WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().add(currentRole);
                        } else {
                            sortSet.add(turnSort);
                            // 同一排序号的其余角色也置为已打回
                            List<DynamicObject> sameSortRoles = ruRoles.stream()
                                    .filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                    .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                    .filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort"))
                                    .collect(Collectors.toList());
                            // Roles of the same group and sort that are not queued yet are
                            // returned with it.
                            if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                            }

                            // The nearest lower sort on the node, across the listed groups,
                            // decides the target. Example: a returned role with sort 3 and roles
                            // of sort 1 and 2 present picks sort 2.
                            DynamicObject lessThanCurrentRoleSortAndGetMax = ruRoles.stream().filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                                    .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                            if (null != lessThanCurrentRoleSortAndGetMax) {
                                // Roles of that sort in the found role's group run again. Their
                                // ids join backRoleIds, whose tasks dealTaskStatus reopens.
                                List<DynamicObject> needRollbackRole = ruRoles.stream()
                                        .filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno")))
                                        .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                                        .collect(Collectors.toList());
                                if (!needRollbackRole.isEmpty()) {
                                    // 本节点存在更小顺序号的角色，回退到其中最大顺序号的角色
                                    WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                                    flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                                    Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                    flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                                }
                            } else {
                                // 本节点没有更小顺序号的角色，回退到上一个节点
                                List<DynamicObject> needGetIndicatorTasks = crossNodeLeftTasks.stream().filter(task -> nodeId == task.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
                                Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(needGetIndicatorTasks, nodeId);
                                int preNodeIndex = currentNode.getInt("index") - 1;
                                if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                                    long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
                                    List<DynamicObject> nodes = keyProcValNode.get(procId);
                                    List<DynamicObject> preNodes = nodes.stream().filter(whichNode -> whichNode.getInt("index") == preNodeIndex).collect(Collectors.toList());
                                    for (DynamicObject preNode : preNodes) {
                                        if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                                            List<DynamicObject> preNodeRoles = keyNodeValRole.get(preNode.getLong("id"));
                                            boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
                                            // Only a cross previous node is handled here; a
                                            // non-cross one gets no change.
                                            if (isCrossPreNode) {
                                                // Per group, the highest-sort roles are candidates,
                                                // and those whose tasks carry one of the returned
                                                // indicators run again. Example: indicators {5}: a
                                                // candidate task with [5, 9] qualifies its role, one
                                                // with [7] does not.
                                                Map<String, List<DynamicObject>> preNodeKeySetNoValRole = preNodeRoles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                                                // 每个角色组中最大排序号的角色
                                                List<DynamicObject> allLastRole = new ArrayList<>(10);
                                                List<Long> needRollbackRoleIds = new ArrayList<>(10);
                                                for (Map.Entry<String, List<DynamicObject>> preNodeEntry : preNodeKeySetNoValRole.entrySet()) {
                                                    List<DynamicObject> preNodeRolesGroupBySetNo = preNodeEntry.getValue();
                                                    DynamicObject maxSortRole = preNodeRolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                                    if (!HRObjectUtils.isEmpty(maxSortRole)) {
                                                        List<DynamicObject> needRollbackRole = preNodeRolesGroupBySetNo.stream()
                                                                .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                                                .collect(Collectors.toList());
                                                        allLastRole.addAll(needRollbackRole);
                                                    }
                                                }
                                                List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
                                                List<DynamicObject> allLastRoleTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(allLastRoleIds)).collect(Collectors.toList());
                                                for (DynamicObject task : allLastRoleTasks) {
                                                    DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                                    Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                                    for (Long indicId : indicIds) {
                                                        if (taskIndicatorIds.contains(indicId)) {
                                                            needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Candidates already RETURNED are not reopened.
                                                List<DynamicObject> needRollbackRole = allLastRole.stream().filter(role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
                                                        .filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                                                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                                                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                                                // 上一节点运行中时，更新流程的当前运行角色
                                                if (HRStringUtils.equals(preNode.getString("nodestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())) {
                                                    // If the previous node is running, the instance's
                                                    // current run roles are set from its running roles
                                                    // and the instance is queued. keyIdValProc must hold
                                                    // the instance.
                                                    List<DynamicObject> setCurrentRoleEntry = preNodeRoles.stream()
                                                            .filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode()))
                                                            .collect(Collectors.toList());
                                                    DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(procId);
                                                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                                                    flowParamBo.getRuProcColl().add(ruProc);
                                                }
                                                Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        // Runs after all role changes, so it sees the final set of queued roles.
        dealTaskStatus(flowParamBo);
    }

    /**
     * 流程待办消息
     */
    private void sendPendingMessage(BatchFlowParamBo flowParamBo) {
        // Instances that have a PENDING task and are themselves PENDING in ruProcColl get one
        // pending message each.
        List<Long> pendingTaskProcIds = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()))
                .map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(pendingTaskProcIds)) {
            List<DynamicObject> pendingProcs = flowParamBo.getRuProcColl().stream().filter(proc -> pendingTaskProcIds.contains(proc.getLong("id")))
                    .filter(proc -> HRStringUtils.equals(FlowRuProcStatusEnum.PENDING.getCode(), proc.getString("procstatus")))
                    .collect(Collectors.toList());
            for (DynamicObject pendingProc : pendingProcs) {
                FLOW_RUSUP_DOMAIN_SERVICE.sendPendingMsg(pendingProc);
            }
        }
    }

    /**
     * 找到待处理占位场景并处理
     */
    private void findPendingTasks(BatchFlowParamBo flowParamBo) {
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        // Only WAITING tasks are checked for invalid users.
        List<DynamicObject> waitingTasks = flowParamBo.getRuTaskColl().stream().filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .collect(Collectors.toList());
        // checkInvalidUsers returns the tasks that are to be held as pending; each is taken out
        // and put back after its status change.
        List<DynamicObject> pendingTasks = FLOW_HANDLER_DOMAIN_SERVICE.checkInvalidUsers(waitingTasks);
        if (CollectionUtils.isNotEmpty(pendingTasks)) {
            // Removing and re-adding keeps one entry per task in the collection; the objects are
            // the same.
            flowParamBo.getRuTaskColl().removeAll(pendingTasks);
            WorkflowUtils.updateTaskStatus(pendingTasks, FlowRuTaskStatusEnum.PENDING.getCode());
            flowParamBo.getRuTaskColl().addAll(pendingTasks);
            // Instances and nodes of these tasks that are already queued become PENDING too.
            dealPendingProcAndNodeStatus(flowParamBo, pendingTasks);

            List<Long> roleIds = pendingTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
            List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream().filter(role -> roleIds.contains(role.getLong("id")))
                    .collect(Collectors.toList());
            flowParamBo.getRuRoleColl().removeAll(pendingRoles);
            WorkflowUtils.updateRoleStatus(pendingRoles, FlowRuRoleStatusEnum.PENDING.getCode());
            flowParamBo.getRuRoleColl().addAll(pendingRoles);
        } else {
            // With no new pending tasks, roles already PENDING in the collection still push their
            // instances and nodes to PENDING.
            List<DynamicObject> pendingRoles = flowParamBo.getRuRoleColl().stream()
                    .filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(pendingRoles)) {
                dealPendingProcAndNodeStatus(flowParamBo, pendingRoles);
            }
        }

    }

    private void dealPendingProcAndNodeStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> pendingRoleOrTasks) {
        // 当前实例中的处理状态都更新成待处理
        // 流程实例
        List<Long> procIds = pendingRoleOrTasks.stream()
                .map(roleOrTask -> roleOrTask.getDynamicObject("flowruproc").getLong("id"))
                .distinct().collect(Collectors.toList());
        // Only instances already in ruProcColl change; an instance that is not queued stays as it
        // is and is not added.
        List<DynamicObject> pendingProcs = flowParamBo.getRuProcColl().stream().filter(proc ->
                procIds.contains(proc.getLong("id"))).collect(Collectors.toList());
        flowParamBo.getRuProcColl().removeAll(pendingProcs);
        // 直接修改内存对象
        WorkflowUtils.updateProcStatus(pendingProcs, FlowRuProcStatusEnum.PENDING.getCode());
        flowParamBo.getRuProcColl().addAll(pendingProcs);
        // 节点实例
        List<Long> nodeIds = pendingRoleOrTasks.stream()
                .map(roleOrTask -> roleOrTask.getDynamicObject("flowrunode").getLong("id"))
                .distinct().collect(Collectors.toList());
        // The same holds for nodes: only queued nodes become PENDING. Roles and tasks both carry
        // flowruproc and flowrunode references, which this method relies on.
        List<DynamicObject> pendingNodes = flowParamBo.getRuNodeColl().stream().filter(node ->
                nodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        flowParamBo.getRuNodeColl().removeAll(pendingNodes);
        WorkflowUtils.updateNodeStatus(pendingNodes, FlowRuNodeStatusEnum.PENDING.getCode());
        flowParamBo.getRuNodeColl().addAll(pendingNodes);
    }

    /**
     * 构造异常map
     * @param ruProcs 选择的流程
     * @param keyProcIdValCanNotRollbackTask 当前实例中不允许退回的任务
     * @param flowParamBo 参数
     * @return map
     */
    private Map<Long, String> buildValidateMap(List<DynamicObject> ruProcs,
                                               Map<Long, List<DynamicObject>> keyProcIdValCanNotRollbackTask,
                                               BatchFlowParamBo flowParamBo) {
        Map<Long, String> resultMap = new HashMap<>(16);
        //核心点，拿到流程实例的评估者，再通过评估者找到对应的流程实例
        List<Long> procActObjIds = ruProcs.stream().map(proc -> proc.getLong("actevalobj")).distinct().collect(Collectors.toList());
        //目标任务，需要限制退回
        DynamicObjectCollection validateCollect = new DynamicObjectCollection();
        // Target tasks (not processed), last-role tasks (neither processing nor waiting) and first
        // tasks all produce messages.
        validateCollect.addAll(flowParamBo.getValidateTargetTaskColl());
        //最后角色的处理任务，需要限制退回
        validateCollect.addAll(flowParamBo.getValidateLastRoleTaskColl());
        //流程实例中第一个任务，需要限制退回
        validateCollect.addAll(flowParamBo.getValidateFirstTaskColl());
        //得到需要校验的任务的流程实例id
        List<Long> procIds = validateCollect.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
        //构造评估者id，流程实例
        Map<Long, Long> keyEvalIdValProcId = flowParamBo.getAllRuProcs().stream().filter(proc -> procIds.contains(proc.getLong("id"))).collect(Collectors.toMap(proc -> proc.getLong("actevalobj"), val -> val.getLong("id")));
        // Evaluation objects of blocked instances and of instances with checked tasks are loaded
        // together to get person names and numbers.
        List<Long> allActObjIds = new ArrayList<>(10);
        allActObjIds.addAll(procActObjIds);
        allActObjIds.addAll(keyEvalIdValProcId.keySet());
        if (!allActObjIds.isEmpty()) {
            DynamicObject[] actEvalObjArray = EPA_ACTEVAOBJ_SERVICE.getActevalobjArrayById(allActObjIds);
            // Keyed by evaluation object; toMap throws if two blocked instances share one
            // evaluation object.
            Map<Long, DynamicObject> keyEvalIdValProc = ruProcs.stream().collect(Collectors.toMap(key -> key.getLong("actevalobj"), value -> value));
            //构造流程实例id，评估者未处理的任务
            Map<Long, List<DynamicObject>> keyProcIdValNotProcessedTask = flowParamBo.getValidateTargetTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            //构造流程实例id，最后角色的任务
            Map<Long, List<DynamicObject>> keyProcIdValNotProcessingTask =
                    flowParamBo.getValidateLastRoleTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            Map<Long, List<DynamicObject>> keyProcIdValFirstTask =
                    flowParamBo.getValidateFirstTaskColl().stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            for (DynamicObject evaluationObj : actEvalObjArray) {
                long actObjId = evaluationObj.getLong("id");
                DynamicObject person = evaluationObj.getDynamicObject("person");
                String name = person.getString("name");
                String number = person.getString("number");
                //流程实例状态不支持退回
                DynamicObject proc = keyEvalIdValProc.get(actObjId);
                // A blocked instance gives each of its selected tasks a message that names the
                // instance status.
                if (!HRObjectUtils.isEmpty(proc) ) {

                    String procStatus = proc.getString("procstatus");
                    String procStatusText = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText();
                    String message = MessageFormat.format(
                            ResManager.loadKDString("评估对象{0}（工号：{1}）：当前流程状态为“{2}”，不支持“退回”操作。",
                                    "FlowRuSecondDomainService_29", "opmc-pbs-business", new Object[0]), name, number, procStatusText);

                    // There is an entry here for every blocked instance, because both maps come
                    // from the same loaded tasks.
                    List<DynamicObject> tasks = keyProcIdValCanNotRollbackTask.get(proc.getLong("id"));
                    for (DynamicObject task : tasks) {
                        // putIfAbsent keeps the first message per task, so an earlier message is
                        // not overwritten by a later one.
                        resultMap.putIfAbsent(task.getLong("id"), message);
                    }
                }

                //流程任务异常
                Long procId = keyEvalIdValProcId.get(actObjId);
                if (procId != null && procId != 0) {
                    //未处理的任务
                    List<DynamicObject> notProcessedTasks = keyProcIdValNotProcessedTask.get(procId);
                    if (CollectionUtils.isNotEmpty(notProcessedTasks)) {
                        for (DynamicObject notProcessedTask : notProcessedTasks) {
                            DynamicObject handler = notProcessedTask.getDynamicObject("handler");
                            // The handler must be present, since its name and number are read
                            // directly.
                            String handlerName = handler.getString("name");
                            String handlerNumber = handler.getString("number");
                            // The status text comes from FlowRuntimeConstants, not from the task's
                            // own status.
                            String taskStatusText = FlowRuntimeConstants.getFlowRuProcFinishedText();
                            String message = MessageFormat.format(
                                    ResManager.loadKDString("评估对象{0}（工号：{1}）：评估人{2}（工号：{3}）状态不是“{4}”，不支持退回。",
                                            "FlowRuSecondDomainService_30", "opmc-pbs-business", new Object[0]), name, number, handlerName, handlerNumber, taskStatusText);
                            resultMap.putIfAbsent(notProcessedTask.getLong("id"), message);
                        }
                    }
                    //首位任务处理人
                    List<DynamicObject> firstTasks = keyProcIdValFirstTask.get(procId);
                    if (CollectionUtils.isNotEmpty(firstTasks)) {
                        for (DynamicObject firstTask : firstTasks) {
                            String message = ResManager.loadKDString("绩效评估/指标制定流程的首位任务处理人，不支持退回。",
                                    "FlowRuSecondDomainService_31", "opmc-pbs-business", new Object[0]);
                            resultMap.putIfAbsent(firstTask.getLong("id"), message);
                        }
                    }

                    //未处理中的任务
                    List<DynamicObject> notProcessingTasks = keyProcIdValNotProcessingTask.get(procId);
                    if (CollectionUtils.isNotEmpty(notProcessingTasks)) {
                        for (DynamicObject notProcessingTask : notProcessingTasks) {
                            String taskStatus = notProcessingTask.getString("taskstatus");
                            // The task's current status text is named in the message.
                            String taskStatusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                            String message = MessageFormat.format(
                                    ResManager.loadKDString("评估对象{0}（工号：{1}）：当前处理状态为“{2}”，不支持“退回”操作。",
                                            "FlowRuSecondDomainService_32", "opmc-pbs-business", new Object[0]), name, number, taskStatusText);
                            resultMap.putIfAbsent(notProcessingTask.getLong("id"), message);
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 更新退回任务的状态
     * @param flowParamBo 参数
     * @return 结果
     */
    private String updateRollbackTasksStatus(BatchFlowParamBo flowParamBo) {
        // Saves instances, nodes, roles, tasks and records in that order. An exception is logged
        // and turned into a message, and the saves already done stay, since this method opens no
        // transaction.
        try {
            //合并当前运行角色并保存流程实例
            if (!flowParamBo.getRuProcColl().isEmpty()) {
                // Merges the current run roles into the queued instances before they are saved.
                WorkflowUtils.mergeCurrentRunRole(flowParamBo);
                FLOW_RU_PROC_ENTITY_SERVICE.save(flowParamBo.getRuProcColl());
            }
            //更新节点处理状态
            if (!flowParamBo.getRuNodeColl().isEmpty()) {
                FLOW_RU_NODE_ENTITY_SERVICE.save(flowParamBo.getRuNodeColl());
            }
            //更新角色处理状态
            if (!flowParamBo.getRuRoleColl().isEmpty()) {
                FLOW_RU_ROLE_ENTITY_SERVICE.save(flowParamBo.getRuRoleColl());
            }
            //更新任务处理状态
            if (!flowParamBo.getRuTaskColl().isEmpty()) {
                //等待中、待处理的任务标记为退回任务
                flowParamBo.getRuTaskColl().stream()
                        .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), task.getString("taskstatus"))
                                || HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(), task.getString("taskstatus")))
                        .collect(Collectors.toList())
                        .forEach((Consumer<DynamicObject>) backTask -> backTask.set("isrollbacked", 1));
                // WAITING and PENDING tasks are flagged isrollbacked = 1 just before the save.
                FLOW_RU_TASK_ENTITY_SERVICE.save(flowParamBo.getRuTaskColl());
            }
            //保存操作记录
            if (!flowParamBo.getOpRecordColl().isEmpty()) {
                FLOW_RU_OP_ENTITY_SERVICE.save(flowParamBo.getOpRecordColl());
            }
            // null tells the caller that saving succeeded.
            return null;
        } catch (Exception exc) {
            LOG.error("rollbackTasks-updateRollbackTasksStatus fail:", exc);
            return ResManager.loadKDString("任务退回失败，请稍后重试。", "FlowRuSecondDomainService_33", "opmc-pbs-business", new Object[0]);
        }
    }

    /**
     * 消息归并，将过滤后的流程对应的等待中的任务进行归并
     *
     * @param flowParamBo 请求参数
     * @param rollbackType 退回类型（0-整体发送，1-按节点发送，2-逐条发送）
     */
    private void sendMessageMerge(BatchFlowParamBo flowParamBo, String rollbackType) {
        if(CollectionUtils.isNotEmpty(flowParamBo.getAllRuProcs())){
            List<SendMessageDTO> rollbackMsgs = new ArrayList<>(10);
            //用流程实例id到任务对象中取值，用本次需要处理的流程实例，遍历等待中的任务，筛选出对应的任务
            Map<Long, List<DynamicObject>> keyProcIdValTask = flowParamBo.getRuTaskColl().stream()
                    .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                    .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowruproc").getLong("id")));
            // Only instances among allRuProcs that have a WAITING task are messaged, grouped by
            // workflow type.
            Map<String, List<DynamicObject>> keyTypeValProc = flowParamBo.getAllRuProcs().stream()
                    .filter(proc -> keyProcIdValTask.containsKey(proc.getLong("id"))).
                    collect(Collectors.groupingBy(proc -> proc.getString("workflowtype")));
            // taskAndReason is keyed by node id for type "1" and by task id for type "2", as the
            // callers fill it.
            Map<Long, String> taskAndReason = flowParamBo.getTaskAndReason();
            LOG.info("message send task size：" + keyProcIdValTask.size());
            for (Map.Entry<String, List<DynamicObject>> entry : keyTypeValProc.entrySet()) {
                String flowType = entry.getKey();
                List<DynamicObject> tasks = new ArrayList<>(10);
                List<DynamicObject> procs = entry.getValue();
                // Tasks of every instance of this workflow type are pooled.
                procs.forEach(proc -> tasks.addAll(keyProcIdValTask.get(proc.getLong("id"))));
                // Types "1", "2" and "3" pick the formulate, evaluate and interview enums; any
                // other type leaves the holder empty.
                FlowMsgMergeEnumBO flowMsgMergeEnumBO = new FlowMsgMergeEnumBO();
                //流程类型
                if (HRStringUtils.equals("1", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_FORMULATE_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_FORMULATE_MUL);
                } else if (HRStringUtils.equals("2", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_EVALUATE_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_EVALUATE_MUL);
                } else if (HRStringUtils.equals("3", flowType)) {
                    flowMsgMergeEnumBO.setSingle(FlowRuMsgMergeEnum.RETURN_INTERVIEW_SIN);
                    flowMsgMergeEnumBO.setMultiple(FlowRuMsgMergeEnum.RETURN_INTERVIEW_MUL);
                }
                // Type "0": one message for all tasks of the workflow type, with the common
                // reason. Example: 5 waiting tasks on 3 instances give one message with 5 ids.
                if (HRStringUtils.equals("0", rollbackType)) {
                    List<Long> taskIds = tasks.stream().map(task -> task.getLong("id")).distinct().collect(Collectors.toList());
                    SendMessageDTO sendMessageDTO = new SendMessageDTO(taskIds, flowMsgMergeEnumBO);
                    sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);

                    sendMessageDTO.setReason(flowParamBo.getReason());
                    rollbackMsgs.add(sendMessageDTO);
                } else if (HRStringUtils.equals("1", rollbackType)) {
                    //将任务根据节点分类
                    Map<Long, List<DynamicObject>> keyNodeValTask = tasks.stream()
                            .collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrunode").getLong("id")));
                    // Type "1": one message per node, with that node's reason.
                    for (Map.Entry<Long, List<DynamicObject>> taskEntry : keyNodeValTask.entrySet()) {
                        Long nodeId = taskEntry.getKey();
                        List<DynamicObject> nodeTasks = taskEntry.getValue();
                        List<Long> nodeTaskIds = nodeTasks.stream().map(task -> task.getLong("id")).distinct().collect(Collectors.toList());
                        //按节点补充退回原因
                        SendMessageDTO sendMessageDTO = new SendMessageDTO(nodeTaskIds, flowMsgMergeEnumBO);
                        sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);
                        sendMessageDTO.setReason(taskAndReason.get(nodeId));
                        rollbackMsgs.add(sendMessageDTO);
                    }
                } else if (HRStringUtils.equals("2", rollbackType)) {
                    // Type "2": one message per task, with that task's reason.
                    tasks.forEach(task -> {
                        //逐条消息补充退回原因
                        SendMessageDTO sendMessageDTO1 = new SendMessageDTO(Collections.singletonList(task.getLong("id")), flowMsgMergeEnumBO);
                        sendMessageDTO1.setCotaskSendMsg(Boolean.TRUE);
                        sendMessageDTO1.setReason(taskAndReason.get(task.getLong("id")));
                        rollbackMsgs.add(sendMessageDTO1);
                    });
                }
            }
            if (!rollbackMsgs.isEmpty()) {
                // All built messages are sent in one call.
                FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(rollbackMsgs);
            }
        }
    }

    /**
     * 追加合并参数bo
     * @param flowParamBo  目标bo
     * @param newParamBo  追加的bo
     */
    private void integrateBos(BatchFlowParamBo flowParamBo, BatchFlowParamBo newParamBo) {
        // Appends every collection and map of the second object to the first. Duplicates are not
        // removed, and map keys from the second object win.
        flowParamBo.getRuProcColl().addAll(newParamBo.getRuProcColl());
        flowParamBo.getRuNodeColl().addAll(newParamBo.getRuNodeColl());
        flowParamBo.getRuRoleColl().addAll(newParamBo.getRuRoleColl());
        flowParamBo.getRuTaskColl().addAll(newParamBo.getRuTaskColl());
        flowParamBo.getOpRecordColl().addAll(newParamBo.getOpRecordColl());
        flowParamBo.getValidateTargetTaskColl().addAll(newParamBo.getValidateTargetTaskColl());
        flowParamBo.getValidateLastRoleTaskColl().addAll(newParamBo.getValidateLastRoleTaskColl());
        flowParamBo.getValidateFirstTaskColl().addAll(newParamBo.getValidateFirstTaskColl());
        flowParamBo.getTaskAndIndicatorMap().putAll(newParamBo.getTaskAndIndicatorMap());
        //退回的任务id、与原因
        flowParamBo.getTaskAndReason().putAll(newParamBo.getTaskAndReason());
        //所有选择的实例
        flowParamBo.getAllRuProcs().addAll(newParamBo.getAllRuProcs());
    }

    /**
     * 回退到目标结点任务
     */
    private void rollbackToTargetTask(BatchFlowParamBo flowParamBo, List<DynamicObject> targetTasks, List<Long> ruProcIds, List<Long> targetNodeIds) {
        // keyIdValProc must be set; its instances are changed in place.
        Map<Long, DynamicObject> keyIdValProc = flowParamBo.getKeyIdValProc();
        List<DynamicObject> ruProcs = new ArrayList<>(keyIdValProc.values());
        // 流程的当前结点id
        List<Long> currentNodeIds = ruProcs.stream()
                .filter(proc -> ruProcIds.contains(proc.getLong("id")))
                .filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode")))
                .map(proc -> proc.getDynamicObject("currentnode").getLong("id"))
                .collect(Collectors.toList());
        // 查询全部结点
        List<DynamicObject> allNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIdsAndIndexs(ruProcIds, new ArrayList<>())).collect(Collectors.toList());
        // 流程id为键、按索引排序的当前结点和目标结点为值的集合
        Map<Long, List<DynamicObject>> keyProcValCurrentAndTargetNode = allNodes.stream()
                .filter(node -> currentNodeIds.contains(node.getLong("id")) || targetNodeIds.contains(node.getLong("id")))
                .sorted(Comparator.comparing(node -> node.getInt("index")))
                .collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        // 流程id为键、结点为值的集合
        Map<Long, List<DynamicObject>> keyProcValNode = allNodes.stream()
                .collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        // 需要回退的结点id集合
        List<Long> needToRollBackNodeIds = new ArrayList<>();
        // For each instance, the target node runs and the nodes up to the current one return.
        for (Long ruProcId : ruProcIds) {
            DynamicObject ruProc = keyIdValProc.get(ruProcId);
            List<DynamicObject> ruNodes = keyProcValNode.get(ruProcId);
            // Sorted by index, so with two entries the first is the target and the second the
            // current node.
            List<DynamicObject> currentAndTargetNode = keyProcValCurrentAndTargetNode.get(ruProcId);
            // 目标结点排在当前结点前面
            if (currentAndTargetNode.size() > 1) {
                DynamicObject targetNode = currentAndTargetNode.get(0);
                DynamicObject currentNode = currentAndTargetNode.get(1);
                ruProc.set("currentnode", targetNode.getLong("id"));
                // 目标结点状态变为运行中
                WorkflowUtils.updateStatus(targetNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(targetNode);
                // 把需要回退的结点状态变为已退回
                List<DynamicObject> exceptTargetNodes = ruNodes.stream().filter(node -> node.getInt("index") > targetNode.getInt("index")
                        && node.getInt("index") <= currentNode.getInt("index")).collect(Collectors.toList());
                WorkflowUtils.updateNodeStatus(exceptTargetNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().addAll(exceptTargetNodes);
                // Takes every node id queued so far, including earlier instances', as the nodes
                // whose roles are loaded below.
                List<Long> ruNodeIds = flowParamBo.getRuNodeColl().stream().map(node -> node.getLong("id")).collect(Collectors.toList());
                needToRollBackNodeIds.addAll(ruNodeIds);
            } else if (currentAndTargetNode.size() == 1) {
                DynamicObject node = currentAndTargetNode.get(0);
                // 目标结点状态变为运行中
                WorkflowUtils.updateStatus(node, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                flowParamBo.getRuNodeColl().add(node);
                needToRollBackNodeIds.add(node.getLong("id"));
            }
            // 流程状态变为运行中
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
            // 生成回退操作记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", flowParamBo.getReason());
            flowParamBo.getOpRecordColl().add(opRecord);
        }

        // 查询需要回退的结点对应的角色
        List<DynamicObject> ruRoles = Arrays.stream(FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(needToRollBackNodeIds)).collect(Collectors.toList());
        // 结点为键、角色集合为值的集合
        Map<Long, List<DynamicObject>> keyNodeValRole = ruRoles.stream()
                .collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // Roles of the target tasks.
        List<Long> targetRoleIds = targetTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).collect(Collectors.toList());
        // 目标角色所在结点为键、目标角色集合为值的集合
        Map<Long, List<DynamicObject>> keyNodeValTargetRole = ruRoles.stream()
                .filter(role -> targetRoleIds.contains(role.getLong("id")))
                .collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // 遍历目标结点id
        for (Long targetNodeId : targetNodeIds) {
            // 结点对应的所有角色
            List<DynamicObject> targetNodeAllRoles = keyNodeValRole.get(targetNodeId);
            // 结点对应的目标角色
            List<DynamicObject> targetRole = keyNodeValTargetRole.get(targetNodeId);
            // 目标任务所在的角色状态变为运行中
            for (DynamicObject role : targetRole) {
                // Target roles already RUNNING or PENDING keep their status, others run again.
                // keyNodeValTargetRole must hold every target node.
                if (!HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RUNNING.getCode()) &&
                        !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.PENDING.getCode())) {
                    WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                }
            }
            flowParamBo.getRuRoleColl().addAll(targetRole);
            // 目标角色在一个流程下，设置角色对应流程运行的当前角色
            List<DynamicObject> ruProcList = flowParamBo.getRuProcColl().stream().filter(ruProc -> ruProc.getLong("id") == targetRole.get(0).getDynamicObject("flowruproc").getLong("id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(ruProcList)) {
                // The target roles become the instance's current run roles.
                WorkflowUtils.setCurrentRunRole(ruProcList.get(0), targetRole);
            }
            // 不需要处理的角色
            List<DynamicObject> noNeedToDealRoles = targetNodeAllRoles.stream()
                    .filter(role -> role.getInt("turnoversort") <= targetRole.get(0).getInt("turnoversort"))
                    .collect(Collectors.toList());
            // Roles at or before the target sort on a target node are removed from the list, so
            // they are not returned below. Example: target sort 2 on a node with sorts 1, 2 and 3
            // leaves only sort 3 to return.
            ruRoles.removeAll(noNeedToDealRoles);
        }
        // 状态变为已退回
        WorkflowUtils.updateRoleStatus(ruRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
        // All remaining roles of the collected nodes return, and their tasks are loaded.
        flowParamBo.getRuRoleColl().addAll(ruRoles);
        List<Long> ruRoleIds = ruRoles.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        // 需要回退的任务
        List<DynamicObject> needRollbackTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        // 目标任务变为待处理
        WorkflowUtils.updateTaskStatus(targetTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        // Target tasks become WAITING; tasks of the returned roles become RETURNED.
        flowParamBo.getRuTaskColl().addAll(targetTasks);
        // 需要回退的任务变为已退回
        WorkflowUtils.updateTaskStatus(needRollbackTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
        flowParamBo.getRuTaskColl().addAll(needRollbackTasks);
    }

    /**
     * 回退到上一结点或上一角色
     */
    private void rollbackToLastNodeOrRole(BatchFlowParamBo flowParamBo, List<DynamicObject> canRollbackTasks, List<Long> ruProcIds, List<Long> ruNodeIds) {
        // 查询任务对应的实例结点
        List<DynamicObject> currentNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(ruNodeIds)).collect(Collectors.toList());
        // 获取结点索引
        List<Integer> nodeIndexs = currentNodes.stream().map(node -> node.getInt("index")).distinct().collect(Collectors.toList());
        // 上一个结点索引
        List<Integer> preIndexs = nodeIndexs.stream().map(index -> index - 1).filter(index -> index > 0).distinct().collect(Collectors.toList());
        // Previous-index nodes are loaded for all involved instances.
        if (CollectionUtils.isNotEmpty(preIndexs)) {
            // 上一个结点的运行实例结点
            List<DynamicObject> preRuNodes = Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIdsAndIndexs(ruProcIds, preIndexs)).collect(Collectors.toList());
            currentNodes.addAll(preRuNodes);
        }
        // 流程id为键，结点为值的集合
        Map<Long, List<DynamicObject>> keyProcValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        // 所有结点id
        List<Long> allRuNodeIds = currentNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // 当前结点和上一结点对应的角色（运行实例）
        List<DynamicObject> ruRoles = Arrays.stream(FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
        // 结点id为键，角色为值的集合
        Map<Long, List<DynamicObject>> keyNodeValRole = ruRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        // Roles of the selected tasks.
        List<Long> ruRoleIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).distinct().collect(Collectors.toList());
        // 需要打回的任务对应的角色
        List<DynamicObject> wantToRollbackRoles = ruRoles.stream()
                .filter(role -> ruRoleIds.contains(role.getLong("id")))
                .collect(Collectors.toList());
        // 运行中的角色
        List<DynamicObject> runningRoles = wantToRollbackRoles.stream()
                .filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus"))).collect(Collectors.toList());
        // Ids of those roles that are running.
        List<Long> runningRoleIds = runningRoles.stream().map(role -> role.getLong("id")).distinct().collect(Collectors.toList());
        // 需要回退到上一个角色的角色id
        List<Long> rollbackToLastRoleIds = canRollbackTasks.stream()
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                        || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .filter(task -> runningRoleIds.contains(task.getDynamicObject("flowrurole").getLong("id")))
                .map(task -> task.getDynamicObject("flowrurole").getLong("id"))
                .distinct()
                .collect(Collectors.toList());
        // 回退到上一个角色
        List<DynamicObject> rollbackToLastRole = runningRoles.stream()
                .filter(role -> rollbackToLastRoleIds.contains(role.getLong("id")))
                .collect(Collectors.toList());
        // Roles not running, or running without a selected WAITING or PROCESSING task, go to the
        // target path; the rest step back one role.
        wantToRollbackRoles.removeAll(rollbackToLastRole);
        // 如果还有需要退回到目标角色的
        if (!wantToRollbackRoles.isEmpty()) {
            List<Long> targetRoleIds = wantToRollbackRoles.stream().map(role -> role.getLong("id")).distinct().collect(Collectors.toList());
            // 打回到目标角色对应的结点id
            List<Long> targetRoleNodeIds = wantToRollbackRoles.stream().map(role -> role.getDynamicObject("flowrunode")
                    .getLong("id")).distinct().collect(Collectors.toList());
            // 打回到目标角色对应的目标任务
            List<DynamicObject> rollbackToTargetTasks = canRollbackTasks.stream()
                    .filter(task -> targetRoleIds.contains(task.getDynamicObject("flowrurole").getLong("id")))
                    .collect(Collectors.toList());
            // 移除需要退回到目标角色的任务
            canRollbackTasks.removeAll(rollbackToTargetTasks);
            // 移除目标角色对应的结点
            ruNodeIds.removeAll(targetRoleNodeIds);
            // 已处理的任务
            List<DynamicObject> backToTargetTasks = rollbackToTargetTasks.stream()
                    .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                    .collect(Collectors.toList());
            // Unprocessed selected tasks of those roles are not targets; they become validation
            // entries.
            rollbackToTargetTasks.removeAll(backToTargetTasks);
            // 加入需要校验的目标任务集合
            flowParamBo.getValidateTargetTaskColl().addAll(rollbackToTargetTasks);
            // PROCESSED tasks roll back to themselves through rollbackToTargetTask, which shares
            // this parameter object.
            if (!backToTargetTasks.isEmpty()) {
                List<Long> targetProcIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowruproc").getLong("id")).distinct().collect(Collectors.toList());
                List<Long> targetNodeIds = backToTargetTasks.stream().map(task -> task.getDynamicObject("flowrunode").getLong("id")).distinct().collect(Collectors.toList());

                // 回退到目标任务
                rollbackToTargetTask(flowParamBo, backToTargetTasks, targetProcIds, targetNodeIds);
            }
        }
        // 处理中或待处理的任务回退到上一角色
        List<DynamicObject> rollbackToLastRoleTasks = canRollbackTasks.stream()
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                        || HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                .collect(Collectors.toList());
        // What remains after removing the step-back tasks (other statuses) is reported as
        // last-role tasks.
        canRollbackTasks.removeAll(rollbackToLastRoleTasks);
        flowParamBo.getValidateLastRoleTaskColl().addAll(canRollbackTasks);
        // The step-back path runs only if at least one PROCESSING or WAITING task remains.
        if (CollectionUtils.isNotEmpty(rollbackToLastRoleTasks)) {
            // 非处理中、待处理状态的任务对应的角色
            Set<Long> notProcessingTaskRoleIds = canRollbackTasks.stream().map(task -> task.getDynamicObject("flowrurole").getLong("id")).collect(Collectors.toSet());
            // 移除不需要处理的角色
            rollbackToLastRole = rollbackToLastRole.stream().filter(role -> !notProcessingTaskRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
            // A role that also holds a selected task of another status is excluded from stepping
            // back; the other roles return.
            WorkflowUtils.updateRoleStatus(rollbackToLastRole, FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.getRuRoleColl().addAll(rollbackToLastRole);
            // 判断是否为第一个角色
            Map<Boolean, List<DynamicObject>> sortRoles = rollbackToLastRole.stream().collect(Collectors.partitioningBy(role -> role.getInt("turnoversort") == 1));
            // 角色为键，排序为值的集合
            Map<Long, Integer> keyRoleValSort = rollbackToLastRole.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getInt("turnoversort")));
            // 退回到上一个结点id集合
            List<Long> needBackPreNodeIds = sortRoles.get(true).stream().map(role -> role.getDynamicObject("flowrunode").getLong("id")).collect(Collectors.toList());
            // 退回到上一个角色id
            List<Long> currentNodeRoleIds = sortRoles.get(false).stream().map(role -> role.getLong("id")).collect(Collectors.toList());
            // 当前结点id为键、对应退回到上一角色的任务为值的集合
            Map<Long, List<DynamicObject>> keyNodeValTask = rollbackToLastRoleTasks.stream().collect(Collectors.groupingBy(task -> task.getDynamicObject("flowrunode").getLong("id")));
            // 当前实例
            flowParamBo.setCurrentNodes(currentNodes);
            // Roles with turnoversort 1 have no earlier role on their node, so their node steps
            // back to the previous node; the rest step back within the node. The lookup maps are
            // stored for dealPreNode.
            flowParamBo.setKeyProcValNode(keyProcValNode);
            flowParamBo.setKeyNodeValRole(keyNodeValRole);
            flowParamBo.setKeyNodeValTask(keyNodeValTask);
            //  移除需要退回到上一结点
            ruNodeIds.removeAll(needBackPreNodeIds);
            // Nodes whose sort-1 roles go to the previous node were removed above; the remaining
            // nodes step back within themselves.
            for (Long nodeId : ruNodeIds) {
                Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream().filter(node -> node.getLong("id") == nodeId)
                        .findFirst();
                if (nodeOptional.isPresent()) {
                    // The indicators of this node's step-back tasks decide which earlier cross
                    // roles reopen.
                    Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(rollbackToLastRoleTasks, nodeId);
                    // 当前结点
                    DynamicObject currentNode = nodeOptional.get();
                    // 当前结点对应的角色
                    List<DynamicObject> currentNodeRoles = keyNodeValRole.get(nodeId);
                    // 当前结点是否为交叉结点
                    boolean isCrossNode = currentNode.getBoolean("iscrossnode");
                    if (isCrossNode) {
                        // 结点对应的角色模块为键，按排序倒序的回退到上一角色的角色为值的集合
                        Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream().filter(role -> currentNodeRoleIds.contains(role.getLong("id")))
                                .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                                .collect(Collectors.groupingBy(role -> role.getString("setno")));
                        // 遍历角色模块集合
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            String setNo = entry.getKey();
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            // Tracks which sorts of this group were already handled; roles come in
                            // descending sort.
                            Set<Integer> sortSet = new HashSet<>(16);
                            // 遍历该角色模块对应需要退回到上一角色的角色
                            for (DynamicObject currentRole : rolesGroupBySetNo) {
                                int turnSort = currentRole.getInt("turnoversort");
                                // A repeated sort is just returned, because its step was already
                                // taken.
                                if (sortSet.contains(turnSort)) {
                                    WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().add(currentRole);
                                    continue;
                                }
                                // The nearest lower sort in the same group is the target of the
                                // step.
                                sortSet.add(turnSort);
                                // 小于该角色的结点中权重最高的角色
                                DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                        .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                                        .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                // 该角色模块下同一权重的角色
                                List<DynamicObject> sameSortRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                        .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                        .filter(role -> role.getInt("turnoversort") == currentRole.getInt("turnoversort"))
                                        .collect(Collectors.toList());
                                // 批量处理角色状态为已退回
                                if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                    WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                                }
                                // 处理当前角色打回
                                dealCurrentRoleRollback(flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax, taskIndicatorIds);
                            }
                        }
                    } else {
                        // 当前结点中需要回退到上一角色的角色id
                        List<Long> curNodeRoleIds = currentNodeRoles.stream().map(role -> role.getLong("id"))
                                .filter(currentNodeRoleIds::contains).collect(Collectors.toList());
                        // 小于该角色的结点中权重最高的角色
                        DynamicObject lessThanCurrentRoleSortAndGetMax = curNodeRoleIds.size() == 0 ? null : currentNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") < keyRoleValSort.get(curNodeRoleIds.get(0)))
                                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                        // 同一权重的角色
                        List<DynamicObject> sameSortRoles = curNodeRoleIds.size() <= 0 ? null : currentNodeRoles.stream().filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                .filter(role -> role.getInt("turnoversort") == keyRoleValSort.get(curNodeRoleIds.get(0)))
                                .collect(Collectors.toList());
                        // 批量处理角色状态为已退回
                        if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                            // On a non-cross node, the first step-back role sets the sort and the
                            // nearest lower sort on the node is the target. Example: a step-back
                            // role with sort 3 and roles with sort 1 and 2: sort 2 runs again.
                            WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                        }
                        // 处理当前角色打回
                        dealCurrentRoleRollback(flowParamBo, currentNodeRoleIds, currentNode, currentNodeRoles, lessThanCurrentRoleSortAndGetMax, taskIndicatorIds);
                    }
                }
            }
            // 回退到上一个结点
            for (Long nodeId : needBackPreNodeIds) {
                // Each sort-1 node hands over to the previous node using its own step-back tasks'
                // indicators; the first-task checks and the task statuses follow.
                Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(rollbackToLastRoleTasks, nodeId);
                // 处理上一结点回退
                dealPreNode(flowParamBo, nodeId, taskIndicatorIds);
            }
            // 判断是否为第一个任务
            checkTaskIsFirst(flowParamBo, currentNodes, ruRoles, rollbackToLastRoleTasks);
            // 批量处理任务状态
            dealTaskStatus(flowParamBo);
        }
    }

    /**
     * 获取结点下被退回任务的指标id
     *
     * @param nodeId                  当前结点id
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> rollbackToLastRoleTasks, Long nodeId) {
        Set<Long> indicatorIdSet = new HashSet<>(16);
        // Example: two tasks on node 9 with indicators [1, 2] and [2, 3] give {1, 2, 3}; tasks on
        // other nodes are ignored.
        List<DynamicObject> toLastRoleTasks = rollbackToLastRoleTasks.stream()
                .filter(task -> nodeId ==
                        task.getDynamicObject("flowrunode").getLong("id"))
                .collect(Collectors.toList());
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            Set<Long> indicIds = indicatorColl.stream()
                    .map(dym -> dym.getLong("indicatorid"))
                    .collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }

    /**
     * 汇总任务分录中的校验项ID
     * @param toLastRoleTasks
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> toLastRoleTasks) {
        // The same union of indicator ids without a node filter.
        Set<Long> indicatorIdSet = new HashSet<>(16);
        for (DynamicObject task : toLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            Set<Long> indicIds = indicatorColl.stream().map(dym -> (dym.getLong("indicatorid"))).collect(Collectors.toSet());
            indicatorIdSet.addAll(indicIds);
        }
        return indicatorIdSet;
    }

    /**
     * 处理任务状态
     * @param flowParamBo
     */
    private void dealTaskStatus(BatchFlowParamBo flowParamBo) {
        // Loads every task of every role queued so far, not just the roles changed by the latest
        // step.
        List<Long> needRollbackRoleIds = flowParamBo.getRuRoleColl().stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        // 所有需要放回的任务
        List<DynamicObject> needRollbackTasks = (Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(needRollbackRoleIds))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(needRollbackTasks)) {
            // 这些任务，按照角色，进行分组
            Map<Long, List<DynamicObject>> keyRoleValTask = needRollbackTasks.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrurole").getLong("id")));
            // 要进行待办的任务
            List<DynamicObject> backTasks = flowParamBo.getBackRoleIds().stream().filter(id -> null != keyRoleValTask.get(id)).flatMap(id -> keyRoleValTask.get(id).stream())
                    // 根据当前状态，进行待办的任务
                    .filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
            // 待办任务
            WorkflowUtils.updateTaskStatus(backTasks, FlowRuTaskStatusEnum.WAITING.getCode());
            // Tasks of roles in backRoleIds, except EXPIRED ones, become WAITING.
            flowParamBo.getRuTaskColl().addAll(backTasks);
            // 总需要退回的任务减去待办任务就是此次回退最上一步的任务
            needRollbackTasks.removeAll(backTasks);
            // 当前任务，进行回退的任务
            List<DynamicObject> currentTasks = needRollbackTasks.stream().filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
            // All other loaded tasks of queued roles, except EXPIRED ones, become RETURNED.
            // Example: role A in backRoleIds with tasks a1 and a2, role B queued with b1: a1 and
            // a2 wait and b1 returns.
            WorkflowUtils.updateTaskStatus(currentTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
            flowParamBo.getRuTaskColl().addAll(currentTasks);
        }
    }

    /**
     * 当前角色回退
     * @param flowParamBo
     */
    private void dealCurrentRoleRollback( BatchFlowParamBo flowParamBo, List<Long> currentNodeRoleIds, DynamicObject currentNode,
            List<DynamicObject> currentNodeRoles, DynamicObject lessThanCurrentRoleSortAndGetMax, Set<Long> taskIndicatorIds) {
        // 处理上一步流程节点
        if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax) && CollectionUtils.isNotEmpty(currentNodeRoleIds)) {
            // 没有从当前任务找到任何退回的角色，则处理上一个节点流程
            this.dealPreNode(flowParamBo, currentNode.getLong("id"), taskIndicatorIds);
        } else if (!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)){
            // With no lower role and a non-empty id list, the previous node takes over through
            // dealPreNode. With a lower role, that sort's roles on the node run again; on a cross
            // node only those in the same group.
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            // 符合回退的角色
            List<DynamicObject> needRollbackRole = currentNodeRoles.stream().filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort")).collect(Collectors.toList());
            // 交叉校验情况下，只取同一组内相同排序的角色
            if (isCrossNode) {
                needRollbackRole = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno")))
                        .filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
                        .collect(Collectors.toList());
            }
            // No matching role falls back to the previous node.
            if (needRollbackRole.isEmpty()) {
                this.dealPreNode(flowParamBo, currentNode.getLong("id"), taskIndicatorIds);
            } else {
                // 当前节点置为运行中
                if (!HRObjectUtils.isEmpty(currentNode)) {
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuNodeColl().add(currentNode);
                }
                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(needRollbackRole);

                Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // These roles' tasks are reopened later by dealTaskStatus.
                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);

                // 更新流程
                if (!HRObjectUtils.isEmpty(needRollbackRole.get(0).getDynamicObject("flowruproc"))) {
                    DynamicObject currentRole = needRollbackRole.get(0);
                    // keyIdValProc must hold the instance; a non-running instance is set RUNNING.
                    DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(currentRole.getDynamicObject("flowruproc").getLong("id"));
                    if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                        WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                    }
                    // The node's roles that are now running become the instance's current run
                    // roles.
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())).collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    flowParamBo.getRuProcColl().add(ruProc);
                    // 插入日志
                    DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                    // One rollback record per reopened role step, with the common reason.
                    opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                    opRecord.set("description", flowParamBo.getReason());
                    flowParamBo.getOpRecordColl().add(opRecord);
                }
            }
        }
    }

    /**
     * 	校验回退任务是否位于流程首节点的最小排序角色，是则从回退结果中移除对应的节点、角色和流程日志，并记录该任务
     * @param currentNodes
     * @param ruRoles
     */
    private void checkTaskIsFirst(BatchFlowParamBo flowParamBo, List<DynamicObject> currentNodes, List<DynamicObject> ruRoles, List<DynamicObject> rollbackToLastRoleTasks) {
        Map<Long, List<DynamicObject>> keyProcIdValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
        Map<Long, List<DynamicObject>> keyNodeIdValRole = ruRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
        for (DynamicObject task : rollbackToLastRoleTasks) {
            long procId = task.getDynamicObject("flowruproc").getLong("id");
            long nodeId = task.getDynamicObject("flowrunode").getLong("id");
            long roleId = task.getDynamicObject("flowrurole").getLong("id");
            List<DynamicObject> nodes = keyProcIdValNode.get(procId);
            // A task is first when its node has index 1 and its role has the lowest turnoversort
            // on that node.
            List<DynamicObject> firstNode = nodes.stream().filter(node -> nodeId == node.getLong("id") && 1 == node.getInt("index")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(firstNode)) {
                List<DynamicObject> firstNodeRoles = keyNodeIdValRole.get(nodeId);
                DynamicObject minRoleSort = firstNodeRoles.stream().min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                if (!HRObjectUtils.isEmpty(minRoleSort)) {
                    List<DynamicObject> minRole = firstNodeRoles.stream()
                            .filter(role -> role.getLong("id") ==  roleId && role.getInt("turnoversort") == (minRoleSort.getInt("turnoversort")))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(minRole)) {
                        // Such a task cannot step back: its node, role, backRoleIds entry and the
                        // instance's records are removed from the result, and the task is
                        // reported.
                        flowParamBo.getRuNodeColl().removeAll(firstNode);
                        flowParamBo.getRuRoleColl().removeAll(minRole);
                        flowParamBo.getBackRoleIds().remove(roleId);
                        List<DynamicObject> opRecord = flowParamBo.getOpRecordColl().stream().filter(op -> op.getLong("flowruproc") == procId).collect(Collectors.toList());
                        flowParamBo.getOpRecordColl().removeAll(opRecord);
                        flowParamBo.getValidateFirstTaskColl().add(task);
                    }
                }
            }
        }
    }

    /**
     * 处理上一步节点流程
     * @param flowParamBo
     */
    private void dealPreNode(BatchFlowParamBo flowParamBo, Long nodeId, Set<Long> taskIndicatorIds) {
            // currentNodes, keyNodeValRole, keyNodeValTask, keyProcValNode and keyIdValProc must
            // be set on the parameter object first, as rollbackToLastNodeOrRole does.
            Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream().filter(node -> node.getLong("id") == (nodeId)).findFirst();
            if (nodeOptional.isPresent()) {
                DynamicObject currentNode = nodeOptional.get();
                boolean isCrossNode = currentNode.getBoolean("iscrossnode");
                // 是否更新当前节点的角色状态
                boolean needToUpdateCurrentRole = true;
                // An already RETURNED node is not queued again, and then the instance's run roles
                // are not replaced in the cross-to-cross case.
                if (!HRStringUtils.equals(currentNode.getString("nodestatus"), FlowRuNodeStatusEnum.RETURNED.getCode())) {
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuNodeColl().add(currentNode);
                } else {
                    needToUpdateCurrentRole = false;
                }
                // 当前节点角色进行统一回退
                if (isCrossNode) {
                    List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
                    List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(nodeId);
                    // Roles of the step-back tasks on this node, grouped by setno in descending
                    // sort.
                    List<Long> currentNodeRoleIds = currentNodeTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
                    Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
                            .filter(role -> currentNodeRoleIds.contains(role.getLong("id")))
                            .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                            .collect(Collectors.groupingBy(role -> role.getString("setno")));
                    for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                        String setNo = entry.getKey();
                        List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                        Set<Integer> sortSet = new HashSet<>(16);
                        for (DynamicObject currentRole : rolesGroupBySetNo) {
                            int turnSort = (currentRole.getInt("turnoversort"));
                            // 同组内该排序已处理过，直接置为已退回
                            if (sortSet.contains(turnSort)) {
                                WorkflowUtils.updateStatus(currentRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().add(currentRole);
                            } else {
                                sortSet.add(turnSort);
                                List<DynamicObject> sameSortRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                        .filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                                        .filter(role -> role.getInt("turnoversort") == (currentRole.getInt("turnoversort")))
                                        .collect(Collectors.toList());
                                if (CollectionUtils.isNotEmpty(sameSortRoles)) {
                                    WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuRoleColl().addAll(sameSortRoles);
                                }
                            }
                        }
                    }
                } else {
                    // On a non-cross node every role that is not queued yet and not RETURNED
                    // returns.
                    List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
                    List<DynamicObject> currentRoles = currentNodeRoles.stream().filter(role -> !flowParamBo.getRuRoleColl().contains(role))
                            .filter(role -> !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RETURNED.getCode()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(currentRoles)) {
                        WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuRoleColl().addAll(currentRoles);
                    }
                }
                // The previous node sits at index minus one in the same instance.
                int preNodeIndex = (currentNode.getInt("index")) - 1;
                if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                    long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
                    List<DynamicObject> nodes = flowParamBo.getKeyProcValNode().get(procId);
                    List<DynamicObject> preNodes = nodes.stream().filter(whichNode -> whichNode.getInt("index") == preNodeIndex).collect(Collectors.toList());
                    for (DynamicObject preNode : preNodes) {
                        if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
                            DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(preNode.getDynamicObject("flowruproc").getLong("id"));
                            // The instance moves to the previous node, runs again and gets a
                            // rollback record; the previous node runs.
                            ruProc.set("currentnode", preNode.getLong("id"));
                            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                            opRecord.set("description", flowParamBo.getReason());
                            flowParamBo.getRuProcColl().add(ruProc);
                            flowParamBo.getOpRecordColl().add(opRecord);
                            WorkflowUtils.updateStatus(preNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                            // 上一步节点加入
                            flowParamBo.getRuNodeColl().add(preNode);
                            List<DynamicObject> roles = flowParamBo.getKeyNodeValRole().get(preNode.getLong("id"));
                            boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
                            // 处理上一步流程需要回退的角色
                            // 如果前后节点都是交叉校验，则进行交叉回退
                            if (isCrossNode && isCrossPreNode) {
                                // 每组都取最大的排序组
                                Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                                // Candidates are each group's highest-sort roles on the previous
                                // node.
                                List<DynamicObject> allLastRole = new ArrayList<>(10);
                                List<Long> needRollbackRoleIds = new ArrayList<>(10);
                                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                    DynamicObject maxSortRole = rolesGroupBySetNo.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                                    if (!HRObjectUtils.isEmpty(maxSortRole)) {
                                        List<DynamicObject> needRollbackRole = rolesGroupBySetNo.stream()
                                                .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                                                .collect(Collectors.toList());
                                        allLastRole.addAll(needRollbackRole);
                                    }
                                }
                                List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
                                List<DynamicObject> allLastRoleTasks = (Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(allLastRoleIds))).collect(Collectors.toList());
                                // 还要筛选出来，跟当前回退的校验项有关的任务，排除不需要处理的历史角色节点
                                for (DynamicObject task : allLastRoleTasks) {
                                    DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                    Set<Long> indicIds = indicatorColl.stream().map(dym -> (dym.getLong("indicatorid"))).collect(Collectors.toSet());
                                    for (Long indicId : indicIds) {
                                        if (taskIndicatorIds.contains(indicId)) {
                                            needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                            break;
                                        }
                                    }
                                }
                                // Among the candidates, roles whose tasks hold one of the returned
                                // indicators run again. Example: indicators {4}, group A top roles
                                // with tasks [4] and [6]: only the first reruns.
                                List<DynamicObject> needRollbackRole = allLastRole.stream().filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                                // 设置当前运行角色
                                if (needToUpdateCurrentRole) {
                                    WorkflowUtils.setCurrentRunRole(ruProc, needRollbackRole);
                                }
                                Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                                continue;
                            } else if (isCrossPreNode) {
                                // 前一步流程是交叉校验流程，则进行角色回退处理，找到每组中最大的排序值
                                List<DynamicObject> curRoles = new ArrayList<>(10);
                                // 分组取最大排序的角色进行回退
                                Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                                    // A cross previous node reached from a non-cross node reopens
                                    // each group's highest-sort roles without indicator filtering.
                                    this.dealMaxSortRolesStatus(flowParamBo, rolesGroupBySetNo, curRoles);
                                }
                                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                                Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                                continue;
                            } else {
                                // 上一步节点不是交叉校验，则筛选出最大的排序值进行回退
                                List<DynamicObject> curRoles = new ArrayList<>(10);
                                // A non-cross previous node reopens its highest-sort roles.
                                this.dealMaxSortRolesStatus(flowParamBo, roles, curRoles);
                                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                                Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
                            }
                        }
                    }
                }
            }
    }

    /**
     * 找到最大的排序值，改为运行中，并返回
     * @param flowParamBo
     * @param roles
     * @param curRoles
     */
    private void dealMaxSortRolesStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> roles, List<DynamicObject> curRoles) {
        // Example: sorts [1, 3, 3]: both sort-3 roles run and are added to curRoles. An empty list
        // changes nothing.
        DynamicObject maxSortRole = roles.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        if (!HRObjectUtils.isEmpty(maxSortRole)) {
            // 设置角色状态为运行中，放入角色集合中，返回要通知的角色
            List<DynamicObject> needRollbackRole = roles.stream()
                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort"))
                    .collect(Collectors.toList());
            WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
            flowParamBo.getRuRoleColl().addAll(needRollbackRole);
            curRoles.addAll(needRollbackRole);
        }
    }

    /**
     * 找到最小的排序值，改为运行中，并返回，其他角色都为已退回
     * @param ruProc
     * @param flowParamBo
     * @param roles
     * @param curRoles
     */
    private void dealMinSortRolesStatus(DynamicObject ruProc, BatchFlowParamBo flowParamBo, List<DynamicObject> roles, List<DynamicObject> curRoles) {
        if (CollectionUtils.isNotEmpty(roles)) {
            // Example: sorts [1, 1, 2]: both sort-1 roles run and the sort-2 role returns. The
            // runners are removed from the list passed in.
            DynamicObject minSortRole = roles.stream().min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
            if (!HRObjectUtils.isEmpty(minSortRole)) {
                List<DynamicObject> needRollbackRole = roles.stream()
                        .filter(role -> role.getInt("turnoversort") == minSortRole.getInt("turnoversort"))
                        .collect(Collectors.toList());
                WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(needRollbackRole);
                curRoles.addAll(needRollbackRole);
                roles.removeAll(needRollbackRole);
                WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(roles);
            }
        }
    }

    /**
     * 退回到指定节点
     *
     * @param rollbackMap 退回信息
     * @return 返回执行结果
     * @deprecated 方法已过期
     */
    @Deprecated
    public FlowValidateResultBo rollbackToSpecifiedNode(Map<String, Object> rollbackMap) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        //退回环节
        Long nodeDefId = (Long) rollbackMap.get("nodeDefId");
        Long activityId = (Long) rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>) rollbackMap.get("actevalobj");
        //模块
        String workflowType = (String) rollbackMap.get("workflowType");
        //退回原因
        String reason = (String) rollbackMap.get("reason");

        // All parameters are required; a missing one returns code -1 without any change.
        if (CollectionUtils.isEmpty(actevalobjIds)
                || HRStringUtils.isEmpty(workflowType)
                || nodeDefId == null
                || nodeDefId == 0
                || activityId == null
                || activityId == 0) {

            return getFlowValidateResultBo(
                    ResManager.loadKDString(
                            "退回到指定节点缺少必填参数，请联系管理员确认。",
                            "FlowRuSecondDomainService_20",
                            "opmc-pbs-business",
                            new Object[0]),
                    "FlowRuSecondDomainService_20");
        }

        flowParamBo.setReason(WorkflowUtils.getReason(reason));

        // Logs the size of the parameter map, not the number of instances.
        LOG.info("rollbackToSpecifiedNode load loadRuProcByActEvalObjIds :" + rollbackMap.size());
        //获取流程数据
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByActEvalObjIds(activityId, actevalobjIds, workflowType);

        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        LOG.info("rollbackToSpecifiedNode load loadRuNodeByProcIds :" + ruProcIds.size());
        //获取节点数据
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        //获取当前节点的节点数据
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id"))).collect(Collectors.toList());

        // Runtime nodes of the given node definition across all loaded instances are the target
        // nodes.
        if (CollectionUtils.isNotEmpty(currentNodes)) {
            List<DynamicObject> newNodes = new ArrayList<>(10);
            // The first target node's index is used for every instance, and later nodes are taken
            // from all instances' nodes by that index.
            DynamicObject currentNode = currentNodes.get(0);
            //当前流程节点顺序
            int nodeIndex = currentNode.getInt("index");
            //获取之后的节点
            List<DynamicObject> lastNodes = Arrays.stream(ruNodes).filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());
            newNodes.addAll(currentNodes);
            newNodes.addAll(lastNodes);

            Map<Long, List<DynamicObject>> keyProcValCurnodes = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

            List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
            LOG.info("rollbackToSpecifiedNode load loadRuRoleByNodeIds :" + ruNodeIds.size());
            DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

            List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
            LOG.info("rollbackToSpecifiedNode load loadTasksByRoleIds :" + ruNodeIds.size());
            DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
            Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

            //流程改为运行中
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
            // Every loaded instance is set RUNNING and queued, before the node changes.
            flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
            flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));

            //当前节点改为运行中
            WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
            flowParamBo.getRuNodeColl().addAll(currentNodes);

            //后面的节点改成退回
            WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().addAll(lastNodes);

            for (DynamicObject ruProc : ruProcs) {
                //生成操作记录
                DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", reason);
                flowParamBo.getOpRecordColl().add(opRecord);

                //当前流程
                long procId = ruProc.getLong("id");
                //当前流程当前节点
                List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                // Each target node of the instance is set as current in turn, so the last one
                // wins.
                for (DynamicObject curNode : curNodes) {
                    ruProc.set("currentnode", curNode);
                    //当前节点
                    long curNodeId = curNode.getLong("id");
                    //当前节点的角色
                    List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                    List<DynamicObject> curRoles = new ArrayList<>(10);
                    boolean isCrossNode = curNode.getBoolean("iscrossnode");
                    if (isCrossNode) {
                        //跨角色节点处理
                        Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));

                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            // Within each group of a cross node, the lowest-sort roles run and the
                            // rest return.
                            dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                        }

                        WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                    } else {
                        //角色改为运行中
                        dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                        //设置为当前运行角色
                        WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                    }

                    for (DynamicObject curRole : curRoles) {
                        //当前处理角色任务处理
                        long curRoleId = curRole.getLong("id");
                        // The running roles' tasks become WAITING.
                        List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                        //任务改为等待操作
                        WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(curTasks);
                    }

                    //其他角色的任务改为退回
                    roles.removeAll(curRoles);
                    // Tasks of the other roles on the target node return.
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }

                //后续节点
                for (DynamicObject lastNode : lastNodes) {
                    // lastNodes holds later nodes of all instances, so each instance's loop runs
                    // over all of them.
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(roles)) {
                        continue;
                    }
                    //角色改为退回
                    WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(roles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        //任务改为退回
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
        }

        //初始化返回集合
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);

        //查询未完成待办任务
        LOG.info("rollbackToSpecifiedNode findPendingTasks ");
        // Same tail as the other rollbacks: pending check, save, then messages.
        findPendingTasks(flowParamBo);
        //撤销未完成任务
        LOG.info("rollbackToSpecifiedNode updateRollbackTasksStatus ");
        String updateResult = updateRollbackTasksStatus(flowParamBo);

        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }

        //发送审批消息
        LOG.info("rollbackToSpecifiedNode sendMessageMerge ");
        sendMessageMerge(flowParamBo, "0");
        //发送待办消息
        LOG.info("rollbackToSpecifiedNode sendPendingMessage ");
        sendPendingMessage(flowParamBo);
        //更新评价指标
        LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus ");
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        LOG.info("rollbackToSpecifiedNode updateEvaluatorFlowIndicatorEditStatus end");
        //返回
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 退回到指定节点
     *
     * @param rollbackParamBos 退回信息
     * @return 返回执行结果
     */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        //以流程id为key，退回意见为value
        Map<Long, String> keyProcValReason = getReasonMap(rollbackParamBos, "procId");
        Map<Long, String> taskAndReason = getReasonMap(rollbackParamBos, "nodeId");
        flowParamBo.setTaskAndReason(taskAndReason);

        //获取流程id
        List<Long> ruProcIds = rollbackParamBos.stream().map(RollbackParamBo::getRuProcId).collect(Collectors.toList());
        //获取节点id
        List<Long> ruNodeIds = rollbackParamBos.stream().map(RollbackParamBo::getRuNodeId).collect(Collectors.toList());
        //获取流程数据
        List<DynamicObject> ruProcs = Arrays.stream(FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(ruProcIds)).collect(Collectors.toList());
        //节点数据
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        //当前节点
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> ruNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        //以流程id为key，节点数据为value
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

        List<DynamicObject> newNodes = new ArrayList<>(10);
        //流程退回节点之后的节点
        List<DynamicObject> lastNodes = new ArrayList<>(10);
        // Later nodes are gathered per parameter, so two parameters for one instance add its later
        // nodes twice.
        for (RollbackParamBo paramBo : rollbackParamBos) {
            List<DynamicObject> nodes = keyProcValNodes.get(paramBo.getRuProcId());
            Optional<DynamicObject> first = nodes.stream().filter(node -> paramBo.getRuNodeId() == node.getLong("id")).findFirst();
            if (first.isPresent()) {
                DynamicObject currentNode = first.get();
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
                lastNodes.addAll(nextNodes);
            }
        }

        //以流程id为key，当前节点为value
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        //以流程id为key，之后的节点为value
        Map<Long, List<DynamicObject>> keyProcValLastNodes = lastNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));

        //流程改为运行中
        WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
        // Instances are set RUNNING here and queued one by one at the end of the loop.
        flowParamBo.setAllRuProcs(ruProcs);

        //当前节点改为运行中
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);

        //后面的节点改成退回
        WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
        flowParamBo.getRuNodeColl().addAll(lastNodes);

        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);

        //新的节点
        List<Long> allNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
        //查询角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));

        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        //查询当前任务
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

        for (DynamicObject ruProc : ruProcs) {
            long procId = ruProc.getLong("id");
            //生成操作记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", keyProcValReason.get(procId));
            flowParamBo.getOpRecordColl().add(opRecord);

            //当前流程当前节点
            DynamicObject curNode = keyProcValCurrentNode.get(procId);
            // keyProcValCurrentNode must hold every loaded instance.
            ruProc.set("currentnode", curNode);

            //当前节点
            long curNodeId = curNode.getLong("id");
            //当前节点的角色
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> curRoles = new ArrayList<>(10);
            boolean isCrossNode = curNode.getBoolean("iscrossnode");
            if (isCrossNode) {
                //跨角色节点处理
                Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));

                for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                    List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                    dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                }
                //设置为当前运行角色
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            } else {
                //角色改为运行中
                dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                //设置为当前运行角色
                WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
            }

            for (DynamicObject curRole : curRoles) {
                //当前处理角色任务处理
                long curRoleId = curRole.getLong("id");
                List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                //任务改为等待操作
                WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                flowParamBo.getRuTaskColl().addAll(curTasks);
            }

            //其他角色的任务改为退回
            roles.removeAll(curRoles);
            for (DynamicObject role : roles) {
                long roleId = role.getLong("id");
                List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(tasks);
            }

            //后续节点
            List<DynamicObject> nextNodes = keyProcValLastNodes.get(procId);
            // Later nodes of this instance: their roles and tasks return.
            if (CollectionUtils.isNotEmpty(nextNodes)) {
                for (DynamicObject lastNode : nextNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> lastNodeRoles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(lastNodeRoles)) {
                        continue;
                    }
                    //角色改为退回
                    WorkflowUtils.updateRoleStatus(lastNodeRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(lastNodeRoles);
                    for (DynamicObject role : lastNodeRoles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        // A later role without tasks is skipped.
                        if (CollectionUtils.isEmpty(tasks)) {
                            continue;
                        }
                        //任务改为退回
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
            // The instance is queued after all its nodes, roles and tasks.
            flowParamBo.getRuProcColl().add(ruProc);
        }

        //初始化返回集合
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);

        //查询未完成待办任务
        findPendingTasks(flowParamBo);
        //撤销未完成任务
        String updateResult = updateRollbackTasksStatus(flowParamBo);

        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }

        //发送审批消息
        sendMessageMerge(flowParamBo, "1");
        //发送待办消息
        sendPendingMessage(flowParamBo);
        //更新评价指标
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        //返回
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        // Per-node messages (type "1") follow the save; the code is 1 when the save succeeds.
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    public FlowValidateResultBo rollbackToSpecifiedRole(Map<String, Object> rollbackMap) {
        // Same steps as the deprecated node rollback, except that the parameters are used without
        // its emptiness checks.
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        Long nodeDefId = (Long) rollbackMap.get("nodeDefId");
        Long activityId = (Long) rollbackMap.get("activityId");
        List<Long> actevalobjIds = (List<Long>) rollbackMap.get("actevalobj");
        String workflowType = (String) rollbackMap.get("workflowType");
        String reason = (String) rollbackMap.get("reason");
        // The reason is used as given, not passed through getReason.
        flowParamBo.setReason(reason);
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByActEvalObjIds(activityId, actevalobjIds, workflowType);
        List<Long> ruProcIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        // 筛选指定节点定义的运行态节点
        List<DynamicObject> currentNodes =
            Arrays.stream(ruNodes).filter(node -> nodeDefId.equals(node.getDynamicObject("flownodedef").getLong("id")))
                .collect(Collectors.toList());
        // Runtime nodes of the given definition are the targets; the first one's index selects the
        // later nodes.
        if (CollectionUtils.isNotEmpty(currentNodes)) {
            // 处理节点数据
            List<DynamicObject> newNodes = new ArrayList<>(10);
            DynamicObject currentNode = currentNodes.get(0);
            int nodeIndex = currentNode.getInt("index");
            List<DynamicObject> lastNodes =
                Arrays.stream(ruNodes).filter(node -> node.getInt("index") > nodeIndex).collect(Collectors.toList());
            // 合并当前节点和后续节点
            newNodes.addAll(currentNodes);
            newNodes.addAll(lastNodes);
            // 按照单据ID分组
            Map<Long, List<DynamicObject>> keyProcValCurnodes =
                currentNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
            // 获取所有节点的角色数据
            List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
            DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeValRoles =
                Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
            // 获取所有角色的任务数据
            List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
            DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
            Map<Long, List<DynamicObject>> keyRoleValTasks =
                Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));

            // 更新单据状态
            WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().addAll(Arrays.asList(ruProcs));
            flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
            // 更新当前节点状态
            WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
            flowParamBo.getRuNodeColl().addAll(currentNodes);
            // 更新后续节点状态
            WorkflowUtils.updateNodeStatus(lastNodes, FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().addAll(lastNodes);
            // 生成单据操作记录
            for (DynamicObject ruProc : ruProcs) {
                DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", reason);
                flowParamBo.getOpRecordColl().add(opRecord);
                long procId = ruProc.getLong("id");
                List<DynamicObject> curNodes = keyProcValCurnodes.get(procId);
                for (DynamicObject curNode : curNodes) {
                    // Each target node of the instance is set as current in turn, so the last one
                    // wins.
                    ruProc.set("currentnode", curNode);
                    long curNodeId = curNode.getLong("id");
                    // 处理当前节点的角色和任务
                    List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
                    List<DynamicObject> curRoles = new ArrayList<>(10);
                    boolean isCrossNode = curNode.getBoolean("iscrossnode");
                    if (isCrossNode) {
                        // 按子流程分组
                        Map<String, List<DynamicObject>> keySetNoValRole =
                            roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                        // 处理当前角色任务的状态
                        for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                            List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                            dealMinSortRolesStatus(ruProc, flowParamBo, rolesGroupBySetNo, curRoles);
                        }
                    } else {
                        // 非跨节点流程
                        dealMinSortRolesStatus(ruProc, flowParamBo, roles, curRoles);
                    }
                    // The lowest-sort roles become the instance's current run roles.
                    WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
                    // 重新激活当前角色处理当前角色下的任务
                    for (DynamicObject curRole : curRoles) {
                        long curRoleId = curRole.getLong("id");
                        List<DynamicObject> curTasks = keyRoleValTasks.get(curRoleId);
                        WorkflowUtils.updateTaskStatus(curTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                        flowParamBo.getRuTaskColl().addAll(curTasks);
                    }
                    // 更新后续角色的状态
                    roles.removeAll(curRoles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
                // 更新后续节点的所有角色的任务的状态
                for (DynamicObject lastNode : lastNodes) {
                    long lastNodeId = lastNode.getLong("id");
                    List<DynamicObject> roles = keyNodeValRoles.get(lastNodeId);
                    if (CollectionUtils.isEmpty(roles)) {
                        continue;
                    }
                    WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuRoleColl().addAll(roles);
                    for (DynamicObject role : roles) {
                        long roleId = role.getLong("id");
                        List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                        WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                        flowParamBo.getRuTaskColl().addAll(tasks);
                    }
                }
            }
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // 设置发送待办的任务数据
        this.findPendingTasks(flowParamBo);
        // 设置驳回任务的数据
        String updateResult = this.updateRollbackTasksStatus(flowParamBo);
        // A failed save returns -1 and sends no messages.
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // 发送消息
        this.sendMessageMerge(flowParamBo, "0");
        // This path has no indicator edit update.
        this.sendPendingMessage(flowParamBo);
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    // 评估器驳回单据至上一节点
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // Parameters are grouped by rollbackType; only type "2" is handled here.
        Map<String, List<RollbackParamBo>> boByType =
            rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        // 评估器驳回任务至上一环节
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            // 获取任务id
            List<Long> taskIds = getTaskIds(evaluatorRollbackTasks);
            // Type "2" parameters without any task id stop the call with code -1.
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(
                    ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7",
                        "opmc-pbs-business"), "FlowRuSecondDomainService_7");
            }
            // 按单据id获取驳回原因
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            // Instance reasons are stored in taskAndReason, which
            // evaluatorRollbackToLastNodeOrRole reads by instance id.
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            // 评估器驳回任务至上一环节
            this.evaluatorRollbackToLastNodeOrRole(evaluatorRollbackTasks, evaluatorFlowParamBo);
            // The first reason in HashMap order becomes the common message reason.
            if (CollectionUtils.isNotEmpty(keyProcValReason.values())) {
                String reason = keyProcValReason.values().stream().findFirst()
                    .orElseGet(() -> WorkflowUtils.getReason(""));
                flowParamBo.setReason(reason);
            }
            this.integrateBos(flowParamBo, evaluatorFlowParamBo);
            // 设置驳回类型
            flowParamBo.setRollbackType("1");
            // Rollback type "1" makes the indicator update also cover the returned tasks in
            // keyProcValTask.
            flowParamBo.setKeyProcValTask(evaluatorFlowParamBo.getKeyProcValTask());
        }

        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // 设置发送待办的任务数据
        this.findPendingTasks(flowParamBo);
        // 设置驳回任务的数据
        String updateResult = this.updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // 发送消息
        this.sendMessageMerge(flowParamBo, "0");
        this.sendPendingMessage(flowParamBo);
        // 评估器发送待办，评估指标可编辑
        this.updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        // With no type "2" parameters nothing is collected, and the method still returns code 1.
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 获取任务id
     */
    private List<Long> getTaskIds(List<RollbackParamBo> evaluatorRollbackTasks) {
        // Task ids come from ruTaskId and from the mergeTaskIds lists.
        List<Long> taskIds =
            evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuTaskId() && 0 != bo.getRuTaskId())
                .map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        taskIds.addAll(evaluatorRollbackTasks.stream().filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds()))
            .flatMap(bo -> bo.getMergeTaskIds().stream()).collect(Collectors.toList()));
        return taskIds;
    }

    /**
     * 评估器驳回任务至上一环节
     */
    private void evaluatorRollbackToLastNodeOrRole(List<RollbackParamBo> evaluatorRollbackTasks,
        BatchFlowParamBo flowParamBo) {
        // 取运行态单据id
        List<Long> ruProcIds =
            evaluatorRollbackTasks.stream().filter(bo -> null != bo.getRuProcId() && 0 != bo.getRuProcId())
                .map(RollbackParamBo::getRuProcId).distinct().collect(Collectors.toList());
        // 取当前的运行态节点
        List<Long> currentNodeIds = evaluatorRollbackTasks.stream()
            .filter(bo -> null != bo.getRuNodeId() && 0 != bo.getRuNodeId()).map(RollbackParamBo::getRuNodeId)
            .distinct().collect(Collectors.toList());
        // 获取单据下的运行态节点数据
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(ruProcIds);
        // Instances loaded for the given ids become allRuProcs, which messages and indicator
        // updates read.
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        List<DynamicObject> ruNodes =
            Arrays.stream(FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyProcValNodes =
            ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // One current node per instance, since toMap throws on a second one.
        List<DynamicObject> currentNodes =
            ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        Map<Long, DynamicObject> keyProcValCurrentNode =
            currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        // 单据下回推节点
        List<DynamicObject> newNodes = new ArrayList<>(10);
        // 上一个节点
        List<DynamicObject> preNodes = new ArrayList<>(10);
        // 上一个节点至最后一个激活的节点
        List<DynamicObject> preNodeToLastActiveNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            if (!HRObjectUtils.isEmpty(currentNode)) {
                // 上个节点
                List<DynamicObject> preNodeList = nodes.stream()
                    .filter(node -> node.getInt("index") == currentNode.getInt("index") - 1)
                    .collect(Collectors.toList());
                // The node one index lower in each instance.
                preNodes.addAll(preNodeList);
                // Example: current index 3 takes nodes from 2 onward, so roles and tasks of later
                // nodes are known too.
                List<DynamicObject> preNodeToLastActiveNodeList = nodes.stream()
                    .filter(node -> node.getInt("index") >= currentNode.getInt("index") - 1)
                    .collect(Collectors.toList());
                preNodeToLastActiveNodes.addAll(preNodeToLastActiveNodeList);
            }
        }
        // 合并当前节点和上一个节点
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);

        List<Long> preNodeToLastActiveNodeIds =
            preNodeToLastActiveNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // 获取所有节点的角色数据
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // Roles of the previous through last nodes are loaded, but the map keeps only the
        // non-RETURNED roles of the current and previous nodes.
        DynamicObject[] allRuRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRuRolesByNodeIds(preNodeToLastActiveNodeIds);
        // 只取当前节点和上一节点中未驳回的角色
        Map<Long, List<DynamicObject>> keyNodeValRoles =
            Arrays.stream(allRuRoles).filter(role -> allRuNodeIds.contains(role.getLong("flowrunode.id")))
                .filter(
                    role -> !HRStringUtils.equals(FlowRuRoleStatusEnum.RETURNED.getCode(), role.getString("rolestatus")))
                .collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> ruTasks =
            Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds)).collect(Collectors.toList());
        // 用户回退需要的任务，移除已经驳回的任务
        List<DynamicObject> rollbackedTasks = ruTasks.stream()
            .filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus")))
            .collect(Collectors.toList());
        // Already RETURNED tasks are kept per instance for the indicator update and removed from
        // the working set.
        Map<Long, List<DynamicObject>> keyProcValTasks =
            rollbackedTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowruproc.id")));
        flowParamBo.setKeyProcValTask(keyProcValTasks);

        ruTasks.removeAll(rollbackedTasks);
        // 获取所有待执行任务
        Map<Long, List<DynamicObject>> keyNodeValTasks =
            ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        Map<Long, List<DynamicObject>> keyRoleValTasks =
            ruTasks.stream().collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // With no live tasks at all, no instance changes.
        if (CollectionUtils.isNotEmpty(ruTasks)) {
            flowParamBo.setKeyProcValNode(keyProcValNodes);
            flowParamBo.setKeyNodeValRole(keyNodeValRoles);
            flowParamBo.setKeyRoleValTask(keyRoleValTasks);
            flowParamBo.setKeyNodeValTask(keyNodeValTasks);
            for (DynamicObject ruProc : ruProcs) {
                long ruProcId = ruProc.getLong("id");
                DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
                String nodeStatus = currentNode.getString("nodestatus");
                // 操作记录
                DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
                // Each instance gets one rollback record with its own reason.
                opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
                opRecord.set("description", flowParamBo.getTaskAndReason().get(ruProcId));
                flowParamBo.getOpRecordColl().add(opRecord);
                // 当前节点未驳回时，设为单据的当前节点
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    // A RETURNED current node does not become the instance's current node here.
                    ruProc.set("currentnode", currentNode);
                }

                if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
                    WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                }
                // 按是否合并任务分组，合并任务和常规任务
                long currentNodeId = currentNode.getLong("id");
                // This node's parameters split into merged and normal tasks. Merged tasks take
                // precedence, and normal ones are then ignored for the node.
                List<RollbackParamBo> paramBos = evaluatorRollbackTasks.stream()
                    .filter(bo -> bo.getRuNodeId() == currentNodeId).collect(Collectors.toList());
                Map<Boolean, List<RollbackParamBo>> groupTasks =
                    paramBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getMergeTask));
                List<RollbackParamBo> mergeTasksBos = groupTasks.get(Boolean.TRUE);
                List<RollbackParamBo> normalTasksBos = groupTasks.get(Boolean.FALSE);

                //合并节点处理
                if (CollectionUtils.isNotEmpty(mergeTasksBos)) {
                    this.dealMergeTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, mergeTasksBos);
                } else if (CollectionUtils.isNotEmpty(normalTasksBos)) {
                    // 处理常规任务
                    this.dealNormalTaskPreNodeOrRole(flowParamBo, ruProc, currentNode, normalTasksBos);
                }
                // 设置当前执行人
                DynamicObject realCurrentNode = ruProc.getDynamicObject("currentnode");
                // The node chosen by the handlers, possibly the previous one, supplies the current
                // run roles: its PENDING or RUNNING roles from the map.
                if (!HRObjectUtils.isEmpty(realCurrentNode) && !HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(),
                    realCurrentNode.getString("nodestatus"))) {
                    List<DynamicObject> realCurrentNodeRoles = keyNodeValRoles.get(realCurrentNode.getLong("id"));
                    if (CollectionUtils.isNotEmpty(realCurrentNodeRoles)) {
                        List<DynamicObject> setCurrentRoleEntry = realCurrentNodeRoles.stream().filter(
                                role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(),
                                    role.getString("rolestatus")) || HRStringUtils.equals(
                                    FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus")))
                            .collect(Collectors.toList());
                        WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                    }
                }
                // Every instance is queued, whether or not a handler changed it.
                flowParamBo.getRuProcColl().add(ruProc);
            }
        }
    }

    /**
     * 处理普通任务回退到上一节点或上一角色
     * 1.对选中的普通任务回退
     * （1）存在上一排序角色则回退到选中任务上一排序角色
     * （2）否则回退到上一节点（选中指标所在普通任务所属角色回退）
     *
     * @param flowParamBo     流程实例参数
     * @param ruProc          流程实例
     * @param currentNode     当前处理节点
     * @param normalTasksBos  回退实体
     */
    private void dealNormalTaskPreNodeOrRole(BatchFlowParamBo flowParamBo, DynamicObject ruProc, DynamicObject currentNode, List<RollbackParamBo> normalTasksBos) {
        // 需要回退的普通任务id
        List<Long> normalTaskIds = normalTasksBos.stream().filter(bo -> null != bo.getRuTaskId() && 0L != bo.getRuTaskId()).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
        // 当前处理节点id
        long currentNodeId = currentNode.getLong("id");
        // 节点id-节点任务
        List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(currentNodeId);
        // 节点id-节点角色
        List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        // 根据普通任务获取角色
        List<Long> currentTaskRoleIds = currentNodeTasks.stream().filter(task -> normalTaskIds.contains(task.getLong("id"))).map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // keyNodeValTask must hold the current node; only live tasks are in it.
        List<DynamicObject> normalTasks = currentNodeTasks.stream().filter(task -> normalTaskIds.contains(task.getLong("id"))).collect(Collectors.toList());
        // 获取需要回退的指标
        Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(normalTasks);
        // 当前节点是否跨节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        if (isCrossNode) {
            // 跨节点按照角色组分组
            Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
                    .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
                    .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.groupingBy(role -> role.getString("setno")));
            for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                String setNo = entry.getKey();
                // Each group's comparison runs against all roles of that group on the node.
                List<DynamicObject> sameSetNoCurrentNodeRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno"))).collect(Collectors.toList());
                List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                for (DynamicObject currentRole : rolesGroupBySetNo) {
                    // Roles come in descending sort, so the highest selected role is handled
                    // first.
                    int turnSort = currentRole.getInt("turnoversort");
                    // 处理当前节点当前角色回退
                    dealCurrentNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds, sameSetNoCurrentNodeRoles, turnSort);
                }
            }
        } else {
            // 不跨节点可以直接回退到上一排序角色
            List<DynamicObject> currentTaskRoles = currentNodeRoles.stream()
                    .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
                    .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                    .collect(Collectors.toList());
            for (DynamicObject currentTaskRole : currentTaskRoles) {
                // Example: selected roles with sort 3 and 2 on a non-cross node: sort 3 returns
                // and sort 2 runs; for sort 2 its roles are already queued and keep running, and
                // sort 1 runs too.
                int turnSort = currentTaskRole.getInt("turnoversort");
                // 处理当前节点当前角色回退
                dealCurrentNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds, currentNodeRoles, turnSort);
            }
        }
    }

    /**
     * 处理当前节点当前角色回退
     *
     * @param flowParamBo                 流程实例参数载体
     * @param currentNode                 当前节点
     * @param ruProc                      流程实例
     * @param taskIndicatorIds            任务中的指标集合
     * @param sameSetNoCurrentNodeRoles   相同组号的角色
     * @param turnSort                    当前角色排序
     */
    private void dealCurrentNodeRoleRollback(BatchFlowParamBo flowParamBo, DynamicObject currentNode, DynamicObject ruProc, Set<Long> taskIndicatorIds, List<DynamicObject> sameSetNoCurrentNodeRoles, int turnSort) {
        String nodeStatus = currentNode.getString("nodestatus");
        // 将当前角色状态改为已退回
        List<DynamicObject> sameSortRoles = sameSetNoCurrentNodeRoles.stream().filter(role -> !flowParamBo.getRuRoleColl().contains(role)).filter(role -> role.getInt("turnoversort") == turnSort).collect(Collectors.toList());
        // Roles already queued in this call are skipped, so a role reopened by an earlier step is
        // not returned again.
        if (CollectionUtils.isNotEmpty(sameSortRoles)) {
            // 将状态更新为已退回并加入集合
            WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.getRuRoleColl().addAll(sameSortRoles);
            // 相同排序的角色对应任务状态更新为已退回
            for (DynamicObject sameSortRole : sameSortRoles) {
                // Only tasks that are not yet RETURNED change.
                List<DynamicObject> sameSortRoleTasks = flowParamBo.getKeyRoleValTask().get(sameSortRole.getLong("id"));
                if (CollectionUtils.isNotEmpty(sameSortRoleTasks)) {
                    // 只对尚未退回的任务改为已退回
                    List<DynamicObject> processingTasks = sameSortRoleTasks.stream().filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
                    WorkflowUtils.updateTaskStatus(processingTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(processingTasks);
                }
            }
        }
        // 找到排序小于当前排序且最大的角色
        DynamicObject lessThanCurrentRoleSortAndGetMax = sameSetNoCurrentNodeRoles.stream()
                .filter(role -> role.getInt("turnoversort") < turnSort)
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        // No lower sort means the previous node takes over.
        if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
            // 如果不存在则回退到上一节点
            dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
        } else {
            // 排序最大的角色可能有多个需要回退
            List<DynamicObject> needRollbackRoles = sameSetNoCurrentNodeRoles.stream().filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(needRollbackRoles)) {
                // 如果不存在则回退到上一节点
                dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
            } else {
                // RETURNED and PENDING node statuses are kept; otherwise the node runs. The node
                // is queued either way.
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus) && !HRStringUtils.equals(FlowRuNodeStatusEnum.PENDING.getCode(), nodeStatus)) {
                    // 如果节点状态既不是已退回也不是PENDING 则改为处理中
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // 节点状态加入集合
                flowParamBo.getRuNodeColl().add(currentNode);
                // 需要回退的角色状态改为处理中
                WorkflowUtils.updateRoleStatus(needRollbackRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(needRollbackRoles);
                // 对应任务状态改为待处理
                dealRollbackTaskStatus(flowParamBo, needRollbackRoles);
            }
        }
    }

    /**
     * 处理回退到上一节点对应角色
     * 针对需要对象的指标所属角色进行回退
     * 1.当前节点上一节点状态改为处理中（除退回）
     * 2.节点角色下最大角色排序对应角色状态改为处理中（上一节点可能存在多个最大排序角色）
     * 3.上一节点由于无法定位到具体操作角色因此需要变更排序至最大角色排序对应角色状态改为处理中
     *
     * @param flowParamBo       流程实例参数
     * @param currentNode       当前节点
     * @param ruProc            流程实例
     * @param taskIndicatorIds  需要回退的指标id集合
     */
    private void dealPreNodeRoleRollback(BatchFlowParamBo flowParamBo, DynamicObject currentNode, DynamicObject ruProc, Set<Long> taskIndicatorIds) {
        String nodeStatus = currentNode.getString("nodestatus");
        int currentNodeIndex = currentNode.getInt("index");
        // 当前节点是否跨节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // The current node returns, and its roles are left to the caller.
        if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
            // 如果当前节点节点状态不是已退回 改为已退回
            WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
        }
        // 改造后的节点对象加入集合
        flowParamBo.getRuNodeColl().add(currentNode);
        // 找到当前节点上一节点 将状态改回处理中
        List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
                .filter(node -> node.getInt("index") == currentNodeIndex - 1).collect(Collectors.toList());
        // keyProcValNode must hold the instance; at index 1 no previous node exists and only the
        // current node returns.
        if (CollectionUtils.isNotEmpty(currentPreNodes)) {
            actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
        }
    }

    private void actualDealPreNodeLogic(BatchFlowParamBo flowParamBo, DynamicObject ruProc, Set<Long> taskIndicatorIds,
            boolean isCrossNode, List<DynamicObject> currentPreNodes) {
        for (DynamicObject currentPreNode : currentPreNodes) {
            long preNodeId = currentPreNode.getLong("id");
            // A previous node without live roles in the map is skipped entirely, including the
            // switch of the current node.
            List<DynamicObject> preNodeRoles = flowParamBo.getKeyNodeValRole().get(preNodeId);
            if (CollectionUtils.isNotEmpty(preNodeRoles)) {
                // 上一节点状态不是已退回才改为处理中
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), currentPreNode.getString("nodestatus"))) {
                    WorkflowUtils.updateStatus(currentPreNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // 存入节点集合
                flowParamBo.getRuNodeColl().add(currentPreNode);
                // 修改流程实例的当前节点（确保当退回到上一节点时当前节点为预期节点）
                ruProc.set("currentnode", currentPreNode);
                // Cross-to-cross handover filters the candidates by indicators; other cases reopen
                // the highest sort directly.
                boolean isCrossPreNode = currentPreNode.getBoolean("iscrossnode");
                if (isCrossNode && isCrossPreNode) {
                    // 如果跨节点则按照角色组分组后找出每组最大排序的角色
                    Map<String, List<DynamicObject>> keySetNoValRole = preNodeRoles.stream()
                            .collect(Collectors.groupingBy(role -> role.getString("setno")));
                    List<DynamicObject> allLastRole = new ArrayList<>(10);
                    List<Long> needRollbackRoleIds = new ArrayList<>(10);
                    for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
                        List<DynamicObject> rolesGroupBySetNo = entry.getValue();
                        DynamicObject maxSortRole = rolesGroupBySetNo.stream()
                                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                        if (!HRObjectUtils.isEmpty(maxSortRole)) {
                            List<DynamicObject> needRollbackRole = rolesGroupBySetNo.stream().filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort")).collect(Collectors.toList());
                            allLastRole.addAll(needRollbackRole);
                        }
                    }
                    List<Long> allLastRoleIds = allLastRole.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
                    List<DynamicObject> allLastRoleTasks = new ArrayList<>(10);
                    // Every top role must have an entry in keyRoleValTask here, because its list
                    // is added directly.
                    allLastRoleIds.forEach(preRoleId -> allLastRoleTasks.addAll((Collection<DynamicObject>) flowParamBo.getKeyRoleValTask().get(preRoleId)));
                    for (DynamicObject task : allLastRoleTasks) {
                        DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                        Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                        for (Long indicId : indicIds) {
                            if (taskIndicatorIds.contains(indicId)) {
                                needRollbackRoleIds.add(task.getDynamicObject("flowrurole").getLong("id"));
                                // 有一个指标满足即可中断循环
                                break;
                            }
                        }
                    }
                    // 含需回退指标的角色中排序最大的角色
                    DynamicObject needRollbackMaxRole = allLastRole.stream().filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                    // Among matching roles only the highest sort reopens. Example: matches in
                    // group A with sort 4 and group B with sort 3: only sort-4 roles reopen.
                    if (!HRObjectUtils.isEmpty(needRollbackMaxRole)) {
                        // 排序最大的角色可能有多个需要回退
                        List<DynamicObject> needRollbackRoles = allLastRole.stream()
                                .filter(role -> needRollbackRoleIds.contains(role.getLong("id")))
                                .filter(role -> role.getInt("turnoversort") == needRollbackMaxRole.getInt("turnoversort")).collect(Collectors.toList());
                        dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
                    }
                } else if (isCrossPreNode) {
                    // 当前节点不跨节点时不需要按指标找出任务 直接回退最大角色
                    DynamicObject needRollbackMaxRole = preNodeRoles.stream()
                            .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
                    // 需要判空
                    if (!HRObjectUtils.isEmpty(needRollbackMaxRole)) {
                        List<DynamicObject> needRollbackRoles = preNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") == needRollbackMaxRole.getInt("turnoversort")).collect(Collectors.toList());
                        // Reopens the highest-sort roles of the previous node, ignoring groups.
                        dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
                    }
                } else {
                    // 上一节点不跨节点 直接回退其最大排序角色
                    dealPreMaxSortRoleStatus(flowParamBo, preNodeRoles);
                }
            }
        }
    }

    private void dealPreMaxSortRoleStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> preNodeRoles) {
        // Picks the highest sort again from what it is given; for a list already filtered to one
        // sort this keeps the same roles.
        DynamicObject maxSortRole = preNodeRoles.stream()
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        // 需要判空
        if (!HRObjectUtils.isEmpty(maxSortRole)) {
            List<DynamicObject> needRollbackRoles = preNodeRoles.stream()
                    .filter(role -> role.getInt("turnoversort") == maxSortRole.getInt("turnoversort")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(needRollbackRoles)) {
                WorkflowUtils.updateRoleStatus(needRollbackRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().addAll(needRollbackRoles);
                // 对应任务状态改为待处理
                dealRollbackTaskStatus(flowParamBo, needRollbackRoles);
            }
        }
    }

    /**
     * 对应任务状态改为待处理
     *
     * @param flowParamBo        流程实例参数
     * @param needRollbackRoles  需要回退的角色
     */
    private void dealRollbackTaskStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> needRollbackRoles) {
        // 对应任务状态改为待处理
        for (DynamicObject preRole : needRollbackRoles) {
            List<DynamicObject> preRoleTasks = flowParamBo.getKeyRoleValTask().get(preRole.getLong("id"));
            if (CollectionUtils.isNotEmpty(preRoleTasks)) {
                // Tasks already WAITING or PROCESSING are left; all others in the map become
                // WAITING.
                List<DynamicObject> processedTasks = preRoleTasks.stream().filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), task.getString("taskstatus")) &&
                        !HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
                WorkflowUtils.updateTaskStatus(processedTasks, FlowRuTaskStatusEnum.WAITING.getCode());
                flowParamBo.getRuTaskColl().addAll(processedTasks);
            }
        }
    }

    /**
     * 处理合并任务回退到上一节点或上一角色
     *
     * @param flowParamBo    流程实例参数
     * @param ruProc         流程实例
     * @param currentNode    当前处理节点
     * @param mergeTasksBos  回退实体
     */
    private void dealMergeTaskPreNodeOrRole(BatchFlowParamBo flowParamBo, DynamicObject ruProc, DynamicObject currentNode, List<RollbackParamBo> mergeTasksBos) {
        // 需要回退的合并任务
        List<Long> mergeTaskIds = mergeTasksBos.stream().filter(bo -> CollectionUtils.isNotEmpty(bo.getMergeTaskIds())).flatMap(bo -> bo.getMergeTaskIds().stream()).collect(Collectors.toList());
        // 当前节点id
        long currentNodeId = currentNode.getLong("id");
        // 当前处理节点索引
        int currentNodeIndex = currentNode.getInt("index");
        // 当前节点状态
        String nodeStatus = currentNode.getString("nodestatus");
        // 节点id-节点任务
        List<DynamicObject> currentNodeTasks = flowParamBo.getKeyNodeValTask().get(currentNodeId);
        // 节点id-节点角色
        List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(currentNodeId);
        List<DynamicObject> mergeTasks = currentNodeTasks.stream().filter(task -> mergeTaskIds.contains(task.getLong("id"))).collect(Collectors.toList());
        // 获取需要回退的指标
        Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(mergeTasks);
        // 当前节点是否跨节点
        boolean isCrossNode = currentNode.getBoolean("iscrossnode");
        // 合并任务对应的角色id
        List<Long> mergeTaskRoleIds = currentNodeTasks.stream().filter(task -> mergeTaskIds.contains(task.getLong("id"))).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
        // Roles of the merged tasks on the current node.
        List<DynamicObject> mergeTaskRoles = currentNodeRoles.stream().filter(role -> mergeTaskRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
        // Group numbers of those roles; the steps below act within these groups.
        List<String> mergeTaskRoleSetNos = mergeTaskRoles.stream()
                .map(role -> role.getString("setno")).collect(Collectors.toList());
        // The highest sort among merged-task roles decides. All roles of that sort in those groups
        // return with their tasks.
        DynamicObject maxRole = mergeTaskRoles.stream()
                .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
        if (!HRObjectUtils.isEmpty(maxRole)) {
            int maxTurnoverSort = maxRole.getInt("turnoversort");
            // 当前节点中与任务角色同组号且排序为最大的角色
            List<DynamicObject> sameMaxSortRoles = currentNodeRoles.stream()
                    .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                    .filter(role -> role.getInt("turnoversort") == maxTurnoverSort).collect(Collectors.toList());
            // 将状态更新为已退回并加入集合
            WorkflowUtils.updateRoleStatus(sameMaxSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
            flowParamBo.getRuRoleColl().addAll(sameMaxSortRoles);
            // 相同排序的角色对应任务状态更新为已退回
            for (DynamicObject sameMaxSortRole : sameMaxSortRoles) {
                // Every listed task of these roles returns, whatever its status.
                List<DynamicObject> sameMaxSortRoleTasks = flowParamBo.getKeyRoleValTask().get(sameMaxSortRole.getLong("id"));
                WorkflowUtils.updateTaskStatus(sameMaxSortRoleTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(sameMaxSortRoleTasks);
            }
            // 小于当前角色最大排序的角色 如果找到说明退回到了当前节点前一角色
            DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream()
                    .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                    .filter(role -> role.getInt("turnoversort") < maxTurnoverSort)
                    .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
            // Example: merged roles up to sort 3 in groups with sorts 1 to 3: sort 3 returns and
            // sort 2 runs with its tasks reopened.
            if (!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    // 如果节点状态不是已退回 改为处理中
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
                }
                // 存入集合
                flowParamBo.getRuNodeColl().add(currentNode);
                // 上一角色排序
                int lessThanMaxSort = lessThanCurrentRoleSortAndGetMax.getInt("turnoversort");
                // 同组号中排序等于上一角色排序的角色
                List<DynamicObject> preRoles = currentNodeRoles.stream()
                        .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
                        .filter(role -> role.getInt("turnoversort") == lessThanMaxSort).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(preRoles)) {
                    WorkflowUtils.updateRoleStatus(preRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(preRoles);
                    dealRollbackTaskStatus(flowParamBo, preRoles);
                }
            } else {
                // No lower sort: the node returns and the previous node takes over.
                if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                    WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                }
                // 存入集合
                flowParamBo.getRuNodeColl().add(currentNode);
                // 找到前一节点
                List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
                        .filter(node -> node.getInt("index") == currentNodeIndex - 1).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(currentPreNodes)) {
                    actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
                }
            }
        }
    }

    /**
     * 回退至指定任务
     *
     * @param rollbackParamBos
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> rollbackParamBos) {
        BatchFlowParamBo flowParamBo = new BatchFlowParamBo();
        // Parameters are grouped by rollbackType: "1" and "3" use the indicator and interview
        // path, "2" the evaluator path; each group fills its own parameter object.
        Map<String, List<RollbackParamBo>> boByType = rollbackParamBos.stream().collect(Collectors.groupingBy(RollbackParamBo::getRollbackType));
        List<RollbackParamBo> indicatorRollbackTasks = boByType.get("1");
        if (CollectionUtils.isNotEmpty(indicatorRollbackTasks)) {
            BatchFlowParamBo indicatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = indicatorRollbackTasks.stream().filter(bo -> (null != bo.getRuTaskId() && 0L != bo.getRuTaskId())).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            // A group with no task ids stops the whole call with code -1, before anything is
            // saved.
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]), "FlowRuSecondDomainService_7");
            }
            // Reasons by instance feed the operation records during the rollback; the map is then
            // swapped for reasons by task, used by the per-task messages.
            Map<Long, String> keyProcValReason = getReasonMap(indicatorRollbackTasks, "procId");
            indicatorFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, indicatorFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(indicatorRollbackTasks, "taskId");
            indicatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, indicatorFlowParamBo);
        }
        List<RollbackParamBo> interviewRollbackTasks = boByType.get("3");
        if (CollectionUtils.isNotEmpty(interviewRollbackTasks)) {
            BatchFlowParamBo interviewFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = interviewRollbackTasks.stream().filter(bo -> (null != bo.getRuTaskId() && 0L != bo.getRuTaskId())).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]), "FlowRuSecondDomainService_7");
            }
            Map<Long, String> keyProcValReason = getReasonMap(interviewRollbackTasks, "procId");
            interviewFlowParamBo.setTaskAndReason(keyProcValReason);
            interviewOrIndicatorRollbackToSpecifiedTask(taskIds, interviewFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(interviewRollbackTasks, "taskId");
            interviewFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, interviewFlowParamBo);
        }
        List<RollbackParamBo> evaluatorRollbackTasks = boByType.get("2");
        if (CollectionUtils.isNotEmpty(evaluatorRollbackTasks)) {
            BatchFlowParamBo evaluatorFlowParamBo = new BatchFlowParamBo();
            List<Long> taskIds = evaluatorRollbackTasks.stream().filter(bo -> (null != bo.getRuTaskId() && 0L != bo.getRuTaskId())).map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taskIds)) {
                return getFlowValidateResultBo(ResManager.loadKDString("当前无可回退的任务，请重新确认。", "FlowRuSecondDomainService_7", "opmc-pbs-business", new Object[0]), "FlowRuSecondDomainService_7");
            }
            // Task id to selected indicator ids, with a missing list replaced by an empty one.
            // toMap throws on a repeated task id.
            Map<Long, List<Long>> taskMap = evaluatorRollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuTaskId, bo -> {
                List<Long> indicatorIds = bo.getIndicatorIds();
                if (CollectionUtils.isEmpty(indicatorIds)){
                    indicatorIds = new ArrayList<>(10);
                }
                return indicatorIds;
            }));
            Map<Long, String> keyProcValReason = getReasonMap(evaluatorRollbackTasks, "procId");
            evaluatorFlowParamBo.setTaskAndReason(keyProcValReason);
            evaluatorRollbackToSpecifiedTask(taskMap, evaluatorFlowParamBo);
            Map<Long, String> taskAndReason = getReasonMap(evaluatorRollbackTasks, "taskId");
            evaluatorFlowParamBo.setTaskAndReason(taskAndReason);
            integrateBos(flowParamBo, evaluatorFlowParamBo);
        }
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        Map<Long, String> resultMap = new HashMap<>(16);
        // Same tail as the other rollbacks, with per-task messages (type "2").
        findPendingTasks(flowParamBo);
        String updateResult = updateRollbackTasksStatus(flowParamBo);
        if (HRStringUtils.isNotEmpty(updateResult)) {
            Map<Long, String> errortMap = new HashMap<>(16);
            resultBo.setCode("-1");
            errortMap.put(1L, updateResult);
            resultBo.setValidateMap(errortMap);
            resultBo.setMessage(updateResult);
            return resultBo;
        }
        // 发送新的待办消息
        sendMessageMerge(flowParamBo, "2");
        // 处理系统待办
        sendPendingMessage(flowParamBo);
        updateEvaluatorFlowIndicatorEditStatus(flowParamBo);
        resultBo.setCode(resultMap.size() > 0 ? "-1" : "1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    private Map<Long, String> getReasonMap(List<RollbackParamBo> rollbackTasks, String type) {
        Map<Long, String> reasonMap = new HashMap<>(16);
        // "taskId" and "procId" pick the key; anything else keys by node id. Duplicates keep the
        // last reason. Example: two parameters for instance 7 with reasons a and b give {7: b}.
        if (HRStringUtils.equals("taskId", type)) {
            reasonMap = rollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuTaskId, bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else if (HRStringUtils.equals("procId", type)) {
            reasonMap = rollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuProcId, bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        } else {
            reasonMap = rollbackTasks.stream().collect(Collectors.toMap(RollbackParamBo::getRuNodeId, bo -> WorkflowUtils.getReason(bo.getReason()), (oldValue, newValue) -> newValue));
        }
        return reasonMap;
    }

    private FlowValidateResultBo getFlowValidateResultBo(String description, String resourceID) {
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setCode("-1");
        // No validate map is set on this result, only code and message.
        String message = ResManager.loadKDString(description, resourceID, "opmc-pbs-business", new Object[0]);
        resultBo.setMessage(message);
        return resultBo;
    }

    /**
     * 工作流回退至指定任务
     *
     * @param taskIds
     */
    private void interviewOrIndicatorRollbackToSpecifiedTask(List<Long> taskIds, BatchFlowParamBo flowParamBo) {
        // 根据当前任务ID获取任务实体
        DynamicObject[] queryRuTasksByIds = FLOW_RU_TASK_ENTITY_SERVICE.queryRuTasksByIds(taskIds);
        List<DynamicObject> ruTasks = Arrays.stream(queryRuTasksByIds).collect(Collectors.toList());
        // 获取当前任务关联的流程实例
        List<Long> ruProcIds = ruTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        // 获取当前任务关联的当前节点
        List<Long> currentNodeIds = ruTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        //查询当前任务的人员角色
        List<Long> currentRoleIds = ruTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // 获取流程实例
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByIds(ruProcIds);
        // The loaded instances become allRuProcs for messages and indicator updates.
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        // 获取流程节点
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByProcIds(ruProcIds);
        // 筛选出当前节点的DO
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // One selected node per instance; selected tasks on two nodes of one instance make toMap
        // throw.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // 后续节点
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> lastNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            // An instance without a selected node adds no later nodes.
            if (HRObjectUtils.isEmpty(currentNode)) {
                continue;
            }
            List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
            lastNodes.addAll(nextNodes);
        }
        //更新节点的状态为运行中
        WorkflowUtils.updateNodeStatus(currentNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
        flowParamBo.getRuNodeColl().addAll(currentNodes);
        // 更新后续的节点的状态为被退回
        for (DynamicObject followNode : lastNodes) {
            // Later nodes that are already RETURNED are left and not queued again.
            if (HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))) {
                continue;
            }
            // 已退回
            WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
            flowParamBo.getRuNodeColl().add(followNode);
        }
        //更新任务的状态为待处理
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        // Selected tasks go to WAITING regardless of their previous status.
        flowParamBo.getRuTaskColl().addAll(ruTasks);
        newNodes.addAll(currentNodes);
        newNodes.addAll(lastNodes);
        List<Long> ruNodeIds = newNodes.stream().map(node -> node.getLong("id")).collect(Collectors.toList());
        // 获取流程角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRuRoleByNodeIds(ruNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(ruRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // Roles of the selected tasks, grouped by node.
        Map<Long, List<DynamicObject>> keyNodeValCurrentRoles = Arrays.stream(ruRoles).filter(role -> currentRoleIds.contains(role.getLong("id"))).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // 获取流程任务
        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        DynamicObject[] allRuTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(allRuTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        for (DynamicObject ruProc : ruProcs) {
            long ruProcId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            //新增操作记录
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            //操作类型为：流程回退
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", flowParamBo.getTaskAndReason().get(ruProcId));
            flowParamBo.getOpRecordColl().add(opRecord);
            // keyProcValCurrentNode must hold every loaded instance, since its node is read
            // directly here.
            ruProc.set("currentnode", currentNode);
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> roles = keyNodeValRoles.get(curNodeId);
            List<DynamicObject> currentRoles = keyNodeValCurrentRoles.get(curNodeId);
            // An instance without selected roles keeps its status, but its record and current node
            // are still set.
            if (CollectionUtils.isEmpty(currentRoles)) {
                continue;
            }
            //更新当前角色的状态为运行中
            WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
            flowParamBo.getRuRoleColl().addAll(currentRoles);
            //更新当前流程实例的当前执行角色
            WorkflowUtils.setCurrentRunRole(ruProc, currentRoles);
            for (DynamicObject currentRole : currentRoles) {
                // Roles with a higher sort on the node return with their tasks. Example: selected
                // sort 2 among sorts 1, 2 and 3: the sort-3 role returns and sort 1 is untouched.
                List<DynamicObject> sortRoles = roles.stream().filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort")).collect(Collectors.toList());
                dealRoleAndTaskStatus(flowParamBo, currentRole, keyRoleValTasks, sortRoles);
            }
            // 流程状态：运行中
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
        }
        // All roles and tasks of later nodes return.
        if (CollectionUtils.isNotEmpty(lastNodes)) {
            for (DynamicObject lastNode : lastNodes) {
                long lastNodeId = lastNode.getLong("id");
                List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                if (CollectionUtils.isEmpty(lastRoles)) {
                    continue;
                }
                //更新后续节点角色的状态为已退回
                WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                flowParamBo.getRuRoleColl().addAll(lastRoles);
                for (DynamicObject role : lastRoles) {
                    long roleId = role.getLong("id");
                    List<DynamicObject> tasks = keyRoleValTasks.get(roleId);
                    if (CollectionUtils.isEmpty(tasks)) {
                        continue;
                    }
                    WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                    flowParamBo.getRuTaskColl().addAll(tasks);
                }
            }
        }
    }

    /**
     * 指定指标任务回退
     */
    private void evaluatorRollbackToSpecifiedTask(Map<Long, List<Long>> taskMap, BatchFlowParamBo flowParamBo) {
        Set<Long> taskIdset = taskMap.keySet();
        List<DynamicObject> targetTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByIds(new ArrayList<>(taskIdset)))
                .collect(Collectors.toList());
        // 取 运行期任务Id ,其所属的 运行期流程实例Id,所在运行期节点Id
        Map<Long, List<DynamicObject>> keyNodeValTasks = targetTasks.stream()
                .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
        // The task-to-indicators map is kept for the indicator update, which narrows each
        // instance's tasks to these ids.
        flowParamBo.setTaskAndIndicatorMap(taskMap);
        // 所有的运行期流程Id (可能多个)
        List<Long> ruProcIds = targetTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        // 所有的运行期节点Id
        List<Long> currentNodeIds = targetTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        // 所有的运行期角色Id
        List<Long> currentRoleIds = targetTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
        // 运行期流程实例集合
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(ruProcIds);
        flowParamBo.setAllRuProcs(Arrays.asList(ruProcs));
        // 运行期节点
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByProcIds(ruProcIds);
        Map<Long, List<DynamicObject>> keyProcValNodes = Arrays.stream(ruNodes).collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        // 找当前节点
        List<DynamicObject> currentNodes = Arrays.stream(ruNodes).filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        // One current node per instance, since toMap throws on a second one.
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY));
        // 当前节点的本组后置节点
        List<DynamicObject> newNodes = new ArrayList<>(10);
        List<DynamicObject> followNodes = new ArrayList<>(10);
        for (Long ruProcId : ruProcIds) {
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            if (!HRObjectUtils.isEmpty(currentNode)) {
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index")).collect(Collectors.toList());
                followNodes.addAll(nextNodes);
            }
        }
        newNodes.addAll(currentNodes);
        newNodes.addAll(followNodes);
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // 运行期角色
        DynamicObject[] allRuRoles = FLOW_RU_ROLE_ENTITY_SERVICE.loadRuRoleByNodeIds(allRuNodeIds);
        Map<Long, List<DynamicObject>> keyNodeValRoles = Arrays.stream(allRuRoles).collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        // 任务
        List<Long> ruRoleIds = Arrays.stream(allRuRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // RETURNED current nodes keep their status; all current nodes are queued.
        for (DynamicObject currentNode : currentNodes) {
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), currentNode.getString("nodestatus"))) {
                WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            }
        }
        flowParamBo.getRuNodeColl().addAll(currentNodes);

        for (DynamicObject followNode : followNodes) {
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), followNode.getString("nodestatus"))) {
                WorkflowUtils.updateStatus(followNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
                flowParamBo.getRuNodeColl().add(followNode);
            }
        }
        WorkflowUtils.updateTaskStatus(targetTasks, FlowRuTaskStatusEnum.WAITING.getCode());
        flowParamBo.getRuTaskColl().addAll(targetTasks);

        for (DynamicObject ruProc : ruProcs) {
            long procId = ruProc.getLong("id");
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProc.getLong("id"));
            // Falls back to the reason stored under a null key when the instance has none.
            String reason = HRStringUtils.isEmpty(flowParamBo.getTaskAndReason().get(procId)) ? flowParamBo.getTaskAndReason().get(null) : flowParamBo.getTaskAndReason().get(procId);
            DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
            opRecord.set("optype", FLowOpEnum.ROLLBACK.getValue());
            opRecord.set("description", reason);
            flowParamBo.getOpRecordColl().add(opRecord);
            // 流程实例 在当前节点及后续节点角色更新
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            // 当前节点的角色
            long curNodeId = currentNode.getLong("id");
            List<DynamicObject> currentNodeRoles = keyNodeValRoles.get(curNodeId);
            // An instance whose node has no roles keeps its record but no other change.
            if (CollectionUtils.isEmpty(currentNodeRoles)) {
                continue;
            }
            if (isCrossNode) {
                // 当前节点为跨组节点
                // 选中的角色
                // 按流转顺序 降序，回退至当前角色的 小序号人员
                Map<String, List<DynamicObject>> ketSetNoValRoles = currentNodeRoles.stream()
                        .filter(role -> currentRoleIds.contains(role.getLong("id")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .collect(Collectors.groupingBy(role -> role.getString("setno")));
                for (Map.Entry<String, List<DynamicObject>> entry : ketSetNoValRoles.entrySet()) {
                    // 角色组
                    String setNo = entry.getKey();
                    List<DynamicObject> currentRoleList = entry.getValue();
                    // 处理了本组的 后续角色，及任务
                    WorkflowUtils.updateRoleStatus(currentRoleList, FlowRuRoleStatusEnum.RUNNING.getCode());
                    // Selected roles run; in their group every higher-sort role returns with all
                    // its tasks.
                    flowParamBo.getRuRoleColl().addAll(currentRoleList);
                    for (DynamicObject currentRole : currentRoleList) {
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno")))
                                .filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort")).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            for (DynamicObject lastRole : currentLastRoles) {
                                long lastRoleId = lastRole.getLong("id");
                                WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuRoleColl().add(lastRole);
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }
                }
                // 其它组的 后续节点的 指标角色 也可能回退 需要判断
                List<DynamicObject> nodes = keyProcValNodes.get(procId);
                // Later nodes: cross ones return only roles with a task holding a selected
                // indicator, non-cross ones return all roles with tasks. Example: indicators {8}:
                // a later cross role with a task [8, 9] returns, one with [3] stays.
                if (CollectionUtils.isNotEmpty(nodes)) {
                    // 获取后续节点
                    // 当前节点之后的交叉节点，若任务中包含需要回退的指标，则其角色及任务回退
                    // 当前节点之后的非交叉节点，其所在的任务一定需要处理
                    Map<Boolean, List<DynamicObject>> keyCrossValNodes = nodes.stream().filter(node -> node.getInt("index") > currentNode.getInt("index"))
                            .collect(Collectors.groupingBy(node -> node.getBoolean("iscrossnode")));
                    // 回退的任务指标
                    List<DynamicObject> needGetIndicatorTasks = keyNodeValTasks.get(curNodeId);
                    Set<Long> taskIndicatorIds = new HashSet<>(16);
                    // keyNodeValTasks holds the selected tasks, and taskMap holds a list for each
                    // of them, possibly empty.
                    for (DynamicObject needGetIndicatorTask : needGetIndicatorTasks) {
                        List<Long> indicatorIds = taskMap.get(needGetIndicatorTask.getLong("id"));
                        taskIndicatorIds.addAll(indicatorIds);
                    }
                    // 如果为空取任务对应指标
                    if (CollectionUtils.isEmpty(taskIndicatorIds)) {
                        // Without selected indicators, the selected tasks' own indicators are
                        // used.
                        taskIndicatorIds = getRollbackTaskIndicatorIds(needGetIndicatorTasks, curNodeId);
                    }
                    for (Map.Entry<Boolean, List<DynamicObject>> entry : keyCrossValNodes.entrySet()) {
                        Boolean isfollowCrossNode = entry.getKey();
                        List<DynamicObject> lastNodes = entry.getValue();
                        if (CollectionUtils.isNotEmpty(lastNodes)) {
                            for (DynamicObject lastNode : lastNodes) {
                                long lastNodeId = lastNode.getLong("id");
                                List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNodeId);
                                if (CollectionUtils.isNotEmpty(lastRoles)) {
                                    for (DynamicObject lastRole : lastRoles) {
                                        // 是否需要回退此角色
                                        boolean needUpdateStatus = false;
                                        long lastRoleId = lastRole.getLong("id");
                                        List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRoleId);
                                        // Roles without tasks are left on both paths.
                                        if (CollectionUtils.isNotEmpty(lastTasks)) {
                                            if (Boolean.TRUE.equals(isfollowCrossNode)) {
                                                // 本后续任务包含有需回退的指标
                                                // 如果一个任务中指标存在交叉的情况，那么 一个指标回退，对应的任务都需要回退，不考虑部分完成的情况
                                                for (DynamicObject task : lastTasks) {
                                                    DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
                                                    Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
                                                    for (Long indicId : indicIds) {
                                                        if (taskIndicatorIds.contains(indicId)) {
                                                            needUpdateStatus = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 需要，则回退角色及任务
                                                if (needUpdateStatus) {
                                                    WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                                    flowParamBo.getRuRoleColl().add(lastRole);
                                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                                }
                                            } else {
                                                WorkflowUtils.updateStatus(lastRole, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuRoleColl().add(lastRole);
                                                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                                flowParamBo.getRuTaskColl().addAll(lastTasks);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // 非交叉节点
                // 处理当前节点
                List<DynamicObject> currentRoles = currentNodeRoles.stream().filter(role -> currentRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(currentRoles)) {
                    WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
                    flowParamBo.getRuRoleColl().addAll(currentRoles);
                    // 处理后续角色
                    for (DynamicObject currentRole : currentRoles) {
                        // On a non-cross node group numbers are ignored.
                        List<DynamicObject> currentLastRoles = currentNodeRoles.stream()
                                .filter(role -> role.getInt("turnoversort") > currentRole.getInt("turnoversort"))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(currentLastRoles)) {
                            WorkflowUtils.updateRoleStatus(currentLastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(currentLastRoles);
                            for (DynamicObject lastRole : currentLastRoles) {
                                // 各角色对应的任务
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                flowParamBo.getRuTaskColl().addAll(lastTasks);
                            }
                        }
                    }
                }
                // 处理后续节点角色
                List<DynamicObject> lastNodes = keyProcValNodes.get(procId).stream()
                        .filter(node -> node.getInt("index") > currentNode.getInt("index"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(lastNodes)) {
                    for (DynamicObject lastNode : lastNodes) {
                        List<DynamicObject> lastRoles = keyNodeValRoles.get(lastNode.getLong("id"));
                        if (CollectionUtils.isNotEmpty(lastRoles)) {
                            WorkflowUtils.updateRoleStatus(lastRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
                            flowParamBo.getRuRoleColl().addAll(lastRoles);
                            for (DynamicObject lastRole : lastRoles) {
                                List<DynamicObject> lastTasks = keyRoleValTasks.get(lastRole.getLong("id"));
                                if (CollectionUtils.isNotEmpty(lastTasks)) {
                                    WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                                    flowParamBo.getRuTaskColl().addAll(lastTasks);
                                }
                            }
                        }
                    }
                }
            }
            // A non-RETURNED current node becomes the instance's current node, and its PENDING or
            // RUNNING roles the run roles.
            String nodeStatus = currentNode.getString("nodestatus");
            if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
                ruProc.set("currentnode", currentNode);
                if (CollectionUtils.isNotEmpty(currentNodeRoles)) {
                    // 待处理，处理中
                    List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream()
                            .filter(role -> HRStringUtils.equals(FlowRuRoleStatusEnum.PENDING.getCode(), role.getString("rolestatus")) || HRStringUtils.equals(FlowRuRoleStatusEnum.RUNNING.getCode(), role.getString("rolestatus"))).collect(Collectors.toList());
                    WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
                }
            }
            // The instance is set RUNNING in every case.
            WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            flowParamBo.getRuProcColl().add(ruProc);
        }
    }

    /**
     * 处理角色下任务的状态
     *
     * @param flowParamBo  流程传参实体
     * @param ruRole       运行期角色
     * @param keyRoleValTasks 角色任务
     * @param roles            流程实例下所有角色
     */
    private void dealRoleAndTaskStatus(BatchFlowParamBo flowParamBo, DynamicObject ruRole, Map<Long, List<DynamicObject>> keyRoleValTasks, List<DynamicObject> roles) {
        // The caller's list holds higher-sort roles, which differ from ruRole, so each role passed
        // returns along with its tasks.
        for (DynamicObject role : roles) {
            long roleId = role.getLong("id");
            if (roleId == ruRole.getLong("id")) {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                flowParamBo.getRuRoleColl().add(role);
            } else {
                WorkflowUtils.updateStatus(role, "rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
                // 待重审的角色需要更新角色
                flowParamBo.getRuRoleColl().add(role);
                List<DynamicObject> lastTasks = keyRoleValTasks.get(roleId);
                WorkflowUtils.updateTaskStatus(lastTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
                flowParamBo.getRuTaskColl().addAll(lastTasks);
            }
        }
    }

    /**
     * 重置流程
     *
     * @param actEvalObjIds 考评对象id
     * @param workflowType  流程类型
     * @return 更新结果
     */
    public FlowValidateResultBo resetProcs(List<Long> actEvalObjIds, String workflowType) {
        // Wraps the list as the pre-create group of the map form.
        Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
        actEvalObjIdMap.put(Boolean.TRUE, actEvalObjIds);
        return resetProcs(actEvalObjIdMap, workflowType);
    }

    /**
     * 重置
     *
     * @param actEvalObjIdMap key:true预创建key：false不预创建
     * @return 评估对象id - >流程id/异常原因
     */
    public FlowValidateResultBo resetProcs(Map<Boolean, List<Long>> actEvalObjIdMap, String workflowType) {
        // 评估对象id - >错误信息
        Map<Long, String> resultMap = new HashMap<>(16);
        // 评估对象id - >流程id
        Map<Long, Long> ruProcIdMap = new HashMap<>(16);
        List<Long> actEvalObjIds = new ArrayList<>(10);
        // Only pre-create ids are sent to build FlowRuProcBo objects; ids under false are reset
        // without a new instance.
        List<Long> needPreCreateIds = actEvalObjIdMap.get(true);
        if (CollectionUtils.isNotEmpty(needPreCreateIds)) {
            actEvalObjIds.addAll(needPreCreateIds);
        }
        LOG.info("resetProcs buildFlowRuProcBosByObjIds start:" + actEvalObjIds.size());
        List<FlowRuProcBo> flowRuProcBos = EPA_ACTEVAOBJ_SERVICE.buildFlowRuProcBosByObjIds(actEvalObjIds, workflowType);
        LOG.info("resetProcs buildFlowRuProcBosByObjIds end:" + actEvalObjIds.size());
        // 可重置对象
        List<Long> canResetEvalObjIds = flowRuProcBos.stream().map(FlowRuProcBo::getActEvalObjId).collect(Collectors.toList());
        // 不需要预创建的
        List<Long> noNeedPreCreateIds = actEvalObjIdMap.get(false);
        if (CollectionUtils.isNotEmpty(noNeedPreCreateIds)) {
            // Ids without pre-creation get 0 as their instance id up front, which keeps them in
            // ruProcIdMap and so in the save filter below.
            canResetEvalObjIds.addAll(noNeedPreCreateIds);
            // 不需要预创建，放一个默认值
            noNeedPreCreateIds.forEach(actEvalObjId -> ruProcIdMap.put(actEvalObjId, 0L));
        }
        LOG.info("resetProcs update start:" + actEvalObjIds.size());
        // 批量重置流程、任务、节点
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByActEvalObjIds(canResetEvalObjIds, workflowType);
        // Old instances become DEPRECATED, their tasks EXPIRED, and their current nodes and roles
        // EXPIRED; all of this stays in memory until the save below.
        WorkflowUtils.updateProcStatus(ruProcs, FlowRuProcStatusEnum.DEPRECATED.getCode());
        List<Long> procIds = Arrays.stream(ruProcs).map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
        // loadTasksByProcIds gives the tasks to expire; loadTasksByRowProcIds gives the full task
        // set used as raw tasks for the new instance.
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByProcIds(procIds);
        // 查询全量任务
        DynamicObject[] rawRuTasks = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByRowProcIds(procIds);
        WorkflowUtils.updateTaskStatus(ruTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
        List<Long> currentNodeIds = Arrays.stream(ruProcs).filter(proc -> !HRObjectUtils.isEmpty(proc.getDynamicObject("currentnode"))).map(proc -> proc.getDynamicObject("currentnode").getLong("id")).collect(Collectors.toList());
        DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(currentNodeIds);
        WorkflowUtils.updateNodeStatus(nodes, FlowRuNodeStatusEnum.EXPIRED.getCode());

        // 获取流程当前节点的参与角色
        List<Long> currentRoleIds = new ArrayList<>(10);
        // Current run role ids come from each instance's entryentity rows.
        for (DynamicObject ruProc : ruProcs) {
            DynamicObjectCollection curRunRoleColl = ruProc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : curRunRoleColl) {
                currentRoleIds.add(entity.getDynamicObject("ruroleid").getLong("id"));
            }
        }

        // 将流程角色对象过期
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuProcIds(procIds);
        // All roles of the instances get EXPIRED in memory, but only the current ones are picked
        // again and saved.
        WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.EXPIRED.getCode());

        // 更新流程参与角色
        DynamicObject[] currentRoles = Arrays.stream(roles)
                .filter(role -> currentRoleIds.contains(role.getLong("id")))
                .toArray(DynamicObject[]::new);
        WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.EXPIRED.getCode());

        LOG.info("resetProcs update end:" + actEvalObjIds.size());
        // 将之前的任务封装成map：key：评估对象Id value：任务集合（不含删除操作产生的任务）
        Map<Long, List<DynamicObject>> rawActevalObjTaskMap = Arrays.stream(rawRuTasks)
                .filter(e -> !e.getBoolean("isdeleteop"))
                .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"), Collectors.toList()));

        // 将之前的角色封装成map：key：评估对象Id value：角色集合
        Map<Long, List<DynamicObject>> rawActevalObjRoleMap = Arrays.stream(roles)
                .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"), Collectors.toList()));

        LOG.info("resetProcs all preCreateProcessInstance start:" + actEvalObjIds.size());
        for (FlowRuProcBo flowRuProcBo : flowRuProcBos) {
            Long actEvalObjId = flowRuProcBo.getActEvalObjId();
            Long flowVid = flowRuProcBo.getFlowVid();
            // Without a flow version the object is reported as failed, but it is still passed to
            // the batch pre-create without raw data.
            if (null == flowVid || 0L == flowVid) {
                //查询不到流程版本id，不允许重置
                DynamicObject person = flowRuProcBo.getPerson();
                String validateMsg = MessageFormat.format(ResManager.loadKDString("评估对象{0}（工号：{1}）：流程“重置”失败，请联系系统管理员。", "FlowRuSecondDomainService_34", "opmc-pbs-business", new Object[0]),
                        person.getString("name"), person.getString("number"));
                resultMap.put(actEvalObjId, validateMsg);
            } else {
                // The old tasks (except delete-operation ones) and roles go on the BO for the
                // reset-mode pre-create.
                flowRuProcBo.setRawTasks(rawActevalObjTaskMap.get(actEvalObjId));
                flowRuProcBo.setRawRoles(rawActevalObjRoleMap.get(actEvalObjId));
            }
        }
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        // 批量预创建 新的流程
        CommonResultBo preCreInsResult = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstance(flowRuProcBos, FLowOpEnum.RESET.getValue());
        // 成功的：评估对象id - >流程id
        Map<Long, Long> preCreResultMap = preCreInsResult.getResultMap();
        // Together the two calls store the new id for every successful object, replacing a 0
        // placeholder.
        preCreResultMap.keySet().stream().forEach(k ->{
            ruProcIdMap.computeIfPresent(k, (key, val) -> preCreResultMap.get(k));
            ruProcIdMap.computeIfAbsent(k, v->preCreResultMap.get(k));
        });
        // 失败的：评估对象id - >错误信息
        flowRuProcBos.stream().forEach(flowRuProcBo ->
                resultMap.computeIfAbsent(flowRuProcBo.getActEvalObjId(), v-> {
                    // Objects with no id get a failure message, objects with a message keep it,
                    // and returning null adds no entry.
                    if (!ruProcIdMap.containsKey(flowRuProcBo.getActEvalObjId())){
                        DynamicObject person = flowRuProcBo.getPerson();
                        String validateMsg = MessageFormat.format(ResManager.loadKDString("评估对象-{0}（{1}）：重置失败，请联系IT管理员", "FlowRuSecondDomainService_22", "opmc-pbs-business", new Object[0]),
                                person.getString("name"), person.getString("number"));
                        return validateMsg;
                    }
                    return null;
                }));
        // 批量保存流程、节点、角色、任务
        if(!ruProcIdMap.isEmpty()){
            // Only instances of objects that have an id (new or 0) are saved; failed objects keep
            // their old instances unchanged in storage.
            Set<Long> actEvalObjIdSet = ruProcIdMap.keySet();
            // 符合过滤条件的流程
            DynamicObject[] newRuProcs = Arrays.stream(ruProcs)
                    .filter(proc -> !HRObjectUtils.isEmpty(proc.getLong("actevalobj")))
                    .filter(proc -> actEvalObjIdSet.contains(proc.getLong("actevalobj")))
                    .toArray(DynamicObject[]::new);
            // 符合条件的流程id
            List<Long> canUpdateProcIds = Arrays.stream(newRuProcs)
                    .map(proc -> proc.getLong("id"))
                    .collect(Collectors.toList());
            // 根据流程id过滤
            DynamicObject[] newNodes = Arrays.stream(nodes)
                    .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                    .toArray(DynamicObject[]::new);

            // Current roles are filtered by the same instances.
            DynamicObject[] newCurrentRoles = Arrays.stream(currentRoles)
                    .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                    .toArray(DynamicObject[]::new);
            // 任务根据流程id过滤
            DynamicObject[] newRuTasks = Arrays.stream(ruTasks)
                    .filter(node -> canUpdateProcIds.contains(node.getLong("flowruproc.id")))
                    .toArray(DynamicObject[]::new);

            // Saves run after the pre-create, with no transaction in this method.
            FLOW_RU_PROC_ENTITY_SERVICE.save(newRuProcs);
            FLOW_RU_NODE_ENTITY_SERVICE.save(newNodes);
            FLOW_RU_ROLE_ENTITY_SERVICE.save(newCurrentRoles);
            FLOW_RU_TASK_ENTITY_SERVICE.save(newRuTasks);
        }

        LOG.info("resetProcs all preCreateProcessInstance end:" + actEvalObjIds.size());
        FlowValidateResultBo resultBo = new FlowValidateResultBo();
        resultBo.setRuProcIdMap(ruProcIdMap);
        // Code 1 only when no object failed; ruProcIdMap carries the new ids.
        resultBo.setCode(resultMap.isEmpty() ? "1" : "-1");
        resultBo.setValidateMap(resultMap);
        return resultBo;
    }

    /**
     * 批量查询任务实例
     *
     * @return 任务实例集合
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
    }

    /**
     * 查询 taskids 对应的节点id和任务id集合
     */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        DynamicObject[] taskDys = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
        // Node ids keep one entry per task, so ids repeat when tasks share a node; toMap throws if
        // a task id appears twice.
        List<Long> nodeIds = Arrays.stream(taskDys).map(taskDy -> taskDy.getLong("flowrunode.id")).collect(Collectors.toList());
        Map<Long, Long> tasknodeIdMap = Arrays.stream(taskDys).collect(Collectors.toMap(taskDy -> taskDy.getLong("id"), y -> y.getLong("flowrunode.id")));
        return new NodeIdAndTaskIdMapVO(nodeIds, tasknodeIdMap);
    }

    /**
     * 查询指标id
     *
     * @param taskIdList 任务id
     * @param areaInsId  领域id
     */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        // Restricts to tasks that have an entry row for the given area, selecting the task id and
        // indicator ids.
        QFilter filter = new QFilter("id", "in", taskIdList);
        filter.and(new QFilter("entryentity.arearegid", "=", areaInsId));
        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,entryentity.indicatorid", new QFilter[]{filter});
    }

    /**
     * 查询指标id
     *
     * @param taskIdList 任务id
     */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIdList) {
        QFilter filter = new QFilter("id", "in", taskIdList);
        // Same query without the area filter, also returning each entry's area id.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,entryentity.arearegid,entryentity.indicatorid", new QFilter[]{filter});
    }

    /**
     * 根据任务id判断其所属流程是否存在指定操作
     *
     * @param taskId   任务id
     * @return 是否存在该操作
     */
    public boolean judgeIsExistTargetOpByProcId(Long taskId, FLowOpEnum fLowOpEnum) {
        // Reads only the task's instance reference; a missing task or instance answers false.
        DynamicObject taskInfo = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("flowruproc.id", new QFilter[]{QFilter.of("id = ?", taskId)});
        if (taskInfo != null) {
            DynamicObject flowruproc = taskInfo.getDynamicObject("flowruproc");
            if (flowruproc != null) {
                return FLOW_RU_OP_ENTITY_SERVICE.judgeIsExistTargetOpByProcId(flowruproc.getLong("id"), fLowOpEnum);
            }
        }
        return false;
    }

    /**
     * 根据主键查询任务实例
     *
     * @return 任务实例
     */
    public DynamicObject queryTaskByPkValue(Long pkValue) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(pkValue);
    }

    /**
     * @param ruNodeId 节点Id
     * @param userId   用户Id
     * @return 是否存在有效任务
     */
    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryEffectiveTask(ruNodeId, userId);
    }

    /**
     * 保存任务实例
     *
     * @param ruTask 流程任务
     */
    public void saveTask(DynamicObject ruTask) {
        FLOW_RU_TASK_ENTITY_SERVICE.saveOne(ruTask);
    }

}
