/*
 * Base data upgrade that assigns fixed preset records of two entities, pbs_assessmode and
 * pbs_assesspolicy, to the organisation held in ROOT_ORG. afterExecuteSqlWithResult builds one
 * parameter object per entity and table, then gives the list to OrgUpgradeHelper with a function
 * mapping each object onto the inherited five-argument afterExecuteSqlWithResult. The other four
 * overrides return null or false, so the entity, table and organisation data come only from the
 * parameter objects.
 */
package kd.opmc.pbs.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bd.upgrade.AbstractBaseDataUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.opmc.pbs.business.upgrade.OrgBdUpgradeParam;
import kd.opmc.pbs.business.upgrade.OrgUpgradeHelper;

/**
 * 基础资料中组织升级
 * */
public class PBSBaseDataUpgradeTask extends AbstractBaseDataUpgradeService {

    /**
     * Organisation id that every listed record is mapped to.
     */
    private static final Long ROOT_ORG = 100000L;

    @Override
    public String getEntityName(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public String getBaseDataTableName(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public Map<Long, Long> getPresetOrgUseRangData() {
        return null;
    }

    @Override
    public boolean isTreeType() {
        return false;
    }

    /**
     * Only dbKey is read; ver, iteration and sqlFileName are ignored.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 基础数据表
        List<OrgBdUpgradeParam> list = new ArrayList<>(10);
        Map<Long, Long> assessModeMap = new HashMap<>(16);
        assessModeMap.put(1443618200154561536L, ROOT_ORG);
        assessModeMap.put(1443618673993473024L, ROOT_ORG);
        assessModeMap.put(1443619054777555968L, ROOT_ORG);
        assessModeMap.put(1443618485258181632L, ROOT_ORG);
        assessModeMap.put(1443618877777927168L, ROOT_ORG);
        // The trailing false is passed on later as the isTreeType argument for this table.
        list.add(new OrgBdUpgradeParam(dbKey, "pbs_assessmode", "t_pbs_assessmode", assessModeMap, false));

        Map<Long, Long> assessPolicyMap = new HashMap<>(4);
        assessPolicyMap.put(1441864770587216896L, ROOT_ORG);
        list.add(new OrgBdUpgradeParam(dbKey, "pbs_assesspolicy", "t_pbs_assesspolicy", assessPolicyMap, false));

        Function<OrgBdUpgradeParam, UpgradeResult> function = param -> afterExecuteSqlWithResult(param.getDbKey(),
                param.getEntity(), param.getTableName(), param.getDataOrgMap(), param.isTreeType());
        return OrgUpgradeHelper.getUpgradeResult(dbKey, list, function);
    }

}
