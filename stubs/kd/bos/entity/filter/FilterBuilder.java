// Stand-in for the host platform: turns a filter's rows into one expression text over the entity's fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition condition;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** The rows as a QFilter; null when there are none. */
    public QFilter buildFilter() {
        String script = buildFilterScript()[0];
        return script.isEmpty() ? null : QFilter.of(script);
    }

    /** [the rows as one expression, e.g. "(billstatus = 'C') and (org.number = '01' or org.number = '02')"]. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                if (entityType.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                    throw new IllegalArgumentException("No field " + row.getFieldName() + " in " + entityType.getName());
                }
                List<String> terms = new ArrayList<>();
                for (FilterValue value : row.getValue()) {
                    terms.add(row.getFieldName() + " " + operator(row.getCompareType()) + " " + literal(value.getValue()));
                }
                if (script.length() > 0) {
                    script.append("1".equals(row.getLogic()) ? " or " : " and ");
                }
                script.append('(').append(String.join(" or ", terms)).append(')');
            }
        }
        return new String[] {script.toString()};
    }

    /** The compare types of equality on a combo ("105"), a base-data name ("800") and a text ("67") field. */
    private static String operator(String compareType) {
        switch (compareType) {
            case "67":
            case "105":
            case "800":
                return "=";
            default:
                throw new UnsupportedOperationException("Filter compare type " + compareType);
        }
    }

    private static String literal(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return value == null ? "null" : "'" + value.toString().replace("'", "''") + "'";
    }
}
