package net.obsavex.cloud.word.query;

/**
 * For JDBC SQL data type from ResultSetMetaData
 */
public enum ColumnDataType
{
    Unknown, String, Decimal, Date;

    /**
     * Maps a java.sql.Types code to a column kind. Integer types and NUMERIC/DECIMAL become
     * Decimal, DATE and TIMESTAMP become Date, and every other code, including floating point and
     * TIME, falls back to String.
     */
    public static ColumnDataType valueOfSQLType(int sqlType)
    {
        /**
         * int BIGINT<br>
         * <P>
         * The constant in the Java programming language that identifies the generic SQL type
         * {@code BIGINT}.
         * 
         * int DECIMAL<br>
         * <P>
         * The constant in the Java programming language that identifies the generic SQL type
         * {@code DECIMAL}.
         * 
         * int NUMERIC<br>
         * <P>
         * The constant in the Java programming language that identifies the generic SQL type
         * {@code NUMERIC}.
         * 
         * int INTEGER<br>
         * <P>
         * The constant in the Java programming language that identifies the generic SQL type
         * {@code INTEGER}.
         * 
         * int DATE<br>
         * <P>
         * The constant in the Java programming language that identifies the generic SQL type
         * {@code DATE}.
         * 
         * int TIMESTAMP<br>
         * <P>
         * The constant in the Java programming language that identifies the generic SQL type
         * {@code TIMESTAMP}.
         */
        switch (sqlType)
        {
          case java.sql.Types.NUMERIC: 
          case java.sql.Types.DECIMAL:
          case java.sql.Types.BIGINT:
            return ColumnDataType.Decimal;
          case java.sql.Types.INTEGER:
            return ColumnDataType.Decimal;
          case java.sql.Types.DATE:
            return ColumnDataType.Date;
          case java.sql.Types.TIMESTAMP:
            return ColumnDataType.Date;
          default:
            return ColumnDataType.String;
        }
    }
}
