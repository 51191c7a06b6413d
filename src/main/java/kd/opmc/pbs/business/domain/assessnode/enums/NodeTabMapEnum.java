/*
 * Maps each stage tab of the performance process to a task-node number and a numeric node id, with
 * reverse lookups by either key. Both lookups scan every constant in declaration order and return
 * the first match, or null when nothing matches.
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>绩效流程大阶段页签Tab节点类型枚举</p>
 */
public enum NodeTabMapEnum {

    /**
     * Node ids are not contiguous: 1, 4, 5, 6, 7 and 8 are used, so ids 2 and 3 have no tab.
     */
    TARGET_FORMU_LATE("targetformulate", "1010_S", 1L),
    EVAL_PROCESS("evalprocess", "1040_S", 4L),
    PERF_SUM("perfsum", "1050_S", 5L),
    PERF_CALIBRATION("perfcalibration", "1060_S", 6L),
    PERF_INTERVIEW("perfinterview", "1070_S", 7L),
    RESULT_CONFIRM("resultconfirm", "1080_S", 8L);


    /**
     * 节点Tab页签TabName
     */
    private final String tabName;

    /**
     * 任务节点type
     */
    private final String nodeNumber;

    /**
     * 任务节点type-id
     */
    private final Long nodeId;

    NodeTabMapEnum(String tabName, String nodeNumber, Long nodeId) {
        this.tabName = tabName;
        this.nodeNumber = nodeNumber;
        this.nodeId = nodeId;
    }

    public String getTabName() {
        return tabName;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public Long getNodeId() {
        return nodeId;
    }

    /**
     * Matches with HRStringUtils.equals, so "1040_S" yields EVAL_PROCESS, while an unlisted number
     * returns null instead of throwing.
     */
    public static NodeTabMapEnum getNodeTabMapEnum(String nodeNumber){
        return Arrays.stream(values()).filter(typeEnum -> HRStringUtils.equals(typeEnum.nodeNumber,
                nodeNumber)).findFirst().orElse(null);
    }

    /**
     * Compares boxed Long values with HRObjectUtils.equals rather than by reference, so 6L finds
     * PERF_CALIBRATION and 2L returns null.
     */
    public static NodeTabMapEnum getNodeTabMapEnumById(Long nodeId){
        return Arrays.stream(values()).filter(typeEnum -> HRObjectUtils.equals(typeEnum.nodeId,
                nodeId)).findFirst().orElse(null);
    }
}
