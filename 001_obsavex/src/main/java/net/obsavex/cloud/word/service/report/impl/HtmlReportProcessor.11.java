package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.data2db.PageLinkedMaps;
import net.obsavex.cloud.word.model.report.ConvertXbrl;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrRuleValue;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.db.storage.XdbProcessor;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;
import system.web.HttpUtility;

/**
 * XBRL处理器
 */
@Transactional
public class HtmlReportProcessor implements RedisProcessor {
	static final Charset utf8Charset = Charset.forName("UTF-8");

	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);

	private int pendingCount;
	private int lastIndex = -1;
	private RedisTemplate<String, String> redisTemplate;
	private boolean defaultUserEnabled;

	@Autowired
	private CrRuleValueServiceI ruleValueService;

	private RuleLevelService ruleLevelService;

	private CrPageStatusServiceI pageStatusService;

	@Autowired
	private CrReportServiceI reportService;

	@Autowired(required = false)
	private ReportPageServiceI reportPageService;

	static final ActionType[] actionTypes;

	// 实例文档导入器
	private HtmlProcessReportImport reportImport = null;

	private final Map<String, TaxonomySet> taxonomySetCache = Collections.synchronizedMap(new LRUMap(3));

	private final Map<String, DocumentMapping> documentMappingCache = Collections.synchronizedMap(new LRUMap(3));

	private final Map<String, PageMaps> pageMapsCache = Collections.synchronizedMap(new LRUMap(3));

	private final Map<String, XmtTemplate> xmtTemplateCache = Collections.synchronizedMap(new LRUMap(3));

	private final Map<String, TemplateConfig> templateConfigCache = Collections.synchronizedMap(new LRUMap(3));

	private final Map<String, ItemExpressionRegistry> processorCache = Collections.synchronizedMap(new LRUMap(3));

	private final Map<String, InputSource> inputSourceCache = Collections.synchronizedMap(new LRUMap(4));

	private final Map<String, List<ITemplatePage>> templatePagesCache = Collections.synchronizedMap(new LRUMap(20));

	private final Map<String, PageMaps> dynamicPageMapsCache = Collections.synchronizedMap(new LRUMap(20));

	private final Map<String, PageLinkedMaps> pageLinkedMapsCache = Collections.synchronizedMap(new LRUMap(10));

	private final Map<String, WordDocument> wordDocumentCache = Collections.synchronizedMap(new LRUMap(10));

	private IdentifierService identifierService;
	// 检查处理器是否被停掉
	private volatile boolean checkEnabled = true;
	private final Map<CacheType, String> cacheClearRequests = new ConcurrentHashMap<CacheType, String>();

	private RuleLevelCenter ruleLevelCenter;

	private void processCacheClearRequests() {
		String params;
		for (Map.Entry<CacheType, String> kv : cacheClearRequests.entrySet()) {
			CacheType type = kv.getKey();
			params = (!StringUtils.isEmpty(kv.getValue())) ? kv.getValue() : null;
			if (this.reportImport != null)
				this.reportImport.clearCache(type, params);

			switch (type) {
			case TAXONOMY:
				if (params == null)
					this.taxonomySetCache.clear();
				else
					evictTaxonomies(params);
				break;
			case TEMPLATE:
			case REPORT:
				if (params == null) {
					this.pageMapsCache.clear();
					this.documentMappingCache.clear();
					this.xmtTemplateCache.clear();
					this.processorCache.clear();
					this.templateConfigCache.clear();
					this.templatePagesCache.clear();
					this.dynamicPageMapsCache.clear();
					this.pageLinkedMapsCache.clear();
					this.wordDocumentCache.clear();
				} else
					evictCaches(params);

				if (this.reportImport != null)
					this.reportImport.doClearCache();

				Data2DbProcessor.doClearCache();
				Recognizer.doClearCache();
				break;
			case XBRL_RESOURCE:
				if (params == null) {
					this.inputSourceCache.clear();
				} else
					evictInputSources(params);
				XdbProcessor.clearMappingCache("");
				break;
			case RULELEVELCENTER:
				this.reloadRuleLevelCenter();
				break;
			}
		}
		cacheClearRequests.clear();
	}

	private void reloadRuleLevelCenter() {
		try {
			this.ruleLevelCenter = null;
			if (this.ruleLevelService == null)
				return;

			RuleLevelCenter rlc = new RuleLevelCenter();
			this.ruleLevelCenter = rlc;

			List<XdbRuleLevel> list = null;
			try {
				list = this.ruleLevelService.find();
			} catch (Throwable ex) {
				list = null;
			}

			if (list != null && list.size() > 0) {
				List ls = new ArrayList();
				for (XdbRuleLevel v : list) {
					ls.add(v.createImage());
				}
				rlc.setRuleLevels(ls);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	RuleLevelCenter getRuleLevelCenter() {
		if (this.ruleLevelCenter == null) {
			if (this.ruleLevelService == null)
				return null;

			this.reloadRuleLevelCenter();
		}

		return this.ruleLevelCenter;
	}

	public void startup() {
		synchronized (this) {
			this.checkEnabled = true;
		}
	}

	public void stop() {
		synchronized (this) {
			this.checkEnabled = false;
		}
	}

	void saveAutoReviewResults(HtmlProcessContext context, String reportId, ItemExpressionRegistry registry, HtmlReport report, ValidateResult result) {
		Map<String, CrRuleValue> crValures = this.ruleValueService.findAutoReviewByReportId(reportId);
		Map<String, CrRuleValue> newValues = new HashMap<String, CrRuleValue>();

		CrRuleValue v;
		String comment, itemId, value;
		Boolean isTrue;
		StringBuilder sb = new StringBuilder();
		if (result.getErrorRules() != null) {
			for (Map.Entry<String, List<XbrlMessage>> e : result.getErrorRules().entrySet()) {
				itemId = e.getKey();
				sb.setLength(0);
				isTrue = null;
				for (XbrlMessage msg : e.getValue()) {
					String t = msg.getMessage();
					String trueValue = null;
					// the message may be prefixed with "是==>" or "否==>"
					int pos = ((t == null) ? -1 : t.indexOf("==>"));
					if (t == null || pos == -1) {
					} else {
						trueValue = t.substring(0, pos).trim();
						t = t.substring(pos + 3).trim();

						if ("是".equals(trueValue))
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
						else if ("否".equals(trueValue))
							isTrue = Boolean.FALSE;
					}

					if (trueValue == null) {
						switch (msg.getLevel()) {
						case Fatal:
						case Error:
						case Debug: {
							trueValue = "否";
							isTrue = Boolean.FALSE;
							break;
						}
						case Info:
							trueValue = "是";
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
							break;
						}
					}

					if ("OK".equals(t))
						t = "";

					if (sb.length() != 0 && !StringUtils.isEmpty(t))
						sb.append("\r\n");
					sb.append(t);
				}

				comment = sb.toString();
				v = new CrRuleValue();
				v.setReportId(reportId);
				v.setItemId(itemId);
				v.setUserId("0");
				v.setItemComment(comment);
				v.setItemValue((isTrue == null) ? "不适用" : (isTrue ? "是" : "否"));
				newValues.put(itemId, v);
			}
		}

		if (registry != null && !registry.isEmpty()) {
			Map<String, String> map = registry.evaluateAll(context.getInstance());
			if (map != null) {
				for (Map.Entry<String, String> e : map.entrySet()) {
					itemId = e.getKey();
					String errorString = e.getValue();
					comment = e.getValue();

					int pos = ((errorString == null) ? -1 : errorString.indexOf("==>"));
					isTrue = null;
					if (errorString == null || pos == -1) {
						if ("是".equals(comment)) {
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
							comment = null;
						} else if ("否".equals(comment)) {
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.FALSE;
							comment = null;
						} else if ("不适用".equals(comment)) {
							isTrue = null;
							comment = null;
						}
					} else {
						value = errorString.substring(0, pos).trim();
						comment = errorString.substring(pos + 3).trim();

						if ("是".equals(value))
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
						else if ("否".equals(value))
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.FALSE;
						else if ("不适用".equals(value))
							isTrue = null;
					}

					v = newValues.get(itemId);
					if (v == null) {
						v = new CrRuleValue();

						value = (isTrue == null) ? "不适用" : (isTrue ? "是" : "否");
						v.setReportId(reportId);
						v.setItemId(itemId);
						v.setUserId("0");
						v.setItemComment(comment);
						v.setItemValue(value);
						newValues.put(itemId, v);
					} else {
						value = v.getItemValue();
						Boolean vt = "是".equals(value) ? Boolean.TRUE : ("否".equals(value) ? Boolean.FALSE : null);
						if (isTrue == Boolean.TRUE) {
							vt = (vt != null) ? vt : isTrue;
						} else if (isTrue == Boolean.FALSE)
							vt = Boolean.FALSE;

						if (!StringUtils.isEmpty(comment)) {
							if (!StringUtils.isEmpty(v.getItemComment()))
								comment = new StringBuilder(v.getItemComment()).append("\r\n").append(comment).toString();
							v.setItemComment(comment.toString());
						}

						value = (vt == null) ? "不适用" : (vt ? "是" : "否");
						v.setItemValue(value);
					}
				}
			}
		}

		// 更新或新增
		for (CrRuleValue tmp : newValues.values()) {
			itemId = tmp.getItemId();
			v = crValures.get(itemId);

			if (v != null) {
				crValures.remove(itemId);

				if (v.isEqual(tmp))
					continue;

				v.setItemValue(tmp.getItemValue());
				v.setItemComment(tmp.getItemComment());
				this.ruleValueService.save(v);
			} else {
				v = tmp;
				v.setValueId(Long.toString(this.identifierService.getNextId("cr_rule_value")));
				this.ruleValueService.save(v);
			}
		}

		// 删除数据库中却不在自动规则中的数据
		for (CrRuleValue tmp : crValures.values()) {
			this.ruleValueService.delete(tmp);
		}
	}

	@Override
	public boolean isRunning() {
		synchronized (this) {
			if (getServerContext().isShutdown())
				return false;

			return this.checkEnabled;
		}
	}

	public void clearCache(CacheType cache) {
		if (cache == null)
			return;
		synchronized (this.cacheClearRequests) {
			this.cacheClearRequests.put(cache, "");
		}
	}

	public void clearCache(CacheType cache, String params) {
		if (cache == null)
			return;
		synchronized (this.cacheClearRequests) {
			this.cacheClearRequests.put(cache, (params == null) ? "" : params);
		}
	}

	public void close() throws IOException {
		this.checkEnabled = false;
		this.taxonomySetCache.clear();
		this.documentMappingCache.clear();
		this.pageMapsCache.clear();
		this.xmtTemplateCache.clear();
		this.templateConfigCache.clear();
		this.processorCache.clear();
		if (this.reportImport != null)
			this.reportImport.clear();

		logger.warn(this.name() + " closed.");
	}

	private static boolean isInsideFolder(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private HtmlProcessResponse handleValidateRequest(HtmlProcessRequest request) throws IOException {
		HtmlProcessResponse ret = null;
		ret = this.importReport(request, null);

		if (ret == null || ret.getCode() == 500)
			return ret;

		return this.doValidate(request, null);
	}

	private void handleRecognitionRequest(HtmlProcessRequest request) {
		HtmlProcessResponse ret = new HtmlProcessResponse();
		try {
			Object obj = this.doExportXbrl(request);
			if (!(obj instanceof HtmlProcessResponse))
				return;
			HtmlProcessResponse htmlRet = (HtmlProcessResponse) obj;
			if (htmlRet.getCode() == 500)
				return;
			HtmlProcessResponse.FileDownload fu = htmlRet.getFile();
			String reportId = fu.getReportId();
			CrReport report = this.reportService.getById(reportId);
			String dataPath = ReportUtil.getDataPath(report);
			String tmpDir = StorageGate.makePath(dataPath, "tmp");
			String tmpPath = tmpDir + File.separator;
			String fromFile = StorageGate.makePath(tmpDir, fu.getUuidFile());
			String toFile = fu.getFileName();

			File f = new File(fromFile);
			String recFileName = "";
			if (!f.exists()) {
				ret.setHandle(request.getHandle());
				ret.setCode(500);
				ret.setMessage("实例文档不存在");

				String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
				this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
				return;
			}
			if (StringUtils.endsWithIgnoreCase(fromFile, ".zip")) {
				recFileName = unzipXmlEntry(fromFile, tmpPath);
			} else {
				recFileName = HttpUtility.decodeURIComponent(toFile);
				File tmpFile = new File(tmpPath + recFileName);
				if (!isInsideFolder(tmpDir, tmpFile))
					throw new IOException("invalid file name: " + recFileName);
				if (tmpFile.exists()) {
					FileUtils.forceDelete(tmpFile);
				}
				FileUtils.moveFile(f, tmpFile);
			}

			String configFilePath = request.getFileName();
			if (StringUtils.isEmpty(configFilePath))
				configFilePath = StorageGate.makePath(getReportRootPath(report), "sse-recognizer.config.xml");
			File ff = new File(configFilePath);
			if (!ff.exists()) {
				ret.setHandle(request.getHandle());
				ret.setCode(500);
				ret.setMessage("sse-recognizer.config.xml 不存在");

				String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
				this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
				return;
			}
			Recognizer rec = new Recognizer(configFilePath);
			List<ConvertXbrl> infos = this.ruleValueService.findInfo(reportId);
			ConvertXbrl info = new ConvertXbrl();
			rec.addParameter("CFAE", StorageGate.makePath(tmpDir, "newFile"));
			if (infos != null && infos.size() > 0) {
				info.setUpdate(true);
				ConvertXbrl it = infos.get(0);
				if (it.getPeopleEntrance() != null)
					rec.addParameter("SPECIFIED_ENTRY_URI", it.getPeopleEntrance());
				if (it.getAntielement() != null)
					rec.addParameter("SPECIFIED_NEGATED_CONCEPTS", it.getAntielement());
			}
			rec.addParameter("XBRL2XBRL_ACTION", "CFAE");
			RecognitionResult result = rec.process(tmpPath + recFileName);
			Object orNum = result.getProcessResult("OBSAVEX_FACT_COUNT");
			Object orEntry = result.getProcessResult("CANDIDATE_ENTRY_URIS");
			Object systemProcessMessage = result.getProcessResultAsString("PROCESS_MESSAGE");
			String antielement = result.getProcessResultAsString("RULE_NEGATED_CONCEPTS");
			String xbrlValidMsg = result.getProcessResultAsString("TARGET_XBRL_VALIDATE_MESSAGE");
			String dataConflictCount = result.getProcessResultAsString("DATA_PERIOD_0101_CONFLICT_COUNT");
			String dataConflictMsg = result.getProcessResultAsString("DATA_PERIOD_0101_CONFLICT_MSG");
			info.setReportId(reportId);
			this.saveValidateResult(report, result.getProcessResult("TARGET_XBRL_VALIDATE_OBJECT"));
			try {
				if (orNum != null) {
					info.setNonStandardNum(orNum.toString());
				}
				if (orEntry != null) {
					info.setSystemEntrance(orEntry.toString());
				}
				if ("ok".equalsIgnoreCase(xbrlValidMsg)) {
					info.setIsRecOk("0");
					this.ruleValueService.deleteValidateInfo(report.getId());
				} else
					info.setIsRecOk("1");
				info.setFileName(recFileName);
				info.setProcessMessage((String) systemProcessMessage);
				info.setDataPeriodConflictCount(dataConflictCount);
				info.setDataPeriodConflictMsg(dataConflictMsg);
				info.setMessages(xbrlValidMsg);
				info.setAntielement(antielement);
				this.ruleValueService.saveInfo(info);
			} catch (Exception e) {
				e.printStackTrace();
				ret.setHandle(request.getHandle());
				ret.setCode(500);
				ret.setMessage("入库异常" + e.getMessage());
				String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
				this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
			}

			String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(htmlRet));
			this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
			ret.setHandle(request.getHandle());
			ret.setCode(500);
			ret.setMessage("识别入口文件发生异常!" + e.getMessage());
			String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
			this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
		}
	}
}
