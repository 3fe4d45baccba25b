/*
 * Builds a TypeInfoService that reads data type definitions from the cr_data_type table, by type
 * code or by type id. Each lookup creates a new TypeInfoLoader, which is a Hibernate Work, and
 * hands it to the report service's doWork so it runs on a JDBC connection. After the call the
 * loader holds the matching row as a TypeInfo, or null when no row matched. One lookupSucceeded
 * flag is shared by both kinds of lookup, and createTypeContext wraps the service itself in a
 * TypeContext.
 */
package net.obsavex.cloud.word.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obsavex.cloud.word.service.report.CrReportServiceI;

import org.hibernate.jdbc.Work;

import system.lang.type.TypeContext;
import system.lang.type.TypeInfo;
import system.lang.type.TypeInfoService;

public class TypeInfoServiceBuilder {
	/**
	 * Kept only so that build can pass it to each new TypeInfoServiceImpl.
	 */
	private CrReportServiceI reportService;

	public TypeInfoServiceBuilder(CrReportServiceI reportService) {
		this.reportService = reportService;
	}

	/**
	 * Returns a new service on each call, so each service has its own lookupSucceeded flag.
	 */
	public TypeInfoService build() {
		return new TypeInfoServiceImpl(reportService);
	}

	/**
	 * Only a successful lookup is remembered. A key that is not found does not stop later lookups
	 * from querying.
	 */
	static class TypeInfoServiceImpl implements TypeInfoService {
		public TypeInfoServiceImpl(CrReportServiceI reportService) {
			this.reportService = reportService;
		}

		/**
		 * Must be non-null before any lookup, because both getTypeInfo and getTypeInfoById call
		 * doWork on it directly.
		 */
		private CrReportServiceI reportService;
		// set to true by the first lookup that finds a row; never set to false
		Boolean lookupSucceeded;

		@Override
		public TypeInfo getTypeInfo(String typeCode) {
			// Stops early only if the flag has been set to false.
			if (lookupSucceeded != null && lookupSucceeded == false)
				return null;

			// Passing true selects the type_code clause. A new loader is made for each call, so no
			// result carries over between lookups.
			TypeInfoLoader loader = new TypeInfoLoader(true, typeCode);
			// This method does not catch a failure in the query.
			reportService.doWork(loader);
			// Only a hit sets the flag, so a miss never stops later lookups.
			if (lookupSucceeded == null && loader.found)
				lookupSucceeded = true;
			// Null when no row matched, for example for an unknown code.
			return loader.typeInfo;
		}

		@Override
		public TypeInfo getTypeInfoById(String typeId) {
			if (lookupSucceeded != null && lookupSucceeded == false)
				return null;

			// Passing false selects the type_id clause; otherwise this works the same way as
			// getTypeInfo.
			TypeInfoLoader loader = new TypeInfoLoader(false, typeId);
			reportService.doWork(loader);
			if (lookupSucceeded == null && loader.found)
				lookupSucceeded = true;
			return loader.typeInfo;
		}

		@Override
		public TypeContext createTypeContext() {
			// Passes this service itself to the new TypeContext.
			return new TypeContext(this);
		}

	}

	/**
	 * Runs one parameterised select against cr_data_type and records whether a row was found and
	 * the TypeInfo built from it. The caller reads found and typeInfo after execute returns.
	 */
	static class TypeInfoLoader implements Work {
		/**
		 * Chooses the column that key is matched against: type_code when true, type_id when false.
		 */
		final boolean byCode;
		final String key;

		TypeInfoLoader(boolean byCode, String key) {
			this.byCode = byCode;
			this.key = key;
		}

		/**
		 * Both fields keep their defaults, false and null, when no row matches.
		 */
		boolean found;
		TypeInfo typeInfo;

		@Override
		public void execute(Connection connection) throws SQLException {
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				// The sixteen columns are read below by position, 1 to 16, so adding or reordering
				// a column here means shifting every getter index that follows.
				String sql = "SELECT type_id,base_type,check_class,date_format,is_enum_type,fix_length,is_list_type,"
						+ "max_length,max_value,min_length,min_value,ref_type_id,regex_expression,"
						+ "type_code,type_name,error_message FROM cr_data_type ";
				if (this.byCode)
					sql += "where type_code = ?";
				else
					sql += "where type_id = ?";
				st = connection.prepareStatement(sql);
				// The key is bound as a parameter, not joined into the SQL text.
				st.setString(1, this.key);
				rs = st.executeQuery();
				// Only the first row is read; if several rows share the key, the rest are ignored.
				if (rs.next()) {
					found = true;
					typeInfo = new TypeInfo();
					typeInfo.setTypeId(rs.getString(1));
					typeInfo.setBaseType(rs.getString(2));
					typeInfo.setCheckClass(rs.getString(3));
					typeInfo.setDateFormat(rs.getString(4));
					typeInfo.setEnumType(rs.getString(5));
					// getInt returns 0 for SQL NULL, so wasNull turns that into null; for example
					// a NULL fix_length gives a fixLength of null, not 0.
					typeInfo.setFixLength(rs.getInt(6));
					if (rs.wasNull())
						typeInfo.setFixLength(null);
					typeInfo.setListType(rs.getString(7));
					typeInfo.setMaxLength(rs.getInt(8));
					if (rs.wasNull())
						typeInfo.setMaxLength(null);
					typeInfo.setMaxValue(rs.getString(9));
					typeInfo.setMinLength(rs.getInt(10));
					if (rs.wasNull())
						typeInfo.setMinLength(null);
					typeInfo.setMinValue(rs.getString(11));
					typeInfo.setRefTypeId(rs.getString(12));
					typeInfo.setRegexExpression(rs.getString(13));
					typeInfo.setTypeCode(rs.getString(14));
					typeInfo.setTypeName(rs.getString(15));
					typeInfo.setErrorMessage(rs.getString(16));
				}
			} catch (SQLException e) {
				// query errors are passed on to the caller
				throw e;
			} finally {
				// Close errors are swallowed, so the caller sees the query's own result or
				// exception. The result set is closed before its statement, and the connection is
				// left open because execute did not open it.
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException ignore) {
					}
				if (st != null)
					try {
						st.close();
					} catch (SQLException ignore) {
					}
			}
		}
	}
}
