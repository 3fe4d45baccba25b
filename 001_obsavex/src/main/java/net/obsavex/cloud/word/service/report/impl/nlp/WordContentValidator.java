/*
 * Compares totals in the financial notes of a Word report with the matching row of the main
 * statement table. check prepares the NlpContext and calls validateFinancialNotes, which builds an
 * outline, finds the consecutive headings 财务报告, 审计报告, 财务报表 and then the first later table headed
 * 项目 and 附注. Rows of that table are keyed by first-cell text; later outline nodes are matched to a
 * row by their own or their parent's text, and the total of the node's first table is compared
 * with the row's third cell. Differences become warnings in the ValidateResult.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineTree;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdLogicTable;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdRow;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;

import system.lang.CLRString;
import system.qizx.api.QName;

/**
 * Word文档内容校验
 */
public class WordContentValidator {
	private static final Logger logger = Logger.getLogger(WordContentValidator.class);
	private XbrlInstance xbrl;
	private WordDocument document;
	private ValidateResult result;
	private NlpContext nlpContext;
	private LevelContext levelContext;
	private Map<QName, List<Fact>> factsByName;
	private TaxonomySet taxonomy;

	public WordContentValidator(WordDocument document, XbrlInstance xbrl, ValidateResult result) {
		this.xbrl = xbrl;
		this.result = result;
		this.factsByName = xbrl.getAllFacts(false);
		this.taxonomy = xbrl.getOwnerDTS();
		this.document = document;
	}

	/**
	 * Lets a caller supply a context built elsewhere; check reuses it and attaches the level
	 * context to it.
	 */
	public void setNlpContext(NlpContext nlpContext) {
		this.nlpContext = nlpContext;
	}

	public NlpContext getNlpContext() {
		if (this.nlpContext == null)
			this.nlpContext = new NlpContext();
		return this.nlpContext;
	}

	/**
	 * 执行校验
	 */
	public void check() {
		try {
			if (this.nlpContext == null)
				this.nlpContext = getNlpContext();
			this.nlpContext.setXbrl(xbrl);

			//对财务报表附注进行校验
			validateFinancialNotes();
		} catch (Throwable e) {
			// Throwable is caught so failures are logged; warnings already added remain in result.
			logger.error("WordContent NLP process:", e);
		}
	}

	private void validateFinancialNotes() {
		/* 校验附注：
			1: 财务报表及财务报告定位
			2: 定位报表明细节点，并找到对应的明细表格
			3: 遍历所有的附注，默认节点名称为数据项（只处理表格类型），忽略包含“前”“计提”“转回”的节点
			4: 从明细表格中找到对应的行，并与附注表格中的“合计”对比
		* */


		//查找描述财务报告、财务报表的段落与表格
		levelContext = new LevelContext();

		OutlineTree outlineTree = new OutlineTree();
		outlineTree.setCacheWdParagraph(true);
		outlineTree.loadOutline(document);
		// The outline is kept in a new LevelContext attached to the NlpContext, replacing any
		// earlier one.
		levelContext.setOutline(outlineTree);

		nlpContext.setLevelContext(levelContext);

		List<OutlineNode> outlineNodes = outlineTree.getOutlineList();
		OutlineNode finacialReportNode = null, finacialStatementNode = null;
		// The bound size-2 keeps i+2 in range; with fewer than three nodes the loop does not run.
		// On a match both nodes stay set, otherwise finacialReportNode ends null.
		for (int i = 0, n = outlineNodes.size() - 2; i < n; i++) {
			//查找: 财务报告-审计报告-财务报表;
			finacialReportNode = outlineNodes.get(i);
			if (!"财务报告".equals(finacialReportNode.getPureText())) {
				finacialReportNode = null;
				continue;
			}

			if (!"审计报告".equals((outlineNodes.get(i + 1)).getPureText())) {
				finacialReportNode = null;
				continue;
			}

			if ("财务报表".equals((finacialStatementNode = outlineNodes.get(i + 2)).getPureText())) {
				break;
			}
			finacialReportNode = null;
		}

		if (finacialReportNode == null) {
			//未找到财务报表开始位置
			logger.warn("not found finacial statement");
			return;
		}

		//根据段落定位找到表格
		document.updateOrders();
		WdTable pty = null, table = null;
		WdCell cell0, cell1;
		WdParagraph pg = finacialStatementNode.getParagraph();
		for (int i = 0; i < document.getTables().size(); i++) {

			pty = (WdTable) document.getTables().get(i);
			if (pty.getDocumentOrder() <= pg.getDocumentOrder()) {
				continue;
			}

			// Tables of two or fewer columns are skipped, which also keeps getCell(0, 1) in range.
			if (pty.getColumnCount() <= 2) {
				continue; //忽略
			}

			cell0 = pty.getCell(0, 0);
			cell1 = ((WdCell) pty.getCell(0, 1));
			if ("项目".equals(CLRString.trimAll(cell0.getInnerText())) && "附注".equals(CLRString.trimAll(cell1.getInnerText()))) {
				table = pty;
				break;
			} else {
				table = null;
			}
		}
		if (table == null) {
			return; //未找到财务报表明细表格
		}

		//获取财务表格中对应的行
		Map<String, WdRow> mapRows = new HashMap<>();
		// Rows with empty first cells are skipped; a repeated key keeps the later row. The header
		// row is keyed too, as 项目.
		for (WdRow row : (List<WdRow>) table.getRows()) {
			cell0 = (WdCell) row.getCells().get(0);
			String key = CLRString.trimAll(cell0.getInnerText());
			if (!StringUtils.isEmpty(key)) {
				mapRows.put(key, row);
			}
		}

		OutlineNode node, parent;
		WdRow row;
		WdTable[] tables;
		WdLogicTable logicTable;
		int colHeader;
		String colHeaderText = "期末余额", info;
		for (int i = 0, n = outlineNodes.size(); i < n; i++) {
			node = outlineNodes.get(i);

			// Only nodes at or after the statement table in document order are compared.
			if (node.getDocumentOrder(true) < table.getDocumentOrder()) {
				continue;
			}

			//过滤"母公司"附注
			if (node.isDecedantOf("母公司")) {
				continue;
			}
			//过滤计提类相关
			String name = node.getPureText();
			if (name.contains("前") || name.contains("计提") || name.contains("转回")) {
				continue;
			}
			if (name.contains("其他应收款分类披露")) {
				int debugMarker = 2;
			}

			//对比表格与附注数据
			//表格中找到对应行
			row = mapRows.get(node.getPureText());
			if (row == null) {
				//从上级节点进行匹配
				if (node.getParentNode() == null) {
					continue;
				}
				row = mapRows.get(node.getParentNode().getPureText());
				if (row == null) {
					continue;
				}
				if (node.getParentNode().getNodes().indexOf(node) != 0) {
					continue; //必须从第一个子节点对应
				}
			}

			tables = node.getTables(true);
			if (tables.length == 0) {
				continue;
			}
			logicTable = tables[0].getLogicTable();
			// A note table counts as totalled when its last row starts with 合计. Otherwise, if its
			// last header column is 合计, the value comes from that column in the last or
			// second-last row whose first cell contains 期末; other tables are skipped.
			if (!"合计".equals(CLRString.trimAll(logicTable.getCell(logicTable.getRows().size() - 1, 0).getPureText()))) {
				if ("合计".equals(CLRString.trimAll(logicTable.getCellText(0, logicTable.getColumnCount() - 1)))) {
					//部分表格直接在最后一列显示合计
					String colValue = null;
					if (CLRString.trimAll(logicTable.getCellText(logicTable.getRows().size() - 1, 0)).contains("期末")) {
						colValue = logicTable.getCellText(logicTable.getRows().size() - 1, logicTable.getColumnCount() - 1);
					} else if (CLRString.trimAll(logicTable.getCellText(logicTable.getRows().size() - 2, 0)).contains("期末")) {
						colValue = logicTable.getCellText(logicTable.getRows().size() - 2, logicTable.getColumnCount() - 1);
					}
					// The statement value is always read from the row's third cell. Comparison is
					// plain string equality after trimAll on the statement side, so formatting
					// differences count as mismatches.
					String value = CLRString.trimAll(((WdCell) row.getCells().get(colHeader = 2)).getInnerText());
					if (colValue != null && !StringUtils.equals(colValue, value)) {
						String parentName = (cell0 = (WdCell) row.getCells().get(0)).getInnerText();
						info = new StringBuilder("财务报表中“")
								.append(parentName).append("”中").append(value).append("，和附注“")
								.append(node.getFullHeader()).append("”内容不一致：").append(colValue).toString();
						XbrlMessage xmsg = new XbrlMessage("NLP", info, MsgLevel.Warning, null);
						result.addError(xmsg, null);
						logger.warn(info);
					}
					continue;
				}

				continue;
			}

			//按“期末余额”对比
			int colIdx = -1;
			WdLogicRow logicRow = (WdLogicRow) logicTable.getLogicRows().get(0);
			WdLogicCell lcell;
			for (int k = 0; k < logicRow.getCells().size(); k++) {
				lcell = logicRow.getCell(k);
				if (colHeaderText.equals(CLRString.trimAll(lcell.getPureText())) && lcell.getPrimaryCell().getGridSpanCount() == 1) {
					colIdx = k;
					break;
				}
			}

			if (colIdx != -1) {
				// The total is read from the last row of that column.
				String colValue = logicTable.getCell(logicTable.getRows().size() - 1, colIdx).getPureText();
				String value = CLRString.trimAll(((WdCell) row.getCells().get(colHeader = 2)).getInnerText());
				if (!StringUtils.equals(colValue, value)) {
					String parentName = (cell0 = (WdCell) row.getCells().get(0)).getInnerText();
					info = new StringBuilder("财务报表中“")
							.append(parentName).append("”中").append(value).append("，和附注“")
							.append(node.getFullHeader()).append("”内容不一致：").append(colValue).toString();
					XbrlMessage xmsg = new XbrlMessage("NLP", info, MsgLevel.Warning, null);
					result.addError(xmsg, null);
					logger.warn(info);
				}
			}
		}
	}

	/**
	 * Loads an instance and a Word document from local files and runs the check; the result is not
	 * printed.
	 */
	public static void main(String[] args) throws IOException, ValidateException {
		String file = "D:/temp/pdf/831827/831827_GB0101_20191231_V01.xml";
		XbrlLoader loader = new XbrlLoader();
		loader.load(file);
		XbrlInstance xbrl = XbrlHelper.getXbrlInstance(loader.getDocument(file));

		ValidateResult result = new ValidateResult();

		String docfile = "D:/temp/pdf/831827/831827示例公司2020-004：2019年年度报告.docx";
		WordDocument document = new WordDocument().open(docfile);
		WordContentValidator validator = new WordContentValidator(document, xbrl, result);
		validator.check();
	}
}
