/*
 * Cleans an XBRL instance in place. It drops contexts and units that have no id, merges duplicates
 * that are equal under XDT or SEqual, and moves the facts' contextRef or unitRef to the id that is
 * kept. It removes facts that fail XDT validation, facts of empty typed-dimension contexts and
 * repeated facts. It deletes contexts and units that no fact references, and finally strips unused
 * namespace declarations. clear() runs these steps in a fixed order, and most run only when the
 * DTS holds the schema checked in the constructor. The steps share the lazily loaded factsByQName
 * map, and several remove facts from it as well as from the document.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.XdtProcessor;
import net.obsavex.xbrl.core.extensions.CommonExtensions;
import net.obsavex.xbrl.excel.ReportConstants;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlTypeCode;

/**
 * 通用的文档清理操作。
 */
public class CommonCleaner {
	/**
	 * True when the owning DTS contains the schema looked up in the constructor. It gates every
	 * step of clear() except the sweep of unreferenced contexts and units and the namespace
	 * pruning.
	 */
	private boolean hasRossSchema;
	protected XbrlInstance xbrlInstance;
	protected TaxonomySet dts;
	/**
	 * Set by several removal steps when they change the document; other steps call setModified on
	 * the owner document instead or as well.
	 */
	boolean modified;

	CommonCleaner(XbrlInstance xbrl) {
		this.xbrlInstance = xbrl;
		this.dts = xbrl.getOwnerDTS();
		this.hasRossSchema = dts.getSchema("http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross") != null;
	}

	/**
	 * Walks e and its descendants depth-first and removes from usedNS each namespace found on an
	 * element name, an attribute name or an element typed as xs:QName. Whatever remains in the set
	 * is a declared namespace that nothing here uses. Returns as soon as the set is empty, so the
	 * walk stops early.
	 */
	private void markUsedNamespaces(XdmElement e, Set<String> usedNS) {
		if (usedNS.isEmpty())
			return;
		usedNS.remove(e.getNamespaceURI());
		try {
			for (Node attr : e.getAttributes()) {
				if (attr instanceof XdmAttribute) {
					usedNS.remove(((XdmAttribute) attr).getNamespaceURI());
				}
			}
			if (usedNS.isEmpty())
				return;
		} catch (DataModelException e1) {
			e1.printStackTrace();
		}

		// Content typed as xs:QName carries a prefix that element and attribute names do not show,
		// so the namespace returned by getQName() is also counted as used.
		IXdmSchemaInfo info = e.getSchemaInfo();
		if (info != null && info.getDataType() != null) {
			if (info.getDataType().getTypeCode() == XmlTypeCode.QName) {
				try {
					QName qName = e.getQName();
					usedNS.remove(qName.getNamespaceURI());
				} catch (EvaluationException e2) {

				}
			}
		}

		for (XdmNode node = (XdmNode) e.getFirstChild(); node != null; node = (XdmNode) node.getNextSibling()) {
			if (node.getNodeNature() == 2) {
				markUsedNamespaces((XdmElement) node, usedNS);
			}
			if (usedNS.isEmpty())
				return;
		}
	}

	/**
	 * Order matters. Duplicates are merged and invalid facts removed before the sweep of
	 * unreferenced contexts and units, so contexts left orphaned by those steps are dropped as
	 * well. Namespaces are pruned last so they are checked against the final content.
	 */
	public void clear() {
		if (hasRossSchema) {
			cleanContexts();
			cleanUnits();
			removeInvalidFacts();
		}
		clearUnusedContextAndUnit();

		if (hasRossSchema) {
			// 清理临时维度。
			removeTypedDimensionContexts();
			// bugFixRemoveDuplicateFacts returns early without factsByQName; removeInvalidFacts
			// has loaded that map by this point.
			bugFixRemoveDuplicateFacts();
		}

		removeUnusedNamespaces();
	}

	/**
	 * bug修复：同一个事实中出现多个上下文。
	 */
	protected void bugFixRemoveDuplicateFacts() {
		// Groups every context by XDT equivalence into contextGroups and contextKeys, which
		// getUniqueContext reads. It then removes repeated facts for each item concept and skips
		// tuples and concepts the DTS does not know. Any error is printed and the step is
		// abandoned.
		try {
			if (dts == null || factsByQName == null || xbrlInstance == null)
				return;

			List<Context> contexts = xbrlInstance.getContexts();
			contextGroups = new HashMap<>(contexts.size());
			contextKeys = new HashMap<>();
			List<Context> list = null;
			for (Context c : contexts) {
				ContextKey key = new ContextKey(c);
				contextKeys.put(c, key);
				list = contextGroups.get(key);
				if (list == null) {
					list = new ArrayList<>(2);
					list.add(c);
					contextGroups.put(key, list);
				} else {
					list.add(c);
				}
			}

			for (Entry<QName, List<Fact>> item : factsByQName.entrySet()) {
				XbrlConcept concept = dts.getConcept(item.getKey());
				if (concept == null)
					continue;
				if (!concept.isItem())
					continue;
				removeDuplicateFacts(concept, item.getValue());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Identifies a fact for duplicate detection by its concept, parent element, unit and
	 * representative context, all compared by reference.
	 */
	static class FactKey {
		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;
		private int hash;

		public static FactKey of(Fact f, Context uniqueContext) {
			FactKey key = new FactKey();
			key.concept = f.getConcept();
			key.parent = f.getParent();
			key.unit = f.getUnit();
			key.context = uniqueContext;
			return key;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FactKey) {
				FactKey key = (FactKey) obj;
				if (obj.hashCode() == key.hashCode()) {
					return (context == key.context && unit == key.unit
							&& concept == key.concept && parent == key.parent);
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// The hash is computed once and cached; if the computed value is 0, it is simply
			// recomputed on each call.
			if (hash == 0) {
				hash = ((context != null) ? context.hashCode() : 0) + ((unit == null) ? 0 : unit.hashCode()) * 10
						+ parent.hashCode() * 1000 + concept.hashCode() * 10000;
			}
			return hash;
		}
	}

	/**
	 * Returns the first context in c's XDT-equivalence group, so facts in distinct but equivalent
	 * contexts get equal FactKeys. A context not seen when the groups were built maps to itself.
	 */
	protected Context getUniqueContext(Context c) {
		if (c == null)
			return null;
		ContextKey key = contextKeys.get(c);
		if (key == null) {
			return c;
		} else {
			List<Context> list = contextGroups.get(key);
			if (list != null) {
				return list.get(0);
			} else
				return c;
		}
	}

	/**
	 * Reused for each concept. A value is a single Fact until a second fact with the same key
	 * arrives, and then becomes a List of those facts in list order.
	 */
	private Map<FactKey, Object> factGroups = new HashMap<>();
	private Map<Context, ContextKey> contextKeys;
	private Map<ContextKey, List<Context>> contextGroups;
	private Map<QName, List<Fact>> factsByQName;

	/**
	 * Keeps the first fact of each FactKey group and detaches the rest from their parents. For
	 * example, three facts with the same concept, parent and unit in equivalent contexts leave
	 * only the first. Lists of fewer than two facts cannot hold duplicates and return at once.
	 */
	private void removeDuplicateFacts(XbrlConcept concept, List<Fact> list) {
		if (list == null || list.size() < 2)
			return;
		factGroups.clear();
		boolean hasDup = false;
		for (Fact f : list) {
			FactKey key = FactKey.of(f, getUniqueContext(f.getContext()));
			Object ss = factGroups.get(key);
			if (ss != null) {
				hasDup = true;
				@SuppressWarnings("unchecked")
				List<Fact> temp;
				if (ss instanceof Fact) {
					temp = new ArrayList<>();
					temp.add((Fact) ss);
					temp.add(f);
					factGroups.put(key, temp);
				} else if (ss instanceof List) {
					temp = (List<Fact>) ss;
					temp.add(f);
				}
			} else {
				factGroups.put(key, f);
			}
		}

		if (!hasDup)
			return;

		for (Object g : factGroups.values()) {
			if (g instanceof List) {
				@SuppressWarnings("unchecked")
				List<Fact> temp = (List<Fact>) g;
				if (temp.size() <= 1)
					continue;

				for (int i = 1; i < temp.size(); i++) {
					Fact f = temp.get(i);
					f.getParent().removeChild(f);
					modified = true;
				}
			}
		}
	}

	/**
	 * Does the same id-based cleanup as cleanContexts but compares with SEqual. It then groups the
	 * remaining units by SEqual and merges each group of two or more. Finally it renames a
	 * single-measure CNY unit with no denominator to U_RMB.
	 */
	private void cleanUnits() {
		if (xbrlInstance == null)
			return;

		List<Unit> list = xbrlInstance.getUnits();
		Map<String, Unit[]> allNodes = new HashMap<String, Unit[]>();
		// Walks backwards so list.remove(i) does not shift entries still to be visited. A unit
		// whose id was already seen and which is SEqual to that earlier unit is dropped; a unit
		// with the same id that differs is kept.
		for (int i = list.size() - 1; i > -1; i--) {
			Unit unit = list.get(i);
			String refKey = unit.getId();
			if (StringUtils.isEmpty(refKey)) {
				// remove unit without id
				unit.getParent().removeChild(unit);
				list.remove(i);
				modified = true;
				continue;
			}

			Unit[] siblings = allNodes.get(refKey);
			if (siblings != null) {
				boolean merged = false;
				for (Unit sibling : siblings) {
					if (sibling.SEqual(unit)) {
						logMessage("remove dup unit: " + refKey);
						unit.getParent().removeChild(unit);
						list.remove(i);
						modified = true;
						merged = true;
						break;
					}
				}
				if (!merged) {
					siblings = (Unit[]) CommonExtensions.add(Unit[].class, siblings, unit);
					allNodes.put(refKey, siblings);
				}
			} else {
				allNodes.put(refKey, new Unit[] { unit });
			}
		}

		// 合并重复的
		Map<Unit, List<Unit>> map = new HashMap<Unit, List<Unit>>(list.size());
		List<Unit> temp;
		for (Unit unit : list) {
			temp = null;
			// Units are matched to groups by SEqual rather than by hash, so every existing key is
			// compared and the unit joins each group that matches.
			for (Entry<Unit, List<Unit>> s : map.entrySet()) {
				if (s.getKey().SEqual(unit)) {
					temp = s.getValue();
					temp.add(unit);
				}
			}
			if (temp == null) {
				temp = new ArrayList<>(2);
				temp.add(unit);
				map.put(unit, temp);
			}
		}

		for (List<Unit> values : map.values()) {
			if (values.size() > 1) {
				mergeDuplicateUnits(values);
			}
		}

		// 没有分母的CNY改为U_RMB。
		final IQName cny = IQName.create("CNY", "http://www.xbrl.org/2003/iso4217");
		for (Unit u : xbrlInstance.getUnits()) {
			if (u.getDenominatorMeasures().length == 0) {
				QName[] qs = u.getNumeratorMeasures();
				if (qs.length == 1 && cny.equals(qs[0])) {
					// Skipped when the unit is already U_RMB or another unit holds that id, so the
					// id is never shared. Facts that pointed at the old id are then moved to it.
					if (!u.getId().equals("U_RMB") && xbrlInstance.getUnit("U_RMB") == null) {
						String s = u.getId();
						u.setId("U_RMB");
						xbrlInstance.getOwnerDocument().setModified(true);
						if (factsByQName == null)
							factsByQName = xbrlInstance.getAllFacts(true);
						for (List<Fact> fvv : factsByQName.values()) {
							int cnt2 = fvv.size();
							for (int i = 0; i < cnt2; i++) {
								Fact f = fvv.get(i);
								if (s.equals(f.getUnitRef())) {
									f.setUnitRef("U_RMB");
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Keeps the unit with the shortest id (the first one on a tie) and removes the others. Every
	 * fact's unitRef that names a removed id is moved to the kept one. For example, ids "u_cny",
	 * "U1" and "U2" keep "U1".
	 */
	private void mergeDuplicateUnits(List<Unit> list) {
		String uniqueRef = list.get(0).getId();
		for (int i = 1; i < list.size(); i++) {
			String ss = list.get(i).getId();
			if (ss.length() < uniqueRef.length()) {
				uniqueRef = ss;
			}
		}

		if (factsByQName == null)
			factsByQName = xbrlInstance.getAllFacts(true);

		for (int i = list.size() - 1; i > -1; i--) {
			Unit c = list.get(i);
			String s = c.getId();
			if (s.equals(uniqueRef))
				continue;

			c.getParent().removeChild(c);
			xbrlInstance.getOwnerDocument().setModified(true);

			for (List<Fact> fvv : factsByQName.values()) {
				int cnt2 = fvv.size();
				for (int i1 = 0; i1 < cnt2; i1++) {
					Fact f = fvv.get(i1);
					if (s.equals(f.getUnitRef())) {
						f.setUnitRef(uniqueRef);
					}
				}
			}
		}
	}

	private void logMessage(String msg) {
	}

	/**
	 * Collects the value of every namespace declaration on the instance root. It removes each
	 * namespace found in use in elements, context dimensions or unit measures, then deletes the
	 * xmlns attribute of each namespace left. A declaration whose prefix lookup is empty is left
	 * in place.
	 */
	private void removeUnusedNamespaces() {
		try {
			if (xbrlInstance == null)
				return;

			Set<String> ns = new HashSet<>();
			for (XdmNode attr = xbrlInstance.getFirstNS(); attr != null;) {
				ns.add(attr.getInnerText().trim());
				attr = (XdmNode) attr.getNextSibling();
			}

			markUsedNamespaces(xbrlInstance, ns);
			if (!ns.isEmpty()) {
				// Dimension names and explicit member values are QNames inside content, so their
				// namespaces are counted here on top of the tree walk.
				for (Context c : xbrlInstance.getContexts()) {
					for (Entry<QName, MemberElement[]> item : c.getDimensionContents().entrySet()) {
						ns.remove(item.getKey().getNamespaceURI());
						for (MemberElement mm : item.getValue()) {
							if ((Object) mm instanceof ExplicitMember) {
								try {
									ExplicitMember em = (ExplicitMember) (Object) mm;
									QName dim = em.getDimensionContent();
									ns.remove(dim.getNamespaceURI());
								} catch (Exception e) {
								}
							}
						}
					}
					if (ns.isEmpty())
						break;
				}
			}

			if (!ns.isEmpty()) {
				// Unit measures are QNames written as text, so their namespaces are likewise
				// counted as used.
				for (Unit u : xbrlInstance.getUnits()) {
					try {
						for (QName s : u.getNumeratorMeasures())
							ns.remove(s.getNamespaceURI());
						for (QName s : u.getDenominatorMeasures())
							ns.remove(s.getNamespaceURI());
					} catch (Exception ex) {
					}
					if (ns.isEmpty())
						break;
				}
			}
			for (String s : ns) {
				String prefix = xbrlInstance.getNamespacePrefix(s);
				if (!StringUtils.isEmpty(prefix)) {
					xbrlInstance.removeAttributeNode(prefix, "http://www.w3.org/2000/xmlns/");
					modified = true;
					xbrlInstance.getOwnerDocument().setModified(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes every unit whose id matches no fact's unitRef and every context whose id no fact's
	 * contextRef names. Facts are read afresh with getAllFacts rather than taken from
	 * factsByQName.
	 */
	protected void clearUnusedContextAndUnit() {
		if (xbrlInstance == null) {
			return;
		}

		List<Unit> units = xbrlInstance.getUnits();
		List<Context> contexts = xbrlInstance.getContexts();
		Map<QName, List<Fact>> facts = xbrlInstance.getAllFacts(true);
		Map<String, Context> map = new HashMap<>();

		for (Unit c : units) {
			String key = c.getId();
			boolean found = false;
			for (List<Fact> list : facts.values()) {
				for (Fact f : list) {
					if (StringUtils.equals(key, f.getUnitRef())) {
						found = true;
						break;
					}
				}
				if (found)
					break;
			}

			if (!found) {
				c.getParent().removeChild(c);
			}
		}

		// Starts with every context as a candidate and strikes out each one a fact refers to; what
		// is left is unreferenced.
		for (Context c : contexts) {
			map.put(c.getId(), c);
		}

		for (List<Fact> f : facts.values())
			for (Fact fact : f) {
				String refKey = fact.getContextRef();
				if (!StringUtils.isEmpty(refKey))
					map.remove(refKey); // 移除引用的
			}

		for (Context v : map.values()) {
			v.getParent().removeChild(v);
		}
	}

	/**
	 * 去掉没有id的上下文，并合并重复的上下文。
	 */
	private void cleanContexts() {
		if (xbrlInstance == null)
			return;

		// 去掉重复的
		List<Context> list = xbrlInstance.getContexts();
		Map<String, Context[]> allNodes = new HashMap<String, Context[]>();
		// Walks backwards so list.remove(i) keeps the indexes still to be visited valid. Of two
		// contexts sharing an id, the one that is XdtEqual to a context already seen is removed; a
		// context with the same id that differs is kept.
		for (int i = list.size() - 1; i > -1; i--) {
			Context c = list.get(i);
			String refKey = c.getId();
			if (StringUtils.isEmpty(refKey)) {
				// remove context without id
				c.getParent().removeChild(c);
				list.remove(i);
				modified = true;
				continue;
			}

			Context[] siblings = allNodes.get(refKey);
			if (siblings != null) {
				boolean merged = false;
				for (Context sibling : siblings) {
					if (sibling.XdtEqual(c)) {
						logMessage("remove dup context: " + refKey);
						c.getParent().removeChild(c);
						list.remove(i);
						modified = true;
						merged = true;
						break;
					}
				}
				if (!merged) {
					siblings = (Context[]) CommonExtensions.add(Context[].class, siblings, c);
					allNodes.put(refKey, siblings);
				}
			} else {
				allNodes.put(refKey, new Context[] { c });
			}
		}

		// 合并重复的
		Map<ContextKey, List<Context>> map = new HashMap<ContextKey, List<Context>>(list.size());
		Map<Context, ContextKey> dims = new HashMap<>();
		List<Context> temp;
		// ContextKey hashes with computeHashCode and compares with XdtEqual, so contexts with
		// different ids but equivalent content fall into one group.
		for (Context c : list) {
			// 按XDT等价分组
			ContextKey key = new ContextKey(c);
			dims.put(c, key);

			temp = map.get(key);
			if (temp == null) {
				temp = new ArrayList<>(2);
				temp.add(c);
				map.put(key, temp);
			} else {
				temp.add(c);
			}
		}

		for (List<Context> values : map.values()) {
			if (values.size() > 1) {
				mergeDuplicateContexts(values);
			}
		}
	}

	/**
	 * Keeps the context with the shortest id in the group (the first one on a tie), removes the
	 * others and moves the facts' contextRef to it. For example, ids "ctx_a", "c2" and "c3" keep
	 * "c2", and facts on "ctx_a" or "c3" move to "c2".
	 */
	private void mergeDuplicateContexts(List<Context> list) {
		String uniqueRef = list.get(0).getId();
		for (int i = 1; i < list.size(); i++) {
			String ss = list.get(i).getId();
			if (ss.length() < uniqueRef.length()) {
				uniqueRef = ss;
			}
		}

		// Loads the shared fact map once, and later steps reuse it.
		if (factsByQName == null)
			factsByQName = xbrlInstance.getAllFacts(true);

		for (int i = list.size() - 1; i > -1; i--) {
			Context c = list.get(i);
			String s = c.getId();
			if (s.equals(uniqueRef))
				continue;

			c.getParent().removeChild(c);
			xbrlInstance.getOwnerDocument().setModified(true);

			for (List<Fact> fvv : factsByQName.values()) {
				int cnt2 = fvv.size();
				for (int i1 = 0; i1 < cnt2; i1++) {
					Fact f = fvv.get(i1);
					if (s.equals(f.getContextRef())) {
						f.setContextRef(uniqueRef);
					}
				}
			}
		}
	}

	/**
	 * Map key under which XDT-equivalent contexts are equal. The hash is fixed at construction, so
	 * the context must not change while the key sits in a map.
	 */
	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context ctx) {
			this.context = ctx;
			this.hash = ctx.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey that = (obj instanceof ContextKey) ? ((ContextKey) obj) : null;
			if (that == null)
				return false;
			if (that.context == this.context)
				return true;
			return this.context.XdtEqual(that.context);
		}
	}

	/**
	 * Removes every fact that fails XDT validation from both factsByQName and the document, and
	 * prints a line for each. For an item the line shows the prefixed name, then [contextRef], an
	 * optional {tag,id} pair and the text value. A value longer than 50 characters is cut to its
	 * first 50 plus "...".
	 */
	private void removeInvalidFacts() {
		XdtProcessor xp = new XdtProcessor(dts);
		ProcessContext ctx = new ProcessContext(dts);
		if (factsByQName == null)
			factsByQName = xbrlInstance.getAllFacts(true);
		for (List<Fact> list : factsByQName.values()) {
			// Walks backwards so list.remove(i) does not skip the fact that slides into position
			// i.
			for (int i = list.size() - 1; i > -1; i--) {
				Fact f = list.get(i);
				if (!xp.isXdtValid(f, ctx)) {
					list.remove(i);
					f.getParent().removeChild(f);
					String state = null;
					if (f.isTuple()) {
						state = f.prefixedName(f.getNodeName());
					}
					if (f.isItem()) {
						StringBuilder sb = new StringBuilder(f.prefixedName(f.getNodeName()));
						String s = f.getInnerText();
						if (s != null && s.length() > 50)
							s = s.substring(0, 50) + "...";
						sb.append("[").append(f.getContextRef()).append("]");

						String attr = f.getAttributeValue(ReportConstants.ObsavexTag);
						if (!StringUtils.isEmpty(attr)) {
							String id = f.getAttributeValue(ReportConstants.ObsavexId);
							sb.append("{").append(attr).append(",").append(id).append("}");
						}

						sb.append("=").append(s);
						state = sb.toString();
					}
					System.out.println("XdtErr remove fact: " + state);
				}
			}
		}
	}

	/** 把空的Typed dimension的context删除。 */
	private void removeTypedDimensionContexts() {
		// Deletes each context that has a typed dimension whose members all have empty text, along
		// with every fact that references that context. Those facts are removed from both
		// factsByQName and the document.
		if (!hasRossSchema)
			return;
		if (factsByQName == null)
			factsByQName = xbrlInstance.getAllFacts(true);

		for (Context context : xbrlInstance.getContexts()) {
			for (Entry<QName, MemberElement[]> item : context.getDimensionContents().entrySet()) {
				XbrlConcept dim = dts.getConcept(item.getKey());
				if (dim != null && dim.isTypedDimension()) {
					boolean noIns = true;
					for (MemberElement me : item.getValue()) {
						if (!StringUtils.isEmpty(me.getInnerText())) {
							noIns = false;
							break;
						}
					}
					if (noIns) {
						String refKey = context.getId();
						for (List<Fact> list : factsByQName.values()) {
							for (int i = list.size() - 1; i > -1; i--) {
								Fact f = list.get(i);
								if (StringUtils.equals(refKey, f.getContextRef())) {
									list.remove(i);
									f.getParent().removeChild(f);
								}
							}
						}

						context.getParent().removeChild(context);
						// One empty typed dimension is enough, so the loop stops here and the
						// context is not removed twice.
						break;
					}
				}
			}
		}
	}
}
