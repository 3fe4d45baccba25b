/*
 * Binds the tables and paragraphs of the active Word document to a reference template document, so
 * that the template's content controls and mapping items can be reused to tag the document. run()
 * drives every stage in a fixed order. It builds and orders outline trees for both documents and
 * collects template tables that hold content controls. It then fills the shared ConceptLabelIndex
 * with periods and page-header lines, classifies and splits document tables, and picks candidate
 * templates. Finally it binds at most one template per table and wraps checkbox and top-level
 * paragraphs in copied controls. The fields documentOutlineNodes, tableToTemplate, lastTable,
 * consolidatedSeen and aliasMap carry state from one stage to the next.
 */
package net.obsavex.cloud.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.merge.WdOutlineLevel;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.DocumentStartNode;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineTree;
import org.xbrl.word.tagging.TopVisualElement;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdHeaderInfo;
import org.xbrl.word.tagging.WdHeaderReference;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdRow;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XPathDateSpan;
import org.xbrl.word.template.XmtContexts;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtFile;
import org.xbrl.word.template.XmtInstance;
import org.xbrl.word.template.XmtPeriod;
import org.xbrl.word.template.XmtPeriodDate;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.TaggingType;
import org.xbrl.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

/**
 * One instance serves one TagSummary; the outline, table and map fields are only filled by run(),
 * so the private helpers depend on run() having reached the matching stage.
 */
final class TemplateBinder {
	final TagSummary tagSummary;
	// 当前活动文档
	final WordDocument document;
	// 模板文档
	final WordDocument referenceDocument;
	final XmtTemplate template;
	final DocumentMapping mapping;
	final TaxonomySet taxonomySet;
	final ReportSetting reportSetting;

	// 当前文档大纲树
	private OutlineTree documentOutline;
	// 模板文档大纲树
	private OutlineTree referenceOutline;

	/**
	 * Outline nodes in outline order, with orders assigned by assignOrders; getHeader and
	 * setReportKind search these lists to find the heading that precedes an element.
	 */
	private List<OutlineNode> documentOutlineNodes;
	private List<OutlineNode> referenceOutlineNodes;
	// 模板表格列表
	private java.util.List<TemplateTable> templateTables;
	// 表格 -> 模板表格映射
	private Map<WdTable, TemplateTable> tableToTemplate;
	/**
	 * Maps each non-empty, non-missing header text of a template table to every template table
	 * carrying that text; assignTemplates uses it only as its last fallback.
	 */
	private Map<String, java.util.List<TemplateTable>> textToTemplates;

	/**
	 * Template table of the most recent table that ended with exactly one candidate;
	 * setBindingCandidates uses it to keep a continued table on the same template.
	 */
	private TemplateTable lastTable;
	/**
	 * Built once from template.ini and reused by later bindTable calls; it stays null while the
	 * file is absent or fails to read.
	 */
	private Map<String, String> aliasMap;

	/**
	 * Becomes true once any document table classified as a statement reports itself consolidated;
	 * template tables never change it, and it is passed to every setFinReportKind call.
	 */
	private boolean consolidatedSeen;

	/**
	 * 标注引擎构造器
	 * @param summary TagSummary对象
	 */
	TemplateBinder(TagSummary summary) {
		// Every collaborator comes from the summary; the mapping is switched to axis tagging
		// before any table is read.
		this.referenceDocument = summary.templateDocument;
		this.tagSummary = summary;
		this.document = summary.activeDocument;
		this.template = document.getTemplate();
		this.mapping = document.getMapping();
		this.reportSetting = summary.getReportSetting();
		this.taxonomySet = tagSummary.getReportSetting().getTaxonomySet();
		mapping.setTaggingType(TaggingType.Axis);
	}

	/**
	 * Gives paragraph nodes their document order and places missing nodes just after the paragraph
	 * before them. For example, a paragraph with order 40 followed by two missing nodes gives 40,
	 * 40.01 and 40.02. Missing nodes that come before any paragraph get 0.01, 0.02 and so on, and
	 * nodes of other kinds keep their order without resetting the count.
	 */
	public static java.util.List<OutlineNode> assignOrders(java.util.List<OutlineNode> list) {
		int num = 0;
		int order = 0;
		for (OutlineNode n : list) {
			Object tag = n.getTag();
			if (tag instanceof WdParagraph) {
				order = ((WdParagraph) tag).getDocumentOrder();
				n.setOrder(order);
				num = 0;
			} else {
				if (n.isMissing()) {
					num++;
					n.setOrder(order + 0.01 * num);
				}
			}
		}
		return list;
  	}

	void run() {
		// A single label index is shared by period setup, header loading, template assignment and
		// tagging.
		ConceptLabelIndex label = new ConceptLabelIndex(this);
		consolidatedSeen = false;
		// Document orders must be current before the outlines are loaded, because assignOrders,
		// setReportKind and scanReportKind all compare these orders.
		document.updateOrders();
		// 构建当前文档大纲树
		documentOutline = new OutlineTree();
		// 缓存段落
		documentOutline.setCacheWdParagraph(true);
		documentOutline.loadOutline(document);

		// 生成参考模板文档顺序
		referenceDocument.updateOrders();
		// 构建参考模板文档大纲树
		referenceOutline = new OutlineTree();
		// 缓存段落
		referenceOutline.setCacheWdParagraph(true);
		referenceOutline.loadOutline(referenceDocument);
		// The reference outline is aligned with the document outline before either node list is
		// taken, so getMatchedOutlineNode works on the aligned trees.
		new OutlineProcessor().normalize(referenceOutline, documentOutline);

		documentOutlineNodes = assignOrders(documentOutline.getOutlineList());
		referenceOutlineNodes = assignOrders(referenceOutline.getOutlineList());

		// Template tables must be collected before they are classified, indexed or matched; with
		// none, the summary records an exception and nothing is tagged.
		collectTemplateTables();
		if(templateTables.size() == 0) {
			tagSummary.setTagException(new TagException("模板中没有找到任何表格"));
			return;
		}
		// 收集文档中表格列表
		java.util.List<TemplateBoundTable> tables = new ArrayList<TemplateBoundTable>();
		// Only elements that are WdTable instances become bound tables; their list order is
		// document order, which the lastTable logic relies on.
		for (XdmElement tbl: this.document.getTables()) {
			if(tbl instanceof WdTable)
				tables.add(new TemplateBoundTable((WdTable) tbl));
		}

		// 初始化时期选项
		initPeriods(label);
		loadHeaders(label);

		// The size is read on every pass, so a second half inserted at i + 1 by splitEquityTable
		// is classified on the next pass and can itself be split.
		for(int i = 0; i < tables.size(); i++) {
			TemplateBoundTable table = tables.get(i);
			// 优先给表格赋值类型，诸如资产负债表
			setReportKind(table, documentOutlineNodes, false);
			if(table.needTag()) {
				// 判断是否权益变动表并且项目标题在第16行及以后(可拆为两张独立表格)
				splitEquityTable(table, i, tables);
			}
		}

		// Template tables are classified with isTemplate true, so consolidatedSeen stays driven by
		// document tables only; compacting their columns makes grids comparable with compacted
		// document tables.
		for (TemplateTable table : templateTables) {
			this.setReportKind(table, referenceOutlineNodes, true);
			table.table.normalizeMatrix();
			compactColumns(table.table);
		}

		textToTemplates = new HashMap<String, java.util.List<TemplateTable>>();
		for(TemplateTable tbl : templateTables) {
			OutlineNode[] headers = tbl.getHeaders();
			for(OutlineNode node: headers) {
				if(node.isMissing()) continue;
				String pureText = node.getPureText();
				if (StringUtils.isEmpty(pureText)) continue;
				java.util.List<TemplateTable> list = this.textToTemplates.get(pureText);
				if (list == null) {
					list = new ArrayList<TemplateTable>();
					textToTemplates.put(pureText, list);
				}
				list.add(tbl);
			}
		}

		// Only tables still needing tags get linked templates; these links limit what
		// matchLinkedTables may consider.
		for(TemplateBoundTable table:tables) {
			if(table.needTag())
				this.assignTemplates(table, label, templateTables);
		}

		// Entries are set to null instead of removed so that indexes stay stable during this pass;
		// a table is dropped when it needs no tags or has no linked template above 0.5 similarity.
		int size = tables.size();
		for(int i = 0; i < size; i++) {
			TemplateBoundTable table = tables.get(i);
			if(table.needTag()) {
				if (this.filterTaggable(table, label) == null) {
					tables.set(i, null);
				}
			} else {
				tables.set(i, null);
			}
		}

		// Tagging runs in document order, so lastTable always refers to the nearest earlier table
		// that settled on one candidate.
		for (TemplateBoundTable table : tables) {
			if (table == null || !table.needTag()) continue;
			tagTable(table, label);
		}

		// After table tagging the document is put back into axis mode with its axis marked
		// uninitialized, so the axis is rebuilt from the new bindings.
		document.getMapping().setTaggingType(TaggingType.Axis);
		document.setAxisInitialized(false);

		// 缓存单元格控件
		document.cacheCellControls();
		// 使其刷新控件标注缓存
		document.getContentControl("DUMMY", null);

		// Paragraph wrapping runs last, after the cell control cache has been refreshed.
		this.wrapCheckboxes(label);
	}

	/**
	 * 替换复选框
	 * @param label 标签索引对象
	 */
	private void wrapCheckboxes(ConceptLabelIndex label) {
		// Finds short document paragraphs containing "适用" under a heading that matches a template
		// heading. It then locates the same spot in the template by the nearest non-blank
		// paragraph before it, and wraps the document paragraph with the template's custom
		// checkbox item.
		java.util.List<WdParagraph> documentParagraphs = XdmHelper.getChildVisualParagraphs(document, null);
		java.util.List<WdParagraph> referenceParagraphs = XdmHelper.getChildVisualParagraphs(referenceDocument, null);

		int i = -1;

		for (WdParagraph p : documentParagraphs) {
			i++;
			String s = p.getInnerText();
			// Only paragraphs shorter than 100 characters that contain "适用" are treated as
			// applicability choices.
			if (s.length() >= 100) continue;
			if (!s.contains("适用")) continue;

			WdParagraph content = null;
			OutlineNode header = p.getHeader(documentOutlineNodes);
			if (header == null) continue;
			// The first paragraph has no predecessor to anchor on, so it is skipped.
			if (i == 0) continue;
			// 查看匹配模板大纲
			OutlineNode matchNode = this.referenceOutline.getMatchedOutlineNode(header, this.template);
			if (matchNode == null) continue;

			// Walks back to the nearest non-blank paragraph; the first step re-reads i - 1, and
			// when everything back to index 0 is blank, paragraph 0 is used as the anchor.
			int i2 = i - 1;
			// 查找上一个非空段落
			WdParagraph prev = documentParagraphs.get(i2);
			s = prev.getInnerText();
			int offset = 1;

			while (s.trim().length() == 0 && i - offset > -1) {
				i2 = i - offset;
				prev = documentParagraphs.get(i2);
				s = prev.getInnerText();

				offset++;
			}

			WdParagraph active = matchNode.getActiveParagraph();
			if (null == active) continue;
			// The template heading paragraph must be found and must not be the last paragraph,
			// because the scan below reads the paragraph after each candidate.
			int ioff = referenceParagraphs.indexOf(active);
			if ((ioff == -1) || (ioff == referenceParagraphs.size() - 1)) continue;
			active = referenceParagraphs.get(ioff);

			// Starting at the template heading, looks for a paragraph whose text equals the
			// anchor's and whose next paragraph contains both "适用" and "不适用"; that next paragraph
			// is the template counterpart.
			for (; ioff < referenceParagraphs.size() - 1; ioff++) {
				WdParagraph rp = referenceParagraphs.get(ioff);
				if (rp == null) continue;
				if (!StringUtils.equals(rp.getInnerText2(), prev.getInnerText2())) continue;
				WdParagraph p2 = referenceParagraphs.get(ioff + 1);
				String s2 = p2.getInnerText();
				if ((!s2.contains("适用")) || (!s2.contains("不适用"))) continue;
				content = p2;
				break;
			}

			if (content == null) continue;

			// The candidates are the content controls inside the counterpart plus the control
			// enclosing it; the first one mapped as a CustomCheckbox with non-empty select options
			// is applied.
			java.util.List sdts = XdmHelper.GetTypedChildren(content, "sdt");
			WdContentControl cc = content.getParentControl();
			if (cc != null) sdts.add(cc);
			for (Iterator sdtIt = sdts.iterator(); sdtIt.hasNext(); ) {
				cc = (WdContentControl) sdtIt.next();
				MapItemType item = mapping.getItem(cc.getTag());
				if ((item == null) || (item.getControlType() != ControlType.CustomCheckbox) || (StringUtils.isEmpty(item.getSelectOptions())))
					continue;
				p.wrapControl(item);
				break;
			}
		}

		wrapTopLevelControls(label);
	}

	/**
	 * Returns false only for a paragraph whose text is blank and which holds no control; tables
	 * and other elements always count as content.
	 */
	private boolean hasContent(TopVisualElement p) {
		if ((p.isParagraph()) && ((p instanceof WdParagraph))) {
			WdParagraph p1 = (WdParagraph) p;
			if ((p1.getInnerText2().trim().length() == 0) && (!p1.isWithControl())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Decides whether a document element stands at the same place as a template element.
	 * Paragraphs that both hold controls match on a shared mapped parent tag, or when a mapped
	 * child control tag can be found from p2. Paragraphs without controls match on equal trimmed
	 * text. A plain p1 also matches a controlled non-body-text p2 with the same text.
	 */
	private boolean isCorresponding(TopVisualElement e1, TopVisualElement e2) {
		if (e1 == null) return false;
		if (e2 == null) return false;

		if ((e1 instanceof WdParagraph) && (e2 instanceof WdParagraph)) {
			WdParagraph p1 = (WdParagraph) e1;
			WdParagraph p2 = (WdParagraph) e2;

			if (p1.isWithControl() == p2.isWithControl()) {
				if (p1.isWithControl()) {
					WdContentControl cc1 = p1.getParentControl();
					WdContentControl cc2 = p2.getParentControl();
					if ((cc1 != null) && (cc2 != null) &&
							(StringUtils.equals(cc1.getTag(), cc2.getTag())) && (this.mapping.getItem(cc1.getTag()) != null))
						return true;
					java.util.List sdts = XdmHelper.GetTypedChildren(p1, "sdt");
					for (Iterator sdtIt = sdts.iterator(); sdtIt.hasNext(); ) {
						WdContentControl cc = (WdContentControl) sdtIt.next();
						MapItemType item = this.mapping.getItem(cc.getTag());
						if ((item == null) ||
								(p2.getOwnerDocument().getContentControlFromName(cc.getTag(), p2) == null))
							continue;
						return true;
					}
				} else if (!p2.isWithControl()) {
					return StringUtils.equals(p1.getInnerText2().trim(), p2.getInnerText2().trim());
				}
			} else if ((!p1.isWithControl()) && (p2.isWithControl()) &&
					(p2.getOutlineLevel() != WdOutlineLevel.wdOutlineLevelBodyText.level()) &&
					(StringUtils.equals(p1.getInnerText2().trim(), p2.getInnerText2().trim()))) {
				return true;
			}

			// Fallback for the remaining paragraph cases: any template paragraph without a control
			// whose trimmed text equals p1's matches.
			if ((!p2.isWithControl()) && (StringUtils.equals(p1.getInnerText2().trim(), p2.getInnerText2().trim())))
				return true;
		}
		// For tables, only the first cell holding a content control decides: a match needs t2 to
		// resolve that control's tag. A table with no controls, or a pairing of a table with a
		// paragraph, does not match.
		if ((e1 instanceof WdTable) && (e2 instanceof WdTable)) {
			WdTable t2 = (WdTable) e2;
			WdTable t1 = (WdTable) e1;

			for (WdRow row : t1.getRows()) {
				for (WdCell cell : row.getCells()) {
					WdContentControl cc = cell.getContentControl();
					if (cc == null) continue;
					if (!(t2.getContentControlFromName(cc.getTag()) instanceof WdContentControl)) return false;
					return true;
				}

			}

		}

		return false;
	}

	/**
	 * For each uncontrolled top-level document element under a heading matched in the template, it
	 * collects the run of following elements under that same heading. It then finds the template
	 * element right after the counterpart of the preceding content element, and wraps the whole
	 * run in a new control carrying that element's Default mapping item.
	 */
	private void wrapTopLevelControls(ConceptLabelIndex label) {
		List topEles = XdmHelper.getTopVisualElements(document.getDocumentElement(), null);
		List topEles2 = XdmHelper.getTopVisualElements(referenceDocument, null);

		TopVisualElement[] destChildren = (TopVisualElement[]) topEles.toArray(new TopVisualElement[topEles.size()]);
		TopVisualElement[] srcChildren = (TopVisualElement[]) topEles2.toArray(new TopVisualElement[topEles2.size()]);

		for (int i = 0; i < destChildren.length; i++) {
			TopVisualElement e = destChildren[i];
			if (e.isWithControl())
				continue;
			OutlineNode node = e.getHeader(this.documentOutlineNodes);
			if (node == null) continue;
			if (i == 0) continue;
			OutlineNode node2 = this.referenceOutline.getMatchedOutlineNode(node, this.template);
			// The heading paragraph of a matched heading is never wrapped.
			if (node2 != null && node.getActiveParagraph() == e)
				continue;
			List controls = new ArrayList();
			int x = i;
			controls.add(e);
			int level = node.getEffectiveLevel();
			// 收集同一标题下的后续元素，跳过未匹配的更深层级标题下的元素
			for (int i2 = i + 1; i2 < destChildren.length; i2++) {
				TopVisualElement e2 = destChildren[i2];
				if (e2.isWithControl())
					break;
				OutlineNode cur = e2.getHeader(this.documentOutlineNodes);
				if (cur == null)
					break;
				if (cur == node) {
					controls.add(e2);
				} else {
					if (cur.getEffectiveLevel() <= level)
						break;
					if (this.referenceOutline.getMatchedOutlineNode(cur, this.template) != null)
						break;
				}
			}

			// The outer index advances by the number of collected elements, so the elements after
			// the start are not tried again as starts.
			i = x + controls.size() - 1;

			if (((Object) node) instanceof DocumentStartNode) continue;
			if (node2 == null) continue;
			if (node.getActiveParagraph() == e) {
				i = x;
				continue;
			}
			// The anchor is the nearest earlier element with content; when there is none,
			// isCorresponding returns false and nothing is wrapped.
			TopVisualElement lastNonEmpty = null;
			for (int ix = x - 1; ix > -1; ix--) {
				TopVisualElement ee = destChildren[ix];
				if (ee == null || !this.hasContent(ee))
					continue;
				lastNonEmpty = ee;
				break;
			}
			WdParagraph p = node2.getActiveParagraph();
			if (p == null)
				continue;
			int ioff = ArrayUtils.indexOf(srcChildren, p, 0);
			if ((ioff == -1) || (ioff == srcChildren.length - 1))
				continue;
			p = null;
			// Scans forward from the template heading for an element corresponding to the anchor
			// whose next element is a paragraph carrying a control.
			for (; ioff < srcChildren.length - 1; ioff++) {
				TopVisualElement srcEle2 = srcChildren[ioff];
				if (srcEle2 == null)
					continue;
				if ((!this.isCorresponding(lastNonEmpty, srcEle2)) ||
						(!srcChildren[(ioff + 1)].isParagraph()) || (!srcChildren[(ioff + 1)].isWithControl()))
					continue;
				p = (WdParagraph) srcChildren[(ioff + 1)];
				break;
			}

			if (p == null)
				continue;
			// Only the first control whose mapping item has the Default control type is used. The
			// wrapper is inserted before the first collected element, and then every collected
			// element is moved into it in order.
			java.util.List sdts = XdmHelper.GetTypedChildren(p, "sdt");
			WdContentControl cc = p.getParentControl();
			if (cc != null) sdts.add(cc);
			for (Iterator sdtIt = sdts.iterator(); sdtIt.hasNext(); ) {
				WdContentControl cc2 = (WdContentControl) sdtIt.next();
				MapItemType item = this.mapping.getItem(cc2.getTag());
				if ((item == null) || (item.getControlType() != ControlType.Default))
					continue;
				WordDocument doc = this.document;
				WdContentControl wrapper = doc.createContentControl(item);
				XdmElement dest = wrapper.getContent();
				XdmElement first = (XdmElement) controls.get(0);
				first.getParent().insertBefore(wrapper, first);
				dest.appendChild(first);
				for (int m = 1; m < controls.size(); m++) {
					dest.appendChild((XdmElement) controls.get(m));
				}
				doc.addNewTagControls(wrapper);
				break;
			}
		}
	}

	/**
	 * Removes grid columns that no row uses as a column of its own, which leaves tables with the
	 * same visible layout with the same column count. A column is kept as soon as one row has a
	 * cell at that index with span exactly 1. Otherwise, every cell there spanning more than one
	 * column has its owning cell's span reduced by one. For example, a column where each row's
	 * cell spans 2 leaves those owners with span 1.
	 */
	private void compactColumns(WdTable table) {
		table.normalizeMatrix();
		java.util.List<WdLogicRow> rows = table.getLogicRows();
		boolean compact = false;

		// Removing column i shifts later columns left; they were checked already, so the loop goes
		// on with column i - 1 on the rebuilt matrix.
		for (int i = table.getColumnCount() - 1; i > -1; i--) {
			boolean remove = true;
			for (int j = 0; j < rows.size(); j++) {
				WdLogicRow row = rows.get(j);
				// Rows shorter than the column index hold no cell there and neither keep nor
				// change the column.
				if (i >= row.getCells().size())
					continue;
				WdLogicCell cell = row.get(i);
				if (cell.getGridSpanCount() != 1) continue;
				remove = false;
				break;
			}

			if (!remove) continue;
			compact = true;

			for (int j = 0; j < rows.size(); j++) {
				WdLogicRow row = rows.get(j);
				if (i >= row.getCells().size())
					continue;
				WdLogicCell cell = row.get(i);
				if (cell.getGridSpanCount() <= 1)
					continue;
				WdCell pr = cell.GetBackCell(j, i, row);
				pr.setGridSpanCount(pr.getGridSpanCount() - 1);
			}

			// The matrix and logical rows are rebuilt after each removal, because the span changes
			// alter where every later cell falls.
			table.reset();
			table.normalizeMatrix();
			rows = table.getLogicRows();
		}

		if (!compact) return;
		table.reset();
		table.normalizeMatrix();
	}

	/**
	 * Cuts an equity-change table in two at the first logical row, at index 16 or later, whose
	 * first cell reads "项目". A deep copy is inserted right after the original. The original keeps
	 * the rows before that index and the copy keeps the rest; for "项目" at row 20, these are rows
	 * 0–19 and rows 20 onward. The copy is then registered right after the original with the same
	 * kind and heading.
	 */
	private void splitEquityTable(TemplateBoundTable table, int index, java.util.List<TemplateBoundTable> tables) {
		if ((table.getFinReportKind() == null) || (!table.getFinReportKind().contains("权益变动表")))
			return;
		table.table.normalizeMatrix();
		compactColumns(table.table);

		java.util.List<WdLogicRow> rows = table.table.getLogicRows();
		int i = 16;
		while (i < rows.size()) {
			WdLogicRow row = rows.get(i);
			if (StringUtils.equals(row.getCell(0).getPureText(), "项目")) {
				try {
					WdTable table2 = (WdTable) table.table.getOwnerDocument().importNode(table.table, true);
					table.table.getParent().insertAfter(table2, table.table);

					TemplateBoundTable binding = new TemplateBoundTable(table2);
					binding.setFinReportKind(table.getFinReportKind(), consolidatedSeen);
					binding.setHeaderNode(table.getHeaderNode());

					java.util.List<WdRow> rows2 = table.table.getRows();
					// rows2 is read once before removal, so index j still refers to the same row
					// as rows are deleted.
					for (int j = i; j < rows2.size(); j++) {
						WdRow row2 = rows2.get(j);
						row2.getParent().removeChild(row2);
					}
					table.table.reset();
					rows2 = table2.getRows();
					for (int j = 0; j < i; j++) {
						WdRow row2 = rows2.get(j);
						row2.getParent().removeChild(row2);
					}
					table2.reset();

					tables.add(index + 1, binding);
					break;
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				break;
			}

			i++;
		}
	}

	/**
	 * 标注指定的表格
	 * @param table 标注表格
	 * @param label 标签索引对象
	 */
	private void tagTable(TemplateBoundTable table, ConceptLabelIndex label) {
		// Works on a copy of the candidates found by filterTaggable, so the narrowing below leaves
		// table.bindingTables intact.
		java.util.List<BindingTable> boundTables = new ArrayList<BindingTable>(table.bindingTables);
		this.setBindingCandidates(table, label, boundTables);
		if(boundTables.size() ==1){
			// 只有一个匹配的表格
			BindingTable selectedTable = boundTables.get(0);
			// The candidate is recorded, linked to the table and its template marked bound before
			// the report-type check, so a table skipped for its type still uses up that template.
			this.lastTable = tableToTemplate.get(selectedTable.getTable());
			selectedTable.setBinding(table);
			TemplateTable templateTable = this.tableToTemplate.get(selectedTable.table);
			if (templateTable != null) {
				templateTable.setBound(true);
			}

			// Type codes "annotation", "audit" and "statement" bind only candidates of the
			// matching kind; any other code binds every candidate.
			if (("annotation".equals(this.tagSummary.getTypeCode())) && (!selectedTable.isAnnotation())
					|| (("audit".equals(this.tagSummary.getTypeCode())) && (!selectedTable.isAudit())))
				return;
			if (("statement".equals(this.tagSummary.getTypeCode())) && (!selectedTable.isStatement()))
				return;
			bindTable(table, label, selectedTable);
		}
	}

	/**
	 * 判断表格是否可进行标注
	 * @param table 表格标注对象
	 * @param label Label标签索引对象
	 * @return  可标注时返回该表格，否则返回null
	 */
	private TemplateBoundTable filterTaggable(TemplateBoundTable table, ConceptLabelIndex label) {
		// The grid is normalized before similarity is measured against the linked templates.
		table.table.normalizeMatrix();

		java.util.List<BindingTable> tables = this.matchLinkedTables(table, label);
		if (tables.size() == 0)
			// 没有匹配的模板表格，不予标注
			return null;
		return table;
	}

	// 为指定表格设置可标注的XBRL事实项列表
	private void setBindingCandidates(TemplateBoundTable table, ConceptLabelIndex label, java.util.List<BindingTable> tables) {
		// Narrows the candidates in place to at most one. When a continued table shares its kind
		// with lastTable and exactly one candidate targets lastTable's template, only that
		// candidate is kept. Otherwise candidates whose template or binding is already used are
		// dropped. The only exception is a single candidate with combined similarity above 0.8.
		Collections.sort(tables);
		if ((!StringUtils.isEmpty(table.getFinReportKind())) && (table.isContinueTable()) && (this.lastTable != null) &&
				(StringUtils.equals(table.getFinReportKind(), this.lastTable.getFinReportKind()))) {
			int total = 0;
			WdTable lastTable = this.lastTable.getTable();
			for (BindingTable tbl2 : tables) {
				if (tbl2.getTable() == lastTable) {
					total++;
				}
			}
			if (total == 1) {
				for (int i2 = tables.size() - 1; i2 > -1; i2--) {
					BindingTable tbl2 = tables.get(i2);
					if (tbl2.getTable() == lastTable) continue;
					tables.remove(i2);
				}

				return;
			}
		}

		int size = tables.size();
		for(int i = size - 1; i > -1; i--) {
			BindingTable tb = tables.get(i);
			TemplateTable template = tableToTemplate.get(tb.getTable());
			// 仅有一个匹配表格且相似度高于0.8时，保留已绑定的模板表格
			if(size == 1 && template.isBound() && tb.computeCombinedSimilarity() > 0.8) {
				continue;
			}
			if(template.isBound() || tb.getBinding() != null) {
				tables.remove(i);
			}
		}

		// When templates are linked, the first candidate (in linked order) for a linked template
		// whose kind agrees with a non-empty table kind is preferred; entries after the first that
		// differ from it are removed.
		if(table.templateTables != null && table.templateTables.size() > 0) {
			// 有表格使用了该模板，那么只能使用有引用关系的表格
			BindingTable tb = null;
			for(TemplateTable tl: table.templateTables) {
				for(BindingTable tb2: tables) {
					if(tb2.getTable() == tl.getTable()) {
						if(!StringUtils.isEmpty(table.getFinReportKind())) {
							if(!StringUtils.equals(table.getFinReportKind(), tb2.getFinReportKind())) {
								continue;
							}
						}
						tb = tb2;
						break;
					}
				}
				if(tb != null) {
					break;
				}
			}
			if(tb != null) {
				for(int i = tables.size() - 1; i > 0; i--) {
					BindingTable t = tables.get(i);
					if(tb != t) {
						tables.remove(i);
					}
				}
			}
		}

		// Whatever remains, only the first candidate in the sorted order survives.
		for(int i = tables.size() - 1; i > 0; i--) {
			BindingTable tb = tables.get(i);
			tables.remove(i);
		}

		// The survivor is dropped when the kinds differ and exactly one of them is empty. For
		// example, a "合并资产负债表" table with a candidate of empty kind is dropped, while two
		// different non-empty kinds are kept.
		if(tables.size() > 0) {
			BindingTable tb = tables.get(0);
			if(!StringUtils.equals(table.getFinReportKind(), tb.getFinReportKind())) {
				boolean kindEmpty = StringUtils.isEmpty(tb.getFinReportKind());
				boolean kind2Empty = StringUtils.isEmpty(table.getFinReportKind());
				if(kindEmpty != kind2Empty) {
					tables.remove(0);
				}
			}
		}
	}

	// 收集模板文档表格列表
	private void collectTemplateTables() {
		// Only template tables containing at least one content control become templates; their own
		// controls are ignored when comparing, and tableToTemplate lets bindings be traced back to
		// them.
		this.templateTables = new ArrayList<TemplateTable>();
		this.tableToTemplate = new HashMap<WdTable, TemplateTable>();

		for(XdmElement node: this.referenceDocument.getTables())
		{
			WdTable tbl = (WdTable) node;
			if (XdmHelper.descendantAny(tbl, WordDocument.sdt) != null) {
				TemplateTable tb = new TemplateTable(tbl);
				tb.setIgnoreContentControl(true);
				tbl.normalizeMatrix();
				
				templateTables.add(tb);
				tableToTemplate.put(tbl, tb);
			}
		}
	}

	// 返回模板文档匹配表格列表
	private java.util.List<BindingTable> matchTables(TemplateBoundTable table, ConceptLabelIndex2 label) {
		// 匹配的表格列表
		java.util.List<BindingTable> result = new ArrayList<BindingTable>();
		// Considers every unbound template and keeps those above 0.5 similarity, storing the cell
		// match ratio as the second similarity.
		for(TemplateTable tb: this.templateTables) {
			if(tb.isBound()) continue;
			BindingTable binding = tb.buildBindingTable(table.table);
			if (binding.similarity > 0.5) {
				binding.setSecondSimilarity(binding.calcCellMatchRatio(table.table));
				result.add(binding);
			}
		}

		return result;
	}

	// 只匹配指定的模板表格（templateTables）
	private java.util.List<BindingTable> matchLinkedTables(TemplateBoundTable table, ConceptLabelIndex knowledge) {
		java.util.List result = new ArrayList<BindingTable>();
		java.util.List<TemplateTable> references = table.templateTables;
		if((references == null || references.size() == 0)) {
			table.bindingTables = result;
			return result;
		}
		for(TemplateTable tb: references) {
			BindingTable binding = tb.buildBindingTable(table.table);
			if (binding.similarity > 0.5D) {
				binding.setSecondSimilarity(
						binding.calcCellMatchRatio(table.table));
				result.add(binding);
			}
		}
		table.bindingTables = result;
		return result;
	}

	// 计算模板表格
	private void assignTemplates(TemplateBoundTable table, ConceptLabelIndex label, java.util.List<TemplateTable> templates) {
		// Tries rules in order and stops at the first one that links anything. Non-recurring-gain
		// headings link to each other first. Then a top header is required, and templates are
		// linked by equal kind and top-header text, by top-header text alone, and by kind alone.
		// Last comes the header-text index.
		if ((table.getHeaderNode() != null) && (table.getHeaderNode().getPureText().contains("非经常性损益"))) {
			for (TemplateTable tb : templates) {
				if ((tb.getHeaderNode() != null) && (tb.getHeaderNode().getPureText().contains("非经常性损益"))) {
					table.addTemplateTable(tb);
				}
			}
			if ((table.templateTables != null) && (table.templateTables.size() > 0)) {
				return;
			}
		}
		// Without a non-empty top-header text, no rule after the non-recurring-gain one is tried,
		// including the header-text index.
		if(table.getTopHeader() ==null ){
			return;
		}
		String topText = table.getTopHeader().getPureText();
		if(StringUtils.isEmpty(topText)){
			return;
		}
		String title = table.getFinReportKind();
		
		boolean selected = false;

		if ((!StringUtils.isEmpty(title))) {
			for (int i = 0; i < templates.size(); i++) {
				TemplateTable tb = templates.get(i);
				if ((tb != null) &&
						(StringUtils.equals(title, tb.getFinReportKind())) && 
						(tb.getTopHeader() !=null ) &&
						(StringUtils.equals(topText, tb.getTopHeader().getPureText()))) {
						table.addTemplateTable(tb);
						selected = true;
				}
			}
		}

		if (!selected) {
			for (int i = 0; i < templates.size(); i++) {
				TemplateTable tb = templates.get(i);
				if ((tb != null) && (tb.getTopHeader() !=null ) && (StringUtils.equals(topText, tb.getTopHeader().getPureText())))
				{
					table.addTemplateTable(tb);
					selected = true;
				}
			}
		}
		if ((!selected) && (!StringUtils.isEmpty(title))) {
			for (int i = 0; i < templates.size(); i++) {
				TemplateTable tb = templates.get(i);
				if ((tb != null) && (StringUtils.equals(title, tb.getFinReportKind())))
				{
					table.addTemplateTable(tb);
					selected = true;
				}
			}
		}

		if (!selected) {

			// Headers are walked from the last to the first, and templates are added for every
			// header text found in the index, not only the first hit.
			OutlineNode[] headers = table.getHeaders();
			for(int i = headers.length - 1; i > -1; i--) {
				OutlineNode node = headers[i];
				if(node.isMissing()) continue;
				if(StringUtils.isEmpty(node.getPureText())) {
					continue;
				}
				java.util.List<TemplateTable> l = this.textToTemplates.get(node.getPureText());
				if(l != null) {
					for(TemplateTable t : l) {
						table.addTemplateTable(t);
						selected = true;
					}
				}
			}
		}
	}

	private void bindTable(TemplateBoundTable table, ConceptLabelIndex label, BindingTable binding) {
		// Aliases from template.ini act as concept-name overrides for the mapping filler before
		// the table is bound.
		TableMappingFiller tmf = new TableMappingFiller(document, referenceDocument);

		String templatePath = reportSetting.getTemplatePath();
		File f = new File(StorageGate.makePath(templatePath, "template.ini"));
		if(f.exists()) {
			if(this.aliasMap == null) {
				try {
					IniReader iniReader = new IniReader(f.getAbsolutePath());
					Map<String, String> map = new HashMap<String, String>();

					// Each key in the "alias" section maps to itself, and each '|'-separated value
					// maps to the key. For example, key A with value "x|y" gives x→A, y→A and A→A.
					for(String n: iniReader.getKeys("alias")) {
						n = n.intern();
						String[] concepts = StringUtils.split(iniReader.getValue("alias", n), '|');
						for(String s: concepts) {
							map.put(s.intern(), n);
						}
						map.put(n, n);
					}
					this.aliasMap = map;
					if(map.size() > 0) {
						tmf.context.setOverrides(map);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				tmf.context.setOverrides(aliasMap);
			}
		}
		
		tmf.bind(table, binding);
	}

	/**
	 * Reads each "default" page header of the document from its package part and stores its
	 * top-level element texts, one per line, as header info on the label index. A header that
	 * fails to load is printed and skipped.
	 */
	private void loadHeaders(ConceptLabelIndex label) {
		java.util.List<WdHeaderReference> headers = document.getHeaders();
		if ((headers == null) || (headers.size() == 0)) return;

		for(WdHeaderReference r: headers) {
			String hType = r.getHeaderType();
			if("default".equals(hType)) {
				// The header reference id is resolved through the main document part's
				// relationships to find the header part in the package.
				PackageRelationship headerRel = tagSummary.documentPart.getRelationship(r.getRefId());
				if(headerRel != null) {
					try {
						WdHeaderInfo hf = new WdHeaderInfo(hType);
						PackagePartName pp = PackagingURIHelper.createPartName(headerRel.getTargetURI());

						InputStream inStream = tagSummary.opcPackage.getPart(pp).getInputStream();
						WordDocument hDoc = new WordDocument();
						hDoc.load(inStream);

						for(XdmNode node = hDoc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
							if (!node.isElement()) continue;
							String s = node.getInnerText();
							hf.addLine(s);
						}
						hf.prepare();
						label.headerInfos.add(hf);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	// 初始化期间
	private void initPeriods(ConceptLabelIndex label) {
		XmtInstance inst = template.getInstance();
		java.util.List<XmtDts> dtsArr = inst.getAllDts();

		// With no DTS, one is built from the entry file. If that is missing or not a schema, the first
		// schema in the set is used; a DTS with no schema keeps no files.
		if (dtsArr.size() == 0) {
			XmtDts dts = new XmtDts(inst);
			dtsArr.add(dts);
			XmtFile dtsFile = new XmtFile(dts);
			dtsFile.localFile = HttpUtility.toLocalPath(taxonomySet.getEntryFile());
			IXbrlDocument doc = taxonomySet.getDocument(taxonomySet.getEntryFile());
			if (!(doc instanceof XbrlSchema)) {
				IXbrlDocument[] arr = taxonomySet.getDocuments();
				for(int i = 0; i < arr.length; i++) {
					IXbrlDocument d = arr[i];
					if (!(d instanceof XbrlSchema)) continue;
					doc = d;
					break;
				}
			}
			if ((doc instanceof XbrlSchema)) {
				XbrlSchema xs = (XbrlSchema) doc;
				dtsFile.localFile = HttpUtility.toLocalPath(doc.getBaseURI());
				dtsFile.namespaceURI = xs.getTargetNamespace();
				dtsFile.prefix = xs.getPrefixOfNamespace(dtsFile.namespaceURI);
				dts.getFiles().add(dtsFile);
			}
		}
		// Non-empty report settings override the template's scheme, identifier and report start
		// and end dates.
		XmtContexts contexts = template.getInstance().getContexts();

		if (!StringUtils.isEmpty(reportSetting.getDefaultScheme())) {
			contexts.scheme = reportSetting.getDefaultScheme();
		}
		if (!StringUtils.isEmpty(reportSetting.getDefaultIdentifier())) {
			contexts.company = reportSetting.getDefaultIdentifier();
		}
		if (!StringUtils.isEmpty(reportSetting.getReportStartDate())) {
			contexts.reportStartDate = reportSetting.getReportStartDate();
		}
		if (!StringUtils.isEmpty(reportSetting.getReportEndDate())) {
			contexts.reportEndDate = reportSetting.getReportEndDate();
		}

		// Adds the "上年末" and "上年初" dates only when the template lacks them; the periods below
		// refer to these names.
		if (contexts.getConfigDate("上年末") == null) {
			XmtPeriodDate pd = new XmtPeriodDate(contexts);
			pd.name = "上年末";
			pd.calcMethod = XPathDateSpan.MinusP1Y1231;
			contexts.addPeriodDate(pd);
		}
		if (contexts.getConfigDate("上年初") == null) {
			XmtPeriodDate pd = new XmtPeriodDate(contexts);
			pd.name = "上年初";
			pd.calcMethod = XPathDateSpan.MinusP1Y0101;
			contexts.addPeriodDate(pd);
		}

		java.util.List<XmtPeriod> periods = contexts.getPeriods();

		XmtPeriod p1 = null;
		XmtPeriod p2 = null;
		XmtPeriod p3 = null;

		// Picks the prior year-end, prior-year and prior year-start periods by any of their
		// accepted names; when several share a role, the last one in the list wins.
		for (XmtPeriod p : periods) {
			if (("上年期末数".equals(p.name)) || ("年初数".equals(p.name)))
				p1 = p;
			else if (("上期数".equals(p.name)) || ("上年数".equals(p.name)))
				p2 = p;
			else if (("上年年初数".equals(p.name)) || ("上期期初数".equals(p.name))) {
				p3 = p;
			}
		}

		// Missing periods are created with fixed names: an instant at "上年末", an instant at "上年初",
		// and a duration from "上年初" to "上年末".
		if (p1 == null) {
			p1 = new XmtPeriod(contexts);
			p1.instant = "上年末";
			p1.name = "上年期末数";
			contexts.addPeriod(p1);
		}
		if (p3 == null) {
			p3 = new XmtPeriod(contexts);
			p3.instant = "上年初";
			p3.name = "上年年初数";
			contexts.addPeriod(p3);
		}
		if (p2 == null) {
			p2 = new XmtPeriod(contexts);
			p2.startDate = "上年初";
			p2.endDate = "上年末";
			p2.name = "上年数";
			contexts.addPeriod(p2);
		}

		// The label index receives the names actually chosen, so a template period named "年初数"
		// becomes headerTitle unchanged.
		label.headerTitle = p1.name;
		label.headerSubtitle = p2.name;
		label.headerNote = p3.name;
	}

	// 设置大纲类型
	private void setReportKind(BaseTable table, java.util.List<OutlineNode> list, boolean isTemplate) {
		// The heading of a table is the last outline node whose order does not exceed the table's
		// order. For nodes at 10, 25 and 40 and a table at 30, the loop stops at 40 and uses the
		// node at 25. A table with order -1, or with no later node or end marker, gets no heading.
		int order = table.getTable().getDocumentOrder();
		if (order == -1) return;
		OutlineNode txt = null;
		for(OutlineNode r: list) {
			if ((r.getOrder() > order) || (r.isEnd()))
			{
				table.setHeaderNode(txt);
				if (txt != null) {
					String text = txt.getPureText();
					// A heading naming one of the four statements sets the kind, and only document
					// tables can turn consolidatedSeen on.
					if ((text.contains("资产负债表")) || (text.contains("利润表")) || 
							(text.contains("现金流量表")) || (text.contains("权益变动表")))
					{
						table.setFinReportKind(text, this.consolidatedSeen);
						if (!isTemplate) {
							this.consolidatedSeen = (this.consolidatedSeen || table.isConsolidated());
						}
						
					}
					
					// Under a "财务报表" heading, or a heading whose parent has that text, the text
					// between the heading and the table can refine the kind.
					if ((text.contains("财务报表")) || 
							((txt != null) && (txt.getParentNode() != null) && (txt.getParentNode().getPureText().contains("财务报表"))) ){
						// 扫描标题至表格之间的文本
						scanReportKind(table, (XdmNode) txt.getTag(), isTemplate);
					}
					break;
				}
			}
			txt = r;
		}
	}
	
	/**
	 * Walks forward through the siblings of the heading node until the table or its document order
	 * is reached, skipping tables. Each sibling whose trimmed text names one of the four
	 * statements sets the kind again, so the last such sibling before the table decides. Text that
	 * is null is reported on standard error and skipped.
	 */
	private void scanReportKind(BaseTable table, XdmNode begin, boolean isTemplate) {
		WdTable tbl = table.getTable();
		int order = 0;
		int docOrder = table.getTable().getDocumentOrder();
		XdmNode pr = begin;

		while ((pr != null) && (pr != tbl) && (pr.getDocumentOrder() < docOrder) && (order <= 100)){
			if((pr != null) && (!(pr instanceof WdTable))) {
				String text = pr.getInnerText();
				if(text == null) {
					System.err.println("DOM.innerText == NULL " + pr.getClass());
				} else {
					text = text.trim();
					if ((text.contains("资产负债表")) || (text.contains("利润表")) ||
							(text.contains("现金流量表")) || (text.contains("权益变动表")))
					{
						table.setFinReportKind(text, consolidatedSeen);
						if (!isTemplate) {
							consolidatedSeen = (consolidatedSeen || table.isConsolidated()); 
						}
					}
				}
			}
			
			pr = pr.getNextSibling();
		}
	}
}
