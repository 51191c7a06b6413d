/* Stand-in for the platform's QFilter (the platform is not here); written from how this module calls it. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DataStore;

public class QFilter {
    private static final Pattern PART = Pattern.compile(
            "\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not\\s+in|in|like)\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<Object[]>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int i = 0;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            Matcher m = PART.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of: unsupported expression " + expression);
            }
            QFilter f = new QFilter(m.group(1), m.group(2), params[i++]);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{Boolean.FALSE, new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in extra: whether a row matches, {@code field} giving the row's value of a property. */
    public boolean test(Function<String, Object> field) {
        boolean ok = testOne(field.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(field);
            ok = (Boolean) nest[0] ? ok && other : ok || other;
        }
        return ok;
    }

    /** Stand-in extra: adds the property names this filter (and its nested ones) reads. */
    public void collectProperties(Collection<String> out) {
        out.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(out);
        }
    }

    /**
     * This stub evaluates each condition in memory against store rows through DataStore.compare
     * and a regex for like, whereas the platform's QFilter becomes a condition in a database
     * query.
     */
    private boolean testOne(Object v) {
        switch (cp) {
            case "=":
                return DataStore.compare(v, value) == 0;
            case "!=":
            case "<>":
                return DataStore.compare(v, value) != 0;
            case ">":
                return DataStore.compare(v, value) > 0;
            case ">=":
                return DataStore.compare(v, value) >= 0;
            case "<":
                return DataStore.compare(v, value) < 0;
            case "<=":
                return DataStore.compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return v != null && Pattern.compile(DataStore.likeRegex(String.valueOf(value)),
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(DataStore.text(v)).matches();
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("QFilter: unsupported operator " + cp);
        }
    }

    private boolean inValues(Object v) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = java.util.Arrays.asList((Object[]) value);
        } else {
            values = java.util.Collections.singletonList(value);
        }
        for (Object candidate : values) {
            if (DataStore.compare(v, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append((Boolean) nest[0] ? " and " : " or ").append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
