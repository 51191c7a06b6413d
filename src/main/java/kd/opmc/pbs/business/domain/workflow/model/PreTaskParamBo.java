package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/**
 * Parameter of one previous-task lookup: the task, its indicator ids and whether the role is a
 * score-next (评分信任) role, which defaults to false.
 */
public class PreTaskParamBo {

    private Long taskId;

    private List<Long> indicatorIds;

    /**
     * Starts as FALSE, but setScoreNext accepts null, so test it with Boolean.TRUE.equals.
     */
    private Boolean isScoreNext = Boolean.FALSE;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Null until set.
     */
    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public Boolean getScoreNext() {
        return isScoreNext;
    }

    public void setScoreNext(Boolean scoreNext) {
        isScoreNext = scoreNext;
    }
}
