/*
 * Rebuilds a document's heading outline from its numbered paragraphs. normalize collects short,
 * numbered paragraphs as heading nodes and gives each an outline level. It writes that level onto
 * the paragraph and removes its pStyle element, then rebuilds the tree under a private root whose
 * children replace those of the OutlineTree's root. Levels come from successive passes: any
 * existing level, then copying from nearby or earlier items with the same list format, then a
 * final fixed level for seven known formats. buildTree fills skipped levels with placeholder nodes
 * marked missing, and normalizeChildren then nests "（%1）" items under preceding "%1" siblings.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * 标题系统调整。
 */
public class OutlineFormatter {

	private static final Logger LOGGER = Logger.getLogger(OutlineFormatter.class);

	private WordDocument document;

	private List<OutlineNode> outlineList;

	class OutlineLevelStat extends ArrayList<LevelEntry> {
		private static final long serialVersionUID = 1L;

		public int getLevel() {
			return get(0).level;
		}
	}

	/**
	 * compareTo casts its argument, so comparing with anything but a LevelEntry throws
	 * ClassCastException.
	 */
	class LevelEntry implements Comparable {

		int level;
		int order;

		LevelEntry() {
		}

		LevelEntry(int level, int order) {
			this.level = level;
			this.order = order;
		}

		public int compareKey(LevelEntry other) {
			// 按order降序排列
			return -(this.order - other.order);
		}

		@Override
		public int compareTo(Object o) {
			return compareKey((LevelEntry) o);
		}
	}

	/**
	 * If level assignment or the root copy throws, the error is logged and the tree's root keeps
	 * its old children. The elapsed time is printed either way.
	 */
	public void normalize(OutlineTree data) {

		long millis = System.currentTimeMillis();

		this.document = data.getActiveDocument();
		this.outlineList = data.getOutlineList();
		try {
			assignOutlineLevels();

			// The rebuilt nodes replace the tree root's children wholesale.
			data.getRootNode().getNodes().clear();
			data.getRootNode().getNodes().addAll(this.rootNode.getNodes());

		} catch (Throwable ex) {
			LOGGER.error("normalize outline", ex);

		}

		long intreval = System.currentTimeMillis() - millis;
		System.out.println(intreval + " ms");
	}

	private Map<WdParagraph, OutlineNode> paragraphNodes = new HashMap<WdParagraph, OutlineNode>();

	private void assignOutlineLevels() {
		// Existing nodes are indexed by paragraph first, so collectHeadings reuses them instead of
		// creating duplicates.
		for(OutlineNode node : outlineList){
			WdParagraph p = node.getActiveParagraph();
			if(p != null){
				paragraphNodes.put(p, node);
			}
		}
		
		// Paragraphs whose inner text exceeds this many characters are not treated as headings.
		int MaxLength = 70;
		List<OutlineNode> items = new ArrayList<OutlineNode>();
		items = collectHeadings(this.document, items, MaxLength);
		{
			// Runs after collection, so nodes that collectHeadings appended to outlineList get
			// orders too.
			TemplateBinder.assignOrders(this.outlineList);
		}
		this.nodesByText = new HashMap<String, OutlineNode[]>();
		for (OutlineNode item : items) {
			RechargeFilterLambda(item);
		}

		// Items that already carry a level seed the map with true. Later assignments add false,
		// but only key presence is ever tested.
		Map<OutlineNode, Boolean> done = new HashMap<OutlineNode, Boolean>();
		for (OutlineNode item : items) {
			if (item.getOutline() > -1) {
				done.put(item, true);
			}
		}

		int count = items.size();
		// First pass: an unlevelled item copies the level of the nearest done neighbour with the
		// same list format. At each distance it checks the earlier side before the later one, up
		// to (size + 1) / 2 - 1, so with 4 items only distance 1 is tried. An item without a
		// paragraph gets the level copied but is not marked done, so the search goes on.
		for (int i = 0; i < count; i++) {
			OutlineNode item = items.get(i);
			if (done.containsKey(item)) {
				continue;
			}
			String format = item.getListFormat();
			int di = (items.size() + 1) / 2;
			for (int n = 1; n < di; n++) {
				int num1 = i - n;
				if (num1 > -1 || i + n < count) // -1,0,1,2 counts==4，遍历i=1,可以从i-1==0开始找.
				{
					if (num1 > -1) {
						if (done.containsKey(items.get(num1))) {
							OutlineNode item2 = items.get(num1);
							if (StringUtils.equals(item2.getListFormat(), format) && item2.getOutline() > -1) {
								item.setOutline(item2.getOutline());
								WdParagraph p = item.getActiveParagraph();
								if (p != null) {
									p.setOutlineLevel(item.getOutline());
									// 识别是标题，将标题格式清除
									XdmElement sp = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
									if (sp != null) {
										sp.getParent().removeChild(sp);
									}
									done.put(item, false);
									break;
								}
							}
						}
					}
					int n2 = i + n;
					if (n2 < count) {
						if (done.containsKey(items.get(n2))) {
							OutlineNode item2 = items.get(n2);
							if (StringUtils.equals(item2.getListFormat(), format) && item2.getOutline() > -1) {
								item.setOutline(item2.getOutline());
								WdParagraph p = item.getActiveParagraph();
								if (p != null) {
									p.setOutlineLevel(item.getOutline());
									XdmElement sp = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
									if (sp != null) {
										sp.getParent().removeChild(sp);
									}
									done.put(item, false);
									break;
								}
							}
						}
					}
				}
			}
		}

		// 综合算法：再次遍历.
		count = items.size();
		// Second pass: scan backward through every earlier done item. A matching list format
		// copies its level. An earlier "一" numbering followed by this item's "1" numbering sets
		// one level deeper, so a level-2 "（一）" followed by "1." gives level 3.
		for (int i = 0; i < count; i++) {
			OutlineNode item = items.get(i);

			Boolean match = item.getPureText().contains("以公允价值计量且其变动计入当期损益的金融资产");
			match = done.get(item);
			if (done.containsKey(item)) {
				continue;
			}
			// "%1%2"算法实际是从"(一)"构成列表的深度，拓展到其下级别"1."。
			String format = item.getListFormat();

			{
				int n = i - 1;
				for (; n > -1; n--) {
					OutlineNode tempi = items.get(n);
					if (done.containsKey(tempi)) {
						if (StringUtils.equals(tempi.getListFormat(), format) && tempi.getOutline() > -1) {
							item.setOutline(tempi.getOutline());

							WdParagraph p = item.getActiveParagraph();
							if (p != null) {
								p.setOutlineLevel(item.getOutline());
								// 识别是标题，将标题格式清除
								XdmElement sp = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
								if (sp != null) {
									sp.getParent().removeChild(sp);
								}

								done.put(item, false);
								break;
							}
						}

						if ("一".equals(tempi.getNumFormat()) && "1".equals(item.getNumFormat())) {
							item.setOutline(tempi.getOutline() + 1);
							WdParagraph p = item.getActiveParagraph();
							if (p != null) {
								p.setOutlineLevel(item.getOutline());
								// 识别是标题，将标题格式清除
								XdmElement sp = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
								if (sp != null) {
									sp.getParent().removeChild(sp);
								}

								done.put(item, false);
								break;
							}
						}
					}
				}
			}
		}

		// Last pass overrides the earlier passes for seven known list formats, from chapter and
		// section at 0 down to "%1）" at 5. These branches call getActiveParagraph without a null
		// check, so such items must have a paragraph.
		for(int n = 0; n<items.size(); n++){
			OutlineNode item = items.get(n);
			String format = item.getListFormat();
			if ("第%一章".equals(format) || "第%一节".equals(format)) {
				item.setOutline(0);
				item.getActiveParagraph().setOutlineLevel(item.getOutline());
				// 识别是标题，将标题格式去除
				XdmElement sp = XdmHelper.Element(item.getActiveParagraph(), new String[] { "pPr", "pStyle" });
				if (sp != null) {
					sp.getParent().removeChild(sp);
				}
			} else if ("%一".equals(format)) {
				item.setOutline(1);
				item.getActiveParagraph().setOutlineLevel(item.getOutline());
				XdmElement sp = XdmHelper.Element(item.getActiveParagraph(), new String[] { "pPr", "pStyle" });
				if (sp != null) {
					sp.getParent().removeChild(sp);
				}
			} else if ("（%一）".equals(format)) {
				item.setOutline(2);
				item.getActiveParagraph().setOutlineLevel(item.getOutline());
				XdmElement sp = XdmHelper.Element(item.getActiveParagraph(), new String[] { "pPr", "pStyle" });
				if (sp != null) {
					sp.getParent().removeChild(sp);
				}
			} else if ("%1".equals(format)) {
				item.setOutline(3);
				item.getActiveParagraph().setOutlineLevel(item.getOutline());
				XdmElement sp = XdmHelper.Element(item.getActiveParagraph(), new String[] { "pPr", "pStyle" });
				if (sp != null) {
					sp.getParent().removeChild(sp);
				}
			} else if ("（%1）".equals(format)) {
				item.setOutline(4);
				item.getActiveParagraph().setOutlineLevel(item.getOutline());
				XdmElement sp = XdmHelper.Element(item.getActiveParagraph(), new String[] { "pPr", "pStyle" });
				if (sp != null) {
					sp.getParent().removeChild(sp);
				}
			} else if ("%1）".equals(format)) {
				item.setOutline(5);
				item.getActiveParagraph().setOutlineLevel(item.getOutline());
				XdmElement sp = XdmHelper.Element(item.getActiveParagraph(), new String[] { "pPr", "pStyle" });
				if (sp != null) {
					sp.getParent().removeChild(sp);
				}
			}
		}

		// 注意大纲级别id=-1一定要删除
		for (int n = 0; n < items.size(); n++) {
			// Old child links are cleared so buildTree does not attach a node twice.
			OutlineNode node = items.get(n);
			node.getNodes().clear();
		}

		rootNode.getNodes().clear();

		List<OutlineNode> list = new ArrayList<OutlineNode>(items);
		// Walking from the end keeps the remaining indices valid while removing.
		for (int n = list.size() - 1; n > -1; n--) {
			OutlineNode node = list.get(n);
			if (node.getOutline() == -1) {
				list.remove(n);
				continue;
			}
		}

		// Only levelled nodes take part. Each top-level branch is then checked for mixed "%1" and
		// "（%1）" siblings.
		buildTree(list);
		for (Iterator<OutlineNode> child = rootNode.getNodes().iterator(); child.hasNext();) {
			OutlineNode node = child.next();
			if (node.hasChildren()) {
				normalizeChildren(node);
			}
		}
	}

	private void normalizeChildren(OutlineNode parent) {
		// Counts the non-empty list formats among the direct children. Nesting happens only when
		// exactly the two formats "%1" and "（%1）" appear. The recursion afterwards also visits
		// nodes that nesting just moved.
		int count = 0;
		Map<String, Integer> fmts = new HashMap<String, Integer>();
		String tempFmt = null;
		for (Iterator<OutlineNode> child = parent.getNodes().iterator(); child.hasNext();) {
			OutlineNode node = child.next();
			String format = node.getListFormat();
			if (StringUtils.isEmpty(format)) {
				continue;
			}
			if (tempFmt == null) {
				tempFmt = format;
			}
			count = 0;
			Integer item = fmts.get(format);
			if (item == null) {
				fmts.put(format, 1);
				count += 1;
			} else {
				count = item.intValue() + 1;
				fmts.put(format, count);
			}
		}
		final String parentFormat = "%1";
		final String childFormat = "（%1）";

		if (fmts.size() > 1) {
			if (fmts.size() == 2 && fmts.containsKey(parentFormat) && fmts.containsKey(childFormat)) {
				nestByListFormat(parent, parentFormat, childFormat);
			}
		}
		for (Iterator<OutlineNode> child = parent.getNodes().iterator(); child.hasNext();) {
			OutlineNode node = child.next();
			if (node.hasChildren()) {
				normalizeChildren(node);
			}
		}
	}

	private void nestByListFormat(OutlineNode node, String parentFormat, String childFormat) {
		// Walks backward so removals never shift unvisited indices. Each child-format item moves
		// to the front of the nearest earlier parent-format sibling, which keeps the original
		// order. Example: [1., (1), (2), 2., (1)] leaves 1. holding (1),(2) and 2. holding (1). A
		// child-format item with no earlier parent-format sibling stays put.
		for (int n = node.getNodes().size() - 1; n > -1; n--) {
			OutlineNode item3 = (OutlineNode) node.getNodes().get(n);
			if (childFormat.equals(item3.getListFormat())) {
				for (int m = n - 1; m > -1; m--) {
					OutlineNode item2 = (OutlineNode) node.getNodes().get(m);
					if (parentFormat.equals(item2.getListFormat())) {
						item2.getNodes().add(0, item3);
						node.removeAt(n);

						item3.setOutline(item2.getOutline() + 1);
						WdParagraph p = item3.getActiveParagraph();
						if (p != null) {
							p.setOutlineLevel(item3.getOutline());
							// 识别是标题，将标题格式清除
							XdmElement sp = XdmHelper.Element(p, new String[] { "pPr", "pStyle" });
							if (sp != null) {
								sp.getParent().removeChild(sp);
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 按大纲级别构建标题树，缺失的上级级别以占位节点补齐。
	 * 
	 * @param combine
	 */
	private void buildTree(List<OutlineNode> combine) {
		// Every placed node, placeholders included, stays on this stack with its level, newest
		// last. Parents are looked up from the end, so the most recent node one level up wins.
		ArrayList<Pair<Integer, OutlineNode>> stack = new ArrayList<Pair<Integer, OutlineNode>>();
		rootNode.getNodes().clear();
		for (OutlineNode node : combine) {
			OutlineNode parent = findParentNode(stack, node);
			if (parent == null) {
				rootNode.getNodes().addChild(node);
				stack.add(new Pair<Integer, OutlineNode>(node.getOutline(), node));
			} else {
				parent.getNodes().addChild(node);
				stack.add(new Pair<Integer, OutlineNode>(node.getOutline(), node));
			}

		}
	}

	/**
	 * 如果下级节点存在缺失的级别，则也必须当作标题对待。
	 */
	private OutlineNode addMissingLevel(OutlineNode parent, int level, ArrayList<Pair<Integer, OutlineNode>> stack) {
		// The stack entry carries level itself, which is what findParentNode matches on, while the
		// node's own outline is set to level - 1.
		OutlineNode node = parent.getNodes().Add(level + "级目录（缺失）");
		node.setOutline(level - 1);
		node.setMissing(true);
		stack.add(new Pair<Integer, OutlineNode>(level, node));
		return node;
	}

	/**
	 * 如果上级节点存在缺失的级别，则也必须补充入标题树。
	 */
	private OutlineNode findParentNode(ArrayList<Pair<Integer, OutlineNode>> stack, OutlineNode node) {
		// Level 0 hangs off the root. Otherwise the stack is searched from the end for level - 1,
		// and if a shallower entry is met first, placeholders fill the gap under it. Example: a
		// last entry at level 1 and a node at level 4 add placeholders for levels 2 and 3 and
		// return the level-3 one.
		int level = node.getOutline();

		if (level == 0) {
			return null;
		} else {
			int targetLevel = level - 1;
			for (int n = stack.size() - 1; n > -1; n--) {
				if (stack.get(n).key.intValue() == targetLevel) {
					return stack.get(n).value;
				} else if (stack.get(n).key.intValue() < targetLevel) {
					OutlineNode upNode = stack.get(n).value;
					for (int m = stack.get(n).key + 1; m <= targetLevel; m++) {
						OutlineNode newNode = addMissingLevel(upNode, m, stack);
						if (m == targetLevel) {
							return newNode;
						}
						upNode = newNode;
					}
					break;
				}
			}

			// Reached when the stack is empty or holds only deeper levels. A top placeholder goes
			// on the root with stack key 0, and placeholders 1 to targetLevel chain under it, so a
			// first node at level 2 gets two placeholders above it.
			OutlineNode topNode = rootNode.getNodes().Add("1级目录（缺失）");
			topNode.setMissing(true);
			stack.add(new Pair<Integer, OutlineNode>(0, topNode));
			topNode.setOutline(1);

			if ((targetLevel == 0)) {
				return topNode;
			} else {
				for (int n = 1; n <= targetLevel; n++) {
					OutlineNode newNode = addMissingLevel(topNode, n, stack);
					if (n == targetLevel) {
						return newNode;
					}
					topNode = newNode;
				}
			}
		}
		return null;
	}

	/**
	 * Private root the tree is rebuilt under before its children move into the caller's tree.
	 */
	private OutlineRootNode rootNode = new OutlineRootNode();

	/**
	 * Maps heading pure text to every item with that text, in collection order; rebuilt on each
	 * level assignment.
	 */
	private Map<String, OutlineNode[]> nodesByText;

	/**
	 * 收集所有标题段落。<br>
	 * 
	 * @param maxClone
	 *            标题超过一定的长度字数，不是标题。
	 * @return 返回标题集合。
	 */
	private List<OutlineNode> collectHeadings(XdmNode element, List<OutlineNode> items, int maxClone) {
		// Depth-first walk in document order. Tables are skipped without descending, other
		// elements are searched recursively, and each qualifying paragraph appends its node to
		// items.
		for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof WdParagraph) {
				WdParagraph p = (WdParagraph) node;
				String text = p.getInnerText2();
				if (text.length() > maxClone)
					continue;

				// 不支持带PAGEREF域的目录文本。
				List<XdmElement> instrs = (List<XdmElement>) (List) XdmHelper.getTypedChildren(p, WordDocument.instrText);
				boolean exist = false;
				for (XdmElement child : instrs) {
					if (child.getInnerText().contains("PAGEREF")) {
						exist = true;
						break;
					}
				}
				if (exist)
					continue;

				// trimBuffer.value is read right after as the numbering. When it is empty, the
				// paragraph's own list string is used, and paragraphs with no numbering at all are
				// dropped.
				text = StringHelper.trimNumberHeader(text.trim(), trimBuffer);
				if (text.length() == 0) { // 数字
					continue;
				}
				if (StringUtils.isEmpty(trimBuffer.value)) {
					trimBuffer.value = p.getListString();
				}

				if (StringUtils.isEmpty(trimBuffer.value)) {
					continue;
				}
				String list = trimBuffer.value.trim();
				if (list.length() == 0) {
					continue;
				}

				// 年不是标题.
				if (text.startsWith("年") && list.length() == 4 && Int32.parse(list, 0) != 0) {
					continue;
				} else if (list.length() >= 3 && Int32.parse(list, 0) != 0) {
					continue;
				}

				text = CLRString.trimAll(text);
				
				p.setListString(trimBuffer.value);
				// A known paragraph reuses its node. Otherwise a new node, taking the paragraph's
				// current outline level, is also added to outlineList so assignOrders sees it.
				OutlineNode node1 = paragraphNodes.get(p);
				if(node1 == null){
					OutlineNode item2 = new OutlineNode();
					item2.setTag(p);
					item2.setParagraphId(p.getParagraphId());
					item2.setOutline(p.getOutlineLevel());
					item2.setText(text);
					item2.setListString(trimBuffer.value, true);
					this.outlineList.add(item2);
					items.add(item2);
				}else{
					node1.setText(text);
					node1.setListString(trimBuffer.value, true);
					items.add(node1);
				}

			} else if (node instanceof WdTable) {
				continue;
			} else if (node instanceof XdmElement) {
				collectHeadings((XdmElement) node, items, maxClone);
			}
		}
		return items;
	}
	
	/**
	 * Shared scratch buffer for the current paragraph's numbering. It must be read before the next
	 * paragraph reuses it.
	 */
	private MutableString trimBuffer = new MutableString();

	private void RechargeFilterLambda(OutlineNode item) {
		String text = item.getPureText();
		OutlineNode[] items = this.nodesByText.get(text);
		if (items == null) {
			this.nodesByText.put(text, new OutlineNode[] { item });
		} else {
			this.nodesByText.put(text, (OutlineNode[]) ArrayUtil.append(items, item));
		}
	}

}
