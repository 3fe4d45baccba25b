package net.obsavex.cloud.html.validation;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapMultiple;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.RangeUtils;
import org.xbrl.word.utils.ScaleCellValue;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

public abstract class XbrlBuilderBase extends BaseBuilder implements
		IXbrlBuilder {
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
	
	protected XbrlInstance _instance;
	XbrlInstance instance;
	
	ContextBuilder contextBuilder;
		
	DocumentMapping mapping;
	XmtDateCache dateCache;

	private TaxonomySet reportTaxonomySet;
	
	Map<QName, List<Fact>> factsByName;
	private boolean keepEmptyFacts = true;
	
	int counter;
	
	protected String ctxIdThisPeriod;
	protected String ctxIdThisPeriodEnd;
	
	protected String sharesUnitId;
	protected String pureUnitId;
	protected String monetaryUnitId;
	protected String earningPerShareUnitId;
	
	protected QName qnameDefaultCurrency;
	private Map<String, Unit> unitMap;
		
	ServerContext serverContext;
	Repository repository;

	private Map<QName, FactGroup> factGroups = new HashMap<QName, FactGroup>();

	boolean enabled = true;  // A flag indicating whether to output this node.
	boolean internalFlag = true;
	
	boolean applyConceptAttributes;
	
	
	CellGroupContext defaultGroup = new CellGroupContext(null);
	Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();

	HtmlProcessContext htmlContext;
	boolean validateEnabled = true;

	public HtmlProcessContext getHtmlProcessContext() {
		return htmlContext;
		
	}
	
	private class SelectBinding {
		XmtSelect select;
		Fact fact;
		MapItemType itemType;

		private SelectBinding(XmtSelect s, Fact fact, MapItemType itemType) {
			this.select = s;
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
		
		// 根据偏移量获取 range,按照行或列扩展
		Range getRange2(int rowOffset, int colOffset) {
			int r = xlRange.getRowIndex() + rowOffset;
			int c = xlRange.getColIndex() + colOffset;

			// Outside a grid layout the offset moves across columns by colSpan. In a grid layout
			// it moves down rows by rowSpan.
			if (!isGridLayout())
				c += this.offset * colSpan;
            else
            	r += this.offset * rowSpan;

			return cellAt(r, c);
		}

		/**
		 * Returns null when either the row or the cell does not exist in the sheet.
		 */
		private Range cellAt(int r, int c) {
			Row row = sheet.getRow(r);
			Range range = null;
			if (row != null) {
				Cell cell = row.getCell(c);
				if (cell != null) {
					range = RangeUtils.create(cell);
				}
			}
			return range;
		}

		/**
		 * This is false only when rowSpan is greater than 1 and colSpan is 1 or less. Every other
		 * combination counts as a grid.
		 */
		private boolean isGridLayout() {
			if (rowSpan > 1) {
				if (colSpan > 1)
					return true;
				else
					return false;
			}
			return true;
		}
	}

	static final class FactGroup extends HashMap<FactKey, List<FactKey>> {
		private static final long serialVersionUID = 1L;

		public void addFact(Fact fact) {
			FactKey key = new FactKey(fact);
			List<FactKey> list = get(key);
			if (list == null) {
				list = new ArrayList<FactKey>();
				put(key, list);
			}
			list.add(key);
		}
	}
	
	private static class CellGroupContext extends CellGroup {
		
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		
		Map<String , CellValue> otherValuesByName;
		
		Fact fact; // 当前信息
		
		String key;

		/**
		 * A null group gives the root context with id "", which is the key that loadCellValue uses
		 * for a null group id.
		 */
		CellGroupContext(CellGroup group) {
			if (group != null) {
				this.setConceptName(group.getConceptName());
				this.setGroupType(group.getGroupType());
				this.setId(group.getId());
				this.setName(group.getName());
				this.setParentId(group.getParentId());
				this.setAction(group.getAction());				
			}
			else
				this.setId("");
		}
		
		/**
		 * 返回元组的概念名称
		 * @return
		 */
		String getTupleName()	{
			if ("tuple".equals(this.getGroupType()))
				return this.getConceptName();
			
			return "";
		}
		
		void putValue(CellValue v)	{
			this.valuesByName.put(v.getName(), v);
		}
	}

	private class ForwardingHandlerContext extends HandlerContext {
		public void sendMessage(XbrlMessage xbrlMessage) {
			XbrlBuilderBase.this.sendMessage(xbrlMessage);
		}
	}

	/**
	 * Builds one fact from a content control and its mapping, appends it under parent, then merges
	 * it with an existing fact of the same name and dimensions under that parent. Returns null
	 * when the concept is empty or unknown, the text is empty and empty facts are not kept, a
	 * mulRef lookup fails, or the context cannot be built.
	 */
	private Fact createFact(WdContentControl wdContentControl,
			MapItemType itemType, DocumentMapping mapping, XdmElement parent) {
		if (StringUtils.isEmpty(itemType.getConcept()))
			return null;

		IQName concept = mapping.tryNamespaceURI(itemType.getConcept())
				.getIQName();
		XbrlConcept itemConcept = reportTaxonomySet.getConcept(concept);
		if (itemConcept == null) {
			logError("concept not found: " + concept);
			return null;
		}

		String contentText = null;
		boolean doFormat = false;
		BigDecimal dec =null;
		int decimals = 0;
		boolean isDecimal = false;
		
		boolean isNumericItemtype = itemConcept.isNumeric();
		contentText = readControlText(wdContentControl,itemConcept);
		if(isNumericItemtype&&contentText!=null){
			// Numeric text has commas, spaces and the two-character sequence stripped before
			// parsing, so "1,234" becomes "1234".
			contentText = contentText.replaceAll(",|\ufffd\ufffd| ", ""); //去除逗号
		}
		boolean isPercentItemtype=QNameConstants.numPercentItemType.equals(itemConcept.getSchemaTypeName());
		
		// A percent value with a trailing marker is scaled by 0.01: "55.33%" gives 0.5533 with
		// decimals 4. A value that does not parse is left unchanged here and is retried below as a
		// plain number.
		if(isPercentItemtype&&contentText!=null&&contentText.length()>1&&
				(contentText.endsWith("%")||contentText.endsWith("\ufffd\ufffd"))){
			try {
				// Only the last character is dropped, so with the two-character marker the
				// remaining text still ends in one marker character and the BigDecimal parse fails
				// into the empty catch.
				String value = contentText.substring(0,contentText.length()-1);
				BigDecimal tmpDec = new BigDecimal(value);
				dec = tmpDec.multiply(new BigDecimal("0.01"));
				decimals =dec.scale();
				contentText = dec.toPlainString();
				doFormat = true;
			}catch (Throwable e) {
			}
		}
		isDecimal = itemConcept!=null&&isNumericItemtype&&isDecimal(contentText);

		// A percent value that was already scaled above is skipped through doFormat, so it is not
		// multiplied by 0.01 a second time.
		if(isDecimal && !doFormat){
			dec = new BigDecimal(contentText);
			if(isPercentItemtype){
				dec = new BigDecimal(contentText).multiply(new BigDecimal("0.01"));//百分比 *0.01，例如55.33%->0.5533
			}
			// decimals comes from the BigDecimal scale, so "12.50" gives decimals 2, and 55.33
			// percent gives scale 4 after the 0.01 multiply.
			decimals =dec.scale();
			contentText = dec.toPlainString();//不使用科学计数法，例如0.0000005不输出为5E-7
			doFormat=true;
		}
		if (StringUtils.isEmpty(contentText)) {
			contentText = StringUtils.EMPTY;
			if (!keepEmptyFacts)
				return null;
		} else if (!StringUtils.isEmpty(itemType.getMulRef())) {
			IMapInfo mi = mapping.tryGetMapping(itemType.getMulRef());
			if (mi== null) {
				logError(itemType.getMulRef() + " found. return.");
				return null;
			} else if (!(mi instanceof MapMultiple)) {
				logError(itemType.getMulRef()
						+ " mulRef is not a multiple Node. return.");
				return null;
			} else {
				XdmElement elem = parent;
				String groupId = elem.getAttributeValue(QNameConstants.id);

				CellValue cell = this.loadCellValue(groupId, mi.getName());
				if (cell == null) {
					return null;
				}
				ScaleCellValue scaleCell = (ScaleCellValue) cell;
				if (!scaleCell.isValid()) {
					logError(itemType.getMulRef()
							+ " mulRef is not valid. return.");
					return null;
				}

				Number scale = scaleCell.getScale();
				try {
					// A scale of exactly Integer 1 leaves the text and decimals unchanged.
					if (scale instanceof Integer && scale.intValue() == 1)	{
					} else {
						if (scale instanceof Integer) {
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue
									.multiply(new BigDecimal(scale.intValue()));
							// For an Integer scale, decimals drops by log10 of the scale: "1.5"
							// (scale 1) times 10000 gives decimals 1 - 4 = -3. The negative value
							// is kept in decimals, and only newScale is clamped to 0.
							int newScale = oldValue.scale()- (int)Math.log10(scale.intValue());
							decimals = newScale;
							if(newScale<0)
								newScale = 0;
							// setScale returns a new BigDecimal, and this result is not assigned,
							// so contentText keeps newValue's own scale.
							newValue.setScale(newScale);
							contentText = newValue.toPlainString();
						} else if (scale instanceof Double) {
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue.multiply(new BigDecimal(scale.doubleValue()));
							contentText = newValue.toPlainString();
						} else if (scale instanceof Long) {
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue
									.multiply(new BigDecimal(scale.longValue()));
							contentText = newValue.toPlainString();
						}
						else{
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue.multiply(new BigDecimal(scale.doubleValue()));
							contentText = newValue.toPlainString();
						}
					}
				} catch (Exception e) {
					logError(itemType.getMulRef()
							+ " mulRef * baseValue error. return.");
					logError(e.getMessage());
					return null;
				}
			}
		}

		Fact item = this._instance.createFact(concept);
		item.setInnerText(contentText);
		// Context resolution order: the ContextBuilder result first, then the concept's period
		// type picks the current-period duration or end instant context.
		String defaultContextRef = null;
		if (itemConcept != null) {
			// The return value of isFactAllowed is ignored, and it always returns true.
			if (applyConceptAttributes)
				isFactAllowed(item, itemConcept, wdContentControl);

			ContextBuilder builder = this.getContextBuilder(mapping);
			try {
				defaultContextRef = builder.build(itemConcept, itemType,
						wdContentControl);
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}

			if (!StringUtils.isEmpty(defaultContextRef))
				item.setAttribute("contextRef", defaultContextRef);
			// 如果没有设置contextRefs, 则根据时间类型决定上下文.
			try {
				if (item.getAttribute(QNameConstants.contextRef) == null) {
					switch (itemConcept.getPeriodType()) {
					case Duration:
						item.setContextRef(this.ctxIdThisPeriod);
						break;
					case Instant:
						item.setContextRef(this.ctxIdThisPeriodEnd);
						break;
					}
				}
			} catch (DataModelException e) {
				e.printStackTrace();
			}
			if (itemConcept.isNumeric()) {
				item.setAttribute("decimals", Integer.toString(decimals));

				// Unit resolution order: the unitRef cell's currency is tried first for monetary,
				// per-share and decimal concepts. Without it, a default unit is chosen by item
				// type, with pure as the last fallback.
				boolean hasUnit = false;
				if (!StringUtils.isEmpty(itemType.getUnitRef())) {
					CellValue cell = this.loadCellValue(parent
							.getAttributeValue("id"), itemType.getUnitRef());
					if (cell != null) {
						QName currency = parseCurrency(cell.getValue());
						if (itemConcept.isMonetaryItem()) {
							if (currency != null) {
								String unit_id = this.getUnitIdForCurrency(currency);
								if (unit_id != null) {
									hasUnit = true;
									item.setUnitRef(unit_id);
								}
							}
						} else if (QNameConstants.numPerShareItemType.equals(itemConcept
								.getSchemaTypeName())) {
							if (currency != null) {
								item.setUnitRef(this.getPerShareUnit(currency));
								hasUnit = true;
							}
						} else if (QNameConstants.decimalItemType.equals(itemConcept
								.getSchemaTypeName())) { // 货币单位
							if (currency != null) {
								String unit_id = this.getUnitIdForCurrency(currency);
								if (unit_id != null) {
									hasUnit = true;
									item.setUnitRef(unit_id);
								}
							}
						}
					}
				}

				if (!hasUnit) {
					if (itemConcept.isMonetaryItem()) {
						item.setUnitRef(this.monetaryUnitId);
					} else if (itemConcept.isSharesItem()) {
						item.setUnitRef(this.sharesUnitId);
					} else if (QNameConstants.numPerShareItemType.equals(itemConcept
							.getSchemaTypeName())) {
						item.setUnitRef(this.getPerShareUnitId());
					} else {
						item.setUnitRef(this.pureUnitId);
					}
				}
			}
		}
		// The fact is appended before findExistingFact runs. Because findExistingFact scans only
		// registered facts, the new item never matches itself.
		parent.appendChild(item);

		Fact existsItem = findExistingFact(item, parent);
		boolean fill = item.getInnerText() != null
				&& !"".equals(item.getInnerText().trim());
		if (existsItem == null) {
			if (fill) {
				registerFact(item);
				this.markModified();
				if (logger.isDebugEnabled()) {
					logDebug("put Fact: " + item);
				}
				return item;
			} else {
				parent.removeChild(item);
				this.markModified();
				return null;
			}
		} else if (existsItem != null) {//更新属性单位
			// With keepEmptyFacts, an empty new value deletes both the new and the existing fact.
			// Otherwise the existing fact takes the new text, plus decimals and unit when the
			// value is decimal. Without keepEmptyFacts the existing fact is returned unchanged.
			if (this.keepEmptyFacts) {
				if (!fill) {// Remove it.
					parent.removeChild(item);
					parent.removeChild(existsItem);
					return null;
				}

				existsItem.setInnerText(item.getInnerText());
				if (isDecimal) {
					existsItem.setDecimals(Integer.toString(decimals));
					if (!StringUtils.isEmpty(item.getUnitRef()))
						existsItem.setUnitRef(item.getUnitRef());
				}
			}
			// The temporary item is always detached here, because only the existing fact stays in
			// the tree.
			parent.removeChild(item);
			return existsItem;
		}

		return null;
	}

	/**
	 * Returns null for non-ISO 4217 currencies. CNY maps to the default monetary unit. Other
	 * currencies reuse a registered unit with exactly that single numerator and no denominator, or
	 * create a standard unit and register it.
	 */
	private String getUnitIdForCurrency(QName currency) {
		if (!currency.getNamespaceURI().equals("http://www.xbrl.org/2003/iso4217"))
			return null;  
		
		if (currency.getLocalPart().equals("CNY"))
			return this.monetaryUnitId;

		Unit unit;
        if (unitMap != null) {
            for (Iterator<Unit> iter = unitMap.values().iterator(); iter
                    .hasNext();) {
                unit = iter.next();
                if (unit.getDenominatorMeasures().length != 0)
                    continue;

                QName[] measures = unit.getNumeratorMeasures();
                if (measures.length != 1)
                    continue;
                if (measures[0].equals(currency))
                    return unit.getId();
            }
        }

        String unitId= getUnitBuilder().createStdUnit(currency);
        XdmElement elem = this.instance.getOwnerDocument()
                .getElementById(unitId);
        if (elem instanceof Unit)
            this.registerUnit((Unit) elem);
        return unitId;
	}

	/**
	 * Returns null when there are no numerator measures. Otherwise it reuses any registered unit
	 * that isEquals the requested measures before creating a new one.
	 */
	private String getOrCreateUnit(UnitMeasures unit) {
		if (unit == null || unit.getNumeratorMeasures() == null
				|| unit.getNumeratorMeasures().length == 0)
			return null;

		if (this.unitMap != null) {
            for (Unit u : unitMap.values()) {
                if (unit.isEquals(u)) {
                    return u.getId();
                }
            }
        }

        String unitId = getUnitBuilder().createUnit(unit);
		XdmElement elem = this.instance.getOwnerDocument()
				.getElementById(unitId);
		if (elem instanceof Unit)
			this.registerUnit((Unit) elem);
		return unitId;
	}

	/**
	 * A null or CNY currency shares the cached default-currency per share unit. Other currencies
	 * look for a unit of exactly currency/shares.
	 */
	private String getPerShareUnit(QName currency) {

		if (currency == null || currency.getLocalPart().equals("CNY")) {
			if (StringUtils.isEmpty(this.earningPerShareUnitId))
				this.earningPerShareUnitId = getUnitBuilder().createUnit(
						this.qnameDefaultCurrency, QNameConstants.shares);

			return this.earningPerShareUnitId;
		}

		if (this.unitMap != null) {
			for (Unit unit : this.unitMap.values()) {
				QName[] measures = unit.getDenominatorMeasures();
				if (measures.length != 1)
					continue;

				if (!measures[0].equals(QNameConstants.shares))
					continue;

				measures = unit.getNumeratorMeasures();
				if (measures.length != 1)
					continue;

				if (measures[0].equals(currency))
					return unit.getId();
			}
		}

        String unitId = getUnitBuilder().createUnit(currency,
                QNameConstants.shares);
		XdmElement elem = this.instance.getOwnerDocument()
				.getElementById(unitId);
		if (elem instanceof Unit)
			this.registerUnit((Unit) elem);
		return unitId;
	}

	private void registerUnit(Unit unit) {
		if (unit == null)
			return;

		if (this.unitMap == null)
			this.unitMap = new HashMap<String, Unit>();

		if (unit != null)
			this.unitMap.put(unit.getId(), unit);
	}

	/**
	 * Accepts "iso4217:XXX" (prefix case-insensitive) or a bare code. Any other prefix gives null.
	 * A bare value that is not a known code is mapped through currencyCodeOf, and null is returned
	 * when that mapping yields nothing.
	 */
	private QName parseCurrency(String str) {
		if (StringUtils.isEmpty(str))
			return null;

		int pos = str.indexOf(":");
		boolean hasPrefix = false;
		if (pos != -1) {
			String prefix = str.substring(0, pos);

			if (prefix.equalsIgnoreCase("iso4217")) {
				hasPrefix = true;
			} else
				return null;

			str = str.substring(pos + 1);
		}
		if (!hasPrefix && !Currencies.IsValidCode(str)
				&& !(repository != null && repository.isValidCurrencyCode(str))) {
			String code = currencyCodeOf(str);
			if (!StringUtils.isEmpty(code))
				return IQName.get("http://www.xbrl.org/2003/iso4217", code);
			return null;
		}

		return IQName.get("http://www.xbrl.org/2003/iso4217", str);
	}

	private String getPerShareUnitId() {
		if (StringUtils.isEmpty(this.earningPerShareUnitId)) {
			this.earningPerShareUnitId = getUnitBuilder().createUnit(
					this.qnameDefaultCurrency, QNameConstants.shares);
		}

		return this.earningPerShareUnitId;
	}

	
	/**
	 * Facts are indexed by element name. A FactGroup, once built for a name by findDuplicate, must
	 * also receive every later fact, or the grouped lookup will miss them.
	 */
	void registerFact(Fact item) {
		QName name = item.getNodeName();
		List<Fact> list = (List<Fact>) factsByName.get(name);
		if (list == null) {
			list = new ArrayList<Fact>();
			factsByName.put(name, list);
		}

		list.add(item);

		FactGroup g = this.factGroups.get(name);
		if (g != null)
			g.addFact(item);
	}

	/**
	 * Matches only facts under the same parent element with XdtEqual2. A matching nil fact is
	 * detached from the tree but stays in factsByName.
	 */
	Fact findExistingFact(Fact item, XdmElement parent) {
		List<Fact> list = factsByName.get(item.getNodeName());
		if (list == null || list.size() <= 0)
			return null;

		for (Fact fact : list) {
			if (fact.getParent() != parent)
				continue;
			if (fact.XdtEqual2(item)) {
				if (fact.isNil()) {// 已经存在nil元素
					fact.getParent().removeChild(fact);
				} else {
					logDebug("find exists fact in instance: " + fact);
					return fact;
				}
			}
		}

		return null;
	}
	
	static boolean sameContext(Fact f1, Fact f2) {
		Context c1 = f1.getContext();
		Context c2 = f2.getContext();

		if (c1 == c2)
			return true;

		if (c1 == null || c2 == null)
			return false;

		// Contexts are compared by their wrapper, so two distinct context elements with equal
		// content count as the same context.
		return c1.getContextWrapper().equals(c2.getContextWrapper());
	}

	/**
	 * 查找布局中的重复信息
	 * 
	 * @param item
	 * @return
	 */
	Fact findDuplicate(Fact item) {
		QName name = item.getNodeName();

		XbrlConcept concept = null;

		List<Fact> list = factsByName.get(item.getNodeName());
		if (list == null || (list == null && list.size() <= 0))
			return null;

		// Above 200 facts of one name, lookup switches to a FactKey-hashed FactGroup. The group is
		// built lazily once and then kept current by registerFact.
		if (list.size() > 200) {
			FactGroup g = this.factGroups.get(name);
			if (g == null) {
				g = new FactGroup();
				this.factGroups.put(name, g);
				for (Fact fact : list)
					g.addFact(fact);
			}

			List<FactKey> keys = g.get(new FactKey(item));
			if (keys == null)
				return null;

			Fact fact;
			// Both branches scan newest first, so the most recently registered match wins.
			// Matching nil facts are removed from both the tree and the index along the way.
			for (int i = keys.size() - 1; i > -1; i--) {
				fact = keys.get(i).fact;
				if (fact.getParent() != item.getParent())
					continue;

				if (sameContext(fact, item)) { // 两个对象上下文一致,即在同一个组织节点及时间上
					if (fact.isNil()) {// 已经存在nil元素
						fact.getParent().removeChild(fact);
						removeFact(fact);
					} else {
						if (concept == null)
							concept = item.getConcept();

						// Numeric facts count as duplicates only when their units also match.
						// Non-numeric facts need only the same parent and context.
						if (concept != null && concept.isNumeric()) {
							if (fact.UEqual(item))
								return fact;
						} // 既不是是数字类型也不是重复的数字类型
						else
							return fact;
					}
				}
			}
		} else {
			Fact fact;
			for (int i = list.size() - 1; i > -1; i--) {
				fact = list.get(i);
				if (fact == null || item == fact)
					continue;
				if (fact.getParent() != item.getParent())
					continue;

				if (sameContext(fact, item)) { // 两个对象上下文一致,即在同一个组织节点及时间上
					if (fact.isNil()) {// 已经存在nil元素
						fact.getParent().removeChild(fact);
						removeFact(fact);
					} else {
						if (concept == null)
							concept = item.getConcept();

						if (concept != null && concept.isNumeric()) {
							if (fact.UEqual(item))
								return fact;
						} // 既不是是数字类型也不是重复的数字类型
						else
							return fact;
					}
				}
			}
		}

		return null;
	}

	void removeFact(Fact item) {
		List<Fact> list = factsByName.get(item.getNodeName());
		if (list != null) {
			list.remove(item);
		}
	}

	boolean isAllowed() {
		return true;
	}

	boolean isDisclosure() {
		return enabled;
	}
	
	public void setDisclosure(boolean value) {
		enabled = value;
	}
	
	public boolean isInternal() {
		return internalFlag;
	}
	
	public void setInternal(boolean flag) {
		internalFlag = flag;
	}
	
	private boolean isFactAllowed(XdmElement factElement, XbrlConcept concept,
			WdContentControl contentControl) {
		return true;
	}

	private void markModified() {
		this.instance.getOwnerDocument().setModified(true);
	}

	/**
	 * Looks the key up in the group's own values, then in values cached from facts, then
	 * recursively in the parent group. The walk stops when the parent id equals the group's own
	 * id, which prevents self-recursion on the root group with id "".
	 */
	private CellValue findCellValue(CellGroupContext context, String key) {
		CellValue cell = context.valuesByName.get(key);
		if (cell != null)
			return cell;

		if(context.otherValuesByName!=null){
			cell = context.otherValuesByName.get(key);
			if (cell != null)
				return cell;
		}

		String parentId = context.getParentId();
		if (parentId == null)
			parentId = "";

		if (!parentId.equals(context.getId())) {
			CellGroupContext parentContext = this.cellGroups.get(parentId);
			if (parentContext != null)
				return findCellValue(parentContext, key);
		}

		return null;
	}

	/**
	 * A null group id means the root group "". When no cell holds the key, the value of an already
	 * registered fact for the mapped concept under the group element is used instead, and it is
	 * cached in otherValuesByName.
	 */
	private CellValue loadCellValue(String groupId, String key) {
		if (groupId == null)
			groupId = "";

		CellGroupContext context = this.cellGroups.get(groupId);
		CellValue cell;
		if (context != null) {
			cell = findCellValue(context, key);
			if (cell != null)
				return cell;
		}

		IMapInfo mif = mapping.tryGetMapping(key);
		if (context != null && mif != null && mif instanceof MapItemType) {
			MapItemType mit = (MapItemType) mif;
			XbrlConcept n = this.instance.getOwnerDTS().getConcept(
					mit.getConcept());
			if (n != null) {
				List<Fact> list = factsByName.get(n.getQName());
				if (list != null && list.size() > 0) {
					XdmElement parent = null;
					if (!StringUtils.isEmpty(groupId))
						parent = this.instance.getOwnerDocument()
								.getElementById(groupId);
					else
						parent = this.instance;

					if (parent == null)
						return null;

					for (Fact f : list) {
						if (f.getParent() == parent) {
							cell = new CellValue();
							cell.setName(key);
							cell.setValue(f.getInnerText());
							cell.setGroupId(groupId);
							
							if (context.otherValuesByName==null)
								context.otherValuesByName = new HashMap<String, CellValue>();
							context.otherValuesByName.put(key, cell);
							
							return cell;
						}
					}
				}
			}
		}

		return null;
	}

	private IContentControl getContentControl(IWordDocument wordDocument,
			IMapInfo mapInfo, ArrayList<IMapInfo> removedMaps) {
		String name = mapInfo.getName();

		WdContentControl cc = null;

		try {
			cc = (WdContentControl) getRange(wordDocument, name);
		} catch (Exception e) {
			logger.error(e);
			// removedMaps is reassigned locally when null, so the caller sees the addition only if
			// it passed a non-null list.
			if (removedMaps == null)
				removedMaps = new ArrayList<IMapInfo>();
			removedMaps.add(mapInfo);
		}

		return cc;
	}

	void setServerContext(ServerContext serverContext) {
		// Validation defaults to on and follows the running params' isValidateFormula only when a
		// server context is given.
		this.validateEnabled = true;
		
		this.serverContext = serverContext;
		if (serverContext != null) {
			this.validateEnabled = serverContext.getRunningParams()
					.isValidateFormula();
			this.repository = serverContext.getRepository();
		}
	}
	
	static void logDebug(Object msg) {
		logger.debug(msg);
	}
	
	static void logError(Object msg) {
		logger.error(msg);
	}
}
