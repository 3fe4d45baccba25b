/*
 * Checks the diff-mode page save against a real stored page file. setUp writes a template folder
 * and a stored p1.json, builds a report that points at them, and adds section Sec1 with its items
 * to the mapping the report worker loads, so the save can find each control's map node. Each test
 * calls saveDiff with the page as the user loaded it and as they sent it. It then reads the page
 * file back through ValueDocument to check the merged values, revisions, row order or caption
 * refs. tearDown removes both folders and the revision rows under the unique key, so tests share
 * no state.
 */
package net.obsavex.cloud.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.AppTestBase;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.DefaultPasswdToken;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.PageSaveContext;

import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;

import system.io.Path;

/**
 * Saving a page's JSON with revisions (CrReportServiceImpl.savePageJson in diff mode ->
 * JsonDocumentProcessor.save): the user's edits between the page they loaded and the page they send are
 * merged into the stored page, each changed control gets a revision with the diff of its text, and the
 * change logs go to cr_report_revision through the report service's revision writer.
 */
public class JsonPageSaveTest extends AppTestBase {
	/**
	 * The page as stored: section control 1 and three children linked to it by pid 1. Name holds
	 * plain text and Note holds HTML. Staff is the control the edits leave alone, so it can show
	 * that unchanged controls get no revision.
	 */
	static final String STORED = "[{\"id\":\"1\",\"map\":\"Sec1\"},{\"id\":\"2\",\"pid\":\"1\",\"map\":\"Name\",\"val\":\"Acme Ltd\"},"
			+ "{\"id\":\"3\",\"pid\":\"1\",\"map\":\"Note\",\"val\":\"<p>Sales rose</p>\"},"
			+ "{\"id\":\"4\",\"pid\":\"1\",\"map\":\"Staff\",\"val\":\"12\"}]";

	@Autowired
	private CrReportServiceI reportService;

	/**
	 * nanoTime makes the key unique for each test instance. The key serves as the template id, the
	 * folder name and the report id, so tearDown deletes only this test's revision rows and
	 * folders.
	 */
	final String key = "htest" + System.nanoTime();
	File templateDir;
	File dataDir;
	CrReport report;
	MapSection section;

	@Before
	public void setUp() throws Exception {
		// The template folder lies under the report home, where the report resolves its template
		// path. Normal.map is an empty mapping, and Normal.page lists Sec1 under page p1.
		templateDir = new File(SystemConfig.getReportHome(), key);
		templateDir.mkdirs();
		write(new File(templateDir, "Normal.map"), "<mapping/>");
		write(new File(templateDir, "Normal.page"), "{\"p1\":[\"Sec1\"]}");
		CrTemplate template = new CrTemplate();
		template.setId(key);
		template.setRelativePath(key);
		report = new CrReport();
		report.setId(key);
		report.setCompId("htest");
		report.setStatus("3");
		report.setTemplateId(template);
		// The data folder is taken from the report itself (index 0), so it is the folder the save
		// writes p1.json to and storedPage reads from.
		dataDir = new File(report.getDataPath(0));
		dataDir.mkdirs();
		write(new File(dataDir, "p1.json"), STORED);

		// The mapping the report worker caches for the template, with the nodes its file holds.
		DocumentMapping mapping = wordService.getServer().getHtmlReportProcessor()
				.loadMapping(Path.combine(report.getTemplatePath(template), "Normal.map"));
		// The nodes are appended to the mapping object that loadMapping returned, not written to
		// Normal.map, which stays an empty mapping element.
		section = new MapSection(mapping);
		section.setName("Sec1");
		section.appendChild(item(mapping, "Name"));
		section.appendChild(item(mapping, "Note"));
		section.appendChild(item(mapping, "Staff"));
		mapping.appendChild(section);
	}

	static MapItem item(DocumentMapping mapping, String name) {
		MapItem item = new MapItem(mapping);
		item.setName(name);
		return item;
	}

	/**
	 * oldData is the page as the user loaded it and newData the page as they send it. Shared data
	 * is an empty array, so only p1 itself changes. The save fills the response map, and the first
	 * test reads isSuccess from it.
	 */
	private PageSaveContext saveDiff(String oldData, String newData) throws Exception {
		PageSaveContext ctx = new PageSaveContext();
		ctx.setPageKey("p1");
		ctx.setReport(report);
		ctx.setResponseJson(new HashMap<String, Object>());
		ctx.setMode("diff");
		ctx.setOldData(oldData);
		ctx.setNewData(newData);
		ctx.setNewShareData("[]");
		reportService.savePageJson(ctx);
		return ctx;
	}

	/**
	 * Reads p1.json back from disk with a default password token, so each assertion sees what the
	 * save wrote, not an object in memory.
	 */
	private ValueDocument storedPage() throws Exception {
		return ValueDocument.fromJsonFile(new DefaultPasswdToken(), new File(dataDir, "p1.json").getPath());
	}

	@After
	public void tearDown() throws IOException {
		// The revision rows are keyed by report id, which is the same unique key, so the delete
		// cannot touch other reports' rows.
		Map<String, Object> params = Collections.<String, Object>singletonMap("id", key);
		baseDao.executeSql("delete from cr_report_revision where report_id = :id", params);
		FileUtils.deleteDirectory(templateDir);
		FileUtils.deleteDirectory(dataDir);
	}

	@Test
	public void editsAreMergedIntoTheStoredPageWithTheirRevisions() throws Exception {
		// Two controls change: Name's plain text gains "Group", and Note's HTML gains " 5%" inside
		// the paragraph. Staff keeps "12".
		PageSaveContext ctx = saveDiff(STORED, STORED.replace("Acme Ltd", "Acme Group Ltd").replace("<p>Sales rose</p>", "<p>Sales rose 5%</p>"));

		// The save counts as failed only when isSuccess is present and false; a missing key
		// passes.
		assertFalse(String.valueOf(ctx.getResponseJson()), Boolean.FALSE.equals(ctx.getResponseJson().get("isSuccess")));
		ValueDocument page = storedPage();
		HtmlControl name = page.getContentControlFromName("Name");
		assertEquals("Acme Group Ltd", name.getValue());
		// plain text: the old text is kept for the revision and the change shown by the text diff
		assertEquals("Acme Ltd", name.getRevision().getDelText());
		assertTrue(name.getRevision().getModifyText(), name.getRevision().getModifyText().contains("Group"));
		// HTML text: the change is marked in the new HTML with the revision label
		HtmlControl note = page.getContentControlFromName("Note");
		assertTrue(note.getRevision().isDiff());
		assertTrue(note.getRevision().getModifyText(), note.getRevision().getModifyText().contains("<ins title=\""));
		assertTrue(note.getRevision().getModifyText(), note.getRevision().getModifyText().contains("5%</ins>"));
		// unchanged controls get no revision
		assertEquals(null, page.getContentControlFromName("Staff").getRevision());

		// The revision rows come from the revision writer after savePageJson returns. The loop
		// therefore polls up to 50 times at 100 ms, about 5 seconds, until both rows are present.
		List<Map> rows = null;
		for (int i = 0; i < 50 && (rows == null || rows.size() < 2); i++) {
			Thread.sleep(100);
			rows = baseDao.findBySql("select page_id, control_tag, old_value, new_value from cr_report_revision"
					+ " where report_id = :id order by control_tag", Collections.<String, Object>singletonMap("id", key));
		}
		// There is one row for each changed control. Ordered by control_tag, Name sorts before
		// Note, so row 0 is Name's. The column keys are read in upper case, as the query result
		// gives them.
		assertEquals(String.valueOf(rows), 2, rows.size());
		assertEquals("Name", rows.get(0).get("CONTROL_TAG"));
		assertEquals("Acme Ltd", rows.get(0).get("OLD_VALUE"));
		assertEquals("Acme Group Ltd", rows.get(0).get("NEW_VALUE"));
		assertEquals("p1", rows.get(0).get("PAGE_ID"));
	}

	@Test
	public void aRowInsertedBeforeUnchangedRowsKeepsItsPlace() throws Exception {
		// A tuple named Row is appended to Sec1, so the controls mapped to Row below are repeated
		// rows of one tuple.
		MapTuple row = new MapTuple(section.getOwnerDocument());
		row.setName("Row");
		section.appendChild(row);
		// Dropping STORED's closing bracket lets rows 5 (A) and 6 (B) be appended in that order.
		// The same text is written as the stored page and passed as the old data.
		String rows = STORED.substring(0, STORED.length() - 1) + ",{\"id\":\"5\",\"pid\":\"1\",\"map\":\"Row\",\"val\":\"A\"},"
				+ "{\"id\":\"6\",\"pid\":\"1\",\"map\":\"Row\",\"val\":\"B\"}]";
		write(new File(dataDir, "p1.json"), rows);
		// The sent page places a new row 8 with value X directly before row 5. Stored A, B must
		// become X, A, B after the merge.
		saveDiff(rows, rows.replace("{\"id\":\"5\"", "{\"id\":\"8\",\"pid\":\"1\",\"map\":\"Row\",\"val\":\"X\"},{\"id\":\"5\""));

		ValueDocument page = storedPage();
		StringBuilder order = new StringBuilder();
		for (HtmlControl c : page.getContentControlsFromName("Row"))
			order.append(c.getValue());
		// Values are joined in document order, so "XAB" shows that X came before the two unchanged
		// rows.
		assertEquals("XAB", order.toString());
	}

	@Test
	public void aCellKeepsBothItsColumnAndRowCaptionRefs() throws Exception {
		// Cell 12 refers to column caption 10 by colRef and to row caption 11 by rowRef. The edit
		// touches only Name, so the cell has to pass through the merge keeping both refs.
		String cells = STORED.substring(0, STORED.length() - 1) + ",{\"id\":\"10\",\"pid\":\"1\",\"map\":\"ColCap\",\"val\":\"2024\"},"
				+ "{\"id\":\"11\",\"pid\":\"1\",\"map\":\"RowCap\",\"val\":\"Cash\"},"
				+ "{\"id\":\"12\",\"pid\":\"1\",\"map\":\"Cell\",\"val\":\"5\",\"colRef\":\"10\",\"rowRef\":\"11\"}]";
		write(new File(dataDir, "p1.json"), cells);
		saveDiff(cells, cells.replace("Acme Ltd", "Acme Group Ltd"));

		ValueDocument page = storedPage();
		assertEquals("Acme Group Ltd", page.getContentControlFromName("Name").getValue());
		HtmlControl cell = page.getContentControlFromName("Cell");
		assertEquals("10", cell.getColRef());
		assertEquals("11", cell.getRowRef());
	}

	@Test
	public void innerCodesConvertBackToRegistrationCodes() throws Exception {
		// One product record with inner code 100001 in stock_code and registration code S12345 in
		// reg_code, built as a DynaBean with just those two String properties.
		BasicDynaClass prods = new BasicDynaClass("prod", null,
				new DynaProperty[] { new DynaProperty("stock_code", String.class), new DynaProperty("reg_code", String.class) });
		DynaBean prod = prods.newInstance();
		prod.set("stock_code", "100001");
		prod.set("reg_code", "S12345");
		// getPrimaryTag is overridden to answer Code for either argument, so Code is the tag this
		// tuple gives for the conversion.
		MapTuple funds = new MapTuple(section.getOwnerDocument()) {
			@Override
			public String getPrimaryTag(boolean recursive) {
				return "Code";
			}
		};
		ValueDocument page = ValueDocument.fromJson(new DefaultPasswdToken(),
				"[{\"id\":\"1\",\"map\":\"Fund\"},{\"id\":\"2\",\"pid\":\"1\",\"map\":\"Code\",\"val\":\"100001\"}]");

		// With the single product and the single tuple, the Code value 100001 is expected to
		// become S12345.
		page.convertInnerCodeAsRegCode(new ProdCollection(Arrays.asList(prod)), Collections.<IMapInfo>singleton(funds));

		assertEquals("S12345", page.getContentControlFromName("Code").getValue());
	}
}
