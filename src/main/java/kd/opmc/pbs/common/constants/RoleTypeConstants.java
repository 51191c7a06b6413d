package kd.opmc.pbs.common.constants;

/**
 * 角色类型常量: ids of the preset pbs_perfresultroletype rows
 * (src/main/resources/preset-data.json).
 */
public interface RoleTypeConstants {
    //本人
    Long EMP_SELF = 1732015436571475968L;
    //直接上级
    Long DIRECT_SUPERIOR = 1732015808132285440L;
    //间接上级
    Long INDIRECT_SUPERIOR = 1732016114245173248L;
    //部门负责人
    Long EMP_DEPHEADER = 1732016461667765248L;
    //指定人
    Long APPOINTOR = 1732016790618640384L;
    //指定岗位
    Long APPOINT_POSITION = 1732017136753579008L;
    //指定管理部门负责人
    Long APPOINT_DEPHEADER = 1732017485669338112L;
    //评估方案创建人
    Long ASSESSMENT_PLAN_CREATOR = 1767301849208176640L;
    //评估活动创建人
    Long ASSESSMENT_ACTIVITY_CREATOR = 1767302197314438144L;
    //评估责任人
    Long ASSESSMENT_RESPONSIBLE_PERSON = 1767302545961764864L;
}
