/*
 * Holds one evaluated object id, its runtime process id and a flow operation flag.
 * ReWriteEvalObjRequest builds these through its three-argument add method and keeps them in a
 * list.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

public class ReWriteEvalObjInfo{
    private Long evalObjId;

    private Long ruProcId;

    private Boolean flowOperationFlag;

    public ReWriteEvalObjInfo(Long evalObjId, Long ruProcId, Boolean flowOperationFlag) {
		this.evalObjId = evalObjId;
		this.ruProcId = ruProcId;
		this.flowOperationFlag = flowOperationFlag;
	}

	public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    /**
     * The flag is a boxed Boolean and may be null, so unboxing it directly in a condition would
     * throw.
     */
    public Boolean isFlowOperationFlag() {
        return flowOperationFlag;
    }

    public void setFlowOperationFlag(Boolean flowOperationFlag) {
        this.flowOperationFlag = flowOperationFlag;
    }
}
