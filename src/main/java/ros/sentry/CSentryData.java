/*
 * Holds a column name, an int type code and a display name.
 */
package ros.sentry;

public class CSentryData {
    String columnName;
    int type;
    String displayName;
}
