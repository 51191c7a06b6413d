/*
 * Groups the RuNodeBo entries of one run-time process for one evaluation object, carried by ids
 * rather than records. Like RuNodeBo, it is not Serializable.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class RuNodeTaskBo {

    private Long evaObj;
    private Long ruProc;
    /**
     * Null until set, and the setter keeps the caller's list rather than a copy.
     */
    private List<RuNodeBo> nodeBoList;

    public Long getEvaObj() {
        return evaObj;
    }

    public void setEvaObj(Long evaObj) {
        this.evaObj = evaObj;
    }

    public Long getRuProc() {
        return ruProc;
    }

    public void setRuProc(Long ruProc) {
        this.ruProc = ruProc;
    }

    public List<RuNodeBo> getNodeBoList() {
        return nodeBoList;
    }

    public void setNodeBoList(List<RuNodeBo> nodeBoList) {
        this.nodeBoList = nodeBoList;
    }
}
