/*
 * Turns a report instance built from a Word or HTML document into a cleaned XBRL instance, then
 * zips it with its attachments for download. process chooses between a full rebuild through
 * processReport and zipping the storage as it is. processReport resolves the output names from the
 * naming patterns and builds a new document from the source contexts, units and facts, remapping
 * tagged facts to standard concepts. It then adds region HTML as facts, cleans and renames
 * contexts, rewrites the storage entries and writes the zip. afterFromWord takes the listener path
 * instead: reprocessReport remaps facts inside the source instance itself. The naming settings are
 * loaded only by setTemplatePath, and buildOutputDocument must run before applyRegionControls and
 * normalizeContextIds, because both work on outputInstance and the current-period context ids.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.api.data.IndexLine;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.Html2PlainText;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.PlainTextMode;
import net.obsavex.cloud.html.validation.XbrlBuilderBase;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.FootnoteLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.common.util.JSonHelper;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.IBuilder;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.UnitBuilder;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.WordProcessListener;
import org.xbrl.word.tagging.html.HtmlJsoupConverter;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IExtendRegion;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.utils.Decimal;
import net.obsavex.cloud.data.velocity.StringHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.api.util.time.Date;
import system.qizx.extensions.XmlHelper;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.Base64;

/**
 * 将Workbook处理成实例文档.
 */
public class XbrlFileProcessor implements IBuilder,WordProcessListener {
	private static final Logger log = LoggerFactory.getLogger(XbrlFileProcessor.class);
	/**
	 * Supplies the handle and the shift flag that choose the processing path; response receives
	 * the download description or the error message.
	 */
	private final HtmlProcessRequest request;
	private final HtmlProcessResponse response;
	private String templatePath;
	private String reportType;
	/**
	 * Source instance; set by setInstance, afterFromWord, processReport and reprocessReport, and
	 * read but never changed by buildOutputDocument.
	 */
	private XbrlInstance instance;
	private TaxonomySet taxonomySet;

	XbrlInstance getInstance() {
		return instance;
	}

	/**
	 * Substring replacements applied to every context id by normalizeContextIds; the two keys that
	 * map to an empty string are simply deleted from ids. HashMap iteration order is not fixed, so
	 * results stay stable only while no key contains another key or is produced by another
	 * replacement.
	 */
	private Map<String, String> replacements = new HashMap<String, String>();
	/**
	 * Ids of the current-period duration and instant contexts, filled by buildContextIds; region
	 * facts use them and the IBuilder getters return them.
	 */
	private String durationContextId;
	private String instantContextId;
	/**
	 * Set by setTemplatePath when a naming pattern holds {COMPANY_NAME@1} or {COMPANY_CODE}; the
	 * flag can only turn true, never back to false.
	 */
	private boolean hasCompanyNameTokens;
	private boolean hasPlainCompanyName;
	/**
	 * Stays null when the template folder has no template.ini; processReport then skips attachment
	 * concepts and the attachment naming rule.
	 */
	private IniReader templateIni;
	private String occNamespace;
	private String occLocation;
	private String dataPath;
	private String reportId;
	private String stockCode;
	private String companyId;
	private String companyName;
	private String companyNameAlt;
	private String compCode;

	/**
	 * Builds or finds the current-period contexts through the ContextBuilder: the duration one
	 * spans report start to end date, and the instant one passes a null start. With a null mapping
	 * the ids keep their earlier values.
	 */
	private void buildContextIds(DocumentMapping mapping) {
		if (mapping != null) {
			ContextBuilder contextBuilder = getContextBuilder(mapping);
			this.durationContextId = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
			this.instantContextId = contextBuilder.build(null, getPeriodEndDate());
		}
	}

	public void setInstance(XbrlInstance instance) {
		this.instance = instance;
	}

	/**
	 * Also fills replacements, which normalizeContextIds applies to every context id in the output
	 * instance.
	 */
	public XbrlFileProcessor(ReportSetting setting, HtmlProcessRequest request, HtmlProcessResponse response) {
		this.reportSetting = setting;
		this.request = request;
		this.response = response;
		this.replacements.put("母公司", "mu");
		this.replacements.put("实际值", "sjz");
		this.replacements.put("估计值", "gjz");
		this.replacements.put("预测值", "ycz");
		this.replacements.put("调整前的值", "tzq");
		this.replacements.put("调整后的值", "tzh");
		this.replacements.put("调整前值", "tzq");
		this.replacements.put("调整后值", "tzh");
		this.replacements.put("更正前的值", "gzq");
		this.replacements.put("更正后的值", "gzh");
		this.replacements.put("股改前", "ggq");
		this.replacements.put("股改后", "ggh");
		this.replacements.put("计划值", "jhz");

		this.replacements.put("调节前的值", "tjqdz");
		this.replacements.put("调节后的值", "tjhdz");
		this.replacements.put("调节前值", "tjqz");
		this.replacements.put("调节后值", "tjhz");

		this.replacements.put("按照新会计准则进行调节", "axCastj");
		this.replacements.put("旧会计准则", "jCas");
		this.replacements.put("本期期末公布日前第五个交易日末的值", "bqmgbqd5jyrmdz");
		this.replacements.put("不确定", "bqd");
		this.replacements.put("ShuJuZhuangTaiLeiXing", "");
		this.replacements.put("KuaiJiZhuTiLeiXing", "");
	}

	boolean hasCompanyNameTokens() {
		return this.hasCompanyNameTokens;
	}

	boolean hasPlainCompanyName() {
		return this.hasPlainCompanyName;
	}

	/**
	 * Reads entry location, zip and xbrl naming patterns and the schemaLocation pair from the
	 * [xbrl] section of config.ini. template.ini then fills only the values that are still empty,
	 * so config.ini wins. An IOException is printed and the method returns normally, leaving
	 * whatever was read so far.
	 */
	public XbrlFileProcessor setTemplatePath(String tempPath) {
		this.templatePath = tempPath;
		final String configPath = StorageGate.makePath(tempPath, "config.ini");
		IniReader iniReader = null;
		try {
			iniReader = new IniReader(configPath);
			this.entryLocation = iniReader.getValue("xbrl", "entry_location");
			this.zipFileNaming = iniReader.getValue("xbrl", "zip_file_naming");
			this.xbrlFileNaming = iniReader.getValue("xbrl", "xbrl_file_naming");
			this.occNamespace = iniReader.getValue("xbrl", "occ_namespaceURI");
			this.occLocation = iniReader.getValue("xbrl", "occ_location");

			// 读取template.ini的命名规则
			String iniPath = StorageGate.makePath(tempPath, "template.ini");
			// template.ini is optional; when present it is also kept for the attachment and
			// plain-text settings that processReport reads later.
			File iniFile = new File(iniPath);
			if (iniFile.exists()) {
				IniReader _iniReader = new IniReader(iniPath);
				this.templateIni = _iniReader;

				if (StringUtils.isEmpty(entryLocation)) {
					this.entryLocation = _iniReader.getValue("xbrl", "entry_location");
				}

				if (StringUtils.isEmpty(zipFileNaming)) {
					this.zipFileNaming = _iniReader.getValue("xbrl", "zip_file_naming");
				}

				if (StringUtils.isEmpty(xbrlFileNaming)) {
					this.xbrlFileNaming = _iniReader.getValue("xbrl", "xbrl_file_naming");
				}

				if (StringUtils.isEmpty(this.occNamespace)) {
					this.occNamespace = _iniReader.getValue("xbrl", "occ_namespaceURI");
				}

				if (StringUtils.isEmpty(this.occLocation)) {
					this.occLocation = _iniReader.getValue("xbrl", "occ_location");
				}

			}

			// A pattern such as "CN_{COMPANY_CODE}.xml" sets hasCompanyNameTokens, and
			// "{COMPANY_NAME}" sets hasPlainCompanyName; both patterns are checked and the results
			// are OR-ed together.
			if (this.xbrlFileNaming != null) {
				this.hasCompanyNameTokens |= this.xbrlFileNaming.contains("{COMPANY_NAME@1}");
				this.hasPlainCompanyName |= this.xbrlFileNaming.contains("{COMPANY_NAME}");
				this.hasCompanyNameTokens |= xbrlFileNaming.contains("{COMPANY_CODE}");
			}
			if (this.zipFileNaming != null) {
				this.hasCompanyNameTokens |= this.zipFileNaming.contains("{COMPANY_NAME@1}");
				this.hasPlainCompanyName |= this.zipFileNaming.contains("{COMPANY_NAME}");
				this.hasCompanyNameTokens |= zipFileNaming.contains("{COMPANY_CODE}");
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return this;
	}

	public XbrlFileProcessor setDataPath(String tempPath) {
		this.dataPath = tempPath;
		return this;
	}

	public XbrlFileProcessor setReportId(String id) {
		this.reportId = id;
		return this;
	}

	public XbrlFileProcessor setReportType(String reportType) {
		this.reportType = reportType;
		return this;
	}

	public XbrlFileProcessor setStockCode(String stockCode) {
		this.stockCode = stockCode;
		return this;
	}

	public String getCompCode() {
		return this.compCode;
	}

	public void setCompCode(String compCode) {
		this.compCode = compCode;
	}

	/**
	 * The company values set here are consumed only by resolvePlaceholders when it builds the file
	 * names.
	 */
	XbrlFileProcessor setCompanyId(String companyId) {
		this.companyId = companyId;
		return this;
	}

	XbrlFileProcessor setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	XbrlFileProcessor setCompanyNameAlt(String companyNameAlt) {
		this.companyNameAlt = companyNameAlt;
		return this;
	}

	private ServerContext serverContext;
	private XbrlStorage storage;
	private XmtTemplate template;
	private DocumentMapping documentMapping;
	private WordDocument wordDocument;
	/**
	 * The rebuilt instance inside outputDocument in processReport; in reprocessReport it is the
	 * source instance itself.
	 */
	private XbrlInstance outputInstance;
	/**
	 * Found lazily by buildOutputDocument and kept across calls; while empty, no fact is filtered
	 * by namespace.
	 */
	private String obsavexNamespace;

	public XbrlFileProcessor setServerContext(ServerContext ctx) {
		this.serverContext = ctx;
		return this;
	}

	public XbrlFileProcessor setStorage(XbrlStorage storage) {
		this.storage = storage;
		return this;
	}

	private XbrlDocument outputDocument;

	/**
	 * Builds a new output document: imports the instance shell, keeps top-level comments,
	 * schemaRefs (or the configured entry), contexts and units, then copies facts. Mapped facts
	 * are copied under their standard concepts and obsavex-namespace facts are dropped. Finally,
	 * obsavex attributes are removed from every fact.
	 */
	private void buildOutputDocument() {
		// The new document uses the source DTS, so concepts, schemas and the obsavex namespace all
		// resolve against the same taxonomy.
		this.taxonomySet = this.instance.getOwnerDTS();

		// The new document shares the source base URI and name table, so names and namespaces
		// added later come from the same table.
		XbrlDocument document = new XbrlDocument(this.instance.getOwnerDocument().getBaseURI(), this.instance.getOwnerDocument().getNameTable());
		this.outputDocument = document;
		document.setSchemas(this.taxonomySet);

		try {
			// A shallow import (deep flag false) copies only the root element; the children are
			// rebuilt one by one below.
			this.outputInstance = (XbrlInstance) document.importNode(this.instance, false);
		} catch (DataModelException ex) {
			ex.printStackTrace();
			// Fallback when the import fails: a fresh root that redeclares each prefixed in-scope
			// namespace; the default namespace, with its empty prefix, is not redeclared.
			this.outputInstance = document.createXbrlInstance();
			NamespaceContext nsCtx = new NamespaceContext();
			this.instance.addInScopeNamespacesTo(nsCtx);
			int total = nsCtx.size();
			for (int i = 0; i < total; i++) {
				String nsUri = nsCtx.getNamespaceURI(i);
				String prefix = nsCtx.getPrefix(i);
				if (!StringUtils.isEmpty(prefix))
					this.outputInstance.setAttribute("xmlns:" + prefix, nsUri);
			}
		}

		this.outputInstance.setOwnerDTS(this.taxonomySet);
		// Source top-level comments are appended after this root, so in the output they follow the
		// root element.
		document.appendChild(this.outputInstance);

		XdmNode child = this.instance.getOwnerDocument().getFirstChild();
		while (child != null) {
			if (child.getNodeType() == XdmNodeType.Comment) {
				try {
					document.appendChild(document.importNode(child, true));
				} catch (DataModelException ex) {
					ex.printStackTrace();
				}
			}
			child = child.getNextSibling();
		}

		// The obsavex namespace is detected only when exactly one in-scope namespace contains
		// "obsavex.net", has elements in the taxonomy and has a prefix. With zero or several
		// candidates it stays empty and no facts are filtered.
		if (StringUtils.isEmpty(this.obsavexNamespace)) {
			List<String> candidates = new ArrayList<String>();
			NamespaceContext nsCtx = new NamespaceContext();
			this.instance.addInScopeNamespacesTo(nsCtx);
			int total = nsCtx.size();
			for (int i = 0; i < total; i++) {
				String nsUri = nsCtx.getNamespaceURI(i);
				if (nsUri.contains("obsavex.net")) {
					XbrlSchema schema = this.taxonomySet.getSchema(nsUri);
					if (schema != null && schema.getElements().size() > 0)
						if (!StringUtils.isEmpty(this.instance.getPrefixOfNamespace(nsUri)))
							candidates.add(nsUri);
				}
			}
			if (candidates.size() == 1) {
				this.obsavexNamespace = candidates.get(0);
			}
		}

		if (!StringUtils.isEmpty(this.obsavexNamespace)) {
			// Replaced by the name table's own copy of the string, which is then used for the
			// namespace comparisons on facts.
			this.obsavexNamespace = this.instance.getOwnerDocument().getNameTable().add(this.obsavexNamespace);
		}

		// With entry_location configured, one schemaRef pointing to it replaces the source ones.
		// Otherwise the source schemaRefs are copied in order, and the scan stops at the first
		// context.
		String entry = this.entryLocation;
		if (StringUtils.isEmpty(entry)) {
			XdmNode node = this.instance.getFirstChild();
			while (node != null) {
				if (node.isElement()) {
					if ((node instanceof SchemaRef)) {
						SchemaRef schemaRef = (SchemaRef) node;
						SchemaRef insSchemaRef = this.outputInstance.createSchemaRef(schemaRef.getHref());
						this.outputInstance.appendChild(insSchemaRef);
					} else {
						if ((node instanceof Context)) {
							break;
						}
					}

				}

				node = node.getNextSibling();
			}
		} else {
			SchemaRef insSchemaRef = this.outputInstance.createSchemaRef(entry);
			this.outputInstance.appendChild(insSchemaRef);
		}

		// Contexts and then units are copied in full before any fact, giving the order schemaRef,
		// contexts, units, facts; namespace declarations already in scope are dropped from each
		// copy.
		for (Context context : this.instance.getContexts()) {
			try {
				XdmElement node = (XdmElement) this.outputInstance.appendChild(document.importNode(context, true));

				XmlHelper.removeRedundantNamespaceDecl(node);
			} catch (DataModelException ex) {
				ex.printStackTrace();
			}
		}

		for (Unit unit : this.instance.getUnits()) {
			try {
				XdmElement node = (XdmElement) this.outputInstance.appendChild(document.importNode(unit, true));

				XmlHelper.removeRedundantNamespaceDecl(node);
			} catch (DataModelException ex) {
				ex.printStackTrace();
			}
		}

		// Runs once contexts and units exist in outputInstance, since getContextBuilder binds a
		// new builder to that instance; with no mapping the ids are left unchanged.
		buildContextIds(this.documentMapping);

		XdmComment comment = document.createComment("Report facts");
		this.outputInstance.appendChild(comment);

		// Only direct children of the source root are visited; tuple children are handled inside
		// copyFact. The tag comes from the attribute, or else from getTag when that is a String.
		XdmNode child2 = this.instance.getFirstChild();
		while (child2 != null) {
			if ((child2 instanceof Fact)) {
				Fact fact = (Fact) child2;

				String tag = fact.getAttributeValue(WordDocument.obsavexTag);
				if (StringUtils.isEmpty(tag)) {
					if ((fact.getTag() instanceof String)) {
						tag = (String) fact.getTag();
					}
				}

				boolean isMapped = false;

				// A mapped fact is copied once per concept in its '|' list, so one source fact can
				// become several output facts. A MapSection whose option target equals the fact's
				// own prefixed name, or a list that resolves to no concept, falls through to the
				// plain copy below.
				if ((!StringUtils.isEmpty(tag)) && (this.documentMapping != null)) {
					IMapInfo mapInfo = this.documentMapping.getMapping(tag);
					if ((mapInfo instanceof MapInfo)) {
						MapInfo mi = (MapInfo) mapInfo;
						if (!StringUtils.isEmpty(mi.getStdConcept())) {
							if (!(mi instanceof MapSection) || !StringUtils.equals(fact.getPrefixedName(), ((MapSection) mi).getOptionTargetConcept())) {
								for (XbrlConcept mcpt : resolveConcepts(mi.getStdConcept())) {
									copyFact(fact, mcpt, this.outputInstance, mi);
									isMapped = true;
								}

								if (isMapped) {
									child2 = child2.getNextSibling();
									continue;
								}
							}
						}
					}
				}

				try {
					// facts in the obsavex namespace are not copied
					if ((this.obsavexNamespace == null) || (!StringUtils.equals(this.obsavexNamespace, fact.getNamespaceURI()))) {
						XdmNode node = document.importNode(fact, true);
						this.outputInstance.appendChild(node);
					}
				} catch (DataModelException ex) {
					ex.printStackTrace();
				}
			}
			child2 = child2.getNextSibling();
		}

		XdmNode child3 = this.instance.getFirstChild();
		while (child3 != null) {
			if ((child3 instanceof FootnoteLink)) {
			}
			child3 = child3.getNextSibling();
		}

		// These attributes are stripped from every output fact, nested ones included, since
		// getAllFacts is called with true.
		IQName obsavexTagQName = IQName.get("http://www.obsavex.net", "tag");
		IQName obsavexMoreQName = IQName.get("http://www.obsavex.net", "otherTags");
		IQName obsavexIdQName = IQName.get("http://www.obsavex.net", "id");

		Map<QName, List<Fact>> factMaps = this.outputInstance.getAllFacts(true);
		for (List<Fact> facts : factMaps.values()) {
			for (Fact fact : facts) {
				fact.removeAttributeNode(obsavexTagQName);
				fact.removeAttributeNode(obsavexMoreQName);
				fact.removeAttributeNode(obsavexIdQName);
				fact.removeAttributeNode(WordDocument.gbcAddr);
			}
		}
	}

	private ContextBuilder contextBuilder;
	private HtmlReport report;

	/**
	 * Cached builder, recreated with buildNew set whenever a non-null mapping differs from the one
	 * it was built for; a null mapping keeps the current builder. Each builder is bound to the
	 * outputInstance current at creation.
	 */
	public ContextBuilder getContextBuilder(DocumentMapping mapping) {
		if (this.contextBuilder == null) {
			this.contextBuilder = new ContextBuilder(this, this.outputInstance, this.report, mapping, this.template);
			this.contextBuilder.setBuildNew(true);
		} else if ((mapping != null) && (!mapping.equals(this.contextBuilder.getWorkBookMapping()))) {
			this.contextBuilder = new ContextBuilder(this, this.outputInstance, this.report, mapping, this.template);
			this.contextBuilder.setBuildNew(true);
		}
		return this.contextBuilder;
	}

	/**
	 * Scratch buffer reused by every stripWhitespace call.
	 */
	private StringBuilder buffer = new StringBuilder();
	private UnitBuilder unitBuilder;
	private String zipFileNaming;
	private String xbrlFileNaming;
	private String entryLocation;

	/**
	 * Deletes every character XbrlBuilderBase.isWhitespace accepts, scanning from the end so each
	 * deletion leaves the indices still to visit unchanged. For example " 12 - 31" becomes
	 * "12-31"; null gives "".
	 */
	String stripWhitespace(String s) {
		if (s == null) {
			return "";
		}
		this.buffer.setLength(0);
		this.buffer.append(s);
		for (int i = this.buffer.length() - 1; i > -1; i--) {
			if (XbrlBuilderBase.isWhitespace(this.buffer.charAt(i))) {
				this.buffer.delete(i, i + 1);
			}
		}
		// Same length means nothing was removed, so the caller's own reference comes back;
		// normalizeValue relies on this when it compares by identity.
		if (this.buffer.length() == s.length()) {
			return s;
		}
		return this.buffer.toString();
	}

	/**
	 * Cleans item text for the target type. For date and dateTime items, 年, 月, '.' and '/' become
	 * '-' and whitespace is dropped; if anything changed, 日 is removed too, so YYYY年MM月DD日 becomes
	 * YYYY-MM-DD before parsing. Time items go through normalizeTime, and all other types are
	 * returned unchanged.
	 */
	private String normalizeValue(String oldValue, XbrlConcept concept, MapInfo mapInfo) {
		String newValue = oldValue;
		if (StringUtils.isEmpty(oldValue)) {
			return oldValue;
		}
		if ((concept.isTypeOf(ConceptType.DateItem)) || (concept.isTypeOf(ConceptType.DateTimeItem))) {
			newValue = stripWhitespace(StringUtils.replaceChars(oldValue, "年月.//", "----"));
			// Identity test: replaceChars and stripWhitespace both return their input when nothing
			// changed, so text already in ISO form skips the 日 removal.
			if (oldValue != newValue) {
				newValue = newValue.replace("日", "");
			}
			// Text longer than 10 characters after cleaning cannot be a plain date, so the
			// original text is kept. gYear items keep the cleaned text unparsed; an unparsable
			// value or an exception leaves the cleaned text as it is.
			if (newValue.length() <= 10) {
				try {
					if (concept.isTypeOf(ConceptType.GYearItem)) {
						if ((newValue != null) && (newValue.length() == 4)) {
							return newValue;
						}
						return newValue;
					}
					Date date = StringHelper.tryParseDate(newValue);
					if (date == null) {
						return newValue;
					}
					newValue = date.toString();
				} catch (Exception ex) {
				}
			} else {
				newValue = oldValue;
			}
		} else if (concept.isTypeOf(ConceptType.TimeItem)) {
			newValue = StringHelper.normalizeTime(newValue);
		}
		return newValue;
	}

	/**
	 * Reuses the source context when its period type already fits the concept. Otherwise the
	 * ContextBuilder derives a context for the concept from the source one, and an empty result
	 * leaves the fact with no contextRef.
	 */
	private void assignContextRef(Fact newFact, Context sourceContext, XbrlConcept concept) {
		if (sourceContext.getPeriodType() == concept.getPeriodType()) {
			newFact.setContextRef(sourceContext.getId());
			return;
		}
		ContextBuilder ctxBuilder = getContextBuilder(this.documentMapping);

		String contextId = ctxBuilder.build(concept, sourceContext);
		if (!StringUtils.isEmpty(contextId)) {
			newFact.setContextRef(contextId);
		}
	}

	/**
	 * Chooses a standard unit from the target concept: shares, pure, or iso4217:CNY for monetary
	 * items, with pure for any other numeric type; non-numeric concepts get no unitRef.
	 */
	private void assignUnitRef(Fact newFact, Unit sourceUnit, XbrlConcept concept) {
		if (concept.isNonNumeric()) {
			return;
		}
		UnitBuilder unitBuilder = getUnitBuilder();
		if (concept.isSharesItem()) {
			newFact.setUnitRef(unitBuilder.createStdUnit(QNameConstants.shares));
		} else if (concept.isPureItem()) {
			newFact.setUnitRef(unitBuilder.createStdUnit(QNameConstants.pure));
		} else if (concept.isMonetaryItem()) {
			newFact.setUnitRef(unitBuilder.createStdUnit("iso4217:CNY"));
		} else
			newFact.setUnitRef(unitBuilder.createStdUnit(QNameConstants.pure));
	}

	/**
	 * Created on first use and bound to the outputInstance current at that moment.
	 */
	private UnitBuilder getUnitBuilder() {
		if (this.unitBuilder == null) {
			this.unitBuilder = new UnitBuilder(this, this.outputInstance, this.report);
		}
		return this.unitBuilder;
	}

	/**
	 * Creates a fact for the target concept and appends it to parent before filling it. Items get
	 * normalized text, the source context unless the period types differ, and the source unit
	 * unless the content types differ. Tuples copy their children one by one, recursing for mapped
	 * children. A target that is neither an item nor a tuple, with a non-item source, stays an
	 * empty element.
	 */
	private void copyFact(Fact fact, XbrlConcept concept, XdmElement parent, MapInfo mapInfo) {
		Fact newFact;
		XbrlConcept sourceConcept = fact.getConcept();

		newFact = this.outputInstance.createFact(concept.getQName());

		parent.appendChild(newFact);

		if (((sourceConcept != null) && (sourceConcept.isItem())) || (concept.isItem())) {
			String correctedValue = normalizeValue(fact.getInnerText(), concept, mapInfo);
			newFact.setInnerText(correctedValue);

			if ((sourceConcept != null) && (sourceConcept.getPeriodType() != concept.getPeriodType())) {
				assignContextRef(newFact, fact.getContext(), concept);
			} else {
				newFact.setContextRef(fact.getContextRef());
			}

			if ((sourceConcept != null) && (sourceConcept.getContentType() != concept.getContentType())) {
				assignUnitRef(newFact, fact.getUnit(), concept);
			} else {
				newFact.setUnitRef(fact.getUnitRef());
			}

			// Numeric facts keep the source decimals; failing that, decimals comes from the parsed
			// value's scale, so a value parsed as 1234.50 gets "2" and 100 gets "0". A numeric
			// fact left with empty text is marked nil.
			if (concept.isNumeric()) {
				String precision = fact.getDecimals();
				if (!StringUtils.isEmpty(precision))
					newFact.setDecimals(precision);
				else {
					BigDecimal decimal = Decimal.parse(correctedValue);
					if (decimal != null) {
						newFact.setDecimals(Integer.toString(decimal.scale()));
					}
				}
				if (StringUtils.isEmpty(newFact.getInnerText())) {
					newFact.setNil(true);
				}
			}
		} else if (concept.isTuple()) {
			// Here the child's standard concept string is looked up as a single name, and unmapped
			// children are deep-imported unless they are in the obsavex namespace.
			for (Fact child : fact.getFacts()) {
				String childTag = child.getAttributeValue(WordDocument.obsavexTag);
				if (!StringUtils.isEmpty(childTag)) {
					IMapInfo childMapInfo = this.documentMapping.getMapping(childTag);
					if ((childMapInfo != null) && ((childMapInfo instanceof MapInfo))) {
						MapInfo mi = (MapInfo) childMapInfo;
						if (!StringUtils.isEmpty(mi.getStdConcept())) {
							XbrlConcept mcpt = this.taxonomySet.getConcept(mi.getStdConcept());
							if ((mcpt != null) && (!(mi instanceof MapSection) || !StringUtils.equals(child.getPrefixedName(), ((MapSection) mi).getOptionTargetConcept()))) {
								copyFact(child, mcpt, newFact, mi);
								continue;
							}
						}
					}
				}
				try {
					// facts in the obsavex namespace are not copied
					if ((this.obsavexNamespace == null) || (!StringUtils.equals(this.obsavexNamespace, child.getNamespaceURI()))) {
						XdmNode node = this.outputDocument.importNode(child, true);
						newFact.appendChild(node);
					}
				} catch (DataModelException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private Set<String> factTags;

	/**
	 * Set of tag attribute values over factsByName, built on first call and then cached, so later
	 * changes to factsByName are not seen. factsByName must be filled first, as process and
	 * afterFromWord do.
	 */
	private Set<String> collectFactTags() {
		if (this.factTags == null) {
			this.factTags = new HashSet<String>();
			for (List<Fact> facts : this.factsByName.values()) {
				for (Fact fact : facts) {
					String value = fact.getAttributeValue(WordDocument.obsavexTag);
					if (!StringUtils.isEmpty(value)) {
						this.factTags.add(value);
					}
				}
			}
		}
		return this.factTags;
	}

	/**
	 * Depth-first: true as soon as any descendant mapping's name appears as a fact tag; a mapping
	 * with null children yields false.
	 */
	private boolean hasMappedFact(IMapInfo mapInfo) {
		if (mapInfo.getChildren() != null) {
			Set<String> tags = collectFactTags();
			for (IMapInfo child : mapInfo.getChildren()) {
				if (tags.contains(child.getName())) {
					return true;
				}
				if ((child.getChildren() != null) && (hasMappedFact(child))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same recursion as hasMappedFact, but asks whether the Word document holds a content control
	 * with the descendant's name inside anchor.
	 */
	private boolean hasMappedControl(IMapInfo mapInfo, WdContentControl anchor) {
		if (mapInfo.getChildren() != null) {
			for (IMapInfo child : mapInfo.getChildren()) {
				if (this.wordDocument.containsContentControl(child.getName(), anchor)) {
					return true;
				}
				if ((child.getChildren() != null) && (hasMappedControl(child, anchor))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For each extend-region mapping with standard concepts, takes the rooted content control of
	 * that name and stores its HTML as a fact per concept. A MapSection with no control of its own
	 * may borrow its primary section's control, provided some descendant is tagged on a fact and
	 * has a control inside that section.
	 */
	private void applyRegionControls() {
		if (this.documentMapping == null) {
			return;
		}
		for (IMapInfo mapInfo : this.documentMapping.getAllMapping().values()) {
			if ((mapInfo instanceof IExtendRegion)) {
				if (!(mapInfo instanceof MapInfo)) {
					continue;
				}
				MapInfo mi = (MapInfo) mapInfo;
				String stdConcept = mi.getStdConcept();
				if (!StringUtils.isEmpty(stdConcept)) {
					for (XbrlConcept concept : resolveConcepts(stdConcept)) {
						WdContentControl cc = (WdContentControl) this.wordDocument.getTypedControlFromName(mapInfo.getName(), WdContentControl.class);
						if (cc == null) {
							if ((mi instanceof MapSection)) {
								if (hasMappedFact(mapInfo)) {
									MapSection section = (MapSection) mi;
									if (!StringUtils.isEmpty(section.getPrimarySection())) {
										WdContentControl mainCC = (WdContentControl) this.wordDocument.getTypedControlFromName(section.getPrimarySection(), WdContentControl.class);
										// A primary section name with no matching control is
										// skipped.
										if ((mainCC != null) && (mainCC.isRooted()) && (hasMappedControl(mapInfo, mainCC))) {
											cc = mainCC;
										}
									}
								}
							}
						}
						if ((cc != null) && (cc.isRooted())) {
							String html = cc.toHtml();
							// The first fact listed under the concept in factsByName gets the HTML
							// appended. With none, a new fact is created at the current-period
							// duration or instant context and registered, so a second region for
							// the same concept appends to it instead.
							List<Fact> facts = this.factsByName.get(concept.getQName());
							if ((facts == null) || (facts.size() == 0)) {
								Fact fact = this.outputInstance.createFact(concept.getQName());
								fact.setInnerText(html);
								if (concept.getPeriodType() == PeriodType.Duration)
									fact.setContextRef(this.durationContextId);
								else {
									fact.setContextRef(this.instantContextId);
								}

								this.outputInstance.appendChild(fact);

								List<Fact> fs = new ArrayList<Fact>(2);
								fs.add(fact);
								this.factsByName.put(concept.getQName(), fs);
							} else {
								Fact fact = facts.get(0);
								fact.appendText(html);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renames each context id through replacements and then turns "__" into "_", so
	 * "c_ShuJuZhuangTaiLeiXing_x" becomes "c__x" and then "c_x". Next it strips tag attributes,
	 * repoints contextRefs, drops nil top-level facts and removes every context that no remaining
	 * fact references.
	 */
	private void normalizeContextIds() {
		Map<String, String> nameMap = new HashMap<String, String>();
		Map<String, Context> contextIds = new HashMap<String, Context>();
		for (Context context : this.outputInstance.getContexts()) {
			String id = context.getId();
			String newId = id;
			for (Map.Entry<String, String> entry : this.replacements.entrySet()) {
				newId = StringUtils.replace(newId, entry.getKey(), entry.getValue());
			}
			// A single pass only: a run of three underscores becomes two.
			newId = StringUtils.replace(newId, "__", "_");
			if (!newId.equals(id)) {
				context.setId(newId);
				nameMap.put(id, newId);
				contextIds.put(newId, context);
			} else {
				contextIds.put(newId, context);
			}
		}

		Map<QName, List<Fact>> facts = this.outputInstance.getAllFacts(true);
		for (List<Fact> factList : facts.values()) {
			for (Fact fact : factList) {
				fact.removeAttributeNode(WordDocument.obsavexTag);
				fact.removeAttributeNode(WordDocument.gbcId);

				String contextRef = fact.getContextRef();
				String newRef = nameMap.get(contextRef);
				if (newRef != null) {
					fact.setContextRef(newRef);
				}

				// Only top-level nil facts are removed; nil facts inside tuples stay. A removed
				// fact still counts its context as used, because the removal from contextIds runs
				// after this.
				if ((fact.isNil()) && (fact.getParent() == this.outputInstance)) {
					this.outputInstance.removeChild(fact);
				}
				contextIds.remove(newRef != null ? newRef : contextRef);
			}
		}
		if (contextIds != null)
			for (Context context : contextIds.values()) {
				this.outputInstance.removeChild(context);
			}
	}

	private ProcessContext processContext;
	private Map<QName, List<Fact>> factsByName;

	/**
	 * Fills the placeholders of a naming pattern. Values that are null leave their token literal,
	 * since StringUtils.replace ignores a null replacement, and a null pattern returns null.
	 * xdbParams must be set when the pattern holds REPORT_TYPE@ or REPORT_INFO@ tokens, because
	 * those are looked up without a null check.
	 */
	private String resolvePlaceholders(String fileName) {
		String[] names = null;
		if (StringUtils.isNotEmpty(fileName)) {
			// Pieces split at "_{" are computed from the raw pattern and used below for the keyed
			// tokens.
			names = fileName.split("_\\{");
		}
		String temp = StringUtils.replace(fileName, "{COMPANY_ID}", this.companyId);
		temp = StringUtils.replace(temp, "{COMPANY_NAME}", this.companyName == null ? this.companyNameAlt : this.companyName);
		temp = StringUtils.replace(temp, "{COMPANY_NAME@1}", this.companyNameAlt);
		temp = StringUtils.replace(temp, "{STOCK_CODE}", this.stockCode);
		temp = StringUtils.replace(temp, "{REPORT_TYPE}", this.reportType);
		if(xdbParams != null) {
			Object reportVersionObject = xdbParams.get("REPORT_VERSION");
			if (reportVersionObject != null && !StringUtils.isEmpty((String)reportVersionObject)) {
				temp = StringUtils.replace(temp, "{REPORT_VERSION}", String.valueOf(reportVersionObject));
			}
			Object companyReportIdObject = xdbParams.get("COMP_REPORT_ID");
			if (companyReportIdObject != null && !StringUtils.isEmpty((String)companyReportIdObject)) {
				temp = StringUtils.replace(temp, "{COMP_REPORT_ID}", String.valueOf(companyReportIdObject));
			}
			Object fundShortNameObject = xdbParams.get("FUND_SHORT_NAME");
			if (fundShortNameObject != null && !StringUtils.isEmpty((String) fundShortNameObject)) {
				temp = StringUtils.replace(temp, "{FUND_SHORT_NAME}", String.valueOf(fundShortNameObject));
			}	
			Object fundShortNameEnglishObject = xdbParams.get("FUND_SHORT_NAME_ENGLISH");
			if (fundShortNameEnglishObject != null && !StringUtils.isEmpty((String) fundShortNameEnglishObject)) {
				temp = StringUtils.replace(temp, "{FUND_SHORT_NAME_ENGLISH}", String.valueOf(fundShortNameEnglishObject));
			}	
			Object fundCodeObject = xdbParams.get("FUND_CODE");
			if (fundCodeObject != null && !StringUtils.isEmpty((String) fundCodeObject)) {
				temp = StringUtils.replace(temp, "{FUND_CODE}", String.valueOf(fundCodeObject));
			}	
		}
		temp = StringUtils.replace(temp, "{REPORT_END_DATE}", this.reportSetting.getReportEndDate());
		// @S drops the hyphens from the end date, so a YYYY-MM-DD value becomes YYYYMMDD.
		temp = StringUtils.replace(temp, "{REPORT_END_DATE@S}", StringUtils.replace(this.reportSetting.getReportEndDate(), "-", ""));
		if (StringUtils.contains(temp, '{')) {
			temp = StringUtils.replace(temp, "{REPORT_END_DATE@1}", this.reportSetting.getReportEndDate());
		}
		if (StringUtils.contains(temp, "{COMPANY_CODE}")) {
			// Uses compCode when set, and companyId otherwise.
			temp = StringUtils.replace(temp,"{COMPANY_CODE}", StringUtils.isEmpty(this.compCode)?this.companyId:this.compCode);
		}
		// {REPORT_TYPE@KEY#dateFormat} / {REPORT_INFO@KEY#dateFormat}: 值取自XdbParams，可选按日期格式转换
		if(names != null) {
			for(String name : names) {
				if(name.startsWith("REPORT_TYPE@") || name.startsWith("REPORT_INFO@")) {
					String conceptKey;
					// For "REPORT_TYPE@YEAR_TYPE#yyyyMMdd}" the key is "YEAR_TYPE", looked up
					// upper-cased, and the value is parsed as yyyy-MM-dd and reformatted with
					// yyyyMMdd.
					String conceptKeyFull = name.substring(name.indexOf("@")+1, name.lastIndexOf("}"));
					String format = null;
					if(conceptKeyFull.contains("#")) {
						String[] temp2 = conceptKeyFull.split("#");
						conceptKey = temp2[0];
						format = temp2[1];
					} else {
						conceptKey = conceptKeyFull;
					}
					Object valueTemp = xdbParams.get(conceptKey.toUpperCase());
					if (valueTemp != null && StringUtils.isNotEmpty((String) valueTemp)) {
						String value = (String) valueTemp;
						if(StringUtils.isNotEmpty(format)) {
							value = DateUtil.dateToString(DateUtil.parseDate(value, "yyyy-MM-dd"), format);
						}
						// Only "{" plus the piece up to its last "}" is replaced, so any trailing
						// text such as the extension is kept. A token not preceded by "_" is not
						// split out and stays unresolved.
						temp = StringUtils.replace(temp, "{" + name.substring(0, name.lastIndexOf("}") + 1), value);
					}
				}
			}
		}
		return temp;
	}
	
	/**
	 * Prints the pieces the "_\\{" split yields for a sample pattern: [EN, COMPANY_CODE},
	 * STOCK_CODE}, REPORT_TYPE@YEAR_REPORTTYPE}, COMP_REPORT_ID}.xml]; it touches no instance
	 * state.
	 */
	public static void main(String[] args) {
		String fileName = "EN_{COMPANY_CODE}_{STOCK_CODE}_{REPORT_TYPE@YEAR_REPORTTYPE}_{COMP_REPORT_ID}.xml";
		String[] ssList = fileName.split("_\\{");
		System.out.println(Arrays.toString(ssList));
	}

	/**
	 * Full rebuild: builds outputInstance, adds region facts, normalizes tuples, cleans and
	 * renames contexts, and sets schemaLocation. It then moves storage entries out of instance/,
	 * renames attachments when configured, and writes the zip into dataPath/tmp, setting the
	 * download or the error on the response.
	 */
	private void processReport(HtmlProcessContext ctx, ReportSetting reportSetting) {
		this.instance = ctx.getInstance();
		this.wordDocument = ctx.getWordDocument();

		if (this.wordDocument != null) {
			this.template = this.wordDocument.getTemplate();
			this.documentMapping = this.wordDocument.getMapping();
		}

		// Resolved before the build, and null when no xbrl naming pattern is configured; the
		// storage loop then falls back to the source file name.
		String xbrlFileName = resolvePlaceholders(this.xbrlFileNaming);

		buildOutputDocument();
		applyRegionControls();

		// Only top-level tuples are normalized here.
		XdmNode node = this.outputInstance.getFirstChild();
		while (node != null) {
			if ((node instanceof Fact)) {
				Fact fact = (Fact) node;
				if (fact.isTuple()) {
					XbrlHelper.normalizeTuple(fact);
				}
			}
			node = node.getNextSibling();
		}
		
		//对货基特殊处理   增加共通Cleaner
		boolean isGmjj = ContextNaming.GMJJ.equals(reportSetting.getContextNaming());
		// CommonCleaner runs at most once, either when the context asks for a common clean or when
		// the context naming is GMJJ.
		if(this.htmlProcessContext!=null && this.htmlProcessContext.isCommonClean()){
			new CommonCleaner(this.outputInstance).clear();
		}else if (isGmjj) {
			new CommonCleaner(this.outputInstance).clear();
		}
		

		// Runs after cleaning, so contexts used only by facts the cleaner removed are pruned as
		// well.
		normalizeContextIds();

		// Both occ values must be set. xmlns:xsi is declared only when missing, and any existing
		// schemaLocation is overwritten with "namespace location".
		if ((!StringUtils.isEmpty(this.occNamespace)) && (!StringUtils.isEmpty(this.occLocation))) {
			if (StringUtils.isEmpty(this.outputInstance.getAttributeValue("xmlns:xsi"))) {
				this.outputInstance.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			}

			this.outputInstance.setAttribute("xsi:schemaLocation", new StringBuilder().append(this.occNamespace).append(" ").append(this.occLocation).toString());
		}

		// Entry names are taken before attachments are added below.
		List<String> entries = this.storage.getEntryNames();
		try {
			Map<QName, List<Fact>> factMap = null;
			// Each [attachment-concepts] value names a concept whose facts hold paths relative to
			// dataPath. Files that exist and resolve inside dataPath are stored under that same
			// relative path; an unknown concept is only printed.
			if (this.templateIni != null) {
				String xNode = "attachment-concepts";
				List<String> attachmentNodeKeys = this.templateIni.getKeys("attachment-concepts");
				if ((attachmentNodeKeys != null) && (!attachmentNodeKeys.isEmpty())) {
					factMap = this.outputInstance.getAllFacts(true);
					for (String key : attachmentNodeKeys) {
						String conceptPrefixedName = CLRString.trimAll(this.templateIni.getValue("attachment-concepts", key));
						XbrlConcept concept = this.taxonomySet.getConcept(conceptPrefixedName);
						if (concept != null) {
							List<Fact> facts = factMap.get(concept.getQName());
							if (facts != null) {
								for (Fact fact : facts) {
									String fPath = fact.getInnerText();
									if (!StringUtils.isEmpty(fPath)) {
										String path = Path.combine(this.dataPath, fPath);
										File file = new File(path);
										if (file.exists() && isInsideFolder(this.dataPath, file)) {
											this.storage.putEntry(fPath, IOHelper.toBytes(IOHelper.toInputStream(file)));
										}
									}
								}
							}
						} else
							System.out.println(new StringBuilder().append("template.ini [attachment-concepts] concept not found:").append(conceptPrefixedName).toString());
					}
				}
			}

			// Entries under "instance/": the one the source base URI ends with is replaced by the
			// output document under xbrlFileName. Every other one moves to the root, so
			// "pkg/instance/a.xsd" becomes "a.xsd".
			String ability = this.instance.getBaseURI();
			String path = "instance/";
			for (String entry : entries) {
				if (entry.contains(path)) {
					if (ability.endsWith(entry)) {
						if (xbrlFileName == null) {
							xbrlFileName = IOHelper.getFileName(ability);
						}
						this.storage.putEntry(xbrlFileName, this.outputInstance.getOwnerDocument());
						this.storage.removeEntry(entry);
					} else {
						InputStream is = this.storage.getEntry(entry);
						String fName = entry.substring(entry.indexOf(path) + path.length());
						this.storage.putEntry(fName, IOHelper.toBytes(is));
						this.storage.removeEntry(entry);
					}
				}

			}

			String rule = this.templateIni != null ? this.templateIni.getValue("common", "attachment-naming-rule") : null;

			// main-sequence.ext renames every stored file except the output instance and the
			// taxonomy files to main_NN plus the old extension. For main "rep", the third file
			// "x.png" becomes "rep_03.png", and string facts under 50 characters that equal an old
			// name are rewritten to the new one.
			if ("main-sequence.ext".equals(rule)) {
				String mainName = IOHelper.getFileNameNoExtension(xbrlFileName);

				Set<String> storageAttachmentNameSet = new HashSet<String>(this.storage.getEntryNames());
				Map<String, List<Fact>> attachmentFactMap = new HashMap<String, List<Fact>>();
				if (factMap == null) {
					factMap = this.outputInstance.getAllFacts(true);
				}
				for (List<Fact> facts : factMap.values()) {
					for (Fact fact : facts) {
						if ((fact.getConcept() != null) && (fact.getConcept().isStringItem())) {
							String value = fact.getInnerText();
							if (value.length() < 50) {
								if (storageAttachmentNameSet.contains(value)) {
									List<Fact> attachFacts = attachmentFactMap.get(value);
									if (attachFacts == null) {
										attachFacts = new ArrayList<Fact>();
										attachmentFactMap.put(value, attachFacts);
									}
									attachFacts.add(fact);
								}
							}
						}
					}
				}

				Set<String> exclude = new HashSet<String>();
				exclude.add(xbrlFileName);
				for (IXbrlDocument doc : this.taxonomySet.getDocuments()) {
					exclude.add(IOHelper.getFileName(doc.getBaseURI()));
				}
				// Numbers follow the HashSet iteration order; leftPad gives "01" for 1 and leaves
				// "123" as is.
				int val = 0;
				Map<String, String> imgMappings = new HashMap<String, String>();
				for (String e : storageAttachmentNameSet) {
					if (exclude.contains(e))
						continue;
					val++;

					String tail = StringUtils.leftPad(String.valueOf(val), 2, '0');

					String value = null;
					int index = e.lastIndexOf(".");
					if (index != -1) {
						value = e.substring(index);
					} else {
						value = "";
					}

					String mappedName = new StringBuilder().append(mainName).append("_").append(tail).append(value).toString();

					InputStream is = this.storage.getEntry(e);
					this.storage.removeEntry(e);
					this.storage.putEntry(mappedName, IOHelper.toBytes(is));
					imgMappings.put(e, mappedName);

					int cc = 0;
					List<Fact> facts = attachmentFactMap.get(e);
					if (facts != null) {
						for (Fact fact : facts) {
							cc++;
							fact.setInnerText(mappedName);
						}
					}
					log.info(new StringBuilder().append("attachment-naming-rule : main-sequence.ext change fact.count = ").append(cc).toString());
				}
				Map<String, String> cachedHtmls = new HashMap<String, String>();
				int htmlCount = 0;
				// With textblock-as-plain-text, HTML string facts outside tuples become plain text
				// with image names mapped. Each original HTML is kept by fact id, and facts
				// without an id get "_html_1", "_html_2" and so on.
				if (this.templateIni != null && XmlBoolean.valueOf(this.templateIni.getValue("common", "textblock-as-plain-text"))) {
					log.info("textblock-as-plain-text : true ...");
					String textMode = this.templateIni.getValue("common", "plain-text-mode");
					PlainTextMode mode = PlainTextMode.parse(textMode);
					Html2PlainText plain2Text = new Html2PlainText();
					plain2Text.setImgMapping(imgMappings);
					plain2Text.setTextMode(mode);

					for (List<Fact> factList : factMap.values()) {
						for (Fact fact : factList) {
							if (fact.getConcept() != null) {

								if (fact.isTuple()) {
									continue;
								}

								if (((fact.getConcept().isStringItem()))) {
									String html = fact.getInnerText();
									if (html != null && HtmlJsoupConverter.isHtmlContent(html)) {
										fact.setInnerText(plain2Text.parse(html));

										// 缓存html值
										String fid = fact.getId();
										if (StringUtils.isEmpty(fid)) {
											fid = "_html_" + (++htmlCount);
											fact.setId(fid);
										}
										cachedHtmls.put(fid, html);
									}
								}
							}
						}
					}

					log.info("textblock-as-plain-text : done.");
				}

				// The rename map is appended as a "RENAME=" JSON comment after the root; cached
				// HTML follows as UTF-8 JSON, Base64-encoded, in an "HTML=Base64:" comment.
				XbrlDocument ownerDoc = this.outputInstance.getOwnerDocument();
				String mappingsJsonString = JSonHelper.fromObject(imgMappings);
				ownerDoc.appendChild(ownerDoc.createComment("RENAME=" + mappingsJsonString));

				if (!cachedHtmls.isEmpty()) {
					String scachedHtmlsJson = JSonHelper.fromObject(cachedHtmls);
					byte[] b = scachedHtmlsJson.getBytes(CLRString.UTF8);
					scachedHtmlsJson = Base64.encode(b);
					ownerDoc.appendChild(ownerDoc.createComment("HTML=Base64:" + scachedHtmlsJson));
				}

				// Stored again under the same name after the renames and added comments.
				this.storage.putEntry(xbrlFileName, this.outputInstance.getOwnerDocument());
				log.info(new StringBuilder().append("putEntry :").append(xbrlFileName).toString());
			}

			// For GMJJ naming, fact ids are cleared, facts of the "biaoti" prefix are removed and
			// HTML string facts become plain text, then the instance is stored again.
			if (isGmjj) {
				Html2PlainText plain2Text = new Html2PlainText();
				if (factMap == null) {
					factMap = this.outputInstance.getAllFacts(true);
				}
				for (List<Fact> factList : factMap.values()) {
					for (Fact fact : factList) {

						if (StringUtils.isNotEmpty(fact.getId())) {
							fact.setId("");
						}

						XbrlConcept concept = fact.getConcept();
						if (concept != null) {
							// 排除元数据标签
							if ("biaoti".equals(concept.getTargetPrefix())) {
								this.outputInstance.removeChild(fact);
								continue;
							}
						}

						// html类型的标签全部去除html标签，变成属性值
						if (fact.getConcept() != null && ((fact.getConcept().isStringItem()))) {
							String html = fact.getInnerText();
							if (html != null && HtmlJsoupConverter.isHtmlContent(html)) {
								fact.setInnerText(plain2Text.parse(html));
							}
						}
					}
				}
				this.storage.putEntry(xbrlFileName, this.outputInstance.getOwnerDocument());
			}
		} catch (Throwable e) {
			log.error("normalize", e);
		}

		// Without a zip pattern the xbrl name is reused minus ".xml", and ".zip" is appended when
		// missing, so "CN_A.xml" gives "CN_A.zip".
		String zipFileName = resolvePlaceholders(this.zipFileNaming);
		if ((xbrlFileName != null) && (StringUtils.isEmpty(zipFileName))) {
			zipFileName = xbrlFileName;
			if (xbrlFileName.endsWith(".xml")) {
				zipFileName = zipFileName.substring(0, zipFileName.length() - 4);
			}
		}

		if (!zipFileName.endsWith(".zip")) {
			zipFileName = new StringBuilder().append(zipFileName).append(".zip").toString();
		}

		// The user sees zipFileName, while the file on disk in dataPath/tmp is named after the
		// request handle and passed to deleteWhen with six minutes.
		this.response.setHandle(this.request.getHandle());
		HtmlProcessResponse.FileDownload download = new HtmlProcessResponse.FileDownload();
		download.setFileName(zipFileName);
		download.setReportId(this.reportId);
		download.setUuidFile(new StringBuilder().append(this.request.getHandle()).append(".zip").toString());
		this.response.setFile(download);
		String tmpDir = StorageGate.makePath(this.dataPath, "tmp");
		File folder = new File(tmpDir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String zipFile = StorageGate.makePath(tmpDir, download.getUuidFile());
		FileOutputStream fos = null;
		try {
			this.serverContext.deleteWhen(zipFile, 6, TimeUnit.MINUTES);
			fos = new FileOutputStream(zipFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			this.storage.setKeepTime(true);
			// Files of dataPath/attachment are added just before the zip is written.
			addAttachments(StorageGate.makePath(this.dataPath, "attachment"), this.storage);

			this.storage.saveZip(bos);

			bos.flush();
			return;
		} catch (IOException ioex) {
			this.response.setError();
			this.response.setMessage("保存实例文档错误：" + ioex.getMessage());
			this.response.setFile(null);
			ioex.printStackTrace();
			return;
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
	 * separator so "/data/x" does not match "/data/xyz/f"; a null base means the current
	 * directory.
	 */
	private static boolean isInsideFolder(String baseFolder, File file) throws IOException {
		String base = new File(baseFolder == null ? "" : baseFolder).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Adds only the regular files directly in the folder, each under its bare name; subfolders are
	 * ignored, and a file that fails to read is printed and skipped.
	 */
	private void addAttachments(String attachmentFolder, XbrlStorage storage) {
		File folder = new File(attachmentFolder);
		if ((!folder.exists()) || (!folder.isDirectory())) {
			return;
		}
		File[] files = folder.listFiles();
		for (File file : files)
			if (file.isFile()) {
				try {
					storage.putEntry(file.getName(), IOHelper.toBytes(IOHelper.toInputStream(file)));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
	}

	private HtmlProcessContext htmlProcessContext;
	private ReportSetting reportSetting;

	public void setProcessContext(HtmlProcessContext ctx) {
		this.htmlProcessContext = ctx;
	}

	/**
	 * Rebuilds fully when the shift flag is off or template.ini sets xbrl_file_naming, provided
	 * ctx has an instance. factsByName is read from the instance field, so it must already be set.
	 * Otherwise the storage is zipped unchanged as CN_<stockCode>_<reportType>_<end date>.zip.
	 */
	void process(HtmlProcessContext ctx) {
		this.htmlProcessContext = ctx;

		this.report = ctx.getReport();
		boolean isNoAppliedInline = !this.request.isShiftDown();
		boolean isManulXbrlNaming = (this.templateIni != null) && (!StringUtils.isEmpty(this.templateIni.getValue("xbrl", "xbrl_file_naming")));
		if (((isNoAppliedInline) || (isManulXbrlNaming)) && (ctx.getInstance() != null)) {
			this.factsByName = this.instance.getAllFacts(true);
			processReport(ctx, this.reportSetting);
		} else {
			// 处理转换压缩包

			StringBuilder builder = new StringBuilder();
			builder.append("CN").append("_").append(this.stockCode);
			builder.append("_").append(this.reportType);
			builder.append("_").append(this.reportSetting.getReportEndDate());
			builder.append(".zip");
			
			String zipFileName = builder.toString();

			this.response.setHandle(this.request.getHandle());
			HtmlProcessResponse.FileDownload download = new HtmlProcessResponse.FileDownload();
			download.setFileName(zipFileName);
			download.setReportId(this.reportId);
			download.setUuidFile(new StringBuilder().append(this.request.getHandle()).append(".zip").toString());
			this.response.setFile(download);
			String tmpDir = StorageGate.makePath(this.dataPath, "tmp");
			File folder = new File(tmpDir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			String zipFile = StorageGate.makePath(tmpDir, download.getUuidFile());
			FileOutputStream fos = null;
			try {
				this.serverContext.deleteWhen(zipFile, 6, TimeUnit.MINUTES);
				fos = new FileOutputStream(zipFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				// The attachment folder is added before the zip is written, so its files reach
				// this zip.
				addAttachments(StorageGate.makePath(this.dataPath, "attachment"), this.storage);
				this.storage.saveZip(bos);
				bos.flush();
				return;
			} catch (IOException ioex) {
				this.response.setError();
				this.response.setMessage("保存实例文档错误：" + ioex.getMessage());
				this.response.setFile(null);
				ioex.printStackTrace();
				return;
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
			}
		}
	}

	/**
	 * Created once with the taxonomy set current at the first call.
	 */
	public ProcessContext getProcessContext() {
		if (this.processContext == null) {
			this.processContext = new ProcessContext(this.taxonomySet);
		}
		return this.processContext;
	}

	public String getDefaultScheme() {
		return this.reportSetting.getDefaultScheme();
	}

	public String getDefaultIdentifier() {
		return this.reportSetting.getDefaultIdentifier();
	}

	public String getPeriodEndDate() {
		return this.reportSetting.getReportEndDate();
	}

	/**
	 * Facts come from the source instance, not from the output instance.
	 */
	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		return this.instance.getAllFacts(true);
	}

	public ContextElementType getDefaultContextElement() {
		return ContextElementType.Scenario;
	}

	public String getPeriodStartDate() {
		return this.reportSetting.getReportStartDate();
	}

	@Override
	public String getCurrentPeriodDurationContextId() {
		return this.durationContextId;
	}

	@Override
	public String getCurrentPeriodInstantContextId() {
		return this.instantContextId;
	}

	/**
	 * A given sheet wins; otherwise the control is looked up by name in the current Word document,
	 * and null is returned without either.
	 */
	public IContentControl getRange(IWordDocument sheet, String name) {
		if (sheet != null) {
			return sheet.getContentControl(name, null);
		}

		if (this.wordDocument != null) {
			return this.wordDocument.getContentControlFromName(name);
		}
		return null;
	}

	@Override
	public XbrlInstance getXbrlInstance() {
		return this.outputInstance;
	}

	/**
	 * Returns the context's storage, not the storage field set by setStorage.
	 */
	public XbrlStorage getStorage() {
		return this.htmlProcessContext != null ? this.htmlProcessContext.getStorage() : null;
	}

	public XmtTemplate getActiveTemplate() {
		return this.template;
	}

	public DocumentMapping getMapping() {
		return this.documentMapping;
	}

	/**
	 * Returns the first label whose language starts with "zh" and whose role is empty or the
	 * standard label role. Without one, the concept's prefixed name is returned, and "" for a null
	 * concept.
	 */
	public String getLabel(TaxonomySet dts, XbrlConcept concept) {
		dts = dts != null ? dts : this.taxonomySet;
		if ((concept != null) && (dts != null)) {
			for (Label label : concept.getLabels(dts)) {
				String lang = label.getLang();
				if ((!StringUtils.isEmpty(lang)) && (lang.startsWith("zh"))) {
					String role = label.getRole();
					if (!StringUtils.isEmpty(role)) {
						if (!"http://www.xbrl.org/2003/role/label".equals(role)) {
							continue;
						}
					}
					return label.getInnerText();
				}
			}
		}
		return concept != null ? concept.getPrefixedName() : "";
	}

	/**
	 * Returns null rather than an empty set.
	 */
	public Set<Fact> getInapplicableFacts() {
		return null;
	}

	public TaxonomySet getTaxonomySet() {
		return this.taxonomySet;
	}

	public boolean afterToWord(IWordDocument wk) {
		return true;
	}

	public boolean afterTo2003Word(IWordDocument wk) {
		return true;
	}

	public boolean beforeFromWord(IWordDocument wk) {
		return true;
	}

	/**
	 * Keeps the document and instance. When the shift flag is on and the context has both an
	 * instance and a Word document, it remaps in place and returns false; otherwise it returns
	 * true. htmlProcessContext must be set beforehand.
	 */
	@Override
	public boolean afterFromWord(IWordDocument wk, XbrlInstance xbrl) {
		if ((wk instanceof WordDocument)) {
			this.wordDocument = ((WordDocument) wk);
		}
		setInstance(xbrl);
		this.report = this.htmlProcessContext.getReport();

		boolean isNoAppliedInline = !this.request.isShiftDown();
		if ((!isNoAppliedInline) || (this.htmlProcessContext.getInstance() == null) || (this.htmlProcessContext.getWordDocument() == null)) {
			return true;
		}
		this.factsByName = this.instance.getAllFacts(true);
		reprocessReport(this.htmlProcessContext, this.reportSetting);

		return false;
	}

	/**
	 * Splits on '|', trims each part and keeps only the names the taxonomy resolves, so "a:X |
	 * a:Y|a:Z" gives X and Y when Z is unknown. The argument must be non-null.
	 */
	private List<XbrlConcept> resolveConcepts(String stdConcept) {
		String[] items = StringUtils.split(stdConcept, '|');
		List<XbrlConcept> list = new ArrayList<XbrlConcept>();
		for (String item : items) {
			XbrlConcept con = this.taxonomySet.getConcept(item.trim());
			if (con != null) {
				list.add(con);
			}
		}
		return list;
	}

	/**
	 * Works on the source instance itself: mapped copies go to its end next to the original facts,
	 * skipping a target equal to the fact's own concept. The copies carry no tag attribute, so the
	 * loop reaches them but does not remap them again. Any failure is printed.
	 */
	private void reprocessReport(HtmlProcessContext ctx, ReportSetting reportSetting) {
		this.instance = ctx.getInstance();
		this.wordDocument = ctx.getWordDocument();

		if (this.wordDocument != null) {
			this.template = this.wordDocument.getTemplate();
			this.documentMapping = this.wordDocument.getMapping();
		}

		this.taxonomySet = this.instance.getOwnerDTS();

		try {
			this.outputInstance = this.instance;
			buildContextIds(getMapping());
			XdmNode child = this.instance.getFirstChild();
			while (child != null) {
				if ((child instanceof Fact)) {
					Fact fact = (Fact) child;

					String tag = fact.getAttributeValue(WordDocument.obsavexTag);
					if (!StringUtils.isEmpty(tag)) {
						IMapInfo mapInfo = this.documentMapping.getMapping(tag);
						if ((mapInfo != null) && ((mapInfo instanceof MapInfo))) {
							MapInfo mi = (MapInfo) mapInfo;
							if (!StringUtils.isEmpty(mi.getStdConcept())) {
								if (!(mi instanceof MapSection) || !StringUtils.equals(fact.getPrefixedName(), ((MapSection) mi).getOptionTargetConcept())) {
									boolean isMapped = false;
									for (XbrlConcept mcpt : resolveConcepts(mi.getStdConcept())) {
										if (mcpt != fact.getConcept()) {
											copyFact(fact, mcpt, this.outputInstance, mi);
											isMapped = true;
										}
									}
								}
							}
						}
					}
				}
				child = child.getNextSibling();
			}

			applyRegionControls();
			XdmNode node = this.outputInstance.getFirstChild();
			while (node != null) {
				if ((node instanceof Fact)) {
					Fact fact = (Fact) node;
					if (fact.isTuple()) {
						XbrlHelper.normalizeTuple(fact);
					}
				}
				node = node.getNextSibling();
			}
			return;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean beforeBuildInstance(IWordDocument wk, IXbrlBuilder builder, XbrlInstance xbrl) {
		return false;
	}

	public Object getParameterValue(String key) {
		return null;
	}

	/**
	 * Zips the storage into dataPath as CN_<fund code or stock code>_<reportType>_<end date>.zip
	 * and fills the IndexLine with name, length and MD5. The MD5 is taken after the flush, and on
	 * an IO failure the partly filled line is returned.
	 */
	public IndexLine saveApiHome(HtmlProcessContext ctx, String dataPath, String fundCode) {
		this.htmlProcessContext = ctx;
		this.report = ctx.getReport();
		IndexLine indexLine = new IndexLine();
		
		fundCode = !StringUtils.isEmpty(fundCode) ? fundCode : this.stockCode;
		
		StringBuilder builder = new StringBuilder();
		builder.append("CN").append("_").append(fundCode);
		builder.append("_").append(this.reportType);
		builder.append("_").append(this.reportSetting.getReportEndDate());
		builder.append(".zip");
		
		String zipFileName = builder.toString();
		if (this.storage == null) {
			this.storage = ctx.getStorage();
		}

		this.response.setHandle(this.request.getHandle());
		FileOutputStream fos = null;
		try {
			File dir = new File(dataPath);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			File zipFile = new File(dir, zipFileName);
			fos = new FileOutputStream(zipFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			this.storage.saveZip(bos);
			bos.flush();
			indexLine.setFileFormat("XBRL");
			indexLine.setReportId(request.getReportId());
			indexLine.setFileName(zipFileName);
			indexLine.setFileLength(zipFile.length());
			String md5 = MD5Util.md5File(zipFile.getAbsolutePath());
			indexLine.setFileMD5(md5);
			return indexLine;
		} catch (IOException ioex) {
			this.response.setError();
			this.response.setMessage("保存实例文档错误：" + ioex.getMessage());
			this.response.setFile(null);
			ioex.printStackTrace();
			return indexLine;
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
		}
	}

	/**
	 * Extra values for the file name placeholders; read only by resolvePlaceholders.
	 */
	private XdbParams xdbParams;

	public XdbParams getXdbParams() {
		return xdbParams;
	}

	public void setXdbParams(XdbParams xdbParams) {
		this.xdbParams = xdbParams;
	}
}
