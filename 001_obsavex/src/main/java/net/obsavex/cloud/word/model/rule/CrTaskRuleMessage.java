/*
 * JPA entity for one rule row that holds an expression plus success, warning and error message
 * texts, with Hibernate writing only non-null columns on insert and changed columns on update. The
 * expression and the two failure messages are parsed by Parser into CompiledExpression objects
 * that are kept in transient fields. The compileXxx accessors call compile(true) on first use, and
 * executeMessage runs the warning or error message expression against a caller-supplied
 * ExecutionContext and wraps the printed result in an XbrlMessage.
 */
package net.obsavex.cloud.word.model.rule;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.obsavex.cloud.word.query.expr.CompiledExpression;
import net.obsavex.cloud.word.query.expr.ExecutionContext;
import net.obsavex.cloud.word.query.expr.Parser;
import net.obsavex.cloud.word.query.expr.RpnOperand;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 财务规则表：ID、规则表达式、规则信息0、失败信息1、失败信息2
 *
 */
@Entity
@Table(name = "cr_task_rule_msg", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrTaskRuleMessage {

	/**
	 * Used only by compile, which logs each parse failure prefixed with "[ruleMsgId@ruleSqlId]".
	 */
	private static final Logger logger = LoggerFactory.getLogger(CrTaskRuleMessage.class);

	@Id
	@Column(name = "rule_msg_id", unique = true, nullable = false, length = 32)
	private String ruleMsgId;

	/**
	 * Same column name as CrTaskRuleSQL's primary key; exposed as getSqlId/setSqlId.
	 */
	@Column(name = "rule_sql_id", unique = true, nullable = false, length = 32)
	private String ruleSqlId;

	@Column(name = "rule_expression", length = 2000)
	private String ruleExpression; // 规则表达式

	@Column(name = "rule_code", length = 50)
	private String ruleCode;// CBRC-1011-06-00 信息

	@Column(name = "rule_msg_0", length = 1000)
	private String ruleMsg0;// 检查结果成功信息

	@Column(name = "rule_msg_1", length = 1000)
	private String ruleMsg1;// 失败提示信息（警告）

	@Column(name = "rule_msg_2", length = 1000)
	private String ruleMsg2;// 失败提示信息（错误）

	@Column(name = "locate_column", length = 30)
	private String locateColumn; // 表达式中具体哪个值存在问题

	@Column(name = "false_level", length = 1)
	private String falseLevel;

	@Column(name = "rule_enabled", length = 1)
	private String enabled; // 是否生效

	/**
	 * Set at the start of compile, before any parsing, so compile(true) becomes a no-op even when
	 * a parse failed; only compile(false) retries.
	 */
	@Transient
	private boolean compiled = false;
	/**
	 * These three fields stay null when their source text is empty or fails to parse, and callers
	 * of the compileXxx methods must expect null.
	 */
	@Transient
	private CompiledExpression compiledExpression;
	@Transient
	private CompiledExpression errorMessageExpression;
	@Transient
	private CompiledExpression warnMessageExpression;

	public String getId() {
		return ruleMsgId;
	}

	public void setId(String id) {
		this.ruleMsgId = id;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}

	public void setRuleExpression(String ruleExpression) {
		this.ruleExpression = ruleExpression;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	public void setRuleCode(String ruleCode) {
		this.ruleCode = ruleCode;
	}

	public String getRuleMsg0() {
		return ruleMsg0;
	}

	public void setRuleMsg0(String ruleMsg0) {
		this.ruleMsg0 = ruleMsg0;
	}

	public String getRuleMsg1() {
		return ruleMsg1;
	}

	public void setRuleMsg1(String ruleMsg1) {
		this.ruleMsg1 = ruleMsg1;
	}

	public String getRuleMsg2() {
		return ruleMsg2;
	}

	public void setRuleMsg2(String ruleMsg2) {
		this.ruleMsg2 = ruleMsg2;
	}

	public String getLocateColumn() {
		return locateColumn;
	}

	public void setLocateColumn(String locate_column) {
		this.locateColumn = locate_column;
	}

	public String getFalseLevel() {
		return falseLevel;
	}

	public void setFalseLevel(String falseLevel) {
		this.falseLevel = falseLevel;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getSqlId() {
		return ruleSqlId;
	}

	public void setSqlId(String sqlId) {
		this.ruleSqlId = sqlId;
	}

	/**
	 * Sample run: compiles " v1 = 1.0", binds V1 to 1 in a fresh context, prints the operand, then
	 * parses a second sample without executing it.
	 */
	public static void main(String[] args) throws Exception {
		CompiledExpression exp = Parser.compile(" v1 = 1.0");

		ExecutionContext ec = new net.obsavex.cloud.word.query.expr.ExecutionContext();
		ec.setVariable("V1", new BigDecimal(1));

		RpnOperand op = exp.execute(ec);
		
		System.out.println(op);
		
		Parser.compile("($v1 = 1) and  ( string($v2) != '4000-01-01' ) ");
		
	}
	
	/**
	 * Returns null when cached is true and a compile already ran; otherwise returns the codes of
	 * the sources that failed, in this order: "M" rule expression, "2" error message, "1" warning
	 * message. For example, a good expression with both messages bad gives "21", and all good
	 * gives "".
	 */
	public String compile(boolean cached) {
		if (cached && compiled)
			return null;

		compiled = true;
		String error = "";

		try {
			// An empty or null source is skipped, so on a forced recompile the previously compiled
			// object is kept rather than cleared.
			if (!StringUtils.isEmpty(getRuleExpression())) {
				compiledExpression = Parser.compile(getRuleExpression());
			}
		}
		catch (Exception ex) {
			// The exception is swallowed after logging its message, and the next source is still
			// attempted.
			error += "M";
			logger.error("[" + getId() + "@" + getSqlId() + "] compile : " + getRuleExpression(),
			        ex.getMessage());
		}

		try {
			if (!StringUtils.isEmpty(getRuleMsg2())) {
				errorMessageExpression = Parser.compile(getRuleMsg2());
			}
		}
		catch (Exception ex) {
			error += "2";
			logger.error("[" + getId() + "@" + getSqlId() + "] compile : " + getRuleMsg2(),
			        ex.getMessage());
		}

		try {
			if (!StringUtils.isEmpty(getRuleMsg1())) {
				warnMessageExpression = Parser.compile(getRuleMsg1());
			}
		}
		catch (Exception ex) {
			error += "1";
			logger.error("[" + getId() + "@" + getSqlId() + "] compile : " + getRuleMsg1(),
			        ex.getMessage());
		}
		return error;
	}

	/**
	 * Returns the cached object if present; otherwise compile(true) runs, which does nothing after
	 * an earlier compile, so a failed or empty expression yields null.
	 */
	@Transient
	public CompiledExpression compileExpression() throws Exception {
		if (compiledExpression != null)
			return compiledExpression;

		compile(true);
		return compiledExpression;
	}

	@Transient
	public CompiledExpression compileErrorMessage() throws Exception {
		if (errorMessageExpression != null)
			return errorMessageExpression;

		compile(true);
		return errorMessageExpression;
	}

	@Transient
	public CompiledExpression compileWarnMessage() throws Exception {
		if (warnMessageExpression != null)
			return warnMessageExpression;

		compile(true);
		return warnMessageExpression;
	}

	/**
	 * Warning uses ruleMsg1 and Error uses ruleMsg2; any other level, a missing expression or a
	 * null operand all return null. The message text is the operand's toString, tagged "Formula".
	 */
	public XbrlMessage executeMessage(MsgLevel level, ExecutionContext ec) throws Exception {
		switch (level) {
		case Warning:
			CompiledExpression ce = compileWarnMessage();
			if (ce != null) {
				RpnOperand op = ce.execute(ec);

				if (op != null) {
					String msg = op.toString();
					return new XbrlMessage("Formula", msg, level, null);
				}
			}
			break;
		case Error:
			// An empty error message returns null before any compile is attempted; the Warning
			// branch has no such check and relies on the compiled expression being null.
			if (StringUtils.isEmpty(getRuleMsg2()))
				return null;
			CompiledExpression e2 = compileErrorMessage();
			if (e2 != null) {
				RpnOperand op = e2.execute(ec);
				if (op != null) {
					String msg = op.toString();
					return new XbrlMessage("Formula", msg, level, null);
				}
			}
			break;
		default:
			break;
		}

		return null;
	}

}
