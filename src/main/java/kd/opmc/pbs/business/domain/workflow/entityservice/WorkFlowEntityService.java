/*
 * Reads, saves and deletes workflow definition rows of the pbs_workflow entity through one static
 * helper: each method builds a QFilter chain and passes it to a query, load, save or delete call.
 * Rows sharing a boid are versions of one flow. id names one version row, and iscurrentversion
 * marks the current one. status with datastatus tells draft (A, -3) from effective (C, 1), and
 * hisversion COPYTEMP marks copies linked to their source version through sourcevid. Query methods
 * fetch a fixed field list sorted enabled first, then by newest modification and creation; load
 * methods return whole objects.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 流程定义服务类
 *
 */
public class WorkFlowEntityService extends OpmcEntityService {

    /**
     * Bound to the pbs_workflow entity and shared by every method here; getServiceHelper exposes
     * this same instance.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_workflow");

    /**
     * Instances come from ServiceFactory rather than from the constructor.
     */
    public static WorkFlowEntityService getInstance() {
        return ServiceFactory.getService(WorkFlowEntityService.class);
    }

    @Override
    public HRBaseServiceHelper getServiceHelper() {
        return WorkFlowEntityService.HELPER;
    }

    /**
     *获取流程数据
     * @param flowIds 流程唯一标识
     * @return 流程数据
     */
    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        // Keeps only the current version of each requested boid and drops COPYTEMP copies. For a
        // flow with versions 1 and 2 where 2 is current, only version 2 is returned.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("boid", "in", flowIds)
            .and("hisversion", "!=", "COPYTEMP");
        return HELPER.query(
                "boid," + "sourcevid," + "processinfo," + "nodenum," + "name," + "number," + "isdefault," + "ismatrix,"
                    + "status," + "datastatus," + "iscurrentversion," + "bsed," + "bred," + "bsled," + "enable,"
                    + "publishstatus," + "hisversion," + "workflowtype," + "modifytime", new QFilter[]{qFilter},
                "enable " + "desc, modifytime desc, createtime desc");
    }

    /**
     * 获取流程数据，包含暂存态、已发布
     * @param flowIds 流程UUID
     * @return 流程数据
     */
    public DynamicObject[] getAllWorkflows(List<Long> flowIds) {
        // With no iscurrentversion condition, every non-copy version of each boid comes back,
        // drafts and historical rows included, with the same fields and order as getWorkflows;
        // callers pick the version they need.
        QFilter qFilter =
                new QFilter("boid", "in", flowIds).and("hisversion", "!=", "COPYTEMP");
        return HELPER.query("boid," + "sourcevid," + "processinfo," + "nodenum," + "name," + "number," + "isdefault,"
                        + "ismatrix," + "status," + "datastatus," + "iscurrentversion," + "bsed,"
                        + "bred," + "bsled," + "enable," + "publishstatus," + "hisversion,"
                        + "workflowtype," + "modifytime",
                new QFilter[]{qFilter}, "enable desc, modifytime desc, createtime desc");
    }

    /**
     * 根据ID查询流程
     * @param vids vids
     * @return 流程数据
     */
    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        // Matches on id, the key of a single version row, rather than on boid. The field list adds
        // entryentity, flowdefproc and sourceflowid and omits sourcevid.
        QFilter qFilter = new QFilter("id", "in", vids).and("hisversion", "!=", "COPYTEMP");
        return HELPER.query("processinfo," + "nodenum," + "name," + "number," + "isdefault," + "ismatrix," + "enable,"
                        + "publishstatus," + "status," + "datastatus," + "iscurrentversion," + "bsed," + "bred,"
                        + "bsled," + "hisversion," + "boid," + "entryentity," + "flowdefproc," + "workflowtype,"
                        + "modifytime," + "sourceflowid",
                new QFilter[]{qFilter}, "enable desc, modifytime desc, createtime desc");
    }

    /**
     * Same filter as getWorkflowsByVid, but loads full objects and passes no sort order.
     */
    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        QFilter qFilter = new QFilter("id", "in", vids).and("hisversion", "!=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 获取流程
     * @param flowId 流程标识
     * @return 流程数据
     */
    public DynamicObject getWorkflow(long flowId) {
        // Loads every matching full object and returns the first, or null when the flow has no
        // current non-copy version.
        QFilter qFilter = new QFilter("boid", "=", flowId).and("iscurrentversion", "=", "1").and("hisversion",
                "!=", "COPYTEMP");
        DynamicObject[] workflowDyns = HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (workflowDyns.length > 0) {
            return workflowDyns[0];
        }
        return null;
    }

    /**
     *获取暂存态流程
     * @param flowId 流程标识
     * @return 流程数据
     */
    public DynamicObject getTempWorkflow(long flowId) {
        // Uses the draft status pair on the current version, then returns the first loaded
        // element, or null when the array is empty.
        QFilter qFilter =
            new QFilter("boid", "=", flowId).and("status", "=", "A")
                .and("datastatus", "=", "-3").and("iscurrentversion", "=", "1")
                .and("hisversion", "!=", "COPYTEMP");
        DynamicObject[] dynamicObjects = HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
        if (0 != dynamicObjects.length) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     *获取当前版本流程
     * @param flowIds 流程标识
     * @return 流程数据
     */
    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("boid", "in", flowIds)
                .and("hisversion", "!=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * 根据流程id获取暂存态流程，仅加载单个流程
     * @param flowId 流程id
     * @return 暂存态流程
     */
    public DynamicObject getCurrentTempWorkflow(long flowId) {
        // Same filter as getTempWorkflow, but asks the helper for a single object directly instead
        // of taking the first array element.
        QFilter qFilter =
                new QFilter("boid", "=", flowId).and("status", "=", "A")
                        .and("datastatus", "=", "-3").and("iscurrentversion", "=", "1")
                        .and("hisversion", "!=", "COPYTEMP");
        return HELPER.loadDynamicObject(new QFilter[] {qFilter});
    }

    /**
     * 根据流程id集合获取暂存态流程，批量获取
     * @param flowIds 流程id集合
     * @return 暂存态流程集合
     */
    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
        // Batch form of the draft filter; flows without a draft are simply absent from the result.
        QFilter qFilter =
                new QFilter("boid", "in", flowIds).and("status", "=", "A")
                        .and("datastatus", "=", "-3").and("iscurrentversion", "=", "1")
                        .and("hisversion", "!=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     *获取流程定义的副本数据
     * @param flowIds 源流程版本id集合
     * @return 副本数据
     */
    public DynamicObject[] getCopyTempWorkflow(List<Long> flowIds) {
        // Copies are found by sourcevid, the id of the version they were made from, not by boid,
        // so callers pass version ids here.
        QFilter qFilter =
            new QFilter("sourcevid", "in", flowIds).and("hisversion", "=", "COPYTEMP");
        return HELPER.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * 删除流程定义的备份数据
     * @param flowIds 源流程版本id集合
     */
    public void deleteBackupFlows(List<Long> flowIds){
        // Removes the same rows that getCopyTempWorkflow returns for the same list.
        QFilter qFilter = new QFilter("sourcevid", "in", flowIds).and("hisversion", "=", "COPYTEMP");
        HELPER.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * First looks for the effective version that is also current. If none is found, it retries the
     * same conditions with iscurrentversion 0, so an effective row is still returned while another
     * version is current. It returns null only when both lookups miss.
     */
    public DynamicObject getCurrentWorkflow(long flowId) {
        QFilter qFilter = new QFilter("boid", "=", flowId)
                .and("status", "=", "C")
                .and("datastatus", "=", "1")
                .and("iscurrentversion", "=", "1").and("hisversion", "!=", "COPYTEMP");
        DynamicObject workflow = HELPER.loadDynamicObject(new QFilter[] {qFilter});
        if (null == workflow) {
            QFilter qFilter2 = new QFilter("boid", "=", flowId)
                    .and("status", "=", "C")
                    .and("datastatus", "=", "1")
                    .and("iscurrentversion", "=", "0").and("hisversion", "!=", "COPYTEMP");
            workflow = HELPER.loadDynamicObject(new QFilter[] {qFilter2});
        }
        return workflow;
    }

    /**
     *获取流程定义数据
     * @param flowId 流程主键
     * @return 流程数据
     */
    public DynamicObject getWorkflowById(long flowId) {
        // Loads by primary key with no hisversion condition, so unlike most lookups here it can
        // also return a COPYTEMP row.
        return HELPER.loadSingle(flowId);
    }

    /**
     * 存在暂存态流程时获取生效态流程
     * @param flowId 流程主键
     * @return 生效态流程
     */
    public DynamicObject getSaveOrEffWorkflows(long flowId) {
        //暂存态
        QFilter tempsFilter = new QFilter("boid", "=", flowId).and("status", "=", "A")
            .and("datastatus", "=", "-3")
            .and("iscurrentversion", "=", "1").and("hisversion", "!=", "COPYTEMP");
        // The draft lookup only gates the result: with no draft the method returns null. Otherwise
        // the draft is discarded in favour of the effective non-current row, which may itself be
        // null.
        DynamicObject workflow = HELPER.loadDynamicObject(new QFilter[] {tempsFilter});
        if (null != workflow) {
            //生效态
            QFilter qFilter2 = new QFilter("boid", "=", flowId)
                .and("status", "=", "C")
                .and("datastatus", "=", "1")
                .and("iscurrentversion", "=", "0").and("hisversion", "!=", "COPYTEMP");
            workflow = HELPER.loadDynamicObject(new QFilter[] {qFilter2});
        } else {
            return null;
        }
        return workflow;
    }

    /**
     * 保存流程
     * @param dynamicObject 流程数据
     */
    public Object save(DynamicObject dynamicObject){
        // Returns whatever the helper's saveOne yields for this object.
        return HELPER.saveOne(dynamicObject);
    }

    /**
     * 获取流程version
     * @param flowId 流程标识
     */
    public DynamicObject getWorkflowVersion(long flowId){
        // Skips rows whose hisversion is a single space or COPYTEMP and sorts by id descending, so
        // id and hisversion come from the remaining row with the largest id.
        QFilter qFilter = new QFilter("boid", "=",flowId)
                .and("hisversion", "not in",Arrays.asList(" ", "COPYTEMP"));
        return HELPER.queryOne("id,hisversion",new QFilter[]{qFilter},"id desc");
    }

    /**
     * Overload keyed by version id that accepts any id objects and selects only id, name,
     * isdefault, entryentity and flowdefproc.
     */
    public DynamicObject[] getWorkflowById(Set<Object> flowIds) {
        QFilter qFilter = new QFilter("id", "in", flowIds).and("hisversion", "!=", "COPYTEMP");
        return HELPER.query("id,name,isdefault,entryentity,flowdefproc", new QFilter[]{qFilter},"enable desc, modifytime desc, createtime desc");
    }

    /**
     * Returns current versions of the given boids whose workflowtype equals flowType, with the
     * same fields and order as getWorkflows.
     */
    public DynamicObject[] getWorkflowsByIdAndFlowType(List<Long> flowIds,String flowType){
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("boid", "in", flowIds);
        qFilter.and("workflowtype","=",flowType).and("hisversion", "!=", "COPYTEMP");
        return HELPER.query(
                "boid," + "sourcevid," + "processinfo," + "nodenum," + "name," + "number," + "isdefault," + "ismatrix,"
                        + "status," + "datastatus," + "iscurrentversion," + "bsed," + "bred," + "bsled," + "enable,"
                        + "publishstatus," + "hisversion," + "workflowtype," + "modifytime", new QFilter[]{qFilter},
                "enable " + "desc, modifytime desc, createtime desc");
    }


    public DynamicObject[] getWorkFlowsByDefProcId(Set<Long> procDefId){
        // Matches on the entry rows' flowdefproc, so a flow is returned when any of its entries
        // references one of the given ids. It is limited to current versions, and no sort order is
        // given.
        QFilter qFilter = new QFilter("entryentity.flowdefproc","in",procDefId).and("iscurrentversion","=","1");
        return  HELPER.query("id,name,entryentity,entryentity.flowdefproc",new QFilter[]{qFilter});
    }

}
