/*
 * Stores and reads per-report rule values, XBRL conversion status and validation messages. Rule
 * values go through HQL queries on CrRuleValue, where a userId of '0' separates automatic rows
 * from rows written by a user. Conversion status lives in one cr_report_xbrl row per report, read
 * and written by JDBC Work objects: each is given its inputs, run through doWork, and its result
 * is then read off its fields. Validation messages are kept in step with REPORT_VALIDATE_RESULT,
 * so rows that reappear are kept, new ones are added and stale ones are removed.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.ConvertXbrl;
import net.obsavex.cloud.word.model.report.CrRuleValue;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.xbrl.core.MsgLevel;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.springframework.stereotype.Service;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.XbrlError;
import org.xbrl.word.report.XbrlErrorRoot;

@Service
public class CrRuleValueServiceImpl extends BaseServiceImpl<CrRuleValue> implements CrRuleValueServiceI {

	public List<CrRuleValue> findByReportId(String reportId) {
		String hql = "from CrRuleValue ot where ot.reportId = :reportId";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", reportId);
		return this.find(hql, params);
	}

	/**
	 * Removes only the report's rows whose userId is '0'; rows that carry any other userId stay.
	 */
	public void deleteAutoReviewByReportId(String reportId) {
		String hql = "delete from CrRuleValue ot where ot.reportId = :reportId and ot.userId = '0'";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", reportId);
		this.executeHql(hql, params);
	}
	
	/**
	 * Keyed by itemId; if two '0' rows share an itemId, the one returned later by the query
	 * replaces the earlier one.
	 */
	public Map<String, CrRuleValue> findAutoReviewByReportId(String reportId){
		String hql = "from CrRuleValue ot where ot.reportId = :reportId and ot.userId = '0'";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", reportId);
		List<CrRuleValue> crRuleValues = this.find(hql, params);
		Map<String, CrRuleValue> ruleValues = new HashMap<String, CrRuleValue>();
		for (CrRuleValue crRuleValue : crRuleValues) {
			ruleValues.put(crRuleValue.getItemId(), crRuleValue);
		}
		return ruleValues;
	}
	
	/**
	 * Builds one row per itemId and prefers a user's row over the '0' row. Example: item A has a
	 * '0' row and a row with userId '7', so the map holds the '7' row; item B has only a '0' row,
	 * so that row is kept. Every pair of rows is compared, so the cost grows with the square of
	 * the row count. If several non-'0' rows share an itemId, the last one in query order wins.
	 */
	public Map<String, CrRuleValue> findMergedRuleValueByReportId(String reportId){
		String hql = "from CrRuleValue ot where ot.reportId = :reportId";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", reportId);
		List<CrRuleValue> crRuleValues = this.find(hql, params);
		// 是否匹配
		Map<String, CrRuleValue> ruleValues = new HashMap<String, CrRuleValue>();
		for (CrRuleValue crRuleValue : crRuleValues) {
			if("0".equals(crRuleValue.getUserId())){
				boolean hasAccount = false;
				for (CrRuleValue _crRuleValue : crRuleValues) {
					// Identity test so a '0' row does not match itself; two '0' rows with the same
					// itemId still match each other, and so neither of them is added.
					if(_crRuleValue == crRuleValue){
						continue;
					}
					if(StringUtils.equals(crRuleValue.getItemId(), _crRuleValue.getItemId())){
						hasAccount = true;
					}
				}
				if(!hasAccount){
					ruleValues.put(crRuleValue.getItemId(), crRuleValue);
				}
			}else{
				ruleValues.put(crRuleValue.getItemId(), crRuleValue);
			}
		}
		return ruleValues;
	}

	/**
	 * Returns the first matching row, or null when nothing matches.
	 */
	public CrRuleValue getByProperty(String reportId, String itemId,
			String userId) {
		String hql = "from CrRuleValue ot where ot.reportId = :reportId and ot.itemId = :itemId and ot.userId = :userId";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", reportId);
		params.put("itemId", itemId);
		params.put("userId", userId);
		List<CrRuleValue> crRuleValues = this.find(hql, params);
		if(crRuleValues != null && !crRuleValues.isEmpty()){
			return crRuleValues.get(0);
		}else{
			return null;
		}
	}

	/**
	 * Collects every cr_report_xbrl row for reportId into convertXbrls; the list stays empty when
	 * the report has no row.
	 */
	static class InfoQueryWork implements Work {
		String reportId;
		private List<ConvertXbrl> convertXbrls = new ArrayList<ConvertXbrl>();

		@Override
		public void execute(Connection connection) throws SQLException {
			String sql = " select system_entrance,people_entrance,antielement from cr_report_xbrl where report_id = ? ";
			PreparedStatement ps = null;
			ResultSet rs = null;

			StringBuilder sb = new StringBuilder(sql);
			ps = connection.prepareStatement(sb.toString());
			try {
				ps.setString(1, reportId);
				rs = ps.executeQuery();
				while (rs.next()) {
					ConvertXbrl conxml = new ConvertXbrl();
					conxml.setReportId(reportId);
					conxml.setSystemEntrance(rs.getString(1));
					conxml.setPeopleEntrance(rs.getString(2));
					conxml.setAntielement(rs.getString(3));
					convertXbrls.add(conxml);
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (Exception ignore) {
					}
				ps.close();
			}
		}
	}

	static class InfoSaveWork implements Work {
		ConvertXbrl info;

		@Override
		public void execute(Connection connection) throws SQLException {
			// Both the update and the insert bind the same ten values in the same order, with
			// report_id last, so one set of setString calls serves either statement.
			boolean update = info.getUpdate();
			String sql = "";
			StringBuilder sb;
			if (update) {
				sql = " update cr_report_xbrl set system_entrance = ? ,messages = ?,process_message = ?,"
						+ "data_period_conflict_count = ?,data_period_conflict_msg = ?,is_rec_ok =?,antielement =?,non_standard_num=?,file_name=? where report_id = ? ";
				sb = new StringBuilder(sql);
			} else {
				sql = " INSERT INTO cr_report_xbrl ( system_entrance , messages ,process_message, data_period_conflict_count,data_period_conflict_msg,is_rec_ok,antielement,non_standard_num ,file_name ,report_id ) VALUES ( ?,?,?,?,?,?,?,?,?,? ) ";
				sb = new StringBuilder(sql);
			}

			PreparedStatement ps = null;
			ps = connection.prepareStatement(sb.toString());
			try {
				String message = info.getMessages();
				// A null message is stored as null. Example: a 2500-character message is cut to
				// 2000 characters plus "...", giving 2003.
				if (message != null && message.length() > 2000) {
					message = message.substring(0, 2000) + "...";
				}
				ps.setString(1, info.getSystemEntrance());
				ps.setString(2, message);
				ps.setString(3, info.getProcessMessage());
				ps.setString(4, info.getDataPeriodConflictCount());
				ps.setString(5, info.getDataPeriodConflictMsg());
				ps.setString(6, info.getIsRecOk());
				ps.setString(7, info.getAntielement());
				ps.setString(8, info.getNonStandardNum());
				ps.setString(9, info.getFileName());
				ps.setString(10, info.getReportId());
				ps.execute();
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e);
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		}

	}

	@Override
	public List<ConvertXbrl> findInfo(String reportId) {
		InfoQueryWork work = new InfoQueryWork();
		work.reportId = reportId;
		this.doWork(work);
		return work.convertXbrls;
	}

	@Override
	public void saveInfo(ConvertXbrl info) {
		// The caller picks insert or update through the info's update flag before this call.
		InfoSaveWork work = new InfoSaveWork();
		work.info = info;
		this.doWork(work);
	}	
	
	@Override
	public void deleteValidateInfo(String reportId) {

		String insql = "DELETE FROM REPORT_VALIDATE_RESULT WHERE REPORT_ID=:reportId";
		Map<String, Object> sqlmap = new HashMap<String, Object>();
		sqlmap.put("reportId", reportId);
		this.executeSql(insql, sqlmap);
	}

	/**
	 * Writes nothing unless the result has at least one error tag and the root has children. Each
	 * Error or Warning message becomes a (loc, msg) pair. A pair that equals a stored row's LOC
	 * and DESCRIPTION updates that row's date. A new pair is inserted once. Stored rows that no
	 * pair matched are deleted.
	 */
	@Override
	public void saveValidateInfo(ValidateResult vr, String reportId,
			IdentifierService identifier) {
		String sql = "";
		if (vr.getErrorTags() != null && vr.getErrorTags().size() >= 1) {
			XbrlErrorRoot root = vr.getRoot();// 所有错误消息
			if (root != null && root.getChildren() != null
					&& root.getChildren().size() >= 1) {
				List<Map> list = new ArrayList<Map>();
				for (XbrlError xbrlError : root.getChildren()) {
					// Only the root's grandchildren are read as messages; the root's direct
					// children only group them.
					for (XbrlError temp : xbrlError.getChildren()) {
						String msg = temp.getDescription();
						String loc = temp.getLocator();
						MsgLevel msgKey = temp.getLevel();
						Map m = new HashMap();
						// No default branch, so levels other than Error and Warning add no entry;
						// the prefix added here is part of the stored DESCRIPTION and of later
						// matching.
						switch (msgKey) {
						case Error:
							m.put("loc", loc);
							m.put("msg", "[错误]: " + msg);
							list.add(m);
							break;
						case Warning:
							m.put("loc", loc);
							m.put("msg", "[警告]: " + msg);
							list.add(m);
							break;
						}
					}
				}
				// 判断该报告之前是否保存过验证结果
				List<Map> delList = new ArrayList<Map>();
				sql = "select * from report_validate_result where report_id=:reportId";
				Map<String, Object> sqlmap = new HashMap<String, Object>();
				sqlmap.put("reportId", reportId);
				// Rows from this query are read with upper-case keys (ID, DESCRIPTION, LOC), while
				// the pending pairs use lower-case keys.
				List<Map<String, Object>> resList = this.findBySql(sql, sqlmap);
				List<Map<String, Object>> checked = new ArrayList<Map<String, Object>>();
				// 判断新的存入没

				Date validateDate = new Date();
				String inSql = null;
				if (list != null && list.size() > 0) {
					for (Map m : list) {
						Boolean insert = true;
						Boolean save = true;
						Map<String, Object> param = new HashMap<String, Object>();
						if (resList != null && resList.size() > 0) {
							for (Map old : resList) {
								if (StringUtils.equals(
										(String) old.get("DESCRIPTION"),
										(String) m.get("msg"))
										&& StringUtils.equals(
												(String) old.get("LOC"),
												(String) m.get("loc"))) {
									// A matched stored row is refreshed instead of inserted, and
									// recording it in delList keeps it out of the deletions at the
									// end.
									save = false;
									inSql = "UPDATE REPORT_VALIDATE_RESULT SET VALIDATE_DATE=:validateDate, IS_DELETE=1 WHERE ID=:id";
									param.put("id", old.get("ID"));
									delList.add(old);
									break;
								}
							}
						}
						if (save) {
							inSql = "INSERT INTO REPORT_VALIDATE_RESULT (ID,REPORT_ID,DESCRIPTION,IS_DELETE,VALIDATE_DATE,LOC) VALUES (:id,:reportId,:description,:isDelete,:validateDate,:loc)";
							// checked holds what this call has already written, so a repeated
							// message at the same locator is inserted only once. Example: two
							// identical Errors at one locator give one row.
							if (checked.size() > 0) {
								for (Map check : checked) {
									if (StringUtils.equals(
											(String) m.get("msg"),
											(String) check.get("description"))
											&& StringUtils.equals(
													(String) m.get("loc"),
													(String) check.get("loc"))) {
										insert = false;
										break;
									}
								}
							}
							// A new id is drawn even when the pair then turns out to be a repeat
							// and is not inserted.
							param.put("id", identifier.getNextId("cr_report"));
							param.put("description", m.get("msg"));
							param.put("loc", m.get("loc"));
							param.put("isDelete", 1);
							param.put("reportId", reportId);
						}
						if (insert) {
							checked.add(param);
							param.put("validateDate", validateDate);
							executeSql(inSql, param);
						}
					}
				} else {
					// With no Error or Warning pairs, the method returns before the cleanup, so
					// stored rows stay as they were.
					return;
				}
				// Stored rows no pair matched are deleted. Example: stored X and Y with new X and
				// Z gives X refreshed, Z inserted and Y deleted.
				resList.removeAll(delList);
				for (Map<String, Object> item : resList) {
					String delSql = "DELETE FROM REPORT_VALIDATE_RESULT WHERE ID=:id";
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("id", item.get("ID"));
					executeSql(delSql, param);
				}
			}
		}
	}
}
