/*
 * Models one role inside a performance-result flow node and builds default roles for new nodes.
 * initNodeRole returns a separate new instance without changing the caller. It fills fixed
 * defaults, a random six-character flag and an edit-flag JSON, then sets role type and name by
 * node type. It does this through a table of functions built from a fresh query of the
 * pbs_perfresultroletype entity on every call. initNodeRoleForAddNode runs the same path and then
 * blanks the type and name, while toString writes the fields as JSON-style text, with trans
 * turning empty strings into a single space.
 */
package kd.opmc.pbs.business.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * @Description:绩效结果流程配置的角色的Bo
 */
public class NodeRoleBo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 随机 角色的标识
	 */
	private String flag;
	/**
	 * 角色ID
	 */
	private long id;
	/**
	 * 角色顺序
	 */
	private int roleSeq;
	/**
	 * 角色类型ID
	 */
	private Long roleType;
	/**
	 * 角色名称
	 */
	private String roleName;
	/**
	 * 角色权重
	 */
	private double roleWeight;
	/**
	 * 参数配置
	 */
	private JSONObject confjson;
	/**
	 * 第二角色类型
	 */
	private String secondType;
	/**
	 * 项目组织
	 */
	private long secondF7;
	/**
	 * 多用户或职位
	 */
	private List<Long> multiUserOrPost;
	/**
	 * 流程用户
	 */
	private List<FlowUserBo> userBoList;
	/**
	 * 项目组织名称
	 */
	private String secondF7Name;
	/**
	 * 是否同组织
	 */
	private boolean issameOrg;
	/**
	 * 流出策略
	 */
	private String outFlow;

	/**
	 * 最小人数
	 */
	private int minNum;
	/**
	 * 流转排序
	 */
	private int turnoverSort;
	/**
	 * 评估意见查看权限
	 */
	private int evaviewPerm;
	/**
	 * 是否隐藏评估人名称
	 */
	private int isHideEvaname;
	/**
	 * 角色类型是否允许编辑
	 */
	private boolean reviewercanedit;

	/**
	 * 流转顺序字段值是否发生修改
	 */
	private boolean isTurnoversortChange;


	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * initNodeRole stores "10" for four node types and "30" for the rest; no other value is
	 * assigned anywhere in this class.
	 */
	public String getOutFlow() {
		return outFlow;
	}

	public void setOutFlow(String outFlow) {
		this.outFlow = outFlow;
	}

	public int getMinNum() {
		return minNum;
	}

	public void setMinNum(int minNum) {
		this.minNum = minNum;
	}

	/**
	 * Boxed, so it stays null on roles from initNodeRole whose node type has no entry in
	 * initRoleTypeMap, such as BATCH_ADJUSTSUMSCORE.
	 */
	public Long getRoleType() {
		return roleType;
	}

	public void setRoleType(Long roleType) {
		this.roleType = roleType;
	}

	public double getRoleWeight() {
		return roleWeight;
	}

	public void setRoleWeight(double roleWeight) {
		this.roleWeight = roleWeight;
	}

	public JSONObject getConfjson() {
		return confjson;
	}

	public void setConfjson(JSONObject confjson) {
		this.confjson = confjson;
	}

	public String getSecondType() {
		return secondType;
	}

	public void setSecondType(String secondType) {
		this.secondType = secondType;
	}

	public long getSecondF7() {
		return secondF7;
	}

	public void setSecondF7(long secondF7) {
		this.secondF7 = secondF7;
	}

	/**
	 * initNodeRole starts this as an empty ArrayList; on instances built any other way it is null
	 * until set.
	 */
	public List<Long> getMultiUserOrPost() {
		return multiUserOrPost;
	}

	public void setMultiUserOrPost(List<Long> multiUserOrPost) {
		this.multiUserOrPost = multiUserOrPost;
	}

	public List<FlowUserBo> getUserBoList() {
		return userBoList;
	}

	public void setUserBoList(List<FlowUserBo> userBoList) {
		this.userBoList = userBoList;
	}

	public String getSecondF7Name() {
		return secondF7Name;
	}

	public void setSecondF7Name(String secondF7Name) {
		this.secondF7Name = secondF7Name;
	}

	public boolean isIssameOrg() {
		return issameOrg;
	}

	public void setIssameOrg(boolean issameOrg) {
		this.issameOrg = issameOrg;
	}

	public int getRoleSeq() {
		return roleSeq;
	}

	public void setRoleSeq(int roleSeq) {
		this.roleSeq = roleSeq;
	}

	public int getTurnoverSort() {
		return turnoverSort;
	}

	public void setTurnoverSort(int turnoverSort) {
		this.turnoverSort = turnoverSort;
	}

	public int getEvaviewPerm() {
		return evaviewPerm;
	}

	public void setEvaviewPerm(int evaviewPerm) {
		this.evaviewPerm = evaviewPerm;
	}

	public int getIsHideEvaname() {
		return isHideEvaname;
	}

	public void setIsHideEvaname(int isHideEvaname) {
		this.isHideEvaname = isHideEvaname;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public boolean isReviewercanedit() {
		return reviewercanedit;
	}

	public void setReviewercanedit(boolean reviewercanedit) {
		this.reviewercanedit = reviewercanedit;
	}

	public boolean isTurnoversortChange() {
		return isTurnoversortChange;
	}

	public void setTurnoversortChange(boolean isTurnoversortChange) {
		this.isTurnoversortChange = isTurnoversortChange;
	}

	/**
	 * String fields are wrapped in double quotes, while numbers, confjson and the lists are
	 * appended raw. flag, secondType, secondF7Name and outFlow pass through trans, so an empty
	 * value shows as a single space. roleType and roleName are not passed through trans and print
	 * the text null inside quotes when unset.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		sb.append("\"flag\":\"")
				.append(trans(this.flag)).append('"');
		sb.append(", \"roleType\":\"")
				.append(this.roleType).append('"');
		sb.append(", \"roleName\":\"")
				.append(this.roleName).append('"');
		sb.append(", \"roleWeight\":")
				.append(this.roleWeight);
		sb.append(", \"turnoverSort\":")
				.append(this.turnoverSort);
		sb.append(", \"confjson\":")
				.append(this.confjson);
		sb.append(", \"secondType\":\"")
				.append(this.trans(this.secondType)).append('"');
		sb.append(", \"secondF7Name\":\"")
				.append(this.trans(this.secondF7Name)).append('"');
		sb.append(", \"secondF7\":")
				.append(this.secondF7);
		sb.append(", \"multiUserOrPost\":")
				.append(this.multiUserOrPost);
		sb.append(", \"userBoList\":")
				.append(this.userBoList);
		sb.append(", \"issameOrg\":")
				.append(this.issameOrg);
		sb.append(", \"roleSeq\":")
				.append(this.roleSeq);
		sb.append(", \"minNum\":")
				.append(this.minNum);
		sb.append(", \"id\":")
				.append(this.id);
		sb.append(", \"outFlow\":\"")
				.append(this.trans(this.outFlow)).append('"');
		// These two booleans are quoted, unlike issameOrg, so they come out as string values
		// rather than JSON booleans.
		sb.append(", \"reviewercanedit\":\"")
				.append(this.reviewercanedit).append('"');
		sb.append(", \"isTurnoversortChange\":\"")
				.append(this.isTurnoversortChange).append('"');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Returns a single space instead of the input whenever HRObjectUtils.isEmpty reports it empty,
	 * otherwise the input unchanged.
	 */
	private String trans(final String str) {
		if (HRObjectUtils.isEmpty(str)) {
			return " ";
		}
		return str;
	}

	/**
	 * Default permissions for a new role: score config and automatic grade computation on, every
	 * other flag off, rating A; the keys have the same names as the fields of NodeRoleConfigBo.
	 */
	private JSONObject initRoleEditInfo() {
		final JSONObject jsonStr = new JSONObject();
		jsonStr.put("isscoreconfig", Boolean.TRUE);
		jsonStr.put("isscoredesc", Boolean.FALSE);
		jsonStr.put("isscorenext", Boolean.FALSE);
		jsonStr.put("isgradeedit", Boolean.FALSE);
		jsonStr.put("isgradecompute", Boolean.TRUE);
		jsonStr.put("isgradelevel", Boolean.FALSE);
		jsonStr.put("isgradenext", Boolean.FALSE);
		jsonStr.put("isevaluate", Boolean.FALSE);
		jsonStr.put("isevaluatenext", Boolean.FALSE);
		jsonStr.put("totalrating", "A");
		return jsonStr;
	}

	/**
	 * Builds and returns a new role; this instance only supplies the helper methods and is left
	 * untouched. nodeType must not be null, because equals is called on it after the map lookup,
	 * and nodeSeq only matters for EVALUATE_SCORE. Example: INDICATOR_FORMULATE yields roleType
	 * EMP_SELF with that row's name, weight 100, minNum 5, turnover sort 1 and outflow "10".
	 */
	public NodeRoleBo initNodeRole(final int nodeSeq,final int roleSeq,final Long nodeType) {
		final NodeRoleBo nodeRoleBo = new NodeRoleBo();
		nodeRoleBo.setConfjson(this.initRoleEditInfo());
		nodeRoleBo.setMinNum(5);
		nodeRoleBo.setRoleSeq(roleSeq);
		nodeRoleBo.setRoleWeight(100);
		nodeRoleBo.setFlag(RandomStringUtils.randomAlphanumeric(6));
		nodeRoleBo.setMultiUserOrPost(new ArrayList<>(10));
		final Map<Long, Function<NodeRoleBo, Long>> roleTypeMap=this.initRoleTypeMap(nodeSeq);
		// The function runs only for its side effect of setting type and name; its return value is
		// dropped. Node types with no entry, such as BATCH_ADJUSTSUMSCORE, keep a null type and
		// name.
		if(null!=roleTypeMap.get(nodeType)){
			roleTypeMap.get(nodeType).apply(nodeRoleBo);
		}
		nodeRoleBo.setTurnoverSort(1);
		// BATCH_ADJUSTSUMSCORE, INDICATOR_FORMULATE, INDICATOR_CONFIRM and INTERVIEW_AUDIT get
		// outflow "10"; every other node type, EVALUATE_SCORE included, gets "30".
		if(nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE) || nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)
					|| nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM) ||
				nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)){
			nodeRoleBo.setOutFlow("10");
		}else{
			nodeRoleBo.setOutFlow("30");
		}
		// Only INTERVIEW_AUDIT roles start with reviewer editing allowed; all others keep the
		// false default.
		if(nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)){
			nodeRoleBo.setReviewercanedit(Boolean.TRUE);
		}
		return nodeRoleBo;
	}

	/**
	 * Passing nodeSeq 0 sends EVALUATE_SCORE down the direct-superior branch, but 0 and null then
	 * overwrite that type and name. The result keeps only the defaults, flag, outflow and reviewer
	 * edit flag, and the role-type query still runs.
	 */
	public NodeRoleBo initNodeRoleForAddNode(final int roleSeq,final Long nodeType) {
		final NodeRoleBo nodeRoleBo = this.initNodeRole(0,roleSeq,nodeType);
		nodeRoleBo.setRoleType(0L);
		nodeRoleBo.setRoleName(null);
		return nodeRoleBo;
	}

	/**
	 * A new map is built on each call, with labels loaded through ResManager for codes 10, 20, 40
	 * and 50; code 30 has no entry, so get returns null for it.
	 */
	public static HashMap<String, String> getsecondRoleTypeMap() {
		final HashMap<String, String> secondRoleTypeMap = new HashMap<>(4);
		secondRoleTypeMap.put("10", ResManager.loadKDString("行政组织", "NodeRoleBo_0", "opmc-pbs-business", new Object[0]));
		secondRoleTypeMap.put("20", ResManager.loadKDString("项目团队", "NodeRoleBo_1", "opmc-pbs-business", new Object[0]));
		secondRoleTypeMap.put("40", ResManager.loadKDString("直接上级", "NodeRoleBo_2", "opmc-pbs-business", new Object[0]));
		secondRoleTypeMap.put("50", ResManager.loadKDString("间接上级", "NodeRoleBo_3", "opmc-pbs-business", new Object[0]));
		return secondRoleTypeMap;
	}

	/**
	 * Loads every pbs_perfresultroletype row with no filter and indexes them by id, so each call
	 * costs one query. The lambdas read the name only when applied. If the row for the chosen role
	 * type is missing, get returns null and getString throws a NullPointerException.
	 */
	private Map<Long, Function<NodeRoleBo, Long>> initRoleTypeMap(final int nodeSeq) {
		final Map<Long,DynamicObject> roleTypeDyMap= new HashMap<Long,DynamicObject>(16);
		final Map<Long, Function<NodeRoleBo, Long>> roleTypeMap = new HashMap<Long, Function<NodeRoleBo, Long>>(16);
		final DynamicObject[] nodeTypeDoArr = new HRBaseServiceHelper("pbs_perfresultroletype").query("id,name,number",new QFilter[0]);
		for(final DynamicObject nodeTypeDo:nodeTypeDoArr){
			roleTypeDyMap.put(nodeTypeDo.getLong("id"),nodeTypeDo);
		}
		// nodeSeq 1 gives EVALUATE_SCORE the EMP_SELF role; any other value, including 0 from
		// initNodeRoleForAddNode, gives DIRECT_SUPERIOR.
		if(nodeSeq==1){
			roleTypeMap.put(NodeTypeConstants.EVALUATE_SCORE, nodeRoleBo -> {
				nodeRoleBo.setRoleType(RoleTypeConstants.EMP_SELF);
				nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.EMP_SELF).getString("name"));
				return RoleTypeConstants.EMP_SELF;
			});
		}else{
			roleTypeMap.put(NodeTypeConstants.EVALUATE_SCORE, nodeRoleBo -> {
				nodeRoleBo.setRoleType(RoleTypeConstants.DIRECT_SUPERIOR);
				nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.DIRECT_SUPERIOR).getString("name"));
				return RoleTypeConstants.DIRECT_SUPERIOR;
			});
		}
		// Batch summary scoring uses EMP_DEPHEADER whatever nodeSeq is.
		roleTypeMap.put(NodeTypeConstants.BATCH_EVALUSUMSCORE, nodeRoleBo -> {
			nodeRoleBo.setRoleType(RoleTypeConstants.EMP_DEPHEADER);
			nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.EMP_DEPHEADER).getString("name"));
			return RoleTypeConstants.EMP_DEPHEADER;
		});
		roleTypeMap.put(NodeTypeConstants.INDICATOR_FORMULATE, nodeRoleBo -> {
			nodeRoleBo.setRoleType(RoleTypeConstants.EMP_SELF);
			nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.EMP_SELF).getString("name"));
			return RoleTypeConstants.EMP_SELF;
		});
		roleTypeMap.put(NodeTypeConstants.INDICATOR_AUDIT, nodeRoleBo -> {
			nodeRoleBo.setRoleType(RoleTypeConstants.DIRECT_SUPERIOR);
			nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.DIRECT_SUPERIOR).getString("name"));
			return RoleTypeConstants.DIRECT_SUPERIOR;
		});
		roleTypeMap.put(NodeTypeConstants.INDICATOR_CONFIRM, nodeRoleBo -> {
			nodeRoleBo.setRoleType(RoleTypeConstants.EMP_SELF);
			nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.EMP_SELF).getString("name"));
			return RoleTypeConstants.EMP_SELF;
		});
		roleTypeMap.put(NodeTypeConstants.INTERVIEW_WRITE, nodeRoleBo -> {
			nodeRoleBo.setRoleType(RoleTypeConstants.EMP_SELF);
			nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.EMP_SELF).getString("name"));
			return RoleTypeConstants.EMP_SELF;
		});
		roleTypeMap.put(NodeTypeConstants.INTERVIEW_AUDIT, nodeRoleBo -> {
			nodeRoleBo.setRoleType(RoleTypeConstants.DIRECT_SUPERIOR);
			nodeRoleBo.setRoleName(roleTypeDyMap.get(RoleTypeConstants.DIRECT_SUPERIOR).getString("name"));
			return RoleTypeConstants.DIRECT_SUPERIOR;
		});
		return roleTypeMap;
	}
}
