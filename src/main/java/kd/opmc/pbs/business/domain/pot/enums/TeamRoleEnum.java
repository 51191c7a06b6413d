/*
 * Binds each of the four team roles to a fixed Long role id, which getRoleId returns.
 */
package kd.opmc.pbs.business.domain.pot.enums;

public enum TeamRoleEnum {

    TEAM_LEADER(1508855181947791360L),
    TEAM_ADMIN(1508854994848278528L),
    GROUP_LEADER(1508856074948667392L),
    TEAM_MEMBER(1508856208436586496L);

    private Long roleId;

    TeamRoleEnum(Long roleId) {
        this.roleId = roleId;
    }

    public Long getRoleId() {
        return roleId;
    }
}
