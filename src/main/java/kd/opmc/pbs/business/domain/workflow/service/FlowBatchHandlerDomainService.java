/*
 * Resolves, in batches, which users handle each running workflow role, and returns enabled user
 * ids per running-role id. batchQueryFlowRoleHandler groups running roles by role definition and
 * sends each group, by role type id, to a handler function from the static roleTypeHandlerMap;
 * types not in that map go to WorkflowUtils.getUserIdByUserDefRoleType.
 * queryReplaceFlowRoleHandler does the same per node definition, using the node's handler type in
 * replace mode. Each handler returns running-role id to user ids, and the result is then filtered
 * to enabled, distinct users. getUnConfirmHandler chains both lookups, trying the replacement path
 * only for roles left without users, and turns the final ids into bos_user objects. Person-to-user
 * conversion and enable checks are shared helpers that most handlers rely on.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPAAssessActivityService;
import kd.opmc.pbs.business.external.epa.IEPARoleTypeService;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.model.HandlerBatchParamsBo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;
import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;

/**
 * Keeps no per-instance state of its own. Its collaborators are static singletons resolved when
 * the class is initialised, and the role-type dispatch table is a static field shared by all
 * instances.
 */
public class FlowBatchHandlerDomainService {
    private static final Log LOG = LogFactory.getLog(FlowBatchHandlerDomainService.class);
    protected static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    protected static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    protected static final IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();
    protected static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
    protected static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();
    protected static final IEPAAssessActivityService ACTIVITY_SERVICE = IEPAAssessActivityService.getInstance();
    protected static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    protected static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    protected static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    protected static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    protected static final MsgSendDomainService MSG_SEND_DOMAIN_SERVICE = MsgSendDomainService.getInstance();
    protected static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    protected static final IEPARoleTypeService EPA_ROLETYPE_SERVICE = IEPARoleTypeService.getInstance();
    protected static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE =  FlowRuProcDomainService.getInstance();
    /**
     * Maps a role type id to the batch handler for it. Each handler takes the grouped roles with
     * their running processes and returns running-role id to user ids. The table is filled lazily
     * by the first call to batchQueryFlowRoleHandler or queryReplaceFlowRoleHandler, using method
     * references bound to the instance making that call, and it is never cleared.
     */
    private static Map<Long, Function<HandlerBatchParamsBo, Map<Long,List<Long>>>> roleTypeHandlerMap;

    /**
     * Cap used by the position and department-head handlers. Their loops break once the collected
     * set holds more than this value, so up to 11 ids are kept.
     */
    private static int INT_TEN=10;

    /**
     * 获取 FlowBatchHandlerDomainService 实例
     *
     * @return FlowBatchHandlerDomainService 实例
     */
    public static FlowBatchHandlerDomainService getInstance() {
        return ServiceFactory.getService(FlowBatchHandlerDomainService.class);
    }

    /**
     * Field name of the forbidden flag in user records read through UserServiceHelper, used by
     * both enable checks.
     */
    private static final String ISFORBIDDEN = "isforbidden";
    /**
     * 判断用户是否有效
     * @param appointId
     * @return
     */
    public boolean queryUserIsEnable(Long appointId) {
        // Loads only the forbidden flag and enable value for one user. The user counts as enabled
        // only when not forbidden and enable equals "1".
        List<Map<String,Object>> userInfo = UserServiceHelper.get(Collections.singletonList(appointId),
            new String[]{ISFORBIDDEN, "enable"}, null);
        // No user record for the id means the user is treated as not enabled.
        if(CollectionUtils.isEmpty(userInfo)) {
            return false;
        } else {
            Map<String, Object> userInfoMap = userInfo.get(0);
            String enable = (String)userInfoMap.get("enable");
            // Both conditions must hold: a user with enable "1" but the forbidden flag set is
            // still rejected.
            return !(Boolean)userInfoMap.get(ISFORBIDDEN) && "1".equals(enable);
        }
    }

    /**
     * 判断用户是否有效
     * @param userIds 用户id列表
     * @return 用户id->是否有效
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // Same rule as queryUserIsEnable, applied to many users in one UserServiceHelper call. The
        // id field is requested so that each returned record can be keyed.
        List<Map<String,Object>> userInfo = UserServiceHelper.get(userIds,
                new String[]{"id", ISFORBIDDEN, "enable"}, null);
        // Ids with no returned record are absent from the result rather than mapped to false.
        // Callers therefore read it with getOrDefault, Boolean.TRUE.equals, or by iterating its
        // entries.
        Map<Long, Boolean> ret = new HashMap<>(16);
        if(CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            // Example: records {id 5, isforbidden false, enable "1"} and {id 6, isforbidden true,
            // enable "1"} give {5=true, 6=false}.
            ret.put((Long) user.get("id"), !(Boolean) user.get(ISFORBIDDEN) && "1".equals(user.get("enable")));
        }
        return ret;
    }

    /**
     * 角色处理人批量获取流程
     * @param ruRoleList
     * @param ruRoleProcMap
     * @return
     */
    public Map<Long,List<Long>>  batchQueryFlowRoleHandler(List<DynamicObject> ruRoleList, Map<Long,DynamicObject> ruRoleProcMap){
        long start=System.currentTimeMillis();
        // Builds running-role id to handler user ids for roles drawn from any number of role
        // definitions. The steps are: group roles by definition, make sure every definition is
        // present in the workflow cache, dispatch each group by role type, then keep only enabled
        // users. Every ruRoleList entry's id is expected as a key of ruRoleProcMap, whose value is
        // that role's running process.
        Map<Long,List<Long>>  resultMap=new HashMap<>(16);
        //角色按照角色定义id分组
        Map<Long,List<DynamicObject>> roleDefMap = ruRoleList.stream().
                collect(Collectors.groupingBy(k->k.getLong("flowdefrole_id"),Collectors.toList()));
        // Distinct definition ids, in first-seen order, drive the cache check below.
        List<Long> roleDefIdList= ruRoleList.stream().map(k->k.getLong("flowdefrole_id")).distinct().collect(Collectors.toList());
        Map<Long,Long> roleDefWorkflowMap=new HashMap<>(roleDefIdList.size());
        // Each definition is tied to the running process of the first role seen for it.
        // computeIfAbsent keeps that first value, so later roles of the same definition do not
        // change it. That process id is the key getWorkflowMap is looked up with.
        for(DynamicObject ruRole:ruRoleList){
            roleDefWorkflowMap.computeIfAbsent(ruRole.getLong("flowdefrole_id"), v-> ruRoleProcMap.get(ruRole.getLong("id")).getLong("id"));
        }
        //缓存中没有的角色定义需要重新查询
        List<Long> needQueryDefIdList=new ArrayList<>(10);
        // A fresh batch service is created on each call. Its getWorkflowMap supplies the cached
        // definition data read in both loops below.
        FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE=new  FlowRuProcBatchDomainService();
        for(Long roleDefId:roleDefIdList){
            Long workflowId=roleDefWorkflowMap.get(roleDefId);
            CommonWorkflowCacheBo wfCacheBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.getWorkflowMap(workflowId);
            // A definition is reloaded when the cache has no entry for its process, the entry has
            // no role-definition map, or that map lacks this definition.
            if(HRObjectUtils.isEmpty(wfCacheBo) || HRObjectUtils.isEmpty(wfCacheBo.getFlowRoleDefMap()) || HRObjectUtils.isEmpty(wfCacheBo.getFlowRoleDefMap().get(roleDefId))){
                needQueryDefIdList.add(roleDefId);
            }
        }

        if(needQueryDefIdList.size()>0){
            // Loads all missing definitions in one query and stores them in the cache against
            // their processes. This is what lets the lookup in the dispatch loop find every
            // definition without a null check.
            DynamicObject[] roleDefDyns=FLOW_DEF_ROLE_ENTITY_SERVICE.queryRoleDefByPks(needQueryDefIdList.toArray(new Long[needQueryDefIdList.size()]));
            FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.initializWorkflowDefRoleMap(roleDefDyns,roleDefWorkflowMap);
        }

        // Lazy initialisation of the shared dispatch table on first use.
        if (null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()) {
            roleTypeHandlerMap = initroleTypeBatchHandlerMap();
        }

        for (Map.Entry<Long, List<DynamicObject>> entry : roleDefMap.entrySet()) {
            Long roleDefId = entry.getKey();
            Long workflowId=roleDefWorkflowMap.get(roleDefId);
            // Reads the definition from the cache filled above; its roletype.id selects the
            // handler.
            DynamicObject flowDefRole= (DynamicObject)FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.getWorkflowMap(workflowId).getFlowRoleDefMap().get(roleDefId);
            HandlerBatchParamsBo handerParamsBo=new HandlerBatchParamsBo();
            handerParamsBo.setFlowRuRoles(roleDefMap.get(roleDefId));
            // Narrows the caller's role-to-process map to this definition's roles only, which is
            // the input each handler iterates.
            Map<Long, DynamicObject> ruRoleProcTmpMap = new HashMap<>(16);
            for (DynamicObject ruRole:roleDefMap.get(roleDefId)){
                ruRoleProcTmpMap.put(ruRole.getLong("id"), ruRoleProcMap.get(ruRole.getLong("id")));
            }
            // Role types without a built-in handler are resolved one role at a time through
            // WorkflowUtils. From its result, the entry keyed by the role's process id is taken.
            if (null == roleTypeHandlerMap.get(flowDefRole.getLong("roletype.id"))) {
                for (Map.Entry<Long, DynamicObject> ruRoleProcEntry : ruRoleProcTmpMap.entrySet()) {
                    Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(flowDefRole.getLong("roletype.id"), ruRoleProcEntry.getValue());
                    // A null result from WorkflowUtils leaves the role out of the map.
                    if (null != cusHandlerMap) {
                        resultMap.put(ruRoleProcEntry.getKey(), cusHandlerMap.get(ruRoleProcEntry.getValue().getLong("id")));
                    }
                }
            } else {
                handerParamsBo.setRuRoleProcMap(ruRoleProcTmpMap);
                handerParamsBo.setFlowDefRole(flowDefRole);
                // Replace false makes the handlers read their configured target from the role
                // definition (secondf7 or its entry rows) instead of from a node definition.
                handerParamsBo.setReplace(Boolean.FALSE);
                Long roleTypeId=flowDefRole.getLong("roletype.id");
                // Each role belongs to exactly one definition group, so keys returned by different
                // handler calls do not overlap when merged.
                resultMap.putAll(roleTypeHandlerMap.get(roleTypeId).apply(handerParamsBo));
            }
        }

        // The logged duration covers lookups and dispatch; the filtering step below is logged
        // separately.
        long end=System.currentTimeMillis();
        LOG.info("FlowBatchHandlerDomainService.batchQueryFlowRoleHandler takes time : "+(end-start)+" ms");
        LOG.info("【OPMC】-batchQueryFlowRoleHandler before dealUserEffectiveAndRemoveDuplicate :{}",resultMap.toString());
        // The final pass drops null ids and disabled users, removes duplicates, and omits roles
        // left with no user. It returns a new map.
        resultMap=dealUserEffectiveAndRemoveDuplicate(resultMap);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.batchQueryFlowRoleHandler after dealUserEffectiveAndRemoveDuplicate :{}",resultMap.toString());
        return resultMap;
    }

    /**
     * 查询替换流程角色处理人
     * @param ruRoleList
     * @param ruRoleProcMap
     * @return
     */
    public Map<Long,List<Long>> queryReplaceFlowRoleHandler( List<DynamicObject> ruRoleList, Map<Long,DynamicObject> ruRoleProcMap)   {
        //批量节点信息，人员信息都已经包含
        long start=System.currentTimeMillis();
        // Fallback lookup for roles whose primary handlers gave no user. Roles are grouped by
        // their node definition and dispatched by that node's handler type with replace set to
        // true. Handlers therefore read the node's appointemp or entry rows instead of the role
        // definition.
        Map<Long,List<Long>>  resultMap=new HashMap<>(16);
        // Same lazy table initialisation as in batchQueryFlowRoleHandler, since either method may
        // run first.
        if (null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()) {
            roleTypeHandlerMap = initroleTypeBatchHandlerMap();
        }
        Map<Long,List<DynamicObject>> roleNodeMap = new HashMap<>(16);
        Set<Long> nodeDefSet = new HashSet<>(16);
        for (DynamicObject ruRole:ruRoleList){

            // The node definition id is read first through the nested reference. When that yields
            // 0 or throws, the raw flownodedef value on the running node is used instead.
            long ruNodeId=0L;
            try {
                 ruNodeId = ruRole.getLong("flowrunode.flownodedef.id");
                 if(ruNodeId==0L){
                     ruNodeId = ruRole.getLong("flowrunode.flownodedef");
                 }
            }catch (Exception e){
                ruNodeId = ruRole.getLong("flowrunode.flownodedef");
            }
            // The set removes duplicate ids so each node definition is loaded only once.
            nodeDefSet.add(ruNodeId);
            // Roles are grouped under the same id used for the set, so each loaded definition
            // finds its own roles.
            roleNodeMap.computeIfAbsent(ruNodeId, k -> new ArrayList<>(10)).add(ruRole);
        }

        // One query loads all node definitions. The loop below iterates only the returned
        // definitions, so a role whose node definition is not returned gets no entry.
        DynamicObject[] flowDefNodeArr = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(nodeDefSet.stream().collect(Collectors.toList()));
        for(DynamicObject nodeDef:flowDefNodeArr){
            HandlerBatchParamsBo handerParamsBo=new HandlerBatchParamsBo();
            // The grouping key is the node definition id read above, including the fallback.
            List<DynamicObject> ruRolesTmp=roleNodeMap.get(nodeDef.getLong("id"));
            handerParamsBo.setFlowRuRoles(ruRolesTmp);
            // Pairs each role of this node with its running process taken from the caller's map.
            Map<Long,DynamicObject> ruRoleProcMapTmp=new HashMap<>(ruRolesTmp.size());
            for(DynamicObject ruRoleTp:ruRolesTmp){
                ruRoleProcMapTmp.put(ruRoleTp.getLong("id"),ruRoleProcMap.get(ruRoleTp.getLong("id")));
            }
            handerParamsBo.setRuRoleProcMap(ruRoleProcMapTmp);
            handerParamsBo.setFlowDefNode(nodeDef);
            handerParamsBo.setReplace(Boolean.TRUE);
            // If reading the handler type fails, the error is logged and handlertype stays 0. That
            // 0 is then looked up in the table like any other type id.
            Long handlertype=0L;
            try{
                handlertype=nodeDef.getLong("handlertype.id");
            }catch (Exception e){
                LOG.error("[OPMC】-queryReplaceFlowRoleHandler,get handlertype error,msg :",e);
            }

            // Types missing from the table go through WorkflowUtils per role, picking the entry
            // keyed by the role's process id.
            if (null == roleTypeHandlerMap.get(handlertype)) {
                for (DynamicObject ruRoleTmp : ruRolesTmp) {

                    DynamicObject ruProcTmp = ruRoleProcMap.get(ruRoleTmp.getLong("id"));
                    //非系统流程类型
                    Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(handlertype, ruProcTmp);
                    if (null != cusHandlerMap) {
                        resultMap.put(ruRoleTmp.getLong("id"),cusHandlerMap.get(ruProcTmp.getLong("id")));
                    }
                }
            } else {
                // One handler call resolves every role of this node.
                resultMap.putAll(roleTypeHandlerMap.get(handlertype).apply(handerParamsBo));
            }
        }
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.queryReplaceFlowRoleHandler before dealUserEffectiveAndRemoveDuplicate :{}",resultMap.toString());
        // Same enable and duplicate filtering as the primary lookup.
        resultMap=dealUserEffectiveAndRemoveDuplicate(resultMap);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.queryReplaceFlowRoleHandler after dealUserEffectiveAndRemoveDuplicate :{}",resultMap.toString());
        long end=System.currentTimeMillis();
        LOG.info("queryReplaceFlowRoleHandler takes time : "+(end-start)+" ms");
        return resultMap;
    }

    private Map<Long, Function<HandlerBatchParamsBo, Map<Long,List<Long>>>> initroleTypeBatchHandlerMap() {
        // Registers ten role types, each method reference bound to this instance. Both callers
        // treat role types not registered here as user-defined and resolve them through
        // WorkflowUtils.
        Map<Long, Function<HandlerBatchParamsBo, Map<Long,List<Long>>>> roleTypeHandlerMap = new HashMap<>(16);
        roleTypeHandlerMap.put(RoleTypeConstants.EMP_SELF, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchSelf);
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINTOR, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchAppointMulti);
        roleTypeHandlerMap.put(RoleTypeConstants.DIRECT_SUPERIOR, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchSuperior);
        roleTypeHandlerMap.put(RoleTypeConstants.INDIRECT_SUPERIOR, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchInDirectSuperior);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_PLAN_CREATOR, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchEvaSchemaCreator);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchEvaActivityCreator);
        roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchResponsibleHandler);
        roleTypeHandlerMap.put(RoleTypeConstants.EMP_DEPHEADER, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchInCharge);

        //指定岗位
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_POSITION, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchAppointPosMultiHandler);
        //指定管理部门负责人
        roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_DEPHEADER, (Function<HandlerBatchParamsBo, Map<Long,List<Long>>>) this::getBatchAppointAdminOrgHandler);
        return roleTypeHandlerMap;
    }

    /**
     * 获取流程指定人员审批 (单人)
     * @param handlerParamsBo  参数
     * @return  Map<Long,List<Long>>  审批人
     */
    private Map<Long,List<Long>> getBatchAppoint(HandlerBatchParamsBo handlerParamsBo)  {
        // Single-user variant. The configured user id comes from the node's appointemp in replace
        // mode, or from the role definition's secondf7 otherwise, and every role in the group gets
        // it. No enable check happens here.
        long userId=0L;
        if(handlerParamsBo.isReplace()) {
            DynamicObject defNode=handlerParamsBo.getFlowDefNode();
            userId=defNode.getLong("appointemp");
            LOG.info("【OPMC】-getAppoint,node replace handler is[{}]", userId);
        }else {
            DynamicObject flowDefRole=handlerParamsBo.getFlowDefRole();
            userId=flowDefRole.getLong("secondf7");
            LOG.info("【OPMC】-getAppoint,role appoint handler is[{}]", userId);
        }
        LOG.info("【OPMC】-getAppoint,userId is[{}]", userId);
        Map<Long,List<Long>>  ret=new HashMap<>(16);
        // One list instance is shared by all roles in the result.
        List<Long> userList = new ArrayList<>(10);
        userList.add(userId);
        List<DynamicObject> ruRoles= handlerParamsBo.getFlowRuRoles();
        for(DynamicObject ruRole:ruRoles){
            ret.put(ruRole.getLong("id"),userList);
        }
        return ret;
    }

    /**
     * 获取流程指定人员审批 (多人)
     * @param handlerParamsBo  参数
     * @return  Map<Long,List<Long>>  审批人
     */
    private Map<Long,List<Long>> getBatchAppointMulti(HandlerBatchParamsBo handlerParamsBo) {
        // Configured users come from the userentry rows when any exist, otherwise from the single
        // field; see getSecondF7Ids.
        List<Long> userIds;
        if (handlerParamsBo.isReplace()) {
            DynamicObject defNode = handlerParamsBo.getFlowDefNode();
            userIds = getSecondF7Ids(defNode, "userentry", "user", "appointemp");
            LOG.info("【OPMC】-getBatchAppointMulti,node replace handler is[{}]", userIds);
        } else {
            DynamicObject flowDefRole = handlerParamsBo.getFlowDefRole();
            userIds = getSecondF7Ids(flowDefRole, "userentry", "user", "secondf7");
            LOG.info("【OPMC】-getBatchAppointMulti,role appoint handler is[{}]", userIds);
        }

        // Keeps only users the batch check reports as enabled. Ids missing from the check's result
        // are dropped too, because Boolean.TRUE.equals(null) is false. Example: configured [5, 6,
        // 7] with 5 enabled, 6 disabled and 7 unknown gives [5].
        Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
        List<Long> userList = userIds.stream().filter(userId -> {
            boolean userIsEnable = true;
            if (!Boolean.TRUE.equals(userIsEnableMap.get(userId))) {
                userIsEnable =false;
                LOG.info("【OPMC】-getMultiAppoint,user.isNotEnable [{}]", userId);
            }
            return userIsEnable;
        }).collect(Collectors.toList());

        Map<Long, List<Long>> ret = new HashMap<>(16);
        List<DynamicObject> ruRoles = handlerParamsBo.getFlowRuRoles();
        // Every role of the group receives the same filtered list object.
        for (DynamicObject ruRole : ruRoles) {
            ret.put(ruRole.getLong("id"), userList);
        }
        return ret;
    }



    /**
     * 获取流程部门负责人审批
     * @param handerParamsBo
     * @return
     */

    private Map<Long,List<Long>> getBatchInCharge(HandlerBatchParamsBo handerParamsBo)  {
        // Resolves department heads of each role's evaluated object along the chain role ->
        // evaluation object -> admin orgs -> main charge persons -> enabled users. A role gets the
        // union of users over all of its orgs.
        Map<Long,List<Long>> handlerMap=new HashMap<>(16);

        List<DynamicObject> ruProcList = new ArrayList<>(10);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        Map<Long,List<Long>> actobjRuRoleMap=new HashMap<>(16);
        // Groups role ids by the process's actevalobj, since several roles may share one object,
        // and collects the processes in iteration order.
        for(Map.Entry<Long,DynamicObject> entry: roleProcMap.entrySet()){
            DynamicObject ruProc=entry.getValue();
            if(CollectionUtils.isEmpty(actobjRuRoleMap.get(ruProc.getLong("actevalobj")))){
                List<Long> roleList=new ArrayList<>(16);
                roleList.add(entry.getKey());
                actobjRuRoleMap.put(ruProc.getLong("actevalobj"),roleList);
            }else {
                List<Long> roleList=actobjRuRoleMap.get(ruProc.getLong("actevalobj"));
                roleList.add(entry.getKey());
                actobjRuRoleMap.put(ruProc.getLong("actevalobj"),roleList);
            }
            ruProcList.add(entry.getValue());
        }

        // Not deduplicated, so a shared object id appears once per role.
        List<Long> actevalobjIdList= ruProcList.stream().map(o1->o1.getLong("actevalobj")).collect(Collectors.toList());
        Map<Long,List<Long>> actEvaObjAdminOrgMap=new HashMap<>(16);
        Map<Long,List<Long>> interObjToActObjMap=new HashMap<>(16);
        // Workflow type is taken from the first process only, so a batch is expected to share one
        // type and must not be empty. For type "3", the actevalobj ids are interview object ids.
        // They are mapped to their evaluation objects, org ids are fetched for those, and each org
        // list is copied back to every interview object on that evaluation object.
        if("3".equals(ruProcList.get(0).getString("workflowtype"))){
            DynamicObject[] interviewDyns=IEPAActevalobjService.getInstance().getInterviewobjArrayById(actevalobjIdList);
            actevalobjIdList=Arrays.stream(interviewDyns).map(o1->o1.getLong("evalobj.id")).collect(Collectors.toList());
            // Groups interview objects by evaluation object, since several may share one.
            interObjToActObjMap=Arrays.stream(interviewDyns).collect(Collectors.groupingBy(ko->ko.getLong("evalobj.id"),Collectors.mapping(vo->vo.getLong("id"),Collectors.toList())));
            Map<Long,List<Long>> actEvaObjAdminOrgTmpMap= EPA_ROLETYPE_SERVICE.getOrgIdsByActevalobjIds(actevalobjIdList);

            // Example: interviews 11 and 12 on evaluation object 4, whose orgs are [9], give
            // {11=[9], 12=[9]}.
            for(Map.Entry<Long,List<Long>> adminOrgEntry:actEvaObjAdminOrgTmpMap.entrySet()){
                for(Long interObjId:interObjToActObjMap.get(adminOrgEntry.getKey())){
                    actEvaObjAdminOrgMap.put(interObjId,adminOrgEntry.getValue());
                }
            }
        }else {
            actEvaObjAdminOrgMap=EPA_ROLETYPE_SERVICE.getOrgIdsByActevalobjIds(actevalobjIdList);
        }

        // Builds role id -> org ids, plus the union of all orgs so the main charge lookup runs
        // only once.
        Map<Long,List<Long>> roleOrgMap=new HashMap<>(16);
        Set<Long> orgSet=new HashSet<>(16);
        for( Map.Entry<Long,List<Long>> entry:actEvaObjAdminOrgMap.entrySet()){
            orgSet.addAll(entry.getValue());
            for(Long ruRoleId:actobjRuRoleMap.get(entry.getKey())){
                roleOrgMap.put(ruRoleId,entry.getValue());
            }
        }
        List<Map<String, Object>> handlerList=new ArrayList<>(10);
        // A failure in the charge lookup is logged and leaves the list empty, so every role gets
        // an empty user list.
        try {
           handlerList= WORK_ROLE_SERVICE.getMainChargeInfoByOrg(new ArrayList<>(orgSet));
        }catch (Exception ex){
            LOG.error("【OPMC】-getBatchInCharge error.",ex);
        }
        List<Long> personIdList=new ArrayList<>(10);
        Map<Long,List<Long>> orgPersonMap=new HashMap<>(10);
        //人员为0的负责人不计入
        for( Map<String,Object>  personMap:handlerList){
            // Each row pairs an adminorg with a person. Rows with no person, or with person "0",
            // still register the org with whatever persons it already holds.
            Long orgId=(Long)personMap.get("adminorg");
            List<Long> personList=new ArrayList<>(10);
            // An org's existing list is reused when non-empty, so persons of the same org
            // accumulate.
            if(null!= orgPersonMap.get(orgId) && !orgPersonMap.get(orgId).isEmpty()) {
               personList=orgPersonMap.get(orgId);
            }
            if(null!=personMap.get("person") && !"0".equals(personMap.get("person").toString())){
                personList.add((Long)personMap.get("person"));
                personIdList.add((Long)personMap.get("person"));
            }
            orgPersonMap.put(orgId,personList);
            //单个部门超过100人，不再计算
            if(personList.size()>100){
               // The break ends the whole scan, not just this org, as soon as one org holds more
               // than 100 persons. Rows after that point are not read.
               break;
            }
        }

        // Persons without an enabled user are absent from this map and are skipped below.
        Map<Long,Long>  userMap=getUserIdsByPersonIds(personIdList);

        for(Map.Entry<Long,List<Long>> roleOrgEntry: roleOrgMap.entrySet()){
            List<Long> orgList=roleOrgEntry.getValue();
            // A set merges users shared by several orgs of the same role.
            Set<Long> userSet=new HashSet<>(16);
            for(Long orgId:orgList){
              List<Long> personList=orgPersonMap.get(orgId);
                if(!CollectionUtils.isEmpty(personList)) {
                    for (Long personId : personList) {
                        if(null!=userMap.get(personId)) {
                            userSet.add(userMap.get(personId));
                        }
                    }
                }
            }
           handlerMap.put(roleOrgEntry.getKey(),userSet.stream().collect(Collectors.toList()));
        }
        return handlerMap;
    }

    /**
     * 获取流程 直接上级
     * @param   handerParamsBo 多人员
     * @return  Map<Long,List<Long>>  审批角色
     */
    private Map<Long,List<Long>>  getBatchSuperior(HandlerBatchParamsBo handerParamsBo) {
        // Finds direct superiors through the employment record along the chain role -> actevalobj
        // (or, for type "3", the interview's evaluation object) -> depempId from the performance
        // file -> superior users of that depemp.
        Map<Long,List<Long>> resultMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        //1.根据被调研人获取被调研人的绩效档案信息
        List<Long> actEvaobjIdList=new ArrayList<>(10);
        Map<Long,Long> rolePersonMap=new HashMap<>(16);
        // Ends as the workflow type of the last process iterated, defaulting to "2" when there are
        // none. The whole batch is then handled according to that one type.
        String workflowType = "2";
        for(Map.Entry<Long,DynamicObject> entry:roleProcMap.entrySet()){
            workflowType=entry.getValue().getString("workflowtype");
            actEvaobjIdList.add(entry.getValue().getLong("actevalobj"));
            // Maps role id to the process's actevalobj id.
            rolePersonMap.put(entry.getKey(),entry.getValue().getLong("actevalobj"));
        }
        Map<Long,Long> inteObjActevaObjMap=new HashMap<>(16);
        // For type "3" the ids are interview objects. They are replaced by their evaluation
        // objects, and interview id -> evaluation object id is kept to walk back later.
        if("3".equals(workflowType)){
           DynamicObject[] interviewDyns=IEPAActevalobjService.getInstance().getInterviewobjArrayById(actEvaobjIdList);
           actEvaobjIdList=Arrays.stream(interviewDyns).map(o1->o1.getLong("evalobj.id")).collect(Collectors.toList());
           for(DynamicObject interObj:interviewDyns){
               inteObjActevaObjMap.put(interObj.getLong("id"),interObj.getLong("evalobj.id"));
           }
        }

        Map<Long,Map<String,Object>>  perfFileInfoMap=IEPAActevalobjService.getInstance().getActevaobjPerfFileInfo(actEvaobjIdList);
        List<Long> depempIdList=new ArrayList<>(10);
        Map<Long,Long> actevaobjDepempMap=new HashMap<>(16);

        //用actevalobjid 找到任职经历id
        for(Map.Entry<Long,Map<String,Object>>  entry:perfFileInfoMap.entrySet()){
            // One employment record per evaluation object, taken from the depempId of the perf
            // file info.
            Long depempId=(Long)entry.getValue().get("depempId");
            depempIdList.add(depempId);
            actevaobjDepempMap.put(entry.getKey(),depempId);
        }
        //找到上级
        Map<Long,List<Long>>  personUserMap= getSuperiorIdsByPersonIds(depempIdList);
        LOG.info("【OPMC】-getBatchSuperior- personUserMap is [{}]", SerializationUtils.toJsonString(personUserMap));
        // A missing link anywhere in the chain puts null as the role's value.
        for(Map.Entry<Long,Long> rolePersonEntry: rolePersonMap.entrySet()){
            if("3".equals(workflowType)) {
                resultMap.put(rolePersonEntry.getKey(), personUserMap.get(actevaobjDepempMap.get(inteObjActevaObjMap.get(rolePersonEntry.getValue()))));
            }else {
                resultMap.put(rolePersonEntry.getKey(), personUserMap.get(actevaobjDepempMap.get(rolePersonEntry.getValue())));
            }
        }
        return resultMap;
    }

    /**
     * 获取流程二级上级
     * @param   handerParamsBo  多人员
     * @return   Map<Long,List<Long>> 审批人（List）
     */
    private Map<Long,List<Long>>  getBatchInDirectSuperior(HandlerBatchParamsBo handerParamsBo) {
        // Finds second-level superiors of each process's person. Person ids go to
        // getInDirectSuperior, its person.id values are converted to users, and every role of a
        // person receives that person's user list.
        Map<Long,List<Long>> resultMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        //1.收集人员，并建立 人员 = 角色的 对应关系
        List<Long> personIds= new ArrayList<>(10);
        //  <人员id，流程角色id>
        Map<Long,List<Long>> rolePersonMap=new HashMap<>(16);
        for(Map.Entry<Long,DynamicObject> entry:roleProcMap.entrySet()){
           personIds.add(entry.getValue().getLong("person.id"));
           // Maps person to running roles. Several roles may share the same person.
           rolePersonMap.computeIfAbsent(entry.getValue().getLong("person.id"),k->new ArrayList<>(10)).add(entry.getKey());
        }

        //2 获取二级上级 <人员，人员>
        Map<Long,List<Map<String,Object>>>  personMap= WORK_ROLE_SERVICE.getInDirectSuperior(personIds);
        LOG.info("【OPMC】-getBatchInDirectSuperior- personMap is [{}]", SerializationUtils.toJsonString(personMap));
        Map<Long,List<Long>> indPersonIdsMap=new HashMap<>(16);
        List<Long> pIds=new ArrayList<>(10);
        for(Map.Entry<Long,List<Map<String,Object>>> indPersonIdsEntry:personMap.entrySet()){
            List<Map<String,Object>> personIdList=indPersonIdsEntry.getValue();
            List<Long> indirectPersonIdList=new ArrayList<>(10);
            for(Map<String,Object> pmap:personIdList){
                // String.valueOf followed by parseLong accepts the id whether it arrives as a
                // number or as text.
                pIds.add(Long.parseLong(String.valueOf(pmap.get("person.id"))));
                indirectPersonIdList.add(Long.parseLong(String.valueOf(pmap.get("person.id"))));
            }
            indPersonIdsMap.put(indPersonIdsEntry.getKey(),indirectPersonIdList);
        }

        //获取上级用户 personid--userid 映射关系
        Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(pIds);
        LOG.info("【OPMC】-getBatchInDirectSuperior-superiorUserMap, superiorUserMap is [{}],pIds : [{}]", SerializationUtils.toJsonString(superiorUserMap),SerializationUtils.toJsonString(pIds));
        for(Map.Entry<Long,List<Long>> entry:indPersonIdsMap.entrySet()){
            List<Long> personIdsTmp=entry.getValue();
            Set<Long> userIds=new HashSet<>(16);
            for(Long pId:personIdsTmp){
                userIds.add(superiorUserMap.get(pId));
            }
            // Result keys that have no role in this batch are skipped through the empty default.
            for(Long ruRoleId:rolePersonMap.getOrDefault(entry.getKey(),Collections.emptyList())){
                // Each role receives its own copy of the list.
                resultMap.put(ruRoleId,userIds.stream().collect(Collectors.toList()));
            }
        }
        LOG.info("【OPMC】-getBatchInDirectSuperior- resultMap is [{}]", SerializationUtils.toJsonString(resultMap));
        return  resultMap;
    }

    /**
     * 通过任职id获取上级用户id
     * @param depempIdList 任职id列表
     * @return   <任职id，上级用户id列表>
     */
    private Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> depempIdList) {
        // Keys of both input and output are the depemp ids passed in. A null lookup result gives
        // an empty map.
        Map<Long, List<Long>> retMap = new HashMap<>(16);
        Map<Long, List<Map<String, Object>>> directSuperior = WORK_ROLE_SERVICE.getDirectSuperiorByDepempId(depempIdList);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getSuperiorIdsByPersonIds,traceId={},directSuperior={}", RequestContext.get().getTraceId(), SerializationUtils.toJsonString(directSuperior == null ? "" : directSuperior));
        if (directSuperior != null) {
            Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
            List<Long> superiorIds = new ArrayList<>(10);
            // Depemp ids with no superior rows are left out of the result. Those with rows get a
            // list, which may be empty after null ids are skipped.
            for (Long personId : depempIdList) {
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (!HRObjectUtils.isEmpty(superiorList)) {
                    List<Long> superiorListPer = new ArrayList<>(16);
                    for (Map<String, Object> superiorInfo : superiorList) {
                        Long superiorId = (Long) superiorInfo.get("person.id");
                        if (!HRObjectUtils.isEmpty(superiorId)) {
                            superiorListPer.add(superiorId);
                            superiorIds.add(superiorId);
                        }
                    }
                    personSuperiorMap.put(personId, superiorListPer);
                }
            }
            // 上级人员转换为用户
            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
            LOG.info("【OPMC】-getSuperiorIdsByPersonIds- getUserIdsByPersonIds,superiorUserMap is [{}],superiorIds is [{}]", SerializationUtils.toJsonString(superiorUserMap),SerializationUtils.toJsonString(superiorIds));
            for (Map.Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()) {
                List<Long> superiorPerson = personSuperiorEntry.getValue();
                List<Long> superiorUser = new ArrayList<>(10);
                for(Long user : superiorPerson){
                    if(superiorUserMap.containsKey(user)){
                        superiorUser.add(superiorUserMap.get(user));
                    }
                }
                retMap.put(personSuperiorEntry.getKey(), superiorUser);
            }
        }
        LOG.info("【OPMC】-getSuperiorIdsByPersonIds- retMap is [{}]", SerializationUtils.toJsonString(retMap));
        return retMap;
    }

    /**
     * 获取流程 本身处理人
     * @param    handerParamsBo 多人员
     * @return   Map<Long,List<Long>> 角色->审批人(list)
     */
    private Map<Long,List<Long>> getBatchSelf(HandlerBatchParamsBo handerParamsBo) {
        // The handler is the process's own person, converted to an enabled user. A person without
        // one yields a singleton list holding null.
        Map<Long,List<Long>> resultMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        List<Long> personIds= new ArrayList<>(10);
        Map<Long,Long> rolePersonMap=new HashMap<>(16);
        for(Map.Entry<Long,DynamicObject> entry:roleProcMap.entrySet()){
            personIds.add(entry.getValue().getLong("person.id"));
            rolePersonMap.put(entry.getKey(),entry.getValue().getLong("person.id"));
        }
        //personId 可能是普通员工也可能是 预入职人员
        Map<Long, Long> personUserMap= getUserIdsByPersonIds(personIds);
        for(Map.Entry<Long,Long> rolePersonEntry:rolePersonMap.entrySet()){
            // Collections.singletonList is immutable, so these handler lists cannot be appended
            // to.
            resultMap.put(rolePersonEntry.getKey(), Collections.singletonList(personUserMap.get(rolePersonEntry.getValue())));
        }
        return resultMap;
    }

    /**
     * 将PersonId转换成userId
     * @param   personIds  人员id列表
     * @return  Map<人员id,用户id>
     */
    protected Map<Long,Long> getUserIdsByPersonIds(List<Long> personIds) {
        // Sends all ids under the key "person" in one call. The reply carries a success flag and a
        // data map of person id -> map holding "user".
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        try {
            // A failing call is logged and leaves the reply empty, which returns an empty map
            // below.
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);
        }
        if(userIdByPersonInfo.isEmpty()){
            return retMap;
        }
        Boolean success = (Boolean) userIdByPersonInfo.get("success");
        // When success is false, the result stays empty.
        if (success) {
            Map<Long, Object> userInfo = (Map<Long, Object>) userIdByPersonInfo.get("data");
            // A first pass collects all candidate user ids so that enablement is checked in one
            // call.
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            //操作员必须是启用的
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);

                if (user != null) {
                    Long userId = user.get("user");
                    // Only persons whose user is enabled are mapped; disabled or unchecked users
                    // fall to the false default. Example: persons [1, 2] with users [10, 20],
                    // where only 10 is enabled, give {1=10}.
                    if (userIsEnableMap.getOrDefault(userId, false)) {
                        retMap.put(personId, userId);
                    }
                }

            }
        }
        return retMap;
    }


    /**
     * 获取流程 流程未审核的角色的处理人
     * @param   roles  流程处理人
     * @return
     */
    protected Map<Long, List<DynamicObject>>  getUnConfirmHandler(DynamicObject[] roles, DynamicObject[] flowRuProcs) {
        // An empty roles array short-circuits to an empty map. Otherwise roles are matched to
        // their running processes via flowruproc_id and resolved by batchQueryFlowRoleHandler.
        // Roles still without users get a second try through queryReplaceFlowRoleHandler.
        if(0 == roles.length) {
            return new HashMap<>(0);
        }

        // toMap needs unique process ids in flowRuProcs, because a duplicate id makes it throw.
        Map<Long, DynamicObject> procMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long,DynamicObject> ruRoleProcMap=new HashMap<>(16);
        List<DynamicObject> needQueryHandlerRuRoleList=new ArrayList<>(10);
        // Every role goes through the primary lookup first.
        needQueryHandlerRuRoleList=Arrays.stream(roles).collect(Collectors.toList());
        for(DynamicObject ruRole:roles){
            ruRoleProcMap.put(ruRole.getLong("id"), procMap.get(ruRole.get("flowruproc_id")));
        }

        LOG.info("【OPMC】-getUnConfirmHandler- batchQueryFlowRoleHandler,needQueryHandlerRuRoleList is[{}]", SerializationUtils.toJsonString(needQueryHandlerRuRoleList));
        Map<Long, List<Long>>  roleHandlerMap =batchQueryFlowRoleHandler(needQueryHandlerRuRoleList, ruRoleProcMap);

        LOG.info("【OPMC】-getUnConfirmHandler- batchQueryFlowRoleHandler,roleHandlerMap is[{}]", SerializationUtils.toJsonString(roleHandlerMap));
        List<DynamicObject> needFindReplaceRoles=new ArrayList<>(10);
        Map<Long,DynamicObject> replaceRuRoleProcMap=new HashMap<>(16);
        // Only roles with no user after the primary lookup are collected, each together with its
        // own process.
        for (DynamicObject ruRole:roles){
            //找不到处理人的角色需要重新计算代理人
            if(CollectionUtils.isEmpty(roleHandlerMap.get(ruRole.getLong("id")))){
                needFindReplaceRoles.add(ruRole);
                replaceRuRoleProcMap.put(ruRole.getLong("id"), procMap.get(ruRole.get("flowruproc_id")));
            }
        }
        LOG.info("【OPMC】-getUnConfirmHandler- before queryReplaceFlowRoleHandler,needFindReplaceRoles is[{}],replaceRuRoleProcMap is [{}]", SerializationUtils.toJsonString(needFindReplaceRoles),SerializationUtils.toJsonString(replaceRuRoleProcMap));
        //找替换角色
        if(needFindReplaceRoles.size()>0){
            // Replacement results overwrite the primary entries for the same roles, which were
            // absent or empty anyway.
            roleHandlerMap.putAll(queryReplaceFlowRoleHandler(needFindReplaceRoles, replaceRuRoleProcMap));
        }

        // Total count of user ids over all roles. It presizes the merged list and skips the user
        // query when zero.
        int personSize = roleHandlerMap.values().stream().filter(Objects::nonNull).mapToInt(List::size).sum();
        List<Map<String,Object>> userInfo;
        if(0 == personSize) {
            userInfo = new ArrayList<>(0);
        } else {

            // Flattens all lists into one accumulator, then drops null and non-positive ids and
            // duplicates before a single UserServiceHelper call for id, name and number.
            List<Long> userIds =roleHandlerMap.values().stream().filter(Objects::nonNull).reduce(new ArrayList(personSize), (a,b) -> {a.addAll(b);return a;});
            userIds= userIds.stream().filter(Objects::nonNull).filter(e -> 0 < e).distinct().collect(Collectors.toList());
            userInfo = UserServiceHelper.get(userIds,
                    new String[]{"id", "name", "number"}, null);
        }

        // A bos_user subtype limited to id, name and number, so the built objects carry only these
        // fields.
        DynamicObjectType userType = EntityMetadataCache.getSubDataEntityType("bos_user",
                Arrays.asList("id", "name", "number"));
        // Builds one user object per returned record, keyed by id.
        Map<Long,DynamicObject> personMap = userInfo.stream().map(e -> {
            DynamicObject aPerson = new DynamicObject(userType);
            aPerson.set("id", e.get("id"));
            aPerson.set("name", e.get("name"));
            aPerson.set("number", e.get("number"));
            return aPerson;
        }).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Map<Long, List<DynamicObject>> retMap = new HashMap<>(roleHandlerMap.size());
        for(Map.Entry<Long,List<Long>> entry : roleHandlerMap.entrySet()) {
            // Ids the user query did not return fall back to an object holding only the id as
            // primary key, so each non-null id in a role's list yields exactly one object.
            List<DynamicObject> persons = entry.getValue().stream().filter(Objects::nonNull)
                    .map(e -> personMap.getOrDefault(e, new DynamicObject(userType, e)))
                    .collect(Collectors.toList());
            retMap.put(entry.getKey(), persons);
        }
        return retMap;
    }

    /**
     * 获取流程 评估责任人
     * @param   handerParamsBo
     * @return  Map<Long,List<Long>>  责任人
     */
    private Map<Long,List<Long>> getBatchResponsibleHandler(HandlerBatchParamsBo handerParamsBo) {
       // Delegates to the generic resolver with the responsible-person role type.
       return getUserIdsByRoleType(handerParamsBo,RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON);
    }

    /**
     * 获取流程 评估活动创建人
     * @param   handerParamsBo
     * @return  Map<Long,List<Long>>  评估活动创建人
     */
    private Map<Long,List<Long>> getBatchEvaActivityCreator(HandlerBatchParamsBo handerParamsBo) {
        // Delegates to the generic resolver with the activity-creator role type.
        return getUserIdsByRoleType(handerParamsBo,RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR);
    }

    /**
     * 获取流程 评估方案创建人
     * @param   handerParamsBo
     * @return  Map<Long,List<Long>>  返回评估方案创建人
     */
    private Map<Long,List<Long>> getBatchEvaSchemaCreator(HandlerBatchParamsBo handerParamsBo) {
        // Delegates to the generic resolver with the plan-creator role type.
        return getUserIdsByRoleType(handerParamsBo,RoleTypeConstants.ASSESSMENT_PLAN_CREATOR);
    }

    /**
     * 根据角色获取处理人
     * @param   handerParamsBo
     * @param   roleTypeId
     * @return  Map<Long,List<Long>>  处理人
     */
    private Map<Long,List<Long>>  getUserIdsByRoleType(HandlerBatchParamsBo handerParamsBo,Long roleTypeId) {
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getUserIdsByRoleType traceId={},handerParamsBo={},roleTypeId={}",RequestContext.get().getTraceId(),handerParamsBo, roleTypeId);
        // Generic resolver for role types answered by the assessment role-type service. Roles are
        // grouped by their process's actevalobj, all evaluation objects are sent in one call, and
        // each group receives its object's user list.
        Map<Long,List<Long>> resultMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        Map<Long,List<Long>> roleActevaObjMap=new HashMap<>(16);
        //如果为访谈流程，需获取访谈对象的被评估对象
        List<Long> interObjIdList=new ArrayList<>(10);
        // Collects interview object ids from type "3" processes so they can be translated to
        // evaluation objects.
        for(Map.Entry<Long,DynamicObject> roleProcEntry:roleProcMap.entrySet()){
            DynamicObject ruProc=roleProcEntry.getValue();
            if("3".equals(ruProc.getString("workflowtype"))){
                interObjIdList.add(ruProc.getLong("actevalobj"));
            }
        }
        Map<Long,Long> interviewActevaObjMap=new HashMap<>(16);
        Map<Long,List<Long>> actevaInterviewObjMap=new HashMap<>(16);
        if(interObjIdList.size()>0){
            DynamicObject[] interviewObjArr=IEPAActevalobjService.getInstance().getIntObjArrayById(interObjIdList);
            // The first map throws on a duplicate interview object id. The second one groups
            // interview objects by evaluation object, since several may share one.
            interviewActevaObjMap=Arrays.stream(interviewObjArr).collect(Collectors.toMap(k->k.getLong("id"),v->v.getLong("evalobj.id")));
            actevaInterviewObjMap=Arrays.stream(interviewObjArr).collect(Collectors.groupingBy(k->k.getLong("evalobj.id"),Collectors.mapping(v->v.getLong("id"),Collectors.toList())));
        }

        //收集被评估对象id
        Set<Long> actevaObjIdSet = new HashSet<>(16);
        for(Map.Entry<Long,DynamicObject> roleProcEntry:roleProcMap.entrySet()){
            DynamicObject ruProc=roleProcEntry.getValue();
            // Groups role ids by the process's actevalobj, which is the interview object id for
            // type "3" processes.
            if(CollectionUtils.isEmpty(roleActevaObjMap.get(ruProc.getLong("actevalobj")))){
                List<Long> roleList=new ArrayList<>(16);
                roleList.add(roleProcEntry.getKey());
                roleActevaObjMap.put(ruProc.getLong("actevalobj"),roleList);
            }else {
                List<Long> roleList=roleActevaObjMap.get(ruProc.getLong("actevalobj"));
                roleList.add(roleProcEntry.getKey());
                roleActevaObjMap.put(ruProc.getLong("actevalobj"),roleList);
            }
            // The service is queried by evaluation object, so interview ids are translated through
            // the map built above.
            if("3".equals(ruProc.getString("workflowtype"))){
                actevaObjIdSet.add(interviewActevaObjMap.get(ruProc.getLong("actevalobj")));
            }else{
                actevaObjIdSet.add(ruProc.getLong("actevalobj"));
            }
            LOG.info("invoke getUserIdsByRoleType,actevaobj is[{}],roleTypeId is [{}]",ruProc.getLong("actevalobj"),roleTypeId);
        }
        RoleTypeCustomPo roleTypeCustomPo=new RoleTypeCustomPo();
        roleTypeCustomPo.setActevalobjIdList(new ArrayList<>(actevaObjIdSet));
        //key 被评估对象id
        Map<Long,List<Long>>  evaObjPersonMap=EPA_ROLETYPE_SERVICE.getUserIdByRoleTypeId(roleTypeId, roleTypeCustomPo);
        LOG.info("【OPMC】-FlowBatchHandlerDomainService.getUserIdsByRoleType traceId={},evaObjPersonMap={}",RequestContext.get().getTraceId(),evaObjPersonMap);
        //访谈流程的被评估对象id转回访谈对象id
        if(!actevaInterviewObjMap.isEmpty()) {
            // When interviews are present, each evaluation object's users are copied to every
            // interview object on it, so the keys match the role grouping. Example: interview 7 on
            // evaluation object 3 with result {3=[u1]} becomes {7=[u1]}, and roles r1 and r2 on
            // interview 7 both get [u1].
            Map<Long, List<Long>> evaObjPersonTmpMap = new HashMap<>(16);
            for (Map.Entry<Long, List<Long>> userEntry : evaObjPersonMap.entrySet()) {
                for (Long interObjId : actevaInterviewObjMap.get(userEntry.getKey())) {
                    evaObjPersonTmpMap.put(interObjId, userEntry.getValue());
                }
            }
            evaObjPersonMap = evaObjPersonTmpMap;
        }
        for(Map.Entry<Long,List<Long>> entry:evaObjPersonMap.entrySet()){
            LOG.info("invoke getUserIdByRoleTypeId,result key is :"+entry.getKey()+",value is :"+entry.getValue());
            // Each role grouped under the key receives the same user list.
            for(Long ruRoleId:roleActevaObjMap.get(entry.getKey())){
                resultMap.put(ruRoleId,entry.getValue());
            }
        }
        LOG.info("invoke getUserIdByRoleTypeId,handlerMap is :"+resultMap.toString());
        return resultMap;
    }


    /**
     * 获取流程 指定岗位 只支持在职人员 单人
     * @param   handerParamsBo
     * @return  Map<Long,List<Long>>  责任人
     */
    private Map<Long,List<Long>> getBatchAppointPosHandler(HandlerBatchParamsBo handerParamsBo) {
        // Single-position variant. All enabled users holding the one configured position, capped
        // by INT_TEN, go to every role.
        Map<Long,List<Long>>  handlerMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        Map<Long,Long> rolePersonMap=new HashMap<>(16);
        for(Map.Entry<Long,DynamicObject> entry:roleProcMap.entrySet()){
            // Keyed person id -> role id, so when several roles share one person, only the last
            // role seen is kept.
            rolePersonMap.put(entry.getValue().getLong("person.id"),entry.getKey());
        }
        long posId=0L;
        if(handerParamsBo.isReplace()) {
            DynamicObject defNode=handerParamsBo.getFlowDefNode();
            posId=defNode.getLong("appointemp");
        }else {
            DynamicObject flowDefRole=handerParamsBo.getFlowDefRole();
            posId=flowDefRole.getLong("secondf7");
        }
        // getAllUsersOfPosition returns position -> person ids, and persons are pooled across
        // positions.
        Map<Long, Set<Long>> posPersonMap=PERSON_SERVICE.getAllUsersOfPosition("1",Collections.singletonList(posId));
        List<Long> allPersonIdList=new ArrayList<>(10);
        for(Map.Entry<Long,Set<Long>> personEntry:posPersonMap.entrySet()){
            allPersonIdList.addAll(personEntry.getValue());
        }
        Map<Long,Long>  personUserMap=  getUserIdsByPersonIds(allPersonIdList);
        Set<Long> userSet=new HashSet<>(16);
        for(Map.Entry<Long,Long> entry:personUserMap.entrySet()){
            userSet.add(entry.getValue());
            // The loop breaks once the set holds more than INT_TEN users, that is after the
            // eleventh is added. Which users are kept follows HashMap iteration order.
            if(userSet.size()>INT_TEN){
                break;
            }
        }

        for(Map.Entry<Long,Long> rolePersonEntry:rolePersonMap.entrySet()){
            handlerMap.put(rolePersonEntry.getValue(),userSet.stream().collect(Collectors.toList()));
        }

        return handlerMap;
    }
    /**
     * 获取流程 指定岗位 只支持在职人员 多个
     * @param   handerParamsBo
     * @return  Map<Long,List<Long>>  责任人
     */
    private  Map<Long,List<Long>> getBatchAppointPosMultiHandler(HandlerBatchParamsBo handerParamsBo) {
        // Multi-position variant. Positions come from postentry rows or the single field, their
        // holders are pooled and converted to enabled users, the set is capped, and every role
        // receives a copy of it.
        Map<Long,List<Long>>  handlerMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        Map<Long,Long> rolePersonMap=new HashMap<>(16);
        for(Map.Entry<Long,DynamicObject> entry:roleProcMap.entrySet()){
            rolePersonMap.put(entry.getKey(),entry.getValue().getLong("person.id"));
        }
        List<Long> posIds;
        if(handerParamsBo.isReplace()) {
            DynamicObject defNode=handerParamsBo.getFlowDefNode();
            // In replace mode, appointemp supplies the position when the node has no postentry
            // rows.
            posIds = getSecondF7Ids(defNode,"postentry","post","appointemp");
        }else {
            DynamicObject flowDefRole=handerParamsBo.getFlowDefRole();
            posIds = getSecondF7Ids(flowDefRole, "postentry", "post", "secondf7");
        }
        Map<Long, Set<Long>> posPersonMap=PERSON_SERVICE.getAllUsersOfPosition("1",posIds);
        List<Long> allPersonIdList=new ArrayList<>(10);
        for(Map.Entry<Long,Set<Long>> personEntry:posPersonMap.entrySet()){
            allPersonIdList.addAll(personEntry.getValue());
        }
        Map<Long,Long>  personUserMap=  getUserIdsByPersonIds(allPersonIdList);
        Set<Long> userSet=new HashSet<>(16);
        for(Map.Entry<Long,Long> entry:personUserMap.entrySet()){
            userSet.add(entry.getValue());
            // Same cap as the single-position variant: at most 11 users survive.
            if(userSet.size()>INT_TEN){
                break;
            }

        }
        for(Map.Entry<Long,Long> rolePersonEntry:rolePersonMap.entrySet()){
            // A new list is made per role, so roles do not share one list instance.
            handlerMap.put(rolePersonEntry.getKey(),new ArrayList<>(userSet));
        }
        return handlerMap;
    }

    /**
     * 获取流程 指定管理部门负责人 多个
     * @param   handerParamsBo
     * @return  Map<Long,List<Long>>  返回指定管理部门多个负责人（userIds）
     */
    private  Map<Long,List<Long>> getBatchAppointAdminOrgHandler(HandlerBatchParamsBo handerParamsBo) {
        // Heads of one configured admin org become the handlers for every role in the group.
        Map<Long,List<Long>>  handlerMap=new HashMap<>(16);
        Map<Long,DynamicObject> roleProcMap=handerParamsBo.getRuRoleProcMap();
        Map<Long,Long> rolePersonMap=new HashMap<>(16);
        for(Map.Entry<Long,DynamicObject> entry:roleProcMap.entrySet()){
            rolePersonMap.put(entry.getKey(),entry.getValue().getLong("person.id"));
        }

        long adminOrgId=0L;
        if(handerParamsBo.isReplace()) {
            DynamicObject defNode=handerParamsBo.getFlowDefNode();
            adminOrgId=defNode.getLong("appointemp");
        }else {
            DynamicObject flowDefRole=handerParamsBo.getFlowDefRole();
            adminOrgId=flowDefRole.getLong("secondf7");
        }
        List<Map<String,Object>> orgPersonList=new ArrayList<>(10);
        try{
             // A failed lookup is logged and leaves the list empty, which gives every role an
             // empty list.
             orgPersonList=WORK_ROLE_SERVICE.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        }catch (Exception ex){
            LOG.error("【OPMC】-getBatchAppointAdminOrgHandler error.",ex);
        }
        Set<Long> allPersonIdSet=new HashSet<>(16);

        for(Map<String,Object>  orgPersonMap:orgPersonList){
            // Rows without a person, or with person "0", are skipped.
            if(null!=orgPersonMap.get("person") && !"0".equals(orgPersonMap.get("person").toString())){
                allPersonIdSet.add((Long)orgPersonMap.get("person"));
            }
            //最多取10人
            if(allPersonIdSet.size()>INT_TEN){
                // Stops reading once the person set exceeds INT_TEN, so at most 11 persons are
                // converted.
                break;
            }
        }

        List<Long> pIdList=new ArrayList<>(allPersonIdSet);
        // Persons without enabled users are dropped here, and no further cap is applied to the
        // users.
        Map<Long,Long> personUserMap=  getUserIdsByPersonIds(pIdList);
        Set<Long> userSet=new HashSet<>(16);
        for(Map.Entry<Long,Long> entry:personUserMap.entrySet()){
            userSet.add(entry.getValue());
        }
        for(Map.Entry<Long,Long> rolePersonEntry:rolePersonMap.entrySet()){
            handlerMap.put(rolePersonEntry.getKey(),new ArrayList<>(userSet));
        }
        return handlerMap;
    }


        protected Map<Long,List<Long>> dealUserEffectiveAndRemoveDuplicate(Map<Long,List<Long>> handlerMap) {
            // Builds a new map. For each role, null ids are removed, enablement is checked in one
            // call, and enabled ids are kept in a set, so duplicates collapse and list order is
            // not preserved. Roles with no enabled user are left out, and an empty input returns
            // an empty map.
            Map<Long, List<Long>> resultMap = new HashMap<>(16);
            if (handlerMap.isEmpty()) {
                return resultMap;
            }
            for (Map.Entry<Long, List<Long>> entry : handlerMap.entrySet()) {
                List<Long> userList = entry.getValue();
                // Empty lists are skipped without a user query.
                if (CollectionUtils.isEmpty(userList)) {
                    continue;
                }
                Set<Long> userSet = new HashSet<>(16);

                List<Long> userTmpList = new ArrayList<>(10);
                for (Long userId : userList) {
                    if (null != userId) {
                        userTmpList.add(userId);
                    }
                }
                // Example: [5, null, 5, 6] with 6 disabled checks [5, 5, 6] and keeps [5].
                Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userTmpList);
                for (Map.Entry<Long, Boolean> userEntry : userEnableMap.entrySet()) {
                    if (userEntry.getValue().booleanValue()) {
                        userSet.add(userEntry.getKey());
                    }
                }
                if (!CollectionUtils.isEmpty(userSet)) {
                    resultMap.put(entry.getKey(), new ArrayList<>(userSet));
                }
            }
            return resultMap;
        }

    protected Map<Long, List<DynamicObject>> getEffectiveUser(Map<Long, List<DynamicObject>> handlerMap) {
        // Applies the same filtering to lists of user objects. Unlike the id variant, a role whose
        // list survives the empty checks is kept even if none of its users is enabled, and ends up
        // with an empty list.
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        if (handlerMap.isEmpty()) {
            return resultMap;
        }

        for (Map.Entry<Long, List<DynamicObject>> entry : handlerMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // Null objects are dropped, and the set removes duplicates by the objects' own
            // equality.
            Set<DynamicObject> userDyList = entry.getValue().stream().filter(Objects::nonNull).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(userDyList)) {
                continue;
            }
            // Keys objects by id so enablement results can be mapped back to them. Two distinct
            // objects with the same id make toMap throw.
            Map<Long,DynamicObject> userDyMap = userDyList.stream().collect(Collectors.toMap(k->k.getLong("id"),v->v));
            Set<DynamicObject> userDySet = new HashSet<>(16);
            List<Long> userTmpList = new ArrayList<>(10);
            for (DynamicObject userDy : userDyList) {
                if (null != userDy) {
                    userTmpList.add(userDy.getLong("id"));
                }
            }
            Map<Long, Boolean> userEnableMap = batchQueryUserIsEnable(userTmpList);
            for (Map.Entry<Long, Boolean> userEntry : userEnableMap.entrySet()) {
                if (userEntry.getValue().booleanValue()) {
                    // Only ids reported as enabled are turned back into their objects.
                    userDySet.add(userDyMap.get(userEntry.getKey()));
                }
            }
            resultMap.put(entry.getKey(), new ArrayList<>(userDySet));
        }
        return resultMap;
    }

    /**
     * 如果不存在高级授权主字段的值，取默认授权主字段的值
     * @param defNodeOrDefRoleObj 节点或者角色对象
     * @param entryProperty 高级授权多数据对象属性
     * @param multiProperty  高级授权多数据字段的值
     * @param singleProperty 默认授权主字段的值
     * @return
     */
    private List<Long> getSecondF7Ids(DynamicObject defNodeOrDefRoleObj, String entryProperty, String multiProperty, String singleProperty) {
        // Prefers the multi-value entry rows: when any exist, each row's multiProperty reference
        // yields one id. Otherwise the single field's id is returned as a one-element list.
        // Example: two userentry rows pointing at users 5 and 6 give [5, 6]; no rows and secondf7
        // = 9 give [9].
        DynamicObjectCollection secondF7Objs = defNodeOrDefRoleObj.getDynamicObjectCollection(entryProperty);
        if(secondF7Objs.size() > 0) {
            return secondF7Objs.stream()
                    .map(secondF7IdObj -> secondF7IdObj.getDynamicObject(multiProperty).getLong("id"))
                    .collect(Collectors.toList());
        } else {
            // The singleton list is immutable, so callers must copy it before adding ids.
            return Collections.singletonList(defNodeOrDefRoleObj.getLong(singleProperty));
        }
    }


}
