/* Stand-in for the platform's HisVersionParamBo (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {
    private boolean effImmediately;
    private boolean atomicTrans;
    private String entityNumber;
    private String operateType;
    private DynamicObject[] hisDyns;

    public boolean isEffImmediately() { return effImmediately; }
    public void setEffImmediately(boolean effImmediately) { this.effImmediately = effImmediately; }
    public boolean isAtomicTrans() { return atomicTrans; }
    public void setAtomicTrans(boolean atomicTrans) { this.atomicTrans = atomicTrans; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getOperateType() { return operateType; }
    public void setOperateType(String operateType) { this.operateType = operateType; }
    public DynamicObject[] getHisDyns() { return hisDyns; }
    public void setHisDyns(DynamicObject[] hisDyns) { this.hisDyns = hisDyns; }
}
