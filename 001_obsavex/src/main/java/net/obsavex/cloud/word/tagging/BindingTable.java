/*
 * Holds a template table as a match candidate, with a first similarity set at construction and a
 * second one set later. BindingTables sort by the mean of the two, highest first.
 * calcCellMatchRatio scores how many first-row cells of another table match this table's first
 * row.
 */
package net.obsavex.cloud.word.tagging;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.CosineSimilarAlgorithm;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdTable;

public class BindingTable extends BaseTable implements Comparable<BindingTable> {

	final double similarity;
	
	private double secondSimilarity;

	private double combinedSimilarity;

	private TemplateBoundTable binding;

	public BindingTable(TemplateTable template, double similarity) {
		super(template.getTable());
		this.similarity = similarity;
		this.setHeaderNode(template.getHeaderNode());
		this.setFinReportKind(template.getFinReportKind(), false);
	}

	@Override
	public String toString() {
		return this.getTable().getInnerText();
	}

	/**
	 * Caches the mean once it is non-zero. While either score is 0 it returns 0 and tries again on
	 * the next call. Example: 0.8 and 0.6 give 0.7.
	 */
	double computeCombinedSimilarity() {
		if (combinedSimilarity == 0) {
			if (similarity != 0 && secondSimilarity != 0)
				combinedSimilarity = (similarity + secondSimilarity) / 2;
		}

		return combinedSimilarity;
	}
	
	/**
	 * 计算源表的单元格与基准表相应单元格的匹配度
	 * @param source
	 *            当前表格
	 * @return 返回匹配度，值在[0,1]区间，0表示表结构完全不同；1表示表结构完全相同。
	 */
	double calcCellMatchRatio(WdTable source) {
		// Only row 0 of each table is compared, so both tables must have at least one logic row.
		// Source cells that are empty or hold a content control are skipped. Each source cell
		// counts at most once, on an exact match or a cosine-similar match at 0.85.
		double similar = 0;
		int matchCount = 0;
		List<WdLogicRow> sourceRows = source.getLogicRows();
		List<WdLogicRow> targetRows = table.getLogicRows();
		List<WdLogicCell> targetCells = targetRows.get(0).getCells();
		final int rowIndex = 0;
		{
			List<WdLogicCell> sourceCells = sourceRows.get(rowIndex).getCells();
			for (int i = 0, count = sourceCells.size(); i < count; i++) {
				WdLogicCell cell = sourceCells.get(i);
				String sourceText = cell.getPureText();
				if (!StringUtils.isEmpty(sourceText) && cell.getContentControl() == null) {
					for (int j = 0, targetCount = targetCells.size(); j < targetCount; j++) {
						WdLogicCell targetCell = targetCells.get(j);
						if (targetCell != null) {
							String targetText = targetCell.getPureText();
							if (StringUtils.equals(sourceText, targetText)) {
								matchCount += 1;
								break;
							} else if (CosineSimilarAlgorithm.isSimilarity(sourceText, targetText, 0.85)) {
								matchCount += 1;
								break;
							}
						}
					}
				}
			}
		}
		if (matchCount > 0) {
			int row_1_Count = sourceRows.get(rowIndex).getCells().size();
			// (c + c) / 2 is just c, the full source row size including skipped cells. Example: 3
			// matches among 4 cells give 0.75.
			similar = 1.0 * matchCount / ((row_1_Count + row_1_Count) / 2);
		}
		return similar;
	}
	

	void setBinding(TemplateBoundTable template) {
		binding = template;
	}

	TemplateBoundTable getBinding() {
		return binding;
	}

	double getSecondSimilarity() {
		return secondSimilarity;
	}

	void setSecondSimilarity(double secondSimilarity) {
		this.secondSimilarity = secondSimilarity;
	}

	@Override
	public int compareTo(BindingTable other) {
		double num = computeCombinedSimilarity() - other.computeCombinedSimilarity();
		// Higher combined similarity sorts first.
		return num > 0 ? -1 : (num < 0 ? 1 : 0);
	}

}
