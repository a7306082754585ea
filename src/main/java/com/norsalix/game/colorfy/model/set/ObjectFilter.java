/*
 * Turns a set of picture filters and a list of excluded object ids into a SQL fragment that starts
 * with " and" and is appended to a where clause on OBJECT_ID. Type filters become one "not in"
 * subquery on PCG_PICTURE_META, and excluded ids become a quoted "not in" list. SetCache adds ids
 * to excludedIds between calls, so the same filter can produce a longer fragment later.
 */
package com.norsalix.game.colorfy.model.set;

import com.norsalix.game.colorfy.model.picture.PictureItem;

import java.util.ArrayList;
import java.util.List;

public final class ObjectFilter {
    /**
     * This field is package-visible and is changed from outside: SetCache appends the ids it has
     * already taken.
     */
    List<String> excludedIds;
    private int[] types;

    public ObjectFilter(List<String> excludedIds, int... types) {
        this.types = types;
        this.excludedIds = excludedIds;
    }

    // Builds the extra "where" conditions that leave out filtered and excluded objects.
    public final String toSql() {
        StringBuilder sql = new StringBuilder();

        if (types != null && types.length > 0) {
            // A types array holding only zeros produces no subquery at all.
            boolean hasValidType = false;
            for (int type : types) {
                if (type != 0) {
                    hasValidType = true;
                    break;
                }
            }

            if (hasValidType) {
                // "where 1=1" lets every later condition begin with " and" whatever its position.
                sql.append(" and OBJECT_ID not in (  select ID from PCG_PICTURE_META where 1=1");
                List<String> statusFilters = new ArrayList<>();
                for (int type : types) {
                    switch (type) {
                        case FilterType.OBTAINED:
                            // All conditions in the subquery are joined with and. For example,
                            // types {1, 3} give "OBTAIN_TIME>0 and PAINT_STATUS in ('FINISHED')",
                            // which leaves out only pictures that are both obtained and finished.
                            sql.append(" and OBTAIN_TIME>0");
                            break;
                        case FilterType.PAINTING:
                            statusFilters.add(PictureItem.PaintStatus.PAINTING.name());
                            // falls through: painting also leaves out finished pictures
                        case FilterType.FINISHED:
                            statusFilters.add(PictureItem.PaintStatus.FINISHED.name());
                        default:
                            break;
                    }
                }
                // With OBTAINED alone the list stays empty, and the subquery checks only
                // OBTAIN_TIME. Passing both PAINTING and FINISHED lists FINISHED twice, which does
                // not change what "in" matches.
                if (statusFilters.size() > 0) {
                    int time = statusFilters.size();
                    sql.append(" and PAINT_STATUS in (");

                    for (int i = 0; i < time; ++i) {
                        sql.append('\'');
                        sql.append(statusFilters.get(i));
                        sql.append('\'');
                        if (i != time - 1) {
                            sql.append(",");
                        }
                    }
                    sql.append(")");
                }
                sql.append(")");
            }
        }

        if (excludedIds != null && excludedIds.size() > 0) {
            int time = excludedIds.size();
            sql.append(" and " + "OBJECT_ID" + " not in (");
            for (int i = 0; i < time; ++i) {
                String id = excludedIds.get(i);
                sql.append('\'');
                // quotes are doubled so an id cannot end the SQL literal
                sql.append(id == null ? null : id.replace("'", "''"));
                sql.append('\'');
                if (i != time - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
        }
        return sql.toString();
    }

    /**
     * These codes are the values that toSql recognises; zero or any other number is ignored.
     */
    public static final class FilterType {
        public static final int OBTAINED = 1;
        public static final int PAINTING = 2;
        public static final int FINISHED = 3;
        private static final int[] ALL = new int[]{OBTAINED, PAINTING, FINISHED};

        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return ALL.clone();
        }

        protected FilterType() {
        }
    }
}
