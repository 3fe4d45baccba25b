/*
 * Maps a derived index definition in STK_CUSTOM_INDEXS: its label, code and data type, the
 * expressions that compute it, and the expressions for the warning condition and the warning
 * message, together with its catalog and the parameters its formulas use. The catalog is a lazy
 * many-to-one on CAT_ID, while catName is a separate column that is not derived from indexCat.
 * Parameters are linked through STK_CUSTOM_INDEX_PARAMETER_MAP. getContent and getExpress clean
 * stored text when read, and getIndexId supplies a random id when none is set; the other accessors
 * pass values through.
 */
package net.obsavex.cloud.word.model.xdb;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 衍生指标 STK_CUSTOM_INDEXS
 */
@Entity
@Table(name = "STK_CUSTOM_INDEXS", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StkCustomIndex {

	private String indexId; //内码
	private String indexLabel; //元素名称
	private String indexPinyin; //元素名称拼音
	private String dataType; //类型：number 数字，text 文本，date 日期
	private StkIndexCat indexCat; // 指标影射的目录
	private BigDecimal sort; //排序
	private String content; //文本描述
	private String description; //备注
	private String indexCode; //指标代码
	private String indexUsage; //指标用途
	private String indexExprCn; //中文表达式
	private String express; //表达式
	private String warnExprCn; //触发条件中文表达式
	private String warnMsgExprCn; //提醒内容中文表达式
	private String warnExpr; //触发条件表达式
	private String messageExpr; //提醒内容表达式
	private Integer blockCalc;//是否行业化计算，0否 1是
	private Integer compareType;//对比参照类型，0 无 1均值比较 2占比TOP30%方法
	/**
	 * Starts empty rather than null. As a List it can hold the same parameter twice in memory, but
	 * the unique (CUSTOM_INDEX_ID, PARAMETER_ID) constraint declared on the join table rejects
	 * saving such a pair twice.
	 */
	private List<StkIndexParameter> customIndexParameters = new LinkedList<StkIndexParameter>();//指标相关公式参数
	private String owner;
	/**
	 * Stored in its own column, independent of indexCat, so whoever changes the catalog has to
	 * keep the name in step.
	 */
	private String catName; //指标目录名称
	private Timestamp versionTime;

	@Id
	@Column(name = "INDEX_ID", unique = true, nullable = false, length = 36)
	public String getIndexId() {
		// Unlike the block entities, the generated id keeps its dashes: 36 characters, exactly the
		// column length. It is not stored in the field, so each call on an index with no id
		// returns a different value.
		if(StringUtils.isNotBlank(indexId))
			return indexId;
		return UUID.randomUUID().toString();
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	@Column(name = "INDEX_LABEL", length = 2000)
	public String getIndexLabel() {
		return indexLabel;
	}

	public void setIndexLabel(String label) {
		this.indexLabel = label;
	}

	@Column(name = "INDEX_PINYIN", length = 30)
	public String getIndexPinyin() {
		return indexPinyin;
	}

	public void setIndexPinyin(String indexPinyin) {
		this.indexPinyin = indexPinyin;
	}

	@Column(name = "DATA_TYPE", length = 100)
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String tag) {
		this.dataType = tag;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CAT_ID")
	public StkIndexCat getIndexCat() {
		return indexCat;
	}

	public void setIndexCat(StkIndexCat cat) {
		this.indexCat = cat;
	}

	@Column(name = "SORT", length = 500)
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	@Column(name = "CONTENT", length = 50000)
	public String getContent() {
		if(StringUtils.isNotEmpty(content))
		{
			// UTF-8 non-breaking space (0xC2 0xA0) is replaced by a normal space
			final byte[] wrongByte = new byte[]{(byte)194,(byte)160};
			try{
				final String wrongChar = new String(wrongByte, "utf-8");
				// The cleaned text is assigned back to content, so the in-memory value and what
				// Hibernate reads through this getter are both the cleaned version. The character
				// has no special meaning in a regular expression, so replaceAll matches it
				// literally. UTF-8 is a charset every Java platform must support, so the empty
				// catch is not reached.
				content = content.replaceAll(wrongChar," ");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "DESCRIPTION", length = 50000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	@Column(name = "EXPRESS", length = 1000)
	public String getExpress() {
		if(StringUtils.isNotEmpty(express))
		{
			// UTF-8 non-breaking space (0xC2 0xA0) is replaced by a normal space
			final byte[] wrongByte = new byte[]{(byte)194,(byte)160};
			try{
				final String wrongChar = new String(wrongByte, "utf-8");
				// Same cleanup as getContent, here applied to the computing expression and written
				// back to its field, so the expression holds only ordinary spaces once read.
				express = express.replaceAll(wrongChar," ");
			} catch (UnsupportedEncodingException e) {
			}
		}

		return express;
	}

	public void setExpress(String express) {
		this.express = express;
	}

	@Column(name = "OWNER", length = 200)
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Declared unique, so no two indexes can share a code when the schema follows this mapping,
	 * and codes are limited to 20 characters.
	 */
	@Column(name = "INDEX_CODE", length = 20, unique = true)
	public String getIndexCode() {
		return indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	@Column(name = "INDEX_USAGE", length = 2)
	public String getIndexUsage() {
		return indexUsage;
	}

	public void setIndexUsage(String indexUsage) {
		this.indexUsage = indexUsage;
	}

	@Column(name = "INDEX_EXPR_CN", length = 1000)
	public String getIndexExprCn() {
		return indexExprCn;
	}

	public void setIndexExprCn(String indexExprCn) {
		this.indexExprCn = indexExprCn;
	}

	@Column(name = "WARN_EXPR_CN", length = 1000)
	public String getWarnExprCn() {
		return warnExprCn;
	}

	public void setWarnExprCn(String warnExprCn) {
		this.warnExprCn = warnExprCn;
	}

	@Column(name = "WARN_MSG_EXPR_CN", length = 1000)
	public String getWarnMsgExprCn() {
		return warnMsgExprCn;
	}

	public void setWarnMsgExprCn(String warnMsgExprCn) {
		this.warnMsgExprCn = warnMsgExprCn;
	}

	@Column(name = "WARN_EXPR", length = 1000)
	public String getWarnExpr() {
		return warnExpr;
	}

	public void setWarnExpr(String warnExpr) {
		this.warnExpr = warnExpr;
	}

	@Column(name = "MESSAGE_EXPR", length = 1000)
	public String getMessageExpr() {
		return messageExpr;
	}

	public void setMessageExpr(String messageExpr) {
		this.messageExpr = messageExpr;
	}

	@Column(name = "BLOCK_CALC", length = 2)
	public Integer getBlockCalc() {
		return blockCalc;
	}

	public void setBlockCalc(Integer blockCalc) {
		this.blockCalc = blockCalc;
	}

	@Column(name = "COMPARE_TYPE", length = 2)
	public Integer getCompareType() {
		return compareType;
	}

	public void setCompareType(Integer compareType) {
		this.compareType = compareType;
	}

	@Column(name = "VERSION_TIME")
	public Timestamp getVersionTime() {
		return versionTime;
	}

	public void setVersionTime(Timestamp versionTime) {
		this.versionTime = versionTime;
	}

	@ManyToMany(fetch= FetchType.LAZY)
	@JoinTable(name = "STK_CUSTOM_INDEX_PARAMETER_MAP",
			joinColumns = {@JoinColumn(name = "CUSTOM_INDEX_ID")},
			inverseJoinColumns = {@JoinColumn(name = "PARAMETER_ID")},
			uniqueConstraints= @UniqueConstraint(columnNames = {"CUSTOM_INDEX_ID","PARAMETER_ID"}))
	public List<StkIndexParameter> getCustomIndexParameters() {
		// Loaded lazily, so the list is filled from the join table only when it is first accessed
		// inside an open session.
		return this.customIndexParameters;
	}

	public void setCustomIndexParameters(List<StkIndexParameter> indexParameter) {
		this.customIndexParameters = indexParameter;
	}

	@Column(name = "CAT_NAME", length = 50)
	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

}
