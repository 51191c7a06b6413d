/*
 * Creates, adjusts and expires co-tasks attached to main workflow tasks, and sends batched
 * notifications for them. generateCooperatorTask is the core path: it loads main tasks and their
 * existing co-tasks, skips main tasks in blocked statuses, revives expired co-tasks, copies
 * main-task fields into new ones, saves them in one transaction and messages the new ones.
 * adjustCooperator and deleteCooperator first mark all existing co-tasks of the given main tasks
 * expired, and setCooperator routes to one of the three by enum code. dealCooperateTasks and
 * syncCooperator turn handler-to-cooperator lists into maps keyed by main task, call
 * generateCooperatorTask, then message the co-tasks that existed beforehand and are still not
 * expired. Every co-task message goes through sendCooperatorMessageLogic, which sends one message
 * per role and handler.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.model.CooperatorParamsBo;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 协办处理领域服务
 *
 */
public class FlowCooperateDomainService {

    private static final Log LOGGER = LogFactory.getLog(FlowCooperateDomainService.class);
    /**
     * 工作流任务对象实体服务
     */
    FlowRuTaskEntityService FLOW_RU_TASK_ENTITYSERVICE =
        FlowRuTaskEntityService.getInstance();
    /**
     * 考核对象接口服务
     */
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE =
        IEPAActevalobjService.getInstance();
    /**
     * 流程领域服务
     */
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE =
        FlowRuSecondDomainService.getInstance();
    /**
     * 消息发送服务
     */
    private static final MergeMsgSendService MERGE_MSG_SEND_SERVICE =
        MergeMsgSendService.getInstance();

    /**
     * Used only in sendCooperatorMessageLogic to look up the definition node of a batch's first
     * task, which feeds the message form id.
     */
    protected static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE =
        FlowRuNodeEntityService.getInstance();

    /**
     * Queried in sendCooperatorMessageLogic with the evaluation-object id of a batch's earliest
     * task.
     */
    protected static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE =
        FlowRuProcEntityService.getInstance();

    /**
     * Supplies the message form id and the per-user enabled flags that decide whether a batch
     * message goes out.
     */
    protected static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE =
        FlowHandlerBatchDomainService.getInstance();

    /**
     * Looks the service up through ServiceFactory, keyed by this class.
     */
    public static FlowCooperateDomainService getInstance() {
        return ServiceFactory.getService(FlowCooperateDomainService.class);
    }

    /**
     * 生成协办任务
     *
     * @param cooperatorMap key：主任务ID，value：协办处理人ID列表
     * @return code=1:成功或已存在协办；code=0:失败
     */
    public CommonResultBo generateCooperatorTask(
        Map<Long, List<Long>> cooperatorMap) {
        CommonResultBo resultBo = new CommonResultBo();
        // Only null is rejected here; the map's keys are main task ids and each value lists the
        // handler user ids to attach as co-handlers.
        if (null == cooperatorMap) {
            resultBo.setCode(0);
            resultBo.setSumResult(
                ResManager.loadKDString("入参为空", "FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
            return resultBo;
        }
        // The key set drives both queries below, so every main task and all of its existing
        // co-tasks are loaded once up front instead of once per entry.
        List<Long> mainTaskIdList = new ArrayList<>(cooperatorMap.keySet());
        // 校验主任务状态
        DynamicObject[] mainTaskDyns =
            FLOW_RU_TASK_ENTITYSERVICE.loadTasksByIds(mainTaskIdList);
        // Indexes main tasks by id for the per-entry lookup; Collectors.toMap throws
        // IllegalStateException if two loaded rows share an id.
        Map<Long, DynamicObject> mainTaskMap = Arrays.stream(mainTaskDyns)
            .collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        // 查询出已经存在的协办任务
        DynamicObject[] coopTaskDyns =
            FLOW_RU_TASK_ENTITYSERVICE.loadCoopTasksByMainTaskIds(
                mainTaskIdList);
        // Groups existing co-tasks by their host task id; a main task with no co-tasks has no key,
        // so the lookup below returns null for it.
        Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns)
            .collect(Collectors.groupingBy(ct -> ct.getLong("hosttask.id"),
                Collectors.mapping(ov -> ov, Collectors.toList())));
        // 错误提示信息
        Map<Long, Map<Long, String>> erroMsgMap = new HashMap<>(16);
        String existCoopTaskMsg = ResManager.loadKDString("操作失败，已存在协办任务。",
            "FlowCooperateDomainService_1", "opmc-pbs-business", new Object[0]);
        // Everything from here on, including the co-task save and message sending, runs in one
        // required transaction that is rolled back if any step throws.
        TXHandle txhandle = TX.required();
        try {
            // 需要批量保存的协办任务集合
            List<DynamicObject> coopDynList = new ArrayList<>(10);
            // 需要发送消息的协办任务集合
            List<DynamicObject> needSendMsgCoopDynList = new ArrayList<>(10);
            // 主任务状态值，如果是这些状态，就不能生成协办，也不能调整协办
            List<String> canNotAdjustCoopTaskStatusList =
                Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
                    FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSED.getCode(),
                    FlowRuTaskStatusEnum.EXPIRED.getCode(),
                    FlowRuTaskStatusEnum.RETURNED.getCode(),
                    FlowRuTaskStatusEnum.PENDING.getCode());

            // Each entry is judged on its own: a blocked main task or an already-active co-handler
            // only adds to erroMsgMap and does not stop the other entries.
            for (Map.Entry<Long, List<Long>> coopEntry : cooperatorMap
                .entrySet()) {
                DynamicObject mainTask = mainTaskMap.get(coopEntry.getKey());
                // 不可调整的协办任务状态
                if (canNotAdjustCoopTaskStatusList
                    .contains(mainTask.getString("taskstatus"))) {
                    // For a blocked main task every requested handler is reported with the display
                    // text of the main task's status, e.g. handlers 7 and 8 on a processed main
                    // task both map to the processed status text.
                    Map<Long, String> unValidCoopMap = new HashMap<>(16);
                    List<Long> coopHandlerList =
                        cooperatorMap.get(mainTask.getLong("id"));
                    // No requested handler (null from dealCooperateTasks): nothing to report.
                    if (null == coopHandlerList) {
                        continue;
                    }
                    for (Long coHandlerId : coopHandlerList) {
                        unValidCoopMap.put(coHandlerId,
                            FlowRuTaskStatusEnum
                                .getFlowRuTaskStatusByCode(
                                    mainTask.getString("taskstatus"))
                                .getText());
                    }
                    erroMsgMap.put(mainTask.getLong("id"), unValidCoopMap);
                    continue;
                }

                // 存在协办任务，记录处理人id
                Map<Long, String> existCoopMap = new HashMap<>();
                // 查询存在的协办任务
                List<DynamicObject> existCoopTaskDyns =
                    coopTaskMap.get(mainTask.getLong("id"));
                // 协办处理人id列表不为空，需要生成协办任务
                if (!CollectionUtils.isEmpty(coopEntry.getValue())) {
                    // needAddCoopTaskUserIdList starts as a copy, so handlers can be struck out
                    // without altering the caller's list.
                    List<Long> coopUserIdList = coopEntry.getValue();
                    List<Long> needAddCoopTaskUserIdList =
                        new ArrayList<>(coopUserIdList);
                    // 查询已有的协办任务，排除已存在协办任务的協办处理人ID
                    if (!CollectionUtils.isEmpty(existCoopTaskDyns)) {
                        for (DynamicObject existCoopTask : existCoopTaskDyns) {
                            // Only existing co-tasks whose handler was requested again matter;
                            // co-tasks for handlers left out of the list are neither reported nor
                            // changed here.
                            if (coopUserIdList
                                .contains(existCoopTask.getLong("handler.id"))) {
                                if (!existCoopTask.getString("taskstatus").equals(
                                    FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                                    // A non-expired co-task for the same handler counts as a
                                    // duplicate and is reported with the already-exists message;
                                    // no second task is created for that handler.
                                    existCoopMap.put(
                                        existCoopTask.getLong("handler.id"),
                                        existCoopTaskMsg);
                                } else {
                                    // 已失效的协办任务按主任务状态重新设置状态后保存
                                    setCoopTaskStatus(mainTask,existCoopTask);
                                    // The revived co-task is saved with the rest of the batch but
                                    // is not added to the message list.
                                    coopDynList.add(existCoopTask);
                                }
                                // Example: requested handlers [7, 8, 9], an active co-task for 7
                                // and an expired one for 8 leave only 9 to be created, while 7 is
                                // reported and 8 is revived.
                                needAddCoopTaskUserIdList.remove(
                                    Long.valueOf(existCoopTask.getLong("handler.id")));
                            }

                        }
                    }

                    // 生成协办任务
                    Date now = new Date();
                    // One timestamp is shared, so every co-task created in this call gets the same
                    // create and modify time.
                    for (Long coopUserId : needAddCoopTaskUserIdList) {
                        DynamicObject coopTaskDy =
                            FLOW_RU_TASK_ENTITYSERVICE
                                .generateEmptyDynamicObject();
                        // All other main-task fields, status included, are copied into the
                        // co-task; the ignored keys are the ones set explicitly below.
                        Set<String> ignoreKeys = new HashSet<>();
                        ignoreKeys.add("id");
                        ignoreKeys.add("hosttask");
                        ignoreKeys.add("iscotask");
                        ignoreKeys.add("iscohandlerdeal");
                        ignoreKeys.add("handler");
                        ignoreKeys.add("createtime");
                        ignoreKeys.add("modifytime");
                        HRDynamicObjectUtils.copy(mainTask, coopTaskDy,
                            ignoreKeys);
                        coopTaskDy.set("hosttask", mainTask.getLong("id"));
                        coopTaskDy.set("iscotask", Boolean.TRUE);
                        coopTaskDy.set("iscohandlerdeal", Boolean.FALSE);
                        // The handler is set from the user info looked up by id, restricted to id,
                        // name and number.
                        coopTaskDy.set("handler", UserServiceHelper
                            .getUserInfoByID(coopUserId, "id,name,number"));
                        // 设置其他字段值，不复制主任务字段值
                        coopTaskDy.set("id", ORM.create().genLongId("pbs_flowrutask"));
                        coopTaskDy.set("createtime", now);
                        coopTaskDy.set("modifytime", now);
                        coopDynList.add(coopTaskDy);
                        // 主任务为待办、办理中时需要发送协办消息
                        if (mainTask.getString("taskstatus")
                            .equals(FlowRuTaskStatusEnum.WAITING.getCode())
                            || mainTask.getString("taskstatus").equals(
                            FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                            needSendMsgCoopDynList.add(coopTaskDy);
                        }
                    }

                    // Duplicates are recorded per main task only when at least one was found, so
                    // this path adds no empty inner maps to erroMsgMap.
                    if (existCoopMap.size() > 0) {
                        erroMsgMap.put(mainTask.getLong("id"), existCoopMap);
                    }
                }

            }
            // 批量保存协办任务
            if (coopDynList.size() > 0) {
                // New and revived co-tasks are saved together in one call.
                FLOW_RU_TASK_ENTITYSERVICE.save(coopDynList.toArray(new DynamicObject[0]));
            }
            // 批量发送协办消息
            if (needSendMsgCoopDynList.size() > 0) {
				// The whole batch is messaged with the enum chosen from the first loaded main
				// task's workflow type.
				String workflowType = mainTaskDyns[0].getString("flowruproc.workflowtype");
				FlowMsgMergeEnumBO flowMsgMergeEnumBO = assembleFlowMsgMergeEnumBO(workflowType);
				Map<Long, Boolean> ret = new HashMap<>();
				// No message is sent when the workflow type string contains the character 3.
				if (!workflowType.contains("3")) {
					sendCooperatorMessageLogic(needSendMsgCoopDynList.toArray(new DynamicObject[0]), flowMsgMergeEnumBO, ret);
				}
            }
            // Code 1 is returned even when some entries were blocked or duplicate; those appear
            // only in erroMsgMap, keyed by main task id and then handler id.
            resultBo.setCode(1);
            resultBo.setErroMsgMap(erroMsgMap);
            resultBo.setSumResult(ResManager.loadKDString("生成协办任务成功。",
                "FlowCooperateDomainService_2", "opmc-pbs-business", new Object[0]));
        } catch (Exception e) {
            // On any exception the code becomes 0, erroMsgMap is left unset and the transaction is
            // marked for rollback, undoing the saves above.
            OpmcLogUtils.error("generateCooperatorTask", e.getMessage());
            resultBo.setCode(0);
            txhandle.markRollback();
        } finally {
            // Closing in finally ends this transaction scope on both the success and the failure
            // path.
            txhandle.close();
        }

        return resultBo;
    }


    /**
     * 入口，接入多体制
     *
     * @param cooperatorMap
     * @param cooperatorEnum
     * @return
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap,
                                        FlowCooperatorEnum cooperatorEnum) {
        CommonResultBo resultBo = new CommonResultBo();
        try {
            if (null == cooperatorMap) {
                resultBo.setCode(0);
                resultBo.setSumResult(ResManager.loadKDString("入参为空",
                    "FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
                return resultBo;
            }

            // 创建参数对象，按协办类型分派处理函数
            CooperatorParamsBo cooperatorParamsBo = new CooperatorParamsBo();
            cooperatorParamsBo.setCooperatorMap(cooperatorMap);
            cooperatorParamsBo.setCooperatorEnum(cooperatorEnum);
            // 策略模式初始化函数
            Map<String, Function<CooperatorParamsBo, CommonResultBo>> cooperatorOpMap =
                initCooperatorOpMap();
            // An enum code with no registered handler yields code 0 with the configuration message
            // instead of an exception.
            if (null != cooperatorOpMap.get(
                cooperatorParamsBo.getCooperatorEnum().getCode())) {
                resultBo = cooperatorOpMap
                    .get(cooperatorParamsBo.getCooperatorEnum().getCode())
                    .apply(cooperatorParamsBo);
            } else {
                resultBo.setCode(0);
                resultBo.setSumResult(ResManager.loadKDString("参数配置错误，找不到协办任务处理器。",
                    "FlowCooperateDomainService_3", "opmc-pbs-business", new Object[0]));
            }
        } catch (Exception e) {
            // Any exception, including one thrown inside a handler, is only logged; the caller
            // then gets whatever resultBo held, which is the fresh object if the handler never
            // returned.
            LOGGER.error("【OPMC】-setCooperator error,message is : {}",
                e.getMessage());
        }
        return resultBo;
    }

    /**
     * 协办操作函数列表
     *
     * @return
     */
    private Map<String, Function<CooperatorParamsBo, CommonResultBo>> initCooperatorOpMap() {
        // The map is rebuilt on every setCooperator call; its three entries bind the add, adjust
        // and delete codes to the matching public methods, each receiving only the cooperator map.
        Map<String, Function<CooperatorParamsBo, CommonResultBo>> cooperatorOpMap =
            new HashMap<>(16);
        // 新增协办
        cooperatorOpMap.put(FlowCooperatorEnum.ADD_COOPERATOR.getCode(),
            (Function<CooperatorParamsBo, CommonResultBo>) coopParamsBo -> generateCooperatorTask(
                coopParamsBo.getCooperatorMap()));
        // 调整协办
        cooperatorOpMap.put(FlowCooperatorEnum.ADJUST_COOPERATOR.getCode(),
            (Function<CooperatorParamsBo, CommonResultBo>) coopParamsBo -> adjustCooperator(
                coopParamsBo.getCooperatorMap()));
        // 删除协办
        cooperatorOpMap.put(FlowCooperatorEnum.DEL_COOPERATOR.getCode(),
            (Function<CooperatorParamsBo, CommonResultBo>) coopParamsBo -> deleteCooperator(
                coopParamsBo.getCooperatorMap()));
        return cooperatorOpMap;
    }

    /**
     * 调整协办任务
     *
     * @param cooperatorMap key：主任务ID，value：协办处理人ID列表
     * @return code=1:成功；code=0:失败
     */
    public CommonResultBo adjustCooperator(
        Map<Long, List<Long>> cooperatorMap) {
        CommonResultBo resultBo = new CommonResultBo();
        if (null == cooperatorMap) {
            resultBo.setCode(0);
            resultBo.setSumResult(
                ResManager.loadKDString("入参为空", "FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));

            return resultBo;
        }
        // The key set finds the co-tasks to expire; the values are passed on whole to
        // generateCooperatorTask.
        List<Long> mainTaskIdList = new ArrayList<>(cooperatorMap.keySet());
        // 查询主任务
        DynamicObject[] mainTaskDyns =
            FLOW_RU_TASK_ENTITYSERVICE.loadTasksByIds(mainTaskIdList);
        Map<Long, DynamicObject> mainTaskMap = Arrays.stream(mainTaskDyns)
            .collect(Collectors.toMap(task -> task.getLong("id"), task -> task));

        // 查询出已经存在的协办任务
        DynamicObject[] coopTaskDyns =
            FLOW_RU_TASK_ENTITYSERVICE.loadCoopTasksByMainTaskIds(
                mainTaskIdList);

        // 把存在的协办任务置为已失效
        TXHandle txhandle = TX.required();
        try {
            // Expiring first lets generateCooperatorTask treat every prior co-task as expired:
            // handlers still listed get their old row revived with a status taken from the main
            // task, others stay expired, and new handlers get fresh rows. Example: existing
            // co-handlers 7 and 8 with new list [8, 9] leave 7 expired, revive 8 and create 9.
            for (DynamicObject coopTask : coopTaskDyns) {
                coopTask.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            FLOW_RU_TASK_ENTITYSERVICE.save(coopTaskDyns);
            // 重新生成协办任务; on failure it has marked the shared transaction for rollback
            if (generateCooperatorTask(cooperatorMap).getCode() != 1) {
                // The early return leaves resultBo without the success code, and finally still
                // closes the transaction.
                return resultBo;
            }
            resultBo.setCode(1);
            resultBo.setSumResult(ResManager.loadKDString("调整协办任务成功。",
                "FlowCooperateDomainService_4", "opmc-pbs-business", new Object[0]));
        } catch (Exception e) {
            // An exception rolls back both the expiry save and any regenerated co-tasks.
            txhandle.markRollback();
            OpmcLogUtils.error("adjustCooperator", e.getMessage());
        } finally {
            txhandle.close();
        }
        return resultBo;
    }

    /**
     * 删除协办任务
     *
     * @param cooperatorMap key：主任务ID，value：协办处理人ID列表
     * @return code=1:成功；code=0:失败
     */
    public CommonResultBo deleteCooperator(
        Map<Long, List<Long>> cooperatorMap) {
        CommonResultBo resultBo = new CommonResultBo();
        if (null == cooperatorMap) {
            resultBo.setCode(0);
            resultBo.setSumResult(ResManager.loadKDString("入参为空",
                "FlowCooperateDomainService_0", "opmc-pbs-business", new Object[0]));
            return resultBo;
        }

        // Only the key set is used; every co-task of each listed main task is expired, whatever
        // handler ids the values hold.
        List<Long> mainTaskIdList = new ArrayList<>(cooperatorMap.keySet());
        // 查询出已经存在的协办任务
        DynamicObject[] coopTaskDyns =
            FLOW_RU_TASK_ENTITYSERVICE.loadCoopTasksByMainTaskIds(
                mainTaskIdList);
        // 修改协办任务为已失效
        TXHandle txhandle = TX.required();
        try {
            // Co-tasks stay in storage marked expired, a state generateCooperatorTask later treats
            // as revivable for the same handler.
            for (DynamicObject coopTask : coopTaskDyns) {
                coopTask.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            FLOW_RU_TASK_ENTITYSERVICE.save(coopTaskDyns);
            resultBo.setCode(1);
            resultBo.setSumResult(ResManager.loadKDString("删除协办任务成功。",
                "FlowCooperateDomainService_5", "opmc-pbs-business", new Object[0]));
        } catch (Exception e) {
            txhandle.markRollback();
            OpmcLogUtils.error("FlowCooperateDomainService.deleteCooperator",
                e.getMessage());
        } finally {
            txhandle.close();
        }

        return resultBo;
    }

    /**
     * 设置协办任务状态
     *
     * @param mainTask
     * @param existTaskDyn
     */
    protected void setCoopTaskStatus(DynamicObject mainTask,
        DynamicObject existTaskDyn) {
        // 主任务状态为待办、办理中，设置协办状态为待办；主任务未生效，设置为未生效
        if (mainTask.getString("taskstatus")
            .equals(FlowRuTaskStatusEnum.WAITING.getCode())
            || mainTask.getString("taskstatus")
            .equals(FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            existTaskDyn.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        } else if (mainTask.getString("taskstatus")
            .equals(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
            // For any main status other than these three, the co-task keeps its current status.
            existTaskDyn.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        }
    }

    /**
     * 根据任务id获取协办列表
     * @param mainTaskIdList
     * @return
     */
    public Map<Long, List<DynamicObject>> getCooperatorByMainTaskIds(List<Long> mainTaskIdList){
        // Main task ids with no co-tasks are absent from the returned map rather than mapped to an
        // empty list.
        DynamicObject[] coopTaskDyns =
            FLOW_RU_TASK_ENTITYSERVICE.loadCoopTasksByMainTaskIds(
                mainTaskIdList);
        Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns)
            .collect(Collectors.groupingBy(ct -> ct.getLong("hosttask.id"),
                Collectors.mapping(ov -> ov, Collectors.toList())));

        return coopTaskMap;
    }

    /**
     * 处理协办任务
     *
     * @param msgDtoList
     */
    public void dealCooperateTasks(List<SendMessageDTO> msgDtoList) {
        // Empty or null input is only logged; nothing is thrown.
        if (CollectionUtils.isEmpty(msgDtoList)) {
            LOGGER.error(
                "【OPMC】-dealCooperateTasks , param msgDtoList is null.");
            return;
        }
        try {

            // DTOs flagged as co-task messages are skipped, so only main task ids feed co-task
            // generation.
            List<Long> mainTaskIdList = new ArrayList<>(10);
            for(SendMessageDTO dto : msgDtoList){
                if (!dto.isCotaskSendMsg()){
                    mainTaskIdList.addAll(dto.getTasks());
                }
            }

            if (mainTaskIdList.size() > 0) {
                // 查询主任务
                DynamicObject[] mainTaskDyns =
                    FLOW_RU_TASK_ENTITYSERVICE.queryTaskByPks(mainTaskIdList);

                // 考核方案ID
                Long activityId =
                    mainTaskDyns[0].getLong("activity");
                // The activity and workflow type of the first main task are applied to the
                // cooperator lookup for all handlers in the list.
                String businessType =
                    mainTaskDyns[0].getString("flowruproc.workflowtype");

                // 处理人ID 去重ID
                Set<Long> userIdSet =
                    Arrays.stream(mainTaskDyns).map(mt -> mt.getLong("handler.id"))
                        .collect(Collectors.toSet());
                // The returned map is keyed by main-task handler id; a handler without cooperators
                // has no entry, which becomes a null value below.
                Map<Long, List<Long>> cooperatorMap = IEPAActevalobjService.getInstance()
                    .getCooperator(activityId, new ArrayList<>(userIdSet), businessType);

                // Re-keys cooperator lists from handler to main task; two main tasks with the same
                // handler both get that handler's list.
                Map<Long, List<Long>> mainTaskCoopMap =  new HashMap<>(16);
                for (DynamicObject mainTask : mainTaskDyns) {
                    mainTaskCoopMap.put(mainTask.getLong("id"), cooperatorMap.get(mainTask.getLong("handler.id")) );
                }
                // Ids of co-tasks existing before generation are captured, so the filter below
                // leaves out the ones generateCooperatorTask creates now.
                Set<Long> existCoopTaskIdSet = Arrays.stream(FLOW_RU_TASK_ENTITYSERVICE
                    .loadCoopTasksByMainTaskIds(mainTaskIdList)).map(ct -> ct.getLong("id")).collect(Collectors.toSet());
                // 生成协办任务
                generateCooperatorTask(mainTaskCoopMap);
                // 发送协办消息
                DynamicObject[] coopTaskDyns = Arrays.stream(FLOW_RU_TASK_ENTITYSERVICE.loadCoopTasksByMainTaskIds(mainTaskIdList))
                    .filter(ct -> existCoopTaskIdSet.contains(ct.getLong("id"))
                        && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(ct.getString("taskstatus")))
                    .toArray(DynamicObject[]::new);
                Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns)
                    .collect(Collectors.groupingBy(ct -> ct.getLong("hosttask.id"),
                        Collectors.mapping(ov -> ov, Collectors.toList())));

				// Coop tasks created by generateCooperatorTask got their message there, so only the
				// earlier coop tasks of these main tasks that are not expired get one here.
				if (coopTaskDyns.length == 0) {
					return;
				}
				// The message enum and the skip rule for types containing 3 follow the first
				// remaining co-task's workflow type, as in generateCooperatorTask.
				String workflowType = coopTaskDyns[0].getString("flowruproc.workflowtype");
				FlowMsgMergeEnumBO flowMsgMergeEnumBO = assembleFlowMsgMergeEnumBO(workflowType);
				Map<Long, Boolean> ret = new HashMap<>();
				if (!workflowType.contains("3")) {
					this.sendCooperatorMessageLogic(coopTaskDyns, flowMsgMergeEnumBO ,ret);
				}
            }

        } catch (Exception e) {
            // Exceptions are logged with the full throwable and not rethrown.
            OpmcLogUtils.error("FlowCooperateDomainService.dealCooperateTasks",
                e);
        }
    }

    /**
     * 发送协办消息
     *
     * @param flowMsgMergeEnumBO
     * @param coopTaskDyns
     * @param ret
     */
    protected void sendCooperatorMessageLogic(DynamicObject[] coopTaskDyns,
                                              FlowMsgMergeEnumBO flowMsgMergeEnumBO, Map<Long, Boolean> ret) {
        // 考核对象ID - 考核对象名称
        Map<Long, String> actevalObjPerffileNames = EPA_ACTEVAOBJ_SERVICE
            .queryActEvalObjPerffileNamesByObjIds(Arrays.stream(coopTaskDyns).map(e -> e.getLong("flowruproc.actevalobj")).distinct().collect(
                Collectors.toList()));
		// 按照角色分类 角色id - 工作流任务列表
		Map<Long, List<DynamicObject>> coopTaskMap = Arrays.stream(coopTaskDyns)
			.collect(Collectors.groupingBy(
                tk -> tk.getLong("flowrurole.flowdefrole.id"),
                Collectors.mapping(task -> task, Collectors.toList())));

        // 每个角色下按处理人分组的协办任务
        List<Map<Long, List<DynamicObject>>> handlerBatchTasksList =
            new ArrayList<>(10);

        // 按用户进行分批消息
        coopTaskMap.forEach((roleDefId, roleDefTasks) -> {
            // 批量处理任务通知
            Map<Long, List<DynamicObject>> handlerBatchTasks =
                roleDefTasks.stream().collect(
                    Collectors.groupingBy(tk -> tk.getLong("handler.id"),
                        Collectors.toList()));

            // Collecting the per-role handler maps first lets the number of batches be counted
            // before ids are drawn.
            handlerBatchTasksList.add(handlerBatchTasks);
        });

        // sum is the count of distinct (role, handler) pairs; e.g. role A with handlers 5 and 6
        // plus role B with handler 5 gives 3 batches, so a handler in two roles gets two messages.
        int sum = 0;
        for (Map<Long, List<DynamicObject>> handlerBatchTasks : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> entry : handlerBatchTasks
                .entrySet()) {
                sum++;
            }
        }

        // All batch ids are drawn in one call and consumed by batchIdIndex in the same iteration
        // order as the counting loop above.
        long[] newBatchIds =
            ORM.create().genLongIds("pbs_batchtaskmap", sum);

        int batchIdIndex = 0;
        for (Map<Long, List<DynamicObject>> handlerBatchTasksMap : handlerBatchTasksList) {
            for (Map.Entry<Long, List<DynamicObject>> taskEntry : handlerBatchTasksMap
                    .entrySet()) {
                List<Long> taskIdList =
                    taskEntry.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList());

                    // 批次ID
                    long newBatchId = newBatchIds[batchIdIndex++];

                    // Batch details are saved before the user-enabled check, so a disabled user's
                    // batch is still recorded.
                    FLOW_RUSECOND_DOMAIN_SERVICE.saveBatchTaskDetails(newBatchId,
                        taskIdList);
                    // 按创建时间正序，异常不抛出
                    taskEntry.getValue().sort((o1, o2) -> {
                        // A comparison that throws, such as on a missing create time, is logged
                        // and treated as equal so sorting continues.
                        try {
                            Date time1 = o1.getDate("createtime");
                            Date time2 = o2.getDate("createtime");
                            return time1.compareTo(time2);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        return 0;
                    });

                    // After sorting, the earliest task's evaluation object supplies the mask
                    // parameter, the entity passed to the sender and the actevalobj name.
                    long actevalobjId = taskEntry.getValue().get(0).getLong("flowruproc.actevalobj");
                    List<Long> actevalobjIds = new ArrayList<>();
                    actevalobjIds.add(actevalobjId);
                    FLOW_RU_PROC_ENTITY_SERVICE.queryProcByEvaObjIds(actevalobjIds);

                    DynamicObject actEvaObj =
                        EPA_ACTEVAOBJ_SERVICE.getActevalobjById(actevalobjId);
                    // 按考核对象数区分单条消息或合并消息
                    long procCount = taskEntry.getValue().stream().map(e -> e.getLong("flowruproc.actevalobj")).distinct().count();
                    // More than one distinct evaluation object in the batch selects the multiple
                    // template, otherwise the single one; e.g. tasks on objects A, A and B give
                    // procCount 2.
                    FlowRuMsgMergeEnum msgEnum =
                        procCount > 1 ? flowMsgMergeEnumBO.getMultiple()
                            : flowMsgMergeEnumBO.getSingle();
                    Map<String, String> urlParams =
                        Maps.newHashMapWithExpectedSize(3);
                    // The form id depends on the chosen enum, the batch's tasks and the definition
                    // node of the first task after sorting.
                    urlParams.put("formId",FLOW_HANDLER_BATCH_DOMAIN_SERVICE
                        .getMessageFormId(msgEnum, taskEntry.getValue(), FLOW_RU_NODE_ENTITY_SERVICE.queryDefNodeByTaskId(taskEntry.getValue().get(0).getLong("id"))));
                    urlParams.put("batchTaskId", String.valueOf(newBatchId));
                    urlParams.put("mask", String.valueOf(actevalobjId));
                    // Each batch targets exactly one user, the handler key of this group.
                    List<Long> userIds = Collections.singletonList(taskEntry.getKey());
                    Map<Long, Boolean> userEnableMap =
                        FLOW_HANDLER_BATCH_DOMAIN_SERVICE.batchQueryUserIsEnable(
                            userIds);
                    // 已禁用或不存在的用户，不需要下发消息
                    if (null == userEnableMap.get(taskEntry.getKey())
                        || !userEnableMap.get(taskEntry.getKey())) {
                        // A missing or false enabled flag skips sending, and those task ids get no
                        // entry in ret.
                        continue;
                    }
                    try {
                        // If the object has no name in the lookup map, actevalobj is stored as
                        // null.
                        urlParams.put("actevalobj",
                            actevalObjPerffileNames.get(actevalobjId));
                        MERGE_MSG_SEND_SERVICE.sendMessageWithUrl(
                            msgEnum.getTemplateId(), userIds, actEvaObj,
                            urlParams, msgEnum.getTag());
                        // ret records per task id whether its batch message was sent; a send
                        // failure is logged and marked false without stopping the remaining
                        // batches.
                        taskIdList
                            .forEach(e -> ret.put(e, true));
                    } catch (Exception exp) {
                        LOGGER.error(exp.getMessage(), exp);
                        taskIdList
                            .forEach(e -> ret.put(e, false));
                    }
                }
        }
    }

	/**
	 * 根据工作流体制组装协办消息枚举
	 * @param workflowType 工作流体制
	 * @return FlowMsgMergeEnumBO
	 */
	protected FlowMsgMergeEnumBO assembleFlowMsgMergeEnumBO(String workflowType) {
		// Any type other than 2 keeps the indicator-formulation pair set here, which type 1 also
		// selects.
		FlowMsgMergeEnumBO flowMsgMergeEnumBO =
				new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP,
						FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP_MUL);
		if (HRStringUtils.equals(workflowType, "1")) {
			flowMsgMergeEnumBO =
					new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP,
							FlowRuMsgMergeEnum.EPA_INDICATORFORMULATE_COOP_MUL);
		}
		// Type 2 switches to the evaluation single and multiple pair.
		if (HRStringUtils.equals(workflowType, "2")) {
			flowMsgMergeEnumBO =
					new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.PBS_EVALUATION_COOP,
							FlowRuMsgMergeEnum.PBS_EVALUATION_COOP_MUL);
		}
		return flowMsgMergeEnumBO;
	}

    /**
     * 根据考核方案、主任务处理人和工作流体制查询主任务，生成协办任务并发送协办消息
     * @param activityId 考核方案ID
     * @param cooperatorMap 主任务处理人ID和协办人员列表map
     * @param workflowType 工作流体制
     * @return CommonResultBo
     */
    public CommonResultBo syncCooperator(Long activityId, Map<Long, List<Long>> cooperatorMap, String workflowType) {
        CommonResultBo resultBo = new CommonResultBo();
        // The code starts at 0 and is replaced only by generateCooperatorTask's result.
        resultBo.setCode(0);
        if (null == cooperatorMap || cooperatorMap.isEmpty()) {
            OpmcLogUtils.error("syncCooperator", "【OPMC】-dealCooperateTasks , param cooperatorMap is null.");
            return resultBo;
        }
        List<Long> mainTaskIdList = new ArrayList<>(10);
        TXHandle txhandle = TX.required();
        try {
            List<Long> mainTaskHandlerIdList = new ArrayList<>(10);
            // Unlike generateCooperatorTask, the keys here are main-task handler ids, not task
            // ids.
            mainTaskHandlerIdList.addAll(cooperatorMap.keySet());

            if (mainTaskHandlerIdList.size() > 0) {
                // Main tasks are found by handler, activity and workflow type, then re-keyed by
                // task id with their handler's cooperator list; a main task whose handler has no
                // list gets null.
                DynamicObject [] mainTaskDyns = FLOW_RU_TASK_ENTITYSERVICE.queryMainTasks(mainTaskHandlerIdList, activityId, workflowType);
                Map<Long, List<Long>> mainTaskCoopMap = new HashMap<>(16);
                for (DynamicObject mainTask : mainTaskDyns) {
                    mainTaskCoopMap.put(mainTask.getLong("id"), cooperatorMap.get(mainTask.getLong("handler.id")) );
                }
                mainTaskIdList = Arrays.stream(mainTaskDyns).map(mt -> mt.getLong("id"))
                    .collect(Collectors.toList());
                // As in dealCooperateTasks, this snapshot keeps co-tasks created by the generation
                // step out of the message list below.
                Set<Long> existCoopTaskIdSet = Arrays.stream(FLOW_RU_TASK_ENTITYSERVICE
                    .loadCoopTasksByMainTaskIds(mainTaskIdList)).map(ct -> ct.getLong("id")).collect(Collectors.toSet());
                // 生成协办
                resultBo = generateCooperatorTask(mainTaskCoopMap);
                // 发送协办消息 (new coop tasks got theirs in generateCooperatorTask)
                DynamicObject[] coopTaskDyns = Arrays.stream(FLOW_RU_TASK_ENTITYSERVICE.loadCoopTasksByMainTaskIds(mainTaskIdList))
                    .filter(ct -> existCoopTaskIdSet.contains(ct.getLong("id"))
                        && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(ct.getString("taskstatus")))
                    .toArray(DynamicObject[]::new);
                // Here the workflowType argument, not a loaded row, chooses the message enum and
                // the skip rule for types containing 3.
                FlowMsgMergeEnumBO flowMsgMergeEnumBO = assembleFlowMsgMergeEnumBO(workflowType);
                Map<Long, Boolean> ret = new HashMap<>();
                if (!workflowType.contains("3")) {
                    this.sendCooperatorMessageLogic(coopTaskDyns, flowMsgMergeEnumBO ,ret);
                }
            }
        } catch (Exception e) {
            // An exception rolls back the transaction that generateCooperatorTask's saves shared
            // and forces code 0.
            txhandle.markRollback();
            resultBo.setCode(0);
            OpmcLogUtils.error("syncCooperator", e.getMessage());
        } finally {
            txhandle.close();
        }
        return resultBo;
    }

}
