package kd.opmc.pbs.common.constants;

import java.util.concurrent.ConcurrentHashMap;

import kd.opmc.pbs.common.utils.CommonWorkflowCacheBo;

/**
 * 流程运行时常量
 */
public interface WorkFlowRuConstants {
    /**
     * In-JVM workflow cache keyed by workflow id; WorkflowCacheCleanTask evicts idle entries.
     */
    ConcurrentHashMap<Long, CommonWorkflowCacheBo> WORKFLOW_MAP = new ConcurrentHashMap<>(16);
}
