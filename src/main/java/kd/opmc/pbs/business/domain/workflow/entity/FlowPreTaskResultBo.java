/*
 * Result of a previous-task lookup: a cross flag, a score-next flag, the task id and its previous
 * task id, plus a map from indicator id to task id. Every field is a boxed type, so a value that
 * was never set reads as null rather than false or 0.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowPreTaskResultBo {
    private Boolean isCross;

    private Boolean isScoreNext;

    private Long taskId;

    private Long preTask;
    /**
     * key：指标id
     * value：任务id
     */
    private Map<Long, Long> indicatorTaskMap;

    /**
     * Returns a Boolean. Using it directly in a condition when it was never set unboxes null and
     * throws NullPointerException.
     */
    public Boolean getCross() {
        return isCross;
    }

    public void setCross(Boolean cross) {
        isCross = cross;
    }

    public Boolean getScoreNext() {
        return isScoreNext;
    }

    public void setScoreNext(Boolean scoreNext) {
        isScoreNext = scoreNext;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getPreTask() {
        return preTask;
    }

    public void setPreTask(Long preTask) {
        this.preTask = preTask;
    }

    public Map<Long, Long> getIndicatorTaskMap() {
        return indicatorTaskMap;
    }

    public void setIndicatorTaskMap(Map<Long, Long> indicatorTaskMap) {
        this.indicatorTaskMap = indicatorTaskMap;
    }
}
