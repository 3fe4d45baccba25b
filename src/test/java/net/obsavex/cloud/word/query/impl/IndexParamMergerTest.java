/*
 * Builds period contexts and index mergers directly on a fresh IndexQueryImpl and checks the
 * resulting entries through each merger's own paramMap. requestContext lets the engine parse the
 * request-level context; an index-level IndexParamMerger gets its parent from that context and is
 * parsed the same way. The last test checks merger state on its own: parent lookup, and in-place
 * update and removal through putParam.
 */
package net.obsavex.cloud.word.query.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.obsavex.cloud.AppTestBase;
import net.obsavex.cloud.word.query.DefaultIndexParams;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.IndexQueryRequest;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * How the query engine merges index parameters: the period type of the request (or of an index) gives the report
 * year, report type and report_mark_date, counted from a base year that comes from the parent's mark date, a Custom
 * request's own mark date, or the current year; request defaults are filled in; entries set, replaced and removed
 * stay in step between the list and the map.
 */
public class IndexParamMergerTest extends AppTestBase {

	/**
	 * A new processor per test, wired to the application's query server; tearDown closes the
	 * connection it holds.
	 */
	private QueryProcessorImpl processor;
	private IndexQueryImpl engine;

	@Before
	public void setUp() {
		processor = new QueryProcessorImpl();
		processor.setServerContext(wordService.getQueryServer());
		engine = new IndexQueryImpl(processor);
	}

	@After
	public void tearDown() throws Exception {
		processor.getConnection().close();
	}

	/**
	 * Reads arguments as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
	 * on the missing value.
	 */
	private static List<IndexParam> params(String... nameValues) {
		List<IndexParam> list = new ArrayList<IndexParam>();
		for (int i = 0; i < nameValues.length; i += 2)
			list.add(new IndexParam(nameValues[i], nameValues[i + 1]));
		return list;
	}

	private PeriodContext requestContext(String... nameValues) {
		IndexQueryRequest request = new IndexQueryRequest();
		request.setDefaultParams(params(nameValues));
		// The engine is given the same request the context wraps, so the engine and the context
		// see one set of defaults.
		engine.params = request;
		PeriodContext context = new PeriodContext(request);
		engine.parseDefaultParams(context);
		return context;
	}

	/**
	 * Reads only this merger's own map, never the parent's, and gives null for an absent entry.
	 */
	private static String value(IndexParamMerger merger, String name) {
		IndexParam p = merger.paramMap.get(name);
		return p == null ? null : p.getParameterValue();
	}

	@Test
	public void requestPeriodCountsFromThisYearAndDefaultsAreFilled() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		PeriodContext context = requestContext("reportPeriodType", "TM2YGB0701", "data_type_name", "上期");
		assertEquals(Integer.toString(year - 2), value(context, "report_year"));
		assertEquals("GB0701", value(context, "report_type"));
		assertEquals((year - 2) + "-09-30", value(context, "report_mark_date"));
		// The request's "上期" is expected back as "期初|上期".
		assertEquals("期初|上期", value(context, "data_type_name"));
		assertEquals(DefaultIndexParams.CONSOLIDATE_TYPE_NAME.getParameterValue(), value(context, "consolidate_type_name"));
		// Equal sizes show no name is held twice in the list or missing from the map.
		assertEquals(context.params.size(), context.paramMap.size());
	}

	@Test
	public void customPeriodTakesItsYearFromTheMarkDateAndTypeFromTheParams() {
		PeriodContext context = requestContext("reportPeriodType", "Custom", "report_mark_date", "2018-05-05",
				"report_type", "GBAR03");
		assertEquals("2018", value(context, "report_year"));
		// The year comes from the 2018-05-05 mark date, while the mark date itself is replaced by
		// the one GBAR03 gives, 2018-10-31.
		assertEquals("2018-10-31", value(context, "report_mark_date"));
	}

	@Test
	public void indexPeriodCountsFromTheParentMarkDate() {
		PeriodContext parent = requestContext("reportPeriodType", "Custom", "report_year", "2019", "report_type", "GB0301");
		assertEquals("2019-06-30", value(parent, "report_mark_date"));

		// With the parent at 2019-06-30, LastGB0101 is expected to land on the year before,
		// 2018-12-31.
		IndexParamMerger last = new IndexParamMerger(params("reportPeriodType", "LastGB0101"), parent);
		engine.parseDefaultParams(last);
		assertEquals("2018-12-31", value(last, "report_mark_date"));

		IndexParamMerger inherited = new IndexParamMerger(params("reportPeriodType", "Inherited"), parent);
		engine.parseDefaultParams(inherited);
		assertEquals("2019", value(inherited, "report_year"));
		assertEquals("GB0301", value(inherited, "report_type"));
		assertEquals("2019-06-30", value(inherited, "report_mark_date"));
	}

	@Test
	public void entriesStayInStepAndLookupFallsBackToTheParent() {
		IndexParamMerger parent = new IndexParamMerger(params("stock_type", "A"));
		IndexParamMerger child = new IndexParamMerger(params("report_year", "2020"), parent);
		// With false the lookup stays in the child; with true it returns the parent's own
		// IndexParam instance, not a copy.
		assertNull(child.findParam("stock_type", false));
		assertSame(parent.paramMap.get("stock_type"), child.findParam("stock_type", true));

		IndexParam year = child.paramMap.get("report_year");
		child.putParam("report_year", "2021", DefaultIndexParams.REPORT_YEAR);
		// Putting an existing name changes that IndexParam in place rather than adding a second
		// entry.
		assertSame(year, child.paramMap.get("report_year"));
		assertEquals("2021", year.getParameterValue());
		// An empty value removes the entry from both the map and the list.
		child.putParam("report_year", "", DefaultIndexParams.REPORT_YEAR);
		assertNull(child.paramMap.get("report_year"));
		assertEquals(Arrays.asList(), child.params);
	}
}
