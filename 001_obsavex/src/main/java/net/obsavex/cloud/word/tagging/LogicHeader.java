/*
 * Turns paragraphs of a Word document tree into outline headings and matches each heading's text
 * to XBRL taxonomy concepts. collectHeaders walks the tree and appends a LogicHeader to
 * context.outline for each heading paragraph it finds. resolveConcepts (or loadFromMap) then fixes
 * the heading's abstract concepts, the presentation relationship sets that contain them, and the
 * concepts below them in those sets. The find*Concepts methods later match text found under a
 * heading against concept labels, narrowing by those descendants, so they give fuller results only
 * after one of those two calls has run.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.CosineSimilarAlgorithm;
import org.xbrl.word.tagging.HeaderLevel;
import org.xbrl.word.tagging.WordConstants;
import org.xbrl.word.tagging.WordDocument;

import system.qizx.xdm.XdmNode;

/**
 * 根据标题的逻辑含义生成的提纲，仅引用DOM文档中的数据，不含格式信息
 * 
 * @see LogicOutline
 * 
 */
public class LogicHeader {
	/**
	 * rawLabel keeps the paragraph text as given; label is derived from it by normalize and drives
	 * most lookups.
	 */
	final String rawLabel; // 原始文本
	final String label; // 标准化的标题（去掉了首、尾的标点数字）

	/**
	 * Set as a side effect of normalize: the text without leading numbering and with each
	 * HeaderSuffixPairs string removed, or null when no suffix was cut; resolveConcepts uses it
	 * only as a similarity fallback.
	 */
	String cleanLabel;

	/** 标题的识别方式：编号、样式或文本形似 */
	static enum HeadType {
		/**
		 * NumPr comes from a numPr element in the paragraph properties, pStyle from a style that
		 * context.getStyleLevel knows, and Like from text that begins with a number.
		 */
		None, NumPr, pStyle, Like
	}

	/**
	 * Assigned only for pStyle headings, from context.getStyleLevel; -1 otherwise.
	 */
	int styleIndex = -1; // 标题在Style列表中的索引号

	private HeadType headType;
	private XdmNode node; // 标题所在的段落节点
	/**
	 * Shared placeholder with no node, an empty label and no context, and therefore no outline.
	 */
	static final LogicHeader EMPTY = new LogicHeader(null, StringUtils.EMPTY, HeadType.None, null);

	private LogicOutline outline;
	String headerKey;

	/**
	 * Supplies the label maps, relationship sets, style levels and the outline; null only for
	 * EMPTY.
	 */
	private ConceptLabelIndex2 context;

	private HeaderLevel level;
	/**
	 * Null until resolveConcepts or loadFromMap finds a match; may be the array stored in the
	 * label map itself.
	 */
	private XbrlConcept[] concepts; // 标题匹配到的概念

	private List<RelationshipSet> relationships; // 包含标题对应概念的关系集合
	private Set<XbrlConcept> descendants; // 标题关系集合内的概念
	/**
	 * True only after loadFromMap received a non-null map.
	 */
	boolean fromMap; // 概念及关系是否从映射中获取

	HeadType getHeadType() {
		return headType;
	}

	XdmNode getNode() {
		return node;
	}

	/**
	 * normalize runs here and also fills cleanLabel. The level is parsed from a separately trimmed
	 * copy of the text in which full-width brackets may be made half-width.
	 */
	private LogicHeader(XdmNode node, String text, HeadType t, ConceptLabelIndex2 context) {
		this.context = context;
		headType = t;
		rawLabel = text;
		label = normalize(text);
		this.node = node;
		this.outline = context != null ? context.outline : null;

		// 全角括号转为半角括号
		text = text.trim();
		// The length check keeps charAt(2) in range. For "（一）概述", index 0 is '（' and index 2 is
		// '）', so HeaderLevel sees "(一)概述". Each replace affects every occurrence in the text, not
		// only the first.
		if (text.length() > 2) {
			if (text.charAt(0) == '（') {
				text = text.replace('（', '(');
			}

			if (text.charAt(2) == '）') {
				text = text.replace('）', ')');
			}
		}

		level = new HeaderLevel(text);
	}

	/**
	 * Skips leading prefix characters, digits and Chinese numeral characters, then cuts the text
	 * before the last HeaderSuffix string. For example, "12货币资金" loses "12" and becomes "货币资金".
	 */
	private String normalize(String s) {
		String result = s;
		// 去除文本前面的序号
		int at = -1;
		// The bound uses result while the read uses s; both hold the same string at this point. If
		// every character is numbering, at stays -1 and the text is kept whole.
		for (int i = 0; i < result.length(); i++) {
			char ch = s.charAt(i);
			if (!ArrayUtils.contains(WordConstants.HeaderPrefixChars, ch) && !Character.isDigit(ch)
					&& !ArrayUtils.contains(WordConstants.ChineseNumberChars, ch)) {
				at = i;
				break;
			}
		}
		if (at != -1 && at != 0)
			result = result.substring(at);
		cleanLabel = result;

		// 去掉标点
		int left = StringUtils.lastIndexOfAny(result, WordConstants.HeaderSuffix);
		if (left != -1 && left != 0) {
			result = result.substring(0, left).trim(); // 去除右侧的标点符号、及空格
			for (String remove : WordConstants.HeaderSuffixPairs) {
				cleanLabel = cleanLabel.replace(remove, "");
			}

			return result;
		}

		cleanLabel = null;
		return result;
	}

	List<RelationshipSet> getRelationships() {
		return relationships;
	}

	Set<XbrlConcept> getDescendants() {
		return descendants;
	}

	/**
	 * Finds abstract concepts for a combined text when concepts is still null. The candidate label
	 * must contain fragment, and its length must lie strictly between fragment/2-1 and label*4+1.
	 * With fragment length 4 and label length 10, the bounds are 1 and 41, so lengths 2 to 40
	 * qualify. A similarity above 0.75 is required, and concepts stays null when nothing is found.
	 */
	private void matchConcepts(String label, String fragment) {
		if (concepts == null) {
			HashSet<XbrlConcept> set = new HashSet<XbrlConcept>();
			int minSize = (int) (fragment.length() / 2.0 - 1), maxSize = (int) (label.length() * 4.0 + 1);
			for (Map.Entry<String, XbrlConcept[]> entry : context.conceptsByNormalizedLabel.entrySet()) {
				String lbl = entry.getKey();
				if (minSize < lbl.length() && lbl.length() < maxSize && lbl.contains(fragment)) {
					double d = CosineSimilarAlgorithm.getSimilarity(label, lbl);
					if (d > 0.75) {
						for (XbrlConcept c : entry.getValue()) {
							if (context.isPlainAbstract(c))
								set.add(c);
						}
					}
				}
			}

			if (set.size() > 0)
				concepts = set.toArray(new XbrlConcept[set.size()]);
		}
	}

	/**
	 * Each stage runs only if the earlier ones left concepts null. The stages are exact lookups,
	 * then similarity on label, then on cleanLabel, then on suffix-stripped texts, then via the
	 * parent heading. The lookups use the context argument, while the parent step and
	 * linkRelationships use the context given at construction.
	 */
	void resolveConcepts(ConceptLabelIndex2 context) {
		if (this.rawLabel.contains("长期股权投资的基本情况")) {
			System.out.print(this.rawLabel);
		}

		// 先用标准化标题查找，再用原始文本查找
		lookupByLabel(label, context);
		if (this.concepts == null)
			lookupByLabel(rawLabel, context);

		// 匹配不成功，再用相似度计算
		if (this.concepts == null) {
			HashSet<XbrlConcept> set = new HashSet<XbrlConcept>();
			// Length window for candidates: with label length 6 and rawLabel length 8, minSize is
			// 2 and maxSize is 17, so keys of 3 to 16 characters are compared.
			int minSize = (int) (this.label.length() / 2.0 - 1), maxSize = (int) (rawLabel.length() * 2.0 + 1);
			for (Map.Entry<String, XbrlConcept[]> entry : context.conceptsByNormalizedLabel.entrySet()) {
				String lbl = entry.getKey();
				if (minSize < lbl.length() && lbl.length() < maxSize) {
					double d = CosineSimilarAlgorithm.getSimilarity(this.label, lbl);
					if (d > 0.8) {
						for (XbrlConcept c : entry.getValue()) {
							if (context.isPlainAbstract(c))
								set.add(c);
						}
					}
				}
			}

			// 用cleanLabel与概念标签进行相似匹配
			if (set.size() == 0 && this.cleanLabel != null) {
				for (Map.Entry<String, XbrlConcept[]> entry : context.conceptsByNormalizedLabel.entrySet()) {
					String lbl = entry.getKey();
					if (minSize < lbl.length() && lbl.length() < maxSize) {
						double d = CosineSimilarAlgorithm.getSimilarity(this.cleanLabel, lbl);
						if (d > 0.8) {
							for (XbrlConcept c : entry.getValue()) {
								if (context.isPlainAbstract(c))
									set.add(c);
							}
						}
					}
				}
			}

			// This last similarity pass has no length window. Both sides lose ConceptLabelSuffix
			// endings, and the key also loses its leading run shared with this heading.
			if (set.isEmpty()) {
				// 去掉概念标签后缀后再比较
				String lbl = stripSuffixes(this.label);

				for (Map.Entry<String, XbrlConcept[]> entry : context.conceptsByNormalizedLabel.entrySet()) {
					String key = entry.getKey();
					if (key.contains("长期股权投资信息详细披露"))
						System.out.println("");

					// 同样的方式处理标签
					double d = CosineSimilarAlgorithm.getSimilarity(lbl, stripSuffixes(stripCommonPrefix(key)));
					if (d > 0.8) {
						for (XbrlConcept c : entry.getValue()) {
							if (context.isPlainAbstract(c))
								set.add(c);
						}
					}

				}
			}

			if (set.size() > 0)
				this.concepts = set.toArray(new XbrlConcept[set.size()]);
		}

		// 从父标题获取Concept（如：内含的产品/地区等标题）
		if (this.concepts == null || this.concepts.length == 0) {
			LogicHeader parent = this.findParentHeader();
			if (parent != null) {
				this.matchConcepts(parent.label + this.label, this.label);
				if (this.concepts != null)
					System.out.println("By Parenent Header: " + this.label);
			}
		}

		// 按章节关键字过滤匹配上的概念
		if (this.concepts != null && this.concepts.length > 1) {
			ArrayList<XbrlConcept> lst = new ArrayList<XbrlConcept>();
			for (XbrlConcept c : this.concepts) {
				String lbl = context.standardLabels.get(c);
				if (lbl == null)
					continue;

				boolean keep = true;
				for (String s : WordConstants.ChapterKeyWords) {
					if (lbl.contains(s) ^ this.rawLabel.contains(s)) {
						keep = false;
						System.out.println("head: " + this.rawLabel + " >>> " + s + " >>> label:" + lbl);
						break;
					}
				}

				if (keep)
					lst.add(c);
			}

			if (lst.size() != 0 && lst.size() < this.concepts.length)
				this.concepts = lst.toArray(new XbrlConcept[lst.size()]);
		}

		if (this.concepts == null) {
			System.out.print("NOT FOUND2: " + this.rawLabel);
		}

		// Called even when nothing matched; in that case it returns at once and leaves
		// relationships and descendants as they were.
		this.linkRelationships();
	}

	/**
	 * For every presentation set, each matched concept it contains adds the set and that concept's
	 * descendants in it. A set holding two matched concepts is therefore added twice.
	 */
	private void linkRelationships() {
		if (concepts == null)
			return;

		this.relationships = new ArrayList<RelationshipSet>();
		this.descendants = new HashSet<XbrlConcept>();
		for (RelationshipSet rs : context.presentationRelationships) {
			for (XbrlConcept c : concepts) {
				if (rs.contains(c)) {
					relationships.add(rs);
					descendants.addAll(rs.getDescendantConcepts(c));
				}
			}
		}
	}

	/**
	 * Tries the exact key, then the text cut before its last HeaderSuffix, then the text with each
	 * of four disclosure endings in turn. The first hit wins.
	 */
	private void lookupByLabel(String label, ConceptLabelIndex2 context) {
		concepts = context.conceptsByNormalizedLabel.get(label);

		// 去掉右侧的标点后再尝试匹配
		if (concepts == null) {
			int left = StringUtils.lastIndexOfAny(label, WordConstants.HeaderSuffix);
			if (left != -1) {
				String trimmed = label.substring(0, left).trim(); // 去除右侧的标点符号、及空格
				concepts = context.conceptsByNormalizedLabel.get(trimmed);
			}
		}

		// 加上常见的披露后缀再尝试匹配
		if (concepts == null) {
			concepts = context.conceptsByNormalizedLabel.get(label + "信息详细披露");
		}

		if (concepts == null) {
			concepts = context.conceptsByNormalizedLabel.get(label + "详细披露");
		}

		if (concepts == null) {
			concepts = context.conceptsByNormalizedLabel.get(label + "明细");
		}

		if (concepts == null) {
			concepts = context.conceptsByNormalizedLabel.get(label + "明细情况");
		}
	}

	/**
	 * Removes each suffix at most once, in array order, so an earlier suffix can expose a later
	 * one to removal.
	 */
	static String stripSuffixes(String s) {
		for (String suffix : WordConstants.ConceptLabelSuffix) {
			s = StringUtils.removeEnd(s, suffix);
		}

		return s;
	}

	XbrlConcept[] getConcepts() {
		return concepts;
	}

	/**
	 * Takes precomputed concept-to-relationship-set data instead of searching. Sets are kept once
	 * each, null descendant sets are skipped, and concepts becomes the map keys in iteration
	 * order. A null map changes nothing.
	 */
	void loadFromMap(Map<XbrlConcept, RelationshipSet[]> props) {
		if (props == null)
			return;

		this.fromMap = true;
		ArrayList<XbrlConcept> lst = new ArrayList<XbrlConcept>();
		this.relationships = new ArrayList<RelationshipSet>();
		this.descendants = new HashSet<XbrlConcept>();

		for (Map.Entry<XbrlConcept, RelationshipSet[]> entry : props.entrySet()) {
			lst.add(entry.getKey());
			for (RelationshipSet rel : entry.getValue()) {
				if (!relationships.contains(rel))
					relationships.add(rel);

				Set<XbrlConcept> concepts = rel.getDescendantConcepts(entry.getKey());
				if (concepts != null)
					descendants.addAll(concepts);
			}
		}

		this.concepts = lst.toArray(new XbrlConcept[lst.size()]);
	}

	/**
	 * Applies the same leading-numbering rule as normalize, without cutting suffixes or touching
	 * cleanLabel.
	 */
	static String stripPrefix(String s) {
		int at = -1;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (!ArrayUtils.contains(WordConstants.HeaderPrefixChars, ch) && !Character.isDigit(ch)
					&& !ArrayUtils.contains(WordConstants.ChineseNumberChars, ch)) {
				at = i;
				break;
			}
		}
		if (at != -1 && at != 0) {
			s = s.substring(at);

		}

		return s;
	}

	/**
	 * Recurses through element children, skipping table subtrees so table cells never become
	 * headings. A non-blank paragraph becomes a heading through numPr, through a leveled pStyle,
	 * or otherwise through text starting with a number.
	 */
	static void collectHeaders(XdmNode node, ConceptLabelIndex2 context) {
		String name = node.getLocalName();
		if (name == "tbl")
			return;

		if (name == "p") {
			String s = node.getInnerText().trim();
			if (StringUtils.isEmpty(s))
				return;

			for (XdmNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!child.isElement())
					continue;

				name = child.getLocalName();
				if (name == "pPr") {
					LogicHeader h = null;
					// The first numPr creates the heading and any later one reapplies numbering to
					// the current heading. Each leveled pStyle creates and appends its own
					// heading, so one paragraph can add more than one entry.
					for (XdmNode pPr = child.getFirstChild(); pPr != null; pPr = pPr.getNextSibling()) {
						name = pPr.getLocalName();
						if (name == "numPr") {
							if (h == null) {
								h = new LogicHeader(node, s, HeadType.NumPr, context);
								context.outline.add(h);

								h.applyNumbering(pPr);
							} else {
								h.applyNumbering(pPr); // 更新编号

							}

						} else if (name == "pStyle") {
							String styleId = pPr.getAttributeValue(WordDocument.val);
							int at = context.getStyleLevel(styleId);
							if (at != -1) {
								h = new LogicHeader(node, s, HeadType.pStyle, context);
								h.styleIndex = at;
								context.outline.add(h);

							}
						}
					}

					// A heading built from the properties ends the paragraph, so the text-based
					// test below is skipped.
					if (h != null)
						return;
				}
			}

			// 无编号的标题，文本为数字开头
			if (startsWithNumber(s)) {
				LogicHeader h = new LogicHeader(node, s, HeadType.Like, context);
				context.outline.add(h);

			}

			return;
		}

		// Neither a table nor a paragraph, so the walk descends into its element children.
		for (XdmNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				collectHeaders(child, context);
			}
		}
	}

	/**
	 * Checks only the first four characters: "（1）现金" returns true through the '1' at index 1,
	 * while a digit at index 4 or later is ignored.
	 */
	static boolean startsWithNumber(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (i > 3)
				break;

			char ch = s.charAt(i);
			if (Character.isDigit(ch))
				return true;
			else if (ArrayUtils.contains(WordConstants.ChineseNumberChars, ch))
				return true;
		}

		return false;
	}

	/**
	 * Debug text: the raw label and how many abstract concepts matched.
	 */
	String describe() {
		StringBuilder sb = new StringBuilder(rawLabel);
		sb.append(" >>> AbstractConcepts:").append(concepts == null ? 0 : concepts.length);
		return sb.toString();
	}

	/**
	 * Linear search of the outline; returns null for the first heading or one not in the outline.
	 */
	LogicHeader getPrevious() {
		int idx = outline.indexOf(this);
		return idx > 0 ? outline.get(idx - 1) : null;
	}

	/**
	 * Prints the startsWithNumber result for a sample string.
	 */
	public static void main(String[] args) {
		String s = "一、共产党";
		System.out.println(s + " = " + startsWithNumber(s));
	}

	/**
	 * True for an abstract concept whose type is the domain item type or whose name ends with
	 * "Member"; null gives false.
	 */
	private boolean isAbstractMember(XbrlConcept c) {
		return c != null ? (c.isAbstract() && (QNameConstants.nonnumDomainItemType.equals(c.getSchemaTypeName()) || c.getName().endsWith("Member")))
				: false;
	}

	/**
	 * Acts only when the raw text starts with no numbering character and HeaderLevel found no
	 * type. It then rebuilds the level from the text the context prefixes with the list numbering
	 * given by numId and ilvl; ilvl may be null.
	 */
	private void applyNumbering(XdmNode numPr) {
		boolean hasNumbering = false;
		// 只检查首字符是否为编号
		if (rawLabel.length() > 0) {
			char ch = rawLabel.charAt(0);
			if (ArrayUtils.contains(WordConstants.HeaderPrefixChars, ch) || Character.isDigit(ch) || ArrayUtils.contains(WordConstants.ChineseNumberChars, ch)) {
				hasNumbering = true;
			}

		}

		// 不含独立标题编号，且没有识别出标题级别
		if (!hasNumbering && level.getType() == 0) {
			String numId = null, ilvl = null;
			for (XdmNode child = numPr.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!child.isElement())
					continue;
				if (child.getLocalName() == "ilvl")
					ilvl = child.getAttributeValue(WordDocument.val);
				else if (child.getLocalName() == "numId")
					numId = child.getAttributeValue(WordDocument.val);
			}

			if (numId != null) {
				String text = this.context.prefixWithNumbering(this.rawLabel, numId, ilvl);

				this.level = new HeaderLevel(text);
			}
		}
	}

	/**
	 * Finds abstract member concepts for text under this heading. It tries, in order, the text,
	 * heading plus text, heading_text, similarity over descendants, and then the text before its
	 * last bracket.
	 */
	XbrlConcept[] findConcepts(String label) {
		label = stripPrefix(label.trim());
		ArrayList<XbrlConcept> lst = new ArrayList<XbrlConcept>();
		XbrlConcept[] items = context.conceptsByLabel.get(label);
		if (items != null) {
			for (XbrlConcept c : items) {
				if (isAbstractMember(c))
					lst.add(c);
			}
		}

		String fullLabel = this.label + label;
		items = context.conceptsByLabel.get(fullLabel);
		if (items != null) {
			for (XbrlConcept c : items) {
				if (isAbstractMember(c))
					lst.add(c);
			}
		}

		if (lst.size() == 0) {
			// 盈利能力_总资产收益率
			String joinedLabel = this.label + "_" + label;
			items = context.conceptsByLabel.get(joinedLabel);
			if (items != null) {
				for (XbrlConcept c : items) {
					if (isAbstractMember(c))
						lst.add(c);
				}
			}
		}

		// This stage skips concepts that pass isAbstractMember or have no labels.
		if (lst.size() == 0 && descendants != null && descendants.size() > 0) {
			for (XbrlConcept c : descendants) {
				String[] labels;
				if (isAbstractMember(c) || (labels = context.labelsByConcept.get(c)) == null)
					continue;

				// Both branches compare the concept label with heading plus text, then the text
				// with the label minus a leading heading; the first score above 0.8 adds the
				// concept and stops checking its labels.
				for (String s : labels) {
					// 去掉标签开头的标题文本
					String altFullLabel = StringUtils.removeStart(s, this.label);

					// 优先尝试完整名字
					if (label.length() < this.label.length()) {
						double d = CosineSimilarAlgorithm.getSimilarity(s, fullLabel);
						if (d > 0.8) {
							lst.add(c);
							break;
						} else {
							d = CosineSimilarAlgorithm.getSimilarity(label, altFullLabel);
							if (d > 0.8) {
								lst.add(c);
								break;
							}
						}
					} else {
						double d = CosineSimilarAlgorithm.getSimilarity(s, fullLabel);
						if (d > 0.8) {
							lst.add(c);
							break; // 不继续计算匹配文本了
						}

						d = CosineSimilarAlgorithm.getSimilarity(label, altFullLabel);
						if (d > 0.8) {
							lst.add(c);
							break;
						}
					}
				}
			}
		}

		// 提取中文括号前面的文本来找
		if (lst.size() == 0) {
			int at = label.lastIndexOf('（');
			if (at == -1)
				at = label.lastIndexOf('(');

			if (at > 0) {
				label = label.substring(0, at).trim();
				return findConcepts(label);
			}
		}

		return lst.size() == 0 ? null : lst.toArray(new XbrlConcept[lst.size()]);
	}

	/**
	 * Removes from the given label its leading run shared with label, or else with rawLabel.
	 * Failing both, if label starts with "期末", it compares without those two characters. With
	 * label "应收账款" and input "应收账款坏账准备", at reaches 4 and "坏账准备" is returned.
	 */
	String stripCommonPrefix(String altFullLabel) {
		String infix = this.label;
		int max = Math.min(infix.length(), altFullLabel.length()), at = -1;
		for (at = 0; at < max; at++) {
			char ch = infix.charAt(at);
			if (ch != altFullLabel.charAt(at))
				break;
		}

		if (at == 0) {
			infix = this.rawLabel;
			max = Math.min(infix.length(), altFullLabel.length());
			at = -1;
			for (at = 0; at < max; at++) {
				char ch = infix.charAt(at);
				if (ch != altFullLabel.charAt(at))
					break;
			}
		}

		if (at != 0) {
			altFullLabel = altFullLabel.substring(at);

		} else if (this.label.startsWith("期末")) {
			at = -1;
			infix = this.label.substring(2);
			max = Math.min(infix.length(), altFullLabel.length());
			for (at = 0; at < max; at++) {
				char ch = infix.charAt(at);
				if (ch != altFullLabel.charAt(at))
					break;
			}
			if (at == 0 && this.rawLabel.startsWith("期末")) {
				infix = this.rawLabel.substring(2);
				max = Math.min(infix.length(), altFullLabel.length());
				for (at = 0; at < max; at++) {
					char ch = infix.charAt(at);
					if (ch != altFullLabel.charAt(at))
						break;
				}
			}

			if (at != 0)
				altFullLabel = altFullLabel.substring(at);
		}

		return altFullLabel;
	}

	/**
	 * Finds non-abstract concepts that are not of the escaped item type. Only the first lookup
	 * checks descendants inline, but the final filter applies the same limit to every stage. Early
	 * returns from the fallbacks carry results already filtered by the recursive call.
	 */
	XbrlConcept[] findNonAbstractConcepts(String label) {
		label = stripPrefix(label.trim());
		ArrayList<XbrlConcept> lst = new ArrayList<XbrlConcept>();
		XbrlConcept[] items = context.conceptsByLabel.get(label);
		if (items != null) {
			for (XbrlConcept c : items) {
				if (!c.isAbstract() && !QNameConstants.nonnumEscapedItemType.equals(c.getSchemaTypeName()) && (descendants == null || descendants.contains(c)))
					lst.add(c);
			}
		}

		// 用标题加文本的完整名称查找
		String fullLabel = this.label + label;
		items = context.conceptsByLabel.get(fullLabel);
		if (items != null) {
			for (XbrlConcept c : items) {
				if (!c.isAbstract() && !QNameConstants.nonnumEscapedItemType.equals(c.getSchemaTypeName()))
					lst.add(c);
			}
		}

		if (lst.size() == 0) {
			// 盈利能力_总资产收益率
			String joinedLabel = this.label + "_" + label;
			items = context.conceptsByLabel.get(joinedLabel);
			if (items != null) {
				for (XbrlConcept c : items) {
					if (!c.isAbstract() && !QNameConstants.nonnumEscapedItemType.equals(c.getSchemaTypeName()))
						lst.add(c);
				}
			}
		}

		if (lst.size() == 0 && this.descendants != null && this.descendants.size() > 0) {
			for (XbrlConcept c : this.descendants) {
				String[] labels;
				// Unlike findConcepts, the heading part is removed with stripCommonPrefix rather
				// than an exact removeStart.
				if (!c.isAbstract() && !QNameConstants.nonnumEscapedItemType.equals(c.getSchemaTypeName()) && (labels = context.labelsByConcept.get(c)) != null) {
					for (String s : labels) {
						// 可能有前缀
						String altFullLabel = stripCommonPrefix(s);

						// 优先尝试完整名字
						if (label.length() < this.label.length()) {
							double d = CosineSimilarAlgorithm.getSimilarity(s, fullLabel);
							if (d > 0.8) {
								lst.add(c);
								break;
							} else {
								d = CosineSimilarAlgorithm.getSimilarity(label, altFullLabel);
								if (d > 0.8) {
									lst.add(c);
									break;
								}
							}
						} else {
							double d = CosineSimilarAlgorithm.getSimilarity(s, fullLabel);
							if (d > 0.8) {
								lst.add(c);
								break; // 不继续计算匹配文本了
							}

							d = CosineSimilarAlgorithm.getSimilarity(label, altFullLabel);
							if (d > 0.8) {
								lst.add(c);
								break;
							}
						}
					}
				}
			}
		}

		if (lst.size() == 0) {
			// 提取中文括号前面的文本来找
			int at = label.lastIndexOf('（');
			if (at == -1)
				at = label.lastIndexOf('(');

			if (at > 0) {
				items = findNonAbstractConcepts(label.substring(0, at).trim());
				if (items != null)
					return items;
			}

			// 去掉本年、上年、发生额字样再找
			String txt = label.replace("本年", "").replace("上年", "").replace("发生额", "");
			if (!txt.equals(label)) {
				items = findNonAbstractConcepts(txt.trim());
				if (items != null)
					return items;
			}
		}

		// 筛除一些匹配概念，限定在关系集合范围
		if (this.descendants != null) {
			// Walks backwards so removing by index does not skip the next element.
			for (int i = lst.size() - 1; i > -1; i--) {
				XbrlConcept c = lst.get(i);
				if (!this.descendants.contains(c))
					lst.remove(i);
			}
		}

		return lst.size() == 0 ? null : lst.toArray(new XbrlConcept[lst.size()]);
	}

	/**
	 * Finds line-item concepts, excluding hypercubes and dimensions; the escaped item type is
	 * excluded only on the first lookup. Candidates found by the lookups must lie in descendants
	 * when descendants is set.
	 */
	XbrlConcept[] findItemConcepts(String label) {
		label = stripPrefix(label.trim());
		ArrayList<XbrlConcept> lst = new ArrayList<XbrlConcept>();
		XbrlConcept[] items = context.conceptsByLabel.get(label);
		if (items != null) {
			for (XbrlConcept c : items) {
				// 用于行项目，所以过滤掉维度和表格
				if (!c.isHypercube() && !c.isDimension() && !QNameConstants.nonnumEscapedItemType.equals(c.getSchemaTypeName()) && (descendants == null || descendants.contains(c)))
					lst.add(c);
			}
		}

		String fullLabel = this.label + label;
		items = context.conceptsByLabel.get(fullLabel);
		if (items != null) {
			for (XbrlConcept c : items) {
				if (!c.isHypercube() && !c.isDimension() && (descendants == null || descendants.contains(c)))
					lst.add(c);
			}
		}

		if (lst.size() == 0) {
			// 盈利能力_总资产收益率
			String joinedLabel = this.label + "_" + label;
			items = context.conceptsByLabel.get(joinedLabel);
			if (items != null) {
				for (XbrlConcept c : items) {
					if (!c.isHypercube() && !c.isDimension() && (descendants == null || descendants.contains(c)))
						lst.add(c);
				}
			}
		}

		if (lst.size() == 0 && this.descendants != null && this.descendants.size() > 0) {
			for (XbrlConcept c : this.descendants) {
				String[] labels;
				if (c.isDimension() || c.isHypercube() || (labels = context.labelsByConcept.get(c)) == null)
					continue;

				for (String s : labels) {
					String fullLabel2 = stripCommonPrefix(s);

					// A label ending with the text is accepted directly; continue moves to the
					// concept's next label, so the same concept can be added more than once.
					if (fullLabel2.endsWith(label)) {
						lst.add(c);
						continue;
					}

					// 优先尝试完整名字
					if (label.length() < this.label.length()) {
						double d = CosineSimilarAlgorithm.getSimilarity(label, fullLabel2);
						if (d > 0.8) {
							lst.add(c);
							break;
						}

						// For "盈利能力_总资产收益率" the part after the last underscore, "总资产收益率", is
						// compared at the looser 0.49 threshold.
						int left = fullLabel2.lastIndexOf("_");
						if (left != -1) {
							d = CosineSimilarAlgorithm.getSimilarity(label, fullLabel2.substring(left + 1));
							if (d > 0.49) {
								lst.add(c);
								break;
							}
						}
					} else {
						double d = CosineSimilarAlgorithm.getSimilarity(s, fullLabel);
						if (d > 0.8) {
							lst.add(c);
							break; // 不继续计算匹配文本了
						}

						d = CosineSimilarAlgorithm.getSimilarity(label, fullLabel2);
						if (d > 0.8) {
							lst.add(c);
							break;
						}
					}
				}
			}

			// 尝试组合关键字寻找
			if (lst.size() == 0)
				matchByGroupKeywords(label, lst);
		}

		// 用于行项目，不需要提取中文括号前面的文本来找

		return lst.size() == 0 ? null : lst.toArray(new XbrlConcept[lst.size()]);
	}

	/**
	 * For each keyword group, the first keyword found is removed from the text and the group is
	 * remembered. Each descendant label then loses the first found keyword of every remembered
	 * group. str differs from fullLabel2 only when something was removed, since replace runs only
	 * on a found keyword. Remainders scoring above 0.75 add the concept.
	 */
	private void matchByGroupKeywords(String s, ArrayList<XbrlConcept> lst) {
		List<String[]> groups = null;
		for (String[] phrases : WordConstants.groupKeyWords) {
			for (String keyword : phrases) {
				if (s.contains(keyword)) {
					s = s.replace(keyword, "");
					if (groups == null)
						groups = new ArrayList<String[]>();

					groups.add(phrases);
					break;
				}
			}
		}

		if (groups != null) {
			for (XbrlConcept c : descendants) {
				String[] labels;
				if (c.isDimension() || c.isHypercube() || (labels = context.labelsByConcept.get(c)) == null)
					continue;

				for (String fullLabel2 : labels) {
					fullLabel2 = stripCommonPrefix(fullLabel2);

					String str = fullLabel2;
					for (String[] phrases : groups) {
						for (String keyword : phrases) {
							if (str.contains(keyword)) {
								str = str.replace(keyword, "");
								break;
							}
						}
					}

					if (str != fullLabel2) {
						double d = CosineSimilarAlgorithm.getSimilarity(s, str);
						if (d > 0.75) {
							lst.add(c);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Null-safe test against the descendants gathered by resolveConcepts or loadFromMap.
	 */
	final boolean containsDescendant(XbrlConcept concept) {
		return (this.descendants != null && concept != null && this.descendants.contains(concept));
	}

	HeaderLevel getLevel() {
		return level;
	}

	/**
	 * Maps level types to ordinal positions through context.indexOfLevel, then walks back to the
	 * nearest earlier heading with a smaller position. It returns null when this level is unknown
	 * or no such heading exists.
	 */
	LogicHeader findParentHeader() {
		int level = this.level.getType(), at = this.context.indexOfLevel(level);
		if (at == -1)
			return null;

		for (LogicHeader h = this.getPrevious(); h != null; h = h.getPrevious()) {
			if (h.level == null)
				continue;

			int i = context.indexOfLevel(h.level.getType());
			if (i != -1 && i < at)
				return h;
		}

		return null;
	}
}
