/*
 * Wraps a WdTable with the outline heading it sits under and a normalized financial report kind.
 * setHeaderNode also caches the heading's top-level ancestor, which getChapter reads. The audit,
 * statement and annotation checks walk from the heading up toward the outline root and compare
 * exact heading text. getHeaders builds its path once and caches it, so it reflects the heading
 * set before its first call.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;

import org.springframework.util.StringUtils;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineRootNode;
import org.xbrl.word.tagging.WdTable;

public class BaseTable implements IWordTable {

	public boolean needTag() {
		return true;
	}
	
	BaseTable(WdTable table) {
		this.table = table;
	}

	public String getFinReportKind() {
		return finReportKind;
	}
	
	public boolean isConsolidated() {
		return consolidated;
	}

	/**
	 * Order matters: the parent-company prefix is added before the continued marker is stripped.
	 * With consolidateStmt true, "利润表（续）" becomes "母公司利润表" and sets continueTable, while
	 * consolidated stays false. The three equity-change names are rewritten to their shareholders'
	 * equity form, and only the consolidated one sets consolidated. This method never clears
	 * either flag.
	 */
	public void setFinReportKind(String value, boolean consolidateStmt) {
		if(consolidateStmt && value != null && !value.contains("合并") 
				&& !value.contains("母公司")){
			value = "母公司" + value;
		}
		if(value != null && value.contains("（续）")){
			value = StringUtils.replace(value, "（续）", "");
			continueTable = true;
		}
		if ("合并所有者权益变动表".equals(value))
		{
			consolidated = true;
			finReportKind = "合并股东权益变动表";
		}
		else if("母公司所有者权益变动表".equals(value))
		{
			finReportKind = "母公司股东权益变动表";
		}
		else if("所有者权益变动表".equals(value)){
			finReportKind = "股东权益变动表";
		}
		else
		{
			finReportKind = value;
			if(finReportKind != null && finReportKind.contains("（续）")){
				finReportKind = StringUtils.replace(finReportKind, "（续）", "");
				continueTable = true;
			}
			if(finReportKind != null &&finReportKind.contains("合并"))
			{
				consolidated = true;
			}
		}
	}
	
	public boolean isContinueTable() {
		return continueTable;
	}

	public void setContinueTable(boolean continueTable) {
		this.continueTable = continueTable;
	}

	@Override
	public OutlineNode getHeaderNode() {
		return header;
	}

	public boolean isAudit() {
		return hasHeaderText("审计报告");
	}

	public boolean isStatement() {
		return hasHeaderText("财务报表");
	}

	public boolean isAnnotation() {
		return isAudit() == false && isStatement() == false;
	}

	// 自当前标题向上查找，直到根节点（根节点本身不参与比较）
	private boolean hasHeaderText(String text) {
		if (header != null) {
			OutlineNode node = header;
			// The header itself is tested before the root check. The walk stops on reaching an
			// OutlineRootNode or a null parent.
			do {
				if (node == null) {
					return false;
				}
				if (text.equals(node.getPureText())) {
					return true;
				}
				node = node.getParentNode();
			} while (!(node instanceof OutlineRootNode));
		}
		return false;
	}
	
	public String getChapter() {
		if(topHeader != null){
			return topHeader.getPureText();
		}
		return "";
	}
	

	@Override
	public void setHeaderNode(OutlineNode treeNode) {
		header = treeNode;
		if(header != null){
			// Passing null leaves topHeader as it was.
			topHeader = header.getTopLevel();
		}
	}

	public OutlineNode getTopHeader() {
		return topHeader;
	}

	@Override
	public WdTable getTable() {
		return table;
	}

	final WdTable table;
	private OutlineNode header;
	private String finReportKind;
	private OutlineNode topHeader;
	// 合并报表标识
	private boolean consolidated;
	// 续转表标识
	private boolean continueTable;
	private OutlineNode[] headers;

	/**
	 * Example: a header C under B under top-level A yields [A, B, C]. A top-level header yields
	 * just itself. No header yields an empty array, which is cached like any other result.
	 */
	public OutlineNode[] getHeaders() {
		if (headers == null) {
			ArrayList<OutlineNode> columns = new ArrayList<OutlineNode>();
			OutlineNode node = this.getHeaderNode();
			OutlineNode topLevel = null;
			if (node != null) {
				topLevel = node.getTopLevel();
				for (OutlineNode item = node; item != topLevel; item = item.getParentNode()) {
					columns.add(0, item);
				}
				columns.add(0, topLevel);
			}
			headers = columns.toArray(new OutlineNode[columns.size()]);
		}
		return headers;
	}
	
}
