/*
 * Exposes a wrapped WdTable and the outline heading node it belongs under.
 */
package net.obsavex.cloud.word.tagging;

import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.WdTable;

public interface IWordTable {
	
	public OutlineNode getHeaderNode();
	
	// 设置目录层级节点
	public void setHeaderNode(OutlineNode header);

	public WdTable getTable();

}
