/*
 * Groups the HTML controls of one mapped section into bindings keyed by column or row group key,
 * then gives each binding a new XBRL fact for its tuple concept. bind resets all state, passes the
 * item lists to the section to fill, and runs the column pass before the row pass. Each pass first
 * seeds one binding per caption control and then attaches the other controls, either to a matching
 * binding or to a new one. The find methods later return the fact of the binding that holds a
 * given cell.
 */
package net.obsavex.cloud.html.validation;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;

class ControlCellGroup {
	private static final Logger log = LoggerFactory.getLogger(ControlCellGroup.class);

	/**
	 * Bindings built by the current bind call; the lookups search them in insertion order, so the
	 * first match wins.
	 */
	private List<SectionBinding> groups = new ArrayList<SectionBinding>();
	/**
	 * Column and row group items of the current section; clearGroups empties them, so they hold
	 * only what the section's containsColGroup and containsRowGroup calls in bind put there.
	 */
	private List<MapItemType> colGroupItems = new ArrayList<MapItemType>();
	private List<MapItemType> rowGroupItems = new ArrayList<MapItemType>();

	/**
	 * Set at the start of bind and read by the walks in addToGroup and findContentControl, so
	 * those depend on bind having set it.
	 */
	private ValueDocument document;

	/**
	 * Seeds a binding from one control: its id becomes the cell value later cells are matched
	 * against, and the tuple label comes from the column group tuple, else the row group tuple,
	 * else stays unset so bind falls back to its config check.
	 */
	private SectionBinding createGroup(MapSection section, MapItemType map, String colGroupKey, HtmlControl cell) {
		SectionBinding entityGroup = new SectionBinding();
		entityGroup.setSection(section);
		entityGroup.setConcept(colGroupKey);
		entityGroup.setCellValue(cell.getId());
		entityGroup.addControl(cell);
		if (!StringUtils.isEmpty(map.getColGroupTuple())) {
			entityGroup.setConceptLabel(map.getColGroupTuple());
		} else if (!StringUtils.isEmpty(map.getRowGroupTuple())) {
			entityGroup.setConceptLabel(map.getRowGroupTuple());
		}
		this.groups.add(entityGroup);
		return entityGroup;
	}

	/**
	 * Returns the first control found under any item's name for the ref, trying items in list
	 * order; null when none matches or the list is empty.
	 */
	private HtmlControl findContentControl(List<MapItemType> maps, String ref) {
		for (MapItemType group : maps) {
			HtmlControl lid = this.document.getContentControl(group.getName(), ref);
			if (lid != null) {
				return lid;
			}
		}
		return null;
	}

	/**
	 * Returns the fact of the first binding whose concept equals the item's column group key and
	 * that holds the cell; null if there is none or bind set no fact on it.
	 */
	Fact findColGroupFact(HtmlControl cell, MapItemType map) {
		String colGroup = map.getColGroupKey();
		for (SectionBinding entityGroup : this.groups) {
			if (StringUtils.equals(entityGroup.getConcept(), colGroup)) {
				if (entityGroup.containsControl(cell)) {
					return entityGroup.getFact();
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as the column version, keyed by the item's row group key.
	 */
	Fact findRowGroupFact(HtmlControl cell, MapItemType map) {
		String rowGroup = map.getRowGroupKey();
		for (SectionBinding entityGroup : this.groups) {
			if (StringUtils.equals(entityGroup.getConcept(), rowGroup)) {
				if (entityGroup.containsControl(cell)) {
					return entityGroup.getFact();
				}
			}
		}
		return null;
	}

	private void addToGroup(MapSection section, MapItemType map, HtmlControl cell) {
		// 添加到列分组
		String colRef = cell.getColRef();
		if (!StringUtils.isEmpty(colRef)) {
			String colGroupKey = map.getColGroupKey();
			String bottomId = null;
			HtmlControl topLid = null;

			// The walk starts at the control found under the item's caption key for the cell's
			// column ref; bcell keeps that first hit as a fallback seed.
			HtmlControl q = this.document.getContentControl(map.getKeyCode(KeyActionType.CaptionItemRef), colRef);
			HtmlControl bcell = q;
			// Climbs the chain of column refs until a control refers to itself: X with colRef Y
			// leads to Y, and Y with colRef Y stops the walk, leaving bottomId Y and topLid X.
			while (q != null && !StringUtils.isEmpty(q.getColRef())) {
				bottomId = q.getColRef();
				if (q.getId().equals(bottomId)) {
					break;
				}
				topLid = q;

				q = this.findContentControl(this.colGroupItems, q.getColRef());
			}
			boolean res = false;
			for (SectionBinding entityGroup : this.groups) {
				if (StringUtils.equals(entityGroup.getConcept(), colGroupKey)) {
					// Joins the first binding under the same key whose seed id equals either the
					// cell's own column ref or the bottom ref of the chain.
					if (colRef.equals(entityGroup.getCellValue()) || (bottomId != null && bottomId.equals(entityGroup.getCellValue()))) {
						entityGroup.addControl(cell);
						res = true;
						break;
					}
				}
			}
			if (!res) {
				// No match: a new binding is seeded from the last control that pointed elsewhere,
				// else from the first caption hit, and the cell is added to it; with neither, only
				// an error is logged.
				if (topLid != null) {
					SectionBinding entityGroup = this.createGroup(section, map, colGroupKey, topLid);
					entityGroup.addControl(cell);
				} else if (bcell != null) {
					SectionBinding entityGroup = this.createGroup(section, map, colGroupKey, bcell);
					entityGroup.addControl(cell);
				} else {
					log.error("add groupControl error, not found control id = " + colRef);
				}

			}
			// Only a cell that joined an existing column binding stops here; one that seeded a new
			// binding or found nothing also goes through the row pass.
			if (res) {
				return;
			}
		}

		// 添加到行分组
		String rowRef = cell.getRowRef();
		if (!StringUtils.isEmpty(rowRef)) {
			// The row pass keys groups by the row group key, and walks the column group
			// items.
			String rowGroupKey = map.getRowGroupKey();
			String bottomId = null;
			HtmlControl topLid = null;

			HtmlControl q = this.document.getContentControl(map.getKeyCode(KeyActionType.CaptionItemRef), rowRef);
			HtmlControl bcell = q;
			// Like the column walk, a control whose rowRef equals its own id ends the walk, which
			// keeps a self reference from looping.
			while (q != null && !StringUtils.isEmpty(q.getRowRef())) {
				bottomId = q.getRowRef();
				if (q.getId().equals(bottomId)) {
					break;
				}
				topLid = q;
				q = this.findContentControl(this.colGroupItems, q.getRowRef());
			}
			// Matching and the fallback seeding follow the column pass, under the row group key.
			boolean res = false;
			for (SectionBinding entityGroup : this.groups) {
				if (StringUtils.equals(entityGroup.getConcept(), rowGroupKey)) {
					if (rowRef.equals(entityGroup.getCellValue()) || (bottomId != null && bottomId.equals(entityGroup.getCellValue()))) {
						entityGroup.addControl(cell);
						res = true;
						break;
					}
				}
			}
			if (!res) {
				if (topLid != null) {
					SectionBinding entityGroup = this.createGroup(section, map, rowGroupKey, topLid);
					entityGroup.addControl(cell);
				} else if (bcell != null) {
					SectionBinding entityGroup = this.createGroup(section, map, rowGroupKey, bcell);
					entityGroup.addControl(cell);
				} else {
					log.error("add groupControl error, not found control id = " + rowRef);
				}

			}
			return;
		}
	}

	/**
	 * Clearing and setting the document come before either pass, because both passes read the
	 * lists, the bindings and the document.
	 */
	void bind(ValueDocument document, MapSection section, HtmlControl sectionCell, XbrlInstance instance) {

		this.clearGroups();
		this.document = document;
		if (section.containsColGroup(this.colGroupItems)) {
			this.addColGroupControls(section, sectionCell);
		}
		if (section.containsRowGroup(this.rowGroupItems)) {
			this.addRowGroupControls(section, sectionCell);
		}
		// A binding with a tuple label gets a fresh fact of that concept from the instance's DTS;
		// an unknown label is logged and the binding keeps no fact.
		for (SectionBinding entity : this.groups) {
			if (!StringUtils.isEmpty(entity.getConceptLabel())) {
				XbrlConcept conceptItem = instance.getOwnerDTS().getConcept(entity.getConceptLabel());
				if (conceptItem == null) {
					log.error("colGroup or rowGoup , tupleConcept config error not found:" + entity.getConceptLabel());
					continue;
				}
				Fact fact = instance.createFact(conceptItem.getQName());
				entity.setFact(fact);
				continue;
			}
			// Without a label, the error is skipped only when every column item has a caption key
			// and at least one has the child tuple column action; three items all with captions,
			// one of them marked, give t = 3 and v true.
			if (!this.colGroupItems.isEmpty()) {
				int t = 0;
				boolean v = false;
				for (MapItemType it : this.colGroupItems) {
					if (!StringUtils.isEmpty(it.getKeyCode(KeyActionType.CaptionItemRef))) {
						t++;
					}
					if (!v) {
						v = it.hasKeyAction(KeyActionType.ChildTupleCol);
					}
				}
				if (t == this.colGroupItems.size() && v) {
					continue;
				}
			}
			log.error("colGroup or rowGoup , tupleConcept not config:" + entity.getConcept());
		}
	}

	/**
	 * Items whose caption key equals their own name seed one binding per control; items with a
	 * different, non-empty caption then attach their controls, which works because seeding has
	 * already run.
	 */
	private void addColGroupControls(MapSection section, HtmlControl sectionCell) {
		for (MapItemType item : this.colGroupItems) {
			String caption = item.getKeyCode(KeyActionType.CaptionItemRef);
			if (StringUtils.equals(caption, item.getName())) {
				for (HtmlControl cell : sectionCell.getContentControlsFromName(item.getName())) {
					this.createGroup(section, item, item.getColGroupKey(), cell);
				}
			}
		}
		for (MapItemType item : this.colGroupItems) {
			String caption = item.getKeyCode(KeyActionType.CaptionItemRef);
			if (!StringUtils.isEmpty(caption)) {
				if (!StringUtils.equals(caption, item.getName())) {
					for (HtmlControl cell : sectionCell.getContentControlsFromName(item.getName())) {
						this.addToGroup(section, item, cell);
					}
				}
			}
		}
	}
	/**
	 * Mirrors the column version, keying new groups by the row group key.
	 */
	private void addRowGroupControls(MapSection section, HtmlControl sectionCell) {
		for (MapItemType item : this.rowGroupItems) {
			String caption = item.getKeyCode(KeyActionType.CaptionItemRef);
			if (StringUtils.equals(caption, item.getName())) {
				for (HtmlControl cell : sectionCell.getContentControlsFromName(item.getName())) {
					this.createGroup(section, item, item.getRowGroupKey(), cell);
				}
			}
		}
		for (MapItemType item : this.rowGroupItems) {
			String caption = item.getKeyCode(KeyActionType.CaptionItemRef);
			if (!StringUtils.isEmpty(caption)) {
				if (!StringUtils.equals(caption, item.getName())) {
					for (HtmlControl cell : sectionCell.getContentControlsFromName(item.getName())) {
						this.addToGroup(section, item, cell);
					}
				}
			}
		}
	}

	/**
	 * Resets the three lists so each bind starts fresh; the document is not cleared here because
	 * bind replaces it.
	 */
	private void clearGroups() {
		this.groups.clear();
		this.colGroupItems.clear();
		this.rowGroupItems.clear();
	}

}
