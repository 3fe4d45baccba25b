/*
 * Checks rules the XBRL instance build rests on, using the report, context, template folder and
 * data folder of HtmlReportFixture. Most tests write p1.json, reset the report's page list, run
 * validateReportAsync and then read the validation result or the instance serialized by saved(). A
 * test that compares two builds takes a fresh report and context before the second, because the
 * first build leaves its instance in ctx. The last two tests drive SectionRowCache and
 * SerialItemContext directly, without a build.
 */
package net.obsavex.cloud.html.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;

import org.junit.Test;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;

/**
 * The rules the instance build (HtmlReport.buildValidationBuilder -> XbrlInstanceBuilder) rests on: the
 * report without pages, the template's text character checks, currency expansion (smart currency),
 * empty tuples (output empty tuple), and the section row counts of the builder's SectionRowCache.
 */
public class XbrlBuilderRulesTest extends HtmlReportFixture {

	/**
	 * Writes the page data, then clears the report's page list and adds one page p1 for Revenue,
	 * CompanyName and Holders. Each call therefore leaves exactly one page, whatever an earlier
	 * call added.
	 */
	void page(String json) throws IOException {
		write(new File(dataDir, "p1.json"), json);
		report.getPages().clear();
		report.getPages().add(page("p1", "Revenue", "CompanyName", "Holders"));
	}

	/**
	 * Serializes the instance that the last validateReportAsync put into ctx.
	 */
	String saved() throws IOException {
		return xml(ctx.getInstance());
	}

	@Test
	public void aReportWithoutPagesIsNotBuilt() {
		// With no pages the build stops at its first check: the result carries the no-content
		// message and ctx gets no instance.
		report.getPages().clear();

		report.validateReportAsync(ctx);

		assertTrue(ctx.getValidateResult().toJson().contains("未发现报告内容！"));
		assertNull(ctx.getInstance());
	}

	@Test
	public void theTemplateTextChecksReportRepeatedSignsAndSpaces() throws IOException {
		// The context is built from template ini settings that turn on the repeated-character and
		// empty-character checks. "Acme!! Ltd" breaks both, with the doubled ! and the space. One
		// message names both faults, and it counts as fatal.
		ctx = newContext(ini("[common]\nCHECK_REPEAT_CHAR=true\nCHECK_EMPTY_CHAR=true\n"));
		page("[{\"id\":\"1\",\"map\":\"CompanyName\",\"val\":\"Acme!! Ltd\"}]");

		report.validateReportAsync(ctx);

		assertTrue(ctx.getValidateResult().toJson(),
				ctx.getValidateResult().toJson().contains("不能出现连续的符号：!，并且不能出现空格."));
		assertTrue(ctx.getValidateResult().hasFatalError());
	}

	@Test
	public void withoutTheTemplateTextChecksTheSameTextPasses() throws IOException {
		// The same text under the fixture's default context raises no error and reaches the
		// instance as it was written.
		page("[{\"id\":\"1\",\"map\":\"CompanyName\",\"val\":\"Acme!! Ltd\"}]");

		report.validateReportAsync(ctx);

		assertFalse(ctx.getValidateResult().toJson(), ctx.getValidateResult().hasError());
		assertTrue(saved().contains(">Acme!! Ltd</t:CompanyName>"));
	}

	@Test
	public void currencyTextIsExpandedOnlyWithSmartCurrency() throws IOException {
		// 12.5 in units of ten thousand yuan is 12.5 × 10000 = 125000 once expanded. The first
		// build runs without smart currency and is kept as plain.
		page("[{\"id\":\"1\",\"map\":\"Revenue\",\"val\":\"12.5万元\"}]");
		report.validateReportAsync(ctx);
		String plain = saved();

		// A new report and a new context keep the second build from reusing the first build's
		// instance.
		report = newReport();
		page("[{\"id\":\"1\",\"map\":\"Revenue\",\"val\":\"12.5万元\"}]");
		ctx = newContext(null);
		ctx.setSmartProcessCurrency(true);
		report.validateReportAsync(ctx);

		// Either form of 125000 is accepted, since the value may be written with or without a
		// trailing .0.
		assertTrue(saved(), saved().contains(">125000.0</t:Revenue>") || saved().contains(">125000</t:Revenue>"));
		assertFalse(plain, plain.contains(">125000"));
	}

	/**
	 * Builds the Holders tuple for concept t:HolderTuple with its single item HolderName, against
	 * the given mapping, so each new report gets nodes of its own.
	 */
	MapTuple holders(DocumentMapping mapping) {
		MapTuple tuple = new MapTuple(mapping);
		tuple.setName("Holders");
		tuple.setConcept("t:HolderTuple");
		tuple.appendChild(item(mapping, "HolderName", "t:HolderName"));
		return tuple;
	}

	@Test
	public void anEmptyTupleIsKeptOnlyWhenEmptyTuplesAreOutput() throws IOException {
		report.getMapping().appendChild(holders(report.getMapping()));
		// The tuple's only child has an empty value, so the tuple carries no fact. By default it
		// is left out of the instance.
		page("[{\"id\":\"3\",\"map\":\"Holders\"},{\"id\":\"4\",\"pid\":\"3\",\"map\":\"HolderName\",\"val\":\"\"}]");
		report.validateReportAsync(ctx);
		assertFalse(saved(), saved().contains("HolderTuple"));

		report = newReport();
		report.getMapping().appendChild(holders(report.getMapping()));
		page("[{\"id\":\"3\",\"map\":\"Holders\"},{\"id\":\"4\",\"pid\":\"3\",\"map\":\"HolderName\",\"val\":\"\"}]");
		ctx = newContext(null);
		ctx.setOutputEmptyTuple(true);
		report.validateReportAsync(ctx);
		assertTrue(saved(), saved().contains("HolderTuple"));
	}

	@Test
	public void sectionRowsAreCountedOnlyForRegisteredSections() {
		// Only sections given to addSection are counted. The increment on other is ignored, so
		// after two increments registered has a count and other has none.
		SectionRowCache cache = new SectionRowCache(null, null);
		MapSection registered = new MapSection();
		MapSection other = new MapSection();
		cache.addSection(registered);

		cache.increment(registered, 1);
		cache.increment(registered, 2);
		cache.increment(other, 5);

		assertTrue(cache.hasSectionCount(registered));
		assertFalse(cache.hasSectionCount(other));
	}

	@Test
	public void everyNumericFactGetsTheConfiguredDefaultDecimals() throws IOException {
		// The schema gains a monetary item Cost, and template.ini sets custom_default_decimals to
		// -2. The report is made again after both writes, so it reads them.
		write(new File(templateDir, "t.xsd"), SCHEMA.replace("</xs:schema>", "<xs:element name='Cost' id='t_Cost'"
				+ " type='xbrli:monetaryItemType' substitutionGroup='xbrli:item' xbrli:periodType='duration'/></xs:schema>"));
		write(new File(templateDir, "template.ini"), "[xbrl]\ncustom_default_decimals=-2\n");
		report = newReport();
		report.getMapping().appendChild(item(report.getMapping(), "Cost", "t:Cost"));
		write(new File(dataDir, "p1.json"), "[{\"id\":\"1\",\"map\":\"Revenue\",\"val\":\"1200\"},"
				+ "{\"id\":\"2\",\"map\":\"Cost\",\"val\":\"800\"}]");
		report.getPages().add(page("p1", "Revenue", "Cost"));

		report.validateReportAsync(ctx);

		String xml = saved();
		// (?s) lets .* cross line breaks, so the decimals attribute is found on the Revenue
		// element anywhere in the serialized instance.
		assertTrue(xml, xml.matches("(?s).*<t:Revenue [^>]*decimals=\"-2\".*"));
		assertTrue(xml, xml.matches("(?s).*<t:Cost [^>]*decimals=\"-2\".*"));
	}

	@Test
	public void aSecondCustomDocumentGetsItsSerialItemsAfterTheFirstIsReleased() {
		final MapItem holder = item(report.getMapping(), "Holder", "t:HolderName");
		// The section reports the Holder item as its one serial concept and answers true, so
		// Prepare collects that document's Holder controls.
		MapSection section = new MapSection(report.getMapping()) {
			@Override
			public boolean containsSerialConcepts(HashSet<MapItemType> items) {
				items.add(holder);
				return true;
			}
		};
		XbrlLoader loader = new XbrlLoader();
		loader.load(new File(templateDir, "t.xsd").getPath());
		XbrlInstance instance = new XbrlInstance("xbrli", "xbrl", "http://www.xbrl.org/2003/instance", null);
		instance.setOwnerDTS(loader.getActiveDTS());
		SerialItemContext serials = new SerialItemContext(new WordDocument(), new XbrlInstanceBuilder(report, instance));
		WordDocument first = new WordDocument();
		first.appendChild(first.createContentControl("Holder"));
		WordDocument second = new WordDocument();
		second.appendChild(second.createContentControl("Holder"));

		// The calls run in the order prepare first, release first, prepare second. Exactly one
		// control must then remain, owned by second, which shows the release dropped first's
		// controls before second's were added.
		serials.Prepare(section, first);
		serials.releaseCustomSection(first);
		serials.Prepare(section, second);

		assertEquals(1, serials.getControls().size());
		assertEquals(second, serials.getControls().keySet().iterator().next().getOwnerDocument());
	}
}
