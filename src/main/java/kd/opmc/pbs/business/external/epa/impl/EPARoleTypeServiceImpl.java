/*
 * Resolves operator user ids for a role type by picking one of three remote queries on epa's
 * IEPAActevalobjService, depending on which role-type constant the id equals. It looks up
 * organisation ids for evaluation objects through the same service. getUserIdByRoleType reads the
 * id from a role-type record, while getUserIdByRoleTypeId takes the id directly. Both share the
 * same branch logic and return an empty map when the id matches none of the constants. Inputs and
 * results are logged.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPARoleTypeService;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * <p>角色定义获得操作人</p>
 */
public class EPARoleTypeServiceImpl implements IEPARoleTypeService {
    private static final Log LOGGER = LogFactory.getLog(EPARoleTypeServiceImpl.class);
    private static final String CLOUD_ID="opmc";
    private static final String APP_ID="epa";
    /**
     * Every remote call in this class targets IEPAActevalobjService, not a role-type service, so
     * the method names below must exist on that service.
     */
    private static final String SERVICE_NAME="IEPAActevalobjService";
    private static final String QUERY_ACTIVITY_RESPERSONIDBYIDS="queryActivityRespersonIdByIds";
    private static final String QUERY_ACTIVITY_CREATE_SCHEMEIDBYIDS="queryActivityCreateSchemeIdByIds";
    private static final String QUERY_ACTIVITY_CREATEIDBYIDS="queryActivityCreateIdByIds";
    private static final String GET_PERFFILEV_ORGIDBYID="getPerffilevOrgIdById";


    @Override
    public Map<Long, List<Long>> getUserIdByRoleType(DynamicObject roleType, RoleTypeCustomPo po) {
        // roleType is dereferenced here before any branching, so a null record throws
        // NullPointerException.
        LOGGER.info("DynamicObject of roleType is {}",roleType.getLong("id"));
        LOGGER.info("RoleTypeCustomPo is {}",po);
        Long id = roleType.getLong("id");
        Map<Long, List<Long>> map =new HashMap<>(16);
        // Branches are exclusive and only the first matching constant's query runs; po is read
        // only inside a branch, so po may be null when the id matches none.
        if (RoleTypeConstants.ASSESSMENT_PLAN_CREATOR.equals(id)) {
            // The remote reply replaces the empty default, so a null reply is returned as null
            // rather than as an empty map.
            map=(Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, QUERY_ACTIVITY_CREATE_SCHEMEIDBYIDS,new Object[]{po.getActevalobjIdList()});
        }else if(RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON.equals(id)){
            map=(Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, QUERY_ACTIVITY_RESPERSONIDBYIDS,new Object[]{po.getActevalobjIdList()});
        }else if(RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR.equals(id)){
            map=(Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, QUERY_ACTIVITY_CREATEIDBYIDS,new Object[]{po.getActevalobjIdList()});
        }
        LOGGER.info("map is {}",map);
        return map;
    }

    @Override
    public Map<Long, List<Long>> getOrgIdsByActevalobjIds(List<Long> actevalobjIdList) {
        LOGGER.info("actevalobjIdList is {}",actevalobjIdList);
        // Same remote query as EPAActevalobjServiceImpl.getPerffilevOrgIdById, reached here
        // through the role-type interface.
        Map<Long,List<Long>> map=(Map<Long,List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, GET_PERFFILEV_ORGIDBYID,new Object[]{actevalobjIdList});
        LOGGER.info("map is {}",map);
        return map;
    }

    @Override
    public Map<Long, List<Long>> getUserIdByRoleTypeId(Long roleType, RoleTypeCustomPo po) {
        LOGGER.info("roleType is："+roleType);
        Map<Long, List<Long>> map = new HashMap<>(16);
        // Unlike getUserIdByRoleType, the id arrives as a parameter, and equals on the constant
        // returns false for null, so a null roleType simply yields the empty map.
        if (RoleTypeConstants.ASSESSMENT_PLAN_CREATOR.equals(roleType)) {
            // Logging calls toString on the id list before the remote call, so a null list throws
            // here rather than being sent.
            LOGGER.info("ASSESSMENT_PLAN_CREATOR,param is :"+po.getActevalobjIdList().toString());
            map=(Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, QUERY_ACTIVITY_CREATE_SCHEMEIDBYIDS,new Object[]{po.getActevalobjIdList()});
        }else if(RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON.equals(roleType)){
            LOGGER.info("ASSESSMENT_RESPONSIBLE_PERSON,param is :"+po.getActevalobjIdList().toString());
            map=(Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, QUERY_ACTIVITY_RESPERSONIDBYIDS,new Object[]{po.getActevalobjIdList()});
        }else if(RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR.equals(roleType)){
            LOGGER.info("ASSESSMENT_ACTIVITY_CREATOR,param is :"+po.getActevalobjIdList().toString());
            map=(Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, QUERY_ACTIVITY_CREATEIDBYIDS,new Object[]{po.getActevalobjIdList()});
        }
        LOGGER.info("map is {}",map);
        return map;
    }

}
