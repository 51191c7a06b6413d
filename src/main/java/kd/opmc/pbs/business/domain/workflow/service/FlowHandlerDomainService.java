/*
 * Resolves the handlers of each role in a running flow process and maintains the task records that
 * bind handlers to roles. Lookups build a HandlerParamsBo and dispatch on the role type id through
 * a lazily built static map of resolvers. Types missing from that map go to WorkflowUtils, and
 * mapped results are filtered to distinct enabled users. Assignment methods create, replace or
 * expire tasks in a transaction, then reactivate pending roles, nodes and processes in that order.
 * pendingByTasks walks the same chain in reverse for invalid handlers, and reminders and task
 * starts split tasks by handler validity before sending merged messages.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.toolkit.utils.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.msg.service.MergeMsgSendService;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entityservice.CrossRoleSetEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.utils.WorkflowUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.IEPAAssessActivityService;
import kd.opmc.pbs.business.external.epa.IEPARoleTypeService;
import kd.opmc.pbs.business.external.epa.po.RoleTypeCustomPo;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.model.HandlerParamsBo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * Holds no instance state of its own. Every collaborator is a static singleton and the only
 * mutable field is the static roleTypeHandlerMap, so all instances obtained through getInstance
 * share the same resolver table, thread pool and semaphore.
 */
public class FlowHandlerDomainService {
	private static final Log LOG = LogFactory.getLog(FlowHandlerDomainService.class);

	protected final static FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
	protected final static IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
	protected final static IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();

	protected final static FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY_SERVICE = FlowDefRoleEntityService
			.getInstance();

	protected final static FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService
			.getInstance();
	protected final static IEPAAssessActivityService ACTIVITY_SERVICE = IEPAAssessActivityService.getInstance();
	protected final static FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
	protected final static FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
	protected final static FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
	protected final static FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
	protected final static MsgSendDomainService MSG_SEND_DOMAIN_SERVICE = MsgSendDomainService.getInstance();
	protected final static MergeMsgSendService MERGE_MSG_SEND_SERVICE = MergeMsgSendService.getInstance();
	protected final static FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService
			.getInstance();

	protected final static IEPARoleTypeService EPA_ROLETYPE_SERVICE = IEPARoleTypeService.getInstance();
	protected final static FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

	private final static CrossRoleSetEntityService CROSS_ROLESET_ENTITYSERVICE = CrossRoleSetEntityService.getInstance();
	

	private final static FlowBatchHandlerDomainService FLOW_BATCH_HANDLER_DOMAIN_SERVICE = FlowBatchHandlerDomainService
			.getInstance();

	private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
	private final static IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

	/**
	 * Resolver table keyed by role type id, null until the first handler query; both query methods
	 * rebuild it whenever it is null or empty. Each function receives a HandlerParamsBo and
	 * returns a map from process instance id to handler user ids.
	 */
	private static Map<Long, Function<HandlerParamsBo, Map<Long, List<Long>>>> roleTypeHandlerMap = null;

	/**
	 * Returns the instance registered with ServiceFactory rather than constructing one, so callers
	 * share whatever lifecycle that factory gives this class.
	 */
	public static FlowHandlerDomainService getInstance() {
		return ServiceFactory.getService(FlowHandlerDomainService.class);
	}

	/**
	 * Worker pool used only by queryHandlerByRuleIds to look up handlers for chunks of role ids in
	 * parallel.
	 */
	private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("FlowHandlerDomainService#&", 2, 6);
	/**
	 * Caps queryHandlerByRuleIds at six chunks in flight. Because it is static, the cap is shared
	 * by every concurrent caller rather than applying per call. A permit is taken before each
	 * submit and returned in the task's finally block.
	 */
	private static final Semaphore SEMAPHORE = new Semaphore(6);

	/**
	 * Used both as a requested user field and as the key read back from each user info map.
	 */
	private final static String ISFORBIDDEN = "isforbidden";

	/**
	 * 获取流程实例角色处理人
	 * 
	 * @param ruProcId:   实例过程id
	 * @param handlerType:              处理人分类（角色类型）
	 * @param ruRole:                   实例角色
	 * @return List<Long>
	 **/
	public List<Long> queryReplaceFlowRoleHandler(Long ruProcId, Long handlerType, DynamicObject ruRole) {

		long start = System.currentTimeMillis();
		// Wraps the single process id in a list because every resolver works on batches, and marks
		// the request as a replacement so that the appointment resolvers read the node
		// definition's appointemp instead of the role definition's secondf7. The answer is read
		// back from the batch result by ruProcId.
		HandlerParamsBo handerParamsBo = new HandlerParamsBo();
		List<Long> ruProcIdList = new ArrayList<Long>(10);
		ruProcIdList.add(ruProcId);
		handerParamsBo.setFlowRuProcIds(ruProcIdList);
		// 替换流程角色,标识为true
		handerParamsBo.setReplace(true);

		// 定义角色域
		DynamicObject flowDefRole = FLOW_DEF_ROLE_ENTITY_SERVICE.queryRoleDefByPk(ruRole.getLong("flowdefrole_id"));
		handerParamsBo.setFlowDefRole(flowDefRole);

		// 流程实例节点定义表
		Long ruNodeId = 0L;
		// The node definition id is read under two property paths: if the first read throws, the
		// catch reads the id path instead. executeQueryHandlerByRuleIds, for example, selects only
		// flowrunode.flownodedef.id for its roles.
		try {
			ruNodeId = ruRole.getLong("flowrunode.flownodedef");
		} catch (Exception e) {
			ruNodeId = ruRole.getLong("flowrunode.flownodedef.id");
		}
		// 流程节点定义表
		DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(ruNodeId);
		handerParamsBo.setFlowDefNode(flowDefNode);

		// Built on first use and then reused by this method and batchQueryFlowRoleHandler; a later
		// call sees the same static table.
		if (null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()) {
			roleTypeHandlerMap = initroleTypeHandlerMap(); // 角色类型和处理人map
		}
		// 自定义角色类型（流程角色角色类型）
		if (null == roleTypeHandlerMap.get(handlerType)) {
			// 实例流程相关
			DynamicObject[] ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.loadRuProcByIds(Collections.singletonList(ruProcId)); 
			// Role types with no built-in resolver are resolved from the loaded process by
			// WorkflowUtils. That answer is returned as is, without the enabled-user and duplicate
			// filter, and it may be null when the map has no entry for ruProcId.
			if (null != ruProcDyns && ruProcDyns.length > 0) {
				Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(handlerType,ruProcDyns[0]);
				if(null != cusHandlerMap) {
					return cusHandlerMap.get(ruProcId);
				}else {
					return new ArrayList<>(10);
				}
			}
		}

		LOG.info("【OPMC】- before queryReplaceFlowRoleHandler ruProcId is [{}],handlerType is [{}]", ruProcId,
				handlerType);

		// Runs the resolver for this role type with the request built above, then filters its
		// output.
		Map<Long, List<Long>> handlerMap = roleTypeHandlerMap.get(handlerType).apply(handerParamsBo);
		// Drops null ids, disabled users and duplicates, and leaves out any process whose list
		// becomes empty, so a missing entry here means no usable handler was found.
		Map<Long, List<Long>> resultMap = dealUserEffectiveAndRemoveDuplicate(handlerMap);
		long end = System.currentTimeMillis();
		LOG.info("queryReplaceFlowRoleHandler takes time : " + (end - start) + " ms");
		
		if (null != resultMap) {
			if (null != resultMap.get(ruProcId)) {
				LOG.info("【OPMC】-after queryReplaceFlowRoleHandler,handler is[{}]",
						SerializationUtils.toJsonString(handlerMap.get(ruProcId)));
			}

			// May return null when the process has no usable handler; getUnConfirmHandler turns
			// that null into an empty list after calling this method.
			return resultMap.get(ruProcId);
		} else {
			return new ArrayList<>(10);
		}

	}

	/**
	 * 查询user账号是否有效
	 * 
	 * @param appointId
	 * @return
	 **/
	public boolean queryUserIsEnable(Long appointId) {
		// Asks the user service for one user's isforbidden and enable fields; an empty answer
		// counts as not enabled.
		List<Map<String, Object>> userInfo = UserServiceHelper.get(Collections.singletonList(appointId),
				new String[] { ISFORBIDDEN, "enable" }, null);
		if (CollectionUtils.isEmpty(userInfo)) {
			return false;
		}
		Map<String, Object> userInfoMap = userInfo.get(0);
		String enable = (String) userInfoMap.get("enable");
		// Enabled means not forbidden and enable equal to the string "1"; for example, isforbidden
		// false with enable "0" gives false.
		return !(boolean) userInfoMap.get(ISFORBIDDEN) && "1".equals(enable);
	}

	/**
	 * 批量查询user账号是否有效
	 * 
	 * @param userIds @return Map<Long, Boolean>
	 **/
	public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
		// Applies the same enable rule as queryUserIsEnable to a list in one service call. Users
		// the service does not return are absent from the map, so each caller picks its own
		// default. getUserIdsByPersonIds, startProcessAfterWaiting and sendRemindMessage treat
		// absence as disabled, while checkInvalidUsers treats it as valid.
		List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[] { "id", ISFORBIDDEN, "enable" },
				null);
		Map<Long, Boolean> ret = new HashMap<>(16);
		if (CollectionUtils.isEmpty(userInfo)) {
			return ret;
		}
		for (Map<String, Object> user : userInfo) {
			// The id field is requested only so that each result row can be matched back to its
			// user.
			ret.put((Long) user.get("id"), !(boolean) user.get(ISFORBIDDEN) && "1".equals(user.get("enable")));
		}
		return ret;
	}

	/**
	 * 批量查询流程角色处理人
	 * 
	 * @param flowRuProcIds   实例过程id
	 * @param roleDefId       流程角色定义id
	 * @param ruProc          实例过程，可为空
	 * @return key:实例过程id，value:处理人id
	 **/
	public Map<Long, List<Long>> batchQueryFlowRoleHandler(List<Long> flowRuProcIds, Long roleDefId, DynamicObject ruProc) {
		// Unlike queryReplaceFlowRoleHandler, this reads the role definition's own settings
		// (replace false) and may resolve many processes at once.
		long start = System.currentTimeMillis();
		// 定义角色域
		DynamicObject flowDefRole = FLOW_DEF_ROLE_ENTITY_SERVICE.queryRoleDefByPk(roleDefId);
		// An unknown role definition yields an empty map rather than an error.
		if (HRObjectUtils.isEmpty(flowDefRole)) {
			return new HashMap<>(16);
		}
		HandlerParamsBo handerParamsBo = new HandlerParamsBo();
		handerParamsBo.setFlowRuProcIds(flowRuProcIds);
		handerParamsBo.setFlowDefRole(flowDefRole);
		// 查询角色处理人，标识为false
		handerParamsBo.setReplace(false);
		// A given process is passed as a one-element array, and resolvers use these objects
		// instead of reloading by flowRuProcIds. The supplied process must therefore be the one
		// named in the id list, as getUnConfirmHandler does when it passes a single id with its
		// loaded process.
		if(null != ruProc) {
			DynamicObject[] ruProcDyns = new DynamicObject[1];
			ruProcDyns[0] = ruProc;
			handerParamsBo.setRuProcDyns(ruProcDyns);
		}

		if (null == roleTypeHandlerMap || roleTypeHandlerMap.isEmpty()) {
			roleTypeHandlerMap = initroleTypeHandlerMap(); // 角色类型和处理人map
		}
		// 自定义角色类型（流程角色角色类型）
		if (null == roleTypeHandlerMap.get(flowDefRole.getLong("roletype.id"))) {
			// Results on this path come straight from WorkflowUtils. They are not passed through
			// dealUserEffectiveAndRemoveDuplicate; a null result becomes an empty map.
			Map<Long, List<Long>> cusHandlerMap = WorkflowUtils.getUserIdByUserDefRoleType(flowDefRole.getLong("roletype.id"), ruProc);
			return null == cusHandlerMap ? new HashMap<>(16) : cusHandlerMap;
		}

		LOG.info("【OPMC】-before batchQueryFlowRoleHandler,flowRuProcIds is[{}],roleDefId is[{}]",
				SerializationUtils.toJsonString(flowRuProcIds), roleDefId);
		// The resolver is chosen by the role definition's roletype.id, the same key used by
		// initroleTypeHandlerMap.
		Map<Long, List<Long>> handlerMap = roleTypeHandlerMap.get(flowDefRole.getLong("roletype.id"))
				.apply(handerParamsBo);
		Map<Long, List<Long>> resultMap = dealUserEffectiveAndRemoveDuplicate(handlerMap);

		// dealUserEffectiveAndRemoveDuplicate always returns a new map, so emptiness is the only
		// distinction the two log branches make.
		if(!resultMap.isEmpty()) {
			LOG.info("【OPMC】-after batchQueryFlowRoleHandler,handlerMap is[{}]",
					SerializationUtils.toJsonString(resultMap));
		}else {
			LOG.info(
					"【OPMC】-after batchQueryFlowRoleHandler,can not found handler.flowRuProcIds is[{}],roleDefId is[{}]",
					SerializationUtils.toJsonString(flowRuProcIds), roleDefId);
		}
		long end = System.currentTimeMillis();
		LOG.info("batchQueryFlowRoleHandler takes time : " + (end - start) + " ms");
		return resultMap;
	}

	/**
	 * 
	 * 初始化角色类型处理人处理函数Map
	 * 
	 * @return Map<Long, Function<HandlerParamsBo, Map<Long, List<Long>>>>
	 **/
	private Map<Long, Function<HandlerParamsBo, Map<Long, List<Long>>>> initroleTypeHandlerMap() {
		// Registers ten built-in role types. Appointor and appointed position use the multi-value
		// resolvers, which read entry rows before the single field. The plan creator, activity
		// creator and responsible-person types share getUserIdsByRoleType and differ only in the
		// role type id. Any role type id missing from this table is treated as user-defined by the
		// callers.
		Map<Long, Function<HandlerParamsBo, Map<Long, List<Long>>>> roleTypeHandlerMap = new HashMap<>(16);
		roleTypeHandlerMap.put(RoleTypeConstants.EMP_SELF, (Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getSelf(handerParamsBo));
		roleTypeHandlerMap.put(RoleTypeConstants.APPOINTOR,
				(Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getAppointMulti(handerParamsBo));
		roleTypeHandlerMap.put(RoleTypeConstants.DIRECT_SUPERIOR,
				(Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getSuperior(handerParamsBo));
		roleTypeHandlerMap.put(RoleTypeConstants.INDIRECT_SUPERIOR,
				(Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getInDirectSuperior(handerParamsBo));
		roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_PLAN_CREATOR,
				(Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getEvaSchemaCreator(handerParamsBo));
		roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR,
				(Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getEvaActivityCreator(handerParamsBo));
		roleTypeHandlerMap.put(RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON, (Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getResponsibleHandler(handerParamsBo)); 
		roleTypeHandlerMap.put(RoleTypeConstants.EMP_DEPHEADER, (Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getInCharge(handerParamsBo)); 
		roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_POSITION, (Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getAppointPosMultiHandler(handerParamsBo) ); 
		roleTypeHandlerMap.put(RoleTypeConstants.APPOINT_DEPHEADER, (Function<HandlerParamsBo, Map<Long, List<Long>>>) handerParamsBo -> getAppointAdminOrgHandler(handerParamsBo)); 
		return roleTypeHandlerMap;
	}

	/**
	 * Single-user form of the appointor resolver. In replace mode it loads the node definition
	 * referenced by the role's defnode and reads appointemp; otherwise it reads secondf7. The one
	 * user is checked once and, if enabled, the same one-element list is put under every process
	 * id; a disabled user gives an empty map.
	 */
	private Map<Long, List<Long>> getAppoint(HandlerParamsBo handlerParamsBo) {
		List<Long> flowRuProcIds = handlerParamsBo.getFlowRuProcIds();
		DynamicObject flowDefRole = handlerParamsBo.getFlowDefRole();
		long userId = 0L;
		if (handlerParamsBo.isReplace()) {
			DynamicObject defNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowDefRole.getLong("defnode"));
			userId = defNode.getLong("appointemp");
			LOG.info("【OPMC】-getAppoint,node replace handler is[{}]", userId);
		} else {
			userId = flowDefRole.getLong("secondf7");
			LOG.info("【OPMC】-getAppoint,role appoint handler is[{}]", userId);
		}

		LOG.info("【OPMC】-getAppoint,userId is[{}]", userId);

		boolean isEnable = queryUserIsEnable(userId);
		LOG.info("【OPMC】-getAppoint,user.isEnable [{}]", isEnable);
		if (!isEnable) {
			return new HashMap<>(10);
		}
		Map<Long, List<Long>> ret = new HashMap<>(16);
		List<Long> userList = new ArrayList<>(10);
		userList.add(userId);
		flowRuProcIds.forEach(id -> ret.put(id, userList));

		return ret;
	}

	/**
	 * Reads all appointed users through getSecondF7Ids, from the node definition in replace mode
	 * and from the role definition otherwise, then checks them in one batch.
	 */
	private Map<Long, List<Long>> getAppointMulti(HandlerParamsBo handlerParamsBo) {
		List<Long> flowRuProcIds = handlerParamsBo.getFlowRuProcIds();
		DynamicObject flowDefRole = handlerParamsBo.getFlowDefRole();
		List<Long> userIds = null;
		if (handlerParamsBo.isReplace()) {
			DynamicObject defNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowDefRole.getLong("defnode"));
			userIds = getSecondF7Ids(defNode, "userentry", "user", "appointemp");
			LOG.info("【OPMC】-getMultiAppoint,node replace handler is[{}]", userIds);
		} else {
			userIds = getSecondF7Ids(flowDefRole, "userentry", "user", "secondf7");
			LOG.info("【OPMC】-getMultiAppoint,role appoint handler is[{}]", userIds);
		}

		Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);

		// Keeps only users explicitly reported as enabled; a user missing from the batch answer is
		// dropped and logged. For example, appointees [11, 12] with 12 disabled leave [11].
		List<Long> userList = userIds.stream().filter(userId -> {
			boolean userIsEnable = true;
			if (!Boolean.TRUE.equals(userIsEnableMap.get(userId))) {
				userIsEnable = false;
				LOG.info("【OPMC】-getMultiAppoint,user.isNotEnable [{}]", userId);
			}
			return userIsEnable;
		}).collect(Collectors.toList());

		Map<Long, List<Long>> ret = new HashMap<>(16);
		// Every process id receives the same filtered list instance, because the appointees come
		// from the definition and do not depend on the process.
		flowRuProcIds.forEach(id -> ret.put(id, userList));

		return ret;
	}

	/*
	 * 获取部门负责人
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, List<Long>> getInCharge(HandlerParamsBo handerParamsBo) {
		// Resolves department heads for each process's evaluation object. Processes give
		// evaluation object ids, the role type service maps them to admin orgs, the work role
		// service gives the main-charge persons of those orgs, and those persons are turned into
		// enabled users.
		Map<Long, List<Long>> handlerMap = new HashMap<>(16);

		List<Long> ruProcIds = handerParamsBo.getFlowRuProcIds();
		Map<Long, Long> procActevaObjMap = new HashMap<>(16);
		DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
		if (null == ruProcDyns || ruProcDyns.length < 1) {
			ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(ruProcIds);
		}
		// Keyed by the process's actevalobj id so that org results, which come back by that id,
		// can be mapped to a process; if two processes share one id, the later one wins.
		for (DynamicObject ruProc : ruProcDyns) {
			procActevaObjMap.put(ruProc.getLong("actevalobj"), ruProc.getLong("id"));
		}
		List<Long> actevalobjIdList = Arrays.stream(ruProcDyns).map(o -> o.getLong("actevalobj"))
				.collect(Collectors.toList());

		Map<Long, List<Long>> actEvaObjAdminOrgMap = new HashMap<>(16);

		Map<Long, Long> interObjToActObjMap = new HashMap<>(16);
		// The first process's workflow type decides the branch for the whole batch. Type "3"
		// processes point at interview objects, so the org lookup uses their evaluation objects
		// instead.
		if ("3".equals(ruProcDyns[0].getString("workflowtype"))) {
			DynamicObject[] interviewDyns = IEPAActevalobjService.getInstance().getInterviewobjArrayById(actevalobjIdList);
			actevalobjIdList = Arrays.stream(interviewDyns).map(o -> o.getLong("evalobj.id"))
					.collect(Collectors.toList());
			// Maps each interview's evaluation object back to the interview id. For example, for
			// interview 50 with evaluation object 7, orgs are fetched for 7 and stored under 50,
			// and procActevaObjMap then turns 50 into its process id.
			interObjToActObjMap = Arrays.stream(interviewDyns)
					.collect(Collectors.toMap(ko -> ko.getLong("evalobj.id"), vo -> vo.getLong("id")));
			Map<Long, List<Long>> actEvaObjAdminOrgTmpMap = EPA_ROLETYPE_SERVICE
					.getOrgIdsByActevalobjIds(actevalobjIdList);
			for (Entry<Long, List<Long>> adminOrgEntry : actEvaObjAdminOrgTmpMap.entrySet()) {
				actEvaObjAdminOrgMap.put(interObjToActObjMap.get(adminOrgEntry.getKey()), adminOrgEntry.getValue());
			}
		} else {
			actEvaObjAdminOrgMap = EPA_ROLETYPE_SERVICE.getOrgIdsByActevalobjIds(actevalobjIdList);
		}
		for (Entry<Long, List<Long>> entry : actEvaObjAdminOrgMap.entrySet()) {
			// 获取被评估人部门信息
			LOG.info("actevaobj key is [{}],adminorg is [{}]", entry.getKey(), entry.getValue());

			List<Map<String, Object>> handlerList = new ArrayList<Map<String, Object>>(10);
			// A failing org lookup is logged and leaves an empty list, so that object ends with an
			// empty handler list instead of aborting the batch.
			try {
				handlerList = WORK_ROLE_SERVICE.getMainChargeInfoByOrg(entry.getValue());
			} catch (Exception ex) {
				LOG.error("【OPMC】-getInCharge error.", ex);
			}
			List<Long> personList = new ArrayList<Long>(10);
			for (Map<String, Object> personMap : handlerList) {
				personList.add((Long) personMap.get("person"));
			}
			// Persons without an enabled user are not in userMap, so userMap.get adds null entries
			// to the list; dealUserEffectiveAndRemoveDuplicate later skips those nulls.
			Map<Long, Long> userMap = getUserIdsByPersonIds(personList);
			List<Long> userList = new ArrayList<>(10);
			for (Long personId : personList) {

				userList.add(userMap.get(personId));
			}
			handlerMap.put(procActevaObjMap.get(entry.getKey()), userList);
			LOG.info("actevaobj key is [{}],got handler is [{}]", entry.getKey(), userList.toString());

		}

		return handlerMap;
	}

	/**
	 * 
	 * 获取直接上级
	 * 
	 * @param handerParamsBo
	 * @return
	 **/
	private Map<Long, List<Long>> getSuperior(HandlerParamsBo handerParamsBo) {

		// Resolves direct superiors by following the chain: process, evaluation object, the
		// dep-emp id held in that object's performance file, then the superior persons of that
		// dep-emp, turned into enabled users. Process objects passed in the request are used in
		// place of a reload.
		DynamicObject[] flowRuProcs = handerParamsBo.getRuProcDyns();
		if (null == flowRuProcs || flowRuProcs.length < 1) {
			flowRuProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
		}

		List<Long> actEvaobjIdList = Arrays.stream(flowRuProcs).map(pro -> pro.getLong("actevalobj")).distinct()
				.collect(Collectors.toList());
		String workflowType = flowRuProcs[0].getString("workflowtype");
		Map<Long, Long> inteObjActevaObjMap = new HashMap<>(16);
		// Interview processes hold interview object ids, so the lookup switches to their
		// evaluation objects. inteObjActevaObjMap keeps the interview id to evaluation object id
		// mapping for the final step.
		if ("3".equals(workflowType)) {
			DynamicObject[] interviewDyns = IEPAActevalobjService.getInstance()
					.getInterviewobjArrayById(actEvaobjIdList);
			actEvaobjIdList = Arrays.stream(interviewDyns).map(o -> o.getLong("evalobj.id"))
					.collect(Collectors.toList());
			for (DynamicObject interObj : interviewDyns) {
				inteObjActevaObjMap.put(interObj.getLong("id"), interObj.getLong("evalobj.id"));
			}

		}

		// Despite its name, this maps process id to actevalobj id, keeping the first value on
		// duplicate process ids.
		Map<Long, Long> personProcMap = Arrays.stream(flowRuProcs)
				.collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("actevalobj"), (e1, e2) -> e1));

		// 获取员工信息
		Map<Long, Map<String, Object>> perfFileInfoMap = IEPAActevalobjService.getInstance()
				.getActevaobjPerfFileInfo(actEvaobjIdList);

		List<Long> depempIdList = new ArrayList<>(10);
		Map<Long, Long> actevaobjDepempMap = new HashMap<>(16);
		// Collects the dep-emp id of every evaluation object so that superiors are fetched in one
		// call, and remembers which object each dep-emp belongs to.
		for (Entry<Long, Map<String, Object>> entry : perfFileInfoMap.entrySet()) {
			Long depempId = (Long) entry.getValue().get("depempId");
			depempIdList.add(depempId);
			actevaobjDepempMap.put(entry.getKey(), depempId);

		}
		Map<Long, List<Long>> personUserMap = this.getSuperiorIdsByPersonIds(depempIdList);
		Map<Long, List<Long>> ret = new HashMap<>(16);
		for (Entry<Long, Long> personProcEntry : personProcMap.entrySet()) {
			// Traces each process to its superiors. For interview process 1 with interview 50,
			// whose evaluation object 7 has dep-emp 900: 50 gives 7, 7 gives 900, and the users
			// for 900 go under process 1. Processes with no superior get a null value, which the
			// later filter drops.
			if ("3".equals(workflowType)) {
				ret.put(personProcEntry.getKey(),
						personUserMap.get(actevaobjDepempMap.get(inteObjActevaObjMap.get(personProcEntry.getValue()))));
			} else {
				ret.put(personProcEntry.getKey(),
						personUserMap.get(actevaobjDepempMap.get(personProcEntry.getValue())));
			}

		}

		return ret;
	}

	/**
	 * 
	 * 获取间接上级
	 * 
	 * @param handerParamsBo
	 * @return
	 **/
	private Map<Long, List<Long>> getInDirectSuperior(HandlerParamsBo handerParamsBo) {

		// Resolves indirect superiors from the person on each process rather than from the
		// evaluation object. The work role service returns the indirect superior rows for each
		// person.
		List<Long> flowRuProcIds = handerParamsBo.getFlowRuProcIds();
		DynamicObject[] flowRuProcs = handerParamsBo.getRuProcDyns();
		if (null == flowRuProcs || flowRuProcs.length < 1) {
			flowRuProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(flowRuProcIds);
		}

		List<Long> personIds = Arrays.stream(flowRuProcs).map(pro -> pro.getLong("person.id")).distinct()
				.collect(Collectors.toList());
		// Keys person to process and keeps the first process on duplicates, so when two processes
		// share a person, only the first receives handlers in the result.
		Map<Long, Long> personProcMap = Arrays.stream(flowRuProcs)
				.collect(Collectors.toMap(y -> y.getLong("person.id"), x -> x.getLong("id"), (e1, e2) -> e1));
		Map<Long, List<Map<String, Object>>> personMap = WORK_ROLE_SERVICE.getInDirectSuperior(personIds);
		LOG.info("【OPMC】-getInDirectSuperior,personMap is[{}]", SerializationUtils.toJsonString(personMap));

		Map<Long, List<Long>> indPersonIdsMap = new HashMap<>(16);
		for (Entry<Long, List<Map<String, Object>>> indPersonIdsEntry : personMap.entrySet()) {
			List<Map<String, Object>> personIdList = indPersonIdsEntry.getValue();
			List<Long> pIds = new ArrayList<>(10);
			for (Map<String, Object> pmap : personIdList) {
				// The person id is parsed from its string form so that any numeric type the
				// service returns is accepted.
				pIds.add(Long.parseLong(String.valueOf(pmap.get("person.id"))));

			}
			Map<Long, Long> superiorUserMap = this.getUserIdsByPersonIds(pIds);
			// A set removes duplicates when several superior persons map to the same user.
			Set<Long> userIds = new HashSet<>(16);
			for (Entry<Long, Long> userMap : superiorUserMap.entrySet()) {
				userIds.add(userMap.getValue());
			}
			indPersonIdsMap.put(indPersonIdsEntry.getKey(), userIds.stream().collect(Collectors.toList()));
		}
		Map<Long, List<Long>> ret = new HashMap<>(16);
		for (Entry<Long, List<Long>> personUserEntry : indPersonIdsMap.entrySet()) {
			// Only persons that belong to one of the processes are kept; entries the service
			// returns for other persons are ignored.
			if (personProcMap.containsKey(personUserEntry.getKey())) {
				ret.put(personProcMap.get(personUserEntry.getKey()), personUserEntry.getValue());
			}
		}

		LOG.info("【OPMC】-getInDirectSuperior,ret is[{}]", SerializationUtils.toJsonString(ret));

		return ret;
	}

	/**
	 * The parameter holds dep-emp ids, and the work role service answer is keyed by them. All
	 * superior person ids are gathered first so that they are turned into users in one batch, then
	 * regrouped per dep-emp. A null service answer, or a dep-emp with no superior, leaves no
	 * entry.
	 */
	private Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> depempIdList) {
		LOG.info("【OPMC】-getSuperiorIdsByPersonIds,personIds is[{}]", SerializationUtils.toJsonString(depempIdList));
		Map<Long, List<Long>> retMap = new HashMap<>(16);
		
		Map<Long, List<Map<String, Object>>> directSuperior = WORK_ROLE_SERVICE.getDirectSuperiorByDepempId(depempIdList);

		if (directSuperior != null) {
			Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
			List<Long> superiorIds = new ArrayList<Long>(10);
			for (Long personId : depempIdList) {
				List<Map<String, Object>> superiorList = directSuperior.get(personId);
				if (!HRObjectUtils.isEmpty(superiorList)) {
					List<Long> superiorListPer = new ArrayList<Long>(16);
					for (Map<String, Object> superiorInfo : superiorList) {
						Long superiorId = (Long) superiorInfo.get("person.id");
						if (!HRObjectUtils.isEmpty(superiorId)) {
							superiorListPer.add(superiorId);
							superiorIds.add(superiorId);
						}
					}
					personSuperiorMap.put(personId, superiorListPer);
				}			
			}
			LOG.info("【OPMC】-getSuperiorIdsByPersonIds,superiorIds is[{}]",
					SerializationUtils.toJsonString(superiorIds));
			// Superior persons without an enabled user are missing from superiorUserMap and are
			// skipped below, so a dep-emp may map to an empty list.
			Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
			LOG.info("【OPMC】-getSuperiorIdsByPersonIds- getUserIdsByPersonIds,superiorUserMap is[{}]",
					SerializationUtils.toJsonString(superiorUserMap));
			
			for (Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()) {
				List<Long> superiorPerson = personSuperiorEntry.getValue();
				List<Long> superiorUser = new ArrayList<>(10);
				
				for (Long user : superiorPerson) {
					if (superiorUserMap.containsKey(user)) {
						superiorUser.add(superiorUserMap.get(user));
					}
				}
				retMap.put(personSuperiorEntry.getKey(), superiorUser);
			}

		}
		LOG.info("【OPMC】-getSuperiorIdsByPersonIds ,retMap is : {}", SerializationUtils.toJsonString(retMap));
		return retMap;
	}

	/**
	 * Resolves each process's own person to that person's user. Persons without an enabled user
	 * are absent from personUserMap, so their processes get no entry.
	 */
	private Map<Long, List<Long>> getSelf(HandlerParamsBo handerParamsBo) {

		DynamicObject[] flowRuProcs = handerParamsBo.getRuProcDyns();
		if (null == flowRuProcs || flowRuProcs.length < 1) {
			flowRuProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
		}

		List<Long> personIds = Arrays.stream(flowRuProcs).map(pro -> pro.getLong("person.id")).distinct()
				.collect(Collectors.toList());
		Map<Long, Long> personUserMap = getUserIdsByPersonIds(personIds);
		// On duplicate persons the first process id wins, so only that process receives the user.
		Map<Long, Long> personProcMap = Arrays.stream(flowRuProcs)
				.collect(Collectors.toMap(dy -> dy.getLong("person.id"), dy -> dy.getLong("id"), (e1, e2) -> e1));

		Map<Long, List<Long>> ret = new HashMap<>(16);

		for (Entry<Long, Long> personUserEntry : personUserMap.entrySet()) {
			// Each process gets exactly one user, wrapped in an immutable single-element list.
			ret.put(personProcMap.get(personUserEntry.getKey()), Collections.singletonList(personUserEntry.getValue()));
		}
		return ret;
	}

	/**
	 * 
	 * person转换为user
	 * 
	 * @param personIds
	 * @return
	 **/
	private Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
		// Converts person ids to enabled user ids. The person service answer carries a success
		// flag and a data map keyed by person id, whose values hold the user id under "user".
		Map<Long, Long> retMap = new HashMap<>(16);
		Map<String, List<Long>> personIdMap = new HashMap<>(16);
		personIdMap.put("person", personIds);
		Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
		try {
			// A failing call is logged and leaves the map empty, so an empty result is returned
			// below.
			userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
		} catch (Exception e) {
			LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}", personIds);
			LOG.error(e);
		}
		LOG.info("【OPMC】-getUserIdsByPersonIds,param personIds : {},userIdByPersonInfo : {}", personIds,
				userIdByPersonInfo);
		if (userIdByPersonInfo.isEmpty()) {
			return retMap;
		}

		Boolean success = (Boolean) userIdByPersonInfo.get("success");
		if (success) {
			Map<Long, Object> userInfo = (Map<Long, Object>) userIdByPersonInfo.get("data");
			List<Long> userIds = new ArrayList<>(personIds.size());
			for (Long personId : personIds) {
				Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
				if (user != null) {
					Long userId = user.get("user");
					userIds.add(userId);
				}
			}
			// Makes two passes over the same persons: the first gathers user ids so that enable
			// status is fetched in one call, and the second keeps only the enabled ones. For
			// persons [1, 2] mapped to users [101, 102] with 102 disabled, the result is {1: 101}.
			// Persons absent from data are omitted.
			Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
			for (Long personId : personIds) {
				Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);
				if (user != null) {
					Long userId = user.get("user");
					if (userIsEnableMap.getOrDefault(userId, false)) {
						retMap.put(personId, userId);
					}

				}

			}

		}

		return retMap;
	}

	/**
	 * 
	 * 批量根据角色查询处理人
	 * 
	 * @param roleIds
	 * @return
	 **/
	public Map<Long, List<DynamicObject>> queryHandlerByRuleIds(List<Long> roleIds) {
		// Splits the role ids into chunks of up to 100 and runs executeQueryHandlerByRuleIds for
		// each chunk on THREAD_POOL, merging every chunk's role-to-handler map into one result.
		long start = System.currentTimeMillis();
		// A ConcurrentHashMap, because worker threads write into it at the same time.
		Map<Long, List<DynamicObject>> retMap = new ConcurrentHashMap<>(16);
		List<List<Long>> roleIdGroupList = new ArrayList<>(10);

		int roleSize = roleIds.size();
		List<Long> roleTmpList = new ArrayList<>(10);

		// A chunk is closed each time it reaches 100 ids, and the last partial chunk is closed at
		// the final index. For 250 ids this gives chunks of 100, 100 and 50. For 200 ids the last
		// chunk closes at size 100 and no empty chunk follows. An empty list gives no chunk.
		for (int i = 0; i < roleSize; i++) {
			roleTmpList.add(roleIds.get(i));

			if (roleTmpList.size() % 100 == 0) {
				roleIdGroupList.add(roleTmpList);
				roleTmpList = new ArrayList<>(10);
			} else if (i == roleSize - 1 && roleTmpList.size() > 0) {
				roleIdGroupList.add(roleTmpList);
			}
		}

		int count = roleIdGroupList.size();

		// Counts down once per chunk, so await returns only when every submitted chunk has
		// finished or failed; with zero chunks it returns at once.
		CountDownLatch atomicInteger = new CountDownLatch(count);
		
		for (int j = 0; j < count; j++) {

			List<Long> roleList = roleIdGroupList.get(j);
			try {
				// Pauses 30 ms before each submission, spacing out chunk starts.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				LOG.error(e);
			}
			try {
				SEMAPHORE.acquire();
				// The caller's RequestContext is passed so that the worker runs with the caller's
				// context.
				THREAD_POOL.execute(() -> {
					try {
						Map<Long, List<DynamicObject>> handlerMap = executeQueryHandlerByRuleIds(roleList);
						for (Entry<Long, List<DynamicObject>> entry : handlerMap.entrySet()) {

							retMap.put(entry.getKey(), entry.getValue());
						}
					} catch (Exception exception) {
						LOG.error(exception);
					} finally {
						SEMAPHORE.release();
						atomicInteger.countDown();
					}
				}, RequestContext.get());

			} catch (InterruptedException interruptedException) {
				LOG.error(interruptedException);
			}
		}

		try {
			atomicInteger.await();

		} catch (InterruptedException e) {
			LOG.error(e);
		}
		long end = System.currentTimeMillis();

		LOG.info("【OPMC】-FlowHandlerDomainService.queryHandlerByRuleIds({}) takes time :{}", roleIds,
				(end - start) + "ms");
		return retMap;
	}

	/**
	 * 批量根据角色查询处理人
	 * 
	 * @param roleIds
	 * @return Map<Long, List<DynamicObject>>
	 **/
	public Map<Long, List<DynamicObject>> executeQueryHandlerByRuleIds(List<Long> roleIds) {
		// Builds the handler list for each runtime role. Roles with neither the issethandler flag
		// nor any task are computed from the definitions by FlowBatchHandlerDomainService, while
		// roles with the flag or with tasks are read from their tasks. Cross roles of processes
		// that are not active are then replaced by their cross role set.
		long start = System.currentTimeMillis();
		String properties = "id, issethandler, iscrossrole, flowrunode.handlertype, flowrunode.appointemp, flowruproc_id, flowdefrole_id,flowdefrole,flowrunode.id,flowruproc.actevaobj,flowrunode.flownodedef.id";
		DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.query(properties, new QFilter("id", "in", roleIds).toArray());

		// 查询任务
		Set<Long> hasTaskRuroleIdSet = getHasTaskRuroleIds(roleIds);
		// Process ids come from roles without the issethandler flag, including roles that already
		// have tasks. This process list also decides, further down, which processes count as not
		// active.
		List<Long> flowRuProcIds = Arrays.stream(roles).filter(e -> !e.getBoolean("issethandler"))
				.map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
		List<DynamicObject> autoQueryHandlerRoles = Arrays.stream(roles)
				.filter(e -> !e.getBoolean("issethandler") && !hasTaskRuroleIdSet.contains(e.getLong("id")))
				.collect(Collectors.toList());
		DynamicObject[] flowRuProcs = FLOW_RU_PROC_ENTITY_SERVICE.query(
				"id, procstatus, settingmode,person,actevalobj,flowv,defproc,workflowtype",
				new QFilter("id", "in", flowRuProcIds).toArray());

		// 获取无人工处理角色处理人
		// key:角色id，值为处理人
		Map<Long, List<DynamicObject>> retMap = FLOW_BATCH_HANDLER_DOMAIN_SERVICE.getUnConfirmHandler(
				autoQueryHandlerRoles.toArray(new DynamicObject[0]), flowRuProcs);

		// This filter is the exact complement of the automatic one above, so every role falls into
		// one group and the two maps cannot overlap.
		List<Long> setHadlerflowRuProcIds = Arrays.stream(roles)
				.filter(e -> e.getBoolean("issethandler") || hasTaskRuroleIdSet.contains(e.getLong("id")))
				.map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
		List<DynamicObject> hasSetHandlerRoles = Arrays.stream(roles)
				.filter(e -> e.getBoolean("issethandler") || hasTaskRuroleIdSet.contains(e.getLong("id")))
				.collect(Collectors.toList());

		DynamicObject[] hasSetHandlerRuProcs = FLOW_RU_PROC_ENTITY_SERVICE.query(
				"id, procstatus, settingmode,person,actevalobj",
				new QFilter("id", "in", setHadlerflowRuProcIds).toArray());

		// 有人工处理
		Map<Long, List<DynamicObject>> map = getConfirmHandler(hasSetHandlerRoles.toArray(new DynamicObject[0]),
				hasSetHandlerRuProcs);
		retMap.putAll(map);
		// Only processes loaded for roles without the flag are checked, so a cross role whose
		// process appears only through flagged roles keeps its task-based handlers.
		Set<Long> noActiveProcIds = Arrays.stream(flowRuProcs)
				.filter(e -> FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(e.getString("procstatus")))
				.map(e -> e.getLong("id")).collect(Collectors.toSet());

		List<DynamicObject> crossNoActRoles = Arrays.stream(roles)
				.filter(e -> e.getBoolean("iscrossrole") && noActiveProcIds.contains(e.getLong("flowruproc_id")))
				.collect(Collectors.toList());
		// Applied last, so cross role set handlers replace anything computed above for the same
		// role.
		retMap.putAll(getCrocssUnActiveRolesHandlers(crossNoActRoles));
		long end = System.currentTimeMillis();
		LOG.info("【OPMC】-FlowHandlerDomainService.queryHandlerByRuleIds({}) takes time :{}", roleIds,
				(end - start) + "ms");
		return retMap;
	}

	/**
	 * Returns the set of runtime role ids that have at least one task returned by
	 * queryTasksByRunRoleIds.
	 */
	protected Set<Long> getHasTaskRuroleIds(List<Long> roleIds) {
		Set<Long> hasTaskRuroleIdSet = new HashSet<>(16);
		DynamicObject[] taskDynsTmp = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleIds(roleIds);
		for (DynamicObject taskDyn : taskDynsTmp) {
			hasTaskRuroleIdSet.add(taskDyn.getLong("flowrurole.id"));
		}
		return hasTaskRuroleIdSet;
	}

	/**
	 * 
	 * 获取未生效流程中交叉角色的处理人
	 * 
	 * @param crossNoActRoles
	 * @return Map<Long, List<DynamicObject>>
	 **/
	private Map<Long, List<DynamicObject>> getCrocssUnActiveRolesHandlers(List<DynamicObject> crossNoActRoles) {
		// Looks up the cross role set configs of the roles' definitions and returns, per runtime
		// role id, the handlerid objects of all config entry rows for that role's definition.
		if (CollectionUtils.isEmpty(crossNoActRoles)) {
			return new HashMap<>(0);
		}

		List<Long> defRoleIds = crossNoActRoles.stream().map(e -> e.getLong("flowdefrole_id"))
				.collect(Collectors.toList());
		DynamicObject[] roleConfig = CROSS_ROLESET_ENTITYSERVICE.queryByDefRoleIds(defRoleIds);
		// Merges the entry rows of every config that shares one def role, into one collection per group.
		Map<Long, DynamicObjectCollection> defMap = Arrays.stream(roleConfig)
				.collect(Collectors.groupingBy(k -> k.getLong("defroleid_id"),
						Collectors.mapping(e -> e.getDynamicObjectCollection("entryentity"),
								Collector.of(DynamicObjectCollection::new, DynamicObjectCollection::addAll, (k1, k2) -> {
									k1.addAll(k2);
									return k1;
								}))));
		// Turns each definition's merged entry rows into the list of their handlerid objects.
		Map<Long, List<DynamicObject>> defHandlerMap = defMap.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().stream()
						.map(e -> (DynamicObject) e.getDynamicObject("handlerid")).collect(Collectors.toList())));
		// Roles whose definition has no configured handler are left out, so the caller keeps its
		// earlier answer for them.
		return crossNoActRoles.stream().filter(e -> !CollectionUtils.isEmpty(defHandlerMap.get(e.getLong("flowdefrole_id"))))
				.collect(Collectors.toMap(k -> k.getLong("id"),
						v -> (List<DynamicObject>) defHandlerMap.get(v.getLong("flowdefrole_id"))));
	}

	/**
	 * Reads handlers from existing tasks. Tasks that are neither expired nor processed come first,
	 * handlers of processed tasks are appended after them, and expired tasks are ignored. For role
	 * 5 with A waiting, B processed and C expired, the list is [A, B]; a role with only expired
	 * tasks has no entry.
	 */
	private Map<Long, List<DynamicObject>> getConfirmHandler(DynamicObject[] roles, DynamicObject[] flowRuProcs) {

		if (0 == roles.length) {
			return new HashMap<>(0);
		}
		// 获取人工任务
		List<Long> aRoleIds = Arrays.stream(roles).map(e -> e.getLong("id")).collect(Collectors.toList());
		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(
				"id, flowrurole_id, handler.id, handler.name, handler.number,taskstatus",
				new QFilter("flowrurole", "in", aRoleIds).toArray());
		Map<Long, List<DynamicObject>> resultMap = Arrays.stream(tasks)
				.filter(e -> !e.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())
						&& !e.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode()))
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),
						Collectors.mapping(v -> v.getDynamicObject("handler"), Collectors.toList())));
		Map<Long, List<DynamicObject>> completedHandlerMap = Arrays.stream(tasks)
				.filter(e -> e.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSED.getCode()))
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"),
						Collectors.mapping(v -> v.getDynamicObject("handler"), Collectors.toList())));
		// Appends processed handlers to the active list or, when the role has no active task, uses
		// the processed list alone.
		for (Entry<Long, List<DynamicObject>> entry : completedHandlerMap.entrySet()) {
			List<DynamicObject> userList = resultMap.get(entry.getKey());
			if (!CollectionUtils.isEmpty(userList) && !CollectionUtils.isEmpty(entry.getValue())) {
				userList.addAll(entry.getValue());
				resultMap.put(entry.getKey(), userList);
			} else {
				if (!CollectionUtils.isEmpty(entry.getValue())) {
					resultMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return resultMap;
	}

	/**
	 * 获取无人工处理角色处理人
	 * 
	 * @param roles
	 * @param flowRuProcs
	 * @return
	 **/
	protected Map<Long, List<DynamicObject>> getUnConfirmHandler(DynamicObject[] roles, DynamicObject[] flowRuProcs) {
		// Handles only processes whose settingmode is "10"; roles of other processes get no entry.
		if (0 == roles.length) {
			return new HashMap<>(0);
		}
		// 自动处理类型的流程
		Set<Long> autoIds = Arrays.stream(flowRuProcs).filter(e -> "10".equals(e.getString("settingmode")))
				.map(e -> e.getLong("id")).collect(Collectors.toSet());
		if (0 == autoIds.size()) {
			return new HashMap<>(0);
		}

		// 获取流程实例运行角色处理人
		Map<Long, List<DynamicObject>> roleDefMap = Arrays.stream(roles)
				.filter(e -> autoIds.contains(e.getLong("flowruproc_id"))).collect(Collectors
						.groupingBy(k -> k.getLong("flowdefrole_id"), Collectors.toList()));
		// procMap lets each single-process query pass the loaded process object and avoid a
		// reload.
		Map<Long, DynamicObject> procMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		Map<Long, List<Long>> roleHandleMap = new HashMap<>(roleDefMap.size());
		// For each role definition, every distinct process is resolved on its own through
		// batchQueryFlowRoleHandler, so that the matching process object can go with its id.
		for (Entry<Long, List<DynamicObject>> entry : roleDefMap.entrySet()) {
			Long roleDefId = entry.getKey();
			List<DynamicObject> autoRoles = entry.getValue();
			List<Long> proIds = autoRoles.stream().map(e -> e.getLong("flowruproc_id")).distinct()
					.collect(Collectors.toList());
			Map<Long, List<Long>> procHandlerMap = new HashMap<>(proIds.size());
			for (Long procId : proIds) {
				procHandlerMap.putAll(
						batchQueryFlowRoleHandler(Collections.singletonList(procId), roleDefId, procMap.get(procId)));
			}
			// 指定节点处理人
			for (DynamicObject ruRole : autoRoles) {
				DynamicObject ruNode = ruRole.getDynamicObject("flowrunode");
				List<Long> handlerIds = procHandlerMap.get(ruRole.getLong("flowruproc_id"));
				// When the definition yields nobody, falls back to the node's handler type in
				// replace mode. The result is stored under the process, so later roles of the same
				// process and definition reuse it.
				if (CollectionUtils.isEmpty(handlerIds)) {
					List<Long> nodeHandlerList = queryReplaceFlowRoleHandler(ruRole.getLong("flowruproc_id"),
							ruNode.getLong("handlertype_id"), ruRole);
					procHandlerMap.put(ruRole.getLong("flowruproc_id"), nodeHandlerList);
				}
				List<Long> handlers = procHandlerMap.get(ruRole.getLong("flowruproc_id"));
				// A null from the fallback becomes an empty list, so every role in an automatic
				// process gets a non-null entry.
				handlers = (null == handlers) ? new ArrayList<>(0) : handlers;
				roleHandleMap.put(ruRole.getLong("id"), handlers);
			}

		}
		// 批量查询处理人
		int personSize = roleHandleMap.values().stream().filter(Objects::nonNull)
				.mapToInt(List::size).sum();
		List<Map<String, Object>> userInfo;
		if (0 == personSize) {
			userInfo = new ArrayList<>(0);
		} else {
			// Flattens all handler lists into one list sized from personSize. The identity list is
			// mutated in place, which works because the stream is sequential.
			List<Long> userIds = roleHandleMap.values().stream().filter(Objects::nonNull)
					.reduce(new ArrayList<>(personSize), (a, b) -> {
						a.addAll(b);
						return a;
					});
			// Nulls and non-positive ids are dropped and duplicates removed before the single user
			// service call.
			userIds = userIds.stream().filter(Objects::nonNull).filter(e -> 0 < e).distinct()
					.collect(Collectors.toList());
			userInfo = UserServiceHelper.get(userIds, new String[] { "id", "name", "number" }, null);
		}

		// Builds light bos_user objects holding only id, name and number from the user service
		// rows.
		DynamicObjectType userType = EntityMetadataCache.getSubDataEntityType("bos_user",
				Arrays.asList("id", "name", "number"));
		Map<Long, DynamicObject> personMap = userInfo.stream().map(e -> {
			DynamicObject aPerson = new DynamicObject(userType);
			aPerson.set("id", e.get("id"));
			aPerson.set("name", e.get("name"));
			aPerson.set("number", e.get("number"));
			return aPerson;
		}).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

		Map<Long, List<DynamicObject>> retMap = new HashMap<>(roleHandleMap.size());
		for (Entry<Long, List<Long>> entry : roleHandleMap.entrySet()) {
			// An id the user service did not return still yields an object built from the user
			// type and that id, so a role does not lose a handler just because the name lookup
			// missed it.
			List<DynamicObject> persons = entry.getValue().stream().filter(Objects::nonNull)
					.map(e -> (DynamicObject) personMap.getOrDefault(e, new DynamicObject(userType, e))).collect(Collectors.toList());
			retMap.put(entry.getKey(), persons);
		}
		return retMap;
	}

	/**
	 * 流程启动前，指派处理人
	 **/
	public List<AssignHandlerVO> assignHandlerBeforeStartProcess(List<Long> roleIds, List<Long> handlerIds) {

		// Either list being empty means there is nothing to assign, so an empty result is returned
		// before any query.
		if (CollectionUtils.isEmpty(roleIds) || CollectionUtils.isEmpty(handlerIds)) {
			return new ArrayList<>(0);
		}

		DynamicObject[] roles = queryRolesByIds(roleIds);

		// 处理人
		List<DynamicObject> tasks = new ArrayList<>(roles.length * handlerIds.size());
		for (DynamicObject role : roles) {
			tasks.addAll(FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, handlerIds, false));
		}

		// Called before the transaction; the role objects it changes are persisted by the update
		// inside it.
		FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(roles);
		for (DynamicObject task : tasks) {
			task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
		}
		boolean saved = true;
		TXHandle required = TX.required();
		try {
			// Existing tasks of these roles are deleted before the new ones are saved, so the
			// given handlers replace any earlier assignment.
			FLOW_RU_TASK_ENTITY_SERVICE.deleteByFilter(new QFilter("flowrurole_id", "in", roleIds).toArray());
			FLOW_RU_TASK_ENTITY_SERVICE.save(tasks.toArray(new DynamicObject[0]));
			FLOW_RU_ROLE_ENTITY_SERVICE.update(roles);
			// Runs inside the same transaction, so reactivating pending roles is rolled back along
			// with the task changes.
			activeRolesIfPending(tasks);
		} catch (Exception e) {
			LOG.error("assignHandlerAfterStartProcess 1 fail:", e);
			// On any failure the whole transaction rolls back and every returned entry reports
			// failure.
			required.markRollback();
			saved = false;
		} finally {
			required.close();
		}
		// Copied to an effectively final variable so that the lambda below can read it.
		final boolean assigned = saved;
		return tasks.stream().map(e -> {
			AssignHandlerVO vo = new AssignHandlerVO();
			vo.setRoleId(e.getLong("flowrurole.id"));
			vo.setHandlerId(e.getLong("handler_id"));
			vo.setTaskId(e.getLong("id"));
			vo.setSucess(assigned);
			return vo;
		}).collect(Collectors.toList());
	}

	/**
	 * 流程启动后，指派处理人
	 **/
	public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<Long> roleIds, List<Long> handlerIds) {
		// Reassigns handlers on roles whose process has started. Editable tasks of wanted handlers
		// become WAITING, other editable tasks expire, and new tasks are generated for handlers
		// that hold no task on the role.
		if (CollectionUtils.isEmpty(roleIds) || CollectionUtils.isEmpty(handlerIds)) {
			return new ArrayList<>(0);
		}

		DynamicObject[] roles = queryRolesByIds(roleIds);

		String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole, flowrunode, flowruproc, handler";
		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties,
				new QFilter("flowrurole_id", "in", roleIds).toArray());
		// Groups existing tasks by role so that getHandTasks and buildRes can tell which roles
		// already have tasks.
		Map<Long, List<DynamicObject>> roleIdTaskMap = Arrays.stream(tasks)
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.toList()));

		HashSet<String> canTaskStatus = getCanTaskStatus();
		List<DynamicObject> handlerTask = getHandTasks(handlerIds, roles, roleIdTaskMap, canTaskStatus);
		// Only roles with at least one touched task are flagged and updated.
		Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
		DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id")))
				.toArray(DynamicObject[]::new);

		FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);

		boolean saved = true;
		TXHandle required = TX.required();
		try {
			// Existing tasks (non-zero id) and new tasks (id 0) are saved in two separate calls.
			DynamicObject[] updateTask = handlerTask.stream().filter(e -> 0 != e.getLong("id"))
					.toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);
			DynamicObject[] addTask = handlerTask.stream().filter(e -> 0 == e.getLong("id"))
					.toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);
			FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);
			activeRolesIfPending(handlerTask);
		} catch (Exception e) {
			LOG.error("assignHandlerAfterStartProcess 1 fail:", e);
			required.markRollback();
			saved = false;
		} finally {
			required.close();
		}

		// Built after the transaction: touched tasks are reported as successes and untouched
		// existing tasks as failures with a message. A rollback then flips every entry to failed.
		List<AssignHandlerVO> ret = buildRes(roles, roleIdTaskMap, canTaskStatus, handlerTask);
		if (!saved) {
			ret.forEach(vo -> vo.setSucess(false));
		}
		return ret;
	}

	/**
	 * The four statuses in which a task may still be changed or reassigned; tasks in any other
	 * status are reported as not editable.
	 */
	protected HashSet<String> getCanTaskStatus() {
		return new HashSet<>(
				Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
						FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode()));
	}

	/**
	 * One field list shared by the three assignment entry points.
	 */
	protected DynamicObject[] queryRolesByIds(List<Long> roleIds) {
		String properties = "rolestatus,flowruproc,flowrunode,flowdefrole.id,assessyear,assessperiod,activity,perforg,updatestatustime,issethandler,crossroleset.id,turnoversort,setno,iscrossrole,modifier,modifytime,flowdefrole.outflow,flowdefrole.minnum";
		return FLOW_RU_ROLE_ENTITY_SERVICE.query(properties, new QFilter("id", "in", roleIds).toArray());
	}

	protected List<DynamicObject> getHandTasks(List<Long> handlerIds, DynamicObject[] roles,
			Map<Long, List<DynamicObject>> roleIdTaskMap, HashSet<String> canTaskStatus) {
		// For each role with no tasks, new tasks are made for all handlers. Otherwise existing
		// tasks go through handlerExistTasks, and new tasks are made only for handlers without any
		// task on the role. For tasks of handler 1 (waiting) and handler 2 (processed), a request
		// for [1, 3] sets handler 1's task to WAITING, leaves handler 2's task untouched and
		// creates one for handler 3.
		List<DynamicObject> retHandlerTask = new ArrayList<>(roles.length * handlerIds.size());
		Set<Long> handlerIdSet = new HashSet<>(handlerIds);
		Map<Long, Boolean> manualopMap = getManualOpMapByRoles(Arrays.stream(roles).collect(Collectors.toList()));

		for (DynamicObject role : roles) {
			List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));

			if (CollectionUtils.isEmpty(aTasks)) {
				List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, handlerIds, false);
				updateTaskStatus(tasks, manualopMap);
				retHandlerTask.addAll(tasks);
			} else {
				retHandlerTask.addAll(handlerExistTasks(aTasks, handlerIdSet, canTaskStatus));
				// Collects the handlers of every existing task, whatever its status, so a handler
				// with a processed or expired task does not receive a second one.
				Set<Long> hasTaskHandlers = aTasks.stream().map(e -> e.getLong("handler_id"))
						.collect(Collectors.toSet());
				List<Long> noTaskHanders = handlerIdSet.stream().filter(e -> !hasTaskHandlers.contains(e))
						.collect(Collectors.toList());
				List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role, noTaskHanders,
						false);
				updateTaskStatus(tasks, manualopMap);
				retHandlerTask.addAll(tasks);
			}
		}
		return retHandlerTask;
	}

	/**
	 * Sets the status of a new or replaced task: BE_WAITTING when its node definition requires
	 * manual operation, WAITING when its node is the process's current node, and NOT_ACTIVE
	 * otherwise.
	 */
	private void updateTaskStatus(List<DynamicObject> tasks, Map<Long, Boolean> manualopMap) {
		Map<Long, Long> procCurNodeMap = this.getProcCurNodeMap(tasks);
		for (DynamicObject task : tasks) {
			// The map comes from getManualOpMapByRoles over the same roles, so each task's node is
			// expected to be present.
			if (manualopMap.get(task.getLong("flowrunode_id"))) {
				task.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
			} else if (procCurNodeMap.getOrDefault(task.getLong("flowruproc_id"), 0L) == task.getLong("flowrunode_id")) {
				task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
			} else {
				task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
			}
		}
	}

	/**
	 * Lists handled tasks as successes, then reports every existing task of the roles that was not
	 * handled as a failure, with a message naming the handler and the task status.
	 */
	protected List<AssignHandlerVO> buildRes(DynamicObject[] roles, Map<Long, List<DynamicObject>> roleIdTaskMap,
			HashSet<String> canTaskStatus, List<DynamicObject> handlerTask) {

		List<AssignHandlerVO> ret = new ArrayList<>(handlerTask.size());

		for (DynamicObject aTask : handlerTask) {
			AssignHandlerVO vo = new AssignHandlerVO();
			vo.setRoleId(aTask.getLong("flowrurole_id"));
			vo.setTaskId(aTask.getLong("id"));
			vo.setHandlerId(aTask.getLong("handler_id"));
			vo.setSucess(true);
			ret.add(vo);
		}

		for (DynamicObject role : roles) {
			List<DynamicObject> aTasks = roleIdTaskMap.get(role.getLong("id"));

			if (CollectionUtils.isEmpty(aTasks)) {
				continue;
			}

			for (DynamicObject aTask : aTasks) {
				// handlerExistTasks adds the same objects it read from roleIdTaskMap, so tasks it
				// touched are found here and skipped.
				if (handlerTask.contains(aTask)) {
					continue;
				}
				AssignHandlerVO vo = new AssignHandlerVO();
				vo.setRoleId(aTask.getLong("flowrurole_id"));
				vo.setTaskId(aTask.getLong("id"));
				vo.setHandlerId(aTask.getLong("handler_id"));
				vo.setSucess(false);
				vo.setErrorMessage(getReSultMessage(aTask, ResManager.loadKDString("制定人", "FlowHandlerDomainService_0",
						"opmc-pbs-business", new Object[] {})));
				ret.add(vo);
			}

		}
		return ret;
	}

	/**
	 * Only tasks in an editable status, and a pending placeholder with no handler, are touched.
	 * Each one is saved straight away through the sup service, outside the caller's transaction,
	 * as waiting if its handler is kept and as expired if it is not.
	 */
	protected List<DynamicObject> handlerExistTasks(List<DynamicObject> tasks, Set<Long> handlerIdSet,
			HashSet<String> canTaskStatus) {

		List<DynamicObject> retHandlerTask = new ArrayList<>(tasks.size());
		for (DynamicObject task : tasks) {
			// A task is skipped only when its status is not editable and it has a handler; a task
			// with handler id 0 is handled whatever its status.
			if (!canTaskStatus.contains(task.getString("taskstatus")) && 0 != task.getLong("handler_id")) {
				continue;
			}
			// A handler id of 0 matches only if the caller passed 0, so otherwise such a task is
			// expired.
			if (handlerIdSet.contains(task.getLong("handler_id"))) {
				FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(new DynamicObject[] { task },
						FlowRuTaskStatusEnum.WAITING.getCode());
			} else {
				FLOW_RUSUP_DOMAIN_SERVICE.updateTaskStatus(new DynamicObject[] { task },
						FlowRuTaskStatusEnum.EXPIRED.getCode());
			}
			retHandlerTask.add(task);
		}
		return retHandlerTask;
	}

	/**
	 * Builds the failure message from the handler's name and number, a status label, and the
	 * person type label the caller passes.
	 */
	protected String getReSultMessage(DynamicObject task, String personType) {
		String taskStatus = task.getString("taskstatus");
		DynamicObject handler = task.getDynamicObject("handler");
		// Unknown statuses keep the label set here, which is the same value the PROCESSED branch
		// sets.
		String handlerStatus = ResManager.loadKDString("已处理", "FlowHandlerDomainService_1", "opmc-pbs-business",
				new Object[] {});
		if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
			handlerStatus = ResManager.loadKDString("已处理", "FlowHandlerDomainService_1", "opmc-pbs-business",
					new Object[] {});
		} else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
			handlerStatus = ResManager.loadKDString("已退回", "FlowHandlerDomainService_2", "opmc-pbs-business",
					new Object[] {});
		} else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
			handlerStatus = ResManager.loadKDString("已失效", "FlowHandlerDomainService_3", "opmc-pbs-business",
					new Object[] {});
		} else if (FlowRuTaskStatusEnum.REJECTED.getCode().equals(taskStatus)) {
			handlerStatus = ResManager.loadKDString("已拒绝", "FlowHandlerDomainService_4", "opmc-pbs-business",
					new Object[] {});
		} else if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
			handlerStatus = ResManager.loadKDString("已挂起", "FlowHandlerDomainService_5", "opmc-pbs-business",
					new Object[] {});
		}

		Object[] args = new Object[] { handler.getString("name"), handler.getString("number"), handlerStatus,
				personType };
		return ResManager.loadKDString("{0}（工号：{1}）：“{2}”数据不能修改{3}。", "FlowHandlerDomainService_6", "opmc-pbs-business",
				args);
	}

	/**
	 * 流程启动后，指派处理人 batch
	 **/
	public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<AssignHandlerDTO> dtos) {
		// Assigns handlers per DTO after the process has started; each DTO names a role, a task, a
		// handler and an operation code.
		if (CollectionUtils.isEmpty(dtos)) {
			return new ArrayList<>(0);
		}

		List<Long> roleIds = dtos.stream().map(AssignHandlerDTO::getRoleId).collect(Collectors.toList());
		DynamicObject[] roles = queryRolesByIds(roleIds);
		Map<Long, DynamicObject> roleIdMap = Arrays.stream(roles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

		// Only DTOs carrying a task id contribute; append DTOs may have none.
		List<Long> taskIds = dtos.stream().map(AssignHandlerDTO::getTaskId).filter(Objects::nonNull)
				.collect(Collectors.toList());
		String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole, flowrunode, flowruproc, handler";
		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, new QFilter("id", "in", taskIds).toArray());

		HashSet<String> canTaskStatus = getCanTaskStatus();
		// Splits the loaded tasks into editable (true) and not editable (false). Only editable
		// tasks can be replaced or expired, and the rest become failures in buildRes.
		Map<Boolean, List<DynamicObject>> handTypeTasks = Arrays.stream(tasks).collect(
				Collectors.groupingBy(k -> canTaskStatus.contains(k.getString("taskstatus"))));

		List<DynamicObject> handlerTask = handTask(dtos, roleIdMap, handTypeTasks.getOrDefault(true, new ArrayList<>(0)));
		Set<Long> handRoleIds = handlerTask.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
		DynamicObject[] handRoles = Arrays.stream(roles).filter(e -> handRoleIds.contains(e.getLong("id")))
				.toArray(DynamicObject[]::new);

		FLOW_RU_ROLE_ENTITY_SERVICE.setRoleIsSetHander(handRoles);

		// Must run before saving. It removes from handlerTask the tasks of roles that would be
		// left with no effective task, so those tasks are neither saved nor passed on, and returns
		// them as errors.
		List<DynamicObject> errorTask = getRoleOnlyErrorTasks(handlerTask);
		boolean saved = true;
		TXHandle required = TX.required();
		try {
			DynamicObject[] updateTask = handlerTask.stream().filter(e -> 0 != e.getLong("id"))
					.toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(updateTask);
			DynamicObject[] addTask = handlerTask.stream().filter(e -> 0 == e.getLong("id"))
					.toArray(DynamicObject[]::new);
			FLOW_RU_TASK_ENTITY_SERVICE.save(addTask);

			FLOW_RU_ROLE_ENTITY_SERVICE.update(handRoles);

			activeRolesIfPending(handlerTask);

			// Each expired task then drives runProcess with its role, node, process and evaluation
			// object, inside the same transaction.
			List<DynamicObject> deleteTasks = handlerTask.stream()
					.filter(e -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(e.getString("taskstatus")))
					.collect(Collectors.toList());
			for (DynamicObject task : deleteTasks) {
				FLOW_RU_PROC_DOMAIN_SERVICE.runProcess(task.getLong("flowrurole_id"),
						task.getLong("flowrunode_id"), task.getLong("flowruproc_id"),
						task.getLong("flowruproc.actevalobj"));
			}

		} catch (Exception e) {
			LOG.error("assignHandlerAfterStartProcess fail:", e);
			required.markRollback();
			saved = false;
		} finally {
			required.close();
		}
		// Results follow the DTO order. Non-editable tasks and withheld tasks report failure, and
		// a rollback flips every entry to failed.
		List<AssignHandlerVO> ret = buildRes(dtos, handTypeTasks.getOrDefault(false, new ArrayList<>(0)), errorTask);
		if (!saved) {
			ret.forEach(vo -> vo.setSucess(false));
		}
		return ret;
	}

	/**
	 * Keeps a role from losing its last effective handler. Every role with an expire operation is
	 * checked by counting, per role, the new tasks plus the effective tasks minus the tasks being
	 * expired.
	 */
	protected List<DynamicObject> getRoleOnlyErrorTasks(List<DynamicObject> handlerTask) {
		List<DynamicObject> retTasks = new ArrayList<>(0);

		Set<Long> handRoleIds = handlerTask.stream()
				.filter(e -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(e.getString("taskstatus")))
				.map(e -> e.getLong("flowrurole_id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(handRoleIds)) {
			return retTasks;
		}

		// 查询有效的任务
		DynamicObject[] effectTasks = FLOW_RU_TASK_ENTITY_SERVICE.queryEffectTasksByRoleIds(handRoleIds);
		// When no effective task is found for these roles, nothing is withheld.
		if (0 == effectTasks.length) {
			return retTasks;
		}

		// 结合有效的任务和 handlerTask，过滤只有失效的角色
		Set<Long> deleteTaskIds = handlerTask.stream()
				.filter(e -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(e.getString("taskstatus")))
				.map(e -> e.getLong("id")).collect(Collectors.toSet());
		List<DynamicObject> addTasks = handlerTask.stream().filter(e -> 0 == e.getLong("id"))
				.collect(Collectors.toList());
		addTasks.addAll(Arrays.asList(effectTasks));
		// For role 9 with effective tasks t1 and t2, expiring both with no append counts 0 and
		// blocks the role; one added append task counts 1 and lets the change through.
		Map<Long, Long> roleCounts = addTasks.stream().filter(e -> !deleteTaskIds.contains(e.getLong("id")))
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.counting()));
		for (Long handRoleId : handRoleIds) {
			if (0 == roleCounts.getOrDefault(handRoleId, 0L)) {
				retTasks.addAll(handlerTask.stream().filter(e -> handRoleId == e.getLong("flowrurole_id"))
						.collect(Collectors.toList()));
				// Mutates the caller's list, so withheld tasks are not saved afterwards.
				handlerTask.removeIf(e -> handRoleId == e.getLong("flowrurole_id"));
			}
		}

		return retTasks;
	}

	/**
	 * 挂起无效用户
	 **/
	public List<DynamicObject> pendingInvalidUsers(List<DynamicObject> tasks) {
		// Suspends the tasks whose handler is disabled and returns those tasks.
		List<DynamicObject> unableTask = checkInvalidUsers(tasks);
		pendingByTasks(unableTask);
		return unableTask;
	}

	/**
	 * 返回无效用户
	 **/
	public List<DynamicObject> checkInvalidUsers(List<DynamicObject> tasks) {
		List<Long> userIds = tasks.stream().map(e -> e.getLong("handler_id")).filter(e -> 0 < e)
				.collect(Collectors.toList());
		Map<Long, Boolean> enableMap = batchQueryUserIsEnable(userIds);
		// Handlers missing from the enable answer default to valid, including handler id 0, which
		// is never queried. Only users reported as disabled are returned.
		Predicate<DynamicObject> unablePre = e -> !enableMap.getOrDefault(e.getLong("handler_id"), true);
		return tasks.stream().filter(unablePre).collect(Collectors.toList());
	}

	/**
	 * 激活挂起角色
	 *
	 * @param tasks
	 */
	public void activeRolesIfPending(List<DynamicObject> tasks) {
		// Reactivates pending roles touched by these tasks, then cascades to nodes and processes.
		if (CollectionUtils.isEmpty(tasks)) {
			return;
		}
		List<Long> roleIds = tasks.stream().map(e -> e.getLong("flowrurole_id")).collect(Collectors.toList());
		DynamicObject[] pendingRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryPendingRoleByIds(roleIds);
		if (0 == pendingRoles.length) {
			return;
		}
		Set<Long> pendingRolesIds = Arrays.stream(pendingRoles).map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFilter filter = new QFilter("flowrurole", "in", pendingRolesIds);
		filter.and("taskstatus", "=", FlowRuTaskStatusEnum.PENDING.getCode());
		DynamicObject[] pendingTask = FLOW_RU_TASK_ENTITY_SERVICE.query("id,flowrurole_id", filter.toArray());

		Set<Long> handTaskIds = tasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// Pending tasks in the given list are excluded, so a role is reactivated only when no
		// other pending task remains. For role 4 with pending tasks t1 and t2 where only t1 is in
		// the list, the count is 1 and the role stays pending.
		Map<Long, Long> roleCount = Arrays.stream(pendingTask).filter(e -> !handTaskIds.contains(e.getLong("id")))
				.collect(Collectors.groupingBy(k -> k.getLong("flowrurole_id"), Collectors.counting()));
		List<DynamicObject> updateRoles = Arrays.stream(pendingRoles)
				.filter(e -> 0 == roleCount.getOrDefault(e.getLong("id"), 0L)).collect(Collectors.toList());

		// 挂起状态的角色，处于当前节点，设置为运行中，否则未发起
		Map<Long, Set<Long>> procCurRoleMap = getProcCurRolesMap(updateRoles);
		// A role listed in its process's current-role entry rows becomes running; any other role
		// becomes not active.
		Map<Boolean, List<DynamicObject>> roles = updateRoles.stream()
				.collect(Collectors.groupingBy(e -> procCurRoleMap
						.getOrDefault(e.getLong("flowruproc_id"), Collections.emptySet()).contains(e.getLong("id"))));
		WorkflowUtils.updateRoleStatus(roles.getOrDefault(true, Collections.emptyList()),
				FlowRuRoleStatusEnum.RUNNING.getCode());
		WorkflowUtils.updateRoleStatus(roles.getOrDefault(false, Collections.emptyList()),
				FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());

		FLOW_RU_ROLE_ENTITY_SERVICE.update(updateRoles.toArray(new DynamicObject[0]));
		activeNodesIfPending(updateRoles);
	}

	/**
	 * 激活挂起节点
	 *
	 * @param roles
	 */
	public void activeNodesIfPending(List<DynamicObject> roles) {
		// Applies the same rule one level up. A pending node is reactivated once none of its
		// pending roles remain outside the given roles. The current node of its process becomes
		// running and other nodes become not active, then processes are checked.
		if (CollectionUtils.isEmpty(roles)) {
			return;
		}
		Set<Long> nodeIds = roles.stream().map(e -> e.getLong("flowrunode_id")).collect(Collectors.toSet());
		DynamicObject[] pendingNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryPendingNodeByIds(nodeIds);
		if (0 == pendingNodes.length) {
			return;
		}
		List<Long> pendingNodeIds = Arrays.stream(pendingNodes).map(e -> e.getLong("id")).collect(Collectors.toList());
		DynamicObject[] pendingRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryPendingRoleByNodeIds(pendingNodeIds);

		Set<Long> handRoleIds = roles.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, Long> nodeCount = Arrays.stream(pendingRoles).filter(e -> !handRoleIds.contains(e.getLong("id")))
				.collect(Collectors.groupingBy(k -> k.getLong("flowrunode_id"), Collectors.counting()));
		List<DynamicObject> updateNodes = Arrays.stream(pendingNodes)
				.filter(e -> 0 == nodeCount.getOrDefault(e.getLong("id"), 0L)).collect(Collectors.toList());

		// 当前节点，设置为运行中，否则未发起
		Map<Long, Long> procCurNodeMap = this.getProcCurNodeMap(updateNodes);
		Map<Boolean, List<DynamicObject>> nodes = updateNodes.stream()
				.collect(Collectors.groupingBy(e -> procCurNodeMap.getOrDefault(e.getLong("flowruproc_id"), 0L) == e.getLong("id")));
		WorkflowUtils.updateNodeStatus(nodes.getOrDefault(true, Collections.emptyList()),
				FlowRuNodeStatusEnum.RUNNING.getCode());
		WorkflowUtils.updateNodeStatus(nodes.getOrDefault(false, Collections.emptyList()),
				FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());

		FLOW_RU_NODE_ENTITY_SERVICE.update(updateNodes.toArray(new DynamicObject[0]));
		activeProcIfPending(updateNodes);
	}

	/**
	 * 获取流程及当前节点
	 *
	 * @param dycs ru节点，任务，角色
	 * @return Map格式 <br>
	 *     key-流程id, value-当前节点id
	 */
	private Map<Long, Long> getProcCurNodeMap(List<DynamicObject> dycs) {
		// Accepts nodes, tasks or roles, since it reads only flowruproc_id; callers use 0 as the
		// default for a process missing from the map.
		List<Long> procIds = dycs.stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(procIds)) {
			return Collections.emptyMap();
		}
		DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
		return Arrays.stream(procs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("currentnode_id")));
	}

	/**
	 * 获取流程及当前节点角色
	 *
	 * @param dycs ru节点，任务，角色
	 * @return Map格式 <br>
	 *     key-流程id, value-当前节点角色id列表
	 */
	private Map<Long, Set<Long>> getProcCurRolesMap(List<DynamicObject> dycs) {
		// Reads the current role ids from each process's entry rows (ruroleid_id).
		List<Long> procIds = dycs.stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(procIds)) {
			return Collections.emptyMap();
		}
		DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
		return Arrays.stream(procs).collect(
				Collectors.toMap(k -> k.getLong("id"), v ->
						v.getDynamicObjectCollection("entryentity").stream().map(e->e.getLong("ruroleid_id")).collect(Collectors.toSet())));
	}

	/**
	 * 激活挂起流程
	 *
	 * @param nodes
	 */
	public void activeProcIfPending(List<DynamicObject> nodes) {
		// A pending process becomes running once none of its pending nodes remain outside the
		// given nodes. Unlike roles and nodes, there is no not-active branch.
		if (CollectionUtils.isEmpty(nodes)) {
			return;
		}
		Set<Long> procIds = nodes.stream().map(e -> e.getLong("flowruproc_id")).collect(Collectors.toSet());
		DynamicObject[] pendingProcs = FLOW_RU_PROC_ENTITY_SERVICE.queryPendingProcByIds(procIds);
		if (0 == pendingProcs.length) {
			return;
		}
		Set<Long> pendingProcIds = Arrays.stream(pendingProcs).map(e -> e.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] pendingNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryPendingNodeByProcIds(pendingProcIds);
		Set<Long> handNodeIds = nodes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Map<Long, Long> procCount = Arrays.stream(pendingNodes).filter(e -> !handNodeIds.contains(e.getLong("id")))
				.collect(Collectors.groupingBy(k -> k.getLong("flowruproc_id"), Collectors.counting()));
		List<DynamicObject> updateProcs = Arrays.stream(pendingProcs)
				.filter(e -> 0 == procCount.getOrDefault(e.getLong("id"), 0L)).collect(Collectors.toList());
		WorkflowUtils.updateProcStatus(updateProcs, FlowRuProcStatusEnum.RUNNING.getCode());
		FLOW_RU_PROC_ENTITY_SERVICE.update(updateProcs.toArray(new DynamicObject[0]));
	}

	/**
	 * errorTasks are the tasks that were not editable, and errorTask holds those withheld by
	 * getRoleOnlyErrorTasks. Each DTO gives one result, checked against these two in that order
	 * and marked successful otherwise.
	 */
	protected List<AssignHandlerVO> buildRes(List<AssignHandlerDTO> dtos, List<DynamicObject> errorTasks,
			List<DynamicObject> errorTask) {
		List<AssignHandlerVO> ret = new ArrayList<>(dtos.size());
		Map<Long, DynamicObject> errorTaskMap = errorTasks.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		Map<Long, DynamicObject> errorRoleTaskMap = errorTask.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		List<Long> procIds = errorRoleTaskMap.values().stream().map(e -> e.getLong("flowruproc_id"))
				.collect(Collectors.toList());
		DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryPersonByPkIds(procIds);
		Map<Long, DynamicObject> procMap = Arrays.stream(procs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		for (AssignHandlerDTO dto : dtos) {
			AssignHandlerVO vo = new AssignHandlerVO();
			ret.add(vo);
			vo.setHandlerId(dto.getHandlerId());
			vo.setTaskId(dto.getTaskId());
			vo.setRoleId(dto.getRoleId());

			// A DTO without a task id finds nothing here, so appends succeed unless the
			// transaction fails.
			if (null != errorTaskMap.get(dto.getTaskId())) {
				vo.setSucess(false);
				vo.setErrorMessage(getReSultMessage(errorTaskMap.get(dto.getTaskId()), ResManager
						.loadKDString("评估人", "FlowHandlerDomainService_7", "opmc-pbs-business", new Object[] {})));
				continue;
			}

			// The message names the process's person and the role; processes are loaded only for
			// withheld tasks.
			if (null != errorRoleTaskMap.get(dto.getTaskId())) {
				vo.setSucess(false);
				DynamicObject task = errorRoleTaskMap.get(dto.getTaskId());
				DynamicObject proc = procMap.get(task.getLong("flowruproc_id"));
				DynamicObject person = proc.getDynamicObject("person");
				Object[] args = new Object[] { person.getString("name"), person.getString("number"),
						task.getString("flowrurole.name") };
				vo.setErrorMessage(ResManager.loadKDString("评估对象-{0}（工号：{1}）：角色 {2} 至少保留一个评估人。",
						"FlowHandlerDomainService_8", "opmc-pbs-business", args));
				continue;
			}

			vo.setSucess(true);
		}
		return ret;
	}

	protected List<DynamicObject> handTask(List<AssignHandlerDTO> dtos, Map<Long, DynamicObject> roleIdMap,
			List<DynamicObject> handlerTasks) {

		// Because && binds tighter than ||, the filter keeps every append (0) but keeps a replace
		// (1) or expire (2) only when its task is editable.
		Set<Long> canHandTasksIds = handlerTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// 0-追加，1-替换,2-失效
		Map<Short, List<AssignHandlerDTO>> markType = dtos.stream()
				.filter(e -> 0 == e.getHandType() || (1 == e.getHandType() || 2 == e.getHandType())
						&& canHandTasksIds.contains(e.getTaskId()))
				.collect(Collectors.groupingBy(AssignHandlerDTO::getHandType, Collectors.toList()));

		Map<Long, Boolean> manualopMap = getManualOpMapByRoles(roleIdMap.values());
		List<DynamicObject> retHandlerTask = new ArrayList<>(handlerTasks.size());
		// One timestamp and the current user are stamped on every modified task.
		Date date = new Date();
		long userId = UserServiceHelper.getCurrentUserId();

		for (Entry<Short, List<AssignHandlerDTO>> entry : markType.entrySet()) {
			// Appends are grouped per role, and new tasks are generated for the listed handlers
			// with status from updateTaskStatus.
			if (0 == entry.getKey()) {
				// 0-追加
				Map<Long, List<Long>> roleHanderMap = entry.getValue().stream()
						.collect(Collectors.groupingBy(AssignHandlerDTO::getRoleId,
								Collectors.mapping(AssignHandlerDTO::getHandlerId, Collectors.toList())));
				for (Entry<Long, List<Long>> roleEntry : roleHanderMap.entrySet()) {
					DynamicObject role = roleIdMap.get(roleEntry.getKey());
					List<DynamicObject> tasks = FLOW_RU_TASK_ENTITY_SERVICE.generateTaskByRuRole(role,
							roleEntry.getValue(), false);
					updateTaskStatus(tasks, manualopMap);
					retHandlerTask.addAll(tasks);
				}
			} else if (1 == entry.getKey()) {
				// 1-替换
				Map<Long, DynamicObject> handTaskMap = handlerTasks.stream()
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
				List<DynamicObject> tasks = entry.getValue().stream().map(e -> handTaskMap.get(e.getTaskId()))
						.collect(Collectors.toList());
				// Replacements first recompute their status from the node and then take the new
				// handler, so a processing task restarts as WAITING, BE_WAITTING or NOT_ACTIVE.
				updateTaskStatus(tasks, manualopMap);
				for (AssignHandlerDTO dto : entry.getValue()) {
					DynamicObject task = handTaskMap.get(dto.getTaskId());
					if (null == task) {
						continue;
					}
					task.set("handler", dto.getHandlerId());
					task.set("modifier", userId);
					task.set("modifytime", date);
					task.set("updatestatustime", date);
					retHandlerTask.add(task);
				}

			} else if (2 == entry.getKey()) {
				// Expiries change only the status and audit fields; the handler is kept.
				Map<Long, DynamicObject> handTaskMap = handlerTasks.stream()
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
				for (AssignHandlerDTO dto : entry.getValue()) {
					DynamicObject task = handTaskMap.get(dto.getTaskId());
					if (null == task) {
						continue;
					}
					// 2-失效
					task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
					task.set("modifier", userId);
					task.set("modifytime", date);
					task.set("updatestatustime", date);
					retHandlerTask.add(task);
				}

			}
		}
		return retHandlerTask;
	}

	/**
	 * 查询角色所在节点定义的人工处理标识，key为实例节点id
	 *
	 * @param nodes
	 * @return
	 */
	protected Map<Long, Boolean> getManualOpMapByRoles(Collection<DynamicObject> nodes) {
		// Maps each runtime node id to its node definition's manualop flag. A definition that is
		// not found gives false, and roles sharing a node keep the first value.
		if (CollectionUtils.isEmpty(nodes)) {
			return Collections.emptyMap();
		}
		List<Long> nodeDefIds = nodes.stream().map(e -> e.getLong("flowrunode.flownodedef_id"))
				.collect(Collectors.toList());
		DynamicObject[] flowDefNodes = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(nodeDefIds);
		Map<Long, Boolean> manualop = Arrays.stream(flowDefNodes)
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getBoolean("manualop")));
		return nodes.stream().collect(Collectors.toMap(k -> k.getLong("flowrunode_id"),
				v -> manualop.getOrDefault(v.getLong("flowrunode.flownodedef_id"), false), (a, b) -> a));
	}

	/**
	 * 处理人处理完成，从等待到处理中
	 **/
	public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
		// Only tasks in BE_WAITTING status are started; ids not found stay false.
		if (taskIds.isEmpty()) {
			return Collections.emptyMap();
		}
		String selectFields = "id, taskstatus, updatestatustime, modifier, modifytime, flowrunode, handler_id, flowruproc,flowrunode.id,flowrurole.id";
		QFilter qFilter = new QFilter("id", "in", taskIds);
		qFilter.and("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode());
		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(selectFields, qFilter.toArray());
		if (0 == tasks.length) {
			return taskIds.stream().collect(Collectors.toMap(k -> k, v -> false));
		}
		TXHandle required = TX.required();
		// Every requested id starts as false, and only started tasks overwrite it with their send
		// result.
		Map<Long, Boolean> ret = taskIds.stream().collect(Collectors.toMap(k -> k, v -> false));
		try {

			List<Long> handlerIds = Arrays.stream(tasks).map(e -> e.getLong("handler_id")).filter(e -> 0 < e)
					.distinct().collect(Collectors.toList());
			Map<Long, Boolean> userEnable = batchQueryUserIsEnable(handlerIds);
			// Handler id 0, or a user missing from the answer, counts as disabled, so those tasks
			// are suspended instead of started.
			Map<Boolean, List<DynamicObject>> groupTasks = Arrays.stream(tasks)
					.collect(Collectors.groupingBy(k -> userEnable.getOrDefault(k.getLong("handler_id"), false)));
			this.pendingByTasks(groupTasks.get(false));
			ret.putAll(startProcess(groupTasks.get(true)));
		} catch (Exception e) {
			LOG.error("startProcessAfterWaiting 1 fail:", e);
			required.markRollback();
			return ret;
		} finally {
			required.close();
		}
		return ret;
	}

	/**
	 * 启动等待中的任务，更新角色、节点状态并发送消息
	 */
	protected Map<Long, Boolean> startProcess(List<DynamicObject> tasks) {
		// Sets the tasks to WAITING, then sets to running the roles and nodes that do not appear
		// among the tasks queryAllTaskByRoleIds returns, and finally sends one merged message
		// whose type follows the first task's process.
		if (CollectionUtils.isEmpty(tasks)) {
			return new HashMap<>(0);
		}

		Set<Long> ruNodeSet = new HashSet<>(16);
		Set<Long> ruRoleSet = new HashSet<>(16);
		for (DynamicObject task : tasks) {
			ruNodeSet.add(task.getLong("flowrunode.id"));
			ruRoleSet.add(task.getLong("flowrurole.id"));
		}

		// 更新任务状态
		WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.WAITING.getCode());
		FLOW_RU_TASK_ENTITY_SERVICE.save(tasks.toArray(new DynamicObject[0]));

		// 更新角色，节点状态，不包含非当前节点 任务
		DynamicObject[] unActivetasks = FLOW_RU_TASK_ENTITY_SERVICE.queryAllTaskByRoleIds(new ArrayList<>(ruRoleSet));
		// Any role or node found in this query is removed from the update sets, so only the
		// remaining ones are switched to running.
		Set<Long> unActiveRuRoleSet = new HashSet<>(16);
		Set<Long> unActiveRuNodSet = new HashSet<>(16);
		for (DynamicObject unActiveTask : unActivetasks) {
			unActiveRuRoleSet.add(unActiveTask.getLong("flowrurole.id"));
			unActiveRuNodSet.add(unActiveTask.getLong("flowrunode.id"));
		}
		ruRoleSet.removeAll(unActiveRuRoleSet);
		ruNodeSet.removeAll(unActiveRuNodSet);
		DynamicObject[] updateRuRoles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(new ArrayList<>(ruRoleSet));
		WorkflowUtils.updateRoleStatus(updateRuRoles, FlowRuRoleStatusEnum.RUNNING.getCode());
		FLOW_RU_ROLE_ENTITY_SERVICE.save(updateRuRoles);

		DynamicObject[] updateRuNodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(new ArrayList<>(ruNodeSet));
		WorkflowUtils.updateNodeStatus(updateRuNodes, FlowRuNodeStatusEnum.RUNNING.getCode());
		FLOW_RU_NODE_ENTITY_SERVICE.save(updateRuNodes);

		// 发送消息
		List<Long> taskIds = tasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		// The message type comes from the first task, so one call sends a single message type for
		// all its tasks.
		FlowMsgMergeEnumBO bo = getFlowRuMsgEnum(tasks.get(0));
		SendMessageDTO dto = new SendMessageDTO(taskIds, bo);
		FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = new FlowHandlerBatchDomainService();
		return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(dto));
	}

	/**
	 * Workflow type "1" picks the formulate start messages; every other type picks the evaluate
	 * ones.
	 */
	protected FlowMsgMergeEnumBO getFlowRuMsgEnum(DynamicObject task) {
		DynamicObject proc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(task.getLong("flowruproc_id"));
		String flowType = proc.getString("workflowtype");
		FlowMsgMergeEnumBO ret;
		// 1-制定，其它-评估
		if ("1".equals(flowType)) {
			ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN,
					FlowRuMsgMergeEnum.START_FORMULATE_MUL);
		} else {
			ret = new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_EVALUATE_SIN,
					FlowRuMsgMergeEnum.START_EVALUATE_MUL);
		}
		return ret;
	}

	/**
	 * 催办流程
	 **/
	public Map<Long, ReminderVO> reminderProcess(List<Long> taskIds) {
		if (CollectionUtils.isEmpty(taskIds)) {
			return new HashMap<>(0);
		}
		String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, flowrunode_id, flowruproc, handler,iscotask";
		// The filter also pulls tasks whose host task is one of the given ids, and keeps only
		// waiting or processing tasks.
		QFilter qFilter = new QFilter("id", "in", taskIds);
		qFilter.or("hosttask.id", "in", taskIds);
		qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
				FlowRuTaskStatusEnum.PROCESSING.getCode()));

		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, qFilter.toArray());
		Map<Long, ReminderVO> msgMap = sendRemindMessage(tasks);
		// Requested ids with no result default to error type 1; results for extra host-linked
		// tasks are dropped from the returned map.
		return taskIds.stream().collect(Collectors
				.toMap(k -> k, v -> msgMap.getOrDefault(v, new ReminderVO(v, (short) 1))));
	}

	private Map<Long, ReminderVO> sendRemindMessage(DynamicObject[] tasks) {
		if (0 >= tasks.length) {
			return new HashMap<>(0);
		}
		// Every task starts at error type 1. Suspended tasks become 2, and sent tasks become 0 or
		// 1 according to the send result.
		Map<Long, ReminderVO> ret = Arrays.stream(tasks).map(e -> e.getLong("id"))
				.collect(Collectors.toMap(k -> k, v -> new ReminderVO(v, (short) 1)));
		// 处理人无效的任务挂起
		List<Long> handlerIds = Arrays.stream(tasks).map(e -> e.getLong("handler_id")).filter(e -> 0 < e).distinct()
				.collect(Collectors.toList());
		Map<Long, Boolean> userEnable = batchQueryUserIsEnable(handlerIds);
		Map<Boolean, List<DynamicObject>> groupTasks = Arrays.stream(tasks)
				.collect(Collectors.groupingBy(k -> userEnable.getOrDefault(k.getLong("handler_id"), false)));
		List<DynamicObject> pendingTasks = groupTasks.get(false);
		pendingByTasks(pendingTasks);
		if (!CollectionUtils.isEmpty(pendingTasks)) {
			for (DynamicObject pendingTask : pendingTasks) {
				ret.get(pendingTask.getLong("id")).setErrorType((short) 2);
			}
		}
		// 发送消息
		List<DynamicObject> remindTasks = groupTasks.get(true);
		if (!CollectionUtils.isEmpty(remindTasks)) {
			
			// Main tasks and co-tasks are sent as separate batches, each with its own merged
			// message.
			List<DynamicObject> mainRemindTaskList = remindTasks.stream().filter(e -> !e.getBoolean("iscotask"))
					.collect(Collectors.toList());
			List<DynamicObject> coopRemindTaskList = remindTasks.stream().filter(e -> e.getBoolean("iscotask"))
					.collect(Collectors.toList());

			// 发送主任务消息
			if (!CollectionUtils.isEmpty(mainRemindTaskList)) {
				sendRemindMessage(mainRemindTaskList, ret);
			}
			// 发送协办任务消息
			if (!CollectionUtils.isEmpty(coopRemindTaskList)) {
				sendRemindMessage(coopRemindTaskList, ret);
			}
		}
		return ret;
	}

	protected void sendRemindMessage(List<DynamicObject> remindTasks, Map<Long, ReminderVO> ret) {
		List<Long> taskIds = remindTasks.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		FlowMsgMergeEnumBO bo = getReminderFlowRuMsgEnum(remindTasks.get(0));
		SendMessageDTO dto = new SendMessageDTO(taskIds, bo);
		// Sets cotaskSendMsg for both the main-task and the co-task batches.
		dto.setCotaskSendMsg(Boolean.TRUE);
		FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = new FlowHandlerBatchDomainService();
		Map<Long, Boolean> msgResMap = FLOW_HANDLER_BATCH_DOMAIN_SERVICE
				.sendMessageMerge(Collections.singletonList(dto));
		// Error type 0 marks a sent message and 1 a failed one.
		for (Entry<Long, Boolean> entry : msgResMap.entrySet()) {
			ret.get(entry.getKey()).setErrorType(entry.getValue() ? (short) 0 : (short) 1);
		}
	}

	/**
	 * 催办评估对象
	 *
	 * @param actevalObjIds 评估对象id
	 * @return 是否成功
	 */
	public Map<Long, Boolean> reminderProcessByActevalObj(List<Long> actevalObjIds) {
		// An evaluation object counts as reminded when any waiting or processing task of one of
		// the processes returned for it reports isSucess.
		if (CollectionUtils.isEmpty(actevalObjIds)) {
			return new HashMap<>(0);
		}
		DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryRunProcByEvaObjIds(actevalObjIds);
		if (0 >= procs.length) {
			return new HashMap<>(0);
		}
		String properties = "id, taskstatus, updatestatustime, modifier, modifytime, flowrurole_id, flowrunode_id, flowruproc, handler,iscotask";
		Map<Long, Long> procObjMap = Arrays.stream(procs)
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("actevalobj")));
		QFilter qFilter = new QFilter("flowruproc_id", "in", procObjMap.keySet());
		qFilter.and("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
				FlowRuTaskStatusEnum.PROCESSING.getCode()));

		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, qFilter.toArray());
		// 发送消息
		Map<Long, ReminderVO> sendResult = sendRemindMessage(tasks);
		Set<Long> successTaskIds = sendResult.entrySet().stream().filter(e -> e.getValue().isSucess())
				.map(Entry::getKey).collect(Collectors.toSet());
		Set<Long> successProcIds = Arrays.stream(tasks).filter(e -> successTaskIds.contains(e.getLong("id")))
				.map(e -> e.getLong("flowruproc_id")).collect(Collectors.toSet());
		// Successful processes are mapped back to their object ids, and objects without any
		// success get false.
		Map<Long, Boolean> sucessRet = successProcIds.stream().collect(Collectors.toMap(procObjMap::get, v -> true));
		return actevalObjIds.stream().collect(Collectors.toMap(k -> k, v -> sucessRet.getOrDefault(v, false)));
	}

	protected FlowMsgMergeEnumBO getReminderFlowRuMsgEnum(DynamicObject task) {
		DynamicObject flowruProc = task.getDynamicObject("flowruproc");
		String workFlowType = flowruProc.getString("workflowtype");
		FlowMsgMergeEnumBO ret = new FlowMsgMergeEnumBO();
		// 1-制定，2-评估，3-面谈
		switch (workFlowType) {
		case "1":
			ret.setSingle(FlowRuMsgMergeEnum.URG_FORMULATE_SIN);
			ret.setMultiple(FlowRuMsgMergeEnum.URG_FORMULATE_MUL);
			break;
		case "2":
			ret.setSingle(FlowRuMsgMergeEnum.URG_EVALUATE_SIN);
			ret.setMultiple(FlowRuMsgMergeEnum.URG_EVALUATE_MUL);
			break;
		case "3":
			ret.setSingle(FlowRuMsgMergeEnum.URG_INTERVIEW_SIN);
			ret.setMultiple(FlowRuMsgMergeEnum.URG_INTERVIEW_MUL);
			break;
		// Any other type leaves both message enums unset on the returned object.
		default:
			break;
		}
		return ret;
	}

	/**
	 * 无效处理人挂起
	 **/
	public void pendingByTasks(List<DynamicObject> tasks) {
		// Suspends everything above the tasks as well: every role, node and process they belong to
		// becomes pending, whatever other tasks those records have, and sendPendingMsg notifies
		// each process's creator.
		if (CollectionUtils.isEmpty(tasks)) {
			return;
		}
		// 1.更新任务状态
		WorkflowUtils.updateTaskStatus(tasks, FlowRuTaskStatusEnum.PENDING.getCode());
		FLOW_RU_TASK_ENTITY_SERVICE.save(tasks.toArray(new DynamicObject[0]));
		// 2.更新角色状态
		List<Long> roleIds = tasks.stream().map(e -> e.getLong("flowrurole_id")).distinct().collect(Collectors.toList());
		DynamicObject[] roles = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(roleIds);
		WorkflowUtils.updateRoleStatus(roles, FlowRuRoleStatusEnum.PENDING.getCode());
		FLOW_RU_ROLE_ENTITY_SERVICE.save(roles);
		// 3.更新节点状态
		List<Long> nodeIds = tasks.stream().map(e -> e.getLong("flowrunode_id")).distinct().collect(Collectors.toList());
		DynamicObject[] nodes = FLOW_RU_NODE_ENTITY_SERVICE.queryByRuNodeIds(nodeIds);
		WorkflowUtils.updateNodeStatus(nodes, FlowRuNodeStatusEnum.PENDING.getCode());
		FLOW_RU_NODE_ENTITY_SERVICE.save(nodes);
		List<Long> procIds = tasks.stream().map(e -> e.getLong("flowruproc_id")).distinct()
				.collect(Collectors.toList());
		// 4.更新流程状态
		DynamicObject[] procs = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIds);
		WorkflowUtils.updateProcStatus(procs, FlowRuProcStatusEnum.PENDING.getCode());
		FLOW_RU_PROC_ENTITY_SERVICE.save(procs);
		// 5.发送流程挂起消息，面谈流程除外
		for (DynamicObject aProc : procs) {
			// Interview processes are suspended without a message.
			if(HRStringUtils.equals("3", aProc.getString("workflowtype"))) {
				continue;
			}
			sendPendingMsg(aProc);
		}
	}

	/**
	 * Sends the pending message with a link to the flow monitor form for this process. The
	 * evaluation object's perf file name comes from the interview or the evaluation object
	 * service, depending on the workflow type.
	 */
	protected void sendPendingMsg(DynamicObject ruProc) {
		Map<Long,String> objPerffileNames = Maps.newHashMapWithExpectedSize(1);
		Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(2);
		DynamicObject[] workflows = WorkFlowEntityService.getInstance()
				.getWorkFlowsByDefProcId(new HashSet<>(Collections.singleton(ruProc.getLong("defproc.id"))));
		urlParams.put("formId", "pbs_flowrumonitor");
		urlParams.put("pkId", ruProc.getPkValue().toString());
		long userId = ruProc.getLong("creator_id");
		
		if(HRStringUtils.equals(ruProc.getString("workflowtype"), "3")) {
			objPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryInterViewObjPerffileNamesByObjIds(
	                Collections.singletonList(ruProc.getLong("actevalobj")));
 		}else {
 			objPerffileNames = EPA_ACTEVAOBJ_SERVICE.queryActEvalObjPerffileNamesByObjIds(
 	                Collections.singletonList(ruProc.getLong("actevalobj")));
 		}

		// Falls back to the creator field when creator_id reads 0.
		if (userId == 0) {
			userId = ruProc.getLong("creator");
		}
		
		urlParams.put("actevalobj", HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ? "" : objPerffileNames.get(ruProc.getLong("actevalobj")));
		// The process name is the object name followed by the workflow name, or by the
		// definition's name when no workflow is found. With no object name, both parameters are
		// empty strings.
		urlParams.put("procname", HRStringUtils.isEmpty(objPerffileNames.get(ruProc.getLong("actevalobj"))) ? "" : objPerffileNames.get(ruProc.getLong("actevalobj")) + (workflows.length != 0 ? workflows[0].getString("name") : ruProc.getString("defproc.name")));
		MERGE_MSG_SEND_SERVICE.sendMessageWithUrl(FlowRuMsgEnum.PENDING.getTemplateId(),
				Collections.singletonList(userId), ruProc, urlParams, FlowRuMsgEnum.PENDING.getTag());
	}

	/**
	 * 根据任务批量获取
	 * 
	 * @param taskIds
	 * @return Map<Long, DynamicObject> key:任务id,value:任务实例
	 **/
	public Map<Long, DynamicObject> queryEvalIdsByTaskIds(List<Long> taskIds) {
		// Returns only tasks in an editable status, keyed by id; other ids are absent.
		if (CollectionUtils.isEmpty(taskIds)) {
			return new HashMap<>(0);
		}
		String properties = "id, taskstatus, updatestatustime, flowruproc,handler.name,handler.number";
		QFilter qFilter = new QFilter("id", "in", taskIds);
		qFilter.and("taskstatus", "in", getCanTaskStatus());
		DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, qFilter.toArray());
		Map<Long, DynamicObject> ret = Arrays.stream(tasks).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
		return ret;
	}

	/**
	 * The creator and responsible-person resolvers differ only in the role type id passed to
	 * getUserIdsByRoleType.
	 */
	private Map<Long, List<Long>> getResponsibleHandler(HandlerParamsBo handerParamsBo) {
		
		return getUserIdsByRoleType(handerParamsBo, RoleTypeConstants.ASSESSMENT_RESPONSIBLE_PERSON);
	}

	private Map<Long, List<Long>> getEvaActivityCreator(HandlerParamsBo handerParamsBo) {

		return getUserIdsByRoleType(handerParamsBo, RoleTypeConstants.ASSESSMENT_ACTIVITY_CREATOR);
	}

	private Map<Long, List<Long>> getEvaSchemaCreator(HandlerParamsBo handerParamsBo) {

		return getUserIdsByRoleType(handerParamsBo, RoleTypeConstants.ASSESSMENT_PLAN_CREATOR);
	}

	@SuppressWarnings("unchecked")
	private Map<Long, List<Long>> getUserIdsByRoleType(HandlerParamsBo handerParamsBo, Long roleTypeId) {
		// Asks the role type service for the users of one role type per evaluation object, then
		// maps them back to processes.
		Map<Long, List<Long>> handlerMap = new HashMap<>(16);
		// 实例过程
		DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
		if(null == ruProcDyns || ruProcDyns.length<1) {
			ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
		}
		LOG.info("【OPMC】-getUserIdsByRoleType,ruProcDyns is[{}],roleTypeId is: {} ", SerializationUtils.toJsonString(ruProcDyns),roleTypeId);
		Map<Long, Long> procActevaObjMap = new HashMap<>(16);
		List<Long> actevaObjIdList = new ArrayList<>(10);
		List<Long> interObjIdList = new ArrayList<>(10);
		for(DynamicObject ruProcTmp : ruProcDyns) {
			if ("3".equals(ruProcTmp.getString("workflowtype"))) {
				interObjIdList.add(ruProcTmp.getLong("actevalobj"));
			}
		}
		// Interview processes hold interview object ids, so those ids are first turned into
		// evaluation object ids.
		DynamicObject[] interviewObjArr = IEPAActevalobjService.getInstance().getIntObjArrayById(interObjIdList);
		Map<Long, Long> interviewActevaObjMap = Arrays.stream(interviewObjArr).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("evalobj.id")));
		// For process 3 on interview 60, whose evaluation object is 8, object 8 is queried and a
		// result of {8: [u]} becomes {3: [u]}. When two processes share the same object, the later
		// one is kept.
		for(DynamicObject ruProc : ruProcDyns) {
			if ("3".equals(ruProc.getString("workflowtype"))) {
				procActevaObjMap.put(interviewActevaObjMap.get(ruProc.getLong("actevalobj")), ruProc.getLong("id"));
				actevaObjIdList.add(interviewActevaObjMap.get(ruProc.getLong("actevalobj")));
			}else {
				procActevaObjMap.put(ruProc.getLong("actevalobj"), ruProc.getLong("id"));
				actevaObjIdList.add(ruProc.getLong("actevalobj"));
			}
			
			LOG.info("invoke getUserIdsByRoleType,actevaobj is[{}],roleTypeId is [{}]", ruProc.getLong("actevalobj"), roleTypeId);
	    }
		
		RoleTypeCustomPo roleTypeCustomPo = new RoleTypeCustomPo();
		roleTypeCustomPo.setActevalobjIdList(actevaObjIdList);
		Map<Long, List<Long>> evaObjPersonMap = EPA_ROLETYPE_SERVICE.getUserIdByRoleTypeId(roleTypeId, roleTypeCustomPo);
		for(Entry<Long, List<Long>> entry : evaObjPersonMap.entrySet()) {
			LOG.info("invoke getUserIdByRoleTypeId,result key is :"+entry.getKey()+",value is :"+entry.getValue());
			handlerMap.put(procActevaObjMap.get(entry.getKey()), entry.getValue());
		}
		LOG.info("invoke getUserIdByRoleTypeId,handlerMap is :"+handlerMap.toString());
		return handlerMap;
	}
	
	/**
	 * Single-position form. It takes one position id from the node definition in replace mode or
	 * from the role definition otherwise, and puts all its persons, turned into enabled users,
	 * under the first process only.
	 */
	private Map<Long, List<Long>> getAppointPosHandler(HandlerParamsBo handerParamsBo) {
		Map<Long, List<Long>> handlerMap = new HashMap<>(16);
		// 实例过程
		DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
		if(null == ruProcDyns || ruProcDyns.length<1) {
			ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
		}
		long posId = 0L;
		if (handerParamsBo.isReplace()) {
			// 流程节点定义表
			DynamicObject defNode = handerParamsBo.getFlowDefNode();
			posId = defNode.getLong("appointemp");
		} else {
			// 定义角色域
			DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
			posId = flowDefRole.getLong("secondf7");
		}
		Map<Long, Set<Long>> posPersonMap = PERSON_SERVICE.getAllUsersOfPosition("1", Collections.singletonList(posId));
		List<Long> allPersonIdList = new ArrayList<>(10);
		for(Entry<Long,Set<Long>> personEntry : posPersonMap.entrySet()) {
			allPersonIdList.addAll(personEntry.getValue());
		}
		//person转user
		Map<Long,Long> personUserMap = getUserIdsByPersonIds(allPersonIdList);
		List<Long> userIdList = new ArrayList<>(10);
		for(Entry<Long,Long> entry : personUserMap.entrySet()) {
			userIdList.add(entry.getValue());
		}
		handlerMap.put(ruProcDyns[0].getLong("id"), userIdList); 
		return handlerMap;
	}
	
	/**
	 * Collects positions from entry rows or the single field, gathers every person in those
	 * positions, and turns them into enabled users.
	 */
	private Map<Long, List<Long>> getAppointPosMultiHandler(HandlerParamsBo handerParamsBo) {
		Map<Long, List<Long>> handlerMap = new HashMap<>(16);
		// 实例过程
		DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
		if(null == ruProcDyns || ruProcDyns.length<1) {
			ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
		}
		List<Long> posIds;
		if (handerParamsBo.isReplace()) {
			// 流程节点定义表
			DynamicObject defNode = handerParamsBo.getFlowDefNode();
			posIds = getSecondF7Ids(defNode, "postentry", "post", "appointemp");
		} else {
			// 定义角色域
			DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
			posIds = getSecondF7Ids(flowDefRole, "postentry", "post", "secondf7");
		}
		Map<Long, Set<Long>> posPersonMap = PERSON_SERVICE.getAllUsersOfPosition("1", posIds);
		List<Long> allPersonIdList = new ArrayList<>(10);
		for(Entry<Long,Set<Long>> personEntry : posPersonMap.entrySet()) {
			allPersonIdList.addAll(personEntry.getValue());
		}
		//person转user
		Map<Long,Long> personUserMap = getUserIdsByPersonIds(allPersonIdList);
		List<Long> userIdList = new ArrayList<>(10);
		for(Entry<Long,Long> entry : personUserMap.entrySet()) {
			userIdList.add(entry.getValue());
		}
		// The list is stored under the first process only, which fits the callers here that
		// resolve one process at a time.
		handlerMap.put(ruProcDyns[0].getLong("id"), userIdList); 
		return handlerMap;
	}
	
	/**
	 * Resolves the main-charge persons of one appointed admin org, taken from the node definition
	 * in replace mode or the role definition otherwise, and puts them, turned into enabled users,
	 * under the first process.
	 */
	private Map<Long, List<Long>> getAppointAdminOrgHandler(HandlerParamsBo handerParamsBo) {
		Map<Long, List<Long>> handlerMap = new HashMap<>(16);
		// 实例过程
		DynamicObject[] ruProcDyns = handerParamsBo.getRuProcDyns();
		if(null == ruProcDyns || ruProcDyns.length<1) {
			ruProcDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(handerParamsBo.getFlowRuProcIds());
		}
		long adminOrgId = 0L;
		if (handerParamsBo.isReplace()) {
			// 流程节点定义表
			DynamicObject defNode = handerParamsBo.getFlowDefNode();
			adminOrgId = defNode.getLong("appointemp");
		} else {
			// 定义角色域
			DynamicObject flowDefRole = handerParamsBo.getFlowDefRole();
			adminOrgId = flowDefRole.getLong("secondf7");
		}
		List<Map<String, Object>> orgPersonList = new ArrayList<Map<String, Object>>(10);
		// A failing lookup is logged and leaves the list empty.
		try {
			orgPersonList = WORK_ROLE_SERVICE.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
		}catch(Exception e) {
			LOG.error("【OPMC】-getAppointAdminOrgHandler error.",e);
		}
		Set<Long> allPersonIdSet = new HashSet<Long>(16);
		for(Map<String,Object> orgPersonMap : orgPersonList) {
			allPersonIdSet.add( (Long)orgPersonMap.get("person") );
		}
		
		
		List<Long> pIdList = allPersonIdSet.stream().collect(Collectors.toList());
		//person转user
		Map<Long,Long> personUserMap = getUserIdsByPersonIds(pIdList);
		List<Long> userIdList = new ArrayList<>(10);
		for(Entry<Long,Long> entry : personUserMap.entrySet()) {
			userIdList.add(entry.getValue());
		}
		LOG.info("【OPMC】-getAppointAdminOrgHandler,userIdList : {}",userIdList.toString());
		handlerMap.put(ruProcDyns[0].getLong("id"), userIdList); 
		return handlerMap;
	}
	
	/**
	 * 
	 * 验证是否为有效用户以及去重
	 * 
	 * @param handlerMap
	 * @return Map<Long, List<Long>>
	 **/
	protected Map<Long, List<Long>> dealUserEffectiveAndRemoveDuplicate(Map<Long, List<Long>> handlerMap) {
		// For each process, null ids are dropped, the remaining ids are checked in one batch, and
		// enabled ones are kept in a set. {1: [5, null, 5, 6]} with 6 disabled gives {1: [5]}.
		// Input order is not kept, and processes left empty are omitted.
		Map<Long, List<Long>> resultMap = new HashMap<>(16);
		if (handlerMap.isEmpty()) {
			return resultMap;
		}
		for (Entry<Long, List<Long>> entry : handlerMap.entrySet()) {
			List<Long> userList = entry.getValue();
			if (CollectionUtils.isEmpty(userList)) {
				continue;
			}
			Set<Long> userSet = new HashSet<Long>(16);
			List<Long> userTmpList = new ArrayList<>(10);
			for(Long userId : userList) {
				if(null != userId) {
					userTmpList.add(userId);
				}
			}
			
			Map<Long, Boolean> userEnableMap = this.batchQueryUserIsEnable(userTmpList);
			for (Entry<Long, Boolean> userEntry : userEnableMap.entrySet()) {
				if (userEntry.getValue()) {
					userSet.add(userEntry.getKey());
				}
			}

			if (!CollectionUtils.isEmpty(userSet)) {
				resultMap.put(entry.getKey(), new ArrayList<>(userSet));
			}
		}
		return resultMap;

	}
	/**
	 * 获取流程过程的环节+处理人
	 * 
	 * @param procIdList           流程实例过程id集合
	 * @return procMap             以过程id为key，环节名称+处理人信息的字符串为value
	 */
	public Map<Long, String> getActEvaObjProcessInfo(List<Long> procIdList) {
		// Builds a one-line progress summary for each process: node names in index order, each
		// followed by its handler names in full-width brackets, joined by "->", for example
		// "A（x，y）->B（）".
		DynamicObject[] ruprocDyns = FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(procIdList);
		if(null != procIdList && !procIdList.isEmpty()) {
			// Deprecated processes are dropped before nodes are loaded.
			procIdList = Arrays.stream(ruprocDyns).filter(e -> !e.getString("procstatus").equals(FlowRuProcStatusEnum.DEPRECATED.getCode())).map(rp -> rp.getLong("id"))
					.collect(Collectors.toList());
			Map<Long, String> processMap = new HashMap<>(procIdList.size());
			// 节点相关
			QFilter ruNodeFilter = new QFilter("flowruproc", "in", procIdList);
			DynamicObject[] ruNodeDyns = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalArray("id,name,flowruproc.id,iscrossnode,flowruproc.actevalobj,flownodedef.id,nodestatus", new QFilter[] { ruNodeFilter }, "index ASC");
			
			// Expired nodes are excluded from the role lookup but stay in procNodeMap, so they
			// still appear with empty brackets.
			List<Long> ruNodeIdList = Arrays.stream(ruNodeDyns).filter(e -> !e.getString("nodestatus").equals(FlowRuNodeStatusEnum.EXPIRED.getCode())).map(v -> v.getLong("id")).collect(Collectors.toList());
			Map<Long, List<Long>> procNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.groupingBy(e -> e.getLong("flowruproc.id"),
					Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
			Map<Long, String> ruNodeMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name")));
			Map<Long, DynamicObject> ruNodeDynMap = Arrays.stream(ruNodeDyns).collect(Collectors.toMap(k1 -> k1.getLong("id"), v -> v));
			// 角色相关
			List<DynamicObject>crossRunodeList = Arrays.stream(ruNodeDyns).filter(e -> e.getBoolean("iscrossnode")).collect(Collectors.toList());
			// Cross nodes take their handlers from the cross score service rather than from role
			// tasks.
			Map<Long,List<DynamicObject>> crossRuNodeHandlerMap = CROSS_SCORE_DOMAIN_SERVICE.queryCrossNodeHandlerByRuNodes(crossRunodeList);
			
			QFilter ruRoleFilter = new QFilter("flowrunode", "in", ruNodeIdList);
			DynamicObject[] ruRoleDyns = FLOW_RU_ROLE_ENTITY_SERVICE.queryOriginalArray("id,flowrunode.id", new QFilter[] { ruRoleFilter });
			List<Long> ruRoleIdList = Arrays.stream(ruRoleDyns).map(v -> v.getLong("id")).collect(Collectors.toList());
			Map<Long, List<Long>> ruNodeRoleMap = Arrays.stream(ruRoleDyns).collect(Collectors.groupingBy(e -> e.getLong("flowrunode.id"),
					Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
			// 处理人相关
			Map<Long, List<DynamicObject>> roleHandlerMap = queryHandlerByRuleIds(ruRoleIdList);
			// 拼接
			for (Entry<Long, List<Long>> procNodeEntry : procNodeMap.entrySet()) {
				List<Long> nodeIdList = procNodeEntry.getValue();
				StringBuilder processInfoSb = new StringBuilder();				
				for (int k = 0, nodeSize = nodeIdList.size(); k < nodeSize; k++) {
					// 环节名称+环节的处理人
					processInfoSb.append(ruNodeMap.get(nodeIdList.get(k))); // [环节名称]
					processInfoSb.append("（");
					if(ruNodeDynMap.get(nodeIdList.get(k)).getBoolean("iscrossnode")) {
						List<DynamicObject> crossNodeHandlerList = crossRuNodeHandlerMap.get(nodeIdList.get(k));
						if(!CollectionUtils.isEmpty(crossNodeHandlerList)) {
							for(int ci = 0,crossHandlerSize = crossNodeHandlerList.size();ci < crossHandlerSize; ci++) {
								if (ci == 0) {
									if(null == crossNodeHandlerList.get(ci) || null == crossNodeHandlerList.get(ci).getString("name")) {
										continue;
									}
									// [环节的第一个处理人]
									processInfoSb.append(crossNodeHandlerList.get(ci).getString("name"));
								} else {
									if(null == crossNodeHandlerList.get(ci) || null == crossNodeHandlerList.get(ci).getString("name")) {
										continue;
									}
									// [环节的其它处理人]
									processInfoSb.append("，").append(crossNodeHandlerList.get(ci).getString("name"));
								}
							}
						}
					}else {						
						List<Long> roleIdList = ruNodeRoleMap.get(nodeIdList.get(k));						
						if(CollectionUtils.isEmpty(roleIdList)) {
							if (k < nodeSize - 1) {
								processInfoSb.append("）->"); // [环节分隔符]
							}else {
								processInfoSb.append("）");
							}
							continue;
						}
												
						if(roleIdList.size() > 0) {
							for (int i = 0, roleSize = roleIdList.size(); i < roleSize; i++) {
								List<DynamicObject> handlerList = roleHandlerMap.get(roleIdList.get(i));
								if(CollectionUtils.isEmpty(handlerList)) {
									continue;
								}
								if(handlerList.size() > 0) {
									for (int j = 0, handlerSize = handlerList.size(); j < handlerSize; j++) {
										if(null == handlerList.get(j)) {
											continue;
										}
										// Only the very first entry of a node goes without a
										// leading separator; later entries, from any role, are
										// prefixed with "，".
										if (i == 0 && j == 0) {
											// [环节的第一个处理人]
											processInfoSb.append(handlerList.get(j).getString("name"));
										} else {
											// [环节的其它处理人]
											processInfoSb.append("，").append(handlerList.get(j).getString("name"));
										}
									}
								}
							}
						}	
					}					
					
					if (k < nodeSize - 1) {
						processInfoSb.append("）->"); // [环节分隔符]
					}else {
						processInfoSb.append("）");
					}										
				}
				processMap.put(procNodeEntry.getKey(), processInfoSb.toString());
			}
			return processMap;
		}else {
			return new HashMap<>(16);
		}
		
	}
	
	/**
	 * Entry rows take priority: when the entry collection is empty, the single field's value is
	 * returned as a one-element list. Rows whose reference is empty are skipped.
	 */
	private List<Long> getSecondF7Ids(DynamicObject defNodeOrDefRoleObj, String entryProperty,
                                      String multiProperty, String singleProperty) {
        DynamicObjectCollection secondF7Objs = defNodeOrDefRoleObj.getDynamicObjectCollection(entryProperty);
        if (secondF7Objs.size() > 0) {
            return secondF7Objs.stream().filter(
                    secondF7IdObj -> !HRObjectUtils.isEmpty(secondF7IdObj.getDynamicObject(multiProperty))).
                    map(secondF7IdObj -> secondF7IdObj.getDynamicObject(multiProperty).
                            getLong("id")).collect(Collectors.toList());
        } else {
            return Collections.singletonList(defNodeOrDefRoleObj.getLong(singleProperty));
        }
    }
}
