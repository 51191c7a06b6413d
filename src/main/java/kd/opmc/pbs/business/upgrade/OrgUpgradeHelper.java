/*
 * Runs one upgrade per OrgBdUpgradeParam in parallel on a shared pool and merges the results into
 * a single UpgradeResult. Each task first queries the param's table for the ids in its data-org
 * map, inside a new transaction. The caller's upgrade function runs only when at least one of
 * those ids exists. Otherwise the task reports success without calling it.
 */
package kd.opmc.pbs.business.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRDBUtil;

public class OrgUpgradeHelper {
    private static final Log logger = LogFactory.getLog(OrgUpgradeHelper.class);
    /**
     * A static pool of 8 threads shared by every call, so concurrent upgrades compete for the same
     * threads.
     */
    private static final ExecutorService ORG_UPGRADE_EXECUTOR_SERVICE =
            ThreadPools.newExecutorService("OrgBdDataUpgradeService", 8);

    /**
     * Any failure wins over all successes. With results [ok, failA, ok, failB] the method returns
     * failB, the last failure in list order. With no failures it returns the last success, and
     * with an empty list it returns null.
     */
    public static UpgradeResult getUpgradeResult(String dbKey, List<OrgBdUpgradeParam> list,
        Function<OrgBdUpgradeParam,UpgradeResult> function) {
        boolean isFail = false;
        UpgradeResult resultFail = null;
        UpgradeResult resultSuccess = null;
        CompletionService<UpgradeResult> completionService =
                new ExecutorCompletionService<>(ORG_UPGRADE_EXECUTOR_SERVICE);
        List<Future<UpgradeResult>> futureList = Lists.newArrayListWithExpectedSize(list.size());
        for (OrgBdUpgradeParam bdUpgradeParam : list) {
            // The route uses the dbKey argument, not the dbKey stored in the param.
            Callable<UpgradeResult> callable = () -> doUpgrade(dbKey, bdUpgradeParam, function);
            Future<UpgradeResult> future = completionService.submit(callable);
            futureList.add(future);
        }
        // Futures are awaited in submission order, so the completion service's completion order is
        // not used.
        for (Future<UpgradeResult> future : futureList) {
            UpgradeResult result = null;
            try {
                result = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("future get error", e);
            }
            if (result != null) {
                if (result.isSuccess()) {
                    resultSuccess = result;
                } else {
                    isFail = true;
                    resultFail = result;
                }
            } else {
                isFail = true;
                resultFail = result(false, "error", "has error,please check log");
            }
        }
        if (isFail) {
            return resultFail;
        }
        return resultSuccess;
    }

    private static UpgradeResult doUpgrade(String dbKey, OrgBdUpgradeParam bdUpgradeParam,
        Function<OrgBdUpgradeParam,UpgradeResult> function) {
        // 是否存在待升级的数据
        Map<Long,Long> map = getCreateOrgAndCheck(bdUpgradeParam.getDataOrgMap(),
                bdUpgradeParam.getTableName(), dbKey);
        // An empty map means none of the ids exist in the table, so the function is skipped.
        if (map.isEmpty()) {
            return result(true, "success", null);
        }
        return function.apply(bdUpgradeParam);
    }

    private static Map<Long,Long> getCreateOrgAndCheck(Map<Long,Long> dataOrgMap, String tableName,
        String dbKey) {
        DBRoute dbRoute = new DBRoute(dbKey);
        List<String> strList = new ArrayList<>(dataOrgMap.size());
        dataOrgMap.keySet().forEach(key -> strList.add("?"));
        // One placeholder per id, so three ids give "(?,?,?);", bound in keySet order from the
        // same set.
        String inStr = "(" + String.join(",", strList) + ");";
        String sql = "select fid,fcreateorgid from  " + tableName + " where  fid in " + inStr;
        DataSet dataSet = null;
        // The query runs in its own new transaction, whose handle is closed by try-with-resources.
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                dataSet =
                        HRDBUtil.queryDataSet("getCreateOrgAndCheck", dbRoute, sql, dataOrgMap.keySet().toArray());
            } catch (Exception ex) {
                logger.warn("getCreateOrgAndCheck error", ex);
                // An empty id list has nothing to upgrade and returns empty; any other query error
                // is rethrown so that table is reported as failed.
                if (dataOrgMap.isEmpty()) {
                    return Collections.emptyMap();
                }
                throw new IllegalStateException("getCreateOrgAndCheck error", ex);
            }
            // No matching rows means there is nothing to upgrade for this table.
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }
            // 待升级数据和组织，封装返回
            Iterator<Row> iterator = dataSet.iterator();
            Map<Long,Long> resultMap = Maps.newHashMapWithExpectedSize(16);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long fid = row.getLong("fid");
                Long fcreateorgid = row.getLong("fcreateorgid");
                // Only ids actually present in the table are returned, each with the creating
                // organization stored in the database.
                resultMap.put(fid, fcreateorgid);
            }
            return resultMap;
        } finally {
            if (dataSet != null) {
                // The data set is closed on every path, including the early returns.
                dataSet.close();
            }
        }
    }

    private static UpgradeResult result(boolean success, String el, String errorInfo) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(success);
        result.setEl(el);
        // A null or blank errorInfo leaves the error info unset, as in the success results.
        if (StringUtils.isNotBlank(errorInfo)) {
            result.setErrorInfo(errorInfo);
        }

        return result;
    }
}
