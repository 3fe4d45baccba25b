/*
 * A Hibernate Work that replaces one row of XDB_DTS_INFO for a DTS key. The row id is the MD5 of
 * the key's UTF-8 bytes. The old row is deleted and a new one inserted. The caller must set the
 * package-level fields before execute runs.
 */
package net.obsavex.cloud.word.template;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.obsavex.cloud.word.util.MD5Util;

import system.io.FastByteArrayInputStream;

class DtsInfoSaveWork implements Work {
	private static final Logger log = LoggerFactory
			.getLogger(DtsInfoSaveWork.class);

	public void execute(Connection conn) throws SQLException {
		// Starts as the raw key; because UTF-8 is a required charset on every Java platform, the
		// MD5 branch is the one taken.
		String id = dtsKey;
		try {
			id = MD5Util.md5(dtsKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		log.info("update dts: " + dtsKey + " hashId: " + id);

		{
			// Deleting first keeps one row per id. Neither statement commits, so the transaction
			// stays with whoever owns the connection.
			PreparedStatement stmt = conn
					.prepareCall("delete from XDB_DTS_INFO where DTS_ID = ?");
			try {
				stmt.setString(1, id);
				stmt.execute();
			} finally {
				stmt.close();
			}
		}
		{
			PreparedStatement stmt = conn
					.prepareCall("insert into XDB_DTS_INFO(dts_id, dts_key,"
							+ "dts_desc, modify_date," + "version_date, dts_content) "
							+ "values(?,?,?,?,?,?)");
			try {
				stmt.setString(1, id);
				stmt.setString(2, dtsKey);
				stmt.setString(3, dtsDesc);
				// modifyDate must be non-null, or this throws before the insert runs.
				stmt.setTimestamp(4,
						new Timestamp(this.modifyDate.getTime()));
				stmt.setString(5, this.versionDate);
				stmt.setBinaryStream(6, new FastByteArrayInputStream(
						dtsContent));
				stmt.execute();
			} finally {
				stmt.close();
			}
		}

	}

	/**
	 * All of these are read by execute and must be assigned first; dtsContent is streamed as the
	 * binary column.
	 */
	String dtsKey, dtsDesc, versionDate;
	byte[] dtsContent;
	Date modifyDate;
}
