package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.tagging.OpenXml2HtmlPage;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.WordInputSource;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor {
	private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);
	private HtmlProcessReportImport reportImport;

	/**
	 * Key for the current hour only.
	 */
	static String buildHandleKey(ActionType action) {
		return buildHandleKeyAtHour(action, 0);
	}
	
	//每小时一个key
	static String buildHandleKeyAtHour(ActionType action, int subHour) {
		// A null action yields an empty key rather than a prefix-only one.
		if(action == null) {
			return "";
		}
		// Key shape is prefix, action name, a colon, then the hour as yyyyMMddHH, so one key
		// covers a whole clock hour; for example an action at 14:35 on the first of March 2024
		// gives a key ending ":2024030114".
		StringBuilder b = new StringBuilder(30);
		b.append(RedisConstants.REDIS_DOING_HANDLE_PREFIX).append(action.name());
		b.append(":");
		Date now = new Date();
		// subHour shifts the hour that is stamped, e.g. -1 gives the key of the previous hour;
		// zero keeps the current time without building a Calendar.
		if(subHour != 0) {
			Calendar c = Calendar.getInstance();
			c.setTime(now);
			c.add(Calendar.HOUR_OF_DAY, subHour);
			now = c.getTime();
		}
		b.append(DateUtil.dateToString(now, "yyyyMMddHH"));
		
		return b.toString();
	}

	/**
	 * At most three plugins are kept, keyed by the IniReader object itself, so a freshly loaded
	 * config of the same file misses the cache and builds a new plugin.
	 */
	private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryCache = new LRUMap(3);

	private UnitsRegistryPlugin loadUnitsRegistryPlugin(IniReader config) {
		if(config == null) {
			return null;
		}
		UnitsRegistryPlugin plugin = unitsRegistryCache.get(config);
		if(plugin != null) {
			return plugin;
		}
		String className = config.getValue("xbrl", "unit.registry.plugin");
		// A missing setting, or any failure to load or create the class, leaves the cache
		// untouched and returns null.
		if(!StringUtils.isEmpty(className)) {
			try {
				plugin = (UnitsRegistryPlugin)Class.forName(className).newInstance();
				unitsRegistryCache.put(config, plugin);
				return plugin;
			} catch (InstantiationException e) {
				// ignore..
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				// ignore..
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				// ignore..
				e.printStackTrace();
			}
		}
		return null;
	}

	private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");

	private void addFormulaParams(HtmlProcessContext context, String reportId, IniReader config) {
		// 上传zip后，执行有效性校验中用到的报告文件列表
		String validaleFiles = config != null ? config.getValue("common", "validate-files") : "true";
		if(StringUtils.isEmpty(validaleFiles) || XmlBoolean.valueOf(validaleFiles)) {
			List<String> fileNames = reportService.getReportFileNames(reportId);
			// The reportFiles parameter is only set when the report has at least one file name.
			if(fileNames != null && fileNames.size() > 0) {
				ResultSequence rs = new ResultSequence();
				for(String fileName : fileNames) {
					rs.addItem(new SingleString(fileName));
				}
				context.addFormulaParam(reportFilesName, rs);
			}
		}
		
		// Each database setting is passed to formula evaluation as a single string; a missing
		// property becomes an empty string so the parameter is always defined.
		ServerContext scontext = this.context;
		if(scontext != null) {
			StartupParams params = scontext.getRunningParams();
			
			String jdbcUrl = params.getProperty("jdbc.url");
			ResultSequence rs = new ResultSequence(new SingleString(jdbcUrl != null ? jdbcUrl : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUrl"), rs);
			
			String jdbcDriverClassName = params.getProperty("jdbc.driverClassName");
			rs = new ResultSequence(new SingleString(jdbcDriverClassName != null ? jdbcDriverClassName : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcDriverClassName"), rs);
			
			String jdbcUsername = params.getProperty("jdbc.username");
			rs = new ResultSequence(new SingleString(jdbcUsername != null ? jdbcUsername : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUserName"), rs);
			
			String jdbcPassword = params.getProperty("jdbc.password");
			rs = new ResultSequence(new SingleString(jdbcPassword != null ? jdbcPassword : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcPassword"), rs);
		}
	}

	public static void copy(File src, File dest) {
		// listFiles returns null when src is not a readable directory, and the loop then throws.
		File[] fs = src.listFiles();
		dest.mkdirs();
		for (File f : fs) {
			if (f.isFile()) {
				File dc = new File(src.getAbsolutePath() + File.separator + f.getName());
				try {
					File destFile = new File(dest.getAbsoluteFile() + File.separator + f.getName());
					FileCopyUtils.copy(dc, destFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				String dn = f.getName();
				// Subdirectories named "tmp" are skipped at every depth; plain files named "tmp"
				// are still copied.
				if ("tmp".equals(dn)) {
					continue;
				}
				File sub = new File(dest.getAbsolutePath() + File.separator + f.getName());
				copy(f, sub);
			}
		}
	}

	/**
	 * 解压ZIP文件
	 */
	public static void unzip(File src, File dest) {
		// A leftover dest is removed first so the later rename onto it has a free target; delete
		// on a non-empty directory does nothing.
		if (dest.exists()) {
			dest.delete();
		}
		String single = dest.getParent();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(src);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening the archive failed above, zipFile is still null here and this call throws
		// instead of returning.
		Enumeration<?> emu = zipFile.entries();
		while (emu.hasMoreElements()) {
			ZipEntry e = (ZipEntry) emu.nextElement();
			// The entry name is kept only to take its last segment; the target is the parent
			// directory of dest plus that bare name, so any folder path inside the archive is
			// dropped and entries with the same last name overwrite one another.
			File file = new File(single + File.separator + e.getName());
			File tmp = new File(single + File.separator + file.getName());
			if (e.isDirectory()) {
				tmp.mkdirs();
			} else {
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					int len = 0;
					fos = new FileOutputStream(tmp);
					is = zipFile.getInputStream(e);
					byte[] buf = new byte[1024];
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fos.flush();
					fos.close();
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				// Each file entry is renamed onto dest after writing, so with several file entries
				// dest ends up holding the last one renamed.
				tmp.renameTo(dest);
			}
		}
		if (null != zipFile) {
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private ProcessResult generateAuditPages(CrReport report, WordDocument wdoc, HtmlProcessRequest request) {
		String extractPath = StorageGate.makePath(request.getMetaValue("dataPath"), "html");
		File printDir = new File(extractPath);
		if (!printDir.exists()) {
			printDir.mkdirs();
		}
		ProcessResult res = new ProcessResult();
		String TPL_PATH = this.getTemplatePath(report);
		OpenXml2HtmlPage o2h = new OpenXml2HtmlPage();

		WordInputSource pageSource = new WordInputSource();
		pageSource.setSystemId(extractPath + File.separator + "Full.docx");
		pageSource.setWordDocument(wdoc);
		pageSource.setProperty("SINGLE_PAGE_EMBED_CSS", true);
		pageSource.setProperty("WITH_MAPPING_TAG", false); // 不要出现页面作为mapping
		pageSource.setProperty("OUTPUT_CHAPTER_HELP", false); // 导出使用，因子标签(边注)
		pageSource.setProperty("IMAGE_SUB_DIRECTORY", "");
		pageSource.setProperty("CHANGE_OUTPUT_PATH_FOR_VERSION", false);
		String htmlBgColor = SystemConfig.getInstance().getString("html_background_color");
		if(StringUtils.isBlank(htmlBgColor)) {
			htmlBgColor = "transparent";
		}
		pageSource.setProperty("HTML_BACKGROUND_COLOR", htmlBgColor);
		try {
			// A mapping load failure marks the result not OK, but page generation still runs and
			// its outcome overwrites the result.
			DocumentMapping mapping = this.loadMapping(StorageGate.makePath(TPL_PATH, "Normal.map"));
			o2h.setNormalMapping(mapping);
		} catch (Exception e) {
			e.printStackTrace();
			res.setOK(false);
			res.setMessage("加载Word模板映射失败，请系统管理员检查模板发布是否成功！");
		}
		// 是否生成单页
		SystemConfig config = SystemConfig.getInstance();
		// Single-page output is on by default, written to "static.html" unless configured
		// otherwise.
		o2h.setSinglePage(config.getBoolean("audit.single.page", true),
				config.getString("audit.html.file", "static.html"), null, config.getString("audit.img.url", ""));
		if (o2h.toHtmlPages(context, pageSource, extractPath)) {
			res.setOK(true);
			res.setMessage("审核页面生成成功。");
		} else {
			res.setMessage("审核页面生成失败。");
		}
		return res;
	}
	
	/**
	 * 入库
	 * 
	 * @throws IOException
	 */
	private HtmlProcessResponse commitReport3(HtmlProcessRequest request) throws IOException{
		HtmlProcessResponse xes = new HtmlProcessResponse();
		// The importer is created once and reused, so templates, mappings, configs and taxonomies
		// added below accumulate across calls.
		if(reportImport == null) {
			reportImport = new HtmlProcessReportImport();
		}

		String reportId = request.getReportId();

		CrReport report = reportService.getById(reportId);
		// The report may not be visible yet right after it is saved, so this retries up to three
		// times one second apart, waiting at most about three seconds before giving up.
		if (report == null) {// 未查到时，每隔一秒重读，最多3次
				boolean isOk = false;
				int i = 0;// 重读次数
				while (i < 3 && isOk == false) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// 不处理
						e.printStackTrace();
					}
					report = reportService.getById(reportId);
					if (report != null) {
						isOk = true;
					}
					i++;
				}
		}

		if (report == null) {
			xes.setCode(500);
			xes.setMessage("报告已删除。【报告ID：" + reportId + "】");
			return xes;
		}

		// Page content is refreshed before the company check, so it is updated even when the
		// company lookup then fails.
		processor.updatePageContent(report);
		
		CrCompany company = companyService.getById(report.getCompId());
		if (company == null) {
			xes.setCode(500);
			xes.setMessage("未找到管理人。【管理人ID：" + report.getCompId() + "】");
			return xes;
		}

		XmtTemplate template = null;
		DocumentMapping mapping = null;
		IniReader config = null;
		try {
			String TPL_PATH = this.getTemplatePath(report);
			String templateFilePath = StorageGate.makePath(TPL_PATH, "Normal_tpl.xml");
			template = this.loadTemplate(templateFilePath);
			reportImport.addTemplate(templateFilePath, template);

			String mapingFilePath = StorageGate.makePath(TPL_PATH, "Normal.map");
			mapping = this.loadMapping(mapingFilePath);
			reportImport.addMapping(mapingFilePath, mapping);

			String iniFilePath = StorageGate.makePath(TPL_PATH, "template.ini");
			config = this.loadTemplateConfig(iniFilePath);
			// Settings from template.ini are applied to the mapping before it is used for the
			// import.
			this.syncFromTemplateIni(config, mapping);
			reportImport.addTemplateConfig(iniFilePath, config);
		} catch (Exception e) {
			logger.error("读取模板文件失败。");
			e.printStackTrace();
			HtmlProcessResponse resqs = new HtmlProcessResponse();
			resqs.setCode(500);
			resqs.setMessage("读取模板文件失败：" + e.getMessage());
			return resqs;
		}
		
		// template and config are non-null here because any load failure has already returned a
		// 500 response.
		String schemaDir = template.getInstance().getActiveDts().getOfficeSchema();
		TaxonomySet set = this.loadTaxonomy(schemaDir, config);
		reportImport.addTaxonomy(schemaDir, set);
		
		HtmlProcessResponse checkRes = reportImport.doImportByZS(report, company, request);	
		if(checkRes != null && checkRes.getCode()==200) {
			// Only a report still in status "0" moves to "1" after a successful import; a failure
			// to save is logged and the import response is still returned.
			if("0".equals(report.getStatus())) {
				report.setStatus("1");
				try {
				reportService.saveOrUpdate(report);
				}catch (Exception e) {
					logger.error("更新报告状态时，发生异常。");
					e.getMessage();
				}
			}
		}
			
		return checkRes;
	}
	
}
