/*
 * Imports uploaded investor filings for a fund manager. Given a pending upload record, it finds
 * the uploaded file and reads the manager, report date, funds and investors from XML, from an XML
 * inside a zip, or from an Excel workbook. It checks them against the record's manager and month,
 * then writes investor rows through batched JDBC Work objects. A PofContext carries the parsed
 * data, outcome state, timestamp and message from the readers back to updateXmlInvestors or
 * updateXmlInvestorsV1, which copy the outcome onto the record and save it. The deprecated
 * pipeline stages stg_stock_user and stg_stock_user_map rows and then refreshes report and holding
 * maps; the V1 pipeline writes pof_invest_info rows and pipe-delimited code lists on the record,
 * which the lookup queries at the end search.
 */
package net.obsavex.cloud.pof.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.pof.model.Investor;
import net.obsavex.cloud.pof.model.Pof;
import net.obsavex.cloud.pof.model.PofInvestInfo;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.pof.model.StgStockUser;
import net.obsavex.cloud.pof.model.StgStockUserMap;
import net.obsavex.cloud.pof.model.StgStockUserRecord;
import net.obsavex.cloud.pof.service.PofInvestInfoServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.pof.service.StgStockUserRecordServiceI;
import net.obsavex.cloud.pof.service.StkStockDictServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ExcelUtil;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.utils.JSonHelper;

import system.io.compression.ZipStream;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Spring service bean over StgStockUserRecord; generic persistence (getById, find, findBySql,
 * saveOrUpdate, doWork) comes from BaseServiceImpl.
 */
@Service
public class StgStockUserRecordServiceImpl extends BaseServiceImpl<StgStockUserRecord> implements StgStockUserRecordServiceI {

	/**
	 * Used only by the deprecated updateXmlInvestors to find and upsert a PofInvestInfo per staged
	 * user and code.
	 */
	@Autowired
	private PofInvestInfoServiceI pofInvestInfoServiceIImpl;
	
	/**
	 * Checked by the deprecated readers: each fund must have a StkStockDict row for the filing
	 * company and its stock code.
	 */
	@Autowired
	private StkStockDictServiceI stkStockDictServiceImpl;
	
	/**
	 * Resolves fund codes to stock codes while funds are loaded, and holds the last-recorded date
	 * that the V1 readers advance.
	 */
	@Autowired
	private PofStockInfoServiceI pofStockInfoServiceImpl;
	
	/**
	 * Supplies a fresh id per table name for every row built here before it is inserted.
	 */
	@Autowired
	private IdentifierService identifierService;
	
	/**
	 * Redis list that restoreXmlInvestors pushes stale, unprocessed records onto as JSON.
	 */
	@Resource(name = "redisTemplate")
	private ListOperations<String, String> recordQueue;
	

	/**
	 * Builds REPORT_DISC_HOME/investors/Xml with platform separators and no trailing separator;
	 * callers append the stored file name directly to it.
	 */
	static StringBuilder getTemplatePath()
	{
		ConfigProperties props = ConfigUtil.getConfigProperties();
		
		return new StringBuilder()
			.append(props.getProperty("REPORT_DISC_HOME"))
			.append(File.separator)
			.append("investors")
			.append(File.separator)
			.append("Xml")
			;
	}

	/**
	 * Per-import scratch state: the readers fill it while parsing and validating, and the update
	 * methods read state, updateDate and errorMessage back to stamp the record.
	 */
	static class PofContext {
		/**
		 * The upload record being processed; its recordMonth and managerId are what the file
		 * contents are checked against.
		 */
		StgStockUserRecord record;
		
		/**
		 * Funds whose stock code resolved non-empty; only these take part in validation and row
		 * building.
		 */
		List<Pof> pofs = new ArrayList<Pof>();
		List<Investor> investor = new ArrayList<Investor>();
		/**
		 * Keyed and valued by stock code for every fund read, including ones whose stock code did
		 * not resolve.
		 */
		Map<String,String> mappedPof = new HashMap<String,String>();
		/**
		 * Accumulates every staged map row and user row after each batch is flushed, so the
		 * deprecated update method can post-process them.
		 */
		List<StgStockUserMap> stockUserMapList = new ArrayList<StgStockUserMap>();
		List<StgStockUser> stockUserList = new ArrayList<StgStockUser>();
		/**
		 * Accumulates every PofInvestInfo row flushed by the V1 readers.
		 */
		List<PofInvestInfo> investInfoList = new ArrayList<PofInvestInfo>(); 

		String managerName;
		/**
		 * Manager code read from the file; it must equal record.getManagerId() or the import is
		 * rejected.
		 */
		String recordNo ;
		
		Timestamp updateDate ;
		/**
		 * Outcome code written to the record: 1 after a successful import, 2 after any rejection
		 * or failure.
		 */
		int state; 
		/**
		 * Report date parsed from the file; it must equal the last day of the record's month.
		 */
		java.sql.Date recordDate; 
		int yearDate ;
		int monthdate ;
		/**
		 * Holds the success text as well as failure text, so it is non-null after any run that
		 * reaches an outcome.
		 */
		String errorMessage;
		/**
		 * Raw record-date text, kept by the V1 XML reader so a mismatch message shows exactly what
		 * the file contained.
		 */
		String xmlDate;
		
		private String logPefix;
		
		/**
		 * Builds "recordNo - year-month: " on first use and caches it, so later changes to those
		 * fields are not reflected.
		 */
		String getLogPrefix()
		{
			if ( logPefix == null)
			{
				logPefix = recordNo + " - " + yearDate + "-" + monthdate + ": ";
			}
			return logPefix;
		}
	}
	
	
	/**
	 * Reads one pof element's name and code into a Pof, resolving the code against the filing
	 * company through pofStockInfoServiceImpl.
	 */
	private void loadPrivateFund(XdmElement element , PofContext ctx)
	{
		Pof pof = new Pof();
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement e = (XdmElement) child;
				String localName = e.getLocalName();
				
				if ("pof-name".equals(localName)) {
					String text = e.getInnerText();
					pof.setPofName(text);
				}
				else	if ("pof-code".equals(localName)) {
					// Codes are trimmed before lookup so surrounding whitespace in the XML does
					// not break the match.
					String text = e.getInnerText().trim();
					pof.setFundCode(text, pofStockInfoServiceImpl.getByFundCode(text, ctx.recordNo) );
				}
			}
		}
		// A fund whose code resolved to no stock code is left out of the working list.
		if (!StringUtils.isEmpty(pof.getStockCode()))
		{
			ctx.pofs.add(pof);
		}
		
		// Runs for every fund, so an unresolved one still adds an entry here (with a null or empty
		// key).
		ctx.mappedPof.put(pof.getStockCode(), pof.getStockCode());
	}
	
	
	/**
	 * Reads one investor element into an Investor and appends it; absent child elements leave that
	 * property unset.
	 */
	private void loadInvestor(XdmElement element, PofContext ctx)
	{
		Investor inv = new Investor();
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement e = (XdmElement) child;
				String localName = e.getLocalName();
				
				// Names are kept untrimmed while id, contact and phone values are trimmed.
				if ("investor-name".equals(localName)) {
					String text = e.getInnerText();
					inv.setInvestorName(text);
				}
				else	if ("ID-type".equals(localName)) {
					String text = e.getInnerText().trim();
					inv.setIdType(text);
				}
				else	if ("ID-code".equals(localName)) {
					String text = e.getInnerText().trim();
					inv.setIdCode(text);
				}
				else	if ("email".equals(localName)) {
					String text = e.getInnerText().trim();
					inv.setEmail(text);
				}
				else	if ("mobile-phone".equals(localName)) {
					String text = e.getInnerText().trim();
					inv.setMobilePhone(text);
				}
				else	if ("contact-name".equals(localName)) {
					String text = e.getInnerText();
					inv.setSecName(text);
				}
				else	if ("pof-codes".equals(localName)) {
					String text = e.getInnerText();
					inv.setPofCodes(text);
				}
			}
		}
		
		ctx.investor.add(inv);
	}
	
	/**
	 * Formats now to whole seconds and parses it back, so the timestamp carries no fractional
	 * seconds.
	 */
	private Timestamp getCurrent()
	{
		return Timestamp.valueOf(DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
	}
	
	/**
	 * Picks a reader by extension: .xml is read directly, .zip must hold exactly one XML entry,
	 * and anything else is treated as an Excel workbook. Returns the reader's result; failures
	 * land in ctx.
	 */
	@Deprecated
	private boolean saveInvestFile(String fileName, String id, PofContext ctx)
	{
		// The extension test is case-sensitive here, unlike the zip entry test below.
		if (fileName.endsWith(".xml"))
		{
			FileInputStream input = null;
			try {
				input = new FileInputStream(fileName);
				
				return saveInvestXml(input, id, ctx);
			} catch (Exception e) {
				// Keeps the first message a reader already set instead of overwriting it with the
				// exception text.
				if (ctx.errorMessage == null)
				{
					ctx.errorMessage = e.getMessage();
				}
				return false;
			}
			finally
			{
				if (input != null)
				{
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (fileName.endsWith(".zip"))
		{
			// The size is read from the file on disk before the archive is opened.
			File f = new File(fileName);
			long size = f.length();
			// uploads larger than 10 MB are rejected
			if (size > 10485760L) {
				ctx.errorMessage = "上传文件过大，无法处理！";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			
			ZipStream zip = null;
			try {
				zip = new ZipStream(fileName);
			} catch (Exception e1) {
				ctx.errorMessage = "无效的zip文件.";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			// Entry names are matched case-insensitively; a second XML entry rejects the archive
			// at once, so exactly one must exist to continue.
			Collection<String> entries = zip.getEntries();
			String xmlEntry = null;
			for (String e : entries) {
				if (StringUtils.endsWithIgnoreCase(e, ".xml")) {
					if (xmlEntry == null) {
						xmlEntry = e;
					}
					else
					{
						ctx.errorMessage = "Zip文件中含有多个Xml文件.";

						ctx.updateDate = getCurrent();
						ctx.state = 2;
						return false;
					}
				}
			}
			
			if (xmlEntry == null) {
				ctx.errorMessage = "Zip文件中无Xml文件.";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}

			// The entry stream is handed to the same XML reader used for plain files.
			try {
				InputStream input = zip.getEntry(xmlEntry);
				
				return saveInvestXml(input, id, ctx);
			} catch (Exception e) {
				if (ctx.errorMessage == null)
				{
					ctx.errorMessage = e.getMessage();
				}
				
				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
		}
		else
		{
			// Every other extension goes to the Excel reader, which derives the workbook type from
			// the same extension.
			try {
				return saveInvestExcel(fileName, id, ctx);
			} catch (Exception e) {
				if (ctx.errorMessage == null)
				{
					ctx.errorMessage = e.getMessage();
				}
				
				return false;
			}
		}
		
	}
	
	/**
	 * Same dispatch as saveInvestFile, but routes to the V1 readers, and on an exception it also
	 * sets state 2 and the update time whenever no message was set yet.
	 */
	private boolean saveInvestFileV1(String fileName, String id, PofContext ctx)
	{
		if (fileName.endsWith(".xml"))
		{
			FileInputStream input = null;
			try {
				input = new FileInputStream(fileName);
				
				return saveInvestXmlV1(input, id, ctx);
			} catch (Exception e) {
				e.printStackTrace();
				// Logged with a fixed tag so each failure branch of this method can be told apart
				// in the log.
				Log.error("saveInvestFileV1:270", e);
				
				// A reader that already failed with its own message has set state and time itself,
				// so both are only filled here when the message is still empty.
				if (ctx.errorMessage == null)
				{
					ctx.errorMessage = e.getMessage();
					
					ctx.updateDate = getCurrent(); 
					ctx.state = 2;
				}
				
				return false;
			}
			finally
			{
				if (input != null)
				{
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (fileName.endsWith(".zip"))
		{
			// Same 10 MB, single-XML-entry rules as the deprecated dispatcher.
			File f = new File(fileName);
			long size = f.length();
			// uploads larger than 10 MB are rejected
			if (size > 10485760L) {
				ctx.errorMessage = "上传文件过大，无法处理！";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			
			ZipStream zip = null;
			try {
				zip = new ZipStream(fileName);
			} catch (Exception e1) {
				ctx.errorMessage = "无效的zip文件.";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			Collection<String> entries = zip.getEntries();
			String xmlEntry = null;
			for (String e : entries) {
				if (StringUtils.endsWithIgnoreCase(e, ".xml")) {
					if (xmlEntry == null) {
						xmlEntry = e;
					}
					else
					{
						ctx.errorMessage = "Zip文件中含有多个Xml文件.";

						ctx.updateDate = getCurrent();
						ctx.state = 2;
						return false;
					}
				}
			}
			
			if (xmlEntry == null) {
				ctx.errorMessage = "Zip文件中无Xml文件.";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}

			try {
				InputStream input = zip.getEntry(xmlEntry);
				
				return saveInvestXmlV1(input, id, ctx);
			} catch (Exception e) {
				Log.error("saveInvestFileV1:330", e);
				
				if (ctx.errorMessage == null)
				{
					ctx.errorMessage = e.getMessage();
					
					ctx.updateDate = getCurrent(); 
					ctx.state = 2;
				}
				
				return false;
			}
		}
		else
		{
			try {
				return saveInvestExcelV1(fileName, id, ctx);
			} catch (Exception e) {
				Log.error("saveInvestFileV1:342", e);
				
				if (ctx.errorMessage == null)
				{
					ctx.errorMessage = e.getMessage();
					
					ctx.updateDate = getCurrent(); 
					ctx.state = 2;
				}
				
				return false;
			}
		}
		
	}

	/**
	 * Shared parser for "yyyy-MM" month strings used by getMonthDay.
	 */
	private static SimpleDateFormat format=new SimpleDateFormat("yyyy-MM");  
    /**
     * Returns the month string with its last day appended, for example a 30-day month gets "-30"
     * and a non-leap February gets "-28"; on a parse failure it returns null.
     */
    private String getMonthDay(String date){  
        String source = null;
		try {
			Date dates = format.parse(date);
			Calendar calendar=new GregorianCalendar();
			calendar.setTime(dates);
			// getActualMaximum accounts for month length and leap years for the parsed month.
			source = date+"-"+calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return source;
        
    } 

	/**
	 * Reads a workbook with manager, fund and investor sheets, clears earlier rows for each fund
	 * and date, checks manager, stock codes and dates, then stages user and map rows in batches of
	 * 100.
	 */
	@Deprecated
	private boolean saveInvestExcel(String fileName, String id, PofContext ctx)
	{
		// The extension, dot included and lower-cased, tells ExcelUtil how to read the workbook.
		String fileExt = fileName.substring(fileName.lastIndexOf("."))
				.toLowerCase();
		try {
			// Sheets are fetched by name; a missing sheet gives null and fails later inside the
			// outer catch.
			Map<String, List<String[]>> filelist = ExcelUtil.getExcelSheetData(
					1, fileName, fileExt);
			List<String[]> managerlist = filelist.get("私募管理人");
			List<String[]> poflist = filelist.get("私募产品");
			List<String[]> userlist = filelist.get("投资者");
			// Any empty sheet ends the import with true but leaves state and message unset, so the
			// caller saves the record unchanged.
			if(managerlist.isEmpty() || poflist.isEmpty() || userlist.isEmpty()){
				return true;
			}

			// Each manager row overwrites the context, so only the last row's name, code and date
			// take effect.
			for (String[] strings : managerlist) {
				ctx.managerName = strings[0];
				ctx.recordNo = strings[1];
				Date date = null;
				try {
					if(StringUtils.isEmpty(strings[2])){
						ctx.errorMessage = "请填写报备时间，每个月最后一天";

						ctx.updateDate = getCurrent();
						ctx.state = 2;
						return false;
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					// Dots are turned into dashes so a date written with dots parses with the dash
					// pattern.
					strings[2] = StringUtils.replace(strings[2], ".", "-");
					date = dateFormat.parse(strings[2]);
				} catch (Exception e) {
					ctx.errorMessage = strings[2] + "不是一个合法时间，请修改";

					ctx.updateDate = getCurrent();
					ctx.state = 2;
					return false;
				}
				// Stored as java.sql.Date so it can be bound directly to JDBC date parameters.
				ctx.recordDate = new java.sql.Date(date.getTime());
				
			}
			// Column 0 is the fund name and column 1 the fund code; the code is resolved against
			// the manager code read above.
			for (String[] strings : poflist) {
				Pof pof1 = new Pof();
				pof1.setPofName(strings[0]);
				pof1.setFundCode(strings[1], pofStockInfoServiceImpl.getByFundCode(strings[1], ctx.recordNo));
				if (!StringUtils.isEmpty(pof1.getStockCode())) {
					ctx.pofs.add(pof1);
				}
				ctx.mappedPof.put(pof1.getStockCode(), pof1.getStockCode());
			}
			// Columns 0 to 6 are name, id type, id code, email, mobile, contact name and fund
			// codes; a shorter row throws inside the outer catch.
			for (String[] strings : userlist) {
				Investor invr = new Investor();
				invr.setInvestorName(strings[0]);
				invr.setIdType(strings[1]);
				invr.setIdCode(strings[2]);
				invr.setEmail(strings[3]);
				invr.setMobilePhone(strings[4]);
				invr.setSecName(strings[5]);
				invr.setPofCodes(strings[6]);
				ctx.investor.add(invr);
			}
			
			// These deletions run before the checks below, so they take effect even when a later
			// check rejects the file.
			for (Pof pof : ctx.pofs) {
				initPof(ctx.recordDate, pof.getStockCode(), ctx.recordNo);
			}
			
			// For the record's chosen month this yields the month's last day as "yyyy-MM-dd",
			// which both date checks compare against.
			String ymr = getMonthDay(ctx.record.getRecordMonth());
			
			// The manager code in the file must match the manager that owns the upload record.
			if (!ctx.recordNo.equals(ctx.record.getManagerId())) {
				ctx.errorMessage = "私募基金公司代码不正确：" + ctx.recordNo;

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			
			// Every kept fund must have a dictionary entry under this manager's company id; the
			// first one missing stops the import.
			for (Pof pof : ctx.pofs) {
				String hql = "from StkStockDict where companyId =:companyId and stockCode =:stockCode";
				Map<String, Object> queryParams = new HashMap<String, Object>();
				queryParams.put("companyId", ctx.recordNo);
				queryParams.put("stockCode", pof.getStockCode());
				List<StkStockDict> stockDict = stkStockDictServiceImpl.find(hql, queryParams );
				if (stockDict.isEmpty()) {
					ctx.errorMessage = "错误产品代码：" + pof.getFundCode();

					ctx.updateDate = getCurrent();
					ctx.state = 2;
					return false;
				}
			}
			
			// Today is rebuilt as a date string without time, so the comparison below works at day
			// resolution.
			Calendar date = Calendar.getInstance();
			int day = date.get(Calendar.DAY_OF_MONTH);
			int month = date.get(Calendar.MONTH) + 1;
			int year = date.get(Calendar.YEAR);
			final String sysDate = String.valueOf(year) + "-" + month + "-" + day;
			// Rejects when the chosen month ends after today; choosing the current month therefore
			// fails unless today is its last day.
			if (DateUtil.parseDate(sysDate,"yyyy-MM-dd").getTime() < DateUtil.parseDate(ymr,"yyyy-MM-dd").getTime()) {
				ctx.errorMessage = "报备时间必须小于当前月" + year + "年" + month + "月";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			// The file's report date must equal the chosen month's last day exactly; any other day
			// of that month is rejected.
			if (ctx.recordDate.compareTo(DateUtil.parseDate(ymr,"yyyy-MM-dd")) != 0) {
				ctx.errorMessage = "XMl报备时间(" + ctx.recordDate + ")与选择报备时间（" + ymr + "）不一致";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			if (ctx.investor != null&& ctx.pofs != null) {
				// In this reader funds are looked up by stock code, so investors' codes must be
				// stock codes for map rows to be created.
				Map<String, Pof> mappedPof = new HashMap<String, Pof>();
				for (Pof pof : ctx.pofs) {
					mappedPof.put(pof.getStockCode(), pof);
				}
				StgStockUserRecord record = ctx.record;
				List<Investor> investors = ctx.investor;
				List<StgStockUserMap> stockUserList = new ArrayList<StgStockUserMap>();
				List<StgStockUser> stockUser0List = new ArrayList<StgStockUser>();
				int investorCount = ctx.investor.size();
				for (int iIndex = 0; iIndex < investorCount; iIndex++) {
					Investor inv = investors.get(iIndex);
					String pofCode = null;
					// Investors with no fund codes add no rows but are still counted in the user
					// count below.
					if (!StringUtils.isEmpty(inv.getPofCodes())) {
						String[] code = StringUtils.split(inv.getPofCodes(), ",");
						{
							for (int i = 0; i < code.length; i++) {
								pofCode = code[i];
								StgStockUser user = new StgStockUser();
								user.setFundCodes(inv.getPofCodes());
								// One user row is staged per code the investor lists, each with
								// its own id, whether or not the code matches a fund.
								Long newid = this.identifierService.getNextId("stg_stock_user");
								user.setId(newid.toString());
								user.setCertificateId(inv.getIdCode());
								user.setCertificateType(inv.getIdType());
								user.setTelePhone(inv.getMobilePhone());
								user.setEmail(inv.getEmail());
								user.setCompanyId(ctx.recordNo);
								user.setSecName(inv.getSecName());
								user.setName(inv.getInvestorName());
								user.setReportDate(ctx.recordDate);
								user.setStockCode(pofCode);
								stockUser0List.add(user);
								// The buffer is flushed once it reaches 100 rows; the Work object
								// holds this same list, so it must finish executing before clear()
								// runs.
								if (stockUser0List.size() > 99) {
									super.doWork(new SaveStockUser0Work(stockUser0List));
									ctx.stockUserList.addAll(stockUser0List);
									stockUser0List.clear();
								}
								// Only codes matching a kept fund produce a map row; unmatched
								// ones are logged and otherwise skipped.
								Pof pof = mappedPof.get(pofCode);
								if (pof != null) {
									newid = this.identifierService.getNextId("stg_stock_user_map");
									StgStockUserMap stockUserMap = new StgStockUserMap();
									stockUserMap.setId(newid.toString());
									stockUserMap.setCertificateId(inv.getIdCode());
									stockUserMap.setCertificateType(inv.getIdType());
									stockUserMap.setCompanyId(ctx.recordNo);
									stockUserMap.setFundName(pof.getPofName());
									stockUserMap.setFundCode(pof.getStockCode());
									stockUserMap.setReportDate(ctx.recordDate);
									stockUserList.add(stockUserMap);
									if (stockUserList.size() > 99) {
										super.doWork(new SaveStockUserWork(stockUserList));
										ctx.stockUserMapList.addAll(stockUserList);
										stockUserList.clear();
									}
								} else {
									Log.error(ctx.getLogPrefix() + inv.getIdCode() + "->" + pofCode + "not found" );
								}
							}
						}
					}
				}
				// The user count is every investor read, and the stock count the number of
				// distinct kept funds.
				record.setUserCount(ctx.investor.size());
				record.setStockCount(mappedPof.size());
				
				// Flushes the final partial batches, for example 250 rows go out as 100, 100 and
				// then these 50.
				if (stockUser0List.size() > 0) {
					super.doWork(new SaveStockUser0Work(stockUser0List));
					ctx.stockUserList.addAll(stockUser0List);
					stockUser0List.clear();
				}
				if (stockUserList.size() > 0) {
					super.doWork(new SaveStockUserWork(stockUserList));
					ctx.stockUserMapList.addAll(stockUserList);
					stockUserList.clear();
				}
				
				// Success is recorded in ctx only; the caller copies it onto the record and saves
				// it.
				ctx.updateDate = getCurrent();
				ctx.state = 1;
				ctx.errorMessage = "导入成功";
				
				ctx.record =record;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including missing sheets or short rows, is reported with the
			// exception's text.
			ctx.errorMessage = e.toString();

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		return true;
		
	}

	/**
	 * V1 Excel import: reads the same three sheets, requires all investor columns except mobile,
	 * rejects funds already filed for this date, advances each fund's last-recorded date and
	 * writes one PofInvestInfo per investor in batches of 100.
	 */
	private boolean saveInvestExcelV1(String fileName, String id, PofContext ctx)
	{
		String fileExt = fileName.substring(fileName.lastIndexOf("."))
				.toLowerCase();
		try {
			Map<String, List<String[]>> filelist = ExcelUtil.getExcelSheetData(
					1, fileName, fileExt);
			List<String[]> managerlist = filelist.get("私募管理人");
			List<String[]> poflist = filelist.get("私募产品");
			List<String[]> userlist = filelist.get("投资者");

			// As in the deprecated reader, an empty sheet returns true with no outcome set.
			if(managerlist.isEmpty() || poflist.isEmpty() || userlist.isEmpty()){
				return true;
			}
			
			for (String[] strings : managerlist) {
				ctx.managerName = strings[0];
				ctx.recordNo = strings[1];
				Date date = null;
				try {
					if(StringUtils.isEmpty(strings[2])){
						ctx.errorMessage = "请填写报备时间，每个月最后一天";

						ctx.updateDate = getCurrent();
						ctx.state = 2;
						return false;
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					strings[2] = StringUtils.replace(strings[2], ".", "-");
					date = dateFormat.parse(strings[2]);
				} catch (Exception e) {
					ctx.errorMessage = strings[2] + "不是一个合法时间，请修改";

					ctx.updateDate = getCurrent();
					ctx.state = 2;
					return false;
				}
				ctx.recordDate = new java.sql.Date(date.getTime());
				
			}
			for (String[] strings : poflist) {
				Pof pof1 = new Pof();
				pof1.setPofName(strings[0]);
				pof1.setFundCode(strings[1], pofStockInfoServiceImpl.getByFundCode(strings[1], ctx.recordNo));
				if (!StringUtils.isEmpty(pof1.getStockCode())) {
					ctx.pofs.add(pof1);
				}
				ctx.mappedPof.put(pof1.getStockCode(), pof1.getStockCode());
			}
			for (String[] strings : userlist) {
				// Columns 0 to 3, 5 and 6 must be non-empty; column 4, the mobile number, may be
				// blank.
				if(StringUtils.isEmpty(strings[0]) || (StringUtils.isEmpty(strings[1]) || StringUtils.isEmpty(strings[2])
						|| StringUtils.isEmpty(strings[3]))
						|| StringUtils.isEmpty(strings[5]) || StringUtils.isEmpty(strings[6])){
					ctx.errorMessage = "Excel文件中投资人信息有错误，请查阅再报（除手机号码外其他项需要填写）";

					ctx.updateDate = getCurrent();
					ctx.state = 2;
					return false;
				}
				Investor invr = new Investor();
				invr.setInvestorName(strings[0]);
				invr.setIdType(strings[1]);
				invr.setIdCode(strings[2]);
				invr.setEmail(strings[3]);
				invr.setMobilePhone(strings[4]);
				invr.setSecName(strings[5]);
				invr.setPofCodes(strings[6]);
				ctx.investor.add(invr);
			}
			
			// Unlike the deprecated reader, no earlier rows are deleted per fund; an already filed
			// fund is rejected instead.
			String ymr = getMonthDay(ctx.record.getRecordMonth());
			
			if (!ctx.recordNo.equals(ctx.record.getManagerId())) {
				ctx.errorMessage = "私募基金公司代码不正确：" + ctx.recordNo;

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}

			Calendar date = Calendar.getInstance();
			int day = date.get(Calendar.DAY_OF_MONTH);
			int month = date.get(Calendar.MONTH) + 1;
			int year = date.get(Calendar.YEAR);
			final String sysDate = String.valueOf(year) + "-" + month + "-" + day;
			if (DateUtil.parseDate(sysDate,"yyyy-MM-dd").getTime() < DateUtil.parseDate(ymr,"yyyy-MM-dd").getTime()) {
				ctx.errorMessage = "报备时间必须小于当前月" + year + "年" + month + "月";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			if (ctx.recordDate.compareTo(DateUtil.parseDate(ymr,"yyyy-MM-dd")) != 0) {
				ctx.errorMessage = "XMl报备时间(" + ctx.recordDate + ")与选择报备时间（" + ymr + "）不一致";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			
			// Reused for each fund in turn; only the current fund's info matters inside the loop.
			PofStockInfo pofStockInfo = null;
			for (Pof currentPof : ctx.pofs) {
				// Any record of this manager whose code list already contains this fund's stock
				// code for the same date blocks the import.
				List<StgStockUserRecord> ex = this.getByUserStockCodeDate(currentPof.getStockCode(),ctx.recordDate,ctx.recordNo);
				if(!ex.isEmpty()){
					ctx.errorMessage = "产品：" + currentPof.getFundCode() + "在" + ctx.recordDate + "已经报备过，请删除再重报";

					ctx.updateDate = getCurrent();
					ctx.state = 2;
					return false;
				}
				
				// Each fund also needs product details stored under its stock code.
				pofStockInfo = pofStockInfoServiceImpl.getByStockCode(currentPof.getStockCode());
				if (pofStockInfo == null) {
					ctx.errorMessage = "产品详情中不存在" + currentPof.getFundCode() + "这个产品";

					ctx.updateDate = getCurrent();
					ctx.state = 2;
					return false;
				}
				
				// The last-recorded date only moves forward: it is written when unset or not after
				// the new date, and a later stored date is kept.
				if ((pofStockInfo.getLastRecDate() != null) && (pofStockInfo.getLastRecDate().compareTo(ctx.recordDate) > 0)) {
				} else {
					pofStockInfo.setLastRecDate(ctx.recordDate);
					// These updates are saved per fund before the investor checks below, so they
					// persist even if an investor's code is later rejected.
					pofStockInfoServiceImpl.saveOrUpdate(pofStockInfo);
				}
			}

			if (ctx.investor != null&& ctx.pofs != null) {
				Map<String, Pof> mappedPof = new HashMap<String, Pof>();
				// codes are joined as "|code|"; the leading "null" is stripped below
				String stockCodes = null;
				String fundCodes = null;
				for (Pof pof : ctx.pofs) {
					fundCodes = fundCodes + "|" + pof.getFundCode() + "|";
					stockCodes = stockCodes + "|" + pof.getStockCode() + "|";
					mappedPof.put(pof.getFundCode(), pof);
				}
				
				StgStockUserRecord record = ctx.record;
				List<PofInvestInfo> invList = new ArrayList<PofInvestInfo>();
				String pofCode = null;
				int investorCount = ctx.investor.size();
				for (int iIndex = 0; iIndex < investorCount; iIndex++) {
					Investor inv = ctx.investor.get(iIndex);
					String pofCodes = null; 
					if (!StringUtils.isEmpty(inv.getPofCodes())) {
						String[] code = StringUtils.split(inv.getPofCodes(), ",");
						{
							for (int i = 0; i < code.length; i++) {
								pofCodes = code[i];
								// Here funds are keyed by fund code, so investors must list fund
								// codes; one unknown code rejects the whole import.
								Pof pof = mappedPof.get(pofCodes);
								if(pof == null){
									ctx.errorMessage = inv.getInvestorName() + "拥有的产品编码：" + pofCodes + "有误，请修改";

									ctx.updateDate = getCurrent();
									ctx.state = 2;
									return false;
								}
							}
						}
					
						// Clears this investor's earlier rows for the same date and the same
						// derived stock-code string before the new row is added.
						initPofInvr(ctx.recordDate, inv.getIdType(), inv.getIdCode(), inv.getStockCodes(mappedPof));

						// Both ASCII and fullwidth commas become pipes and the list is wrapped,
						// for example "A,B" becomes "|A|B|"; validation above split on ASCII
						// commas only.
						pofCode = "|"+inv.getPofCodes().replace(",", "|").replace("，", "|") + "|";
						PofInvestInfo pofInv = new PofInvestInfo();
						Long newid = this.identifierService.getNextId("pof_invest_info");
						pofInv.setId(newid.toString());
						pofInv.setCertificateId(inv.getIdCode());
						pofInv.setCertificateType(inv.getIdType());
						pofInv.setTelePhone(inv.getMobilePhone());
						pofInv.setEmail(inv.getEmail());
						pofInv.setCompanyId(ctx.recordNo);
						pofInv.setSecName(inv.getSecName());
						pofInv.setName(inv.getInvestorName());
						pofInv.setReportDate(ctx.recordDate);
						pofInv.setFundCodes(pofCode);
						pofInv.setStockCodes(inv.getStockCodes(mappedPof));
						invList.add(pofInv);
						// Flushed at 100 rows; SavePofInvestInfo keeps this same list, so it runs
						// before the clear.
						if (invList.size() > 99) {
							super.doWork(new SavePofInvestInfo(invList));
							ctx.investInfoList.addAll(invList);
							invList.clear();
						}
					}
				}
				record.setUserCount(ctx.investor.size());
				record.setStockCount(mappedPof.size());
				// For stock codes X and Y the loop builds "null|X||Y|"; collapsing "||" gives
				// "null|X|Y|" and replacing "null|" gives "|X|Y|", the pipe-wrapped form the
				// lookup queries match with "%|code|%".
				record.setStockCodes(stockCodes.replace("||", "|").replace("null|", "|"));
				record.setFundCodes(fundCodes.replace("||", "|").replace("null|", "|"));
				
				if (invList.size() > 0) {
					super.doWork(new SavePofInvestInfo(invList));
					ctx.investInfoList.addAll(invList);
					invList.clear();
				}
				
				ctx.updateDate = getCurrent();
				ctx.state = 1;
				ctx.errorMessage = "导入成功";
				
				ctx.record =record;
			}
		} catch (Exception e) {
			// Any exception, such as a missing sheet or a short row, is reported as the
			// template-changed message.
			ctx.errorMessage = "Excel模板被修改，请重新下载模板";

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		return true;
	}
	
	/**
	 * Deprecated XML import: walks the root's children for manager name, record number, record
	 * date, funds and investors, then runs the same deletion, checks and staging as the deprecated
	 * Excel reader.
	 */
	@Deprecated
	private boolean saveInvestXml(InputStream inputStream, String id, PofContext ctx)
	{
		try {
			XdmDocument doc = new XdmDocument();
			doc.load(inputStream);

			XdmElement rootElement = doc.getDocumentElement();

			// Only direct children of the root are read; unknown element names are ignored, and
			// repeated scalar elements keep the last value.
			for (XdmNode child = rootElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.isElement()) {
					XdmElement e = (XdmElement) child;
					String localName = e.getLocalName();

					if ("pof-manager-name".equals(localName)) {
						ctx.managerName = e.getInnerText();
					}
					else if ("pof-record-no".equals(localName)) {
						ctx.recordNo = e.getInnerText();
					}
					else if ("record-date".equals(localName)) {
						String dateString = e.getInnerText();
						Date date = null;
						try {
							if(StringUtils.isEmpty(dateString)){
								ctx.errorMessage = "请填写报备时间，每个月最后一天";

								ctx.updateDate = getCurrent();
								ctx.state = 2;
								return false;
							}
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							dateString = StringUtils.replace(dateString, ".", "-");
							date = dateFormat.parse(dateString);
						} catch (Exception e1) {
							ctx.errorMessage = dateString + "不是一个合法时间，请修改";

							ctx.updateDate = getCurrent();
							ctx.state = 2;
							return false;
						}
						// A missing or empty record-date never reaches here: empty text returns
						// early with an error, and an absent element leaves recordDate unset.
						ctx.recordDate = new java.sql.Date(date.getTime());
					}
					else if ("pof".equals(localName)) {
						loadPrivateFund(e, ctx );
					}
					else if ("investor".equals(localName)) {
						loadInvestor(e, ctx );
					}

				}
			}
		} catch (Exception e) {
			ctx.errorMessage = e.getMessage();

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		
		// Clears earlier staged and invest rows per fund and date before any check below runs.
		for (Pof pof : ctx.pofs) {
			initPof(ctx.recordDate, pof.getStockCode(), ctx.recordNo);
		}
		
		// Builds the chosen month's last day, the reference for both date checks.
		String ymr = getMonthDay(ctx.record.getRecordMonth());
		
		if (!ctx.recordNo.equals(ctx.record.getManagerId())) {
			ctx.errorMessage = "私募基金公司代码不正确：" + ctx.recordNo;

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		
		for (Pof pof : ctx.pofs) {
			String hql = "from StkStockDict where companyId =:companyId and stockCode =:stockCode";
			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("companyId", ctx.recordNo);
			queryParams.put("stockCode", pof.getStockCode());
			List<StkStockDict> stockDict = stkStockDictServiceImpl.find(hql, queryParams );
			if (stockDict.isEmpty()) {
				ctx.errorMessage = "错误产品代码：" + pof.getFundCode();

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
		}
		
		Calendar date = Calendar.getInstance();
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH) + 1;
		int year =  date.get(Calendar.YEAR);
		final String sysDate = String.valueOf(year) + "-" + month + "-" + day;
		if (DateUtil.parseDate(sysDate,"yyyy-MM-dd").getTime() < DateUtil.parseDate(ymr,"yyyy-MM-dd").getTime()) {
			ctx.errorMessage = "报备时间必须小于当前月" + year + "年" + month + "月";

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		if (ctx.recordDate.compareTo(DateUtil.parseDate(ymr,"yyyy-MM-dd")) != 0) {
			ctx.errorMessage = "XMl报备时间(" + ctx.recordDate + ")与选择报备时间（" + ymr + "）不一致";

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		
		if (ctx.investor != null && ctx.pofs != null) {

			// This reader keys funds by fund code, unlike the Excel reader that keys by stock
			// code.
			Map<String, Pof> mappedPof = new HashMap<String, Pof>();
			for (Pof pof : ctx.pofs) {
				mappedPof.put(pof.getFundCode(), pof);

				
			}
			
			StgStockUserRecord record = ctx.record;
			List<Investor> investors = ctx.investor;

			List<StgStockUserMap> stockUserList = new ArrayList<StgStockUserMap>();
			List<StgStockUser> stockUser0List = new ArrayList<StgStockUser>();
			
			int investorCount = ctx.investor.size();
			for (int iIndex = 0; iIndex < investorCount; iIndex++) {
				Investor inv = investors.get(iIndex);

				String pofCode = null;
				
				if (!StringUtils.isEmpty(inv.getPofCodes())) {
					// Investor codes are split on ASCII commas; each produces a user row with that
					// code as given.
					String[] code = StringUtils.split(inv.getPofCodes(), ",");
					{
						for (int i = 0; i < code.length; i++) {
							pofCode = code[i];
							
							
							StgStockUser user = new StgStockUser();
							user.setFundCodes(inv.getPofCodes());
							Long newid = this.identifierService.getNextId("stg_stock_user");
							user.setId(newid.toString());
							user.setCertificateId(inv.getIdCode() );
							user.setCertificateType(inv.getIdType() );
							user.setTelePhone(inv.getMobilePhone());
							user.setEmail(inv.getEmail());
							user.setCompanyId(ctx.recordNo);
							user.setSecName(inv.getSecName());
							user.setName(inv.getInvestorName());
							user.setReportDate(ctx.recordDate);
							user.setStockCode(pofCode );
							stockUser0List.add(user);
							if (stockUser0List.size() > 99) {
								super.doWork(new SaveStockUser0Work(stockUser0List));
								ctx.stockUserList.addAll(stockUser0List);
								stockUser0List.clear();
							}
							
							// A code matching a fund produces a map row carrying the fund's stock
							// code; unmatched codes are only logged.
							Pof pof = mappedPof.get(pofCode );
							if (pof != null) {

								newid = this.identifierService.getNextId("stg_stock_user_map");
								StgStockUserMap stockUserMap = new StgStockUserMap();
								stockUserMap.setId(newid.toString());
								stockUserMap.setCertificateId(inv.getIdCode());
								stockUserMap.setCertificateType(inv.getIdType());
								stockUserMap.setCompanyId(ctx.recordNo);
								stockUserMap.setFundName(pof.getPofName());
								stockUserMap.setFundCode(pof.getStockCode());
								stockUserMap.setReportDate(ctx.recordDate);
								stockUserList.add(stockUserMap);
								if (stockUserList.size() > 99) {
									super.doWork(new SaveStockUserWork(stockUserList));
									ctx.stockUserMapList.addAll(stockUserList);
									stockUserList.clear();
								}
							} else {
								Log.error(ctx.getLogPrefix() + inv.getIdCode() + "->" + pofCode + "not found" );
							}
						}
					}
				}
			}
			// Counts every investor read and every distinct fund code.
			record.setUserCount(ctx.investor.size());
			record.setStockCount(mappedPof.size());
			
			if (stockUser0List.size() > 0) {
				super.doWork(new SaveStockUser0Work(stockUser0List));
				ctx.stockUserList.addAll(stockUser0List);
				stockUser0List.clear();
			}
			
			if (stockUserList.size() > 0) {
				super.doWork(new SaveStockUserWork(stockUserList));
				ctx.stockUserMapList.addAll(stockUserList);
				stockUserList.clear();
			}

			
			ctx.updateDate = getCurrent();
			ctx.state = 1;
			ctx.errorMessage = "导入成功";
			
			ctx.record =record;
		}


		return true;
	}

	/**
	 * V1 XML import: parses like saveInvestXml, then applies the V1 checks and writes one
	 * PofInvestInfo per investor plus pipe-delimited code lists on the record.
	 */
	private boolean saveInvestXmlV1(InputStream inputStream, String id, PofContext ctx)
	{
		try {
			XdmDocument doc = new XdmDocument();
			doc.load(inputStream);

			XdmElement rootElement = doc.getDocumentElement();

			for (XdmNode child = rootElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.isElement()) {
					XdmElement e = (XdmElement) child;
					String localName = e.getLocalName();

					if ("pof-manager-name".equals(localName)) {
						ctx.managerName = e.getInnerText();
					}
					else if ("pof-record-no".equals(localName)) {
						ctx.recordNo = e.getInnerText();
					}
					else if ("record-date".equals(localName)) {
						// Kept verbatim for the mismatch message, before the dot-to-dash rewrite
						// below.
						ctx.xmlDate = e.getInnerText();
						String dateString = e.getInnerText();
						Date date = null;
						try {
							if(StringUtils.isEmpty(dateString)){
								ctx.errorMessage = "请填写报备时间，每个月最后一天";

								ctx.updateDate = getCurrent();
								ctx.state = 2;
								return false;
							}
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							dateString = StringUtils.replace(dateString, ".", "-");
							date = dateFormat.parse(dateString);
						} catch (Exception e1) {
							ctx.errorMessage = dateString + "不是一个合法时间，请修改";

							ctx.updateDate = getCurrent();
							ctx.state = 2;
							return false;
						}
						ctx.recordDate = new java.sql.Date(date.getTime());
					}
					else if ("pof".equals(localName)) {
						loadPrivateFund(e, ctx );
					}
					else if ("investor".equals(localName)) {
						loadInvestor(e, ctx );
					}

				}
			}
		} catch (Exception e) {
			// Any parse failure is reported with one fixed syntax message, not the exception text.
			ctx.errorMessage = "XML中语法错误， 请根据XML模板进行报备";

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		
		
		String ymr = getMonthDay(ctx.record.getRecordMonth());
		
		// An absent or empty pof-record-no is rejected here as well as a mismatched one.
		if (StringUtils.isEmpty(ctx.recordNo) || !ctx.recordNo.equals(ctx.record.getManagerId())) {
			ctx.errorMessage = "私募基金公司代码不正确：" + ctx.recordNo;

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		
		Calendar date = Calendar.getInstance();
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH) + 1;
		int year =  date.get(Calendar.YEAR);
		final String sysDate = String.valueOf(year) + "-" + month + "-" + day;
		if (DateUtil.parseDate(sysDate,"yyyy-MM-dd").getTime() < DateUtil.parseDate(ymr,"yyyy-MM-dd").getTime()) {
			ctx.errorMessage = "报备时间必须小于当前月" + year + "年" + month + "月";

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		// Compares the parsed date with the month's last day; the message quotes the raw XML text.
		if (ctx.recordDate.compareTo(DateUtil.parseDate(ymr,"yyyy-MM-dd")) != 0) {
			ctx.errorMessage = "XMl报备时间(" + ctx.xmlDate + ")与选择报备时间（" + ymr + "）不一致";

			ctx.updateDate = getCurrent();
			ctx.state = 2;
			return false;
		}
		
		PofStockInfo pofInfo = null; 
		
		// Rejects a fund already listed on a record of this manager for this date, then requires
		// its product details and moves its last-recorded date forward.
		for (Pof currentPof : ctx.pofs) {
			List<StgStockUserRecord> ex = this.getByUserStockCodeDate(currentPof.getStockCode(),ctx.recordDate,ctx.recordNo);
			if(!ex.isEmpty()){
				ctx.errorMessage = "产品：" + currentPof.getFundCode() + "在" + ctx.recordDate + "已经报备过，请删除再重报";
				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			
			pofInfo = pofStockInfoServiceImpl.getByStockCode(currentPof.getStockCode()); 
			if (pofInfo == null) {
				ctx.errorMessage = "产品详情中不存在" + currentPof.getFundCode() + "这个产品";

				ctx.updateDate = getCurrent();
				ctx.state = 2;
				return false;
			}
			
			if ((pofInfo.getLastRecDate() != null) && (pofInfo.getLastRecDate().compareTo(ctx.recordDate) > 0)) {
			} else {
				pofInfo.setLastRecDate(ctx.recordDate);
				pofStockInfoServiceImpl.saveOrUpdate(pofInfo);
			}
		}
		
		if (ctx.investor != null && ctx.pofs != null) {

			Map<String, Pof> mappedPof = new HashMap<String, Pof>();
			// codes are joined as "|code|"; the leading "null" is stripped below
			String stockCodes = null;
			String fundCodes = null;
			for (Pof pof : ctx.pofs) {
				fundCodes = fundCodes + "|" + pof.getFundCode() + "|";
				stockCodes = stockCodes + "|" + pof.getStockCode() + "|";
				mappedPof.put(pof.getFundCode(), pof);
			}
			
			StgStockUserRecord record = ctx.record;

			List<PofInvestInfo> invList = new ArrayList<PofInvestInfo>();
			
			String pofCode = null;
			
			int investorCount = ctx.investor.size();
			for (int iIndex = 0; iIndex < investorCount; iIndex++) {
				Investor inv = ctx.investor.get(iIndex);
				String pofCodes = null; 
				if (!StringUtils.isEmpty(inv.getPofCodes())) {
					String[] code = StringUtils.split(inv.getPofCodes(), ",");
					{
						for (int i = 0; i < code.length; i++) {
							pofCodes = code[i];
							Pof pof = mappedPof.get(pofCodes);
							if(pof == null){
								ctx.errorMessage = inv.getInvestorName() + "拥有的产品编码：" + pofCodes + "有误，请修改";

								ctx.updateDate = getCurrent();
								ctx.state = 2;
								return false;
							}
						}
					}
				
					// Deletes this investor's earlier rows for the same date and derived
					// stock-code string, so a re-run does not duplicate them.
					initPofInvr(ctx.recordDate, inv.getIdType(), inv.getIdCode(), inv.getStockCodes(mappedPof));

					pofCode = "|"+inv.getPofCodes().replace(",", "|").replace("，", "|") + "|";
					PofInvestInfo pofInv = new PofInvestInfo();
					Long newid = this.identifierService.getNextId("pof_invest_info");
					pofInv.setId(newid.toString());
					pofInv.setCertificateId(inv.getIdCode());
					pofInv.setCertificateType(inv.getIdType());
					pofInv.setTelePhone(inv.getMobilePhone());
					pofInv.setEmail(inv.getEmail());
					pofInv.setCompanyId(ctx.recordNo);
					pofInv.setSecName(inv.getSecName());
					pofInv.setName(inv.getInvestorName());
					pofInv.setReportDate(ctx.recordDate);
					pofInv.setFundCodes(pofCode);
					pofInv.setStockCodes(inv.getStockCodes(mappedPof));
					invList.add(pofInv);
					if (invList.size() > 99) {
						super.doWork(new SavePofInvestInfo(invList));
						ctx.investInfoList.addAll(invList);
						invList.clear();
					}
				}
			}
			record.setUserCount(ctx.investor.size());
			record.setStockCount(mappedPof.size());
			// Stored in the "|X|Y|" form that getByUserStockCodeDate and getReportMarkDate search
			// with "%|code|%".
			record.setStockCodes(stockCodes.replace("||", "|").replace("null|", "|"));
			record.setFundCodes(fundCodes.replace("||", "|").replace("null|", "|"));
			
			if (invList.size() > 0) {
				super.doWork(new SavePofInvestInfo(invList));
				ctx.investInfoList.addAll(invList);
				invList.clear();
			}

			
			ctx.updateDate = getCurrent();
			ctx.state = 1;
			ctx.errorMessage = "导入成功";
			
			ctx.record =record;
		}


		return true;
	}

	
	/**
	 * Runs the report and holding map refresh for one fund and report date given as "yyyy-MM-dd".
	 */
	private void initPofInsert(String reportDate,String fundCode){
		PofInsertInit init = new PofInsertInit(reportDate,fundCode);
		super.doWork(init);
	}
	
	/**
	 * Clears staged map, staged user and invest rows for one fund, date and company before
	 * re-staging.
	 */
	private void initPof(java.sql.Date reportDate,String fundCode, String recordNo) {
		DeletePofWork init = new DeletePofWork(reportDate, fundCode, recordNo);
		super.doWork(init);
	}
	
	/**
	 * Removes earlier invest rows of one investor for a date and exact stock-code string.
	 */
	private void initPofInvr(java.sql.Date reportDate, String certificateType, String certificateId, String pofCode)
	{
		DeletePofInvrWork init = new DeletePofInvrWork(reportDate, certificateType, certificateId, pofCode);
		super.doWork(init);
	}
	
	/**
	 * Hibernate Work that deletes pof_invest_info rows matching certificate type, report date,
	 * certificate id and the exact stock_codes text.
	 */
	class DeletePofInvrWork implements Work {

		private java.sql.Date reportDate;
		private String certificateType;
		private String certificateId;
		private String pofCode;

		DeletePofInvrWork(java.sql.Date reportDate, String certificateType, String certificateId, String pofCode)
		{
			this.reportDate = reportDate;
			this.certificateType = certificateType;
			this.certificateId = certificateId;
			this.pofCode = pofCode;
		}
		
		/**
		 * The parameters bind in the order the placeholders appear, not in field order.
		 */
		@Override
		public void execute(Connection connection) throws SQLException {
			String deleteSQL = "DELETE from pof_invest_info WHERE certificate_type = ? and report_date = ? and certificate_id = ? and stock_codes = ?";
			PreparedStatement statement = connection.prepareStatement(deleteSQL);
			statement.setString(1, certificateType);
			statement.setDate(2, reportDate);
			statement.setString(3, certificateId);
			statement.setString(4, pofCode);
			statement.executeUpdate();
		}
	}
	/**
	 * Hibernate Work deleting one fund's rows for one report date and company from three tables.
	 */
	class DeletePofWork implements Work {

		private java.sql.Date reportDate;
		private String fundCode;
		private String companyID;
		
		DeletePofWork(java.sql.Date reportDate, String fundCode, String recordNo) {
			this.reportDate = reportDate;
			this.fundCode = fundCode;
			this.companyID = recordNo;
		}
		
		@Override
		public void execute(Connection connection) throws SQLException {
			// stg_stock_user_map keys the fund by fund_code, which holds the stock code when rows
			// are built here.
			String deleteSQL = "DELETE FROM stg_stock_user_map WHERE fund_code= ? and report_date = ? and company_id = ?";
			PreparedStatement statement = connection.prepareStatement(deleteSQL);
			statement.setString(1, fundCode);
			statement.setDate(2, reportDate);
			statement.setString(3, companyID);
			statement.executeUpdate();
			
			// stg_stock_user and pof_invest_info key the fund by stock_code instead.
			deleteSQL = "delete from stg_stock_user WHERE stock_code = ? and report_date = ? and company_id = ?";
			statement = connection.prepareStatement(deleteSQL);
			statement.setString(1, fundCode);
			statement.setDate(2, reportDate);
			statement.setString(3, companyID);
			statement.executeUpdate();
			
			deleteSQL = "DELETE from pof_invest_info WHERE stock_code = ? and report_date = ? and company_id = ?";
			statement = connection.prepareStatement(deleteSQL);
			statement.setString(1, fundCode);
			statement.setDate(2, reportDate);
			statement.setString(3, companyID);
			statement.executeUpdate();
		}
	}
	
	/**
	 * Batch insert of staged user-to-fund map rows; writes company, certificate, date, fund code
	 * and id.
	 */
	class SaveStockUserWork implements Work {

		private List<StgStockUserMap> stockUserList;
		
		SaveStockUserWork(List<StgStockUserMap> stockUserList) {
			this.stockUserList = stockUserList;
		}

		/**
		 * All rows go in one JDBC batch; an empty list sends an empty batch.
		 */
		public void execute(Connection connection) throws SQLException {
			String insertSQL = "insert into stg_stock_user_map(company_id, certificate_id, certificate_type, report_date, fund_code, id) values (?,?,?,?,?,?)";
			PreparedStatement statement;
			statement = connection.prepareStatement(insertSQL);
			
			for (StgStockUserMap r : this.stockUserList) {
				statement.setString(1, r.getCompanyId());
				statement.setString(2, r.getCertificateId());
				statement.setString(3, r.getCertificateType());
				statement.setDate(4, r.getReportDate());
				statement.setString(5, r.getFundCode());
				statement.setString(6, r.getId());
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}
	
	/**
	 * Batch insert of staged user rows, one per investor and listed code.
	 */
	class SaveStockUser0Work implements Work {

		private List<StgStockUser> stockUserList;
		
		SaveStockUser0Work(List<StgStockUser> stockUserList) {
			this.stockUserList = stockUserList;
		}

		public void execute(Connection connection) throws SQLException {
			String insertSQL = "insert into stg_stock_user(id, certificate_id, certificate_type, company_id, report_date, email,telephone,name,sec_name,stock_code ) values (?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement statement = connection.prepareStatement(insertSQL);
			for (StgStockUser r : this.stockUserList) {
				statement.setString(1, r.getId());
				statement.setString(2, r.getCertificateId());
				statement.setString(3, r.getCertificateType());
				statement.setString(4, r.getCompanyId());
				statement.setDate(5, r.getReportDate());
				statement.setString(6, r.getEmail());
				statement.setString(7, r.getTelePhone());
				statement.setString(8, r.getName());
				statement.setString(9, r.getSecName());
				statement.setString(10, r.getStockCode());
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}
	
	/**
	 * Batch insert of PofInvestInfo rows, including the pipe-wrapped stock and fund code lists.
	 */
	class SavePofInvestInfo implements Work {

		private List<PofInvestInfo> investInfoList;
		
		SavePofInvestInfo(List<PofInvestInfo> investInfoList) {
			this.investInfoList = investInfoList;
		}

		public void execute(Connection connection) throws SQLException {
			String insertSQL = "insert into pof_invest_info(id, certificate_id, certificate_type, company_id, report_date, email,telephone,name,sec_name,stock_code,stock_codes,fund_codes) values (?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement statement = connection.prepareStatement(insertSQL);
			for (PofInvestInfo r : this.investInfoList) {
				System.out.println(r.getId());
				statement.setString(1, r.getId());
				statement.setString(2, r.getCertificateId());
				statement.setString(3, r.getCertificateType());
				statement.setString(4, r.getCompanyId());
				// Report dates set here come from ctx.recordDate, a java.sql.Date, so the cast
				// holds for rows built by this class.
				statement.setDate(5, (java.sql.Date) r.getReportDate());
				statement.setString(6, r.getEmail());
				statement.setString(7, r.getTelePhone());
				statement.setString(8, r.getName());
				statement.setString(9, r.getSecName());
				statement.setString(10, r.getStockCode());
				statement.setString(11, r.getStockCodes());
				statement.setString(12, r.getFundCodes());
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}
	
	/**
	 * Rebuilds report links and holding flags for one fund from staged map rows, in five ordered
	 * statements; the report date is bound as a string.
	 */
	class PofInsertInit implements Work {
		
		private String reportDate;
		private String fundCode;
		
		public PofInsertInit(String reportDate,String fundCode) {
			this.reportDate = reportDate;
			this.fundCode = fundCode;
		}
		
		public void execute(Connection connection) throws SQLException {
			StringBuffer sql = new StringBuffer();
			// Step one drops the existing report links for that fund's reports on that date, so
			// the insert below does not duplicate them.
			sql.append("delete from pof_report_user_map");
			sql.append(" where report_id in (select report_id from cr_report cr");
			sql.append(" where cr.report_mark_date=?");
			sql.append(" and cr.stock_code=?)");
			PreparedStatement statement = connection.prepareStatement(sql.toString());
			statement.setString(1, reportDate);
			statement.setString(2, fundCode);
			statement.executeUpdate();
			
			sql = new StringBuffer();
			// Step two links each registered user whose certificate matches a staged row to the
			// fund's report for that date.
			sql.append("insert into pof_report_user_map (USER_ID,report_id,stock_code,report_mark_date)");
			sql.append(" select pu.user_id,cr.report_id,cr.stock_code,cr.report_mark_date from stg_stock_user_map stgsum,cr_report cr ,pof_user pu ");
			sql.append(" where stgsum.report_date = cr.report_mark_date and cr.stock_code = stgsum.fund_code ");
			sql.append(" and pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type");
			sql.append(" and stgsum.report_date=?");
			sql.append(" and stgsum.fund_code=?");
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, reportDate);
			statement.setString(2, fundCode);
			statement.executeUpdate();
			
			sql = new StringBuffer();
			// Step three clears hold_flag for users of the fund who are absent from its latest
			// staged report.
			sql.append("update pof_stock_user_map psum set hold_flag ='0' ");
			sql.append(" where not exists (select 1 from stg_stock_user_map stgsum,pof_user pu");
			sql.append(" where pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type  ");
			sql.append(" and psum.stock_code=stgsum.fund_code ");
			sql.append(" and stgsum.report_date = (select max(report_date) from stg_stock_user_map where stock_code = stgsum.fund_code)");
			sql.append(" and psum.user_id=pu.user_id)");
			sql.append(" and hold_flag='1'");
			sql.append(" and psum.stock_code=?");
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, fundCode);
			statement.executeUpdate();
			
			sql = new StringBuffer();
			// Step four sets hold_flag for users of the fund present in its latest staged report.
			sql.append("update pof_stock_user_map psum set hold_flag ='1'");
			sql.append(" where exists (select 1 from stg_stock_user_map stgsum,pof_user pu");
			sql.append(" where pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type");
			sql.append(" and psum.stock_code=stgsum.fund_code");
			sql.append("  and stgsum.report_date = (select max(report_date) from stg_stock_user_map where stock_code = stgsum.fund_code)");
			sql.append(" and psum.user_id=pu.user_id)");
			sql.append(" and hold_flag='0'");
			sql.append(" and psum.stock_code=?");
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, fundCode);
			statement.executeUpdate();
			
			sql = new StringBuffer();
			// Step five adds holding rows, flagged as held, for staged users of the fund with no
			// holding row yet; it runs after the flag updates so the new rows are not flipped by
			// them.
			sql.append("insert into pof_stock_user_map (certificate_id,certificate_type,company_id ,stock_code,user_id,hold_flag)");
			sql.append(" select pu.certificate_id,pu.certificate_type,stgsum.company_id ,stgsum.fund_code,pu.user_id,'1' ");
			sql.append(" from stg_stock_user_map stgsum,pof_user pu ");
			sql.append(" where pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type");
			sql.append(" and not exists (select 1 from pof_stock_user_map psum  ");
			sql.append(" where psum.stock_code=stgsum.fund_code");
			sql.append(" and psum.user_id=pu.user_id)");
			sql.append(" and stgsum.report_date=?");
			sql.append(" and stgsum.fund_code=?");
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, reportDate);
			statement.setString(2, fundCode);
			statement.executeUpdate();
			
		}
	}
	
	/**
	 * Deprecated entry point: processes one upload record, copies the outcome onto it and saves
	 * it, then upserts invest info per staged user and code and refreshes report maps for each
	 * staged map row.
	 */
	@Override
	@Deprecated
	public boolean updateXmlInvestors(StgStockUserRecord img) {
		StgStockUserRecord curr = getById(img.getId());
		if (curr == null) {
			return false;
		}

		// A record processed after its upload time counts as done and is skipped with true.
		if (curr.getProcessTime() != null && curr.getProcessTime().compareTo(curr.getUploadTime()) > 0) {
			return true;
		}

		// The stored file name is appended directly after the Xml directory name with no separator
		// in between.
		String fullPath = getTemplatePath().append(curr.getFileName()).toString();
		File fullFile = new File(fullPath);
		if (!fullFile.exists())
		{
			curr.setProcessResult("无效文件！");
			curr.setRecordState(2);
			curr.setProcessTime(new Timestamp(new Date().getTime()));
			saveOrUpdate(curr);
			
			return false;
		}
		
		PofContext ctx = new PofContext();
		ctx.record = curr;
		
		// The boolean result is not used; the outcome is read from ctx instead.
		saveInvestFile(fullPath, curr.getId(), ctx) ;
		
		// When no message was set (the empty-sheet Excel case), state, result and processTime stay
		// as they were, though the record is still saved.
		if (ctx.errorMessage != null)
		{
			curr.setProcessResult(ctx.errorMessage);
			curr.setRecordState(ctx.state);
			curr.setProcessTime(ctx.updateDate);
		}
		saveOrUpdate(curr);
		
		List<StgStockUser> stgUser = ctx.stockUserList;
		List<StgStockUserMap> stgUserMap = ctx.stockUserMapList;
		// Each staged user's comma-separated codes become one invest row per code, updated when
		// one already exists for that certificate, company, code and date, and created otherwise.
		for (StgStockUser stgStockUser : stgUser) {
			String[] fundCodeArray = null;
			fundCodeArray = StringUtils.split(stgStockUser.getFundCodes(), ",");
			for (String stockCode : fundCodeArray) {
				PofInvestInfo pofInvest = pofInvestInfoServiceIImpl.getByPofInvestInfo(stgStockUser.getCertificateType(),stgStockUser.getCertificateId() ,stgStockUser.getCompanyId(), stockCode, stgStockUser.getReportDate());
				if (pofInvest != null) {
					pofInvest.setCertificateId(stgStockUser.getCertificateId());
					pofInvest.setCertificateType(stgStockUser.getCertificateType());
					pofInvest.setTelePhone(stgStockUser.getTelePhone());
					pofInvest.setEmail(stgStockUser.getEmail());
					pofInvest.setCompanyId(stgStockUser.getCompanyId());
					pofInvest.setReportDate(stgStockUser.getReportDate());
					pofInvest.setName(stgStockUser.getName());
					pofInvest.setSecName(stgStockUser.getSecName());
					pofInvest.setStockCode(stockCode);
					pofInvestInfoServiceIImpl.saveOrUpdate(pofInvest);
				} else {
					PofInvestInfo userInfo = new PofInvestInfo();
					Long newid = this.identifierService.getNextId("pof_invest_info");
					userInfo.setId(newid.toString());
					userInfo.setCertificateId(stgStockUser.getCertificateId());
					userInfo.setCertificateType(stgStockUser.getCertificateType());
					userInfo.setTelePhone(stgStockUser.getTelePhone());
					userInfo.setEmail(stgStockUser.getEmail());
					userInfo.setCompanyId(stgStockUser.getCompanyId());
					userInfo.setReportDate(stgStockUser.getReportDate());
					userInfo.setName(stgStockUser.getName());
					userInfo.setSecName(stgStockUser.getSecName());
					userInfo.setStockCode(stockCode);
					pofInvestInfoServiceIImpl.save(userInfo);
				}
			}
		}

		// Runs once per staged map row, so a fund with many investors repeats the same refresh
		// statements.
		for (StgStockUserMap stgStockUserMap : stgUserMap) {
			initPofInsert(DateUtil.dateToString(stgStockUserMap.getReportDate(), "yyyy-MM-dd"),stgStockUserMap.getFundCode());
		}
		
		return true;
	}
	
	/**
	 * V1 entry point: same guards and file location as updateXmlInvestors, but only copies the
	 * import outcome onto the record and saves it.
	 */
	@Override
	public boolean updateXmlInvestorsV1(StgStockUserRecord img) {
		StgStockUserRecord curr = getById(img.getId());
		if (curr == null) {
			return false;
		}

		if (curr.getProcessTime() != null && curr.getProcessTime().compareTo(curr.getUploadTime()) > 0) {
			return true;
		}

		String fullPath = getTemplatePath().append(curr.getFileName()).toString();
		File fullFile = new File(fullPath);
		if (!fullFile.exists())
		{
			curr.setProcessResult("无效文件！");
			curr.setRecordState(2);
			curr.setProcessTime(new Timestamp(new Date().getTime()));
			saveOrUpdate(curr);
			
			return false;
		}
		
		PofContext ctx = new PofContext();
		ctx.record = curr;
		
		saveInvestFileV1(fullPath, curr.getId(), ctx) ;
		
		if (ctx.errorMessage != null)
		{
			curr.setProcessResult(ctx.errorMessage);
			curr.setRecordState(ctx.state);
			curr.setProcessTime(ctx.updateDate);
		}
		saveOrUpdate(curr);
		
		return true;
	}
	
	/**
	 * Requeues records uploaded over an hour ago that still have no processTime, newest first, as
	 * JSON on the Redis list.
	 */
	@Override
	public void restoreXmlInvestors() {
		Calendar calendar = Calendar.getInstance();
		// Setting the hour one lower relies on the lenient calendar, so at hour 0 it rolls back to
		// 23 of the previous day.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY)-1);
		
		String hql = "from StgStockUserRecord where uploadTime < :uploadTime and processTime is null order by uploadTime DESC ";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uploadTime", Timestamp.valueOf(DateUtil.dateToString(calendar.getTime())) );

		List<StgStockUserRecord> userRecord = find(hql, params);
		if (!userRecord.isEmpty() ) {
			for (StgStockUserRecord stgStockUserRecord : userRecord) {
				String json = JSonHelper.fromObject(stgStockUserRecord);
				// leftPush puts each record at the head of the list, so the oldest one pushed ends
				// up at the head.
				recordQueue.leftPush(RedisConstants.REDIS_INVESTOR_RECORD_QUEUE, json);
			}
			return ;
		}
	}
	
	/**
	 * Native SQL returning the 30 most recently uploaded records of one manager as column maps.
	 */
	@Override
	public List<Map> showStgStockUserRecord(String code){
		String hql = "select id, file_name ,manager_id,process_time,record_month,record_state,record_type,stock_code,stock_codes,fund_codes,stock_count,upload_time,user_count,process_result from stg_stock_user_record where manager_id = :managerId order by upload_time DESC limit 0,30";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("managerId", code);
		return findBySql(hql, params );
	}
	
	/**
	 * Finds the single successful record (state 1) of a manager for a stock code and report mark
	 * date.
	 */
	@Override
	public StgStockUserRecord getByStockCodeDate(String stockCode, Date reportMarkDate,String compid) {
		String hql = "from StgStockUserRecord where managerId = :compId and stockCode =:stockCode and reportMarkDate =:reportMarkDate and recordState='1'";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("stockCode", stockCode);
		params.put("reportMarkDate", reportMarkDate);
		params.put("compId", compid);
		return getByHql(hql, params);
	}
	
	/**
	 * Matches records whose pipe-delimited stockCodes contain "|code|", so a code never matches a
	 * longer code that merely contains it.
	 */
	@Override
	public List<StgStockUserRecord> getByUserStockCodeDate(String stockCode, Date reportMarkDate,String compid) {
		String hql = "from StgStockUserRecord where  managerId = :compId and stockCodes like '%|'||:stockCodes ||'|%' and reportMarkDate =:reportMarkDate";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("stockCodes", stockCode);
		params.put("reportMarkDate", reportMarkDate);
		params.put("compId", compid);
		return find(hql, params);
	}
	
	/**
	 * Returns the latest report mark date among the manager's records listing the stock code, or
	 * null when none exist.
	 */
	@Override
	public Date getReportMarkDate(String stockCode,String compid) {
		String sql = "SELECT MAX(report_mark_date) FROM stg_stock_user_record WHERE manager_id = :compId and stock_codes LIKE '%|'||:stockCode ||'|%'";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("stockCode", stockCode);
		params.put("compId", compid);
		List<Map> values = super.findBySql(sql,params);
		// Takes the first Date-typed value from the result maps; Timestamp and java.sql.Date both
		// qualify as subclasses.
		for (Map m : values) {
			for (Object v : m.values()) {
				if (v instanceof Date) {
					return (Date) v;
				}
			}
		}
		return null;
	}
	
	
}
