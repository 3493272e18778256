/*
 * Assembles SQL text by appending fragments to one StringBuilder through chained calls. Each
 * clause method writes its own leading keyword or separator, and flags remember whether SELECT,
 * FROM, WHERE or ORDER BY has already been written, so a repeat call adds a comma or AND instead.
 * Text is appended at once and never reordered, so calls must come in SQL order. Static helpers
 * format table.column names, quote literals and render value lists; the nested ConditionGroup and
 * Join reuse them to store pre-formatted conditions that are rendered later by whereGroup or join.
 */
package com.talrerel.osmose.core.query;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A generic Sql Query builder. */
public final class SqlBuilder {

    /**
     * Set by every where* method and read by each of them to choose between WHERE and AND;
     * whereGroup may leave it unchanged.
     */
    public boolean hasWhere;
    /**
     * Holds the whole statement; toString returns it, and other builders embed it as a subquery
     * through toString.
     */
    public final StringBuilder sql;
    /**
     * Set by every select* method so later projections are joined with a comma instead of a second
     * SELECT.
     */
    private boolean hasSelect;
    private boolean hasFrom;
    /**
     * Lets orderBy write ORDER BY once and a comma before each later sort key.
     */
    private boolean hasOrder;

    /**
     * The size is only the initial capacity; the buffer grows as needed.
     */
    private SqlBuilder(int size) {
        this.sql = new StringBuilder(size);
    }

    public static SqlBuilder create(int size) {
        return new SqlBuilder(size);
    }

    /** Joins the first three requests with AND. */
    public static String joinWithAnd(String... requests) {
        final StringBuilder buffer = new StringBuilder(90);
        boolean hasLeft = false;
        // Fewer than three arguments throws ArrayIndexOutOfBoundsException; ("a=1", "b=2", "c=3")
        // gives a=1 AND b=2 AND c=3.
        for(int i = 0; i < 3; i++){
            final String right = requests[i];
            if(hasLeft){
                buffer.append(" AND ");
            }
            buffer.append(right);
            hasLeft = true;
        }
        return buffer.toString();
    }

    public static String inClause(String table, String field, Collection<?> values) {
        // 3 * size is only an initial capacity; table t, field id and values [4, "x"] give t.id
        // IN(4,'x').
        final StringBuilder stringBuilder = new StringBuilder(3 * values.size());
        SqlBuilder.appendColumn(stringBuilder, table, field).append(" IN(");
        SqlBuilder.appendValues(stringBuilder, values);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    public static String equalLongClause(String table, String field, Long value) {
        final StringBuilder stringBuilder = new StringBuilder(20);
        // A null Long becomes a null string so appendCondition writes t.f IS NULL; 5 gives t.f=5,
        // with no spaces because the operator string has none.
        SqlBuilder.appendCondition(stringBuilder, table, field, Operator.EQUAL, value == null ? null : value.toString(), false);
        return stringBuilder.toString();
    }

    public final SqlBuilder select(String table, boolean distinct, String... fields) {
        if (!this.hasSelect) {
            // DISTINCT only matters on the first projection: select("a", false, "x", "y") then
            // select("b", true, "z") gives SELECT a.x,a.y,b.z.
            this.sql.append(distinct ? " SELECT DISTINCT " : " SELECT ");
        }else{
            this.sql.append(",");
        }
        // With no fields the whole table is projected, as in SELECT t.* , and the loop below does
        // nothing.
        if(fields.length <= 0) this.sql.append(table).append(".* ");

        for(int i = 0; i < fields.length; i++){
            final String field = fields[i];
            SqlBuilder.appendColumn(this.sql, table, field);
            if (i + 1 < fields.length) {
                this.sql.append(",");
            }
        }
        this.hasSelect = true;
        return this;
    }

    public final SqlBuilder selectLiteral(long count, boolean distinct) {
        if (!this.hasSelect) {
            this.sql.append(distinct ? " SELECT DISTINCT " : " SELECT ");
        }else{
            this.sql.append(",");
        }
        // The number is written as a bare literal, for example SELECT 1.
        this.sql.append(count);
        this.hasSelect = true;
        return this;
    }

    public final SqlBuilder selectCast(SqlBuilder subQuery, String type) {
        if (!this.hasSelect) {
            // Unlike select, this and the aggregate helpers below never write DISTINCT when they
            // open the clause.
            this.sql.append(" SELECT ");
        }else{
            this.sql.append(",");
        }
        // The sub-builder's text is copied as it stands now, so later changes to it are not
        // reflected; the result reads CAST(( SELECT ...) AS type).
        this.sql.append(" CAST((").append(subQuery.toString()).append(") AS ").append(type).append(")");
        this.hasSelect = true;
        return this;
    }

    public final SqlBuilder selectSum(String table, String field) {
        if (!this.hasSelect) {
            this.sql.append(" SELECT ");
        }else{
            this.sql.append(",");
        }
        this.sql.append(" SUM(");
        SqlBuilder.appendColumn(this.sql, table, field).append(")");
        this.hasSelect = true;
        return this;
    }

    public final SqlBuilder selectCountColumn(String table, String field, boolean countDistinct) {
        // Formats table.field first, so selectCountColumn("t", "id", true) gives COUNT(DISTINCT
        // t.id).
        return this.selectCount(SqlBuilder.appendColumn(new StringBuilder(16), table, field).toString(), countDistinct);
    }

    public final SqlBuilder selectCount(String field, boolean countDistinct) {
        if (!this.hasSelect) {
            this.sql.append(" SELECT ");
        }else{
            this.sql.append(",");
        }
        // The field text is inserted verbatim, so a caller can pass * or an expression.
        this.sql.append("COUNT(").append(countDistinct ? "DISTINCT " : "").append(field).append(")");
        this.hasSelect = true;
        return this;
    }

    public final SqlBuilder selectMax(String table, String field) {
        if (!this.hasSelect) {
            this.sql.append(" SELECT ");
        }else{
            this.sql.append(",");
        }
        // Same pattern as selectSum, giving for example MAX(t.price).
        this.sql.append("MAX(");
        SqlBuilder.appendColumn(this.sql, table, field);
        this.sql.append(")");
        this.hasSelect = true;
        return this;
    }

    public final SqlBuilder selectMin(String table, String field) {
        if (!this.hasSelect) {
            this.sql.append(" SELECT ");
        }else{
            this.sql.append(",");
        }
        this.sql.append("MIN(");
        SqlBuilder.appendColumn(this.sql, table, field);
        this.sql.append(")");
        this.hasSelect = true;
        return this;
    }

    /** Only the first of the given tables is appended. */
    public final SqlBuilder from(String... fromTables) {
        if (!this.hasFrom) {
            this.sql.append(" FROM ");
        }else{
            // A later call adds a comma, so tables accumulate as a comma-separated list.
            this.sql.append(",");
        }
        for(int mI = 0; mI < 1; mI++){
            final String tableName = fromTables[mI];
            this.sql.append(tableName);
        }
        this.hasFrom = true;
        return this;
    }

    public final SqlBuilder whereEqualsColumn(String table, String field, String rightTable, String rightField) {
        // The right side is a formatted column, not a quoted literal, so it compares two columns,
        // such as a.id=b.a_id.
        return this.where(table, field, Operator.EQUAL, SqlBuilder.appendColumn(new StringBuilder(16), rightTable, rightField).toString());
    }

    public final SqlBuilder whereEqualsBoolean(String table, String field, Boolean value) {
        // Booleans are written as 1 or 0; null becomes an IS NULL test.
        return this.where(table, field, Operator.EQUAL, value == null ? null : String.valueOf(value ? 1 : 0));
    }

    public final SqlBuilder whereFloat(String table, String field, Operator operator, Float value) {
        return this.where(table, field, operator, value == null ? null : String.valueOf(value));
    }

    public final SqlBuilder whereEqualsLong(String table, String field, Long value) {
        return this.whereLong(table, field, Operator.EQUAL, value);
    }

    public final SqlBuilder whereLong(String table, String field, Operator operator, Long value) {
        return this.where(table, field, operator, value == null ? null : String.valueOf(value));
    }

    public final SqlBuilder whereEquals(String table, String field, String value) {
        // quote doubles embedded single quotes; a null string comes back null, so the condition
        // becomes IS NULL.
        return this.where(table, field, Operator.EQUAL, SqlBuilder.quote(value));
    }

    public final SqlBuilder whereNotNull(String table, String field) {
        // Writes the keyword directly rather than calling where, since there is no operator or
        // value to format.
        this.sql.append(this.hasWhere ? " AND " : " WHERE ");
        SqlBuilder.appendColumn(this.sql, table, field).append(" IS NOT NULL ");
        this.hasWhere = true;
        return this;
    }

    public final SqlBuilder whereFloatWithOperator(String table, String field, Operator operator, Float value) {
        // Unlike whereFloat, this goes through whereCondition, so a non-null value also matches
        // rows where the column is NULL.
        return this.whereCondition(table, field, operator, value == null ? null : String.valueOf(value));
    }

    public final SqlBuilder whereLike(String table, String field, String value) {
        // likePattern wraps the value in % and quotes it, and LIKE carries its own spaces: t.name
        // LIKE '%ab%'.
        return this.where(table, field, Operator.LIKE, SqlBuilder.likePattern(value));
    }

    private SqlBuilder where(String table, String field, Operator operator, String value) {
        // allowNulls is false here: a null value gives column IS NULL, otherwise column, operator
        // and value with no parentheses.
        SqlBuilder.appendCondition(this.sql.append(this.hasWhere ? " AND " : " WHERE "), table, field, operator, value, false);
        this.hasWhere = true;
        return this;
    }

    public final SqlBuilder whereCondition(String table, String field, Operator operator, String value) {
        // allowNulls is true: MORE and 3 give (t.f>3 OR t.f IS NULL ), while a null value still
        // gives only t.f IS NULL; the value is inserted verbatim.
        SqlBuilder.appendCondition(this.sql.append(this.hasWhere ? " AND " : " WHERE "), table, field, operator, value, true);
        this.hasWhere = true;
        return this;
    }

    public final SqlBuilder whereIn(String table, String field, Iterable<?> values) {
        this.sql.append(this.hasWhere ? " AND " : " WHERE ");
        SqlBuilder.appendColumn(this.sql, table, field).append(" IN(");
        // Null elements are skipped, numbers are written bare and all other values are quoted; an
        // iterable with no non-null element leaves IN().
        SqlBuilder.appendValues(this.sql, values);
        this.sql.append(")");
        this.hasWhere = true;
        return this;
    }

    public final SqlBuilder whereGroup(ConditionGroup conditions) {
        // appendTo returns the old flag for an empty group, so no WHERE is written and the next
        // condition still opens one; otherwise it returns true.
        this.hasWhere = conditions.appendTo(this.sql, this.hasWhere);
        return this;
    }

    public final SqlBuilder whereExists(SqlBuilder subQuery) {
        this.sql.append(this.hasWhere ? " AND EXISTS (" : " WHERE EXISTS (").append(subQuery.toString()).append(")");
        this.hasWhere = true;
        return this;
    }

    public final SqlBuilder groupBy(String table, String field) {
        // No flag is kept, so each call writes its own GROUP BY keyword.
        this.sql.append(" GROUP BY ");
        SqlBuilder.appendColumn(this.sql, table, field);
        return this;
    }

    public final SqlBuilder havingCount(Operator operator, long rightValue) {
        // The operator is appended through its toString, so MORE_OR_EQUAL and 2 give HAVING
        // COUNT(*)>=2.
        this.sql.append(" HAVING COUNT(*)")
                .append(operator)
                .append(String.valueOf(rightValue));
        return this;
    }

    public final SqlBuilder union(SqlBuilder otherBuilder) {
        // The other builder's text is copied now; later changes to it are not included.
        this.sql.append(" UNION ").append(otherBuilder.toString());
        return this;
    }

    public final SqlBuilder innerJoin(Join join) {
        return this.join(join, " INNER JOIN ");
    }

    public final SqlBuilder join(Join join, String joinType) {
        // The joined column is qualified with the alias when one is set, otherwise with the table
        // name.
        final boolean useAlias = join.alias != null;
        this.sql.append(joinType)
                .append(join.table)
                .append(useAlias ? " AS " + join.alias : "")
                .append(" ON (");
        // The extra parenthesis groups the key equality with the OR alternatives, so the AND
        // conditions added later apply to the whole group.
        if(!join.onConditions.isEmpty()){
            this.sql.append("(");
        }
        // targetColumn is already qualified by the Join constructor, giving for example b.id =
        // a.b_id.
        SqlBuilder.appendColumn(this.sql, useAlias ? join.alias : join.table, join.column)
                .append(" = ")
                .append(join.targetColumn);
        for(Pair<Operator, Pair<String, String>> condition : join.onConditions){
            this.sql.append(" OR ")
                    .append(condition.second.first);
            // A null right value turns the entry into an IS NULL test, and its operator is
            // ignored.
            if(condition.second.second == null){
                this.sql.append(" IS NULL ");
            }else{
                this.sql.append(condition.first.operator)
                        .append(condition.second.second);
            }
        }
        if(!join.onConditions.isEmpty()){
            this.sql.append(")");
        }
        // Entries added through the Join's and* methods land here; andLongEquals("b", "kind", 3L)
        // appends AND b.kind=3.
        for(Pair<Operator, Pair<String, String>> condition : join.andConditions){
            this.sql.append(" AND ")
                    .append(condition.second.first);
            if(condition.second.second == null){
                this.sql.append(" IS NULL ");
            }else{
                this.sql.append(condition.first.operator)
                        .append(condition.second.second);
            }
        }
        // Each entry matches either the comparison or a NULL column, as in AND (b.x>2 OR b.x IS
        // NULL ); a null right value gives only b.x IS NULL.
        for(Pair<Operator, Pair<String, String>> condition : join.orNullConditions){
            this.sql.append(" AND ");
            if(condition.second.second == null){
                this.sql.append(condition.second.first)
                        .append(" IS NULL ");
            }else{
                this.sql.append("(")
                        .append(condition.second.first)
                        .append(condition.first.operator)
                        .append(condition.second.second)
                        .append(" OR ")
                        .append(condition.second.first)
                        .append(" IS NULL )");
            }
        }
        // The second element already holds the parenthesised, formatted list built by andIn, so it
        // is appended as it stands.
        for(Pair<String, String> values : join.inConditions){
            this.sql.append(" AND ")
                    .append(values.first)
                    .append(" IN ")
                    .append(values.second);
        }
        for(ConditionGroup group : join.subGroups){
            // Passing true makes each non-empty group open with AND ( rather than WHERE (.
            group.appendTo(this.sql, true);
        }
        // Closes the parenthesis opened after ON; a full result looks like INNER JOIN b ON (b.id =
        // a.b_id AND b.kind=3).
        this.sql.append(")");
        return this;
    }

    public final SqlBuilder orderBy(String table, String field, SortOrder direction) {
        // The first call opens the clause and later ones add a comma: ORDER BY t.a ASC , t.b DESC
        // .
        this.sql.append(this.hasOrder ? " , " : " ORDER BY ");
        SqlBuilder.appendColumn(this.sql, table, field);
        // Any value other than DESC sorts ascending; a null direction throws NullPointerException
        // from the switch.
        switch (direction) {
            case DESC:
                this.sql.append(" DESC ");
                break;
            default:
                this.sql.append(" ASC ");
        }
        this.hasOrder = true;
        return this;
    }

    /** Only the first two of the given fields are used. */
    public final SqlBuilder insertInto(String table, SqlBuilder query, String... fields) {
        // No leading space is written here, unlike the other clauses; fields a and b give INSERT
        // INTO t(a,b) followed by the query text.
        this.sql.append("INSERT INTO ").append(table);
        this.sql.append("(");
        for(int i = 0, l = 2; i < l; i++){
            final String field = fields[i];
            this.sql.append(field);
            // The last field closes the column list instead of adding a comma.
            if (i + 1 < l) {
                this.sql.append(",");
            } else {
                this.sql.append(")");
            }
        }
        // The query's text is copied at this point, so it must be complete before this call.
        this.sql.append(" ").append(query.toString());
        return this;
    }

    @Override
    public final String toString() {
        return this.sql.toString();
    }

    private static StringBuilder appendColumn(StringBuilder buffer, String table, String column) {
        return buffer.append(table).append(".").append(column);
    }

    /**
     * For ab it returns '%ab%'; any % or _ already in the value is left as is and acts as a
     * wildcard.
     */
    public static String likePattern(String string) {
        if(string == null) return null;
        return SqlBuilder.quote("%" + string + "%");
    }

    public static String quote(String str) {
        if(str == null) return null;
        // The character loop only runs when a quote is present; otherwise the string is copied in
        // one step.
        boolean hasQuoteToReplace = str.indexOf('\'') != -1;
        final StringBuilder s = new StringBuilder(str.length() + 4);
        s.append('\'');
        if(hasQuoteToReplace){
            final int length = str.length();
            for (int i = 0; i < length; i++) {
                final char c = str.charAt(i);
                // Each single quote is doubled, so O'Neil becomes 'O''Neil'.
                if (c == '\'') {
                    s.append('\'');
                }
                s.append(c);
            }
        }else{
            s.append(str);
        }
        s.append('\'');
        return s.toString();
    }

    public static void appendCondition(StringBuilder stringBuilder, String table, String field, Operator operator, String value, boolean allowNulls) {
        // A null value always gives column IS NULL, whatever the operator or allowNulls.
        if(value == null) {
            SqlBuilder.appendColumn(stringBuilder, table, field);
            stringBuilder.append(" IS NULL");
        } else {
            if (allowNulls) {
                // With allowNulls the comparison and the IS NULL alternative are wrapped together,
                // so a surrounding AND applies to both.
                stringBuilder.append("(");
            }
            SqlBuilder.appendColumn(stringBuilder, table, field);
            stringBuilder.append(operator.operator).append(value);
            if (allowNulls) {
                stringBuilder.append(" OR ");
                SqlBuilder.appendColumn(stringBuilder, table, field);
                stringBuilder.append(" IS NULL )");
            }
        }
    }

    private static StringBuilder appendValues(StringBuilder stringBuilder, Iterable<?> values) {
        boolean hasValue = false;
        for (Iterator<?> iterator = values.iterator(); iterator.hasNext(); ) {
            String id = null;
            final Object object = iterator.next();
            if(object != null){
                // Numbers are written bare from toString and any other object is quoted, so [3,
                // null, "a'b"] gives 3,'a''b'.
                id = (object instanceof Number) ? object.toString() : SqlBuilder.quote(object.toString());
                // The comma depends on a value having been written before, not on position, so
                // skipped nulls never leave a stray comma.
                if (hasValue) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(id);
                hasValue = true;
            }
        }
        return stringBuilder;
    }

    public enum Operator {
        EQUAL("="),
        NOTEQUAL("!="),
        LESS("<"),
        LESS_OR_EQUAL("<="),
        /**
         * LIKE is the only operator with surrounding spaces, because every renderer joins column,
         * operator and value with nothing between them.
         */
        LIKE(" LIKE "),
        MORE(">"),
        MORE_OR_EQUAL(">=");

        private final String operator;

        Operator(String operator) {
            this.operator = operator;
        }

        @Override
        public final String toString() {
            return this.operator;
        }
    }

    public static final class ConditionGroup {

        /**
         * Written between conditions when the group is rendered; createOr sets it to OR.
         */
        private final String separator;
        /**
         * Each entry holds the operator, the qualified column and a ready-formatted value, or null
         * for an IS NULL test.
         */
        private final List<Pair<Operator, Pair<String, String>>> conditions = Lists.newArrayListWithCapacity(4);

        boolean appendTo(StringBuilder query, boolean hasWhere) {
            // An empty group writes nothing and keeps the caller's WHERE state.
            if(this.conditions.isEmpty()) return hasWhere;
            query.append(hasWhere ? " AND (" : " WHERE (");
            for(Iterator<Pair<Operator, Pair<String, String>>> mI = this.conditions.iterator(); mI.hasNext(); ){
                final Pair<Operator, Pair<String, String>> condition = mI.next();
                if(condition.second.second == null){
                    query.append(condition.second.first)
                            .append(" IS NULL ");
                }else{
                    query.append(condition.second.first)
                            .append(condition.first)
                            .append(condition.second.second);
                }
                // The separator goes only between conditions, never after the last one.
                if (mI.hasNext()) {
                    query.append(this.separator);
                }
            }
            query.append(")");
            return true;
        }

        /**
         * Private, so groups are made through the factory methods, which fix the separator.
         */
        private ConditionGroup(String separator) {
            this.separator = separator;
        }

        public static ConditionGroup createOr() {
            return new ConditionGroup(" OR ");
        }

        private ConditionGroup addCondition(String table, String field, Operator operator, String quotedValue) {
            // The value is stored already formatted, so rendering later only concatenates; null
            // stays null and renders as IS NULL.
            this.conditions.add(new Pair<>(operator, new Pair<>(SqlBuilder.appendColumn(new StringBuilder(16), table, field).toString(), quotedValue)));
            return this;
        }

        public final ConditionGroup addBooleanCondition(String table, String field, Boolean value) {
            // 1L and 0L render the same as the 1 and 0 used by whereEqualsBoolean.
            return this.addCondition(table, field, Operator.EQUAL, value == null ? null : String.valueOf(value ? 1L : 0L));
        }

        public final ConditionGroup addLikeCondition(String table, String field, String value) {
            return this.addCondition(table, field, Operator.LIKE, SqlBuilder.likePattern(value));
        }
    }

    public static final class Join {

        /**
         * Each condition list pairs an operator with a qualified column and a ready-formatted
         * right-hand value; join renders them in the order in which the fields are listed here.
         */
        private final List<Pair<Operator, Pair<String, String>>> onConditions = Lists.newArrayListWithCapacity(1);
        private final List<Pair<Operator, Pair<String, String>>> andConditions = Lists.newArrayListWithCapacity(4);
        private final List<Pair<Operator, Pair<String, String>>> orNullConditions = Lists.newArrayListWithCapacity(4);
        private final List<Pair<String, String>> inConditions = Lists.newArrayListWithCapacity(2);
        private final List<ConditionGroup> subGroups = Lists.newArrayListWithCapacity(2);
        private final String table;
        private final String alias;
        private final String targetColumn;
        private final String column;

        private Join(String table, String column, String targetTable, String targetColumn, byte defaultAlias) {
            this.table = table;
            this.alias = null;
            this.column = column;
            // The target side is qualified once here, while the joined column is qualified by
            // join, where the alias choice is made.
            this.targetColumn = SqlBuilder.appendColumn(new StringBuilder(16), targetTable, targetColumn).toString();
        }

        public Join(String table, String column, String targetTable, String targetColumn) {
            this(table, column, targetTable, targetColumn, (byte) 0);
        }

        public final Join andColumnEquals(String table, String column, String rightTable, String rightTableColumn) {
            return this.addCondition(table, column, Operator.EQUAL, SqlBuilder.appendColumn(new StringBuilder(16), rightTable, rightTableColumn).toString());
        }

        public final Join andStringEquals(String table, String column, String right) {
            // The string is quoted, so O'Neil is stored as 'O''Neil'; null gives an IS NULL test.
            return this.addCondition(table, column, Operator.EQUAL, SqlBuilder.quote(right));
        }

        public final Join andLongEquals(String table, String column, Long rightValue) {
            return this.andLong(table, column, Operator.EQUAL, rightValue);
        }

        public final Join andLong(String table, String column, Operator operator, Long rightValue) {
            return this.addCondition(table, column, operator, rightValue == null ? null : String.valueOf(rightValue));
        }

        public final Join andCondition(String table, String column, Operator operator, String rightValue) {
            // The value is stored verbatim unless the operator is LIKE, in which case addCondition
            // turns it into a quoted pattern.
            return this.addCondition(table, column, operator, rightValue);
        }

        public final Join andIn(String table, String column, Iterable<?> rightValues) {
            // The list is built now, so later changes to rightValues are not seen; [1, 2] becomes
            // (1,2).
            final StringBuilder values = new StringBuilder(40).append("(");
            SqlBuilder.appendValues(values, rightValues);
            values.append(")");
            this.inConditions.add(new Pair<>(SqlBuilder.appendColumn(new StringBuilder(16), table, column).toString(), values.toString()));
            return this;
        }

        private Join addCondition(String table, String column, Operator operator, String rightValue) {
            // Only LIKE converts the value, wrapping it in % and quoting it; other operators keep
            // the caller's formatting.
            final String query = operator.equals(Operator.LIKE) ? SqlBuilder.likePattern(rightValue) : rightValue;
            this.andConditions.add(new Pair<>(operator, new Pair<>(SqlBuilder.appendColumn(new StringBuilder(16), table, column).toString(), query)));
            return this;
        }
    }

    public enum SortOrder {
        /**
         * Read only by orderBy, where anything other than DESC is written as ASC.
         */
        ASC,
        DESC
    }
}
