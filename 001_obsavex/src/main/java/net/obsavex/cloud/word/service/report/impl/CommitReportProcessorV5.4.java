package net.obsavex.cloud.word.service.report.impl;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import net.obsavex.cloud.api.data.IndexFile;
import net.obsavex.cloud.api.data.IndexLine;
import net.obsavex.cloud.util.FileToZip;
import net.obsavex.cloud.util.HtSecHttpClientUtil;
import net.obsavex.cloud.util.HtUtil;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportPerm;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;

import static net.obsavex.cloud.redis.RedisConstants.REDIS_AJAX_ZSSYNC;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_DOING_HANDLE_PREFIX;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_GFREQ_PREFIX;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_VALIDATE_QUEUE;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.orm.hibernate5.HibernateOptimisticLockingFailureException;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.lang.Int32;

/***
 * 取数建报接口处理（v5）--HTML
 */
public class CommitReportProcessorV5  extends HtmlReportSubProcessor
{
 private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryCache = new LRUMap<IniReader, UnitsRegistryPlugin>(3);

 private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

 private HtmlProcessReportImport reportImport;

 private void exportReport(HtmlProcessRequest request)throws IOException
 {
	SystemConfig config = SystemConfig.getInstance();
	boolean autoCreateExportPath=config.getBoolean("AUTO_CREATE_IF_EXPORT_PATH", false);
	 String isOkStr="";
	 String message="";
	 //Excel导出路径
	String tempExcelFilePath= request.getMetaValue("tempExcelFilePath");
	//Xbrl导出路径
	String tempXbrlFilePath= request.getMetaValue("tempXbrlFilePath");
	//WORD导出路径
	String tempWordFilePath= request.getMetaValue("tempWordFilePath");
	//PDF导出路径
	String tempPdfFilePath= request.getMetaValue("tempPdfFilePath");

	String checkResultStr="";
	String compareFlag="";
	boolean flag = false;
	int errorCount =0;
	Map<String,Object> logMap = new HashMap<String,Object>();
	HtmlProcessResponse formalResponse = new HtmlProcessResponse();
	String handle = request.getHandle();
	formalResponse.setHandle(handle);
	request.setOverrideAll(true);
	String handleFront = handle.length()>=2?handle.substring(0,2):handle;
	String handleEnd = handle.length()>=2?handle.substring(2):"0";
	String prefix= SystemConfig.getReportHome()+ File.separator + "cmn"
			+ File.separator + handleFront + File.separator + handleEnd;
	File prefixFile = new File(prefix);
	boolean flagPre = false;
	String responseJson="";
	if (!prefixFile.exists()){
		boolean flagPre2=false;
		try {
			flagPre2 = new File(prefix).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (flagPre2) {
			flagPre = true;
		}
	}else{
		flagPre=true;
	}
	if (flagPre){
		request.addMetaValue("tmpPath",prefix);
		logger.debug("取数建报接口 - "+handle+" - 构造response.json文件存储路径完成【"+prefix+"】");
	}else{
		isOkStr="99";
		logger.error("取数建报接口 - "+handle+" - 程序异常：创建response.json文件存储路径失败["+prefix+"]");

		message="程序异常：创建response.json文件存储路径失败["+prefix+"]";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("requestUUID",handle);
		map.put("processMessage",message);
		map.put("processCode","99");
		responseJson = JSonHelper.fromObject(map);
		redisTemplate.opsForValue().set(REDIS_GFREQ_PREFIX + handle , responseJson, 3600, TimeUnit.SECONDS);
		if("1".equals(request.getMetaValue("sync"))){
			String redisKey = REDIS_AJAX_ZSSYNC ;
			redisTemplate.boundHashOps(redisKey).put(request.getHandle(), responseJson);
			redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
			logger.debug("取数建报接口 - "+handle+" - 处理结果写入redis，用以同步反馈。");
		}
		return;
	}
	try {

		//请求参数
		String uuid = request.getContextIdentifier();
		String reportSubType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String exportType = request.getMetaValue("export");
		String compId = request.getMetaValue("compId");
		String taCode = request.getMetaValue("taCode");
		String checkRole = request.getMetaValue("checkRole");
		String scenarioIds = request.getMetaValue("scenarioIds")==null?"":request.getMetaValue("scenarioIds") ;
		String needDirect = request.getMetaValue("needDirect");
		String cashFlowSource = request.getMetaValue("serviceFlag")==null?"":request.getMetaValue("serviceFlag");
		String uploadPPOS = request.getMetaValue("uploadPPOS");
		String isTestPPOS = request.getMetaValue("isTestPPOS");
		boolean uploadSSE = Boolean.valueOf(uploadPPOS);
		logger.debug("取数建报接口 - "+handle+" - 获取请求参数完成【"+uuid+"】【"+reportSubType+"】【"+reportEndDate+"】【"+exportType+
					"】【"+compId+"】【"+taCode+"】【"+checkRole+"】【"+scenarioIds+"】【"+needDirect+"】【"+cashFlowSource+"】【"+uploadPPOS+"】【"+isTestPPOS+"】");

		SysUser user = new SysUser("1", null, null, "admin", "admin", null, null);
		String oprId = identifierService.getNextId("CR_OPERATION_LOG")+"";
		Date currentDate = new Date();
		logMap.put("oprId",oprId);
		logMap.put("oprDate",currentDate);
		logMap.put("oprContent","取数建报导出接口");
		logMap.put("userId",user.getId());
		logMap.put("title","UUID,fundCode|reportType|reportEndDate,needDirect|export|checkRole|scenarioIds|serviceFlag,verifyFlag|compareFlag,result");
		logMap.put("reserved1",handle+"");
		logMap.put("reserved2",uuid+"|"+reportSubType+"|"+reportEndDate);
		logMap.put("reserved3",needDirect+"|"+exportType+"|"+checkRole+"|"+scenarioIds+"|"+cashFlowSource);
		logMap.put("reserved4","|");
		logger.debug("取数建报接口 - "+handle+" - 操作日志对象初始化完成【oprId="+oprId+"】");

		String reportId = request.getReportId();
		CrReport report = reportService.getById(reportId);
		int count = 0;
		//报告未取到时，每隔1秒重试，最多3次
		while(report==null && count<3){
			try {
				Thread.sleep(1000);
				logger.debug("取数建报接口 - "+handle+" - 延迟1秒，再次获取报告对象【reportId="+reportId+"】");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			report = reportService.getById(reportId);
			count++;
		}
		if (report==null) {
			logger.error("取数建报接口 - "+handle+" - 报告已删除(reportId="+reportId+")");
			isOkStr="99";
			message="报告已删除(reportId="+reportId+")";
			logMap.put("reserved5",truncateForDisplay(message+""));
			try {
				//保存操作日志
				companyService.saveCrOperationLog(logMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//写数据文件
			writeDataResponse(request, isOkStr, message, null , false);
			//删除标识
			redisTemplate.delete(REDIS_GFREQ_PREFIX + handle );
			return;
		}
		logger.debug("取数建报接口 - "+handle+" - 获取报告对象完成【reportId="+reportId+"】");

		CrTemplate crTemplate = report.getTemplateId();
		String subTypeId = crTemplate.getReportType().getId();
		Date endDate = report.getEndDate();
		String reportDataPath = getDataPath(report);
		request.addMetaValue("dataPath",reportDataPath);
		logger.debug("取数建报接口 - "+handle+" - 报告文件存储路径【"+reportDataPath+"】");

		//获取redis锁
		String lockKey = uuid+","+subTypeId+","+endDate;
		//报告三要素加锁
		String key = MD5Util.md5(lockKey);
		String lockName = REDIS_DOING_HANDLE_PREFIX+key;
		RedisLock redisLock = systemService.getRedisLock(lockName);
		if(redisLock.tryLock(0, 30, TimeUnit.SECONDS)){

			try {
				/**
				 * 提交流程
				 */
				logger.info("取数建报接口 - "+handle+" - 取数处理开始，reportId="+reportId);
				QViewParams params = new QViewParams();
				params.setReportType(crTemplate.getReportType().getId());
				params.setStockCode(uuid);
				params.setReportEndDate(report.getEndDate());
				params.setCompId(compId);
				boolean syncTaCode = true;
				if(StringUtils.startsWith(subTypeId, "RS003") || StringUtils.equals(subTypeId, "RS0041") || StringUtils.equals(subTypeId, "RS0042")){//估值表类 业务代码传-1
					syncTaCode = false;
				}
				params.setSynTaCode(syncTaCode);
				if (syncTaCode) {
					if (StringUtils.isEmpty(taCode)) {
						//当传入的TA代码为空时，业务代码按-1处理
						params.setTaCode("-1");
					} else {
						params.setTaCode(taCode);
					}
				}else{
					//不同步TA代码时，taCode按-1处理
					params.setTaCode("-1");
				}
				Map map = null;
				Map<String, Integer> reportIdPageComplete = null;
				params.setOverride(true);
				if(SystemConfig.getInstance().getBoolean("INIT_REPORT_IF_CANCEL_CLEARCONTENT", false)){
					params.setRemoveExtraTuples(false);
					params.setOverrideClearContent(false);
				} else {
					params.setRemoveExtraTuples(true);
					params.setOverrideClearContent(true);
				}

				String[] scenarioArray = scenarioIds.trim().split(",");
				if (scenarioArray!=null && !CollectionUtils.isEmpty(Arrays.asList(scenarioArray))) {
					int scenarioCount = 0;
					//多场景格式为1,2,3,...的字符串格式
					Pattern pattern = Pattern.compile("[0-9]*");
					//将其转换为列表，并循环调用取数操作
					List<String> scenarioArrList = Arrays.asList(scenarioArray);
					for(String scenarioIdArr : scenarioArrList){
						if(!StringUtils.isEmpty(scenarioIdArr) && pattern.matcher(scenarioIdArr).matches()){
							params.setWorkScenarioId(Integer.valueOf(scenarioIdArr));
							logger.debug("取数建报接口 - "+handle+" - 按取数场景执行取数开始【scenarioId="+scenarioIdArr+"】");
							map = (Map) reportService.initReport(report, params);
							logger.debug("取数建报接口 - "+handle+" - 按取数场景执行取数完成【scenarioId="+scenarioIdArr+"】");
							scenarioCount += 1;
						}
					}
					if (scenarioCount==0) {
						//取数场景格式错误时，执行默认取数场景
						logger.debug("取数建报接口 - "+handle+" - 按取数场景执行取数的次数为0，因此执行默认取数场景");
						//取默认取数场景
						int scenarioId = Int32.parse(SystemConfig.getInstance().getString("INIT_REPORT_SCENARIO_ID"), 0);
						logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景开始【"+String.valueOf(scenarioId)+"】");
						params.setWorkScenarioId(scenarioId);
						map = (Map) reportService.initReport(report, params);
						logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景结束【"+String.valueOf(scenarioId)+"】");
					}
				} else {
					logger.debug("取数建报接口 - "+handle+" - 取数场景参数为空，因此执行默认取数场景");
					//取默认取数场景
					int scenarioId = Int32.parse(SystemConfig.getInstance().getString("INIT_REPORT_SCENARIO_ID"), 0);
					logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景开始【"+String.valueOf(scenarioId)+"】");
					params.setWorkScenarioId(scenarioId);
					map = (Map) reportService.initReport(report, params);
					logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景结束【"+String.valueOf(scenarioId)+"】");
				}
				if (map!=null && map.get("pageComplete")!=null){
					reportIdPageComplete = (Map<String,Integer>) map.get("pageComplete");
				}
				if(!uploadSSE&&map!=null&&map.get("faConfirmFlag")!=null){
					String faConfirmFlag = map.get("faConfirmFlag").toString();
					String findExtraSql="SELECT * FROM CR_REPORT_EXTRA WHERE REPORT_ID = :reportId";
					Map<String,Object> extraParam= new HashMap<String, Object>();
					extraParam.put("reportId",report.getId());
					List extraList = reportService.findBySql(findExtraSql, extraParam);
					if(extraList==null||CollectionUtils.isEmpty(extraList)){
						String insertExtraSql = "INSERT INTO CR_REPORT_EXTRA (REPORT_ID,FA_CONFIRM_FLAG) VALUES( :reportId,:faConfirmFlag)";
						extraParam.clear();
						extraParam.put("reportId",report.getId());
						extraParam.put("faConfirmFlag",faConfirmFlag);
						reportService.executeSql(insertExtraSql,extraParam);
					}else{
						String updateExtraSql="UPDATE CR_REPORT_EXTRA SET FA_CONFIRM_FLAG =:faConfirmFlag,CONTENT_UPD_TIME = SYSDATE WHERE REPORT_ID =:reportId";
						extraParam.clear();
						extraParam.put("reportId",report.getId());
						extraParam.put("faConfirmFlag",faConfirmFlag);
						reportService.executeSql(updateExtraSql,extraParam);
					}
					logger.debug("取数建报接口 - "+handle+" - 估值库确认状态保存完成【faConfirmFlag="+faConfirmFlag+"】");
				}

				//循环进行 crPageStatus对象和 CrReportPerm对象的设置
				List<CrTemplatePage> templatePageList = this.templatePageService
						.findByTemplateId(crTemplate.getId());
				for (CrTemplatePage crTemplatePage : templatePageList
				) {
					String pageId = crTemplatePage.getPageId();

					CrPageStatus status = this.crPageStatusService.getByReportAndPage(
							reportId, pageId);
					if (status == null)
						status = new CrPageStatus();
					status.setPageId(crTemplatePage.getPageId());
					status.setReportId(report.getId());
					Integer twinFlag = reportIdPageComplete!=null?reportIdPageComplete.get(crTemplatePage.getPageId()):null;
					if(twinFlag==null){
						status.setStatus("nodata");
						status.setCompleteRatio(0);
					}else{
						status.setStatus("begin");
						status.setCompleteRatio(twinFlag);
					}

					this.crPageStatusService.saveOrUpdate(status);
					logger.debug("取数建报接口 - "+handle+" - CrPageStatus对象保存完成【pageId="+pageId+"】");

					CrReportPerm reportPerm = new CrReportPerm();
					reportPerm.setPageId(crTemplatePage.getPageId());
					reportPerm.setReportId(report.getId());
					reportPerm.setType(1);

					CrCompany company = this.companyService.getById(compId);
					if (company != null)
						reportPerm.setUserId(company.getMainAccId());
					this.crReportPermService.saveOrUpdate(reportPerm);
					logger.debug("取数建报接口 - "+handle+" - CrReportPerm对象保存完成【pageId="+pageId+"】");
				}
				logger.info("取数建报接口 - "+handle+" - 取数处理完成，reportId="+reportId);
			} catch (Exception e) {
				logger.error("取数建报接口 - "+handle+" - 取数处理失败(reportId="+reportId+")");
				e.printStackTrace();
				isOkStr="99";
				message="取数处理失败(reportId="+reportId+")";
				logMap.put("reserved5",truncateForDisplay(message+""));
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//写数据文件
				writeDataResponse(request, isOkStr, message, null , false);
				//删除标识
				redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
				return;
			}

			/**
			 * 导出流程
			 */
			SystemConfig systemConfig = SystemConfig.getInstance();
			String baseExportFilePath= systemConfig.getString("IF_FILE_EXPORT_PATH");//文件基础导出路径（配置文件中）
			//是否导出Pdf
			String isExportPdf = systemConfig.getString("IS_EXPORT_PDF", "false");
			request.addMetaValue("isExportPdf", isExportPdf);
			boolean boolIsExportPdf= Boolean.valueOf(isExportPdf);
			//报告截止日期
			String pattern ="yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat endDateSdf = new SimpleDateFormat(pattern);
			DateTimeFormatter endDateDtf = DateTimeFormatter.ofPattern(pattern);
			LocalDateTime endDateLdt = LocalDateTime.parse(endDateSdf.format(endDate),endDateDtf);
			int month = endDateLdt.getMonthValue();
			int day = endDateLdt.getDayOfMonth();
			String year = String.valueOf(endDateLdt.getYear());
			String monthStr = month<10? "0"+String.valueOf(month):String.valueOf(month);
			String dayStr = day<10? "0"+String.valueOf(day):String.valueOf(day);
			//报告截止日期对应的导出路径(基础路径/年/月日/报告类型)
			String systemExportFilePath = Paths.get(baseExportFilePath,year,monthStr+dayStr,subTypeId).toString();
			File systemExportFile= new File(systemExportFilePath);
			boolean exists2 = systemExportFile.exists();
			if (!exists2){
				boolean flag1=false;
				try {
					flag1 = new File(systemExportFilePath).mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(flag1){
					logger.debug("取数建报接口 - "+handle+" - 创建报告文件默认导出路径完成【"+systemExportFilePath+"】");
				}else{
					logger.error("取数建报接口 - "+handle+" - 程序异常：创建报告文件默认导出路径失败["+systemExportFilePath+"]");
					isOkStr="99";
					message="程序异常：创建报告文件默认导出路径失败["+systemExportFilePath+"]";
					logMap.put("reserved5",truncateForDisplay(message+""));
					try {
						//保存操作日志
						companyService.saveCrOperationLog(logMap);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					//写数据文件
					writeDataResponse(request, isOkStr, message, null , false);
					//删除标识
					redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
					return;
				}
			}
			logger.debug("取数建报接口 - "+handle+" - 报告文件默认导出路径【"+systemExportFilePath+"】");
			//报告默认导出文件名称
			String exportFileBaseName = "CN_"+uuid+"_"+subTypeId+"_"+endDate;
			String zipExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".zip";
			String excelExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".xlsx";
			String wordExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".docx";
			String pdfExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".pdf";
			//定义默认导出文件路径
			String xbrlExportFilePath = Paths.get(systemExportFilePath,zipExportFileName).toString();
			String excelExportFilePath = Paths.get(systemExportFilePath,excelExportFileName).toString();
			String wordExportFilePath = Paths.get(systemExportFilePath,wordExportFileName).toString();
			String pdfExportFilePath = Paths.get(systemExportFilePath,pdfExportFileName).toString();
			//实例文档注册
			request.addMetaValue("xbrlFilePath",xbrlExportFilePath);
			request.addMetaValue("excelFilePath",excelExportFilePath);
			request.addMetaValue("wordFilePath",wordExportFilePath);
			request.addMetaValue("pdfFilePath",pdfExportFilePath);
			logger.debug("取数建报接口 - "+handle+" - 实例文档默认导出路径【"+xbrlExportFilePath+"】");
			//上传文件
			String remotePath = request.getMetaValue("remotePath");
			String uploadHome = request.getMetaValue("uploadHome");
			String compelValidate= request.getMetaValue("compelValidate");

			//安渡接口上传
			String ppos_date = new SimpleDateFormat("yyyy").format(currentDate);
			String ppos_reportdate = new SimpleDateFormat("yyyy-MM-dd").format(currentDate);
			if(!StringUtils.isEmpty(remotePath)){
				logger.debug("取数建报接口 - "+handle+" - 上传源头路径、远程目的路径【"+uploadHome+"】【"+remotePath+"】");
			}
				logger.info("取数建报接口 - "+handle+" - 以报告三要素加锁成功["+redisLock.getLockName()+"]");
				isOkStr="00";
				message="报告创建成功";

			try{
				if(StringUtils.equals(subTypeId,"PB0003")  || StringUtils.equals(subTypeId,"RS0001")||StringUtils.equals(subTypeId,"RS0010")){
					//导入附件
					String attReportDataPath = ReportUtil.getDataPath(report);
					String attFilePath = request.getMetaValue("attFilePath");
					Map attErrorMap = saveReportAttachments(uuid,attReportDataPath, attFilePath, subTypeId , reportEndDate);
					if(attErrorMap!=null && !attErrorMap.isEmpty()){
						//导入报错
						String errorMsg = (String) attErrorMap.get("errorMsg");
						isOkStr="11015";
						message="导入Excel失败："+errorMsg;
						handleImportFailure(request, logMap, checkResultStr, flag, message, isOkStr, handle, errorMsg);
						return;
					}
					logger.info("取数建报接口附件导入成功。");
				}


				/**
				 * 校验
				 */
				formalResponse = this.commitReport4(request);
				int procCode = formalResponse.getCode();
				if (500 == procCode) {
					logger.error("取数建报接口 - "+handle+" - 程序异常：报告校验处理出错["+formalResponse.getMessage()+"]");
					isOkStr="99";
					message="程序异常：报告校验处理出错["+formalResponse.getMessage()+"]";
					logMap.put("reserved5",truncateForDisplay(message+""));
					try {
						//保存操作日志
						companyService.saveCrOperationLog(logMap);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//写数据文件
					writeDataResponse(request, isOkStr, message, null , false);
					//删除标识
					redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
					return;
				}

				//校验结果
				String ms = formalResponse.getMessage();
				checkResultStr = ms;
				JSONObject resultJson = JSONObject.parseObject(ms);
				errorCount = 0;
				JSONObject tempObj = JSONObject.parseObject(resultJson.get("total").toString());
				if (tempObj.get("errorCount") != null) {
					errorCount += tempObj.getIntValue("errorCount");
				}
				flag = (errorCount == 0);
				logger.info("取数建报接口 - "+handle+" - 报告校验完成[校验结果："+flag+"]");
				logger.debug("取数建报接口 - "+handle+" - 校验结果信息【"+checkResultStr+"】");
				if ("false".equals(compelValidate)){
					logger.info("取数建报接口 - "+handle+" - 设置强制校验通过");
					flag = true;
				}
				logMap.put("reserved4",flag+"|");
				/**
				 * 导出
				 */
				if((flag && StringUtils.equals(exportType,"1")) || StringUtils.equals(exportType,"2")){

					/**
					 * 先导出到默认路径，再将其拷贝至目标路径
					 */
					//excel导出
					request.addMetaValue("outFile",excelExportFilePath);
					exportExcel(request);
					logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件导出至默认路径完成【"+excelExportFilePath+"】");
					//Excel导出路径不为空，则将默认路径下的文件拷贝至指定路径
					if (!StringUtils.isEmpty(tempExcelFilePath)){
						logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件导出至指定路径开始【"+tempExcelFilePath+"】");
						boolean filePath= checkDirectoryWritable(tempExcelFilePath,autoCreateExportPath);
						if (filePath) {
							int copyCount = 0;
							while (copyCount < 3) {
								try {
									Files.copy(Paths.get(excelExportFilePath), Paths.get(tempExcelFilePath), StandardCopyOption.REPLACE_EXISTING);
									logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件从默认路径拷贝至指定路径完成");
									break;
								} catch (Exception e) {
									e.printStackTrace();
									logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件从默认路径拷贝至指定路径失败，3秒后重试");
									Thread.sleep(3000);
									copyCount++;
								}
							}
						} else {
							logger.error("取数建报接口 - "+handle+" - 导出Excel报告文件异常，[" + new File(tempExcelFilePath).getParent() + "]路径不存在或者没有读写权限");
							message = "导出Excel报告文件异常，[" + new File(tempExcelFilePath).getParent() + "]路径不存在或者没有读写权限";
							logMap.put("reserved5",truncateForDisplay(message + ""));
							try {
								//保存操作日志
								companyService.saveCrOperationLog(logMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//写数据文件
							writeDataResponse(request, "99", message, checkResultStr, flag);
							//删除标识
							redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
							return;
						}
						logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件导出至指定路径结束");
					}

					String pdf_water_mark_img = config.getProperty("PDF_WATER_MARK_IMG");
					String pdf_water_mark_img1 = config.getProperty("PDF_WATER_MARK_IMG1");
					//是否存在水印
					boolean exsitWatermark =StringUtils.isEmpty(pdf_water_mark_img)?false:true;
					boolean exsitWatermark1 =StringUtils.isEmpty(pdf_water_mark_img1)?false:true;
					String pdf_paging_seal_img = config.getProperty("PDF_PAGING_SEAL_IMG");
					String pdf_paging_seal_img1 = config.getProperty("PDF_PAGING_SEAL_IMG1");//第二骑缝章
					//是否存在骑缝章
					boolean paging_seal_flag =StringUtils.isEmpty(pdf_paging_seal_img)?false:true;
					boolean paging_seal_flag1 =StringUtils.isEmpty(pdf_paging_seal_img1)?false:true;

					String ssereportHome = config.getProperty("SSE_REPORT_HOME");
					pdf_water_mark_img=ssereportHome+pdf_water_mark_img;//水印路径
					pdf_water_mark_img1=ssereportHome+pdf_water_mark_img1;//第二水印
					pdf_paging_seal_img=ssereportHome+pdf_paging_seal_img;//骑缝章
					pdf_paging_seal_img1=ssereportHome+pdf_paging_seal_img1;//第二骑缝章
					//非RS、TAX、MA、ID0001类报告，导出word和pdf（pdf可加水印、骑缝章）
					if((subTypeId!=null)&&(!subTypeId.startsWith("RS")&&!subTypeId.startsWith("TAX")&&!subTypeId.startsWith("MA")&&!subTypeId.startsWith("ID0001"))){
						//word导出
						request.addMetaValue("EXPORT_FILE_NAME",wordExportFilePath);
						processor.doExportWord(request);
						logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件导出至默认路径完成【"+wordExportFilePath+"】");
						//Word路径不为空，则将默认路径下的文件拷贝至指定路径
						if (!StringUtils.isEmpty(tempWordFilePath)){
							logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件导出至指定路径开始【"+tempWordFilePath+"】");
							boolean filePath= checkDirectoryWritable(tempWordFilePath,autoCreateExportPath);
							if (filePath) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										Files.copy(Paths.get(wordExportFilePath), Paths.get(tempWordFilePath), StandardCopyOption.REPLACE_EXISTING);
										logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件从默认路径拷贝至指定路径完成");
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出Word报告文件异常，[" + new File(tempWordFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出Word报告文件异常，[" + new File(tempWordFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5",truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
							logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件导出至指定路径结束");
						}
						//是否生成PDF
						if(boolIsExportPdf){
							request.setType("3");//WORD转PDF标识
							//实例文档注册
							request.addMetaValue("EXPORT_FILE_NAME",pdfExportFilePath);
							//导出pdf
							processor.doExportWord(request);
							//指定托管人时按双水印、双骑缝章规则处理
							boolean isTrus = false;
							if("东方证券股份有限公司".equals(request.getMetaValue("trustee"))){
								isTrus = true;
							}
							logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至默认路径完成【"+pdfExportFilePath+"】");
							//pdf路径不为空，则将默认路径下的文件拷贝至指定路径
							if (!StringUtils.isEmpty(tempPdfFilePath)){
								logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径开始【"+tempPdfFilePath+"】");
								boolean filePath= checkDirectoryWritable(tempPdfFilePath,autoCreateExportPath);
								if (filePath) {
									int copyCount = 0;
									while (copyCount < 3) {
									    try {
											if(!isTrus){//非指定托管人
												if(exsitWatermark && paging_seal_flag){//既有水印又要加骑缝章
													String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
													stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印加骑缝章导出完成");
												}else if(exsitWatermark){//只加水印
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_water_mark_img);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印导出完成");
												}else if(paging_seal_flag) {//只加骑缝章
													stamperCheckMarkPDF(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_paging_seal_img);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加骑缝章导出完成");
												}else{
													Files.copy(Paths.get(pdfExportFilePath), Paths.get(tempPdfFilePath), StandardCopyOption.REPLACE_EXISTING);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径完成");
													break;
												}
										}else{//指定托管人
												if(exsitWatermark&&paging_seal_flag&&exsitWatermark1&&paging_seal_flag1){//双水印加双骑缝章
													//先加水印
													String watermarkTempPdf = ssereportHome + File.separator + "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(), watermarkTempPdf, pdf_water_mark_img,pdf_water_mark_img1);
													//再加骑缝章
													stamperCheckMarkPDF(watermarkTempPdf, tempPdfFilePath, pdf_paging_seal_img,pdf_paging_seal_img1);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - " + handle + " - " + "Pdf报告文件双水印加双骑缝章导出完成");
												}else if(exsitWatermark&&exsitWatermark1){//只加双水印
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(), tempPdfFilePath, pdf_water_mark_img,pdf_water_mark_img1);
													logger.debug("取数建报接口 - " + handle + " - " + "Pdf报告文件加双水印导出完成");
												}else if(paging_seal_flag&&paging_seal_flag1) {//只加双骑缝章
													stamperCheckMarkPDF(Paths.get(pdfExportFilePath).toString(), tempPdfFilePath, pdf_paging_seal_img,pdf_paging_seal_img1);
													logger.debug("取数建报接口 - " + handle + " - " + "Pdf报告文件加双骑缝章导出完成");
												}else if(exsitWatermark&&paging_seal_flag){
													String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img,pdf_water_mark_img1);
													stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件双水印加单骑缝章导出完成");
												}else if(paging_seal_flag&&exsitWatermark1){
													String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
													stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img,pdf_paging_seal_img1);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件单水印加双骑缝章导出完成");
												}else{
													Files.copy(Paths.get(pdfExportFilePath), Paths.get(tempPdfFilePath), StandardCopyOption.REPLACE_EXISTING);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径完成");
													break;
												}

											}
											break;
									    } catch (Exception e) {
											e.printStackTrace();
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径失败，3秒后重试");
											Thread.sleep(3000);
											copyCount++;
									    }
								    }
								} else {
									logger.error("取数建报接口 - "+handle+" - 导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限");
									message = "导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限";
									logMap.put("reserved5",truncateForDisplay(message + ""));
									try {
										//保存操作日志
										companyService.saveCrOperationLog(logMap);
									} catch (Exception e) {
										e.printStackTrace();
									}
									//写数据文件
									writeDataResponse(request, "99", message, checkResultStr, flag);
									//删除标识
									redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
									return;
								}
								logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径结束");
							}

						}
					}
					//MA类报告由Excel转PDF导出
					if((subTypeId!=null)&&subTypeId.startsWith("MA")){
						//Excel转pdf
						exportExcelToPdf(excelExportFilePath,pdfExportFilePath,"");
						logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至默认路径完成【"+pdfExportFilePath+"】");
						//pdf路径不为空，则将默认路径下的文件拷贝至指定路径
						if (!StringUtils.isEmpty(tempPdfFilePath)){
							logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径开始【"+tempPdfFilePath+"】");
							boolean filePath= checkDirectoryWritable(tempPdfFilePath,autoCreateExportPath);
							if (filePath) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										if(exsitWatermark&&paging_seal_flag){//既有水印又要加骑缝章
											String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
											pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
											stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img);
											Files.deleteIfExists(Paths.get(watermarkTempPdf));
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印加骑缝章导出完成");
										}else if(exsitWatermark){//只加水印
											pdfWaterMark(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_water_mark_img);
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印导出完成");
										}else if(paging_seal_flag) {//只加骑缝章
											stamperCheckMarkPDF(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_paging_seal_img);
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加骑缝章导出完成");
										}else{
											Files.copy(Paths.get(pdfExportFilePath), Paths.get(tempPdfFilePath), StandardCopyOption.REPLACE_EXISTING);
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径完成");
											break;
										}
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5",truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
							logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径结束");
						}
					}


					//xbrl导出
					processor.doExportXbrl(request);
					Path xbrlTempdir = Paths.get(reportDataPath, "tmp", handle+".zip");
					Files.copy(xbrlTempdir, Paths.get(xbrlExportFilePath), StandardCopyOption.REPLACE_EXISTING);
					logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件导出至默认路径完成【"+xbrlExportFilePath+"】");
					//xbrl路径不为空，则将默认路径下的文件拷贝至指定路径
					if (!StringUtils.isEmpty(tempXbrlFilePath)){
						logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件导出至指定路径开始【"+tempXbrlFilePath+"】");
						File file= new File(xbrlExportFilePath);
						//xml导出路径类型
						if (tempXbrlFilePath.toLowerCase().endsWith("xml")) {
							String extract = Paths.get(systemExportFilePath, exportFileBaseName).toString();
							File dirPath = new File(extract);
							if (!dirPath.exists()) {
								dirPath.mkdirs();
							}
							unzipStream(new FileInputStream(file), "GB18030", extract);
							logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件解压缩完成【"+extract+"】");
							String xmlFileName="CN_"+uuid+"_"+subTypeId+"_"+endDate+".xml";
							boolean writable= checkDirectoryWritable(tempXbrlFilePath,autoCreateExportPath);
							if (writable) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										//从解压目录中拷贝xml文件
										Files.copy(Paths.get(extract, xmlFileName), Paths.get(tempXbrlFilePath), StandardCopyOption.REPLACE_EXISTING);
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径完成");
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5",truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
							deleteFile(new File(extract));
						} else {
							boolean writable= checkDirectoryWritable(tempXbrlFilePath,autoCreateExportPath);
							if (writable) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										Files.copy(Paths.get(file.getPath()), Paths.get(tempXbrlFilePath), StandardCopyOption.REPLACE_EXISTING);
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径完成");
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5", truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
						}
						logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件导出至指定路径结束");
					}

					logger.info("取数建报接口 - "+handle+" - 各类报告文件导出完成。");
					if(isLastDataCompare(report)){
						String xbrlPath = StorageGate.makePath(prefix, "xbrl");
						File xbrlFile = new File(xbrlPath);
						if(!xbrlFile.exists()) {
							xbrlFile.mkdirs();
						}
						Files.copy(xbrlTempdir, Paths.get(prefix,"xbrl", handle+".zip"), StandardCopyOption.REPLACE_EXISTING);

						logger.debug("取数建报接口 - "+handle+" - 上期数比对开始");
						String resultStr = reportCompare(request, prefix, handle);
						if(!StringUtils.isEmpty(resultStr)){
							logger.error("取数建报接口 - "+handle+" - "+ resultStr);
							isOkStr="99";
							message=resultStr;
							logMap.put("reserved5",truncateForDisplay(message+""));
							try {
								//保存操作日志
								companyService.saveCrOperationLog(logMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//写数据文件
							writeDataResponse(request, isOkStr, message, checkResultStr, flag);
							//删除标识
							redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
							return;
						}
						logger.debug("取数建报接口 - "+handle+" - 上期数比对结束");
						compareFlag = request.getMetaValue("compareFlag");
						logger.info("取数建报接口 - "+handle+" - 上期数比对完成[比对结果："+compareFlag+"]");
						logMap.put("reserved4",flag+"|"+compareFlag);
					}

					try{
						if (uploadSSE) {
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 开始");
							String metaValue = DateUtil.dateToString(report.getEndDate(), "yyyy-MM-dd");
							String fileName = "CN_".concat(uuid).concat("_").concat(subTypeId).concat("_").concat(metaValue);
							String downPath = prefix.concat(File.separator).concat("PPOSTemp");
							Date dateUTCD4 = DateUtil.parseDate(metaValue, "yyyy-MM-dd");
							List<String> files =new ArrayList<>();

							String json = fileName + "_CHK.json";
							String jsonPath = StorageGate.makePath(downPath + File.separator,json);
							File jsonFile = new File(jsonPath);
							File parentFile = jsonFile.getParentFile();
							if(!parentFile.exists()){
								parentFile.mkdirs();
							}
							if (!jsonFile.exists()){
								jsonFile.createNewFile();
							}
							byte[] bytes = checkResultStr.getBytes("UTF-8");
							IOHelper.saveAsFile(bytes, jsonPath);
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 校验结果文件生成完成【"+jsonPath+"】");
							files.add(jsonPath);

							//excel报文
							FileCopyUtils.copy(new File(excelExportFilePath), new File(downPath.concat(File.separator).concat(fileName).concat(".xlsx")));
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - Excel报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".xlsx")+"】");
							files.add(downPath.concat(File.separator).concat(fileName).concat(".xlsx"));
							//xbrl报文
							unzipStream(new FileInputStream(new File(xbrlExportFilePath)),"GB18030",downPath);
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - XBRL报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".xml")+"】");
							files.add(downPath.concat(File.separator).concat(fileName).concat(".xml"));
							//word报文
							if((subTypeId!=null)&&!subTypeId.startsWith("RS")&&!subTypeId.startsWith("TAX")){
								FileCopyUtils.copy(new File(wordExportFilePath), new File(downPath.concat(File.separator).concat(fileName).concat(".doc")));
								logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - Word报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".doc")+"】");
								files.add(downPath.concat(File.separator).concat(fileName).concat(".doc"));
								//pdf报文
								if(boolIsExportPdf){
									FileCopyUtils.copy(new File(pdfExportFilePath), new File(downPath.concat(File.separator).concat(fileName).concat(".pdf")));
									logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - Pdf报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".pdf")+"】");
									files.add(downPath.concat(File.separator).concat(fileName).concat(".pdf"));
								}
							}
							List<String> files1 = new ArrayList<>();
							for (String s : files) {
								files1.add(s);
							}
							File file = new File(downPath);
							//制作index.data文件
							IndexFile indexFile = new IndexFile();
							indexFile.setDataHome(downPath);
							indexFile.setDataHome(uploadHome.concat(File.separator).concat("if"));
							indexFile.setFileDate(currentDate);
							for (String fileTmp : files1) {
								String fileFormat = fileTmp.substring(fileTmp.indexOf(".") + 1, fileTmp.length());
								IndexLine indexLine = new IndexLine();
								indexLine.setReportId(report.getId());
								indexLine.setFundCode(uuid);
								indexLine.setFileFormat(fileFormat.toUpperCase());
								indexLine.setReportType(subTypeId);
								indexLine.setReportMarkDate(dateUTCD4);
								indexLine.setSubmitTime(new Date());
								indexLine.setFileName(fileTmp);
								File fileJudge = HtUtil.judgeFilePathLawful2("", fileTmp);
								indexLine.setFileLength(fileJudge.length());
								String md5 = MD5Util.md5File(fileJudge.getPath());
								indexLine.setFileMD5(md5);
								indexFile.addLine(indexLine);
							}
							indexFile.appendIndex();
							files1.add("index.data");
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - index.data文件生成完成");

							//压缩ZIP
							FileToZip.fileDirToZip(downPath, prefix, fileName.concat(".zip"), false);
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 上传文件Zip包生成完成【"+downPath+"】【"+fileName.concat(".zip")+"】");
							if(!"true".equals(isTestPPOS)){
								boolean mkFlag = false;
								if(redisTemplate.hasKey("pposMkdir")){
									String pposMkdir = (String)redisTemplate.opsForValue().get("pposMkdir");
									if(ppos_reportdate.equals(pposMkdir)){
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 前序请求已成功创建了远程目录，本次请求不再创建");
										mkFlag = true;
									}else{
										mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath,ppos_date);
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建年份子目录完成【"+remotePath+"】【"+ppos_date+"】【"+mkFlag+"】");
										if(mkFlag){
											mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath+ppos_date, File.separator+ppos_reportdate);
											logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建日期子目录完成【"+remotePath+ppos_date+"】【"+ppos_date+"】【"+mkFlag+"】");
											if (mkFlag) {
												redisTemplate.opsForValue().set("pposMkdir", ppos_reportdate, 1, TimeUnit.DAYS);
												logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 上传目标目录创建完成，redis键【pposMkdirIf】赋值为【" + ppos_reportdate + "】");
											}
										}
									}
								}else{
									//未记录已创建的远程目录，创建指定目录
									mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath,ppos_date);
									logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建年份子目录完成【"+remotePath+"】【"+ppos_date+"】【"+mkFlag+"】");
									if(mkFlag){
										mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath+ppos_date, File.separator+ppos_reportdate);
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建日期子目录完成【"+remotePath+ppos_date+"】【"+ppos_reportdate+"】【"+mkFlag+"】");
										if(mkFlag){
											redisTemplate.opsForValue().set("pposMkdir", ppos_reportdate, 1, TimeUnit.DAYS);
											logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 上传目标目录创建完成，redis键【pposMkdirIf】赋值为【" + ppos_reportdate + "】");
										}
									}
								}
								if(mkFlag){
									String remoteDateDir = remotePath+ppos_date+File.separator+ppos_reportdate+File.separator;
									int upCount = 0;
									boolean flag2 = HtSecHttpClientUtil.uploadHttpFile(exportFileBaseName.concat(".zip"), remoteDateDir, prefix);
									if (!flag2){
										logger.error("取数建报接口 - "+handle+" - 安渡接口上传 - 上传文件服务器失败");
										//忽略上传失败
									}else{
										request.addMetaValue("pposZipFile",remoteDateDir.concat(exportFileBaseName.concat(".zip")));
										logger.info("取数建报接口 - "+handle+" - 安渡接口上传 - 上传文件服务器完成【"+remoteDateDir.concat(exportFileBaseName.concat(".zip"))+"】");
										redisTemplate.delete("pposToken");
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 删除redis键【pposToken】，登出安渡系统");
									}
								}else{
									logger.error("取数建报接口 - "+handle+" - 安渡接口上传 - 创建远程目录文件夹失败【"+remotePath+ppos_date+"】【"+ppos_reportdate+"】");
								}
							}
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 结束");
						}
					}catch(Exception e){
						logger.error("取数建报接口 - "+handle+" - 安渡接口上传 - 处理异常");
						e.printStackTrace();
					}
				}
				logMap.put("reserved4",flag+"|"+compareFlag);
				logMap.put("reserved5","操作完成");
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				logger.debug("取数建报接口 - "+handle+" - 操作日志保存完成");
				/**
				 * 直连报送
				 */
				if("1".equals(needDirect) || (flag && "2".equals(needDirect))){
					logger.debug("取数建报接口 - "+handle+" - 直连报送 - 开始");
					submitDirectRequest(request, report, handle);
					logger.debug("取数建报接口 - "+handle+" - 直连报送 - 结束");
				}

				//写数据文件
				writeDataResponse(request, isOkStr, message, checkResultStr , flag );
			}catch (HibernateOptimisticLockingFailureException e){
				isOkStr="99";
				message="因同时执行相同请求，数据发生冲突，校验、导出失败，请重试。";
				logger.error("取数建报接口 - "+handle+" - "+message);
				e.printStackTrace();
				logMap.put("reserved4",flag+"|"+compareFlag);
				logMap.put("reserved5",truncateForDisplay(message+""));
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//写数据文件
				writeDataResponse(request, isOkStr, message, checkResultStr , flag );
			} catch (Exception e){
				isOkStr="99";
				message="校验、导出过程中发生异常，处理失败。【"+e.getMessage()+"】";
				logger.error("取数建报接口 - "+handle+" - "+message);
				e.printStackTrace();
				logMap.put("reserved4",flag+"|"+compareFlag);
				logMap.put("reserved5",truncateForDisplay(message+""));
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//写数据文件
				writeDataResponse(request, isOkStr, message, checkResultStr , flag );
			} finally{
				redisLock.unlock();
				logger.debug("取数建报接口 - "+handle+" - 报告三要素锁解锁完成");
				//删除标识
				redisTemplate.delete(  REDIS_GFREQ_PREFIX + handle );
				logger.debug("取数建报接口 - "+handle+" - 删除redis键【"+REDIS_GFREQ_PREFIX + handle+"】");
			}
		}else {
			logger.warn("取数建报接口 - "+handle+" - redis中存在相同的报告三要素锁["+redisLock.getLockName()+"]，3秒后，请求重新推入工作队列，等待后续再次处理");
			Thread.sleep(3000);
			String redisJson=JSonHelper.fromObject(request);
			redisTemplate.opsForList().leftPush(REDIS_VALIDATE_QUEUE, redisJson);
		}
	}catch (Exception e){
		isOkStr="99";
		message="取数、校验、导出过程中发生异常，处理失败。【"+e.getMessage()+"】";
		logger.error("取数建报接口 - "+handle+" - "+message);
		e.printStackTrace();
		logMap.put("reserved4",flag+"|"+compareFlag);
		logMap.put("reserved5",truncateForDisplay(message));
		try {
			//保存操作日志
			companyService.saveCrOperationLog(logMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//写数据文件
		writeDataResponse(request, isOkStr, message, checkResultStr , flag );
		//删除标识
		redisTemplate.delete(  REDIS_GFREQ_PREFIX + handle );
	}
}
}
