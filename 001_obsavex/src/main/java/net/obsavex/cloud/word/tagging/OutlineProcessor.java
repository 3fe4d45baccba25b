/*
 * Reassigns outline (heading) levels in a data Word document using a template outline tree, then
 * rebuilds the data tree's hierarchy. normalize stores both trees' lists in fields and calls
 * buildOutline. buildOutline indexes template titles by pure text and collects short numbered
 * paragraphs of the document as candidate nodes. It then fixes their levels in passes: exact
 * single text matches, neighbours with the same list format, earlier placed nodes, and finally the
 * most frequent level per list format. Nodes with a level are rebuilt into rootNode by buildTree
 * and findParentNode, with placeholders for skipped levels, and nestLevels nests "（%1）" items
 * under "%1" items; normalize then copies rootNode's children into the data tree's root.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineRootNode;
import org.xbrl.word.tagging.OutlineTree;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.utils.StringHelper;
import org.xbrl.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableString;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

/**
 * Keeps every intermediate index in instance fields that normalize and buildOutline fill;
 * paragraphNodes is only ever added to, so its entries persist from one normalize call to the
 * next.
 */
public class OutlineProcessor {
	private static final Logger logger = Logger
			.getLogger(OutlineProcessor.class);

	/**
	 * Document whose body collectParagraphs scans; normalize leaves it set to the data tree's
	 * active document.
	 */
	private WordDocument document;
	private List<OutlineNode> templateNodes;
	private List<OutlineNode> dataNodes;
	/**
	 * Maps pure text to every node carrying that text, in list order, growing the array through
	 * ArrayUtil.append; this one is filled from the template list and the next from the collected
	 * data paragraphs.
	 */
	private Map<String, OutlineNode[]> templateNodesByText;
	private Map<String, OutlineNode[]> dataNodesByText;


	/**
	 * Any Throwable from buildOutline is logged and the data root keeps its old children, although
	 * paragraph outline levels and the data node list may already have changed; the elapsed time
	 * goes to standard output.
	 */
	public void normalize(OutlineTree template, OutlineTree data) {
		long start = System.currentTimeMillis();

		this.document = template.getActiveDocument();
		this.document = data.getActiveDocument();
		this.templateNodes = template.getOutlineList();
		this.dataNodes = data.getOutlineList();

		this.templateNodesByText = new HashMap<String, OutlineNode[]>();
		try {
			buildOutline();
			data.getRootNode().getNodes().clear();
			data.getRootNode().getNodes().addAll(rootNode.getNodes());
		} catch (Throwable e) {
			logger.error("normalize outline", e);
		}

		long end = System.currentTimeMillis();
		System.out.println((end - start) + " ms");
	}

	/**
	 * Works only on the fields normalize sets, so it must run after them; it also clears and
	 * refills rootNode.
	 */
	private void buildOutline() {
		int maxTitleLength = 0;
		for (OutlineNode n : templateNodes) {
			String text = n.getPureText();
			OutlineNode[] nodes = templateNodesByText.get(text);
			if (nodes == null) {
				templateNodesByText.put(text, new OutlineNode[] { n });
			} else {
				templateNodesByText.put(text,
						(OutlineNode[]) ArrayUtil.append(nodes, n));
			}

			// Only titles from the last "释义" title onward count toward the maximum: lengths 30,
			// "释义", 8, 12 give 12, and the +10 below makes 22 the longest paragraph
			// collectParagraphs accepts.
			if ("释义".equals(text)) {
				maxTitleLength = 0;
			}

			if (text.length() > maxTitleLength) {
				maxTitleLength = text.length();
			}
		}

		// Lets collectParagraphs reuse the existing data node for a paragraph instead of creating
		// a second one.
		for (OutlineNode n : dataNodes) {
			WdParagraph p = n.getActiveParagraph();
			if (p != null) {
				paragraphNodes.put(p, n);
			}
		}

		System.out.println(maxTitleLength);

		maxTitleLength += 10;

		List<OutlineNode> nodes = new ArrayList<OutlineNode>();
		collectParagraphs(document, nodes, maxTitleLength);
		// Runs after collection so the nodes collectParagraphs appended to dataNodes are included.
		TemplateBinder.assignOrders(dataNodes);

		this.dataNodesByText = new HashMap<String, OutlineNode[]>();
		for (OutlineNode n : nodes) {
			String text = n.getPureText();
			OutlineNode[] nds = dataNodesByText.get(text);
			if (nds == null) {
				dataNodesByText.put(text, new OutlineNode[] { n });
			} else {
				dataNodesByText.put(text,
						(OutlineNode[]) ArrayUtil.append(nds, n));
			}
		}

		HashMap<OutlineNode, Boolean> cellParas = new HashMap<OutlineNode, Boolean>();

		// Pass 1: a template title with a level sets the level of a collected data node only when
		// exactly one data node has the same text, because repeated texts are ambiguous. Such
		// anchors are marked true in cellParas and lose their pStyle element.
		for (OutlineNode tn : templateNodes) {
			if (tn.getOutline() == -1) {
				continue;
			}

			OutlineNode[] dataNodes = dataNodesByText.get(tn.getPureText());
			if ((dataNodes == null) || (dataNodes.length != 1)) {
				continue;
			}

			dataNodes[0].setOutline(tn.getOutline());
			WdParagraph p = dataNodes[0].getActiveParagraph();
			if (p != null) {
				p.setOutlineLevel(tn.getOutline());
				XdmElement ps = XdmHelper.Element(p,
						new String[] { "pPr", "pStyle" });
				if (ps != null) {
					ps.getParent().removeChild(ps);
				}
				cellParas.put(dataNodes[0], true);
				System.out.println("==>" + tn.getPureText() + " L"
						+ (tn.getOutline() + 1));
			}
		}

		int count = nodes.size();
		// Pass 2: each node without a level copies the level of the nearest placed node with the
		// same list format. It checks distance 1 before, then 1 after, then 2 before, and so on,
		// for distances below (count + 1) / 2; with count 5, distances 1 and 2 are tried. Placed
		// nodes are recorded as false, so later nodes can inherit from them.
		for (int i = 0; i < count; ++i) {
			OutlineNode n = nodes.get(i);
			if (!cellParas.containsKey(n)) {
				String listFormat = n.getListFormat();
				int maxStep = (count + 1) / 2;
				for (int step = 1; step < maxStep
						&& (((i - step) > -1) || ((i + step) < count)); ++step) {
					if (((i - step) > -1) && cellParas.containsKey((OutlineNode) nodes.get(i - step))) {
						OutlineNode pn = nodes.get(i - step);
						if (StringUtils.equals(pn.getListFormat(), listFormat) && (pn.getOutline() > -1)) {
							n.setOutline(pn.getOutline());
							WdParagraph p = n.getActiveParagraph();
							if (p != null) {
								p.setOutlineLevel(n.getOutline());
								XdmElement ps = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
								if (ps != null) {
									ps.getParent().removeChild(ps);
								}
								cellParas.put(n, false);
								break;
							}
						}
					}

					if (((i + step) < count) && cellParas.containsKey(nodes.get(i + step))) {
						OutlineNode pn = nodes.get(i + step);
						if (StringUtils.equals(pn.getListFormat(), listFormat) && (pn.getOutline() > -1)) {
							n.setOutline(pn.getOutline());
							WdParagraph p = n.getActiveParagraph();
							if (p != null) {
								p.setOutlineLevel(n.getOutline());
								XdmElement ps = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
								if (ps != null) {
									ps.getParent().removeChild(ps);
								}
								cellParas.put(n, false);
								break;
							}
						}
					}
				}
			}
		}

		count = nodes.size();
		// Pass 3: each node still unplaced checks earlier placed nodes, nearest first. The first
		// one with the same list format gives its level, and a "一" node before a "1" node gives
		// its level plus one; the loop stops only after an assignment whose paragraph exists.
		for (int i = 0; i < count; ++i) {
			OutlineNode n = nodes.get(i);

			if (n.getPureText()
					.contains("以公允价值计量且其变动计入当期损益的金融资产")) {
				cellParas.get(n);
			}
			if (!cellParas.containsKey(n)) {
				String listFormat = n.getListFormat();
				for (int j = i - 1; j > -1; --j) {
					OutlineNode pn = nodes.get(j);
					if (cellParas.containsKey(pn)) {
						if (StringUtils.equals(pn.getListFormat(), listFormat) && (pn.getOutline() > -1)) {
							n.setOutline(pn.getOutline());
							WdParagraph p = pn.getActiveParagraph();
							if (p != null) {
								p.setOutlineLevel(n.getOutline());
								XdmElement ps = XdmHelper.Element(p,
										new String[] { "pPr", "pStyle" });
								if (ps != null) {
									ps.getParent().removeChild(ps);
								}
								cellParas.put(n, false);
								break;
							}
						}

						// 一、1
						if ("一".equals(pn.getNumFormat()) && "1".equals(n.getNumFormat())) {
							n.setOutline(pn.getOutline() + 1);
							WdParagraph p = pn.getActiveParagraph();
							if (p != null) {
								p.setOutlineLevel(n.getOutline());
								XdmElement ps = XdmHelper.Element(p,
										new String[] { "pPr", "pStyle" });
								if (ps != null) {
									ps.getParent().removeChild(ps);
								}
								cellParas.put(n, false);
								break;
							}
						}
					}
				}
			}
		}

		// Pass 4: counts, per list format, how many placed nodes sit at each level; nodes at -1
		// are ignored.
		Map<String, OutlineLevelStat> levelStats = new HashMap<String, OutlineLevelStat>();
		for (int i = 0; i < nodes.size(); i++) {
			final OutlineNode n = nodes.get(i);
			final String format = n.getListFormat();
			final int level = n.getOutline();
			if (level == -1) {
				continue;
			}
			OutlineLevelStat stat = levelStats.get(format);
			if (stat != null) {
				boolean update = false;
				for (LevelCount lv : stat) {
					if (lv.level == level) {
						lv.count++;
						update = true;
					}
				}
				if (!update) {
					stat.add(new LevelCount(level, 1));
				}
			} else {
				stat = new OutlineLevelStat();
				stat.add(new LevelCount(level, 1));
				levelStats.put(format, stat);
			}
		}

		// Sorts each format's counts by descending count, so getLevel returns the most common
		// level; Collections.sort is stable, so on a tie the level seen first wins. Example: "%1"
		// at level 1 three times and level 2 once gives level 1.
		for (OutlineLevelStat s : levelStats.values()) {
			Collections.sort(s);
		}

		for (Map.Entry<String, OutlineLevelStat> set : levelStats.entrySet()) {
			System.out.println(set.getKey() + " L" + set.getValue().getLevel());
		}

		// Every node whose format has counts is forced to that format's level, overriding passes 1
		// to 3; formats with no placed node keep their levels and are printed.
		for (int i = 0; i < nodes.size(); i++) {
			final OutlineNode n = nodes.get(i);
			final String format = n.getListFormat();
			if (levelStats.get(format) == null) {
				System.out.println(format + " " + n.getPureText());
				continue;
			}

			final int level = levelStats.get(format).getLevel();

			n.setOutline(level);
			WdParagraph p = n.getActiveParagraph();
			if (p != null) {
				p.setOutlineLevel(level);
				XdmElement ps = XdmHelper.Element(p,
						new String[] { "pPr", "pStyle" });
				if (ps != null) {
					ps.getParent().removeChild(ps);
				}
			}
		}

		// 嵌套目录
		for (int i = 0; i < nodes.size(); i++) {
			final OutlineNode n = nodes.get(i);
			n.getNodes().clear();
		}

		rootNode.getNodes().clear();
		List<OutlineNode> sourceList = new ArrayList<OutlineNode>(nodes);
		// Walks backwards so removing a level -1 node does not shift the indices still to be
		// visited.
		for (int i = sourceList.size() - 1; i > -1; i--) {
			final OutlineNode n = sourceList.get(i);
			if (n.getOutline() == -1) {
				sourceList.remove(i);
			}
		}

		buildTree(sourceList);

		// Only top-level nodes with children go to nestLevels, which recurses from there.
		for (OutlineNode n : rootNode.getNodes()) {
			if (n.getNodes().size() > 0) {
				nestLevels(n);
			}
		}
	}

	/**
	 * Counts the non-empty list formats of n's direct children; nesting happens only when exactly
	 * two formats occur and they are "%1" and "（%1）". It then recurses into every child that has
	 * children, including nodes just moved.
	 */
	private void nestLevels(OutlineNode n) {
		Map<String, Integer> formats = new HashMap<String, Integer>();
		String mainFormat = null;
		for (OutlineNode child : n.getNodes()) {
			String format = child.getListFormat();
			if (StringUtils.isEmpty(format)) {
				continue;
			}

			if (mainFormat == null) {
				mainFormat = format;
			}

			Integer val = formats.get(format);
			if (val == null) {
				formats.put(format, 1);
			} else {
				formats.put(format, ++val);
			}
		}

		if (formats.size() > 1 && formats.size() == 2) {
			if (formats.containsKey("%1") && formats.containsKey("（%1）")) {
				nestByListFormat(n, "%1", "（%1）");
			}
		}

		for (OutlineNode child : n.getNodes()) {
			if (child.hasChildren()) {
				nestLevels(child);
			}
		}
	}

	/**
	 * Goes backwards over n's children and moves each childFormat node to the front of the nearest
	 * earlier fatherFormat sibling's children, one level below it. Moving from the end and
	 * inserting at index 0 keeps document order, and removing index i leaves the indices j < i
	 * unchanged. childFormat nodes with no earlier fatherFormat sibling stay in place.
	 */
	private void nestByListFormat(OutlineNode n, String fatherFormat,
			String childFormat) {
		for (int i = n.getNodes().size() - 1; i > -1; i--) {
			OutlineNode child = n.getNodes().get(i);
			final String format = child.getListFormat();
			if (!childFormat.equals(format)) {
				continue;
			}

			for (int j = i - 1; j > -1; j--) {
				OutlineNode father = n.getNodes().get(j);
				if (fatherFormat.equals(father.getListFormat())) {
					father.getNodes().add(0, child);
					n.removeAt(i);

					child.setOutline(father.getOutline() + 1);
					WdParagraph p = child.getActiveParagraph();
					if (p != null) {
						p.setOutlineLevel(child.getOutline());
						XdmElement ps = XdmHelper.Element(p,
								new String[] { "pPr", "pStyle" });
						if (ps != null) {
							ps.getParent().removeChild(ps);
						}
					}

					break;
				}
			}

		}
	}

	/**
	 * levels records every placed node with its level in document order, so findParentNode can
	 * search from the newest entry.
	 */
	private void buildTree(List<OutlineNode> nodes) {
		ArrayList<Pair<Integer, OutlineNode>> levels = new ArrayList<Pair<Integer, OutlineNode>>();

		rootNode.getNodes().clear();
		for (OutlineNode n : nodes) {
			OutlineNode parent = findParentNode(levels, n);
			if (parent == null) {
				rootNode.getNodes().addChild(n);
				levels.add(new Pair<Integer, OutlineNode>(n.getOutline(), n));
			} else {
				parent.getNodes().addChild(n);
				levels.add(new Pair<Integer, OutlineNode>(n.getOutline(), n));
			}
		}
	}

	/**
	 * Adds a placeholder child under pn labelled with the level number, flags it as missing and
	 * records it in levels so later nodes can attach to it.
	 */
	private OutlineNode addMissingLevel(OutlineNode pn, int level,
			ArrayList<Pair<Integer, OutlineNode>> levels) {
		OutlineNode rn = pn.getNodes().Add(String.valueOf(level) + "级目录（缺失）");
		rn.setOutline(level - 1);
		rn.setMissing(true);
		levels.add(new Pair<Integer, OutlineNode>(level, rn));
		return rn;
	}

	/**
	 * A level 0 node goes to the root; otherwise the parent must sit one level up. Scanning levels
	 * from newest, an entry at that level is the parent and deeper entries are passed over. The
	 * first shallower entry gets placeholders down to that level, and the last placeholder is
	 * returned. Example: history [A at 0] and a node at 2 look for 1, find A, and add and return
	 * one placeholder under A.
	 */
	private OutlineNode findParentNode(
			ArrayList<Pair<Integer, OutlineNode>> levels, OutlineNode n) {
		int level = n.getOutline();
		if (level == 0) {
			return null;
		}

		level--;
		OutlineNode rn = null;
		for (int i = levels.size() - 1; i > -1; i--) {
			if (levels.get(i).key == level) {
				rn = levels.get(i).value;
				return rn;
			}

			if (levels.get(i).key < level) {
				rn = levels.get(i).value;
				for (int j = levels.get(i).key + 1; j <= level; j++) {
					rn = addMissingLevel(rn, j, levels);
					if (j == level) {
						return rn;
					}
				}

				return null;
			}
		}

		// No shallower entry exists, so a top-level placeholder is made first; for a node at level
		// 1 the target is 0 and that placeholder is returned.
		rn = rootNode.getNodes().Add("1级目录（缺失）");
		rn.setMissing(true);
		levels.add(new Pair<Integer, OutlineNode>(0, rn));
		rn.setOutline(0 + 1);
		if (level == 0) {
			return rn;
		}

		for (int j = 1; j <= level; j++) {
			rn = addMissingLevel(rn, j, levels);
			if (j == level) {
				return rn;
			}
		}

		return null;
	}

	private OutlineRootNode rootNode = new OutlineRootNode();

	/**
	 * A level with its number of occurrences; compareTo orders larger counts first.
	 */
	class LevelCount implements Comparable {
		int level;
		int count;

		LevelCount() {
		}

		LevelCount(int level, int count) {
			this.level = level;
			this.count = count;
		}

		public int compareCount(LevelCount d) {
			return -(count - d.count);
		}

		@Override
		public int compareTo(Object o) {
			return compareCount((LevelCount) o);
		}
	}

	class OutlineLevelStat extends ArrayList<LevelCount> {
		private static final long serialVersionUID = 1L;

		/**
		 * Requires a non-empty list sorted as above and returns the level of its first element.
		 */
		public int getLevel() {
			return this.get(0).level;
		}
	}


	/**
	 * Data paragraphs already owned by an outline node; buildOutline fills it and
	 * collectParagraphs reads it.
	 */
	private Map<WdParagraph, OutlineNode> paragraphNodes = new HashMap<WdParagraph, OutlineNode>();
	/**
	 * Passed to trimNumberHeader as an output, then read as the paragraph's number text; the same
	 * object serves every paragraph.
	 */
	private MutableString listText = new MutableString();
	
	/**
	 * Recursively walks root's descendants in document order, skipping tables, and turns each
	 * accepted paragraph into an outline node added to outline, and to dataNodes when new. A
	 * paragraph is rejected when it is longer than maxTitleLength, holds a PAGEREF field
	 * instruction, is empty after its number is stripped, has no list text, or is numbered by a
	 * non-zero integer of three or more characters.
	 */
	private List<OutlineNode> collectParagraphs(XdmNode root,
			List<OutlineNode> outline, int maxTitleLength) {
		for (XdmNode n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof WdParagraph) {
				WdParagraph p = (WdParagraph) n;
				String innerText = p.getInnerText2();
				if (innerText.length() > maxTitleLength)
					continue;

				boolean skip = false;
				for (XdmElement it : XdmHelper.<XdmElement> getTypedChildren(p,
						WordDocument.instrText)) {
					if (it.getInnerText().contains("PAGEREF")) {
						skip = true;
						break;
					}
				}
				if (skip) {
					continue;
				}

				// 第？节、附注段落可能编了序号
				String pt = StringHelper.trimNumberHeader(innerText.trim(),
						listText);
				if (pt.length() == 0) {
					continue;
				}
				if (StringUtils.isEmpty(listText.value)) {
					// 列表可能在表格样式中定义
					listText.value = p.getListString();
				}

				if (StringUtils.isEmpty(listText.value)) {
					continue;
				}

				String listText1 = listText.value.trim();
				if (listText1.length() == 0) {
					continue;
				}

				// 08年
				if (pt.startsWith("年")) {
					if (listText1.length() == 4) {
						int year = Int32.parse(listText1, 0);
						if (year != 0) {
							continue;
						}
					}
				}

				// Numbers of three or more characters that parse to non-zero are skipped, so "123"
				// is rejected but "12" is kept.
				if (listText1.length() >= 3) {
					int number = Int32.parse(listText1, 0);
					if (number != 0) {
						continue;
					}
				}

				pt = CLRString.trimAll(pt);

				p.setListString(listText.value);

				// For a text found in the template, an existing node for this paragraph is reused
				// with its text and list string refreshed. Otherwise, and for any text not in the
				// template, a new node is built from the paragraph's id and outline level.
				if (templateNodesByText.containsKey(pt)) {
					OutlineNode rnd = paragraphNodes.get(p);
					if (rnd == null) {
						rnd = new OutlineNode();
						rnd.setTag(p);
						rnd.setParagraphId(p.getParagraphId());
						rnd.setOutline(p.getOutlineLevel());
						rnd.setText(pt);
						rnd.setListString(listText.value, true);
						dataNodes.add(rnd);
						outline.add(rnd);
					} else {
						rnd.setText(pt);
						rnd.setListString(listText.value, true);
						outline.add(rnd);
					}
					continue;
				}

				OutlineNode rnd = new OutlineNode();
				rnd.setTag(p);
				rnd.setParagraphId(p.getParagraphId());
				rnd.setOutline(p.getOutlineLevel());
				rnd.setText(pt);
				rnd.setListString(listText.value, true);
				dataNodes.add(rnd);
				outline.add(rnd);

			} else if (!(n instanceof WdTable) && n instanceof XdmElement) {
				// tables are skipped
				collectParagraphs((XdmElement) n, outline, maxTitleLength);
			}
		}
		return outline;
	}

}
