/*
 * Takes one direct-filing request and, if every check passes, queues its data file for validation
 * against a stored report. Each step either stops with an error code sent through the
 * ProcessContext or passes a resolved value on. The order is: the manager company, its registered
 * signature, the fund product, the report type and end date, then an existing or newly built
 * report. The context's code-to-id maps are shared across calls as lookup caches, and the context
 * holds the request as active only while process runs.
 */
package net.obsavex.cloud.direct.server.service.impl;

import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.server.processor.ProcessContext;
import net.obsavex.cloud.direct.server.service.ReportBuilderServiceI;
import net.obsavex.cloud.direct.server.service.ServerDirectServiceI;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.pof.service.CrCompanyInfoServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.stereotype.Service;
import org.xbrl.word.utils.JSonHelper;

import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;

/**
 * 获取产品（如是新报告，则生成），并将报告直报数据导入
 * 
 *
 */
@Service
public class ServerDirectServiceImpl implements ServerDirectServiceI {
	
	@Autowired
	private CrCompanyServiceI companyService;
	@Autowired
	private PofStockInfoServiceI pofStockInfoService;
	@Autowired
	private CrReportServiceI reportService;
	@Autowired
	private ReportBuilderServiceI reportBuilderService;
	@Autowired
	private CrCompanyInfoServiceI companyInfoService;
	/**
	 * The bean named "redisTemplate" is injected here as list operations; it is used only to push
	 * validation jobs onto a Redis list.
	 */
	@Resource(name = "redisTemplate")
	private ListOperations<String, String> listOper;


	/**
	 * Returns null on every path. The outcome reaches the caller either through context.sendError
	 * or, on success, through the validation job queued at the end.
	 */
	private DirectFileResponse process(DirectFileRequest request, ProcessContext context) {
		// The finally block clears this on every exit, including each early return and each caught
		// Throwable.
		context.setActiveRequest(request);

		try {
			Map<String, String> pCodes = context.getOrgCodeMap();
			String pcode = request.getUserName(); /*管理人代码*/
			if (StringUtils.isEmpty(pcode)) {
				context.sendError("02", "机构（或私募管理人）未找到.");
				return null;
			}
			CrCompany comp = null;
			// pCodes caches manager code to company id. On a hit, the company is loaded by id. On
			// a miss, it is looked up by code and cached only if found, so an unknown code is
			// queried again on every request.
			String	compId = pCodes.get(pcode);
			if (StringUtils.isEmpty(compId)){
				comp = companyService.getCompanyByCode(pcode);
				if (comp != null) {
					compId = comp.getId();
					pCodes.put(pcode, compId);
				}
			}
			else {
				comp = companyService.getById(compId);
			}
			if (comp == null) {
				context.sendError("02", "机构（或私募管理人）未找到.");
				return null;
			}

			// ----- 取机构注册信息，签名与传入的核对
			CrCompanyInfo compInfo = companyInfoService.getById(comp.getId());
			// The signature is checked only when the registered info has a non-empty signCpaName.
			// Otherwise the request's pwd is not compared at all.
			if(compInfo != null && !StringUtils.isEmpty(compInfo.getSignCpaName())){
				String sign = request.getPwd();
				if (!StringUtils.equals(sign, compInfo.getSignCpaName())) {
					context.sendError("02", "机构（或私募管理人）签名不正确！");
					return null;
				}
			}
			
			String fundCode = request.getEntityCode(); /*产品代码*/
			if (StringUtils.isEmpty(fundCode)) {
				context.sendError("03", "产品编码未找到.");
				return null;
			}

			//体现查询用户信息的唯一性
			StringBuilder tmpBuilder = context.getStringBuilder();
			// The builder is shared through the context, so it is cleared before reuse.
			tmpBuilder.setLength(0);
			// The cache key joins fund and manager codes. For example, fund "F001" from manager
			// "P123" gives "F001@P123", so the same fund code under another manager misses the
			// cache and is looked up with that company's id.
			String key = tmpBuilder.append(fundCode).append("@").append(pcode).toString();
			Map<String, String> pFunds = context.getProductCodeMap();
			String stockCode = pFunds.get(key);
			PofStockInfo stock = null;
			if (StringUtils.isEmpty(stockCode)){
				stock = pofStockInfoService.getByFundCode(fundCode, comp.getId());
				if (stock != null) {
					stockCode = stock.getStockCode();
					pFunds.put(key, stockCode);
				}
			}
			else{
				stock = pofStockInfoService.getById(stockCode);
			}
			if (stock == null) {
				context.sendError("03", "私募产品未找到.");
				return null;
			}

			String reportType = request.getReportType();
			if (StringUtils.isEmpty(reportType)) {
				context.sendError("05", "报告类型未设置.");
				return null;
			}
			String reportEndDate = request.getReportEndDate();
			if (StringUtils.isEmpty(reportEndDate)) {
				context.sendError("06",new StringBuilder("报告截止日期错误：").append(reportEndDate).toString());
				return null;
			}
			Date endDate = null;
			try{
				// This is the qizx Date type, not java.util.Date. A parse failure throws
				// DateTimeException and is reported with code "06", the same as an empty date.
				endDate = Date.parseDate(reportEndDate);
			}catch (DateTimeException e) {
				context.sendError("06",new StringBuilder("报告截止日期错误：").append(reportEndDate).toString());
				return null;
			}
			java.util.Date jDate = endDate.toJavaDate();

			// A report is identified by company id, stock code, report type and end date. If none
			// exists, initReport builds one, and any exception from it is reported as "07".
			CrReport report = reportService.getReport(compId, stockCode, reportType, jDate);
			if (report == null) {
				try {
					report = reportBuilderService.initReport(comp, stock, reportType, jDate, context);
				} catch (Exception e) {
					e.printStackTrace();
					context.sendError("07",new StringBuilder("创建报告失败：").append(e.getMessage()).toString());
					return null;
				}
			} else {
				// An existing report whose status is "4", "6" or "8" is refused with code "10" and
				// is not queued.
				if("4".equals(report.getStatus()) || "6".equals(report.getStatus()) || "8".equals(report.getStatus())){
					context.sendError("10", "报告已提交，不能直联，请到协会端处理。");
					return null;
				}

			}
			// Covers initReport returning null. In that case nothing is queued and no error is
			// sent.
			if(report == null){
				return null;
			}
			//提交到验证队列
			HtmlProcessRequest hreq = new HtmlProcessRequest();
			hreq.setActionType(ActionType.DirectFile);
			hreq.setHandle(request.getHandle());
			hreq.setReportId(report.getId());
			hreq.setFileName(request.getBodyFile());
			hreq.setOverrideAll(true);
			hreq.setOverride(true);
			hreq.setContextIdentifier(fundCode);
			try {
				String json = JSonHelper.fromObject(hreq);
				// The job is serialised to JSON and pushed to the head of REDIS_VALIDATE_QUEUE. A
				// failure here is reported as "99" with an import-validation message.
				listOper.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE,json);
			} catch (Throwable t) {
				t.printStackTrace();
				context.sendError("99", "接收端：导入验证失败");
				return null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			context.sendError("99", "接收端：参数检查，新建报告异常");
			return null;
		} finally {
			context.setActiveRequest(null);
		}
		return null;
	}

	@Override
	public DirectFileResponse saveOrUpdateReport(DirectFileRequest request, ProcessContext context) {
		DirectFileResponse response = process(request, context);

		return response;
	}

}
