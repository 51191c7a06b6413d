/* Stand-in for the platform's HisModelController (the platform is not here): deleting a bo deletes all its versions and their backups. */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisModelController {
    public void deleteBo(HisBaseBo bo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bo.getEntityNumber());
        QFilter[] ofBo = new QFilter[]{new QFilter("boid", "in", bo.getBoIdList()).or("id", "in", bo.getBoIdList())};
        List<Long> versionIds = new ArrayList<>();
        for (DynamicObject row : helper.query("id", ofBo)) {
            versionIds.add(row.getLong("id"));
        }
        helper.deleteByFilter(ofBo);
        if (!versionIds.isEmpty()) {
            helper.deleteByFilter(new QFilter[]{new QFilter("sourcevid", "in", versionIds).and("hisversion", "=", "COPYTEMP")});
        }
    }
}
