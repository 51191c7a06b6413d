/*
 * Serializable holder of four lookup maps keyed by Long ids. Three of them map a key to a list of
 * records, and keyTaskIdValRole maps each key to a single record. Every map starts null, and each
 * setter stores the passed map as it is, so a lookup on an unset map throws NullPointerException
 * and changes made through a getter's result show in this object.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowInfoBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A lookup for an absent key returns null rather than an empty list, so callers should test
     * the result before iterating.
     */
    private Map<Long, List<DynamicObject>> keyActObjIdValProc;
    private Map<Long, List<DynamicObject>> keyProcIdValNode;
    private Map<Long, List<DynamicObject>> keyNodeIdValTask;
    /**
     * Holds one record per key, not a list, so putting a second record under the same key replaces
     * the first.
     */
    private Map<Long, DynamicObject> keyTaskIdValRole;

    public Map<Long, List<DynamicObject>> getKeyActObjIdValProc() {
        return keyActObjIdValProc;
    }

    public void setKeyActObjIdValProc(Map<Long, List<DynamicObject>> keyActObjIdValProc) {
        this.keyActObjIdValProc = keyActObjIdValProc;
    }

    public Map<Long, List<DynamicObject>> getKeyProcIdValNode() {
        return keyProcIdValNode;
    }

    public void setKeyProcIdValNode(Map<Long, List<DynamicObject>> keyProcIdValNode) {
        this.keyProcIdValNode = keyProcIdValNode;
    }

    public Map<Long, List<DynamicObject>> getKeyNodeIdValTask() {
        return keyNodeIdValTask;
    }

    public void setKeyNodeIdValTask(Map<Long, List<DynamicObject>> keyNodeIdValTask) {
        this.keyNodeIdValTask = keyNodeIdValTask;
    }

    public Map<Long, DynamicObject> getKeyTaskIdValRole() {
        return keyTaskIdValRole;
    }

    public void setKeyTaskIdValRole(Map<Long, DynamicObject> keyTaskIdValRole) {
        this.keyTaskIdValRole = keyTaskIdValRole;
    }
}
