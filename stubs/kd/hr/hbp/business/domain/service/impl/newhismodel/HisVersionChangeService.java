/* Stand-in for the platform's HisVersionChangeService (the platform is not here): versions are rows of the entity sharing a boid. */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import standin.DataStore;

public class HisVersionChangeService {
    private static final HisVersionChangeService INSTANCE = new HisVersionChangeService();
    private static final String COPYTEMP = "COPYTEMP";

    public static HisVersionChangeService getInstance() {
        return INSTANCE;
    }

    /** SAVE_VERSION: each object becomes a new version of its boid; with atomicTrans one bad object saves none. */
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        String entity = param.getEntityNumber();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject[] dyns = param.getHisDyns() == null ? new DynamicObject[0] : param.getHisDyns();
        List<String> errors = new ArrayList<>();
        boolean supported = EnumHisOperateType.SAVE_VERSION.getType().equals(param.getOperateType());
        if (!supported) {
            errors.add("unsupported operate type " + param.getOperateType());
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < dyns.length; i++) {
            String error = check(entity, dyns[i], helper);
            if (error == null) {
                valid.add(dyns[i]);
            } else {
                errors.add("hisDyns[" + i + "]: " + error);
            }
        }
        VersionChangeRespData data = new VersionChangeRespData();
        if (supported && (errors.isEmpty() || !param.isAtomicTrans())) {
            for (DynamicObject dyn : valid) {
                saveVersion(helper, dyn, param.isEffImmediately(), data);
            }
        }
        return new HisResponse<>(errors.isEmpty(), String.join("; ", errors), data);
    }

    private static String check(String entity, DynamicObject dyn, HRBaseServiceHelper helper) {
        if (dyn == null) {
            return "no data";
        }
        String type = dyn.getDataEntityType().getName();
        if (type != null && !type.equals(entity)) {
            return "a row of " + type + ", not of " + entity;
        }
        if (COPYTEMP.equals(dyn.getString("hisversion"))) {
            return "a backup copy cannot be saved as a version";
        }
        long id = DataStore.toLong(dyn.getPkValue());
        DynamicObject src = id == 0L ? null : helper.loadSingle(id);
        long boid = dyn.getLong("boid");
        if (src != null && boid != 0L && src.getLong("boid") != 0L && src.getLong("boid") != boid) {
            return "row " + id + " belongs to bo " + src.getLong("boid") + ", not " + boid;
        }
        return null;
    }

    private static void saveVersion(HRBaseServiceHelper helper, DynamicObject dyn, boolean effImmediately,
            VersionChangeRespData data) {
        long id = DataStore.toLong(dyn.getPkValue());
        DynamicObject src = id == 0L ? null : helper.loadSingle(id);
        long boid = dyn.getLong("boid");
        if (boid == 0L) {
            boid = src != null && src.getLong("boid") != 0L ? src.getLong("boid") : id != 0L ? id : DataStore.nextId();
            if (id == 0L) {
                dyn.set("id", boid);
            }
        }
        if (src != null && !"-3".equals(src.getString("datastatus"))) {
            // a saved version stays as history: the new version is a copy of it with the given changes
            for (String k : src.propertyNames()) {
                if (!dyn.propertyNames().contains(k)) {
                    dyn.set(k, src.get(k));
                }
            }
            clearIds(dyn);
            dyn.set("sourcevid", id);
        }
        long ownId = DataStore.toLong(dyn.getPkValue());
        Date now = new Date();
        Date bsed = dyn.getDate("bsed");
        if (bsed == null || effImmediately && bsed.after(now)) {
            bsed = now;
            dyn.set("bsed", now);
        }
        boolean effective = !bsed.after(now);
        List<DynamicObject> changed = new ArrayList<>();
        int version = 0;
        QFilter ofBo = new QFilter("boid", "=", boid).and("hisversion", "!=", COPYTEMP);
        for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{ofBo})) {
            if (DataStore.toLong(row.getPkValue()) == ownId) {
                continue;
            }
            String no = row.getString("hisversion") == null ? "" : row.getString("hisversion").replaceAll("\\D", "");
            version = Math.max(version, no.isEmpty() || no.length() > 9 ? 0 : Integer.parseInt(no));
            if (effective && (row.getBoolean("iscurrentversion") || "1".equals(row.getString("datastatus")))) {
                row.set("iscurrentversion", Boolean.FALSE);
                if ("1".equals(row.getString("datastatus"))) {
                    row.set("datastatus", "2");
                }
                changed.add(row);
            }
        }
        dyn.set("boid", boid);
        dyn.set("hisversion", String.format("V%04d", version + 1));
        dyn.set("iscurrentversion", effective);
        dyn.set("datastatus", effective ? "1" : "0");
        dyn.set("status", "C");
        if (dyn.get("enable") == null) {
            dyn.set("enable", "1");
        }
        changed.add(dyn);
        helper.save(changed.toArray(new DynamicObject[0]));
        data.getBoIds().add(boid);
        data.getVersionIds().add(DataStore.toLong(dyn.getPkValue()));
    }

    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (String k : row.propertyNames()) {
            if (row.get(k) instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) row.get(k)) {
                    clearIds(entry);
                }
            }
        }
    }
}
