/*
 * Scores how well a Word table matches this template table by comparing the first-column labels of
 * both, and wraps the score in a BindingTable. collectCells gathers the template's label cells,
 * and ignoreContentControl decides whether cells already holding content controls take part.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.CosineSimilarAlgorithm;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdTable;

/**
 * <p>Title: Word报告</p>
 * <p>Description: 标记阶段的表对象</p>
 */
public class TemplateTable extends BaseTable{

	private boolean bound;
	
	boolean isBound() {
		return bound;
	}
	void setBound(boolean bound) {
		this.bound = bound;
	}

	public TemplateTable(WdTable table) {
		super(table);
		
	}
	
	/**
	 * Each non-empty target label without a content control is matched to the first remaining
	 * template label that is equal or cosine-similar at the 0.85 threshold. A matched template
	 * cell is nulled, so it counts once. Example: 8 template labels, 10 target labels and 6
	 * matches give 6/8 = 0.75.
	 */
	BindingTable buildBindingTable(WdTable target){
		int repeat = 0;
		List<WdLogicRow> sourceRows = target.getLogicRows();
		WdLogicCell[] bindingCollection = null;
		List<WdLogicCell> sourceCells = new ArrayList<WdLogicCell>();
		List<WdLogicCell> bindingCells = new ArrayList<WdLogicCell>();
		bindingCollection = collectCells( this.table, 0, bindingCells);
		int size = sourceRows.size();
		WdLogicRow sourceRow ;
		for (int i=0; i < size; i++){
			sourceRow = sourceRows.get(i);
			WdLogicCell sourceCell = sourceRow.get(0);
			String sourceText = sourceCell.getPureText();
			if (StringUtils.isEmpty(sourceText) || sourceCell.getContentControl() != null){ // 跳过空文本或已是内容控件的单元格
				continue;
			}
			sourceCells.add(sourceCell);
			WdLogicCell bindingCell;
			int length = bindingCollection.length;
			for (int j =0 ; j< length; j++){
				bindingCell = bindingCollection[j];
				if (bindingCell == null){
					continue;
				}
				String bindingText = bindingCell.getPureText();				
				// The first remaining cell that passes either test wins, even when a later cell
				// would match exactly.
				if (StringUtils.equals( sourceText, bindingText)){
					bindingCollection[j] = null;
					repeat ++;
					break;
				}
				
				//余弦相似度 - COS距离
				if (CosineSimilarAlgorithm.isSimilarity(sourceText, bindingText, 0.85)){
					bindingCollection[j] = null;
					repeat ++;
					break;
				}
				
			}
		}
		// The smaller list is the denominator. If either list is empty, 0.0/0 gives NaN, which
		// passes neither comparison below and is returned unchanged.
		double ratio = (repeat * 1.0D) / Math.min( bindingCollection.length, sourceCells.size()); 
		if (ratio < 0.5){
			return new BindingTable(this, ratio);
		}
		
		// Scores above 0.9 are capped, so even a full match reports 0.9.
		if (ratio > 0.9){
			ratio = 0.9;
		}
		
		return new BindingTable(this, ratio);
	}
	
	private boolean ignoreContentControl;
	
	/**
	 * Clears target, fills it with the non-empty cells at the given column of every logical row
	 * and returns them as an array; cells holding content controls are kept only when
	 * ignoreContentControl is set.
	 */
	private WdLogicCell[] collectCells(WdTable table, int index, List<WdLogicCell> target) {
		if (this.ignoreContentControl){
			target.clear();
			List<WdLogicRow> rows = table.getLogicRows();
			int size = rows.size();
			for (int i=0; i< size;i++){
				WdLogicCell cell = rows.get(i).get(index);
				if (StringUtils.isEmpty(cell.getPureText())){
					continue;
				}
				target.add(cell);
			}
			return target.toArray(new WdLogicCell[target.size()]);		
		}
		
		target.clear();
		List<WdLogicRow> rows = table.getLogicRows();
		int size = rows.size();
		for (int i=0; i< size;i++){
			WdLogicCell cell = rows.get(i).get(index);
			if (StringUtils.isEmpty(cell.getPureText()) || cell.getContentControl() != null){
				continue;
			}
			target.add(cell);
		}
		return target.toArray(new WdLogicCell[target.size()]);		
	}

	boolean isIgnoreContentControl() {
		return ignoreContentControl;
	}

	void setIgnoreContentControl(boolean ignoreContentControl) {
		this.ignoreContentControl = ignoreContentControl;
	}

}
