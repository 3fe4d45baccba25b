/*
 * Works out where a report's files live on disk and fills the report's data folder from its
 * template. Configured path formats hold bracketed placeholders, which resolvePathFormat fills
 * from the report's company id, stock code, id, type and end year. getDataPath tries the main
 * format first and then each search format, and returns the first folder that exists.
 * buildOfficeData loads database settings once into static maps, fills a Word template through
 * WordBuilder or an Excel template through Db2Excel, and writes the result into the data path. A
 * PowerPoint template is copied there unchanged instead.
 */
package net.obsavex.cloud.word.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.xbrl.db.storage.Db2Excel;
import net.obsavex.xbrl.db.storage.Db2ExcelRequest;
import net.obsavex.xbrl.db.storage.Db2ExcelResponse;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.report.BuildOptions;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.WordBuilder;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.ConfigConnection;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;

/**
 * 报告相关的工具集合
 * 
 */
public class ReportUtil {
	/**
	 * 取得数据所存放的路径：[reportHome]/data/[comp_id]/[report_id]/
	 * 
	 * @param report
	 * @return
	 */
	public static String getDataPath(CrReport report) {
		String dataDir = "";
		// An empty or missing format selects the built-in layout below; otherwise the configured
		// expression decides the folder.
		String dataPathFormat = SystemConfig.getReportDataFormat();
		if (StringUtils.isEmpty(dataPathFormat)) {
			//0.默认的格式 [reportHome]/data/[comp_id]/[report_id]/
			dataDir = SystemConfig.getReportHome() + File.separator + "data" + File.separator + report.getCompId()
			                     + File.separator + report.getId() + File.separator;
		} else {
			//1.按照表达式配置目录的格式
			String dataPactPart = resolvePathFormat(report, dataPathFormat);
			// The resolved format is appended straight after the report home with no separator, so
			// the configured format must start with its own separator.
			dataDir = SystemConfig.getReportHome() + dataPactPart;
		}
		// The primary folder wins whenever it already exists, so the search formats are only
		// consulted for folders that were never created there.
		if (new File(dataDir).exists()) {
			return dataDir;
		}
		//2.默认的查找
		String searchPathFormats = SystemConfig.getReportDataSearchFormat();
		if (!StringUtils.isEmpty(searchPathFormats)) {
			// Formats are separated by "|"; StringUtils.split treats adjacent separators as one,
			// so "a||b" yields just two formats.
			String[] searchFormats = StringUtils.split(searchPathFormats, "|");
			if ((searchFormats != null) && (searchFormats.length > 0)) {
				for (String fmt : searchFormats) {
					String dataDir2 = resolvePathFormat(report, fmt);
					dataDir2 = SystemConfig.getReportHome() + dataDir2;
					if (new File(dataDir2).exists()) {
						return dataDir2;
					}
				}
			}
		}
		// When no candidate exists, the primary path is still returned so callers can create it,
		// as buildOfficeData does with mkdirs.
		return dataDir;
	}

	/**
	 * 根据表达式配置目录的格式
	 * 
	 * @param report
	 * @param dataPathFormat
	 * @return
	 */
	private static String resolvePathFormat(CrReport report, String dataPathFormat) {
		String dataPactPart = dataPathFormat;
		String compId = report.getCompId();
		if (!StringUtils.isEmpty(compId)) {
			// The last two and the two before them form bucket folders: company id "123456" gives
			// [comp_id_1] "56" and [comp_id_2] "34", "123" gives "23" and "0", and "7" gives "0"
			// for both.
			String compId1 = (compId.length() >= 2) ? compId.substring(compId.length() - 2) : "0";
			String compId2 = (compId.length() >= 4) ? compId.substring(compId.length() - 4, compId.length() - 2) : "0";
			dataPactPart = dataPactPart.replace("[comp_id_1]", compId1);
			dataPactPart = dataPactPart.replace("[comp_id_2]", compId2);
			// An empty company id leaves all three company placeholders in the path as literal
			// text, and the same holds for the stock code below.
			dataPactPart = dataPactPart.replace("[comp_id]", compId);
		}
		String stockCode = report.getStockCode();
		if (!StringUtils.isEmpty(stockCode)) {
			String stockCode1 = (stockCode.length() >= 2) ? stockCode.substring(stockCode.length() - 2) : "0";
			String stockCode2 = (stockCode.length() >= 4) ? stockCode.substring(stockCode.length() - 4, stockCode.length() - 2) : "0";
			dataPactPart = dataPactPart.replace("[stock_code_1]", stockCode1);
			dataPactPart = dataPactPart.replace("[stock_code_2]", stockCode2);
			dataPactPart = dataPactPart.replace("[stock_code]", stockCode);
		}
		// These three placeholders are replaced unconditionally, so the report id, type and end
		// year must be non-null, because String.replace throws on a null replacement.
		dataPactPart = dataPactPart.replace("[report_id]", report.getId());
		dataPactPart = dataPactPart.replace("[report_type]", report.getReportType());
		dataPactPart = dataPactPart.replace("[year]", DateUtil.getYear(report.getEndDate()));
		return dataPactPart;
	}
	
	/**
	 * 取得披露文件路径：[reportDiscHome]/[year]/[stock_code]/[report_id]/
	 */
	public static String getDiscPath(CrReport report) {
		String s = "";
		String dataPathFormat = SystemConfig.getReportDiscFormat();
		if (StringUtils.isEmpty(dataPathFormat)) {
			//0.默认的格式 [reportDiscHome]/[year]/[stock_code]/[report_id]/
			s = SystemConfig.getReportDiscHome() + File.separator + DateUtil.getYear(report.getEndDate()) + File.separator
			               + report.getStockCode() + File.separator + report.getId() + File.separator;
		} else {
			//1.按照表达式配置目录的格式
			String dataPactPart = resolvePathFormat(report, dataPathFormat);
			// As in getDataPath, the configured format supplies its own leading separator after
			// the disclosure home.
			s = SystemConfig.getReportDiscHome() + dataPactPart;
		}
		return s;
	}
	
	/**
	 * 取得校验的结果文件路径
	 * 
	 * @param report
	 */
	public static String getValidateRusultFile(CrReport report) {
		// The data path ends with a separator in the default layout, so the file name can be
		// appended directly.
		return getDataPath(report) + "validate.txt";
	}
	
	/**
	 * 取得备份路径
	 * @param report
	 * @return
	 */
	public static String getBackupPath(CrReport report){
		String s = "";
		// The last two characters of the report id pick a bucket folder: id "R2023" files under
		// "23", while an id shorter than two characters uses "0".
		String app=report.getId().length()>=2 ? report.getId().substring(report.getId().length()-2) : "0";
		s=SystemConfig.getReportHome() +File.separator+"backup" + File.separator + DateUtil.getYear(report.getEndDate())+ File.separator + app+File.separator +report.getId()+ File.separator;
		return s;
	}
	
	/**
	 * 备份文件夹中的文件
	 * @param sourceurl
	 * @param urlfile
	 * @throws IOException
	 */
	public static void backupfiles(String sourceurl,String urlfile) throws IOException{
		File file=new File(urlfile);
		File sfile=new File(sourceurl);
		// The destination is created first, then copyDirectory copies the whole source tree into
		// it, overwriting files with the same name.
		if(!file.exists()){
			file.mkdirs();
		}
		FileUtils.copyDirectory(sfile, file);
	}
	
	/**
	 * 取得版本号
	 * 
	 * @param reportId
	 */
	public static String getVersion(String reportId) {
		String app="";
		// The version is the text after the first underscore: "abc_3" gives "v3" plus a separator,
		// and an id without an underscore gives an empty string, so callers can append it to a
		// path unchanged.
		if(reportId.indexOf("_")!=-1){
			app= "v" + reportId.substring(reportId.indexOf("_")+1,reportId.length()) + File.separator;
		}
		return app;
	}
	
	/**
	 * 取得填充数据的Excel文件
	 * 
	 * @param path
	 * @return
	 */
	public static File getDataExcel(String path) {
		// The names are probed in the order xlsx, xls, xlsm; the first one present is returned,
		// and null means none exists.
		File file = new File(path + "data.xlsx");
		if (!file.exists()) {
			file = new File(path + "data.xls");
		}
		if (!file.exists()) {
			file = new File(path + "data.xlsm");
		}
		if (!file.exists()) {
			return null;
		} else {
			return file;
		}
	}
	/**
	 * 取得填充数据的word文档
	 * 
	 * @param path
	 * @return
	 */
	public static File getDataWord(String path) {
		// The docx name is preferred over doc; null means neither exists in the folder.
		File file = new File(path + "data.docx");
		if (!file.exists()) {
			file = new File(path + "data.doc");
		}
		if (!file.exists()) {
			return null;
		} else {
			return file;
		}
	}
	
	/**
	 * Builds a fresh attachment name from the current time (pattern MMddhhmmssSSS, where hh is the
	 * 12-hour clock), keeping the extension from the last dot; a leading dot only, as in ".cfg",
	 * keeps no extension.
	 */
	public static String getAttachmentFileName(String path, String fileName){
		String prefix = "";
		int p = fileName.lastIndexOf('.');
		if(p > 0){
			prefix = fileName.substring(p);
		}
		String tcur = DateUtil.dateToString(new Date(), "MMddhhmmssSSS");
		int i=2;
		String temp = tcur+ prefix;
		// On a clash the suffixes _2 through _10 are tried; after _10 the loop stops and returns
		// that name even if the file exists.
		while((new File(path + temp)).exists()){
			temp = tcur + "_" + String.valueOf(i) + prefix;
			i++;
			if(i>10) break;
		}
		return temp;
	}
	
	

	public static String getTemplatePath(CrReport report) {
		// The template folder is the report home plus the template's relative path, ending with a
		// separator.
		return SystemConfig.getReportHome() + File.separator + report.getTemplateId().getRelativePath() + File.separator;
	}

	/**
	 * Null means the configuration has not been loaded yet; configConnections maps a prefix such
	 * as "default" to its JDBC settings.
	 */
	private static Map<String, String> configValues = null;
	private static Map<String, ConfigConnection> configConnections = null;

	private static void loadConfig() {
		// The values are read only on the first call, so later changes to the system configuration
		// are not seen by this class.
		if (configValues == null) {
			configValues = SystemConfig.getConfigValues();

			Map<String, String> driverClassNames = filterConfigByKey("jdbc.driverClassName", configValues);
			Map<String, String> urls = filterConfigByKey("jdbc.url", configValues);
			Map<String, String> usernames = filterConfigByKey("jdbc.username", configValues);
			Map<String, String> passwords = filterConfigByKey("jdbc.password", configValues);
			configConnections = new HashMap<String, ConfigConnection>();
			// A connection is built for each prefix that has a driver class; a missing url, user
			// name or password for that prefix is left null.
			for (String key : driverClassNames.keySet()) {
				ConfigConnection conn = new ConfigConnection();
				conn.setDriverClassName(driverClassNames.get(key));
				conn.setDBUrl(urls.get(key));
				conn.setUserName(usernames.get(key));
				conn.setPassWord(passwords.get(key));
				configConnections.put(key, conn);
			}
		}
	}

	/**
	 * Collects the values whose key is the given key or ends with "." plus it: for "jdbc.url", key
	 * "jdbc.url" is stored under "default" and "erp.jdbc.url" under "erp". An empty key yields an
	 * empty map.
	 */
	private static Map<String, String> filterConfigByKey(String key, Map<String, String> configValues) {
		Map<String, String> r = new HashMap<String, String>();
		if (StringUtils.isEmpty(key)) {
			return r;
		}
		String keysuffix = "." + key;
		if (configValues != null) {
			for (Entry<String, String> kvp : configValues.entrySet()) {
				String tk = kvp.getKey();
				if (tk.equals(key)) {
					r.put("default", kvp.getValue());
				} else if (tk.endsWith(keysuffix)) {
					tk = tk.substring(0, tk.length() - keysuffix.length());
					r.put(tk, kvp.getValue());
				}
			}
		}
		return r;
	}

	/**
	 * Only the first template that exists is used, in the order docx, xlsx, pptx; the method
	 * returns false when the Word build fails, and true otherwise.
	 */
	public static boolean buildOfficeData(CrReport report, Date reportPrevEndDate) {
		// The configuration must be loaded first, because the Word branch passes configConnections
		// and the Excel branch reads configValues.
		loadConfig();
		CrTemplate template = report.getTemplateId();
		Date endDate = report.getEndDate();
		String reportTypeId = template.getReportType().getId();
		String templatePath = getTemplatePath(report);
		String dataPath = getDataPath(report);
		String wordTemplate = StorageGate.makePath(templatePath, "Normal.docx");
		String xlsTemplate = StorageGate.makePath(templatePath, "Normal.xlsx");
		String pptTemplate = StorageGate.makePath(templatePath, "Normal.pptx");

		Map<String, Object> dbQueryParams = new HashMap<String, Object>();

		// These named parameters feed the template queries; the previous period is passed as a
		// short date rather than a Date object.
		dbQueryParams.put("REPORT_MARK_DATE", endDate);// 执行报告期-日期对象
		dbQueryParams.put("STOCK_CODE", report.getStockCode());// 执行证券代码
		dbQueryParams.put("COMP_ID", report.getCompId());
		if (reportPrevEndDate != null) {
			// 上一期的报告期
			dbQueryParams.put("REPORT_MARK_DATE_PREV", DateUtil.toShortDate(reportPrevEndDate));
		}

		File wordTemplateFile = new File(wordTemplate);
		File xlsTemplateFile = new File(xlsTemplate);
		File pptTemplateFile = new File(pptTemplate);
		FastByteArrayOutputStream bytes = null;
		if (wordTemplateFile.exists()) {
			WordDocument document = new WordDocument();
			InputSource input = new InputSource();
			input.setByteStream(null);
			// The template is opened by its file path, because no byte stream is set on the input
			// source.
			input.setSystemId(wordTemplate);
			try {
				document.open(input, WdOpenOption.All);

				DocumentMapping mapping = document.getMapping();
				XmtTemplate xmtTemplate = document.getTemplate();

				DocumentFile lua_ctx = new DocumentFile();
				lua_ctx.setDocument(document);
				lua_ctx.setTemplate(xmtTemplate);
				lua_ctx.setMapping(mapping);

				WordReport rp = new WordReport(xmtTemplate);
				WordBuilder wb = new WordBuilder(rp, null);
				wb.setDbQueryParams(dbQueryParams);
				wb.setConfigInfo(configConnections);

				bytes = new FastByteArrayOutputStream();
				// The built document is collected in memory and written to the data path only
				// after the build succeeds.
				wb.setResultStream(bytes);
				BuildOptions options = new BuildOptions();
				options.setOption("word_output_empty_placeholder", false);
				options.setOption("word_output_percent_sign", false);
				options.setOption("word_keep_content_control", true);
				wb.setBuildOptions(options);
				// Build failures are printed and reported as false, so no partial content is
				// written below.
				wb.Build(null, lua_ctx);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (xlsTemplateFile.exists()) {
			Db2ExcelRequest request = new Db2ExcelRequest();
			InputSource inputSource = new InputSource();
			inputSource.setSystemId(xlsTemplate);
			request.setExcelInputSource(inputSource);
			request.setParameters(dbQueryParams);
			XdbConnection conn = new XdbConnection();
			// The Excel branch uses only the unprefixed JDBC settings, read directly from the raw
			// values rather than from the named connections.
			conn.setDriverClass(configValues.get("jdbc.driverClassName"));
			conn.setUrl(configValues.get("jdbc.url"));
			conn.setUserName(configValues.get("jdbc.username"));
			conn.setPassword(configValues.get("jdbc.password"));
			Db2Excel processor = new Db2Excel(conn);
			Db2ExcelResponse response = processor.process(request);
			// A failed Excel run leaves bytes null, so nothing is written, yet the method still
			// returns true.
			if(response.isSucc()){
				bytes = response.getExcelStream();
			}
		}else if(pptTemplateFile.exists()){
			// The PowerPoint template is copied into the data folder as it is; a copy failure is
			// only printed and the result is still true.
			String path = StorageGate.makePath(dataPath, "Normal.pptx");
			
			try {
				FileUtils.copyFile(pptTemplateFile, new File(path));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bytes != null) {
			InputStream input1 = bytes.getInputStream();
			FileOutputStream output = null;
			File path = new File(dataPath);
			path.mkdirs();//若无目录，新建目录
			String fileName="";
			// Bytes can only come from the Word or Excel branch, so the presence of the Word
			// template decides between the two output names.
			if(wordTemplateFile.exists()){
				fileName = StorageGate.makePath(dataPath, "Normal.docx");
			}else{
				fileName = StorageGate.makePath(dataPath, "Normal.xlsx");
			}
			try {
				output = new FileOutputStream(fileName);
				BufferedOutputStream bos = new BufferedOutputStream(output);
				IOUtil.copyCompletely(input1, bos);
				// The buffered data is flushed before the finally block closes the underlying file
				// stream, so the buffered data reaches the file.
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Write errors above are only printed, so true means the Word build did not throw, not
		// that a file was written.
		return true;
	}
}
