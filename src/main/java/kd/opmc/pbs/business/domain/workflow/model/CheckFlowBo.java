/*
 * Holds one finding from checking a flow scheme: the scheme name, check type, object checked,
 * problem category and description, all as strings. It can be built through the five-argument
 * constructor or through setters, and toString renders all five fields for logging.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;

/**
 * 流程检查结果
 *
*/
public class CheckFlowBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String flowName;//方案名称
    private String checkType;//检查类型
    private String checkObject;//检查对象
    private String checkClassify;//问题分类
    private String checkInfo;//问题描述

    /**
     * Leaves all five fields null for filling through the setters.
     */
    public CheckFlowBo() {
    }

    /**
     * All five parameters are Strings, so the compiler does not catch arguments passed out of
     * order. The order is name, type, object, classify, info.
     */
    public CheckFlowBo(String flowName, String checkType, String checkObject, String checkClassify,
                       String checkInfo) {
        this.flowName = flowName;
        this.checkType = checkType;
        this.checkObject = checkObject;
        this.checkClassify = checkClassify;
        this.checkInfo = checkInfo;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes. A null field prints as the text null inside the
        // quotes, for example flowName='null', so a missing value and the word null look the same.
        final StringBuilder sb = new StringBuilder("CheckFlowBo{");
        sb.append("flowName='").append(flowName).append('\'');
        sb.append(", checkType='").append(checkType).append('\'');
        sb.append(", checkObject='").append(checkObject).append('\'');
        sb.append(", checkClassify='").append(checkClassify).append('\'');
        sb.append(", checkInfo='").append(checkInfo).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckObject() {
        return checkObject;
    }

    public void setCheckObject(String checkObject) {
        this.checkObject = checkObject;
    }

    public String getCheckClassify() {
        return checkClassify;
    }

    public void setCheckClassify(String checkClassify) {
        this.checkClassify = checkClassify;
    }

    public String getCheckInfo() {
        return checkInfo;
    }

    public void setCheckInfo(String checkInfo) {
        this.checkInfo = checkInfo;
    }
}
