/*
 * Exercises the ImportFile job against real folders. setUp writes a one-concept schema, an empty
 * mapping and a page list into a fresh template folder under the report home, builds an in-memory
 * report and creates its data folder; tearDown deletes both folders. Four tests push a file
 * through CommonInputProcessor via importFile and read the request's result map, whose outcome
 * differs by the file's extension and, for an instance, by its entity identifier against the
 * company code. The last test drives XbrlInputProcessor directly over an HtmlReport assembled with
 * HtmlReportFixture's helpers, then reads back the page JSON it saved.
 */
package net.obsavex.cloud.html.data;

import static net.obsavex.cloud.html.validation.HtmlReportFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.HtmlReportFixture;
import net.obsavex.cloud.server.WordReportServer;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.DefaultPasswdToken;
import net.obsavex.xbrl.core.XbrlLoader;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.mapping.DocumentMapping;

/**
 * Importing a file into the report pages: the pooled ImportFile processor WordReportServer registers
 * (CommonInputProcessor) picks the input processor by the file's extension, and XbrlInputProcessor writes
 * the facts of an instance into the page JSON of the data folder, as HtmlProcessReportImport joins it.
 */
public class ImportFileJobsTest {
	/**
	 * Target namespace shared by the schema written in setUp and the instances built by
	 * instance(), so the t: prefix in both names the same concept.
	 */
	static final String NS = "http://t.example/2023";

	/**
	 * Per-test folders and model objects, rebuilt in setUp; the report's id and its template's id
	 * and relative path all equal the same key as the template folder's name.
	 */
	File templateDir;
	File dataDir;
	CrReport report;
	CrCompany company;

	@Before
	public void setUp() throws IOException {
		// The nanoTime suffix gives each run its own folder and report id, so a run that failed
		// before tearDown cannot collide with the next one.
		String key = "htest" + System.nanoTime();
		templateDir = new File(SystemConfig.getReportHome(), key);
		templateDir.mkdirs();
		// The schema declares the single string concept CompanyName with a duration period, which
		// the instance's context c1, with a start and an end date, fits.
		write(new File(templateDir, "t.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
				+ " xmlns:xbrli='http://www.xbrl.org/2003/instance' xmlns:t='" + NS + "' targetNamespace='" + NS + "'>"
				+ "<xs:element name='CompanyName' type='xbrli:stringItemType' substitutionGroup='xbrli:item'"
				+ " xbrli:periodType='duration'/></xs:schema>");
		// Normal.map is an empty mapping root; Normal.page lists CompanyName as the only mapping
		// of page p1, the page every import request targets.
		write(new File(templateDir, "Normal.map"), "<mapping/>");
		write(new File(templateDir, "Normal.page"), "{\"p1\":[\"CompanyName\"]}");

		// Type, template and report are plain objects, with no database behind them; the end date
		// matches the period end of the instances built below.
		CrReportType type = new CrReportType();
		type.setId("NB");
		CrTemplate template = new CrTemplate();
		template.setId(key);
		template.setRelativePath(key);
		template.setReportType(type);
		report = new CrReport();
		report.setId(key);
		report.setCompId("htest");
		report.setEndDate(java.sql.Date.valueOf("2023-12-31"));
		report.setTemplateId(template);
		company = new CrCompany();
		// Company code 600000 is the identifier an accepted instance carries;
		// anInstanceOfAnotherEntityIsRefused sends 999999 against it.
		company.setNeeqCode("600000");
		// The data folder is taken from the report itself (index 0), so the tests read the same
		// path the processors write to.
		dataDir = new File(report.getDataPath(0));
		dataDir.mkdirs();
	}

	@After
	public void tearDown() throws IOException {
		// Both folders are removed even when a test fails, because the template folder sits under
		// the shared report home rather than a temporary folder.
		FileUtils.deleteDirectory(templateDir);
		FileUtils.deleteDirectory(dataDir);
	}

	/**
	 * Builds a minimal instance with one duration context c1 for the given entity identifier and
	 * one CompanyName fact holding name; its 2023 period ends on the report's end date.
	 */
	static String instance(String identifier, String name) {
		return "<xbrli:xbrl xmlns:xbrli='http://www.xbrl.org/2003/instance' xmlns:t='" + NS + "'>"
				+ "<xbrli:context id='c1'><xbrli:entity><xbrli:identifier scheme='http://www.sse.com.cn'>" + identifier
				+ "</xbrli:identifier></xbrli:entity><xbrli:period><xbrli:startDate>2023-01-01</xbrli:startDate>"
				+ "<xbrli:endDate>2023-12-31</xbrli:endDate></xbrli:period></xbrli:context>"
				+ "<t:CompanyName contextRef='c1'>" + name + "</t:CompanyName></xbrli:xbrl>";
	}

	/**
	 * Runs one file through a new CommonInputProcessor and returns the request, which also serves
	 * as the response: process writes the outcome into its result map and flags such as
	 * isInitLevel2. The server context is set before process. The upload carries no content type,
	 * so the file name's extension is what tells in.xml, in.xlsx, in.docx and in.txt apart.
	 */
	ImportRequestResponse importFile(String fileName, byte[] content) {
		CommonInputProcessor processor = new CommonInputProcessor();
		processor.setServerContext(new WordReportServer(new StartupParams()));
		assertEquals(ProcessType.ImportFile, processor.getProcessType());
		ImportRequestResponse request = new ImportRequestResponse();
		request.setReport(report);
		request.setCompany(company);
		request.setPageId("p1");
		request.setOfficeFile(new MockMultipartFile("file", fileName, null, content));
		processor.process(request);
		return request;
	}

	@Test
	public void anInstanceOfAnotherEntityIsRefused() {
		// The refusal is reported through the message while result stays TRUE, so callers must
		// read both fields.
		Map<String, Object> result = importFile("in.xml", instance("999999", "Other").getBytes(StandardCharsets.UTF_8)).getResult();

		assertEquals(Boolean.TRUE, result.get("result"));
		assertEquals("报告主体不同，导入实例文档选择有误", result.get("message"));
	}

	@Test
	public void anExcelFileNeedsTheTemplateWorkbook() throws IOException {
		// A one-cell workbook suffices, because the import is expected to stop at the missing
		// Excel template before reading any cells.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			workbook.createSheet("s").createRow(0).createCell(0).setCellValue("Acme Ltd");
			workbook.write(out);
		}
		Map<String, Object> result = importFile("in.xlsx", out.toByteArray()).getResult();

		assertEquals(Boolean.FALSE, result.get("result"));
		// Only the fixed prefix of the message is checked; anything after it may vary.
		assertTrue((String) result.get("message"), ((String) result.get("message")).startsWith("导入Excel的模板文件不存在！"));
	}

	@Test
	public void aWordFileGoesToTheWordProcessor() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("Acme Ltd");
			doc.write(out);
		}
		ImportRequestResponse request = importFile("in.docx", out.toByteArray());

		assertEquals(Boolean.TRUE, request.getResult().get("result"));
		assertNull(request.getResult().get("message"));
		// Without a type code the Word import may replace the report's instance.
		assertTrue(request.isInitLevel2());
	}

	@Test
	public void otherFilesAreNotSupported() {
		// A one-byte file named in.txt; the expected message quotes the file name back.
		Map<String, Object> result = importFile("in.txt", new byte[] { 1 }).getResult();

		assertEquals(Boolean.FALSE, result.get("result"));
		assertEquals("不支持的文件格式：in.txt", result.get("message"));
	}

	@Test
	public void anInstanceIsImportedIntoThePageJsonOfItsPage() throws IOException {
		// Builds by hand what an import assembles: data and template paths with trailing
		// separators, the report id, a template whose active DTS is t.xsd, a CompanyName to
		// t:CompanyName mapping, the taxonomy loaded from the same schema, and the end date and
		// default identifier the instance must agree with.
		HtmlReport htmlReport = new HtmlReport();
		htmlReport.setDataPath(dataDir.getPath() + File.separator);
		htmlReport.setTemplatePath(templateDir.getPath() + File.separator);
		htmlReport.setReportId(report.getId());
		File schema = new File(templateDir, "t.xsd");
		htmlReport.setTemplate(HtmlReportFixture.template(schema));
		DocumentMapping mapping = new DocumentMapping();
		mapping.appendChild(HtmlReportFixture.item(mapping, "CompanyName", "t:CompanyName"));
		htmlReport.setMapping(mapping);
		XbrlLoader loader = new XbrlLoader();
		loader.load(schema.getPath());
		htmlReport.setTaxonomySet(loader.getActiveDTS());
		ReportSetting setting = new ReportSetting();
		setting.setReportEndDate("2023-12-31");
		setting.setDefaultIdentifier("600000");
		htmlReport.setReportSetting(setting);

		// The processor takes the report's password token; the instance is fed as an in-memory
		// stream whose system id is a bare file name, and process targets page p1 with the flag
		// set to true.
		XbrlInputProcessor processor = new XbrlInputProcessor(report.createPasswdToken());
		processor.setHtmlReport(htmlReport);
		XbrlInputSource input = new XbrlInputSource();
		input.setSystemId("in.xml");
		input.setByteStream(new ByteArrayInputStream(instance("600000", "Acme Ltd").getBytes(StandardCharsets.UTF_8)));
		processor.setInstanceSource(input);
		processor.process("p1", true);

		// A null error message means the import completed.
		assertNull(processor.getErrorMesssage());
		// The page gets a control for each mapping Normal.page lists for it, numbered from 1, and is saved;
		// the fact values reach them through the contexts the engine builds (ContextBuilder), not asserted.
		ValueDocument page = ValueDocument.fromJsonFile(new DefaultPasswdToken(), new File(dataDir, "p1.json").getPath());
		// Reading back with a default token gives one top control, id 1 for CompanyName, because
		// Normal.page lists exactly one mapping for p1.
		assertEquals("1", page.getContentControlFromName("CompanyName").getId());
		assertEquals(1, page.getTopControls().size());
	}
}
