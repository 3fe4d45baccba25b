package net.obsavex.cloud.html.validation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.FactLocation;
import org.xbrl.word.report.TupleKey;
import org.xbrl.word.tagging.WdRange;
import org.xbrl.word.template.mapping.CompareType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapAxisTuple;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapDimension;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapRegion;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.template.mapping.TupleUsage;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 生成实例文档
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

	private boolean cleanEmptyTuples;

	private ValueDocument valueDocument;

	private SectionCustomInfo sectionCustomInfo;

	private Map<ITuple, TupleKey> tupleKeys = new HashMap<>();

	private Map<ITuple, Fact> tupleFacts = new HashMap<>();

	boolean keepEmptyFacts;

	private void buildControlChildren(HtmlControl control, IMapInfo info, DocumentMapping mapping, XdmElement element) {
		try {
			List<HtmlControl> children = control.getChildren();
			if (children == null) {
				return;
			}
			this.removeEmptyTupleControls(info, children);
			for (HtmlControl control1 : children) {
				String tag = control1.getTag();
				IMapInfo mapItem = mapping.getMapping(tag);
				if (mapItem == null) {
					logger2.debug("tag mapping not found :" + tag);
					// A control with no mapping is not skipped; its children are still built,
					// under the same parent mapping info and element.
					this.buildControlChildren(control1, info, mapping, element);
					continue;
				}
				// 按映射类型的分派表下标处理
				switch (mapTypeSwitchTable()[mapItem.getMapType().ordinal()]) {
				case 2:
				case 8:
				case 10:
					MapItemType itemType = (mapItem instanceof MapItemType) ? (MapItemType) mapItem : null;
					if (itemType != null) {
						this.processMapItem(itemType, mapping, control1, element);
					}
					break;

				case 5:
					if (mapItem instanceof MapTuple) {
						MapTuple tuple = (MapTuple) mapItem;
						this.buildTuple(control1, tuple, mapping, element);
					}
					break;
				case 11:
					this.mapSection(control1, (MapSection) mapItem, mapping, element);
					break;

				case 12:
					this.buildRegion(control1, (MapRegion) mapItem, mapping, element);
					break;
				case 16:
					if (mapItem instanceof MapAxisTuple) {
						MapAxisTuple tuple = (MapAxisTuple) mapItem;
						this.buildAxisTuple(control1, tuple, mapping, element);
					}
					break;
				default:
					break;
				}
			}
		} finally {
			// Temporary files are cleared even if building a child throws; this runs once for
			// every nested call, including recursion into unmapped controls.
			sectionCustomInfo.ClearTempFiles();
		}
	}

	/**
	 * Does nothing unless cleanEmptyTuples is set. Each control is removed from the list and from
	 * valueDocument together, so the two stay in step.
	 */
	private void removeEmptyTupleControls(IMapInfo info, List<HtmlControl> list) {
		if (!this.cleanEmptyTuples || list == null || list.isEmpty() || info == null
				|| info.getChildren() == null)
			return;

		for (IMapInfo mapItem : (List<IMapInfo>) (List) info.getChildren()) {
			if (!(mapItem instanceof ITuple))
				continue;
			IMapInfo mapInfo = mapItem;
			String name = mapInfo.getName();

			// Walks backwards so removing an entry never shifts the indexes still to be visited.
			// Only the last control whose source tag matches the tuple name is examined; the break
			// below stops the scan there, whether or not it was empty.
			for (int i = list.size() - 1; i > -1; i--) {
				HtmlControl control = list.get(i);
				if (control != null && name.equals(control.getSourceTag())) {
					if (control.isEmptyContent(true)) {
						list.remove(i);
						this.valueDocument.removeControl(control);
						// Steps past the slot just removed, so the inner loop starts at the
						// control that came before it.
						i--;

						// 连续的空控件一并去除
						for (; i > -1; i--) {
							control = list.get(i);
							if (control == null || !name.equals(control.getSourceTag()) || !control.isEmptyContent(true))
								break;
							list.remove(i);
							this.valueDocument.removeControl(control);
						}
					}
					break;
				}
			}

		}
	}

	private void buildRegion(HtmlControl control, MapRegion region, DocumentMapping mapping, XdmElement element) {
		// Facts for the region itself are mapped against the builder's own mapping field, not the
		// mapping parameter; the children below use the parameter.
		mapRegionFacts(region, this.mapping, control, element);
		List<HtmlControl> children = control.getChildren();
		if (children == null) {
			return;
		}
		this.removeEmptyTupleControls(region, children);
		for (HtmlControl control1 : children) {
			String tag = control1.getTag();
			IMapInfo mapItem = mapping.getMapping(tag);
			if (mapItem == null) {
				logger2.debug("tag mapping not found :" + tag);
				this.buildControlChildren(control1, region, mapping, element);
				continue;
			}
			// 按映射类型的分派表下标处理
			switch (mapTypeSwitchTable()[mapItem.getMapType().ordinal()]) {
			case 2:
			case 8:
			case 10:
				if (mapItem instanceof MapItemType)
					processMapItem((MapItemType) mapItem, mapping, control1, element);
				break;

			case 5:
				if (mapItem instanceof MapTuple) {
					MapTuple tuple = (MapTuple) mapItem;
					this.buildTuple(control1, tuple, mapping, element);
				}
				break;
			case 11:
				mapSection(control1, (MapSection) mapItem, mapping, element);
				break;
			case 12:
				buildRegion(control1, (MapRegion) mapItem, mapping, element);
				break;
			case 16:
				if (mapItem instanceof MapAxisTuple) {
					MapAxisTuple tuple = (MapAxisTuple) mapItem;
					this.buildAxisTuple(control1, tuple, mapping, element);
				}
				break;
			default:
				break;
			}
		}
		// Runs only after every child of the region is built, so tuples kept pending while the
		// children were processed are settled once per region.
		retainPendingTuples(mapping);
	}

	private void applyForEach(WdRange range, ForEach each, DocumentMapping mapping) {
	}

	/**
	 * Returns null when the tuple has no primary concept. Otherwise the parsed key is cached per
	 * tuple mapping, so TupleKey.Parse runs only once for each mapping.
	 */
	public TupleKey getTupleKey(ITuple info) {
		if (StringUtils.isEmpty(info.getPrimaryConcept()))
			return null;

		TupleKey key = this.tupleKeys.get(info);
		if (key == null) {
			key = TupleKey.Parse(info, this);
			this.tupleKeys.put(info, key);
		}
		return key;
	}

	/**
	 * 按tuple映射生成元素
	 *
	 * @param control
	 * @param tuple
	 * @param mapping
	 * @param element
	 */
	private void buildTuple(HtmlControl control, MapTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		if (tuple.isOptRequired() && control != null)
			this.ensureRequiredControls(tuple, control);

		// LIST为空的不填充
		if (tuple.getChildren().size() == 0)
			return;

		// 段落和表格用按套数填充方式
		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			fillTuple(control, tuple, mapping, element);
		}
		else {
			// 暂同段落和表格处理一致
			fillTuple(control, tuple, mapping, element);
		}
	}

	private void buildAxisTuple(HtmlControl control, MapAxisTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		if (tuple.isOptRequired() && control != null)
			this.ensureRequiredControls(tuple, control);

		// LIST为空的不填充
		if (tuple.getChildren().size() == 0)
			return;

		// 段落和表格用按套数填充方式
		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			fillAxisTuple(control, tuple, mapping, element);
		}
		else {
			// 暂同段落和表格处理一致
			fillAxisTuple(control, tuple, mapping, element);
		}
	}



	/**
	 * 增加到比较列表	<br/>
	 *
	 * @param info
	 * @param id 元素ID
	 * @return
	 */
	private boolean addToCompareList(MapConcept info, String id) {
		// A Compare type or a CompareData key action puts the id on compareIds, and NotCompare
		// puts it on failedNames. Either list is created on first use; it returns false when
		// neither list receives the id.
		CompareType compareType = info.getCompareType();
		if ((compareType == CompareType.Compare) || info.hasKeyAction(KeyActionType.CompareData)) {
			if (compareIds == null)
				compareIds = new ArrayList<String>();
			compareIds.add(id);
			return true;
		}
		else if (compareType == CompareType.NotCompare) {
			if (failedNames == null)
				failedNames = new ArrayList<String>();
			failedNames.add(id);
			return true;
		}
		return false;
	}

	private void removeEmptyTupleControlsFor(List<HtmlControl> list, IMapInfo info) {
		if (!this.cleanEmptyTuples || info == null || list == null || list.isEmpty())
			return;

		if (!(info instanceof ITuple))
			return;
		IMapInfo mapInfo = info;
		String name = mapInfo.getName();
		// Same trailing-run removal as removeEmptyTupleControls, but for a single tuple mapping
		// applied to one control list.
		for (int i = list.size() - 1; i > -1; i--) {
			HtmlControl control = list.get(i);
			if (control != null && name.equals(control.getSourceTag())) {
				if (control.isEmptyContent(true)) {
					list.remove(i);
					this.valueDocument.removeControl(control);
					i--;

					// 连续的空控件一并去除
					for (; i > -1; i--) {
						control = list.get(i);
						if (control == null || !name.equals(control.getSourceTag()) || !control.isEmptyContent(true))
							break;
						list.remove(i);
						this.valueDocument.removeControl(control);
					}
				}
				break;
			}

		}
	}

	/**
	 * 按套数填充tuple
	 *
	 * @param control 当前控件
	 * @param tuple   当前tuple映射
	 * @param element 父元素
	 */
	private void fillTuple(HtmlControl control, MapTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		if (tuple.getChildren().size() == 0)
			return;
		String concept = tuple.getConcept();
		// 未定义概念时使用扩展概念
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			XbrlConcept extendConcept = this.getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (extendConcept != null) {
				concept = extendConcept.getPrefixedName();
				extendConcept.getQName();
			}
		}
		Fact tupleFact = null;
		XbrlConcept tupleConcept = null;

		// 不是组合元素时才创建tuple容器
		if (!"__GROUP".equals(tuple.getConcept())) {
			// 没有定义Dts中的元素则忽略
			tupleConcept = _dts.getConcept(concept);
			// A concept missing from the DTS drops the whole tuple before any fact is created.
			if (tupleConcept == null)
				return;
			QName tupleName = tupleConcept.getQName();

			if (tupleFact == null) {
				tupleFact = _instance.createFact(tupleName);
				// Ids come from a shared counter, for example T1, T2, so tuples and their wrappers
				// never share an id within one builder.
				tupleFact.setId("T" + (++this.counter));
				tupleFact.setTag(tuple.getName());
				element.appendChild(tupleFact);
				// This overwrites the tag set two lines above, so the fact keeps the control's tag
				// rather than the mapping name.
				tupleFact.setTag(control.getTag());
				addToCompareList(tuple, tupleFact.getId());
			}

			this.prependGroupTupleItem(tupleFact, tuple, control);
		}

		if(tupleFact!=null)
			element =  tupleFact;

		HtmlControl parent = control;
		// 隐藏的控件不生成
		if (parent.isVanish())
			return;

		for (IMapInfo item : (List<IMapInfo>) (List) tuple.getChildren()) {

			MapInfo mapInfo = (item instanceof MapInfo) ? ((MapInfo) item) : null;

			if (mapInfo == null)
				continue;
			// 查找文档中对应的控件
			List<HtmlControl> controls = this.valueDocument.getContentControlsFromName(mapInfo.name, parent);
			int controlsSize = controls.size();

			if ((controlsSize == 0) && (mapInfo.isOptRequired())) {
				int rr = 0;
			}
			for (HtmlControl control1 : controls) {
				Fact fact = tupleFact;

				// 按映射类型的分派表下标处理
				switch (mapTypeSwitchTable()[item.getMapType().ordinal()]) {
				case 5:
					MapTuple itemTuple = (MapTuple) item;
					try {
						buildTuple(control1, itemTuple, mapping, element);
					} catch (Exception ex) {
						if (serverContext != null)
							serverContext.getDbWriteService().occurException("buildTupleNested",ex);
						ex.printStackTrace();
					}
					break;
				case 2:
				case 8:
				case 10:
					MapItemType mapItem = (MapItemType) item;

					if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
						String concept1 = mapItem.getTrueParentConcept(true);
						XbrlConcept concept2 = this.xbrlInstance.getOwnerDTS().getConcept(concept1);
						Fact childElementparent = null;
						XbrlConcept[] childConcepts = tupleConcept != null ? tupleConcept.getChildConcepts() : null;
						boolean isChildConcept = false;
						if (childConcepts != null) {
							for (XbrlConcept xbrlConcept : childConcepts) {
								if (xbrlConcept.getRefName() != null && concept2 != null
										&& xbrlConcept.getRefName().equals(concept2.getQName()))
									isChildConcept = true;
							}
						}

						boolean newFact = concept2 != null && childConcepts != null && isChildConcept;
						if (newFact) {
							HtmlControl controlParent = control1.getParentControl();
							// Child facts are lined up by the index of the parent control among
							// the tagged controls. If no fact exists yet at that index, facts are
							// appended until it is reached; ix of -1 appends none.
							if (controlParent.getTag().equals(mapItem.getParentConcept())) {
								int ix = parent.indexOfTagControl(controlParent);
								XdmElement[] equalsName = element.getElements(concept2.getQName());
								if (ix == -1 || ix >= equalsName.length) {
									for (int i = equalsName.length; i < ix + 1; i++) {
										Fact fact2 = this.xbrlInstance.createFact(concept2.getQName());
										element.appendChild(fact2);
										childElementparent = fact2;
									}
								}
								else {
									XdmElement fact3 = equalsName[ix];
									childElementparent = (fact3 instanceof Fact) ? (Fact) fact3 : null;

								}
								fact = childElementparent;
							}

							// When no indexed parent fact was found, the first existing child of
							// that concept is looked up. A new one is created under tupleFact only
							// if none exists.
							if (childElementparent == null) {
								XdmElement equalsNameElement = element.element(concept2.getQName());
								Fact fact3 = (equalsNameElement instanceof Fact) ? (Fact) equalsNameElement : null;
								if (fact3 == null && newFact) {
									fact3 = this.xbrlInstance.createFact(concept2.getQName());
									tupleFact.appendChild(fact3);
									fact = fact3;
								}
							}

						}

					}

					buildFactFromControl(mapItem, mapping, fact != null ? fact : element, control1);
					break;

				case 12:
					MapRegion regionItem = (item instanceof MapRegion) ? ((MapRegion) item) : null;
					if (regionItem != null)
						buildRegion(control1, regionItem, mapping, element);
					break;
				default:
					break;

				}

			}

			// Mapping names starting with VIRTUAL that have no matching controls still produce an
			// item, built without a control.
			if ((controlsSize == 0) && (mapInfo.name != null) && (mapInfo.name.startsWith("VIRTUAL")) && (item instanceof MapItemType)) {

				this.buildVirtualTupleItem((MapItemType) item, mapping, element);
			}

		}

		String $default = this.getExtendBuilder().getExtendNamespaceURI();

		List<XbrlConcept> extendConcepts = null;

		// 收集扩展命名空间下的子元素概念
		if (tupleFact != null) {
			// Children in the extension namespace under a tuple from another namespace are
			// gathered, each distinct concept once, so an extension tuple can wrap them.
			if (!org.apache.commons.lang.StringUtils.equals(tupleFact.getNamespaceURI(), $default)) {
				XdmNode nextNode = tupleFact.getFirstChild();

				while (nextNode != null) {
					Fact nextFact= (nextNode instanceof Fact)?((Fact)nextNode):null;
					if (nextFact != null && org.apache.commons.lang.StringUtils.equals(nextNode.getNamespaceURI(), $default)) {
						XbrlConcept extendConcept = nextFact.getConcept();
						if (extendConcepts == null) {
							extendConcepts = new ArrayList<XbrlConcept>();
							extendConcepts.add(extendConcept);
						}
						else if (!extendConcepts.contains(extendConcept)) {
							extendConcepts.add(extendConcept);
						}
					}
					nextNode = nextNode.getNextSibling();
				}
			}
		}

		if (extendConcepts != null && extendConcepts.size() > 0 && tupleFact != null) { // 产生一个TUPLE Concept
			// The new extension tuple is appended to the instance root, and the original tupleFact
			// is moved into it.
			XbrlConcept concept2 = this.getExtendBuilder().BuildTuple(tupleConcept, extendConcepts);
			Fact fact2 = _instance.createFact(concept2.getQName());
			fact2.setId("T" + (++this.counter));
			this.xbrlInstance.appendChild(fact2);

			fact2.appendChild(tupleFact);
			XdmNode nextNode = tupleFact.getFirstChild();
			while (nextNode != null) {
				// The next sibling is read before the move, because appending the fact to fact2
				// detaches it from tupleFact.
				XdmNode nextNode2 = nextNode.getNextSibling();
				Fact nextFact= (nextNode instanceof Fact)?((Fact)nextNode):null;
				if (nextFact != null && org.apache.commons.lang.StringUtils.equals(nextNode.getNamespaceURI(), $default)) {
					FactLocation location = factLocations.get(nextFact);
					if (location != null) {
						location.SaveCreateLocation();
					}
					fact2.appendChild(nextFact);
				}
				nextNode = nextNode2;
			}
		}

		if (tupleFact != null) {
			// 如果整个tuple空,则不作为对比进行处理
			if (org.apache.commons.lang.StringUtils.isEmpty(tupleFact.getInnerText())) {
				// 除非定义必报
				if (tuple.isNecessary() && !isSkippedNodeName(tupleFact.getNodeName()))
				{
					if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
						this.applyTupleFacts(tuple, tupleFact, mapping);
					registerFact(tupleFact);
					// The kept empty tuple is remembered for its mapping, so a later filled tuple
					// of the same mapping can replace it.
					tupleFacts.put(tuple, tupleFact);
					return;
				}
				if (!this.keepEmptyFacts) {
					tupleFact.getParent().removeChild(tupleFact);
					return;
				}
				return;
			}
			else {

				if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
					this.applyTupleFacts(tuple, tupleFact, mapping);
				registerFact(tupleFact);

				boolean hasMergeTuple = false;
				// 测试Tuple等效比较
				TupleKey key = getTupleKey(tuple);
				if (key != null) {
					XbrlHelper.normalizeTuple(tupleFact);
					hasMergeTuple = this.mergeTuple(tupleFact, key);
				}
				// When this filled tuple was not merged into an equivalent one, a placeholder
				// empty tuple stored earlier for the same mapping is removed from the instance.
				Fact tupleFact2 = this.tupleFacts.get(tuple);
				if (!hasMergeTuple && tupleFact2 != null) {
					XdmElement parent2 = tupleFact2.getParent();
					if (parent2 != null) {
						parent2.removeChild(tupleFact2);
						this.tupleFacts.remove(tuple);
					}
				}
			}
		}
	}


	private void fillAxisTuple(HtmlControl control, MapAxisTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		if (tuple.getChildren().size() == 0)
			return;

		String concept = tuple.getConcept();
		// 未定义概念时使用扩展概念
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			XbrlConcept extendConcept = this.getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (extendConcept != null) {
				concept = extendConcept.getPrefixedName();
				extendConcept.getQName();
			}
		}

		// 先设置维度成员
		for (IMapInfo item : (List<IMapInfo>) (List) tuple.getChildren()) {
			if (item.getMapType() != MapType.Dimension || !(item instanceof MapDimension))
				continue;
			MapDimension mapItem = (MapDimension) item;
			HtmlControl control1 = null;
			try {
				control1 = control.getContentControl(mapItem.getName());
			}
			catch (DataModelException e) {
				e.printStackTrace();
			}

			if (control1 != null) {
				this.getContextBuilder(this.mapping).setMemberConcept(mapItem, control1.getInnerText());
			}
			else {
				this.getContextBuilder(this.mapping).setMemberConcept(mapItem, "");
			}
		}
		XbrlConcept tupleConcept = _dts.getConcept(concept);
		if (tupleConcept == null)
			return;
		QName tupleName = tupleConcept.getQName();

		HtmlControl parent = control;


		for (IMapInfo item : (List<IMapInfo>) (List) tuple.getChildren()) {

			MapInfo mapInfo = (item instanceof MapInfo) ? ((MapInfo) item) : null;

			if (mapInfo == null)
				continue;
			// 查找文档中对应的控件
			List<HtmlControl> controls = this.valueDocument.getContentControlsFromName(mapInfo.name, parent);

			// 去除空元素
			this.removeEmptyTupleControlsFor(controls, mapInfo);
			int controlsSize = controls.size();

			for (HtmlControl control1 : controls) {

				// 按映射类型的分派表下标处理
				switch (mapTypeSwitchTable()[item.getMapType().ordinal()]) {

				case 5:
					MapTuple itemTuple = (MapTuple) item;
					try {
						buildTuple(control1, itemTuple, mapping, element);
					} catch (Exception ex) {
						if (serverContext != null)
							serverContext.getDbWriteService().occurException("buildTupleNested",ex);
						ex.printStackTrace();
					}
					break;
				case 2:
				case 8:
				case 10:
					MapItemType mapItem = (MapItemType) item;
					buildFactFromControl(mapItem, mapping, element, control1);
					break;

				case 12:
					MapRegion regionItem = (item instanceof MapRegion) ? ((MapRegion) item) : null;
					if (regionItem != null)
						buildRegion(control1, regionItem, mapping, element);
					break;

				case 16:
					MapAxisTuple itemAxisTuple = (MapAxisTuple) item;
					try {
						fillAxisTuple(control1, itemAxisTuple, mapping, element);
					} catch (Exception ex) {
						if (serverContext != null)
							serverContext.getDbWriteService().occurException("buildTupleNested",ex);
						ex.printStackTrace();
					}
					break;
				default:
					break;

				}

			}

			if ((controlsSize == 0) && (mapInfo.name != null) && (mapInfo.name.startsWith("VIRTUAL")) && (item instanceof MapItemType)) {

				this.buildVirtualTupleItem((MapItemType) item, mapping,  element);
			}

		}

	}
}
