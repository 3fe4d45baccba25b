/*
 * Shared base for the validation tests. Each test gets a temporary template folder holding a
 * four-concept schema, a data folder holding page p1's JSON with a Revenue and a CompanyName
 * value, an HtmlReport wired to both folders and a processing context with no template INI.
 * Subclasses call newReport, page and newContext to rebuild pieces with other settings. The static
 * helpers write text, ZIP and Word files or render a built instance back to XML for assertions;
 * template and item are public so tests in other packages can assemble a report by hand.
 */
package net.obsavex.cloud.html.validation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.server.WordReportServer;
import net.obsavex.cloud.word.model.report.DefaultPasswdToken;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtFile;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapItem;

/**
 * A report as HtmlReportProcessor.doValidate sets it up: template naming the taxonomy schema, the mapping of
 * the page items to its concepts, the report setting, and the page JSON in the data folder.
 */
public abstract class HtmlReportFixture {
	/**
	 * Namespace bound to the t: prefix in the schema and in the concept names the mapping uses,
	 * such as t:Revenue.
	 */
	static final String NS = "http://t.example/2023";
	/**
	 * Revenue is a monetary item and CompanyName a string item, both with duration periods;
	 * HolderTuple is a tuple and HolderName a string item, and neither is named by the default
	 * mapping or page.
	 */
	static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
			+ " xmlns:xbrli='http://www.xbrl.org/2003/instance' xmlns:t='" + NS + "' targetNamespace='" + NS + "'>"
			+ "<xs:element name='Revenue' id='t_Revenue' type='xbrli:monetaryItemType' substitutionGroup='xbrli:item'"
			+ " xbrli:periodType='duration'/>"
			+ "<xs:element name='CompanyName' id='t_CompanyName' type='xbrli:stringItemType' substitutionGroup='xbrli:item'"
			+ " xbrli:periodType='duration'/>"
			+ "<xs:element name='HolderTuple' id='t_HolderTuple' substitutionGroup='xbrli:tuple'/>"
			+ "<xs:element name='HolderName' id='t_HolderName' type='xbrli:stringItemType' substitutionGroup='xbrli:item'"
			+ " xbrli:periodType='duration'/></xs:schema>";
	/**
	 * The instance file name the tests expect to be derived from newReport's setting: default
	 * identifier 600000, report type NB and end date 2023-12-31.
	 */
	static final String INSTANCE_NAME = "CN_600000.SS_NB_2023-12-31.xml";

	/**
	 * Rule-managed folder, so the template and data folders and every file made by ini are deleted
	 * after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File templateDir;
	File dataDir;
	HtmlReport report;
	HtmlProcessContext ctx;

	@Before
	public void setUp() throws IOException {
		templateDir = tmp.newFolder("template");
		dataDir = tmp.newFolder("data");
		write(new File(templateDir, "t.xsd"), SCHEMA);
		// Control id 1 maps to Revenue with the formatted text 1,234.50 and id 2 to CompanyName;
		// page p1's mapping set names the same two items.
		write(new File(dataDir, "p1.json"),
				"[{\"id\":\"1\",\"map\":\"Revenue\",\"val\":\"1,234.50\"},{\"id\":\"2\",\"map\":\"CompanyName\",\"val\":\"Acme Ltd\"}]");
		report = newReport();
		report.getPages().add(page("p1", "Revenue", "CompanyName"));
		// The default context has no INI; tests that need INI settings replace ctx with
		// newContext(ini(...)).
		ctx = newContext(null);
	}

	/** The report as HtmlReportProcessor.doValidate sets it up (template, mapping, setting, data folder). */
	HtmlReport newReport() {
		XmtTemplate template = template(new File(templateDir, "t.xsd"));
		template.setReportType("NB");

		DocumentMapping mapping = new DocumentMapping();
		mapping.appendChild(item(mapping, "Revenue", "t:Revenue"));
		mapping.appendChild(item(mapping, "CompanyName", "t:CompanyName"));

		// The setting supplies the period, report type and default entity (identifier and scheme)
		// that the instance is built under.
		ReportSetting setting = new ReportSetting();
		setting.setReportEndDate("2023-12-31");
		setting.setReportStartDate("2023-01-01");
		setting.setReportType("NB");
		setting.setDefaultIdentifier("600000");
		setting.setDefaultScheme("http://www.sse.com.cn");

		HtmlReport r = new HtmlReport();
		r.setTemplate(template);
		r.setMapping(mapping);
		r.setReportSetting(setting);
		// Both paths are given a trailing separator, the same form the tests use when building an
		// HtmlReport by hand.
		r.setDataPath(dataDir.getPath() + File.separator);
		r.setTemplatePath(templateDir.getPath() + File.separator);
		return r;
	}

	/** A template whose one active DTS is the schema file. */
	public static XmtTemplate template(File schema) {
		// Fills the template's DTS list directly: one DTS flagged active, holding one file entry
		// whose official path is the schema file.
		XmtTemplate template = new XmtTemplate();
		XmtDts dts = new XmtDts(template.getInstance());
		dts.active = true;
		XmtFile file = new XmtFile(dts);
		file.officialFile = schema.getPath();
		dts.getFiles().add(file);
		template.getInstance().getAllDts().add(dts);
		return template;
	}

	/**
	 * Creates an item owned by mapping without adding it, so callers still append it with
	 * appendChild; name is the page-side map name and concept the prefixed concept.
	 */
	public static MapItem item(DocumentMapping mapping, String name, String concept) {
		MapItem item = new MapItem(mapping);
		item.setName(name);
		item.setConcept(concept);
		return item;
	}

	/** A page as HtmlReportProcessor.loadHtmlPages reads it from the data folder. */
	HtmlPage page(String pageId, String... mapNames) {
		// The data path comes from report, so newReport must have run first; the document is read
		// from dataDir/<pageId>.json, which setUp writes beforehand, and duplicate map names
		// collapse in the set.
		HtmlPage page = new HtmlPage();
		page.setPageId(pageId);
		page.setDataPath(report.getDataPath());
		page.setPageMapping(new HashSet<String>(Arrays.asList(mapNames)));
		page.setDocument(ValueDocument.fromJsonFile(new DefaultPasswdToken(), new File(dataDir, pageId + ".json").getPath()));
		return page;
	}

	/**
	 * A null ini leaves both the TEMPLATE.INI parameter and the template INI unset; otherwise the
	 * same reader is stored in both. Stock code 600000 matches the setting's default identifier.
	 */
	HtmlProcessContext newContext(IniReader ini) {
		HtmlProcessContext c = new HtmlProcessContext();
		c.setServerContext(new WordReportServer(new StartupParams()));
		XdbParams params = new XdbParams();
		params.setStockCode("600000");
		if (ini != null)
			params.put("TEMPLATE.INI", ini);
		c.setXdbParams(params);
		c.setTemplateIni(ini);
		c.setTemplatePath(templateDir.getPath() + File.separator);
		return c;
	}

	/**
	 * Creates or overwrites the file with UTF-8 text; the parent folder has to exist already.
	 */
	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Serialises the instance's owner document as UTF-8 so tests can search the XML text for fact
	 * values.
	 */
	static String xml(XbrlInstance instance) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		instance.getOwnerDocument().save(out);
		return out.toString("UTF-8");
	}

	/**
	 * Writes INI text, such as a [common] section with one key, to a new temporary file and opens
	 * it as UTF-8.
	 */
	IniReader ini(String text) throws IOException {
		File file = tmp.newFile();
		write(file, text);
		return new IniReader(file.getPath(), "UTF-8");
	}

	/** A one-paragraph Word document, written with POI. */
	static void docx(File file, String text) throws IOException {
		try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
			doc.createParagraph().createRun().setText(text);
			doc.write(out);
		}
	}

	/**
	 * Writes a ZIP with exactly one entry, so the entry's name alone decides whether a package
	 * holds an instance.
	 */
	static void zip(File file, String entry, String text) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
	}
}
