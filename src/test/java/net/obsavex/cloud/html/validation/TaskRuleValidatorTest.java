/*
 * Runs TaskRuleValidator against a real database through the Spring context. task inserts one
 * linked set of rows (task, report type, template, its data-table control, report, rule SQL and
 * rule message) under a per-instance key and creates a data table with one row per amount;
 * removeTask deletes all of it after each test. validated builds the instance with
 * validateReportAsync, points the parameters at the task and company, and validates only when init
 * accepts. The tests then count rule messages in the validate result JSON.
 */
package net.obsavex.cloud.html.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * The DB task rules as the report worker runs them after a validation (HtmlReportProcessor: init with the
 * report service, then validate over the context's instance builder): the task's rule SQL, rewritten to the
 * data table of its report type and this company's report, is run on PostgreSQL and each row is judged by
 * the rule's expression.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("001_obsavex/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public class TaskRuleValidatorTest extends HtmlReportFixture {

	// Injected from the Spring context; init receives the report service, and sql runs statements
	// through the DAO.
	@Autowired
	private CrReportServiceI reportService;

	@Autowired
	private BaseDaoI<Object> baseDao;

	// Taking nanoTime modulo 10^9 keeps the key short, e.g. 5000000123456789 gives HT123456789;
	// the rule SQL selects from the key itself, while dataTable is the lower-cased real table
	// holding the rows.
	final String key = "HT" + System.nanoTime() % 1000000000L;
	final String dataTable = "htest_rule_" + key.toLowerCase();

	// Values are bound by position as p0, p1 and so on, so statements write :p0, :p1; one value
	// may appear several times, as :p0 does.
	void sql(String sql, Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i++)
			map.put("p" + i, params[i]);
		baseDao.executeSql(sql, map);
	}

	/** A task of template key, the report R of company C for it, its data table with the amounts. */
	void task(String ruleSql, String expression, String falseLevel, int... amounts) {
		// template_id is the key, linking to cr_template, while tpl_id TPL<key> is what the rule
		// SQL row links to.
		sql("insert into cr_task (task_id, tpl_id, template_id, report_mark_date) values (:p0, :p1, :p0, date '2023-12-31')",
				key, "TPL" + key);
		sql("insert into cr_report_type (type_code) values (:p0)", key);
		sql("insert into cr_template (template_id, report_type) values (:p0, :p0)", key);
		// This control row maps tag key to the real data table, which is how the rule's
		// from-clause naming the key is expected to reach dataTable.
		sql("insert into cr_template_control (template_id, tag_id, table_name) values (:p0, :p0, :p1)", key, dataTable);
		sql("insert into cr_report (report_id, comp_id, task_id, template_id, report_type) values (:p0, :p1, :p2, :p2, :p2)",
				"R" + key, "C" + key, key);
		// The table name is concatenated rather than bound because identifiers cannot be
		// parameters; it is built only from the key.
		sql("create table " + dataTable + " (report_id varchar(64), amount integer)");
		for (int amount : amounts)
			sql("insert into " + dataTable + " (report_id, amount) values (:p0, :p1)", "R" + key, amount);
		// rule_sql is the entity's @Lob column: a large object on PostgreSQL
		sql("insert into cr_task_rule_sql (rule_sql_id, task_tpl_id, rule_sql) values (:p0, :p1, lo_from_bytea(0, convert_to(:p2, 'UTF8')))",
				"S" + key, "TPL" + key, ruleSql);
		// One enabled message for the rule: rows failing the expression get level falseLevel and
		// the quoted text 'amount too small'.
		sql("insert into cr_task_rule_msg (rule_msg_id, rule_sql_id, rule_enabled, rule_expression, false_level, rule_msg_2)"
				+ " values (:p0, :p1, '1', :p2, :p3, :p4)", "M" + key, "S" + key, expression, falseLevel, "'amount too small'");
	}

	@After
	public void removeTask() {
		sql("delete from cr_task_rule_msg where rule_msg_id = :p0", "M" + key);
		// lo_unlink in the where clause frees the large object while matching the row, and the row
		// is deleted only when it returns 1.
		sql("delete from cr_task_rule_sql where rule_sql_id = :p0 and lo_unlink(rule_sql) = 1", "S" + key);
		sql("delete from cr_report where report_id = :p0", "R" + key);
		sql("delete from cr_template_control where template_id = :p0", key);
		sql("delete from cr_template where template_id = :p0", key);
		sql("delete from cr_report_type where type_code = :p0", key);
		sql("delete from cr_task where task_id = :p0", key);
		// if exists, because aTaskWithoutRulesIsNotChecked never creates the table.
		sql("drop table if exists " + dataTable);
	}

	TaskRuleValidator validated() {
		// The instance is built from the fixture's pages before the task and company are set;
		// validate receives the context's builder and runs only when init returns true.
		report.validateReportAsync(ctx);
		ctx.getXdbParams().setTaskId(key);
		ctx.getXdbParams().setCompId("C" + key);
		TaskRuleValidator validator = new TaskRuleValidator();
		if (validator.init(reportService, ctx))
			validator.validate((XbrlInstanceBuilder) ctx.getXbrlBuilder());
		return validator;
	}

	@Test
	public void eachRowFailingTheRuleGivesItsErrorMessage() {
		// Amounts 50 and 500 against $amount > 100: only 50 fails, so the message appears once,
		// and level 2 is expected to count as an error.
		task("select t.amount from " + key + " t", "$amount > 100", "2", 50, 500);

		TaskRuleValidator validator = validated();

		assertEquals(1, validator.getRuleSQLs().size());
		assertSame(validator, ctx.getTaskRuleValidator());
		String json = ctx.getValidateResult().toJson();
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences even
		// when the text ends the JSON.
		assertEquals(json, 1, json.split("amount too small", -1).length - 1);
		assertTrue(ctx.getValidateResult().hasError());
	}

	@Test
	public void aTaskWithoutRulesIsNotChecked() {
		TaskRuleValidator validator = validated();

		// No task rows exist for this key, so the validator may leave either no list or an empty
		// one.
		assertTrue(validator.getRuleSQLs() == null || validator.getRuleSQLs().isEmpty());
		assertFalse(ctx.getValidateResult().hasError());
	}

	@Test
	public void aRuleSelectingFromItsTableWithoutAliasIsChecked() {
		// Same data, but the rule names the table without an alias; still exactly one failing row
		// is reported.
		task("select amount from " + key, "$amount > 100", "2", 50, 500);

		validated();

		String json = ctx.getValidateResult().toJson();
		assertEquals(json, 1, json.split("amount too small", -1).length - 1);
	}
}
