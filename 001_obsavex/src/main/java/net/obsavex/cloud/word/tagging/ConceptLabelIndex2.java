/*
 * Builds lookup indexes between Chinese taxonomy labels and XBRL concepts so table text can be
 * matched to concepts. The constructor takes the taxonomy, mapping and report settings from the
 * TableTagger, resolves the consolidation axis and member, and derives current and prior year
 * labels. It then calls buildLabelIndex, which fills the four label maps and standardLabels in one
 * pass over the label relationships. The other helpers give lazy access to paragraph styles and
 * numbering text from the tagger's summary, check dimensional validity of data points, and hold
 * the sheet, table and row context used while tagging.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.IDataPoint;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.dimension.XdtProcessor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.WdHeaderInfo;
import org.xbrl.word.tagging.WdLvl;
import org.xbrl.word.tagging.WdNum;
import org.xbrl.word.tagging.WdRow;
import org.xbrl.word.tagging.WdStyle;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordConstants;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

final class ConceptLabelIndex2 {
	final TableTagger context;
	final DocumentMapping mapping;
	WdTable table;
	WdRow row;

	/**
	 * 科目。
	 */
	final Map<String, XbrlConcept[]> conceptsByLabel = new ConcurrentHashMap<>();

	/**
	 * 获取科目所有显示标签。
	 */
	final Map<XbrlConcept, String[]> labelsByConcept = new ConcurrentHashMap<>();

	/**
	 * 获取科目中文的标准标签。
	 */
	final Map<XbrlConcept, String> standardLabels = new ConcurrentHashMap<XbrlConcept, String>();

	/**
	 * 仅用于抽象科目, 抽象性质非文本与数字。
	 */
	final Map<String, XbrlConcept[]> conceptsByNormalizedLabel = new ConcurrentHashMap<>();

	/**
	 * 仅用于抽象科目, 抽象性质非文本与数字。
	 */
	final Map<XbrlConcept, String[]> normalizedLabelsByConcept = new ConcurrentHashMap<XbrlConcept, String[]>();

	/**
	 * Without a taxonomy, presentation relationships are null while definition relationships fall
	 * back to an empty list.
	 */
	final Collection<RelationshipSet> presentationRelationships;
	final Collection<RelationshipSet> definitionRelationships;
	final TaxonomySet taxonomy;
	final LogicOutline outline = new LogicOutline();
	String sheetName;// 工作簿名称
	String tableTitle;// 表格标题
	String rowTitle;

	/**
	 * Both are created in the constructor even when the taxonomy is null; isValidPoint uses them
	 * together.
	 */
	private final XdtProcessor xdtProcessor;
	private final ProcessContext processContext;

	// 本年标签
	final String[] currentYearLabels;

	// 上年标签
	final String[] priorYearLabels;

	/**
	 * Filled on the first getStyle call and never rebuilt afterwards.
	 */
	private Map<String, WdStyle> paragraphStyles;

	WdStyle getStyle(String styleId) {
		// Only direct children of the styles document element that are WdStyle nodes of type
		// paragraph are indexed, by styleId. If no styles document exists, the map stays empty and
		// every lookup returns null.
		if (paragraphStyles == null) {
			paragraphStyles = new HashMap<String, WdStyle>();

			XdmDocument d = context.summary.stylesDocument;

			if (d != null) {
				for (XdmNode e = d.getDocumentElement().getFirstChild(); e != null; e = e
						.getNextSibling()) {
					if (e instanceof WdStyle) {
						if ("paragraph".equals(e
								.getAttributeValue(WordDocument.type))) {
							String id = e
									.getAttributeValue(WordDocument.styleId);
							paragraphStyles.put(id, (WdStyle) e);
						}
					}
				}
			}
		}

		return paragraphStyles.get(styleId);
	}

	int getStyleLevel(String styleId) {
		// Returns -1 when the style id is unknown.
		WdStyle s = this.getStyle(styleId);
		if (s != null) {
			return s.getLevel();
		}

		return -1;
	}

	List<WdHeaderInfo> headerInfos = new ArrayList<>();
	
	String prefixWithNumbering(String prefix, String numId, String ilvl) {
		// Prepends the level's sample text (requested with argument 2) to prefix; if the
		// numbering, num or level is missing, prefix is returned unchanged.
		if (context.summary.numbering != null) {
			WdNum n = context.summary.numbering.getNum(numId);
			if (n != null) {
				WdLvl lvl = n.getLevel(ilvl);
				if (lvl != null) {
					String text = lvl.getSampleText(2);
					return text + prefix;
				}
			}
		}

		return prefix;
	}

	final ReportSetting setting;

	ConceptLabelIndex2(TableTagger parent) {
		this.context = parent;
		this.mapping = parent.documentMapping;
		this.taxonomy = parent.taxonomySet;
		this.setting = parent.reportSetting;
		//
		String axis = setting.getSeparateAxis();
		// Blank axis or member settings fall back to the cas consolidated/individual axis and the
		// separate member; with no taxonomy, both resolved concepts are null.
		String member = setting.getSeparateMember();
		//
		this.consolidationAxis = taxonomy != null ? taxonomy
				.getConcept(StringUtils.isEmpty(axis) ? "cas:ConsolidatedAndIndividualFinancialStatementAxis"
						: axis) : null;
		this.consolidationMember = taxonomy != null ? taxonomy
				.getConcept(StringUtils.isEmpty(member) ? "cas:SeparateMember"
						: member) : null;
		//
		this.presentationRelationships = taxonomy != null ? taxonomy
				.getPresentationRelationships() : null;
		//
		this.definitionRelationships = taxonomy != null ? taxonomy
				.getDefinitionRelationships() : new ArrayList<>(1);

		//
		this.xdtProcessor = new XdtProcessor(taxonomy);
		this.processContext = new ProcessContext(taxonomy);
		// The year is read from the first four characters of the report end date, so the setting
		// must start with a four-digit year. For year Y, the current labels are Y followed by 年
		// and bare Y, and the prior labels are the same for Y-1.
		int yearBase = Integer.valueOf(setting.getReportEndDate().substring(0,
				4));
		String year = Integer.toString(yearBase);
		currentYearLabels = new String[] { year + "年", year };
		year = Integer.toString(yearBase - 1);
		priorYearLabels = new String[] { year + "年", year };
		//
		buildLabelIndex();
	}

	boolean isValidPoint(IDataPoint p) {
		if (xdtProcessor != null) {
			return xdtProcessor.isXdtValid(p, this.processContext);
		}

		return true;
	}

	private String language = "zh";

	/**
	 * Rebuilds from scratch. For each concept's Optional-use label arcs in the configured
	 * language, it records the standard label and indexes the cleaned text. It also indexes the
	 * text before a trailing bracket as an extra label, and for plain abstract concepts it adds
	 * header-suffix-stripped forms to the normalized maps.
	 */
	private void buildLabelIndex() {
		ConceptLabelIndex2 current = this;
		Map<String, XbrlConcept[]> conceptsByLabel = current.conceptsByLabel;
		Map<XbrlConcept, String[]> labelsByConcept = current.labelsByConcept;
		Map<String, XbrlConcept[]> conceptsByNormalizedLabel = current.conceptsByNormalizedLabel;
		Map<XbrlConcept, String[]> normalizedLabelsByConcept = current.normalizedLabelsByConcept;
		// 先清理旧数据
		conceptsByLabel.clear();
		labelsByConcept.clear();
		conceptsByNormalizedLabel.clear();
		normalizedLabelsByConcept.clear();

		// Without a taxonomy, the indexes stay empty instead of failing.
		if (context.taxonomySet == null) {
			return;
		}

		for (RelationshipSet rs1 : context.taxonomySet
				.getLabelRelationships()) {
			for (Object parent : rs1.getFromTargets()) {
				if (parent instanceof XbrlConcept) {
					XbrlConcept concept = (XbrlConcept) parent;
					for (Relationship r : rs1.getChildren(parent)) {
						if (r.arc().getUse() != ArcUse.Optional)
							continue;
						Object to = r.toTarget();
						if (!(to instanceof Label))
							continue;
						Label label = (Label) to;
						String text = label.getInnerText();
						String lang = label.getLang();

						// This is a prefix match, so tags such as zh-CN also qualify.
						if (!lang.startsWith(this.language)) {
							continue;
						}

						// The label is stored before cleaning; a later label of the same role for
						// the same concept overwrites it.
						if ("http://www.xbrl.org/2003/role/label".equals(label.getRole())
								|| StringUtils.isEmpty(label.getRole())) {
							standardLabels.put(concept, text);
						}

						text = cleanLabel(text, concept);
						// 建立科目的标签索引。

						XbrlConcept[] cs = conceptsByLabel.get(text);
						// The arrays are replaced rather than mutated: a new array with the
						// concept appended is stored, and a concept already listed for this text
						// is not added again, so labels repeated across sets produce no
						// duplicates.
						if (cs == null) {
							conceptsByLabel.put(text, new XbrlConcept[] { concept }); // 新条目
						} else {
							// 查找是否存在
							if (!ArrayUtils.contains(cs, concept)) {
								conceptsByLabel.put(text, (XbrlConcept[]) ArrayUtil
										.append(cs, concept)); // 一个标签对应多个概念
							}
						}

						String[] labels = labelsByConcept.get(concept);
						if (labels == null) {
							labelsByConcept.put(concept, new String[] { text }); // 新条目
						} else {
							if (!ArrayUtils.contains(labels, text)) {
								labelsByConcept.put(concept, (String[]) ArrayUtil
										.append(labels, text)); // 一个概念对应多个标签。
							}
						}

						// Position of the last '[' left after cleaning; -1 means no bracketed
						// qualifier remains.
						int j = text.lastIndexOf("[");
						// Only plain abstract concepts with no remaining bracket get a normalized
						// entry here; bracketed labels get theirs below, from their prefix.
						if (concept.isAbstract() && j == -1 && j != 0) // 是抽象性质。
						{
							// 抽象性质的科目尝尝会增加限定词表明标签的语义。如：“数据资源使用情况明细”
							boolean b = isPlainAbstract(concept);
							if (b && lang.startsWith(this.language)) {
								String text2 = this
										.stripHeaderSuffix(text, concept);

								XbrlConcept[] cs2 = conceptsByNormalizedLabel.get(text2);
								if (cs2 == null) {
									conceptsByNormalizedLabel.put(text2,
											new XbrlConcept[] { concept }); // 标题标签
								} else {
									// 查找是否存在
									if (!ArrayUtils.contains(cs2, concept)) {
										conceptsByNormalizedLabel.put(text2,
												(XbrlConcept[]) ArrayUtil.append(
														cs2, concept)); // 一个标签对应多个概念
									}
								}

								String[] concepts2 = normalizedLabelsByConcept.get(concept);
								if (concepts2 == null) {
									normalizedLabelsByConcept
											.put(concept, new String[] { text2 }); // 新条目
								} else {
									if (!ArrayUtils.contains(concepts2, text2)) {
										normalizedLabelsByConcept.put(concept,
												(String[]) ArrayUtil.append(concepts2,
														text2)); // 一个概念对应多个标签。
									}
								}
							}
						}

						String text2 = text;
						// A bracket at position 0 is ignored. Otherwise, for example, "Revenue
						// [Detail]" is also indexed as "Revenue".
						if (j != -1 && j != 0) {
							text2 = text.substring(0, j).trim();
						}

						// This reference comparison is true exactly when the substring above was
						// taken, so unbracketed labels skip this block.
						if (text2 != text) {
							XbrlConcept[] cs2 = conceptsByLabel.get(text2);
							if (cs2 == null) {
								conceptsByLabel.put(text2, new XbrlConcept[] { concept }); // 新条目
							} else {
								// 查找是否存在
								if (!ArrayUtils.contains(cs2, concept)) {
									conceptsByLabel.put(text2, (XbrlConcept[]) ArrayUtil
											.append(cs2, concept)); // 一个标签对应多个概念
								}
							}

							String[] concepts2 = labelsByConcept.get(concept);
							if (concepts2 == null) {
								labelsByConcept.put(concept, new String[] { text2 }); // 新条目
							} else {
								if (!ArrayUtils.contains(concepts2, text2)) {
									labelsByConcept.put(concept, (String[]) ArrayUtil
											.append(concepts2, text2)); // 一个概念对应多个标签。
								}
							}

							// The same deduplicating updates as above, applied to the
							// header-suffix-stripped form of the bracket-free prefix.
							if (concept.isAbstract() && isPlainAbstract(concept)) {
								// 普通抽象科目，另建去除标题后缀的标签索引。
								if (lang.startsWith(this.language)) {
									String text3 = this.stripHeaderSuffix(
											text2, concept);

									XbrlConcept[] cs3 = conceptsByNormalizedLabel
											.get(text3);
									if (cs3 == null) {
										conceptsByNormalizedLabel.put(text3,
												new XbrlConcept[] { concept });
									} else {
										// 查找是否存在
										if (!ArrayUtils.contains(cs3, concept)) {
											conceptsByNormalizedLabel
													.put(text3,
															(XbrlConcept[]) ArrayUtil
																	.append(cs3,
																			concept));
										}
									}

									String[] concepts3 = normalizedLabelsByConcept
											.get(concept);
									if (concepts3 == null) {
										normalizedLabelsByConcept.put(concept,
												new String[] { text3 });
									} else {
										if (!ArrayUtils.contains(concepts3,
												text3)) {
											normalizedLabelsByConcept
													.put(concept,
															(String[]) ArrayUtil
																	.append(concepts3,
																			text3));
										}
									}
								}
							}
						}
						// end text2
					}
					// end relationships of parent
				}
			}
			// end parent
		}
		// end relationship sets
	}

	final XbrlConcept consolidationAxis;
	final XbrlConcept consolidationMember;

	String cleanLabel(String text, XbrlConcept concept) {
		String text2 = text;
		// Each removal is case-insensitive and followed by trim. Dimensions first drop "[axis]"
		// and hypercubes "[table]", then any abstract concept drops "[member]" and "[abstract]";
		// non-abstract concepts only drop "[text block]". For example, an abstract "Assets
		// [Abstract]" becomes "Assets".
		if (concept.isAbstract()) {
			if (concept.isDimension()) {
				// 维度标签[轴]
				text2 = StringUtils.removeEndIgnoreCase(text2, "[axis]").trim();

			} else if (concept.isHypercube()) {
				// 超立方体[表格]
				text2 = StringUtils.removeEndIgnoreCase(text2, "[table]").trim();
			}

			// 维度成员[成员]
			text2 = StringUtils.removeEndIgnoreCase(text2, "[member]").trim();

			// 其他抽象[抽象]
			text2 = StringUtils.removeEndIgnoreCase(text2, "[abstract]").trim();

		} else {
			// 非抽象科目[文本块]
			text2 = StringUtils.removeEndIgnoreCase(text2, "[text block]")
					.trim();
		}

		return text2;
	}

	/**
	 * 去除标签末尾的披露说明及表头后缀。
	 */
	private String stripHeaderSuffix(String text, XbrlConcept concept) {
		// The fixed disclosure suffixes are removed in this order, each only when it ends the text
		// at that point.
		String text2 = StringUtils.removeEnd(text, "的明细情况");
		text2 = StringUtils.removeEnd(text2, "信息披露");
		text2 = StringUtils.removeEnd(text2, "信息详细披露");
		text2 = StringUtils.removeEnd(text2, "（详细披露）");

		// The text is cut at the last occurrence of any WordConstants.HeaderSuffix entry, unless
		// that entry is absent or starts the text.
		int j = StringUtils.lastIndexOfAny(text2, WordConstants.HeaderSuffix);
		if (j != -1 && j != 0) {
			text2 = text2.substring(0, j).trim();
		}
		return text2;
	}

	/**
	 * 是否普通的抽象科目。
	 */
	boolean isPlainAbstract(XbrlConcept c) {
		// Excludes dimensions, hypercubes, domain-item-typed concepts and concepts whose name ends
		// in LineItems.
		if (c.isAbstract() && !c.isDimension() && !c.isHypercube()
				&& !QNameConstants.nonnumDomainItemType.equals(c
						.getSchemaTypeName())
				&& !c.getName().endsWith("LineItems"))
			return true;

		return false;
	}

	int indexOfLevel(int levelNum) {
		// Level number 0 and an unset array both give -1; otherwise the result is the first
		// position of levelNum in levelIds, or -1.
		if (this.levelIds != null && levelNum != 0) {
			return ArrayUtils.indexOf(this.levelIds, levelNum);
		}

		return -1;
	}

	private int[] levelIds;

	int[] getLevelIds() {
		return this.levelIds;
	}

	void setLevelIds(int[] value) {
		// The setter stores a copy, but getLevelIds returns the stored array itself.
		this.levelIds = value != null ? Arrays.copyOf(value, value.length)
				: null;
	}
}
