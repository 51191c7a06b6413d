/*
 * Builds runtime process instances in bulk and starts them, passing each stage's output to the
 * next. Processes are created and saved first, then their nodes, then roles, then tasks, and roles
 * are saved last because task generation still edits them. Handler lookup for roles runs in groups
 * of twenty on a shared thread pool, limited by a shared six-permit semaphore, and is joined
 * before tasks are built. Workflow and process-definition records come from the WORKFLOW_MAP cache
 * and are loaded into it on a miss, while a distributed-cache flag marks a workflow entry as being
 * read or filled. Batch start runs one transaction per item and records the average time per item,
 * so a later call can pause when that time jumps.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import kd.bos.util.CollectionUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;
import kd.opmc.pbs.common.utils.FlowControlUtils;
import kd.opmc.pbs.common.utils.WorkFlowStack;

/**
 * Holds no instance fields, so all state it touches lives in the static pool and semaphore and in
 * the external caches.
 */
public class FlowRuProcBatchDomainService {

    private final static Log LOG = LogFactory.getLog(FlowRuProcBatchDomainService.class);

    /**
     * Entity services are obtained once, at class load, and used by every method below.
     */
    private final static FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private final static FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private final static FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    private final static FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private final static WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private final static FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE =
            FlowDefProcEntityService.getInstance();

    private final static FlowBatchHandlerDomainService FLOW_BATCH_HANDLER_DOMAIN_SERVICE =
            FlowBatchHandlerDomainService.getInstance();

    /**
     * Worker pool for the handler queries of batchConcurrentQueryFlowRoleHandler; being static, it
     * is shared by every caller of this class in the process.
     */
    private final static ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("FlowRuProcBatchDomainService#&", 2, 6);

    /**
     * Six permits, taken before a handler query is submitted and returned in the task's finally
     * block, so at most six queries from all callers run at once and the seventh submission blocks
     * the submitting thread.
     */
    private final static Semaphore SEMAPHORE = new Semaphore(6);

    public static FlowRuProcBatchDomainService getInstance() {
        return ServiceFactory.getService(FlowRuProcBatchDomainService.class);
    }

    /**
     * 流程实例预生成（含任务）
     * @return
     */
    public CommonResultBo preCreateProcessInstance(List<FlowRuProcBo> flowRuProcBoList, String flowOpType) {
        // On any exception the transaction is marked for rollback and the error is logged, so the
        // caller gets back this fresh result, whose code was never set to 1, instead of an
        // exception.
        CommonResultBo commonResultBo = new CommonResultBo();
        try (TXHandle txHandle = TX.required()) {
            try {
                commonResultBo = preCreateProcessInstanceNoTx(flowRuProcBoList, flowOpType);
            } catch (Exception ex) {
                LOG.error("【OPMC】-FlowRuProcBatchDomainService.preCreateProcessInstance error,message is {},traceId is {}。"
                        , ex.getMessage(), RequestContext.get().getTraceId());
                txHandle.markRollback();
            }
        }
        return commonResultBo;
    }

    /**
     * 无事务 流程实例预生成（含任务）
     * @return
     */
    public CommonResultBo preCreateProcessInstanceNoTx(List<FlowRuProcBo> flowRuProcBoList, String flowOpType) {
        // Runs inside whatever transaction the caller holds; proc and node rows are saved as soon
        // as they are generated, so a failure part way leaves those saves to that transaction's
        // rollback.
        LOG.error("begin preCreateProcessInstanceNoTx,traceId is [{}]", RequestContext.get().getTraceId());
        long preCreateStart = System.currentTimeMillis();
        CommonResultBo commonResultBo = new CommonResultBo();
        List<DynamicObject> ruProcResultList = new ArrayList<>(10);
        // Keyed by getActEvalObjId(); if two items share that id the later one wins, and task
        // generation finds items through this map by each proc's actevalobj.
        Map<Long, FlowRuProcBo> flowRuProcBoMap = new HashMap<>(flowRuProcBoList.size());
        List<Long> procIdList = new ArrayList<>(flowRuProcBoList.size());
        List<Long> actEvalObjIdList = new ArrayList<>(flowRuProcBoList.size());
        List<Long> flowDefIdList = new ArrayList<>(flowRuProcBoList.size());
        //过滤掉实例已存在的数据，如果是重置操作则不过滤
        List<FlowRuProcBo> needPreInstanceFlowRuProcBoList = new ArrayList<>(10);


        //从工作流缓存中初始化工作流数据
        Map<Long, DynamicObject> workflowMap = new HashMap<>(16);
        // Must run before the loop below: for each item it sets flowDefId from the first
        // entryentity row of its workflow, which the loop and the existing-instance query then
        // read.
        initializWorkflowMap(flowRuProcBoList, workflowMap);

        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            actEvalObjIdList.add(flowRuProcBo.getActEvalObjId());
            needPreInstanceFlowRuProcBoList.add(flowRuProcBo);
            flowDefIdList.add(flowRuProcBo.getFlowDefId());
            flowRuProcBoMap.put(flowRuProcBo.getActEvalObjId(), flowRuProcBo);
        }

        //过滤掉实例已存在的数据，如果是重置操作则不过滤
        if (!HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType)) {
            // The query takes the two id lists separately, so the nested loop below is what
            // enforces that both ids match on the same row.
            DynamicObject[] runProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryOriginalProcByEvaObjAndDefprocIdList(actEvalObjIdList, flowDefIdList);
            for (FlowRuProcBo ruProcBo : flowRuProcBoList) {
                for (DynamicObject ruProcDyn : runProcDyns) {
                    if (ruProcBo.getActEvalObjId().equals(ruProcDyn.getLong("actevalobj")) &&
                            ruProcBo.getFlowDefId().equals(ruProcDyn.getLong("defproc.id"))) {
                        needPreInstanceFlowRuProcBoList.remove(ruProcBo);
                        procIdList.add(ruProcDyn.getLong("id"));
                        ruProcResultList.add(ruProcDyn);
                    }
                }
            }
        }

        //批量流程实例预生成
        List<DynamicObject> ruProcList = batchGenerateRuProcess(needPreInstanceFlowRuProcBoList);
        // Collectors.toMap throws IllegalStateException on a repeated key, so generated proc ids
        // must be unique; the node map below has the same rule.
        Map<Long, DynamicObject> procMap = ruProcList.stream().collect(Collectors.toMap(proc -> proc.getLong("id"), proc -> proc));

        //批量流程节点实例生成
        List<DynamicObject> ruNodeList = batchGenerateRuNode(ruProcList, workflowMap);
        Map<Long, DynamicObject> ruNodeMap = ruNodeList.stream().collect(Collectors.toMap(node -> node.getLong("id"), node -> node));

        //批量流程角色实例生成
        List<DynamicObject> ruRoleList = batchGenerateRuRole(ruNodeList, workflowMap, flowRuProcBoMap, Boolean.TRUE);

        // Ids of newly generated procs whose settingmode is "20"; pre-existing procs never reach
        // ruProcList, so their roles are never considered here.
        Set<Long> handModeProcIdSet =
                ruProcList.stream().filter(proc -> proc.getString("settingmode").equals("20")).map(proc -> proc.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> handModeRuRoleList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(handModeProcIdSet)) {
            for (DynamicObject ruRole : ruRoleList) {
                if (handModeProcIdSet.contains(ruRole.getLong("flowruproc.id"))) {
                    handModeRuRoleList.add(ruRole);
                }
            }
        }

        //批量流程任务生成，重置时处理全部角色，否则只处理角色模式为手工的
        if (HRStringUtils.equals(FLowOpEnum.RESET.getValue(), flowOpType)) {
            // Reset sends every role to task generation, other operations only the roles of
            // "20"-mode procs; roles are saved right after this call because batchGenerateRuTask
            // still sets issethandler and rolestatus on them.
            batchGenerateRuTask(flowRuProcBoMap, ruRoleList, procMap, ruNodeMap, Boolean.TRUE);
        } else {
            batchGenerateRuTask(flowRuProcBoMap, handModeRuRoleList, procMap, ruNodeMap, Boolean.TRUE);
        }


        //角色实例最后统一保存一次
        FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoleList.toArray(new DynamicObject[0]));


        commonResultBo.setCode(1);
        // idList carries only ids of instances that already existed (empty on reset), while
        // resultMap maps each actevalobj to its proc id, old or new; a repeated actevalobj makes
        // toMap throw.
        commonResultBo.setIdList(procIdList);

        ruProcResultList.addAll(ruProcList);
        commonResultBo.setResultMap(ruProcResultList.stream().collect(Collectors.toMap(proc -> proc.getLong("actevalobj"),
                proc -> proc.getLong("id"))));

        long preCreateEnd = System.currentTimeMillis();
        LOG.info("【OPMC】-FlowRuProcBatchDomainService.preCreateProcessInstanceNoTx,deal [{}] data, takes time [{}] ms。"
                , flowRuProcBoList.size(), (preCreateEnd - preCreateStart));
        return commonResultBo;
    }

    /**
     * 流程批量流程实例预生成
     * @param flowRuProcBoList
     * @return
     */
    protected List<DynamicObject> batchGenerateRuProcess(List<FlowRuProcBo> flowRuProcBoList) {
        // Generates and saves procs before returning, so node generation works from saved rows; an
        // empty input returns an empty list without touching the entity service.
        if (CollectionUtils.isEmpty(flowRuProcBoList)) {
            return new ArrayList<>(10);
        }
        List<DynamicObject> ruProcList = FLOW_RU_PROC_ENTITY_SERVICE.batchGenerateRuProcess(flowRuProcBoList);
        FLOW_RU_PROC_ENTITY_SERVICE.save(ruProcList.toArray(new DynamicObject[0]));
        return ruProcList;
    }

    /**
     * 流程下批量节点实例生成
     * @param ruProcList
     * @return
     */
    protected List<DynamicObject> batchGenerateRuNode(List<DynamicObject> ruProcList, Map<Long, DynamicObject> workflowMap) {
        // Same pattern as batchGenerateRuProcess: nodes are built from the saved procs and the
        // workflowMap definitions, then saved together.
        if (CollectionUtils.isEmpty(ruProcList)) {
            return new ArrayList<>(10);
        }
        List<DynamicObject> ruNodeList = FLOW_RU_NODE_ENTITY_SERVICE.batchGenerateRuNode(ruProcList, workflowMap);
        FLOW_RU_NODE_ENTITY_SERVICE.save(ruNodeList.toArray(new DynamicObject[0]));
        return ruNodeList;
    }

    /**
     * 流程节点下的角色实例生成，此处不保存，由调用方统一保存
     * @param ruNodeList
     * @param workflowMap
     * @param flowRuProcBoMap
     * @param isPreInstance   是否流程事前批量生成任务
     * @return
     */
    protected List<DynamicObject> batchGenerateRuRole(List<DynamicObject> ruNodeList
            , Map<Long, DynamicObject> workflowMap, Map<Long, FlowRuProcBo> flowRuProcBoMap, Boolean isPreInstance) {
        // Unlike procs and nodes, roles are returned unsaved; preCreateProcessInstanceNoTx saves
        // them after task generation has finished changing them.
        if (CollectionUtils.isEmpty(ruNodeList)) {
            return new ArrayList<>(10);
        }
        List<DynamicObject> ruRoleList =
                FLOW_RU_ROLE_ENTITY_SERVICE.batchGenerateRuRole(ruNodeList, workflowMap, flowRuProcBoMap, isPreInstance);
        return ruRoleList;
    }

    /**
     * 批量流程任务生成
     * @param flowRuProcBoMap
     * @param ruRoleList
     * @param procMap
     * @param ruNodeMap
     */
    protected List<DynamicObject> batchGenerateRuTask(Map<Long, FlowRuProcBo> flowRuProcBoMap
            , List<DynamicObject> ruRoleList, Map<Long, DynamicObject> procMap
            , Map<Long, DynamicObject> ruNodeMap, Boolean isPreInstance) {
        // Builds tasks in two rounds: handlers are first queried for every role, then roles still
        // without handlers get a replacement query, and a role left with none gets one placeholder
        // task with handler 0 and is marked pending. Tasks are saved once at the end; roles are
        // not saved here.
        if (CollectionUtils.isEmpty(ruRoleList)) {
            return new ArrayList<>(10);
        }
        List<DynamicObject> ruTaskList = new ArrayList<>(10);
        Map<Long, DynamicObject> ruRoleProcMap = new HashMap<>(16);
        // Maps each role id to its proc so the handler query can see every role's proc; a role
        // whose proc is missing from procMap maps to null.
        for (DynamicObject ruRole : ruRoleList) {
            ruRoleProcMap.put(ruRole.getLong("id"), procMap.get(ruRole.get("flowruproc_id")));
        }

        List<DynamicObject> pendingRoleList = new ArrayList<>(10);
        List<DynamicObject> pendingNodeList = new ArrayList<>(10);

        List<DynamicObject> needQueryReplaceHandlerRoleList = new ArrayList<>(10);
        Map<Long, DynamicObject> needQueryReplaceProcMap = new HashMap<>(16);
        //批量并发查询角色处理人
        Map<Long, List<Long>> roleHandlerMap = batchConcurrentQueryFlowRoleHandler(ruRoleList, ruRoleProcMap, Boolean.FALSE);
        for (DynamicObject ruRole : ruRoleList) {
            boolean isNeedPreInstHandler = Boolean.TRUE;
            // The item is found through the proc's actevalobj, so every role's proc must be in
            // procMap and every actevalobj in flowRuProcBoMap.
            FlowRuProcBo flowRuProcBo = flowRuProcBoMap.get(procMap.get(ruRole.get("flowruproc_id")).getLong("actevalobj"));
            List<Long> handlerList = roleHandlerMap.get(ruRole.getLong("id"));
            LOG.info("【OPMC】-FlowRuProcBatchDomainService.batchGenerateRuTask,traceId is {},ruroleId={},handlerList={}",
                    RequestContext.get().getTraceId(), ruRole.getLong("id"), handlerList);
            // Items with raw roles can override the queried handlers and can switch off task
            // creation for a role; items without raw roles keep the queried handlers.
            if (flowRuProcBo.getRawRoles() != null) {
                // Groups non-cross raw roles by flowdefrole.id; only the first raw role in a group
                // is read for issethandler below.
                Map<Long, List<DynamicObject>> rawRoleDefRoleMap = flowRuProcBo.getRawRoles()
                        .stream().filter(e->e.getBoolean("iscrossrole")==false).collect(Collectors.groupingBy(k -> k.getLong("flowdefrole.id"), Collectors.toList()));
                // For mode "20", or when the first matching raw role has issethandler, the queried
                // handlers are replaced by the handler_id of each non-cross-node raw task of the
                // same flowdefrole; with no such task the queried handlers stay.
                if(flowRuProcBo.getSettingMode().equals("20") || (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null
                        && !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                        && rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))) {
                    Map<Long, List<DynamicObject>> rawRoleDefTaskMap = flowRuProcBo.getRawTasks()
                            .stream().filter(e -> e.getBoolean("flowrunode.iscrossnode") == false).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.flowdefrole.id"), Collectors.toList()));
                    if (rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id")) != null){
                        handlerList = rawRoleDefTaskMap.get(ruRole.getLong("flowdefrole.id"))
                                .stream().map(k -> k.getLong("handler_id")).collect(Collectors.toList());
                    }
                }

                // For mode "10" without a matching raw role that has issethandler, the role gets
                // no task at all: it is neither given tasks nor queued for the replacement query.
                if(flowRuProcBo.getSettingMode().equals("10") && ((rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) == null ||
                        rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty()
                        || !(rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler")))) ){
                    isNeedPreInstHandler = Boolean.FALSE;
                }

                // Example: mode "10", def role 7 whose first raw role has issethandler and whose
                // raw tasks hold handlers 11 and 12; handlerList becomes [11, 12], the role is
                // flagged here, and tasks are generated below for those two handlers.
                if(flowRuProcBo.getSettingMode().equals("10") && (rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")) != null &&
                                !rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).isEmpty() &&
                                rawRoleDefRoleMap.get(ruRole.getLong("flowdefrole.id")).get(0).getBoolean("issethandler"))) {
                    ruRole.set("issethandler",1);
                }
            }

            // The last argument is FALSE for handlers from the first query and TRUE for
            // replacement and placeholder handlers in the second round.
            if (!CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler) {
                List<DynamicObject> tasks =
                        FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruRole.getDynamicObject("flowrunode")
                                , ruRole, handlerList, Boolean.FALSE);
                ruTaskList.addAll(tasks);
            } else if(CollectionUtils.isEmpty(handlerList) && isNeedPreInstHandler){
                // An empty handler list queues the role, with its proc, for the replace-mode query
                // instead of creating a task now.
                needQueryReplaceHandlerRoleList.add(ruRole);
                needQueryReplaceProcMap.put(ruRole.getLong("id"), procMap.get(ruRole.get("flowruproc_id")));
            }
        }

        // Runs only for the queued roles; with none queued, no group is formed and an empty map
        // comes back at once.
        Map<Long, List<Long>> nodeReplaceHandlerMap = batchConcurrentQueryFlowRoleHandler(needQueryReplaceHandlerRoleList, needQueryReplaceProcMap, Boolean.TRUE);
        for(DynamicObject ruRole : needQueryReplaceHandlerRoleList){
            List<Long> replaceHandlerList = nodeReplaceHandlerMap.get(ruRole.getLong("id"));
            LOG.info("【OPMC】-FlowRuProcBatchDomainService.batchGenerateRuTask,traceId is {},ruroleId={},replaceHandlerList={}",
                    RequestContext.get().getTraceId(), ruRole.getLong("id"), replaceHandlerList);
            if (!CollectionUtils.isEmpty(replaceHandlerList)){
                List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruRole.getDynamicObject("flowrunode")
                        , ruRole, replaceHandlerList, Boolean.TRUE);
                ruTaskList.addAll(tasks);
            }else{
                // 默认创建处理人为0的任务
                List<Long> defaultHandlerList = new ArrayList<>(1);
                defaultHandlerList.add(0L);
                // Placeholder handler 0 still gives the role one task; the role is then set
                // pending and its node not active further down.
                ruTaskList.addAll(FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(ruRole.getDynamicObject("flowrunode")
                        , ruRole, defaultHandlerList, Boolean.TRUE));
                pendingRoleList.add(ruRole);
                // Nodes are collected here only to read their ids, because the rows are reloaded
                // before being changed.
                pendingNodeList.add(ruNodeMap.get(ruRole.getLong("flowrunode.id")));
            }
        }

        //批量保存所有任务
        FLOW_RU_TASK_ENTITY_SERVICE.save(ruTaskList.toArray(new DynamicObject[0]));

        //处理流程角色未解析出处理人的处理，角色由调用方统一保存
        for (DynamicObject ruRole : pendingRoleList) {
            ruRole.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
        }
        // Reloads the pending nodes by id and sets them not active; they are saved here, while the
        // pending roles wait for the caller's role save.
        DynamicObject[] pendRuNodes =
                FLOW_RU_NODE_ENTITY_SERVICE.loadRuNodeByIds(pendingNodeList.stream().map(rn -> rn.getLong("id")).collect(Collectors.toList()));
        for (DynamicObject ruNode : pendRuNodes) {
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        }
        // Saving is skipped when no role ended up pending.
        if (!HRObjectUtils.isEmpty(pendRuNodes)) {
            FLOW_RU_NODE_ENTITY_SERVICE.save(pendRuNodes);
        }

        return ruTaskList;
    }

    /**
     * 初始化工作流与流程
     * @param flowRuProcBoList
     * @param workflowMap
     */
    protected void initializWorkflowMap(List<FlowRuProcBo> flowRuProcBoList, Map<Long, DynamicObject> workflowMap) {
        // Fills workflowMap under two kinds of key: each workflow under its id and each process
        // definition under its defproc id. Example: a cached item with flowVid 100 whose first
        // entryentity row names defproc 200 yields {100: workflow, 200: definition} and flowDefId
        // 200 on the item.
        List<Long> unCachedFlowVidList = new ArrayList<>(10);
        List<Long> unCachedDefprocIdList = new ArrayList<>(10);
        //key  defproc.id,value workflow.id
        Map<Long, Long> flowDefWorkflowMap = new HashMap<>(16);

        for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
            // Cache hit: both records come from the cached entry, whose last-visited time is left
            // unchanged here.
            if (null != WorkFlowRuConstants.WORKFLOW_MAP.get(flowRuProcBo.getFlowVid())) {
                DynamicObject workflow =
                        WorkFlowRuConstants.WORKFLOW_MAP.get(flowRuProcBo.getFlowVid()).getWorkflow();
                workflowMap.put(flowRuProcBo.getFlowVid(), workflow);

                Long flowDefId =
                        workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                flowRuProcBo.setFlowDefId(flowDefId);
                DynamicObject flowDef =
                        WorkFlowRuConstants.WORKFLOW_MAP.get(flowRuProcBo.getFlowVid()).getFlowDef();
                workflowMap.put(flowDefId, flowDef);
            } else {
                // Misses are loaded below in one query; a vid shared by several items is added
                // once per item.
                unCachedFlowVidList.add(flowRuProcBo.getFlowVid());
            }
        }

        QFilter filter = new QFilter("id", "in", unCachedFlowVidList);
        DynamicObject[] workflowDyns = WORK_FLOW_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{filter});
        // Each loaded workflow gets a new cache entry holding only the workflow; its definition
        // and visit time are added in the next loop, and every item with this vid receives the
        // defproc id.
        for (DynamicObject workflow : workflowDyns) {
            CommonWorkflowCacheBo workflowCacheBo = new CommonWorkflowCacheBo();
            workflowCacheBo.setWorkflow(workflow);
            workflowMap.put(workflow.getLong("id"), workflow);
            Long flowDefId =
                    workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            unCachedDefprocIdList.add(flowDefId);
            flowDefWorkflowMap.put(flowDefId, workflow.getLong("id"));
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflow.getLong("id"), workflowCacheBo);

            for (FlowRuProcBo flowRuProcBo : flowRuProcBoList) {
                if (flowRuProcBo.getFlowVid().equals(workflow.getLong("id"))) {
                    flowRuProcBo.setFlowDefId(flowDefId);
                }
            }
        }

        // flowDefWorkflowMap leads each loaded definition back to its workflow's cache entry,
        // which is then completed and stamped with the current time.
        QFilter defProcFilter = new QFilter("id", "in", unCachedDefprocIdList);
        DynamicObject[] flowDefProcDyns =
                FLOW_DEF_PROC_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{defProcFilter});
        for (DynamicObject flowDefProc : flowDefProcDyns) {
            workflowMap.put(flowDefProc.getLong("id"), flowDefProc);
            CommonWorkflowCacheBo workflowCacheBo =
                    WorkFlowRuConstants.WORKFLOW_MAP.get(flowDefWorkflowMap.get(flowDefProc.getLong(
                            "id")));
            workflowCacheBo.setFlowDef(flowDefProc);
            workflowCacheBo.setLastVistedTime(System.currentTimeMillis());
            WorkFlowRuConstants.WORKFLOW_MAP.put(flowDefWorkflowMap.get(flowDefProc.getLong("id")),
                    workflowCacheBo);
        }
    }

    /**
     * 初始化工作流角色缓存map
     * @param roleDefDyns
     * @param roleDefWorkflowMap key roledef.id, value workflow.id
     */
    protected void initializWorkflowDefRoleMap(DynamicObject[] roleDefDyns,
                                               Map<Long, Long> roleDefWorkflowMap) {
        // Adds each role definition to the role map of its workflow's cache entry, creating the
        // entry or the map when absent, so an uncached workflow ends up with an entry that holds
        // only role definitions.
        for (DynamicObject roleDef : roleDefDyns) {
            Long workflowId = roleDefWorkflowMap.get(roleDef.getLong("id"));
            CommonWorkflowCacheBo comWorkflowCacheBo = WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId);
            if (null == comWorkflowCacheBo) {
                comWorkflowCacheBo = new CommonWorkflowCacheBo();
            }
            Map<Long, DynamicObject> roleDefCacheMap = comWorkflowCacheBo.getFlowRoleDefMap();
            if (null == roleDefCacheMap) {
                roleDefCacheMap = new HashMap<>(16);
            }
            roleDefCacheMap.put(roleDef.getLong("id"), roleDef);
            comWorkflowCacheBo.setFlowRoleDefMap(roleDefCacheMap);
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflowId, comWorkflowCacheBo);
        }
    }

    /**
     * 按每组20个角色分组，并发批量查询流程角色处理人
     * @param ruRoleList
     * @param ruRoleProcMap
     * @param isNodeReplace
     */
    public Map<Long, List<Long>> batchConcurrentQueryFlowRoleHandler(List<DynamicObject> ruRoleList, Map<Long, DynamicObject> ruRoleProcMap, boolean isNodeReplace) {
        // Results from all groups are merged into one map, which is concurrent because worker
        // threads write it at the same time.
        Map<Long, List<Long>> retMap = new ConcurrentHashMap<>(16);

        List<List<DynamicObject>> roleGroupList = new ArrayList<>(10);
        int roleSize = ruRoleList.size();
        List<DynamicObject> roleTmpList = new ArrayList<>(10);
        // Splits roles into groups of twenty: a group closes when its size reaches twenty, and the
        // last item closes a partial one. Example: 45 roles give groups of 20, 20 and 5; 40 give
        // two groups; an empty list gives none, so the latch starts at zero and an empty map is
        // returned.
        for(int i=0; i<roleSize; i++){
            roleTmpList.add(ruRoleList.get(i));
            if(roleTmpList.size() % 20 == 0){
                roleGroupList.add(roleTmpList);
                roleTmpList = new ArrayList<>(10);
            } else if (i == roleSize-1 && roleTmpList.size() > 0) {
                roleGroupList.add(roleTmpList);
            }
        }

        int count = roleGroupList.size();
        // The latch counts groups, and each task counts down in its finally block. Await therefore
        // returns even when a query throws, and the first such error is then rethrown to the caller.
        CountDownLatch atomicInteger = new CountDownLatch(count);
        AtomicReference<Exception> queryError = new AtomicReference<>();
        for (int j=0; j<count; j++){
            List<DynamicObject> roleList = roleGroupList.get(j);
            try {
                // Spaces submissions 30 ms apart; an interrupt here is only logged and submission
                // continues.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                LOG.error(e);
            }
            try {
                // Blocks the submitting thread until one of the six shared permits is free; the
                // task releases it in its finally block.
                SEMAPHORE.acquire();
                // The caller's RequestContext is passed along with the task; the logging inside
                // reads RequestContext.get() for the trace id.
                THREAD_POOL.execute(() -> {

                    try {
                        // Each task builds its own role-to-proc submap for just its group.
                        Map<Long, DynamicObject> roleProcTmpMap = new HashMap<>(roleList.size());
                        for(DynamicObject ruRole : roleList){
                            roleProcTmpMap.put(ruRole.getLong("id"), ruRoleProcMap.get(ruRole.getLong("id")));
                        }
                        Map<Long, List<Long>> handlerMap = new HashMap<>(10);
                        // Replace mode asks for replacement handlers, otherwise the regular role
                        // handlers are queried; either way the returned role-id entries are copied
                        // into retMap.
                        if(isNodeReplace){
                            handlerMap = FLOW_BATCH_HANDLER_DOMAIN_SERVICE.queryReplaceFlowRoleHandler(roleList, roleProcTmpMap);
                            LOG.info("【OPMC】-FlowBatchHandlerDomainService.queryReplaceFlowRoleHandler,traceId is {},handlerMap={}",
                                    RequestContext.get().getTraceId(), handlerMap);
                        }else{
                            handlerMap = FLOW_BATCH_HANDLER_DOMAIN_SERVICE.batchQueryFlowRoleHandler(roleList, roleProcTmpMap);
                            LOG.info("【OPMC】-FlowBatchHandlerDomainService.batchQueryFlowRoleHandler,traceId is {},handlerMap={}",
                                    RequestContext.get().getTraceId(), handlerMap);
                        }

                        for(Map.Entry<Long, List<Long>> entry : handlerMap.entrySet()){
                            retMap.put(entry.getKey(), entry.getValue());
                        }
                    } catch (Exception exception) {
                        LOG.error(exception);
                        // Only the first error is kept; later ones are logged but not stored.
                        queryError.compareAndSet(null, exception);
                    } finally {
                        SEMAPHORE.release();
                        atomicInteger.countDown();
                    }
                }, RequestContext.get());

            } catch (InterruptedException interruptedException) {
                LOG.error(interruptedException);
            }
        }

        try {
            atomicInteger.await();
        } catch (InterruptedException e) {
            LOG.error(e);
        }
        if (queryError.get() != null) {
            // A failed group query fails the whole call: the first stored error is wrapped in a
            // RuntimeException once all groups have finished.
            throw new RuntimeException(queryError.get());
        }
        return retMap;
    }

    /**
     * 流程实例批量发起
     * @param flowRuProcBoList
     * @return CommonResultBo
     */
    public CommonResultBo startBatchProcess(List<FlowRuProcBo> flowRuProcBoList) {
        // Starts each item through FlowRuProcDomainService.startProcess in its own transaction,
        // after an optional ten-second pause chosen from the recorded per-item averages.
        CommonResultBo commonResultBo = new CommonResultBo();
        Map<Long, String> detailMap = new HashMap<>(16);
        Map<Long, Long> resultMap = new HashMap<>(16);
        WorkFlowStack<Long> flowStack =  FlowControlUtils.initializeFlowStackMap();
        long recentFiveAvgtime = FlowControlUtils.calcuteRecentFiveAvgTime(flowStack);

        //上次平均耗时明显变长时需要等待
        long preAvgTime = 0L;
        if(!flowStack.isEmpty()){
            // peek() gives the value read as the previous average, and get(1) below the one before
            // it.
            preAvgTime = flowStack.peek();
        }
        long secondToLastAvgTime = 0L;
        if(!flowStack.isEmpty() && flowStack.getSize()>=2){
            secondToLastAvgTime = flowStack.get(1);
        }

        // Pauses 10 s when the previous average is more than double either the recent-five average
        // or the one before it. Example: previous 900, before it 400, recent five 500; 900 > 800,
        // so it waits. With fewer than two entries secondToLastAvgTime stays 0, so any positive
        // previous average triggers the pause.
        if(preAvgTime > recentFiveAvgtime * 2 || preAvgTime > secondToLastAvgTime * 2){
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                LOG.error("【OPMC】-FlowRuProcBatchDomainService.startBatchProcess,Thread.sleep error.{}", e.getMessage());
            }
        }
        long startTime = System.currentTimeMillis();
        FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = new FlowRuProcDomainService();

        // A failing item is rolled back and logged on its own and the loop goes on; that item is
        // missing from detailMap and resultMap but still listed in idList.
        for(FlowRuProcBo flowRuProcBo : flowRuProcBoList){
            TXHandle txHandle = TX.required();
            try {
                FlowRuResultBo flowResultBo = FLOW_RU_PROC_DOMAIN_SERVICE.startProcess(flowRuProcBo);
                // detailMap stores isPending as the string "true" or "false".
                detailMap.put(flowRuProcBo.getActEvalObjId(), String.valueOf(flowResultBo.isPending()));
                resultMap.put(flowRuProcBo.getActEvalObjId(), flowResultBo.getRuProcId());
            } catch (Exception e) {
                txHandle.markRollback();
                LOG.error("【OPMC】-startBatchProcess error,flowRuProcBo is {},traceId is {}", flowRuProcBo.toString(), RequestContext.get().getTraceId());
            } finally {
                txHandle.close();
            }
        }

        long endTime = System.currentTimeMillis();
        // Average milliseconds per item, rounded half-up to two decimals and then cut to a long;
        // e.g. 2505 ms over 4 items gives 626.25 and then 626. An empty list divides by zero and
        // throws ArithmeticException.
        long currentAvgTime = new BigDecimal(endTime - startTime).divide(BigDecimal.valueOf(flowRuProcBoList.size()), 2, RoundingMode.HALF_UP).longValue();
        // The new average is pushed for the next call's pause check, and it includes the time
        // spent on failed items.
        FlowControlUtils.pushStack(flowStack, currentAvgTime);

        commonResultBo.setCode(1);
        commonResultBo.setIdList(flowRuProcBoList.stream().map(bo -> bo.getActEvalObjId()).collect(Collectors.toList()));
        commonResultBo.setDetailMap(detailMap);
        commonResultBo.setResultMap(resultMap);
        return commonResultBo;
    }


    /**
     * 获取工作流缓存数据
     * @param workflowId
     * @return
     */
    public CommonWorkflowCacheBo getWorkflowMap(Long workflowId){
        // Sets the distributed flag to "1" while the entry is read or loaded and back to "0"
        // afterwards; the flag is not checked here, and if loading throws it stays "1" until its
        // cache timeout.
        setWorkflowCacheLock(workflowId, "1");
        CommonWorkflowCacheBo comWorkflowCacheBo =
                WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId);

        if(null != comWorkflowCacheBo){
            // A hit refreshes the last-visited time and writes the entry back.
            comWorkflowCacheBo.setLastVistedTime(System.currentTimeMillis());
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflowId,comWorkflowCacheBo);
        }else{
            //缓存中不存在时，加载并初始化工作流数据
            initializWorkflowMapByWorkflowId(Collections.singletonList(workflowId));
            // A workflow id with no stored record gets no cache entry, so null is returned.
            comWorkflowCacheBo = WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId);
        }
        setWorkflowCacheLock(workflowId, "0");
        return comWorkflowCacheBo;
    }

    /**
     * 初始化工作流与流程
     * @param workflowIdList
     */
    protected void initializWorkflowMapByWorkflowId(List<Long> workflowIdList) {
        // Same loading as initializWorkflowMap for ids not yet cached, but without a local map or
        // items: each new entry gets its workflow and visit time, then its definition through
        // flowDefWorkflowMap.
        List<Long> unCachedFlowVidList = new ArrayList<>(10);
        List<Long> unCachedDefprocIdList = new ArrayList<>(10);
        //key  defproc.id,value workflow.id
        Map<Long, Long> flowDefWorkflowMap = new HashMap<>(16);

        for (Long workflowId : workflowIdList) {
            if (null == WorkFlowRuConstants.WORKFLOW_MAP.get(workflowId)) {
                unCachedFlowVidList.add(workflowId);
            }
        }

        QFilter filter = new QFilter("id", "in", unCachedFlowVidList);
        DynamicObject[] workflowDyns = WORK_FLOW_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{filter});
        for (DynamicObject workflow : workflowDyns) {
            CommonWorkflowCacheBo workflowCacheBo = new CommonWorkflowCacheBo();
            workflowCacheBo.setWorkflow(workflow);
            workflowCacheBo.setLastVistedTime(System.currentTimeMillis());
            // get(0) throws when entryentity is empty, so each loaded workflow needs at least one
            // row.
            Long flowDefId =
                    workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            unCachedDefprocIdList.add(flowDefId);
            flowDefWorkflowMap.put(flowDefId, workflow.getLong("id"));
            WorkFlowRuConstants.WORKFLOW_MAP.put(workflow.getLong("id"), workflowCacheBo);

        }

        QFilter defProcFilter = new QFilter("id", "in", unCachedDefprocIdList);
        DynamicObject[] flowDefProcDyns =
                FLOW_DEF_PROC_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{defProcFilter});
        for (DynamicObject flowDefProc : flowDefProcDyns) {
            CommonWorkflowCacheBo workflowCacheBo =
                    WorkFlowRuConstants.WORKFLOW_MAP.get(flowDefWorkflowMap.get(flowDefProc.getLong(
                            "id")));
            workflowCacheBo.setFlowDef(flowDefProc);
            WorkFlowRuConstants.WORKFLOW_MAP.put(flowDefWorkflowMap.get(flowDefProc.getLong("id")),
                    workflowCacheBo);
        }
    }

    /**
     * 获取工作流缓存加锁锁标识
     * @param workflowId
     * @return
     */
    public Boolean getWorkflowCacheLock(Long workflowId){
        // Returns FALSE only when the flag reads "1"; a missing or expired flag, or "0", reads as
        // TRUE.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opmcworkflow");
        String flowLock = (String)cache.get("FLOWLOCK" + workflowId);
        if("1".equals(flowLock)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 设置工作流缓存加锁锁标识
     * @param workflowId
     * @param isLock 0-未锁，1-已锁
     */
    public void setWorkflowCacheLock(Long workflowId, String isLock){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opmcworkflow");
        // The key is "FLOWLOCK" plus the workflow id in the opmcworkflow region, stored with
        // timeout 600, so a flag that is never reset expires on its own.
        cache.put("FLOWLOCK" + workflowId, isLock, 600);
    }

}
