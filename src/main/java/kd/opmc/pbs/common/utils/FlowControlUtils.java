package kd.opmc.pbs.common.utils;

/**
 * 流程批量发起流控: keeps the recent per-item average start times (ms) of startBatchProcess.
 */
public class FlowControlUtils {

    /**
     * 最近次数
     */
    private static final int RECENT_COUNT = 5;

    /**
     * One stack for the whole JVM, holding at most RECENT_COUNT averages, newest first.
     */
    private static final WorkFlowStack<Long> FLOW_STACK = new WorkFlowStack<>(RECENT_COUNT);

    /**
     * Returns the one shared stack, so the history survives between calls.
     */
    public static WorkFlowStack<Long> initializeFlowStackMap() {
        return FLOW_STACK;
    }

    /**
     * 最近五次平均耗时; 0 for an empty stack.
     */
    public static long calcuteRecentFiveAvgTime(WorkFlowStack<Long> stack) {
        // Locks the same monitor as the stack's synchronized methods, so no push can land between
        // getSize and get.
        synchronized (stack) {
            // The cap only matters for a stack built with a maxSize above RECENT_COUNT.
            int size = Math.min(stack.getSize(), RECENT_COUNT);
            if (size == 0) {
                return 0L;
            }
            long sum = 0L;
            for (int i = 0; i < size; i++) {
                sum += stack.get(i);
            }
            // Integer division: 10, 11 and 12 give 11, while 1 and 2 give 1.
            return sum / size;
        }
    }

    public static void pushStack(WorkFlowStack<Long> stack, long currentAvgTime) {
        stack.push(currentAvgTime);
    }
}
