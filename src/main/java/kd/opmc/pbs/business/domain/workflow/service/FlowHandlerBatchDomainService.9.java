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
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.CrossTaskHandleVo;

/** 
 * @desc 流程引擎处理人服务
 *
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {

	private static final IWorkFlowOutService I_WORK_FLOW_OUT_SERVICE = IWorkFlowOutService.getInstance();
	private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService
			.getInstance();

	private static final Map<String, FlowMsgMergeEnumBO> flowMsgEnumBoMap = new HashMap<>();

	/**
	 * 针对其他过程和任务被修改处理人 需要额外生成的任务 或是将这些任务纳入到发送消息的数据集合中用于更新时正常使用
	 * 
	 * @param tasks          需要处理的任务集合
	 * @param taskDtos       用户组对应的任务
	 * @param indTaskIdSetMap 用户组对应的所属指标的任务ID集合
	 * @param currRole       当前角色
	 * @return
	 */
	private List<CrossTaskHandleVo> modifyHandlerCrossExistTasks(List<DynamicObject> tasks,
			List<AssignHandlerParamDTO> taskDtos, Map<Long, Set<Long>> indTaskIdSetMap, DynamicObject currRole,
			List<AssignHandlerParamDTO> modifyHandlerDtos, List<AssignHandlerVO> errorInfos) {
		// 寻找已在任务中存在的处理人
		List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
		// 1、获取已有的处理人集合
		Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream()
				.collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));
		// 2、从已有任务找到已经被设置过的处理人
		Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
		// 3、记录未过期任务的处理人信息
		List<DynamicObject> validTasks = tasks.stream().filter(
				e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus")))
				.collect(Collectors.toList());
		// 有效处理人集合
		Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id"))
				.collect(Collectors.toSet());
		// 可以挂靠到待验证任务的处理人集合
		Set<Long> needAddTaskHandlerSet = new HashSet<>(16);
		// 记录-需要添加的任务指标信息
		Set<Long> taskNeedAddIndSet = new HashSet<>(16);
		// 判断任务是否符合更新条件
		for (AssignHandlerParamDTO dto : taskDtos) {
			// 处理人ID集合
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			// 当前已设置处理人的指标集合
			Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
			// 2、判断 是否可以修改 1）还未被设置过任务 ；2）被设置过任务，但是未过期 3）设置过任务且已经过期
			// 需要被排除的修改目标设置人
			List<AssignHandlerParamDTO> delTaskDtos = new ArrayList<>();
			handlerIdSet.stream().forEach(handler -> {
				// 如果已经被设置为其他处理人任务中过了，那么
				if (hasTaskHandlers.contains(handler)) {
					// Never null here: hasTaskHandlers and handlerTaskMap are built from the same
					// tasks, so every handler in the set has a group.
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					hasTasks.stream().forEach(hasTask -> {
						// 如果已存的任务中包含了当前的任务
						if (indTaskIdSet.contains(hasTask.getLong("id"))) {
							// 如果处于有效的任务状态
							if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
								// The task belongs to this indicator and is active. If it is
								// another task, record success against it and leave the DTO in the
								// update list. If it is the DTO's own task, record success and
								// drop the DTO from modifyHandlerDtos so it is not updated again.
								if (dto.getTaskId().longValue() != hasTask.getLong("id")) {
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setRoleId(dto.getRoleId());
									retVo.setHandlerId(hasTask.getLong("handler_id"));
									retVo.setTaskId(hasTask.getLong("id"));
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setErrorMessage("");
									errorInfos.add(retVo);
								} else {
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setErrorMessage("");
									retVo.setTaskId(dto.getTaskId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setRoleId(dto.getRoleId());
									errorInfos.add(retVo);
									// 需要从更新目标中排除
									delTaskDtos.add(dto);
								}
							} else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
									hasTask.getString("taskstatus"))) {
								// A pending task is reused rather than recreated. It carries only
								// this DTO's indicator, and every entry takes the evaluation
								// object of the first DTO.
								retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask,
										new HashSet<>(Collections.singleton(dto.getIndicatorId())),
										taskDtos.get(0).getActevaObj()));
								// 如果历史存在的任务和当前任务重复，则不需要在走程序修改了
								if (dto.getTaskId().longValue() == hasTask.getLong("id")) {
									AssignHandlerVO retVo = new AssignHandlerVO();
									retVo.setId(dto.getId());
									retVo.setIndicatorId(dto.getIndicatorId());
									retVo.setErrorMessage("");
									retVo.setTaskId(dto.getTaskId());
									retVo.setSucess(Boolean.TRUE);
									retVo.setRoleId(dto.getRoleId());
									errorInfos.add(retVo);
									// 需要从更新目标中排除
									delTaskDtos.add(dto);
								}
							}
						} else {
							// 任务不属于当前指标，判断是否需要新建
							// 如果不包含有效的处理人，或者任务集不包含当前指标的任务
							boolean hasValidTaskIndFlag = Boolean.FALSE;
							// The flag is true if any of this handler's tasks, not just hasTask,
							// is in the indicator's task set. So one matching task stops a new
							// task from being created for the indicator.
							for (DynamicObject task : hasTasks) {
								if (indTaskIdSet.contains(task.getLong("id"))) {
									hasValidTaskIndFlag = Boolean.TRUE;
								}
							}
							// The handler needs a new cross task when it has only expired tasks,
							// or when none of its tasks belongs to this indicator.
							if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
								needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
								taskNeedAddIndSet.add(dto.getIndicatorId());
							}
						}
					});
				}
			});
			// Removal uses the DTOs' equals, and it changes the caller's modifyHandlerDtos list in
			// place.
			if (!CollectionUtils.isEmpty(delTaskDtos)) {
				modifyHandlerDtos.removeAll(delTaskDtos);
			}
		}
		// 设置需要更新的数据集
		needAddTaskHandlerSet.stream().forEach(handler -> {
			// One new cross task is generated per handler. All of them share the same
			// taskNeedAddIndSet instance, which holds the indicators collected across every DTO.
			DynamicObject newTask = (DynamicObject) FLOW_RU_TASK_ENTITY_SERVICE
					.generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
			retHandleTasks.add(CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, taskDtos.get(0).getActevaObj()));
		});

		return retHandleTasks;
	}

	/**
	 * 处理添加处理的场景下跨过程处理人的场景
	 * 
	 * @param tasks          需要处理的任务集合
	 * @param roleDtos       用户组对应的任务
	 * @param currRole       当前角色
	 * @param indTaskIdSetMap 用户组对应的所属指标的任务ID集合
	 * @return
	 */
	private List<CrossTaskHandleVo> addHandlerCrossExistTasks(List<DynamicObject> tasks,
			List<AssignHandlerParamDTO> roleDtos, DynamicObject currRole, Map<Long, Set<Long>> indTaskIdSetMap,
			List<AssignHandlerVO> errorInfos) {
		// 寻找已在任务中存在的处理人
		List<CrossTaskHandleVo> retHandleTasks = new ArrayList<>(10);
		// 1、获取已有的处理人集合
		Map<Long, List<DynamicObject>> handlerTaskMap = tasks.stream()
				.collect(Collectors.groupingBy(k -> k.getLong("handler_id"), Collectors.toList()));
		// 2、从已有任务找到已经被设置过的处理人
		Set<Long> hasTaskHandlers = tasks.stream().map(e -> e.getLong("handler_id")).collect(Collectors.toSet());
		// 3、记录未过期任务的处理人信息
		List<DynamicObject> validTasks = tasks.stream().filter(
				e -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), e.getString("taskstatus")))
				.collect(Collectors.toList());
		// 有效处理人集合
		Set<Long> validTaskHandlerSet = validTasks.stream().map(v -> v.getLong("handler_id"))
				.collect(Collectors.toSet());
		// 存在有效任务的ID集合
		Set<Long> validTaskIdSet = validTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// 可以挂靠到待验证任务的处理人集合
		Set<Long> needAddTaskHandlerSet = new HashSet<>(16);
		// 判断任务是否符合更新条件
		for (AssignHandlerParamDTO dto : roleDtos) {
			// 处理人ID集合
			Set<Long> handlerIdSet = new HashSet<>(dto.getHandlerIds());
			// 当前已设置处理人的指标集合
			Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
			// 2、判断 是否可以修改 1）还未被设置过任务 ；2）被设置过任务，但是未过期 3）设置过任务且已经过期
			handlerIdSet.stream().forEach(handler -> {
				// 如果已经被设置为其他处理人任务中过了，那么
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					// The same grouping guarantee as in the modify path keeps hasTasks non-null.
					hasTasks.stream().forEach(hasTask -> {
						// 如果已存的任务中包含了当前的任务
						if (indTaskIdSet.contains(hasTask.getLong("id"))) {
							// 如果处于有效的任务状态
							if (getValidTaskStatus().contains(hasTask.getString("taskstatus"))) {
								AssignHandlerVO retVo = new AssignHandlerVO();
								retVo.setId(dto.getId());
								retVo.setRoleId(dto.getRoleId());
								retVo.setHandlerId(hasTask.getLong("handler_id"));
								retVo.setTaskId(hasTask.getLong("id"));
								retVo.setIndicatorId(dto.getIndicatorId());
								retVo.setSucess(Boolean.TRUE);
								retVo.setErrorMessage("");
								errorInfos.add(retVo);
							} else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PENDING.getCode(),
									hasTask.getString("taskstatus"))) {
								retHandleTasks.add(CrossTaskHandleVo.newInstance(hasTask,
										new HashSet<>(Collections.singleton(dto.getIndicatorId())),
										roleDtos.get(0).getActevaObj()));
							}
						} else {
							// 任务不属于当前指标，判断是否需要新建
							// 如果不包含有效的处理人，或者任务集不包含当前指标的任务
							boolean hasValidTaskIndFlag = Boolean.FALSE;
							for (DynamicObject task : hasTasks) {
								if (indTaskIdSet.contains(task.getLong("id"))) {
									hasValidTaskIndFlag = Boolean.TRUE;
								}
							}
							if (!validTaskHandlerSet.contains(hasTask.getLong("handler_id")) || !hasValidTaskIndFlag) {
								needAddTaskHandlerSet.add(hasTask.getLong("handler_id"));
							}
						}
					});
				}
			});
		}
		// 设置需要更新的数据集
		needAddTaskHandlerSet.stream().forEach(handler -> {
			DynamicObject newTask = (DynamicObject) FLOW_RU_TASK_ENTITY_SERVICE
					.generateCrossTaskByRuRole(currRole, Collections.singletonList(handler), false).get(0);
			// 记录-需要添加的任务指标信息
			Set<Long> taskNeedAddIndSet = new HashSet<>(16);
			// Unlike the modify path, each new task gets its own indicator set. It is limited to
			// DTOs that list this handler and have none of the handler's tasks among the
			// indicator's tasks.
			roleDtos.stream().forEach(dto -> {
				// 当前已设置处理人的指标集合
				Set<Long> indTaskIdSet = indTaskIdSetMap.get(dto.getIndicatorId());
				// 已存在任务中需要包含该处理人，并且全部任务中不能包含当前指标的任务
				if (hasTaskHandlers.contains(handler)) {
					List<DynamicObject> hasTasks = handlerTaskMap.get(handler);
					// 如果处理人属于当前设置，并且任务集不包含当前指标的任务
					boolean hasValidTaskIndFlag = Boolean.FALSE;
					for (DynamicObject task : hasTasks) {
						if (indTaskIdSet.contains(task.getLong("id"))) {
							hasValidTaskIndFlag = Boolean.TRUE;
						}
					}
					// The new task's handler is read from the "handler" field, while existing
					// tasks use "handler_id".
					if (dto.getHandlerIds().contains(newTask.getLong("handler")) && !hasValidTaskIndFlag) {
						taskNeedAddIndSet.add(dto.getIndicatorId());
					}
				}
			});
			retHandleTasks.add(
					CrossTaskHandleVo.newInstance(newTask, taskNeedAddIndSet, roleDtos.get(0).getActevaObj()));
		});
		return retHandleTasks;
	}

	/**
	 * 添加处理人 生成任务场景，需要过滤掉不需要新增的用户信息，只需要将需要变更的任务信息进行变更即可
	 * 
	 * @param tasks           任务集合
	 * @param handlerIdSet    已配置的用户ID
	 * @param roleActevalObjOp 员工对象信息
	 * @param roleDefOp        角色名称
	 * @return
	 */
	private List<DynamicObject> addHandlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
			Map<Long, DynamicObject> roleActevalObjOp, Map<Long, String> roleDefOp, AssignHandlerParamDTO dto,
			DynamicObject currRole, Map<Long, Map<String, String>> handlerNames, List<AssignHandlerVO> errorInfos) {
		// Only expired or pending tasks of the configured handlers are returned, so more handlers
		// can be attached to them. An active task yields a failure record instead. Tasks in any
		// other status, or of other handlers, are dropped without a record.
		List<DynamicObject> retHandlerTask = tasks.stream().map(task -> {
			if (handlerIdSet.contains(task.getLong("handler_id"))) {
				if (HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode())
						|| HRStringUtils.equals(task.getString("taskstatus"),
								FlowRuTaskStatusEnum.PENDING.getCode())) {
					// 过期或待验证的任务可以继续添加处理人
					return task;
				} else if (getValidTaskStatus().contains(task.getString("taskstatus"))) {
					AssignHandlerVO retVo = new AssignHandlerVO();
					DynamicObject actEvaObj = roleActevalObjOp.get(dto.getActevaObj());
					// Person name and number fall back to "" when the evaluation object is
					// missing. handlerNames must hold an entry for every handler that has an
					// active task, or get("name") throws.
					Object[] args = { actEvaObj != null ? actEvaObj.getString("person.name") : "",
							actEvaObj != null ? actEvaObj.getString("person.number") : "",
							handlerNames.get(task.getLong("handler_id")).get("name"), roleDefOp.get(currRole.getLong("id")) };
					String errMessage = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString(
							"制定对象{0}（工号：{1}）：制定人“{2}”已是角色“{3}”的处理人，不支持重复设置。",
							"FlowHandlerBatchDomainService_41", "opmc-pbs-business", args));
					// Workflow type "2" switches to the evaluator wording. That text is not passed
					// through custom terminology.
					if (HRStringUtils.equals(dto.getWorkFlowType(), "2")) {
						errMessage = ResManager.loadKDString("评估对象{0}（工号：{1}）：“{2}”已是角色“{3}”的评估人，不支持重复设置。",
								"FlowHandlerBatchDomainService_42", "opmc-pbs-business", args);
					}
					retVo.setId(dto.getId());
					retVo.setRoleId(currRole.getLong("id"));
					retVo.setHandlerId(task.getLong("handler_id"));
					retVo.setTaskId(task.getLong("id"));
					retVo.setSucess(Boolean.FALSE);
					retVo.setErrorMessage(errMessage);
					errorInfos.add(retVo);
					return null;
				}
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		return retHandlerTask;
	}

	/**
	 * Only tasks in WAITING status get a message. Other statuses in handlerTask are ignored.
	 */
	public void sendMessageAfterHandler(List<DynamicObject> handlerTask, List<DynamicObject> handleProcs) {
		// 控制任务的状态为等待的任务才进行消息发送
		List<DynamicObject> wattingTasks = handlerTask.stream().filter(
				task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
				.collect(Collectors.toList());
		List<Long> wantToSendMessageTasks = wattingTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		Set<String> workflowtype = handleProcs.stream().map(e -> e.getString("workflowtype"))
				.collect(Collectors.toSet());

		// Defaults to the entry under "1". Only one element of the set decides the message type,
		// and because the set is unordered, mixed workflow types pick an arbitrary one.
		FlowMsgMergeEnumBO flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
		if (!workflowtype.isEmpty()) {
			switch ((String) (workflowtype.iterator().next())) {
				case "1":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("1");
					break;
				case "2":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("2");
					break;
				case "3":
					flowMsgMergeEnumBO = flowMsgEnumBoMap.get("3");
					break;
				// An unknown type keeps the "1" entry, which may itself be null if the map has no
				// such key.
				default:
					break;
			}
		}

		SendMessageDTO sendMessageDTO = new SendMessageDTO(wantToSendMessageTasks, flowMsgMergeEnumBO);
		// Marks the message as sent for cross or co-handled tasks, as opposed to batch sends.
		sendMessageDTO.setCotaskSendMsg(Boolean.TRUE);
		sendMessageMerge(Collections.singletonList(sendMessageDTO));
	}

	public Map<Long, Boolean> sendMessageMerge(List<SendMessageDTO> dtos) {
		// Goes through the plugin proxy so a registered extension can replace sendMessageMerge.
		// Otherwise the default service handles it.
		HRPluginProxy<IWorkFlowOutService> proxy = new HRPluginProxy<>(I_WORK_FLOW_OUT_SERVICE,
				IWorkFlowOutService.class,
				"kd.opmc.pbs.business.domain.workflow.outService.IWorkFlowOutService#sendMessageMerge",
				(PluginFilter) null);
		List<Map<Long, Boolean>> results = proxy
				.callReplaceIfPresent(service -> service.sendMessageMerge(dtos));
		// Returns null, not an empty map, when the proxy yields no result. Only the first result
		// is used.
		return CollectionUtils.isEmpty(results) ? null : results.get(0);
	}

	public Map<Long, Boolean> sendMessageMergeLogic(List<SendMessageDTO> dtos) {
		// All DTOs write their per-task send results into this one map. A task ID seen in several
		// DTOs keeps the last result.
		Map<Long, Boolean> ret = new HashMap<>();
		dtos.stream().forEach(dto -> {
			List<Map<Long, List<DynamicObject>>> handlerBatchTasksList = new ArrayList<>();
			DynamicObject[] tasks = null;
			FlowMsgMergeEnumBO msgEnumBO = dto.getMsgEnumBO();
			// Handle type 0 loads tasks by batch number. Any other value loads them by the task
			// IDs in the DTO.
			if (dto.getHandleType().shortValue() == 0) {
				tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByBatchNo(dto.getBatchNo());
			} else {
				tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryMergerMsgTasksByIds(dto.getTasks());
			}
			// The workflow type is collected from all loaded tasks, before pending-invalid users
			// are removed.
			Set<String> workflowType = Arrays.stream(tasks)
					.map(task -> task.getString("flowruproc.workflowtype"))
					.collect(Collectors.toSet());
			List<DynamicObject> taskList = Arrays.stream(tasks).collect(Collectors.toList());
			// 排除其他处理人类型为待验证
			taskList.removeAll(pendingInvalidUsers(taskList));
			if (!CollectionUtils.isEmpty(taskList)) {
				// Overwrites the DTO's task IDs with the filtered list, so the caller's DTO
				// changes. When everything is filtered out, the DTO is left untouched and nothing
				// is sent.
				dto.setTasks(taskList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
				// 面谈流程与制定、评估流程分别发送消息
				if (workflowType.contains("3")) {
					sendInterviewMessageLogic(taskList, msgEnumBO, dto, ret);
				} else {
					// The original array is passed as well as the filtered list, so the
					// formulate/evaluate path can still see the removed tasks.
					sendFormulateEvalMessageLogic(taskList, tasks, handlerBatchTasksList, msgEnumBO, dto, ret);
				}
			}
		});

		return ret;
	}

}
