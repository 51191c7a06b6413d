/*
 * Reads, creates and updates runtime role rows of the "pbs_flowrurole" entity, each linked to a
 * runtime process (flowruproc) and a runtime node (flowrunode), through the inherited query, load,
 * count, save and delete methods. Roles on one node are ordered by turnoversort. Several queries
 * fetch the roles that are in a set of statuses, sorted ascending, and keep only those that share
 * the lowest sort value; that group is the next batch to activate. Cross roles are also grouped by
 * setno, so each set moves through its order on its own. generateRuRole builds NOT_ACTIVE roles
 * from the flow definition's role entries by pairing runtime nodes with definition nodes by
 * position. batchGenerateRuRole groups nodes per process and calls it without saving.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowRuRoleEntityService extends OpmcEntityService {

    /**
     * A single static helper bound to pbs_flowrurole, shared by every instance and handed to the
     * base class through getServiceHelper.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrurole");

    private final static String SELECTPROPERTIES = "id, flowruproc, flowrunode, " +
            "flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, " +
            "assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno";

    /**
     * Callers get the instance from ServiceFactory.getService keyed by this class rather than
     * constructing it.
     */
    public static FlowRuRoleEntityService getInstance() {
        return ServiceFactory.getService(FlowRuRoleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Returns PENDING roles on any of the given nodes, together with the node's handler type, its
     * appointed employee and the node definition's manualop, all read through the flowrunode
     * reference.
     */
    public DynamicObject[] queryPendingRoleByNodeIds(List<Long> pendingNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, pendingNodeIds)
                .and(new QFilter("rolestatus", QCP.equals, FlowRuRoleStatusEnum.PENDING.getCode()));
        return this.query("id, flowruproc, flowrunode.handlertype, flowrunode.appointemp, flowrunode.flownodedef.manualop, flowdefrole, " +
                "rolestatus, updatestatustime, modifier, modifytime, " +
                "assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter});
    }

    /**
     * Only the handler fields and flowdefrole are selected, so the rows carry no id or status for
     * the caller to read.
     */
    public DynamicObject[] queryPendingRoleByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", QCP.equals, ruProcId)
                .and(new QFilter("rolestatus", QCP.equals, FlowRuRoleStatusEnum.PENDING.getCode()));
        return this.query("flowrunode.handlertype, flowrunode.appointemp, flowdefrole", new QFilter[]{qFilter});
    }

    /**
     * Same status rule as the node-based query, but narrowed by role ids; the node's flownodedef
     * is selected whole rather than just its manualop.
     */
    public DynamicObject[] queryPendingRoleByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids)
                .and(new QFilter("rolestatus", QCP.equals, FlowRuRoleStatusEnum.PENDING.getCode()));
        return this.query("id, flowruproc, flowrunode.handlertype, flowrunode.appointemp, flowrunode.flownodedef, " +
                "flowdefrole, rolestatus, updatestatustime, modifier, modifytime, " +
                "assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter});
    }

    /**
     * Loads a single role by primary key. It brings the definition's outflow and minnum along with
     * turnoversort, setno and iscrossrole, so a caller can compare this role with its peers.
     */
    public DynamicObject queryRuRoleByPk(Long ruRoleId) {
        return this.queryOne("rolestatus, updatestatustime, modifier, modifytime, " +
                "flowdefrole.outflow, flowdefrole.minnum,turnoversort,setno,iscrossrole", ruRoleId);
    }

    /**
     * 查询同顺序的角色
     *
     * @param ruNodeId
     * @param ruRoleId
     * @param turnoversort
     * @return
     */
    public DynamicObject[] queryConcurrentRuRole(Long ruNodeId, Long ruRoleId, int turnoversort) {
        // The role itself is excluded, so the result holds only its peers on the same node at the
        // same turnoversort. There is no status filter, so finished and pending peers are both
        // returned.
        QFilter qFilter = new QFilter("id", QCP.not_equals, ruRoleId);
        qFilter.and("flowrunode", QCP.equals, ruNodeId).and("turnoversort", QCP.equals, turnoversort);

        return this.query("rolestatus, updatestatustime, modifier, modifytime, " +
                "flowdefrole.outflow, flowdefrole.minnum,turnoversort", new QFilter[]{qFilter});
    }

    /**
     * 查询同号的跨节点角色
     *
     * @param ruNodeId     流程实例节点Id
     * @param ruRoleId     流程实例节点角色Id
     * @param turnoversort 转交顺序
     * @param setNo        合并编号
     * @return
     */
    public DynamicObject[] queryCrossConcurrentRuRole(Long ruNodeId, Long ruRoleId, int turnoversort, String setNo) {
        // Same as queryConcurrentRuRole, with one more condition: the peers must also share the
        // given setno.
        QFilter qFilter = new QFilter("id", QCP.not_equals, ruRoleId);
        qFilter.and("flowrunode", QCP.equals, ruNodeId).and("turnoversort", QCP.equals, turnoversort).and("setno", QCP.equals, setNo);

        return this.query("rolestatus, updatestatustime, modifier, modifytime, " +
                "flowdefrole.outflow, flowdefrole.minnum,turnoversort", new QFilter[]{qFilter});
    }

    /**
     * Fetches roles by id with their node, cross-role set and ordering fields. The rolestatus and
     * updatestatustime fields are included so callers can change them on the returned objects.
     */
    public DynamicObject[] queryByRuRoleIds(List<Long> roleRuIds) {
        QFilter qFilter = new QFilter("id", QCP.in, roleRuIds);
        return this.query("id,rolestatus, updatestatustime,flowdefrole" +
                ",flowrunode.id, modifier, modifytime, crossroleset.id, setno, turnoversort,roletype,iscrossrole", new QFilter[]{qFilter});
    }

    /**
     * Fetches every role of the given processes whatever its status. flowruproc.actevalobj is
     * included so callers can group the roles by evaluated object.
     */
    public DynamicObject[] queryByRuProcIds(List<Long> ruProcIds) {
        QFilter qFilter = new QFilter("flowruproc", QCP.in, ruProcIds);
        return this.query("id,rolestatus, updatestatustime,flowdefrole.id" +
                ",flowrunode.id, iscrossrole, issethandler, flowruproc.actevalobj, modifier, modifytime, crossroleset.id, setno", new QFilter[]{qFilter});
    }

    /**
     * Counts the roles that still need handling: waiting, running, not active, returned or
     * pending. FINISHED roles, and any status not in this list, are not counted, so a result of
     * zero means the node has nothing left open.
     */
    public int countUnhandRoleByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId)
                .and("rolestatus", QCP.in, Arrays.asList(FlowRuRoleStatusEnum.BE_WAITTING.getCode(), FlowRuRoleStatusEnum.RUNNING.getCode(), FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()));
        return this.count("pbs_flowrurole", new QFilter[]{qFilter});
    }

    /**
     * Returns every role of the node in any status, sorted by turnoversort ascending, so the
     * earliest group in the transfer order comes first.
     */
    public DynamicObject[] queryRoleByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        return this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, " +
                "assessyear, assessperiod, activity, perforg,turnoversort,name,ishandlerempty,crossroleset.id", new QFilter[]{qFilter}, "turnoversort asc");
    }

    public DynamicObject[] queryRolesByNodeIds(Long[] ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        return this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, " +
                "updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg," +
                "turnoversort,ishandlerempty,setno,iscrossrole,name", new QFilter[]{qFilter}, "turnoversort asc");
    }

    /**
     * Same node and sort rule as queryRolesByNodeIds, but read through queryOriginalArray, with
     * flowrunode.id selected explicitly next to flowrunode.
     */
    public DynamicObject[] queryOriginalRolesByNodeIds(Long[] ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        return this.queryOriginalArray("id, flowruproc,flowrunode.id, flowrunode, flowdefrole, roletype, rolestatus, updatestatustime, modifier, modifytime, " +
                "assessyear, assessperiod, activity, perforg,turnoversort,ishandlerempty,setno", new QFilter[]{qFilter}, "turnoversort asc");
    }

    /**
     * Both conditions must hold, so a node id from a different process gives an empty result.
     */
    public DynamicObject[] queryRoleByProcIdAndNodeId(Long ruProcId, Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        qFilter.and(new QFilter("flowruproc", QCP.equals, ruProcId));
        return this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, " +
                "updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter});
    }

    /**
     * The caller's filter is the only condition; results come back sorted by turnoversort
     * ascending.
     */
    public DynamicObject[] queryRuRoleByCusFilter(QFilter qFilter) {
        return this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus, " +
                "updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,name", new QFilter[]{qFilter}, "turnoversort asc");
    }

    /**
     * Picks the next group to activate on a node. Candidate statuses are not active, returned,
     * waiting and pending; the ascending sort puts the lowest turnoversort first. Example:
     * candidates with sorts 1, 1 and 2 return only the two sort-1 roles.
     */
    public DynamicObject[] queryNeedActiveRunRoleByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        qFilter.and(new QFilter("rolestatus", QCP.in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode(), FlowRuRoleStatusEnum.PENDING.getCode())));
        DynamicObject[] runRoleDynArr = this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus," +
                " updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno", new QFilter[]{qFilter}, "turnoversort asc");
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        // With no candidates the method returns an empty array rather than null.
        if (runRoleDynArr.length > 0) {
            int turnoversort = runRoleDynArr[0].getInt("turnoversort");
            for (DynamicObject runRoleDyn : runRoleDynArr) {
                if (turnoversort == runRoleDyn.getInt("turnoversort")) {
                    tobeActiveRoleList.add(runRoleDyn);
                }
            }
        }
        return tobeActiveRoleList.stream().toArray(DynamicObject[]::new);
    }

    /**
     * 查询同号角色待激活角色
     *
     * @param ruNodeId
     * @return
     */
    public DynamicObject[] queryCrossNodeNeedActiveRunRoleByNodeId(Long ruNodeId) {
        // Unlike queryNeedActiveRunRoleByNodeId, PENDING is not a candidate status here, and the
        // lowest group is chosen separately for each setno.
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        qFilter.and(new QFilter("rolestatus", QCP.in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode())));
        DynamicObject[] runRoleDynArr = this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus," +
                " updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler,setno",
                new QFilter[]{qFilter}, "turnoversort asc");
        // Groups the sorted rows by setno. Each list keeps the query's ascending order, so its
        // first element holds that set's lowest turnoversort.
        Map<String, List<DynamicObject>> ruRoleMap = new HashMap<>(16);
        for (DynamicObject ruRole : runRoleDynArr) {
            if (null != ruRoleMap.get(ruRole.getString("setno"))) {
                List<DynamicObject> ruRoleList = ruRoleMap.get(ruRole.getString("setno"));
                ruRoleList.add(ruRole);
            } else {
                List<DynamicObject> ruRoleList = new ArrayList<>(10);
                ruRoleList.add(ruRole);
                ruRoleMap.put(ruRole.getString("setno"), ruRoleList);
            }
        }
        // Example: set A with sorts 2 and 3 and set B with sorts 1 and 1 yield A's sort-2 role
        // plus both B roles. The order across sets follows the HashMap and is not defined.
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : ruRoleMap.entrySet()) {
            List<DynamicObject> sameSetNoRoleList = entry.getValue();
            int turnOverSort = sameSetNoRoleList.get(0).getInt("turnoversort");
            for (DynamicObject role : sameSetNoRoleList) {
                if (role.getInt("turnoversort") == turnOverSort) {
                    tobeActiveRoleList.add(role);
                }
            }
        }
        return tobeActiveRoleList.stream().toArray(DynamicObject[]::new);
    }

    /**
     * 查询下一组角色
     *
     * @param ruNodeId
     * @param turnoversort
     * @return
     */
    public DynamicObject[] queryNextNeedActiveRunRole(Long ruNodeId, int turnoversort, String setNo) {
        // Finds the group that comes after the given turnoversort. Example: current sort 2 with
        // candidates at 3, 3 and 5 returns the two sort-3 roles; if nothing is later, the result
        // is an empty array.
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        qFilter.and(new QFilter("rolestatus", QCP.in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuRoleStatusEnum.RETURNED.getCode(), FlowRuRoleStatusEnum.BE_WAITTING.getCode(), FlowRuRoleStatusEnum.PENDING.getCode())));
        qFilter.and("turnoversort", QCP.large_than, turnoversort);
        // An empty setNo adds no set condition, so roles from every set on the node take part.
        if (!HRStringUtils.isEmpty(setNo)) {
            qFilter.and("setno", QCP.equals, setNo);
        }
        DynamicObject[] runRoleDynArr = this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus," +
                " updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler",
                new QFilter[]{qFilter}, "turnoversort asc");
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        if (runRoleDynArr.length > 0) {
            int sort = runRoleDynArr[0].getInt("turnoversort");
            for (DynamicObject runRoleDyn : runRoleDynArr) {
                if (sort == runRoleDyn.getInt("turnoversort")) {
                    tobeActiveRoleList.add(runRoleDyn);
                }
            }
        }
        return tobeActiveRoleList.stream().toArray(DynamicObject[]::new);
    }

    /**
     * 查询角色顺序角色
     *
     * @param ruNodeId
     * @param turnoversort
     * @param setNo        合并编号
     * @return
     */
    public DynamicObject[] queryNotActiveRunRole(Long ruNodeId, int turnoversort, String setNo) {
        // Matches not active, pending and running roles at exactly the given turnoversort,
        // optionally within one setno. Because the filter already fixes the sort, every returned
        // row passes the loop's equality check.
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        qFilter.and(new QFilter("rolestatus", QCP.in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(),
                FlowRuRoleStatusEnum.PENDING.getCode(), FlowRuRoleStatusEnum.RUNNING.getCode())));
        qFilter.and("turnoversort", QCP.equals, turnoversort);
        if (!HRStringUtils.isEmpty(setNo)) {
            qFilter.and("setno", QCP.equals, setNo);
        }
        DynamicObject[] runRoleDynArr = this.query("id, flowruproc, flowrunode, flowdefrole, roletype, rolestatus," +
                " updatestatustime, modifier, modifytime, assessyear, assessperiod, activity, perforg,turnoversort,issethandler",
                new QFilter[]{qFilter}, "turnoversort asc");
        List<DynamicObject> tobeActiveRoleList = new ArrayList<>(10);
        if (runRoleDynArr.length > 0) {
            int sort = runRoleDynArr[0].getInt("turnoversort");
            for (DynamicObject runRoleDyn : runRoleDynArr) {
                if (sort == runRoleDyn.getInt("turnoversort")) {
                    tobeActiveRoleList.add(runRoleDyn);
                }
            }
        }
        return tobeActiveRoleList.toArray(new DynamicObject[0]);
    }

    /**
     * Builds one role per role entry of each definition node. The i-th runtime node is paired with
     * the i-th entry of the definition's nodeentry, so ruNodeList must be in the same order as
     * that collection and no longer than it.
     */
    public List<DynamicObject> generateRuRole(List<DynamicObject> ruNodeList, DynamicObject flowDef, boolean isPreInstance, FlowRuProcBo flowRuProcBo, boolean isSave) {
        DynamicObjectCollection nodeDefList = flowDef.getDynamicObjectCollection("nodeentry");
        List<DynamicObject> ruRoleList = new ArrayList<>(ruNodeList.size());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (int i = 0; i < ruNodeList.size(); i++) {
            DynamicObject ruNode = ruNodeList.get(i);
            DynamicObject nodeDef = nodeDefList.get(i);
            //跨分指标节点不生成角色
            if (nodeDef.getBoolean("crossscore")) {
                continue;
            }
            DynamicObjectCollection roleDefList = nodeDef.getDynamicObjectCollection("roleentry");
            for (DynamicObject roleDef : roleDefList) {
                // The assessment year, period, process, activity and performance organisation are
                // copied from the runtime node, so roles share the node's context.
                DynamicObject ruRole = this.generateEmptyDynamicObject();
                ruRole.set("creator", userId);
                ruRole.set("createtime", date);
                ruRole.set("modifier", userId);
                ruRole.set("modifytime", date);
                ruRole.set("flowrunode", ruNode);
                //设置角色为待激活状态
                ruRole.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                ruRole.set("assessyear", ruNode.get("assessyear"));
                ruRole.set("assessperiod", ruNode.get("assessperiod"));
                ruRole.set("flowruproc", ruNode.get("flowruproc"));

                // Roles on evaluate-audit and indicator-audit nodes get weight 0 whatever the
                // definition says; other node types take roleweight from the definition entry.
                if (NodeTypeConstants.EVALUATE_AUDIT.equals(nodeDef.getLong("nodetype.id")) || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeDef.getLong("nodetype.id"))) {
                    ruRole.set("roleweight", 0);
                } else {
                    ruRole.set("roleweight", roleDef.get("roleweight"));
                }
                ruRole.set("roletype", roleDef.get("roletype"));
                ruRole.set("updatestatustime", date);
                ruRole.set("activity", ruNode.get("activity"));
                ruRole.set("perforg", ruNode.get("perforg"));
                ruRole.set("flowdefrole", roleDef);
                // issethandler is set to 1 only for a pre-instance whose setting mode is "20"; in
                // every other case the field is left as generateEmptyDynamicObject created it.
                if (isPreInstance && flowRuProcBo.getSettingMode().equals("20")) {
                    ruRole.set("issethandler", 1);
                }
                ruRole.set("turnoversort", roleDef.get("turnoversort"));
                ruRole.set("name", roleDef.get("rolename"));
                //是否跨指标类
                ruRole.set("iscrossrole", nodeDef.get("crossscore"));
                // The id is assigned here rather than at save time, so the returned objects carry
                // ids whether or not isSave is set.
                ruRole.set("id", ORM.create().genLongId("pbs_flowrurole"));
                ruRole.set("updatestatustime", date);
                ruRole.set("modifier", UserServiceHelper.getCurrentUserId());
                ruRole.set("modifytime", date);
                ruRoleList.add(ruRole);
            }
        }
        // With isSave false the roles are returned unsaved, and persisting them is left to the
        // caller.
        if (isSave) {
            this.save(ruRoleList.toArray(new DynamicObject[0]));
        }

        return ruRoleList;
    }


    /**
     * Only FINISHED roles are returned, with just id and roleweight, so callers can work from the
     * weights of completed roles.
     */
    public DynamicObject[] queryRoleWeightByNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId)
                .and("rolestatus", QCP.equals, FlowRuRoleStatusEnum.FINISHED.getCode());
        return this.query("id, roleweight", new QFilter[]{qFilter});
    }

    /**
     * Every role of the process in any status, sorted by roletype.
     */
    public DynamicObject[] queryAllRoleByProcId(Long procId) {
        String selectFields = "id, flowrunode, roleweight, roletype";
        QFilter filter = new QFilter("flowruproc", "=", procId);
        return this.query(selectFields, new QFilter[]{filter}, "roletype");
    }

    /**
     * Matches the flag as text inside the definition's confjson. String.format turns %% into a
     * literal %, so prop "x" gives the pattern %"x":true%. The flag matches only when the JSON is
     * stored with no space after the colon; at most one role id is returned.
     */
    public DynamicObject queryRoleByProp(Long ruNodeId, String prop) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId)
                .and("flowdefrole.confjson", QCP.like, String.format("%%\"%s\":true%%", prop));
        return this.queryOriginalOne("id", qFilter);
    }

    /**
     * Looks for a role whose definition enables isgradelevel anywhere in the process, not just on
     * one node; the pattern is passed without String.format.
     */
    public DynamicObject queryGradeRole(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", QCP.equals, ruProcId)
                .and("flowdefrole.confjson", QCP.like, "%%\"isgradelevel\":true%%");
        return this.queryOriginalOne("id", qFilter);
    }

    /**
     * Only changes the objects in memory and does not save them, so the caller must persist the
     * array for the flag to last.
     */
    public void setRoleIsSetHander(DynamicObject[] roles) {
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject role : roles) {
            role.set("updatestatustime", date);
            role.set("issethandler", true);
            role.set("modifier", userId);
            role.set("modifytime", date);
        }
    }

    /**
     * Loads roles by id along with the process's evaluated object and person, for callers that
     * need role and evaluee together.
     */
    public DynamicObject[] queryByPkValue(List<Long> roleRuIds) {
        QFilter qFilter = new QFilter("id", QCP.in, roleRuIds);
        return this.query("id, flowruproc.actevalobj, flowruproc.person, rolestatus, flowdefrole, " +
                "turnoversort", new QFilter[]{qFilter});
    }


    /**
     * 根据角色转交顺序查询小于当前顺序角色
     *
     * @param flowRuRoleId
     * @return
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        // A null id, or an id with no matching row, gives null rather than an empty array, so
        // callers must check for null.
        if (flowRuRoleId == null) {
            return null;
        }
        // queryOne loads the role itself; its node id and turnoversort drive the filter below.
        DynamicObject ruNodeDynamicObj = this.queryOne(flowRuRoleId);
        if (ruNodeDynamicObj == null) {
            return null;
        }
        long flowRuNodeId = ruNodeDynamicObj.getLong("flowrunode.id");
        int turNoverSort = ruNodeDynamicObj.getInt("turnoversort");
        QFilter filter = new QFilter("turnoversort", "<", turNoverSort);
        QFilter nodeFilter = new QFilter("flowrunode", "=", flowRuNodeId);
        filter.and(nodeFilter);
        // Descending order puts the nearest earlier group first. Example: for current sort 3 with
        // roles at 1 and 2, the sort-2 roles come before the sort-1 roles. Roles in every status
        // and every setno are included.
        DynamicObject[] dynamicObjects = this.query("id,turnoversort,flowdefrole.id,iscrossrole", new QFilter[]{filter}, "turnoversort desc");
        return dynamicObjects;
    }

    /**
     * Reports whether no role on the same node has a lower turnoversort. A null id or a missing
     * row counts as first.
     */
    public boolean isFirstRole(Long flowRuRoleId) {
        if (flowRuRoleId == null) {
            return true;
        }
        DynamicObject flowRuRoleDy = this.queryOriginalOne("iscrossrole,setno,flowrunode.id,turnoversort", flowRuRoleId);
        if (null == flowRuRoleDy) {
            return true;
        }
        boolean isCrossRole = flowRuRoleDy.getBoolean("iscrossrole");
        int turnOverSort = flowRuRoleDy.getInt("turnoversort");
        long flowRuNodeId = flowRuRoleDy.getLong("flowrunode.id");
        // A cross role only competes with roles in its own setno, so a sort-2 cross role whose set
        // has nothing at sort 1 is still first. A non-cross role is checked against every role on
        // the node.
        if (isCrossRole) {
            //查询前序角色
            QFilter filter = new QFilter("turnoversort", "<", turnOverSort);
            QFilter nodeFilter = new QFilter("flowrunode", "=", flowRuNodeId);
            filter.and(nodeFilter);
            filter.and(new QFilter("setno", "=", flowRuRoleDy.getString("setno")));
            boolean exists = this.isExists(filter);
            return !exists;
        } else {
            //查询前序角色
            QFilter filter = new QFilter("turnoversort", "<", turnOverSort);
            QFilter nodeFilter = new QFilter("flowrunode", "=", flowRuNodeId);
            filter.and(nodeFilter);
            boolean exists = this.isExists(filter);
            return !exists;
        }
    }

    /**
     * 根据角色转交顺序查询小于当前顺序的非跨类角色
     *
     * @param flowRuRoleId
     * @return
     */
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long flowRuRoleId) {
        // Same null rules and descending order as queryLessThanRoleSortRoles.
        if (flowRuRoleId == null) {
            return null;
        }
        DynamicObject ruNodeDynamicObj = this.queryOne(flowRuRoleId);
        if (ruNodeDynamicObj == null) {
            return null;
        }
        long flowRuNodeId = ruNodeDynamicObj.getLong("flowrunode.id");
        int turNoverSort = ruNodeDynamicObj.getInt("turnoversort");
        QFilter filter = new QFilter("turnoversort", "<", turNoverSort);
        QFilter nodeFilter = new QFilter("flowrunode", "=", flowRuNodeId);
        // Drops cross roles by comparing iscrossrole with "1", so only ordinary roles earlier in
        // the order remain.
        QFilter noCrossRoleFilter = new QFilter("iscrossrole", "!=", "1");
        filter.and(nodeFilter);
        filter.and(noCrossRoleFilter);
        DynamicObject[] dynamicObjects = this.query("id,turnoversort,flowdefrole.id,iscrossrole", new QFilter[]{filter}, "turnoversort desc");
        return dynamicObjects;
    }

    /**
     * Returns true when at least one role of the given processes was deleted, and false when
     * nothing matched.
     */
    public boolean deleteAllRoleByProcInstId(List<Long> procIds) {
        QFilter qFilter = new QFilter("flowruproc", QCP.in, procIds);
        return this.deleteByFilter(new QFilter[]{qFilter}) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public DynamicObject[] loadRuRoleByIds(List<Long> ruRoleIds) {
        QFilter qFilter = new QFilter("id", QCP.in, ruRoleIds);
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Loads full objects for the given nodes, leaving out roles that are not active or were
     * returned.
     */
    public DynamicObject[] loadRuRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        qFilter.and("rolestatus", QCP.not_in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 根据节点id批量查询非待激活角色
     *
     * @param ruNodeIds
     * @return
     */
    public DynamicObject[] queryRuRolesByNodeIds(List<Long> ruNodeIds) {
        // Only NOT_ACTIVE is excluded here, so returned roles are included; queryRuRoleByNodeIds
        // excludes both statuses.
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        qFilter.and("rolestatus", QCP.not_equals, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        return this.query("id, flowrunode.id, rolestatus, updatestatustime, modifier,modifytime,turnoversort,setno", new QFilter[]{qFilter});
    }

    /**
     * Same status rule as loadRuRoleByNodeIds, but returns selected fields through query instead
     * of full objects.
     */
    public DynamicObject[] queryRuRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        qFilter.and("rolestatus", QCP.not_in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
        return this.query("id, flowrunode.id, rolestatus, updatestatustime, modifier,modifytime,turnoversort,setno", new QFilter[]{qFilter});
    }

    /**
     * 根据节点id查询已激活且未退回的角色（原始数据）
     *
     * @param ruNodeIds
     * @return
     */
    public DynamicObject[] queryOriginalRuRoleByNodeIds(List<Long> ruNodeIds) {
        // Same status rule as queryRuRoleByNodeIds, read through queryOriginalArray, with the
        // definition's confjson selected.
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        qFilter.and("rolestatus", QCP.not_in, Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
        return this.queryOriginalArray("id, flowrunode.id,flowdefrole.confjson, updatestatustime,modifytime,turnoversort,setno", new QFilter[]{qFilter});
    }

    /**
     * Loads full objects and leaves out only NOT_ACTIVE roles, the same rule as
     * queryRuRolesByNodeIds.
     */
    public DynamicObject[] loadRoleByNodeIds(List<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        qFilter.and("rolestatus", QCP.not_equals, FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        return this.loadDynamicObjectArray(new QFilter[]{qFilter});
    }


    /**
     * Nodes are sorted by index before being grouped by process. groupingBy with toList keeps that
     * order inside each group, which generateRuRole needs so it can pair nodes with nodeentry by
     * position. Each group's definition is looked up by the process's defproc, and its BO by
     * actevalobj. Nothing is saved here.
     */
    public List<DynamicObject> batchGenerateRuRole(List<DynamicObject> ruNodeList, Map<Long, DynamicObject> workflowMap, Map<Long, FlowRuProcBo> flowRuProcBoMap, Boolean isPreInstance) {
        List<DynamicObject> ruRoleList = new ArrayList<>(10);
        Map<Long, List<DynamicObject>> ruNodeListMap = ruNodeList.stream().sorted(Comparator.comparing(rn -> rn.getInt("index"))).collect(Collectors.groupingBy(dy -> dy.getLong("flowruproc.id"), Collectors.mapping(dy -> dy, Collectors.toList())));
        for (Map.Entry<Long, List<DynamicObject>> entry : ruNodeListMap.entrySet()) {
            DynamicObject ruProc = entry.getValue().get(0).getDynamicObject("flowruproc");
            DynamicObject flowDef = workflowMap.get(ruProc.getLong("defproc"));
            FlowRuProcBo flowRuProcBo = flowRuProcBoMap.get(ruProc.getLong("actevalobj"));
            ruRoleList.addAll(this.generateRuRole(entry.getValue(), flowDef, isPreInstance, flowRuProcBo, Boolean.FALSE));
        }
        return ruRoleList;
    }

    /**
     * Returns the ids of roles whose node has the given index in any of the listed processes.
     * Example: seq 2 with processes 10 and 11 returns the role ids of the second-index node of
     * both.
     */
    public List<Long> queryByRuNodeIndexAndRuProc(Object seq, List<Long> flowRuProcIdList) {
        QFilter qFilter = new QFilter("flowrunode.index", "=", seq).and(new QFilter("flowruproc.id", "in", flowRuProcIdList));
        DynamicObject[] dynamicObjects = this.query("id", new QFilter[]{qFilter});
        return Arrays.stream(dynamicObjects).map(evalObjDy -> evalObjDy.getLong("id")).collect(Collectors.toList());
    }
}
