/*
 * Numbers repeated ("serial") mapped items in a Word document, binds each of their content
 * controls to an XBRL concept, and attaches tuple facts to table rows and columns. Prepare runs
 * four passes in a fixed order: extend regions copy controls into blank table columns,
 * buildSerialItems numbers controls through a per-table Matrix and resolves their concepts,
 * fillGroupTuples gives rows and columns shared tuple facts, and buildTupleRow wraps rows in tuple
 * content controls. The maps controlItems and preparedTypes, the set processedTables and the list
 * appliedTuples persist across Prepare calls, so each table, type and virtual tuple is handled
 * once. releaseCustomSection drops that state for a secondary document.
 */
package net.obsavex.cloud.html.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.tagging.IWordControl;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.tagging.WdColumn;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdRow;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ExtendDirection;
import org.xbrl.word.template.mapping.GroupRowType;
import org.xbrl.word.template.mapping.IExtendRegion;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.TupleUsage;
import org.xbrl.word.template.mapping.VirtualTuple;
import org.xbrl.word.utils.Decimal;
import net.obsavex.cloud.data.velocity.StringHelper;
import org.xbrl.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.util.Pair;

/**
 * Holds per-context numbering state; a context built from a ValueDocument leaves document null, so
 * both Prepare overloads return at once and every GetConcept(IWordControl) lookup finds nothing
 * unless entries are added through getControls.
 */
public class SerialItemContext {
	/**
	 * Each control registered by buildSerialItems, whether in a table cell or not, mapped to its
	 * SerialItem.
	 */
	private Map<IWordControl, SerialItem> controlItems = new HashMap<IWordControl, SerialItem>();
	/**
	 * Read only by the HtmlControl overload of GetConcept.
	 */
	private Map<HtmlControl, SerialItem> htmlItems = new HashMap<HtmlControl, SerialItem>();

	/**
	 * Forgets state tied to a secondary document: its controls leave controlItems and their types
	 * leave preparedTypes, and its tables leave processedTables so fillGroupTuples handles them
	 * again. The context's own document is never released.
	 */
	public void releaseCustomSection(WordDocument doc) {
		if (doc == this.document)
			return;
		// The key set is copied because entries are removed while iterating; removing through the
		// live view would throw ConcurrentModificationException.
		for (IWordControl c : new ArrayList<IWordControl>(controlItems.keySet())) {
			if (c.getOwnerDocument() == doc) {
				// Its types count as prepared no more, so the next document numbers them again.
				preparedTypes.remove(controlItems.remove(c).getItem());
			}
		}
		if (this.processedTables.size() <= 0)
			return;
		// Copied for the same reason as the control keys above.
		for (WdTable t : new ArrayList<WdTable>(this.processedTables)) {
			if (t.getOwnerDocument() == doc) {
				this.processedTables.remove(t);
			}
		}
	}

	/**
	 * Returns the map itself, so a caller's changes affect later GetConcept lookups.
	 */
	public Map<IWordControl, SerialItem> getControls() {
		return this.controlItems;
	}

	/**
	 * Gives the concept chosen for the control in the last resolution pass of buildSerialItems;
	 * null for a null control, an unregistered one, or one whose concept could not be found.
	 */
	public XbrlConcept GetConcept(IWordControl control) {
		SerialItem i = control == null ? null : this.controlItems
				.get(control);
		if (i != null)
			return i.getTargetConcept();
		return null;
	}

	public XbrlConcept GetConcept(HtmlControl control) {
		SerialItem i = control == null ? null : this.htmlItems.get(control);
		if (i != null)
			return i.getTargetConcept();
		return null;
	}

	/**
	 * Serial types already numbered; buildSerialItems skips them, so a later Prepare neither
	 * re-registers nor renumbers their controls.
	 */
	private HashSet<MapItemType> preparedTypes = new HashSet<MapItemType>();

	/**
	 * Leaves document null, which makes both Prepare overloads do nothing.
	 */
	public SerialItemContext(ValueDocument doc, XbrlBuilderBase builder) {
		this.valueDocument = doc;
		this.mapping = builder.getMapping();
		this.taxonomy = builder.getXbrlInstance().getOwnerDTS();
		this.builder = builder;
	}

	public SerialItemContext(WordDocument doc, XbrlBuilderBase builder) {
		this.document = doc;
		this.mapping = builder.getMapping();
		this.taxonomy = builder.getXbrlInstance().getOwnerDTS();
		this.builder = builder;
	}

	/**
	 * Refilled from the mapping at the start of each buildSerialItems call.
	 */
	private HashSet<MapItemType> serialTypes = new HashSet<MapItemType>();
	/**
	 * Controls of the type being numbered that sit outside any table cell; cleared for each type.
	 */
	private List<SerialItem> pendingItems = new ArrayList<SerialItem>();
	private XbrlBuilderBase builder;
	private TaxonomySet taxonomy;
	private ValueDocument valueDocument;
	private DocumentMapping mapping;
	private WordDocument document;
	/**
	 * Tables whose row and column group tuples are already assigned; guards fillGroupTuples.
	 */
	private HashSet<WdTable> processedTables = new HashSet<WdTable>();
	/**
	 * One Matrix per table touched by the current buildSerialItems call; cleared at its start.
	 */
	private Map<WdTable, SerialItemContext.Matrix> tableMatrices = new HashMap<WdTable, SerialItemContext.Matrix>();

	/**
	 * The order matters: extend regions run first, so the later passes work on the document with
	 * the controls they insert, and serial numbering precedes the group and tuple passes.
	 */
	public void Prepare(IMapInfo container) {
		if (this.document == null)
			return;
		processExtendRegions(container, document);
		buildSerialItems(container, document);
		processSections(container, document);
		processTuples(container, document);
	}

	/**
	 * Same passes on a given document, which may be a secondary one; the guard still tests the
	 * context's own document, and a null doc falls back to it inside each pass.
	 */
	public void Prepare(IMapInfo container, WordDocument doc) {
		if (this.document == null)
			return;
		processExtendRegions(container, doc);
		buildSerialItems(container, doc);
		processSections(container, doc);
		processTuples(container, doc);
	}

	/**
	 * Handles the container when it is itself a section, otherwise only its direct section
	 * children; deeper sections are reached through processItems' recursion.
	 */
	private void processSections(IMapInfo container, WordDocument document) {
		document = (document != null) ? document : this.document;
		if (container == null)
			return;

		if (container instanceof MapSection)
			processItems((MapSection) container, document);
		else if (container.getChildren() != null) {
			for (IMapInfo item : container.getChildren()) {
				if (item instanceof MapSection)
					processItems((MapSection) item, document);
			}
		}
	}

	/**
	 * Walks every descendant; an item with both a row and a column group tuple calls
	 * fillGroupTuples twice, and the second call finds its tables already in processedTables.
	 */
	private void processItems(IMapInfo container, WordDocument document) {
		if (container.getChildren() == null)
			return;

		for (IMapInfo item : container.getChildren()) {
			if (item instanceof MapItemType) {
				MapItemType mapItem = (MapItemType) item;
				if (!StringUtils.isEmpty(mapItem.getRowGroupTuple()))
					fillGroupTuples(mapItem, document);
				if (!StringUtils.isEmpty(mapItem.getColGroupTuple()))
					fillGroupTuples(mapItem, document);
			}

			if (item.getChildren() != null)
				processItems(item, document);
		}
	}

	/**
	 * For each table holding a control of mapItem, assigns tuple facts for every row-grouped and
	 * column-grouped control in that table in one go, not only for mapItem. A table is handled
	 * once per context because of processedTables.
	 */
	private void fillGroupTuples(MapItemType mapItem, WordDocument document) {
		List<IWordControl> controls = document.getContentControlsFromName(mapItem.getName());
		for (IWordControl control : controls) {
			if (control == null)
				continue;
			WdTable table = control.getOwnerTable();
			if (table == null)
				continue;

			if (!this.processedTables.contains(table)) {
				this.processedTables.add(table);
				// Builds the logical grid that getLogicRows, getColumnCount and getColumn read;
				// merged cells then occupy every grid position they span.
				table.NormalizeMatrix();

				// Row and logic-row counts can differ, so the loop stops at the smaller one.
				int rowCount = table.getRows().size(), logicRowCount = table.getLogicRows().size();
				for (int rIndex = 0; (rIndex < rowCount && rIndex < logicRowCount); rIndex++) {
					WdLogicRow row = table.getLogicRows().get(rIndex);
					for (WdLogicCell cell : row.getCells()) {
						WdContentControl control1 = cell.getContentControl();
						if (control1 == null)
							continue;
						IMapInfo info = this.mapping.getMapping(control1.getTag());
						if ((info != null) && (info instanceof MapItemType)) {
							MapItemType item = (MapItemType) info;
							if (StringUtils.isEmpty(item.getRowGroupTuple())) {
								continue;
							}
							XbrlConcept concept = this.builder.getTaxonomySet().getConcept(item.getRowGroupTuple());
							if (concept != null) {
								WdRow r0 = table.getRows().get(rIndex);
								// Once a row holds a tuple for this concept, its other cells of
								// the same group reuse it.
								if (r0.getTuple(concept.getQName()) != null) {
									continue;
								}

								// A start row reuses the previous row's tuple only when that
								// previous logic row is a group start for the item's row group
								// key; otherwise it opens a new fact, so consecutive start rows
								// normally form separate groups.
								if (isStartRow(item.getGroupRowType())) {
									Fact group = null;
									int index = rIndex - 1;
									if (index > -1) {
										WdLogicRow r1 = table.getLogicRows().get(index);
										if (r1.isGroupStart(item.getRowGroupKey(), this.mapping, true)) {
											r0 = table.getRows().get(index);
											group = r0.getTuple(concept.getQName());
											if (group != null) {
												r0 = table.getRows().get(rIndex);
												r0.addTupleInfo(group);
												continue;
											}
										}
									}
									r0 = table.getRows().get(rIndex);
									r0.addTupleInfo(this.builder.getXbrlInstance().createFact(concept.getQName()));
									continue;
								}

								// Detail rows join the nearest earlier row that holds the tuple.
								// Example: row 2 is a start row with fact F, rows 3 and 4 are
								// detail rows, so both receive F; a detail row with no earlier
								// tuple gets a fresh fact.
								boolean flag = false;
								for (int r1 = rIndex - 1; r1 > -1; r1--) {
									WdRow row1 = table.getRows().get(r1);
									Fact fact = row1.getTuple(concept.getQName());
									if (fact != null) {
										row1 = table.getRows().get(rIndex);
										row1.addTupleInfo(fact);
										flag = true;
										break;
									}
								}

								if (!flag) {
									WdRow row2 = table.getRows().get(rIndex);
									row2.addTupleInfo(this.builder.getXbrlInstance().createFact(concept.getQName()));
								}
							} else {
								// The row gets no tuple when the group concept is missing from the
								// taxonomy.
								LoggingService.Error(item.toString() + " RowGroupTuple未找到:" + item.getRowGroupTuple());
							}
						}

					}
				}

				// rowCount is reused to hold the column count; this pass goes column by column
				// over every logic row.
				rowCount = table.getColumnCount();
				for (int cIndex = 0; cIndex < rowCount; cIndex++) {
					for (WdLogicRow row : table.getLogicRows()) {
						// Rows with fewer logical cells than the column index are skipped.
						if (cIndex >= row.getCells().size())
							continue;
						WdLogicCell cell = row.getCells().get(cIndex);
						WdContentControl control1 = cell.getContentControl();
						if (control1 == null)
							continue;
						IMapInfo info = this.mapping.getMapping(control1.getTag());
						if ((info != null) && (info instanceof MapItemType)) {
							MapItemType item = (MapItemType) info;
							if (StringUtils.isEmpty(item.getColGroupTuple())) {
								continue;
							}
							XbrlConcept concept = this.builder.getTaxonomySet().getConcept(item.getColGroupTuple());
							if (concept != null) {
								WdColumn col = table.getColumn(cIndex);
								if (col.GetTuple(concept.getQName()) != null) {
									continue;
								}

								// Unlike the row pass, a start column reuses the immediately
								// preceding column's tuple whenever it has one, with no
								// group-start test.
								if (isStartRow(item.getGroupRowType())) {
									Fact group = null;
									int colIdx = cIndex - 1;
									if (colIdx > -1) {
										col = table.getColumn(colIdx);
										group = col.GetTuple(concept.getQName());
										if (group != null) {
											col = table.getColumn(cIndex);
											col.AddTupleInfo(group);
											continue;
										}
									}
									col = table.getColumn(cIndex);
									col.AddTupleInfo(this.builder.getXbrlInstance().createFact(concept.getQName()));
									continue;
								}

								boolean successed = false;
								// Attaches to the nearest earlier column holding the tuple. With
								// none to the left, it gets a fresh tuple fact.
								for (int k = cIndex - 1; k > -1; k--) {
									col = table.getColumn(k);
									Fact fact = col.GetTuple(concept.getQName());
									if (fact != null) {
										col = table.getColumn(cIndex);
										col.AddTupleInfo(fact);
										successed = true;
										break;
									}
								}

								if (!successed) {
									col = table.getColumn(cIndex);
									col.AddTupleInfo(this.builder.getXbrlInstance().createFact(concept.getQName()));
								}
							} else {
								LoggingService.Error(item.toString() + " ColGroupTuple未找到:" + item.getColGroupTuple());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * StartRowFix and StartRowMore count as start rows; every other type, null included, does not.
	 */
	private boolean isStartRow(GroupRowType type) {
		if ((type != GroupRowType.StartRowFix) && (type != GroupRowType.StartRowMore))
			return false;
		return true;
	}

	/**
	 * EndRowFix is grouped with the detail types here.
	 */
	private boolean isDetailRow(GroupRowType type) {
		if ((type != GroupRowType.DetailRowFix) && (type != GroupRowType.DetailRowMore)
				&& (type != GroupRowType.EndRowFix))
			return false;
		return true;
	}

	/**
	 * Numbers serial controls in three steps: collect the serial types under the container, number
	 * each not yet prepared type's controls (outside tables by document order, inside tables by
	 * column or row through a Matrix), then resolve a concept for every registered control.
	 */
	private void buildSerialItems(IMapInfo container, WordDocument document) {
		document = (document != null) ? document : this.document;
		this.serialTypes.clear();
		if (container == null)
			return;
		// Only a MapInfo container or the mapping itself is asked for serial types; any other
		// container leaves serialTypes empty, so numbering is skipped but the concept resolution
		// at the end still runs over all registered controls.
		MapInfo m = (container instanceof MapInfo) ? (MapInfo) container : null;
		if (m != null) {
			if (!m.containsSerialConcepts(this.serialTypes))
				return;
			if (this.serialTypes.size() == 0)
				return;
		} else {
			if (container == this.mapping) {
				if (!this.mapping.containsSerialConcepts(this.serialTypes))
					return;

				if (this.serialTypes.size() == 0)
					return;
			}
		}

		// Matrices gather across all types of this call; the direction loops below look only at
		// items of type t through findItem.
		this.tableMatrices.clear();
		for (MapItemType t : this.serialTypes) {
			List<IWordControl> controls = document.getContentControlsFromName(t.name);
			if (controls == null || controls.size() == 0)
				continue;
			// Each serial type is numbered once per context, until releaseCustomSection drops the
			// document it was numbered in. Controls of an already prepared type are neither
			// re-registered nor renumbered on a later Prepare.
			if (this.preparedTypes.contains(t))
				continue;
			this.preparedTypes.add(t);

			this.pendingItems.clear();
			WdCell cell;
			boolean srachTable = false;
			for (IWordControl c : controls) {
				WdTable table = c.getOwnerTable();
				cell = c.getTargetCell();
				// A control with a target cell is placed in its table's matrix at its logical
				// column index; one without is numbered by order below.
				if (cell != null) {
					table.NormalizeMatrix();
					Matrix matrix = this.tableMatrices.get(table);
					if (matrix == null) {
						matrix = new Matrix();
						this.tableMatrices.put(table, matrix);
					}
					SerialItem si = new SerialItem();
					si.setItem(t);
					si.setControl(c);
					si.setCell(cell);
					this.controlItems.put(c, si);
					int colIndex = table.logicColumnIndex(cell);
					matrix.AddCell(si, colIndex);
					srachTable = true;
				} else {
					SerialItem pi = new SerialItem();
					pi.setControl(c);
					pi.setItem(t);
					this.controlItems.put(c, pi);
					this.pendingItems.add(pi);
				}
			}

			// Pending controls get 1, 2, 3 ... in the order getContentControlsFromName returned
			// them.
			int pos = 0;
			for (SerialItem pi : this.pendingItems) {
				pos++;
				pi.setPosition(pos);
			}

			if (!srachTable)
				continue;

			// Right: within each table, columns are scanned left to right and each column holding
			// an unnumbered item of t (position 0) takes the next number, shared by all such items
			// in it. Example: items in logical columns 1 and 3 get 1 and 2. Numbering restarts at
			// 1 for each table.
			if (t.getSerialDirection() == ExtendDirection.Right) {
				for (java.util.Map.Entry<WdTable, Matrix> entry : this.tableMatrices.entrySet()) {
					int columnCount = entry.getKey().getColumnCount();
					Matrix m0 = entry.getValue();
					pos = 0;
					for (int colIndex = 0; colIndex < columnCount; colIndex++) {
						boolean contain = false;
						for (MatrixRow r0 : m0) {
							MatrixCell c0 = r0.CellAt(colIndex);
							if (c0 == null)
								continue;
							SerialItem item1 = c0.findItem(t);
							if (item1 == null)
								continue;
							if (item1.getPosition() != 0)
								continue;
							if (!contain) {
								contain = true;
								pos++;
							}
							item1.setPosition(pos);
						}
					}

				}
			} else if (t.getSerialDirection() == ExtendDirection.Down) {
				for (java.util.Map.Entry<WdTable, Matrix> entry : this.tableMatrices.entrySet()) {
					int columnCount = entry.getKey().getColumnCount();
					Matrix m0 = entry.getValue();
					pos = 0;
					for (MatrixRow r0 : m0) {
						boolean contain = false;
						for (int colIndex = 0; colIndex < columnCount; colIndex++) {
							MatrixCell c0 = r0.CellAt(colIndex);
							if (c0 == null)
								continue;
							SerialItem item1 = c0.findItem(t);
							if (item1 == null)
								continue;
							if (item1.getPosition() != 0)
								continue;
							if (!contain) {
								contain = true;
								pos++;
							}
							item1.setPosition(pos);
						}
					}
				}
			}

		}

		// Reconciles rows: each row's downward items take the highest downward position in that
		// row, and a following row sharing a type is pushed to at least one more. Example: row 0
		// holds 1 and 1, row 1 holds 1, so row 1 becomes 2; the next step then starts from 2.
		for (SerialItemContext.Matrix matrix : this.tableMatrices.values()) {
			for (int i = 0; i < matrix.size() - 1; i++) {
				SerialItemContext.MatrixRow line1 = matrix.get(i);
				if (line1 == null)
					continue;
				int max = line1.getMaxPosition();
				if (line1.getPosition() < max)
					line1.setPosition(max);
				// SetSerial skips spanned positions, so a merged cell's item is set only through
				// the row of its top-left cell.
				line1.SetSerial(max);

				SerialItemContext.MatrixRow line2 = matrix.get(i + 1);
				if ((line2 != null) && (line1.IsCompatible(line2))) {
					int max2 = line2.getMaxPosition();
					if (max2 <= max)
						max2 = max + 1;
					if (line1.getPosition() < max2)
						line1.setPosition(max2);
					line2.SetSerial(max2);
				}
			}

			// Does the same for adjacent columns and rightward items, using the column type lists
			// built in Matrix.AddCell.
			for (int i = 0; i < matrix.getColumns().size() - 1; i++) {
				SerialItemContext.MatrixColumn c1 = matrix.getColumns().get(i);
				if (c1 == null)
					continue;
				int max = c1.getMaxRightPosition();
				if (c1.getPosition2() < max)
					c1.setPosition2(max);
				c1.setRightPositions(max);

				SerialItemContext.MatrixColumn c2 = matrix.getColumns().get(i + 1);
				if ((c2 != null) && (c1.sharesTypeWith(c2))) {
					int max2 = c2.getMaxRightPosition();
					if (max2 <= max)
						max2 = max + 1;
					if (c1.getPosition2() < max2)
						c1.setPosition2(max2);
					c2.setRightPositions(max2);
				}
			}
		}
		// Resolves concepts for every registered control, including ones from earlier calls.
		for (SerialItem si : this.controlItems.values()) {
			if (si.getPosition() > 1) {
				// For position 3, the looked-up name is trimEndNumber's result for the item's
				// concept with "3" appended; when the taxonomy lacks it, the extend builder
				// creates a concept for the item.
				String cc = StringHelper.trimEndNumber(si.getItem().getConcept()) + si.getPosition();
				XbrlConcept concept = this.taxonomy.getConcept(cc);
				if (concept != null) {
					si.setTargetConcept(concept);
				} else {
					concept = this.builder.getExtendBuilder().BuildConcept(si);
					si.setTargetConcept(concept);
				}
			} else {
				// Positions 0 and 1 use the mapped item's own concept, falling back to a name
				// lookup; when both fail the target concept stays unset.
				XbrlConcept concept = si.getItem().getXbrlConcept();
				if (concept == null) {
					concept = this.taxonomy.getConcept(si.getItem().getConcept());
				}
				if (concept != null) {
					si.setTargetConcept(concept);
				}
			}
		}
	}

	/**
	 * Rows indexed by table row index, each a list of cells by logical column, plus a parallel
	 * list of columns recording which item types touch them.
	 */
	static class Matrix extends ArrayList<SerialItemContext.MatrixRow> {
		private static final long serialVersionUID = 1L;

		public String toString() {
			StringBuilder b = new StringBuilder();
			for (SerialItemContext.MatrixRow r : this) {
				if (r != null) {
					b.append(r.toString()).append("\r\n");
				}
			}
			return b.toString();
		}

		/**
		 * Covers every grid position of the cell, growing the row list as needed. Example: a cell
		 * at row 2, column 1 with rowSpan 2 and gridSpan 3 fills rows 2 and 3, columns 1 to 3, six
		 * positions, and only (2,1) is not marked spanned.
		 */
		public void AddCell(SerialItem item, int colIndex) {
			int rowIndex = item.getCell().getRowIndex();
			int gridSpan = item.getCell().getGridSpanCount();
			int rowSpan = item.getCell().getRowSpan();
			for (int i = size(); i <= rowIndex + (rowSpan - 1); i++) {
				add(new SerialItemContext.MatrixRow());
			}

			int p;
			for (int rowOffset = 0; rowOffset < rowSpan; rowOffset++) {
				SerialItemContext.MatrixRow row = get(rowIndex + rowOffset);
				row.AddItem(item.getItem());
				for (p = 0; p < gridSpan; p++) {
					row.AddCell(item, colIndex + p, (rowOffset != 0) || (p != 0));

					MatrixColumn column = ColumnAt(colIndex + p);
					column.addType(item.getItem());
				}
			}
		}

		private List<MatrixColumn> _columns = new ArrayList<MatrixColumn>();

		public List<MatrixColumn> getColumns() {
			return _columns;
		}

		/**
		 * Creates missing columns up to colIndex, so it never returns null for a non-negative
		 * index.
		 */
		public MatrixColumn ColumnAt(int colIndex) {
			for (int n = _columns.size(); n <= colIndex; n++) {
				MatrixColumn col = new MatrixColumn(this);
				_columns.add(col);
			}
			return _columns.get(colIndex);
		}

		/**
		 * Grows the column list like ColumnAt before storing the position.
		 */
		public void SetColumnSerialPosition(int columnIndex, int pos) {
			for (int i = _columns.size(); i <= columnIndex; i++) {
				MatrixColumn col = new MatrixColumn(this);
				_columns.add(col);
			}
			_columns.get(columnIndex).setPosition2(pos);
		}
	}

	/**
	 * One logical column of a Matrix; its index is found by looking itself up in the matrix's
	 * column list.
	 */
	static class MatrixColumn {
		SerialItemContext.Matrix matrix;
		private int position;

		public MatrixColumn(SerialItemContext.Matrix matrix) {
			this.matrix = matrix;
		}

		public int getPosition2() {
			return position;
		}

		public void setPosition2(int value) {
			this.position = value;
		}

		public String toString() {
			return Integer.toString(getPosition2());
		}

		/**
		 * Sets rightward items in unspanned cells of this column only; getMaxRightPosition also
		 * reads spanned cells, so a merged cell can raise the maximum without being renumbered
		 * from this column.
		 */
		public void setRightPositions(int max) {
			int cIndex = matrix.getColumns().indexOf(this);
			for (SerialItemContext.MatrixRow r : this.matrix) {
				if (r == null)
					continue;
				SerialItemContext.MatrixCell c = r.CellAt(cIndex);
				if ((c != null) && c.getItems() != null && !c.isSpanned()) {
					for (SerialItem i : c.getItems()) {
						if (i.IsRight()) {
							i.setPosition(max);
						}
					}
				}
			}
		}

		/**
		 * Returns 0 when the column is not in its matrix or holds no rightward items.
		 */
		public int getMaxRightPosition() {
			int cIndex = matrix.getColumns().indexOf(this);
			if (cIndex != -1) {
				int max = 0;
				for (SerialItemContext.MatrixRow r : this.matrix) {
					if (r == null)
						continue;
					SerialItemContext.MatrixCell c = r.CellAt(cIndex);
					if ((c != null) && c.getItems() != null) {
						for (SerialItem i : c.getItems()) {
							if (i.IsRight()) {
								if (i.getPosition() > max) {
									max = i.getPosition();
								}
							}
						}
					}
				}
				return max;
			}
			return 0;
		}

		private List<MapItemType> types;

		public void addType(MapItemType t) {
			if (t == null)
				return;
			if (types == null)
				types = new ArrayList<MapItemType>();
			if (!types.contains(t))
				types.add(t);
		}

		/**
		 * True when both columns hold at least one common item type; false when either has none.
		 */
		public boolean sharesTypeWith(SerialItemContext.MatrixColumn c2) {
			if ((this.types == null) || (c2 == null) || (c2.types == null))
				return false;

			List<MapItemType> types2 = c2.types;
			for (MapItemType t : this.types) {
				if (types2.contains(t))
					return true;
			}
			return false;
		}
	}

	/**
	 * One table row of a Matrix; _items lists the item types touching the row and decides
	 * IsCompatible.
	 */
	static class MatrixRow extends ArrayList<SerialItemContext.MatrixCell> {
		private static final long serialVersionUID = 1L;

		public int getPosition() {
			return _pos;
		}

		void setPosition(int value) {
			_pos = value;
		}

		private int _pos;
		private List<MapItemType> _items;

		public void AddItem(MapItemType t) {
			if (t == null)
				return;
			if (_items == null)
				_items = new ArrayList<MapItemType>();
			if (!_items.contains(t))
				_items.add(t);
		}

		/**
		 * Shows each cell's first item position, or "-" for an empty position, tab separated.
		 */
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (SerialItemContext.MatrixCell c : this) {
				b.append(((c == null) || (c.items == null) || (c.items.size() == 0)) ? "-"
						: c.items.get(0).getPosition());
				b.append("\t");
			}
			return b.toString();
		}

		/**
		 * Counts spanned positions too, unlike SetSerial, so a cell merged down from an earlier
		 * row can raise this row's maximum.
		 */
		public int getMaxPosition() {
			int max = 0;
			for (SerialItemContext.MatrixCell c : this) {
				if (c == null)
					continue;
				if (c.items == null)
					continue;
				for (SerialItem item : c.items) {
					if (item == null)
						continue;
					if (!item.IsDown())
						continue;
					if (item.getPosition() > max)
						max = item.getPosition();
				}
			}
			return max;
		}

		public void SetSerial(int pos) {
			for (SerialItemContext.MatrixCell c : this) {
				if ((c == null) || c.items == null)
					continue;
				if (c.isSpanned())
					continue;
				for (SerialItem item : c.items) {
					if (item.IsDown()) {
						item.setPosition(pos);
					}
				}
			}
		}

		/**
		 * True when the two rows share at least one item type; false when either has none.
		 */
		public boolean IsCompatible(SerialItemContext.MatrixRow r) {
			if ((_items == null) || (r == null) || (r._items == null))
				return false;
			List<MapItemType> items = r._items;
			for (MapItemType item : _items) {
				if (items.contains(item))
					return true;
			}
			return false;
		}

		/**
		 * Pads the row with nulls up to colIndex. The spanned flag is overwritten on every call,
		 * so when two items land on the same position the later call's flag wins.
		 */
		public void AddCell(SerialItem item, int colIndex, boolean spaned) {
			for (int i = size(); i <= colIndex; i++) {
				add(null);
			}
			if (get(colIndex) == null)
				set(colIndex, new SerialItemContext.MatrixCell());
			get(colIndex).setSpanned(spaned);
			get(colIndex).addItem(item);
		}

		public SerialItemContext.MatrixCell CellAt(int colIndex) {
			if (colIndex < size())
				return get(colIndex);
			return null;
		}
	}

	/**
	 * Items are matched by identity in findItem and deduplicated with equals in addItem.
	 */
	static class MatrixCell {
		private List<SerialItem> items;
		private boolean spanned;

		public List<SerialItem> getItems() {
			return items;
		}

		public SerialItem findItem(MapItemType item) {
			if (items != null) {
				for (SerialItem i : items) {
					if (i.getItem() == item)
						return i;
				}
			}
			return null;
		}

		public boolean isSpanned() {
			return spanned;
		}

		public void setSpanned(boolean value) {
			spanned = value;
		}

		public void addItem(SerialItem item) {
			if (item == null)
				return;
			if (items == null)
				items = new ArrayList<SerialItem>();
			if (!items.contains(item))
				items.add(item);
		}
	}

	/**
	 * Only MapTuple nodes with OneTupleOneRow usage are processed, at any depth below the
	 * container.
	 */
	private void processTuples(IMapInfo container, WordDocument document) {
		document = (document != null) ? document : this.document;
		if (container == null)
			return;
		processTupleChildren(container, document);
	}

	private void processTupleChildren(IMapInfo container, WordDocument document) {
		if (container.getChildren() == null)
			return;
		for (IMapInfo item : container.getChildren()) {
			if (item instanceof MapTuple) {
				MapTuple mt = (MapTuple) item;
				if (mt != null && mt.getUsage() == TupleUsage.OneTupleOneRow) {
					buildOneTupleRows(mt, document);
				}
			}
			if (item.getChildren() != null)
				processTupleChildren(item, document);
		}
	}

	/**
	 * Finds, for each table holding a control of the tuple's items, the smallest row index among
	 * those controls, then builds tuple rows from there. Example: controls at rows 5, 3 and 7 of
	 * one table give row 3.
	 */
	private void buildOneTupleRows(MapTuple tuple, WordDocument document) {
		// first row index of the tuple's items per table
		List<Pair<WdTable, Integer>> tables = new ArrayList<Pair<WdTable, Integer>>();
		for (IMapInfo item : tuple.getChildren()) {
			if (!(item instanceof MapItemType))
				continue;
			MapItemType mt = (MapItemType) item;
			List<IWordControl> controls = document.getContentControlsFromName(mt.getName());
			if (controls == null || controls.size() == 0)
				continue;
			for (IWordControl c : controls) {
				WdTable t = c.getOwnerTable();
				if (t == null)
					continue;
				WdCell cell = c.getTargetCell();
				if (cell != null) {
					int rIndex = cell.getRowIndex();
					boolean find = false;
					for (int i = 0; i < tables.size(); i++) {
						Pair<WdTable, Integer> p = tables.get(i);
						if (p.key == t) {
							find = true;
							if (p.value > rIndex)
								tables.set(i, new Pair<WdTable, Integer>(t, rIndex));
							break;
						}
					}
                    if(!find)
                    	tables.add(new Pair<WdTable,Integer>(t,rIndex));
				}
			}
		}

		if (tables.size() == 0)
			return;

		for (Pair<WdTable, Integer> p : tables) {
			buildTupleRow(tuple, p.key, p.value, document);
		}
	}

	/**
	 * Wraps the first row in a tuple control, then copies its controls into the empty primary
	 * cells of following rows until the stop-word filter no longer reports a row as ignored.
	 */
	private void buildTupleRow(MapTuple tuple, WdTable table, int rowIdx, WordDocument document) {
		WdRow row;
		WdCell cell;
		WdContentControl control1;
		table.NormalizeMatrix();
		// After NormalizeMatrix, a -1 index ends the call without changes.
		if (rowIdx == -1)
			return;
		row = table.getRows().get(rowIdx);
		XbrlConcept tupleConcept = this.builder.getTaxonomySet().getConcept(tuple.getConcept());
		if (tupleConcept == null) {
			LoggingService.warn(tuple.getConcept() + " BuildOneTupleOneRow not found");
			return;
		}
		wrapRowInTupleControl(tuple, row, document);

		StopWordFilter stopFilter = new StopWordFilter(tuple);

		WdLogicRow logicRow = table.getLogicRows().get(rowIdx);
		// Template controls indexed by logical column; non-primary cells of merged areas stay
		// null, so nothing is copied there. The template ids are cleared before copying.
		WdContentControl[] controls = new WdContentControl[logicRow.getCells().size()];
		for (int i = 0; i < controls.length; i++) {
			WdLogicCell c = logicRow.getCells().get(i);
			if (!c.IsPrimaryCell(rowIdx, i))
				continue;
			controls[i] = c.getContentControl();
			if (controls[i] != null)
				controls[i].setId(null);
		}

		// copy the first row's controls into empty cells of the following rows
		for (int rIdx = rowIdx + 1; rIdx < table.getRows().size(); rIdx++) {
			logicRow = table.getLogicRows().get(rIdx);
			// The walk ends at the first row the filter does not report as ignored; that row and
			// all later ones are left alone.
			if (!stopFilter.isIgnoredRow(logicRow))
				return;

			// Counts controls the row already has plus those copied in; a row with neither is not
			// wrapped.
			int count = 0;
			for (int cIndex = 0; cIndex < logicRow.getCells().size(); cIndex++) {
				WdLogicCell lc = logicRow.getCells().get(cIndex);
				if (lc.IsPrimaryCell(rIdx, cIndex)) {
					control1 = lc.getContentControl();
					if (control1 != null) {
						count++;
						continue;
					}
					control1 = controls[cIndex];
					if (control1 != null) {
						WdContentControl c = null;
						try {
							// On an import failure the stack trace is printed and the cell is left
							// without a control.
							c = (WdContentControl) document.importNode(control1, true);
						} catch (DataModelException e) {
							e.printStackTrace();
						}
						if (c != null) {
							cell = lc.getPrimaryCell();

							// The copy goes in front of the cell and the cell is then moved into
							// its sdtContent, so the control ends up enclosing the cell; removeAll
							// drops the copied content first.
							cell.getParent().insertBefore(c, cell);
							XdmElement content = XdmHelper.element(c, "sdtContent");
							if (content == null) {
								content = document.createElement("w:sdtContent",
										"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
								c.appendChild(content);
							}
							content.removeAll();
							content.appendChild(cell);

							// Registers the new control with the document.
							document.addNewTagControls(c);
							count++;
						}
					}
				}
			}
			if (count <= 0)
				continue;
			row = table.getRows().get(rIdx);
			wrapRowInTupleControl(tuple, row, document);
		}
	}

	/**
	 * Does nothing when the row already sits inside a content control tagged with the tuple name,
	 * looking at ancestors up to the enclosing table; otherwise wraps the row in a new control
	 * with that tag.
	 */
	private void wrapRowInTupleControl(MapTuple tuple, WdRow row, WordDocument document) {
		XdmElement parent = row.getParent();
		while (parent != null && !(parent instanceof WdTable)) {
			if (parent instanceof WdContentControl) {
				WdContentControl sdt = (WdContentControl) parent;
				if (sdt != null) {
					if (StringUtils.equals(sdt.getTag(), tuple.getName())) {
						return;
					}
				}
			}
			parent = parent.getParent();
		}

		WdContentControl sdt = new WdContentControl("w", "sdt",
				"http://schemas.openxmlformats.org/wordprocessingml/2006/main", document);
		XdmElement content = document.createElement("w:sdtContent",
				"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		sdt.appendChild(content);
		sdt.setTag(tuple.getName());
		row.getParent().insertBefore(sdt, row);
		content.appendChild(row);
		document.addNewTagControls(sdt);
	}

	/**
	 * Virtual tuples already applied in this context; each is applied at most once.
	 */
	private List<VirtualTuple> appliedTuples = new ArrayList<VirtualTuple>();

	/**
	 * Handles the container when it is a region, otherwise its direct region children. Any
	 * exception is logged and stops the remaining regions of this call.
	 */
	private void processExtendRegions(IMapInfo container, WordDocument document) {
		document = (document != null) ? document : this.document;
		if (container == null)
			return;
		try {
			IExtendRegion region = (container instanceof IExtendRegion) ? (IExtendRegion) container : null;
			if (region != null)
				processRegion(region, document);
			else if (container.getChildren() != null) {
				for (IMapInfo c : container.getChildren()) {
					region = (c instanceof IExtendRegion) ? (IExtendRegion) c : null;
					if (region != null)
						processRegion(region, document);
				}
			}
		} catch (Exception ex) {
			LoggingService.Error(ex);
		}
	}

	/**
	 * Applies only rightward virtual tuples with more than zero default rows, then recurses into
	 * child regions.
	 */
	private void processRegion(IExtendRegion region, WordDocument document) throws DataModelException {
		if ((region.getTupleRef() != null) && (region.getTupleRef().size() > 0)) {
			for (VirtualTuple tuple : region.getTupleRef()) {
				if (tuple.getOrientation() == ExtendDirection.Right && tuple.getDefaultRows() > 0) {
					applyTupleRegion(region, tuple, document);
				}
			}
		}
		IExtendRegion region1;
		for (IMapInfo c : region.getChildren()) {
			region1 = (c instanceof IExtendRegion) ? (IExtendRegion) c : null;
			if (region1 != null)
				processRegion(region1, document);
		}
	}

	/**
	 * Finds the region's controls by name, falling back to a section's primary section name. The
	 * tuple is marked applied before filling, so a failure midway is not retried.
	 */
	private void applyTupleRegion(IExtendRegion region, VirtualTuple tuple, WordDocument document)
			throws DataModelException {
		if (tuple == null || region == null)
			return;
		if (this.appliedTuples.contains(tuple))
			return;

		List<IWordControl> controls = document.getContentControlsFromName(region.getName());
		if ((controls == null || controls.size() == 0) && (region instanceof MapSection)
				&& !StringUtils.isEmpty(((MapSection) region).getPrimarySection())) {
			controls = document.getContentControlsFromName(((MapSection) region).getPrimarySection());
		}

		if (controls == null || controls.size() == 0)
			return;

		this.appliedTuples.add(tuple);
		for (IWordControl c : controls) {
			List<WdTable> tables = XdmHelper.GetTypedChildren(c.getDom(), "tbl");
			for (WdTable table : tables) {
				fillTupleTable(region, tuple, table, document);
				// Resets the table after the fill, since controls were inserted into its cells.
				table.reset();
			}

		}
	}

	/**
	 * Copies the tuple's controls sideways into blank columns that already hold numbers. Column 0
	 * is never considered; a column is a fill source when one of its controls maps to an item
	 * whose parent concept is the tuple concept or id, and blank when it holds no control at all.
	 */
	private void fillTupleTable(IExtendRegion region, VirtualTuple tuple, WdTable table, WordDocument document)
			throws DataModelException {
		table.NormalizeMatrix();
		int columnCount = table.getColumnCount();
		List<Integer> blankColumns = new ArrayList<Integer>();
		List<Integer> toFillColumns = new ArrayList<Integer>();
		List<WdLogicRow> logicRows = table.getLogicRows();
		int rowCount = logicRows.size();
		for (int i = 1; i < columnCount; i++) {
			WdLogicRow r;
			WdLogicCell cell;
			WdContentControl ctl1;
			boolean hasTuple = false;
			boolean contain = false;
			for (int j = 0; j < rowCount; j++) {
				r = logicRows.get(j);
				if (i < r.getCells().size()) {
					cell = r.getCells().get(i);
					ctl1 = cell.getContentControl();
					if (ctl1 != null) {
						contain = true;
						IMapInfo item = this.mapping.getMapping(ctl1.getSourceTag());
						MapItemType type = (item instanceof MapItemType) ? (MapItemType) item : null;
						if ((type != null) && (StringUtils.equals(type.getParentConcept(), tuple.getTupleConcept())
								|| StringUtils.equals(type.getParentConcept(), tuple.getId()))) {

							hasTuple = true;
							break;
						}
					}
				}
			}
			if (hasTuple)
				toFillColumns.add(Integer.valueOf(i));
			else if (!contain) {
				blankColumns.add(Integer.valueOf(i));
			}
		}

		// Both a blank column and a source column are needed.
		if (blankColumns.size() == 0)
			return;
		if (toFillColumns.size() == 0)
			return;

		// count numeric values in each blank column on rows holding numeric tuple items
		int colIndex = toFillColumns.get(0);
		// Counts, per blank column, the rows where the source cell's item is numeric and the blank
		// cell's text parses as a decimal.
		int[] numArray = new int[blankColumns.size()];
		for (int j = 0; j < rowCount; j++) {
			WdLogicRow r = logicRows.get(j);
			if (colIndex < r.getCells().size()) {
				WdLogicCell cell = r.getCells().get(colIndex);
				WdContentControl ctl1 = cell.getContentControl();
				if (ctl1 != null) {
					IMapInfo item = this.mapping.getMapping(ctl1.getSourceTag());
					MapItemType type = (item instanceof MapItemType) ? (MapItemType) item : null;
					if ((type != null) && (type.getXbrlConcept() != null) && (type.getXbrlConcept().isNumeric())) {
						for (int k = 0; k < blankColumns.size(); k++) {
							int n = blankColumns.get(k);
							if ((n < r.getCells().size())
									&& (Decimal.parse(r.getCells().get(n).getPrimaryCell().getInnerText()) != null)) {
								numArray[k] += 1;
							}
						}
					}
				}
			}
		}
		 
		for (int k = 0; k < blankColumns.size(); k++) {
			int n = blankColumns.get(k);
			// Only blank columns with at least one such number are filled. Example: source column
			// 1, blank column 2 with numbers and blank column 3 empty: only column 2 receives
			// controls.
			if (numArray[k] != 0) {

				// Filling copies into every row whose source cell maps to an item, numeric or not,
				// and skips cells that already hold a control.
				for (int j = 0; j < rowCount; j++) {
					WdLogicRow r = logicRows.get(j);
					if (colIndex < r.getCells().size()) {
						WdLogicCell cell = r.getCells().get(colIndex);
						WdContentControl ctl1 = cell.getContentControl();
						if (ctl1 != null) {
							IMapInfo item = this.mapping.getMapping(ctl1.getSourceTag());
							MapItemType type = (item instanceof MapItemType) ? (MapItemType) item : null;
							if ((type != null) && (n < r.getCells().size())) {
								WdLogicCell cell2 = r.getCells().get(n);
								WdContentControl ctl2 = cell2.getContentControl();
								if (ctl2 == null) {
									// A DataModelException here propagates to
									// processExtendRegions, where it is logged.
									ctl2 = (WdContentControl) document.importNode(ctl1, true);
									if (ctl2 != null) {
										ctl2.setId(null);
										WdCell cell1 = cell2.getPrimaryCell();

										cell1.getParent().insertBefore(ctl2, cell1);
										XdmElement content = XdmHelper.element(ctl2, "sdtContent");
										if (content == null) {
											content = document.createElement("w:sdtContent",
													"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
											ctl2.appendChild(content);
										}
										content.removeAll();
										content.appendChild(cell1);

										document.addNewTagControls(ctl2);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
