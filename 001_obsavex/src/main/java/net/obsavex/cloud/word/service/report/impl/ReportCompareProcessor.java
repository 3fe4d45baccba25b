/*
 * Compares the current report's XBRL with a baseline report built under the CMP data scheme, and
 * records the outcome on the report and, when present, on a validation result. build hands off to
 * runCompare, which loads the report and obtains the current XBRL. It gets that XBRL either from a
 * validation run, when the VALIDATE-WITH-CMP meta value is true, or from a plain export.
 * runCompare then makes sure baseline data exists, exports the baseline under the id with a _cmp
 * suffix, and compares the two with XbrlComparator. Fields set inside runCompare (report,
 * template, validation result and response) are read later by applyChangeFacts and by the finally
 * block in build.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.cloud.xbrl.compare.deprecated.ChangeFact;
import net.obsavex.cloud.xbrl.compare.deprecated.CmpKeyType;
import net.obsavex.cloud.xbrl.compare.deprecated.CompareContext;
import net.obsavex.cloud.xbrl.compare.deprecated.CompareResult;
import net.obsavex.cloud.xbrl.compare.deprecated.XbrlComparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ValidateResult;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.xml.XmlBoolean;

/**
 * 报告核对子处理器
 */
public class ReportCompareProcessor extends HtmlReportSubProcessor {
	private static final Logger logger = Logger.getLogger(ReportCompareProcessor.class);
	private HtmlProcessRequest request;
	private String reportId;
	private CrReport report;
	private CrTemplate template;
	/**
	 * Set in runCompare from VALIDATE-WITH-CMP; when true the current XBRL comes from validation,
	 * and the finally block in build forwards the validation result.
	 */
	private boolean validateWithCmp;
	/**
	 * Taken from the VALIDATE_RESULT attribute of the validation response; comparison findings are
	 * merged into its first ValidateResult.
	 */
	private HtmlValidateResult validateResult;
	/**
	 * Validation response passed to notifyValidateResult; stays null when validation mode is off.
	 */
	private HtmlProcessResponse response;

	public ReportCompareProcessor(HtmlReportProcessor processor) {
		super(processor);
	}

	/**
	 * Request metadata is copied into a fresh map, so a null metadata map becomes an empty one.
	 * The CompareResult code and message are then copied onto a response with the same handle.
	 */
	@Override
	public Response build(HtmlProcessRequest request) throws Exception {
		this.request = request;
		this.reportId = request.getReportId();

		try {
			Map<String, Object> meta = new HashMap<>();
			if (request.getMetaData() != null) {
				meta.putAll(request.getMetaData());
			}

			CompareResult compareResult = this.runCompare(reportId, meta);

			HtmlProcessResponse response = new HtmlProcessResponse();
			response.setHandle(request.getHandle());
			response.setCode(compareResult.getReturnCode());
			response.setMessage(compareResult.getErrorMessage());
			return response;
		} finally {
			// Runs even when runCompare throws or returns early. If runCompare never stored JSON,
			// the first ValidateResult is serialized so the notification still carries a result.
			if (this.validateResult != null && validateWithCmp) {
				if (this.validateResult.getJsonResult() == null) {
					ValidateResult vr = this.validateResult.getValidateResult(0);
					if (vr != null) {
						this.validateResult.setJsonResult(vr.toJson());
					}
				}

				this.processor.notifyValidateResult(request, this.validateResult, this.response);
			}
		}
	}

	/**
	 * Splits a '|' separated id list into a set, which drops empty pieces and duplicates; for
	 * example "a||b|a" gives {a, b}. Null or empty input returns null, and that null is passed
	 * straight to the compare context.
	 */
	private Set<String> splitIds(String tmp) {
		if (!StringUtils.isEmpty(tmp)) {
			Set<String> ids = new HashSet<>();
			int i = tmp.indexOf("|");
			if (i != -1) {
				String[] temp = StringUtils.split(tmp, "|");
				for (String t : temp) {
					if (!StringUtils.isEmpty(t)) {
						ids.add(t);
					}
				}
			} else {
				ids.add(tmp);
			}
			return ids;
		}
		return null;
	}

	/**
	 * Reads the xbrl-section key named by whiteOrBlack from template.ini in the template folder
	 * and splits it on '|'. Returns an empty list, never null, when the file or the value is
	 * absent.
	 */
	public List<String> getWhiteOrBlackConcepts(CrReport report, String whiteOrBlack) throws IOException {
		List<String> whites = new ArrayList<>();

		String rootPath = this.getTemplatePath(report);
		File ini = FileUtils.getFile(rootPath + "template.ini");
		if (ini.exists()) {
			IniReader ir = new IniReader(rootPath + "template.ini", "UTF-8");
			String temp = ir.getValue("xbrl", whiteOrBlack);

			if (!StringUtils.isEmpty(temp)) {
				whites = new ArrayList<String>();
				int i = temp.indexOf("|");
				if (i != -1) {
					String[] arr = StringUtils.split(temp, "|");
					for (String s : arr) {
						whites.add(s);
					}
				} else {
					whites.add(temp);
				}
			}
		}
		return whites;
	}

	/**
	 * 执行核对
	 */
	private CompareResult runCompare(String reportId, Map<String, Object> meta)
			throws InterruptedException, ExecutionException, IOException, DataModelException, EvaluationException {

		CompareResult result = new CompareResult();
		HtmlProcessRequest request2 = null;

		// The baseline uses the current id plus _cmp, e.g. R100 becomes R100_cmp, both for its
		// data folder version and for its export.
		String reportId2 = reportId + "_cmp";

		CrReport report = reportService.getById(reportId);
		if (report == null) {
			result.setReturnCode(CompareResult.NOT_FOUND);
			result.setErrorMessage("没有找到对应报告:" + reportId);
			return result;
		}
		this.report = report;
		// Kept in fields because applyChangeFacts needs both to locate the template's Normal.page.
		this.template = report.getTemplateId();

		processor.updatePageContent(report);
		validateWithCmp = XmlBoolean.valueOf(this.request.getMetaValue("VALIDATE-WITH-CMP"));

		// When true, a baseline without any fact ends the run with NOT_FOUND instead of comparing.
		boolean skipNoData = XmlBoolean.valueOf(this.request.getMetaValue("CMP_WHEN_EXISTS_CMP_SCHEME"));

		HtmlProcessResponse response;
		// In validation mode the validation response supplies the current XBRL (its XBRL attribute
		// is read below) as well as the validation result.
		if (validateWithCmp) {
			this.request.setCmp(true);
			this.request.addMetaValue("KEEP_XBRL_INSTANCE", "true");
			response = processor.doValidate(this.request, null);
			this.response = response;
			if (response != null) {
				this.validateResult = (HtmlValidateResult) response.getAttribute("VALIDATE_RESULT");
			}
		} else {
			// Otherwise the current report is exported under a handle suffixed @1, distinct from
			// the baseline export's @2.
			request2 = new HtmlProcessRequest();
			request2.setHandle(this.request.getHandle() + "@1");
			request2.setReportId(reportId);
			request2.setCmp(true);
			request2.addMetaValue("KEEP_XBRL_INSTANCE", "true");
			response = this.processor.doExportXbrl(request2);
		}

		boolean refresh = XmlBoolean.valueOf(meta.get("REFRESH_COMPARE_REPORT_DATA"));

		String tempPath = ReportUtil.getDataPath(report);
		tempPath += ReportUtil.getVersion(reportId2);
		File dataPath = new File(tempPath);

		// The baseline is rebuilt when a refresh is requested (the old folder is deleted first),
		// when the folder is missing, or when it holds no .json file.
		boolean needBuild = false;
		if (refresh) {
			needBuild = true;
			if (dataPath.exists()) {
				FileUtils.forceDelete(dataPath);
			}
		} else if (!dataPath.exists()) {
			needBuild = true;
		} else {
			File[] files = dataPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith(".json")) {
						return true;
					}
					return false;
				}
			});
			if (files.length == 0) {
				needBuild = true;
			}
		}

		if (needBuild) {
			if (!dataPath.exists()) {
				dataPath.mkdirs();
			}

			try {
				// Baseline data is created by initReport for the same report type, end date,
				// company and stock code, under data scheme CMP, without override.
				QViewParams params = new QViewParams();
				String tempCMP = "CMP";
				params.setReportType(report.getTemplateId().getReportType().getId());
				params.setReportEndDate(report.getEndDate());
				params.setCompId(report.getCompId());
				params.setOverride(false);
				params.setStockCode(report.getStockCode());
				params.setStockId(report.getStockCode());
				params.setDataScheme(tempCMP);

				Map<String, Object> ret = reportService.initReport(report, params);
				// A missing code counts as success; any other code must parse to 200. A code that
				// fails to parse becomes 0 and fails, e.g. "500" gives FAIL with the service
				// message appended.
				if (ret == null
						|| (ret.get("code") != null && 200 != Int32.parse(ret.get("code").toString(), 0))) {
					result.setReturnCode(CompareResult.FAIL);
					String message = "核对失败,建立基准失败!";
					if (ret != null && ret.get("message") != null) {
						message = "核对失败，建立基准失败：" + ret.get("message");
					}
					result.setErrorMessage(message);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e.getStackTrace());
				result.setErrorMessage("核对失败,建立基准失败!");
				return result;
			}
		}

		// Exports the baseline report; its response supplies the second XBRL instance and its own
		// fact-id lists.
		request2 = new HtmlProcessRequest();
		request2.setHandle(this.request.getHandle() + "@2");
		request2.setReportId(reportId2);
		request2.setCmp(true);
		request2.addMetaValue("KEEP_XBRL_INSTANCE", "true");
		request2.addMetaValue("_TARGET_ACTION", "export");

		HtmlProcessResponse response2 = this.processor.doExportXbrl(request2);

		XbrlInstance xbrl1 = null, xbrl2 = null;

		XbrlInstance xbrlTemp = null;
		// A null response leaves xbrl1 null, so the run stops with FAIL before any comparison.
		Object obj = response != null ? response.getAttribute("XBRL") : null;
		if (obj instanceof XbrlInstance) {
			xbrlTemp = (XbrlInstance) obj;
		}
		xbrl1 = xbrlTemp;
		if (xbrl1 == null) {
			result.setReturnCode(CompareResult.FAIL);
			result.setErrorMessage("核对失败,原报告无数据");
			return result;
		}

		xbrlTemp = null;
		obj = response2.getAttribute("XBRL");
		if (obj instanceof XbrlInstance) {
			xbrlTemp = (XbrlInstance) obj;
		}
		xbrl2 = xbrlTemp;

		if (xbrl2 == null) {
			result.setReturnCode(CompareResult.FAIL);
			result.setErrorMessage("核对失败,基准报告无数据");
			return result;
		}
		if (skipNoData && (xbrl2.getFirstFact() == null)) {
			result.setReturnCode(CompareResult.NOT_FOUND);
			result.setErrorMessage("核对失败,基准报告无数据");
			return result;
		}

		// The context scopes the comparison to the report's end date and type; template-level
		// concept lists are applied only when non-empty.
		CompareContext ctx = new CompareContext();
		ctx.setReportEndDate(DateUtil.dateToString(report.getEndDate(), "yyyy-MM-dd"));
		ctx.setReportType(report.getReportType());

		List<String> whites = this.getWhiteOrBlackConcepts(report, "whiteConcepts");
		if (whites != null && !whites.isEmpty()) {
			ctx.setWhiteConcepts(whites);
		}

		List<String> blacks = this.getWhiteOrBlackConcepts(report, "blackConcepts");
		if (blacks != null && !blacks.isEmpty()) {
			ctx.setIgnoreConcepts(blacks);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("====whites====" + whites);
			logger.debug("====blacks====" + blacks);
		}

		// 设置白名单与黑名单
		ctx.setV1WhiteFactIDs(this.splitIds(response.getWhiteFactIDs()));
		ctx.setV1BlackFactIDs(this.splitIds(response.getBlackFactIDs()));
		ctx.setV2WhiteFactIDs(this.splitIds(response2.getWhiteFactIDs()));
		ctx.setV2BlackFactIDs(this.splitIds(response2.getBlackFactIDs()));

		ctx.setSpedified(true);
		ctx.setMinPrecision(true);

		// Comparison output is written to vcmp.json in the current report's data path, not the
		// baseline's.
		CompareResult compareResult = this.compareInstances(xbrl1, xbrl2, ReportUtil.getDataPath(report) + "vcmp.json", ctx);

		ValidateResult validateResult = null;

		// The report gets "1" only when the comparator gave no error message and no change facts;
		// otherwise "0". For example, three change-fact entries give "0" and the message 存在差异3处.
		String defaultScale = "0";
		if (!StringUtils.isEmpty(compareResult.getErrorMessage())) {
			defaultScale = "0";
		} else {
			List<ChangeFact> changes = compareResult.getChangeFacts();
			if (changes != null && !changes.isEmpty()) {
				compareResult.setErrorMessage("存在差异" + changes.size() + "处");
				defaultScale = "0";
			} else {
				defaultScale = "1";
			}
		}
		report.setDefaultScale(defaultScale);
		// The outcome is persisted before findings are merged, so it is stored even when there is
		// no validation result.
		reportService.update(report);

		// Findings go into the validation result only in validation mode, where
		// this.validateResult was set.
		if (this.validateResult != null) {
			if (!"1".equals(defaultScale)) {
				if (!StringUtils.isEmpty(compareResult.getErrorMessage())) {
					validateResult = this.validateResult.getValidateResult(0);
					List<ChangeFact> changes = compareResult.getChangeFacts();
					if (changes != null) {
						this.applyChangeFacts(validateResult, changes);

						// Besides the cmpFail locations, each changed fact also becomes a Warning
						// message tagged with its V1 fact.
						for (Iterator<ChangeFact> ite = changes.iterator(); ite.hasNext();) {
							ChangeFact cf = ite.next();
							if (cf.isChanged()) {
								String temp1 = cf.toString();
								XbrlMessage error = new XbrlMessage("CMP", temp1, MsgLevel.Warning, null);
								error.setTag(cf.getV1Fact());
								validateResult.addErrorWithReturn(error, null);
							}
						}
					}
					this.validateResult.setJsonResult(validateResult.toJson());
				}
			} else {
				// A consistent comparison still records locations and then adds an OK-level CMP
				// message.
				validateResult = this.validateResult.getValidateResult(0);
				if (compareResult.getChangeFacts() != null) {
					this.applyChangeFacts(validateResult, compareResult.getChangeFacts());
				}
				validateResult.addError(new XbrlMessage("CMP", "核对一致", MsgLevel.OK, null), null);

				this.validateResult.setJsonResult(validateResult.toJson());
			}
		}
		return compareResult;
	}

	/**
	 * Collects locations of same facts into cmpPass and changed facts into cmpFail, each joined
	 * with '|'. Ignored facts are skipped together with their children. The ids that getLocation
	 * adds to errorIds are then mapped to page names and merged into the root's error pages.
	 */
	private void applyChangeFacts(ValidateResult validateResult, List<ChangeFact> changes) {
		Set<String> errorIds = new HashSet<>();
		List<String> same = new ArrayList<>();
		List<String> changed = new ArrayList<>();
		for (ChangeFact f : changes) {
			if (f.isIgnored()) {
				continue;
			}
			if (f.isSame()) {
				String temp = f.getLocation(errorIds);
				if (temp != null) {
					same.add(temp);
				}
			} else if (f.isChanged()) {
				String temp = f.getLocation(errorIds);
				if (temp != null) {
					changed.add(temp);
				}
			}
			if (f.getChildren() != null) {
				collectChangeLocations(f, same, changed, errorIds);
			}
		}

		if (same.size() > 0) {
			validateResult.addProcessResult("cmpPass", StringUtils.join(same, '|'));
		}

		if (changed.size() > 0) {
			validateResult.addProcessResult("cmpFail", StringUtils.join(changed, '|'));
		}

		// Page mapping depends on the report and template fields set by runCompare, and needs at
		// least one collected id.
		if (errorIds.size() > 0 && report != null && template != null) {
			String pageXml = StorageGate.makePath(report.getTemplatePath(template), "Normal.page");
			Map<String, Set<String>> normalControls = this.loadTemplatePageControls(pageXml);

			if (normalControls != null) {
				Map<String, Set<String>> errorPageId = validateResult.getRoot().getErrorPages();
				if (errorPageId == null) {
					errorPageId = new HashMap<>();
				}

				// An id that appears in several pages is recorded under each of them.
				for (String id : errorIds) {
					for (Entry<String, Set<String>> e : normalControls.entrySet()) {
						if (e.getValue().contains(id)) {
							String pageName = e.getKey();
							Set<String> pageErrorIds = errorPageId.get(pageName);
							if (pageErrorIds == null) {
								pageErrorIds = new HashSet<>();
								errorPageId.put(pageName, pageErrorIds);
							}
							pageErrorIds.add(id);
						}
					}
				}

				// An empty page map is stored as null rather than as an empty map.
				validateResult.getRoot().setErrorPages(errorPageId.size() > 0 ? errorPageId : null);
			}
		}
	}

	/**
	 * 递归收集子事实的核对位置信息
	 */
	@SuppressWarnings("unchecked")
	private void collectChangeLocations(ChangeFact p, List<String> idsSame, List<String> idsChanged, Set<String> errorIds) {
		// The double cast lets the children list be read as ChangeFact; the same skip and
		// collection rules as in applyChangeFacts apply at every depth.
		for (ChangeFact f1 : (List<ChangeFact>) (List<?>) p.getChildren()) {
			if (f1.isIgnored()) {
				continue;
			}
			if (f1.isSame()) {
				String temp = f1.getLocation(errorIds);
				if (temp != null) {
					idsSame.add(temp);
				}
			} else if (f1.isChanged()) {
				String temp = f1.getLocation(errorIds);
				if (temp != null) {
					idsChanged.add(temp);
				}
			}
			if (f1.getChildren() != null) {
				collectChangeLocations(f1, idsSame, idsChanged, errorIds);
			}
		}
	}

	/**
	 * 核对实例
	 */
	private CompareResult compareInstances(XbrlInstance xbrl1, XbrlInstance xbrl2, String outputFileName, CompareContext ctx) throws IOException {
		// V1 is the current report and V2 the baseline, each with its caption; keys use
		// SpedifiedAndFirst.
		ctx.setOutputFileName(outputFileName);
		ctx.setCmpKeyType(CmpKeyType.SpedifiedAndFirst);
		ctx.setV1Xbrl(xbrl1);
		ctx.setV2Xbrl(xbrl2);
		ctx.setV1Caption("当前报告");
		ctx.setV2Caption("核对数据");
		return XbrlComparator.compare(ctx);
	}
}
