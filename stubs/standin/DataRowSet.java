/* Stand-in internals (the platform is not here): the in-memory DataSet the data stand-in returns. */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;

/** Stand-in DataSet: an in-memory list of rows (column name -> value). */
public class DataRowSet implements DataSet {
    private final List<Map<String, Object>> rows;

    public DataRowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** The rows, in order (for the start to print and for joins). */
    public List<Map<String, Object>> maps() {
        return rows;
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<Row>();
        for (final Map<String, Object> m : rows) {
            list.add(new Row() {
                @Override
                public Long getLong(String field) {
                    Object v = m.get(field);
                    for (Map.Entry<String, Object> e : m.entrySet()) {
                        if (v == null && e.getKey().equalsIgnoreCase(field)) {
                            v = e.getValue();
                        }
                    }
                    return v == null ? null : DataStore.toLong(v);
                }

                @Override
                public String toString() {
                    return m.toString();
                }
            });
        }
        return list.iterator();
    }
}
