package net.obsavex.cloud.html.validation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtBidirectional;
import org.xbrl.word.template.XmtUserDefinedItem;
import org.xbrl.word.template.XmtUserDefinedItems;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ExtendDirection;
import org.xbrl.word.template.mapping.IItemRegion;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapAxisTuple;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapRegion;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.template.mapping.RepeatType;
import org.xbrl.word.template.mapping.SectionStatus;
import org.xbrl.word.template.mapping.VirtualTuple;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	private ValueDocument valueDocument;
	private WordDocument wordDocument;

	private List<String> idList = new ArrayList();
	boolean compareEnabled;
	private Set<HtmlControl> controlTypeSet = new HashSet();

	/**
	 * Region mappings that declare a count concept but have no control tagged with their name in
	 * controlTypeSet still get their region fact initialised.
	 */
	private void checkDuplicateSections() {
		if (mapping == null) {
			return;
		}
		for (IMapInfo mapInfo : (Collection<IMapInfo>) mapping.getAllMapping().values()) {
			if ((mapInfo instanceof IItemRegion)) {
				IItemRegion regionInfo = (IItemRegion) mapInfo;

				if (!StringUtils.isEmpty(regionInfo.getCountConcept())) {
					boolean hasTag = false;
					String name = mapInfo.getName();
					for (HtmlControl control : controlTypeSet) {
						if (StringUtils.equals(control.getTag(), name)) {
							hasTag = true;
							break;
						}
					}
					if (!hasTag) {
						initRegionFact(regionInfo);
					}
				}
			}
		}
	}

	private void buildTemplateItems() {
		try {
			// The template configuration is loaded once and cached in _config for later calls.
			if (_config == null) {
				_config = loadTemplateConfig(getTemplateConfigName());
			}
			TemplateConfig config = _config;
			if (config != null) {
				String apiVersion = CLRString.trimAll(config.getValue("common", "api_version"));
				if (!StringUtils.isEmpty(apiVersion)) {
					String versionQname = CLRString.trimAll(config.getValue("common", "api_version_concept"));
					String value = versionQname;
					// An api_version with no api_version_concept falls back to
					// amac:templateVersion.
					if (StringUtils.isEmpty(value)) {
						value = "amac:templateVersion";
					}
					XbrlConcept concept = _dts.getConcept(value);
					if (concept != null) {
						buildCustomFact(value, apiVersion, mapping);
					} else {
						logger.error("[common] api_version_concept=" + value + ", concept not found.");
					}
				}
			}
		} catch (Throwable e) {
			logger.error("build templateVersion item:", e);
		}

		XmtUserDefinedItems udis = _template.getAppInfo().getUserDefinedItems();
		if ((udis == null) || (udis.getItems() == null) || (udis.getItems().size() == 0)) {
			return;
		}
		try {
			// The first failing user-defined item stops the loop, and the remaining items are
			// skipped without logging.
			for (XmtUserDefinedItem udi : (List<XmtUserDefinedItem>) udis.getItems()) {
				buildCustomFact(udi.XPath, udi.Value, mapping);
			}
		} catch (Exception ex) {
		}
	}

	private void buildReportFileItems() {
		if ((this._config == null) || (getHtmlProcessContext() == null) || (getHtmlProcessContext().getFormulaParams() == null)) {
			return;
		}
		ItemSequence files = (ItemSequence) getHtmlProcessContext().getFormulaParams().get(QNameTypedFiles);
		if (files == null) {
			return;
		}
		try {
			// Starts from the first item whatever position an earlier reader left the sequence at.
			files.moveTo(0L);
			while (files.moveToNextItem()) {
				// each entry is "code|fileName|fileSize"
				String[] items = StringUtils.split(files.getString(), '|');

				// Entries with fewer than three '|'-separated parts are skipped without logging;
				// extra parts past the third are ignored.
				if (items.length >= 3) {
					String code = items[0];
					String fileName = items[1];
					String fileSize = items[2];
					String qname = this._config.getValue("attachment-concepts", code);
					// A file code with no entry under [attachment-concepts] produces no fact.
					if (!StringUtils.isEmpty(qname)) {
						Fact item = buildCustomFact(qname, fileName, this.mapping);
						if (item != null) {
							validateFileSize(item, false, fileSize);
						}
					}
				}
			}
		} catch (RuntimeException ex) {
			logger.error("build report file items", ex);
		} catch (EvaluationException ex) {
			logger.error("build report file items", ex);
		} finally {
			try {
				// Rewinds the shared formula-parameter sequence even after a failure, so later
				// readers of the same sequence start from the first item.
				files.moveTo(0L);
			} catch (EvaluationException ignored) {
			}
		}
	}

	private void applyStockCodeIdentifier() {
		if ((_template == null) || (this.valueDocument == null)) {
			return;
		}
		if (_template.getAppInfo() == null) {
			return;
		}
		if (!_template.getAppInfo().isEmptyBidi()) {
			List<XmtBidirectional> bidi = _template.getAppInfo().getBidirectionalItems().getItems();
			if (bidi == null) {
				return;
			}
			for (XmtBidirectional item : bidi) {
				if ((!StringUtils.isEmpty(item.Tag)) && ("STOCK_CODE".equals(item.Value))) {
					HtmlControl sc = this.valueDocument.getContentControlFromName(item.Tag);
					if (sc == null) {
						continue;
					}
					String code = sc.getInnerText();
					if (code != null)
						code = code.trim();
					// The stock code replaces the default identifier only when none is set or it
					// is still "999999"; once a real code is set, later STOCK_CODE items cannot
					// override it.
					if ((!StringUtils.isEmpty(code)) && ((StringUtils.isEmpty(getDefaultIdentifier())) || ("999999".equals(getDefaultIdentifier())))) {
						setDefaultIdentifier(code);
						// Keeps the instance contexts' company in step with the default
						// identifier.
						_template.getInstance().getContexts().company = code;
					}
				}
			}
		}
	}

	/**
	 * Maps every control tagged with this mapping's name. When there are none, a region or section
	 * is still built if any child has controls, and a required one gets a placeholder control so
	 * required children produce facts.
	 */
	private void buildMapping(IMapInfo mapInfo, DocumentMapping mapping, XdmElement parent) {
		String mapName = mapInfo.getName();
		List<HtmlControl> arr = this.valueDocument.getContentControlsFromName(mapName);

		removeEmptyTupleControlsFor(arr, mapInfo);
		if ((arr != null) && (arr.size() > 0)) {
			for (HtmlControl control : arr) {
				mapRegionFacts(mapInfo, mapping, control, parent);

				// mapRegionFacts runs before this null check, so it is also called for null
				// entries.
				if (control == null) {
					continue;
				}
				switch (mapInfo.getMapType()) {
				case CheckBox:
				case Item:
				case TimeStampMark:
					if ((mapInfo instanceof MapItemType)) {
						processMapItem((MapItemType) mapInfo, mapping, control, parent);
					}
					break;
				case Section:
					mapSection(control, (MapSection) mapInfo, mapping, parent);
					break;
				case Tuple:
					if ((mapInfo instanceof MapTuple))
						buildTuple(control, (MapTuple) mapInfo, mapping, parent);
					break;
				case Region:
					buildRegion(control, (MapRegion) mapInfo, mapping, parent);
					break;
				case AxisTuple:
					if ((mapInfo instanceof MapAxisTuple))
						buildAxisTuple(control, (MapAxisTuple) mapInfo, mapping, parent);
					break;
				}
			}
			// Pending tuples are flushed once after all controls of this mapping, then the tuples
			// are validated.
			flushPendingTuples(mapping);
			validateTuple(mapInfo);
		} else {
			// Only regions and sections have children to descend into; other mappings without
			// controls produce nothing.
			if ((mapInfo == null) || (!((mapInfo instanceof MapRegion)) && (!(mapInfo instanceof MapSection))))
				return;
			boolean hasWB = false;
			if (mapInfo.getChildren() != null)
				for (IMapInfo child : mapInfo.getChildren()) {
					hasWB = (hasWB) || (hasControls(child));
					if (hasWB) {
						break;
					}
				}
			if (hasWB) {
				for (IMapInfo child : mapInfo.getChildren()) {
					buildMapping(child, mapping, parent);
				}
			} else if ((mapInfo instanceof MapInfo)) {
				MapInfo m = (MapInfo) mapInfo;
				if (m.isOptRequired()) {
					HtmlControl child = new HtmlControl();
					child.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
					child.setTag(m.getName());
					this.valueDocument.addControl(child);

					ensureRequiredControls(m, child);

					if ((mapInfo instanceof MapRegion))
						buildRegion(child, (MapRegion) mapInfo, mapping, parent);
					else if ((mapInfo instanceof MapSection))
						mapSection(child, (MapSection) mapInfo, mapping, parent);
				}
			}
			flushPendingTuples(mapping);
		}
	}

	/**
	 * Mirrors hasControls but looks in the Word document; a region with no controls counts as
	 * present if any descendant has one.
	 */
	private boolean cacheRuleItems(IMapInfo mapInfo) {
		if (mapInfo == null) {
			return false;
		}
		List<WdContentControl> arr = this.wordDocument.getContentControlsFromName(mapInfo.getName());
		boolean hasWB = (arr != null) && (arr.size() > 0);
		if ((!hasWB) && ((mapInfo instanceof MapRegion))) {
			for (IMapInfo child : mapInfo.getChildren()) {
				if (cacheRuleItems(child)) {
					return true;
				}
			}
		}
		return hasWB;
	}

	private boolean hasControls(IMapInfo mapInfo) {
		if (mapInfo == null) {
			return false;
		}
		List<HtmlControl> arr = this.valueDocument.getContentControlsFromName(mapInfo.getName());
		boolean hasWB = (arr != null) && (arr.size() > 0);
		if ((!hasWB) && ((mapInfo instanceof MapRegion))) {
			for (IMapInfo child : mapInfo.getChildren()) {
				if (hasControls(child)) {
					return true;
				}
			}
		}
		return hasWB;
	}

	private MapSection currentSection;
	private boolean cleanEmptyTuples;

	private void mapSection(HtmlControl control, MapSection mapInfo, DocumentMapping mapping, XdmElement parent) {
		try {
			if ((mapInfo != null) && (!StringUtils.isEmpty(mapInfo.getRelatedReportTypes()))) {
				this.currentSection = mapInfo;
			}

			buildSection(control, (MapSection) mapInfo, mapping, parent);
		} finally {
			this.currentSection = null;
		}
	}

	private void buildSection(HtmlControl control, MapSection mapInfo, DocumentMapping mapping, XdmElement parent) {
		MapSection oldSection = mapInfo;
		GenericMutable dwdoc = new GenericMutable();
		if (!StringUtils.isEmpty(mapInfo.getPrimarySection())) {
			// A primary section already recorded in idList is built only once; repeated controls
			// for the same primary section are skipped.
			if (this.idList.contains(mapInfo.getPrimarySection())) {
				return;
			}
		}
		if (!StringUtils.isEmpty(mapInfo.getOptionTargetConcept())) {
			// An option-driven section with no selection and no actual value produces nothing, and
			// is not recorded in idList.
			if ((StringUtils.isEmpty(control.getSelected())) && (!control.hasActualValue())) {
				return;
			}
			applySectionFact(mapInfo, mapping);

			// Recorded after applySectionFact, so a later control sharing the primary section
			// returns early.
			this.idList.add(mapInfo.getPrimarySection());
		}
		if (oldSection == mapInfo) {
			SectionStatus sectionStatus = mapInfo.getSectionStatus();
			if (sectionStatus == SectionStatus.None)
				;
		}
		if (mapInfo.isOptRequired()) {
			ensureRequiredControls(mapInfo, control);
		}

		if (this.compareEnabled) {
			compareSection(control, mapInfo);
		}

		// dwdoc is created empty here and nothing in this method fills it, so this step and the
		// release in finally run only if another call sets its value.
		if (dwdoc.value != null) {
			this.serialContext.Prepare(mapInfo, (WordDocument) dwdoc.value);
		}

		this.controlGroup.applySection(this.valueDocument, mapInfo, control, this._instance);

		XdmElement item = parent;
		// Top-level sections attach to the instance root.
		if (item == null) {
			item = this.instance;
		}
		// For a repeatable section with a tuple concept, a tuple fact with id "T" plus the next
		// counter value (for example T7 when counter was 6) becomes the parent of all child facts.
		if ((mapInfo.getRepeatable() == RepeatType.Section) && (!StringUtils.isEmpty(mapInfo.getTupleConcept()))) {
			XbrlConcept concept = getTaxonomySet().getConcept(mapInfo.getTupleConcept());
			if (concept != null) {
				Fact fact = this.instance.createFact(concept.getQName());
				fact.setId("T" + ++this.counter);
				fact.setAttribute(WordDocument.obsavexTag, mapInfo.getName());
				item.appendChild(fact);
				item = fact;
			} else {
				logger.error("模块配置元组名称错误：" + mapInfo.getTupleConcept());
			}
		}
		try {
			applySectionControl(mapInfo, this.mapping, control, item);
			List list = control.getChildren();
			if (list == null) {
				return;
			}
			applySectionChildren(mapInfo, list);

			// In this mode children are driven by the mapping, not by the controls present: each
			// mapped child is looked up by name, and a missing Item child gets a temporary "__TMP"
			// control so a fact is still attempted for it.
			if (this.cleanEmptyTuples) {
				for (IMapInfo child : mapInfo.getChildren()) {
					List<HtmlControl> cs = control.getContentControlsFromName(child.getName());
					if ((cs.size() == 0) && (child.getMapType() == MapType.Item)) {
						HtmlControl c = new HtmlControl();
						c.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
						c.setTag(child.getName());
						cs.add(c);
					}
					IMapInfo currentMapInfo = child;
					for (HtmlControl findControl : cs)
						switch (currentMapInfo.getMapType()) {
						case CheckBox:
						case Item:
						case TimeStampMark:
							if ((currentMapInfo instanceof MapItemType)) {
								processMapItem((MapItemType) currentMapInfo, mapping, findControl, item);
							}
							break;
						case Region:
							buildRegion(findControl, (MapRegion) currentMapInfo, mapping, item);
							break;
						case Section:
							// A child section with the same name as the current one is expanded in
							// place instead of through mapSection, which would otherwise re-enter
							// buildSection for the same mapping.
							if (StringUtils.equals(((MapSection) currentMapInfo).name, mapInfo.name)) {
								mapSectionChildren(findControl, (MapSection) currentMapInfo, mapping, item);
							} else {
								mapSection(findControl, (MapSection) currentMapInfo, mapping, item);
							}
							break;
						case Tuple:
							if ((currentMapInfo instanceof MapTuple))
								buildTuple(findControl, (MapTuple) currentMapInfo, mapping, item);
							break;
						case AxisTuple:
							if ((currentMapInfo instanceof MapAxisTuple))
								buildAxisTuple(findControl, (MapAxisTuple) currentMapInfo, mapping, item);
							break;
						}
				}
			} else {
				for (HtmlControl hpage : (List<HtmlControl>) list) {
					if (!(hpage instanceof HtmlControl)) {
						logger.debug("1112");
					} else {
						HtmlControl childControl = (HtmlControl) hpage;
						String tag = childControl.getTag();
						IMapInfo childMapInfo = mapping.getMapping(tag);
						// A tag with no direct mapping may be a virtual tuple; only
						// downward-extending ones are treated as tuples.
						if ((childMapInfo == null) && (mapInfo.lookupVirtualTuple(tag) != null)) {
							VirtualTuple vt = mapInfo.lookupVirtualTuple(tag);
							if (vt.getOrientation() == ExtendDirection.Down)
								childMapInfo = vt.asTuple();
						}
						if (childMapInfo == null) {
							logger.debug("tag mapping not found :" + tag);
							// Controls with unmapped tags are not dropped; their children are
							// still mapped under the current section.
							buildControlChildren(childControl, mapInfo, mapping, item);
						} else {
							switch (childMapInfo.getMapType()) {
							case CheckBox:
							case Item:
							case TimeStampMark:
								if ((childMapInfo instanceof MapItemType)) {
									processMapItem((MapItemType) childMapInfo, mapping, childControl, item);
								}
								break;
							case Section:
								if (StringUtils.equals(((MapSection) childMapInfo).name, mapInfo.name)) {
									mapSectionChildren(childControl, (MapSection) childMapInfo, mapping, item);
								} else {
									mapSection(childControl, (MapSection) childMapInfo, mapping, item);
								}
								break;
							case Tuple:
								if ((childMapInfo instanceof MapTuple))
									buildTuple(childControl, (MapTuple) childMapInfo, mapping, item);
								break;
							case Region:
								buildRegion(childControl, (MapRegion) childMapInfo, mapping, item);
								break;
							case AxisTuple:
								if ((childMapInfo instanceof MapAxisTuple))
									buildAxisTuple(childControl, (MapAxisTuple) childMapInfo, mapping, item);
								break;
							}
						}
					}
				}
			}
			retainPendingTuples(mapping);
		} finally {
			if ((dwdoc != null) && (dwdoc.value != null)) {
				// Releases the custom section before closing the document, and nulls the value so
				// the document is not closed twice.
				this.serialContext.releaseCustomSection((WordDocument) dwdoc.value);
				((WordDocument) dwdoc.value).close();
				dwdoc.value = null;
			}
		}
	}

	/**
	 * Builds placeholder controls for every required child mapping that has no control, recursing
	 * so required grandchildren exist too. A null control is first replaced by a new "__TMP"
	 * control added to the value document.
	 */
	private HtmlControl ensureRequiredControls(MapInfo mapping, HtmlControl control) {
		if (control == null) {
			control = new HtmlControl();
			control.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
			control.setTag(mapping.getName());
			this.valueDocument.addControl(control);
		}
		// Only required mappings expand their children; an optional mapping returns the control
		// unchanged.
		if ((!mapping.isOptRequired()) || (mapping.getChildren() == null)) {
			return control;
		}
		for (IMapInfo child : mapping.getChildren()) {
			if ((child instanceof MapInfo)) {
				MapInfo mc = (MapInfo) child;
				if (mc.isOptRequired()) {
					List<HtmlControl> cs = control.getContentControlsFromName(mc.getName());
					if ((cs == null) || (cs.size() == 0)) {
						HtmlControl sub = new HtmlControl();
						sub.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
						sub.setTag(mc.getName());
						control.appendChild(sub);
						// New sub-controls are added to the value document cache so later lookups
						// by name find them.
						this.valueDocument.cache(sub, true);

						ensureRequiredControls(mc, sub);
					} else if (mc.getChildren() != null) {
						Iterator iterator = cs.iterator();
						while (iterator.hasNext()) {
							HtmlControl o = (HtmlControl) iterator.next();
							ensureRequiredControls(mc, o);
						}
					}
				}
			}
		}
		return control;
	}

	/**
	 * Same fill-in as ensureRequiredControls at page level, but new controls are added to the
	 * given document rather than under a parent control. Any failure is logged and swallowed.
	 */
	private void buildRequiredControls(HtmlPage page, ValueDocument valueDocument) {
		try {
			if ((!page.isOptRequired()) || (page.getChildren() == null)) {
				return;
			}
			for (IMapInfo child : page.getChildren()) {
				if ((child instanceof MapInfo)) {
					MapInfo mc = (MapInfo) child;
					if (mc.isOptRequired()) {
						List<HtmlControl> cs = valueDocument.getContentControlsFromName(mc.getName());
						if ((cs == null) || (cs.size() == 0)) {
							HtmlControl sub = new HtmlControl();
							// The id counter comes from the builder's own value document, even
							// when a different document is passed in.
							sub.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
							sub.setTag(mc.getName());
							valueDocument.addControl(sub);

							ensureRequiredControls(mc, sub);
						} else if (mc.getChildren() != null) {
							Iterator iterator = cs.iterator();
							while (iterator.hasNext()) {
								HtmlControl o = (HtmlControl) iterator.next();
								ensureRequiredControls(mc, o);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("buildRequiredControls: " + e.getMessage());
		}
	}

	private void mapSectionChildren(HtmlControl control, MapSection mapInfo, DocumentMapping mapping, XdmElement parent) {
		if (control.getChildren() == null) {
			return;
		}
		List list = control.getChildren();
		applySectionChildren(mapInfo, list);

		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			HtmlControl hpage = (HtmlControl) iterator.next();

			if (!(hpage instanceof HtmlControl)) {
				logger.debug("1112");
			} else {
				HtmlControl childControl = (HtmlControl) hpage;
				String tag = childControl.getTag();
				IMapInfo childMapInfo = mapping.getMapping(tag);
				if (childMapInfo == null) {
					logger.debug("tag mapping not found :" + tag);
					buildControlChildren(childControl, mapInfo, mapping, parent);
				} else {
					switch (childMapInfo.getMapType()) {
					case CheckBox:
					case Item:
					case TimeStampMark:
						if ((childMapInfo instanceof MapItemType)) {
							processMapItem((MapItemType) childMapInfo, mapping, childControl, parent);
						}
						break;
					case Region:
						buildRegion(childControl, (MapRegion) childMapInfo, mapping, parent);
						break;
					case Section:
						if (StringUtils.equals(((MapSection) childMapInfo).name, mapInfo.name)) {
							mapSectionChildren(childControl, (MapSection) childMapInfo, mapping, parent);
						} else {
							mapSection(childControl, (MapSection) childMapInfo, mapping, parent);
						}
						break;
					case Tuple:
						if ((childMapInfo instanceof MapTuple))
							buildTuple(childControl, (MapTuple) childMapInfo, mapping, parent);
						break;
					case AxisTuple:
						if ((childMapInfo instanceof MapAxisTuple)) {
							buildAxisTuple(childControl, (MapAxisTuple) childMapInfo, mapping, parent);
						}
						break;
					}
				}
			}
		}
		retainPendingTuples(mapping);
	}

	private void applyControlAttributes(Fact fact, WdContentControl cc) {
		if ((cc == null) || (fact == null)) {
			return;
		}
		String controlId = cc.getId();
		if (!StringUtils.isEmpty(controlId)) {
			fact.setAttribute("id", "http://www.obsavex.net", controlId);
		}
		fact.setAttribute("tag", "http://www.obsavex.net", cc.getSourceTag());
	}

	private void applyControlAttributes(Fact fact, HtmlControl cc) {
		if ((cc == null) || (fact == null)) {
			return;
		}
		String controlId = cc.getId();
		if (!StringUtils.isEmpty(controlId)) {
			fact.setAttribute("id", "http://www.obsavex.net", controlId);
		}
		fact.setAttribute("tag", "http://www.obsavex.net", cc.getSourceTag());
	}

	private void setTagAttribute(Fact fact, String tag) {
		fact.setAttribute("tag", "http://www.obsavex.net", tag);
	}
}
