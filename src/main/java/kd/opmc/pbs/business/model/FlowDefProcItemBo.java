/*
 * Serializable form of a workflow that carries its own id and a majorProcId alongside the
 * sequence, name, type, flags and a list of FlowNodeItemBo entries. Accessors only read and write
 * fields, and toString emits JSON-like text covering every field, nesting each item's own toString
 * through the list.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;

import kd.hr.hbp.common.util.HRObjectUtils;

public class FlowDefProcItemBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so it reads 0 until setId is called.
     */
    private long id;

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
    private Boolean isMatrixProc;

    /**
     * 是否通用流程
     */
    private Boolean isMajorProc;

    /**
     * 工作流类型
     */
    private String workflowtype = "2";

    /**
     * Also a primitive long, so it stays 0 unless setMajorProcId is called.
     */
    private long majorProcId;

    /**
     * 所属流程Id
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * 流程序号
     */
    public int getFlowSeq() {
        return flowSeq;
    }

    public void setFlowSeq(int flowSeq) {
        this.flowSeq = flowSeq;
    }

    /**
     * 工作流名称
     */
    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * Returns the wrapper, which is null until a setter runs; unboxing it into a boolean before
     * then throws NullPointerException.
     */
    public Boolean isMatrixProc() {
        return isMatrixProc;
    }

    /**
     * Takes a primitive and autoboxes it, so once this setter has run the flag can no longer be
     * null.
     */
    public void setIsMatrixProc(boolean isMatrixProc) {
        this.isMatrixProc = isMatrixProc;
    }

    public Boolean isMajorProc() {
        return isMajorProc;
    }

    public void setIsMajorProc(boolean isMajorProc) {
        this.isMajorProc = isMajorProc;
    }

    /**
     * Starts as "2" from the field initializer, so an item whose type was never set still reports
     * that value.
     */
    public String getWorkflowtype() {
        return workflowtype;
    }

    public void setWorkflowtype(String workflowtype) {
        this.workflowtype = workflowtype;
    }

    public long getMajorProcId() {
        return majorProcId;
    }

    public void setMajorProcId(long majorProcId) {
        this.majorProcId = majorProcId;
    }

    public List<FlowNodeItemBo> getNodes() {
        return nodes;
    }

    public void setNodes(List<FlowNodeItemBo> nodes) {
        this.nodes = nodes;
    }

    /**
     * 流程节点
     */
    private List<FlowNodeItemBo> nodes;

    @Override
    public String toString() {
        // Unset Boolean flags print as null and unset ids as 0; workflowtype goes through trans
        // like flowName, so an empty value prints as a quoted space.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"flowSeq\":").append(flowSeq);
        sb.append(", \"flowName\":\"").append(trans(flowName)).append('\"');
        sb.append(", \"isMatrixProc\":").append(isMatrixProc);
        sb.append(", \"isMajorProc\":").append(isMajorProc);
        sb.append(", \"workflowtype\":\"").append(trans(workflowtype)).append('\"');
        sb.append(", \"majorProcId\":").append(majorProcId);
        sb.append(", \"nodes\":").append(nodes);
        sb.append(", \"id\":").append(id);
        sb.append('}');
        return sb.toString();
    }

    private String trans(String str) {
        if(HRObjectUtils.isEmpty(str)) {
            return " ";
        }
        return str;
    }
}
