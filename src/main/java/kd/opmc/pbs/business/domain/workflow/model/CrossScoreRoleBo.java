/*
 * Describes one scoring role in a cross-organisation review: its role definition id, turnover
 * order, weight, serial number and the ids of its handlers. It is a plain serializable holder with
 * no checks on any value.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

/**
 * 跨组织考核打分角色信息
 *
 */
public class CrossScoreRoleBo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 角色定义
     */
    private Long roleDef;

    /**
     * 周转序
     */
    private int turnoverSort;
    /**
     * 角色权重
     */
    private double roleWeight;
    /**
     * 流水号
     */
    private String setNo;

    /**
     * 角色对应的处理人列表
     */
    private List<Long> roleHandlerList;

    /**
     * Boxed Long, so it reads null until set, unlike the primitive fields that follow.
     */
    public Long getRoleDef() {
        return roleDef;
    }

    public void setRoleDef(Long roleDef) {
        this.roleDef = roleDef;
    }

    /**
     * A primitive int, so it reads 0 rather than null when never set. A sort value of 0 cannot be
     * told apart from a missing one.
     */
    public int getTurnoverSort() {
        return turnoverSort;
    }

    public void setTurnoverSort(int turnoverSort) {
        this.turnoverSort = turnoverSort;
    }

    /**
     * A primitive double that defaults to 0.0, with no range check. Any value, negative or above
     * 1, is stored as given.
     */
    public double getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(double roleWeight) {
        this.roleWeight = roleWeight;
    }

    public String getSetNo() {
        return setNo;
    }

    /**
     * The parameter is named setNod but is stored in setNo.
     */
    public void setSetNo(String setNod) {
        this.setNo = setNod;
    }

    /**
     * Returns the handler id list as held. Null until set, and neither copied nor deduplicated.
     */
    public List<Long> getRoleHandlerList() {
        return roleHandlerList;
    }

    public void setRoleHandlerList(List<Long> roleHandlerList) {
        this.roleHandlerList = roleHandlerList;
    }
}
