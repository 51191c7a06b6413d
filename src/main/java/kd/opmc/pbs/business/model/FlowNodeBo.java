/*
 * Models one step of a workflow (sequence, name, type id with its name and code, weight and a
 * last-step flag) and supplies factory methods for default step sets. Each factory calls
 * getNodeTypeNodeMap, which queries the pbs_nodetype entity, to fetch the type's name and number
 * by id, then passes them to one of two constructors. The weighted constructor falls back to
 * EVALUATE_SCORE for a missing type and the unweighted one to INDICATOR_FORMULATE, while toString
 * renders the node as JSON-like text for nesting inside a flow's output.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowNodeBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Type ids used as constructor fallbacks; the three INDICATOR_ ones are also passed directly
     * as the stored type by the indicator factories.
     */
    static Long INDICATOR_FORMULATE = 1732063251983807488L;
    static Long INDICATOR_AUDIT = 1732770972878042112L;
    static Long INDICATOR_CONFIRM = 1736911115461485568L;
    static Long EVALUATE_SCORE = 1732060830863766528L;

    /**
     * 节点序号
     */
    private int nodeSeq;
    /**
     * 节点名称
     */
    private String nodeName;
    /**
     * 节点类型
     */
    private Long nodeType;
    /**
     * 节点类型名称
     */
    private String nodeTypeName;
    /**
     * 节点类型编码
     */
    private String nodeTypeCode;
    /**
     * 节点权重
     */
    private double nodeWeight;
    /**
     * 是否最后一个节点
     */
    private boolean isLast;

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

    public Long getNodeType() {
        return nodeType;
    }

    public void setNodeType(Long nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    public String getNodeTypeCode() {
        return nodeTypeCode;
    }

    public void setNodeTypeCode(String nodeTypeCode) {
        this.nodeTypeCode = nodeTypeCode;
    }

    public double getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public boolean getIsLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    @Override
    public String toString() {
        // nodeName and nodeTypeName go through trans, but nodeType and nodeTypeCode are quoted
        // raw, so a null code prints as "null".
        final StringBuilder sb = new StringBuilder("{");
        sb.append(" \"nodeSeq\":").append(nodeSeq);
        sb.append(", \"nodeName\":\"").append(trans(nodeName)).append('\"');
        sb.append(", \"nodeType\":\"").append(nodeType).append('\"');
        sb.append(", \"nodeTypeName\":\"").append(trans(nodeTypeName)).append('\"');
        sb.append(", \"nodeTypeCode\":\"").append(nodeTypeCode).append('\"');
        sb.append(", \"nodeWeight\":").append(nodeWeight);
        sb.append(", \"isLast\":").append(isLast);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Gives a single space for a value HRObjectUtils.isEmpty reports empty, keeping the quoted
     * field from printing as an empty pair of quotes.
     */
    private String trans(String str) {
        if(HRObjectUtils.isEmpty(str)) {
            return " ";
        }
        return str;
    }

    /**
     * Weighted form used by the evaluation factories; a null or zero nodeType is replaced by
     * EVALUATE_SCORE, so passing 0L stores EVALUATE_SCORE, while any other id is kept as given.
     */
    public FlowNodeBo(int nodeSeq, String nodeName, String nodeTypeName, String nodeTypeCode, Long nodeType, double nodeWeight, boolean isLast) {
        this.nodeSeq = nodeSeq;
        this.nodeName = nodeName;
        if(null != nodeType && nodeType != 0) {
            this.nodeType = nodeType;
        }else {
            this.nodeType = EVALUATE_SCORE;
        }
        this.nodeTypeName = nodeTypeName;
        this.nodeTypeCode = nodeTypeCode;
        this.nodeWeight = nodeWeight;
        this.isLast = isLast;
    }

    /**
     * Unweighted form used by the indicator and interview factories; nodeWeight keeps its default
     * 0.0 and a null or zero nodeType falls back to INDICATOR_FORMULATE.
     */
    public FlowNodeBo(int nodeSeq, String nodeName, String nodeTypeName, String nodeTypeCode, Long nodeType, boolean isLast) {
        this.nodeSeq = nodeSeq;
        this.nodeName = nodeName;
        if(null != nodeType && nodeType != 0) {
            this.nodeType = nodeType;
        }else {
            this.nodeType = INDICATOR_FORMULATE;
        }
        this.nodeTypeName = nodeTypeName;
        this.nodeTypeCode = nodeTypeCode;
        this.isLast = isLast;
    }

    /**
     * Self step at sequence 1 with weight 20; together with the colleague (0), direct superior
     * (40) and leader (40) defaults the weights add up to 20 + 0 + 40 + 40 = 100.
     */
    public static FlowNodeBo getInitSelf() {
        return new FlowNodeBo(1, ResManager.loadKDString("自评","FlowNodeBo_0",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.EVALUATE_SCORE).getString("name"), getNodeTypeNodeMap().get(NodeTypeConstants.EVALUATE_SCORE).getString("number"), NodeTypeConstants.EVALUATE_SCORE, 20D, false);
    }

    /**
     * Shares sequence 2 with getInitDirectSuperior and carries weight 0, so it adds nothing to a
     * weighted total.
     */
    public static FlowNodeBo getInitColleague() {
        return new FlowNodeBo(2, ResManager.loadKDString("同级互相评估","FlowNodeBo_1",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.EVALUATE_SCORE).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.EVALUATE_SCORE).getString("number"), NodeTypeConstants.EVALUATE_SCORE, 0D, false);
    }

    public static FlowNodeBo getInitDirectSuperior() {
        return new FlowNodeBo(2, ResManager.loadKDString("直接上级","FlowNodeBo_2",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.EVALUATE_SCORE).getString("name"), getNodeTypeNodeMap().get(NodeTypeConstants.EVALUATE_SCORE).getString("number"), NodeTypeConstants.EVALUATE_SCORE, 40D, false);
    }

    /**
     * Closing evaluation step: sequence 3 with isLast true, typed by
     * NodeTypeConstants.BATCH_EVALUSUMSCORE rather than EVALUATE_SCORE.
     */
    public static FlowNodeBo getInitLeader() {
        return new FlowNodeBo(3, ResManager.loadKDString("部门负责人","FlowNodeBo_3",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.BATCH_EVALUSUMSCORE).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.BATCH_EVALUSUMSCORE).getString("number"), NodeTypeConstants.BATCH_EVALUSUMSCORE, 40D, true);
    }

    /**
     * First of three indicator steps at sequences 1 to 3, of which only the confirm step is marked
     * last; name and number are looked up by NodeTypeConstants.INDICATOR_FORMULATE while the
     * stored type is this class's own INDICATOR_FORMULATE constant.
     */
    public static FlowNodeBo getInitIndicatorFormulateNode(){
        return new FlowNodeBo(1, ResManager.loadKDString("员工自主制定","FlowNodeBo_4",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.INDICATOR_FORMULATE).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.INDICATOR_FORMULATE).getString("number"), INDICATOR_FORMULATE,false);
    }

    public static FlowNodeBo getInitIndicatorAuditNode(){
        return new FlowNodeBo(2, ResManager.loadKDString("上级审核","FlowNodeBo_5",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.INDICATOR_AUDIT).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.INDICATOR_AUDIT).getString("number"), INDICATOR_AUDIT,false);
    }

    public static FlowNodeBo getInitIndicatorConfirmNode(){
        return new FlowNodeBo(3,  ResManager.loadKDString("员工确认","FlowNodeBo_6",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.INDICATOR_CONFIRM).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.INDICATOR_CONFIRM).getString("number"), INDICATOR_CONFIRM,true);
    }

    /**
     * Interview steps form a two-step pair, write at sequence 1 and audit at 2, with only the
     * audit step marked last.
     */
    public static FlowNodeBo getInitInterviewWriteNode(){
        return new FlowNodeBo(1, ResManager.loadKDString("员工填写","FlowNodeBo_7",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.INTERVIEW_WRITE).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.INTERVIEW_WRITE).getString("number"), NodeTypeConstants.INTERVIEW_WRITE,false);
    }

    public static FlowNodeBo getInitInterviewAuditNode(){
        return new FlowNodeBo(2, ResManager.loadKDString("直接上级审核","FlowNodeBo_8",
                "opmc-pbs-business", new Object[0]), getNodeTypeNodeMap().get(NodeTypeConstants.INTERVIEW_AUDIT).getString("name"),getNodeTypeNodeMap().get(NodeTypeConstants.INTERVIEW_AUDIT).getString("number"), NodeTypeConstants.INTERVIEW_AUDIT,true);
    }

    /**
     * Leaves every field at its default: numbers 0, the flag false and references null.
     */
    public FlowNodeBo() {
    }

    /**
     * Each call runs a fresh query over pbs_nodetype with an empty filter array, selecting id,
     * name and number, and keys the rows by id in query order. A type id absent from the result
     * makes get return null, so the caller's getString throws NullPointerException. Every factory
     * calls this twice, so each factory call costs two queries.
     */
    public static LinkedHashMap<Long, DynamicObject> getNodeTypeNodeMap() {
        LinkedHashMap<Long, DynamicObject> map = new LinkedHashMap<>(7);
        DynamicObject[] nodeTypeDoArr = new HRBaseServiceHelper("pbs_nodetype").query("id,name,number", new QFilter[0]);
        for (DynamicObject nodeTypeDo : nodeTypeDoArr) {
            map.put(nodeTypeDo.getLong("id"), nodeTypeDo);
        }
        return map;
    }
}
