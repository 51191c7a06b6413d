/* Stand-in for the platform's AbstractBaseDataUpgradeService (the platform is not here): sets the create org of listed base-data rows. */
package kd.bos.bd.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import standin.DataStore;

public abstract class AbstractBaseDataUpgradeService implements IUpgradeService {
    public abstract String getEntityName(String ver, String iteration, String dbKey, String sqlFileName);

    public abstract String getBaseDataTableName(String ver, String iteration, String dbKey, String sqlFileName);

    public abstract Map<Long, Long> getPresetOrgUseRangData();

    public abstract boolean isTreeType();

    /** Sets createorg of each row of entity whose id is a key of dataOrgMap to the mapped org id. */
    public UpgradeResult afterExecuteSqlWithResult(String dbKey, String entity, String tableName,
            Map<Long, Long> dataOrgMap, boolean isTreeType) {
        UpgradeResult result = new UpgradeResult();
        int updated = 0;
        if (entity != null && dataOrgMap != null) {
            synchronized (DataStore.class) {
                for (DynamicObject row : DataStore.rows(entity)) {
                    Long org = dataOrgMap.get(row.getLong("id"));
                    if (org != null) {
                        row.set("createorg", org);
                        updated++;
                    }
                }
            }
        }
        result.setSuccess(entity != null);
        result.setEl(entity + " (" + tableName + "): create org set on " + updated + " of "
                + (dataOrgMap == null ? 0 : dataOrgMap.size()) + " rows");
        if (entity == null) {
            result.setErrorInfo("no entity given");
        }
        return result;
    }
}
