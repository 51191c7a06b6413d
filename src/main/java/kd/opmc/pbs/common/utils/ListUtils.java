package kd.opmc.pbs.common.utils;

import java.util.List;
import java.util.function.Consumer;

import com.google.common.collect.Lists;

/**
 * 集合工具
 */
public class ListUtils {

    /**
     * 分批执行: runs action on consecutive batches of at most batchSize elements.
     */
    public static <T> void excute(List<T> list, int batchSize, Consumer<List<T>> action) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Lists.partition throws for a batchSize below 1. The last batch may be shorter: 5
        // elements in batches of 2 give 2, 2, 1.
        Lists.partition(list, batchSize).forEach(action);
    }
}
