/*
 * Holds the inputs for starting a workflow run for one assessed person. The flow version, person,
 * organisations, assessment year and period, evaluation object, activity, post relation, setting
 * mode and workflow type are final and set only by the constructor. The nested Builder collects
 * the same twelve values through chained calls, and build() passes them to that constructor in
 * order. batchNo, rawTasks, rawRoles and flowDefId remain mutable and are filled later through
 * setters.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuProcBo implements Serializable {
    private final Long flowVid;
    //被考核人
    private final DynamicObject person;

    //绩效组织
    private final Long perfOrgId;
    //行政组织
    private final Long adminOrgId;
    //考核年份
    private final Integer assessYear;
    //考核期间
    private final String assessPeriod;
    //实际考核对象
    private final Long actEvalObjId;
    //考核活动ID
    private final Long activityId;
    //员工专属岗位
    private final Long empPosRelId;
    private final String settingMode;//具体的流程设置
    private final String workflowType;//工作流类型
    //操作批号
    private String batchNo;
    /**
     * 原始场景下，运行流程可用的任务节点
     */
    private List<DynamicObject> rawTasks;
    /**
     * 处理人可用Role
     */
    private List<DynamicObject> rawRoles;
    /**
     * 流程定义ID
     */
    private Long flowDefId;
    /**
     * 序列化标识
     */
    private static final long serialVersionUID = -9208419406896099791L;

    /**
     * Takes twelve positional arguments, six of them Long and four String, with no null checks.
     * Arguments swapped between same-typed parameters compile silently; the builder avoids that by
     * naming each value.
     */
    public FlowRuProcBo(Long flowVid, DynamicObject person, Long perfOrgId, Long adminOrgId, Integer assessYear, String assessPeriod, Long actEvalObjId, Long activityId, Long empPosRelId, String settingMode, String workflowType, String batchNo) {
        this.flowVid = flowVid;
        this.person = person;
        this.perfOrgId = perfOrgId;
        this.adminOrgId = adminOrgId;
        this.assessYear = assessYear;
        this.assessPeriod = assessPeriod;
        this.actEvalObjId = actEvalObjId;
        this.activityId = activityId;
        this.empPosRelId = empPosRelId;
        this.settingMode = settingMode;
        this.workflowType = workflowType;
        // batchNo is the only constructor argument stored in a non-final field, so setBatchNo can
        // replace it after construction.
        this.batchNo = batchNo;
    }

    public Long getFlowVid() {
        return flowVid;
    }

    public DynamicObject getPerson() {
        return person;
    }

    public Long getPerfOrgId() {
        return perfOrgId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public Integer getAssessYear() {
        return assessYear;
    }

    public String getAssessPeriod() {
        return assessPeriod;
    }

    public Long getActEvalObjId() {
        return actEvalObjId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public Long getEmpPosRelId() {
        return empPosRelId;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    /**
     * Returns the stored list itself, not a copy. It is null until setRawTasks runs.
     */
    public List<DynamicObject> getRawTasks() {
        return rawTasks;
    }

    public void setRawTasks(List<DynamicObject> rawTasks) {
        this.rawTasks = rawTasks;
    }

    public List<DynamicObject> getRawRoles() {
        return rawRoles;
    }

    public void setRawRoles(List<DynamicObject> rawRoles) {
        this.rawRoles = rawRoles;
    }

    /**
     * Every builder field starts null, so any value never set reaches the built object as null.
     * Each setter returns this for chaining, and calling the same setter twice keeps the last
     * value.
     */
    public static class Builder {
        private Long flowVid;
        private DynamicObject person;
        private Long perfOrgId;
        private Long adminOrgId;
        private Integer assessYear;
        private String assessPeriod;
        private Long actEvalObjId;
        private Long activityId;
        private Long empPosRelId;
        private String settingMode;
        private String workflowType;
        private String batchNo;

        public Builder flowVid(Long flowVid) {
            this.flowVid = flowVid;
            return this;
        }

        public Builder person(DynamicObject person) {
            this.person = person;
            return this;
        }

        public Builder perfOrgId(Long perfOrgId) {
            this.perfOrgId = perfOrgId;
            return this;
        }

        public Builder adminOrgId(Long adminOrgId) {
            this.adminOrgId = adminOrgId;
            return this;
        }

        public Builder assessYear(Integer assessYear) {
            this.assessYear = assessYear;
            return this;
        }

        public Builder assessPeriod(String assessPeriod) {
            this.assessPeriod = assessPeriod;
            return this;
        }

        public Builder actEvalObjId(Long actEvalObjId) {
            this.actEvalObjId = actEvalObjId;
            return this;
        }

        public Builder activityId(Long activityId) {
            this.activityId = activityId;
            return this;
        }

        public Builder empPosRelId(Long empPosRelId) {
            this.empPosRelId = empPosRelId;
            return this;
        }

        public Builder settingMode(String settingMode) {
            this.settingMode = settingMode;
            return this;
        }

        public Builder workflowType(String workflowType) {
            this.workflowType = workflowType;
            return this;
        }
        public Builder batchNo(String batchNo) {
            this.batchNo = batchNo;
            return this;
        }

        /**
         * Reads the builder's current values into a new object. Later builder calls do not change
         * an object already built, but the person DynamicObject is shared by reference.
         */
        public FlowRuProcBo build() {
            return new FlowRuProcBo(flowVid, person, perfOrgId, adminOrgId, assessYear, assessPeriod, actEvalObjId, activityId, empPosRelId, settingMode, workflowType, batchNo);
        }
    }

    /**
     * Typical use is FlowRuProcBo.builder().flowVid(v).person(p)…build(); the order of the chained
     * calls does not matter.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Prints the twelve constructor values and omits rawTasks, rawRoles and flowDefId. Only
        // assessPeriod is wrapped in quotes; person is printed through its own toString.
        return "FlowRuProcBo{" +
                "flowVid=" + flowVid +
                ", person=" + person +
                ", perfOrgId=" + perfOrgId +
                ", adminOrgId=" + adminOrgId +
                ", assessYear=" + assessYear +
                ", assessPeriod='" + assessPeriod + '\'' +
                ", actEvalObjId=" + actEvalObjId +
                ", activityId=" + activityId +
                ", empPosRelId=" + empPosRelId +
                ", settingMode=" + settingMode +
                ", workflowType=" + workflowType +
                ", batchNo=" + batchNo +
                '}';
    }

    /**
     * Changes the batch number in place. Any other holder of this instance sees the new value.
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }


    public Long getFlowDefId() {
        return flowDefId;
    }

    /**
     * flowDefId is neither a constructor nor a builder value. It stays null until this setter
     * runs.
     */
    public void setFlowDefId(Long flowDefId) {
        this.flowDefId = flowDefId;
    }

}
