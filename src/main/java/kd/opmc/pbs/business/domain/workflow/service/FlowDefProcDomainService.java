/*
 * Maintains performance-workflow definitions: sub-processes (procs), their ordered nodes, and each
 * node's roles with assigned users or posts. saveFlowDefProc turns edit-model items into proc and
 * node records and persists them. initFlowNode reads saved records back into a display model and
 * an edit model. validatorFlowData walks a workflow's procs, nodes and roles, appends one
 * CheckFlowBo per problem to a list the caller owns, and folds the per-rule booleans into one
 * pass/fail result. The workflow bundling methods pair a workflow with its first proc, nodes and
 * roles, and one of them also adds a handler setting mode taken from a linked external performance
 * workflow.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcWithoutEntryEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Obtained through getInstance. It holds no per-instance state, so each call works only from its
 * arguments and the static entity services.
 */
public class FlowDefProcDomainService {

    /**
     * Proc access with entry collections; the bundling methods use its loadSingle so that a proc's
     * nodeentry and roleentry can be read directly.
     */
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();

    /**
     * Proc access without entry collections; used for batch header reads during validation and
     * init, and for saving procs whose nodes are stored separately through the node service.
     */
    private static final FlowDefProcWithoutEntryEntityService FLOW_DEF_PROC_WITHOUT_ENTRY_ENTITY_SERVICE =
            FlowDefProcWithoutEntryEntityService.getInstance();

    /**
     * External performance-workflow service; its records carry an entryentity of pass-node rows
     * whose node.id and settingmode drive the handler setting mode lookups.
     */
    private static final IEPAPerfWorkflowService PERFWORKFLOW_SERVICE = IEPAPerfWorkflowService.getInstance();

    /**
     * Node records stored on their own, linked to a proc only by the defproc field and ordered
     * within it by entryseq.
     */
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();

    /**
     * Returns the instance managed by ServiceFactory, so callers share it rather than constructing
     * their own.
     */
    public static FlowDefProcDomainService getInstance() {
        return ServiceFactory.getService(FlowDefProcDomainService.class);
    }

    /**
     * Reads procs together with their entries for the given ids by delegating to the proc entity
     * service.
     */
    public DynamicObject[] getFlowDefProc(List<Long> ids) {
        return FLOW_DEF_PROC_ENTITY_SERVICE.getFlowDefProc(ids);
    }

    /**
     * Batch read of proc headers only; node data for the same ids comes from getFlowDefNode.
     */
    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> ids) {
        return FLOW_DEF_PROC_WITHOUT_ENTRY_ENTITY_SERVICE.getFlowDefProcWithoutEntry(ids);
    }

    /**
     * Groups every node whose defproc is among ids by that proc id, then sorts each group by
     * entryseq ascending, so later code can rely on list order matching node order. A proc id with
     * no nodes is absent from the map rather than mapped to an empty list, which is why callers
     * use getOrDefault or an emptiness check. Example: nodes (proc 7, seq 2) and (proc 7, seq 1)
     * yield 7 -> [seq 1, seq 2].
     */
    public Map<Long, List<DynamicObject>> getFlowDefNode(List<Long> ids) {
        DynamicObject[] flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNodeByDefProcId(ids);
        Map<Long, List<DynamicObject>> keyProcValNode = Arrays.stream(flowDefNode).collect(
                Collectors.groupingBy(node -> node.getLong("defproc")));
        keyProcValNode.forEach((k, v) -> v.sort(Comparator.comparing(v1 -> v1.getInt("entryseq"))));
        return keyProcValNode;
    }

    /**
     * Creates one proc record per item plus its nodes and roles. It saves all nodes in one batch,
     * then all procs in one batch, and returns the ids read back from the proc save result. Ids
     * are generated before building so that each node can carry its proc id in defproc before the
     * proc itself is stored. An empty input list produces no records and an empty result.
     */
    public List<Long> saveFlowDefProc(List<FlowDefProcItemBo> flowDefProcItems) {
        List<Long> procIds = new ArrayList<>();
        // Procs of all items collect in dynamicObjects and nodes of all items in nodeCollection,
        // so each kind is saved with a single call.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObjectCollection nodeCollection = new DynamicObjectCollection();
        // Ids come from the pbs_flowdefproc sequence, one per item in list order, so item i always
        // receives defProcIds[i]. The proc object itself is created from the pbs_flowdefproc_new
        // entity.
        long[] defProcIds = ORM.create().genLongIds("pbs_flowdefproc", flowDefProcItems.size());
        for (int i = 0; i < flowDefProcItems.size(); i++) {
            FlowDefProcItemBo flowDefProcItem = flowDefProcItems.get(i);
            long defProcId = defProcIds[i];

            DynamicObject flowDefProcDynObj =
                    FLOW_DEF_PROC_WITHOUT_ENTRY_ENTITY_SERVICE.generateEmptyDynamicObject("pbs_flowdefproc_new");
            // Setting the id explicitly keeps it equal to the value written into each node's
            // defproc field below.
            flowDefProcDynObj.set("id", defProcId);
            buildFlowDefProcDyn(flowDefProcDynObj, flowDefProcItem);
            List<FlowNodeItemBo> nodes = flowDefProcItem.getNodes();
            DynamicObjectCollection nodeEntry = new DynamicObjectCollection();
            Map<Long, DynamicObject> checkNodeMap = new HashMap<>(16);
            for (FlowNodeItemBo node : nodes) {
                DynamicObject nodeDynObj =
                        FLOW_DEF_NODE_ENTITY_SERVICE.generateEmptyDynamicObject("pbs_flowdefnode");
                // This id is the only link from node to proc; nodes are not placed in any proc
                // entry collection.
                nodeDynObj.set("defproc", defProcId);
                buildNodeDyn(nodeDynObj, node, checkNodeMap);

                List<NodeRoleBo> nodeRoleList = node.getNodeRoleList();
                // Roles are added as rows of the node's own roleentry, so they are saved together
                // with the node.
                DynamicObjectCollection roleEntry = nodeDynObj.getDynamicObjectCollection("roleentry");
                Map<Long, DynamicObject> checkRoleMap = new HashMap<>(16);
                for (NodeRoleBo nodeRole : nodeRoleList) {
                    DynamicObject roleDynObj = roleEntry.addNew();
                    buildRoleDyn(roleDynObj, nodeRole, checkRoleMap);
                }
                nodeEntry.add(nodeDynObj);
            }
            nodeCollection.addAll(nodeEntry);
            dynamicObjects.add(flowDefProcDynObj);
        }
        // Nodes are saved before procs. The proc ids they reference were assigned above, so this
        // order does not depend on the proc save.
        FLOW_DEF_NODE_ENTITY_SERVICE.save(nodeCollection);
        Object[] saveRet = FLOW_DEF_PROC_WITHOUT_ENTRY_ENTITY_SERVICE.save(
                (DynamicObject[]) dynamicObjects.toArray(new DynamicObject[0]));
        // Ids are collected from the returned objects in save-result order; an empty result leaves
        // the list empty.
        if (!HRObjectUtils.isEmpty(saveRet)) {
            for (Object o : saveRet) {
                DynamicObject dyn = (DynamicObject) o;
                procIds.add(dyn.getLong("id"));
            }
        }
        return procIds;
    }

    /**
     * Copies the proc header fields from the item. Number and name both take the flow name, and
     * creator is the user of the current request.
     */
    private void buildFlowDefProcDyn(DynamicObject flowDefProcDynObj, FlowDefProcItemBo flowDefProcItem) {
        flowDefProcDynObj.set("number", flowDefProcItem.getFlowName());
        flowDefProcDynObj.set("name", flowDefProcItem.getFlowName());
        flowDefProcDynObj.set("ismatrixproc", flowDefProcItem.isMatrixProc());
        flowDefProcDynObj.set("ismajorproc", flowDefProcItem.isMajorProc());
        flowDefProcDynObj.set("workflowtype", flowDefProcItem.getWorkflowtype());
        flowDefProcDynObj.set("index", flowDefProcItem.getFlowSeq());
        flowDefProcDynObj.set("creator", RequestContext.get().getCurrUserId());
    }

    /**
     * Copies node fields and, depending on handler type, fills either userentry (appointed users)
     * or postentry (appointed posts). For any other handler type neither collection is touched.
     * Each filled collection is cleared first, so it holds exactly the ids from
     * getMultiUserOrPost, in their order.
     */
    private void buildNodeDyn(DynamicObject nodeDynObj, FlowNodeItemBo node, Map<Long, DynamicObject> checkNodeMap) {
        nodeDynObj.set("sourcenodeid", node.getSourceNodeId());
        nodeDynObj.set("entryseq", node.getNodeSeq());
        nodeDynObj.set("ismajornode", node.isMajorNode());
        nodeDynObj.set("ismatrixnode", node.isMatrixNode());
        nodeDynObj.set("majornodeseq", node.getMajorNodeSeq());
        nodeDynObj.set("nodename", node.getNodeName());
        nodeDynObj.set("nodetype", node.getNodeType());
        nodeDynObj.set("nodeweight", node.getNodeWeight());
        nodeDynObj.set("handlertype", node.getHandlerType());
        nodeDynObj.set("appointemp", node.getAppointment());

        if (RoleTypeConstants.APPOINTOR.equals(node.getHandlerType())) {
            DynamicObjectCollection userEntry = nodeDynObj.getDynamicObjectCollection("userentry");
            userEntry.clear();
            // Each user row pairs the user id with the depemp id found for it in the node's user
            // list, or 0 when none matches.
            for (Long userId : node.getMultiUserOrPost()) {
                Long depempId = getPersonId(userId, node.getUserBoList());
                DynamicObject userDy = userEntry.addNew();
                userDy.set("user", userId);
                userDy.set("depemp", depempId);
            }
        } else if (RoleTypeConstants.APPOINT_POSITION.equals(node.getHandlerType())) {
            DynamicObjectCollection postEntry = nodeDynObj.getDynamicObjectCollection("postentry");
            postEntry.clear();
            for (Long postId : node.getMultiUserOrPost()) {
                DynamicObject postDy = postEntry.addNew();
                postDy.set("post", postId);
            }
        }
        nodeDynObj.set("crossscore", node.isCrossScore());
        nodeDynObj.set("supporttotalscore", node.isSupportTotalScore());
        nodeDynObj.set("iscopy", node.isCopy());
        // Copy targets are written only for copy nodes; otherwise both fields are stored as 0,
        // whatever the item holds.
        if (node.isCopy()) {
            nodeDynObj.set("copyperson", node.getCopyPerson());
            nodeDynObj.set("copyappointperson", node.getCopyAppointPerson());
        } else {
            nodeDynObj.set("copyperson", 0L);
            nodeDynObj.set("copyappointperson", 0L);
        }
        nodeDynObj.set("manualop", node.isManualop());
        nodeDynObj.set("sameauditjump", node.isSameauditjump());
        nodeDynObj.set("adjusetscorelowerlimit", node.getAdjusetScoreLowerlimit());
        nodeDynObj.set("adjustscoreuplimit", node.getAdjustScoreUplimit());
        checkNodeMap.put(node.getId(), nodeDynObj);
    }

    /**
     * 获取配置用户对应的任职人员ID，未找到时返回0
     */
    private Long getPersonId(Long userId, List<FlowUserBo> userBoList) {
        // A userId of 0 or an empty list skips the search. Otherwise the first entry whose userId
        // equals userId wins; for example, entries (5, 100) and (5, 200) for user 5 give 100.
        if (CollectionUtils.isNotEmpty(userBoList) && 0L != userId) {
            List<Long> depempId =
                    userBoList.stream().filter(user -> user.getUserId().equals(userId)).map(FlowUserBo::getDepempId)
                            .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(depempId)) {
                return depempId.get(0);
            }
        }
        return 0L;
    }

    /**
     * Role counterpart of buildNodeDyn. It copies role fields and, by role type, fills either
     * roleuserentry with user and depemp pairs or rolepostentry with post ids, clearing the target
     * collection first.
     */
    private void buildRoleDyn(DynamicObject roleDynObj, NodeRoleBo nodeRole, Map<Long, DynamicObject> checkRoleMap) {
        roleDynObj.set("seq", nodeRole.getRoleSeq());
        roleDynObj.set("roletype", nodeRole.getRoleType());
        roleDynObj.set("roleweight", nodeRole.getRoleWeight());
        roleDynObj.set("confjson", nodeRole.getConfjson());
        roleDynObj.set("secondtype", nodeRole.getSecondType());
        roleDynObj.set("secondf7", nodeRole.getSecondF7());
        roleDynObj.set("issameorg", nodeRole.isIssameOrg());
        roleDynObj.set("outflow", nodeRole.getOutFlow());
        roleDynObj.set("minnum", nodeRole.getMinNum());
        roleDynObj.set("turnoversort", nodeRole.getTurnoverSort());
        // The literal text "null" as a role name is stored as an empty string.
        roleDynObj.set("rolename", "null".equals(nodeRole.getRoleName()) ? "" : nodeRole.getRoleName());
        roleDynObj.set("reviewercanedit", nodeRole.isReviewercanedit());
        roleDynObj.set("evaviewperm", nodeRole.getEvaviewPerm());
        roleDynObj.set("ishideevaname", nodeRole.getIsHideEvaname());
        if (RoleTypeConstants.APPOINTOR.equals(nodeRole.getRoleType())) {
            DynamicObjectCollection userEntry = roleDynObj.getDynamicObjectCollection("roleuserentry");
            userEntry.clear();
            for (Long userId : nodeRole.getMultiUserOrPost()) {
                Long depempId = getPersonId(userId, nodeRole.getUserBoList());
                DynamicObject userDy = userEntry.addNew();
                userDy.set("roleuser", userId);
                userDy.set("roledepemp", depempId);
            }
        } else if (RoleTypeConstants.APPOINT_POSITION.equals(nodeRole.getRoleType())) {
            DynamicObjectCollection postEntry = roleDynObj.getDynamicObjectCollection("rolepostentry");
            postEntry.clear();
            for (Long postId : nodeRole.getMultiUserOrPost()) {
                DynamicObject postDy = postEntry.addNew();
                postDy.set("rolepost", postId);
            }
        }
        checkRoleMap.put(nodeRole.getId(), roleDynObj);
    }

    /**
     * 校验流程配置信息
     * @param workflows 查询当前编码下的流程
     * @param currWorkFlow 当前待保存的流程
     * @param checkFlowBos 校验流程结果
     * @return 是否校验通过
     */
    public boolean validatorFlowData(DynamicObject[] workflows, DynamicObject currWorkFlow,
                                     List<CheckFlowBo> checkFlowBos) {
        // Only the first name equal to currName is removed below; it is taken to be the current
        // workflow's own entry, so if the name still occurs, another workflow already uses it.
        // Example: names [A, B, A] with currName A become [B, A], which still contains A, so a
        // flow-repeat entry is added. Names [A, B] become [B] and pass.
        List<String> names = Stream.of(workflows).map(it -> it.getString("name")).collect(Collectors.toList());
        String currName = currWorkFlow.getString("name");
        for (String name : names) {
            if (HRStringUtils.equals(name, currName)) {
                names.remove(name);
                break;
            }
        }
        // flag records only this name check. It is passed on to the detailed validation, where it
        // becomes the starting value for the sub-process and node name results.
        boolean flag = true;
        if (names.contains(currName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(currName, FlowCheckConfigConstants.getCheckTypeFlow(), currName,
                    FlowCheckConfigConstants.getCheckClassifyUnique(),
                    FlowCheckConfigConstants.getCheckInfoFlowRepeat());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        // 获取当前将要保存的流程配置信息
        DynamicObjectCollection entryentity = currWorkFlow.getDynamicObjectCollection("entryentity");
        // Each entry row of the workflow references one proc. Those procs and their nodes are
        // loaded in two batch reads and handed to the private overload.
        List<Long> procIds =
                (List<Long>) entryentity.stream().map(proc -> proc.getLong("flowdefproc")).collect(Collectors.toList());
        DynamicObject[] flowDefProcs = getFlowDefProcWithoutEntry(procIds);
        Map<Long, List<DynamicObject>> keyProcValNode = getFlowDefNode(procIds);
        // The workflow name is read again here so the overload can report it as missing when
        // empty.
        return validatorFlowData(flag, currWorkFlow.getString("name"),
                flowDefProcs, keyProcValNode, checkFlowBos);
    }

    /**
     * Adds a uniqueness entry when flowName already appears in flowNames, then records flowName in
     * every case, so the second and later occurrences are reported. Returns false on a repeat,
     * otherwise the incoming flag unchanged.
     */
    private boolean checkFlowName(String flowName, ArrayList<String> flowNames,
                                  List<CheckFlowBo> checkFlowBos, boolean flag) {
        if (flowNames.contains(flowName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeFlow(), flowName,
                    FlowCheckConfigConstants.getCheckClassifyUnique(),
                    FlowCheckConfigConstants.getCheckInfoFlowMatrixRepeat());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        flowNames.add(flowName);
        return flag;
    }

    /**
     * Reports an empty node name as a required-field problem, or a name longer than 60 characters
     * as a node-configuration problem; only one of the two can be added. Returns false on either,
     * otherwise the incoming flag.
     */
    private boolean checkNodeName(String flowName, String nodeName, List<CheckFlowBo> checkFlowBos,
                                  boolean flag) {
        if (HRStringUtils.isEmpty(nodeName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoNodeNameMust());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        } else if (nodeName.length() > 60) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                    FlowCheckConfigConstants.getCheckInfoNodeNameMaxLength());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        return flag;
    }

    /**
     * Runs three node checks and returns true only when all three pass; the incoming flag is
     * overwritten, not combined. nodeNames holds the non-empty names already seen in the current
     * proc, so a repeated name is reported on its second and later occurrences.
     */
    private boolean checkNode(ArrayList<String> nodeNames, DynamicObject node, String flowName,
                              List<CheckFlowBo> checkFlowBos, boolean flag) {
        String nodeName = node.getString("nodename");
        Long nodeType = node.getLong("nodetype.id");
        Long handlerType = node.getLong("handlertype.id");
        long appointemp = node.getLong("appointemp");
        boolean nodeTypeNotnullCheck = true;
        boolean auditNodeCheck = true;
        boolean nodeNameRepeatCheck = true;
        // A missing or zero node type skips the audit-handler check, because that check sits in
        // the else branch.
        if (null == nodeType || nodeType.equals(0L)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoNodeTypeMust());
            checkFlowBos.add(checkFlowBo);
            nodeTypeNotnullCheck = false;
        } else if ((0L == handlerType
                || RoleTypeConstants.APPOINTOR.equals(handlerType) && 0L == appointemp)
                && NodeTypeConstants.EVALUATE_AUDIT.equals(nodeType)) {
            // Reached for an evaluate-audit node whose handler type is 0, or is APPOINTOR with
            // appointemp 0. Because && binds tighter than ||, the audit-type test applies to both
            // cases.
            String checkInfo = FlowCheckConfigConstants.getCheckInfoNodeApproveMust();
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(), checkInfo);
            checkFlowBos.add(checkFlowBo);
            auditNodeCheck = false;
        }
        if (nodeNames.contains(nodeName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyUnique(),
                    FlowCheckConfigConstants.getCheckInfoNodeRepeat());
            checkFlowBos.add(checkFlowBo);
            nodeNameRepeatCheck = false;
        }
        // Empty names are never recorded, so several unnamed nodes do not trigger the repeat check
        // against each other.
        if (HRStringUtils.isNotEmpty(nodeName)) {
            nodeNames.add(nodeName);
        }
        flag = nodeTypeNotnullCheck && auditNodeCheck && nodeNameRepeatCheck;
        return flag;
    }

    /**
     * Checks one role of a node, adds an entry for each failed rule, and returns false if any rule
     * failed, otherwise the incoming flag. roleNameList collects the names already seen on this
     * node so that duplicates are reported.
     */
    private boolean checkRole(DynamicObject role, String flowName, String nodeName,
                              List<CheckFlowBo> checkFlowBos, boolean flag, Long nodeType,
                              List<String> roleNameList) {
        // The role name is a locale string; its value for the current locale is the one checked.
        String roleName = role.getLocaleString("rolename").getLocaleValue();
        // An empty name and an over-long name are mutually exclusive reports; the length limit is
        // 60 characters.
        if (HRStringUtils.isEmpty(roleName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoRoleNameIsEmpty());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        } else if (roleName.length() > 60) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyRoleConf(),
                    FlowCheckConfigConstants.getCheckInfoRoleNameMaxLength());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        // Empty names are never reported as duplicates, but the else branch still appends them to
        // roleNameList.
        if (roleNameList.contains(roleName) && !HRStringUtils.isEmpty(roleName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyUnique(),
                    FlowCheckConfigConstants.getCheckInfoRoleRepeat(roleName));
            checkFlowBos.add(checkFlowBo);
            flag = false;
        } else {
            roleNameList.add(roleName);
        }
        // A role without a type is reported and skips the type-specific checks below.
        if (HRStringUtils.isEmpty(role.getString("roletype"))) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoRoleTypeMust());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        } else {
            Long roletype = role.getLong("roletype.id");
            // For the messages below only, an empty or "null" role name is replaced by the role
            // type's name.
            if (HRStringUtils.isEmpty(roleName) || "null".equalsIgnoreCase(roleName)) {
                roleName = role.getDynamicObject("roletype").getString("name");
            }
            // A department-head role needs a secondf7 value; null and 0 both count as missing.
            if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roletype)
                    && (null == role.get("secondf7")
                    || role.get("secondf7").equals(0L))) {
                CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckClassifyRoleConf(),
                        roleName, FlowCheckConfigConstants.getCheckClassifyMust(),
                        FlowCheckConfigConstants.getAppointDepIsEmpty());
                checkFlowBos.add(checkFlowBo);
                flag = false;
            }
            // A position role with no secondf7 still passes if it has at least one rolepostentry
            // row; it is reported only when both are missing.
            if (RoleTypeConstants.APPOINT_POSITION.equals(roletype)
                    && (null == role.get("secondf7")
                    || role.get("secondf7").equals(0L))) {
                DynamicObjectCollection rolepost = role.getDynamicObjectCollection("rolepostentry");
                if (rolepost.isEmpty()) {
                    CheckFlowBo checkFlowBo = new CheckFlowBo(flowName,
                            FlowCheckConfigConstants.getCheckClassifyRoleConf(), roleName,
                            FlowCheckConfigConstants.getCheckClassifyMust(),
                            FlowCheckConfigConstants.getAppointPosIsEmpty());
                    checkFlowBos.add(checkFlowBo);
                    flag = false;
                }
            }
        }
        // When outflow is "20", minnum must lie in 1..20 inclusive. For example, 0 or 21 is
        // reported, while 1 and 20 pass.
        if (HRStringUtils.equals("20", role.getString("outflow"))
                && (role.getInt("minnum") < 1 || role.getInt("minnum") > 20)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoRoleNumMinMust());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        // Roles on evaluate-score nodes must have a turnoversort; null and "0" are both treated as
        // unset.
        if (null != nodeType && nodeType.equals(NodeTypeConstants.EVALUATE_SCORE) && (
                null == role.getString("turnoversort") || "0".equals(role.getString("turnoversort")))) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoRoleSortMust());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        return flag;
    }

    /**
     * Walks each proc together with its nodes and roles, keeping one boolean per rule family. Each
     * family starts true and turns false when any check in it fails, and the result is the
     * conjunction of all of them. Entries are appended to checkFlowBos as problems are found, so
     * the list can hold several entries even when a node loop is cut short.
     */
    private boolean validatorFlowData(boolean flag, String flowName, DynamicObject[] flowDefProcs,
                                      Map<Long, List<DynamicObject>> keyProcValNode, List<CheckFlowBo> checkFlowBos) {
        ArrayList<String> flowNames = new ArrayList<>();
        ArrayList<String> nodeNames = new ArrayList<>();
        boolean flowNameCheckFlag = true;
        boolean nodeNumCheckFlag = true;
        boolean roleNumCheckFlag = true;
        boolean nodeNameCheckFlag = true;
        boolean nodeTypeCheckFlag = true;
        boolean weightCheckFlag = true;
        boolean subflowNameCheckFlag = true;
        boolean adjustScoreCheckFlag = true;
        boolean auditCountCheckFlag = true;
        boolean copyPersonCheckFlag = true;
        boolean substituteCheckFlag = true;
        boolean roleCheckFlag = true;
        // Unlike the other flags, this one starts false and is never reset. It becomes true when
        // any node has the interview-write type, or when a proc that has nodes carries a non-empty
        // workflowtype other than "3". The final result requires it to be true.
        boolean interviewFlowWriteNodeCheck = false;
        // An empty workflow name is reported, but validation of the procs still continues.
        if (HRStringUtils.isEmpty(flowName)) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeFlow(), flowName,
                    FlowCheckConfigConstants.getCheckClassifyMust(),
                    FlowCheckConfigConstants.getCheckInfoWorkflowNameIsEmpty());
            checkFlowBos.add(checkFlowBo);
            flowNameCheckFlag = false;
        }
        for (DynamicObject flowDefProc : flowDefProcs) {
            // Each sub-process's own name is checked for duplicates within this workflow.
            subflowNameCheckFlag =
                    checkFlowName(flowDefProc.getString("name"), flowNames, checkFlowBos, flag)
                            && subflowNameCheckFlag;
            // Node lists come from getFlowDefNode and are already sorted by entryseq. A proc
            // missing from the map is treated like one with no nodes.
            List<DynamicObject> nodeEntry = keyProcValNode.get(flowDefProc.getLong("id"));
            if (!CollectionUtils.isEmpty(nodeEntry)) {
                // Node names are unique per proc only: the list is emptied before each proc's
                // nodes are checked.
                nodeNames.clear();
                for (DynamicObject node : nodeEntry) {
                    String nodeName = node.getString("nodename");
                    // checkNodeName receives the caller's flag and returns it when the name is
                    // fine, so a duplicate workflow name found earlier also turns this flag false.
                    nodeNameCheckFlag =
                            checkNodeName(flowName, nodeName, checkFlowBos, flag)
                                    && nodeNameCheckFlag;
                    Long nodeType = node.getLong("nodetype.id");
                    if (NodeTypeConstants.INTERVIEW_WRITE.equals(nodeType)) {
                        interviewFlowWriteNodeCheck = true;
                    }
                    nodeTypeCheckFlag =
                            checkNode(nodeNames, node, flowName, checkFlowBos, flag)
                                    && nodeTypeCheckFlag;
                    // Once checkNode has failed for any node, nodeTypeCheckFlag stays false. This
                    // break then ends each later proc's node loop right after its first node's
                    // checkNode, skipping the role, copy and handler checks for the remaining
                    // nodes.
                    if (!nodeTypeCheckFlag) {
                        break;
                    }
                    DynamicObjectCollection roleEntry = node.getDynamicObjectCollection("roleentry");
                    // A node must have at least one role; roles are checked only when present.
                    if (roleEntry.isEmpty()) {
                        CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(),
                                nodeName, FlowCheckConfigConstants.getCheckClassifyRoleConf(),
                                FlowCheckConfigConstants.getCheckInfoRoleCount());
                        checkFlowBos.add(checkFlowBo);
                        roleNumCheckFlag = false;
                    } else {
                        // Role names must be unique within a node, so a fresh list is created for
                        // each node.
                        List<String> roleNameList = new ArrayList<>(10);
                        for (DynamicObject roleObj : roleEntry) {
                            roleCheckFlag =
                                    checkRole(roleObj, flowName, nodeName, checkFlowBos, roleCheckFlag,
                                            node.getLong("nodetype.id"), roleNameList) && roleCheckFlag;
                        }
                    }
                    // The adjust-score limit check runs only for batch-adjust-sum-score nodes in
                    // procs whose workflowtype is "2".
                    if (!HRStringUtils.isEmpty(flowDefProc.getString("workflowtype")) && flowDefProc.getString("workflowtype")
                            .equals("2") && NodeTypeConstants.BATCH_ADJUSTSUMSCORE.longValue() == node.getLong(
                            "nodetype.id")) {
                        adjustScoreCheckFlag = checkAdjustScore(node, flowName, nodeName, checkFlowBos)
                                && adjustScoreCheckFlag;
                    }
                    // A copy node needs a copy person. When that person is of the department-head
                    // or position type, copyappointperson must also be set; null and 0 both count
                    // as unset.
                    if (node.getBoolean("iscopy")) {
                        if (null == node.get("copyperson") || node.get("copyperson").equals(0L)) {
                            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName,
                                    FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                                    FlowCheckConfigConstants.getCheckClassifyMust(),
                                    FlowCheckConfigConstants.getCopyPersonIsEmpty());
                            checkFlowBos.add(checkFlowBo);
                            copyPersonCheckFlag = false;
                        } else {
                            if (RoleTypeConstants.APPOINT_DEPHEADER.equals(node.getLong("copyperson.id"))
                                    && (null == node.get("copyappointperson")
                                    || node.get("copyappointperson").equals(0L))) {
                                CheckFlowBo checkFlowBo =
                                        new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                                                FlowCheckConfigConstants.getCheckClassifyMust(),
                                                FlowCheckConfigConstants.getAppointDepIsEmpty());
                                checkFlowBos.add(checkFlowBo);
                                copyPersonCheckFlag = false;
                            }
                            if (RoleTypeConstants.APPOINT_POSITION.equals(node.getLong("copyperson.id"))
                                    && (null == node.get("copyappointperson")
                                    || node.get("copyappointperson").equals(0L))) {
                                CheckFlowBo checkFlowBo = new CheckFlowBo(flowName,
                                        FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                                        FlowCheckConfigConstants.getCheckClassifyMust(),
                                        FlowCheckConfigConstants.getAppointPosIsEmpty());
                                checkFlowBos.add(checkFlowBo);
                                copyPersonCheckFlag = false;
                            }
                        }
                    }
                    // Handler settings are checked only when a handler type is set.
                    // Department-head handlers need appointemp. Position and appointor handlers
                    // without appointemp pass only if postentry or userentry, respectively, has
                    // rows.
                    if (null != node.get("handlertype")) {
                        if (RoleTypeConstants.APPOINT_DEPHEADER.equals(node.getLong("handlertype.id"))
                                && (null == node.get("appointemp")
                                || node.get("appointemp").equals(0L))) {
                            CheckFlowBo checkFlowBo =
                                    new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                                            FlowCheckConfigConstants.getCheckClassifyMust(),
                                            FlowCheckConfigConstants.getAppointDepIsEmpty());
                            checkFlowBos.add(checkFlowBo);
                            substituteCheckFlag = false;
                        }
                        if (RoleTypeConstants.APPOINT_POSITION.equals(node.getLong("handlertype.id"))
                                && (null == node.get("appointemp")
                                || node.get("appointemp").equals(0L))) {
                            DynamicObjectCollection postEntry = node.getDynamicObjectCollection("postentry");
                            if (postEntry.isEmpty()) {
                                CheckFlowBo checkFlowBo =
                                        new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                                                FlowCheckConfigConstants.getCheckClassifyMust(),
                                                FlowCheckConfigConstants.getAppointPosIsEmpty());
                                checkFlowBos.add(checkFlowBo);
                                substituteCheckFlag = false;
                            }
                        }
                        if (RoleTypeConstants.APPOINTOR.equals(node.getLong("handlertype.id"))
                                && (null == node.get("appointemp")
                                || node.get("appointemp").equals(0L))) {
                            DynamicObjectCollection userEntry = node.getDynamicObjectCollection("userentry");
                            if (userEntry.isEmpty()) {
                                CheckFlowBo checkFlowBo = new CheckFlowBo(flowName,
                                        FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                                        FlowCheckConfigConstants.getCheckClassifyMust(),
                                        FlowCheckConfigConstants.getSubstituteNameIsEmpty());
                                checkFlowBos.add(checkFlowBo);
                                substituteCheckFlag = false;
                            }
                        }
                    }
                }
                // For workflowtype "3", an entry is added when no interview-write node has been
                // seen yet. The flag is shared across procs, so a write node in an earlier proc
                // also satisfies this check. Any other non-empty type sets the flag true.
                if (!HRStringUtils.isEmpty(flowDefProc.getString("workflowtype"))) {
                    if (flowDefProc.getString("workflowtype").equals("3")) {
                        if (!interviewFlowWriteNodeCheck) {
                            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName,
                                    FlowCheckConfigConstants.getCheckTypeFlow(), flowName,
                                    FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                                    FlowCheckConfigConstants.getCheckInterviewFlowWriteNodeMust());
                            checkFlowBos.add(checkFlowBo);
                        }
                    } else {
                        interviewFlowWriteNodeCheck = true;
                    }
                }
                // Weights and the single-audit-node rule apply only to type "2" procs. These flags
                // combine across procs, so any failing type "2" proc fails the flow.
                if (!HRStringUtils.isEmpty(flowDefProc.getString("workflowtype")) && flowDefProc.getString("workflowtype")
                        .equals("2")) {
                    weightCheckFlag = checkWeight(nodeEntry, flowName, nodeNames, checkFlowBos) && weightCheckFlag;
                    auditCountCheckFlag = checkAuditCount(nodeEntry, flowName, checkFlowBos) && auditCountCheckFlag;
                }
            } else {
                // A proc with no nodes is reported as a flow-level node-count problem.
                CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeFlow(),
                        flowName, FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                        FlowCheckConfigConstants.getCheckInfoNodeCount());
                checkFlowBos.add(checkFlowBo);
                nodeNumCheckFlag = false;
            }
        }

        // The incoming flag is not part of this conjunction; it affects the result only through
        // the sub-process and node name flags computed above.
        flag = flowNameCheckFlag && nodeNumCheckFlag
                && roleNumCheckFlag && nodeNameCheckFlag
                && nodeTypeCheckFlag && weightCheckFlag
                && subflowNameCheckFlag && adjustScoreCheckFlag
                && auditCountCheckFlag && copyPersonCheckFlag
                && substituteCheckFlag && roleCheckFlag
                && interviewFlowWriteNodeCheck;

        return flag;
    }

    /**
     * Validates the adjust-score limits of one node. Both limits equal to zero is reported as a
     * zero-limit problem; otherwise an upper limit below the lower one is reported. Examples: (0,
     * 0) fails the first rule, (5, 3) fails the second, and (0, 10) and (3, 3) pass.
     */
    private boolean checkAdjustScore(DynamicObject node, String flowName, String nodeName,
                                     List<CheckFlowBo> checkFlowBos) {
        BigDecimal adjusetscorelowerlimit = node.getBigDecimal("adjusetscorelowerlimit");
        BigDecimal adjustscoreuplimit = node.getBigDecimal("adjustscoreuplimit");
        BigDecimal zeroLimit = new BigDecimal(0);
        // The inner test only runs when one limit is zero, so together the two tests are true
        // exactly when both limits are zero. compareTo is used so that values differing only in
        // scale, such as 0 and 0.00, still count as equal.
        if (adjusetscorelowerlimit.compareTo(zeroLimit) == 0 || adjustscoreuplimit.compareTo(
                zeroLimit) == 0) {
            if (adjusetscorelowerlimit.compareTo(adjustscoreuplimit) == 0) {
                CheckFlowBo checkFlowBo =
                        new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(),
                                nodeName, FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                                FlowCheckConfigConstants.checkAdjustScoreLimitZero());
                checkFlowBos.add(checkFlowBo);
                return Boolean.FALSE;
            }
        }
        if (adjustscoreuplimit.compareTo(adjusetscorelowerlimit) < 0) {
            CheckFlowBo checkFlowBo =
                    new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), nodeName,
                            FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                            FlowCheckConfigConstants.checkAdjustScore());
            checkFlowBos.add(checkFlowBo);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Allows at most one evaluate-audit node per proc. With two or more, one entry naming each
     * audit node is added and false is returned.
     */
    private boolean checkAuditCount(List<DynamicObject> nodeEntry, String flowName,
                                    List<CheckFlowBo> checkFlowBos) {
        List<String> auditNodeList = new ArrayList<>();
        for (DynamicObject node : nodeEntry) {
            if (NodeTypeConstants.EVALUATE_AUDIT.longValue() == node.getLong("nodetype.id")) {
                String nodeName = node.getString("nodename");
                // Names are collected so that every audit node, not just the extra ones, gets its
                // own entry.
                auditNodeList.add(nodeName);
            }
        }
        if (auditNodeList.size() > 1) {
            for (String nodeName : auditNodeList) {
                CheckFlowBo checkFlowBo =
                        new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(),
                                nodeName, FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                                FlowCheckConfigConstants.getOnlyOneAuditNode());
                checkFlowBos.add(checkFlowBo);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Requires the weights of all nodes other than evaluate-audit and batch-adjust-sum-score nodes
     * to add up to exactly 100, and each such node's role weights to add up to exactly 100.
     * Excluded node types contribute nothing and are never checked. Example: scored nodes weighted
     * 60 and 40, with roles 70 + 30 and 100, pass; node weights 60 and 30 add one flow-level
     * entry.
     */
    private boolean checkWeight(List<DynamicObject> nodeEntry, String flowName, ArrayList<String> nodeNames,
                                List<CheckFlowBo> checkFlowBos) {
        boolean flag = true;
        double nodeWeightTotal = 0;
        for (DynamicObject node : nodeEntry) {
            String nodeName = node.getString("nodename");
            if (!NodeTypeConstants.EVALUATE_AUDIT.equals(node.getLong("nodetype.id")) && !NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(
                    node.getLong("nodetype.id"))) {
                // Weights are stored as strings and parsed with Double.parseDouble before summing.
                nodeWeightTotal += Double.parseDouble(node.getString("nodeweight"));
            }
            DynamicObjectCollection roleEntry = node.getDynamicObjectCollection("roleentry");
            double roleWeightTotal = 0;
            for (DynamicObject role : roleEntry) {
                if (!NodeTypeConstants.EVALUATE_AUDIT.equals(node.getLong("nodetype.id")) && !NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(
                        node.getLong("nodetype.id"))) {
                    roleWeightTotal += Double.parseDouble(role.getString("roleweight"));
                }
            }
            // A scored node with no roles has a role total of 0 and is therefore reported.
            if (Math.abs(100 - roleWeightTotal) > 0 && !NodeTypeConstants.EVALUATE_AUDIT.equals(
                    node.getLong("nodetype.id")) && !NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(
                    node.getLong("nodetype.id"))) {
                CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(),
                        nodeName, FlowCheckConfigConstants.getCheckClassifyWeight(),
                        FlowCheckConfigConstants.getCheckInfoRoleWeight());
                checkFlowBos.add(checkFlowBo);
                flag = false;
            }
        }
        // Any deviation from 100 fails because the comparison is exact. It also fails when the
        // proc has no scored nodes, since the total then stays 0.
        if (Math.abs(100 - nodeWeightTotal) > 0) {
            CheckFlowBo checkFlowBo = new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeFlow(), flowName,
                    FlowCheckConfigConstants.getCheckClassifyWeight(),
                    FlowCheckConfigConstants.getCheckInfoNodeWeight());
            checkFlowBos.add(checkFlowBo);
            flag = false;
        }
        return flag;
    }

    /**
     * Reads the given procs and their nodes back into two output lists supplied by the caller.
     * flowDefProcs receives the display model (FlowDefProcBo with FlowNodeBo entries), and
     * flowDefProcItems receives the edit model (FlowDefProcItemBo with FlowNodeItemBo and
     * NodeRoleBo entries). Both lists get one element per loaded proc, in the order the proc read
     * returns them, and are appended to, not cleared.
     */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems,
                             List<Long> procIds) {
        DynamicObject[] defProcs = getFlowDefProcWithoutEntry(procIds);
        Map<Long, List<DynamicObject>> keyProcValNode = getFlowDefNode(procIds);
        for (DynamicObject dyn : defProcs) {
            FlowDefProcBo flowDefProc = new FlowDefProcBo();
            FlowDefProcItemBo flowDefProcItem = new FlowDefProcItemBo();
            long defProcId = dyn.getLong("id");
            flowDefProcItem.setId(defProcId);
            // A proc without nodes yields empty node lists rather than a null lookup.
            List<DynamicObject> nodeEntry = keyProcValNode.getOrDefault(defProcId, Collections.emptyList());
            LinkedList<FlowNodeBo> nodes = new LinkedList<>();
            LinkedList<FlowNodeItemBo> itemNodes = new LinkedList<>();
            for (DynamicObject node : nodeEntry) {
                FlowNodeBo flowNode = new FlowNodeBo();
                flowNode.setNodeSeq(node.getInt("entryseq"));
                flowNode.setNodeName(node.getString("nodename"));
                // nodeweight is parsed from its string form; the item below reuses this parsed
                // value.
                flowNode.setNodeWeight(Double.parseDouble(node.getString("nodeweight")));
                // A node is last when its entryseq equals the number of nodes, which relies on
                // sequences 1..n. For example, with 3 nodes only the one with entryseq 3 is last.
                flowNode.setIsLast(nodeEntry.size() == node.getInt("entryseq"));
                flowNode.setNodeTypeName(node.getString("nodetype.name"));
                flowNode.setNodeTypeCode(node.getString("nodetype.number"));
                nodes.add(flowNode);

                FlowNodeItemBo flowNodeItem = new FlowNodeItemBo();
                flowNodeItem.setIsLast(nodeEntry.size() == node.getInt("entryseq"));
                flowNodeItem.setId(node.getLong("id"));
                flowNodeItem.setSourceNodeId(node.getLong("sourcenodeid"));
                flowNodeItem.setNodeName(flowNode.getNodeName());
                long nodetype = node.getLong("nodetype.id");
                flowNodeItem.setNodeType(nodetype);
                flowNodeItem.setNodeWeight(flowNode.getNodeWeight());
                flowNodeItem.setNodeSeq(flowNode.getNodeSeq());
                flowNodeItem.setHandlerType(node.getLong("handlertype.id"));
                flowNodeItem.setIsMajorNode(node.getBoolean("ismajornode"));
                flowNodeItem.setIsMatrixNode(node.getBoolean("ismatrixnode"));
                flowNodeItem.setAppointment(node.getLong("appointemp"));
                List<Long> ids = new ArrayList<>(10);
                // Mirror of buildNodeDyn. Appointor handlers rebuild user ids and user/depemp
                // pairs from userentry, position handlers rebuild post ids from postentry, and any
                // other handler gets an empty id list.
                if (RoleTypeConstants.APPOINTOR.equals(flowNodeItem.getHandlerType())) {
                    List<FlowUserBo> userBos = new ArrayList<>(10);
                    DynamicObjectCollection userEntry = node.getDynamicObjectCollection("userentry");
                    for (DynamicObject user : userEntry) {
                        DynamicObject dataUser = user.getDynamicObject("user");
                        // Rows whose user reference is empty are skipped, so neither the id list
                        // nor the user list contains them.
                        if (!HRObjectUtils.isEmpty(dataUser)) {
                            long depempId = user.getLong("depemp.id");
                            FlowUserBo userBo = new FlowUserBo();
                            long userId = dataUser.getLong("id");
                            ids.add(userId);
                            userBo.setUserId(userId);
                            userBo.setDepempId(depempId);
                            userBos.add(userBo);
                        }
                    }
                    flowNodeItem.setMultiUserOrPost(ids);
                    flowNodeItem.setUserBoList(userBos);
                } else if (RoleTypeConstants.APPOINT_POSITION.equals(flowNodeItem.getHandlerType())) {
                    DynamicObjectCollection postEntry = node.getDynamicObjectCollection("postentry");
                    for (DynamicObject post : postEntry) {
                        ids.add(post.getLong("post.id"));
                    }
                    flowNodeItem.setMultiUserOrPost(ids);
                } else {
                    flowNodeItem.setMultiUserOrPost(ids);
                }
                flowNodeItem.setCrossScore(node.getBoolean("crossscore"));
                flowNodeItem.setSupportTotalScore(node.getBoolean("supporttotalscore"));
                flowNodeItem.setCopy(node.getBoolean("iscopy"));
                // For non-copy nodes, the copy fields are also reset to 0 on the loaded node
                // object itself, not only on the item; nothing here saves that object.
                if (node.getBoolean("iscopy")) {
                    flowNodeItem.setCopyPerson(node.getLong("copyperson.id"));
                    flowNodeItem.setCopyAppointPerson(node.getLong("copyappointperson"));
                } else {
                    node.set("copyperson", 0L);
                    node.set("copyappointperson", 0L);
                    flowNodeItem.setCopyPerson(0L);
                    flowNodeItem.setCopyAppointPerson(0L);
                }
                flowNodeItem.setManualop(node.getBoolean("manualop"));
                flowNodeItem.setSameauditjump(node.getBoolean("sameauditjump"));
                flowNodeItem.setAdjusetScoreLowerlimit(node.getBigDecimal("adjusetscorelowerlimit"));
                flowNodeItem.setAdjustScoreUplimit(node.getBigDecimal("adjustscoreuplimit"));
                // Roles keep their roleentry order. nodetype is passed so initNodeRole can decide
                // whether the view-permission field applies.
                DynamicObjectCollection roleEntry = node.getDynamicObjectCollection("roleentry");
                LinkedList<NodeRoleBo> nodeRoleList = new LinkedList<>();
                for (DynamicObject dynamicObject : roleEntry) {
                    initNodeRole(nodeRoleList, dynamicObject, nodetype);
                }
                flowNodeItem.setNodeRoleList(nodeRoleList);
                itemNodes.add(flowNodeItem);
            }
            // The display model and the edit item share name, sequence and the major and matrix
            // flags; only the item also carries the proc id and the editable nodes.
            flowDefProc.setFlowSeq(dyn.getInt("index"));
            flowDefProc.setNodes(nodes);
            flowDefProc.setIsMajorProc(dyn.getBoolean("ismajorproc"));
            flowDefProc.setIsMatrixProc(dyn.getBoolean("ismatrixproc"));
            flowDefProc.setFlowName(dyn.getString("name"));
            flowDefProc.setWorkflowType(dyn.getString("workflowtype"));
            flowDefProcs.add(flowDefProc);

            flowDefProcItem.setFlowName(flowDefProc.getFlowName());
            flowDefProcItem.setFlowSeq(flowDefProc.getFlowSeq());
            flowDefProcItem.setIsMajorProc(flowDefProc.isMajorProc());
            flowDefProcItem.setIsMatrixProc(flowDefProc.isMatrixProc());
            flowDefProcItem.setNodes(itemNodes);
            flowDefProcItem.setWorkflowtype(dyn.getString("workflowtype"));
            flowDefProcItems.add(flowDefProcItem);
        }
    }

    /**
     * Converts one role row into a NodeRoleBo and appends it to nodeRoleList. Each call draws a
     * new random six-character alphanumeric flag, so the flag differs on every load and is not
     * stored data.
     */
    private void initNodeRole(LinkedList<NodeRoleBo> nodeRoleList, DynamicObject dynamicObject, Long nodeType) {
        NodeRoleBo nodeRoleBo = new NodeRoleBo();
        nodeRoleBo.setFlag(RandomStringUtils.randomAlphanumeric(6));
        // confjson is kept as text in the record and parsed into a JSON object for the bo.
        nodeRoleBo.setConfjson(JSONObject.parseObject(dynamicObject.getString("confjson")));
        nodeRoleBo.setOutFlow(dynamicObject.getString("outflow"));
        nodeRoleBo.setMinNum(dynamicObject.getInt("minnum"));
        nodeRoleBo.setRoleSeq(dynamicObject.getInt("seq"));
        nodeRoleBo.setRoleType(dynamicObject.getLong("roletype.id"));
        nodeRoleBo.setSecondType(dynamicObject.getString("secondtype"));
        nodeRoleBo.setRoleWeight(Double.parseDouble(dynamicObject.getString("roleweight")));
        nodeRoleBo.setSecondF7(dynamicObject.getLong("secondf7"));
        nodeRoleBo.setIssameOrg(dynamicObject.getBoolean("issameorg"));
        nodeRoleBo.setId(dynamicObject.getLong("id"));
        nodeRoleBo.setTurnoverSort(dynamicObject.getInt("turnoversort"));
        nodeRoleBo.setRoleName(dynamicObject.getString("rolename"));
        // evaviewperm is read only for roles on batch-adjust-sum-score nodes; for other node types
        // it is not set here.
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
            nodeRoleBo.setEvaviewPerm(dynamicObject.getInt("evaviewperm"));
        }
        nodeRoleBo.setIsHideEvaname(dynamicObject.getInt("ishideevaname"));
        nodeRoleBo.setReviewercanedit(dynamicObject.getBoolean("reviewercanedit"));
        List<Long> ids = new ArrayList<>(10);
        // Same user and post reconstruction as for nodes, but from roleuserentry and
        // rolepostentry; rows with an empty role user are skipped.
        if (RoleTypeConstants.APPOINTOR.equals(nodeRoleBo.getRoleType())) {
            List<FlowUserBo> userBos = new ArrayList<>(10);
            DynamicObjectCollection userEntry = dynamicObject.getDynamicObjectCollection("roleuserentry");
            for (DynamicObject user : userEntry) {
                DynamicObject roleuser = user.getDynamicObject("roleuser");
                if (!HRObjectUtils.isEmpty(roleuser)) {
                    long depempId = user.getLong("roledepemp.id");
                    long userId = roleuser.getLong("id");
                    ids.add(userId);
                    FlowUserBo userBo = new FlowUserBo();
                    userBo.setUserId(userId);
                    userBo.setDepempId(depempId);
                    userBos.add(userBo);
                }
            }
            nodeRoleBo.setMultiUserOrPost(ids);
            nodeRoleBo.setUserBoList(userBos);
        } else if (RoleTypeConstants.APPOINT_POSITION.equals(nodeRoleBo.getRoleType())) {
            DynamicObjectCollection postEntry = dynamicObject.getDynamicObjectCollection("rolepostentry");
            for (DynamicObject post : postEntry) {
                ids.add(post.getLong("rolepost.id"));
            }
            nodeRoleBo.setMultiUserOrPost(ids);
        } else {
            nodeRoleBo.setMultiUserOrPost(ids);
        }
        nodeRoleList.add(nodeRoleBo);
    }

    /**
     * flowIdMap maps each pbs workflow id to its linked external performance workflow id. Each id
     * set is loaded in one batch. Each pbs workflow is then returned with its first entry row's
     * proc, loaded with nodes and roles, and, for workflow types "1" and "2", the handler setting
     * mode of the linked performance workflow.
     */
    public List<WorkflowBo> getWorkflowDefByID(Map<Long, Long> flowIdMap) {
        List<WorkflowBo> workflowBoList = new ArrayList<>(10);
        List<Long> pbsflowIds = new ArrayList<>(10);
        Set<Long> perfWorkflowIds = new HashSet<>(16);
        // Several pbs workflows may share one performance workflow; the set keeps each such id
        // once.
        for (Map.Entry<Long, Long> entry : flowIdMap.entrySet()) {
            pbsflowIds.add(entry.getKey());
            perfWorkflowIds.add(entry.getValue());
        }
        DynamicObject[] workflowDynColl = WorkFlowEntityService.getInstance().getWorkflowsByVid(pbsflowIds);

        DynamicObject[] perfWorkflowDynColl =
                PERFWORKFLOW_SERVICE.getPerfWorkflowsByVid(perfWorkflowIds.stream().collect(
                        Collectors.toList()));

        Map<Long, Map<String, String>> perfWorkflowMap = new HashMap<>(16);
        // Pass-node ids "1" and "4" of the performance workflow are stored under keys "1" and "2",
        // matching the pbs workflowtype values used below. Example: a row with node.id "4" and
        // settingmode m makes handlerMap {"2": m}. Rows with other node ids are ignored, and a
        // later row with the same node id overwrites an earlier one.
        String SET_INDICATOR = "1";
        String EVALUATE_PERF = "4";
        for (DynamicObject dyn : perfWorkflowDynColl) {
            Map<String, String> handlerMap = new HashMap<>(16);
            DynamicObjectCollection passnodeSettingColl = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject passnodeDyn : passnodeSettingColl) {
                if (passnodeDyn.getString("node.id").equals(SET_INDICATOR)) {
                    handlerMap.put("1", passnodeDyn.getString("settingmode"));
                } else if (passnodeDyn.getString("node.id").equals(EVALUATE_PERF)) {
                    handlerMap.put("2", passnodeDyn.getString("settingmode"));
                }
            }
            perfWorkflowMap.put(dyn.getLong("id"), handlerMap);
        }
        for (DynamicObject workflowDyn : workflowDynColl) {
            // Only the first entry row's proc is used for each workflow; that proc is loaded on
            // its own, with its node and role entries.
            Long flowDefId = ((DynamicObject) workflowDyn.getDynamicObjectCollection("entryentity").get(0))
                    .getLong("flowdefproc");
            DynamicObject flowdefDyn = FLOW_DEF_PROC_ENTITY_SERVICE.loadSingle(flowDefId);
            WorkflowBo workflowBo = new WorkflowBo();
            workflowBo.setWorkflowDyn(workflowDyn);
            workflowBo.setFlowdefDyn(flowdefDyn);
            DynamicObjectCollection nodeDefColl = flowdefDyn.getDynamicObjectCollection("nodeentry");
            List<FlowDefNodeBo> flowdefNodeBoList = new ArrayList<>(10);
            for (DynamicObject nodeDefDyn : nodeDefColl) {
                FlowDefNodeBo flowDefNodeBo = new FlowDefNodeBo();
                flowDefNodeBo.setFlowdefNodeDyn(nodeDefDyn);
                DynamicObjectCollection roleDefColl = nodeDefDyn.getDynamicObjectCollection("roleentry");
                flowDefNodeBo.setFlowdefRoleDynColl(roleDefColl);
                flowdefNodeBoList.add(flowDefNodeBo);
            }
            workflowBo.setFlowdefNodeBoList(flowdefNodeBoList);
            String workflowType = workflowDyn.getString("workflowtype");
            // The performance map is keyed by performance workflow id, so the pbs id is translated
            // through flowIdMap first. For workflowtype "1" the mode comes from the set-indicator
            // pass node, and for "2" from the evaluate-perf pass node; other types get no setting
            // mode.
            Map<String, String> handsettingMap = perfWorkflowMap.get(flowIdMap.get(workflowDyn.getLong("id")));
            if (workflowType.equals("1")) {
                workflowBo.setSettingMode(handsettingMap.get("1"));
            } else if (workflowType.equals("2")) {
                workflowBo.setSettingMode(handsettingMap.get("2"));
            }

            workflowBoList.add(workflowBo);
        }
        return workflowBoList;
    }

    /**
     * Returns the settingmode of the pass node whose node.id equals passNode in the given
     * performance workflow. The result is "" when no workflow is loaded, and null when the
     * workflow has no row for passNode. If several rows share a node id, the last one wins.
     */
    public String getHandlerSettingMode(Long perfworkflowId, String passNode) {
        String settingmode = "";
        DynamicObject[] perfWorkflowDynColl =
                PERFWORKFLOW_SERVICE.getPerfWorkflowsByVid(Collections.singletonList(perfworkflowId));
        if (perfWorkflowDynColl.length > 0) {
            Map<String, String> handlerMap = new HashMap<>(16);
            DynamicObjectCollection passnodeSettingColl = perfWorkflowDynColl[0].getDynamicObjectCollection("entryentity");
            for (DynamicObject passnodeDyn : passnodeSettingColl) {
                handlerMap.put(passnodeDyn.getString("node.id"), passnodeDyn.getString("settingmode"));
            }
            settingmode = handlerMap.get(passNode);
        }
        return settingmode;
    }

    /**
     * Delegates the lookup of node definitions for a workflow id to the node entity service.
     */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        return FLOW_DEF_NODE_ENTITY_SERVICE.getAllNodeDefByWorkflowId(workflowId);
    }

    /**
     * Returns a new, unsaved proc object from the no-entry proc service; saveProcAndNode accepts
     * collections of such objects.
     */
    public DynamicObject generateDefProcEmptyDynamicObject() {
        return FLOW_DEF_PROC_WITHOUT_ENTRY_ENTITY_SERVICE.generateEmptyDynamicObject();
    }

    /**
     * Returns a new, unsaved node object from the node service; its defproc must be set to link it
     * to a proc.
     */
    public DynamicObject generateDefNodeEmptyDynamicObject() {
        return FLOW_DEF_NODE_ENTITY_SERVICE.generateEmptyDynamicObject();
    }

    /**
     * Saves procs before nodes, the reverse of saveFlowDefProc. Nodes reach their proc only
     * through their defproc field, which this method does not set.
     */
    public void saveProcAndNode(DynamicObjectCollection newFlowDefs, DynamicObjectCollection newNodes) {
        FLOW_DEF_PROC_WITHOUT_ENTRY_ENTITY_SERVICE.save(newFlowDefs);
        FLOW_DEF_NODE_ENTITY_SERVICE.save(newNodes);
    }

    /**
     * Same bundling as getWorkflowDefByID but without the performance workflow lookup, so no
     * setting mode is ever set.
     */
    public List<WorkflowBo> getPbsWorkflowCollByIds(List<Long> pbsflowIds) {
        List<WorkflowBo> workflowBoList = new ArrayList<>(10);
        DynamicObject[] workflowDynColl = WorkFlowEntityService.getInstance().getWorkflowsByVid(pbsflowIds);
        for (DynamicObject workflowDyn : workflowDynColl) {
            // Uses only the first entry row's proc, loaded with its node and role entries.
            Long flowDefId = ((DynamicObject) workflowDyn.getDynamicObjectCollection("entryentity").get(0))
                    .getLong("flowdefproc");
            DynamicObject flowdefDyn = FLOW_DEF_PROC_ENTITY_SERVICE.loadSingle(flowDefId);
            WorkflowBo workflowBo = new WorkflowBo();
            workflowBo.setWorkflowDyn(workflowDyn);
            workflowBo.setFlowdefDyn(flowdefDyn);
            DynamicObjectCollection nodeDefColl = flowdefDyn.getDynamicObjectCollection("nodeentry");
            List<FlowDefNodeBo> flowdefNodeBoList = new ArrayList<>(10);
            for (DynamicObject nodeDefDyn : nodeDefColl) {
                FlowDefNodeBo flowDefNodeBo = new FlowDefNodeBo();
                flowDefNodeBo.setFlowdefNodeDyn(nodeDefDyn);
                DynamicObjectCollection roleDefColl = nodeDefDyn.getDynamicObjectCollection("roleentry");
                flowDefNodeBo.setFlowdefRoleDynColl(roleDefColl);
                flowdefNodeBoList.add(flowDefNodeBo);
            }
            workflowBo.setFlowdefNodeBoList(flowdefNodeBoList);
            workflowBoList.add(workflowBo);
        }
        return workflowBoList;
    }

    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        //入参：人员id 出参：人员id和用户id的映射关系
        return WorkflowUtils.getUserIdsByPersonIds(personIds);
    }
}
