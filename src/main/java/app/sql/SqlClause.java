/*
 * Holds the key, operator and literal of one SQL condition; Integer, Long and Double values stay
 * bare, any other value is wrapped in single quotes, and null leaves literal null.
 */
package app.sql;

/** 
 * SQL查询条件。
 */ 
public class SqlClause {

    public String key;
    public String operator;
    public String literal;


    public SqlClause(final String key, final String op, final Object value) {
        this.key = key;
        this.operator = op;
        if (value != null) {
            if (value instanceof Integer || value instanceof Long || value instanceof Double) {
                this.literal = String.valueOf(value);
            } else {
                this.literal = "'" + value + "'";
            }
        }
    }
}
