package net.obsavex.cloud.html.validation;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.DuplicateItem;
import org.xbrl.word.report.DuplicateSubItem;
import org.xbrl.word.report.FactLocation;
import org.xbrl.word.report.TupleKey;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdRange;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

	private String imageMaxSize;

	private String attachmentMaxSize;

	private int firstCount;

	private int attachmentMaxBytes;

	private HtmlPage htmlPage;
	private PlainTextMode plainTextMode;

	/**
	 * Maps the fact kept in the instance to the conflicting values found for it. Each kept fact
	 * gets one entry, and that entry collects every conflicting sub item.
	 */
	private Map<Fact, DuplicateItem> duplicateItems = new HashMap<Fact, DuplicateItem>();

	private WordDocument wordDocument;

	boolean compareEnabled;

	PrefixLocalName prefixLocalName = new PrefixLocalName();

	boolean expandFactsEnabled;

	// Searches the descendants of a tuple for a fact carrying the given gbcId
	private boolean containsGbcId(Fact fact, String gbcId) {
		if (StringUtils.isEmpty(gbcId))
			return false;

		for (XdmNode node = fact.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement() && node instanceof Fact) {
				Fact child = (Fact) node;
				if (gbcId != null && gbcId.equals(child.getAttributeValue(WordDocument.gbcId))) {
					return true;
				}
				if (child.isTuple() && containsGbcId(child, gbcId)) {
					return true;
				}
			}
		}
		return false;
	}

	// Merges the children of a tuple into existing tuples with the same key
	@SuppressWarnings("unchecked")
	private boolean mergeDuplicateTuple(Fact fact, TupleKey key) {
		QName nodeName = fact.getNodeName();
		List list = factsByName.get(nodeName);
		boolean merged = false;
		try {
			if (list != null && list.size() > 0) {
				for (Fact existing : (List<Fact>) list) {
					// Skips the fact itself and tuples whose key differs. Every matching tuple
					// takes in this tuple's children, and the fact is detached once at the end if
					// any tuple matched.
					if (existing == fact || !key.IsEqualTuple(existing, fact, getContextBuilder(instanceDocument))) {
						continue;
					}
					merged = true;
					// An identical tuple needs no merging. Detaching here and again after the loop
					// relies on detachFact accepting a fact that is already detached.
					if (existing.SEqual2(fact)) {
						detachFact(fact, true);
						continue;
					}
					for (Fact child : (List<Fact>) (List) fact.getFacts()) {
						List sameFacts = existing.getFacts(child.getNodeName());
						if (sameFacts.size() == 0) {
							existing.appendChild(child);
							continue;
						}
						boolean matched = false;
						// A child matches when context and unit agree. An equal value is left
						// alone, and an empty existing value is filled in. Any other value is
						// recorded in duplicateItems under the existing child, and the existing
						// value is kept.
						for (Fact other : (List<Fact>) sameFacts) {
							if (other.CEqual(child) && other.UEqual(child)) {
								matched = true;
								if (other.VEqual(child)) {
									continue;
								}
								if (StringUtils.isEmpty(other.getInnerText())) {
									other.setInnerText(child.getInnerText());
									continue;
								}
								DuplicateItem inf = this.duplicateItems.get(other);
								if (inf == null) {
									inf = new DuplicateItem(other, null);
									this.duplicateItems.put(other, inf);
								}
								inf.getSubItems().add(new DuplicateSubItem(child));
							}
						}
						// Unmatched item children are moved into the existing tuple. Unmatched
						// child tuples are not moved, so they go with the detached fact.
						if (!matched && child.isItem()) {
							existing.appendChild(child);
						}
					}
				}
			}
			if (merged) {
				detachFact(fact, true);
			}
		} catch (Exception e) {
			logger2.error(e);
		}
		return merged;
	}

	private boolean hasFacts(QName name) {
		List list = factsByName.get(name);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	private boolean buildItem(MapItemType item, DocumentMapping mapping, XdmElement sectionElement,
			XdmElement parent, WdRange range) {
		return false;
	}

	private void buildTuple(MapTuple tuple, DocumentMapping mapping, XdmElement sectionElement,
			XdmElement parent, WdRange range) {
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept())) {
			if (tuple.getChildren().size() == 0) {
				return;
			}
			XmlHelper.split(tuple.getConcept(), prefixLocalName);
			String prefix = prefixLocalName.prefix;
			String localName = prefixLocalName.localName;
			String namespace = _dts.getNamespaceOfPrefix(prefix);
			QName name = this.instance.getOwnerDocument().createQName(namespace, localName);
			if (_dts.getConcept(name) == null) {
				return;
			}
			// The tuple fact is attached before its children are built, so nested items and tuples
			// are appended under it. A mapping with no children, or a concept missing from the
			// DTS, adds no fact.
			Fact fact = this.instance.createFact(name);
			parent.appendChild(fact);
			// Each child element is dispatched by its local name, "item" or "tuple". The mapRef
			// must resolve to the matching map type, or an error is logged and the element is
			// skipped.
			for (XdmNode node = sectionElement.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.isElement() == false) {
					continue;
				}
				XdmElement element = (XdmElement) node;
				String mapRef = element.getAttributeValue("mapRef");
				IMapInfo mapItem = mapping.getMapping(mapRef);
				if (mapItem == null) {
					logger2.error("mapRef: " + mapRef + " not found.");
				} else if ("item".equals(element.getLocalName())) {
					if (mapItem instanceof MapItemType) {
						this.buildItem((MapItemType) mapItem, mapping, element, fact, range);
					} else {
						logger2.error("映射信息非MapItem类型：" + mapRef);
					}
				} else if ("tuple".equals(element.getLocalName())) {
					if (mapItem instanceof MapTuple) {
						this.buildTuple((MapTuple) mapItem, mapping, element, fact, range);
					} else {
						logger2.error("映射信息非MapTupe类型：" + mapRef);
					}
				}
			}
			return;
		}
		logger2.debug("tuple映射为空：" + tuple);
	}

	private void applySection(WdRange range, MapSection section, DocumentMapping mapping) {
		XdmElement bindingSectionElement = this.wordDocument.getBindingDocument()
				.getSection(section.getName());
		if (bindingSectionElement == null) {
			logger2.error("binding section: " + section.getName() + " not found.");
			return;
		}
		for (XdmNode node = bindingSectionElement.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false) {
				continue;
			}
			XdmElement element = (XdmElement) node;
			String mapRef = element.getAttributeValue("mapRef");
			IMapInfo mapItem = mapping.getMapping(mapRef);
			if (mapItem == null) {
				logger2.error("mapRef: " + mapRef + " not found.");
				continue;
			}
			mapItem.getName();
			if ("item".equals(element.getLocalName())) {
				if (mapItem instanceof MapItemType) {
					this.buildItem((MapItemType) mapItem, mapping, element, this.instance, range);
				} else {
					logger2.error("映射信息非MapItem类型：" + mapRef);
				}
			} else if ("tuple".equals(element.getLocalName())) {
				if (mapItem instanceof MapTuple) {
					this.buildTuple((MapTuple) mapItem, mapping, element, this.instance, range);
				} else {
					logger2.error("映射信息非MapTupe类型：" + mapRef);
				}
			}
		}
	}

	// Parses a size such as "2M" or "512KB" into bytes; returns -1 if not a number
	private int reportMissingMulRef(String arg) {
		String text = StringUtils.replace(CLRString.trimAll(arg.toUpperCase()), "B", "");
		int mul = 1;
		if (text.endsWith("G")) {
			mul = (int) 1024 * 1024 * 1024;
			text = text.substring(0, text.length() - 1);
		} else if (text.endsWith("M")) {
			mul = (int) 1024 * 1024;
			text = text.substring(0, text.length() - 1);
		} else if (text.endsWith("K")) {
			mul = (int) 1024;
			text = text.substring(0, text.length() - 1);
		}

		int tmpSize = (int) Int32.parse(text, -1);
		if (tmpSize == -1)
			return tmpSize;

		return tmpSize * mul;
	}

	private int validateFileSize(Fact fact, boolean isImage, String prefix) {
		// Returns 0 when there is nothing to check or no page is set. Returns -1 after an error
		// message has been sent for a missing, empty or oversized file. Returns 1 otherwise,
		// including when an exception was logged.
		try {
			if (StringUtils.isEmpty(fact.getInnerText()))
				return 0;

			if (this.htmlPage == null) {
				logger2.warn("activeHtmlPage is not initialized.");
				return 0;
			}

			String fullPath = Path.combine(this.htmlPage.getDataPath(), fact.getInnerText());
			File file = new File(fullPath);
			if (file.exists() == false || file.isFile() == false || file.length() == 0) {
				StringBuilder messages = new StringBuilder();
				messages.append(isImage ? "图片" : "附件");
				if (!StringUtils.isEmpty(prefix))
					messages.append("（ ").append(prefix).append("）");
				messages.append("[").append(fact.getInnerText()).append("]");
				XbrlMessage message = new XbrlMessage("COMMON", messages.toString() + "未找到",
						MsgLevel.Error, null);
				message.setTag(fact.getAttribute(WordDocument.obsavexTag) + "!"
						+ fact.getAttribute(WordDocument.gbcId));
				message.setTargetFact(fact);
				sendMessage(message);
				return -1;
			}

			// Size limits are read once from the template configuration
			if (firstCount == 0) {
				firstCount = -1;
				attachmentMaxBytes = -1;
				IniReader ini = this.htmlContext.getXdbParams().getTemplateConfig(true);
				if (ini != null) {
					String fileSize = ini.getValue("common", "image-max-size");
					if (StringUtils.isEmpty(fileSize)) {
						fileSize = ini.getValue("common", "picture-max-size");
					}

					if (!StringUtils.isEmpty(fileSize)) {
						this.imageMaxSize = fileSize;
						firstCount = reportMissingMulRef(fileSize);
					}

					fileSize = ini.getValue("common", "attachment-max-size");
					if (!StringUtils.isEmpty(fileSize)) {
						this.attachmentMaxSize = fileSize;
						attachmentMaxBytes = reportMissingMulRef(fileSize);
					}
				}
			}

			// A limit of -1 means no limit, either because it was not configured or because it did
			// not parse.
			if ((isImage && this.firstCount == -1) || (!isImage && this.attachmentMaxBytes == -1))
				return 1;

			long contentLength = file.length();

			if ((isImage && contentLength > this.firstCount) || (!isImage && contentLength > this.attachmentMaxBytes)) {
				StringBuilder messages = new StringBuilder();
				messages.append(isImage ? "图片" : "附件");
				if (!StringUtils.isEmpty(prefix))
					messages.append("（").append(prefix).append("）");
				messages.append("[").append(fact.getInnerText()).append("]");
				String fileSize = isImage ? this.imageMaxSize : this.attachmentMaxSize;
				XbrlMessage message = new XbrlMessage("COMMON", messages.toString() + "文件大小超过" + fileSize,
						MsgLevel.Error, null);
				message.setTag(fact.getAttribute(WordDocument.obsavexTag) + "!"
						+ fact.getAttribute(WordDocument.gbcId));
				message.setTargetFact(fact);
				sendMessage(message);
				return -1;
			}
		} catch (RuntimeException e) {
			logger2.error("validate attachment file size", e);
		} catch (DataModelException e) {
			logger2.error("validate attachment file size", e);
		}

		return 1;
	}

	private Fact[] expandFacts(Fact sourceFact, String id, XbrlConcept concept, BigDecimal value,
			MapItemType mapItem) {
		try {
			// When expansion is disabled or fails, the source fact is returned alone in a
			// one-element array.
			if (this.expandFactsEnabled) {
				return expandCurrencyFacts(sourceFact, id, concept, value, mapItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Fact[]{sourceFact};
	}

	private WdContentControl findContentControl(WdRange docSource, XdmElement parent) {
		return null;
	}

	private boolean isTextBlockAsPlainText() {
		// A null richFormatFlag means the setting has not been read yet. Once read, it is reused
		// without reading the template again.
		if (this.richFormatFlag == null) {
			this.richFormatFlag = false;
			if (this.templateConfig != null) {
				this.richFormatFlag = Boolean.valueOf(XmlBoolean.valueOf(this.templateConfig.getValue("common",
						"textblock-as-plain-text")));
			}
		}

		if (this.richFormatFlag != null && this.richFormatFlag.booleanValue())
			return true;

		return false;
	}
	
	private Boolean richFormatFlag;
	
	private PlainTextMode getPlainTextMode() {
		// A null plainTextMode means the setting has not been read yet. Without a template
		// configuration the mode stays Default.
		if (this.plainTextMode == null) {
			this.plainTextMode = PlainTextMode.Default;
			if (this.templateConfig != null) {
				this.plainTextMode = PlainTextMode.parse(templateConfig.getValue("common", "plain-text-mode"));
			}
		}

		return this.plainTextMode;
	}

	private void validateTextBlock(Fact fact) {
		try {
			// Embedded base64 images are reported only for string concepts when text blocks are
			// kept as plain text in SSF mode.
			if (fact.getConcept() != null && fact.getConcept().isStringItem()
					&& this.isTextBlockAsPlainText() && this.getPlainTextMode() == PlainTextMode.SSF) {
				String text = fact.getInnerText();
				if (text != null && text.contains("data:image/") && text.contains("base64")) {
					StringBuilder messages = new StringBuilder();
					messages.append("不支持内嵌图片，请使用菜单插入图片");
					String name = XbrlHelper.getLabel(fact.getConcept(), this.getTaxonomySet(),
							LabelView.Label, "zh-CN");
					if (!StringUtils.isEmpty(name)) {
						messages.append("（ ");
						messages.append(name).append("）");
					}

					XbrlMessage message = new XbrlMessage("COMMON", messages.toString(), MsgLevel.Error, null);
					message.setTag(fact.getAttribute(WordDocument.obsavexTag) + "!"
							+ fact.getAttribute(WordDocument.gbcId));
					message.setTargetFact(fact);
					sendMessage(message);
				}
			}
		} catch (Throwable e) {
			logger2.error("validateTextBlock", e);
		}
	}

	private void mergeFact(Fact fact, MapItemType mapItem, XbrlConcept concept, IContentControl range) {
		if (mapItem.hasSimpleRules()) {
			// Rule failures are printed and do not stop the fact from being merged.
			try {
				this.getRuleExecutor().check(mapItem, fact, range);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (mapItem.getControlType() == ControlType.Picture) {
			this.validateFileSize(fact, true, null);
		}

		this.validateTextBlock(fact);

		// A nil numeric fact carries no decimals attribute.
		if (concept != null && concept.isSimpleNumeric() && fact.isNil()) {
			fact.removeAttributeNode(QNameConstants.decimals);
		}

		if (mapItem != null && mapItem.isSerialConcept() && concept != null
				&& concept.getSchema() == this.getExtendBuilder().getTargetSchema()) {
			FactLocation factLocation = new FactLocation();
			factLocation.setTargetFact(fact);

			this.factLocations.put(fact, factLocation);
		}

		Fact f = findDuplicate(fact);
		if (f == null) {
			registerFact(fact);
			if (this.compareEnabled && mapItem.getSimpleRule() != null) {
				fact.setAttribute("tag", "http://www.xbrl-vendor.example", mapItem.name);
			}
		} else if (f.isNil()) {
			if (f.getParent() != null) {
				f.getParent().removeChild(f);
			}
			removeFact(f);

			registerFact(fact);
			if (mapItem.getSimpleRule() != null) {
				fact.setAttribute("tag", "http://www.xbrl-vendor.example", mapItem.name);
			}
			mergeOtherTags(fact, f);
		} else {
			// The new fact duplicates f. f stays in the instance and the new fact is removed at
			// the end. Where the values differ, f may take the new value, or the pair is recorded
			// in duplicateItems under f.
			if (StringUtils.equals(fact.getInnerText(), f.getInnerText()) == false) {
				String strValue1 = f.getInnerText();
				String strValue2 = fact.getInnerText();

				strValue1 = trim(strValue1);
				strValue2 = trim(strValue2);
				// "0" and an empty value count as the same value, so a blank cell and a zero cell
				// do not conflict.
				if (("0".equals(strValue1) || "".equals(strValue1))
						&& ("0".equals(strValue2) || "".equals(strValue2))) {
					strValue1 = "0";
					strValue2 = "0";
					f.setInnerText(strValue1);
				}
				boolean parsed = strValue1.equals(strValue2);

				if (parsed == false) {
					// If the kept value has no digits, it takes the new text and, for numeric
					// concepts, the new decimals.
					if (StringUtils.isEmpty(trimNumber(strValue1))) {
						f.setInnerText(fact.getInnerText());
						if (concept != null && concept.isNumeric()) {
							f.setDecimals(fact.getDecimals());
						}
					} else if (concept != null && concept.isNumeric()) {
						int decimals1 = f.inferredDecimals();
						int decimals2 = fact.inferredDecimals();

						if (decimals1 == decimals2) {
							DuplicateItem inf = this.duplicateItems.get(f);
							if (inf == null) {
								inf = new DuplicateItem(f, mapItem);
								this.duplicateItems.put(f, inf);
							}
							inf.getSubItems().add(new DuplicateSubItem(fact));
						} else if (decimals1 > decimals2) {
							String tv2 = Fact.getDecimalRoundedValue(strValue1, decimals2);
							if (tv2.equals(strValue2) == false) {
								DuplicateItem inf = this.duplicateItems.get(f);
								if (inf == null) {
									inf = new DuplicateItem(f, mapItem);
									this.duplicateItems.put(f, inf);
								}
								inf.getSubItems().add(new DuplicateSubItem(fact));
							}
						} else
						{
							String tv2 = Fact.getDecimalRoundedValue(strValue2, decimals1);
							if (tv2.equals(strValue1)) {
								f.setInnerText(fact.getInnerText());
								f.setDecimals(fact.getDecimals());
							} else {
								DuplicateItem inf = this.duplicateItems.get(f);
								if (inf == null) {
									inf = new DuplicateItem(f, mapItem);
									this.duplicateItems.put(f, inf);
								}
								inf.getSubItems().add(new DuplicateSubItem(fact));
							}
						}
					} else {
						DuplicateItem inf = this.duplicateItems.get(f);
						if (inf == null) {
							inf = new DuplicateItem(f, mapItem);
							this.duplicateItems.put(f, inf);
						}
						inf.getSubItems().add(new DuplicateSubItem(fact));
					}
				}

			}
			if (fact.getParent() != null) {
				fact.getParent().removeChild(fact);
			}

			mergeOtherTags(f, fact);

		}

	}

}
