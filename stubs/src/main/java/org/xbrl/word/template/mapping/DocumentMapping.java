// Stand-in for org.xbrl.word.template.mapping.DocumentMapping, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;

import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.template.XmtTemplate;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;

/**
 * The mapping of a document: the tree of mapping nodes (the mapping is the parent of the top ones),
 * found by name, plus the template, taxonomy, properties and ignored rules callers give it. Plain
 * stand-in: a loaded mapping file is kept as it is (not read into nodes) and saved back unchanged.
 */
public class DocumentMapping implements IMapInfo {
	private final MapInfoCollection children = new MapInfoCollection(this);
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Set<String> ignoreRules = new HashSet<String>();
	private XmtTemplate template;
	private TaxonomySet taxonomySet;
	private XdmDocument document;
	private boolean saveNils;
	private IniReader templateConfig;
	private Map<String, String> conceptRedefinedLabel = new HashMap<String, String>();
	private final List<NamespaceDeclare> namespaceDeclares = new ArrayList<NamespaceDeclare>();

	/** Loads the mapping file and keeps it. */
	public void load(String fileName) throws IOException {
		XdmDocument doc = new XdmDocument();
		doc.load(fileName);
		this.document = doc;
	}

	/** Keeps the mapping document. */
	public void load(XdmDocument document) throws DataModelException {
		this.document = document;
	}

	/** Writes the kept mapping document; nothing when none was loaded. */
	public void save(OutputStream out) {
		if (this.document == null)
			return;
		try {
			this.document.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void save(String fileName) throws IOException {
		if (this.document == null)
			return;
		this.document.save(fileName);
	}

	/** Adds a top node; the mapping becomes its parent. */
	public void appendChild(IMapInfo child) {
		this.children.add(child);
		if (child instanceof MapInfo)
			((MapInfo) child).setParent(this);
	}

	@Override
	public List<IMapInfo> getChildren() {
		return this.children;
	}

	/** The top nodes, as a list that is itself a node holding them. */
	public MapInfoCollection getMapItems() {
		return this.children;
	}

	/** Every node of the tree by name, in document order (the first of a name wins). */
	public Map<String, IMapInfo> getAllMapping() {
		Map<String, IMapInfo> all = new LinkedHashMap<String, IMapInfo>();
		collect(this.children, all);
		return all;
	}

	private static void collect(List<IMapInfo> nodes, Map<String, IMapInfo> all) {
		for (IMapInfo node : nodes) {
			if (node.getName() != null)
				all.putIfAbsent(node.getName(), node);
			collect(node.getChildren(), all);
		}
	}

	/** The node of that name; null when there is none. */
	public IMapInfo getMapping(String name) {
		return name != null ? find(this.children, name) : null;
	}

	private static IMapInfo find(List<IMapInfo> nodes, String name) {
		for (IMapInfo node : nodes) {
			if (name.equals(node.getName()))
				return node;
			IMapInfo found = find(node.getChildren(), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Same as getMapping. */
	public IMapInfo tryGetMapping(String name) {
		return getMapping(name);
	}

	/** The node of that name when it is a MapInfo; null otherwise. */
	public MapInfo getInfo(String name) {
		IMapInfo info = getMapping(name);
		return info instanceof MapInfo ? (MapInfo) info : null;
	}

	/** The node of that name when it is an item; null otherwise. */
	public MapItemType getItem(String name) {
		IMapInfo info = getMapping(name);
		return info instanceof MapItemType ? (MapItemType) info : null;
	}

	/** The items bound to that concept. */
	public MapItemType[] getConceptItems(String concept) {
		List<MapItemType> items = new ArrayList<MapItemType>();
		for (IMapInfo info : getAllMapping().values()) {
			if (info instanceof MapItemType && concept != null && concept.equals(info.getConcept()))
				items.add((MapItemType) info);
		}
		return items.toArray(new MapItemType[items.size()]);
	}

	/** The nodes bound to that concept. */
	public IMapInfo[] getConceptMaps(String concept) {
		List<IMapInfo> maps = new ArrayList<IMapInfo>();
		for (IMapInfo info : getAllMapping().values()) {
			if (concept != null && concept.equals(info.getConcept()))
				maps.add(info);
		}
		return maps.toArray(new IMapInfo[maps.size()]);
	}

	/** The nodes with a CaptionItemRef instruction, by its key code. */
	public Map<String, IMapInfo> getCaptionItemRefs() {
		Map<String, IMapInfo> refs = new HashMap<String, IMapInfo>();
		for (IMapInfo info : getAllMapping().values()) {
			if (info instanceof MapInfo && ((MapInfo) info).hasKeyAction(KeyActionType.CaptionItemRef))
				refs.put(((MapInfo) info).getKeyCode(KeyActionType.CaptionItemRef), info);
		}
		return refs;
	}

	/** Adds the items that extend serially; none do here (no serial direction is set): false. */
	public boolean containsSerialConcepts(HashSet<MapItemType> items) {
		return false;
	}

	/** Renames the nodes named by the keys to the values. */
	public void rename(Map<String, String> names) {
		for (IMapInfo info : new ArrayList<IMapInfo>(getAllMapping().values())) {
			String newName = names.get(info.getName());
			if (newName != null && info instanceof MapInfo)
				((MapInfo) info).setName(newName);
		}
	}

	/** A concept name "prefix:local" as a name without namespace; null for an empty name. */
	public XQName tryNamespaceURI(String concept) {
		if (concept == null || concept.isEmpty())
			return null;
		int i = concept.indexOf(':');
		return i < 0 ? new XQName("", concept, null)
				: new XQName(concept.substring(0, i), concept.substring(i + 1), null);
	}

	/** Plain stand-in: there are no relationships to process. */
	public void processHtmlRelationships() {
	}

	/** Labels redefined by the mapping, by concept. */
	public Map<String, String> getConceptRedefinedLabel() {
		return this.conceptRedefinedLabel;
	}

	public void setConceptRedefinedLabel(Map<String, String> labels) {
		this.conceptRedefinedLabel = labels != null ? labels : new HashMap<String, String>();
	}

	public List<NamespaceDeclare> getNamespaceDeclares() {
		return this.namespaceDeclares;
	}

	public IniReader getTemplateConfig() {
		return this.templateConfig;
	}

	public void setTemplateConfig(IniReader templateConfig) {
		this.templateConfig = templateConfig;
	}

	public boolean isSaveNils() {
		return this.saveNils;
	}

	public void setSaveNils(boolean saveNils) {
		this.saveNils = saveNils;
	}

	/** True when every tuple below follows a regular template; as no tuple does here, true when there is none. */
	public boolean isRegularTemplate(boolean inherit) {
		for (IMapInfo info : getAllMapping().values()) {
			if (info instanceof MapTuple)
				return false;
		}
		return true;
	}

	/** Plain stand-in: the nodes are never held in an optimized (partly read) form. */
	public boolean isOptimized() {
		return false;
	}

	/** The nodes are complete as given. */
	public boolean isCompleted() {
		return true;
	}

	/** Plain stand-in: the kept mapping file is not read into nodes. */
	public void parse() {
	}

	/** True when an item has decimals set; none has here. */
	public boolean containsDecimals() {
		return false;
	}

	/** True when an item has decimals to show set; none has here. */
	public boolean containsShowDecimals() {
		return false;
	}

	/** True when an item has item decimals set; none has here. */
	public boolean containsItemDecimals() {
		return false;
	}

	/** The level set for an assertion; null as none is set here. */
	public MsgLevel getAssertionLevel(String ruleId) {
		return null;
	}

	public Set<String> getIgnoreRules() {
		return this.ignoreRules;
	}

	public Object getProperty(String name) {
		return this.properties.get(name);
	}

	public void setProperty(String name, Object value) {
		this.properties.put(name, value);
	}

	public XmtTemplate getTemplate() {
		return this.template;
	}

	public void setTemplate(XmtTemplate template) {
		this.template = template;
	}

	public TaxonomySet getTaxonomySet() {
		return this.taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this.taxonomySet = taxonomySet;
	}

	public void setTaggingType(TaggingType taggingType) {
	}

	/** No version is read from a mapping file here: zero. */
	public BigDecimal getVersion() {
		return BigDecimal.ZERO;
	}

	@Override
	public IMapInfo getParent() {
		return null;
	}

	@Override
	public DocumentMapping getOwnerDocument() {
		return this;
	}
}
