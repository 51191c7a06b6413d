/*
 * Bundles one task row, a set of Long ids and an evalObj id into a single value. The constructor
 * and newInstance store the given references without copying, so the set stays shared with the
 * caller.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @DESCRIPTION 跨部门处理人具体的业务bo任务
 **/
public class CrossTaskHandleVo {

    private DynamicObject task;
    private Set<Long> needAddIndSet;
    private Long evalObj;

    public Long getEvalObj() {
        return evalObj;
    }

    public void setEvalObj(Long evalObj) {
        this.evalObj = evalObj;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public Set<Long> getNeedAddIndSet() {
        return needAddIndSet;
    }

    public void setNeedAddIndSet(Set<Long> needAddIndSet) {
        this.needAddIndSet = needAddIndSet;
    }

    /**
     * Static factory with the same effect as the public constructor.
     */
    public static CrossTaskHandleVo newInstance(DynamicObject task, Set<Long> needAddIndSet,Long evalObj) {
        return new CrossTaskHandleVo(task, needAddIndSet,evalObj);
    }

    public CrossTaskHandleVo(DynamicObject task, Set<Long> needAddIndSet,Long evalObj) {
        this.task = task;
        this.needAddIndSet = needAddIndSet;
        this.evalObj = evalObj;
    }
}
