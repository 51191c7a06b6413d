/*
 * Reads, creates and deletes runtime flow node records of the pbs_flowrunode entity; each record
 * is linked to a process instance through flowruproc and ordered within it by index. The query
 * methods build QFilter conditions on id, flowruproc, nodestatus and index. They pass these, with
 * a field list and sometimes a sort, to the query, queryOriginalArray, queryOne or
 * loadDynamicObjectArray methods inherited from OpmcEntityService, which work through the helper
 * that getServiceHelper returns. generateRuNode turns each node entry of a flow definition into a
 * new NOT_ACTIVE node, and batchGenerateRuNode repeats it per process without saving. The
 * task-based lookups first read tasks through FlowRuTaskEntityService and then map each task to
 * its node's type.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;

public class FlowRuNodeEntityService extends OpmcEntityService {

    /**
     * One helper bound to the pbs_flowrunode entity is shared by every instance; getServiceHelper
     * hands it to the inherited query, load, save and delete methods.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrunode");
    /**
     * Used only by the two task-to-node-type lookups below.
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    /**
     * Shared field list for queryRuNodeByPk, queryRuNodeByIndex and queryNotPreCrossRuNode. It
     * reaches into the node definition for crossscore, manualop and nodetype, so callers of those
     * three methods can read these paths without another query.
     */
    private static final String SELECTPROPERTIES = "id,flownodedef,flownodedef.crossscore,flownodedef.manualop," +
            "flownodedef.nodetype,flownodedef.nodetype.id,nodestatus, updatestatustime, modifier, modifytime, handlertype, appointemp, starttime,iscrossnode,index";

    public static FlowRuNodeEntityService getInstance() {
        return ServiceFactory.getService(FlowRuNodeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Ids whose node is not in RUNNING status are dropped, so the result can be shorter than
     * pkIds. Only status and modifier fields are selected.
     */
    public DynamicObject[] queryRunningNodeByPks(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", "in", pkIds)
                .and("nodestatus", "=", FlowRuNodeStatusEnum.RUNNING.getCode());
        return query("nodestatus, updatestatustime, modifier, modifytime", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByRuNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("id", "in", ruNodeIds);
        return query("id,nodestatus, updatestatustime,flowruproc.id, flownodedef.id, flownodedef.sameauditjump," +
                " flownodedef.nodetype.id, modifier, modifytime," +
                " iscrossnode", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByProcIds(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        return query("id,nodestatus, updatestatustime,flowruproc.id, flownodedef.id," +
                "flownodedef.nodetype.id, modifier, modifytime," +
                " iscrossnode", new QFilter[]{qFilter});
    }

    /**
     * Nodes in RETURNED, EXPIRED or NOT_ACTIVE status are left out, and the rest come back sorted
     * by index ascending across all the given processes.
     */
    public DynamicObject[] queryNodeByProcIds(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        qFilter.and("nodestatus","not in", Arrays.asList(FlowRuNodeStatusEnum.RETURNED.getCode()
                ,FlowRuNodeStatusEnum.EXPIRED.getCode(),FlowRuNodeStatusEnum.NOT_ACTIVE.getCode()));
        return queryOriginalArray("id, name, index,flowruproc.id", new QFilter[]{qFilter},"index"+" ASC");
    }

    /**
     * Filters on the literal status codes "10" and "15" rather than on enum constants, and adds
     * the assessment and organisation fields to the selection.
     */
    public DynamicObject[] queryPendingOrStopNodeByPks(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", "in", pkIds)
                .and("nodestatus", "in", Arrays.asList("10", "15"));
        return query("id, nodestatus, updatestatustime, modifier, modifytime, assessyear," +
                " assessperiod, activity, perforg", new QFilter[]{qFilter});
    }


    /**
     * queryRuNodeByPk:流程节点实例
     * @param ruNodeId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject queryRuNodeByPk(Long ruNodeId){
        return queryOne(SELECTPROPERTIES,ruNodeId);
    }


    /**
     * 通过index获取流程节点实例
     * @param ruProcId
     * @param index
     * @return
     */
    public DynamicObject queryRuNodeByIndex(Long ruProcId, int index){
        // A process and an index together pick at most one node, so queryOne is used.
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId)
                .and("index", "=", index);
        return queryOne(SELECTPROPERTIES,new QFilter[]{qFilter});
    }

    /**
     * 获当前任务,往前推最近一个非跨考核流程的节点任务
     * @param ruProcId
     * @param index
     * @return
     */
    public DynamicObject queryNotPreCrossRuNode(Long ruProcId, int index){
        // The range includes the given index itself, and any node flagged as cross (iscrossnode
        // equal to "1") is excluded. For example, with nodes at indexes 1, 2 and 3 where 3 is
        // cross, index 3 yields node 2, while index 4 on a non-cross node yields node 4.
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId)
                .and("index", "<=", index)
                .and("iscrossnode", "!=", "1");
        // Sorting by index descending puts the nearest qualifying node first, so the loop below
        // returns the first non-null element. It returns null when nothing matches.
        DynamicObject[] query = query(SELECTPROPERTIES, new QFilter[]{qFilter}, "index"+" desc");
        if(query!=null){
            for (DynamicObject dynamicObject : query) {
                if(dynamicObject!=null){
                    return dynamicObject;
                }
            }
        }
        return null;
    }


    /**
     * generateRuNode:生成流程节点实例
     * @param ruProc
     * @param flowDef
     * @param isSave
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public List<DynamicObject> generateRuNode(DynamicObject ruProc, DynamicObject flowDef, boolean isSave){
        // Produces one runtime node per row of the definition's nodeentry collection, in
        // collection order.
        DynamicObjectCollection nodeDefList = flowDef.getDynamicObjectCollection("nodeentry");
        List<DynamicObject> ruNodeList = new ArrayList<>(nodeDefList.size());
        // One timestamp and one user id are taken before the loop, so every node in the batch gets
        // the same creation and modification values.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for(int i=0;i<nodeDefList.size();i++){
            DynamicObject nodeDef = nodeDefList.get(i);
            // Fields are filled on a fresh empty object of this entity.
            DynamicObject ruNode = generateEmptyDynamicObject();
            ruNode.set("creator", userId);
            ruNode.set("createtime", date);
            ruNode.set("modifier", userId);
            ruNode.set("modifytime", date);
            ruNode.set("name", nodeDef.get("nodename"));
            ruNode.set("ismatrixnode", nodeDef.get("ismatrixnode"));
            ruNode.set("ismajornode", nodeDef.get("ismajornode"));
            ruNode.set("flownodedef", nodeDef);
            // Every new node starts as NOT_ACTIVE, whatever its position in the flow.
            ruNode.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            ruNode.set("assessyear", ruProc.get("assessyear"));
            ruNode.set("assessperiod",ruProc.get("assessperiod"));
            ruNode.set("flowruproc",ruProc);
            //说明：由于流程实例没初始过，此时流程实例节点的获取的是流程定义的节点权重
            ruNode.set("nodeweight", nodeDef.get("nodeweight"));
            ruNode.set("updatestatustime",date);
            // The node's index is the definition row's seq. Index-based lookups such as
            // queryRuNodeByIndex and queryNotPreCrossRuNode rely on this value.
            ruNode.set("index", nodeDef.get("seq"));
            ruNode.set("activity",ruProc.get("activity"));
            ruNode.set("perforg",ruProc.get("perforg"));
            ruNode.set("handlertype",nodeDef.get("handlertype"));
            ruNode.set("appointemp",nodeDef.get("appointemp"));
            // The cross flag is copied from the definition's crossscore field.
            ruNode.set("iscrossnode",nodeDef.get("crossscore"));
            // The primary key is allocated here from ORM, so callers of the unsaved variant
            // already have usable ids to link other records to.
            ruNode.set("id", ORM.create().genLongId("pbs_flowrunode"));
            ruNode.set("starttime", date);
            ruNode.set("updatestatustime", date);
            ruNode.set("modifier", UserServiceHelper.getCurrentUserId());
            ruNode.set("modifytime", date);
            ruNodeList.add(ruNode);
        }
        // When isSave is false, the caller owns persisting the returned list; batchGenerateRuNode
        // always passes false.
        if(isSave){
            save(ruNodeList.toArray(new DynamicObject[0]));
        }
        return ruNodeList;
    }

    /**
     * 根据流程实例ID,查询流程实例节点权重
     * @param ruProcId
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] queryNodeWeightByProcId(Long ruProcId){
        // Only FINISHED nodes are returned, so the weights cover completed nodes of the process,
        // not all of them.
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId).and("nodestatus", "=", FlowRuNodeStatusEnum.FINISHED.getCode());
        return queryOriginalArray("id, nodeweight", new QFilter[]{qFilter});
    }


    /**
     * 根据流程实例ID，获取流程实例所有相关节点实例
     * @param procId
     * @return
     */
    public DynamicObject[] queryAllNodeByProcId(Long procId){
        // This list is wider than SELECTPROPERTIES and includes weights, assessment, organisation
        // and timing fields. The result is ordered by index and includes nodes in every status.
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, nodeweight," +
                " nodestatus, index,iscrossnode,flownodedef,flownodedef.nodetype.id,assessyear,assessperiod," +
                "flowruproc,activity,perforg,starttime,modifytime,updatestatustime," +
                "modifier,handlertype";
        QFilter filter = new QFilter("flowruproc","=",procId);
        return query(selectFields,new  QFilter[]{filter},"index");
    }

    /**
     * 查询所有待处理节点
     * @param procIds
     * @return
     */
    public DynamicObject[] queryPendingNodeByProcIds(Set<Long> procIds){
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, nodeweight, nodestatus, index";
        QFilter filter = new QFilter("flowruproc","in",procIds);
        filter.and("nodestatus","=",FlowRuNodeStatusEnum.PENDING.getCode());
        return query(selectFields,new  QFilter[]{filter});
    }

    public DynamicObject[] queryPendingNodeByIds(Set<Long> nodeIds){
        // Besides status fields, this selects flowruproc and flownodedef so pending nodes can be
        // traced back to their process and definition.
        String selectFields = "id, name, ismatrixnode, ismajornode, majornode, nodeweight, nodestatus, flowruproc, flownodedef, updatestatustime, modifier, modifytime";
        QFilter filter = new QFilter("id","in",nodeIds);
        filter.and("nodestatus","=",FlowRuNodeStatusEnum.PENDING.getCode());
        return query(selectFields,filter.toArray());
    }

    /**
     * 查询流程实例所有节点
     * @param procIds
     * @return
     */
    public DynamicObject[] queryAllNodeByProcIds(Long[] procIds){
        String selectFields = "id, name, ismatrixnode, ismajornode,flowruproc.id, majornode, nodeweight," +
                " nodestatus, index,iscrossnode,flownodedef,flownodedef.id,flownodedef.nodetype,flowruproc.workflowtype";
        QFilter filter = new QFilter("flowruproc","in",procIds);
        // The selection reaches into the process for workflowtype. Rows are ordered by index, but
        // nodes of different processes are mixed in that order.
        return query(selectFields,new  QFilter[]{filter},"index");
    }
    /**
     * Same filter, fields and order as queryAllNodeByProcIds, but read through queryOriginalArray.
     */
    public DynamicObject[] queryOriginalAllNodeByProcIds(Long[] procIds){
        String selectFields = "id, name, ismatrixnode, ismajornode,flowruproc.id, majornode, nodeweight," +
                " nodestatus, index,iscrossnode,flownodedef,flownodedef.id,flownodedef.nodetype,flowruproc.workflowtype";
        QFilter filter = new QFilter("flowruproc","in",procIds);
        return queryOriginalArray(selectFields,new  QFilter[]{filter},"index");
    }

    /**
     * 删除流程实例里所有节点
     * @param procIds
     * @return
     */
    public boolean deleteAllNodeByProcInstId(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", procIds);
        // Returns true only when at least one row was deleted; deleting nothing returns false.
        return deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 根据任务id查询节点实例的类型
     * @param taskId
     * @return
     */
    public Long queryDefNodeByTaskId(Long taskId){
        //获取任务实例
        DynamicObject taskDyn = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        //获取节点实例
        DynamicObject ruNodeDyn = queryRuNodeByPk(taskDyn.getLong("flowrunode"+"."+"id"));
        // The task carries the id of its runtime node, and the type id is read from that node's
        // definition through the nodetype path that SELECTPROPERTIES supplies.
        Long nodeType = ruNodeDyn.getLong("flownodedef.nodetype"+"."+"id");
        return nodeType;
    }

    /**
     * 根据任务id查询节点实例的类型,根据流程任务id获取节点id，根据节点id获取节点类型
     * @param taskIds
     * @return
     */
    public Map<Long,Long> queryDefNodeByTaskIds(List<Long> taskIds){
        Map<Long,Long> resultMap = new HashMap<>(16);
        //获取任务实例
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
        //任务关联节点实例id
        Map<Long,List<Long>> taskRuNodeMap = new HashMap<>(16);
        List<Long> ruNodeIds = new ArrayList<>(10);
        for (DynamicObject taskDyn : taskDyns) {
            taskRuNodeMap.computeIfAbsent(taskDyn.getLong("flowrunode"+"."+"id"), k -> new ArrayList<>(10)).add(taskDyn.getLong("id"));
            // A node id is added once per task, so ruNodeIds can hold duplicates. The "in" filter
            // still matches each node once.
            ruNodeIds.add(taskDyn.getLong("flowrunode"+"."+"id"));
        }
        //获取节点实例
        DynamicObject[] ruNodeDyns = queryByRuNodeIds(ruNodeIds);
        for (DynamicObject ruNodeDyn : ruNodeDyns) {
            Long nodeType = ruNodeDyn.getLong("flownodedef"+"."+"nodetype"+"."+"id");
            Long ruNodeId = ruNodeDyn.getLong("id");
            // For example, tasks 11 and 12 on node 5 whose definition has type 7 give {11=7,
            // 12=7}. A task whose node is not returned gets no entry in the map.
            taskRuNodeMap.get(ruNodeId).forEach(taskId -> resultMap.put(taskId,nodeType));
        }
        return resultMap;
    }

    /**
     * loadRuNodeByIds
     * @param ruNodeIds
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] loadRuNodeByIds(List<Long> ruNodeIds){
        QFilter qFilter = new QFilter("id", "in", ruNodeIds);
        // Unlike queryRuNodeByIds, no field list is passed; loadDynamicObjectArray is given only
        // the filter.
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * queryRuNodeByIds
     * @param ruNodeIds
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] queryRuNodeByIds(List<Long> ruNodeIds){
        QFilter qFilter = new QFilter("id", "in", ruNodeIds);
        return query("id, nodestatus, flowruproc.id, updatestatustime, modifier, modifytime, index,iscrossnode", new QFilter[]{qFilter});
    }

    /**
     * 获取流程实例、节点
     * @param ruProcIds
     * @param nodeIndexs
     * @return
     */
    public DynamicObject[] loadRuNodeByProcIdsAndIndexs(List<Long> ruProcIds, List<Integer> nodeIndexs) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus", "!=", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // An empty nodeIndexs adds no index condition, so every active node of the processes is
        // returned rather than none.
        if (!nodeIndexs.isEmpty()) {
            qFilter.and("index", "in", nodeIndexs);
        }
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryRuNodeByProcIdsAndIndexs(List<Long> ruProcIds, List<Integer> nodeIndexs) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus", "!=", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // Same filter rules as loadRuNodeByProcIdsAndIndexs, but it reads a fixed field list
        // through query.
        if (!nodeIndexs.isEmpty()) {
            qFilter.and("index", "in", nodeIndexs);
        }
        return query("id, nodestatus, flowruproc.id, updatestatustime, modifier, modifytime, index,iscrossnode", new QFilter[]{qFilter});
    }



    /**
     * 获取流程实例节点
     * @param ruProcIds
     * @return
     */
    public DynamicObject[] loadRuNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        // NOT_ACTIVE nodes are excluded; loadAllRuNodeByProcIds below keeps them.
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] loadAllRuNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 查询流程实例节点
     */
    public DynamicObject[] queryRuNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        return query("id, nodestatus, flowruproc.id, updatestatustime, modifier, modifytime, index,iscrossnode",new QFilter[]{qFilter});
    }

    public DynamicObject[] queryOriginalNodeByProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcIds);
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        // Same filter as queryRuNodeByProcIds, but it selects only the id, process and index
        // fields through queryOriginalArray.
        return queryOriginalArray("id, flowruproc.id, index,iscrossnode",new QFilter[]{qFilter});
    }


    public DynamicObject loadRuNodeByProcIdAndPreIndex(Long ruProcId, Integer nodeIndex) {
        // The "in" operator is given single values here, for both the process and the index.
        QFilter qFilter = new QFilter("flowruproc", "in", ruProcId);
        qFilter.and("nodestatus","!=",FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
        qFilter.and("index", "in", nodeIndex);
        return loadDynamicObject(new QFilter[]{qFilter});
    }

    /**
     * 批量生成流程节点实例
     * @param ruProcList
     * @param workflowMap
     * @return
     */
    public List<DynamicObject> batchGenerateRuNode(List<DynamicObject> ruProcList, Map<Long, DynamicObject> workflowMap){
        List<DynamicObject> ruNodeList = new ArrayList<>(10);
        for (DynamicObject ruProc : ruProcList) {
            // Each process's defproc id must be a key of workflowMap. A missing key passes null to
            // generateRuNode, which then fails on reading nodeentry. Nodes for all processes are
            // returned together and none are saved.
            ruNodeList.addAll(generateRuNode(ruProc,workflowMap.get(ruProc.getLong("defproc")),Boolean.FALSE));
        }
        return ruNodeList;
    }
}
