/*
 * Serializable request object for a rollback. It names the activity, the evaluation-object id, and
 * the run-time process, node and task involved, plus merge settings, indicator ids, a rollback
 * type and a reason. It holds values only, and nothing here checks that the needed ids are set or
 * agree with one another.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

public class RollbackParamBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long activityId;
    private Long actevalobjId;
    private Long ruProcId;
    private Long ruNodeId;
    private Long ruTaskId;
    /**
     * Boxed and defaulted to false, but the setter accepts null, so unboxing getMergeTask's result
     * after setMergeTask(null) throws NullPointerException.
     */
    private Boolean isMergeTask = false;
    /**
     * Null until set, even when the merge flag is true, because no setter ties the two fields
     * together.
     */
    private List<Long> mergeTaskIds;
    /**
     * Null until set, not an empty list. The setter stores the caller's list itself, so later
     * changes to that list show here.
     */
    private List<Long> indicatorIds;
    /**
     * Free text with no check limiting it to a known set of values.
     */
    private String rollbackType;
    private String reason;

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getActevalobjId() {
        return actevalobjId;
    }

    public void setActevalobjId(Long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public Boolean getMergeTask() {
        return isMergeTask;
    }

    public void setMergeTask(Boolean mergeTask) {
        isMergeTask = mergeTask;
    }

    public List<Long> getMergeTaskIds() {
        return mergeTaskIds;
    }

    public void setMergeTaskIds(List<Long> mergeTaskIds) {
        this.mergeTaskIds = mergeTaskIds;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
