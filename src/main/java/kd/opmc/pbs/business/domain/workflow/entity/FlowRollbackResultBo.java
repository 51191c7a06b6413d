/*
 * Rollback result: everything the common flow result carries, plus the ids of tasks whose rollback
 * failed; failList is null until set.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.List;

/**
 * 任务回退结果类
 */
public class FlowRollbackResultBo extends FlowCommonResultBo {

    /**
     * 回退失败的任务id
     */
    private List<Long> failList;

    public List<Long> getFailList() {
        return failList;
    }

    public void setFailList(List<Long> failList) {
        this.failList = failList;
    }
}
