/*
 * Reads a company's story rows from cr_story within a date window, either as full rows or only as
 * their distinct report types. A second Work fills page JSON value documents with values from
 * database tables that the mapping's key codes name. Each Work is given its inputs in fields, run
 * through doWork, and its result is read off its fields afterwards. Page writing loads each named
 * table at most once per run through a cache, and gives each created control a running numeric id.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrStory;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrStoryServiceI;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;

import system.lang.MutableInteger;

@Service("neeqStoryServiceI")
public class CrStoryServiceImpl extends BaseServiceImpl<CrStory> implements CrStoryServiceI {

	/**
	 * With typesOnly set it fills storyTypes only and ignores reportTypes; otherwise it fills
	 * stories.
	 */
	class StoryQueryWork implements Work {
		String compId;
		Date startDate;
		Date endDate;
		String[] reportTypes;
		boolean typesOnly;
		private List<CrStory> stories = new ArrayList<CrStory>();
		private List<String> storyTypes;

		private void queryStoryTypes(Connection connection) throws SQLException {
			storyTypes = new ArrayList<String>();

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT distinct report_type FROM cr_story where comp_id = ? ");
			sb.append(" AND report_mark_date <= ? and report_mark_date >= ?");

			PreparedStatement ps = null;
			ResultSet rs = null;

			ps = connection.prepareStatement(sb.toString());
			try {
				ps.setString(1, compId.trim());// 公司
				// With no end date, the window ends at the current time.
				java.sql.Date end;
				if (this.endDate == null)
					end = new java.sql.Date(new Date().getTime());
				else
					end = new java.sql.Date(endDate.getTime());

				java.sql.Date start;
				// With no start date, the window starts on January 1 of the end date's year, so a
				// missing start covers the year to date.
				if (this.startDate == null) {
					Calendar c = Calendar.getInstance();
					c.setTime(end);
					start = java.sql.Date.valueOf(c.get(Calendar.YEAR)
							+ "-01-01");
				} else
					start = new java.sql.Date(startDate.getTime());

				// The end date binds to the "<=" placeholder and the start date to ">=", so a
				// start later than the end returns no rows.
				ps.setDate(2, end);
				ps.setDate(3, start);
				rs = ps.executeQuery();

				while (rs.next()) {
					this.storyTypes.add(rs.getString(1));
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

		@Override
		public void execute(Connection connection) throws SQLException {
			if (this.typesOnly) {
				queryStoryTypes(connection);
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT report_id, report_type, report_mark_date, report_title, ");
			sb.append(" report_file FROM cr_story where comp_id = ?");
			sb.append(" AND report_mark_date <= ? and report_mark_date >= ?");
			// One placeholder per type. Example: two types give "in (?,?)", bound at indexes 4 and
			// 5 after the company and the two dates.
			if (this.reportTypes != null && this.reportTypes.length > 0) {
				sb.append(" AND report_type in (");

				for (int i = 0, len = this.reportTypes.length; i < len; i++) {
					if (i == 0)
						sb.append('?');
					else
						sb.append(",?");
				}
				sb.append(")");
			}

			// Stories come back in ascending report date order.
			sb.append(" ORDER BY report_mark_date");

			PreparedStatement ps = null;
			ResultSet rs = null;

			ps = connection.prepareStatement(sb.toString());
			try {
				ps.setString(1, compId.trim());// 公司
				java.sql.Date end;
				if (this.endDate == null)
					end = new java.sql.Date(new Date().getTime());
				else
					end = new java.sql.Date(endDate.getTime());

				java.sql.Date start;
				if (this.startDate == null) {
					Calendar c = Calendar.getInstance();
					c.setTime(end);
					start = java.sql.Date.valueOf(c.get(Calendar.YEAR)
							+ "-01-01");
				} else
					start = new java.sql.Date(startDate.getTime());

				ps.setDate(2, end);
				ps.setDate(3, start);

				if (this.reportTypes != null && this.reportTypes.length > 0) {
					int index = 4;
					for (int i = 0, len = this.reportTypes.length; i < len; i++) {
						String type = this.reportTypes[i];
						ps.setString(index + i, type);
					}
				}

				rs = ps.executeQuery();

				while (rs.next()) {
					CrStory story = new CrStory();
					story.setCompId(this.compId);
					story.setReportId(rs.getLong(1));
					story.setReportType(rs.getString(2));
					java.sql.Date d = rs.getDate(3);
					story.setReportMarkDate(d != null ? d : null);
					story.setReportTitle(rs.getString(4));
					story.setReportFile(rs.getString(5));

					stories.add(story);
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

	@Override
	public List<CrStory> find(String compId, Date startDate, Date endDate,
			String[] reportTypes) throws IOException {

		StoryQueryWork work = new StoryQueryWork();
		work.compId = compId;
		work.startDate = startDate;
		work.endDate = endDate;
		// Copying the array means later changes to the caller's array do not alter this query.
		work.reportTypes = (reportTypes != null) ? Arrays.copyOf(reportTypes,
				reportTypes.length) : null;
		this.doWork(work);

		return work.stories;
	}

	/**
	 * The result is the distinct report types found in the window, or an empty list when none are
	 * found.
	 */
	@Override
	public Collection<String> findStoryTypes(String compId, Date startDate,
			Date endDate) {
		StoryQueryWork work = new StoryQueryWork();
		work.compId = compId;
		work.startDate = startDate;
		work.endDate = endDate;
		work.typesOnly = true;

		this.doWork(work);

		return work.storyTypes;
	}

	/**
	 * For each page that holds a SetValue key, it loads the page's JSON document and, when the
	 * document is empty, builds a control tree for it. errorMessage keeps the message of the last
	 * failed page.
	 */
	class DocumentWriteWork implements Work {
		CrReport report;
		PageMaps pages;
		DocumentMapping mapping;
		String basePath;
		String sourceName;
		String errorMessage;
		DbReader reader;

		DocumentWriteWork(CrReport report, String basePath, String sourceName) {
			this.report = report;
			this.basePath = basePath;
			this.sourceName = sourceName;
		}

		@Override
		public void execute(Connection connection) throws SQLException {
			// The reader is closed in the finally block even when writing throws; a failure to
			// close is only printed.
			try {
				writeAll(connection);
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		private void writeAll(Connection conn) throws SQLException {
			this.reader = new DbReader(conn);

			for (Map.Entry<String, Set<String>> entry : this.pages.entrySet()) {
				String page = entry.getKey();

				// 检查mapping是否存在赋值的key
				boolean assigned = false;

				// A page is written only if at least one of its map ids resolves to a MapItemType
				// with a non-empty key code and the SetValue action.
				for (String pmid : entry.getValue()) {
					IMapInfo info = this.mapping.getMapping(pmid);
					if (!(info instanceof MapItemType))
						continue;

					MapItemType item = (MapItemType) info;
					if (StringUtils.isEmpty(item.getKeyCode())
							|| item.getKeyAction() != KeyActionType.SetValue)
						continue;

					assigned = true;
					break;
				}

				if (!assigned)
					continue;

				// A failure on one page is recorded and the loop goes on to the remaining pages.
				try {
					this.writeDocument(page, entry.getValue());
				} catch (Exception e) {
					e.printStackTrace();

					this.errorMessage = e.getMessage();
				}
			}
		}

		private void writeDocument(String page, Collection<String> pmids)
				throws IOException {
			String filePath = StorageGate.makePath(this.basePath, page
					+ ".json");

			// The set merges map ids that share a top-level entry, so each top-level entry yields
			// one top control.
			Set<IMapInfo> topLevels = new HashSet<IMapInfo>();
			for (String pmid : pmids) {
				IMapInfo info = this.mapping.getMapping(pmid);
				MapInfo m = (MapInfo) info;
				IMapInfo topInfo = m.getTopInfo();
				if (topInfo != null)
					topLevels.add(topInfo);
			}

			ValueDocument doc = ValueDocument.fromJsonFile(
					this.report.createPasswdToken(), filePath);
			// A missing or locked document is skipped without being saved.
			if (doc == null)
				return;

			if (doc != null) {
				if (doc.isLocked())
					return; // 文档锁定了。忽略他！
			}

			// Ids are handed out depth-first. Example: the first top control gets 1, its two keyed
			// children get 2 and 3, and the next top control gets 4.
			MutableInteger nc = new MutableInteger();
			// Only an empty document gets new controls; a non-empty one is saved back unchanged.
			if (doc.isEmpty()) {
				List<HtmlControl> topControls = new ArrayList<HtmlControl>();

				for (IMapInfo e : topLevels) {
					HtmlControl control = new HtmlControl(e.getName());

					nc.increment();
					control.setId(Integer.toString(nc.intValue()));

					topControls.add(control);
					bindControl(e, control, nc);
				}

				ArrayList<HtmlControl> arrayValues = new ArrayList<HtmlControl>();
				for (HtmlControl control : topControls)
					control.addTo(arrayValues);

				// 保存绑定信息
				doc.setValueControl(arrayValues.toArray(new HtmlControl[arrayValues.size()]));
			}

			doc.save(filePath);

		}

		/**
		 * Per-table query results for this run, keyed by the lower-cased table name, so each table
		 * is read at most once.
		 */
		private Map<String, RowSetDynaClass> rowSetCache = new HashMap<String, RowSetDynaClass>();

		private RowSetDynaClass loadRows(String table) {
			RowSetDynaClass rowSetDynaClass = this.rowSetCache.get(table);
			if (rowSetDynaClass == null) {
				StringBuilder sb = new StringBuilder();

				sb.append("SELECT * FROM ").append(table)
						.append(" WHERE comp_id = :COMP_ID");

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("COMP_ID", DocumentWriteWork.this.report.getCompId());

				rowSetDynaClass = this.reader.queryByParams(sb.toString(),
						params);
				this.rowSetCache.put(table, rowSetDynaClass);
			}

			// A table with no rows for the company gives null; the empty result stays cached, so
			// the table is not queried again.
			if (rowSetDynaClass.getRows().size() == 0)
				return null;

			return rowSetDynaClass;
		}

		private void bindControl(IMapInfo mapInfo, HtmlControl control,
				MutableInteger nc) {
			if (mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType) mapInfo;
				if (!StringUtils.isEmpty(item.getKeyCode())
						&& item.getKeyAction() == KeyActionType.SetValue) {
					// Key codes take the form table.field, matched case-insensitively. Example:
					// "CR_COMP.NAME" reads field "name" of table "cr_comp"; any other number of
					// parts sets no value.
					String code = item.getKeyCode().toLowerCase();
					String[] codes = StringUtils.split(code, '.');
					if (codes.length == 2) {
						String tableName = codes[0];
						String field = codes[1];

						RowSetDynaClass rowSetDynaClass = this
								.loadRows(tableName);
						// A value is set only when the company has exactly one row in the table.
						if (rowSetDynaClass != null
								&& rowSetDynaClass.getRows().size() == 1) {
							DynaBean dynaBean = rowSetDynaClass
									.getRows().get(0);
							Object retValue = (dynaBean != null) ? dynaBean
									.get(field) : null;
							if (retValue != null)
								control.setValue(retValue.toString());
						}
					}
				}
			}

			List<IMapInfo> maps = (List<IMapInfo>) (List) mapInfo.getChildren();
			if (maps != null) {
				for (IMapInfo e : maps) {
					// Only children that contain a key code get a control, an id and a recursive
					// binding.
					if (!e.containsKeyCode())
						continue;

					HtmlControl ve = new HtmlControl(e.getName());
					control.appendChild(ve);

					nc.increment();
					ve.setId(Integer.toString(nc.intValue()));
					this.bindControl(e, ve, nc);
				}
			}
		}

	}
}
