/*
 * Implements IEPAActevalobjService as a thin remote proxy. Every method calls
 * HRMServiceHelper.invokeBizService with cloud "opmc", app "epa", service "IEPAActevalobjService"
 * and its own method name. It packs its parameters into an Object array in declaration order and
 * casts the reply to the declared return type. No state is kept between calls and no argument is
 * checked locally, so the handling of empty lists and nulls is left to the remote side.
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

/**
 * 活动对象与考核结果接口实现类
 */
public class EPAActevalobjServiceImpl implements IEPAActevalobjService {
    @Override
    public DynamicObject getActevalobjById(Long actevalobjId) {
        // A reply that is not a DynamicObject fails here with ClassCastException; a null reply is
        // passed through as null.
        return (DynamicObject) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getActevalobjById", new Object[]{actevalobjId});
    }

    @Override
    public DynamicObject getInterViewobjById(Long interviewobjId) {
        return (DynamicObject) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getInterViewobjById", new Object[]{interviewobjId});
    }

    @Override
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        // Generic casts like this one are unchecked: the key and value types are not verified
        // here, so a mismatch only surfaces where the caller reads an entry.
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getPerffilevOrgIdById", new Object[]{actevalobjIdList});
    }

    @Override
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        // Same remote operation that EPARoleTypeServiceImpl calls for the responsible-person role
        // type.
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryActivityRespersonIdByIds", new Object[]{actevalobjIdList});
    }

    @Override
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        // Same remote operation that EPARoleTypeServiceImpl calls for the plan-creator role type.
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryActivityCreateSchemeIdByIds", new Object[]{actevalobjIdList});
    }

    @Override
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        // Same remote operation that EPARoleTypeServiceImpl calls for the activity-creator role
        // type.
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryActivityCreateIdByIds", new Object[]{actevalobjIdList});
    }

    @Override
    public DynamicObject[] getActevalobjArrayById(List<Long> actevalobjIds) {
        // Batch counterpart of getActevalobjById; the array is returned as produced remotely, so
        // nothing here ties its order or length to the input list.
        return (DynamicObject[]) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getActevalobjArrayById", new Object[]{actevalobjIds});
    }

    @Override
    public DynamicObject[] getInterviewobjArrayById(List<Long> interobjIds) {
        // Both this and getIntObjArrayById take interview-object id lists but call different
        // remote method names, so keep each caller on the one it expects.
        return (DynamicObject[]) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getInterviewobjArrayById", new Object[]{interobjIds});
    }

    @Override
    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> evalObjIds) {
        return (Map<Long, Map<Long, Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryIndicatorByObjIds", new Object[]{evalObjIds});
    }

    @Override

    public DynamicObject[] getIntObjArrayById(List<Long> intObjIds) {

        return (DynamicObject[]) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getIntObjArrayById", new Object[]{intObjIds});

    }

    @Override
    public List<FlowRuProcBo> buildFlowRuProcBosByObjIds(List<Long> evalObjIds, String workflowType) {
        // workflowType travels as the second array element, so the remote method must accept the
        // list and the string in that order.
        return (List<FlowRuProcBo>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "buildFlowRuProcBosByObjIds", new Object[]{evalObjIds, workflowType});
    }

    @Override
    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds, List<Long> objAddsubIndicatorIds) {
        // Argument order must match the remote signature: objGenIndicatorIds first,
        // objAddsubIndicatorIds second.
        return (Map<Long, DynamicObject>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryObjIndicatorAreaEntry", new Object[]{objGenIndicatorIds, objAddsubIndicatorIds});
    }

    @Override
    public void completeEvaluate(Long actEvalObjId) {
        // Any value returned by invokeBizService is discarded here, so the caller gets no result
        // to check.
        HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "completeEvaluate", new Object[]{actEvalObjId});
    }

    @Override
    public void finishIndicator(List<Long> objIds) {
        HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "finishIndicator", new Object[]{objIds});
    }

    @Override
    public boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap) {
        // The reply is unboxed to a primitive boolean, so a null reply throws NullPointerException
        // here rather than reading as false.
        return (boolean)HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "updateActEvaObjFlowInstance", new Object[]{fomulateInsMap, evalInsMap});
    }

    @Override
    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        // Same unboxing as updateActEvaObjFlowInstance: a null reply throws instead of returning
        // false.
        return (boolean)HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "updateIntObjFlowInstance", new Object[]{intInsMap});
    }

    @Override
    public Map<Long, String> queryActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        // Evaluation-object and interview-object name lookups go to separately named remote
        // methods, so pick the one matching the kind of id held.
        return (Map<Long, String>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryActEvalObjPerffileNamesByObjIds", new Object[]{evalObjIds});
    }

    @Override
    public Map<Long, String> queryInterViewObjPerffileNamesByObjIds(List<Long> interObjIds) {
        return (Map<Long, String>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryInterViewObjPerffileNamesByObjIds", new Object[]{interObjIds});
    }

    @Override
    public Map<Long,Map<String,String>> queryActEvalObjPerffilePersonInfo(List<Long> evalObjIds) {
        // Inner maps hold string-to-string person details per object id, and their keys are
        // defined by the remote side.
        return (Map<Long,Map<String,String>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryActEvalObjPerffilePersonInfo", new Object[]{evalObjIds});
    }

    @Override
    public Map<Long,Map<String,String>> queryInterViewObjPerffilePersonInfo(List<Long> interObjIds) {
        return (Map<Long,Map<String,String>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "queryInterViewObjPerffilePersonInfo", new Object[]{interObjIds});
    }

    @Override
    public void finishIntview(List<Long> intObjIds) {
        HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "finishIntview", new Object[]{intObjIds});
    }


    @Override
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        // Three parameters are forwarded in order: activityId, authorizedIdList, businessType.
        return (Map<Long, List<Long>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getCooperator",new Object[]{activityId, authorizedIdList, businessType});
    }

    @Override
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList) {
        // Inner values are typed Object, so callers must cast each field they read.
        return (Map<Long, Map<String, Object>>) HRMServiceHelper.invokeBizService("opmc", "epa", "IEPAActevalobjService", "getActevaobjPerfFileInfo",new Object[]{evalObjIdList});
    }
}
