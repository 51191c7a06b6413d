/* Stand-in for what the platform's DataSet.leftJoin returns (the platform is not here; the code never names this type). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.DataRowSet;
import standin.DataStore;

public class JoinDataSet {
    private final DataRowSet left;
    private final DataRowSet right;
    private String leftKey;
    private String rightKey;
    private String[] fields;

    public JoinDataSet(DataSet left, DataSet right) {
        this.left = (DataRowSet) left;
        this.right = (DataRowSet) right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKey = leftField;
        rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] selectFields) {
        fields = selectFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> l : left.maps()) {
            Object key = l.get(leftKey);
            List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : right.maps()) {
                if (key != null && r.get(rightKey) != null && DataStore.compare(key, r.get(rightKey)) == 0) {
                    hits.add(r);
                }
            }
            if (hits.isEmpty()) {
                hits.add(new LinkedHashMap<String, Object>());
            }
            for (Map<String, Object> r : hits) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (String f : fields) {
                    String name = f.trim();
                    row.put(name, l.containsKey(name) ? l.get(name) : r.get(name));
                }
                out.add(row);
            }
        }
        return new DataRowSet(out);
    }
}
