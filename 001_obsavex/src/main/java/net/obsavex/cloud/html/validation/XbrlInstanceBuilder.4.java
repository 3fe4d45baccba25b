package net.obsavex.cloud.html.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.xbrl.model.AddExtraXbrlElement;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.util.JSonHelper;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.DuplicateItem;
import org.xbrl.word.report.DuplicateSubItem;
import org.xbrl.word.report.ScenarioItem;
import org.xbrl.word.report.TupleCountValidator;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.WordProcessListener;
import org.xbrl.word.tagging.html.HtmlJsoupConverter;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.NamespaceDeclare;
import org.xbrl.word.utils.Decimal;
import system.lang.CLRString;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.Base64;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
	private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);
	
	/**
	 * 当前HTML页面。
	 */
	private HtmlPage htmlPage;
	
	/**
	 * 注释信息。
	 */
	private Map<String, String> notes;
	/**
	 * 是否保存nil值。
	 */
	private boolean cleanEmptyTuples;

	/**
	 * 映射中是否包含decimals。
	 */
	private boolean checkFlag;
	/**
	 * 映射中是否包含显示小数位。
	 */
	private boolean hasShowDecimals;
	/**
	 * 是否有元素的decimals
	 */
	private boolean hasItemDecimals;
	
	/**
	 * 自定义默认小数位数。
	 */
	private String currentName;
	/**
	 * 错误对象集合。
	 */
	private Map<Fact, DuplicateItem> duplicateItems = new HashMap<Fact, org.xbrl.word.report.DuplicateItem>();
	/**
	 * HTML文档。
	 */
	private ValueDocument valueDocument;
	private WordDocument wordDocument;

	/**
	 * 是否生成实例数据.
	 */
	private boolean buildFacts;
	/**
	 * 是否结束实例数据.
	 */
	private boolean finishInstance;
	boolean compareEnabled ;
	private boolean logValues;
	private XbrlUsage xbrlUsage;
	private SectionCustomInfo sectionCustomInfo;
	private TupleCountValidator tupleCountValidator;

	private String resolveDecimals(String str, BigDecimal scale,
			MapItemType mapItem) {
		// 理论值
		String d = "0";

		// currentName is loaded from configuration only once and then cached, with "" meaning not
		// configured. d takes the configured default only on this first call; later calls start
		// from "0".
		if (this.currentName == null) {
			String customDefaultDecimals = this.templateConfig.getValue(
					"xbrl", "custom_default_decimals");
			this.currentName = StringUtils.isNotEmpty(customDefaultDecimals) ? customDefaultDecimals
					: "";
			d = StringUtils.isEmpty(this.currentName) ? "0" : this.currentName;
		}

		// In gmjjNaming mode the fallback decimals follow a precedence. Explicit mapping decimals
		// win. Otherwise monetary and shares concepts get the configured default or 2, percent
		// items get 4, and concept-less items use their format style.
		if (gmjjNaming && mapItem != null) {
			String q = mapItem.getDecimals();
			if (!StringUtils.isEmpty(q)) {
				d = q;
			} else if (mapItem.getXbrlConcept() != null) {
				if (mapItem.isPercentItem())
					d = "4";

				XbrlConcept concept = mapItem.getXbrlConcept();
				if (concept != null
						&& (concept.isMonetaryItem() || concept.isSharesItem()))
					d = StringUtils.isEmpty(this.currentName) ? "2"
							: this.currentName;

			} else if (mapItem.isPercentItem()) {
				d = "4";
			} else {
				// Integer.MAX_VALUE from the format style means no decimals are set, so d keeps
				// its earlier value.
				int n = mapItem.getFormatStyle().getDecimals();
				if (n != Integer.MAX_VALUE) {
					d = Integer.toString(n);
				}
			}
		}

		// A non-empty value with a non-zero scale gets its decimals from the text itself; with
		// scale 1 it is the count of digits after the point, e.g. "12.345" gives 3.
		if (StringUtils.isEmpty(str) == false
				&& scale.compareTo(BigDecimal.ZERO) != 0) {
			int i = str.indexOf('.');
			if (scale.compareTo(BigDecimal.ONE) == 0) {
				return i != -1 ? Integer.toString(str.length() - i - 1) :
					// 当前没有decimals
					(!this.gmjjNaming && "0".equals(d)) ? "0" : d;
			} else {
				// Q=-Math.Log10(scale)
				int k = -(int) Math.log10(scale.doubleValue());

				if (k < 0) {
					if (i != -1)
						return Integer.toString(str.length() - i - 1);

					// For a scale above one and a whole-number text, trailing zeros lower the
					// decimals, but never below k. With scale 10000, "1200" gives max(-2, -4) =
					// -2.
					for (int x = str.length() - 1; x > -1; x--) {
						if (str.charAt(x) != '0')
							return Integer.toString(Math.max(
									-(str.length() - x - 1), k));
					}
					// Reached only when every character is '0', so the value carries no precision
					// and "INF" is returned.
					return "INF";
				} else {
					// Both branches compute the same thing. With no point, i is -1 and the result
					// is the full text length.
					return i == -1 ? Integer.toString(str.length() - i - 1)
							: Integer.toString(str.length() - i - 1);
				}
			}

		} else if (StringUtils.isEmpty(str) == false
				&& scale.compareTo(BigDecimal.ZERO) == 0) {
			// With a zero scale, the digits after the point still decide. Otherwise the fallback d
			// applies, and it is forced to "0" outside gmjjNaming mode.
			int i = str.indexOf('.');
			if (i != -1)
				return Integer.toString(str.length() - i - 1);
			// 当前没有decimals
			return (!this.gmjjNaming && "0".equals(d)) ? "0" : d;
		} else {
			// An empty text always yields "INF", whatever the scale or mapping.
			return "INF";
		}
	}

	/**
	 * Returns false if building throws. The word document is closed in every case, so this builder
	 * cannot be reused for another build that needs it open.
	 */
	boolean buildInstance(HtmlPage htmlPage, HtmlProcessContext context,
			boolean boolBuilderFact, boolean isFinished) {
		this.htmlPage = htmlPage;
		
		buildFacts = boolBuilderFact;
		finishInstance = isFinished;
		htmlContext = context;
		setServerContext(context != null ? context.getServerContext() : null);
		
		boolean flag = true;
		if(context != null && context.getValidateRequest() != null)
			degradeMode = context.getValidateRequest().isDowngradeVerify();

		// The report identity is checked only when facts are being generated, not for
		// validation-only passes.
		if (buildFacts) {
			checkReportIdentity(context);
		}

		XbrlUsage usage = null;
		try {
			if (context != null) {
				usage = context.getXbrlUsage();
				this.logValues = context.isSaveControlInfo();
			}
			buildInstanceDocument(htmlPage, usage);
		} catch (Exception e) {
			flag = false;
			logger2.error(e.getMessage());
			logger2.error(e);
			e.printStackTrace();
		} finally {
			if (this.wordDocument != null) {
				this.wordDocument.close();
			}
		}
		return flag;
	}

	@Override
	void onStart() {
		// Reports every concept that was given inconsistent values, then clears each reported
		// item.
		for (DuplicateItem entry : this.duplicateItems.values()) {
			
			DuplicateItem item = entry;
			MapItemType mapItem = item.getMapInfo() instanceof MapItemType ? (MapItemType) item
					.getMapInfo() : null;
			// For items keyed by their own caption reference, sub-items whose target fact has no
			// parent are dropped first. If every remaining fact sits under a distinct parent, each
			// value belongs to a different tuple, so the difference is not a conflict.
			if (mapItem != null
					&& StringUtils.equals(mapItem.getName(),
							mapItem.getKeyCode(KeyActionType.CaptionItemRef))) {
				Set<XdmNode> parents = new HashSet<XdmNode>();
				for (int i = item.getSubItems().size() - 1; i > -1; i--) {
					DuplicateSubItem subItem = (DuplicateSubItem) item.getSubItems().get(i);
					if (subItem.getTargetFact() == null)
						continue;

					if (subItem.getTargetFact().getParent() == null) {
						item.getSubItems().remove(i);
					} else {
						parents.add(subItem.getTargetFact().getParent());
					}
				}
				if (parents.size() == item.getSubItems().size())
					continue;
			}

			Set<String> distictValues = item.getDistictValues();
			MapItemType itemObj = item.getMapInfo() instanceof MapItemType ? (MapItemType) item
					.getMapInfo() : null;

			// 文字性质且页面为大段文本
			if (itemObj != null && item.getXbrlConcept() != null
					&& item.getXbrlConcept().isStringItem()) {
				// String items are compared as trimmed plain text. If they all reduce to one text,
				// the difference is only markup or whitespace and nothing is reported. The loop
				// stops as soon as two texts differ.
				Set<String> newSet = new HashSet<String>();
				for (String v1 : distictValues) {
					HtmlJsoupConverter vt = new HtmlJsoupConverter(
							this.wordDocument);
					v1 = vt.tryPlainText(v1);
					v1 = CLRString.trimAll(v1);
					
					newSet.add(v1);
					if (newSet.size() > 1)
						break;
				}
				if (newSet.size() == 1)
					continue;
			}

			if (itemObj != null && item.getXbrlConcept() != null
					&& item.getXbrlConcept().isSimpleNumeric()) {
				// Numeric items are skipped when every non-empty value parses to zero, so "0",
				// "0.00" and "0,000" are not reported as conflicting. A value that fails to parse
				// counts as non-zero.
				boolean nonZero = false;
				for (String v : distictValues) {
					if (StringUtils.isEmpty(v))
						continue;
					BigDecimal value = Decimal.parse(StringUtils.replace(v, ",",
							""));
					if (value == null || BigDecimal.ZERO.compareTo(value) != 0) {
						nonZero = true;
						break;
					}
				}
				if (nonZero == false)// 都是0
					continue;
			}

			String cellName = null;
			if (item.getMapInfo() != null) {
				cellName = item.getMapInfo().toString();
			}

			// Without a mapping name, the concept label is used, with the period appended after
			// "@" when the fact has a context.
			if (StringUtils.isEmpty(cellName)) {
				XbrlConcept xbrlConcept = item.getFirstFact().getConcept();
				cellName = getLabel(this.getTaxonomySet(), xbrlConcept);
				Context context = item.getFirstFact().getContext();
				if (context != null) {
					Pair periodPair = context.getPeriodDuration();
					cellName = new StringBuilder(String.valueOf(cellName)).append("@")
							.append((String) periodPair.getValue()).toString();
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append("“").append(cellName).append("”出现前后不一致的")
					.append(item.getDistinctValueCount()).append("个取值，");
			int i = 0;
			for (String v : distictValues) {
				// The values are separated by "、", and the last one is followed by "，" before the
				// closing advice.
				sb.append(v).append(++i == distictValues.size() ? "，" : "、");
			}

			sb.append("请注意修改");
			String msg = sb.toString();
			XbrlMessage message = new XbrlMessage("DUPLICATE", msg,
					MsgLevel.Error, null);
			message.setTag(item);
			this.sendMessage(message);
			// 清空实例
			item.PostClear();
		}
	}

	void reportDiff(ContentOutControlInfo info) {
		if (info.IsDiff == true) {
			String text = this.getLabel(info.TargetFact);
			StringBuilder sb = new StringBuilder();
			sb.append("“").append(text).append("” ").append("单元格内:").append(info.cellText)
					.append("，").append("控件内:").append(info.controlText);

			String msg = sb.toString();
			XbrlMessage message = new XbrlMessage("OUT_CC", msg,
					info.msgLevel, null);
			message.setTargetFact(info.TargetFact);
			sendMessage(message);
		}
	}
	
	private void reportForbiddenSection(MapSection section, boolean customize){
		if(section == null)
			return;
		
		XbrlMessage message = new XbrlMessage(
				"COMMON",
				new StringBuilder(String.valueOf(customize ? "禁止定制模块：" : "禁止隐藏模块："))
						.append(section.getTitle()).toString(),
				MsgLevel.Error,
				null);
		message.setTag(section.getName());
		sendMessage(message);
	}

	/**
	 * Only the characters '0', '.' and ',' are allowed. Null and the empty string both count as
	 * zero.
	 */
	private boolean isZeroValue(String zeroValue) {
		if (zeroValue != null) {
			int len = zeroValue.length();
			for (int i = 0; i < len; ++i) {
				char c = zeroValue.charAt(i);
				if (c != '0' && c != '.' && c != ',')
					return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * This always returns false, so the early-return branch in buildInstanceDocument is never
	 * taken. Its only effect is setting cleanEmptyTuples for regular templates.
	 */
	private boolean updateErrorAssertions() {
		if (mapping.isRegularTemplate(true)) {
			this.cleanEmptyTuples = true;

		}

		return false;
	}

	private void putScenarioKey(HtmlPage htmlPage) {
		if(htmlPage == null || StringUtils.isEmpty(htmlPage.getScenarioName())) {
			return;
		}
		// The scenario key is stored only when page scenarios exist. The parameter name comes from
		// configuration, with a built-in default.
		if(this.htmlContext.getXdbParams().getPageScenario(true) == null || this.templateConfig == null) {
			return;
		}
		String socialNo = this.templateConfig.getValue("common", "chapter.context.occ.value");
		if(StringUtils.isEmpty(socialNo)) {
			socialNo = "SheBaoZuHeDaiMa";
		}
		this.htmlContext.getXdbParams().put(socialNo, htmlPage.getScenarioKey());
	}
	void buildInstanceDocument(HtmlPage htmlPage, XbrlUsage usage)
			throws Exception {
		if(this.validateResult == null)
			this.validateResult = htmlPage.validateResult;
		// usage must not be null here, although buildInstance passes null when there is no
		// context.
		compareEnabled = usage.contains(XbrlUsage.Validate);
		
		qnameDefaultCurrency = system.qizx.xdm.IQName.getQName(
				this.monenyCode, "http://www.xbrl.org/2003/iso4217");

		// The empty-name group is registered before any mapping is processed, so cells without a
		// group name resolve to the default group.
		this.cellGroups.put("", this.defaultGroup);
		xbrlUsage = usage;
		this.applyConceptAttributes = xbrlUsage
				.contains(XbrlUsage.Validate);
		if (htmlPage.getDocument() == null)
			return;
		if (htmlPage.getDocument() == null) {
			logger2.error("当前工作文档没有找到：" + htmlPage.getFileName());
			return;
		}
		
		this.sourceId = htmlPage.getFileName();
		this.valueDocument = htmlPage.getDocument();
		this.valueDocument.updateOrders();

		DocumentMapping mapping = htmlPage.getMapping();
		this._template = htmlPage.getTemplate();

		if (mapping == null) {
			XbrlMessage message = new XbrlMessage();
			message.setMessage("Word报告中没有找到映射信息！");
			this.sendMessage(message);
			return;
		}

		// This reads the mapping's save-nils flag before the mapping is parsed, and
		// updateErrorAssertions may override it afterwards.
		this.cleanEmptyTuples = mapping.isSaveNils();

		this.mapping = mapping;
		this.mapping.setTemplate(this._template);
		this.mapping.setTaxonomySet(htmlPage.getTaxonomySet());
		if (mapping != null && mapping.getVersion() != null
				&& htmlPage.getNormalVersion() != null
				&& mapping.getVersion().compareTo(htmlPage.getNormalVersion()) < 0) {
			warnNotUpgraded();
		}

		if (mapping.isOptimized() && !mapping.isCompleted()) {
			XbrlMessage msg = new XbrlMessage("COMMON",
					"映射信息未补齐，数据抽取验证不完整！", MsgLevel.Fatal, null);

			sendMessage(msg);
		}

		mapping.parse();

		checkFlag = mapping.containsDecimals();

		hasShowDecimals = mapping.containsShowDecimals();
		
		hasItemDecimals = mapping.containsItemDecimals();
		
		//tuple validate;
		this.tupleCountValidator = new TupleCountValidator(this);

		if(this.compareEnabled) {
			this.instance.setAttribute("xmlns:gbc", "http://www.vendor.example");
		}
		
		for (Object objDeclare : mapping.getNamespaceDeclares()) {
			NamespaceDeclare declare = (NamespaceDeclare) objDeclare;
			if (declare.IsEmpty())
				continue;
			// An empty prefix is set as an attribute named by that empty prefix, not as "xmlns".
			if (StringUtils.isEmpty(declare.Prefix))
				this.instance.setAttribute(declare.Prefix,
						declare.NamespaceURI);
			else {
				String key = new StringBuilder("xmlns:").append(declare.Prefix).toString();
				this.instance.setAttribute(key, declare.NamespaceURI);
			}
		}

		if (this._report.getReportSetting() != null) {
			this._report.getReportSetting().setXbrlInstance(this.instance);
		}
		putScenarioKey(htmlPage);//put scenario key
		// The order is identifier, then contexts, then units, then template and file items. Later
		// steps depend on the contexts and units created here.
		if(this.buildFacts) {
			applyStockCodeIdentifier();
			initContexts(mapping);
			initStandardUnits();

			buildTemplateItems();

			buildReportFileItems();

			
			if(this.htmlContext.getXdbParams() != null) {
				List<PageScenario> pageScenarios = htmlContext.getXdbParams().getPageScenario(true);
				if(pageScenarios != null && this.templateConfig != null) {
					String socialNo = this.templateConfig.getValue("common", "chapter.context.occ.value");
					if(StringUtils.isEmpty(socialNo)) {
						socialNo = "SheBaoZuHeDaiMa";
					}
					String scenarioKey = "XBRL2WORD:SCENARIO";
					List<ScenarioItem> items = new ArrayList<ScenarioItem>(pageScenarios.size());
					for(PageScenario scenario: pageScenarios) {
						ScenarioItem item = new ScenarioItem();
						item.setScenarioKey(scenario.getScenarioName());
						item.setScenarioValue(scenario.getScenarioValue());
						item.addParameter(socialNo, scenario.getScenarioKey());
						items.add(item);
					}
					// Scenarios are written as a document-level comment: the fixed key, a space,
					// then the scenario list as JSON.
					StringBuilder text = new StringBuilder(scenarioKey).append(" ").append(JSonHelper.fromObject(items));
					XdmComment comment = this._instance.getOwnerDocument().createComment(text.toString());
					this._instance.getOwnerDocument().appendChild(comment);
				}
			}
			if(this._report.getReportSetting() != null && this._report.getReportSetting().getWordProcessListener() != null) {
				for(Object objListener : this._report.getReportSetting().getWordProcessListener()) {
					WordProcessListener p = (WordProcessListener) objListener;
					p.beforeBuildInstance(this.wordDocument, this, this.instance);
				}
				//更新factsByName
				this.factsByName = this.instance.getAllFacts(true);
			}
		}
	
		this.sectionCustomInfo = new SectionCustomInfo(this.mapping);
		buildRequiredControls(htmlPage, this.valueDocument);

		String validateSectionName = this.validateResult != null ? this.validateResult.getValidateSectionName() :null;
		if (updateErrorAssertions()) {
			if (this.flagE == null)
				this.flagE = true;
			if(mapping.getMapItems().size() == 1 && mapping.getMapItems().get(0) instanceof MapTuple) {
				//保存一条nil记录。
				MapTuple tuple = (MapTuple)mapping.getMapItems().get(0);
				XbrlConcept tupleConcept = this._dts.getConcept(tuple.getConcept());
				if(tupleConcept != null) {
					Fact emptyTuple = this._instance.createFact(tupleConcept.getQName());
					emptyTuple.setNil(true);
					this._instance.appendChild(emptyTuple);
				}
			}
			return;
		}else{
			this.flagE = false;//重置标志.
		}
		// A semicolon-separated list of section names limits building to those sections. Otherwise
		// every top-level mapping is built, except those outside the page's own mapping when one
		// is given.
		if(StringUtils.isEmpty(validateSectionName) == false){
			
			String[] names = StringUtils.split(validateSectionName, ';');
			for(String name : names){
				IMapInfo mapInfo = mapping.getMapping(name);
				if (mapInfo != null) {
					buildMapping(mapInfo, mapping, this.instance);
				}
			}
		}else{
	
			List mapItems = mapping.getMapItems();
			int len = mapItems.size();
	
			for (int x = 0; x < len; x++) {
				IMapInfo mapInfo = (IMapInfo) mapItems.get(x);
				if (mapInfo != null) {
					if (htmlPage.getPageMapping() != null
							&& htmlPage.getPageMapping().contains(
									mapInfo.getName()) == false) {
						continue;
					}
					buildMapping(mapInfo, mapping, this.instance);
				}
			}
		}

		// Extra elements, enum normalization, duplicate checks, notes and tuple normalization run
		// only when the instance is being finished, after all mappings are built.
		if(this.finishInstance){
			addExtraXbrlElements(mapping);//添加额外需要的值；
			applyEnumNormalization();
			checkDuplicateSections();
			
			//添加注释信息
			if(this.notes != null) {
			
				String infos = JSonHelper.fromObject(this.notes);
				// The notes are stored as a comment of the form "NOTES=" followed by the Base64 of
				// their UTF-8 JSON.
				String key = new StringBuilder("NOTES=").append(Base64.encode(infos.getBytes(CLRString.UTF8))).toString();
				XdmComment comment = this._instance.getOwnerDocument().createComment(key);
				this._instance.getOwnerDocument().appendChild(comment);
			}
			for(XdmNode node = this._instance.getFirstChild(); node != null; node = node.getNextSibling()){
				if(node instanceof Fact){
					Fact fact = (Fact)node;
					if(fact != null && fact.isTuple()) {
						XbrlHelper.normalizeTuple(fact);
					}
				}				
			}
			
			// Before mapping rules are built, the mapping is switched to the instance DTS.
			if(this.compareEnabled && this.validateEnabled){
				this.mapping.setTaxonomySet(this._dts);
				if(StringUtils.isEmpty(validateSectionName) == false) {
					String[] names = StringUtils.split(validateSectionName, ';');
					for(String name : names){
						IMapInfo mapInfo = mapping.getMapping(name);
						if (mapInfo != null) {
							buildMappingRules(mapInfo);
						}
					}
				}else {
					buildMappingRules((IMapInfo) this.mapping);
				}
			}
			checkTextStyle();
		}
	}
	
	private void addExtraXbrlElements(DocumentMapping mapping) {
		HtmlProcessContext ctx = this.getHtmlProcessContext();
		// Each extra element is counted as empty text, unknown concept, already present or added.
		// A failure in one element is logged and does not stop the rest.
		if(ctx == null || ctx.getExtraXbrlElements().isEmpty()) {
			return;
		}
		
		int total = ctx.getExtraXbrlElements().size();
		int exist = 0, add = 0, notFound = 0, empty = 0;
		
		Map<IQName, List<Fact>> facts = this._instance.getAllFacts(false);
		ContextBuilder cb = this.getContextBuilder(mapping);
		
		for(AddExtraXbrlElement info : ctx.getExtraXbrlElements()){
			if(StringUtils.isBlank(info.getText())) {
				++empty;
				continue;
			}
			
			XbrlConcept concept = this._dts.getConcept(info.getConceptName());
			if(concept == null) {
				++notFound;
				continue;
			}
			
			try {
				MapItemType item = new MapItem(mapping);
				if(StringUtils.isNotBlank(info.getFundClass())) {
					AxisValue axisValue = new AxisValue();
					axisValue.occRef = info.getFundClass();
					item.addAxisValue(axisValue);
				}
				
				// context
				String contextRef = cb.build(concept, item);
				List<Fact> list = facts.get(concept.getQName());
				// A fact counts as existing only if it has non-empty text and exactly the computed
				// context. An empty fact in the same context still leads to a new fact being
				// added.
				if(list != null && list.size() > 0) {
					boolean found = false;
					for(Fact value: list) {
						if(StringUtils.isEmpty(value.getInnerText())) {
							continue;
						}
						String ctxRef = value.getAttributeValue(QNameConstants.contextRef);
						if(ctxRef.equals(contextRef)) {
							++exist;
							found = true;
							break;
						}
						
					}
					if(found) continue;//exists
				}
				
				//添加一个元素
				Fact fact = this._instance.createFact(concept.getQName());
				fact.setInnerText(info.getText());
				this._instance.appendChild(fact);
				//设置
				if(!StringUtils.isEmpty(contextRef)) {
					fact.setAttribute("contextRef", contextRef);
				}
				// New facts are put in the local index, so a later duplicate in the same extra
				// list is found as existing.
				if(list == null) {
					list = new ArrayList<Fact>();
					facts.put(concept.getQName(), list);
				}
				list.add(fact);
				++add;
			} catch(Exception e) {
				logger2.error("添加额外元素发生异常！！！！");
				e.printStackTrace();
			}
		}
		
		if(logger2.isInfoEnabled()) {
			logger2.info(new StringBuilder("追加公告头元素:总计(").append(total)
					.append("),已存在(").append(exist)
					.append("),追加(").append(add)
					.append("),未知(").append(notFound)
					.append("),空值(").append(empty)
					.append(")").toString());
		}
	}
}
