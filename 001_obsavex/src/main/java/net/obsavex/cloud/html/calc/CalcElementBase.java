/*
 * Base element of a custom algorithm document. It reads common attributes (isopen, segment,
 * scenario, weight, defaultValue) and decides whether a mapped report item fits this element. The
 * test runs in a fixed order: tuple ancestry, then context type, then segment, then scenario
 * dimension text. isChildItemOf answers the ancestry question by walking the item's mapping parent
 * chain. Context-type rules come from the owning CustomAlgorithm. getControlWithTupleConcept walks
 * HtmlControl parents in the same way to find the control that carries a tuple concept.
 */
package net.obsavex.cloud.html.calc;

import java.math.BigDecimal;
import java.util.List;

import net.obsavex.cloud.html.HtmlControl;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.template.OccContextElement;
import org.xbrl.word.template.XmtOcc;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;

import system.lang.Decimal;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class CalcElementBase extends XdmElement {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Raw defaultValue attribute text, cached after the first read. When the attribute is missing
	 * it stays null, so the attribute is read again on each call.
	 */
	private String _defaultValue;
	public CalcElementBase(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public boolean isOpen() {
		return XmlBoolean.valueOf(this.getAttributeValue("isopen"));
	}
	
	@Override
	public CustomAlgorithm getOwnerDocument() {
		// Returns null unless the owner is a CustomAlgorithm, the document whose createElement
		// builds these element subclasses.
		XdmDocument doc = (XdmDocument)super.getOwnerDocument();
		if (doc instanceof CustomAlgorithm)
			return (CustomAlgorithm)doc;
		return null;
	}
	
	public String getSegment() {
		return getAttributeValue("segment");
	}
	public String getScenario() {
		return getAttributeValue("scenario");
	}
	public String getWeight() {
		return getAttributeValue("weight");
	}
	
	/**
	 * Concepts are compared by suffix. A bare name gets ":" put in front, so "Assets" matches
	 * "p:Assets" but not "p:NetAssets". The item's direct parent concept is checked first, then
	 * its mapping ancestors.
	 */
	public static boolean isChildItemOf(String parentConcept, MapItemType item) {
		if (!parentConcept.contains(":"))
			parentConcept = ":" + parentConcept;
		
		boolean tuple = false;
		if (item.getParentConcept() != null
				&& item.getParentConcept().endsWith(parentConcept))
			return true;

		// The walk starts at the item itself and climbs getParent. Tuples compare their concept
		// and sections compare their tuple concept. Item types compare their true parent concept
		// and their row and column group tuples. StringUtils.endsWith gives false for a null
		// string, so absent concepts never match.
		IMapInfo mapInfo = item;
		while (mapInfo != null) {
			if (mapInfo instanceof ITuple){
				String xx = ((ITuple) mapInfo).getConcept();
				if (StringUtils.endsWith(xx, parentConcept))
					return true;
				mapInfo = mapInfo.getParent();
				continue;
			} 
			if (mapInfo instanceof MapSection) {
				MapSection section = (MapSection) mapInfo;
				String xx = section.getTupleConcept();
				if (StringUtils.endsWith(xx, parentConcept))
					return true;
				mapInfo = mapInfo.getParent();
				continue;
			}
			if (mapInfo instanceof MapItemType) {
				MapItemType mt = (MapItemType) mapInfo;
				String xx = mt.getTrueParentConcept(true);
				if (StringUtils.endsWith(xx, parentConcept))
					return true;

				String gg = mt.getRowGroupTuple();
				if (StringUtils.endsWith(gg, parentConcept))
					return true;

				String gg2 = mt.getColGroupTuple();
				if (StringUtils.endsWith(gg2, parentConcept))
					return true;
			}

			// Reached only by item types and other mapping kinds; tuples and sections advance
			// inside their own branches.
			mapInfo = mapInfo.getParent();
		}

		return tuple;
	}

	/**
	 * Walks from sourceCtrl up through getParent and maps each control's source tag to its mapping
	 * info. Returns the first control whose tuple or section concept ends with parentConcept. When
	 * an item's true parent concept matches instead, the search climbs from that control to the
	 * ancestor whose source tag equals the name of the item's true section. A match on a row or
	 * column group tuple ends the search with null.
	 */
	public static HtmlControl getControlWithTupleConcept(
			String parentConcept, HtmlControl sourceCtrl, DocumentMapping mapping,
			MapItemType item) {
		if (!parentConcept.contains(":"))
			parentConcept = ":" + parentConcept;	
		boolean tuple = false;

		if (!tuple) {
			HtmlControl cc = sourceCtrl;
			while (cc != null) {
				IMapInfo mapInfo = (IMapInfo) mapping
						.getMapping(cc.getSourceTag());
				if (mapInfo instanceof ITuple) {
					String xx = ((ITuple) mapInfo).getConcept();
					if (StringUtils.endsWith(xx, parentConcept))
						return cc;
				} else if (mapInfo instanceof MapSection) {
					MapSection section = (MapSection) mapInfo;
					String xx = section.getTupleConcept();
					if (StringUtils.endsWith(xx, parentConcept))
						return cc;
				} else if (mapInfo instanceof MapItemType) {
					MapItemType mt = (MapItemType) mapInfo;
					String xx = mt.getTrueParentConcept(true);
					if (StringUtils.endsWith(xx, parentConcept)) {
						String parentTag = mt.getTrueSection().getName();
						// The first step up uses getParent, and the later steps use
						// getParentControl.
						cc = cc.getParent();
						while (cc != null) {
							if (cc.getSourceTag().equals(parentTag)) {
								return cc;
							}
							cc = cc.getParentControl();
						}
						return null;
					}
					
					String g = mt.getRowGroupTuple();
					if (StringUtils.endsWith(g, parentConcept)) {
						String parentTag = mt.getTrueSection().getName();
						
						HtmlControl found = null;
						cc = cc.getParent();
						while (cc != null) {
							if (cc.getSourceTag().equals(parentTag)) {
								found = cc;
								break;
							}
							cc = cc.getParentControl();
						}
						if (found != null) {
							sourceCtrl.getOwnerDocument();
						}
						return null;
					}
					
					String col = mt.getColGroupTuple();
					if (StringUtils.endsWith(col, parentConcept)) {
						int index =1;
						return null;
					}
				}
				cc = cc.getParent();
			}
		}
		return null;
	}
	
	/**
	 * Each of the tuplename, contexttype, segment and scenario checks must pass. An empty
	 * tuplename skips the ancestry check.
	 */
	public boolean isEqualItem(MapItemType item, XmtTemplate template) {
		// 检查指定的item是否符合 tuplename 属性指定的位置.
		String tupleName = this.getAttributeValue("tuplename");
		if (!StringUtils.isEmpty(tupleName)) {
			if (!tupleName.contains(":"))
				tupleName = ":" + tupleName;
			if (!isChildItemOf(tupleName, item))
				return false;
		}

		// 检查contexttype指定的位置.
		String ctx = this.getAttributeValue("contexttype");
		// Note the return value: when the context type does not match, the item is rejected
		// without the dimension checks below.
		if (!getOwnerDocument().getContextTypeMatched(ctx,
				item.getPeriodRef()))
			return false;

		// 检查维度是否相同.
		String s = getAttributeValue("segment");
		// Joins the inner text of every Segment occurrence, in axis-value order, and compares the
		// result with the segment attribute as it stands. For occurrences "A" then "B" the
		// attribute must be exactly "AB".
		StringBuilder sb = new StringBuilder();
		if (item.getAxisValues() != null) {
			for (AxisValue v : (List<AxisValue>) (List) item.getAxisValues()) {
				// Axis values with no occurrence reference add nothing to either dimension string.
				if (StringUtils.isEmpty(v.getOccRef()))
					continue;
				XmtOcc occ = template.getOcc(v.getOccRef());
				if (occ != null
						&& occ.contextElement == OccContextElement.Segment) {
					sb.append(occ.getInnerText());
				}
			}
		}
		// A missing attribute (null) is treated as "", so a missing segment attribute matches an
		// item with no segment.
		if (!StringUtils.equals(StringUtils.defaultString(s), sb.toString()))
			return false;

		s = getAttributeValue("scenario");
		// The builder is cleared so the scenario text does not carry over the segment text.
		sb.setLength(0);
		if (item.getAxisValues() != null) {
			for (AxisValue v : (List<AxisValue>) (List) item.getAxisValues()) {
				if (StringUtils.isEmpty(v.getOccRef()))
					continue;
				XmtOcc occ = template.getOcc(v.getOccRef());
				if (occ != null
						&& occ.contextElement == OccContextElement.Scenario) {
					sb.append(occ.getInnerText());
				}
			}
		}
		if (!StringUtils.equals(StringUtils.defaultString(s), sb.toString()))
			return false;
		return true;
	}

	public BigDecimal getDefaultValue() {
		if (_defaultValue == null)
			_defaultValue = getAttributeValue("defaultValue");
		// Parsed again on each call. An empty or missing attribute gives null rather than zero.
		return StringUtils.isEmpty(_defaultValue) ? null : Decimal.parse(_defaultValue);
	}
}
