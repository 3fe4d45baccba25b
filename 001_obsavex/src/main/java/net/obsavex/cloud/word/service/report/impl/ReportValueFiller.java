/*
 * Reads a report's facts from a database connection and writes them into JSON value documents, one
 * per page key in the page map. execute runs fillControls, which sets up the report and named
 * periods, loads concept ids and a per-entity fact index once, then loads each target document,
 * fills one control tree per top-level mapping and saves it. fillInfo sends item mappings to
 * fillItem, tuple mappings to fillTuple and the rest to fillChildren, and these call each other
 * recursively down the mapping tree. template, pageMaps, documentMapping and factIds must be set
 * before execute; dateCache and targetKey are optional.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.model.fact.CommonMember;
import net.obsavex.cloud.word.model.fact.FactPeriod;
import net.obsavex.cloud.word.model.fact.ReportFact;
import net.obsavex.cloud.word.model.report.CrReport;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.XmtContexts;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtPeriod;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;

import system.lang.MutableInteger;

/**
 * 报表值填充(从数据库读取事实并填充到值文档)
 * 
 *
 */
class ReportValueFiller implements Work {

	CrReport report;

	PageMaps pageMaps;
	DocumentMapping documentMapping;

	String outputDir;
	String name;
	/**
	 * 错误消息
	 */
	String errorMessage;
	/**
	 * Created at the start of fillControls and closed in execute's finally block.
	 */
	DbReader reader;
	// 忽略任何错误
	boolean ignoreErrors;

	String targetKey;
	List<Integer> factIds;

	XmtTemplate template;
	XmtDateCache dateCache;

	/**
	 * Counts item controls that received a fact value; only fillItem increments it.
	 */
	int matchCount = 0;

	// 报告周期
	FactPeriod reportPeriod;
	FactPeriod reportEndPeriod;
	/**
	 * Named context periods keyed by period name, read by resolvePeriod.
	 */
	Map<String, FactPeriod> periodsByName;

	ReportValueFiller(CrReport report, String outputDir, String name) {
		this.report = report;
		this.outputDir = outputDir;
		this.name = name;
	}

	@Override
	public void execute(Connection arg0) throws SQLException {
		try {
			fillControls(arg0);
		} finally {
			// Close errors are only printed, so an SQLException from fillControls still reaches
			// the caller.
			if (this.reader != null) {
				try {
					this.reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void fillControls(Connection conn) throws SQLException {

		this.reader = new DbReader(conn);

		XmtContexts contexts = this.template.getInstance().getContexts();
		this.reportPeriod = new FactPeriod(contexts.reportStartDate,
				contexts.reportEndDate);

		this.reportEndPeriod = new FactPeriod(null, contexts.reportEndDate);

		this.periodsByName = new HashMap<String, FactPeriod>();

		// 上下文周期
		for (XmtPeriod p : contexts.getPeriods()) {
			FactPeriod fp = null;
			// A period with a start date is a duration; otherwise it is an instant with a null
			// start and the instant as end.
			if (!org.apache.commons.lang.StringUtils.isEmpty(p.startDate)) {
				fp = new FactPeriod(contexts.getPeriodDate(p.startDate),
						contexts.getPeriodDate(p.endDate));
			} else {
				fp = new FactPeriod(null, contexts.getPeriodDate(p.instant));
			}
			this.periodsByName.put(p.name, fp);
		}

		// When a date cache is set, its dates replace those from the contexts, and every named
		// period is rebuilt under the same name.
		if (this.dateCache != null) {
			this.reportPeriod = new FactPeriod(
					this.dateCache.getReportStartDate(),
					this.dateCache.getReportEndDate());
			this.reportEndPeriod = new FactPeriod(null,
					this.dateCache.getReportEndDate());

			// 上下文周期
			for (XmtPeriod p : contexts.getPeriods()) {
				FactPeriod fp = null;
				if (!org.apache.commons.lang.StringUtils.isEmpty(p.startDate)) {
					fp = new FactPeriod(this.dateCache.getDate(p.startDate),
							this.dateCache.getDate(p.endDate));
				} else {
					fp = new FactPeriod(null,
							this.dateCache.getDate(p.instant));
				}
				this.periodsByName.put(p.name, fp);
			}
		}

		// 未指定文件时处理全部文件
		if (StringUtils.isEmpty(this.targetKey)) {
			// 加载概念
			loadConcepts();
			loadFactIndex();
			// Keys with an empty set are skipped; a failing file records its message and the loop
			// moves on, so errorMessage holds only the last failure.
			for (Map.Entry<String, Set<String>> e : this.pageMaps.entrySet()) {
				if (e.getValue().size() == 0)
					continue;
				String fileBase = e.getKey();
				try {
					fillAndSave(fileBase, e.getValue());
				} catch (Exception err) {
					err.printStackTrace();
					this.errorMessage = err.getMessage();
				}
			}
		} else {
			// With a target key only that file is filled; nothing happens if the key is absent or
			// maps to an empty collection.
			Collection<String> values = this.pageMaps.get(this.targetKey);
			if (values != null && values.size() > 0) {
				try {
					// 加载概念
					loadConcepts();
					loadFactIndex();
					fillAndSave(this.targetKey, values);
				} catch (Exception err) {
					err.printStackTrace();
					this.errorMessage = err.getMessage();
				}
			}
		}
	}

	/**
	 * 索引1为个体，索引2为事实
	 */
	private List<Map<Long, ReportFact[]>> factIndex = null;
	private ValueDocument document;

	/**
	 * Built only once; one map per entry of factIds, in that order, each mapping a concept id to
	 * its facts in query order, e.g. facts a, b for concept 7 and c for 9 give {7:[a,b], 9:[c]}.
	 */
	private void loadFactIndex() {
		if (this.factIndex != null)
			return;
		this.factIndex = new ArrayList<Map<Long, ReportFact[]>>();

		Map<Long, ReportFact[]> facts = null;

		for (Integer n : this.factIds) {
			facts = new HashMap<Long, ReportFact[]>();
			this.factIndex.add(facts);

			List<ReportFact> items = this.reader.queryFacts(n);
			for (ReportFact item : items) {
				Long id = item.getConceptId();
				ReportFact[] arr = facts.get(id);
				if (arr == null) {
					arr = new ReportFact[] { item };
					facts.put(id, arr);
				} else {
					// ArrayUtils.add returns a new array, so the map entry has to be replaced.
					arr = (ReportFact[]) ArrayUtils.add(arr, item);
					facts.put(id, arr);
				}
			}
		}
	}

	/**
	 * 解析并输出到目录
	 * 
	 * @throws IOException
	 */
	private void fillAndSave(String fileBase, Collection<String> dest)
			throws IOException {
		String jsonFile = StorageGate.makePath(this.outputDir, fileBase + ".json");

		Set<IMapInfo> maps = new HashSet<IMapInfo>();
		for (String s : dest) {
			IMapInfo mi = this.documentMapping.getMapping(s);
			// Each mapped name is lifted to its top-level info, and the set keeps a shared
			// top-level info only once, so its tree is filled once.
			mi = ((MapInfo) mi).getTopInfo();
			if (mi != null) {
				maps.add(mi);
			}
		}

		ValueDocument doc = ValueDocument.fromJsonFile(
				this.report.createPasswdToken(), jsonFile);
		// A missing or locked document is left untouched and not saved.
		if (doc == null)
			return;

		this.document = doc;

		if (doc != null) {
			if (doc.isLocked())
				return;
		}

		// Numbers new controls: it starts at 0 for an empty document or at the document's max id
		// when reusing, so with a max id of 12 the next new control gets "13".
		MutableInteger maxId = new MutableInteger();

		if (doc.isEmpty()) {
			// 不含有模板内容的新文档
			List<HtmlControl> controls = new ArrayList<HtmlControl>();
			for (IMapInfo s : maps) {
				HtmlControl ctrl = new HtmlControl(s.getName());
				maxId.increment();
				ctrl.setId(Integer.toString(maxId.intValue()));
				controls.add(ctrl);

				fillInfo(s, ctrl, maxId, null);
			}

			// 结点加入列表
			List<HtmlControl> rs = new ArrayList<HtmlControl>();
			for (HtmlControl c : controls) {
				c.addTo(rs);
			}

			// 输出
			doc.setValueControl(rs.toArray(new HtmlControl[rs.size()]));
		} else {
			// 复用
			maxId.setValue(doc.getMaxId());

			List<HtmlControl> controls = new ArrayList<HtmlControl>();
			for (IMapInfo s : maps) {
				// An existing control with the mapping's name is reused and refilled; only missing
				// ones get a fresh id.
				HtmlControl ctrl = doc.getContentControlFromName(s.getName());
				if (ctrl == null) {
					ctrl = new HtmlControl(s.getName());
					maxId.increment();
					ctrl.setId(Integer.toString(maxId.intValue()));
				}
				controls.add(ctrl);

				fillInfo(s, ctrl, maxId, null);
			}

			// 结点加入列表
			List<HtmlControl> rs = new ArrayList<HtmlControl>();
			for (HtmlControl c : controls) {
				c.addTo(rs);
			}

			// 输出
			doc.setValueControl(rs.toArray(new HtmlControl[rs.size()]));
		}

		// Written back to the same JSON path it was read from.
		doc.save(jsonFile);
	}

	/**
	 * 概念列表
	 */
	private Map<String, Long> conceptIds;

	/**
	 * 加载概念
	 * 
	 * @return
	 */
	private Map<String, Long> loadConcepts() {
		// Also reloads when the cached map is empty, not just null.
		if (this.conceptIds == null || this.conceptIds.size() == 0)
			this.conceptIds = this.reader.getConcepts();
		return this.conceptIds;
	}

	/**
	 * 处理周期引用
	 * 
	 * @param info
	 * @return
	 */
	private FactPeriod resolvePeriod(MapItemType info) {
		// Falls back to the report period when the mapping names no period or names one not in
		// periodsByName.
		if (StringUtils.isEmpty(info.getPeriodRef())) {
			return this.reportPeriod;
		}

		FactPeriod p = this.periodsByName.get(info.getPeriodRef());
		if (p != null)
			return p;
		return this.reportPeriod;
	}

	/**
	 * Scratch period overwritten for each fact compared in fillItem.
	 */
	private FactPeriod tempPeriod = new FactPeriod("", "");

	/**
	 * 缓存
	 */
	private Map<String, String> nextDayCache = new HashMap<String, String>();

	/**
	 * 下一天
	 * 
	 * @param s
	 * @return
	 */
	private String nextDay(String s) {
		// Memoizes by input string; Date.valueOf needs yyyy-[m]m-[d]d form and throws
		// IllegalArgumentException otherwise, and the result is the following day in yyyy-mm-dd
		// form, rolling over month and year ends.
		String r = this.nextDayCache.get(s);
		if (r == null) {
			Calendar c = Calendar.getInstance();
			c.setTime(Date.valueOf(s));
			c.add(Calendar.DATE, 1);
			r = new Date(c.getTimeInMillis()).toString();
			this.nextDayCache.put(s, r);
		}
		return r;
	}

	/**
	 * 填充元素性质
	 * 
	 * @param info
	 * @param ctrl
	 * @param maxId
	 */
	private void fillItem(MapItemType info, HtmlControl ctrl,
			MutableInteger maxId, ReportFact parent) {
		// 先从事实中查询
		String cname = info.getConcept();
		if (!StringUtils.isEmpty(cname)) {
			Long cid = this.conceptIds.get(cname);
			if (cid != null) {

				int axis = CommonMember.parseMember(info);
				FactPeriod p = resolvePeriod(info);

				boolean done = false;

				// 元素可能存在多个实体
				for (Map<Long, ReportFact[]> ht : this.factIndex) {
					// efs is null when this entity has no facts for the concept; the entity is
					// then skipped.
					ReportFact[] efs = ht.get(cid);
					if (efs == null)
						continue;

					for (ReportFact f : efs) {
						// A fact belongs here only if its parent id equals the enclosing tuple
						// fact's id, or 0 at top level.
						if (f.getParentId() != (parent == null ? 0 : parent
								.getFactId()))
							continue;
						// 轴标志相同且时间相同
						if (f.getAxisFlag() == axis) {
							this.tempPeriod.setPeriod(f.getStartDate(),
									f.getEndDate());
							// Matches an identical period, or an instant fact dated the day before
							// the target end date, e.g. an instant on day D matches a target
							// ending on day D+1.
							if (this.tempPeriod.equals(p)
									|| (this.tempPeriod.isInstant()
											&& StringUtils.equals(
													nextDay(this.tempPeriod
															.getEndDate()),
													p.getEndDate()))) {
								ctrl.setValue(f.getValue());
								this.matchCount++;
								// The first match wins and ends the search across all entities, so
								// later entities cannot override it.
								done = true;
								break;
							}
						}
					}
					if (done) {
						break;
					}
				}
			}
		}

		// Children are filled even when no value was found, under the same parent fact rather than
		// the matched one.
		fillChildren(info, ctrl, maxId, parent);
	}

	/**
	 * 填充模型
	 * 
	 * @param info
	 * @param ctrl
	 */
	private void fillChildren(IMapInfo info, HtmlControl ctrl,
			MutableInteger maxId, ReportFact f) {

		if (info.getChildren() == null)
			return;

		HtmlControl cx = null;
		// 其他属性递归填充
		for (IMapInfo x : info.getChildren()) {
			// Looks for controls with the child's name under ctrl in the current document; when
			// none exist one is appended with the next id, and when several exist the first is
			// used and the count is printed.
			List<HtmlControl> cxs = this.document.getContentControlsFromName(
					x.getName(), ctrl);
			cx = null;
			if (cxs == null || cxs.size() == 0) {
				cx = new HtmlControl(x.getName());
				ctrl.appendChild(cx);
				maxId.increment();
				cx.setId(Integer.toString(maxId.intValue()));
			} else {
				if (cxs.size() == 1) {
					cx = cxs.get(0);
				} else {
					cx = cxs.get(0);
					// 发现多个
					System.out.println("find more child item: " + cxs.size()
							+ " " + x.getName());
				}
			}
			fillInfo(x, cx, maxId, f);
		}

	}

	/**
	 * 填充元组
	 */
	private void fillTuple(MapTuple tuple, HtmlControl ctrl,
			MutableInteger maxId, ReportFact parent) {
		String cname = tuple.getConcept();

		// 先从事实中查询
		if (!StringUtils.isEmpty(cname)) {
			Long cid = this.conceptIds.get(cname);
			if (cid != null) {

				// 元素可能存在多个实体
				for (Map<Long, ReportFact[]> ht : this.factIndex) {
					// efs is null when this entity has no facts for the concept; the entity is
					// then skipped.
					ReportFact[] efs = ht.get(cid);
					if (efs == null)
						continue;

					// 数组中第一个匹配的事实填充原控件，其余填充克隆的控件
					boolean first = true;
					// Every fact of the concept under the given parent yields an instance; since
					// first is reset per entity, each entity's first matching fact fills the
					// original control again.
					for (int c = 0; c < efs.length; c++) {
						ReportFact f = efs[c];
						if (f.getParentId() != (parent == null ? 0 : parent
								.getFactId()))
							continue;
						if (first) {
							first = false;
							// The tuple fact is passed down as parent, so child items only match
							// facts whose parent id is this fact.
							fillChildren(tuple, ctrl, maxId, f);
						} else {
							// Further facts fill their children into a control obtained from
							// ctrl.cloneNew().
							fillChildren(tuple, ctrl.cloneNew(), maxId, f);
						}
					}
				}
			}
		}

	}

	/**
	 * 填充模型
	 * 
	 * @param info
	 * @param ctrl
	 */
	private void fillInfo(IMapInfo info, HtmlControl ctrl,
			MutableInteger maxId, ReportFact f) {

		// 先处理自身模版填充
		if (info instanceof MapItemType) {
			// 元素
			fillItem((MapItemType) info, ctrl, maxId, f);
		} else if (info instanceof MapTuple) {
			// 元组
			fillTuple((MapTuple) info, ctrl, maxId, f);
		} else {
			// 向下递归
			fillChildren(info, ctrl, maxId, f);
		}
	}
}
