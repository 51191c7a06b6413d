/* Stand-in for the platform's HRDBUtil (the platform is not here): runs the SQL on an embedded H2 database per db key (standin.SqlDb). */
package kd.hr.hbp.common.util;

import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import standin.DataRowSet;
import standin.SqlDb;

public class HRDBUtil {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try {
            return new DataRowSet(SqlDb.query(route.getRouteKey(), sql, params));
        } catch (SQLException e) {
            throw new KDBizException(algoKey + ": " + e.getMessage());
        }
    }
}
