// Stand-in for net.obsavex.xbrl.core.Context, a class of a library no registry serves; called members only.
// The xbrli:context element: id, entity (identifier, segment), period and scenario are its attribute and
// children. Equality (XdtEqual) compares identifier, period and the segment/scenario content.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.dimension.MemberElement;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Context extends XdmElement {
	private static final long serialVersionUID = 1L;

	private transient ContextWrapper contextWrapper;

	public Context(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * Not kept; comparisons here are the same either way.
	 */
	public static void setComplexLax(boolean lax) {
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		setAttribute("id", id);
	}

	private <T> T child(XdmElement parent, Class<T> type) {
		if (parent == null)
			return null;
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (type.isInstance(n))
				return type.cast(n);
		}
		return null;
	}

	public Entity getEntity() {
		return child(this, Entity.class);
	}

	public Identifier getIdentifier() {
		return child(getEntity(), Identifier.class);
	}

	public String getIdentifierValue() {
		Identifier identifier = getIdentifier();
		return identifier != null ? identifier.getInnerText().trim() : null;
	}

	public String getIdentifierScheme() {
		Identifier identifier = getIdentifier();
		return identifier != null ? identifier.getScheme() : null;
	}

	public Segment getSegment() {
		return child(getEntity(), Segment.class);
	}

	public Scenario getScenario() {
		return child(this, Scenario.class);
	}

	public Period getPeriod() {
		return child(this, Period.class);
	}

	public PeriodType getPeriodType() {
		Period period = getPeriod();
		return period != null && period.getInstantElement() != null ? PeriodType.Instant : PeriodType.Duration;
	}

	/**
	 * (start date, end date) for a duration, (null, instant) for an instant.
	 */
	public Pair<String, String> getPeriodDuration() {
		Period period = getPeriod();
		if (period == null)
			return new Pair<String, String>(null, null);
		return new Pair<String, String>(period.getStartDate(), period.getEndDate());
	}

	/**
	 * Dimension to its members, from the segment and the scenario.
	 */
	public Map<QName, MemberElement[]> getDimensionContents() {
		Map<QName, List<MemberElement>> found = new LinkedHashMap<QName, List<MemberElement>>();
		for (XdmElement part : new XdmElement[] { getSegment(), getScenario() }) {
			if (part == null)
				continue;
			for (XdmNode n = part.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof MemberElement) {
					MemberElement m = (MemberElement) n;
					QName dimension = m.getDimension();
					if (dimension == null)
						continue;
					List<MemberElement> list = found.get(dimension);
					if (list == null) {
						list = new ArrayList<MemberElement>();
						found.put(dimension, list);
					}
					list.add(m);
				}
			}
		}
		Map<QName, MemberElement[]> map = new LinkedHashMap<QName, MemberElement[]>();
		for (Map.Entry<QName, List<MemberElement>> e : found.entrySet())
			map.put(e.getKey(), e.getValue().toArray(new MemberElement[e.getValue().size()]));
		return map;
	}

	/**
	 * The (last) member given for the dimension, or null.
	 */
	public MemberElement getDimensionValue(QName dimension) {
		MemberElement[] members = getDimensionContents().get(dimension);
		return members == null || members.length == 0 ? null : members[members.length - 1];
	}

	public ContextWrapper getContextWrapper() {
		return contextWrapper;
	}

	public void setContextWrapper(ContextWrapper contextWrapper) {
		this.contextWrapper = contextWrapper;
	}

	/**
	 * Text of the parts compared by XdtEqual other than the period: scheme, identifier, and the segment and
	 * scenario content (dimension members in dimension order).
	 */
	private String contentKey() {
		StringBuilder sb = new StringBuilder();
		Identifier identifier = getIdentifier();
		if (identifier != null)
			sb.append(identifier.getScheme()).append('|').append(identifier.getInnerText().trim());
		sb.append('|');
		Map<String, String> parts = new TreeMap<String, String>();
		for (Map.Entry<QName, MemberElement[]> e : getDimensionContents().entrySet()) {
			StringBuilder members = new StringBuilder();
			for (MemberElement m : e.getValue())
				members.append(m.memberKey()).append(';');
			parts.put(e.getKey().toString(), members.toString());
		}
		sb.append(parts);
		sb.append('|').append(OpenContextComponent.nonDimensionalKey(getSegment()));
		sb.append('|').append(OpenContextComponent.nonDimensionalKey(getScenario()));
		return sb.toString();
	}

	private static String text(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Same identifier, period and segment/scenario content.
	 */
	public boolean XdtEqual(Context other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		Pair<String, String> p1 = getPeriodDuration();
		Pair<String, String> p2 = other.getPeriodDuration();
		return text(p1.getKey()).equals(text(p2.getKey())) && text(p1.getValue()).equals(text(p2.getValue()))
				&& contentKey().equals(other.contentKey());
	}

	/**
	 * As XdtEqual(other), this context's period compared with (startDate, endDate) in place of other's.
	 */
	public boolean XdtEqual(Context other, String startDate, String endDate) {
		if (other == null)
			return false;
		Pair<String, String> p1 = getPeriodDuration();
		return text(p1.getKey()).equals(text(startDate)) && text(p1.getValue()).equals(text(endDate))
				&& contentKey().equals(other.contentKey());
	}

	/**
	 * As XdtEqual.
	 */
	public boolean XdtEqual2(Context other) {
		return XdtEqual(other);
	}

	/**
	 * A hash that agrees with XdtEqual.
	 */
	public int computeHashCode() {
		Pair<String, String> p = getPeriodDuration();
		return (text(p.getKey()) + '|' + text(p.getValue()) + '|' + contentKey()).hashCode();
	}
}
