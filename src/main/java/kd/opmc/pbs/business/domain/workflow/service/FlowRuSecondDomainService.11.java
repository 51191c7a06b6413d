package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.BatchFlowParamBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;

public class FlowRuSecondDomainService {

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
    // The same task filter as the role-id list above, kept as whole task objects so their
    // indicator entries can be read for the rollback.
    List<DynamicObject> normalTasks = currentNodeTasks.stream().filter(task -> normalTaskIds.contains(task.getLong("id"))).collect(Collectors.toList());
    // 获取需要回退的指标
    Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(normalTasks);
    // 当前节点是否跨节点
    boolean isCrossNode = currentNode.getBoolean("iscrossnode");
    // Roles are processed from the highest turnoversort down (null sorts last), so each role walks
    // back to the next lower sort in its own setno group.
    if (isCrossNode) {
      // 跨节点按照角色组分组
      Map<String, List<DynamicObject>> keySetNoValRole = currentNodeRoles.stream()
          .filter(role -> currentTaskRoleIds.contains(role.getLong("id")))
          .sorted(Comparator.comparing(role -> role.getInt("turnoversort"), Comparator.nullsLast(Comparator.reverseOrder())))
          .collect(Collectors.groupingBy(role -> role.getString("setno")));
      // For a cross node, only roles sharing the entry's setno are passed on as candidates, so a
      // lower sort in another group is never chosen as the previous role.
      for (Map.Entry<String, List<DynamicObject>> entry : keySetNoValRole.entrySet()) {
        String setNo = entry.getKey();
        // The candidate list holds every role of the node in this setno group, not only the
        // selected ones, so unselected lower-sort roles can be reopened.
        List<DynamicObject> sameSetNoCurrentNodeRoles = currentNodeRoles.stream().filter(role -> HRStringUtils.equals(setNo, role.getString("setno"))).collect(Collectors.toList());
        List<DynamicObject> rolesGroupBySetNo = entry.getValue();
        for (DynamicObject currentRole : rolesGroupBySetNo) {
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
      // For a non-cross node all roles of the node are candidates regardless of setno.
      for (DynamicObject currentTaskRole : currentTaskRoles) {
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
    if (CollectionUtils.isNotEmpty(sameSortRoles)) {
      // 将状态更新为已退回并加入集合
      WorkflowUtils.updateRoleStatus(sameSortRoles, FlowRuRoleStatusEnum.RETURNED.getCode());
      flowParamBo.getRuRoleColl().addAll(sameSortRoles);
      // 相同排序的角色对应任务状态更新为已退回
      for (DynamicObject sameSortRole : sameSortRoles) {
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
    if (HRObjectUtils.isEmpty(lessThanCurrentRoleSortAndGetMax)) {
      // 如果不存在则回退到上一节点
      dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
    } else {
      // 排序最大的角色可能有多个需要回退
      List<DynamicObject> needRollbackRoles = sameSetNoCurrentNodeRoles.stream().filter(role -> lessThanCurrentRoleSortAndGetMax.getInt("turnoversort") == role.getInt("turnoversort")).collect(Collectors.toList());
      // The filter always matches at least the found role itself, so this branch only guards the
      // empty case.
      if (CollectionUtils.isEmpty(needRollbackRoles)) {
        // 如果不存在则回退到上一节点
        dealPreNodeRoleRollback(flowParamBo, currentNode, ruProc, taskIndicatorIds);
      } else {
        // A node that is RETURNED or PENDING keeps its status; any other status becomes RUNNING
        // because work moves back inside this node.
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
    // The status is read before it may change, so the RETURNED check below uses the value the node
    // had on entry.
    String nodeStatus = currentNode.getString("nodestatus");
    int currentNodeIndex = currentNode.getInt("index");
    // 当前节点是否跨节点
    boolean isCrossNode = currentNode.getBoolean("iscrossnode");
    if (!HRStringUtils.equals(FlowRuNodeStatusEnum.RETURNED.getCode(), nodeStatus)) {
      // 如果当前节点节点状态不是已退回 改为已退回
      WorkflowUtils.updateStatus(currentNode, "nodestatus", FlowRuNodeStatusEnum.RETURNED.getCode());
    }
    // 改造后的节点对象加入集合
    flowParamBo.getRuNodeColl().add(currentNode);
    // 找到当前节点上一节点 将状态改回处理中
    List<DynamicObject> currentPreNodes = flowParamBo.getKeyProcValNode().get(ruProc.getLong("id")).stream()
        .filter(node -> node.getInt("index") == currentNodeIndex - 1).collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(currentPreNodes)) {
      actualDealPreNodeLogic(flowParamBo, ruProc, taskIndicatorIds, isCrossNode, currentPreNodes);
    }
  }

  private void actualDealPreNodeLogic(BatchFlowParamBo flowParamBo, DynamicObject ruProc, Set<Long> taskIndicatorIds,
      boolean isCrossNode, List<DynamicObject> currentPreNodes) {
    // Each previous node with roles becomes the process's currentnode in turn, so with several
    // matches the last one in list order is kept.
    for (DynamicObject currentPreNode : currentPreNodes) {
      long preNodeId = currentPreNode.getLong("id");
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
        boolean isCrossPreNode = currentPreNode.getBoolean("iscrossnode");
        // Only when both nodes are cross nodes are the previous roles narrowed to those whose
        // tasks hold an indicator being rolled back.
        if (isCrossNode && isCrossPreNode) {
          // 如果跨节点则按照角色组分组后找出每组最大排序的角色
          Map<String, List<DynamicObject>> keySetNoValRole = preNodeRoles.stream()
              .collect(Collectors.groupingBy(role -> role.getString("setno")));
          List<DynamicObject> allLastRole = new ArrayList<>(10);
          List<Long> needRollbackRoleIds = new ArrayList<>(10);
          // In each setno group, every role at the highest sort is a candidate, since several
          // roles may tie on the last sort.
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
          // Every candidate role id is looked up in getKeyRoleValTask(); the result is added
          // straight to the list, with no empty check as in other places.
          allLastRoleIds.forEach(preRoleId -> allLastRoleTasks.addAll((Collection<DynamicObject>) flowParamBo.getKeyRoleValTask().get(preRoleId)));
          for (DynamicObject task : allLastRoleTasks) {
            DynamicObjectCollection indicatorColl = task.getDynamicObjectCollection("entryentity");
            Set<Long> indicIds = indicatorColl.stream().map(dym -> dym.getLong("indicatorid")).collect(Collectors.toSet());
            // One matching indicator is enough to mark the task's role; a role with several
            // matching tasks may be added more than once, which only affects the contains check.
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
            dealPreMaxSortRoleStatus(flowParamBo, needRollbackRoles);
          }
        } else {
          // 上一节点不跨节点 直接回退其最大排序角色
          dealPreMaxSortRoleStatus(flowParamBo, preNodeRoles);
        }
      }
    }
  }

  /**
   * Takes the roles at the highest turnoversort of the given list, sets them RUNNING and moves
   * their tasks back to WAITING; an empty list does nothing.
   */
  private void dealPreMaxSortRoleStatus(BatchFlowParamBo flowParamBo, List<DynamicObject> preNodeRoles) {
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
        // Tasks already WAITING or PROCESSING are left as they are; every other status, including
        // RETURNED, is set to WAITING.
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
    // Merge task ids may come from several rollback entries; duplicates have no effect because
    // they are only used in contains checks.
    List<DynamicObject> mergeTasks = currentNodeTasks.stream().filter(task -> mergeTaskIds.contains(task.getLong("id"))).collect(Collectors.toList());
    // 获取需要回退的指标
    Set<Long> taskIndicatorIds = getRollbackTaskIndicatorIds(mergeTasks);
    // 当前节点是否跨节点
    boolean isCrossNode = currentNode.getBoolean("iscrossnode");
    // 合并任务对应的角色id
    List<Long> mergeTaskRoleIds = currentNodeTasks.stream().filter(task -> mergeTaskIds.contains(task.getLong("id"))).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
    // Unlike the normal-task path, merge tasks are handled as one block: only the highest sort
    // among their roles is returned, across all their setno groups.
    List<DynamicObject> mergeTaskRoles = currentNodeRoles.stream().filter(role -> mergeTaskRoleIds.contains(role.getLong("id"))).collect(Collectors.toList());
    List<String> mergeTaskRoleSetNos = mergeTaskRoles.stream()
        .map(role -> role.getString("setno")).collect(Collectors.toList());
    DynamicObject maxRole = mergeTaskRoles.stream()
        .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
    // No matching role means no task of this node was selected, so nothing is changed.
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
        List<DynamicObject> sameMaxSortRoleTasks = flowParamBo.getKeyRoleValTask().get(sameMaxSortRole.getLong("id"));
        // Here every task of the role is set to RETURNED and added, including ones already
        // RETURNED.
        WorkflowUtils.updateTaskStatus(sameMaxSortRoleTasks, FlowRuTaskStatusEnum.RETURNED.getCode());
        flowParamBo.getRuTaskColl().addAll(sameMaxSortRoleTasks);
      }
      // 小于当前角色最大排序的角色 如果找到说明退回到了当前节点前一角色
      DynamicObject lessThanCurrentRoleSortAndGetMax = currentNodeRoles.stream()
          .filter(role -> mergeTaskRoleSetNos.contains(role.getString("setno")))
          .filter(role -> role.getInt("turnoversort") < maxTurnoverSort)
          .max(Comparator.comparing(role -> role.getInt("turnoversort"))).orElse(null);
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
        // No lower sort remains in these groups, so the node itself is returned and the previous
        // node is reopened through the same logic as for normal tasks.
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


}
