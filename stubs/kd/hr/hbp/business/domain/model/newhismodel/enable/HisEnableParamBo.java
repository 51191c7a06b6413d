/* Stand-in for the platform's HisEnableParamBo (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import java.util.Date;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

public class HisEnableParamBo {
    private boolean disabled;
    private Date effectDate;
    private HisBaseBo hisBaseBo;

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
    public Date getEffectDate() { return effectDate; }
    public void setEffectDate(Date effectDate) { this.effectDate = effectDate; }
    public HisBaseBo getHisBaseBo() { return hisBaseBo; }
    public void setHisBaseBo(HisBaseBo hisBaseBo) { this.hisBaseBo = hisBaseBo; }
}
