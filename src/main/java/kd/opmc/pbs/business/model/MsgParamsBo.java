/*
 * Groups three DynamicObject records into one serializable value that is passed around as a unit.
 * Each is stored and returned by reference with no checks, and any record left unset reads as
 * null.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class MsgParamsBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObject ruProc;

    private DynamicObject actEvaObj;

    private DynamicObject task;

    public DynamicObject getRuProc() {
        return ruProc;
    }

    public void setRuProc(DynamicObject ruProc) {
        this.ruProc = ruProc;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public DynamicObject getActEvaObj() {
        return actEvaObj;
    }

    public void setActEvaObj(DynamicObject actEvaObj) {
        this.actEvaObj = actEvaObj;
    }
}
