package net.obsavex.cloud.html.validation;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.word.util.PkMapInfoUtil;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.MatchResult;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtOption;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.RangeUtils;
import system.lang.GenericMutable;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	XbrlInstance instance;
	ContextBuilder contextBuilder;
	DocumentMapping mapping;
	protected XmtTemplate _template;

	XmtDateCache dateCache;
	Map<QName, List<Fact>> factsByName;
	int counter;
	boolean enabled = true;
	Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();

	// 比对映射信息的一项条目合法性
	protected void validateTuple(IMapInfo sub) {
		if (!(sub instanceof MapTuple)) {
			return;
		}
		MapTuple tt = (MapTuple) sub;
		List<IMapInfo> items = ((MapTuple) sub).getChildren();
		// 没有子项或者未设置概念，则不需要检查
		if (items == null || items.size() == 0 || StringUtils.isEmpty(tt.getConcept())) {
			return;
		}
		// 搜集主键
		List<MapItemType> keyTags = new ArrayList<MapItemType>();
		List<XbrlConcept> keyConcepts = new ArrayList<XbrlConcept>();
		for (IMapInfo it : items) {
			if (!(it instanceof MapItemType)) {
				continue;
			}
			MapItemType mt = (MapItemType) it;
			if (PkMapInfoUtil.isPK(mt)) {
				if (!StringUtils.isEmpty(mt.getConcept())) {
					XbrlConcept concept = this.getTaxonomySet().getConcept(mt.getConcept());
					if (concept != null) {
						keyTags.add(mt);
						keyConcepts.add(concept);
					}
				}
			}
		}
		if (keyTags.size() == 0) {
			return;
		}
		// 检查主键重复
		Set<String> keys = new HashSet<String>();
		XbrlConcept ct = this.getTaxonomySet().getConcept(tt.getConcept());
		if (ct == null) {
			return;
		}
		List<Fact> tlist = this.factsByName.get(ct.getQName());
		if (tlist == null || tlist.size() == 0) {
			return;
		}
		Fact errFact = null; // 锚点（取主键项）
		for (Fact fact : tlist) {
			String keyValue = "";
			// errFact is reset per tuple fact, so after the loop it holds the first key element of
			// the last fact only; it is null when that fact had no matching key element at all.
			errFact = null;
			int ci = 0;
			for (XbrlConcept cc : keyConcepts) {
				// Each tuple fact's key is its primary-key values joined by single spaces in
				// keyTags order, with "-" for a nil or absent item; e.g. values "A" and nil give
				// "A -". The order must match crossOptions so the enumeration check can look keys
				// up.
				boolean findItem = false;
				if (keyValue.length() > 0) {
					keyValue += " ";
				}
				XdmElement[] elements = fact.getElements(cc.getQName());
				if (elements != null) {
					for (XdmElement element : elements) {
						// A child concept can appear more than once under a tuple, so the element
						// is taken only when its tag attribute in the obsavex namespace equals this
						// key tag's name; ci keeps keyTags and keyConcepts aligned.
						if (StringUtils.equals(element.getAttributeValue("tag", "http://www.obsavex.net"),
								keyTags.get(ci).getName())) {
							Fact cFact = (Fact) element;
							keyValue += cFact.isNil() ? "-" : cFact.getInnerText();
							findItem = true;
							if (errFact == null) {
								errFact = cFact;
							}
							break;
						}
					}
				}
				if (!findItem) {
					keyValue += "-";
				}
				ci++;
			}
			// HashSet.add returns false for a key already seen, so every repeat after the first
			// occurrence reports one error anchored on that fact's first key element.
			if (keys.add(keyValue) == false) {
				// 主键重复
				if (errFact != null) {
					String msg = "“" + sub.getCaption() + "”数据重复：" + keyValue;
					XbrlMessage tempVar = new XbrlMessage("SELECT_VALUE", msg, MsgLevel.Error, null);
					tempVar.setTargetFact(errFact);
					sendMessage(tempVar);
				}
			}
		}

		// -----------------------枚举主键-----------------------
		List<String> primarys = new ArrayList<String>();
		List<XmtSelect> selects = new ArrayList<XmtSelect>();
		for (MapItemType keyTag : keyTags) {
			String optId = keyTag.getSelectOptions();
			if (StringUtils.isEmpty(optId)) {
				continue;
			}
			XmtSelect sel = this._template.getOptions().getSelectById(optId);
			if (sel != null) {
				selects.add(sel);
			}
		}
		// 不是所有主键均为枚举，则不处理
		if (selects.size() != keyTags.size() || errFact == null) {
			return;
		}
		// 计算主键枚举项目叉积
		for (XmtSelect sel : selects) {
			// Builds the Cartesian product of all key enumerations, e.g. options {A,B} and {1,2}
			// give "A 1", "A 2", "B 1", "B 2". A select with no options is skipped, which drops
			// that key from the combined strings.
			primarys = crossOptions(primarys, sel);
		}
		if (primarys == null || primarys.size() == 0) {
			return;
		}
		// 倒序循环，查看事实值中已经存在的枚举项，已经存在表示已填报
		for (int i = primarys.size() - 1; i >= 0; i--) {
			String op = primarys.get(i);
			if (keys.contains(op)) {
				primarys.remove(i);
			}
		}
		// 如果剩下的项目不为空，则表示有缺项
		if (primarys.size() > 0) {
			String msg1 = "“" + sub.getCaption() + "”缺以下数据：" + primarys.toString();
			XbrlMessage tempVar1 = new XbrlMessage("SELECT_VALUE", msg1, MsgLevel.Error, null);
			tempVar1.setTargetFact(errFact);
			sendMessage(tempVar1);
		}
	}

	// 枚举叉积
	private List<String> crossOptions(List<String> left, XmtSelect right) {
		List<XmtOption> opts = right.getOptions();
		// 枚举没有值
		if (opts == null || opts.size() == 0) {
			return left;
		}
		List<String> result = new ArrayList<String>();
		if (left == null || left.size() == 0) {
			for (XmtOption opt : opts) {
				result.add(opt.getValue());
			}
			return result;
		}

		for (String o1 : left) {
			for (XmtOption o2 : opts) {
				result.add(o1 + " " + o2.getValue());
			}
		}
		return result;
	}

	// 复杂类型（元素及属性）处理接口，根据值及类型等信息匹配概念及值
	boolean matchOption(String matchValue, String concept, HtmlControl control, MapItemType tag, XdmElement target,
			XmtSelect sel, MatchResult mrs) {
		// 默认实现忽略，由具体的实现类完成
		return false;
	}
	// 获取选项值，如果不存在可用选项，返回当前原始值
	private String matchSelectValue(HtmlControl control, String currValue, MapItemType tag, XdmElement target,
			GenericMutable<BigDecimal> amount, XmtSelect sel) {
		amount.value = BigDecimal.ZERO;
		String matchValue = currValue;
		MatchResult mrs = new MatchResult();
		mrs.setDTS(this.getTaxonomySet());
		mrs.setMapping(getMapping());
		XmtOption otherOption = null;
		List<String> keys = new ArrayList<String>();
		keys.add(currValue);
		boolean isRadio = !(tag.getControlType() == ControlType.MultipleCombobox
				|| tag.getControlType() == ControlType.CustomMultiCheck);
		if (!isRadio) {
			// 多选，以顿号分割
			keys.clear();
			// 如果包含顿号，需要参照列表来进行处理（有些选项也包含顿号）
			if (currValue.contains("\u3001")) {
				for (XmtOption opt : sel.getOptions()) {
					// 复杂类型禁止
					if (!StringUtils.isEmpty(opt.getFormat())) {
						continue;
					}
					String matchStr = StringUtils.replace(currValue, opt.getText(), "");
					if (!StringUtils.equals(currValue, matchStr)) {
						keys.add(opt.getText());
						currValue = matchStr;
					}
				}
				// 去除多余的顿号
				while (true) {
					String tempVal = StringUtils.replace(currValue, "\u3001\u3001", "\u3001");
					if (StringUtils.equals(currValue, tempVal)) {
						if (currValue.startsWith("\u3001")) {
							currValue = currValue.substring(1);
						}
						if (currValue.endsWith("\u3001")) {
							currValue = currValue.substring(0, currValue.length() - 1);
						}
						break;
					}
					currValue = tempVal;
				}
			}
			// StringUtils.split drops empty pieces, so an empty leftover adds no key.
			for (String k : StringUtils.split(currValue, '\u3001')) {
				keys.add(k);
			}
		}
		boolean compared = true;
		for (String segmentKey : keys) {
			boolean matched = false;
			for (XmtOption opt : sel.getOptions()) {
				// The "other" option is remembered and tried only after every regular option fails
				// for the segment, so it acts as a fallback.
				if (opt.isOtherItem()) {
					otherOption = opt;
					continue;
				}
				if (opt.isMatch(segmentKey, mrs)) {
					matched = true;
					if (!StringUtils.isEmpty(opt.getTypeValue()) && !StringUtils.isEmpty(opt.getTypeConcept())) {
						String[] cs = StringUtils.split(opt.getTypeConcept(), '|');
						String[] vs = StringUtils.split(opt.getTypeValue(), '|');
						for (int i = 0; i < cs.length; i++) {
							String ownerConcept = cs[i].trim();
							// Type concepts and values are paired by position across their '|'
							// lists; a concept with no value at its position gets an empty string.
							matchOption(i < vs.length ? vs[i] : "", ownerConcept, control, tag, target, sel, mrs);
						}
					}
					if (!StringUtils.isEmpty(mrs.getX()) && !StringUtils.isEmpty(opt.getXConcept())) {
						applyConceptValues(opt.getXConcept(), mrs.getX(), control, mrs, tag, target, sel);
					}
					if (!StringUtils.isEmpty(mrs.getY()) && !StringUtils.isEmpty(opt.getYConcept())) {
						applyConceptValues(opt.getYConcept(), mrs.getY(), control, mrs, tag, target, sel);
					}
					// 找到一项即返回
					if (isRadio) {
						if (control != null) {
							control.setAttribute("validOption", "true");
						}
						return mrs.getValue();
					}
				}
			}
			if (otherOption != null) {
				if (otherOption.isMatch(segmentKey, mrs)) {
					matched = true;
					if (StringUtils.isEmpty(otherOption.getTypeValue()) == false &&
							StringUtils.isEmpty(otherOption.getTypeConcept()) == false) {
						String[] cs = StringUtils.split(otherOption.getTypeConcept(), '|');
						String[] vs = StringUtils.split(otherOption.getTypeValue(), '|');
						for (int i = 0; i < cs.length; i++) {
							String ownerConcept = cs[i].trim();
							matchOption(i < vs.length ? vs[i] : "", ownerConcept, control, tag, target, sel, mrs);
						}
					}
					if (StringUtils.isEmpty(mrs.getX()) == false && StringUtils.isEmpty(otherOption.getXConcept()) == false) {
						applyConceptValues(otherOption.getXConcept(), mrs.getX(), control, mrs, tag, target, sel);
					}
					if (StringUtils.isEmpty(mrs.getY()) == false && StringUtils.isEmpty(otherOption.getYConcept()) == false) {
						applyConceptValues(otherOption.getYConcept(), mrs.getY(), control, mrs, tag, target, sel);
					}

					// 找到一项即返回
					if (isRadio) {
						if (control != null) {
							control.setAttribute("validOption", "true");
						}
						return mrs.getValue();
					}
				}
			}
			// validOption is set for a multi-choice control only when every segment matched a
			// regular or the other option.
			compared = compared && matched;
		}
		if (compared && control != null) {
			control.setAttribute("validOption", "true");
		}
		// 多选，返回原文
		return matchValue;
	}

	private void applyConceptValues(String concepts, String value, HtmlControl control, MatchResult mrs, MapItemType tag, XdmElement target,
			XmtSelect sel) {
		String[] keys = StringUtils.split(concepts, '|');
		String matchValue = value;
		for (int ii = 0; ii < keys.length; ii++) {
			String ownerConcept = keys[ii].trim();
			// 可能是复合概念
			String[] npss = StringUtils.split(ownerConcept, '+');
			String nv = "";
			String nc = ownerConcept;
			// Decides how a concept term combines with what came before: after a numeric constant
			// the values are added as numbers, otherwise concatenated as text.
			Boolean containsConcept = null; // 前一常量项是否为文本，null 表示尚无常量项
			for (String ps : npss) {
				if (this.getTaxonomySet().getConcept(ps.trim()) != null) {
					// 可能填以概念
					nc = ps;
					// E.g. "100+Concept" with value 5 gives "105", while "'x'+Concept" gives "x5".
					// If a later term is also a concept, nc points to the last one.
					if (containsConcept != null && containsConcept == false && Decimal.parse(matchValue) != null && Decimal.parse(nv) != null) {
						// 处理数字，尝试加法运算
						nv = Decimal.parse(nv).add(Decimal.parse(matchValue)).toPlainString();
					} else {
						// 字符串
						nv += matchValue;
					}
				} else if (ps.startsWith("'") || ps.startsWith("\"")) {
					containsConcept = true;
					String nv6 = ps;
					// 或者引号字符串
					if (ps.charAt(0) == ps.charAt(ps.length() - 1)) {
						nv6 = ps.substring(1, ps.length() - 1);
					}
					nv += nv6;
				} else if (Decimal.parse(ps.trim()) != null) {
					containsConcept = false;
					if (StringUtils.isEmpty(nv)) {
						nv = ps.trim();
					} else if (Decimal.parse(nv) != null) {
						nv = Decimal.parse(nv).add(Decimal.parse(ps.trim())).toPlainString();
					} else {
						nv += ps;
					}
				} else {
					// 或者任意字符串
					containsConcept = true;
					nv += ps;
				}
			}
			ownerConcept = nc;
			matchOption(nv, ownerConcept, control, tag, target, sel, mrs);
		}
	}

	private class SelectBinding {
		XmtSelect select;
		Fact fact;
		MapItemType itemType;

		private SelectBinding(XmtSelect sel, Fact fact, MapItemType itemType) {
			this.select = sel;
			this.fact = fact;
			this.itemType = itemType;
		}
	}

	class CellLocator {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowSpan;
		int colSpan;
		MapTuple tuple;
		ForEach forEach;
		DocumentMapping mapping;
		List<Fact> facts;
		XlRangeContext rangeContext;
		Range currentRange;
		int offset;

		private Range cellAt(int row, int col) {
			Row row2 = sheet.getRow(row);
			if (row2 != null) {
				Cell cell = row2.getCell(col);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		private boolean isGridLayout() {
			if (rowSpan > 1) {
				if (colSpan > 1) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		}

		Range getRange2(int rowOfsset, int columnOfsset) {
			// 来源模板行
			int left = xlRange.getRowIndex() + rowOfsset;
			// 来源模板列
			int stop = xlRange.getColIndex() + columnOfsset;
			// 确定信元位置
			if (this.isGridLayout() == false) {
				// Only a block spanning several rows in one column repeats sideways: each offset
				// moves right by colSpan columns. Any other shape repeats downwards by rowSpan
				// rows.
				stop += offset * colSpan;
			} else {
				left += offset * rowSpan;
			}
			return this.cellAt(left, stop);
		}
	}

	static final class FactKey {
		private final Fact fact;
		private final Context context;
		private final int hash;

		FactKey(Fact fact) {
			this.fact = fact;
			context = fact.getContext();
			// The hash takes in the name, context wrapper and parent, and equals compares those
			// same parts, so keys that are equal hash alike.
			int hash1 = fact.getNodeName().hashCode() * 0x1f - 1;
			if (context != null) {
				hash1 += context.getContextWrapper().hashCode();
			}
			if (fact.getParent() != null) {
				hash1 += fact.getParent().hashCode();
			}
			this.hash = hash1;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof Fact) {
				Fact fact = (Fact) obj;
				// Names and parents are compared by identity, so this relies on node names being
				// shared instances and on both facts sitting under the same parent node object.
				if (fact.getNodeName() == this.fact.getNodeName() && fact.getParent() == this.fact.getParent()) {
					return XbrlBuilderBase.sameContext(fact, this.fact);
				}
				return false;
			}
			if (obj instanceof FactKey) {
				FactKey fk2 = (FactKey) obj;
				// The stored hash is checked first as a cheap filter before the identity and
				// context comparisons.
				if (fk2.hashCode() == hashCode() && fk2.fact.getParent() == this.fact.getParent()) {
					return fk2.fact.getNodeName() == this.fact.getNodeName() && XbrlBuilderBase.sameContext(fk2.fact, this.fact);
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * 事实集合，按事实键（名称、父节点及上下文）分组
	 */
	static final class FactGroup extends HashMap<FactKey, List<FactKey>> {
		private static final long serialVersionUID = 1L;

		public void addFact(Fact fact) {
			FactKey key = new FactKey(fact);
			List<FactKey> list = this.get(key);
			if (list == null) {
				list = new ArrayList<FactKey>();
				this.put(key, list);
			}
			// Each list holds every fact added under an equal key; a list with more than one entry
			// marks facts with the same name, parent and context.
			list.add(key);
		}
	}

	private static class CellGroupContext extends CellGroup {
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValuesByName;
		Fact fact;
		String key;

		/**
		 * A null cell group gives an empty id so the context can still be keyed.
		 */
		CellGroupContext(CellGroup cellGroup) {
			if (cellGroup != null) {
				this.setConceptName(cellGroup.getConceptName());
				this.setGroupType(cellGroup.getGroupType());
				this.setId(cellGroup.getId());
				this.setName(cellGroup.getName());
				this.setParentId(cellGroup.getParentId());
				this.setAction(cellGroup.getAction());
			} else {
				this.setId("");
			}
		}

		String getTupleName() {
			// Only groups of type "tuple" expose a concept name as their tuple name; all others
			// return an empty string.
			if ("tuple".equals(this.getGroupType())) {
				return this.getConceptName();
			} else {
				return "";
			}
		}

		void putValue(CellValue cellValue) {
			// Values are keyed by name, so a later value with the same name replaces the earlier
			// one.
			valuesByName.put(cellValue.getName(), cellValue);
		}

	}

	private class ForwardingHandlerContext extends HandlerContext {
		/**
		 * Messages go to the enclosing builder so handler diagnostics end up with the builder's
		 * own messages.
		 */
		public void sendMessage(XbrlMessage msg) {
			XbrlBuilderBase.this.sendMessage(msg);
		}
	}

}
