/*
 * Describes one workflow: its sequence, name, type, two boolean flags and an ordered list of
 * FlowNodeBo steps, exposed through plain accessors. toString renders these as JSON-like text,
 * nesting each node's own toString through the list, and uses trans so an empty name still yields
 * a quoted value.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

import kd.hr.hbp.common.util.HRObjectUtils;

public class FlowDefProcBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 工作流程序号
     */
    private int flowSeq;
    /**
     * 工作流名称
     */
    private String flowName;

    /**
     * 是否是空间矩阵
     */
    private boolean isMatrixProc;

    /**
     * 是否通用流程
     */
    private boolean isMajorProc;

    /**
     * 工作流类型
     */
    private String workflowType;

    /**
     * 流程节点
     */
    private List<FlowNodeBo> nodes;

    public int getFlowSeq() {
        return flowSeq;
    }

    public void setFlowSeq(int flowSeq) {
        this.flowSeq = flowSeq;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public boolean isMatrixProc() {
        return isMatrixProc;
    }

    public void setIsMatrixProc(boolean matrixProc) {
        isMatrixProc = matrixProc;
    }

    public boolean isMajorProc() {
        return isMajorProc;
    }

    public void setIsMajorProc(boolean majorProc) {
        isMajorProc = majorProc;
    }

    public List<FlowNodeBo> getNodes() {
        return nodes;
    }

    public void setNodes(List<FlowNodeBo> nodes) {
        this.nodes = nodes;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    @Override
    public String toString() {
        // Builds the text field by field; flowSeq and the two flags are appended bare, while a
        // null workflowType or nodes list appears as the word null.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"flowSeq\":").append(flowSeq);
        sb.append(", \"flowName\":\"").append(trans(flowName)).append('\"');
        sb.append(", \"isMatrixProc\":").append(isMatrixProc);
        sb.append(", \"isMajorProc\":").append(isMajorProc);
        sb.append(", \"workflowType\":").append(workflowType);
        sb.append(", \"nodes\":").append(nodes);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns a single space when HRObjectUtils.isEmpty reports the string empty, otherwise the
     * string unchanged, so an empty name prints as a quoted space rather than an empty pair of
     * quotes.
     */
    private String trans(String str) {
        if (HRObjectUtils.isEmpty(str)) {
            return " ";
        }
        return str;
    }

}
