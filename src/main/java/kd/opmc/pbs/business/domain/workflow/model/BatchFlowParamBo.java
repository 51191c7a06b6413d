/*
 * Holds the shared state of one batch flow run, passed between steps that fill and read it. It
 * keeps the runtime rows to be written (process, operation record, node, role and task
 * collections), the task collections gathered for batch checks, and maps keyed by id that link
 * processes, nodes, roles and tasks. It has no logic beyond getters and setters, so the order of
 * filling is up to the callers. Getters return the held objects themselves, so anything a caller
 * adds through them changes the shared state.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 批量流程执行参数
 */
public class BatchFlowParamBo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String reason;
    /**
     * These collections start empty so callers can add rows at once without a null check. A setter
     * swaps the instance, so a reference taken earlier stops tracking this object.
     */
    private DynamicObjectCollection ruProcColl = new DynamicObjectCollection();
    private DynamicObjectCollection opRecordColl = new DynamicObjectCollection();
    private DynamicObjectCollection ruNodeColl = new DynamicObjectCollection();
    private DynamicObjectCollection ruRoleColl = new DynamicObjectCollection();
    private DynamicObjectCollection ruTaskColl = new DynamicObjectCollection();
    //批量验证是否处理目标任务
    private DynamicObjectCollection validateTargetTaskColl = new DynamicObjectCollection();
    //批量验证是否最后一个角色
    private DynamicObjectCollection validateLastRoleTaskColl = new DynamicObjectCollection();
    //批量验证是否有下一个节点第一个任务
    private DynamicObjectCollection validateFirstTaskColl = new DynamicObjectCollection();
    //本次要处理的全部流程实例
    private List<DynamicObject> allRuProcs;

    /**
     * Being a set, it drops repeated role ids. It starts empty with an initial capacity of 16.
     */
    private Set<Long> backRoleIds = new HashSet<>(16);
    //流程id-流程
    private Map<Long, DynamicObject> keyIdValProc;
    //要执行的流程当前节点
    private List<DynamicObject> currentNodes;
    //流程id-节点
    private Map<Long, List<DynamicObject>> keyProcValNode;
    //节点-角色
    private Map<Long, List<DynamicObject>> keyNodeValRole;
    //角色id-任务
    private Map<Long, List<DynamicObject>> keyRoleValTask;
    //节点id-任务
    private Map<Long, List<DynamicObject>> keyNodeValTask;
    //任务id-任务绑定的指标id
    private Map<Long, List<Long>> taskAndIndicatorMap = new HashMap<>(16);
    /**
     * Holds one string per task id, next to the single batch-wide reason field. Like
     * taskAndIndicatorMap it starts as an empty HashMap, unlike the other id maps.
     */
    private Map<Long, String> taskAndReason = new HashMap<>(16);
    /**
     * A plain string with no check here. It stays null until setRollbackType is called.
     */
    private String rollbackType;
    /**
     * Like keyIdValProc, currentNodes and the other lookup maps, this stays null until its setter
     * runs, so readers must not assume it exists.
     */
    private Map<Long, List<DynamicObject>> keyProcValTask;

    /**
     * allRuProcs is set up here rather than at its declaration, as an empty list with capacity 10.
     * This way it is never null unless a caller passes null to setAllRuProcs.
     */
    public BatchFlowParamBo() {
        this.allRuProcs = new ArrayList<>(10);
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns the held collection without copying it. Adding to the result adds to the batch.
     */
    public DynamicObjectCollection getRuProcColl() {
        return ruProcColl;
    }

    public void setRuProcColl(DynamicObjectCollection ruProcColl) {
        this.ruProcColl = ruProcColl;
    }

    public DynamicObjectCollection getOpRecordColl() {
        return opRecordColl;
    }

    public void setOpRecordColl(DynamicObjectCollection opRecordColl) {
        this.opRecordColl = opRecordColl;
    }

    public DynamicObjectCollection getRuNodeColl() {
        return ruNodeColl;
    }

    public void setRuNodeColl(DynamicObjectCollection ruNodeColl) {
        this.ruNodeColl = ruNodeColl;
    }

    public DynamicObjectCollection getRuRoleColl() {
        return ruRoleColl;
    }

    public void setRuRoleColl(DynamicObjectCollection ruRoleColl) {
        this.ruRoleColl = ruRoleColl;
    }

    public DynamicObjectCollection getRuTaskColl() {
        return ruTaskColl;
    }

    public void setRuTaskColl(DynamicObjectCollection ruTaskColl) {
        this.ruTaskColl = ruTaskColl;
    }

    public Set<Long> getBackRoleIds() {
        return backRoleIds;
    }

    /**
     * Accepts any set, null included. getBackRoleIds then returns exactly what was passed, so its
     * default empty set is lost.
     */
    public void setBackRoleIds(Set<Long> backRoleIds) {
        this.backRoleIds = backRoleIds;
    }

    public Map<Long, DynamicObject> getKeyIdValProc() {
        return keyIdValProc;
    }

    public void setKeyIdValProc(Map<Long, DynamicObject> keyIdValProc) {
        this.keyIdValProc = keyIdValProc;
    }

    public List<DynamicObject> getCurrentNodes() {
        return currentNodes;
    }

    public void setCurrentNodes(List<DynamicObject> currentNodes) {
        this.currentNodes = currentNodes;
    }

    public Map<Long, List<DynamicObject>> getKeyProcValNode() {
        return keyProcValNode;
    }

    public void setKeyProcValNode(Map<Long, List<DynamicObject>> keyProcValNode) {
        this.keyProcValNode = keyProcValNode;
    }

    public Map<Long, List<DynamicObject>> getKeyNodeValRole() {
        return keyNodeValRole;
    }

    public void setKeyNodeValRole(Map<Long, List<DynamicObject>> keyNodeValRole) {
        this.keyNodeValRole = keyNodeValRole;
    }

    public DynamicObjectCollection getValidateTargetTaskColl() {
        return validateTargetTaskColl;
    }

    public void setValidateTargetTaskColl(DynamicObjectCollection validateTargetTaskColl) {
        this.validateTargetTaskColl = validateTargetTaskColl;
    }

    public DynamicObjectCollection getValidateLastRoleTaskColl() {
        return validateLastRoleTaskColl;
    }

    public void setValidateLastRoleTaskColl(DynamicObjectCollection validateLastRoleTaskColl) {
        this.validateLastRoleTaskColl = validateLastRoleTaskColl;
    }

    /**
     * Returns the list built in the constructor or the last one set, not a copy.
     */
    public List<DynamicObject> getAllRuProcs() {
        return allRuProcs;
    }

    public void setAllRuProcs(List<DynamicObject> allRuProcs) {
        this.allRuProcs = allRuProcs;
    }

    public DynamicObjectCollection getValidateFirstTaskColl() {
        return validateFirstTaskColl;
    }

    public void setValidateFirstTaskColl(DynamicObjectCollection validateFirstTaskColl) {
        this.validateFirstTaskColl = validateFirstTaskColl;
    }

    public Map<Long, List<DynamicObject>> getKeyRoleValTask() {
        return keyRoleValTask;
    }

    public void setKeyRoleValTask(Map<Long, List<DynamicObject>> keyRoleValTask) {
        this.keyRoleValTask = keyRoleValTask;
    }

    public Map<Long, List<DynamicObject>> getKeyNodeValTask() {
        return keyNodeValTask;
    }

    public void setKeyNodeValTask(Map<Long, List<DynamicObject>> keyNodeValTask) {
        this.keyNodeValTask = keyNodeValTask;
    }

    /**
     * The inner lists are owned by the caller that put them in. This object neither copies nor
     * checks them.
     */
    public Map<Long, List<Long>> getTaskAndIndicatorMap() {
        return taskAndIndicatorMap;
    }

    public void setTaskAndIndicatorMap(Map<Long, List<Long>> taskAndIndicatorMap) {
        this.taskAndIndicatorMap = taskAndIndicatorMap;
    }

    public Map<Long, String> getTaskAndReason() {
        return taskAndReason;
    }

    public void setTaskAndReason(Map<Long, String> taskAndReason) {
        this.taskAndReason = taskAndReason;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public Map<Long, List<DynamicObject>> getKeyProcValTask() {
        return keyProcValTask;
    }

    /**
     * Replaces the whole task-by-process map, so lists read from the old map are no longer
     * reachable here.
     */
    public void setKeyProcValTask(Map<Long, List<DynamicObject>> keyProcValTask) {
        this.keyProcValTask = keyProcValTask;
    }
}
