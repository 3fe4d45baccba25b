/*
 * Pairs four Java value kinds with the matching Hibernate Type singleton, available through
 * getType.
 */
package net.obsavex.cloud.word.dao.base;

import org.hibernate.type.BinaryType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.hibernate.type.Type;

public enum NullValue {

		Long(LongType.INSTANCE),// java.lang.Long
		Binary(BinaryType.INSTANCE),// byte[]
		Timestamp(TimestampType.INSTANCE),// java.sql.Timestamp
		String(StringType.INSTANCE);// java.lang.String

		/**
		 * Set once by the constructor for each constant.
		 */
		private Type type;

		private NullValue(Type type) {
			this.type = type;
		}

		public Type getType() {
			return type;
		}
}
