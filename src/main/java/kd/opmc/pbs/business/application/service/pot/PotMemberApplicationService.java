/*
 * Fronts the project team member domain service for the application layer. It builds member lists
 * from an organisation or from demand confirmation records, and it queries, saves, disables and
 * updates members. Each method hands its arguments to one static domain service instance obtained
 * when the class loads, so all instances share it and keep no state.
 */
package kd.opmc.pbs.business.application.service.pot;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.pot.service.PotMemberDomainService;
import kd.opmc.pbs.business.task.PotMemberInsTask;

public class PotMemberApplicationService {

    private static final PotMemberDomainService MEMBER_DOMAIN_SERVICE = PotMemberDomainService.getInstance();

    public static PotMemberApplicationService getInstance() {
        return ServiceFactory.getService(PotMemberApplicationService.class);
    }

    /**
     * @Description 根据组织ID，检索该组织下的员工加入项目组成员列表
     */
    public DynamicObject[] initPotMemberOfOrg(long adminOrgId, long teamLeader, Date effectDate, PotMemberInsTask potMemberInsTask) {
        // The caller's PotMemberInsTask is passed through to the domain service, unlike
        // initPotMemberByDemEmp below, which never supplies one.
        return MEMBER_DOMAIN_SERVICE.initPotMemberOfOrg(adminOrgId, teamLeader, effectDate, potMemberInsTask);
    }

    /**
     * @Description 根据需求确认单ID，检索该需求确认单的员工加入项目组成员列表
     */
    public DynamicObject[] initPotMemberByDemEmp(List<Long> demEmpIds, long teamLeader, Date effectDate, boolean isInit) {
        // This always passes null as the final argument, so the domain call for this entry point
        // runs without a task object.
        return MEMBER_DOMAIN_SERVICE.initPotMemberByDemEmp(demEmpIds, teamLeader, effectDate, isInit, null);
    }

    /**
     * 根据项目组织id获取项目成员list
     */
    public DynamicObject[] queryMembers(long potId) {
        return MEMBER_DOMAIN_SERVICE.queryMembers(potId);
    }

    public DynamicObject[] queryMemberByPid(List<Long> parentIds) {
        return MEMBER_DOMAIN_SERVICE.queryMemberByPid(parentIds);
    }

    /**
     * 删除项目组成员
     */
    public void deleteMemberById(List<Long> deleteMemberIds) {
        MEMBER_DOMAIN_SERVICE.deleteMemberById(deleteMemberIds);
    }

    /**
     * @Description 项目组成员保存
     */

    public void saveMembers(DynamicObjectCollection memberDatas, Long potId, List<Long> potMemberIds) {
        MEMBER_DOMAIN_SERVICE.saveMembers(memberDatas, potId, potMemberIds);
    }

    /**
     * 根据项目组成员id查找项目组成员
     */
    public DynamicObject[] loadDynamicObjectArray(List<Long> memberIds) {
        return MEMBER_DOMAIN_SERVICE.loadDynamicObjectArray(memberIds);
    }

    /**
     * 根据父级组织id查询项目信息
     */
    public DynamicObjectCollection queryPotByParentId(Long parentId) {
        // The name matches ProjectOrgTeamApplicationService.queryPotByParentId, but this call is
        // routed through the member domain service rather than the team one.
        return MEMBER_DOMAIN_SERVICE.queryPotByParentId(parentId);
    }

    /**
     * 根据项目组成员id查找项目组成员
     *
     * @param pkId 项目组成员ID
     */
    public DynamicObject queryOne(Long pkId) {
        return MEMBER_DOMAIN_SERVICE.queryOne(pkId);
    }

    /**
     * 根据项目组成员id禁用项目组成员
     */
    public void disableMemberById(List<Long> disableMemberIds) {

        MEMBER_DOMAIN_SERVICE.disableMemberById(disableMemberIds);
    }

    public DynamicObject[] queryLabelByPotId(long potId) {
        return MEMBER_DOMAIN_SERVICE.queryLabelByPotId(potId);
    }

    /**
     * This overload of queryOne forwards a selectProperties string together with the id to the
     * domain service's matching overload.
     */
    public DynamicObject queryOne(String selectProperties, Long pkId) {
        return MEMBER_DOMAIN_SERVICE.queryOne(selectProperties, pkId);
    }

    public void updateOne(DynamicObject member) {
        MEMBER_DOMAIN_SERVICE.updateOne(member);
    }

    /**
     * The single-object and array forms of update both forward directly; no batching or merging
     * happens in this layer.
     */
    public void updateDatas(DynamicObject[] members) {
        MEMBER_DOMAIN_SERVICE.updateDatas(members);
    }

    public void updateParentByIds(List<Long> subIds) {
        MEMBER_DOMAIN_SERVICE.updateParentByIds(subIds);
    }
}
