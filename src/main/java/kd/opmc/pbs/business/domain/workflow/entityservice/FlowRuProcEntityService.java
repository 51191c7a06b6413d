/*
 * Reads, creates and deletes process-instance records of entity pbs_flowruproc on top of
 * OpmcEntityService, which reaches storage through the helper this class returns. Many lookups
 * filter by assessment-object id and exclude DEPRECATED instances, then narrow the result by
 * activity, workflow type, process definition or status. Others fetch instances by primary key.
 * generateRuProcess builds one instance from a FlowRuProcBo and a flow definition, starts it in
 * NOTACTIVE status and saves it only on request. batchGenerateRuProcess calls it once per BO with
 * saving turned off, so the caller must persist the returned list.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.RefObjTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;

public class FlowRuProcEntityService extends OpmcEntityService {

    /**
     * Bound to pbs_flowruproc; the base class gets it through the getServiceHelper override, so
     * every inherited query, load, save and delete here acts on that entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowruproc");
    /**
     * Shared field list for queryRuProcByPk, queryProcByPkIds, queryProcByActevaObjAndWorkflowType
     * and procsProgressingOrFinishByProdefActivity; it includes the entry rows' role ids and the
     * definition's id and name, so adding a field here changes all four results.
     */
    private static final String SELECTPROPERTIES = "id, ismatrixproc, procstatus, updatestatustime, modifier,person, modifytime," +
            "nodenum, currentnode,currentnode.index,remark, assessyear, assessperiod, activity, perforg,  creator, majorproc, actevalobj,workflowtype,settingmode," +
            "entryentity,entryentity.ruroleid,defproc.id,defproc.name,flowv";

    /**
     * Obtained through ServiceFactory rather than constructed directly.
     */
    public static FlowRuProcEntityService getInstance() {
        return ServiceFactory.getService(FlowRuProcEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryRuProcByPk(Long pk) {
        return queryOne(SELECTPROPERTIES, pk);
    }

    /**
     * Selects only id and person, for callers that just need the person of each instance.
     */
    public DynamicObject[] queryPersonByPkIds(List<Long> pkIds) {
        // select id, person
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return query("id, person", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcByPkIds(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return query(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    //查询流程实例状态
    public DynamicObject queryProcStatus(Long ruProcId) {
        // Fetches only the status field of a single instance by its id.
        return queryOriginalOne("procstatus", ruProcId);
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());

        // Loads whole instances instead of a field list, so every field of each matching record is
        // available to the caller.
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryEvaluateProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Keeps only instances whose workflow type code is "2".
        qFilter.and("workflowtype", "=", "2");
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // NOTACTIVE is excluded as well, so an instance just built by generateRuProcess does not
        // appear here until its status changes.
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.NOTACTIVE.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryNoDeprecatedProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());

        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryProcByActObjIds(List<Long> actEvaObjIdList) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvaObjIdList);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // Returns only id, name, workflow type and assessment object, which is enough to identify
        // each instance and its type.
        return this.queryOriginalArray("id,name,workflowtype,actevalobj", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRunProcByEvaObjIds(List<Long> actEvalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        // Only RUNNING and PENDING instances count as running here.
        qFilter.and("procstatus", "in", Arrays.asList(FlowRuProcStatusEnum.RUNNING.getCode(), FlowRuProcStatusEnum.PENDING.getCode()));

        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }


    /**
     * 查询流程实例表里：该考核对象对应的工作流定义
     *
     * @param actEvaObjIdList
     * @param defprocIdList
     * @return
     */
    public DynamicObject[] queryOriginalProcByEvaObjAndDefprocIdList(List<Long> actEvaObjIdList, List<Long> defprocIdList) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvaObjIdList);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // Both lists act as "in" filters, so a record matches when its assessment object is in the
        // first list and its definition is in the second.
        qFilter.and("defproc", "in", defprocIdList);
        return this.queryOriginalArray("id,actevalobj,defproc.id", new QFilter[]{qFilter});
    }

    /**
     * 根据考核对象、活动和工作流类型查询未废弃的流程实例
     *
     * @param actEvalObjIds
     * @param activityId
     * @param workFlowType
     * @return
     */
    public DynamicObject[] queryEvalProcByEvaObjIdsAndActId(List<Long> actEvalObjIds, Long activityId, String workFlowType) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("activity", "=", activityId);
        qFilter.and("workflowtype", "=", workFlowType);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据考核对象和流程定义查询未废弃的流程实例
     *
     * @param actEvaObj
     * @param defprocId
     * @return
     */
    public DynamicObject[] queryProcByEvaObjIdAndDefprocId(Long actEvaObj, Long defprocId) {
        QFilter qFilter = new QFilter("actevalobj", "=", actEvaObj);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        qFilter.and("defproc", "=", defprocId);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 删除流程实例
     *
     * @param pks
     * @return isProcessed
     */
    public boolean deleteProcByPk(List<Long> pks) {
        QFilter qFilter = new QFilter("id", "in", pks);
        // Returns true when at least one record was deleted and false when none matched, for
        // example for ids that no longer exist.
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 根据流程定义生成流程实例对象
     *
     * @param flowRuProcBo
     * @param flowDef
     * @param name
     * @param isSave
     * @return ruProcess
     */
    public DynamicObject generateRuProcess(FlowRuProcBo flowRuProcBo, DynamicObject flowDef, String name, boolean isSave) {
        // Starts from an empty object of this entity and fills it field by field; nothing is
        // stored unless isSave is true.
        DynamicObject ruProcess = this.generateEmptyDynamicObject();
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        ruProcess.set("creator", userId);
        ruProcess.set("createtime", date);
        ruProcess.set("modifier", userId);
        ruProcess.set("modifytime", date);

        // The person is read for its name, so a BO without a person fails on the next lines.
        DynamicObject person = flowRuProcBo.getPerson();
        ruProcess.set("person", person);
        // 名称 = 人员名称 + name(工作流名称)，最长100个字符
        String procName = person.getString("name") + name;
        if (!HRStringUtils.isEmpty(procName) && procName.length() > 100) {
            procName = procName.substring(0, 100);
        }
        ruProcess.set("name", procName);
        ruProcess.set("ismatrixproc", flowDef.get("ismatrixproc"));
        ruProcess.set("ismajorproc", flowDef.get("ismajorproc"));
        ruProcess.set("workflowtype", flowDef.get("workflowtype"));
        // A matrix definition gives reference type AREA; any other definition gives FORM.
        ruProcess.set("refobjtype", flowDef.getBoolean("ismatrixproc") ? RefObjTypeEnum.AREA.getCode() : RefObjTypeEnum.FORM.getCode());
        ruProcess.set("defproc", flowDef.getPkValue());
        // Every new instance starts as NOTACTIVE, with its status time set to the creation time.
        ruProcess.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
        ruProcess.set("updatestatustime", date);
        ruProcess.set("flowv", flowRuProcBo.getFlowVid());
        ruProcess.set("perforg", flowRuProcBo.getPerfOrgId());
        ruProcess.set("adminorg", flowRuProcBo.getAdminOrgId());
        ruProcess.set("assessyear", flowRuProcBo.getAssessYear());
        ruProcess.set("assessperiod", flowRuProcBo.getAssessPeriod());

        // The node count is the number of rows in the definition's nodeentry collection, e.g. 3
        // rows give nodenum 3.
        ruProcess.set("nodenum", flowDef.getDynamicObjectCollection("nodeentry").size());
        ruProcess.set("index", flowDef.get("index"));
        ruProcess.set("actevalobj", flowRuProcBo.getActEvalObjId());
        ruProcess.set("activity", flowRuProcBo.getActivityId());
        ruProcess.set("empposrel", flowRuProcBo.getEmpPosRelId());
        // The number comes from the code rule of pbs_flowruproc. It is requested after the other
        // fields are set, so the object passed in already carries them.
        ruProcess.set("number", CodeRuleServiceHelper.getNumber("pbs_flowruproc", ruProcess, null));
        ruProcess.set("settingmode", flowRuProcBo.getSettingMode());
        ruProcess.set("updatestatustime", date);
        ruProcess.set("modifier", UserServiceHelper.getCurrentUserId());
        ruProcess.set("modifytime", date);
        // With isSave false the caller owns persisting the object.
        if (isSave) {
            this.saveOne(ruProcess);
        }
        return ruProcess;
    }

    /**
     * Returns only the ids from the set that are still PENDING, with just the fields needed to
     * change their status.
     */
    public DynamicObject[] queryPendingProcByIds(Set<Long> procIds) {
        QFilter filter = new QFilter("id", "in", procIds);
        filter.and("procstatus", "=", FlowRuProcStatusEnum.PENDING.getCode());
        String property = "id, procstatus, updatestatustime, modifier, modifytime";
        return query(property, filter.toArray());
    }

    /**
     * 加载流程实例
     * @param ruProcIds
     * @return
     */
    public DynamicObject[] loadRuProcByIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("id", "in", ruProcIds);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 查询流程实例
     * @param ruProcIds
     * @return
     */
    public DynamicObject[] queryRuProcByIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("id", "in", ruProcIds);
        // Lighter than SELECTPROPERTIES: it uses perforg.id instead of perforg and leaves out
        // person, remark and node count.
        return this.query("id, procstatus, updatestatustime, modifier, modifytime, currentnode, assessyear," +
                "assessperiod, activity, perforg.id,entryentity.ruroleid,workflowtype,defproc.id,defproc.name", new QFilter[]{qFilter});
    }

    public DynamicObject[] loadRuProcByActEvalObjIds(List<Long> actEvalObjIds, String workflowType) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        // A null or empty type adds no type condition, so instances of all types are returned.
        if (HRStringUtils.isNotEmpty(workflowType)) {
            qFilter.and("workflowtype", "=", workflowType);
        }
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Same as the overload above, with an added condition on one activity.
     */
    public DynamicObject[] loadRuProcByActEvalObjIds(Long activityId, List<Long> actEvalObjIds, String workflowType) {
        QFilter qFilter = new QFilter("actevalobj", "in", actEvalObjIds);
        qFilter.and("activity", "=", activityId);
        qFilter.and("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode());
        if (HRStringUtils.isNotEmpty(workflowType)) {
            qFilter.and("workflowtype", "=", workflowType);
        }
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject queryProcByActevaObjAndWorkflowType(Long actevaObjId, String workflowType) {
        // Unlike most lookups here, this one does not exclude DEPRECATED instances, and it returns
        // a single object.
        QFilter qFilter = new QFilter("actevalobj", "=", actevaObjId)
                .and("workflowtype", "=", workflowType);
        return this.queryOne(SELECTPROPERTIES, new QFilter[]{qFilter});
    }

    /**
     * 批量生成流程实例对象
     * 1、整个过程都没有入库的操作
     * @param flowRuProcBoList
     * @return
     */
    public List<DynamicObject> batchGenerateRuProcess(List<FlowRuProcBo> flowRuProcBoList){
        // Builds the objects in the same order as the input list and writes nothing to storage.
        List<DynamicObject> ruProcessList = new ArrayList<>(flowRuProcBoList.size());
        FlowRuProcBatchDomainService domainService = new FlowRuProcBatchDomainService();
        flowRuProcBoList.forEach(flowRuProcBo -> {
            // The workflow and its flow definition both come from the domain service's map entry
            // for the BO's flow version id; the workflow supplies the name.
            DynamicObject workflow = domainService.getWorkflowMap(flowRuProcBo.getFlowVid()).getWorkflow();
            Long.valueOf(workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc"));
            DynamicObject flowDef = domainService.getWorkflowMap(flowRuProcBo.getFlowVid()).getFlowDef();
            // Passes FALSE for isSave so that no instance is saved during the loop.
            ruProcessList.add(generateRuProcess(flowRuProcBo,flowDef,workflow.getString("name"), Boolean.FALSE));
        });
        return ruProcessList;
    }

    public DynamicObject[] procsProgressingOrFinishByProdefActivity(Long activityId, Long procDefId) {
        // Matches one activity and one process definition, in any of four statuses: RUNNING,
        // PENDING, STOP or FINISHED; NOTACTIVE and DEPRECATED instances are left out.
        QFilter qFilter = new QFilter("activity", "=", activityId).and("defproc.id", "=", procDefId)
                .and("procstatus", "in", Arrays.asList(FlowRuProcStatusEnum.RUNNING.getCode(), FlowRuProcStatusEnum.PENDING.getCode(),
                        FlowRuProcStatusEnum.STOP.getCode(), FlowRuProcStatusEnum.FINISHED.getCode()));
        return queryOriginalArray(SELECTPROPERTIES, new QFilter[]{qFilter});
    }
}
