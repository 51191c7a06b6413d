/*
 * Holds the input for one table in an organization data upgrade: the database key, entity, table
 * name, a map from data id to creating organization, and a tree flag. OrgUpgradeHelper reads the
 * table name and the map's ids to decide whether the upgrade function should run.
 */
package kd.opmc.pbs.business.upgrade;

import java.util.HashMap;
import java.util.Map;

public class OrgBdUpgradeParam {
    String dbKey;
    // 对应实体标识
    private String entity;
    // 表名称
    private String tableName;
    // 数据id映射创建組织
    private Map<Long,Long> dataOrgMap = new HashMap<>(4);
    // 是否树形
    private boolean isTreeType;

    public OrgBdUpgradeParam(String dbKey,String entity, String tableName,Map<Long,Long> dataOrgMap, boolean isTreeType) {
        this.dbKey = dbKey;
        this.entity = entity;
        this.tableName = tableName;
        this.dataOrgMap = dataOrgMap;
        this.isTreeType = isTreeType;
    }

    public String getEntity() {
        return entity;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<Long, Long> getDataOrgMap() {
        return dataOrgMap;
    }

    public boolean isTreeType() {
        return isTreeType;
    }

    public String getDbKey() {
        return dbKey;
    }
}
