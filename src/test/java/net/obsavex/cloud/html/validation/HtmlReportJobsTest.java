/*
 * Drives HtmlReport's validation and Word jobs over the fixture's report and context, then asserts
 * on what each job leaves behind: the validate result, storage entries, the instance, Word
 * documents and parameters in the context, and marker files in the data and SSCC folders. Some
 * tests swap in a context with an INI: skip-json-process-mode decides whether ZIP packages are
 * checked directly, and EXPORT_WORD_NAME sets the pattern for exported file names. Most Word tests
 * first write a one-paragraph Normal.docx into the template folder.
 */
package net.obsavex.cloud.html.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;

import org.junit.Test;
import org.xbrl.word.common.protocol.ValidateRequest;

import system.io.IOHelper;

/**
 * The html part's report jobs as the report worker joins them (HtmlReportProcessor.doValidate,
 * exportWord, refreshWord): an HtmlReport over a template, its mapping, the taxonomy the template names
 * and the page JSON files of the data folder, run through validateReportAsync / validateReportDirect /
 * validateZipDirect and exportWord / refreshWord / buildWord.
 */
public class HtmlReportJobsTest extends HtmlReportFixture {

	@Test
	public void validateBuildsTheInstanceFromThePageValuesAndSavesIt() throws IOException {
		report.validateReportAsync(ctx);

		// The result JSON is passed as the message so a failing assertion shows every finding.
		assertFalse(ctx.getValidateResult().toJson(), ctx.getValidateResult().hasError());
		// The instance is named from the setting (identifier, .SS for the SSE scheme, type, end date)
		// and saved in the builder's storage; its facts hold the page values, numbers normalised.
		String entry = "http://zip.local/instance/" + INSTANCE_NAME;
		assertTrue(ctx.getStorage().getEntryNames().toString(), ctx.getStorage().getEntryNames().contains(entry));
		String saved = IOHelper.toString(ctx.getStorage().getEntry(entry));
		assertTrue(saved, saved.contains(">1234.50</t:Revenue>"));
		assertTrue(saved, saved.contains(">Acme Ltd</t:CompanyName>"));
		assertTrue(saved, saved.contains("t.xsd"));
		// Two facts, one for each mapped control on p1.
		assertEquals(2, ctx.getInstance().getAllFacts(true).size());
	}

	@Test
	public void validateDirectValidatesTheGivenInstanceUnderTheTemplateReportType() throws IOException {
		// The instance is loaded against the DTS built from t.xsd so its single Revenue fact of
		// 10.00 with two decimals resolves to the schema's concept.
		XbrlLoader loader = new XbrlLoader();
		loader.load(new File(templateDir, "t.xsd").getPath());
		File instanceFile = tmp.newFile("in.xml");
		write(instanceFile, "<xbrli:xbrl xmlns:xbrli='http://www.xbrl.org/2003/instance' xmlns:t='" + NS + "'>"
				+ "<t:Revenue contextRef='c1' unitRef='u1' decimals='2'>10.00</t:Revenue></xbrli:xbrl>");
		XbrlLoader instanceLoader = XbrlLoader.create(loader.getActiveDTS());
		instanceLoader.load(instanceFile.getPath());
		ctx.setInstance(XbrlHelper.getXbrlInstance(instanceLoader.getDocument(instanceFile.getPath())));
		// An empty request, and setting type OTHER: the expected instance name still carries NB,
		// which therefore comes from the template, not from the setting.
		ctx.setValidateRequest(new ValidateRequest());
		report.getReportSetting().setReportType("OTHER");

		report.validateReportDirect(ctx);

		assertTrue(ctx.getValidateResult().isStarted());
		assertFalse(ctx.getValidateResult().toJson(), ctx.getValidateResult().hasError());
		assertEquals("http://zip.local/instance/" + INSTANCE_NAME, ctx.getValidateResult().getInstanceFile());
	}

	/**
	 * With no instance in the context, the direct validation is expected to throw instead of
	 * building one from the pages.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void validateDirectNeedsAnInstance() {
		report.validateReportDirect(ctx);
	}

	@Test
	public void validateZipDirectChecksEachUnhandledPackageAndMarksItDone() throws IOException {
		// Mode SSF has validateZipDirect check the packages itself; each package gets a sidecar
		// JSON naming the SSCC output folder and a successful precheck.
		ctx = newContext(ini("[common]\nskip-json-process-mode=SSF\n"));
		File sscc = tmp.newFolder("sscc");
		File good = new File(dataDir, "a.zip");
		// a.zip holds an instance entry and b.zip only a text file, so one should pass and the
		// other fail with the not-found message.
		zip(good, "a/instance.xml", "<xbrli:xbrl xmlns:xbrli='http://www.xbrl.org/2003/instance'/>");
		File empty = new File(dataDir, "b.zip");
		zip(empty, "readme.txt", "no instance");
		for (File z : new File[] { good, empty })
			write(new File(z.getPath() + ".json"), "{\"ssccPath\":\"" + sscc.getPath() + "\",\"precheckResult\":\"success\"}");

		assertTrue(report.validateZipDirect(ctx));

		// Each outcome is written as <zip>.<status>.ok in the SSCC folder holding the status word,
		// a failure also gets <zip>.error with its message, and every package gets a .done marker
		// in the data folder whether or not it passed.
		assertEquals("pass", read(new File(sscc, "a.zip.pass.ok")));
		assertEquals("error", read(new File(sscc, "b.zip.error.ok")));
		assertTrue(read(new File(sscc, "b.zip.error")).contains("未找到上传的实例文档文件"));
		assertTrue(new File(dataDir, "a.zip.done").exists());
		assertTrue(new File(dataDir, "b.zip.done").exists());
	}

	@Test
	public void validateZipDirectLeavesOtherTemplatesToThePageBuild() throws IOException {
		zip(new File(dataDir, "a.zip"), "a.xml", "<x/>");
		write(new File(dataDir, "a.zip.json"), "{\"ssccPath\":\"" + dataDir.getPath() + "\"}");
		// Mode NONE: the method returns false and writes no .done marker, leaving the package to
		// the page build.
		ctx = newContext(ini("[common]\nskip-json-process-mode=NONE\n"));

		assertFalse(report.validateZipDirect(ctx));
		assertFalse(new File(dataDir, "a.zip.done").exists());
	}

	@Test
	public void exportWordBuildsTheInstanceFillsTheTemplateAndNamesTheFiles() throws IOException {
		docx(new File(templateDir, "Normal.docx"), "Revenue");
		// The pattern mixes a report parameter, the end date and a fact: stock code 600000, end
		// date 2023-12-31 and the CompanyName fact give the name recorded under the word key of
		// namejson.json.
		ctx = newContext(ini("[common]\nEXPORT_WORD_NAME={STOCK_CODE}_{REPORT_END_DATE}_{t:CompanyName}.docx\n"));

		report.exportWord(ctx, false, true);

		assertFalse(ctx.getValidateResult().toJson(), ctx.getValidateResult().hasError());
		assertNotNull(ctx.getExportedDocument());
		assertTrue(xml(ctx.getInstance()).contains(">1234.50</t:Revenue>"));
		// The export names are resolved from the report parameters and the facts just built.
		String names = read(new File(dataDir, "namejson.json"));
		assertTrue(names, names.contains("\"word\":\"600000_2023-12-31_Acme Ltd.docx\""));
	}

	@Test
	public void exportSummaryWithoutItsTemplateOnlyWarns() {
		// A summary export without its template is expected to add only a warning, so hasError
		// stays false.
		report.exportWord(ctx, true);

		assertTrue(ctx.getValidateResult().toJson().contains("未找到摘要模板不能转换！"));
		assertFalse(ctx.getValidateResult().hasError());
	}

	@Test
	public void refreshAndBuildWordFillTheWordTemplateFromTheBuiltInstance() throws IOException {
		// Validation runs first so the context holds a built instance for the Word refresh to fill
		// from.
		report.validateReportAsync(ctx);
		File docx = new File(templateDir, "Normal.docx");
		docx(docx, "Revenue");

		// The report id is set after validation and before refreshWord, which is expected to copy
		// it into the parameters as REPORT_ID.
		report.setReportId("R1");

		report.refreshWord(docx.getPath(), ctx);
		assertNotNull(ctx.getWordDocument());
		// The Word data queries get the report's parameters.
		assertEquals("R1", ctx.getXdbParams().get("REPORT_ID"));
		assertEquals("600000", ctx.getXdbParams().get("STOCK_CODE"));

		// buildWord runs on the same context after refreshWord and is expected to leave an
		// exported document and no errors.
		report.buildWord(ctx, false, true);
		assertNotNull(ctx.getExportedDocument());
		assertFalse(ctx.getValidateResult().toJson(), ctx.getValidateResult().hasError());
	}

	@Test
	public void exportWordNamesFilesFromTheReportEndDateHeldAsADate() throws IOException {
		docx(new File(templateDir, "Normal.docx"), "Revenue");
		// Here the end date is a java.sql.Date in the parameters rather than the setting's string,
		// and #yyyyMMdd formats it, so 2023-12-31 becomes 20231231.
		ctx = newContext(ini("[common]\nEXPORT_WORD_NAME={STOCK_CODE}_{REPORT_INFO@report_end_date#yyyyMMdd}.docx\n"));
		ctx.getXdbParams().setReportEndDate(java.sql.Date.valueOf("2023-12-31"));

		report.exportWord(ctx, false, true);

		assertFalse(ctx.getValidateResult().toJson(), ctx.getValidateResult().hasError());
		String names = read(new File(dataDir, "namejson.json"));
		assertTrue(names, names.contains("\"word\":\"600000_20231231.docx\""));
	}
}
