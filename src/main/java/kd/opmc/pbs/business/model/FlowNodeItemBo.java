/*
 * Holds the settings of one flow node as a plain serializable value. These cover order and weight,
 * major and matrix flags, handler and appointment ids, copy recipients, score adjustment bounds,
 * and nested user and role lists. Each field is written and read only through its own accessor
 * pair, with no checks, so callers fill in just what they need. Unset int and long fields read as
 * 0 and unset object fields as null. toString renders every field as JSON-like text, passing the
 * three String fields through trans and printing each list element with its own toString.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.hr.hbp.common.util.HRObjectUtils;

public class FlowNodeItemBo implements Serializable {

    /**
     * Fixing the value keeps the serialized class identity stable when fields are added, but
     * changing a field's type can still stop older serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive ids here and below default to 0, so an id that was never set cannot be told apart
     * from a real 0.
     */
    private long id;

    /**
     * Held as int while majorNodeSeq is long, so copying a major sequence into this field needs a
     * narrowing cast.
     */
    private int nodeSeq;

    private String nodeName;
    /**
     * Boxed Long, unlike most ids here, so it may be null; toString then writes the word null
     * inside quotes.
     */
    private Long nodeType;
    private String nodeTypeCode;

    /**
     * A double, so StringBuilder prints whole weights with a fraction, e.g. a weight of 1 prints
     * as 1.0.
     */
    private double nodeWeight;

    private boolean isMatrixNode;

    private boolean isMajorNode;

    private long majorNodeSeq;
    /**
     * 处理人类型
     */
    private Long handlerType;
    /**
     * 被任命人（分派人）
     */
    private long appointment;
    /**
     * 多口径人员或岗位
     */
    private List<Long> multiUserOrPost;
    /**
     * 处理人清单
     */
    private List<FlowUserBo> userBoList;

    private boolean isLast;

    private boolean crossScore;

    // 节点汇总时，是否参与总评
    private boolean supportTotalScore;

    private boolean isCopy;

    private long copyPerson;

    // 抄送人 被任命人
    private long copyAppointPerson;

    private boolean manualop;

    private boolean sameauditjump;

    /**
     * Both bounds stay null until set, and nothing here checks that the lower bound is not above
     * the upper one.
     */
    private BigDecimal adjusetScoreLowerlimit;

    private BigDecimal adjustScoreUplimit;

    // 抄送 岗位
    private long copyAppointPos;
    // 抄送 行政组织
    private long copyAppointAdminOrg;
    // 岗位
    private long appointPos;
    // 行政组织
    private long adminOrg;

    private long sourceNodeId;

    private String nodeOp;

    private List<NodeRoleBo> nodeRoleList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public double getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    /**
     * Boxes the primitive field, so the returned Boolean is never null.
     */
    public Boolean isMatrixNode() {
        return isMatrixNode;
    }

    public void setIsMatrixNode(boolean isMatrixNode) {
        this.isMatrixNode = isMatrixNode;
    }

    public Boolean isMajorNode() {
        return isMajorNode;
    }

    public void setIsMajorNode(boolean isMajorNode) {
        this.isMajorNode = isMajorNode;
    }

    public long getMajorNodeSeq() {
        return majorNodeSeq;
    }

    public void setMajorNodeSeq(long majorNodeSeq) {
        this.majorNodeSeq = majorNodeSeq;
    }

    public String getNodeTypeCode() {
        return nodeTypeCode;
    }

    public void setNodeTypeCode(String nodeTypeCode) {
        this.nodeTypeCode = nodeTypeCode;
    }

    public Long getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(Long handlerType) {
        this.handlerType = handlerType;
    }

    public long getAppointment() {
        return appointment;
    }

    public void setAppointment(long appointment) {
        this.appointment = appointment;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this object and
     * in toString.
     */
    public List<Long> getMultiUserOrPost() {
        return multiUserOrPost;
    }

    /**
     * Keeps the caller's reference as given; a null list stays null and prints as null.
     */
    public void setMultiUserOrPost(List<Long> multiUserOrPost) {
        this.multiUserOrPost = multiUserOrPost;
    }

    /**
     * Each element prints through FlowUserBo.toString, so null user ids appear as 0 inside the
     * nested text.
     */
    public List<FlowUserBo> getUserBoList() {
        return userBoList;
    }

    public void setUserBoList(List<FlowUserBo> userBoList) {
        this.userBoList = userBoList;
    }

    public List<NodeRoleBo> getNodeRoleList() {
        return nodeRoleList;
    }

    public void setNodeRoleList(List<NodeRoleBo> nodeRoleList) {
        this.nodeRoleList = nodeRoleList;
    }

    /**
     * Unlike the other boolean getters, this one uses a get prefix, so a caller looking for
     * isLast() will not find it.
     */
    public boolean getIsLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public void setNodeType(Long nodeType) {
        this.nodeType = nodeType;
    }

    public boolean isCrossScore() {
        return crossScore;
    }

    public void setCrossScore(boolean crossScore) {
        this.crossScore = crossScore;
    }

    public boolean isSupportTotalScore() {
        return supportTotalScore;
    }

    public void setSupportTotalScore(boolean supportTotalScore) {
        this.supportTotalScore = supportTotalScore;
    }

    public boolean isCopy() {
        return isCopy;
    }

    public void setCopy(boolean isCopy) {
        this.isCopy = isCopy;
    }

    public long getCopyPerson() {
        return copyPerson;
    }

    public void setCopyPerson(long copyPerson) {
        this.copyPerson = copyPerson;
    }

    public long getCopyAppointPerson() {
        return copyAppointPerson;
    }

    public void setCopyAppointPerson(long copyAppointPerson) {
        this.copyAppointPerson = copyAppointPerson;
    }

    public boolean isManualop() {
        return manualop;
    }

    public void setManualop(boolean manualop) {
        this.manualop = manualop;
    }

    public BigDecimal getAdjusetScoreLowerlimit() {
        return adjusetScoreLowerlimit;
    }

    public void setAdjusetScoreLowerlimit(BigDecimal adjusetScoreLowerlimit) {
        this.adjusetScoreLowerlimit = adjusetScoreLowerlimit;
    }

    public BigDecimal getAdjustScoreUplimit() {
        return adjustScoreUplimit;
    }

    public void setAdjustScoreUplimit(BigDecimal adjustScoreUplimit) {
        this.adjustScoreUplimit = adjustScoreUplimit;
    }

    public long getCopyAppointPos() {
        return copyAppointPos;
    }

    public void setCopyAppointPos(long copyAppointPos) {
        this.copyAppointPos = copyAppointPos;
    }

    public long getCopyAppointAdminOrg() {
        return copyAppointAdminOrg;
    }

    public void setCopyAppointAdminOrg(long copyAppointAdminOrg) {
        this.copyAppointAdminOrg = copyAppointAdminOrg;
    }

    public long getAppointPos() {
        return appointPos;
    }

    public void setAppointPos(long appointPos) {
        this.appointPos = appointPos;
    }

    public long getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public boolean isSameauditjump() {
        return sameauditjump;
    }

    public void setSameauditjump(boolean sameauditjump) {
        this.sameauditjump = sameauditjump;
    }

    public long getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getNodeOp() {
        return nodeOp;
    }

    public void setNodeOp(String nodeOp) {
        this.nodeOp = nodeOp;
    }

    @Override
    public String toString() {
        // Fields are appended in a fixed order that differs from declaration order; for example,
        // id comes near the end. The three String fields are quoted after trans. nodeType and
        // handlerType are quoted as they are, so null gives "null". Numbers, flags, BigDecimals
        // and lists are left unquoted, and a null BigDecimal or list prints as bare null.
        final StringBuilder sb = new StringBuilder("{");
        sb.append(" \"nodeSeq\":").append(nodeSeq);
        sb.append(", \"nodeName\":\"").append(trans(nodeName)).append('"');
        sb.append(", \"nodeType\":\"").append(nodeType).append('"');
        sb.append(", \"nodeTypeCode\":\"").append(trans(nodeTypeCode)).append('"');
        sb.append(", \"nodeWeight\":").append(nodeWeight);
        sb.append(", \"isMatrixNode\":").append(isMatrixNode);
        sb.append(", \"isMajorNode\":").append(isMajorNode);
        sb.append(", \"majorNodeSeq\":").append(majorNodeSeq);
        sb.append(", \"handlerType\":\"").append(handlerType).append('"');
        sb.append(", \"appointment\":").append(appointment);
        // List.toString gives bracketed, comma-separated values, e.g. ids 3 and 5 print as [3, 5].
        sb.append(", \"multiUserOrPost\":").append(multiUserOrPost);
        sb.append(", \"userBoList\":").append(userBoList);
        sb.append(", \"crossScore\":").append(crossScore);
        sb.append(", \"supportTotalScore\":").append(supportTotalScore);
        sb.append(", \"isCopy\":").append(isCopy);
        sb.append(", \"copyPerson\":").append(copyPerson);
        sb.append(", \"copyAppointPerson\":").append(copyAppointPerson);

        sb.append(", \"copyAppointPos\":").append(copyAppointPos);
        sb.append(", \"copyAppointAdminOrg\":").append(copyAppointAdminOrg);

        sb.append(", \"appointPos\":").append(appointPos);
        sb.append(", \"adminOrg\":").append(adminOrg);
        sb.append(", \"manualop\":").append(manualop);
        sb.append(", \"adjusetScoreLowerlimit\":").append(adjusetScoreLowerlimit);
        sb.append(", \"adjustScoreUplimit\":").append(adjustScoreUplimit);
        sb.append(", \"nodeRoleList\":").append(nodeRoleList);
        sb.append(", \"isLast\":").append(isLast);
        sb.append(", \"id\":").append(id);
        sb.append(", \"sameauditjump\":").append(sameauditjump);
        sb.append(", \"sourceNodeId\":").append(sourceNodeId);
        // nodeOp goes through trans like nodeName, so an empty op prints as a single space between
        // quotes.
        sb.append(", \"nodeOp\":\"").append(trans(nodeOp)).append('"');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns a single space when HRObjectUtils.isEmpty reports the string empty, and the string
     * unchanged otherwise. For example, an empty nodeName prints as "nodeName":" ", so the quoted
     * slot is never left blank.
     */
    private String trans(String str) {
        if (HRObjectUtils.isEmpty(str)) {
            return " ";
        }
        return str;
    }
}
