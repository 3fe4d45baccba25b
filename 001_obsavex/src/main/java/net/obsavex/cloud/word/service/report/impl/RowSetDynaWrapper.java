package net.obsavex.cloud.word.service.report.impl;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.log4j.Logger;

import system.io.IOHelper;

/**
 * A RowSetDynaClass that can name properties from column labels, maps numeric and double columns
 * to BigDecimal, and reads CLOB and BLOB columns into String and byte[].
 */
public class RowSetDynaWrapper extends RowSetDynaClass {

    private static final Logger log = Logger.getLogger(RowSetDynaWrapper.class);
    private static final long serialVersionUID = 1L;

    public RowSetDynaWrapper(ResultSet resultSet, boolean lowerCase) throws SQLException {
        // The third argument is passed as true, so the base class creates no properties before the
        // label setting below can be applied.
        super(resultSet, lowerCase, true);
    }

    private Map<String, String> columnNameXref;
    private boolean useColumnLabel;

    /**
     * Must be set before properties are built to have any effect.
     */
    public void setUseColumnLabel(boolean useValue) {
        this.useColumnLabel = useValue;
    }

    private boolean debug;
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    protected DynaProperty createDynaProperty(ResultSetMetaData resultSetMetaData, int i) throws SQLException {
        // Identify the property name and content type
        String columnName = null;
        // Uses the label when one is enabled and not blank; otherwise the physical column name is
        // used.
        if (this.useColumnLabel) {
            columnName = resultSetMetaData.getColumnLabel(i);
        }
        // Fall back to the column name if there is no label
        if (columnName == null || columnName.trim().length() == 0) {
            columnName = resultSetMetaData.getColumnName(i);
        }

        // Lower case as required
        final String name = (lowerCase ? columnName.toLowerCase() : columnName);

        // Cache db column name against lowerCase property
        // name (if they are not identical)
        if (!name.equals(columnName)) {
            // The map is kept only for renamed columns, so getColumnName can find the database
            // name from the lower-cased property name.
            if (columnNameXref == null) {
                columnNameXref = new HashMap<>();
            }
            columnNameXref.put(name, columnName);
        }

        // Create a corresponding DynaProperty
        String javaType = null;
        try {
            switch (resultSetMetaData.getColumnType(i)) {
                case Types.NUMERIC:
                    return new DynaProperty(name, BigDecimal.class);
                case Types.DOUBLE:
                    return new DynaProperty(name, BigDecimal.class);
                case Types.VARCHAR:
                    return new DynaProperty(name, String.class);
                case Types.DATE:
                    return new DynaProperty(name, Date.class);
                case Types.TIME:
                    return new DynaProperty(name, Time.class);
                case Types.TIMESTAMP:
                    return new DynaProperty(name, Timestamp.class);
                case Types.BLOB:
                    return new DynaProperty(name, Blob.class, byte[].class);
                case Types.CLOB:
                    return new DynaProperty(name, Clob.class, String.class);
                default:
                    // otherwise rely on the columnClass SQL type mapping
                    javaType = resultSetMetaData.getColumnClassName(i);
                    break;
            }
        } catch (SQLException e) {
            // NOOP check columnType which is not supported
        }
        
        // NB - complex types (objects, arrays, structs etc)
        Class propertyType = Object.class;
        if (javaType != null) {
            propertyType = this.loadClass(javaType);
        }
        return new DynaProperty(name, propertyType);
    }

    /**
     * Get an <Object> value for the specified column of the current row.
     *
     * @param resultSet
     *            the ResultSet
     * @param name
     *            Name of a dyna property
     *
     * @return the <Object> value for the specified column
     */
    protected Object getObject(ResultSet resultSet, String name) throws SQLException {
        DynaProperty dynaProperty = getDynaProperty(name);
        if (dynaProperty == null) {
            throw new IllegalArgumentException("Invalid name '" + name + "'");
        }

        // Map DynaClass attribute name to corresponding db column name
        String columnName = getColumnName(name);

        // Get the appropriate column value
        Class type = dynaProperty.getType();
        if (type.equals(Date.class)) {
            return resultSet.getDate(columnName);
        } else if (type.equals(Timestamp.class)) {
            return resultSet.getTimestamp(columnName);
        } else if (type.equals(Time.class)) {
            return resultSet.getTime(columnName);
        }
        if (type.equals(Clob.class)) {
            try {
                // The whole CLOB is read into a String, 1024 characters at a time. A read failure
                // is printed and gives null instead of throwing.
                Clob clob = resultSet.getClob(columnName);
                if (clob == null) {
                    return null;
                }
                BufferedReader reader = new BufferedReader(clob.getCharacterStream());
                try {
                    StringBuilder builder = new StringBuilder();
                    char[] sequence = new char[1024];
                    int readed = reader.read(sequence);
                    while (readed != -1) {
                        builder.append(sequence, 0, readed);
                        readed = reader.read(sequence);
                    }
                    return builder.toString();
                } finally {
                    reader.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        if (type.equals(Blob.class)) {
            try {
                // A BLOB becomes a byte array; a read failure is printed and gives null.
                Blob blob = resultSet.getBlob(columnName);
                if (blob == null) {
                    return null;
                }
                return IOHelper.toBytes(blob.getBinaryStream());
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        // try and get the value without any conversion
        return resultSet.getObject(columnName);
    }

    protected String getColumnName(String name) {
        if (columnNameXref != null && columnNameXref.containsKey(name)) {
            return columnNameXref.get(name);
        }
        return name;
    }

    /**
     * Factory method to create new DynaBean instances, here DynaBeanImpl
     * instances.
     *
     * @return a new DynaBeanImpl instance.
     */
    protected DynaBean createDynaBean() {
        return new DynaBeanImpl(this);
    }

    /**
     * Copy the rows from the result set.
     *
     * @param resultSet
     *            result set to iterate over
     */
    protected void copy(ResultSet resultSet) throws SQLException {

        int rowsToLoad = 0;
        // rowsToLoad++ is only evaluated once next() has succeeded. For example, a limit of 2
        // loads two rows, and a negative limit loads all rows.
        while (resultSet.next() && (this.limit < 0 || rowsToLoad++ < this.limit)) {
            DynaBean bean = createDynaBean();
            for (int i = 0; i < properties.length; i++) {
                String name = properties[i].getName();
                Object value = getObject(resultSet, name);
                bean.set(name, value);
            }
            this.rows.add(bean);
        }
    }
}
