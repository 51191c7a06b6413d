/*
 * Serves the run-time records of performance evaluation workflows: it gathers process, node and
 * task data for evaluation objects, reports which of them still have tasks waiting to be sent,
 * re-points running processes at a newer performance workflow, and checks whether chosen handlers
 * are valid users. All methods share the same static entity and domain services and keep no other
 * state between calls. Re-pointing happens in two phases. batchRefreshRunproc first builds
 * source-to-target id maps for workflow versions, definition processes, node definitions and role
 * definitions. updateWorkflowData then rewrites and saves process, node, role and
 * cross-role-setting rows in one transaction.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.IndicatorRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;

/**
 * 工作流辅助领域服务
 *
 */
public class FlowAssistDomainService {

    private static final Log LOGGER = LogFactory.getLog(FlowAssistDomainService.class);

    /**
     * 流程实例节点
     */
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    /**
     * 流程实例任务
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    /**
     * 流程实例
     */
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    /**
     * 流程定义过程服务类
     */
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    /**
     * 流程执行角色
     */
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    /**
     * 执行角色设置
     */
    private static final CrossRoleSetEntityService CROSS_ROLE_SET_ENTITY_SERVICE = CrossRoleSetEntityService.getInstance();

    /**
     * 指标角色设置
     */
    private static final IndicatorRoleSetEntityService INDICATOR_ROLE_SET_ENTITY_SERVICE = IndicatorRoleSetEntityService.getInstance();

    /**
     * 绩效工作流实体接口
     */
    private static final IEPAPerfWorkflowService PERFWORKFLOW_SERVICE = IEPAPerfWorkflowService.getInstance();

    /**
     * 工作流执行人id获取服务类
     */
    private static final FlowBatchHandlerDomainService FLOW_BATCH_HANDLER_DOMAIN_SERVICE = FlowBatchHandlerDomainService.getInstance();

    /**
     * The instance comes from ServiceFactory instead of being constructed here.
     */
    public static FlowAssistDomainService getInstance() {
        return ServiceFactory.getService(FlowAssistDomainService.class);
    }

    /**
     * 通过评价对象id集合，批量查询对应的工作流过程和节点
     *
     * @param evaObjList 评价对象id集合
     * @return
     */
    public List<RuNodeTaskBo> getRuNodeAndTask(List<Long> evaObjList) {
        // The result holds one RuNodeTaskBo per process row returned for the evaluation objects,
        // not one per input id. An object with two processes yields two entries, and an object
        // with none yields none.
        List<RuNodeTaskBo> ruNodeTaskBoList = new ArrayList<>(10);

        //首先查询评价对象对应的工作流过程实例列表
        DynamicObject[] ruProcDyns = this.FLOW_RU_PROC_ENTITY_SERVICE.queryEvaluateProcByEvaObjIds(evaObjList);

        // distinct keeps each process id only once in the node and task queries that follow.
        List<Long> procIdList = Arrays.stream(ruProcDyns).map(proc -> proc.getLong("id")).distinct().collect(Collectors.toList());
        //然后查询上述工作流过程实例下面的所有节点实例列表
        DynamicObject[] ruNodeDyns = this.FLOW_RU_NODE_ENTITY_SERVICE.queryAllNodeByProcIds(procIdList.toArray(new Long[0]));
        //再查询工作流过程实例下面的所有需要处理后续动作的任务列表
        DynamicObject[] taskDyns = this.FLOW_RU_TASK_ENTITY_SERVICE.queryToImportScoreTasks(procIdList);

        //将结果以流程分组
        Map<Long, List<DynamicObject>> ruNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.groupingBy(ev -> ev.getLong("flowruproc.id")));

        // Tasks are grouped by their node id rather than their process id, so each task id lands
        // on the RuNodeBo of its own node.
        Map<Long, List<DynamicObject>> ruTaskMap = Arrays.stream(taskDyns).collect(Collectors.groupingBy(ev -> ev.getLong("flowrunode.id")));

        //再次循环填充RuNodeTaskBo
        for (DynamicObject ruProc : ruProcDyns) {
            RuNodeTaskBo ruNodeTaskBo = new RuNodeTaskBo();
            ruNodeTaskBo.setEvaObj(ruProc.getLong("actevalobj"));
            ruNodeTaskBo.setRuProc(ruProc.getLong("id"));
            List<RuNodeBo> nodeBoList = new ArrayList<>(10);
            // Nodes are looked up by the id of the process row being filled. Node type is read
            // through the node definition, and status is converted from its stored code.
            for (DynamicObject ruNode : ruNodeMap.get(ruProc.getLong("id"))) {
                RuNodeBo ruNodeBo = new RuNodeBo();
                ruNodeBo.setRuNodeId(ruNode.getLong("id"));
                ruNodeBo.setNodeType(ruNode.getLong("flownodedef.nodetype.id"));
                ruNodeBo.setNodeStatus(FlowRuNodeStatusEnum.getFlowRuNodeStatusByCode(ruNode.getString("nodestatus")));

                //填充任务Id集合
                List<DynamicObject> ruTaskList = ruTaskMap.get(ruNode.getLong("id"));
                // A node with no matching task rows is left without a task id list being set.
                if (!CollectionUtils.isEmpty(ruTaskList)) {
                    List<Long> taskIdList = ruTaskList.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
                    ruNodeBo.setRuTaskIdList(taskIdList);
                }
                //填充需要操作的节点列表
                nodeBoList.add(ruNodeBo);
            }

            ruNodeTaskBo.setNodeBoList(nodeBoList);
            ruNodeTaskBoList.add(ruNodeTaskBo);
        }

        return ruNodeTaskBoList;
    }


    /**
     * 获取评价活动下待发送的实际评价对象集合（指标单、评分单等待运行的流程）
     *
     * @param activityId 评价活动Id
     * @return
     */
    public List<Long> getBeWaittingSendActEvaObjIdListByActivity(Long activityId) {
        List<Long> evaObjIdList = new ArrayList<>(10);
        // The filter keeps tasks of this activity that are in the waiting state and whose process
        // is not deprecated.
        QFilter filter = new QFilter("activity", "=", activityId);
        filter.and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode()));
        filter.and(new QFilter("flowruproc.procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode()));
        DynamicObject[] ruTaskDynArr = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id,flowruproc.id,flowruproc.actevalobj", new QFilter[]{filter});
        // The list holds one id per matching task and is not made distinct, so an evaluation
        // object with two waiting tasks appears twice.
        evaObjIdList = Arrays.stream(ruTaskDynArr).map(dy -> dy.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        return evaObjIdList;
    }


    /**
     * 判断实际评价对象集合是否存在待发送的指标单
     *
     * @param actEvalObjs
     * @return
     */
    public Map<Long, Boolean> hasToBeSendTaskFormulate(List<Long> actEvalObjs) {
        // Workflow type "1" is passed to the shared lookup for the indicator form.
        return this.hasToBeSendTaskByActEvalObjs(actEvalObjs, "1");
    }

    /**
     * 判断实际评价对象集合是否存在待发送的评分单
     *
     * @param actEvalObjs 实际评价对象列表
     * @return 是否存在
     */
    public Map<Long, Boolean> hasToBeSendTaskEvaluate(List<Long> actEvalObjs) {
        // Workflow type "2" is passed to the shared lookup for the scoring form.
        return this.hasToBeSendTaskByActEvalObjs(actEvalObjs, "2");
    }


    /**
     * 根据实际评价对象集合和流程类型，批量查询每个实际评价对象下是否存在待发送状态的任务
     *
     * @param actEvalObjs  实际考评对象
     * @param workflowType 流程类型
     * @return
     */
    private Map<Long, Boolean> hasToBeSendTaskByActEvalObjs(List<Long> actEvalObjs, String workflowType) {
        // Every input id starts as FALSE, so ids with no waiting task still appear in the result.
        // Collectors.toMap throws IllegalStateException on duplicate keys, so the input ids must
        // be distinct.
        Map<Long, Boolean> resultMap = actEvalObjs.stream().collect(Collectors.toMap(k -> k, v -> Boolean.FALSE));
        //根据流程类型和实际评价对象查询任务记录
        DynamicObject[] tasks = this.FLOW_RU_TASK_ENTITY_SERVICE.queryBeWattingTaskByActevalObj(actEvalObjs, workflowType);
        //将查询到的任务按照实际评价对象分组
        Map<Long, List<DynamicObject>> actObjWattingTaskMap = Arrays.stream(tasks)
                .collect(Collectors.groupingBy(k -> k.getLong("flowruproc.actevalobj"), Collectors.toList()));
        //将分组结果作为查询结果集
        actObjWattingTaskMap.forEach((K, V) -> resultMap.computeIfPresent(K, (k, v) -> Boolean.TRUE));
        // computeIfPresent only flips keys that are already present, so task rows for ids outside
        // the input add nothing. Example: input [10, 20] with waiting tasks only for 20 gives
        // {10=false, 20=true}.
        return resultMap;
    }

    /**
     * 根据指标单和评分单实例，以及绩效工作流vid，批量刷新指标单和评分单实例数据，替换成关联的绩效工作流的相关数据
     *
     * @param fomulateInsIdList
     * @param evalflowInsIdList
     * @param epaWorkflowId
     * @return
     */
    public boolean batchRefreshRunproc(List<Long> fomulateInsIdList, List<Long> evalflowInsIdList, Long epaWorkflowId) {
        // Everything up to and including updateWorkflowData runs inside this try. Any exception,
        // including one from an empty entry collection below, makes the method return false.
        try {
            LOGGER.info("【OPMC】-fomulateInsIdList :{},evalflowInsIdList : {},epaWorkflowId : {}", fomulateInsIdList, evalflowInsIdList, epaWorkflowId);
            //1.查询出指标单和评分单对应的两条工作流运行实例记录
            DynamicObject[] fomulateRuProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(fomulateInsIdList);
            // These rows are kept and later handed to updateWorkflowData, which edits and saves
            // these same objects.
            DynamicObject[] evaluRuProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(evalflowInsIdList);


            //2.收集两个工作流运行记录关联的绩效工作流vid
            List<Long> pbsflowIds = new ArrayList<>(10);
            // Each running process contributes its current workflow version id, and these are the
            // source side of the mapping. Indicator and scoring ids are gathered into one list.
            for (DynamicObject fomulateRuProc : fomulateRuProcDyns) {
                pbsflowIds.add(fomulateRuProc.getLong("flowv.id"));
            }

            for (DynamicObject evaluRuProc : evaluRuProcDyns) {
                pbsflowIds.add(evaluRuProc.getLong("flowv.id"));
            }


            //3.通过传入的绩效工作流vid和工作流运行实例vid，查询出来两个指标单和评分单各自对应的绩效工作流vid具体数据
            //4.对数据逐条进行循环比较，根据源定义和目标定义的nodename和rolename进行根据id匹配
            //5.匹配完成后即可替换工作流运行实例相关的关联vid数据 指标单和评分单替换流程定义，节点实例替换节点定义，节点角色关联替换流程定义的流程角色；替换运行角色与节点设置中的节点定义和执行角色数据

            //通过工作流vid集合，在工作流定义库找到当前全部版本的绩效工作流信息

            List<Long> targetWorkflowIdList = new ArrayList<>(10);

            // Only the first performance workflow returned is used, and each of its flowentry rows
            // gives one target workflow version id. If none is returned, all maps stay empty and
            // the updates change no references.
            DynamicObject[] perfWorkflowDynColl = PERFWORKFLOW_SERVICE.getPerfWorkflowsByVid(Collections.singletonList(epaWorkflowId));
            if (perfWorkflowDynColl.length > 0) {
                DynamicObjectCollection targetWorkflowColl = perfWorkflowDynColl[0].getDynamicObjectCollection("flowentry");
                for (DynamicObject targetWorkflow : targetWorkflowColl) {
                    targetWorkflowIdList.add(targetWorkflow.getLong("flowvid"));
                }
            }

            LOGGER.info("【OPMC】-targetWorkflowIdList : {}", targetWorkflowIdList);
            List<WorkflowBo> targetWorkflowBoList = FLOW_DEF_PROC_DOMAIN_SERVICE.getPbsWorkflowCollByIds(targetWorkflowIdList);

            // Each map goes from a source id to a target id, covering workflow version, definition
            // process, node definition and role definition.
            Map<Long, Long> pbsWorkflowMap = new HashMap<Long, Long>(16);
            Map<Long, Long> flowdefProcMap = new HashMap<Long, Long>(16);

            Map<Long, Long> flowdefNodeMap = new HashMap<Long, Long>(16);

            Map<Long, Long> flowdefRoleMap = new HashMap<Long, Long>(16);


            List<WorkflowBo> sourceWorkflowBoList = FLOW_DEF_PROC_DOMAIN_SERVICE.getPbsWorkflowCollByIds(pbsflowIds);
            // Source workflows are keyed by their own id, which matches the sourceflowid recorded
            // on target workflows.
            Map<Long, WorkflowBo> sourceWorkflowBoMap = sourceWorkflowBoList.stream().collect(Collectors.toMap(ko -> ko.getWorkflowDyn().getLong("id"), vo -> vo));


            // Both node maps are keyed by definition process id, so a source process's nodes can
            // be paired with its target process's nodes through flowdefProcMap.
            Map<Long, List<FlowDefNodeBo>> targetFlowDefNodeBoMap = new HashMap<Long, List<FlowDefNodeBo>>(16);
            Map<Long, List<FlowDefNodeBo>> sourceFlowDefNodeBoMap = new HashMap<Long, List<FlowDefNodeBo>>(16);

            //1.首先对比当前全版本工作流数据，对比当前绩效工作流和源绩效工作流的流程定义vid，流程定义过程pid，节点定义nid，以及流程角色rid的数据映射关系
            for (WorkflowBo workflowBo : targetWorkflowBoList) {
                DynamicObject pbsWorkflowDy = workflowBo.getWorkflowDyn();
                LOGGER.info("【OPMC】-pbsWorkflowMap,sourceflowid is  : {},new flowid is ：{}", pbsWorkflowDy.getLong("sourceflowid"), pbsWorkflowDy.getLong("id"));
                // The version mapping is recorded for every target, even one whose source is not
                // among the running processes.
                pbsWorkflowMap.put(pbsWorkflowDy.getLong("sourceflowid"), pbsWorkflowDy.getLong("id"));

                DynamicObjectCollection targetPbsflowEntryColl = pbsWorkflowDy.getDynamicObjectCollection("entryentity");

                // Only targets whose source workflow belongs to the running processes get
                // definition process and node mappings.
                WorkflowBo sourceWorkflowBo = sourceWorkflowBoMap.get(pbsWorkflowDy.getLong("sourceflowid"));
                if (null != sourceWorkflowBo) {
                    DynamicObjectCollection sourcePbsflowEntryColl = sourceWorkflowBo.
                            getWorkflowDyn().getDynamicObjectCollection("entryentity");

                    //获取流程定义过程
                    Long sourceFlowDefProcId = sourcePbsflowEntryColl.get(0).getLong("flowdefproc");
                    // The definition process of each side is taken from the first entryentity row
                    // only. An empty collection throws here, and the method then returns false.
                    Long targetFlowDefProcId = targetPbsflowEntryColl.get(0).getLong("flowdefproc");
                    flowdefProcMap.put(sourceFlowDefProcId, targetFlowDefProcId);

                    //比对节点差异

                    targetFlowDefNodeBoMap.put(targetFlowDefProcId, workflowBo.getFlowdefNodeBoList());
                    sourceFlowDefNodeBoMap.put(sourceFlowDefProcId, sourceWorkflowBo.getFlowdefNodeBoList());
                }

            }


            // For each source definition process, the target node list is found by translating its
            // id through flowdefProcMap.
            for (Map.Entry<Long, List<FlowDefNodeBo>> flowDefNodeEntry : sourceFlowDefNodeBoMap.entrySet()) {
                List<FlowDefNodeBo> sourceFlowDefNodeBoList = flowDefNodeEntry.getValue();
                List<FlowDefNodeBo> targetFlowDefNodeBoList = targetFlowDefNodeBoMap.get(flowdefProcMap.get(flowDefNodeEntry.getKey()));
                //对比节点是否发生变化；
                for (FlowDefNodeBo sourceDefNodeBo : sourceFlowDefNodeBoList) {
                    DynamicObject sourceFlowDefNodeDyn = sourceDefNodeBo.getFlowdefNodeDyn();
                    targetFlowDefNodeBoList.forEach(targetDefNodeBo -> {
                        DynamicObject targetFlowDefNodeDyn = targetDefNodeBo.getFlowdefNodeDyn();
                        // Nodes are paired by equal nodename. If several target nodes share a
                        // name, put overwrites, so the last one in the target list wins. For
                        // example, source node 5 "Review" against target nodes 8 and 9 that are
                        // both named "Review" gives 5→9.
                        if (sourceFlowDefNodeDyn.getString("nodename").equals(targetFlowDefNodeDyn.getString("nodename"))) {
                            flowdefNodeMap.put(sourceFlowDefNodeDyn.getLong("id"), targetFlowDefNodeDyn.getLong("id"));

                            DynamicObjectCollection sourceDefRoleDynColl = sourceDefNodeBo.getFlowdefRoleDynColl();
                            DynamicObjectCollection targetDefRoleDynColl = targetDefNodeBo.getFlowdefRoleDynColl();
                            //对比目标节点中流程角色相同数据，
                            for (DynamicObject sourceDefRole : sourceDefRoleDynColl) {

                                for (DynamicObject targetDefRole : targetDefRoleDynColl) {
                                    // Roles are compared only within a paired node, by rolename,
                                    // so roles of nodes without a name match get no mapping. The
                                    // last equal rolename also wins here.
                                    if (sourceDefRole.getString("rolename").equals(targetDefRole.getString("rolename"))) {
                                        flowdefRoleMap.put(sourceDefRole.getLong("id"), targetDefRole.getLong("id"));
                                    }
                                }
                            }
                        }
                    });
                }
            }

            //2.其次以此映射关系更新已存在的运行数据。
            updateWorkflowData(fomulateInsIdList, evalflowInsIdList, epaWorkflowId
                    , fomulateRuProcDyns, evaluRuProcDyns, pbsWorkflowMap
                    , flowdefProcMap, flowdefNodeMap, flowdefRoleMap);

        } catch (Exception e) {
            LOGGER.error("【OPMC】-batchRefreshRunproc error.", e);
            // Any failure returns FALSE. No run data has been changed while building the mappings,
            // and updateWorkflowData rolls back its own changes before passing a failure on.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 更新工作流运行数据
     *
     * @param fomulateInsIdList
     * @param evalflowInsIdList
     * @param epaWorkflowId
     * @param fomulateRuProcDyns
     * @param evaluRuProcDyns
     * @param pbsWorkflowMap
     * @param flowdefProcMap
     * @param flowdefNodeMap
     * @param flowdefRoleMap
     */
    protected void updateWorkflowData(List<Long> fomulateInsIdList, List<Long> evalflowInsIdList, Long epaWorkflowId,
                                      DynamicObject[] fomulateRuProcDyns, DynamicObject[] evaluRuProcDyns, Map<Long, Long> pbsWorkflowMap,
                                      Map<Long, Long> flowdefProcMap, Map<Long, Long> flowdefNodeMap, Map<Long, Long> flowdefRoleMap) {
        // The handler setting mode is read from the performance workflow with code "1" for the
        // indicator processes and code "4" for the scoring processes.
        String fomulateSettingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(epaWorkflowId, "1");
        String evaluSettingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(epaWorkflowId, "4");

        // Nodes and roles are loaded by process id before the transaction opens, so they reflect
        // the data as it was before any save.
        DynamicObject[] fomulateRuNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.queryByProcIds(fomulateInsIdList);
        DynamicObject[] evaluRuNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.queryByProcIds(evalflowInsIdList);
        DynamicObject[] fomulateRuRoleDyns = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuProcIds(fomulateInsIdList);
        DynamicObject[] evaluRuRoleDyns = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuProcIds(evalflowInsIdList);
        // updateRuNodeData fills this list and updateCrossRoleSetData reads it, so the
        // cross-setting step must stay after both node updates.
        List<Long> crossNodeIdList = new ArrayList<>(10);

        // All the saves below share one transaction handle. Any exception thrown by a step is
        // logged, the transaction is rolled back and the exception is passed back to
        // batchRefreshRunproc.
        TXHandle txhandle = TX.required();
        try {
            // Each step saves through its own entity service. The order only matters in that node
            // updates precede the cross-role-setting update.
            updateRuProcData(fomulateRuProcDyns, pbsWorkflowMap, flowdefProcMap, fomulateSettingMode);
            updateRuProcData(evaluRuProcDyns, pbsWorkflowMap, flowdefProcMap, evaluSettingMode);
            updateRuNodeData(crossNodeIdList, fomulateRuNodeDyns, flowdefNodeMap);
            updateRuNodeData(crossNodeIdList, evaluRuNodeDyns, flowdefNodeMap);
            updateRuRoleData(fomulateRuRoleDyns, flowdefRoleMap);
            updateRuRoleData(evaluRuRoleDyns, flowdefRoleMap);
            updateCrossRoleSetData(flowdefNodeMap, flowdefRoleMap, crossNodeIdList);
        } catch (Exception e) {
            LOGGER.error("【OPMC】-updateWorkflowData error.", e);
            txhandle.markRollback();
            throw e;
        } finally {
            // The handle is closed on both paths. After markRollback, closing it discards the
            // saves made above.
            txhandle.close();
        }
    }

    /**
     * 更新工作流运行过程数据
     *
     * @param ruProcDyns
     * @param pbsWorkflowMap
     * @param flowdefProcMap
     * @param settingMode
     */
    protected void updateRuProcData(DynamicObject[] ruProcDyns, Map<Long, Long> pbsWorkflowMap
            , Map<Long, Long> flowdefProcMap, String settingMode) {
        // Only rows whose current workflow version has a mapping are changed. Inside that branch,
        // defproc is replaced from flowdefProcMap without its own presence check, and the setting
        // mode is overwritten.
        for (DynamicObject ruProc : ruProcDyns) {
            if (null != pbsWorkflowMap.get(ruProc.getLong("flowv.id"))) {
                LOGGER.info("【OPMC】-updateRuProcData,ruProcId is : {} ,sourceFlowVid is  : {},new flowvid is ：{}"
                        , ruProc.getLong("id"), ruProc.getLong("flowv.id"), pbsWorkflowMap.get(ruProc.getLong("flowv.id")));
                ruProc.set("flowv", pbsWorkflowMap.get(ruProc.getLong("flowv.id")));
                ruProc.set("defproc", flowdefProcMap.get(ruProc.getLong("defproc.id")));
                ruProc.set("settingmode", settingMode);
            }
        }

        // The whole array is saved whenever it is non-empty, including rows left unchanged.
        if (ruProcDyns.length > 0) {
            this.FLOW_RU_PROC_ENTITY_SERVICE.save(ruProcDyns);
        }
    }

    /**
     * 更新工作流运行节点数据
     *
     * @param crossNodeIdList
     * @param ruNodeDyns
     * @param flowdefNodeMap
     */
    protected void updateRuNodeData(List<Long> crossNodeIdList, DynamicObject[] ruNodeDyns, Map<Long, Long> flowdefNodeMap) {
        // Rows whose node definition has no name-matched target are left pointing at the source
        // definition.
        for (DynamicObject ruNode : ruNodeDyns) {
            if (null != flowdefNodeMap.get(ruNode.getLong("flownodedef.id"))) {
                LOGGER.info("【OPMC】-updateRuNodeData,ruNodeId is : {} ,sourceDefNode is  : {},new defNode is ：{}"
                        , ruNode.getLong("id"), ruNode.getLong("flownodedef.id"), flowdefNodeMap.get(ruNode.getLong("flownodedef.id")));
                if (ruNode.getBoolean("iscrossnode")) {
                    // This records the node definition id before it is remapped, so it is the
                    // source definition id. updateCrossRoleSetData then queries role settings by
                    // these ids.
                    crossNodeIdList.add(ruNode.getLong("flownodedef.id"));
                }
                ruNode.set("flownodedef", flowdefNodeMap.get(ruNode.getLong("flownodedef.id")));
            }
        }

        // The whole array is saved, changed or not.
        if (ruNodeDyns.length > 0) {
            this.FLOW_RU_NODE_ENTITY_SERVICE.save(ruNodeDyns);
        }
    }


    /**
     * 更新工作流运行节点角色数据
     *
     * @param ruRoleDyns
     * @param flowdefRoleMap
     */
    protected void updateRuRoleData(DynamicObject[] ruRoleDyns, Map<Long, Long> flowdefRoleMap) {
        // Run roles are remapped only when their definition role was paired by rolename inside a
        // paired node.
        for (DynamicObject ruRole : ruRoleDyns) {
            if (null != flowdefRoleMap.get(ruRole.getLong("flowdefrole.id"))) {
                LOGGER.info("【OPMC】-updateRuRoleData,ruRoleId is : {} ,sourceDefRole is  : {},new defRole is ：{}"
                        , ruRole.getLong("id"), ruRole.getLong("flowdefrole.id"), flowdefRoleMap.get(ruRole.getLong("flowdefrole.id")));
                ruRole.set("flowdefrole", flowdefRoleMap.get(ruRole.getLong("flowdefrole.id")));
            }
        }

        // Any non-empty array is saved in full.
        if (ruRoleDyns.length > 0) {
            this.FLOW_RU_ROLE_ENTITY_SERVICE.save(ruRoleDyns);
        }
    }

    /**
     * 更新工作流运行节点角色设置数据
     *
     * @param flowdefNodeMap
     * @param flowdefRoleMap
     * @param crossNodeIdList
     */
    protected void updateCrossRoleSetData(Map<Long, Long> flowdefNodeMap, Map<Long, Long> flowdefRoleMap, List<Long> crossNodeIdList) {
        // Both setting tables are queried by source node definition ids, because crossNodeIdList
        // holds the ids from before remapping.
        DynamicObject[] crossRoleSetDys = CROSS_ROLE_SET_ENTITY_SERVICE.queryCrossRoleSetByDefNodeIds(crossNodeIdList);
        QFilter cusFilter = new QFilter("nodedef", "in", crossNodeIdList);
        DynamicObject[] indicatorRoleSetDys = INDICATOR_ROLE_SET_ENTITY_SERVICE.queryCrossRoleSetByCusFilter(cusFilter);

        // Node and role are remapped independently, so a row can get a new role even when its node
        // id has no mapping, or the other way round.
        for (DynamicObject crossRoleSetDy : crossRoleSetDys) {
            if (null != flowdefNodeMap.get(crossRoleSetDy.getLong("nodedef"))) {
                LOGGER.info("【OPMC】-updateCrossRoleSetData,crossRoleSet Id is : {} ,sourceNodeDef is  : {},new nodeDef is ：{}"
                        , crossRoleSetDy.getLong("id"), crossRoleSetDy.getLong("nodedef"), flowdefNodeMap.get(crossRoleSetDy.getLong("nodedef")));
                crossRoleSetDy.set("nodedef", flowdefNodeMap.get(crossRoleSetDy.getLong("nodedef")));
            }
            if (null != flowdefRoleMap.get(crossRoleSetDy.getLong("defroleid"))) {
                LOGGER.info("【OPMC】-updateCrossRoleSetData,crossRoleSet Id is : {} ,sourceDefRole is  : {},new defRole is ：{}"
                        , crossRoleSetDy.getLong("id"), crossRoleSetDy.getLong("defroleid"), flowdefRoleMap.get(crossRoleSetDy.getLong("defroleid")));
                crossRoleSetDy.set("defroleid", flowdefRoleMap.get(crossRoleSetDy.getLong("defroleid")));
            }
        }


        // Saved only when non-empty, and before the indicator settings.
        if (crossRoleSetDys.length > 0) {
            this.CROSS_ROLE_SET_ENTITY_SERVICE.save(crossRoleSetDys);
        }

        // Indicator role settings only have their node definition remapped; no role field is
        // touched here.
        for (DynamicObject indicatorRoleSetDy : indicatorRoleSetDys) {
            if (null != flowdefNodeMap.get(indicatorRoleSetDy.getLong("nodedef"))) {
                LOGGER.info("【OPMC】-updateCrossRoleSetData,indicatorRoleSet Id is : {} ,sourceNodeDef is  : {},new nodeDef is ：{}"
                        , indicatorRoleSetDy.getLong("id"), indicatorRoleSetDy.getLong("nodedef"), flowdefNodeMap.get(indicatorRoleSetDy.getLong("nodedef")));
                indicatorRoleSetDy.set("nodedef", flowdefNodeMap.get(indicatorRoleSetDy.getLong("nodedef")));
            }
        }

        if (indicatorRoleSetDys.length > 0) {
            this.INDICATOR_ROLE_SET_ENTITY_SERVICE.save(indicatorRoleSetDys);
        }
    }


    /**
     * 验证用户是否有效
     *
     * @param userIdList
     * @param userTypeEnum
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIdList, UserTypeEnum userTypeEnum) {
        List<FlowCommonResultBo> resultList = new ArrayList<>(10);
        // A null or empty list gives an empty result; the trace id is logged for lookup.
        if (CollectionUtils.isEmpty(userIdList)) {
            LOGGER.error("【OPMC】-invoke verifyUserIsValid, userIdList is null,tracId={}", RequestContext.get().getTraceId());
            return resultList;
        }
        // The localized message is loaded once and reused for every invalid entry.
        String inValidMsg = ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "FlowAssistDomainService_1", "opmc-pbs-business", new Object[0]);
        // For platform users, one result is made per entry of the enable map: code "1" with
        // SUCCESS when enabled, and "-1" with the message otherwise. Ids missing from that map get
        // no result, and user types other than the two handled here give an empty list.
        if (userTypeEnum.getCode().equals(UserTypeEnum.PLATFORM_USER.getCode())) {
            Map<Long, Boolean> userValidMap = this.FLOW_BATCH_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(userIdList);
            for (Map.Entry<Long, Boolean> entry : userValidMap.entrySet()) {
                FlowCommonResultBo resultBo = new FlowCommonResultBo();
                resultBo.setDataId(entry.getKey());
                resultBo.setCode(entry.getValue() ? "1" : "-1");
                resultBo.setMessage(entry.getValue() ? "SUCCESS" : inValidMsg);
                resultList.add(resultBo);
            }
        } else if (userTypeEnum.getCode().equals(UserTypeEnum.HRPI_PERSON.getCode())) {
            // For HR persons, a person id counts as valid when it has an entry in the returned
            // map; ids without one are reported invalid further down.
            Map<Long, Long> validUserMap = this.FLOW_BATCH_HANDLER_DOMAIN_SERVICE.getUserIdsByPersonIds(userIdList);
            if (null != validUserMap) {
                for (Map.Entry<Long, Long> entry : validUserMap.entrySet()) {
                    FlowCommonResultBo resultBo = new FlowCommonResultBo();
                    resultBo.setDataId(entry.getKey());
                    resultBo.setCode("1");
                    resultBo.setMessage("SUCCESS");
                    resultList.add(resultBo);
                    // The key is a Long, so remove(Object) drops that value rather than an index.
                    // This changes the caller's list. Example: input [1, 2, 3] with map keys {1,
                    // 3} leaves [2].
                    userIdList.remove(entry.getKey());
                }
            }
            // Whatever is left in the list had no user mapping, and each remaining id gets code
            // "-1" with the localized message.
            if (!CollectionUtils.isEmpty(userIdList)) {
                for (Long userId : userIdList) {
                    FlowCommonResultBo resultBo = new FlowCommonResultBo();
                    resultBo.setDataId(userId);
                    resultBo.setCode("-1");
                    resultBo.setMessage(inValidMsg);
                    resultList.add(resultBo);
                }
            }
        }
        return resultList;
    }


}
