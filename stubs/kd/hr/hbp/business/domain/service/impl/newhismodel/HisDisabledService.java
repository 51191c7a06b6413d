/* Stand-in for the platform's HisDisabledService (the platform is not here): sets enable on the current and effective versions of each bo. */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDisabledService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDisabledService implements IHisDisabledService {
    @Override
    public void disableOrEnableBo(HisEnableParamBo param) {
        HisBaseBo bo = param.getHisBaseBo();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bo.getEntityNumber());
        Date date = param.getEffectDate() == null ? new Date() : param.getEffectDate();
        List<DynamicObject> changed = new ArrayList<>();
        for (Long boid : bo.getBoIdList()) {
            int found = 0;
            QFilter ofBo = new QFilter("boid", "=", boid).and("hisversion", "!=", "COPYTEMP");
            for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{ofBo})) {
                if (row.getBoolean("iscurrentversion") || "1".equals(row.getString("datastatus"))) {
                    row.set("enable", param.isDisabled() ? "0" : "1");
                    row.set("modifytime", date);
                    row.set("modifier", RequestContext.get().getCurrUserId());
                    changed.add(row);
                    found++;
                }
            }
            if (found == 0) {
                throw new KDBizException(bo.getEntityNumber() + " has no current version of bo " + boid);
            }
        }
        helper.save(changed.toArray(new DynamicObject[0]));
    }
}
