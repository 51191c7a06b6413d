/*
 * Builds report DataSets for a runtime flow process by joining its nodes (pbs_flowrunode) with
 * their roles (pbs_flowrurole) and, in three of the four report queries, with the roles' tasks
 * (pbs_flowrutask). Each query reads nodes ordered by index and left-joins roles on runodebasedata
 * = flowrunode, so a node with no roles still yields a row. Where tasks are included, they are
 * then left-joined on rurolebasedata = flowrurole. The variants differ in scope (the whole process
 * or one node) and in which tasks they drop: co-tasks, or EXPIRED tasks. Intermediate DataSets are
 * closed in finally blocks, which run after the returned join has been built by finish().
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAAssessActivityService;

public class FlowRuMonitorDomainService {
    /**
     * The entity and external services are looked up once, when the class loads, and are shared by
     * every call.
     */
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final IEPAAssessActivityService EPA_ASSESS_ACTIVITY_SERVICE =
            IEPAAssessActivityService.getInstance();
    private static final Log LOG = LogFactory.getLog(FlowRuMonitorDomainService.class);

    public static FlowRuMonitorDomainService getInstance() {
        return ServiceFactory.getService(FlowRuMonitorDomainService.class);
    }

    /**
     * This is a straight pass-through to the external assessment activity service, returning names
     * keyed by activity id.
     */
    public Map<Long, String> queryActivityNameByIds(List<Long> ids) {
        return EPA_ASSESS_ACTIVITY_SERVICE.queryActivityNameByIds(ids);
    }

    /**
     * Returns nodes and roles only; no task columns are joined.
     */
    public DataSet queryFlowNodeReportDataSet(Long procRuId) {
        // This first pass collects the node ids of the process, so the role query can be
        // restricted to those nodes.
        DynamicObject[] dynamicObjects = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalArray(
                "id",
                new QFilter[]{new QFilter("flowruproc", QCP.equals, procRuId)});
        List<Long> ids = new ArrayList<>(16);
        // When the process has no nodes, ids stays empty and the role query below gets a null
        // filter array instead of an IN filter with no values.
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            ids = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        }
        LOG.info("=======================flowrunode filter:{}=================", ids);
        DataSet nodeRuntime = null;
        try{
            // The node query orders by index, but index is not among the selected output columns.
            nodeRuntime = FLOW_RU_NODE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("flowruproc", QCP.equals, procRuId)},
                    "index");


            // Roles come ordered by turnoversort; the left join keeps nodes that have no matching
            // role, with the role columns empty.
            return nodeRuntime.leftJoin(FLOW_RU_ROLE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrurole",
                    "id as rurolebasedata, roletype, roleweight, rolestatus, flowrunode",
                    ids.isEmpty() ? null : new QFilter[]{new QFilter("flowrunode", QCP.in, ids)}, "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "roleweight",
                            "rurolebasedata", "roletype",
                            "rolestatus"}).finish();
        }finally{
            // The finally block runs after the return expression has been evaluated, so
            // nodeRuntime is closed only once the joined result exists.
            if (nodeRuntime != null) {
                nodeRuntime.close();
            }
        }
    }

    public DataSet queryFlowRuntimeReportDataSet(Long procRuId) {
        DataSet nodeRuntime = null, roleRuntime = null;
        try{
            // The node query is the same as in the other reports: every node of the process,
            // ordered by index.
            nodeRuntime = FLOW_RU_NODE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("flowruproc", QCP.equals, procRuId)},
                    "index");


            // Unlike queryFlowNodeReportDataSet, roles here are filtered directly by flowruproc,
            // with no prior lookup of node ids.
            roleRuntime = nodeRuntime.leftJoin(FLOW_RU_ROLE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrurole",
                    "id as rurolebasedata, name, roletype, roleweight, rolestatus, flowrunode",
                    new QFilter[]{new QFilter("flowruproc", QCP.equals, procRuId)},
                    "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "roleweight",
                            "rurolebasedata", "roletype",
                            "rolestatus"}).finish();



            // The task query filters only on iscotask, not on the process, so tasks reach the
            // result only by matching a role id of this process in the join. Besides the task
            // fields, it also carries iscotask and hosttask.id.
            return roleRuntime.leftJoin(FLOW_RU_TASK_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrutask",
                    "id as rutaskbasedata, handler as taskhandler, taskstatus, updatestatustime, flowrurole,iscotask,hosttask.id",
                    new QFilter[]{new QFilter("iscotask", QCP.not_equals,"1")}, "taskstatus"))
                    .on("rurolebasedata", "flowrurole")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "rurolebasedata", "roletype",
                            "rolestatus", "roleweight",
                            "rutaskbasedata", "taskhandler",
                            "taskstatus", "updatestatustime","iscotask","hosttask.id"}).finish();
        }finally{
            // Both intermediate DataSets are closed; the role query DataSet passed to leftJoin is
            // not held in a variable.
            if (nodeRuntime != null) {
                nodeRuntime.close();
            }
            if (roleRuntime != null) {
                roleRuntime.close();
            }
        }
    }

    /**
     * This is the single-node counterpart of queryFlowRuntimeReportDataSet: one node, its roles,
     * and their tasks other than co-tasks.
     */
    public DataSet queryFlowRuntimeNodeReportDataSet(Long nodeRuId) {
        DataSet nodeRuntime = null, roleRuntime = null;
        try{
            // The filter is on the node's own id, so at most one node row is read.
            nodeRuntime = FLOW_RU_NODE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("id", QCP.equals, nodeRuId)},
                    "index");


            // turnoversort is selected here and kept through both joins, so the output still
            // carries each role's ordering value.
            roleRuntime = nodeRuntime.leftJoin(FLOW_RU_ROLE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrurole",
                    "id as rurolebasedata, name, roletype, roleweight, rolestatus, turnoversort, flowrunode",
                    new QFilter[]{new QFilter("flowrunode.id", QCP.equals, nodeRuId)},
                    "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "roleweight",
                            "rurolebasedata", "roletype",
                            "rolestatus",
                            "turnoversort"}).finish();



            // As in the process-wide report, the task query excludes co-tasks and relies on the
            // join on flowrurole to limit rows to this node's roles.
            return roleRuntime.leftJoin(FLOW_RU_TASK_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrutask",
                    "id as rutaskbasedata, handler as taskhandler, taskstatus, updatestatustime, flowrurole",
                    new QFilter[]{new QFilter("iscotask", QCP.not_equals,"1")}, "taskstatus"))
                    .on("rurolebasedata", "flowrurole")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "rurolebasedata", "roletype",
                            "rolestatus", "roleweight",
                            "turnoversort",
                            "rutaskbasedata", "taskhandler",
                            "taskstatus", "updatestatustime"}).finish();
        }finally{
            if (nodeRuntime != null) {
                nodeRuntime.close();
            }
            if (roleRuntime != null) {
                roleRuntime.close();
            }
        }
    }

    public DataSet queryFlowTaskReportDataSet(Long procRuId) {
        // The node ids are collected the same way as in queryFlowNodeReportDataSet to narrow the
        // role query.
        DynamicObject[] dynamicObjects = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalArray(
                "id",
                new QFilter[]{new QFilter("flowruproc", QCP.equals, procRuId)});
        List<Long> ids = new ArrayList<>(16);
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            ids = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        }
        LOG.info("=======================flowrunode filter:{}=================", ids);
        DataSet nodeRuntime = null, roleRuntime = null;
        try{
            nodeRuntime = FLOW_RU_NODE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrunode",
                    "id as runodebasedata, name as nodename, nodeweight, nodestatus, index, iscrossnode",
                    new QFilter[]{new QFilter("flowruproc", QCP.equals, procRuId)},
                    "index");


            // With no nodes, the role query again gets a null filter array rather than an empty IN
            // list.
            roleRuntime = nodeRuntime.leftJoin(FLOW_RU_ROLE_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrurole",
                    "id as rurolebasedata, name, roletype, roleweight, rolestatus, flowrunode",
                    ids.isEmpty() ? null : new QFilter[]{new QFilter("flowrunode", QCP.in, ids)}, "turnoversort"))
                    .on("runodebasedata", "flowrunode")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "roleweight",
                            "rurolebasedata", "roletype",
                            "rolestatus"}).finish();


            // The task filter here drops EXPIRED tasks instead of co-tasks. For a role holding a
            // processed host task, a processed co-task and an expired co-task, this method returns
            // two task rows (the host and the processed co-task), while
            // queryFlowRuntimeReportDataSet returns only the host's row.
            return roleRuntime.leftJoin(FLOW_RU_TASK_ENTITY_SERVICE.queryDataSet(
                    "pbs_flowrutask",
                    "id as rutaskbasedata, handler as taskhandler, taskstatus, updatestatustime, flowrurole",
                    new QFilter[]{new QFilter("taskstatus", QCP.not_equals, FlowRuTaskStatusEnum.EXPIRED.getCode())}, "taskstatus"))
                    .on("rurolebasedata", "flowrurole")
                    .select(new String[]{"runodebasedata", "nodename",
                            "nodestatus", "nodeweight",
                            "iscrossnode",
                            "rurolebasedata", "roletype",
                            "rolestatus", "roleweight",
                            "rutaskbasedata", "taskhandler",
                            "taskstatus", "updatestatustime"}).finish();
        }finally {
            if (nodeRuntime != null) {
                nodeRuntime.close();
            }
            if (roleRuntime != null) {
                roleRuntime.close();
            }
        }
    }
}
