package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuOpEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * Workflow domain service. Among other things it handles rolling back
 * workflow processes: it works out which roles, nodes and tasks must be
 * returned or reactivated, updates their statuses, and records the
 * rollback operations.
 */
public class FlowRuSecondDomainService {
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuOpEntityService FLOW_RU_OP_ENTITY_SERVICE = FlowRuOpEntityService.getInstance();
    /**
     * 汇总任务分录中的校验项ID
     * @param toLastRoleTasks
     */
    private Set<Long> getRollbackTaskIndicatorIds(List<DynamicObject> toLastRoleTasks) {
    	// Gathers the union of indicator ids from all task entries. An empty task list gives an
    	// empty set, and repeated ids are merged.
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
    	// Role ids come from every role already queued in the batch, both the ones set to running
    	// and the ones set to returned. All their tasks are loaded together, so this must run
    	// after the role handling has filled the role collection.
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
        	// Tasks whose role id is in the back-role set are reactivated as WAITING. A back-role
        	// id with no loaded tasks is filtered out rather than giving a null list.
        	flowParamBo.getRuTaskColl().addAll(backTasks);
        	// 总需要退回的任务减去待办任务就是此次回退最上一步的任务
        	needRollbackTasks.removeAll(backTasks);
        	// 当前任务，进行回退的任务
        	List<DynamicObject> currentTasks = needRollbackTasks.stream().filter(task -> !HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), task.getString("taskstatus"))).collect(Collectors.toList());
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
			// In a cross node, the step to go back to is chosen within the same set number only.
			// Otherwise roles from other sets that happen to share the sort would be reactivated
			// too.
			boolean isCrossNode = currentNode.getBoolean("iscrossnode");
			// 符合回退的角色
			List<DynamicObject> needRollbackRole = currentNodeRoles.stream().filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort")).collect(Collectors.toList());
			// 交叉校验情况下，只取同一组内相同排序的角色
			if (isCrossNode) {
				needRollbackRole = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(role.getString("setno"), lessThanCurrentRoleSortAndGetMax.getString("setno")))
						.filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort"))
						.collect(Collectors.toList());
			}
			// No role in this node matches the target sort, so the rollback moves on to the
			// previous node instead.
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
				// These ids decide which tasks are later set back to WAITING in the task-status
				// step.
				flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);

				// 更新流程
				if (!HRObjectUtils.isEmpty(needRollbackRole.get(0).getDynamicObject("flowruproc"))) {
					DynamicObject currentRole = needRollbackRole.get(0);
					DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(currentRole.getDynamicObject("flowruproc").getLong("id"));
					if (!HRStringUtils.equals(ruProc.getString("procstatus"), FlowRuProcStatusEnum.RUNNING.getCode())) {
						WorkflowUtils.updateStatus(ruProc, "procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
					}
					// The running-role list is rebuilt from this node's roles by their current
					// status, so it includes the roles just set to running above.
					List<DynamicObject> setCurrentRoleEntry = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(role.getString("rolestatus"), FlowRuNodeStatusEnum.RUNNING.getCode())).collect(Collectors.toList());
					WorkflowUtils.setCurrentRunRole(ruProc, setCurrentRoleEntry);
					flowParamBo.getRuProcColl().add(ruProc);
					// 插入日志	
					DynamicObject opRecord = FLOW_RU_OP_ENTITY_SERVICE.generateOpRecord(ruProc);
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
    	// Both maps assume every node has a process and every role has a node. Each task's process
    	// and node are then looked up in them directly.
    	Map<Long, List<DynamicObject>> keyProcIdValNode = currentNodes.stream().collect(Collectors.groupingBy(node -> node.getDynamicObject("flowruproc").getLong("id")));
    	Map<Long, List<DynamicObject>> keyNodeIdValRole = ruRoles.stream().collect(Collectors.groupingBy(role -> role.getDynamicObject("flowrunode").getLong("id")));
    	for (DynamicObject task : rollbackToLastRoleTasks) {
    		long procId = task.getDynamicObject("flowruproc").getLong("id");
    		long nodeId = task.getDynamicObject("flowrunode").getLong("id");
    		long roleId = task.getDynamicObject("flowrurole").getLong("id");
    		List<DynamicObject> nodes = keyProcIdValNode.get(procId);
    		// Index 1 marks the first node of a process. Only a task on that node can be at the
    		// start of the flow.
    		List<DynamicObject> firstNode = nodes.stream().filter(node -> nodeId == node.getLong("id") && 1 == node.getInt("index")).collect(Collectors.toList());
    		if (CollectionUtils.isNotEmpty(firstNode)) {
    			List<DynamicObject> firstNodeRoles = keyNodeIdValRole.get(nodeId);
    			// The smallest turnover sort is the first step of the node. Several roles may
    			// share it, and the task's role counts as first if it has that sort.
    			DynamicObject minRoleSort = firstNodeRoles.stream().min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
    			if (!HRObjectUtils.isEmpty(minRoleSort)) {
    				List<DynamicObject> minRole = firstNodeRoles.stream()
    						.filter(role -> role.getLong("id") ==  roleId && role.getInt("turnoversort") == (minRoleSort.getInt("turnoversort")))
    						.collect(Collectors.toList());
    				if (CollectionUtils.isNotEmpty(minRole)) {
    					// The first role of the first node has nothing earlier to go back to. So
    					// every change queued for this task is undone: the node, the role, its
    					// back-role id and all operation records of the whole process. The task is
    					// then kept in the first-task collection for the caller.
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
			// The node is looked up among the batch's current nodes. If it is not there, nothing
			// is changed.
			Optional<DynamicObject> nodeOptional = flowParamBo.getCurrentNodes().stream().filter(node -> node.getLong("id") == (nodeId)).findFirst();
			if (nodeOptional.isPresent()) {
				DynamicObject currentNode = nodeOptional.get();
				boolean isCrossNode = currentNode.getBoolean("iscrossnode");
				// 是否更新当前节点的角色状态
				boolean needToUpdateCurrentRole = true;
				// A node that is already RETURNED is not queued again. This also clears the flag,
				// so the cross-to-cross branch below does not reset the process's current running
				// role.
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
					// Only roles that have tasks on this node are rolled back in the cross case.
					// The role ids are read through the task's role reference.
					List<Long> currentNodeRoleIds = currentNodeTasks.stream().map(task -> task.getLong("flowrurole.id")).distinct().collect(Collectors.toList());
					// Roles are sorted by turnover sort from high to low before grouping. Grouping
					// keeps that order, so each set number's list is walked from its highest sort
					// down, and nulls come last.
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
					List<DynamicObject> currentNodeRoles = flowParamBo.getKeyNodeValRole().get(nodeId);
					// In a non-cross node, every role of the node that is not already queued or
					// RETURNED is returned at once. This does not depend on sort or set number.
					List<DynamicObject> currentRoles = currentNodeRoles.stream().filter(role -> !flowParamBo.getRuRoleColl().contains(role))
							.filter(role -> !HRStringUtils.equals(role.getString("rolestatus"), FlowRuRoleStatusEnum.RETURNED.getCode()))
							.collect(Collectors.toList());
					if (CollectionUtils.isNotEmpty(currentRoles)) {
						WorkflowUtils.updateRoleStatus(currentRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
						flowParamBo.getRuRoleColl().addAll(currentRoles);
					}
				}
				// Example: a current node with index 3 gives previous index 2. On the first node
				// this is 0, and the previous-node list comes back empty.
				int preNodeIndex = (currentNode.getInt("index")) - 1;
				if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
					long procId = currentNode.getDynamicObject("flowruproc").getLong("id");
					List<DynamicObject> nodes = flowParamBo.getKeyProcValNode().get(procId);
					List<DynamicObject> preNodes = nodes.stream().filter(whichNode -> whichNode.getInt("index") == preNodeIndex).collect(Collectors.toList());
					for (DynamicObject preNode : preNodes) {
						// Each previous node sets the process's current node, sets the process to
						// running and writes a rollback record. With several nodes at the same
						// index, the last one handled stays as the current node.
						if (!HRObjectUtils.isEmpty(currentNode.getDynamicObject("flowruproc"))) {
							DynamicObject ruProc = flowParamBo.getKeyIdValProc().get(preNode.getDynamicObject("flowruproc").getLong("id"));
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
								List<DynamicObject> allLastRole = new ArrayList<>(10);
								List<Long> needRollbackRoleIds = new ArrayList<>(10);
								for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
									List<DynamicObject> rolesGroupBySetNo = entry.getValue();
									// For each set number, every role tied at the highest turnover
									// sort becomes a candidate. Example: sorts 1, 3, 3 give the
									// two roles with sort 3.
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
								List<DynamicObject> needRollbackRole = allLastRole.stream().filter(role -> needRollbackRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
								WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
								flowParamBo.getRuRoleColl().addAll(needRollbackRole);
								// 设置当前运行角色
								if (needToUpdateCurrentRole) {
									WorkflowUtils.setCurrentRunRole(ruProc, needRollbackRole);
								}
								Set<Long> rollbackRoleIds = needRollbackRole.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
								flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
								// Sets from the cross-to-cross branch are recorded as back roles
								// here. The branch skips the non-cross handling below.
								continue;
							} else if (isCrossPreNode) {
								// 前一步流程是交叉校验流程，则进行角色回退处理，找到每组中最大的排序值
								List<DynamicObject> curRoles = new ArrayList<>(10);
								// 分组取最大排序的角色进行回退
								Map<String, List<DynamicObject>> keySetNoValRole = roles.stream().collect(Collectors.groupingBy(role -> role.getString("setno")));
								for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
									List<DynamicObject> rolesGroupBySetNo = entry.getValue();
									this.dealMaxSortRolesStatus(flowParamBo, rolesGroupBySetNo, curRoles);
								}
								// When the previous node is cross but the current node is not,
								// every set's highest-sort roles are reactivated together. No
								// indicator filtering is applied here.
								WorkflowUtils.setCurrentRunRole(ruProc, curRoles);
								Set<Long> rollbackRoleIds = curRoles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
								flowParamBo.getBackRoleIds().addAll(rollbackRoleIds);
								continue;
							} else {
								// 上一步节点不是交叉校验，则筛选出最大的排序值进行回退
								List<DynamicObject> curRoles = new ArrayList<>(10);
								// In a non-cross previous node, all roles tied at the highest sort
								// are reactivated. They become the current running roles of the
								// process.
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
		// An empty list yields no maximum, and nothing is changed. Ties at the maximum sort are
		// all reactivated and added to the caller's list.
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
			// All roles tied at the lowest sort run again, and every other role in the list is
			// returned.
			DynamicObject minSortRole = roles.stream().min(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
			if (!HRObjectUtils.isEmpty(minSortRole)) {
				List<DynamicObject> needRollbackRole = roles.stream()
						.filter(role -> role.getInt("turnoversort") == minSortRole.getInt("turnoversort"))
						.collect(Collectors.toList());
				WorkflowUtils.updateRoleStatus(needRollbackRole, FlowRuRoleStatusEnum.RUNNING.getCode());
				flowParamBo.getRuRoleColl().addAll(needRollbackRole);
				curRoles.addAll(needRollbackRole);
				// The caller's list is changed here. After this call it holds only the roles above
				// the minimum sort, which are then marked RETURNED.
				roles.removeAll(needRollbackRole);
				WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.RETURNED.getCode());
				flowParamBo.getRuRoleColl().addAll(roles);
			}
		}
	}
}
