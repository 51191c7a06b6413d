/*
 * Creates and maintains project organization team member rows from HR assignment records.
 * initPotMemberOfOrg gathers the active people under an admin org and passes their depemp ids to
 * initPotMemberByDemEmp. That method picks one assignment per person, binds a user, gives each row
 * a batch code-rule number, and saves and reloads the rows. initReportRel then sets roles, parents
 * and long numbers and saves them again, while an optional task receives progress at 20, 40, 60,
 * 80 and 90. The other methods are thin query, update, disable and delete wrappers over the member
 * entity service, plus saveMembers, which confirms edited rows and removes leftover edit-state
 * rows.
 */
package kd.opmc.pbs.business.domain.pot.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.application.service.pot.ProjectOrgTeamApplicationService;
import kd.opmc.pbs.business.domain.pot.entityservice.PotMemberEntityService;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.task.PotMemberInsTask;

/**
 * 项目组织团队成员领域服务
 *
 */
public class PotMemberDomainService {

    private static final Log LOG = LogFactory.getLog(PotMemberDomainService.class);
    /**
     * All collaborators are obtained once at class load and shared by every call on every
     * instance.
     */
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    private static final PotMemberEntityService MEMBER_ENTITY_SERVICE = PotMemberEntityService.getInstance();
    private static final IDepempService DEP_EMP_SERVICE = IDepempService.getInstance();
    private static final IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();

    private static final ProjectOrgTeamApplicationService POT_SERVICE = ProjectOrgTeamApplicationService.getInstance();

    private static final PotLabelDomainService LABEL_SERVICE = PotLabelDomainService.getInstance();

    public static PotMemberDomainService getInstance() {
        return ServiceFactory.getService(PotMemberDomainService.class);
    }


    /**
     * 获取行政组织下的成员
     *
     * @param adminOrgId 行政组织id
     * @return Map<String, List < Map < String, Object>>> 返回 id,number,name，级联查询下级组织
     */
    public Map<String, List<Map<String, Object>>> getActivePersonByOrg(long adminOrgId) {
        return PERSON_SERVICE.getActivePersonByOrg(adminOrgId);
    }


    /**
     * 初始化项目组织团队信息
     *
     * @param adminOrgId 行政组织
     * @param teamLeader 项目组织团队的团队负责人
     * @param effectDate 生效日期
     */
    public DynamicObject[] initPotMemberOfOrg(long adminOrgId, long teamLeader, Date effectDate, PotMemberInsTask potMemberInsTask) {
        // 1. 获取行政组织所有自然人(包含下级组织)
        Map<String, List<Map<String, Object>>> activePersonByOrg = getActivePersonByOrg(adminOrgId);
        // An empty lookup returns an empty array before anything is saved or any progress is
        // reported.
        if (ObjectUtils.isEmpty(activePersonByOrg)) {
            return new DynamicObject[0];
        }
        // Only the "list" entry is read; a missing list still continues with no ids, so the team
        // leader alone may be initialised.
        List<Map<String, Object>> list = activePersonByOrg.get("list");
        if (ObjectUtils.isEmpty(list)) {
            list = new ArrayList<>();
        }
        // Each person map must carry an "id" whose text parses as a long.
        List<Long> demEmpIds = list.stream().map(depEmpMap -> Long.valueOf(depEmpMap.get("id").toString())).collect(Collectors.toList());
        return initPotMemberByDemEmp(demEmpIds, teamLeader, effectDate, true, potMemberInsTask);
    }

    /**
     * demEmpIds and teamLeader are depemp (assignment) ids. When isInit is true the leader may be
     * appended to the caller's list, so that list must be modifiable.
     */
    public DynamicObject[] initPotMemberByDemEmp(List<Long> demEmpIds, long teamLeader, Date effectDate, boolean isInit, PotMemberInsTask potMemberInsTask) {
        // 1. 保存团队成员
        // 1.1 检查团队负责人是否在人员中
        if (!demEmpIds.contains(teamLeader) && isInit) {
            // The leader is added so that a member row exists for it and initReportRel can find it
            // as the root.
            demEmpIds.add(teamLeader);
        }
        List<DynamicObject> empOrgrelDys = DEP_EMP_SERVICE.listDataEmpOrgrelDys(demEmpIds);
        feedbackProgress(potMemberInsTask, 20);
        // 1.2 按人员化分任职经历, 优先取主任职
        Map<Long, List<DynamicObject>> empOrgrelOfPersonMap = empOrgrelDys.stream().collect(Collectors.groupingBy(empOrgrelDy -> empOrgrelDy.getLong("person.id")));
        // 2. 获取用户id
        List<Long> personIds = new ArrayList<>(empOrgrelOfPersonMap.keySet());
        // The person service expects person ids under the "person" key.
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person", personIds);
        Map<String, Object> userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(idMaps);
        feedbackProgress(potMemberInsTask, 40);
        // "data" maps a person id to a map whose "user" entry is that person's user id; it may be
        // absent.
        Map<Long, Object> data = (Map<Long, Object>) userIdByPersonInfo.get("data");
        // 3. 构建团队成员实体信息
        DynamicObject[] memberDys = new DynamicObject[empOrgrelOfPersonMap.size()];
        // One number is fetched per person, so numbers[index] lines up with the loop below, which
        // fills exactly empOrgrelOfPersonMap.size() rows.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("pbs_potmember", MEMBER_ENTITY_SERVICE.generateEmptyDynamicObject(), null, empOrgrelOfPersonMap.size());
        feedbackProgress(potMemberInsTask, 60);
        int index = 0;
        // For each person the assignment is chosen in this order: the one whose depemp id equals
        // teamLeader, else the first with isprimary "1", else the first record. Example: records A
        // (depemp 5, isprimary 0) and B (depemp 7, isprimary 1) with teamLeader 5 give A.
        for (Map.Entry<Long, List<DynamicObject>> empOrgrelOfPerson : empOrgrelOfPersonMap.entrySet()) {
            // 任职经历
            DynamicObject empOrgrelDy = empOrgrelOfPerson.getValue()
                    .stream()
                    .filter(empOrgrel -> empOrgrel.getLong("depemp.id") == teamLeader)
                    .findFirst()
                    .orElseGet(() -> empOrgrelOfPerson.getValue()
                            .stream()
                            .filter(empOrgrel -> StringUtils.equals(empOrgrel.getString("isprimary"), "1"))
                            .findFirst()
                            .orElseGet(() -> empOrgrelOfPerson.getValue().get(0)));
            // 人员id
            Long personId = empOrgrelOfPerson.getKey();
            // 团队成员行
            DynamicObject memberDy = MEMBER_ENTITY_SERVICE.generateEmptyDynamicObject();
            // The same value 80 is reported on every iteration.
            feedbackProgress(potMemberInsTask, 80);
            // number, name, longnumber and fullname all start as the same generated code, because
            // at this point every row is a single-level node.
            memberDy.set("status", "C");
            memberDy.set("enable", "1");
            memberDy.set("number", numbers[index]);
            memberDy.set("name", numbers[index]);
            memberDy.set("empposrel", empOrgrelDy.getLong("id"));
            memberDy.set("depemp", empOrgrelDy.getLong("depemp.id"));
            memberDy.set("person", personId);
            memberDy.set("effectdate", effectDate);
            memberDy.set("isedit", Boolean.TRUE);
            // 创建者
            memberDy.set("creator", RequestContext.get().getCurrUserId());
            // 创建时间
            memberDy.set("createtime", new Date());
            // 层级
            memberDy.set("level", 1);
            // 修改者
            memberDy.set("modifier", RequestContext.get().getCurrUserId());
            // 修改时间
            memberDy.set("modifytime", new Date());
            // 长编码 初始化时，只有一级，与number相同
            memberDy.set("longnumber", numbers[index]);
            // 全称 初始化时，只有一级，与name相同
            memberDy.set("fullname", numbers[index]);
            // 绑定用户
            long userId = 0L;
            // userId stays 0 when no data came back or the person has no entry.
            if (data != null) {
                Map<String, Long> userInfo = (Map<String, Long>) data.get(personId);
                userId = userInfo == null ? 0L : userInfo.get("user");
            }
            memberDy.set("user", userId);
            memberDys[index++] = memberDy;
        }
        // 保存项目组织团队成员
        DynamicObject[] members = saveMemberByOp(memberDys);
        feedbackProgress(potMemberInsTask, 90);
        // 2. 构建汇报关系并保存
        if (ObjectUtils.isEmpty(members)) {
            return members;
        }

        return initReportRel(teamLeader, members);
    }

    /**
     * Does nothing when no task is given; otherwise it sends the percentage with the same
     * localized "do not leave the page" message.
     */
    private void feedbackProgress(PotMemberInsTask potMemberInsTask, int process) {
        if (ObjectUtils.isEmpty(potMemberInsTask)) {
            return;
        }
        String desc = ResManager.loadKDString("请勿退出页面或执行保存等操作，以免影响初始化过程。", "PotMemberDomainService_1", "opmc-pbs-business");
        potMemberInsTask.feedbackProgress(process, desc, null);
    }

    /**
     * 初始化团队成员汇报关系
     *
     * @param teamLeader 团队负责人id(任职经历)
     * @param members    所有项目组织团队成员
     */
    private DynamicObject[] initReportRel(long teamLeader, DynamicObject[] members) {
        // 1. 构建人员与团队成员的映射
        Map<Long, DynamicObject> memberOfDepEmpMap = Arrays.stream(members).collect(Collectors.toMap(member -> member.getLong("depemp.id"), Function.identity(), (key1, key2) -> key2));
        // 2. 根据任职经历id获取上级信息
        Map<Long, List<Map<String, Object>>> superiorInfo = WORK_ROLE_SERVICE.getDirectSuperiorByDepempId(new ArrayList<>(memberOfDepEmpMap.keySet()));
        // 3. 找到团队负责人 并设置汇报关系
        DynamicObject teamLeaderDy = memberOfDepEmpMap.get(teamLeader);
        // The leader can be missing when isInit was false and teamLeader was not in the ids.
        // teamLeaderDy is then null, and members without a superior in the team get no parent.
        if (!ObjectUtils.isEmpty(teamLeaderDy)) {
            // The leader becomes the root, with the TEAM_LEADER role and no parent.
            teamLeaderDy.set("teamrole", TeamRoleEnum.TEAM_LEADER.getRoleId());
            teamLeaderDy.set("parent", null);
        }
        // 4. 循环构建
        for (Map.Entry<Long, DynamicObject> memberOfDepEmp : memberOfDepEmpMap.entrySet()) {
            Long depEmpId = memberOfDepEmp.getKey();
            // Skipping the leader keeps its role and keeps it parentless.
            if (depEmpId.equals(teamLeader)) {
                continue;
            }
            DynamicObject member = memberOfDepEmp.getValue();
            // 设置组织角色为团队成员（已在前面设为组长的保持组长）
            if (member.getLong("teamrole") != TeamRoleEnum.GROUP_LEADER.getRoleId()) {
                // Iteration order does not matter. Example: if depemp 3 is visited first it gets
                // TEAM_MEMBER, and a later depemp 4 whose superior is 3 promotes 3 to
                // GROUP_LEADER. If 4 is visited first, 3 is promoted and this check keeps
                // GROUP_LEADER when 3 is reached.
                member.set("teamrole", TeamRoleEnum.TEAM_MEMBER.getRoleId());
            }
            List<Map<String, Object>> superior = superiorInfo.get(depEmpId);
            if (!ObjectUtils.isEmpty(superior)) {
                // Only the first direct superior returned is used.
                Long parentDepEmpId = (Long) superior.get(0).get("depemp.id");
                DynamicObject parent = memberOfDepEmpMap.get(parentDepEmpId);
                // 设置上级的角色
                if (!ObjectUtils.isEmpty(parent) && parent.getLong("depemp.id") != teamLeader) {
                    parent.set("teamrole", TeamRoleEnum.GROUP_LEADER.getRoleId());
                }
                // A superior who is not a member of this team is replaced by the team leader as
                // parent.
                member.set("parent", parent == null ? teamLeaderDy : parent);
                continue;
            }
            // 没有上级信息的 作为团队负责人的下级
            member.set("parent", teamLeaderDy);
        }
        // 5. 设置长编码, 这里如果在上面循环，上级的长编码可能还没处理
        for (Map.Entry<Long, DynamicObject> memberOfDepEmp : memberOfDepEmpMap.entrySet()) {
            DynamicObject member = memberOfDepEmp.getValue();
            // Members without a parent (the leader, or all roots when no leader was found) keep
            // the longnumber equal to their own number set at creation.
            DynamicObject parent = member.getDynamicObject("parent");
            if (ObjectUtils.isEmpty(parent)) {
                continue;
            }
            String parentNum = parent.getString("number");
            Long parentId = member.getLong("parent.id");
            // 获得长编码
            String targetNum = getNumStr(parentNum, parentId, members);
            String cNumber = member.getString("number");
            member.set("longnumber", targetNum + "." + cNumber);
        }
        Collection<DynamicObject> values = memberOfDepEmpMap.values();
        DynamicObject[] memberDyArr = values.toArray(new DynamicObject[0]);
        // This second save stores roles, parents and long numbers on the same objects that were
        // saved by saveMembers's sibling saveMemberByOp.
        return MEMBER_ENTITY_SERVICE.save(memberDyArr);
    }

    /**
     * Walks up the parent chain through memberDys and prefixes each ancestor's number until a
     * member with parent id 0 is reached. If parentId matches no member, target is returned
     * unchanged.
     */
    private String getNumStr(String target, Long parentId, DynamicObject[] memberDys) {
        for (DynamicObject member : memberDys) {
            long cMemberId = member.getLong("id");
            if (parentId == cMemberId) {
                long pId = member.getLong("parent.id");
                if (pId == 0L) {
                    return target;
                }
                String pNum = member.getDynamicObject("parent").getString("number");
                // The in-memory parent objects set by initReportRel are read here, so the chain
                // reflects this run and not the stored data.
                target = getNumStr(pNum + "." + target, pId, memberDys);
            }
        }
        return target;
    }

    private DynamicObject[] saveMemberByOp(DynamicObject[] memberDys) {
        DynamicObject[] saveDys = MEMBER_ENTITY_SERVICE.save(memberDys);
        // The saved rows' ids are collected so the full rows can be loaded back.
        List<Long> memberIds = Arrays.stream(saveDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return MEMBER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", memberIds)});
    }

    /**
     * 根据项目组织团队id查询成员
     *
     * @param potId 项目组织团队id
     * @return DynamicObject[] 项目组织团队下的成员
     */
    public DynamicObject[] queryMembers(long potId) {
        // Only enabled members of the given team are returned.
        QFilter potFilter = new QFilter("pot", "=", potId);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return MEMBER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{potFilter, enableFilter});
    }

    /**
     * 根据父id查询行
     *
     * @param parentIds 父id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryMemberByPid(List<Long> parentIds) {
        // Returns enabled rows whose parent is any of the given ids.
        QFilter potFilter = new QFilter("parent", "in", parentIds);
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return MEMBER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{potFilter, enableFilter});
    }


    /**
     * 删除成员行
     *
     * @param deleteMemberIds 要删除的行id
     */
    public void deleteMemberById(List<Long> deleteMemberIds) {
        // This is a physical delete by id, unlike disableMemberById, which only clears the enable
        // flag.
        MEMBER_ENTITY_SERVICE.delete(deleteMemberIds.toArray(new Long[0]));
    }

    /**
     * 保存项目组织团队成员
     *
     * @param memberDatas 要保存的数据
     * @param potId       要保存的项目组织团队的id
     */
    public void saveMembers(DynamicObjectCollection memberDatas, Long potId, List<Long> potMemberIds) {

        // 这里是获取 影响成员表的关联字段的数据
        Map<Long, DynamicObject> memberDataMap = memberDatas.stream().collect(Collectors.toMap(memberData -> memberData.getDynamicObject("cmember").getLong("id"), Function.identity()));
        // 1. 查询成员数据
        Set<Long> memberIds = memberDataMap.keySet();

        // Keys come from each row's "cmember" id; two rows with the same cmember id make
        // Collectors.toMap throw IllegalStateException. Only the fields overwritten below are
        // loaded.
        DynamicObject[] members = MEMBER_ENTITY_SERVICE.query("pot, isedit, teamrole, parent, effectdate, grouplabel, longnumber", new QFilter[]{new QFilter("id", "in", memberIds),});
        for (DynamicObject member : members) {
            // 这里是站在成员的角度，更新当前成员的字段
            long memberId = member.getLong("id");
            // 这里要更新 上级，角色，分组标签，生效日期，长编码
            DynamicObject memberData = memberDataMap.get(memberId);
            member.set("pot", potId);
            // Clearing isedit confirms the row, so the delete step below cannot remove it.
            member.set("isedit", Boolean.FALSE);
            member.set("teamrole", memberData.get("teamrole"));
            member.set("parent", memberData.get("parent"));
            member.set("effectdate", memberData.get("effectdate"));
            member.set("grouplabel", memberData.get("grouplabel"));
            member.set("longnumber", memberData.get("longnumber"));
        }
        // The save is skipped when no stored rows matched.
        if (!ObjectUtils.isEmpty(members)) {
            // 2. 更新
            MEMBER_ENTITY_SERVICE.save(members);
        }
        // 3. 删除 不在当前成员列表中且处于编辑状态的数据
        // 这里要解决掉，新添加的未保存 + potMemberIds等于空list的情况
        QFilter delFilter = new QFilter("pot", "=", potId).and("id", "not in", potMemberIds).and("isedit", "=", true);
        // Rows of this team that are still in edit state and not listed in potMemberIds are
        // removed, such as rows created by initPotMemberByDemEmp (isedit true) and never
        // confirmed.
        MEMBER_ENTITY_SERVICE.deleteByFilter(new QFilter[]{delFilter});
    }

    /**
     * 根据id列表查询对象数组
     *
     * @param idList id列表
     * @return 团队成员对象数组
     */
    public DynamicObject[] loadDynamicObjectArray(List<Long> idList) {
        QFilter qFilter = new QFilter("id", "in", idList);
        return MEMBER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据父id 查询项目团队组织信息
     *
     * @param parentId 父id
     * @return 项目团队组织信息
     */
    public DynamicObjectCollection queryPotByParentId(Long parentId) {
        return POT_SERVICE.queryPotByParentId(parentId);
    }

    /**
     * 根据 主键查询一个团队成员
     *
     * @param pkId 主键id
     * @return 团队成员dy
     */
    public DynamicObject queryOne(Long pkId) {
        // Loads only the enable field of the row.
        return MEMBER_ENTITY_SERVICE.queryOne("enable", pkId);
    }

    /**
     * 禁用单个或多个成员
     *
     * @param disableMemberIds MemberIds
     */
    public void disableMemberById(List<Long> disableMemberIds) {

        // An empty or null id list does nothing.
        if (ObjectUtils.isEmpty(disableMemberIds)) {
            return;
        }

        QFilter qFilter = new QFilter("id", "in", disableMemberIds);
        DynamicObject[] members = MEMBER_ENTITY_SERVICE.query("enable", new QFilter[]{qFilter});
        for (DynamicObject member : members) {
            // Disabling is a soft change: "0" hides the row from queries that filter on enable
            // "1".
            member.set("enable", "0");
        }
        MEMBER_ENTITY_SERVICE.save(members);
    }

    /**
     * 查询标签分组
     *
     * @param potId 项目组织团队id
     * @return 团队成员分组标签
     */
    public DynamicObject[] queryLabelByPotId(long potId) {
        return LABEL_SERVICE.queryLabels(potId);
    }


    /**
     * 根据主键查询团队成员
     *
     * @param pkId             主键id
     * @param selectProperties selectFields
     * @return 指定字段的 dy
     */
    public DynamicObject queryOne(String selectProperties, Long pkId) {
        return MEMBER_ENTITY_SERVICE.queryOne(selectProperties, pkId);
    }


    /**
     * 更新一行
     *
     * @param member 要更新的数据
     */
    public void updateOne(DynamicObject member) {
        MEMBER_ENTITY_SERVICE.updateOne(member);
    }

    /**
     * 更新数据
     *
     * @param members 数据
     */
    public void updateDatas(DynamicObject[] members) {
        MEMBER_ENTITY_SERVICE.updateDatas(members);
    }


    /**
     * 根据id集合 更新它们的父id
     *
     * @param subIds 待更新的id列表
     */
    public void updateParentByIds(List<Long> subIds) {
        QFilter qFilter = new QFilter("id", "in", subIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Disabled rows are ignored.
        DynamicObject[] memberList = MEMBER_ENTITY_SERVICE.query("id, parent, pot", new QFilter[]{qFilter, enableFilter});
        if (ObjectUtils.isEmpty(memberList)) {
            return;
        }
        // The team of the first row is used for all rows, so every id is expected to belong to the
        // same team.
        long potId = memberList[0].getLong("pot.id");
        DynamicObject teamLeader = queryTeamLeader(potId);
        // With no enabled leader, the parent is set to 0.
        long teamLeaderId = ObjectUtils.isEmpty(teamLeader) ? 0L : teamLeader.getLong("id");
        for (DynamicObject member : memberList) {
            member.set("parent", teamLeaderId);
        }
        MEMBER_ENTITY_SERVICE.update(memberList);
    }

    public DynamicObject queryTeamLeader(long potId) {
        QFilter potFilter = new QFilter("pot", "=", potId);
        // An enabled member with the TEAM_LEADER role identifies the leader; only id and person
        // are loaded.
        QFilter teamLeaderFilter = new QFilter("teamrole", "=", TeamRoleEnum.TEAM_LEADER.getRoleId());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return MEMBER_ENTITY_SERVICE.queryOne("id,person", new QFilter[]{potFilter, teamLeaderFilter, enableFilter});
    }

    /**
     * 根据人员获取行信息
     * @param dutyPersonId  人员id
     * @return 行信息
     */
    public DynamicObject getPotMember(Long dutyPersonId){
        return  MEMBER_ENTITY_SERVICE.getPotMember(dutyPersonId);
    }

    public DynamicObject getPotMemberByUser(Long userId) {
        return MEMBER_ENTITY_SERVICE.getPotMemberByUser(userId);
    }

    /**
     * 获取用户所有团队成员信息
     */
    public DynamicObject[] getPotMemberByCurrentUser() {
        return MEMBER_ENTITY_SERVICE.getPotMemberByCurrentUser();
    }

    /**
     * 判断当前用户是否属于项目组织团队的成员
     *
     * @return 是返回true，否则返回false
     */
    public boolean isPotMemberOfCurrentUser(){
        return MEMBER_ENTITY_SERVICE.isPotMemberOfCurrentUser();
    }

    /**
     * 查询团队成员和团队负责人信息
     * @param memberDys 团队成员行信息
     * @return 团队成员行信息
     */
    public DynamicObject[] getTeamMembers(DynamicObject[] memberDys) {
        // Duplicate team ids collapse into a set, so each team is queried once.
        Set<Long> potIds = Arrays.stream(memberDys).map(memberDy -> memberDy.getLong("pot.id")).collect(Collectors.toSet());
        return MEMBER_ENTITY_SERVICE.getTeamMembers(potIds);
    }
}
