package net.obsavex.cloud.html.validation;

import net.obsavex.xbrl.core.XbrlConcept;

import org.xbrl.word.tagging.IWordControl;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.template.mapping.ExtendDirection;
import org.xbrl.word.template.mapping.MapItemType;

/**
 * A control of a serial item type and its number in the series (SerialItemContext): the number
 * decides the concept the control's value is reported under.
 */
public class SerialItem {
	/**
	 * The item type; its serial direction decides IsRight and IsDown.
	 */
	private MapItemType item;
	private int position;
	private XbrlConcept targetConcept;
	private IWordControl control;
	private WdCell cell;

	public MapItemType getItem() {
		return item;
	}

	public void setItem(MapItemType value) {
		item = value;
	}

	/** The number in the series, 0 while not numbered. */
	public int getPosition() {
		return position;
	}

	public void setPosition(int value) {
		position = value;
	}

	public XbrlConcept getTargetConcept() {
		return targetConcept;
	}

	public void setTargetConcept(XbrlConcept value) {
		targetConcept = value;
	}

	public void setControl(IWordControl value) {
		control = value;
	}

	/** The table cell that holds the control, null outside a table. */
	public WdCell getCell() {
		return cell;
	}

	public void setCell(WdCell value) {
		cell = value;
	}

	/** Whether the item type numbers its controls from left to right. */
	public boolean IsRight() {
		// False while no item type is set. Since the direction is compared for equality, IsRight
		// and IsDown are never both true.
		return item != null && item.getSerialDirection() == ExtendDirection.Right;
	}

	/** Whether the item type numbers its controls from top to bottom. */
	public boolean IsDown() {
		// Also false for any direction other than Down.
		return item != null && item.getSerialDirection() == ExtendDirection.Down;
	}
}
