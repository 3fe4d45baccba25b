/*
 * A Hibernate Work that records a direct-file request's lifecycle in table CR_REPORT_DIRECT_HIS,
 * keyed by request handle. Built with only a request, it inserts or updates that row; built with a
 * request and a response, it updates the row with response data. Whether the table exists is
 * cached in static fields shared by every instance. While the table is missing, existence is
 * checked again at most once per five-minute window.
 */
package net.obsavex.cloud.direct.clients.common;

import com.alibaba.druid.util.JdbcUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.util.SystemSecondClock;
import net.obsavex.xbrl.db.storage.JdbcHelper;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectFileHistorySaver implements Work {
	private DirectFileRequest request;
	private DirectFileResponse response;
	private SaveType saveType;

	public enum SaveType {
		REQUEST, RESPONSE,
	}

	private static final Logger logger = LoggerFactory.getLogger(DirectFileHistorySaver.class);

	public DirectFileHistorySaver(DirectFileRequest req) {
		request = req;
		saveType = SaveType.REQUEST;
	}

	public DirectFileHistorySaver(DirectFileRequest req, DirectFileResponse resp) {
		request = req;
		response = resp;
		saveType = SaveType.RESPONSE;
	}

	public DirectFileRequest getRequest() {
		return request;
	}

	public void setRequest(DirectFileRequest request) {
		this.request = request;
	}

	public DirectFileResponse getResponse() {
		return response;
	}

	public void setResponse(DirectFileResponse response) {
		this.response = response;
	}

	public SaveType getSaveType() {
		return saveType;
	}

	public void setSaveType(SaveType saveType) {
		this.saveType = saveType;
	}

	/**
	 * Null until the first execute; after that, true or false for all instances.
	 */
	private static volatile Boolean tableExists;

	/**
	 * Starts at 0, so after the first check finds no table, the next call rechecks at once because
	 * now − 0 exceeds the window.
	 */
	private static volatile long lastCheckTime;

	public void execute(Connection connection) throws SQLException {
		if (this.saveType == null)
			return;

		// 第一次进入才进行检查
		if (tableExists == null) {
			tableExists = JdbcHelper.isTableExists("CR_REPORT_DIRECT_HIS", connection);
			if (!tableExists) {
				logger.error("table not found: CR_REPORT_DIRECT_HIS, cloud not save direct file history");
			}
		} else if (!tableExists) {
			// Compares the elapsed time against 300,000 (5×60×1000) in the units of
			// SystemSecondClock.now().
			if (SystemSecondClock.now() - lastCheckTime > 5 * 60 * 1000) { // 在不存在此表的前提下，5分钟检查一次。如果之前不存在，而如今存在，则可以进行以下逻辑。
				lastCheckTime = SystemSecondClock.now();
				tableExists = JdbcHelper.isTableExists("CR_REPORT_DIRECT_HIS", connection);
				if (tableExists) {
					logger.error("table found: CR_REPORT_DIRECT_HIS");
				}
			}
		}

		// While the table is known to be missing, nothing is written.
		if (tableExists != null && !tableExists)
			return;

		if (this.saveType == SaveType.REQUEST && request != null) {
			this.saveRequest(connection);
		}
		if (this.saveType == SaveType.RESPONSE && response != null) {
			this.saveResponse(connection);
		}
	}

	/**
	 * Returns true when a row with this request's handle exists. Returns false when there is no
	 * row, or when the query throws SQLException, which is printed to stdout rather than rethrown.
	 */
	private boolean recordExists(Connection connection) throws SQLException {
		String selectSql = "select 1 from CR_REPORT_DIRECT_HIS where REQUEST_HANDLE = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = connection.prepareStatement(selectSql);
			ps.setString(1, request.getHandle());
			rs = ps.executeQuery();

			if (!rs.next()) {
				return false;
			}

			return true;
		} catch (SQLException e) {
			System.out.println("table CR_REPORT_DIRECT_HIS not found.");
		} finally {
			JdbcUtils.close(rs);
			JdbcUtils.close(ps);
		}

		return false;
	}

	/**
	 * The update always sets REPORT_ID and adds only the times that are non-zero, so columns for
	 * unrecorded times keep their values. Example: enqueue time 0 and send time T give "update …
	 * set REPORT_ID = ?, DIRECT_SEND_TIME = ? where REQUEST_HANDLE = ?" with params [reportId,
	 * Date(T), handle].
	 */
	private void saveRequest(Connection connection) throws SQLException {
		if (recordExists(connection)) { // 更新
			StringBuilder sqlFields = new StringBuilder("update CR_REPORT_DIRECT_HIS set REPORT_ID = ?");
			StringBuilder sqlCondition = new StringBuilder(" where REQUEST_HANDLE = ?");
			List<Object> params = new ArrayList<Object>();
			params.add(request.getReportId());

			long tm = request.getRequestEnqueTime();
			if (tm != 0) {
				sqlFields.append(", REQUEST_ENQ_TIME = ?");
				params.add(new Date(tm));
			}

			tm = request.getRequestSendTime();
			if (tm != 0) {
				sqlFields.append(", DIRECT_SEND_TIME = ?");
				params.add(new Date(tm));
			}

			// The handle goes last, to match the WHERE placeholder that is appended after all the
			// SET fields.
			params.add(request.getHandle());
			JdbcUtils.executeUpdate(connection, sqlFields.append(sqlCondition).toString(), params);
		} else {
			// The insert runs only when the table is confirmed. REQUEST_BEGIN_TIME is written only
			// here; the update branch never touches it.
			if (tableExists != null && tableExists) {
				StringBuilder sqlFields = new StringBuilder("insert into CR_REPORT_DIRECT_HIS(REQUEST_HANDLE, REPORT_ID");
				StringBuilder questions = new StringBuilder(" values (?,?");

				List<Object> params = new ArrayList<Object>();
				params.add(request.getHandle());
				params.add(request.getReportId());

				// Each non-zero time adds a column, a placeholder and a parameter in the same
				// order, so the three lists stay aligned.
				long tm = request.getRequestBeginTime();
				if (tm != 0) {
					sqlFields.append(", REQUEST_BEGIN_TIME");
					questions.append(",?");
					params.add(new Date(tm));
				}

				tm = request.getRequestEnqueTime();
				if (tm != 0) {
					sqlFields.append(", REQUEST_ENQ_TIME");
					questions.append(",?");
					params.add(new Date(tm));
				}

				tm = request.getRequestSendTime();
				if (tm != 0) {
					sqlFields.append(", DIRECT_SEND_TIME");
					questions.append(",?");
					params.add(new Date(tm));
				}

				sqlFields.append(")");
				questions.append(")");

				JdbcUtils.executeUpdate(connection, sqlFields.append(questions).toString(), params);
			}
		}
	}

	/**
	 * Only updates, so it changes no row when the request row was never inserted. DIRECT_RESP_TIME
	 * is always set to now; the other columns are added only when they have values.
	 */
	private void saveResponse(Connection connection) throws SQLException {
		if (tableExists != null && tableExists) {
			StringBuilder sqlFields = new StringBuilder("update CR_REPORT_DIRECT_HIS set DIRECT_RESP_TIME = ?");

			StringBuilder sqlCondition = new StringBuilder(" where REQUEST_HANDLE = ?");
			List<Object> params = new ArrayList<Object>();

			params.add(new Date(System.currentTimeMillis()));
			if (!StringUtils.isEmpty(response.getHandle())) {
				sqlFields.append(", DIRECT_HANDLE = ?");
				params.add(response.getHandle());
			}
			if (!StringUtils.isEmpty(response.getProcessCode())) {
				sqlFields.append(", DIRECT_RESP_CODE = ?");
				params.add(response.getProcessCode());
				// The check flag is written only when a process code is present and verify
				// messages are non-null.
				if (response.getVerifyMessages() != null) {
					sqlFields.append(", DIRECT_CHECK_FLAG = ?");
					params.add(response.getVerifyFlag());
				}
			}
			if (!StringUtils.isEmpty(response.getProcessMessage())) {
				sqlFields.append(", DIRECT_RESP_MSG = ?");
				params.add(response.getProcessMessage());
			}

			params.add(request.getHandle());
			JdbcUtils.executeUpdate(connection, sqlFields.append(sqlCondition).toString(), params);
		}
	}

}
