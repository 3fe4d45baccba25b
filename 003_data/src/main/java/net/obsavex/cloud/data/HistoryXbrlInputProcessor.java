/*
 * Reads a previously filed XBRL instance, either zipped or plain XML, and serves its facts back as
 * values for template mapping items: single values through getValue and tuple rows through
 * getTupleValue. The expected order is to supply the instance source and HtmlReport, call
 * loadXbrlInstance, then init. init checks the reporting entity, indexes all facts by concept
 * QName, extracts bundled images, computes template dates and builds the current-period contexts.
 * Each lookup then asks a ContextBuilder, cached per mapping and given the template date cache,
 * for the context an item expects, and keeps the facts whose context matches under the chosen
 * XbrlCopyMode. A second group of methods writes matched facts into HtmlControl objects, handling
 * select options, prefixes, suffixes and monetary units.
 */
package net.obsavex.cloud.data;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.ContentControlBag;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.IHtmlControlCollection;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.data.XbrlInputSource;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.PasswdToken;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.fusion.data.api.DataBuilder;
import net.obsavex.fusion.data.api.DataContext;
import net.obsavex.fusion.data.api.DataSourceType;
import net.obsavex.fusion.data.api.QueryContext;
import net.obsavex.fusion.data.api.SchemeContext;
import net.obsavex.fusion.data.api.TupleKeyType;
import net.obsavex.fusion.data.api.TupleRowset;
import net.obsavex.fusion.data.api.XbrlCopyMode;
import net.obsavex.fusion.data.model.ImDataConfig;
import net.obsavex.fusion.data.utils.RowSetDynaWrapper;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.ObsavexStringUtils;
import org.xbrl.word.report.IBuilder;
import org.xbrl.word.report.TupleKey;
import org.xbrl.word.report.TupleKeyItem;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtOcc;
import org.xbrl.word.template.XmtPeriodDate;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IControlRegion;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.ItemCellType;
import org.xbrl.word.template.mapping.MapAxisTuple;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.Decimal;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Every ContextBuilder this class creates receives this object as its IBuilder, so the identifier,
 * period and template getters below serve those builders as well as this class.
 */
public class HistoryXbrlInputProcessor implements IBuilder {
	private static final Logger logger = LoggerFactory.getLogger(HistoryXbrlInputProcessor.class);
	/**
	 * When this is an XbrlInputSource, getXbrl takes its already parsed instance and
	 * loadXbrlInstance does no parsing; otherwise loadXbrlInstance reads the byte stream.
	 */
	private InputSource instanceSource;
	/**
	 * Set by getXbrl, setXbrl or loadXbrlInstance; init and almost every lookup dereference it, so
	 * it must be non-null before init runs.
	 */
	protected XbrlInstance _instance;
	protected PasswdToken _pwdToken;
	IniReader templateIni;

	private SchemeContext scheme;

	private QueryContext queryContext;
	
	private CrReportServiceI crReportServiceI;
	private CrReport crReport;

	/**
	 * 模板日期缓存
	 */
	XmtDateCache dateCache;
	/**
	 * 历史周期 对应的模板日期缓存
	 */
	XmtDateCache historyDateCache;

	/**
	 * 开启历史周期模式，按历史周期日期过滤事实
	 */
	boolean historyPeriodMode;

	private boolean importContent = true;

	private HtmlReport htmlReport;

	/**
	 * Read only in the XC_COPY branch of selectFact while historyPeriodMode is on; its template,
	 * evaluated with historyDateCache, supplies the start and end dates a history fact's period
	 * must equal.
	 */
	HtmlReport fallbackHtmlReport;

	/**
	 * XBRL实例字包含图片资源
	 */
	private boolean hasImages;

	/**
	 * Kept open after loading so that init can later copy image entries out of the same archive;
	 * it stays null for plain XML input or a preloaded instance.
	 */
	private ZipStream zipStream;
	/**
	 * 最后的错误
	 */
	private String errorMessage;

	/** 基于Word模版的映射 */
	private DocumentMapping mapping;

	/** Word模版 */
	private XmtTemplate template;

	/** 实际使用模板 */
	private XmtTemplate activeTemplate;

	/** XBRL实例字包含的所有事实 */
	private Map<QName, List<Fact>> factsByName;

	/** 校验值 */
	private Map<String, String> checkValues;

	/**
	 * Looked up by control name in getRange and when reading the primary-unit control for monetary
	 * items; this class only reads it.
	 */
	private ValueDocument valueDocument;

	List<HtmlControl> htmlControls = null;

	/**
	 * Cached builder for the current mapping; getContextBuilder replaces it whenever a different
	 * non-null mapping is requested, which drops the contexts it had built.
	 */
	private ContextBuilder contextBuilder;

	private boolean forceRebuild;

	/**
	 * 历史context构造器
	 */
	private ContextBuilder historyContextBuilder;

	private TaxonomySet ownerTaxonomySet;

	/**
	 * While true, contextsMatch may compare only segment and scenario for items marked to ignore
	 * the period; this class never changes it.
	 */
	private boolean periodMatchEnabled = true;

	/**
	 * Bags indexed by mapping item; checkCondition reads a bag's value through this map and
	 * removeEmptyControls walks its values for confirm checkboxes.
	 */
	private HashMap<IMapInfo, ContentControlBag> controlBagsByMapping = new HashMap<IMapInfo, ContentControlBag>();

	private List<ContentControlBag> controlBags = new ArrayList<ContentControlBag>();

	private Map<String, Number> numberCache = new HashMap<String, Number>();

	private ProcessContext processContext;

	private XbrlStorage storage;

	/**
	 * Parsed TupleKey per tuple, so getTupleGroup parses each tuple's key only once.
	 */
	private Map<ITuple, TupleKey> tupleKeys = new HashMap<ITuple, TupleKey>();
	/**
	 * Key and value are the same object, which makes this a canonicalising set: a freshly built
	 * TupleGroup is swapped for the equal one already stored, so tuples with the same concept,
	 * primary concept, parent and element share one group.
	 */
	private Map<TupleGroup, TupleGroup> tupleGroups = new HashMap<TupleGroup, TupleGroup>();

	public void setCrReport(CrReport crReport) {
		this.crReport = crReport;
	}
	
	public CrReport getCrReport() {
		return crReport;
	}

	public IniReader getTemplateIni() {
		return templateIni;
	}

	public void setTemplateIni(IniReader templateIni) {
		this.templateIni = templateIni;
	}

	/**
	 * Only stores its arguments; no instance is loaded and no facts are indexed until
	 * loadXbrlInstance and init are called.
	 */
	public HistoryXbrlInputProcessor(PasswdToken token, SchemeContext scheme, QueryContext queryContext) {
		this._pwdToken = token;
		this.scheme = scheme;
		this.queryContext = queryContext;
	}

	/**
	 * Lazily adopts the instance carried by an XbrlInputSource; for any other source type it
	 * returns null until loadXbrlInstance parses the stream.
	 */
	public XbrlInstance getXbrl() {
		if (_instance == null && instanceSource != null) {
			if (instanceSource instanceof XbrlInputSource) {
				_instance = ((XbrlInputSource) instanceSource).getXbrl();
			}
		}
		return _instance;
	}

	public void setXbrl(XbrlInstance xbrl) {
		this._instance = xbrl;
	}

	public InputSource getInstanceSource() {
		return instanceSource;
	}

	public void setInstanceSource(InputSource instanceSource) {
		this.instanceSource = instanceSource;
	}

	public HtmlReport getHtmlReport() {
		return htmlReport;
	}

	public void setHtmlReport(HtmlReport htmlReport) {
		this.htmlReport = htmlReport;
		
	}

	/**
	 * 初始化xbrl实例文档(instance document)
	 * 
	 * @return 是否加载成功
	 * @throws IOException
	 */
	protected boolean loadXbrlInstance() throws IOException {
		// An already available instance short-circuits loading, which also leaves zipStream null
		// and hasImages false, so init then extracts no images.
		if (getXbrl() != null) {
			return true;
		}

		// A source without a system id is named as a zip, so its bytes take the archive branch
		// below.
		if (StringUtils.isEmpty(instanceSource.getSystemId())) {
			instanceSource.setSystemId(ZipStream.FILE_DOMAIN + "xbrl.zip"); // 匹配Zip检测
		}

		String systemId = instanceSource.getSystemId();

		TaxonomySet set = null;
		// Reusing the report's taxonomy set lets the loader resolve concepts against what the
		// report already has loaded instead of a fresh XbrlLoader.
		if (htmlReport != null && htmlReport.getTaxonomySet() != null) {
			set = htmlReport.getTaxonomySet();
		}
		if (StringUtils.endsWithIgnoreCase(systemId, ".zip")) {

			zipStream = new ZipStream(instanceSource.getByteStream());
			String targetXbrlPath = null;

			// One pass both flags image entries and picks the first entry whose file name starts
			// with "CN". Example: entries "img/a.png" and "x/CN01.xml" give hasImages true and
			// target "x/CN01.xml".
			for (String path : zipStream.getEntries()) {
				String fileName = IOHelper.getFileName(path);
				if (StringUtils.endsWithIgnoreCase(fileName, ".jpg") || StringUtils.endsWithIgnoreCase(fileName, ".png"))
					hasImages = true;
				if (targetXbrlPath == null && fileName.startsWith("CN")) {
					targetXbrlPath = path;
				}
			}

			// Fallback when no entry has the "CN" name: each entry is probed with isXbrlInstance
			// and the first one that qualifies is used; an archive with none returns false.
			if (targetXbrlPath == null) {
				for (String path : zipStream.getEntries()) {
					if (XbrlHelper.isXbrlInstance(zipStream.getEntry(path))) {
						targetXbrlPath = path;
						break;
					}
				}
			}

			if (targetXbrlPath == null) {
				return false;
			}
			XbrlLoader xbrlLoader = set != null ? XbrlLoader.create(set) : new XbrlLoader();
			// Zip entries are exposed under the pseudo URL prefix so that relative references
			// inside the instance resolve to other entries of the same archive.
			xbrlLoader.getHandlerContext().getXmlResolver().addZipMapping("http://zip.local/", zipStream);
			String url = "http://zip.local/" + targetXbrlPath;

			// Validation is switched off so the instance is loaded for reading even when it would
			// not pass validation.
			xbrlLoader.getHandlerContext().getOptions().setValidate(false);
			xbrlLoader.load(url);
			_instance = XbrlHelper.getXbrlInstance(xbrlLoader.getDocument(url));
		} else if (StringUtils.endsWithIgnoreCase(systemId, ".xml") || StringUtils.endsWithIgnoreCase(systemId, ".xbrl")) {
			XbrlLoader xbrlLoader = set != null ? XbrlLoader.create(set) : new XbrlLoader();
			String fileId = "http://zip.local/xbrl.xml";
			xbrlLoader.getHandlerContext().getOptions().setValidate(false);
			xbrlLoader.getHandlerContext().getXmlResolver().addFileMapping(fileId, instanceSource.getByteStream());
			xbrlLoader.load(fileId);
			_instance = XbrlHelper.getXbrlInstance(xbrlLoader.getDocument(fileId));
		}

		if (_instance != null) {
			return true;
		}
		return false;

	}

	/**
	 * 获得最后的错误信息,如无错误,返回null
	 * 
	 * @return
	 */
	public String getErrorMesssage() {
		// Holds the message set by init on a missing report or a wrong reporting entity, or by
		// setErrorMesssage; callers should check it after init because init returns without
		// throwing.
		return errorMessage;
	}

	/**
	 * 设置错误信息
	 * 
	 * @param errorMesssage
	 */
	public void setErrorMesssage(String errorMesssage) {
		this.errorMessage = errorMesssage;
	}

	/**
	 * @param checkCode
	 * @param value
	 */
	public void setCheckValue(String checkCode, String value) {
		// A null check code is ignored, the map is created on first use, and a repeated code
		// overwrites the earlier value.
		if (checkCode != null) {
			if (checkValues == null) {
				checkValues = new HashMap<String, String>();
			}
			checkValues.put(checkCode, value);
		}
	}

	/**
	 * 校验报告主体，加载实例中的事实、图片资源与模板
	 * 
	 * @param item
	 */
	public void init(IMapInfo item) {
		// Overwritten further down by the report's own mapping once the report checks pass; on an
		// early return the item's owner document stays in place.
		mapping = item.getOwnerDocument();

		// Without a report nothing is indexed, so factsByName stays null and later lookups cannot
		// run; the error is only recorded.
		if (htmlReport == null) {
			errorMessage = "未找到需要导入的报告";
			return;
		}
		// Only the first top-level context with a non-empty identifier is compared. Example:
		// expected identifier "600000" and first context identifier "600001" sets the error and
		// stops init; later contexts are not examined.
		if (!StringUtils.isEmpty(getDefaultIdentifier())) {// 主体(公司)识别
			String targetIdentifier = getDefaultIdentifier();

			XdmNode item2 = _instance.getFirstChild();
			for (; item2 != null; item2 = item2.getNextSibling()) {
				if (item2.isElement() && item2 instanceof Context) {
					Context idfCtx = (Context) item2;
					String reportIdentifer = idfCtx.getIdentifierValue();
					if (!StringUtils.isEmpty(reportIdentifer)) {
						if (!StringUtils.equals(targetIdentifier, reportIdentifer)) {
							errorMessage = "报告主体不同，导入实例文档选择有误";
							return;
						}
						break;
					}
				}
			}
		}

		// Kept for resolveConcept and getProcessContext, which both depend on init having run.
		ownerTaxonomySet = _instance.getOwnerDTS();

		// Index from concept QName to facts that findFact, findExistingFacts, fillAxisItem and
		// getTupleValue all read; getAllFacts(true) is called once here rather than per lookup.
		factsByName = _instance.getAllFacts(true);

		// Image extraction needs both the flag and the open archive set by a zip load; any
		// exception is printed and swallowed so init still goes on to load the template and
		// periods.
		if (hasImages && zipStream != null) {
			try {
				String folderPath = htmlReport.getDataPath();
				for (String path : zipStream.getEntries()) {
					if (StringUtils.endsWithIgnoreCase(path, ".jpg") || StringUtils.endsWithIgnoreCase(path, ".png")) {
						// Entries whose canonical path falls outside the data folder are logged
						// and skipped rather than written.
						if (!isInsideFolder(folderPath, path)) {
							logger.error("skip zip entry outside data folder: " + path);
							continue;
						}
						IOHelper.saveAsFile(zipStream.getEntry(path), StorageGate.makePath(folderPath, path));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// The report's mapping and template become the active ones, replacing the mapping taken
		// from the item.
		mapping = htmlReport.getMapping();
		activeTemplate = htmlReport.getTemplate();

		// Template dates must be computed into dateCache before initPeriods, because the context
		// builder created there reads that cache.
		this.template = htmlReport.getTemplate();
		this.template.calculateDates(dateCache);

		initPeriods(mapping);

	}

	/**
	 * Both paths are canonicalised, so ".." segments are resolved before the prefix test, and
	 * backslashes are turned into slashes first. Example: base "/r/data" with entry "../x.png"
	 * resolves to "/r/x.png", which lacks the "/r/data/" prefix and returns false. An empty folder
	 * means the current directory. An IOException here reaches init's catch and ends the whole
	 * extraction loop.
	 */
	private static boolean isInsideFolder(String folderPath, String entryPath) throws IOException {
		File base = new File(StringUtils.isEmpty(folderPath) ? "." : folderPath).getCanonicalFile();
		File target = new File(base, entryPath.replace('\\', '/')).getCanonicalFile();
		// The separator appended to the base rejects a sibling folder sharing the prefix, such as
		// "/r/data2" against "/r/data", and also the base folder itself.
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * If the starting node is a tuple, only that node is collected; otherwise the search goes
	 * depth-first through non-tuple nodes and does not descend into any tuple it finds.
	 */
	private void collectTuples(IMapInfo t, List<ITuple> tuples) {
		if (t instanceof ITuple) {
			tuples.add((ITuple) t);
			return;
		} else if (t.getChildren() == null) {
			return;
		}
		for (IMapInfo p : t.getChildren()) {
			if (p instanceof ITuple) {
				tuples.add((ITuple) p);
			} else if (p.getChildren() != null) {
				collectTuples(p, tuples);
			}
		}
	}

	/**
	 * 填写tuple属性
	 * 
	 * @param tupleItem
	 * @param store
	 * @param parentElement
	 */
	private void applyTupleFacts(IMapInfo tupleItem, TupleFactStore store, XdmElement parentElement) {
		// Collects the tuples under the item, groups them by concept, and distributes the matching
		// facts within each group. Nothing happens when the store has no values or no tuple is
		// found.
		if (store.valuesByName == null)
			return;

		List<ITuple> tuples = new ArrayList<ITuple>();
		collectTuples(tupleItem, tuples);
		if (tuples.size() == 0) {
			return;
		}

		// Tuples sharing a concept compete for the same facts, so they are grouped to be
		// distributed together.
		Map<String, List<ITuple>> grouped = new HashMap<String, List<ITuple>>();
		for (ITuple t : tuples) {
			String concept = t.getConcept();
			List<ITuple> list = grouped.get(concept);
			if (list == null) {
				list = new ArrayList<ITuple>();
				grouped.put(concept, list);
			}
			list.add(t);
		}

		ITuple lastTuple;
		// lastTuple becomes the last tuple in the group with no mapped value; it later receives
		// facts no valued tuple claimed. A group where no tuple has a value is skipped entirely.
		for (Map.Entry<String, List<ITuple>> e : grouped.entrySet()) {
			boolean any = false;
			lastTuple = null;
			for (ITuple t : e.getValue()) {
				boolean f = hasMappedValue(store, t);
				if (f) {
					any = true;
				} else {
					lastTuple = t;
				}
			}

			if (!any)
				continue;

			// Facts are looked up under the given parent element, so nested tuples only see their
			// parent's child facts.
			List<Fact> matchedFacts = findFactsByConcept(parentElement, e.getKey());
			if (matchedFacts == null || matchedFacts.size() == 0)
				continue;

			distributeFacts(matchedFacts, store, e.getValue(), lastTuple);
			continue;
		}
	}

	/**
	 * Works on a copy, so the caller's candidate list is never shortened. Each valued tuple except
	 * lastTuple claims every remaining fact that has a child fact whose text equals the tuple's
	 * key value; the facts that remain unclaimed go to lastTuple or, when there is none, to the
	 * last tuple in the list.
	 */
	private void distributeFacts(List<Fact> candidateFacts, TupleFactStore store, List<ITuple> tuples, ITuple lastTuple) {

		List<Fact> tmp = new ArrayList<Fact>(candidateFacts);

		for (ITuple t : tuples) {
			if (t == lastTuple)
				continue;

			// The key is the stored value of the first child of the tuple that has a non-empty
			// value; a tuple with no such value claims nothing.
			String dimsiionValue = null;
			MapItemType itemType = null;
			for (IMapInfo info : t.getChildren()) {
				String v = store.valuesByName.get(info.getName());
				if (!StringUtils.isEmpty(v)) {
					dimsiionValue = v;
					itemType = info instanceof MapItemType ? (MapItemType) info : null;
					break;
				}
			}

			if (StringUtils.isEmpty(dimsiionValue))
				continue;

			// Scanning from the end lets facts be removed by index without skipping any; together
			// with the front insertion in addFact this keeps claimed facts in document order.
			// Example: F1 and F3 match; F3 is inserted first, then F1 goes in front, giving [F1,
			// F3].
			for (int i = tmp.size() - 1; i > -1; i--) {
				Fact fact = tmp.get(i);
				if (fact == null)
					continue;

				for (XdmNode xdmNode = fact.getFirstChild(); xdmNode != null; xdmNode = xdmNode.getNextSibling()) {
					if (!xdmNode.isElement() || !(xdmNode instanceof Fact))
						continue;

					if (StringUtils.equals(dimsiionValue, xdmNode.getInnerText())) {
						boolean check = true;
						Context tempCtx = ((Fact) xdmNode).getContext();
						// With axis values on the item, the child fact's context must carry
						// exactly those dimensions; without them, the context must have no segment
						// or scenario children at all.
						if (itemType != null && tempCtx != null) {
							List<XdmElement> children = collectContextChildren(tempCtx);
							if (!(itemType.getAxisValues() == null || itemType.getAxisValues().size() == 0)) {
								check = matchAxisValues(itemType, tempCtx, children, activeTemplate);
							} else {
								check = children == null || children.size() == 0;
							}
						}
						if (check) {
							store.addFact(t, fact, false);
						}
						// The fact leaves the pool on the first text match even when the dimension
						// check failed, so it is neither claimed by this tuple nor passed on as a
						// leftover.
						tmp.remove(i);
						break;
					}
				}
			}
		}
		if (tmp.size() == 0) {
			return;
		}
		// Leftovers are appended after the claimed facts, so claimed facts come first in the
		// tuple's list.
		if (lastTuple != null) {
			for (Fact f : tmp) {
				store.addFact(lastTuple, f, true);
			}
			return;
		}

		ITuple t = tuples.get(tuples.size() - 1);
		for (Fact f : tmp) {
			store.addFact(t, f, true);
		}

	}

	/**
	 * Succeeds only when the item's axis-value count equals the number of context children, for
	 * example two axis values against one segment child fails at once. Each axis value with an
	 * occRef is then checked in one of three forms, described below. A missing occ, dimension
	 * concept or member concept fails the match. Axis values with an empty occRef are skipped but
	 * still count toward the size comparison.
	 */
	private boolean matchAxisValues(MapItemType itemType, Context ctx, List<XdmElement> segments, XmtTemplate template) {
		TaxonomySet zip = _instance.getOwnerDTS();
		int itemsCount = itemType.getAxisValues() == null ? 0 : itemType.getAxisValues().size();
		int segmentsCount = segments == null ? 0 : segments.size();

		if (itemsCount != segmentsCount) {
			return false;
		}

		if (itemsCount == 0) {
			return true;
		}

		if (itemType.getAxisValues().size() == segments.size()) {
			l1: for (AxisValue t : itemType.getAxisValues()) {
				if (StringUtils.isEmpty(t.occRef)) {
					continue;
				}
				XmtOcc occ = template.getOcc(t.occRef);
				if (occ == null) {
					return false;
				}
				// is TypeValue
				if (StringUtils.isEmpty(occ.dimension)) {
					// Form one, no dimension on the occ: every child element of the occ's owner
					// element that has the same element name as a context child must have the same
					// trimmed text.
					XdmElement el = occ.getOwnerElement();
					if (el != null) {
						for (XdmElement child : el.elements()) {
							for (XdmElement s : segments) {
								if (child.getNodeName().equals(s.getNodeName())) {
									boolean sameText = StringUtils.equals(child.getInnerText().trim(), s.getInnerText().trim());
									if (!sameText) {
										return false;
									}
								}
							}
						}
					} else
						return false;
					continue l1;
				}

				// typeMember
				if (StringUtils.isEmpty(occ.member)) {
					// Form two, a dimension but no member: the context's value for that dimension
					// must be a typed member whose trimmed text equals the text of each child of
					// the occ's owner element.
					XdmElement el = occ.getOwnerElement();
					if (el != null) {
						l3: for (XdmElement child : el.elements()) {
							XbrlConcept axisConcept = zip.getConcept(occ.dimension);
							if (axisConcept == null) {
								return false;
							}
							MemberElement v = ctx.getDimensionValue(axisConcept.getQName());
							if (v instanceof TypedMember) {
								if (!StringUtils.equals(((TypedMember) v).getInnerText().trim(), child.getInnerText().trim())) {
									return false;
								}
								continue l3;
							}
							return false;
						}
					} else
						return false;
					continue l1;
				}

				// Form three, both dimension and member: the context's value for the dimension
				// must be an explicit member naming exactly the member concept's QName.
				XbrlConcept axisConcept = zip.getConcept(occ.dimension);
				XbrlConcept memberConcept = zip.getConcept(occ.member);
				if (axisConcept == null || memberConcept == null) {
					return false;
				}
				MemberElement v = ctx.getDimensionValue(axisConcept.getQName());
				if (v instanceof ExplicitMember) {
					ExplicitMember m = (ExplicitMember) v;
					if (!memberConcept.getQName().equals(m.getDimensionContent())) {
						return false;
					}
					continue;
				}

				return false;
			}
		} else {
			return false;
		}

		return true;

	}

	/**
	 * Returns null when the context has neither segment nor scenario, and otherwise the element
	 * children of the segment followed by those of the scenario, skipping text nodes. Callers
	 * treat null and an empty list alike.
	 */
	private List<XdmElement> collectContextChildren(Context ctx) {
		Segment segment = ctx.getSegment();
		Scenario scenario = ctx.getScenario();
		if (segment == null && scenario == null) {
			return null;
		}
		List<XdmElement> segments = new ArrayList<XdmElement>();

		if (segment != null) {
			XdmNode tmp = segment.getFirstChild();
			while (tmp != null) {
				if (tmp.isElement()) {
					segments.add((XdmElement) tmp);
				}
				tmp = tmp.getNextSibling();
			}
		}
		if (scenario != null) {
			XdmNode tmp = scenario.getFirstChild();
			while (tmp != null) {
				if (tmp.isElement()) {
					segments.add((XdmElement) tmp);
				}
				tmp = tmp.getNextSibling();
			}
			return segments;
		}

		return segments;
	}

	/**
	 * 检查tuple子项是否存在映射值
	 * 
	 * @param store
	 * @param tuple
	 * @return
	 */
	private boolean hasMappedValue(TupleFactStore store, ITuple tuple) {

		// Any non-null stored value counts, including an empty string, while distributeFacts needs
		// a non-empty value before a tuple can claim facts.
		for (IMapInfo child : tuple.getChildren()) {
			String value = store.valuesByName.get(child.getName());
			if (value != null)
				return true;
		}

		return false;
	}

	private List<Fact> findFactsByConcept(XdmElement parent, String conceptName) {

		// Returns null when the concept name is unknown to the instance's taxonomy or when the
		// parent is an element that is neither the instance nor a fact.
		XbrlConcept concept = _instance.getOwnerDTS().getConcept(conceptName);
		if (concept == null)
			return null;

		List<Fact> matched = null;
		if (parent == null || (parent instanceof XbrlInstance)) {
			matched = factsByName.get(concept.getQName());
		} else if (parent instanceof Fact) {
			matched = ((Fact) parent).getFacts(concept.getQName());
		}

		return matched;
	}

	/**
	 * Return context builder (require init)
	 * 
	 * @param mapping
	 * @return
	 */
	public ContextBuilder getContextBuilder(DocumentMapping mapping) {
		// A null mapping always reuses the existing builder; a different non-null mapping gets a
		// new one. Either way the builder reads the current template and dateCache, so init should
		// have run first.
		if (contextBuilder == null) {
			contextBuilder = new ContextBuilder(this, _instance, htmlReport, mapping, template);
			contextBuilder.setDateCache(dateCache);
		} else if (mapping != null && !mapping.equals(contextBuilder.getWorkBookMapping())) {
			contextBuilder = new ContextBuilder(this, _instance, htmlReport, mapping, template);
			contextBuilder.setDateCache(dateCache);
		}
		return contextBuilder;
	}

	public ContextBuilder getHisContextBuilder(DocumentMapping mapping) {
		if (historyContextBuilder == null) {
			// Same caching rule as getContextBuilder, but the builder reads historyDateCache so it
			// builds contexts for the history period's dates.
			historyContextBuilder = new ContextBuilder(this, _instance, htmlReport, mapping, template);
			historyContextBuilder.setDateCache(historyDateCache);
		} else if (mapping != null && !mapping.equals(historyContextBuilder.getWorkBookMapping())) {
			historyContextBuilder = new ContextBuilder(this, _instance, htmlReport, mapping, template);
			historyContextBuilder.setDateCache(historyDateCache);
		}
		return historyContextBuilder;
	}

	/**
	 * A plain lookup by name is tried first; otherwise the name is split as a prefixed name
	 * through the mapping's namespaces, and a prefix the mapping cannot resolve is looked up in
	 * the taxonomy. Example: "abc:Revenue" with no direct hit becomes the QName built from abc's
	 * namespace and local part "Revenue".
	 */
	private XbrlConcept resolveConcept(DocumentMapping mapping, String conceptName) {
		String prefix = null;
		String local = null;
		String namespace = null;
		XbrlConcept concept = ownerTaxonomySet.getConcept(conceptName);
		if (concept != null) {
			return concept;
		}

		XQName q = mapping.tryNamespaceURI(conceptName);
		if (q != null) {
			prefix = q.getPrefix();
			local = q.getLocalPart();
			namespace = q.getNamespaceURI();
		}
		if (StringUtils.isEmpty(namespace) && !StringUtils.isEmpty(prefix)) {
			namespace = ownerTaxonomySet.getNamespaceOfPrefix(prefix);
		}

		QName qName = _instance.getOwnerDocument().createQName(namespace, local);
		concept = ownerTaxonomySet.getConcept(qName);
		return concept;
	}

	private List<Fact> findExistingFacts(QName qName, Context context, MapItemType itemType) {
		if (context == null) {
			return null;
		}

		// The parent tuple is taken from parentConcept, else from the row group tuple, else from
		// the column group tuple; with none of them, only facts placed directly under the instance
		// are accepted.
		String parentConceptName = StringUtils.isEmpty(itemType.getParentConcept()) ? itemType.getRowGroupTuple() : itemType.getParentConcept();
		if (StringUtils.isEmpty(parentConceptName)) {
			parentConceptName = itemType.getColGroupTuple();
		}
		QName parentConceptQName = null;
		if (!StringUtils.isEmpty(parentConceptName)) {
			XbrlConcept parentConceptObj = resolveConcept(mapping, parentConceptName);
			if (parentConceptObj != null) {
				parentConceptQName = parentConceptObj.getQName();
			}
		}

		List<Fact> existing = null;
		// Returns null rather than an empty list when nothing matches; a fact whose comparison
		// throws is logged and skipped so the remaining facts are still checked.
		List<Fact> fs = factsByName.get(qName);
		if (fs != null && fs.size() > 0) {
			for (Fact fact : fs) {
				XdmElement parent = fact.getParent();
				Context factContext = fact.getContext();
				try {
					// A fact is kept when it sits at the top level or under the resolved parent
					// tuple, its context matches, and it is not nil, unless an attribute is
					// mapped, since an attribute can carry a value on a nil fact.
					if (parent != null && (parent.equals(_instance) || parentConceptQName != null && parentConceptQName.equals(parent.getNodeName()))
							&& fact.getContext() != null && contextsMatch(factContext, context, itemType)
							&& (!fact.isNil() || itemType.getAttributeName() != null)) {
						if (existing == null) {
							existing = new ArrayList<Fact>();
						}
						existing.add(fact);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					logger.error(String.format("WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败", context.getId()));
					logger.error(e.getMessage());
				}
			}
			return existing;
		}
		return existing;

	}

	/**
	 * With matching enabled and the item, or one of its ancestors, marked to ignore the period,
	 * two contexts match on equal segment and scenario alone, whatever their periods. In every
	 * other case the whole contexts are compared with XdtEqual2.
	 */
	private boolean contextsMatch(Context a, Context b, IMapInfo itemType) {
		if (a == null || b == null) {
			return false;
		}
		if (periodMatchEnabled) {
			boolean periodMatchEnabled = itemType.isIgnorePeriod();
			if (periodMatchEnabled || itemType == null || itemType.isIgnorePeriod()) {
				periodMatchEnabled = true;
			} else {
				// The ancestor walk stops after about twenty levels and prints the node reached,
				// so a parent chain that loops cannot hang the comparison.
				IMapInfo ii = itemType.getParent();
				int countLoop = 0;
				while (ii != null) {
					if (ii.isIgnorePeriod()) {
						periodMatchEnabled = true;
						break;
					}
					ii = ii.getParent();
					if (countLoop++ > 20) {
						if (ii != null) {
							System.err.println("Nested loop " + ii.getName());
						}
						break;
					}
				}
			}

			if (periodMatchEnabled) {
				// Here ignorePeriod means the scenarios agree: both absent counts as equal, one
				// absent counts as unequal, both present compares them with XdtEqual.
				boolean ignorePeriod = false;
				if (a.getScenario() == null && b.getScenario() == null) {
					ignorePeriod = true;
				} else if (a.getScenario() == null || b.getScenario() == null) {
					ignorePeriod = false;
				}
				if (a.getScenario() != null && b.getScenario() != null) {
					ignorePeriod = a.getScenario().XdtEqual(b.getScenario());
				}

				boolean segEqual = false;
				if (a.getSegment() == null && b.getSegment() == null) {
					segEqual = true;
				} else if (a.getSegment() == null || b.getSegment() == null) {
					segEqual = false;
				}
				if (a.getSegment() != null && b.getSegment() != null) {
					segEqual = a.getSegment().XdtEqual(b.getSegment());

				}
				// Example: both scenarios absent and the segments XdtEqual give true, even when
				// one context is an instant and the other a duration.
				if (ignorePeriod && segEqual) {
					return true;
				} else {
					return false;
				}
			}
		}

		return a.XdtEqual2(b);
	}

	private Fact findFact(MapItemType itemType, DataContext dataContext, XbrlCopyMode copyMode) {
		// The concept is looked up in the instance's taxonomy and then in its base taxonomy set; a
		// concept missing from both is logged and yields null.
		XbrlConcept concept = _instance.getOwnerDTS().getConcept(itemType.getBaseConcept());
		if (concept == null && _instance.getOwnerDTS().getBaseTaxonomySet() != null) {
			concept = _instance.getOwnerDTS().getBaseTaxonomySet().getConcept(itemType.getBaseConcept());
		}
		// 未找到会计科目
		if (concept == null) {
			logger.info(String.format("[%s] [%s] item [%s] concept not found [%s]", DataBuilder.currentTraceId(), itemType, copyMode, itemType.getConcept()));
			return null;
		}

		QName qName = concept.getQName();

		Fact fact = null;
		// A concept with no facts in the instance yields null before any context is built.
		List<Fact> fs = factsByName.get(qName);
		if (fs == null) {
			return null;
		}

		List<Fact> tags = new ArrayList<Fact>(fs);
		for (Fact ff : fs) {
			if (ff.getParent() == _instance) {
				tags.add(ff);
			}
		}
		if (tags.isEmpty())
			return null;

		if (scheme.isDebugEnabled()) {
			logger.info(String.format("[%s] ?[%s][%s][%s] [%s]", DataBuilder.currentTraceId(), itemType.getName(), itemType, itemType.getConcept(), copyMode));
		}

		// The expected context comes from the current ContextBuilder; when it cannot be built, no
		// fact is returned even though facts exist.
		Context context = buildContext(concept, itemType);
		if (context == null) {
			if (scheme.isDebugEnabled()) {
				logger.info(String.format("[%s] context not found [%s]", DataBuilder.currentTraceId(), itemType.getPeriodRef()));
			}
			return null;
		}

		// The choice among candidate facts follows the copy mode; see selectFact.
		fact = selectFact(itemType, fs, concept.isNumeric(), context, copyMode);
		if (scheme.isDebugEnabled()) {
			String info = fact != null ? fact.getInnerText() : "";
			if (info.length() > 10) {
				info = info.substring(0, 10) + "...";
			}
			logger.info(String.format("[%s] =[%s] context[%s] from [%s] items", DataBuilder.currentTraceId(), info, context.getId(), fs.size()));
		}
		return fact;
	}

	/**
	 * An exception from the builder and an empty context id both yield null, so callers only need
	 * a null check.
	 */
	private Context buildContext(XbrlConcept concept, MapItemType itemType) {
		String cid = null;
		ContextBuilder cb = getContextBuilder(mapping);
		try {
			cid = cb.build(concept, itemType);
		} catch (RuntimeException e) {
			logger.error("getContext", e);
			return null;
		}
		if (StringUtils.isEmpty(cid))
			return null;
		Context context = cb.getContext(cid);
		return context;
	}

	/**
	 * Strict match: the first non-nil fact whose context XdtEqual2 equals the target is returned.
	 */
	private Fact findFactByContext(List<Fact> tags, Context context) {
		for (Fact fact : tags) {
			if (fact.isNil() || !fact.getContext().XdtEqual2(context)) {
				continue;
			}
			return fact;
		}
		return null;
	}

	/**
	 * Loose match: the first fact with equal segment and scenario, whatever its period; unlike the
	 * strict match, nil facts are not skipped.
	 */
	private Fact findLooseFactByContext(List<Fact> tags, Context context) {
		for (Fact fact : tags) {
			if (segmentScenarioEqual(fact.getContext(), context)) {
				return fact;
			}
		}
		return null;
	}

	/**
	 * Same test as the loose match but returns every matching fact, in list order; the list is
	 * empty, never null, when nothing matches.
	 */
	private List<Fact> filterFactsByContext(List<Fact> tags, Context context) {
		List<Fact> ps = new ArrayList<Fact>();
		for (Fact fact : tags) {
			if (segmentScenarioEqual(fact.getContext(), context)) {
				ps.add(fact);
			}
		}
		return ps;
	}

	/**
	 * 根据复制模式从事实中选取与上下文匹配的事实
	 * 
	 * @param itemType
	 * @param tags
	 * @param isNumeric
	 * @param context
	 * @param copyMode
	 * @return
	 */
	private Fact selectFact(MapItemType itemType, List<Fact> tags, boolean isNumeric, Context context, XbrlCopyMode copyMode) {
		// XC_NO returns nothing. XC_SP_NUM uses a strict match for numeric concepts and falls back
		// to a loose match for others. XC_SP_ALL is strict only. XC_SP_FIRST is strict with a
		// loose fallback. XC_COPY filters by history period or behaves like XC_SP_NUM. Any other
		// mode returns null.
		switch (copyMode) {
		case XC_NO: {
			return null; // no process;
		}
		case XC_SP_NUM: {
			if (isNumeric) {
				Fact fact = findFactByContext(tags, context);
				if (fact != null) {
					return fact;
				}
				return null;
			} else {
				Fact fact = findFactByContext(tags, context);
				if (fact != null) {
					return fact;
				}
				fact = findLooseFactByContext(tags, context);
				return fact;
			}
		}
		case XC_SP_ALL: {
			Fact fact = findFactByContext(tags, context);
			return fact;
		}
		case XC_SP_FIRST: {
			Fact fact = findFactByContext(tags, context);
			if (fact != null) {
				return fact;
			}
			fact = findLooseFactByContext(tags, context);
			return fact;
		}
		case XC_COPY: {
			// 筛选context
			List<Fact> allFact = filterFactsByContext(tags, context);

			// In history mode the candidates with equal segment and scenario are narrowed to the
			// first whose duration start and end strings equal the history template's period dates
			// for the item's periodRef; a candidate that differs in either date is passed over.
			if (historyPeriodMode && fallbackHtmlReport != null) {
				// 按历史周期的起止日期再过滤
				String startDate = fallbackHtmlReport.getTemplate().getPeriodStartDate(itemType.getPeriodRef(), historyDateCache);
				String endDate = fallbackHtmlReport.getTemplate().getPeriodEndDate(itemType.getPeriodRef(), historyDateCache);
				for (Fact fact : allFact) {
					Pair period = fact.getContext().getPeriodDuration();
					if (!StringUtils.equals((String) period.getKey(), startDate) || !StringUtils.equals((String) period.getValue(), endDate)) {
						continue;
					}
					return fact;
				}
				return null;
			} else {
				return selectFact(itemType, tags, isNumeric, context, XbrlCopyMode.XC_SP_NUM);
			}
		}
		}
		return null;
	}

	/**
	 * Two absent parts count as equal; when only the first context's part is present, XdtEqual
	 * decides; when the first is absent and the second present, the result is false.
	 */
	private boolean segmentScenarioEqual(Context a, Context b) {
		Segment seg1 = a.getSegment();
		Segment seg2 = b.getSegment();
		if (seg1 == null && seg2 == null || (seg1 != null && seg1.XdtEqual(seg2))) {
			Scenario sce1 = a.getScenario();
			Scenario sce2 = b.getScenario();
			if (sce1 == null && sce2 == null || (sce1 != null && sce1.XdtEqual(sce2))) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static void logError(Object message) {
		logger.error(message.toString());
	}

	private String transformValue(MapItemType itemType, DocumentMapping map, String value, Fact fact) {
		return value;
	}

	private static void logDebug(Object msg) {
		logger.debug(msg.toString());
	}

	/**
	 * The value comes from the mapped attribute when the item names one, otherwise from the fact
	 * text; prefix and suffix are stripped before display, while the bag keeps the unstripped
	 * value and the first fact of tags, so tags must be non-empty whenever a bag is passed.
	 */
	private void fillControl(HtmlControl ctrl, MapItemType itemType, DocumentMapping map, List<Fact> tags, XbrlConcept concept, ContentControlBag bag, Fact fact) {

		String value = null;

		String attributeName = itemType.getAttributeName();
		// Attribute read failures are swallowed, leaving the value null.
		if (attributeName != null) {
			// handle attributes
			try {
				for (Node attr : fact.getAttributes()) {
					if (attributeName.equals(attr.getLocalName())) {
						value = attr.getString();
						break;
					}
				}
			} catch (Exception ex) {
			}
		} else {

			value = transformValue(itemType, map, fact.getInnerText(), fact);
		}

		// Example: prefix "¥" and value "¥100" give "100"; only a leading prefix is removed, and
		// only when the value starts with it.
		String tempValue = value;
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(itemType.getPrefix()) && value.startsWith(itemType.getPrefix())) {
			tempValue = tempValue.substring(itemType.getPrefix().length());
		}

		// The suffix is passed to trimEnd as a character array, and only when the untrimmed value
		// ends with the whole suffix.
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(itemType.getSuffix()) && value.endsWith(itemType.getSuffix())) {
			tempValue = ObsavexStringUtils.trimEnd(tempValue, itemType.getSuffix().toCharArray());
		}

		setControlValue(ctrl, concept, tempValue, itemType, tags);

		if (bag != null) {
			bag.setValue(value);
			bag.setFact(tags.get(0));
		}
	}

	/**
	 * Set control value
	 * 
	 * @param ctrl
	 * @param concept
	 * @param tempValue
	 * @param itemType
	 * @param tags
	 */
	private void setControlValue(HtmlControl ctrl, XbrlConcept concept, String tempValue, MapItemType itemType, List<Fact> tags) {
		// 如果控件已经被锁，则不修改值
		if (ctrl.isLocked()) {
			return;
		}
		// 图片控件不更新
		if (ControlType.Picture.equals(itemType.getControlType())) {
			return;
		}
		// Locked controls and picture controls are left untouched. Otherwise option mapping comes
		// first, then the control type chooses how the value is written, and monetary items may be
		// rewritten as a unit-tagged list. Runtime errors are printed and logged instead of
		// propagated.
		try {

			if (!StringUtils.isEmpty(itemType.getSelectOptions())) {
				XmtSelect select = activeTemplate.getOptions().getSelectById(itemType.getSelectOptions());
				if (select != null) {
					// The fact text is mapped to the option value of the item's select list; only
					// when the mapped value equals the input is it normalised, with a unit
					// conversion for measure cells.
					String value = select.getValue(tempValue);
					// value等于text时
					if (tempValue.equals(value)) {
						// 规范化后按度量单位转换
						String temp = select.normalizeValue(tempValue);
						if (itemType.getCellType().equals(ItemCellType.Measure)) {
							value = convertMeasure(temp, ctrl);
						}
					}
					tempValue = value;
				}
			}

			// Both checkbox control types receive the raw value through setCheckboxValue.
			if (itemType.getControlType().equals(ControlType.CustomCheckbox) || itemType.getControlType().equals(ControlType.ConfirmCheckbox)) {
				setCheckboxValue(ctrl, itemType, tempValue);
			} else if (itemType.getControlType().equals(ControlType.DatePicker)) {

				// A date-picker control ends up with the raw value through setValue when no
				// formatting is applied.
				Date tempDate = new Date(0);
				boolean m = false;
				boolean hasDate = false;
				SimpleDateFormat xbrlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					tempDate = xbrlFormat.parse(tempValue);
					hasDate = true;
				} catch (ParseException pex) {

				}
				if (hasDate) {
					XdmElement nod = null;
					if (nod != null) {
						String style = nod.getAttributeValue(WordDocument.val);
						if (!StringUtils.isEmpty(style)) {
							try {
								xbrlFormat = new SimpleDateFormat(style);
								String formattedValue = xbrlFormat.format(tempDate);
								if (style.contains("/") && !style.contains("-")) {
									formattedValue = formattedValue.replace('-', '/');
								}
								ctrl.setText(formattedValue);
								m = true;
							} catch (RuntimeException ex) {
								logger.error("setCellValue", ex);
							}

						}

					}
				}

				if (!m) {
					ctrl.setValue(tempValue);
				}
			} else {
				boolean done = false;
				// For monetary concepts the unit chosen in the primary-unit control is compared
				// with each fact's unit; facts in other units are written as "unitText value;"
				// entries instead of a plain number.
				if (concept.isMonetaryItem()) {
					StringBuilder buf = new StringBuilder();
					// The item's unitRef names the mapping item of the unit selector, whose select
					// list also maps measure names to display texts.
					String priUnit = itemType.getUnitRef();
					String priUnitName = "";

					MapItemType priItemType = null;
					XmtSelect select = null;
					IMapInfo info = mapping.tryGetMapping(priUnit);
					if (info != null) {
						priItemType = info instanceof MapItemType ? (MapItemType) info : null;
					}

					if (priItemType != null) {
						select = activeTemplate.getOptions().getSelectById(priItemType.getSelectOptions());
					}

					if (select != null) {
						// 当转换单位时，找到该单位的对象，获取值成为指定的单位ID
						if (!StringUtils.isEmpty(priItemType.getConcept())) {
							// The selector control's current value is read and mapped through the
							// select list to get the chosen unit name; without a concept it stays
							// empty, and then no fact counts as differing.
							XbrlConcept priUnitVar = resolveConcept(mapping, priItemType.getConcept());
							if (priUnitVar != null) {
								HtmlControl priUnitDb = this.valueDocument.getContentControl(priItemType.getName(), "");
								HtmlControl priUnitCtrl = priUnitDb instanceof HtmlControl ? priUnitDb : null;
								priUnitName = readControlValue(priUnitCtrl, priUnitVar);
								priUnitName = select.getValue(priUnitName);
							}
						}

						// With several facts, a first pass decides whether any fact's unit differs
						// from the chosen one, ignoring the pair of a "U_RMB" measure text with a
						// chosen "CNY" or "元"; if so, a second pass appends every fact whose unit
						// differs, and there that pair is not excluded.
						if (tags.size() > 1) {
							boolean status = false;
							for (Fact t : tags) {

								String unitName = t.getUnitRef();
								QName measure = getUnitMeasure(unitName);

								boolean flag = (!priUnitName.equals(unitName) && (measure != null && !StringUtils.isEmpty(priUnitName) && !measure.getLocalPart().equals(priUnitName)))
										&& !("U_RMB".equals(select.getText(measure.getLocalPart()))
												&& ("CNY".equals(priUnitName) || "元".equals(priUnitName)));
								if (flag) {
									status = true;
									break;
								}
							}
							if (status) {
								for (Fact t : tags) {

									String unitName = t.getUnitRef();
									QName measure = getUnitMeasure(unitName);

									boolean flag = (!priUnitName.equals(unitName) && (measure != null && !StringUtils.isEmpty(priUnitName) && !measure.getLocalPart().equals(priUnitName)));
									if (flag) {
										String u = select.getText(measure.getLocalPart());
										done = true;
										String value = transformValue(itemType, mapping, t.getInnerText(), t);
										String unit = u;
										buf.append(String.format("%1$s %2$s;", unit, value));
									}
								}
							}
						} else {
							// With a single fact, an entry is written only when its unit differs
							// and it is not the "U_RMB" measure against a chosen "CNY" or "元".
							Fact t = tags.get(0);

							String unitName = t.getUnitRef();
							QName measure = getUnitMeasure(unitName);

							boolean flag = (!priUnitName.equals(unitName) && (measure != null && !StringUtils.isEmpty(priUnitName) && !measure.getLocalPart().equals(priUnitName)));
							if (flag) {
								String u = select.getText(measure.getLocalPart());

								if (!("U_RMB".equals(u) && ("CNY".equals(priUnitName) || "元".equals(priUnitName)))) {
									done = true;
									String value = transformValue(itemType, mapping, t.getInnerText(), t);
									String unit = u;
									buf.append(String.format("%1$s %2$s;", unit, value));
								}
							}
						}
						// The trailing separator is removed. Example: "A 100;B 200;" becomes "A
						// 100;B 200".
						if (done) {
							tempValue = buf.deleteCharAt(buf.length() - 1).toString();
						}
					}
				}

				// When no unit list was built, simple numeric concepts are formatted through
				// MapItemFormat using the item's settings and all other concepts get the text as
				// it is.
				if (!done && tempValue != null) {
					if (concept.isSimpleNumeric()) {
						ctrl.setText(ObsavexStringUtils.MapItemFormat(tempValue, itemType));
					} else if (concept.isNonNumeric()) {
						ctrl.setText(tempValue);
					} else {
						ctrl.setText(tempValue);
					}
				} else {
					ctrl.setText(tempValue);
				}

			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}

	}

	/**
	 * Returns the first numerator measure of the unit, or null when the unit id is unknown or has
	 * no numerator measures.
	 */
	private QName getUnitMeasure(String ref) {
		Unit pu = _instance.getUnit(ref);
		if (pu != null) {
			QName[] measures = pu.getNumeratorMeasures();
			if (measures != null && measures.length > 0) {
				return measures[0];
			}
		}
		return null;
	}

	/**
	 * A null control and any runtime error both give "", so callers can call trim on the result
	 * without a null check.
	 */
	private String readControlValue(HtmlControl ctrl, XbrlConcept concept) {
		try {
			if (ctrl == null) {
				return "";
			}

			if (concept == null) {
				return ctrl.getValue();
			}

			if (concept.isNumeric()) {
				return ctrl.getValue();
			} else {
				return ctrl.getValue();
			}
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage());
			return "";
		}
	}

	/**
	 * Fill checkbox value
	 * 
	 * @param control
	 * @param itemType
	 * @param tempValue
	 */
	private void setCheckboxValue(HtmlControl control, MapItemType itemType, String tempValue) {
		// The value is passed through unchanged; no mapping to a checked state happens here.
		control.setValue(tempValue);
	}

	private String convertMeasure(String tempValue, HtmlControl ctrl) {
		return null;
	}

	/**
	 * 获得用于执行XBRL表达式的上下文环境.
	 * 
	 * @return
	 */
	public ProcessContext getProcessContext() {
		// Created on first use from ownerTaxonomySet, so calling it before init builds a context
		// over a null taxonomy set.
		if (processContext == null) {
			processContext = new ProcessContext(ownerTaxonomySet);
		}
		return processContext;
	}

	public String getDefaultScheme() {
		return activeTemplate.getInstance().getContexts().scheme;
	}

	public String getDefaultIdentifier() {
		return htmlReport.getReportSetting().getDefaultIdentifier();
	}

	public String getPeriodEndDate() {
		return htmlReport.getReportSetting().getReportEndDate();
	}

	public ContextElementType getDefaultContextElement() {
		return ContextElementType.Scenario;
	}

	public String getPeriodStartDate() {
		return htmlReport.getReportSetting().getReportStartDate();
	}

	private String currentPeriodDurationContextId;
	private String currentPeriodInstantContextId;

	public String getCurrentPeriodDurationContextId() {
		return currentPeriodDurationContextId;
	}

	public String getCurrentPeriodInstantContextId() {
		return currentPeriodInstantContextId;
	}

	/**
	 * 根据sheet和控件名称，获得指定的控件
	 * 
	 * @param sheet
	 * @param name
	 * @return
	 */
	public IContentControl getRange(IWordDocument sheet, String name) {
		// The sheet argument is not used; controls are found by name in valueDocument alone, and a
		// lookup error is logged and gives null.
		try {
			HtmlControl cel = valueDocument.getContentControl(name, "");
			HtmlControl db = cel instanceof HtmlControl ? cel : null;
			return db;
		} catch (RuntimeException ex) {
			logger.error("getRange", ex);
		}
		return null;
	}

	public XbrlInstance getXbrlInstance() {
		return _instance;
	}

	public XbrlStorage getStorage() {
		if (storage == null) {
			// Created on first use with the same pseudo URL prefix the zip loader maps entries
			// under.
			storage = XbrlStorage.createStorage(0, "http://zip.local/");
		}
		return storage;
	}

	public XmtTemplate getActiveTemplate() {
		return activeTemplate;
	}

	public DocumentMapping getMapping() {
		return mapping;
	}

	/**
	 * Falls back to the instance's taxonomy when dts is null.
	 */
	public String getLabel(TaxonomySet dts, XbrlConcept concept) {
		dts = dts != null ? dts : _instance.getOwnerDTS();
		if (concept != null && dts != null) {
			List<Label> labels = concept.getLabels(dts);
			for (Label label : labels) {
				String lang = label.getLang();
				if (StringUtils.isEmpty(lang))
					continue;

				// Only labels whose language starts with "zh" are considered; the first of them
				// with an empty role or the standard label role wins.
				if (!lang.startsWith("zh"))
					continue;

				String role = label.getRole();
				if (StringUtils.isEmpty(role) || "http://www.xbrl.org/2003/role/label".equals(role))
					return label.getInnerText();
			}
		}

		// Without a suitable label the prefixed concept name is returned, and "" for a null
		// concept.
		return concept != null ? concept.getPrefixedName() : "";
	}

	public Set<Fact> getInapplicableFacts() {
		return null;
	}

	public TaxonomySet getTaxonomySet() {
		return _instance.getOwnerDTS();
	}

	/**
	 * Per-tuple working state for fact distribution: factsByTuple collects the facts each tuple
	 * claimed, and valuesByName holds the mapped key values by child item name.
	 */
	static class TupleFactStore {
		private Map<ITuple, List<Fact>> factsByTuple;

		Map<String, String> valuesByName;

		boolean matched;

		List<Fact> getFacts2(ITuple tuple) {
			return factsByTuple != null ? factsByTuple.get(tuple) : null;
		}

		/**
		 * The map and per-tuple list are created on first use. append=false inserts at the front,
		 * used for facts matched by key; append=true adds at the end, used for leftovers, so
		 * matched facts precede leftovers.
		 */
		void addFact(ITuple tuple, Fact fact, boolean append) {
			if (factsByTuple == null) {
				factsByTuple = new HashMap<ITuple, List<Fact>>();
			}
			List<Fact> list = factsByTuple.get(tuple);
			if (list == null) {
				list = new ArrayList<Fact>();
				factsByTuple.put(tuple, list);
			}
			if (append) {
				list.add(fact);
			} else {
				list.add(0, fact);
			}
		}

	}

	/**
	 * Groups tuples that share concept and primary concept under the same parent mapping node and
	 * parent element, together with their parsed keys and candidate facts.
	 */
	class TupleGroup {
		final List<TupleKey> keys = new ArrayList<TupleKey>();
		final ArrayList<Fact> facts = new ArrayList<Fact>();
		final String concept;
		final String primaryConcept;
		final XdmElement element;
		final IMapInfo parent;
		final List<ITuple> tuples = new ArrayList<ITuple>();

		/**
		 * Compares by identity with the most recently added tuple; an empty group would make the
		 * index lookup throw.
		 */
		final boolean containsLastTuple(ITuple tuple) {
			if (tuples.get(tuples.size() - 1) == tuple)
				return true;
			else
				return false;
		}

		/**
		 * Only the first key is consulted, and within it only the first primary item that has word
		 * text decides the result: it matches when any child fact of root with that concept has
		 * trimmed text equal to the word text. With no such item the result is true.
		 */
		final boolean matchesPrimaryItems(Fact root, DocumentMapping mapping) {
			TupleKey tk = keys.get(0); // single primary items;
			for (TupleKeyItem i : tk.getParsedPrimaryItems()) {
				MapItemType itemType = i.getMapItem();
				String text = itemType.getWordText();
				if (StringUtils.isEmpty(text)) // ignore
					continue;

				String concept = itemType.getConcept();
				XbrlConcept c = resolveConcept(mapping, concept);
				if (c == null)
					return false;

				boolean match = false;
				for (Fact fact : root.getFacts(c.getQName())) {
					if (StringUtils.equals(fact.getInnerText().trim(), text)) {
						match = true;
						break;
					}
				}
				// 仅比较第一个有文本的主键项
				return match;
			}

			return true;
		}

		TupleGroup(String concept, String primaryConcept, XdmElement element, IMapInfo parent) {
			this.concept = concept;
			this.primaryConcept = primaryConcept;
			this.element = element;
			this.parent = parent;
		}

		@Override
		public int hashCode() {
			// The hash uses only the two strings, which equals also compares, so equal groups
			// share a hash; both strings must be non-null, which getTupleGroup ensures for the
			// primary concept.
			return this.concept.hashCode() + 13 * primaryConcept.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// parent and element are compared by identity, so groups under different but
			// equal-looking nodes stay separate.
			if (obj instanceof TupleGroup) {
				TupleGroup a = (TupleGroup) obj;

				if (parent != a.parent)
					return false;

				if (element != a.element)
					return false;

				if (!StringUtils.equals(concept, a.concept))
					return false;

				if (!StringUtils.equals(primaryConcept, a.primaryConcept))
					return false;

				return true;
			}

			return false;
		}

	}

	/**
	 * Tuples without a primary concept are not grouped and get null.
	 */
	private TupleGroup getTupleGroup(ITuple tuple, XbrlConcept concept, XdmElement element) {
		if (StringUtils.isEmpty(tuple.getPrimaryConcept())) {
			return null;
		}
		TupleKey key = tupleKeys.get(tuple);
		if (key == null) {
			key = TupleKey.parse(tuple, null);
			tupleKeys.put(tuple, key);
		}
		// The probe group is built only to look up the canonical one; it is stored only when no
		// equal group exists yet.
		TupleGroup group = new TupleGroup(tuple.getConcept(), tuple.getPrimaryConcept(), element, tuple.getParent());
		TupleGroup existing = tupleGroups.get(group);
		// A new group is seeded with the tuple's key and the facts of the concept, taken from the
		// instance index for a null or instance element, or from the element's child facts when it
		// is a fact.
		if (existing == null) {
			tupleGroups.put(group, group);
			group.keys.add(key);
			group.tuples.add(tuple);
			List<Fact> groupFacts = null;
			if (element == null || (element instanceof XbrlInstance)) {
				groupFacts = factsByName.get(concept.getQName());
			} else if (element instanceof Fact) {
				groupFacts = ((Fact) element).getFacts(concept.getQName());
			}
			if (groupFacts != null) {
				group.facts.addAll(groupFacts);
			}
			existing = group;
		} else if (!existing.tuples.contains(tuple)) {
			existing.tuples.add(tuple);
		}
		return existing;
	}

	/**
	 * A null value removes the key instead of storing null; getParameterValue reads this map
	 * before the template period dates.
	 */
	void setParameter(String key, Object value) {
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		if (value != null) {
			parameters.put(key, value);
		} else {
			parameters.remove(key);
		}
	}

	private int countAxisTuples(HtmlControl ctrl, MapAxisTuple tupelAxis, DocumentMapping localMapping, XdmElement parentFact) {
		return 0;
	}

	/**
	 * Only items with a parent concept are handled. The tuple children of baseFact are counted and
	 * the one at the zero-based index is filled; example: index 2 needs at least three tuple
	 * children, otherwise nothing happens.
	 */
	private void fillTupleChild(MapItemType baseItem, Fact baseFact, HtmlControl ctrl, DocumentMapping map, int index) {
		// find Fact
		if (StringUtils.isEmpty(baseItem.getParentConcept()))
			return;
		List<Fact> re = new ArrayList<Fact>();
		for (Fact f : baseFact.getFacts()) {
			if (f.isTuple()) {
				re.add(f);
			}
		}
		if (re.size() >= index + 1) {
			Fact tempFact = re.get(index);
			fillTupleItem(ctrl, baseItem, map, tempFact);
		}
	}

	/**
	 * Needs a concept name; an item with only an extended concept returns false.
	 */
	private boolean fillTupleItem(HtmlControl ctrl, MapItemType baseItem, DocumentMapping map, XdmElement parentFact) {
		XbrlConcept concept = null;
		String conceptName = baseItem.getConcept();
		if (StringUtils.isEmpty(conceptName)) {
			if (baseItem.getExtendConcept() != null) {
				concept = null;
			}
		} else {

			concept = resolveConcept(map, conceptName);
		}
		if (concept == null)
			return false;

		QName qName = concept.getQName();
		String tupleWorkText = readControlValue(ctrl, concept);
		// A read-only control that already shows text is kept unless overrideAll is set.
		if (!overrideAll && baseItem.isReadOnly() && !StringUtils.isEmpty(tupleWorkText.trim())) {
			return false;
		}
		// A control with text is also kept when blank word text may not overwrite it and the item
		// has no word text of its own.
		if (tupleWorkText.trim().length() != 0 && !allowBlankWordText && StringUtils.isEmpty(baseItem.getWordText())) {

			return false;
		}
		// parentFact must be a Fact, since its child facts are the only candidates searched.
		List<Fact> tupleFact = ((Fact) parentFact).getFacts();
		if (tupleFact == null || tupleFact.isEmpty()) {
			return false;
		}

		Context context = null;

		ContextBuilder cb = getContextBuilder(map);
		String cid;

		try {
			cid = cb.build(concept, baseItem);
		} catch (RuntimeException e) {
			logger.error("buildTupleItem build context", e);
			return false;
		}
		if (StringUtils.isEmpty(cid))
			return false;
		context = cb.getContext(cid);

		Fact fact = null;
		List<Fact> fs = null;
		fs = findMatchingFacts(tupleFact, qName, context, baseItem);

		// Exactly one matching fact fills the control and returns true; several matches return
		// false, and for monetary items the control is first given "" with all matches, so
		// setControlValue can build a unit list.
		if (fs != null && fs.size() > 0) {
			if (fs.size() == 1) {

				fact = fs.get(0);
				try {
					String value = transformValue(baseItem, map, fact.getInnerText(), fact);
					String valid = value;
					if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(baseItem.getPrefix()) && value.startsWith(baseItem.getPrefix())) {
						// Here replace removes every occurrence of the prefix, not just a leading
						// one as fillControl does. Example: prefix "$" and value "$1$2" give "12".
						valid = valid.replace(baseItem.getPrefix(), "");
					}
					if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(baseItem.getSuffix()) && value.endsWith(baseItem.getSuffix())) {
						valid = valid.replace(baseItem.getSuffix(), "");
					}
					setControlValue(ctrl, concept, valid, baseItem, fs);
					return true;
				} catch (RuntimeException ex) {

					logger.error("setCellValue", ex);
					return false;
				}
			} else {
				if (concept.isMonetaryItem()) {
					setControlValue(ctrl, concept, "", baseItem, fs);
				}
				logger.debug("WordBuilder: " + baseItem + ", found items:" + fs.size());
				for (Fact f : fs) {
					logger.debug("fact: " + f);

				}
			}
		}

		return false;
	}

	/**
	 * AXIS项元素处理
	 * 
	 * @param ctrl
	 * @param baseItem
	 * @param map
	 * @return
	 */
	private boolean fillAxisItem(HtmlControl ctrl, MapItemType baseItem, DocumentMapping map) {
		// Same filtering and single-match rule as fillTupleItem, but candidates come from the
		// whole instance index rather than from one parent tuple, and with allowBlankWordText the
		// control is cleared when no fact or context is found.
		XbrlConcept concept = null;
		String conceptName = baseItem.getConcept();
		if (StringUtils.isEmpty(conceptName)) {
			if (baseItem.getExtendConcept() != null) {
				concept = null;
			}
		} else {
			concept = resolveConcept(map, conceptName);
		}
		if (concept == null)
			return false;

		QName qName = concept.getQName();

		String tupleWorkText = readControlValue(ctrl, concept);
		if (!overrideAll && baseItem.isReadOnly() && !StringUtils.isEmpty(tupleWorkText.trim())) {
			return false;
		}
		if (tupleWorkText.trim().length() != 0 && !allowBlankWordText && StringUtils.isEmpty(baseItem.getWordText())) {

			return false;
		}
		List<Fact> tupleFact = factsByName.get(qName);
		if (tupleFact == null || tupleFact.isEmpty()) {
			if (allowBlankWordText) {
				ctrl.setValue("");
			}
			return false;
		}

		Context context = null;

		ContextBuilder cb = getContextBuilder(map);
		String cid;
		try {
			cid = cb.build(concept, baseItem);
		} catch (RuntimeException e) {
			logger.error("buildAxisTuple", e);
			return false;
		}

		if (StringUtils.isEmpty(cid)) {
			if (allowBlankWordText) {
				ctrl.setValue("");
			}
			return false;
		}

		context = cb.getContext(cid);

		Fact fact = null;
		List<Fact> fs = null;
		fs = findMatchingFacts(tupleFact, qName, context, baseItem);

		if (fs != null && fs.size() > 0) {
			if (fs.size() == 1) {

				fact = fs.get(0);
				try {
					String value = transformValue(baseItem, map, fact.getInnerText(), fact);
					String valid = value;
					if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(baseItem.getPrefix()) && value.startsWith(baseItem.getPrefix())) {
						valid = valid.replace(baseItem.getPrefix(), "");
					}
					if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(baseItem.getSuffix()) && value.endsWith(baseItem.getSuffix())) {
						valid = valid.replace(baseItem.getSuffix(), "");
					}
					setControlValue(ctrl, concept, valid, baseItem, fs);

					return true;

				} catch (RuntimeException ex) {
					logger.error("buildAxisTuple.setCellValue", ex);
					return false;
				}
			} else {
				if (concept.isMonetaryItem()) {
					setControlValue(ctrl, concept, "", baseItem, fs);
				}
				logger.debug("WordBuilder: " + baseItem + ", found items:" + fs.size());
				for (Fact f : fs) {
					logger.debug("fact: " + f);

				}

				return false;
			}
		} else {
			if (allowBlankWordText) {
				setControlValue(ctrl, concept, "", baseItem, fs);
			}

			return false;
		}
	}

	/**
	 * 查找TUPLE下控件
	 * 
	 * @param ctrls
	 *            所有控件
	 * @param name
	 *            控件名称
	 * @return
	 */
	private List<HtmlControl> findControlsByName(IHtmlControlCollection ctrls, String name) {
		// Returns null for a null collection or empty name; otherwise it delegates the name lookup
		// to the collection.
		if (ctrls == null || StringUtils.isEmpty(name)) {
			return null;
		}
		return ctrls.getContentControlsFromName(name);
	}

	/**
	 * 匹配Tuples之间的关系
	 * 
	 * @param e
	 *            Tuple,在事实中找到与该节点匹配的子节点
	 * @param dt
	 *            Tuple的结构
	 * @param map
	 * @return
	 */
	private boolean matchTupleFilter(Fact e, MapTuple dt, DocumentMapping map) {
		// Decides whether tuple fact e fits tuple definition dt. With a catalog concept, e must
		// have exactly one child fact of that concept, and its text must equal the configured
		// value; zero or several such facts are logged and fail. Otherwise any item field with
		// exactly one matching child fact in its built context makes the tuple pass.
		if (e == null || dt == null) {
			return false;
		}

		List<Fact> element = e.getFacts();

		List<IMapInfo> matchingTuples = dt.getChildren();
		List<MapConcept> fields = new ArrayList<MapConcept>();
		for (IMapInfo ip : matchingTuples) {
			if (ip instanceof MapConcept) {
				fields.add((MapConcept) ip);

			}
		}

		boolean flag = false;

		ContextBuilder cb = getContextBuilder(map);
		if (!StringUtils.isEmpty(dt.getCatalogConcept())) {
			// find catalog concept;
			XbrlConcept target = resolveConcept(map, dt.getCatalogConcept());
			List<Fact> tempFacts = new ArrayList<Fact>();
			for (Fact elm : element) {
				if (target.equals(elm.getConcept())) {
					tempFacts.add(elm);
				}
			}
			if (tempFacts.isEmpty()) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", dt.getName(), dt.getCatalogConcept()));
			} else if (tempFacts.size() > 1) {
				logger.error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", dt.getName(), dt.getCatalogConcept(), tempFacts));
			} else if (tempFacts.size() == 1) {
				if (StringUtils.equals(tempFacts.get(0).getInnerText(), dt.getCatalogConceptValue())) {
					return true;
				}
			}
			return false;
		}

		for (MapConcept field : fields) {
			String conceptName = field.getConcept();
			XbrlConcept concept = resolveConcept(map, conceptName);
			if (field instanceof MapTuple) {
				continue;
			} else if (field instanceof MapItemType) {
				MapItemType itemType = (MapItemType) field;
				// 寻找满足条件的项
				List<Fact> re = element;
				if (!StringUtils.isEmpty(itemType.getParentConcept())) {
					XbrlConcept parentConcept = resolveConcept(map, itemType.getParentConcept());
					for (Fact temp : element) {
						if (temp.equals(parentConcept)) {
							re = temp.getFacts();
							break;
						}
					}
				}

				QName qName = concept.getQName();

				List<Fact> fs = null;
				String contextref = null;
				Context context = null;

				// Unlike buildContext, an exception from the builder here propagates to the
				// caller; an empty id only skips the field.
				contextref = cb.build(concept, itemType);

				if (StringUtils.isEmpty(contextref)) {

					continue;
				}

				context = cb.getContext(contextref);

				fs = findMatchingFacts(re, qName, context, itemType);

				// 存在唯一匹配值时通过
				if (fs != null && fs.size() == 1) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * 初始化期间
	 */
	private void initPeriods(DocumentMapping mapping) {
		// Builds the report's duration context from the start and end dates and its instant
		// context from the end date alone; the ids are exposed through the current-period getters.
		ContextBuilder cb = getContextBuilder(mapping);
		currentPeriodDurationContextId = cb.build(getPeriodStartDate(), getPeriodEndDate());
		currentPeriodInstantContextId = cb.build(null, getPeriodEndDate());
	}

	private List<Fact> findMatchingFacts(List<Fact> tupleFact, QName conceptName, Context contextRef, IMapInfo item) {
		List<Fact> fs = null;

		// Returns null, not an empty list, for no input and for no match; callers test for null
		// before size.
		if (tupleFact == null || tupleFact.size() <= 0) {
			return fs;
		}

		// A fact must have the requested concept QName, a context accepted by contextsMatch for
		// this item, and a non-nil value.
		for (Fact elm : tupleFact) {
			if (elm.getConcept() == null || !conceptName.equals(elm.getConcept().getQName())) {

				continue;
			}

			if (elm.getContext() == null || !contextsMatch(elm.getContext(), contextRef, item)) {

				continue;
			}
			if (elm.isNil()) {
				continue;
			}
			if (fs == null) {
				fs = new ArrayList<Fact>();
			}
			fs.add(elm);
		}

		return fs;
	}

	/**
	 * build tuple control
	 * 
	 * @param baseItem
	 * @param baseFact
	 * @param ctrl
	 * @return
	 * @throws DataModelException
	 */
	private HtmlControl buildTupleControl(MapTuple baseItem, Fact baseFact, HtmlControl ctrl) throws DataModelException {
		if (baseItem == null || baseFact == null || ctrl == null) {
			return null;
		}
		List<Fact> facts = baseFact.getFacts();
		List<Fact> tupleFact = new ArrayList<Fact>();
		HtmlControl ctrl2 = null;

		for (Fact f : facts) {
			if (f.isTuple()) {
				tupleFact.add(f);
			}
		}

		return ctrl2;
	}

	private void fillTuple(MapTuple baseItem, HtmlControl ctrl, Fact baseFact, DocumentMapping map) {

	}

	/**
	 * Asks the instance again on every call instead of returning the index built by init.
	 */
	public Map<QName, List<Fact>> getAllFacts() {
		return _instance != null ? _instance.getAllFacts(true) : null;
	}

	private void removeEmptyControls(List<HtmlControl> emptyControls) {
		// A region bag whose applicable condition evaluates true is kept; otherwise its control is
		// detached from its parent, or taken out of emptyControls when it has no parent.
		for (ContentControlBag bag : controlBags) {

			IControlRegion r = bag.getMapping() instanceof IControlRegion ? (IControlRegion) bag.getMapping() : null;

			if (r == null)
				continue;

			int i = 0;
			{
				Map<String, Boolean> br = new HashMap<String, Boolean>();
				checkCondition(r.getApplicableCtrl(), br);
				if (br.get("temp")) {
					continue;
				}
			}

			HtmlControl db = bag.getContentControl();
			HtmlControl parent = db.getParent();
			if (parent == null) {
				emptyControls.remove(db);
			} else {
				parent.removeChild(db);
			}

		}

		// Confirm-checkbox controls in the mapping index are also detached from their parents.
		for (ContentControlBag bag : controlBagsByMapping.values()) {
			MapItemType parent = bag.getMapping() instanceof MapItemType ? (MapItemType) bag.getMapping() : null;
			if (parent == null) {
				continue;
			}

			if (!ControlType.ConfirmCheckbox.equals(parent.getControlType())) {
				continue;
			}

			if (bag == null || bag.getContentControl() == null || bag.getContentControl().getParent() == null) {
				continue;
			}
			{
				HtmlControl db = bag.getContentControl();
				HtmlControl ip = db.getParent();
				if (ip == null) {
					emptyControls.remove(db);
				} else {
					ip.removeChild(db);
				}
			}
		}
		// The region list is cleared once processed, so a second call handles no region again.
		controlBags.clear();
	}

	/**
	 * Conditions are separated by "|"; each is "value@mappingName" or a bare "mappingName",
	 * meaning the value "true", and "null" stands for an empty value. The result is true at the
	 * first condition whose bag value equals its expected value. Example: "Y@c1|c2" is true when
	 * c1's bag holds "Y". Names with no mapping or no bag count as false.
	 */
	private final boolean checkCondition(String conditionText, Map<String, Boolean> map) {
		String[] cs = StringUtils.split(conditionText, '|');
		boolean b = false;
		map.put("temp", b);
		for (String condition : cs) { // split splitter
			String[] pv = StringUtils.split(condition, '@');

			String v = pv.length == 1 ? "true" : pv[0];
			String mapKey = pv.length == 1 ? pv[0] : pv[1];
			Object key = null;

			IMapInfo item = mapping.tryGetMapping(mapKey);
			key = item != null ? item : mapKey;

			if (item != null) {
				ContentControlBag bag = controlBagsByMapping.get(key);
				if (bag != null) {
					if (v.equals("null")) {
						v = "";
					}
					b = v.equals(bag.getValue());
					if (b) {
						map.put("temp", b);
						break;
					}
				}

			}

		}
		// The outcome is also left in the map under "temp", which removeEmptyControls reads.
		return map.get("temp");
	}

	public boolean isOverrideAll() {
		return overrideAll;
	}

	public void setOverrideAll(boolean overrideAll) {
		this.overrideAll = overrideAll;
	}

	/** 为true时可用空值覆盖控件 */
	private boolean allowBlankWordText;
	/** 重载事实是否自动覆盖现有文本 */
	private boolean overrideAll;
	/** 参数 */
	private Map<String, Object> parameters;
	/** 当前动作 */
	private ActionType actionType;

	public boolean isImportContent() {
		return importContent;
	}

	public void setImportContent(boolean importContent) {
		this.importContent = importContent;
	}

	/**
	 * 获取当前单元动作，覆盖，追加，
	 * 
	 * @return
	 */
	public ActionType getActionType() {
		return actionType;
	}

	/**
	 * 设置当前单元动作
	 */
	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public Object getParameterValue(String itemName) {
		// An empty name yields "", not null; otherwise an explicitly set parameter wins over a
		// template period date value, and null means neither exists.
		if (StringUtils.isEmpty(itemName))
			return "";
		Object v = null;
		if (parameters != null) {
			v = parameters.get(itemName);
			if (v != null)
				return v;
		}

		if (getActiveTemplate() != null) {
			XmtPeriodDate pd = activeTemplate.getPeriodDate(itemName);
			if (pd != null && !StringUtils.isEmpty(pd.value)) {
				return pd.value;
			}
		}

		return null;
	}

	private String pageId;
	private boolean processOverride;

	public void setProcessParam(String pid, boolean overrideAll) {
		this.pageId = pid;
		this.processOverride = overrideAll;
	}

	public CrReportServiceI getCrReportServiceI() {
		return crReportServiceI;
	}

	public void setCrReportServiceI(CrReportServiceI crReportServiceI) {
		this.crReportServiceI = crReportServiceI;
	}

	/**
	 * Percent items are scaled by 100 from the decimal text. Example: "0.125" becomes "12.500",
	 * since the product keeps the three decimal places. When the text cannot be parsed, the raw
	 * text is returned.
	 */
	public Object getValue(MapItemType itemType, DataContext dataContext, XbrlCopyMode copyMode) {
		Fact fact = findFact(itemType, dataContext, copyMode);
		if (fact != null) {
			String value = fact.getInnerText();
			if (itemType.isPercentItem()) {
				BigDecimal fac = Decimal.parse(value);
				if (fac != null) {
					value = fac.multiply(BigDecimal.valueOf(100)).toPlainString();
				}
			}
			return value;
		}
		return null;
	}

	/**
	 * Walks up from the fact's parent and is true at the first ancestor the data context
	 * recognises as a tuple context; a fact under no such ancestor gives false.
	 */
	private boolean isInTupleContext(DataContext dataContext, Fact elem) {
		XdmElement item = elem.getParent();
		boolean bool = false;
		while (item != null) {
			bool = dataContext.containsTupleContext(dataContext, item);
			if (bool) {
				break;
			}
			item = item.getParent();
		}
		return bool;
	}

	/**
	 * 
	 * @param item
	 * @param dataContext
	 * @param tupleConfig
	 * @param defalutCopyMode
	 *            默认复制模式
	 * @param pkItems
	 * @return
	 */
	public TupleRowset getTupleValue(IMapInfo item, DataContext dataContext, ImDataConfig tupleConfig, XbrlCopyMode defalutCopyMode, MapItemType[] pkItems) {
		// Rebuilds historical tuple rows: the item's own mapping and template become active, tuple
		// facts of the item's concept are optionally filtered by primary keys, and each tuple fact
		// becomes one bean with a value per child item. A tuple with no non-key value is dropped.
		// Errors are logged and the rows collected so far are still returned; null means no rows.
		mapping = item.getOwnerDocument();
		activeTemplate = mapping.getTemplate();

		TupleRowset tupleRowset = null;

		RowSetDynaWrapper wrapper = null;
		final ITuple tupleItem = (ITuple) item;
		// An unknown tuple concept, and later a concept without facts, gives null before any
		// wrapper is built.
		XbrlConcept concept = _instance.getOwnerDTS().getConcept(tupleItem.getConcept());
		if (concept == null)
			return null;
		MapInfo itemInfo = item instanceof MapInfo ? (MapInfo) item : null;
		// For a tuple nested inside another tuple, only facts under the current tuple context are
		// used.
		boolean tupleChild = itemInfo != null && itemInfo.isTupleChild(false);
		try {
			List<Fact> all = factsByName.get(concept.getQName());
			if (all == null || all.isEmpty())
				return null;
			// Without a config, the default copy mode and the PK_NP key type apply.
			XbrlCopyMode itemMode = defalutCopyMode;
			TupleKeyType keyType = TupleKeyType.PK_NP;

			// 获取元数据配置的数据模式
			if (tupleConfig != null) {
				itemMode = tupleConfig.getCopyMode(defalutCopyMode);
				keyType = tupleConfig.getTupleKeyType(TupleKeyType.PK_NP);
			}
			// Primary-key items use a strict match under PK_SP and a strict-then-loose match
			// otherwise.
			XbrlCopyMode pkMode = keyType == TupleKeyType.PK_SP ? XbrlCopyMode.XC_SP_ALL : XbrlCopyMode.XC_SP_FIRST;

			// 根据tupleKeyType筛选历史报告中的Fact，先获取各pkItem的Context
			if (keyType == TupleKeyType.PK_SP) {
				// pkContexts is parallel to pkItems by index, which matchPrimaryKey relies on.
				Context[] pkContexts = new Context[pkItems.length];
				for (int i = 0; i < pkItems.length; i++) {
					MapItemType pkItem = pkItems[i];
					XbrlConcept pkConcept = resolveItemConcept(pkItem.getConcept(), pkItem);
					String cid = getContextBuilder(mapping).build(pkConcept, pkItem);
					// An empty context id is only logged; the context lookup below then finds
					// nothing and the method returns null.
					if (StringUtils.isEmpty(cid)) {
						logger.error(String.format("[%s] PK_SP tuple [%s] pk item [%s] context id is null", DataBuilder.currentTraceId(), item, pkItem));
					}
					Context pkContext = _instance.getContext(cid);
					if (pkContext == null && scheme.isDebugEnabled()) {
						logger.info(String.format("[%s] PK_SP tuple [%s] pk item [%s] context is null", DataBuilder.currentTraceId(), item, pkItem));
					}
					if (pkContext == null)
						return null;

					pkContexts[i] = pkContext;
				}

				// 删除所有与pkItems的Concept不匹配的
				all = new ArrayList<Fact>(all);
				// The index list is copied first so removing non-matching tuples leaves
				// factsByName intact.
				for (int i = all.size() - 1; i > -1; i--) {
					if (!matchPrimaryKey(keyType, pkItems, all.get(i), pkContexts)) {
						all.remove(i);
					}
				}
			}

			// 构建tuple
			wrapper = new RowSetDynaWrapper(null, true);
			// Mapped item children become String properties and all other children Object
			// properties.
			List ps = new ArrayList();
			for (IMapInfo c : item.getChildren()) {
				if (c instanceof MapItemType) {
					ps.add(wrapper.createDynaProperty(c.getName(), String.class));
				} else {
					ps.add(wrapper.createDynaProperty(c.getName(), Object.class));
				}
			}
			wrapper.addProperties(ps);

			for (Fact fact : all) {
				// tuple子项只取当前tuple上下文中的事实
				if (tupleChild && !isInTupleContext(dataContext, fact)) {
					continue;
				}

				DynaBean bean = wrapper.createDynaBean();
				int count = 0;
				for (IMapInfo c : item.getChildren()) {
					if (!(c instanceof MapItemType))
						continue;

					MapItemType childItem = (MapItemType) c;

					if (StringUtils.isEmpty(childItem.getConcept()))
						continue;

					XbrlConcept childConcept = resolveItemConcept(childItem.getConcept(), childItem);
					if (childConcept == null) {
						logger.warn(String.format("[%s] concept not found [%s]", DataBuilder.currentTraceId(), childItem.getConcept()));
						continue;
					}

					// Numeric status comes from the query context by concept name and decides
					// strict versus loose matching in selectFact.
					boolean isNumeric = queryContext.isNumericItem(childItem.getConcept());
					// 当前walk到的是否为主键，如果是，应用pkContext
					boolean isPrimaryItem = ArrayUtils.contains(pkItems, childItem);

					// 如果是tuple数据模式，主键应用pk模式复制，非主键应用数据复制模式
					XbrlCopyMode copyMode2 = isPrimaryItem ? pkMode : itemMode;

					// The child's context comes from the current-mapping builder; a child without
					// a buildable context is skipped.
					Context contextRef = buildContext(childConcept, childItem);
					if (contextRef == null)
						continue;
					// Only child facts of this tuple fact are searched, so values never leak
					// between tuple rows.
					Fact tag = selectFact(childItem, fact.getFacts(childConcept.getQName()), isNumeric, contextRef, copyMode2);
					if ((tag == null || StringUtils.isEmpty(tag.getInnerText())))
						continue;

					// Example: a tuple with a name key and an amount where only the name is found
					// keeps count at 0 and is not added.
					if (!isPrimaryItem) {
						// 统计有效数量，pk不统计在内
						count++;
					}

					String innerText = tag.getInnerText();
					if (childItem.isPercentItem()) {
						BigDecimal fac = Decimal.parse(innerText);
						if (fac != null) {
							innerText = fac.multiply(BigDecimal.valueOf(100)).toPlainString();
						}
					}
					bean.set(c.getName().toLowerCase(), innerText);

				}
				// 有数据
				if (count > 0) {
					// The tuple fact is recorded with the bean, so nested tuples can later
					// restrict their facts to this row.
					wrapper.add(bean);
					// 记录上下文
					RowSetDynaWrapper.addTupleContext(bean, fact);
				}
			}

		} catch (Exception ex) {
			logger.error(String.format("[%s] 根据item[%s]取历史数据，错误！\n", DataBuilder.currentTraceId(), item.getName() + item.getCaption()), ex);
		}

		if (wrapper != null && wrapper.getRows().size() > 0) {
			tupleRowset = new TupleRowset(dataContext.getDataBuilder(), item, tupleItem.getConcept(), wrapper.getRows());
			tupleRowset.setSourceType(DataSourceType.REPORT);
		}

		// Hint tags from the config are attached only when a rowset was produced.
		if (tupleRowset != null && tupleConfig != null) {
			tupleRowset.setHintTags(tupleConfig.getHintTags());
		}

		return tupleRowset;
	}

	/**
	 * 找到指定名称的concept,
	 * 
	 * @param conceptName
	 * @param localItem
	 * @return
	 */
	private XbrlConcept resolveItemConcept(String conceptName, MapItemType localItem) {
		// A concept already resolved on the item wins; otherwise the instance taxonomy and then
		// its base taxonomy set are searched by name.
		if (localItem != null && localItem.getXbrlConcept() != null) {
			return localItem.getXbrlConcept();
		}
		XbrlConcept concept = _instance.getOwnerDTS().getConcept(conceptName);
		if (concept == null && _instance.getOwnerDTS().getBaseTaxonomySet() != null) {
			concept = _instance.getOwnerDTS().getBaseTaxonomySet().getConcept(conceptName);
		}
		return concept;
	}

	/**
	 * 检查fact中是否存在与各pk上下文匹配的pk事实
	 * 
	 * @param keyType
	 * @param pkItems
	 * @param fact
	 * @param context
	 * @return
	 */
	private boolean matchPrimaryKey(TupleKeyType keyType, MapItemType[] pkItems, Fact fact, Context[] context) {
		// Under PK_SP every key item needs a child fact of the tuple whose context XdtEqual2 the
		// key's prebuilt context, and an unresolved key concept rejects the tuple. Other key types
		// accept every tuple.
		if (keyType == TupleKeyType.PK_SP) {
			boolean match = true;
			int count = -1;
			for (MapItemType pkItem : pkItems) {
				count++;
				Fact pkTag = null;
				String itemKeyConcept = pkItem.getConcept();
				XbrlConcept pkConcept = resolveItemConcept(itemKeyConcept, pkItem);
				if (pkConcept == null) {
					if (scheme.isDebugEnabled()) {
						logger.error(String.format("[%s] filter PK concept [%s] not found", DataBuilder.currentTraceId(), itemKeyConcept));
					}
					return false;
				}
				Context pkContext = context[count];
				List<Fact> tmp = fact.getFacts(pkConcept.getQName());
				for (Fact ctag : tmp) {
					if (pkContext.XdtEqual2(ctag.getContext())) {
						pkTag = ctag;
						break;
					}
				}
				if (pkTag == null) {
					return false;
				}
			}
			return match;
		}

		return true;
	}

}
