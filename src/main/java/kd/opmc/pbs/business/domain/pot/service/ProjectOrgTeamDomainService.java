/*
 * Provides team-level operations for project organization teams: finding an org's main charge
 * person, counting confirmed members, looking up teams by parent, id or number, and a batch
 * refresh of lifecycle status. Most methods build QFilters and delegate to the team or member
 * entity service. TeamStatusChange loads every team, recomputes its status from the enable flag
 * and effect date, and writes all teams back in one update.
 */
package kd.opmc.pbs.business.domain.pot.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.pot.entityservice.PotMemberEntityService;
import kd.opmc.pbs.business.domain.pot.entityservice.ProjectOrgTeamEntityService;
import kd.opmc.pbs.business.domain.pot.enums.POTStatusEnum;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

public class ProjectOrgTeamDomainService {

    private static final Log LOG = LogFactory.getLog(ProjectOrgTeamDomainService.class);
    private static final ProjectOrgTeamEntityService POT_ENTITY = ProjectOrgTeamEntityService.getInstance();
    private static final PotMemberEntityService POT_MEMBER_ENTITY = PotMemberEntityService.getInstance();
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    private static final IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();

    public static ProjectOrgTeamDomainService getInstance(){
        return ServiceFactory.getService(ProjectOrgTeamDomainService.class);
    }

    /**
     * 根据行政组织获得团队负责人
     * @param adminOrgId 传入组织id
     * @return 返回主要组织负责人
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
        // The single org id is wrapped in a list for the batch HR call, and the raw result is
        // logged at info level.
        List<Map<String, Object>> mainChargeInfoByOrg = WORK_ROLE_SERVICE.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        LOG.info("getMainChargeInfoByOrg：{}", mainChargeInfoByOrg);
        return mainChargeInfoByOrg;
    }

    /**
     * 根据项目组织团队的id计算成员数量，不包括是否编辑团队的数据
     * @param potId 项目组织团队id
     * @return  数量
     */
    public int countMember(Long potId) {
        QFilter potFilter = new QFilter("pot", "=", potId);
        // Rows still in edit state are excluded: PotMemberDomainService creates rows with isedit
        // true and only saveMembers sets it to false. Disabled rows are excluded as well.
        QFilter isEditFilter = new QFilter("isedit", "=", false);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return POT_MEMBER_ENTITY.count("pbs_potmember", new QFilter[]{potFilter, isEditFilter, enableFilter});
    }

    /**
     * 根据人员id 获取人员信息
     * @param personId 人员id
     * @return DynamicObject 人员
     */
    public DynamicObject getPerson(long personId) {
        // The person is read directly from the HR person entity "hrpi_person" by primary key.
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        return personHelper.queryOne(personId);
    }

    /**
     * 保存数据
     * @param dataEntities 待保存的数据
     */
    public void save(DynamicObject[] dataEntities) {
        POT_ENTITY.save(dataEntities);
    }

    /**
     * 根据父id查询下级项目组织团队
     * @param parentId 父id
     * @return 下级项目组织团队的 id,name,enable
     */
    public DynamicObjectCollection queryPotByParentId(Long parentId) {
        QFilter nodeIdQf = new QFilter("parent", "=",parentId);
        return POT_ENTITY.queryOriginalCollection("id,name,enable", new QFilter[]{nodeIdQf});
    }

    /**
     * 判断当前项目组织团队是否可更新：启用状态为可更新
     * @param primaryKeyValue 项目组织团队id
     * @return true/false
     */
    public boolean canUpdate(Long primaryKeyValue) {
        DynamicObject dynamicObject = POT_ENTITY.queryOne("enable", primaryKeyValue);
        // A team counts as updatable only when its enable field is exactly "1".
        return HRStringUtils.equals(dynamicObject.getString("enable"), "1");
    }

    /**
     * 更新 项目组织团队的 团队生命周期状态
     */
    public void TeamStatusChange() {
        // An empty filter array selects every team.
        DynamicObject[] objects = POT_ENTITY.query("id, effectdate, enable, teamstatus",new QFilter[]{});

        // peek is used to change each object in place, and every team is written back whether or
        // not its status changed.
        DynamicObject[] updateDatas = Arrays.stream(objects).peek(obj -> {
            String enable = obj.getString("enable");
            Date date = obj.getDate("effectdate");
            POTStatusEnum statusEnum = POTStatusEnum.calculateTeamStatus(enable, date);
            obj.set("teamstatus", statusEnum.getValue());
        }).toArray(DynamicObject[]::new);

        POT_ENTITY.updateDatas(updateDatas);
    }

    /**
     * 根据编码查询自己以及自己的下级
     * @param cPotNum 当前节点组织编码
     * @return 项目组织团队id
     */
    public DynamicObject[] queryAllSubPotByNum(String cPotNum) {
        // cPotNum must be a whole "."-separated part of the long number, so the team and its
        // subordinates match but not a team whose number merely contains cPotNum (P1 in P10).
        // Wildcard characters in cPotNum are not escaped.
        QFilter qFilter = new QFilter("longnumber", "=", cPotNum).or("longnumber", "like", cPotNum + ".%")
                .or("longnumber", "like", "%." + cPotNum).or("longnumber", "like", "%." + cPotNum + ".%");
        // Only the id field is loaded for each matching team.
        return POT_ENTITY.query("id",new QFilter[]{qFilter});
    }

    /**
     * 根据编码查询自己
     * @param number 项目组织团队编码
     * @return 查询的项目团队信息
     */
    public DynamicObject queryByNum(String number) {
        // Returns a single team whose number equals the given code exactly.
        QFilter qFilter = new QFilter("number", "=",number);
        return POT_ENTITY.queryOne(new QFilter[]{qFilter});
    }
}
