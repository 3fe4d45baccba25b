/*
 * A BasicDynaBean whose get returns type defaults instead of null for primitive properties with no
 * value. It also accepts String values for Clob-typed properties and byte arrays for Blob-typed
 * ones.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Blob;
import java.sql.Clob;
import java.util.Map;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

public class DynaBeanImpl extends BasicDynaBean {
	private static final long serialVersionUID = 1L;

	public DynaBeanImpl(DynaClass dynaClass) {
		super(dynaClass);
	}

    @Override
	public boolean contains(String name, String key) {
		// Check for a mapped property for this name
		if (values.containsKey(name))
			return true;

		// A null value is treated as containing the key
		Object value = values.get(name);
		// A null value for the name counts as containing any key. A non-map value prints a message
		// and gives false.
		if (value == null) {
			return true;
		} else if (value instanceof Map) {
			return ((Map) value).containsKey(key);
		} else {
			System.out.println("Non-mapped property for '" + name + "(" + key + ")'");
			return (false);
		}
	}

    @Override
	public Object get(String name) {
		// Order: a stored non-null value wins. A non-primitive declared type returns null, and so
		// does an unknown property. A primitive type gets its zero value, so an unset int property
		// yields Integer 0 and an unset boolean yields false.
		Object value = values.get(name);
        if (null != value) {
            return value;
        }

		DynaProperty dp = this.getDynaProperty(name);
		Class type = dp != null ? dp.getType() : null;
		if (type != null && !type.isPrimitive()) {
            return value;
        }
        
        if (type != null) {
            if (type == Boolean.TYPE)
                return Boolean.FALSE;
            else if (type == Byte.TYPE)
                return new Byte((byte) 0);
            else if (type == Character.TYPE)
                return new Character((char) 0);
            else if (type == Double.TYPE)
                return new Double(0.0);
            else if (type == Float.TYPE)
                return new Float((float) 0.0);
            else if (type == Integer.TYPE)
                return new Integer(0);
            else if (type == Long.TYPE)
                return new Long((long) 0);
            else if (type == Short.TYPE)
                return new Short((short) 0);
            else
                return null;
        } else {
            return null;
        }
	}

	protected DynaProperty getDynaProperty(String name) {
		DynaProperty dp = getDynaClass().getDynaProperty(name);
		// Returns null when the dyna class has no such property, which get relies on to answer
		// null for unknown names.
		if (dp == null)
			return null;
		return (dp);
	}

	@Override
	protected boolean isAssignable(Class dest, Class source) {
		if (super.isAssignable(dest, source))
			return true;

		if (Clob.class.isAssignableFrom(dest) && source == String.class) {
			return true;
		} else if (Blob.class.isAssignableFrom(dest) && source == byte[].class) {
			return true;
		} else {

			return false;
		}
	}
}
