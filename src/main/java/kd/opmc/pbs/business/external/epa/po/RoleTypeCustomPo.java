/*
 * Parameter for fetching people by role type; it carries only the actual evaluation object ids,
 * stored as the given list.
 */
package kd.opmc.pbs.business.external.epa.po;

import java.util.List;

/**
 * 角色类型取人参数
 */
public class RoleTypeCustomPo {

    /**
     * 实际评估对象id集合
     */
    private List<Long> actevalobjIdList;

    public List<Long> getActevalobjIdList() {
        return actevalobjIdList;
    }

    public void setActevalobjIdList(List<Long> actevalobjIdList) {
        this.actevalobjIdList = actevalobjIdList;
    }
}
