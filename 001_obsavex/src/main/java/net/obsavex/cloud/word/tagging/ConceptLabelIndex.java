/*
 * Builds lookup tables between taxonomy concepts and their labels, and holds the working state
 * used while binding Word tables to a template. The constructor resolves the separate axis and
 * member concepts from the report settings, using default QNames when a setting is empty. It also
 * derives the current and prior year labels from the report end date, and then fills the maps once
 * through buildLabelIndex. That method indexes each label under its normalised form and under its
 * bracket-less form. Plain abstract concepts are also indexed with their detail-disclosure
 * suffixes stripped. Paragraph styles are cached lazily from the tag summary's styles document.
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

/**
 * 中间结果
 */
final class ConceptLabelIndex {
	/**
	 * 标签和概念的映射。概念不一定唯一。
	 */
	final Map<String, XbrlConcept[]> conceptsByLabel = new ConcurrentHashMap<String, XbrlConcept[]>();
	/**
	 * 概念和标签的映射
	 */
	final Map<XbrlConcept, String[]> labelsByConcept = new ConcurrentHashMap<XbrlConcept, String[]>();

	/**
	 * 概念和标准label的映射
	 */
	final Map<XbrlConcept, String> textByConcept = new ConcurrentHashMap<XbrlConcept, String>();

	/**
	 * 抽象概念和标签的映射：标签不含详细披露后缀
	 */
	final Map<String, XbrlConcept[]> abstractConceptsByLabel = new ConcurrentHashMap<String, XbrlConcept[]>();

	/**
	 * Reverse of abstractConceptsByLabel: it maps each plain abstract concept to its
	 * suffix-stripped labels, and never holds the same label twice for a concept.
	 */
	final Map<XbrlConcept, String[]> abstractLabelsByConcept = new ConcurrentHashMap<XbrlConcept, String[]>();

	/**
	 * 演示关系
	 */
	final Collection<RelationshipSet> presentationRelationships;
	/**
	 * 定义关系
	 */
	final Collection<RelationshipSet> definitionRelationships;
	/**
	 * 分类标准集
	 */
	final TaxonomySet taxonomy;

	/**
	 * 逻辑大纲
	 */
	final LogicOutline outline = new LogicOutline();
	String headerTitle;
	String headerSubtitle;
	String headerNote;

	private final XdtProcessor dimensionProcessor;
	private final ProcessContext processContext;
	/**
	 * Each array holds the year with and without the 年 suffix. For example, an end date of
	 * "2023-12-31" gives {"2023年","2023"} and {"2022年","2022"}.
	 */
	final String[] currentYearLabels;
	final String[] priorYearLabels;

	/**
	 * 构造
	 *
	 * @param context
	 */
	ConceptLabelIndex(TemplateBinder context) {
		this.context = context;
		this.mapping = context.mapping;
		this.taxonomy = context.taxonomySet;
		this.setting = context.reportSetting;

		// An empty setting falls back to the cas default names. With no taxonomy, both concepts
		// stay null.
		final String separateAxis = setting.getSeparateAxis();
		String separateMember = setting.getSeparateMember();

		this.separateAxisConcept = taxonomy == null ? null : taxonomy
				.getConcept(StringUtils.isEmpty(separateAxis) ? "cas:ConsolidatedAndIndividualFinancialStatementAxis" : separateAxis);
		this.separateMemberConcept = taxonomy == null ? null : taxonomy.getConcept(StringUtils.isEmpty(separateMember) ? "cas:SeparateMember"
				: separateMember);

		// Presentation relationships stay null when there is no taxonomy, whereas definition
		// relationships become an empty list, so only the latter can be iterated without a null
		// check.
		this.presentationRelationships = taxonomy != null ? taxonomy.getPresentationRelationships() : null;
		this.definitionRelationships = taxonomy != null ? taxonomy.getDefinitionRelationships() : new ArrayList<RelationshipSet>(1);

		this.dimensionProcessor = new XdtProcessor(taxonomy);
		this.processContext = new ProcessContext(taxonomy);

		// Only the first four characters of the end date are parsed, so the date must begin with a
		// four-digit year. A shorter string throws StringIndexOutOfBoundsException, and non-digits
		// throw NumberFormatException.
		int year = Integer.valueOf(setting.getReportEndDate().substring(0, 4));
		currentYearLabels = new String[] { Integer.toString(year) + "年", Integer.toString(year) };
		priorYearLabels = new String[] { Integer.toString(year - 1) + "年", Integer.toString(year - 1) };

		// Must come after context is assigned, because buildLabelIndex reads context.taxonomySet.
		buildLabelIndex();
	}

	/**
	 * Delegates validation to the XDT processor built in the constructor, using the shared process
	 * context.
	 */
	boolean passesDimensionCheck(IDataPoint fact) {
		if (dimensionProcessor != null)
			return dimensionProcessor.isXdtValid(fact, processContext);
		return true;
	}

	final TemplateBinder context;
	WdTable table;
	WdRow row;
	final DocumentMapping mapping;
	private Map<String, WdStyle> paragraphStyles;

	List<WdHeaderInfo> headerInfos = new ArrayList<WdHeaderInfo>();

	/**
	 * On the first call, builds the cache by scanning the top-level children of the styles
	 * document for WdStyle nodes of type paragraph, keyed by styleId; a later node with the same
	 * id replaces an earlier one. If there is no styles document, the cache stays empty but
	 * non-null, so this call and every later call return null without scanning again.
	 */
	WdStyle getParagraphStyle(String styleId) {
		if (paragraphStyles == null) {
			paragraphStyles = new HashMap<String, WdStyle>();
			XdmDocument doc = context.tagSummary.stylesDocument;
			if (doc == null)
				return null;
			XdmNode node = doc.getDocumentElement().getFirstChild();
			for (; node != null; node = node.getNextSibling()) {
				if (node instanceof WdStyle) {
					if ("paragraph".equals(node.getAttributeValue(WordDocument.type))) {
						String id = node.getAttributeValue(WordDocument.styleId);
						paragraphStyles.put(id, (WdStyle) node);
					}
				}
			}
		}

		return paragraphStyles.get(styleId);
	}

	/**
	 * Returns -1 when the style id is unknown or there is no styles document.
	 */
	int getStyleLevel(String styleId) {
		WdStyle pstyle = getParagraphStyle(styleId);
		if (pstyle != null)
			return pstyle.getLevel();
		return -1;
	}

	/**
	 * 对名称加前缀。比如实现（一）、1、
	 * 
	 * @param name
	 *            相对名称
	 * @param listId
	 * @param numId
	 * @return
	 */
	String applyListPrefix(String name, String listId, String numId) {
		// Prepends the sample text that getSampleText(2) gives for the numbering level. The name
		// comes back unchanged if the numbering, the num for listId or the level for numId is
		// missing.
		if (context.tagSummary.numbering != null) {
			WdNum prefixNum = context.tagSummary.numbering.getNum(listId);
			if (prefixNum != null) {
				WdLvl lvl = prefixNum.getLevel(numId);
				if (lvl != null)
					return lvl.getSampleText(2) + name;
			}
		}
		return name;
	}

	/**
	 * 标签语言前缀
	 */
	private String langPrefix = "zh";

	/**
	 * 合并资产负债和合并个体
	 */
	final XbrlConcept separateAxisConcept;

	/**
	 * 个体成员
	 */
	final XbrlConcept separateMemberConcept;

	/**
	 * 构造概念标签索引，一般为中文标签。
	 */

	private void buildLabelIndex() {
		ConceptLabelIndex self = this;
		Map<String, XbrlConcept[]> conceptsByLabel = self.conceptsByLabel;
		Map<XbrlConcept, String[]> labelsByConcept = self.labelsByConcept;
		Map<String, XbrlConcept[]> abstractConceptsByLabel = self.abstractConceptsByLabel;
		Map<XbrlConcept, String[]> abstractLabelsByConcept = self.abstractLabelsByConcept;

		// Clearing first means a rebuild never mixes in old entries. With no taxonomy set, the
		// maps stay empty.
		conceptsByLabel.clear();
		labelsByConcept.clear();
		abstractConceptsByLabel.clear();
		abstractLabelsByConcept.clear();

		if (context.taxonomySet == null)
			return;
		Collection<RelationshipSet> rss = context.taxonomySet.getLabelRelationships();
		for (RelationshipSet rs : rss) {
			for (Object tc : rs.getFromTargets()) {
				if (tc instanceof XbrlConcept) {
					XbrlConcept c = (XbrlConcept) tc;
					Collection<Relationship> children = rs.getChildren(tc);
					for (Relationship r : children) {
						// Only arcs whose use is Optional are indexed; arcs with any other use are
						// skipped.
						if (r.arc().getUse() != ArcUse.Optional)
							continue;

						if (r.toTarget() instanceof Label) {
							Label tl = (Label) r.toTarget();
							String label = tl.getInnerText();
							String lang = tl.getLang();
							// Only labels whose language starts with "zh" are indexed, such as
							// "zh" or "zh-CN".
							if (!lang.startsWith(langPrefix))
								continue;
							
							// textByConcept keeps the raw, un-normalised text of a label with the
							// standard role or with no role. When a concept has several such
							// labels, the last one iterated wins.
							boolean stdLabel = "http://www.xbrl.org/2003/role/label".equals(tl.getRole());
							if (stdLabel || StringUtils.isEmpty(tl.getRole())) {
								textByConcept.put(c, label);
							}

							label = normalizeLabel(label, c);

							// 概念和标签的散列表
							XbrlConcept[] cs = conceptsByLabel.get(label);
							if (cs == null) {
								conceptsByLabel.put(label, new XbrlConcept[] { c });
							} else {
								if (!ArrayUtils.contains(cs, c)) {
									conceptsByLabel.put(label, (XbrlConcept[]) ArrayUtil.append(cs, c));
								}
							}

							// 概念的标签散列表
							String[] labels = labelsByConcept.get(c);
							if (labels == null) {
								labelsByConcept.put(c, new String[] { label });
							} else {
								if (!ArrayUtils.contains(labels, label)) {
									labelsByConcept.put(c, (String[]) ArrayUtil.append(labels, label));
								}
							}

							// 处理<文本块>（还有<表>）

							int bi = label.lastIndexOf("[");
							// Only abstract labels with no "[" go into the abstract maps at this
							// point. Labels that still carry a bracket part are added further down
							// through their bracket-less form.
							if (c.isAbstract() && bi == -1 && bi != 0) {
								if (isPlainAbstract(c) && lang.startsWith(langPrefix)) {
									// Strips detail-disclosure endings so that differently worded
									// headings share one key.
									String noSuffix = stripDetailSuffix(label, c);
									// 抽象加详细披露和抽象的散列表
									XbrlConcept[] acs = abstractConceptsByLabel.get(noSuffix);
									if (acs == null) {
										abstractConceptsByLabel.put(noSuffix, new XbrlConcept[] { c });
									} else {
										if (!ArrayUtils.contains(acs, c)) {
											abstractConceptsByLabel.put(noSuffix, (XbrlConcept[]) ArrayUtil.append(acs, c));
										}
									}

									// 抽象概念的标签散列表
									String[] alabels = abstractLabelsByConcept.get(c);
									if (alabels == null) {
										abstractLabelsByConcept.put(c, new String[] { noSuffix });
									} else {
										if (!ArrayUtils.contains(alabels, noSuffix)) {
											abstractLabelsByConcept.put(c, (String[]) ArrayUtil.append(alabels, noSuffix));
										}
									}
								}
							}

							// Cuts the label at its last "[" and trims it, so "A [B]" becomes "A".
							// A label with no "[", or one that starts with "[", is kept whole.
							String withoutSuffix = label;
							if (bi == -1 || bi == 0) {// [文本块]
								// ignore
							} else {
								withoutSuffix = withoutSuffix.substring(0, bi).trim();
							}

							// This is an identity comparison, which is true only when the cut
							// above was made. The shorter form is then indexed as an extra label
							// of the same concept.
							if (withoutSuffix != label) {
								XbrlConcept[] cs2 = conceptsByLabel.get(withoutSuffix);
								if (cs2 == null) {
									conceptsByLabel.put(withoutSuffix, new XbrlConcept[] { c });
								} else {
									if (!ArrayUtils.contains(cs2, c)) {
										conceptsByLabel.put(withoutSuffix, (XbrlConcept[]) ArrayUtil.append(cs2, c));
									}
								}

								// 概念的标签散列表
								String[] labels2 = labelsByConcept.get(c);
								if (labels2 == null) {
									labelsByConcept.put(c, new String[] { withoutSuffix });
								} else {
									if (!ArrayUtils.contains(labels2, withoutSuffix)) {
										labelsByConcept.put(c, (String[]) ArrayUtil.append(labels2, withoutSuffix));
									}
								}

								// Plain abstract concepts also index the bracket-less form with
								// its detail suffixes stripped.
								if (c.isAbstract() && isPlainAbstract(c) && lang.startsWith(langPrefix)) {
									String noSuffix = stripDetailSuffix(withoutSuffix, c);
									// 抽象概念和标签的散列表
									XbrlConcept[] acs = abstractConceptsByLabel.get(noSuffix);
									if (acs == null) {
										abstractConceptsByLabel.put(noSuffix, new XbrlConcept[] { c });
									} else {
										if (!ArrayUtils.contains(acs, c)) {
											abstractConceptsByLabel.put(noSuffix, (XbrlConcept[]) ArrayUtil.append(acs, c));
										}
									}

									// 抽象概念的标签散列表
									String[] alabels = abstractLabelsByConcept.get(c);
									if (alabels == null) {
										abstractLabelsByConcept.put(c, new String[] { noSuffix });
									} else {
										if (!ArrayUtils.contains(alabels, noSuffix)) {
											abstractLabelsByConcept.put(c, (String[]) ArrayUtil.append(alabels, noSuffix));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 净化标签
	 */
	String normalizeLabel(String label, XbrlConcept c) {
		// Removes trailing markers without regard to case: "[axis]" for dimensions and "[table]"
		// for hypercubes, then "[member]" and "[abstract]" for any abstract concept, or "[text
		// block]" for non-abstract ones. Because "[member]" is tried before "[abstract]", the
		// label "X [member] [abstract]" becomes "X [member]".
		if (c.isAbstract()) {
			if (c.isDimension()) {
				label = StringUtils.removeEndIgnoreCase(label, "[axis]").trim();
			} else if (c.isHypercube()) {
				label = StringUtils.removeEndIgnoreCase(label, "[table]").trim();
			}
			label = StringUtils.removeEndIgnoreCase(label, "[member]").trim();
			label = StringUtils.removeEndIgnoreCase(label, "[abstract]").trim();
		} else {
			label = StringUtils.removeEndIgnoreCase(label, "[text block]").trim();
		}

		return label;
	}

	/**
	 * 剥离“详细披露”
	 */
	private String stripDetailSuffix(String label, XbrlConcept c) {
		// Each ending is removed at most once, in this order, so a second ending is caught only if
		// an earlier removal exposes it. After that, the text is cut at the last occurrence of any
		// WordConstants.HeaderSuffix entry, unless none occurs or the match is at position 0.
		label = StringUtils.removeEnd(label, "的明细情况");
		label = StringUtils.removeEnd(label, "信息披露");
		label = StringUtils.removeEnd(label, "信息详细披露");
		label = StringUtils.removeEnd(label, "（详细披露）");

		int bi = StringUtils.lastIndexOfAny(label, WordConstants.HeaderSuffix);
		if (bi == -1 || bi == 0) {// （文本块）
			// ignore
		} else {
			label = label.substring(0, bi).trim();
		}
		return label;
	}

	boolean isPlainAbstract(XbrlConcept c) {
		// True only for abstract concepts that are not dimensions, not hypercubes, not of the
		// nonnum domain item type, and whose name does not end with "LineItems".
		return c.isAbstract()
				&& !c.isDimension()
				&& !c.isHypercube()
				&& !QNameConstants.nonnumDomainItemType.equals(c.getSchemaTypeName()) && !c.getName().endsWith("LineItems");
	}

	/**
	 * 返回元素，-1表示找不到
	 * 
	 * @param originalIndex
	 * @return
	 */
	int indexOfColumn(int originalIndex) {
		// Gives the position of originalIndex in the configured column indexes; for example,
		// {3,5,7} with 5 gives 1. An unset array, an original index of 0 or a value not in the
		// array gives -1.
		if (columnIndexes != null && originalIndex != 0)
			return ArrayUtils.indexOf(columnIndexes, originalIndex);
		return -1;
	}

	private int[] columnIndexes;

	int[] getColumnIndexes() {
		return columnIndexes;
	}

	void setColumnIndexes(int[] columnIndexes) {
		// Stores a copy, so later changes to the caller's array do not affect lookups. A null
		// argument clears the column indexes.
		this.columnIndexes = columnIndexes == null ? null : Arrays.copyOf(columnIndexes, columnIndexes.length);
	}

	/**
	 * 输出信息
	 */
	final ReportSetting setting;
}
