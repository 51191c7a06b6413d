package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

/**
 * Batch form of the handler service: add, delete and modify handlers on a workflow that has
 * already started, saving tasks, roles, nodes and processes in one transaction per call.
 */
public class FlowHandlerBatchDomainService extends FlowHandlerDomainService {
	
	private static final Log LOG = LogFactory.getLog(FlowHandlerBatchDomainService.class);
	
	private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
	
	
	/**
	 * Adds handlers to roles, creates co-operator tasks for them, and returns the per-dto errors
	 * gathered during checks.
	 */
	public List<AssignHandlerVO> addHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
		List<AssignHandlerVO> errorInfos = new ArrayList<>();
		//获取所有流程角色的id
		List<Long> roleIds = dtos.stream().map(r -> r.getRoleId()).collect(Collectors.toList());
		//获取所有的规则id
		Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
		//角色参数
		Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getRoleId(), v -> v));
		//获取流程类型
		Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
		//获取所有流程角色对象
		DynamicObject[] roles = queryRolesByIds(roleIds);
		//查询当前节点的任务-操作员与协同可操作
		String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler, activity, flowruproc.workflowtype,hosttask.id";
		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, new QFilter("flowrurole_id", "in", roleIds).toArray());
		Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),Collectors.toList()));
		// Activity and workflow type come from the first task only; all roles in one call are
		// assumed to be on the same activity. With no tasks these fall back to 0 and an empty
		// string.
		Long activityId=Arrays.stream(tasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
		String workflowtype=Arrays.stream(tasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
		//获取流程角色与流程业务规则id的MAP
		Map<Long, DynamicObject> roleActevalObjOp = getActevalObjByPks(actevaObjs);
		//获取流程角色的编码
		Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
		//查询协同操作员
		List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
		Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);
		List<Long> coOperatorList = coOperatorMap.values().stream().flatMap(item -> item.stream()).collect(Collectors.toList());
		// Co-operators are added so their names are loaded together with the handlers' names in
		// one lookup.
		handlerIds.addAll(coOperatorList);
		Map<Long, Map<String, String>> handlerNames = getHandlerNames(handlerIds);
		//获取所有需要新增的操作员(加签逻辑校验并获取)
		List<DynamicObject> handlerTask = getAddHandlerTasks(handlerParamDTOMap, roles, roleIdAllTaskMap, roleActevalObjOp, roleDefOp,handlerNames,errorInfos);
		//处理协同操作，并获取本次处理的所有任务
		this.dealCoOperatorTasks(handlerTask, coOperatorMap);
		//待更新的角色
		Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
		// Only roles that end up with at least one task are updated and later run.
		DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
		List<DynamicObject> handleNodes = new ArrayList<>();
		List<DynamicObject> handleProcs = new ArrayList<>();
		assembleStatus(handlerTask.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "addHandler",handlerNames,workflowType,errorInfos);
		
		FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);
		FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTask.stream().toArray(DynamicObject[]::new));
				
		// 使用事务
		TXHandle required = TX.required();
		try {
			// Existing tasks (non-zero id) are saved before new ones so that new co-tasks that
			// point at a host task see the host already saved.
			DynamicObject[] updateTask = handlerTask.stream().filter(e -> 0L != e.getLong("id")).toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);
			
			DynamicObject[] addTask = handlerTask.stream().filter(e -> 0L == e.getLong("id")).toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);
			
			FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);
			FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
			FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
		} catch (Exception e) {
			LOG.error("addHandlerAfterStartProcess 1 fail:",e);
			required.markRollback();
		} finally {
			required.close();
		}
		
		// 发送消息
		this.sendMessageAfterHandler(handlerTask, handleProcs);
		// 执行流程任务
		this.runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
		
		return errorInfos;
	}

	/**
	 * 处理协同操作
	 * @param handlerTask  操作员任务
	 * @param coOperatorMap 协同操作员集合
	 */
	private void dealCoOperatorTasks(List<DynamicObject> handlerTask, Map<Long, List<Long>> coOperatorMap) {
		//添加操作员任务，可能已经配置协同，任务已经生成
		List<DynamicObject> newAddTasks = handlerTask.stream().filter(task -> 0L == task.getLong("id")).collect(Collectors.toList());
		
		//去除新增的操作员任务。原始任务更新，查找所有相关任务
		handlerTask.removeAll(newAddTasks);
		//查询主任务关联的所有协同任务
		List<Long> hostTaskIds = handlerTask.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
		List<DynamicObject> coTasks = Arrays.stream(FLOW_RU_TASK_ENTITY_SERVICE.queryHostTaskAndCoTaskByIds(hostTaskIds)).collect(Collectors.toList());
		
		//重置处理任务集合
		if (CollectionUtils.isNotEmpty(coTasks)) {
			handlerTask.clear();
			handlerTask.addAll(coTasks);
		}
		
		// New tasks (id 0) are added back after the reset so they are never lost when the list is
		// replaced.
		handlerTask.addAll(newAddTasks);
		//操作员为key
		Map<Long, DynamicObject> handlerTaskMap = handlerTask.stream().collect(Collectors.toMap(a -> {
			Object handler = a.get("handler");
			long handlerId = 0L;
			if (handler instanceof Long) {
				handlerId = (Long) handler;
			}else if (handler instanceof DynamicObject) {
				handlerId = ((DynamicObject)handler).getLong("id");
			}
			return handlerId;
		}, v -> v, (oldValue, newValue) -> oldValue));
		
		Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "hosttask", "handler","isreplace","isdeleteop", "batchno"));
		List<DynamicObject> newCoTasks = new ArrayList<>(10);
		coOperatorMap.forEach((userId, coOperatorIds) -> {
			// Co-operators are only attached to a handler that has a task in this batch; entries
			// for other handlers are skipped.
			if (!handlerTaskMap.containsKey(userId)) {
				return;
			}
			
			DynamicObject hostTask = handlerTaskMap.get(userId);
			coOperatorIds.forEach(coUserId -> {
				// If the co-operator already has a task in the batch it is reused, so one user
				// never gets a second co-task from this step.
				DynamicObject coTask = handlerTaskMap.get(coUserId);
				if (HRObjectUtils.isEmpty(coTask)) {
					// 新生成协同任务
					coTask = FLOW_RU_TASK_ENTITY_SERVICE.generateEmptyDynamicObject();
					// Id, host link, handler and replace/delete/batch flags are not copied, so the
					// copy stays a new row (id 0) bound to its own user and host.
					HRDynamicObjectUtils.copy(hostTask, coTask, ignoreKeys);
					coTask.set("handler", coUserId);
					coTask.set("hosttask", hostTask);
					coTask.set("iscotask", Boolean.TRUE);
					newCoTasks.add(coTask);
				}
			});
		});
		
		handlerTask.addAll(newCoTasks);
	}
	
	/**
	 * 流程已经开始后的删除处理人
	 * @param dtos 删除对象
	 */
	public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
		List<AssignHandlerVO> errorInfos = new ArrayList<>();
		//获取所有流程任务的id
		List<Long> taskIds = dtos.stream().map(e->e.getTaskId()).collect(Collectors.toList());
		//获取所有的规则id
		Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
		//获取流程类型
		Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
		//获取所有流程任务对象
		Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getTaskId(), v -> v));
		DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByIds(taskIds);
		Set<Long> handRoleIds = Arrays.stream(handleTasks).map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
		DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(handRoleIds.stream().collect(Collectors.toList()));
		List<DynamicObject> handleNodes = new ArrayList<>();
		List<DynamicObject> handleProcs = new ArrayList<>();
		// Workflow type "3" reads rule objects from the interview source; any other type uses the
		// evaluation source.
		Map<Long, DynamicObject> roleActevalObjOp = workflowType.contains("3") ?getInterviewObjByPks(actevaObjs):getActevalObjByPks(actevaObjs);
		//获取流程角色的编码
		Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
		//获取所有操作员姓名
		Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e -> e.getLong("handler_id")).collect(Collectors.toSet()));
		//查询该流程角色下的所有操作员与协同任务，用于检查是否可以删除
		DynamicObject[] roleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalSpecifyTaskByRoleIds(handRoleIds.stream().collect(Collectors.toList()));
		// Groups by "flowrurole.id" here, while the add path groups by "flowrurole_id"; the key
		// comes from the query used.
		Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleTasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole.id"),Collectors.toList()));
		assembleStatus(handleTasks, roleIdAllTaskMap, roles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "delHandler",taskHandlerNames,workflowType,errorInfos);
		
		FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handleTasks);
		
		//删除操作员时，需要将相关的协同任务置为失效
		List<Long> hostTaskIds = Arrays.stream(handleTasks).filter(task -> HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()))
			.map(task-> task.getLong("id")).collect(Collectors.toList());
		DynamicObject[] coTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryCoTasksByIds(hostTaskIds);
		WorkflowUtils.updateTaskStatus(coTasks, FlowRuTaskStatusEnum.EXPIRED.getCode());
		
		TXHandle required = TX.required();
		try {
			FLOW_RU_TASK_ENTITY_SERVICE.save(handleTasks);
			FLOW_RU_TASK_ENTITY_SERVICE.save(coTasks);
			FLOW_RU_ROLE_ENTITY_SERVICE.update(roles);
			FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
			FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
		} catch (Exception e) {
			LOG.error("deleteHandlerAfterStartProcess 1 fail:",e);
			required.markRollback();
		} finally {
			required.close();
		}
		this.runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(roles).collect(Collectors.toList()));
		
		return errorInfos;
	}
	
	/** 
	 * 流程已经开始后的修改处理人
	 * */
	public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> dtos) {
		List<AssignHandlerVO> errorInfos = new ArrayList<>();
		
		//待删除任务集合处理
		Map<Long, AssignHandlerParamDTO> handlerParamDTOMap = dtos.stream().collect(Collectors.toMap(k -> k.getTaskId(), v -> v));
		//获取所有流程角色的id
		Set<Long> roleIds = dtos.stream().map(r -> r.getRoleId()).collect(Collectors.toSet());
		//获取所有的规则id
		Set<Long> actevaObjs = dtos.stream().map(e -> e.getActevaObj()).collect(Collectors.toSet());
		//获取流程类型
		Set<String> workflowType = dtos.stream().map(e -> e.getWorkFlowType()).collect(Collectors.toSet());
		//获取所有流程任务对象
		List<Long> handleTaskIds = dtos.stream().map(e -> e.getTaskId()).collect(Collectors.toList());
		DynamicObject[] handleTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalTasksByIds(handleTaskIds);
		// 获取所有流程角色对象
		DynamicObject[] roles = queryRolesByIds(roleIds.stream().collect(Collectors.toList()));
		//流程角色集合
		Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		//查询当前节点的任务-操作员与协同可操作
		String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, handler, activity, flowruproc.workflowtype,hosttask.id";
		DynamicObject[] roleAlltasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, new QFilter("flowrurole_id", "in", roleIds).toArray());
		Map<Long, List<DynamicObject>> roleIdAllTaskMap = Arrays.stream(roleAlltasks).collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),Collectors.toList()));
		//获取流程角色与流程业务规则id的MAP
		Map<Long, DynamicObject> roleActevalObjOp = workflowType.contains("3") ?getInterviewObjByPks(actevaObjs):getActevalObjByPks(actevaObjs);
		//获取协作筛选需要的流程活动id及工作流类型(所有角色对应的任务都是同一个活动id)
		Long activityId=Arrays.stream(roleAlltasks).map(task -> task.getLong("activity")).findFirst().orElse(0L);
		String workflowtype=Arrays.stream(roleAlltasks).map(task -> task.getString("flowruproc.workflowtype")).findFirst().orElse("");
		//获取流程角色的编码
		Map<Long, String> roleDefOp = getRoleDefOp(Arrays.asList(roles));
		//查询协同操作员
		List<Long> handlerIds = dtos.stream().flatMap(dto -> dto.getHandlerIds().stream()).collect(Collectors.toList());
		Map<Long, List<Long>> coOperatorMap = EPA_ACTEVAOBJ_SERVICE.getCooperator(activityId, handlerIds, workflowtype);
		List<Long> coOperatorList = coOperatorMap.values().stream().flatMap(item -> item.stream()).collect(Collectors.toList());
		handlerIds.addAll(coOperatorList);
		Map<Long, Map<String, String>> handlerNames = getHandlerNames(handlerIds);
		//获取所有需要新增的任务(加签逻辑校验并获取)
		Map<Long, Map<String, String>> taskHandlerNames = getTaskHandlerNames(Arrays.stream(handleTasks).map(e -> e.getLong("handler.id")).collect(Collectors.toSet()));
		List<DynamicObject> handlerTasks = getModifyHandlerTasks(handlerParamDTOMap,dtos, handleTasks, roleIdMap, roleIdAllTaskMap, roleActevalObjOp, roleDefOp, handlerNames, taskHandlerNames,errorInfos);
		//处理协同操作，并获取本次处理的所有任务
		this.dealCoOperatorTasks(handlerTasks, coOperatorMap);
		
		//待更新的角色
		Set<Long> handRoleIds = handlerTasks.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
		DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
		List<DynamicObject> handleNodes = new ArrayList<>();
		List<DynamicObject> handleProcs = new ArrayList<>();
		// The "addHandler" mode is used because this step only adds; removal is done by the delete
		// call below.
		assembleStatus(handlerTasks.stream().toArray(DynamicObject[]::new), roleIdAllTaskMap, handRoles, handleNodes, handleProcs, handlerParamDTOMap, roleActevalObjOp, roleDefOp, "addHandler",taskHandlerNames,workflowType,errorInfos);
		
		
		FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);
		FLOW_RU_TASK_ENTITY_SERVICE.setTaskModifyStatus(handlerTasks.stream().toArray(DynamicObject[]::new));
				
		// 使用事务
		TXHandle required = TX.required();
		try {
			DynamicObject[] updateTask = handlerTasks.stream().filter(e -> 0L != e.getLong("id")).toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);
			
			DynamicObject[] addTask = handlerTasks.stream().filter(e -> 0L == e.getLong("id")).toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);
			
			FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);
			FLOW_RU_NODE_ENTITY_SERVICE.update(handleNodes.stream().toArray(DynamicObject[]::new));
			FLOW_RU_PROC_ENTITY_SERVICE.update(handleProcs.stream().toArray(DynamicObject[]::new));
		} catch (Exception e) {
			LOG.error("modifyHandlerAfterStartProcess 1 fail:",e);
			required.markRollback();
		} finally {
			required.close();
		}
		//所有相关任务更新完成后，删除所有需要删除的处理人
		deleteHandlerAfterStartProcess(dtos);
		dtos.stream().forEach(dto ->{
			AssignHandlerVO retVo = new AssignHandlerVO();
			retVo.setErrorMessage("");
			retVo.setTaskId(dto.getTaskId());
			retVo.setSucess(Boolean.TRUE);
			retVo.setRoleId(dto.getRoleId());
			errorInfos.add(retVo);
		});
		// 发送消息
		this.sendMessageAfterHandler(handlerTasks, handleProcs);
		// 执行流程任务
		this.runProcessAfterHandler(handleProcs, handleNodes, Arrays.stream(handRoles).collect(Collectors.toList()));
		
		return errorInfos;
	}	
}
