/*
 * Supports the runtime side of an evaluation workflow made of process, node, role and task
 * records. Before a process starts, it checks that roles have handlers and that cross nodes have
 * every indicator assigned. At run time it activates nodes and their roles by reviving or
 * generating tasks and marking them waiting or pending, reassigns tasks, and sends task and
 * pending notices. Read helpers assemble process, node and role views and find the task a current
 * task should inherit from in an earlier round or the previous node. State travels in the
 * DynamicObjects passed between methods, which set fields in memory and save them through static
 * entity services.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.PreTaskParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowInfoBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.model.MsgParamsBo;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Holds only static final handles to entity and message services. Callers obtain the shared
 * instance from getInstance, and all record state is carried in the DynamicObject arguments that
 * each method reads and mutates.
 */
public class FlowRunSupDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRunSupDomainService.class);
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE =
            FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE =
            FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE =
            FlowRuTaskEntityService.getInstance();
    /**
     * Sends single task notices with a link. Pending notices to the process creator go through the
     * merge sender instead.
     */
    private static final MsgSendDomainService MSG_SEND_DOMAIN_SERVICE =
            MsgSendDomainService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE =
            FlowRuProcEntityService.getInstance();
    private static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY =
            FlowDefRoleEntityService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE =
            WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE =
            FlowDefProcEntityService.getInstance();
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE =
            FlowDefNodeEntityService.getInstance();
    /**
     * Reads the per-indicator role settings of a cross node definition. validateCrossedNode uses
     * them to check that every indicator of an evaluation object has a handler before start.
     */
    private static final IndicatorRoleSetEntityService INDICATOR_ROLESET_ENTITYSERVICE =
            IndicatorRoleSetEntityService.getInstance();
    /**
     * 外部接口
     */
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

    /**
     * 合并发送消息服务
     */
    protected static final MergeMsgSendService MERGE_MSG_SEND_SERVICE=MergeMsgSendService.getInstance();

    /**
     * 获取实例
     */
    public static FlowRunSupDomainService getInstance(){
        // The instance is resolved through ServiceFactory rather than constructed. changeHandler
        // also sends its notice through this instance rather than through this, so whatever object
        // the factory registers handles it.
        return ServiceFactory.getService(FlowRunSupDomainService.class);
    }

    /**
     * 查询角色的处理人
     *
     * @param ruProcId          流程运行态id
     * @param ruNode            节点
     * @param ruRole            节点上角色
     * @param ruProc            流程
     */
    public List<Long> getHandlerList(Long ruProcId, DynamicObject ruNode, DynamicObject ruRole, DynamicObject ruProc) {
        // Resolves handlers for one runtime role. It tries the role's own strategy from its
        // definition role first; when that yields none and the node has a handler type, it tries
        // the node's replacement strategy. The result is a fresh list, empty when neither source
        // yields ids.
        List<Long> handlerList = new ArrayList<>(10);

        //流程实例角色处理人策略
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();
        // The batch query is keyed by process id, so a one-element list is passed and the entry
        // for ruProcId is read back. A missing entry counts as no handlers.
        Map<Long, List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"), ruProc);

        List<Long> handlerIds = procHandlerMap.get(ruProcId);

        // Only the primary path marks the role RUNNING, and only on the passed object in memory,
        // so the caller must save ruRole for the status to persist. Replacement handlers leave the
        // role status untouched.
        if (CollectionUtils.isEmpty(handlerIds)) {
            //不存在处理人信息
            if (null != ruNode && null != ruNode.getDynamicObject("handlertype")) {
                // 获取替代角色处理人策略
                List<Long> nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                if (!CollectionUtils.isEmpty(nodeHandlerList)) {
                    handlerList.addAll(nodeHandlerList);
                }
            }

        } else {
            //存在处理人信息
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            if (!CollectionUtils.isEmpty(handlerIds)) {
                handlerList.addAll(handlerIds);
            }
        }
        return handlerList;
    }


    /**
     * 启动前 校验处理人是否都配置 以及指标是否都配置 输出 非跨节点消息 跨节点消息
     *
     * @param ruProcIds 过程实例ids
     */
    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> ruProcIds) {
        // Collects per-evaluation-object messages in two maps: resultMap for non-cross roles
        // without handlers and corssNodeMsgMap for cross node indicator problems. Nodes, roles and
        // tasks are loaded in three batched queries and grouped by parent id, so the per-process
        // loop runs no further role or task queries.
        FlowCommonResultBo resultBo = new FlowCommonResultBo();
        Map<Long, List<Map<Long, String>>> resultMap = new HashMap<>(16);
        Map<Long, List<Map<Long, String>>> corssNodeMsgMap = new HashMap<>(16);
        String message = ResManager.loadKDString("可以启动", "FlowRunSupDomainService_0", "opmc-pbs-business");


        DynamicObject[] flowruProcDyns = FlowRuProcEntityService.getInstance().queryProcByPkIds(ruProcIds);
        // Starts at 1, meaning the process can start. Each validator returns either the code it
        // was given or -1, so once any node fails, the overall code stays -1 for the rest of the
        // run.
        int code = 1;
        DynamicObjectCollection flowRuRoleColl = new DynamicObjectCollection();

        //查询出所有ru节点
        DynamicObject[] allRuNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcIds(ruProcIds.toArray(new Long[ruProcIds.size()]));
        Map<Long, List<DynamicObject>> ruNodeMap = new HashMap<>(16);
        // Groups the nodes by process id. This result replaces the empty HashMap assigned on the
        // line above.
        ruNodeMap = Arrays.stream(allRuNodeDyns).collect(Collectors.groupingBy(k -> k.getLong("flowruproc.id"), Collectors.mapping(v -> v, Collectors.toList())));
        //查询出所有ru角色
        List<Long> ruNodeIdList = Arrays.stream(allRuNodeDyns).map(k -> k.getLong("id")).collect(Collectors.toList());
        // Each query is fed by the ids from the step before: nodes, then roles, then tasks. The
        // three queries must therefore run in this order.
        DynamicObject[] allRunRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRolesByNodeIds(ruNodeIdList.toArray(new Long[ruNodeIdList.size()]));
        Map<Long, List<DynamicObject>> ruRoleMap = new HashMap<>(16);
        ruRoleMap = Arrays.stream(allRunRoles).collect(Collectors.groupingBy(k -> k.getLong("flowrunode.id"), Collectors.mapping(v -> v, Collectors.toList())));
        //查询出所有ru任务
        List<Long> ruRoleIdList = Arrays.stream(allRunRoles).map(k -> k.getLong("id")).collect(Collectors.toList());
        DynamicObject[] allTaskDyns = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleIds(ruRoleIdList);
        Map<Long, List<DynamicObject>> taskMap = new HashMap<>(16);
        taskMap = Arrays.stream(allTaskDyns).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"), Collectors.mapping(v -> v, Collectors.toList())));

        // Every process gets an entry in resultMap keyed by its evaluation object id, holding an
        // empty list when no role lacks a handler. Two processes with the same evaluation object
        // overwrite each other's entry.
        for (DynamicObject ruProc : flowruProcDyns) {
            String settingmode = ruProc.getString("settingmode");
            List<Map<Long, String>> roleMsgList = new ArrayList<>(16);
            List<DynamicObject> ruNodeDyns = ruNodeMap.get(ruProc.getLong("id"));
            for (DynamicObject ruNode : ruNodeDyns) {
                Boolean iscrossnode = ruNode.getBoolean("iscrossnode");
                // Cross nodes are checked in every setting mode. Ordinary nodes are checked only
                // when the process setting mode is "20".
                if (iscrossnode) {
                    code=validateCrossedNode(code, corssNodeMsgMap, ruNode, ruProc.getLong("actevalobj"));
                }
                //非跨节点 且 设置模式为20
                if (!iscrossnode && HRStringUtils.equals(settingmode, "20")) {
                   // Each role lacking a handler is added to flowRuRoleColl with ishandlerempty
                   // set, and roleMsgList gains one message for it.
                   code=validateNoCrossedNode(code, flowRuRoleColl, roleMsgList, ruNode, ruRoleMap.get(ruNode.getLong("id")), taskMap);
                }
            }
            resultMap.put(ruProc.getLong("actevalobj"), roleMsgList);

        }
        // All flagged roles are saved in one batch after every process has been checked, and only
        // when at least one was flagged. The save happens even when the result says the process
        // cannot start.
        if(CollectionUtils.isNotEmpty(flowRuRoleColl)){
            FlowRuRoleEntityService.getInstance().save(flowRuRoleColl);
        }
        resultBo.setCode(String.valueOf(code));
        resultBo.setMsgMap(resultMap);
        resultBo.setCorssNodemsgMap(corssNodeMsgMap);
        // The message switches to "cannot start" only when code is -1. Both message maps are
        // returned either way, so callers can list every problem.
        if (-1 == code) {
            message=ResManager.loadKDString("不能启动", "FlowRunSupDomainService_1", "opmc-pbs-business");
        }
        resultBo.setMessage(message);
        return resultBo;
    }

    /**
     * 校验跨节点
     */
    private int validateCrossedNode(int code, Map<Long, List<Map<Long, String>>> corssNodeMsgMap, DynamicObject ruNode, Long evalObjId) {
        //跨节点,必须指标都配置
        //查询当前评估对象指标
        Map<Long, Map<Long, Long>> evalAndIndicatorMap = (Map<Long, Map<Long, Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryIndicatorByObjIds", new Object[]{Collections.singletonList(evalObjId)});
        Map<Long, Long> IndicatorMap = evalAndIndicatorMap.get(evalObjId);
        // A missing or empty indicator map fails the node at once with the "no configurable
        // indicator" message and skips the role-set check.
        if (HRObjectUtils.isEmpty(IndicatorMap)) {
            //未查询到指标
            String validateErrorStr = MessageFormat.format(ResManager.loadKDString("节点“{0}”，无可配置的指标。", "FlowRunSupDomainService_2", "opmc-pbs-business"), ruNode.getString("name"));
            setCrossNodeErrorInfo(corssNodeMsgMap, ruNode, evalObjId, validateErrorStr);
            return -1;
        }
        List<Long> indicatorIdList = IndicatorMap.entrySet().stream().map(entryEntity -> entryEntity.getKey()).collect(Collectors.toList());
        //校验指标处理人
        DynamicObject[] indicatorCrossDyArr = INDICATOR_ROLESET_ENTITYSERVICE.queryCrossRoleSet(ruNode.getDynamicObject("flownodedef").getLong("id"), indicatorIdList);
        // Role-set rows for this node definition, restricted to the object's indicators, reduced
        // to their distinct indicator ids.
        List<Long> indicatorCrossIdList = Arrays.asList(indicatorCrossDyArr).stream().map(indicatorDy -> indicatorDy.getLong("indicatorid")).distinct().collect(Collectors.toList());
        //指标与跨节点角色指标对比
        boolean isAllConfigWithIndicator = org.apache.commons.collections.CollectionUtils.isEqualCollection(indicatorIdList, indicatorCrossIdList);
        if (!isAllConfigWithIndicator) {
            String validateErrorStr = MessageFormat.format(ResManager.loadKDString("节点“{0}”，请配置所有指标的处理人。", "FlowRunSupDomainService_3", "opmc-pbs-business"), ruNode.getString("name"));
            setCrossNodeErrorInfo(corssNodeMsgMap, ruNode, evalObjId, validateErrorStr);
            return -1;
        }

        // On success the incoming code is returned unchanged, so an earlier -1 is kept.
        return code;

    }

    /**
     * 校验处理人
     */
    private int validateHandlerIsEmpty(int code, Map<Long, List<Map<Long, String>>> corssNodeMsgMap, DynamicObject ruNode, Map<String, List<DynamicObject>> setNoAndRoleMap, Long evalObjId) {
        for (Map.Entry<String, List<DynamicObject>> entry : setNoAndRoleMap.entrySet()) {
            for (DynamicObject roleSetDy : entry.getValue()) {
                DynamicObjectCollection handlerEntryColl = roleSetDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject handlerDy : handlerEntryColl) {
                    Long handler = handlerDy.getLong("handlerid.id");
                    if (null == handler || handler.equals(0l)) {
                        String validateErrorStr = MessageFormat.format(ResManager.loadKDString("节点“{0}”，存在处理人为空，请处理。", "FlowRunSupDomainService_4", "opmc-pbs-business"), ruNode.getString("name"));
                        setCrossNodeErrorInfo(corssNodeMsgMap, ruNode, evalObjId, validateErrorStr);
                        return -1;
                    }
                }
            }
        }
        return code;
    }

    /**
     * 设置提示消息
     * @param corssNodeMsgMap 消息对象
     * @param ruNode  执行节点
     * @param evalObjId  评估对象id
     * @param validateErrorStr  消息内容
     */
    private void setCrossNodeErrorInfo(Map<Long, List<Map<Long, String>>> corssNodeMsgMap, DynamicObject ruNode, Long evalObjId, String validateErrorStr) {
        // Appends one single-entry map (runtime node id to message) to the evaluation object's
        // list, creating the list when it is absent or empty. Two failing nodes of one object
        // therefore give a list of two maps.
        List<Map<Long, String>> nodeErrorDetailMap = corssNodeMsgMap.get(evalObjId);
        if (HRObjectUtils.isEmpty(nodeErrorDetailMap)) {
            nodeErrorDetailMap = new ArrayList<>(10);
        }
        Map<Long, String> crossNodeDetailMap = new HashMap<>(16);
        crossNodeDetailMap.put(ruNode.getLong("id"), validateErrorStr);
        nodeErrorDetailMap.add(crossNodeDetailMap);
        corssNodeMsgMap.put(evalObjId, nodeErrorDetailMap);
    }

    /**
     * 校验非跨节点
     */
    private int validateNoCrossedNode(int code, DynamicObjectCollection flowRuRoleColl, List<Map<Long, String>> roleMsgList, DynamicObject ruNode, List<DynamicObject> ruRoleDyns, Map<Long, List<DynamicObject>> taskMap) {
        //非跨节点
        String workflowType = ruNode.getString("flowruproc.workflowtype");

        Boolean isPending;
        for (DynamicObject ruRole : ruRoleDyns) {
            // Tasks are looked up by the role id read as an Object. A role with no entry gets an
            // empty list.
            List<DynamicObject> taskDynList = taskMap.getOrDefault(ruRole.get("id"), Collections.emptyList());
            isPending = taskDynList.isEmpty();
            // A role with no tasks has no handler yet and is reported as pending.
            for (DynamicObject task : taskDynList) {
                String taskStatus = task.getString("taskstatus");

                // Expired tasks are ignored. A role whose only tasks are expired starts with
                // isPending false and is not reported.
                if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {

                    continue;
                }
                Long handler = task.getLong("handler.id");
                // The first live task whose handler is null or 0 marks the role pending, and later
                // tasks are not checked.
                if (null == handler || handler.equals(0l)) {
                    isPending = true;
                    break;
                }
            }
            if (isPending) {
                Map<Long, String> roleMsg = new HashMap<>(16);
                StringBuilder msgSb = new StringBuilder();
                String noHandlerMsg = "";


                // Workflow type "1" reports a missing formulator, and every other type reports a
                // missing evaluator. The node and role names fill the two placeholders.
                if (workflowType.equals("1")) {
                    noHandlerMsg = ResManager.loadKDString("节点“%1$s”的角色“%2$s”无制定人。", "FlowRunSupDomainService_6", "opmc-pbs-business", new Object[]{ruNode.getString("name"), ruRole.getString("name")});
                } else {
                    noHandlerMsg = ResManager.loadKDString("节点“%1$s”的角色“%2$s”无评估人。", "FlowRunSupDomainService_5", "opmc-pbs-business", new Object[]{ruNode.getString("name"), ruRole.getString("name")});
                }

                msgSb.append(noHandlerMsg);
                roleMsg.put(ruRole.getLong("id"), msgSb.toString());
                // Any pending role sets the code to -1, whatever the incoming code was.
                code = -1;
                //记录返回错误消息
                roleMsgList.add(roleMsg);
                //记录 角色空待办
                ruRole.set("ishandlerempty", Boolean.TRUE);
                // The role object is mutated and queued here. The caller saves the whole
                // collection once all processes have been checked.
                flowRuRoleColl.add(ruRole);


            }
        }
        return code;
    }

    /**
     * 查询运行态节点
     *
     * @param procId 流程实例id
     */
    public DynamicObject[] queryAllNodeByProcId(Long procId) {
        return FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcId(procId);
    }

    /**
     * 查询运行态角色
     *
     * @param procId 过程id
     */
    public DynamicObject[] queryAllRoleByProcId(Long procId) {
        return FLOW_RU_ROLE_ENTITY_SERVICE.queryAllRoleByProcId(procId);
    }

    /**
     * 查询运行态任务
     *
     * @param procId 过程id
     */
    public DynamicObject[] queryAllTaskByProcId(Long procId) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryAllTaskByProcId(procId);
    }


    protected Map<Long, Function<MsgParamsBo, Boolean>> initNodeTypeMsgMap() {

        // Maps each node type id to a function that notifies one task's handler. Callers look up
        // the node type and apply the function to a MsgParamsBo. Every function returns TRUE after
        // sending.
        Map<Long, Function<MsgParamsBo, Boolean>> nodeTypeMsgMap = new HashMap<>(16);

        // 指标制定
        nodeTypeMsgMap.put(NodeTypeConstants.INDICATOR_FORMULATE, msgParamsBo -> {
            // Indicator formulate, audit and confirm nodes link to the indicator message form and
            // pass the evaluation object as message data. Each uses its own template.
            notifyHandlerForFormulate(msgParamsBo.getActEvaObj(), msgParamsBo.getTask(), FlowRuMsgEnum.FORMULATE_SIN, "epa_indicatormsg");
            return Boolean.TRUE;
        });
        // 指标审核
        nodeTypeMsgMap.put(NodeTypeConstants.INDICATOR_AUDIT, msgParamsBo -> {
            notifyHandlerForFormulate(msgParamsBo.getActEvaObj(), msgParamsBo.getTask(), FlowRuMsgEnum.FORMULATEAUDIT_SIN, "epa_indicatormsg");
            return Boolean.TRUE;
        });
        // 指标确认
        nodeTypeMsgMap.put(NodeTypeConstants.INDICATOR_CONFIRM, msgParamsBo -> {
            notifyHandlerForFormulate(msgParamsBo.getActEvaObj(), msgParamsBo.getTask(), FlowRuMsgEnum.FORMULATECONFIRM_SIN,  "epa_indicatormsg");
            return Boolean.TRUE;
        });
        //评估打分
        nodeTypeMsgMap.put(NodeTypeConstants.EVALUATE_SCORE, msgParamsBo -> {
            // Score and audit nodes link to the evaluation message form. A task flagged isreplace
            // gets the REPLACE template; any other task gets START.
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        //批量评估汇总评分
        nodeTypeMsgMap.put(NodeTypeConstants.BATCH_EVALUSUMSCORE, msgParamsBo -> {
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        //批量调整汇总评分
        nodeTypeMsgMap.put(NodeTypeConstants.BATCH_ADJUSTSUMSCORE, msgParamsBo -> {
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        //评估过程审核
        nodeTypeMsgMap.put(NodeTypeConstants.EVALUATE_AUDIT, msgParamsBo -> {
            notifyHandler(msgParamsBo.getRuProc(), msgParamsBo.getTask(), msgParamsBo.getTask().getBoolean("isreplace") ? FlowRuMsgEnum.REPLACE : FlowRuMsgEnum.START);
            return Boolean.TRUE;
        });
        return nodeTypeMsgMap;
    }

    /**
     * 通知任务处理人
     * ruProc 过程实例
     * task 任务
     * flowRuMsgEnum 消息对应模板编号
     */
    protected void notifyHandler(DynamicObject ruProc, DynamicObject task, final FlowRuMsgEnum flowRuMsgEnum) {
        // When the handler reference reads 0, the raw handler field is read instead, so both a
        // loaded reference and a bare id work.
        long handlerId = task.getLong("handler.id");
        if (handlerId == 0) {
            handlerId = task.getLong("handler");
        }
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        urlParams.put("formId", "epa_actevalobj_evalmsg");
        urlParams.put("pkId", ruProc.getString("actevalobj"));
        urlParams.put("taskId", task.getPkValue().toString());
        //批量评分任务id
        urlParams.put("batchTaskId", task.getPkValue().toString());
        // batchTaskId carries the same task id as taskId. The notice goes to a single recipient,
        // the resolved handler, with the process record as message data.
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(flowRuMsgEnum.getTemplateId(),
                Collections.singletonList(handlerId),
                ruProc,
                urlParams,
                flowRuMsgEnum.getTag());
    }

    /**
     * 通知参与人员
     * actEvaObj 评估对象
     * task 任务
     * flowRuMsgEnum 消息对应模板编号
     */
    private void notifyHandlerForFormulate(DynamicObject actEvaObj, DynamicObject task, final FlowRuMsgEnum flowRuMsgEnum, String formId) {
        // Uses the same handler fallback as notifyHandler. The link points to the given form and
        // carries the evaluation object id, and the evaluation object, not the process, is the
        // message data.
        long handlerId = task.getLong("handler.id");
        if (handlerId == 0) {
            handlerId = task.getLong("handler");
        }
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        urlParams.put("formId", formId);
        urlParams.put("pkId", actEvaObj.getString("id"));
        urlParams.put("taskId", task.getPkValue().toString());
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(flowRuMsgEnum.getTemplateId(),
                Collections.singletonList(handlerId),
                actEvaObj,
                urlParams,
                flowRuMsgEnum.getTag());
    }

    /**
     * 查询流程图、节点左边配置的角色设置信息
     *
     * @param taskId 执行任务id
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // Returns null for a null or 0 id. Otherwise it goes from task to runtime role to
        // definition role and parses that role's confjson into a NodeRoleConfigBo.
        if (null == taskId || taskId == 0) {
            return null;
        }
        DynamicObject taskDy = this.queryTaskByPk(taskId);
        long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
        DynamicObject flowDefRole = FLOW_DEF_ROLE_ENTITY.queryOne(flowDefRoleId);
        String confJson = flowDefRole.getString("confjson");
        NodeRoleConfigBo nodeRoleConfigBo = (NodeRoleConfigBo) SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
        return nodeRoleConfigBo;
    }

    /**
     * 查询流程图、节点左边配置的角色设置信息
     *
     * @param flowDefRoleIds 流程节点定义角色表id
     */
    public Map<Long, NodeRoleConfigBo> queryNodeRoleConfigByTask(Set<Long> flowDefRoleIds) {
        Map<Long, NodeRoleConfigBo> nodeRoleConfigBoMap = new HashMap<>(16);
        // Loads only id and confjson for the given definition roles, in one query.
        QFilter qFilter = new QFilter("id", "in", flowDefRoleIds);
        DynamicObject[] flowDefRoles = FLOW_DEF_ROLE_ENTITY.query("id,confjson", new QFilter[]{qFilter});
        if (flowDefRoles != null) {
            for (DynamicObject flowDefRole : flowDefRoles) {
                if (flowDefRole != null) {
                    String confJson = flowDefRole.getString("confjson");
                    // Roles with blank confjson are left out, so the map may hold fewer keys than
                    // flowDefRoleIds.
                    if (!StringUtils.isBlank(confJson)) {
                        NodeRoleConfigBo nodeRoleConfigBo = (NodeRoleConfigBo) SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
                        nodeRoleConfigBoMap.put(flowDefRole.getLong("id"), nodeRoleConfigBo);
                    }
                }
            }
        }


        return nodeRoleConfigBoMap;

    }

    /**
     * 查询流程图、节点左边角色
     *
     * @param taskId 执行任务id
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        // Follows the same path as queryNodeRoleConfigByTask but returns the definition role
        // record instead of its parsed configuration.
        if (null == taskId || taskId == 0) {
            return null;
        }
        DynamicObject taskDy = this.queryTaskByPk(taskId);
        long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
        DynamicObject flowDefRole = FLOW_DEF_ROLE_ENTITY.queryOne(flowDefRoleId);
        return flowDefRole;
    }

    /**
     * 通过任务id查询当前角色对应的任务个数，计算权重
     *
     * @param taskId 任务id
     */
    public BigDecimal queryTaskWeight(Long taskId) {

        // The weight is an equal share among the tasks counted as valid for the task's runtime
        // role.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        int count = FLOW_RU_TASK_ENTITY_SERVICE.countValidTaskByRoleId(task.getLong("flowrurole"));
        if (count == 0) {
            return BigDecimal.ONE;
        }
        // Divides 1 by the count at six decimal places with half-up rounding: 3 tasks give
        // 0.333333 and 6 give 0.166667. A count of 0 returns 1 instead of dividing by zero.
        return BigDecimal.ONE.divide(new BigDecimal(count), 6, BigDecimal.ROUND_HALF_UP);
    }

    public Map<Long, BigDecimal> queryRoleWeightByNodeId(Long ruNodeId) {
        // Maps each runtime role id to its stored roleweight, one entry per role returned.
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleWeightByNodeId(ruNodeId);
        Map<Long, BigDecimal> roleWeightMap = Maps.newHashMapWithExpectedSize(ruRoles.length);
        for (DynamicObject ruRole : ruRoles) {
            roleWeightMap.put(ruRole.getLong("id"), ruRole.getBigDecimal("roleweight"));
        }
        return roleWeightMap;
    }

    /**
     * 通过任务id查询当前节点id
     *
     * @param taskId 任务id
     * @return 节点id
     */
    public Long queryNodeId(Long taskId) {
        // Reads the runtime node id straight from the task's flowrunode field.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        return task.getLong("flowrunode");
    }

    /**
     * 通过流程id查询当前流程节点上节点的权重比例
     *
     * @param ruProcId 流程id
     */
    public Map<Long, BigDecimal> queryNodeWeightByProcId(Long ruProcId) {

        // Maps each runtime node id to its stored nodeweight, for every node the query returns for
        // the process.
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryNodeWeightByProcId(ruProcId);
        Map<Long, BigDecimal> nodeWeightMap = Maps.newHashMapWithExpectedSize(ruNodes.length);
        for (DynamicObject ruNode : ruNodes) {
            nodeWeightMap.put(ruNode.getLong("id"), ruNode.getBigDecimal("nodeweight"));
        }
        return nodeWeightMap;
    }

    /**
     * 通过流程节点id查询所有任务
     *
     * @return 节点id与任务的映射
     */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        DynamicObject[] taskByNodeIds = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByNodeIds(nodeIds);
        // Groups tasks by the id in their flowrunode field. Node ids with no tasks get no key.
        return Arrays.stream(taskByNodeIds).collect(Collectors.groupingBy(task -> task.getLong("flowrunode")));
    }

    /**
     * 通过流程节点id查询可设置处理人的任务
     *
     * @return 节点id与任务的映射
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(List<Long> nodeIds) {
        // Same grouping as queryTaskByNodeIds, applied to the tasks the entity service returns as
        // able to take a handler.
        DynamicObject[] taskByNodeIds = FLOW_RU_TASK_ENTITY_SERVICE.queryCanSetHandlerTaskByNodeIds(nodeIds);
        return Arrays.stream(taskByNodeIds).collect(Collectors.groupingBy(task -> task.getLong("flowrunode")));
    }

    /**
     * 根据任务id查询任务
     *
     * @return 任务
     */
    public DynamicObject queryTaskByPk(Long taskId) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
    }


    /**
     * 通过任务id查询流程上一个节点的当前角色与之对应的任务Id
     * 未指定角色属性时取上一个节点的最后一个任务
     *
     * @return 任务id
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String prop) {
        // Finds the previous node as the one with index minus one in the same process. The first
        // node (index 1) has no predecessor and yields null.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return null;
        }
        Long preNodeId = (Long) FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index - 1).getPkValue();
        if (StringUtils.isEmpty(prop)) {
            // With no prop, the last task of the whole previous node is taken. With a prop, the
            // previous node's role matching it is found and its last task taken, or null is
            // returned when no role matches.
            return FLOW_RU_TASK_ENTITY_SERVICE.queryLastTaskByNodeId(preNodeId).getLong("id");
        }
        DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByProp(preNodeId, prop);
        if (ruRole != null) {
            return FLOW_RU_TASK_ENTITY_SERVICE.queryLastTaskByRoleId(ruRole.getLong("id")).getLong("id");
        }
        return null;
    }


    /**
     * 查询流程实例评级角色的所有任务
     *
     * @param ruProcId 流程实例id
     */
    public List<Long> queryLevelTask(Long ruProcId) {
        // The grade role is looked up per process. With none, an empty list is returned.
        DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.queryGradeRole(ruProcId);

        List<Long> taskIdList = new ArrayList<>();
        if (ruRole != null) {
            DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByRoleId(ruRole.getLong("id"));
            for (DynamicObject task : tasks) {
                taskIdList.add(task.getLong("id"));
            }

        }
        return taskIdList;
    }

    /**
     * 根据过程实例id查询流程状态
     */
    public String queryProcStatus(Long ruProcId) {
        // Returns the procstatus field of the process record.
        return FLOW_RU_PROC_ENTITY_SERVICE.queryProcStatus(ruProcId).getString("procstatus");
    }

    /**
     * 流程实例：pbs_flowrumonitor，处理人：流程发起人
     * 发送待办消息
     */
    protected void sendPendingMsg(DynamicObject ruProc) {
        // Notifies the process creator that the process waits on a pending role. The link opens
        // the monitor form on this process, and the evaluation object's file name and a process
        // name are passed as message parameters.
        Map<Long, String> objPerffileNames = Maps.newHashMapWithExpectedSize(1);
        DynamicObject[] workflows = WorkFlowEntityService.getInstance().getWorkFlowsByDefProcId(new HashSet<>(Collections.singleton(ruProc.getLong("defproc.id"))));
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(2);
        urlParams.put("formId", "pbs_flowrumonitor");
        urlParams.put("pkId", ruProc.getPkValue().toString());
        long userId = ruProc.getLong("creator.id");
        // Workflow type "3" takes names from the interview query; all other types take them from
        // the evaluation object query. Both return a map keyed by evaluation object id.
        if (HRStringUtils.equals(ruProc.getString("workflowtype"), "3")) {
            objPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryInterViewObjPerffileNamesByObjIds(Collections.singletonList(ruProc.getLong("actevalobj")));
        } else {
            objPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryActEvalObjPerffileNamesByObjIds(Collections.singletonList(ruProc.getLong("actevalobj")));
        }
        // When the creator reference reads 0, the raw creator field is used.
        if (userId == 0) {
            userId = ruProc.getLong("creator");
        }
        urlParams.put("actevalobj", HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ? "" : objPerffileNames.get(ruProc.getLong("actevalobj")));
        // The conditional covers the whole concatenation. With no file name, procname is empty.
        // Otherwise it is the file name followed by the first workflow's name, or the definition's
        // name when no workflow is found. Example: file name "A" and workflow "Review" give
        // "AReview".
        urlParams.put("procname", HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ? "" : objPerffileNames.get(ruProc.getLong("actevalobj")) + (workflows.length != 0 ?
                workflows[0].getString("name") : ruProc.getString("defproc.name")));
        // Pending notices go through the merge sender, unlike task notices.
        MERGE_MSG_SEND_SERVICE.sendMessageWithUrl(FlowRuMsgEnum.PENDING.getTemplateId(),
                Collections.singletonList(userId),
                ruProc,
                urlParams,
                FlowRuMsgEnum.PENDING.getTag());
    }

    /**
     * 任务改派
     * 1、被改派人新产生一条任务，复制原有任务的信息
     * 2、原来任务状态为“已失效”
     * 3、发消息给改派至的人处理。
     *
     * @param ruTaskId    运行态任务表id
     * @param newHandlerId 指定改派人
     * @return true.已改派, false.任务状态不允许改派
     */
    public boolean changeHandler(Long ruTaskId, Long newHandlerId) {
        // Only WAITING or PROCESSING tasks can be reassigned. Any other status returns false with
        // nothing changed.
        DynamicObject oldTask = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(ruTaskId);
        String taskStatus = oldTask.getString("taskstatus");
        if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
            return false;
        }
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // The old task is marked EXPIRED in memory before the new task is generated from it,
        // sharing the same time and modifier. Nothing is stored until the two saves below run.
        updateTaskStatus(oldTask, FlowRuTaskStatusEnum.EXPIRED.getCode(), date, userId);
        DynamicObject newTask = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByOldTask(oldTask, date, userId, newHandlerId);
        // TX.required() joins an outer transaction if there is one, so markRollback here can roll
        // back the caller's work too. A failure is logged and rethrown.
        TXHandle requiresNew = TX.required();
        try {
            FLOW_RU_TASK_ENTITY_SERVICE.saveOne(oldTask);
            FLOW_RU_TASK_ENTITY_SERVICE.saveOne(newTask);
        } catch (Exception exc) {
            LOG.error("changeHandler fail, oldTaskId:{}, newHandlerId:{}", ruTaskId, newHandlerId, exc);
            requiresNew.markRollback();
            throw new KDException(new ErrorCode("changeHandler",
                    String.format("changeHandler fail, oldTaskId:%s", ruTaskId)));
        } finally {
            requiresNew.close();
        }
        // The notice goes out after the transaction closes, and only when the save succeeded.
        FlowRunSupDomainService.getInstance().notifyHandler(
                oldTask.getDynamicObject("flowruproc"), newTask, FlowRuMsgEnum.START);
        return true;
    }

    /**
     * 更新任务状态
     */
    protected void updateTaskStatus(DynamicObject task, String taskStatus, Date date, long userId) {
        // Sets the status and stamps status time, modifier and modify time. Nothing is saved here.
        task.set("taskstatus", taskStatus);
        task.set("updatestatustime", date);
        task.set("modifier", userId);
        task.set("modifytime", date);
    }

    /**
     * 更新任务状态
     */
    public void updateTaskStatus(DynamicObject[] tasks, String taskStatus) {
        // One timestamp and the current user are shared by every task in the array. Saving is left
        // to the caller.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject task : tasks) {
            updateTaskStatus(task, taskStatus, date, userId);
        }
    }

    /**
     * 激活角色
     *
     * @param ruNode 运行态节点
     * @param ruProc 运行态实例
     * @return 角色激活过程中的状态, 节点激活用到, true.待处理, false正常启动
     */
    protected boolean activeRuRole(DynamicObject ruNode, DynamicObject ruProc, DynamicObject[] nextToActiveRoles) {
        // Brings a node's roles into play. Existing tasks are revived as waiting or pending. Roles
        // without tasks get tasks from their handler strategy or the replacement strategy, or, in
        // setting mode "10", a task with handler 0. Returns true when any role ends up pending.
        // Revived tasks are saved per role; new tasks and all roles are saved at the end.
        boolean isRolePending = Boolean.FALSE;

        Long ruNodeId = (Long) ruNode.getPkValue();
        DynamicObject[] ruRoles = nextToActiveRoles;
        // Roles passed by the caller take precedence. Otherwise the roles needing activation are
        // queried for the node.
        if (null == ruRoles || ruRoles.length == 0) {
            ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryNeedActiveRunRoleByNodeId(ruNodeId);
        }
        // A node with no roles to activate aborts with an exception.
        if (null == ruRoles || ruRoles.length == 0) {
            String msg = String.format("activeRuRole: runtime role is missing, ruNodeId:%s", ruNodeId);
            LOG.error(msg);
            throw new KDException(new ErrorCode("activeRuRole", msg));
        }
        List<DynamicObject> taskList = new ArrayList<>(ruRoles.length);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        Long ruProcId = (Long) ruProc.getPkValue();

        List<Long> ruRoleIds = Arrays.stream(ruRoles).map(o -> o.getLong("id")).collect(Collectors.toList());
        DynamicObject[] taskDynsTmp = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> ruRoleTaskMap = new HashMap<>(16);
        // Builds a map from runtime role id to its tasks.
        for (DynamicObject taskDyn : taskDynsTmp) {
            if (CollectionUtils.isEmpty(ruRoleTaskMap.get(taskDyn.getLong("flowrurole.id")))) {
                List<DynamicObject> taskTmpList = new ArrayList<>(10);
                taskTmpList.add(taskDyn);
                ruRoleTaskMap.put(taskDyn.getLong("flowrurole.id"), taskTmpList);
            } else {
                List<DynamicObject> taskTmpList = ruRoleTaskMap.get(taskDyn.getLong("flowrurole.id"));
                taskTmpList.add(taskDyn);
                ruRoleTaskMap.put(taskDyn.getLong("flowrurole.id"), taskTmpList);
            }
        }

        //处理人有效性，汇总，批量查询
        List<Long> handlerIdList = new ArrayList<>(10);
        // Every existing task's handler id is gathered so handler validity can be checked in one
        // batch query.
        for (Map.Entry<Long, List<DynamicObject>> taskEntry : ruRoleTaskMap.entrySet()) {
            for (DynamicObject taskDyn : taskEntry.getValue()) {
                handlerIdList.add(taskDyn.getLong("handler.id"));
            }
        }

        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerDomainService();

        // Maps each handler id to whether the user is enabled. An id missing from the map is
        // treated as valid below.
        Map<Long, Boolean> userValidMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(handlerIdList);
        List<DynamicObject> allRoleTaskList = new ArrayList<>(10);
        for (DynamicObject ruRole : ruRoles) {
            List<DynamicObject> addTaskList = new ArrayList<>(10);
            boolean isPending = Boolean.FALSE;
            // 1.1获取常态运行角色
            // 非首节点且非“未激活"状态的角色 ,非“待加签”状态的角色，非“被退回”的角色，非“待处理”的角色
            if (ruNode.getInt("index") != 1
                    && !FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(ruRole.getString("rolestatus"))
                    && !FlowRuRoleStatusEnum.BE_WAITTING.getCode().equals(ruRole.getString("rolestatus"))
                    && !FlowRuRoleStatusEnum.RETURNED.getCode().equals(ruRole.getString("rolestatus"))
                    && !FlowRuRoleStatusEnum.PENDING.getCode().equals(ruRole.getString("rolestatus"))) {
                // On any node except the first, a role must be NOT_ACTIVE, BE_WAITTING, RETURNED
                // or PENDING. Any other status throws here and stops activation of the remaining
                // roles.
                String msg = String.format("activeRuRole: runtime role status is invalid, ruRoleId:%s",
                        ruRole.getPkValue());
                LOG.error(msg);
                throw new KDException(new ErrorCode("activeRuRole", msg));
            }

            // This branch runs when issethandler is "1" or the role already has tasks. Otherwise
            // handlers are resolved and tasks generated.
            List<DynamicObject> taskTempList = ruRoleTaskMap.get(ruRole.getLong("id"));
            //任务是否已经设置处理人
            if ((!HRStringUtils.isEmpty(ruRole.getString("issethandler")) && "1".equals(ruRole.getString("issethandler"))) || !CollectionUtils.isEmpty(taskTempList)) {
                //已有执行任务
                DynamicObject[] taskDynArr = null == taskTempList ? new DynamicObject[0] : taskTempList.toArray(new DynamicObject[0]);
                // A role flagged as set but without tasks has no handler yet and waits as pending.
                isPending = taskDynArr.length == 0;
                // EXPIRED and PROCESSED tasks are left as they are. Every other task is restamped
                // and its status recomputed.
                for (DynamicObject taskDyn : taskDynArr) {
                    if (taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())
                            || taskDyn.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        continue;
                    }
                    taskDyn.set("modifier", userId);
                    taskDyn.set("modifytime", date);
                    Long handler = taskDyn.getLong("handler.id");
                    // A null or 0 handler, or a handler the validity map marks disabled, makes the
                    // task PENDING and the role pending. An enabled handler gives BE_WAITTING on
                    // manual-operation nodes and WAITING otherwise.
                    if (null == handler || handler.equals(0l)
                            || !userValidMap.isEmpty() && Objects.nonNull(userValidMap.get(handler)) && !userValidMap.get(handler)) {
                        isPending = true;
                        taskDyn.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                    } else {
                        if (ruNode.getBoolean("flownodedef.manualop")) {
                            taskDyn.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                        } else {
                            taskDyn.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                        }
                    }

                    // Every revived task has its rollback flag cleared.
                    taskDyn.set("isrollbacked", 0);
                    taskDyn.set("updatestatustime", date);
                }
                // These tasks are saved now and are not added to addTaskList, so the status loop
                // after the branch does not touch them.
                FLOW_RU_TASK_ENTITY_SERVICE.save(taskDynArr);
                Collections.addAll(taskList, taskDynArr);
            } else {
                // With no existing tasks, the role's own handler strategy is queried first.
                Map<Long, List<Long>> procHandlerMap = FLOW_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(Collections.singletonList(ruProcId), ruRole.getLong("flowdefrole.id"), ruProc);

                List<Long> handlerIds = procHandlerMap.get(ruProcId);

                // A single handler id of 0 counts as no handler, the same as an empty list.
                if (!CollectionUtils.isEmpty(handlerIds) && !(handlerIds.size() == 1 && handlerIds.get(0).equals(0l))) {
                    //生成任务
                    ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
                    List<DynamicObject> roleTaskList = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode, ruRole, handlerIds, false);
                    taskList.addAll(roleTaskList);
                    addTaskList.addAll(roleTaskList);
                } else {
                    //记录日志，无执行人情况
                    String msg = String.format("batchQueryFlowRoleHandler: not found handler, roleId:%s", ruRole.getLong("id"));
                    LOG.error(msg);

                    //流程实例角色处理人策略
                    List<Long> nodeHandlerList = new ArrayList<>(10);
                    // Replacement handlers are tried only when the node has a handler type.
                    if (null != ruNode.getDynamicObject("handlertype")) {
                        // 获取替代角色处理人策略
                        nodeHandlerList = FLOW_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(ruProcId, ruNode.getDynamicObject("handlertype").getLong("id"), ruRole);
                    }
                    // With no replacement handler either, the role becomes pending. In setting
                    // mode "10", a task with handler 0 is still generated. In other modes the role
                    // gets no task.
                    if (CollectionUtils.isEmpty(nodeHandlerList)) {
                        String nodeHandlerMsg = String.format("queryReplaceFlowRoleHandler: not found handler, roleId:%s", ruRole.getLong("id"));
                        LOG.error(nodeHandlerMsg);
                        isPending = true;
                        ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
                        if ("10".equals(ruProc.getString("settingmode"))) {
                            //自动模式下生成处理人为0的空待办
                            nodeHandlerList = new ArrayList<>(10);
                            nodeHandlerList.add(0L);
                            List<DynamicObject> defaultTaskList = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode, ruRole, nodeHandlerList, true);
                            taskList.addAll(defaultTaskList);

                            addTaskList.addAll(defaultTaskList);
                            //记录日志
                            String emptyTaskMsg = String.format("auto mode create empty handler task,roleId :%s", ruRole.getLong("id"));
                            LOG.error(emptyTaskMsg);
                        }

                    } else {
                        // When replacement handlers are found, tasks are generated with the last
                        // argument true, as for the handler-0 task; primary handlers pass false.
                        List<DynamicObject> replaceTaskList = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruNode,
                                ruRole, nodeHandlerList, true);
                        taskList.addAll(replaceTaskList);
                        addTaskList.addAll(replaceTaskList);
                    }
                }
            }
            // RUNNING is set for every role here, overriding a PENDING set above. The check
            // further down restores PENDING when isPending is true.
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            allRoleTaskList.addAll(addTaskList);
            //判断当前角色有无处理人
            for (DynamicObject task : addTaskList) {
                // Only newly generated tasks are walked. The first PENDING task marks the role
                // pending and stops the loop, so later tasks keep their generated status. Earlier
                // tasks are set to BE_WAITTING or WAITING according to the manual-operation flag.
                if (task.getString("taskstatus").equals(FlowRuTaskStatusEnum.PENDING.getCode())) {
                    isPending = Boolean.TRUE;
                    break;
                }
                if (ruNode.getBoolean("flownodedef.manualop")) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                } else {
                    task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                }

            }
            // One pending role makes the whole activation pending, and activeRuNode uses that
            // result to mark the node.
            if (isPending) {
                isRolePending = Boolean.TRUE;
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
            }

            ruRole.set("updatestatustime", date);
            ruRole.set("modifier", userId);
            ruRole.set("modifytime", date);
        }

        // New tasks from all roles are saved in one batch, followed by all roles with their status
        // and stamps.
        if (allRoleTaskList.size() > 0) {
            DynamicObject[] tasks = allRoleTaskList.toArray(new DynamicObject[0]);
            FLOW_RU_TASK_ENTITY_SERVICE.save(tasks);
        }

        FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoles);
        return isRolePending;
    }

    /**
     * 激活节点
     *
     * @param ruNode 运行态节点
     * @param ruProc 运行态流程
     * @return 节点激活过程中的状态, 流程激活用到, true.待处理, false正常启动
     */
    protected boolean activeRuNode(DynamicObject ruNode, DynamicObject ruProc) {
        boolean isPending;
        // Only NOT_ACTIVE, BE_WAITTING or RETURNED nodes have their roles activated. Any other
        // status is logged, and the node is treated as pending without touching its roles.
        if (!FlowRuNodeStatusEnum.NOT_ACTIVE.getCode().equals(ruNode.getString("nodestatus"))
                && !FlowRuNodeStatusEnum.BE_WAITTING.getCode().equals(ruNode.getString("nodestatus"))
                && !FlowRuNodeStatusEnum.RETURNED.getCode().equals(ruNode.getString("nodestatus"))) {
            String msg = String.format("activeRuNode: runtime node status is invalid, ruNodeId:%s",
                    ruNode.getPkValue());
            LOG.error(msg);
            isPending = Boolean.TRUE;
        } else {
            isPending = activeRuRole(ruNode, ruProc, null);
        }
        // A pending node gets PENDING and, unless the workflow type is "3", a pending notice to
        // the process creator; otherwise it gets RUNNING. In both cases start and status times are
        // reset and the node is saved.
        if (isPending) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.PENDING.getCode());
            if (!"3".equals(ruProc.getString("workflowtype"))) {
                sendPendingMsg(ruProc);
            }
        } else {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        }
        Date date = new Date();
        ruNode.set("starttime", date);
        ruNode.set("updatestatustime", date);
        ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
        ruNode.set("modifytime", date);
        FLOW_RU_NODE_ENTITY_SERVICE.saveOne(ruNode);
        return isPending;
    }


    /**
     * 查询指定流程实例和节点下的所有流程实例角色信息
     *
     * @param ruProcId 流程实例id
     * @param ruNodeId 节点id
     */
    public List<FlowRuRoleBo> getRoleByProcIdAndNodeId(Long ruProcId, Long ruNodeId) {

        // A null or 0 value for either id logs a localized message and returns an empty list
        // instead of throwing.
        if (null == ruProcId || ruProcId == 0 || null == ruNodeId || ruNodeId == 0) {
            String message = MessageFormat.format(
                    ResManager.loadKDString("流程实例ID：“{0}”，节点实例ID：“{1}”，入参校验不通过。", "FlowRunSupDomainService_14",
                            "opmc-pbs-business"),
                    ruProcId, ruNodeId);
            LOG.error(message);


            return new ArrayList<>();
        }

        // Each role is reloaded in full through getRuRoleInstance, which costs one role load and
        // one task query per role.
        DynamicObject[] roleDefs = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByProcIdAndNodeId(ruProcId, ruNodeId);
        List<FlowRuRoleBo> flowRuRoleBoList = new ArrayList<>(roleDefs.length);
        for (DynamicObject roRole : roleDefs) {
            long roRoleId = roRole.getLong("id");
            FlowRuRoleBo flowRuRoleBo = getRuRoleInstance(roRoleId);
            flowRuRoleBoList.add(flowRuRoleBo);
        }
        return flowRuRoleBoList;
    }


    /**
     * 查询指定评估项上所有实例信息包括下属(流程实例、流程节点、流程角色实例)
     *
     * @param actEvalObjId 评估对象id
     */
    public List<WorkflowRuProcBo> getAllNodesByActevalobjId(Long actEvalObjId) {

        // Same input rule as getRoleByProcIdAndNodeId: a null or 0 id gives an empty list.
        if (null == actEvalObjId || actEvalObjId == 0) {
            String message = MessageFormat.format(
                    ResManager.loadKDString("评估对象ID：“{0}”，入参校验不通过。", "FlowRunSupDomainService_15",
                            "opmc-pbs-business"),
                    actEvalObjId);
            LOG.error(message);

            return new ArrayList<>();
        }
        List<Long> actEvalObjIds = new ArrayList<>();
        actEvalObjIds.add(actEvalObjId);
        // Each process is assembled by getRuProcInstance, which loads its nodes and their roles
        // and tasks, so the cost grows with the whole tree.
        DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(actEvalObjIds);
        List<WorkflowRuProcBo> flowRuProcBoList = new ArrayList<>(ruProcs.length);
        for (DynamicObject ruProc : ruProcs) {
            WorkflowRuProcBo flowRuProcBo = getRuProcInstance(ruProc.getLong("id"));
            flowRuProcBoList.add(flowRuProcBo);
        }
        return flowRuProcBoList;
    }

    /**
     * 根据评估对象id查询流程信息
     *
     * @param actEvalObjIds 评估对象id
     */
    public WorkflowInfoBo getFlowInfoByActObjId(List<Long> actEvalObjIds) {
        WorkflowInfoBo workflowInfoBo = new WorkflowInfoBo();
        // An empty or null id list yields a bo with four empty maps, so callers can read every map
        // without null checks.
        if (CollectionUtils.isEmpty(actEvalObjIds)) {
            String message = MessageFormat.format(ResManager.loadKDString("评估对象ID：“{0}”，入参校验不通过。", "FlowRunSupDomainService_15",
                            "opmc-pbs-business"),
                    actEvalObjIds);
            LOG.warn(message);

            workflowInfoBo.setKeyActObjIdValProc(new HashMap<>(16));
            workflowInfoBo.setKeyProcIdValNode(new HashMap<>(16));
            workflowInfoBo.setKeyNodeIdValTask(new HashMap<>(16));
            workflowInfoBo.setKeyTaskIdValRole(new HashMap<>(16));
        } else {
            DynamicObject[] ruProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByActObjIds(actEvalObjIds);

            // Processes are grouped by evaluation object id.
            Map<Long, List<DynamicObject>> keyActObjIdValProc = Arrays.stream(ruProcs)
                    .collect(Collectors.groupingBy(proc -> proc.getLong("actevalobj")));
            workflowInfoBo.setKeyActObjIdValProc(keyActObjIdValProc);

            List<Long> ruProcIds = Arrays.stream(ruProcs)
                    .map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());

            DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryNodeByProcIds(ruProcIds);
            // Nodes are sorted by index before grouping, and grouping keeps encounter order, so
            // each process's node list is in index order.
            Map<Long, List<DynamicObject>> keyProcIdValNode = Arrays.stream(ruNodes).sorted(Comparator.comparing(node -> node.getInt("index")))
                    .collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
            workflowInfoBo.setKeyProcIdValNode(keyProcIdValNode);

            List<Long> ruNodeIds = Arrays.stream(ruNodes)
                    .map(node -> node.getLong("id")).distinct().collect(Collectors.toList());

            // Expired tasks are left out of both the node-to-task map and the task-to-role map.
            DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskWithoutExpiredByNodeIds(ruNodeIds);
            Map<Long, List<DynamicObject>> keyNodeIdValTask = Arrays.stream(ruTasks)
                    .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
            workflowInfoBo.setKeyNodeIdValTask(keyNodeIdValTask);

            // Each task maps to a new, empty role object carrying only the role id and name read
            // from the task, not the stored role record.
            Map<Long, DynamicObject> keyTaskIdValRole = Arrays.stream(ruTasks)
                    .collect(Collectors.toMap(task -> task.getLong("id"), taskY -> {
                        DynamicObject role = FLOW_RU_ROLE_ENTITY_SERVICE.generateEmptyDynamicObject();
                        role.set("id", taskY.getLong("flowrurole.id"));
                        role.set("name", taskY.getString("flowrurole.name"));
                        return role;
                    }));
            workflowInfoBo.setKeyTaskIdValRole(keyTaskIdValRole);
        }

        return workflowInfoBo;
    }


    /**
     * 查询流程实例
     *
     * @param ruProcId 流程实例id
     */
    public WorkflowRuProcBo getRuProcInstance(Long ruProcId) {

        // A null or 0 id logs and returns an empty bo.
        if (null == ruProcId || ruProcId == 0) {
            String message = MessageFormat.format(ResManager.loadKDString("流程实例ID：{0}，入参校验未通过。", "FlowRunSupDomainService_16",
                            "opmc-pbs-business"),
                    ruProcId);
            LOG.error(message);


            return new WorkflowRuProcBo();
        }

        // 设置流程实例对象
        DynamicObject ruProc = FLOW_RU_PROC_ENTITY_SERVICE.loadSingle(ruProcId);
        // The workflow is looked up by the process's flowv field. With no process, both workflow
        // and process stay null in the bo.
        DynamicObject workflow = ruProc == null ? null : WORK_FLOW_ENTITY_SERVICE.getWorkflowById(ruProc.getLong("flowv"));
        WorkflowRuProcBo flowRuProcBo = new WorkflowRuProcBo();

        // The definition process is attached only when the process exists and references one.
        if (!HRObjectUtils.isEmpty(ruProc) && ruProc.getDynamicObject("defproc") != null) {
            // 流程实例定义
            long defProcId = ruProc.getDynamicObject("defproc").getLong("id");
            DynamicObject procDef = FLOW_DEF_PROC_ENTITY_SERVICE.loadSingle(defProcId);
            flowRuProcBo.setFlowdefDyn(procDef);
        }
        flowRuProcBo.setFlowruproc(ruProc);
        flowRuProcBo.setWorkflowDyn(workflow);
        // 节点
        DynamicObject[] ruNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcId(ruProcId);
        // The node list is attached before it is filled. Each node is built by getRuNodeInstance
        // together with its roles and tasks.
        List<FlowRuNodeBo> flowRuNodeBoList = new LinkedList<>();
        flowRuProcBo.setFlowRuNodeBoList(flowRuNodeBoList);
        for (DynamicObject ruNode : ruNodes) {
            long ruNodeId = ruNode.getLong("id");
            // 设置流程节点对象
            FlowRuNodeBo flowRuNodeBo = getRuNodeInstance(ruNodeId);
            flowRuNodeBoList.add(flowRuNodeBo);
        }
        return flowRuProcBo;
    }


    /**
     * 查询流程实例节点
     *
     * @param ruNodeId 节点实例id
     */
    public FlowRuNodeBo getRuNodeInstance(Long ruNodeId) {

        if (null == ruNodeId || ruNodeId == 0) {
            String message = MessageFormat.format(
                    ResManager.loadKDString("节点实例ID：{0}，入参校验未通过。", "FlowRunSupDomainService_17",
                            "opmc-pbs-business"),
                    ruNodeId);
            LOG.error(message);


            return new FlowRuNodeBo();
        }


        // 设置节点对象
        DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.loadSingle(ruNodeId);
        // Built the same way as the process view: the runtime record, then the definition when
        // referenced, then one role view per role.
        FlowRuNodeBo flowRuNodeBo = new FlowRuNodeBo();
        flowRuNodeBo.setFlowRuNode(ruNode);

        if (!HRObjectUtils.isEmpty(ruNode) && ruNode.getDynamicObject("flownodedef") != null) {
            // 流程节点定义
            DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE
                    .getFlowDefNode(ruNode.getDynamicObject("flownodedef").getLong("id"));
            flowRuNodeBo.setFlowDefNode(flowDefNode);
        }

        // 角色
        DynamicObject[] ruRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByNodeId(ruNodeId);
        List<FlowRuRoleBo> flowRuRoleBoList = new LinkedList<>();
        flowRuNodeBo.setFlowRuRoleBoList(flowRuRoleBoList);
        for (DynamicObject roRole : ruRoles) {
            long roRoleId = roRole.getLong("id");
            // 设置流程角色实例
            FlowRuRoleBo flowRuRoleBo = getRuRoleInstance(roRoleId);
            flowRuRoleBoList.add(flowRuRoleBo);
        }

        return flowRuNodeBo;
    }


    /**
     * 查询流程实例节点角色
     *
     * @param ruRoleId 角色实例id
     */
    public FlowRuRoleBo getRuRoleInstance(Long ruRoleId) {

        if (null == ruRoleId || ruRoleId == 0) {
            String message = MessageFormat.format(ResManager.loadKDString("角色实例ID：{0}，入参校验未通过。", "FlowRunSupDomainService_18",
                            "opmc-pbs-business"),
                    ruRoleId);
            LOG.error(message);


            return new FlowRuRoleBo();
        }


        // Loads the runtime role, then its definition role when one is referenced.
        DynamicObject ruRole = FLOW_RU_ROLE_ENTITY_SERVICE.loadSingle(ruRoleId);

        FlowRuRoleBo flowRuRoleBo = new FlowRuRoleBo();
        flowRuRoleBo.setFlowRuRole(ruRole);

        if (!HRObjectUtils.isEmpty(ruRole) && ruRole.getDynamicObject("flowdefrole") != null) {
            // 流程角色定义
            DynamicObject roleDef = FLOW_DEF_ROLE_ENTITY
                    .loadSingle(ruRole.getDynamicObject("flowdefrole").getLong("id"));
            flowRuRoleBo.setFlowDefRole(roleDef);
        }

        // 任务
        DynamicObject[] ruTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryAllTaskByRoleId(ruRoleId);

        // The task list is set only when the role has tasks.
        if (ruTasks.length > 0) {
            // 流程角色任务
            flowRuRoleBo.setFlowRuTaskList(Arrays.asList(ruTasks));
        }
        return flowRuRoleBo;
    }

    /**
     * 查询排序号小于指定角色顺序号的角色
     *
     * @param flowRuRoleId 当前角色id
     * @return 角色对象
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        return FLOW_RU_ROLE_ENTITY_SERVICE.queryLessThanRoleSortRoles(flowRuRoleId);
    }

    /**
     * 判断当前角色是否是第一个角色
     *
     * @param flowRuRoleId 当前角色id
     * @return true: 第一个角色;false:不是第一个角色
     */
    public boolean isFirstRole(Long flowRuRoleId) {
        return FLOW_RU_ROLE_ENTITY_SERVICE.isFirstRole(flowRuRoleId);
    }

    /**
     * 查询排序号小于指定角色顺序号的非跨节点角色
     *
     * @param flowRuRoleId 当前角色id
     * @return 角色对象
     */
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long flowRuRoleId) {
        return FLOW_RU_ROLE_ENTITY_SERVICE.queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
    }

    /**
     * 根据角色顺序查询出角色下的最后一个任务
     *
     * @param ruRoleIds 角色id
     * @return 任务对象
     */
    public DynamicObject queryLastTaskByRoleIds(List<Long> ruRoleIds) {
        // Returns the first element of the entity query's result, or null when it returns nothing.
        DynamicObject[] dynamicObjects = FLOW_RU_TASK_ENTITY_SERVICE.queryLastTaskByRoleIds(ruRoleIds);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        return dynamicObjects[0];
    }

    /**
     * 判断当前节点是否是第一个节点
     *
     * @param taskId 当前作业id
     * @return true: 第一个节点;false:不是第一个节点
     */
    public boolean queryIsFirstNode(Long taskId) {
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        int index = task.getInt("flowrunode.index");
        // Index 1 marks the first node of a process.
        if (index == 1) {
            return true;
        }
        return false;
    }

    /**
     * 查询上一个节点中轮次最大的全部角色
     *
     * @param taskId 当前作业id
     * @return 角色id集合
     */
    public List<Long> queryPreNodeLastRole(Long taskId) {
        // Works on the roles of the node whose index is one less than the task's node. Returns an
        // empty list when the task is on the first node or no such node exists.
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new ArrayList<>(10);
        }
        DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index - 1);
        if (ruNodeDy == null) {
            return new ArrayList<>(10);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByNodeId(preNodeId);

        List<Long> maxOverSortRoleIds = new ArrayList<>(10);
        if (roles != null) {
            DynamicObject maxRole = null;
            // Scans the array from the end, and the reference round is that of the last non-null
            // role. The result is all roles sharing that turnoversort, in reverse array order.
            // This is the largest round when the query returns roles sorted ascending by round.
            // Example: rounds [1, 2, 2] give the two round-2 roles.
            for (int i = roles.length - 1; i >= 0; i--) {
                DynamicObject role = roles[i];
                if (role != null) {
                    if (maxRole == null) {
                        maxRole = role;
                    }
                    int turnOverSort = role.getInt("turnoversort");
                    int maxSort = maxRole.getInt("turnoversort");
                    if (maxSort == turnOverSort) {
                        maxOverSortRoleIds.add(role.getLong("id"));
                    }
                }
            }
        }
        return maxOverSortRoleIds;
    }

    /**
     * 查询上一个非跨节点节点中轮次最大的全部角色
     *
     * @param taskId 当前作业id
     * @return 角色id集合
     */
    public List<Long> queryPreNotCrossNodeLastRole(Long taskId) {
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new ArrayList<>(10);
        }
        // Same as queryPreNodeLastRole, except the previous node is found by
        // queryNotPreCrossRuNode, and a node whose primary key is null or 0 also yields an empty
        // list.
        DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryNotPreCrossRuNode(procId, index - 1);
        if (ruNodeDy == null) {
            return new ArrayList<>(10);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        if (preNodeId == null || 0 == preNodeId) {
            return new ArrayList<>(10);
        }
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByNodeId(preNodeId);

        List<Long> maxOverSortRoleIds = new ArrayList<>(10);
        if (roles != null) {
            DynamicObject maxRole = null;
            for (int i = roles.length - 1; i >= 0; i--) {
                DynamicObject role = roles[i];
                if (role != null) {
                    if (maxRole == null) {
                        maxRole = role;
                    }
                    int turnOverSort = role.getInt("turnoversort");
                    int maxSort = maxRole.getInt("turnoversort");
                    if (maxSort == turnOverSort) {
                        maxOverSortRoleIds.add(role.getLong("id"));
                    }
                }
            }
        }
        return maxOverSortRoleIds;
    }

    /**
     * 查询上一个节点的最后一个角色的流程角色与ru流程角色构成的map
     *
     * @param taskId 当前作业id
     * @return map集合
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {

        /**
         * 1.查询上一节点
         * 2.查询上一节点角色
         * 3.查询上层角色中轮次最大
         */
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        // Same search as queryPreNodeLastRole, but the result maps definition role id to runtime
        // role id.
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new HashMap<>(16);
        }
        DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index - 1);
        if (ruNodeDy == null) {
            return new HashMap<>(16);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByNodeId(preNodeId);

        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        //从后往前找
        for (int i = roles.length - 1; i >= 0; i--) {
            DynamicObject role = roles[i];
            if (role != null) {
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    // If two roles in the reference round share a definition role, the one earlier
                    // in the array is visited later and wins. Example: rounds [1, 2, 2] with
                    // definition role 7 on both round-2 roles map 7 to the first of the two.
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
        }
        return sortRoleMap;
    }

    /**
     * 查询上一个非跨节点节点的最后一个角色的流程角色与ru流程角色构成的map
     *
     * @param taskId 当前作业id
     * @return map集合
     */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {

        /**
         * 1.查询上一节点
         * 2.查询上一节点角色
         * 3.查询上层角色中轮次最大
         */
        DynamicObject task = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTaskByPk(taskId);
        Long procId = task.getLong("flowruproc");
        int index = task.getInt("flowrunode.index");
        if (index == 1) {
            return new HashMap<>(16);
        }
        // Same as queryPreNodeLastRoleMap, with the previous node taken from
        // queryNotPreCrossRuNode.
        DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryNotPreCrossRuNode(procId, index - 1);
        if (ruNodeDy == null) {
            return new HashMap<>(16);
        }
        Long preNodeId = (Long) ruNodeDy.getPkValue();
        DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryRoleByNodeId(preNodeId);

        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        //从后往前找
        for (int i = roles.length - 1; i >= 0; i--) {
            DynamicObject role = roles[i];
            if (role != null) {
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
        }
        return sortRoleMap;
    }


    /**
     * 根据节点定义id查询有关的所有角色定义
     *
     * @param nodeIds 流程节点定义
     * @return 流程角色定义
     */
    public DynamicObject[] queryRoleDefByNodeDef(List<Long> nodeIds) {
        // Returns the definition roles whose defnode is in the list, loading only id and rolename.
        QFilter qFilter = new QFilter("defnode", "in", nodeIds);
        DynamicObject[] flowDefRoles = FLOW_DEF_ROLE_ENTITY.query("id,rolename", new QFilter[]{qFilter});
        return flowDefRoles;

    }

    /**
     * 根据节点实例id和轮次顺序查询所有当前轮次顺序下的角色实例
     *
     * @param ruNodeId     节点id
     * @param turnOverSort 轮次
     * @return 角色集合信息
     */
    public FlowRuNodeBo querySpecifyRoles(long ruNodeId, int turnOverSort) {
        // Keeps the node's roles in the given round. When none match and the node belongs to a
        // process, it moves to the node with the next index, keeps that node's round-1 roles, and
        // returns that node's view instead.
        FlowRuNodeBo ruNodeInstance = this.getRuNodeInstance(ruNodeId);
        List<FlowRuRoleBo> flowRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
        List<FlowRuRoleBo> flowRuRoleBos = flowRuRoleBoList.stream().map(flowRuRoleBo -> {
            DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
            if (turnOverSort == flowRuRole.getInt("turnoversort")) {
                return flowRuRoleBo;
            }
            return null;
        }).filter(obj -> Optional.ofNullable(obj).isPresent()).collect(Collectors.toList());

        if (flowRuRoleBos.isEmpty()) {
            DynamicObject flowRuNode = ruNodeInstance.getFlowRuNode();
            if (!HRObjectUtils.isEmpty(flowRuNode.getDynamicObject("flowruproc"))) {
                long ruProcId = flowRuNode.getDynamicObject("flowruproc").getLong("id");
                int index = flowRuNode.getInt("index");
                DynamicObject[] nodes = this.queryAllNodeByProcId(ruProcId);
                // The next node is the one with index plus one among all nodes of the process.
                // When there is none, the original node is returned with an empty role list.
                DynamicObject nextNode = Arrays.stream(nodes).filter(node -> (index + 1) == node.getInt("index")).findFirst().orElse(null);
                if (!HRObjectUtils.isEmpty(nextNode)) {
                    ruNodeInstance = this.getRuNodeInstance(nextNode.getLong("id"));
                    List<FlowRuRoleBo> nextNodeRuRoleBoList = ruNodeInstance.getFlowRuRoleBoList();
                    flowRuRoleBos = nextNodeRuRoleBoList.stream().map(flowRuRoleBo -> {
                        DynamicObject flowRuRole = flowRuRoleBo.getFlowRuRole();
                        if (flowRuRole.getInt("turnoversort") == 1) {
                            return flowRuRoleBo;
                        }
                        return null;
                    }).filter(obj -> Optional.ofNullable(obj).isPresent()).collect(Collectors.toList());
                }
            }
        }
        // The returned bo carries only the filtered roles, replacing the full list.
        ruNodeInstance.setFlowRuRoleBoList(flowRuRoleBos);
        return ruNodeInstance;

    }

    /**
     * @description 判断流程定义是否存在汇总评分节点 如果存在汇总评分节点返回false，不存在汇总评分节点返回true
     * @param ruProcId 流程实例id
     */
    public boolean notExistEvalSumNode(Long ruProcId) {
        // Scans the definition process's node entries for a batch summary score node type and
        // returns false as soon as one is found.
        DynamicObject ruProcDyo = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(ruProcId);
        DynamicObject flowDefDyo = FLOW_DEF_PROC_ENTITY_SERVICE.getFlowDefProcByPkValue(ruProcDyo.getLong("defproc.id"));
        DynamicObjectCollection nodeColl = flowDefDyo.getDynamicObjectCollection("nodeentry");
        for (DynamicObject node : nodeColl) {
            if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(node.getLong("nodetype.id"))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 根据流程节点id集合查询所有流程节点
     *
     * @param flowRuNodeIds 流程节点id
     * @return 流程节点集合
     */
    public DynamicObject[] queryByRuNodeIds(List<Long> flowRuNodeIds) {
        return FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(flowRuNodeIds);
    }

    /**
     * 获取上一节点最后被处理的任务
     *
     * @param taskMap      任务map,key任务id，value指标id集合
     * @param isScoreNext  是否评分信任的角色
     */
    public FlowPreTaskResultBo getPreTask(Map<Long, List<Long>> taskMap, boolean isScoreNext){
        // Wraps each task id and its indicator ids into a parameter bo with the same score-next
        // flag, then runs the batch.
        List<PreTaskParamBo> preTaskParamBos = new ArrayList<>(taskMap.size());
        for (Map.Entry<Long, List<Long>> entry : taskMap.entrySet()) {
            PreTaskParamBo bo = new PreTaskParamBo();
            bo.setTaskId(entry.getKey());
            bo.setIndicatorIds(entry.getValue());
            bo.setScoreNext(isScoreNext);
            preTaskParamBos.add(bo);
        }
        List<FlowPreTaskResultBo> flowPreTaskResultBos = batchGetPreTask(preTaskParamBos);
        // Only the first result is returned, in the order the map entries were iterated. An empty
        // result yields a fresh empty bo.
        return CollectionUtils.isNotEmpty(flowPreTaskResultBos) ? flowPreTaskResultBos.get(0) : new FlowPreTaskResultBo();
    }

    /**
     * 批量获取上一节点最后被处理的任务
     *
     * @param preTaskParamBos      批量参数
     */
    public List<FlowPreTaskResultBo> batchGetPreTask(List<PreTaskParamBo> preTaskParamBos) {
        //待调整的任务Ids
        List<Long> taskIds = preTaskParamBos.stream().map(PreTaskParamBo::getTaskId).collect(Collectors.toList());
        //待调整的任务集合
        List<DynamicObject> targetTasks = Arrays.stream(FlowRuTaskEntityService.getInstance().queryOriginalTasksByIds(taskIds)).collect(Collectors.toList());
        // Maps task id to process id and to role id. A repeated task id keeps its first value.
        Map<Long, Long> keyTaskValProcId = targetTasks.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowruproc.id"), (oldKey, newKey) -> oldKey));
        Map<Long, Long> keyTaskValRoleId = targetTasks.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrurole.id"), (oldKey, newKey) -> oldKey));
        List<Long> ruProcIds = targetTasks.stream().map(task -> task.getLong("flowruproc.id")).distinct().collect(Collectors.toList());
        // Collects the nodes the tasks sit on. One current node is then kept per process: the
        // first one found when a process has tasks on several nodes.
        List<Long> currentNodeIds = targetTasks.stream().map(task -> task.getLong("flowrunode.id")).distinct().collect(Collectors.toList());
        //查询出所有执行流程包含的节点
        List<DynamicObject> ruNodes = Arrays.stream(FlowRuNodeEntityService.getInstance().queryOriginalNodeByProcIds(ruProcIds)).collect(Collectors.toList());
        //按流程实例id分组所有节点
        Map<Long, List<DynamicObject>> keyProcValNodes = ruNodes.stream().collect(Collectors.groupingBy(node -> node.getLong("flowruproc.id")));
        //查询当前调整的角色节点
        List<DynamicObject> currentNodes = ruNodes.stream().filter(node -> currentNodeIds.contains(node.getLong("id"))).collect(Collectors.toList());
        //定义所有执行流程当前调整节点
        Map<Long, DynamicObject> keyProcValCurrentNode = currentNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY, (oldKey, newKey) -> oldKey));
        List<DynamicObject> newNodes = new ArrayList<>(10);
        //定义当前调整节点的前一个节点
        List<DynamicObject> preNodes = new ArrayList<>(10);
        //获取每个流程当前节点的前一个节点
        for (Long ruProcId : ruProcIds) {
            //获取当前执行流程的所有节点
            List<DynamicObject> nodes = keyProcValNodes.get(ruProcId);
            //获取该流程的调整节点
            DynamicObject currentNode = keyProcValCurrentNode.get(ruProcId);
            //节点是否存在
            if (!HRObjectUtils.isEmpty(currentNode)) {
                //获取调整节点的前一个节点
                List<DynamicObject> nextNodes = nodes.stream().filter(node -> node.getInt("index") == (currentNode.getInt("index") - 1)).collect(Collectors.toList());
                // The previous node is the one with index one less in the same process. None is
                // added when the current node is the first.
                preNodes.addAll(nextNodes);
            }
        }
        //合并调整的节点与前一个节点
        newNodes.addAll(currentNodes);
        newNodes.addAll(preNodes);
        //每个流程的前一个节点
        Map<Long, DynamicObject> keyProcValPreNode = preNodes.stream().collect(Collectors.toMap(nodeX -> nodeX.getLong("flowruproc.id"), nodeY -> nodeY, (oldKey, newKey) -> oldKey));
        //查询节点上所有角色
        List<Long> allRuNodeIds = newNodes.stream().map(node -> node.getLong("id")).distinct().collect(Collectors.toList());
        // Roles and tasks are loaded once for current and previous nodes together, then grouped by
        // node and by role.
        List<DynamicObject> allRuRoles = Arrays.stream(FlowRuRoleEntityService.getInstance().queryOriginalRuRoleByNodeIds(allRuNodeIds)).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> keyNodeValRoles = allRuRoles.stream().collect(Collectors.groupingBy(role -> role.getLong("flowrunode.id")));
        //查询角色所有任务
        List<Long> ruRoleIds = allRuRoles.stream().map(role -> role.getLong("id")).collect(Collectors.toList());
        DynamicObject[] ruTasks = FlowRuTaskEntityService.getInstance().queryTasksByRoleIds(ruRoleIds);
        Map<Long, List<DynamicObject>> keyRoleValTasks = Arrays.stream(ruTasks).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        //定义返回结果resultBos
        List<FlowPreTaskResultBo> resultBos = new ArrayList<>(preTaskParamBos.size());
        // Results are built in parameter order. A parameter that hits a continue adds nothing,
        // except where getMaxRole has already added its bo.
        for (PreTaskParamBo preTaskParamBo : preTaskParamBos) {
            FlowPreTaskResultBo taskResultBo = new FlowPreTaskResultBo();
            //每一个调整的任务
            Long taskId = preTaskParamBo.getTaskId();
            Boolean isScoreNext = preTaskParamBo.getScoreNext();
            taskResultBo.setTaskId(taskId);

            //获取任务对应的流程实例id
            Long procId = keyTaskValProcId.get(taskId);
            //获取流程实例所对应的节点
            DynamicObject currentNode = keyProcValCurrentNode.get(procId);
            // The current node comes from the task's process, not directly from the task's node.
            boolean isCrossNode = currentNode.getBoolean("iscrossnode");
            //获取流程实例节点对应的角色
            Long currentRoleId = keyTaskValRoleId.get(taskId);
            Optional<DynamicObject> optional = allRuRoles.stream().filter(role -> currentRoleId.equals(role.getLong("id"))).findFirst();
            // A task whose role is not among the loaded roles yields no result.
            if (!optional.isPresent()) {
                continue;
            }
            DynamicObject currentRole = optional.get();
            int currentNodeIndex = currentNode.getInt("index");
            // On the first node, the result records that node's cross flag.
            if (currentNodeIndex == 1) {
                //首节点记录是否跨节点
                taskResultBo.setCross(isCrossNode);
            }
            //节点上所有角色
            List<DynamicObject> curRoles = keyNodeValRoles.get(currentNode.getLong("id"));
            // A current node with no roles yields no result for the task.
            if (CollectionUtils.isEmpty(curRoles)) {
                continue;
            }
            // For a cross node, the candidates are same-setno roles in earlier rounds. Without
            // score-next, the pick is the latest-modified candidate. With score-next, only roles
            // flagged score-next count, and getMaxRole handles the case with no candidate.
            if (isCrossNode) {
                //如果是跨节点
                //同编号节点上所有角色
                Map<String, List<DynamicObject>> keySetNoValRole = curRoles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                //从当前节点同编号的前轮次角色中获取
                List<DynamicObject> setNoRoles = keySetNoValRole.get(currentRole.getString("setno"));
                // The sort puts higher rounds first, then max picks the latest modifytime. Because
                // Stream.max keeps the earlier element on ties, equal times resolve to the higher
                // round.
                DynamicObject lessThanCurrentRoleSortAndGetMax = CollectionUtils.isEmpty(setNoRoles) ? null : setNoRoles.stream()
                        .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
                        .max(Comparator.comparing(role -> role.getDate("modifytime"))).orElse(null);
                // With score-next and no earlier-round role, the pick is null and the previous
                // node is used. If earlier-round roles exist but none is score-next, getMaxRole
                // records an empty cross result and the task is skipped here.
                if (Boolean.TRUE.equals(isScoreNext)) {
                    //如果是跨节点，且考虑评分信任的角色
                    //1. 当前节点的上一个轮次获取角色
                    List<DynamicObject> targetRoles = CollectionUtils.isEmpty(setNoRoles) ? null : setNoRoles.stream()
                            .filter(role -> role.getInt("turnoversort") < currentRole.getInt("turnoversort"))
                            .collect(Collectors.toList());
                    if (targetRoles != null && CollectionUtils.isNotEmpty(targetRoles)) {
                        lessThanCurrentRoleSortAndGetMax = getMaxRole(targetRoles,taskResultBo,resultBos);
                        if(lessThanCurrentRoleSortAndGetMax==null){
                            //不符合条件，找不到目标角色
                            continue;
                        }
                    }else{
                        lessThanCurrentRoleSortAndGetMax=null;
                    }
                }

                // A picked role leads to all same-setno roles of its round and then to their
                // tasks, limited to score-next roles when required. For each indicator, the
                // latest-modified task holding it is chosen.
                if(null != lessThanCurrentRoleSortAndGetMax&&!HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)){
                    //2. 获取同编号、同轮次的角色
                    Map<Long, Long> indicatorTaskMap = new HashMap<>(16);
                    DynamicObject finalLessThanCurrentRoleSortAndGetMax = lessThanCurrentRoleSortAndGetMax;
                    List<DynamicObject> maxRoles = setNoRoles.stream().filter(role -> HRStringUtils.equals(role.getString("setno"), finalLessThanCurrentRoleSortAndGetMax.getString("setno")))
                            .filter(role -> role.getInt("turnoversort") == finalLessThanCurrentRoleSortAndGetMax.getInt("turnoversort")).collect(Collectors.toList());
                    List<DynamicObject> taskList = getMaxRoleTaskList(keyRoleValTasks, isScoreNext, maxRoles);

                    //3. 按指标查询最后处理角色
                    Map<Long, Long> tempIndicatorTaskMap = getPreTaskByEachIndicatorId(preTaskParamBo.getIndicatorIds(), taskList);
                    indicatorTaskMap.putAll(tempIndicatorTaskMap);
                    taskResultBo.setIndicatorTaskMap(indicatorTaskMap);
                    // Cross results carry an indicator-to-task map and set cross to true.
                    taskResultBo.setCross(true);
                }else{
                    //获取上一个节点最后被处理的角色，查询该角色最后被处理的任务
                    DynamicObject preNode = keyProcValPreNode.get(procId);
                    // When this node has no usable earlier round, it falls back to the previous
                    // node of the process.
                    getPreNodeLastTask(taskResultBo,preNode,keyNodeValRoles,keyRoleValTasks,preTaskParamBo);

                }

            } else {
                //如果不是跨节点
                //当前节点前一个轮次的角色中获取
                DynamicObject maxRole = curRoles.stream().filter(role -> (role.getInt("turnoversort") < currentRole.getInt("turnoversort")))
                        .sorted(Comparator.comparing(role -> role.getInt("turnoversort"),Comparator.nullsLast(Comparator.reverseOrder())))
                        .max(Comparator.comparing(role -> role.getDate("modifytime"))).orElse(null);
                // A non-cross node follows the same rules over all roles of the node, ignoring
                // setno, and yields a single previous task instead of an indicator map.
                if (Boolean.TRUE.equals(isScoreNext)) {
                    //如果是非跨节点，且考虑评分信任的角色
                    //1. 当前节点的前面一个轮次获取角色
                    List<DynamicObject> targetRoles = curRoles.stream().filter(role -> (role.getInt("turnoversort") < currentRole.getInt("turnoversort")))
                            .collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(targetRoles)){
                        maxRole = getMaxRole(targetRoles,taskResultBo,resultBos);
                        if(maxRole==null){
                            //不符合条件，找不到目标角色
                            continue;
                        }
                    }else{
                        maxRole=null;
                    }
                }

                //存在满足条件的前一个轮次角色
                if(null!=maxRole&&!HRObjectUtils.isEmpty(maxRole)){
                    DynamicObject finalMaxRole = maxRole;
                    //获取前一个轮次角色 最后被处理的角色
                    List<DynamicObject> maxRoles = curRoles.stream().filter(role -> (role.getInt("turnoversort") == finalMaxRole.getInt("turnoversort")))
                            .collect(Collectors.toList());
                    List<DynamicObject> taskList = getMaxRoleTaskList(keyRoleValTasks, isScoreNext, maxRoles);
                    // Orders the picked round's tasks newest first by modifytime. The first
                    // becomes the previous task, or null is set when there are none.
                    List<DynamicObject> preTasks = taskList.stream().sorted(Comparator.comparing(tempTask -> tempTask.getDate("modifytime"), Comparator.reverseOrder()))
                            .collect(Collectors.toList());
                    //获取最新的任务
                    if(CollectionUtils.isNotEmpty(preTasks)) {
                        taskResultBo.setPreTask(preTasks.get(0).getLong("id"));
                    }else{
                        taskResultBo.setPreTask(null);
                    }
                    // Non-cross results carry one previous task id and set cross to false.
                    taskResultBo.setCross(false);
                }else{
                    //获取上一个节点最后被处理的角色，查询该角色最后被处理的任务
                    DynamicObject preNode = keyProcValPreNode.get(procId);
                    getPreNodeLastTask(taskResultBo,preNode,keyNodeValRoles,keyRoleValTasks,preTaskParamBo);

                }

            }
            // Every path that reaches this line adds exactly one result for the task.
            resultBos.add(taskResultBo);
        }
        return resultBos;
    }

    /**
     * When isScoreNext is true, only score-next roles count. A role with no tasks adds nothing.
     */
    private List<DynamicObject> getMaxRoleTaskList (Map<Long, List<DynamicObject>> keyRoleValTasks, Boolean isScoreNext, List<DynamicObject> maxRoles) {
        if(isScoreNext){
            //只获取满足评分信任的角色
            maxRoles = maxRoles.stream().filter(this::getRoleConfigIsScoreNext).collect(Collectors.toList());
        }
        List<DynamicObject> taskList = new ArrayList<>(10);
        // Tasks of all kept roles are concatenated in role order.
        maxRoles.forEach(role -> taskList.addAll(keyRoleValTasks.getOrDefault(role.getLong("id"), Collections.emptyList())));
        return taskList;
    }

    private DynamicObject  getMaxRole(List<DynamicObject> targetRoles, FlowPreTaskResultBo taskResultBo, List<FlowPreTaskResultBo> resultBos){
        // Picks the latest-modified score-next role among the candidates. With none, the bo is
        // marked cross with no indicator map and added to resultBos here, so the caller must
        // continue rather than add it again.
        DynamicObject maxRole = targetRoles.stream().filter(this::getRoleConfigIsScoreNext)
                .max(Comparator.comparing(role -> role.getDate("modifytime"))).orElse(null);
        if(null!=maxRole&&!HRObjectUtils.isEmpty(maxRole)){
            return maxRole;
        }else{
            taskResultBo.setIndicatorTaskMap(null);
            taskResultBo.setCross(true);
            resultBos.add(taskResultBo);
            return null;
        }
    }
    private boolean getRoleConfigIsScoreNext(DynamicObject role) {
        // Parses the definition role's confjson on every call and returns its isscorenext flag.
        String confJson = role.getString("flowdefrole.confjson");
        NodeRoleConfigBo bo = (NodeRoleConfigBo) SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
        return bo.getIsscorenext();
    }

    private void getPreNodeLastTask(FlowPreTaskResultBo taskResultBo, DynamicObject preNode,
                                    Map<Long, List<DynamicObject>> keyNodeValRole,
                                    Map<Long, List<DynamicObject>> keyRoleValTasks, PreTaskParamBo preTaskParamBo) {
        // When preNode is empty, the bo is left unchanged.
        if(!HRObjectUtils.isEmpty(preNode)){
            boolean isCrossPreNode = preNode.getBoolean("iscrossnode");
            List<Long> indicatorIds = preTaskParamBo.getIndicatorIds();
            Boolean isScoreNext = preTaskParamBo.getScoreNext();
            List<DynamicObject> preNodeRoles = keyNodeValRole.get(preNode.getLong("id"));
            if (isCrossPreNode) {
                //如果是跨节点，按编号 获取最大轮次的角色
                Map<String, List<DynamicObject>> keySetNoValPreRole = preNodeRoles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
                List<DynamicObject> maxSetNoRoles = new ArrayList<>(10);
                for (Map.Entry<String, List<DynamicObject>> roleEntry : keySetNoValPreRole.entrySet()) {
                    List<DynamicObject> setNoRole = roleEntry.getValue();
                    // For each setno, the largest round is found and all roles of that round are
                    // kept. Example: setno A with rounds [1, 2] and setno B with round [3] keep
                    // A's round-2 role and B's round-3 role.
                    setNoRole.stream().max(Comparator.comparing(role -> role.getInt("turnoversort"))).ifPresent(maxRole -> {
                        //找到轮次下的角色
                        List<DynamicObject> maxRoles = setNoRole.stream().filter(role -> role.getInt("turnoversort") == maxRole.getInt("turnoversort")).collect(Collectors.toList());
                        maxSetNoRoles.addAll(maxRoles);
                    });
                }
                Map<Long, Long> indicatorTaskMap = new HashMap<>(16);
                List<DynamicObject> taskList = new ArrayList<>(10);
                for (DynamicObject maxSetNoRole : maxSetNoRoles) {
                    boolean configIsScoreNext = getRoleConfigIsScoreNext(maxSetNoRole);
                    // When score-next is required, roles not flagged score-next add no tasks.
                    if (isScoreNext && !configIsScoreNext) {
                        //考虑评分信任角色，该角色不满足评分信任角色，略过
                        Long id = maxSetNoRole.getLong("id");
                        continue;
                    }
                    List<DynamicObject> tempTaskList = keyRoleValTasks.getOrDefault(maxSetNoRole.getLong("id"), Collections.emptyList());
                    taskList.addAll(tempTaskList);
                }
                // The indicator map is set even when empty, and the result is always marked cross.
                if (CollectionUtils.isNotEmpty(taskList)) {
                    Map<Long, Long> tempIndicatorTaskMap = getPreTaskByEachIndicatorId(indicatorIds, taskList);
                    indicatorTaskMap.putAll(tempIndicatorTaskMap);
                }
                taskResultBo.setIndicatorTaskMap(indicatorTaskMap);
                taskResultBo.setCross(true);
            } else {
                //如果不是跨节点,取修改时间最大的角色
                DynamicObject maxRole = preNodeRoles.stream().max(Comparator.comparing(role -> role.getDate("modifytime"))).orElse(null);
                // For a non-cross previous node, the latest-modified role decides the round. If
                // score-next is required and that role is not flagged, the previous task is null.
                // Otherwise all roles of its round supply tasks, and the newest by modifytime
                // becomes the previous task, with tasks lacking a time sorted last.
                if (null != maxRole) {
                    boolean configIsScoreNext = getRoleConfigIsScoreNext(maxRole);
                    if (isScoreNext && !configIsScoreNext) {
                        //考虑评分信任的角色，上一节点最后被处理的角色不符合评分信任的角色，直接返回
                        taskResultBo.setPreTask(null);
                    } else {
                        List<DynamicObject> maxRoles = preNodeRoles.stream().filter(role -> (role.getInt("turnoversort") == maxRole.getInt("turnoversort"))).collect(Collectors.toList());
                        List<DynamicObject> taskList = getMaxRoleTaskList(keyRoleValTasks, isScoreNext, maxRoles);
                        List<DynamicObject> preTasks = taskList.stream().sorted(Comparator.comparing(tempTask -> tempTask.getDate("modifytime"), Comparator.nullsLast(Comparator.reverseOrder())))
                                .collect(Collectors.toList());
                        //获取最新的任务
                        if (CollectionUtils.isNotEmpty(preTasks)) {
                            DynamicObject preTask = preTasks.get(0);
                            taskResultBo.setPreTask(preTask.getLong("id"));
                        }
                    }

                }
                taskResultBo.setCross(false);
            }
        }

    }

    /**
     * For each indicator, keeps the newest task by modifytime whose entryentity rows include that
     * indicator id. Indicators that no task covers get no entry. Example: an older T1 holding 5
     * and 6 and a newer T2 holding 6 give 5 to T1 and 6 to T2.
     */
    private Map<Long, Long> getPreTaskByEachIndicatorId(List<Long> indicatorIds, List<DynamicObject> taskList) {
        Map<Long, Long> tempIndicatorTaskMap = new HashMap<>(16);
        // An empty indicator list or task list returns an empty map.
        if (CollectionUtils.isNotEmpty(indicatorIds) && CollectionUtils.isNotEmpty(taskList)) {
            for (Long indicatorId : indicatorIds) {
                List<DynamicObject> collect = taskList.stream().filter(indicatorTask -> {
                    DynamicObjectCollection indicatorColl = indicatorTask.getDynamicObjectCollection("entryentity");
                    List<DynamicObject> indicIds = indicatorColl.stream().filter(dym ->
                            dym.getLong("indicatorid") == indicatorId).collect(Collectors.toList());
                    return CollectionUtils.isNotEmpty(indicIds);
                }).sorted(Comparator.comparing(tempTask -> tempTask.getDate("modifytime"), Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    tempIndicatorTaskMap.put(indicatorId, collect.get(0).getLong("id"));
                }
            }
        }
        return tempIndicatorTaskMap;
    }
    /**
     * 判断是否存在未处理的任务
     *
     * @param ruRole 运行态角色
     * @param ruNode 运行态节点
     * @param ruProcId 运行态流程
     * @return 是否存在未处理的任务
     */
    protected boolean isExistUnHandleTask(DynamicObject ruRole, DynamicObject ruNode, Long ruProcId) {
        //之前节点是否存在未处理任务
        boolean isExistUnHandleTask = Boolean.FALSE;
        // First checks all earlier nodes of the process for a WAITING, PROCESSING or PENDING task.
        // Only when none exist does it check the current node's tasks in the role's round for the
        // same statuses.
        QFilter qFilter = new QFilter("flowruproc.id", "=", ruProcId);
        qFilter.and("flowrunode.index", "<", ruNode.getInt("index"));
        qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.PENDING.getCode()));
        if (FLOW_RU_TASK_ENTITY_SERVICE.isExists(new QFilter[]{qFilter})) {
            isExistUnHandleTask = Boolean.TRUE;
        } else {
            //当前节点同轮次角色的任务
            QFilter qFilter2 = new QFilter("flowruproc.id", "=", ruProcId);
            qFilter2.and("flowrunode.index", "=", ruNode.getInt("index"));
            qFilter2.and("flowrurole.turnoversort", "=", ruRole.getInt("turnoversort"));
            qFilter2.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSING.getCode(),
                    FlowRuTaskStatusEnum.PENDING.getCode()));
            if (FLOW_RU_TASK_ENTITY_SERVICE.isExists(new QFilter[]{qFilter2})) {
                isExistUnHandleTask = Boolean.TRUE;
            }
        }
        return isExistUnHandleTask;
    }


}
