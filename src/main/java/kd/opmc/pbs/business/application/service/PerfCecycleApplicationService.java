/*
 * Application-level facade over a cycle domain service held in a static field, with most methods
 * passing their arguments straight through. Two methods add their own steps. makeCecycleIns first
 * deletes the runtime instances for a cycle plan's id, then regenerates them and passes along the
 * names of the plan's current instances. makeCycleWaitRunIns passes only the names of instances
 * whose insstatus is not "1". Callers obtain the facade from ServiceFactory through getInstance.
 */
package kd.opmc.pbs.business.application.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.perfcecycle.service.PerfCecycleSerivce;

public class PerfCecycleApplicationService {
    /**
     * The domain service is resolved once, when this class is initialized, and is shared by all
     * calls.
     */
    private static final PerfCecycleSerivce perfCecycleSerivce = PerfCecycleSerivce.getInstance();

    /**
     * Returns the instance held by ServiceFactory instead of constructing a new one.
     */
    public static PerfCecycleApplicationService getInstance() {
        return ServiceFactory.getService(PerfCecycleApplicationService.class);
    }

    /**
     * 生成周期计划实例
     * @param dynamicObject
     */
    public void makeCecycleIns(DynamicObject dynamicObject){
        //删除记录
        perfCecycleSerivce.deleteRunTimeCycleIns(Long.valueOf(dynamicObject.getLong("id")));
        //生成新记录
        DynamicObject[] cycleInsList = perfCecycleSerivce.getCycleIns(dynamicObject.getLong("id"));
        // Instance names are collected in array order; for example, instances named A and B give
        // [A, B], and a plan with no instances gives an empty list, although a null array would
        // throw here.
        perfCecycleSerivce.makeCecycleIns(dynamicObject,1, Arrays.stream(cycleInsList).map(item->item.getString("name")).collect(Collectors.toList()));
    }

    /**
     * 删除动态生成的实例
     * @param ids
     */
    public void deleteRunTimeCycleIns(List<Long> ids){
        perfCecycleSerivce.deleteRunTimeCycleIns(ids);
    }


    /**
     * 存在暂挂状态的计划实例
     * @param dynamicObject
     */
    public void makeCycleWaitRunIns(DynamicObject dynamicObject){
        DynamicObject[] cycleInsList = perfCecycleSerivce.getCycleIns(dynamicObject.getLong("id"));
        // Instances whose insstatus equals "1" are dropped before collecting names; for example, A
        // with status 1 and B with status 2 pass only [B].
        perfCecycleSerivce.makeCecycleWaitRunIns(dynamicObject,1,Arrays.stream(cycleInsList).filter(item-> !HRStringUtils.equals(item.getString("insstatus"),"1")).map(item->item.getString("name")).collect(Collectors.toList()));
    }


    /**
     * 计算默认的周期起始日期
     * @param cycleLen
     */
    public Date getDefaultFirstDate(String cycleLen){
        return perfCecycleSerivce.getDefaultFirstStartDate(cycleLen);
    }


    /**
     * 计算第一个周期实例的结束日期
     * @param startDate
     * @param cycleLen
     * @param customLen
     * @param customLenType
     */
    public Date getFirstEndDate(Date startDate,String cycleLen,String customLen,String customLenType){
        return perfCecycleSerivce.calculationEndDate(startDate,cycleLen,customLen,customLenType);
    }


    /**
     * This list overload returns an array, while the single-id overload below returns one object.
     */
    public DynamicObject[] getRunTimeCycleIns(List<Long> ids){
        return perfCecycleSerivce.getRunTimeCycleIns(ids);
    }



    public boolean isNotRangeNextVal(String nextValStr,String cycleLen,String customLen,String customUnit){
        return  perfCecycleSerivce.isNotRangeNextVal(nextValStr,cycleLen,customLen,customUnit);
    }


    public DynamicObject[] getCycleIns(Long id){
        return perfCecycleSerivce.getCycleIns(id);
    }


    public DynamicObject getRunTimeCycleIns(Long id){
        return perfCecycleSerivce.getRunTimeCycleIns(id);
    }


    public DynamicObject getDefaultCycleIns(){
        return perfCecycleSerivce.getDefaultCycleIns();
    }


    public BasedataEntityType getBaseDataEntityType(){
        return perfCecycleSerivce.getBaseDataEntityType();
    }
}
