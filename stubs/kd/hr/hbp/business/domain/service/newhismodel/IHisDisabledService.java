/* Stand-in for the platform's IHisDisabledService (the platform is not here); written from how this module calls it. */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

public interface IHisDisabledService {
    void disableOrEnableBo(HisEnableParamBo param);
}
