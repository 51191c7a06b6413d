package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.RollbackMsgSendService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuSecondDomainService {

    private static final Log LOG = LogFactory.getLog(FlowRuSecondDomainService.class);
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();
    private static final RollbackMsgSendService ROLLBACK_MSG_SEND_SERVICE = RollbackMsgSendService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();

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

        // Logged at error level so the start of pre-creation, with evaluation object, flow version
        // and trace id, appears even when info logging is off.
        LOG.error("begin preCreateProcessInstance,actevaObjId is [{}],flowvid is [{}],traceId is [{}]",flowRuProcBo.getActEvalObjId(),flowRuProcBo.getFlowVid(),RequestContext.get().getTraceId());
        long preCreateStart = System.currentTimeMillis();
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        // A new batch service is created per call, so the workflow cache it fills lives only for
        // this invocation.
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = new FlowRuProcBatchDomainService();
        // 初始化工作流缓存
        FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowMap(Collections.singletonList(flowRuProcBo),workflowMap);

        Long flowDefId = flowRuProcBo.getFlowDefId();
        // The map is keyed by id: the flow version id gives the workflow, used for its name, and
        // the flow definition id gives the definition that drives node and role generation.
        DynamicObject workflow = workflowMap.get(flowRuProcBo.getFlowVid());
        DynamicObject flowDef = workflowMap.get(flowDefId);
        //流程创建
        try {
            // Unless the operation is RESET, an existing instance for the same evaluation object
            // and flow definition is reused, so repeated calls return the first instance's id and
            // create nothing; RESET always builds a new instance.
            if(!HRStringUtils.equals(FLowOpEnum.RESET.getValue(),flowOpType)) {
                // 通过考评对象和流程实例定义ID获取流程实例数据
                DynamicObject[] runProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIdAndDefprocId(flowRuProcBo.getActEvalObjId(), flowDefId);
                if(runProcDyns.length > 0) {
                    return Collections.singletonList(runProcDyns[0].getLong("id"));
                }
            }

            //流程实例
            DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.generateRuProcess(flowRuProcBo, flowDef, workflow.getString("name"),Boolean.TRUE);
            //节点
            List<DynamicObject> ruNodeList = FLOW_RU_NODE_ENTITY_SERVICE.generateRuNode(ruProc, flowDef,Boolean.FALSE);
            List<DynamicObject> ruRoleList = FLOW_RU_ROLE_ENTITY_SERVICE.generateRuRole(ruNodeList, flowDef, true, flowRuProcBo,Boolean.FALSE);
            //角色执行人初始化
            List<DynamicObject> taskList = new ArrayList<>(10);
            Map<Long,List<DynamicObject>> ruRoleMap=new HashMap<>(16);
            // 运行时角色按运行时节点ID分组
            ruRoleMap= ruRoleList.stream().collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.mapping(v -> v, Collectors.toList())));

            List<DynamicObject> toSaveRuRoleList = new ArrayList<>(10);
            // Setting mode "20" always assembles handlers and tasks; any other mode assembles them
            // only on RESET, and otherwise saves the generated roles without tasks.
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
                FLOW_RU_TASK_ENTITY_SERVICE.save(taskList.toArray(new DynamicObject[0]));
            }

            //更新流程实例
            Long ruProcId = (Long)ruProc.getPkValue();
            // The instance is reloaded after roles, nodes and tasks are saved, then marks itself
            // as its own major instance and is set to not active until it is started.
            DynamicObject updateProc =  FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
            updateProc.set("majorproc", ruProcId);
            updateProc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
            FLOW_RU_PROC_ENTITY_SERVICE.saveOne(updateProc);
            long preCreateEnd = System.currentTimeMillis();
            LOG.info("preCreateProcessInstance takes time : "+ (preCreateEnd-preCreateStart) + " ms");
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
            Long ruNodeId = (Long) ruNode.getPkValue();
            List<DynamicObject> ruRolesList = new ArrayList<>(10);
            // A node with no generated roles gets an empty list, so it produces no tasks and no
            // saved roles.
            ruRolesList = ruRoleMap.getOrDefault(ruNodeId, ruRolesList);
            for (DynamicObject ruRole : ruRolesList) {
                boolean isNeedPreInstHandler = Boolean.TRUE;
                // 获取指定流程、节点和角色的执行人列表
                List<Long> handlerList = FLOW_RUSUP_DOMAIN_SERVICE.getHandlerList(ruNode.getLong("flowruproc.id"), ruNode, ruRole, ruProc);

                // 如果操作类型为重置且原始角色不为空
                if (HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType) && flowRuProcBo.getRawRoles() != null) {

                    // Only the first raw role in each group is checked for "issethandler", so
                    // duplicate raw roles for one definition role rely on the first one.
                    Map<Long, List<DynamicObject>> rawRoleDefRoleMap = flowRuProcBo.getRawRoles().stream().filter(e -> !e.getBoolean("iscrossrole")).collect(Collectors.groupingBy(k -> k.getLong("flowdefrole.id"), Collectors.toList()));
                    if (flowRuProcBo.getSettingMode().equals("20") ||
                            (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                                    &&
                                    rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")
                            )) {
                        // Raw tasks are grouped by the definition role of their runtime role; when
                        // a group exists its handler ids replace the ones just queried, including
                        // duplicates if several tasks share a handler.
                        Map<Long, List<DynamicObject>> rawRoleDefTaskMap = flowRuProcBo.getRawTasks().stream().filter(e -> !e.getBoolean("flowrunode.iscrossnode")).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));

                        if (rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")) != null) {
                            handlerList = rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")).stream().map(k -> k.getLong("handler_id")).collect(Collectors.toList());
                        }
                    }

                    // In mode "10", a role whose previous counterpart had no handler set gets no
                    // task at all; it is still saved, but without handlers.
                    if (flowRuProcBo.getSettingMode().equals("10") &&
                            (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) == null || rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty() ||
                            !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))) {
                        isNeedPreInstHandler = Boolean.FALSE;
                    }
                    // In mode "10", a role whose previous counterpart had a handler set keeps that
                    // flag on the new role.
                    if (flowRuProcBo.getSettingMode().equals("10") && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty() &&
                            rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")) {
                        ruRole.set("issethandler", 1);
                    }
                }

                // The pending flag is computed here but not passed on when tasks are generated
                // below.
                boolean isPending = Boolean.FALSE;
                // 如果执行人列表为空并且需要预置执行人
                if (CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler) {
                    // 将0L添加到执行人列表中并标记为待定
                    handlerList.add(0L);
                    isPending = Boolean.TRUE;
                }
                FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
                // Handlers missing from the validity map are skipped, so only users known and
                // disabled make the role pending; one disabled handler is enough to stop the scan.
                Map<Long, Boolean> userValidMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(handlerList);
                // 遍历执行人列表
                for(Long handler : handlerList){
                    // A failure while checking one handler is logged and the loop goes on to the
                    // next handler.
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
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());

                if(isNeedPreInstHandler){
                    // 生成任务列表
                    List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode, ruRole, handlerList,false);

                    // 更新任务状态并添加到任务列表中
                    for (DynamicObject task : tasks) {
                        // Generated tasks that are not pending are forced to not active, so
                        // nothing becomes actionable before the instance starts.
                        if (!task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                        }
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
        return preCreateProcessInstance(flowRuProcBo,null);
    }

    /**
     * //判断考评任务状态是否有误，有误需要人工处理
     * @param ruProcId
     * @return
     */
    public boolean notPrepareRestart(Long ruProcId) {
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryPendingRoleByProcId(ruProcId);
        for (DynamicObject ruRole : ruRoles) {
            // 角色的执行人列表为空
            Map<Long,List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"),null);
            List<Long> handlerIds = procHandlerMap.get(ruProcId);
            if (CollectionUtils.isEmpty(handlerIds)) {
                // 进一步获取节点执行人
                DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");
                List<Long> nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                // 节点执行人为空，返回错误
                if (CollectionUtils.isEmpty(nodeHandlerList)) {
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * 重启待处理节点
     * @param pendingNodeIds 等待节点列表
     */
    protected void restartPendingNode(Map<Long,DynamicObject> procMap, List<Long> pendingNodeIds) {
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();

        // 根据待处理节点ID，查询待处理的运行时角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryPendingRoleByNodeIds(pendingNodeIds);
        // 校验运行时角色数量是否与待处理节点数量一致，不一致则抛出异常
        if (ruRoles.length < pendingNodeIds.size()) {
            String msg = String.format("restartPendingNode: runtime role status is invalid, pendingNodeIds:%s", pendingNodeIds);
            LOG.error(msg);
            throw new KDException(new ErrorCode("restartPendingNode", msg));
        }

        // 初始化运行时角色列表和任务列表
        List<DynamicObject> ruRoleList = new ArrayList<>(pendingNodeIds.size());
        List<DynamicObject> taskList = new ArrayList<>(pendingNodeIds.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();

        // 遍历运行时角色，查询角色的执行人
        for (DynamicObject ruRole : ruRoles) {
            Long ruProcId = ruRole.getLong("flowruproc.id");
            Map<Long,List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"),null);
            List<Long> handlerIds = procHandlerMap.get(ruProcId);
            DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");

            // 角色的执行人列表为空
            if (CollectionUtils.isEmpty(handlerIds)) {
                // 进一步获取节点执行人
                List<Long> nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                // 节点执行人为空，返回错误
                if (CollectionUtils.isEmpty(nodeHandlerList)) {
                    // A role with no handler of either kind throws, and because saving comes after
                    // the loop, no role or task from this call is saved.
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

            // 修改运行时角色状态为运行中
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
            ruRoleList.add(ruRole);
        }

        // 保存运行时角色和任务列表
        FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoleList.toArray(new DynamicObject[0]));
        // Notifications are sent only after roles and tasks are saved; procMap must contain every
        // instance id that appears on the tasks.
        FLOW_RU_TASK_ENTITY_SERVICE.save(taskList.toArray(new DynamicObject[0]));

        // 遍历任务列表，发送任务通知
        for (DynamicObject task : taskList) {
            FLOW_RUSUP_DOMAIN_SERVICE.notifyHandler(procMap.get(task.getLong("flowruproc.id")), task, task.getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
        }
    }

   /***

     * 管理人员变更 暂停流程 撤销后重新生成
     * @param ruProcId
     */
   public void pauseProcessForChangeHandler(Long ruProcId) {
       DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
       String procStatus = ruProc.getString("procstatus");

       //未生效节点管理人变更，考评中的才需要暂停
       if (!FlowRuProcStatusEnum.RUNNING.getCode().equals(procStatus)) {

           return;
       }

       Date date = new Date();
       long userId = UserServiceHelper.getCurrentUserId();

       ruProc.set("procstatus", FlowRuProcStatusEnum.STOP.getCode());
       ruProc.set("updatestatustime", date);
       ruProc.set("modifier", userId);
       ruProc.set("modifytime", date);

       // Only the instance's current node is stopped; other nodes keep their status.
       DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruProc.getLong("currentnode.id"));
       ruNode.set("nodestatus", FlowRuNodeStatusEnum.STOP.getCode());
       ruNode.set("updatestatustime", date);
       ruNode.set("modifier", userId);
       ruNode.set("modifytime", date);

       // Instance and node are saved in one transaction, so a failure rolls both back; the error
       // is logged and not rethrown, so callers are not told about the failure.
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
            if (NodeTypeConstants.INDICATOR_FORMULATE.equals(node.getLong("nodetype.id")) && node.getInt("seq") > lastFormulateIndex) {
                lastFormulateIndex = node.getInt("seq");
            }
        }
        // 如果任务所属的节点索引与最后一个指标制定节点的索引相同，则返回true，否则返回false
        if(taskDyn.getInt("flowrunode.index")== lastFormulateIndex){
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
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryBatchTaskByFilter(qfilter);
        // 循环批量任务

        for (DynamicObject batchTask:batchTaskDyns){

            //存在批量任务与原子任务映射
            if(null != taskListMap.get(batchTask.getLong("batchtask")) &&
                    !taskListMap.get(batchTask.getLong("batchtask")).isEmpty()){

                Map<String,Long> taskMap = new HashMap<>(16);
                taskMap.put("taskId",batchTask.getLong("rutask.id"));
                taskMap.put("actEvaObjId",batchTask.getLong("actevaobj.id"));
                taskListMap.get(batchTask.getLong("batchtask")).add(taskMap);

            }else{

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

}
