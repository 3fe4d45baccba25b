/*
 * Lists the report-period choices, each with a display caption. Only Inherited also sets an alias;
 * the other constants leave alias null.
 */
package net.obsavex.cloud.word.query;

public enum ReportPeriodType {
	None(""),
	LastGB0101("去年年报"),
	ThisGB0501("今年一季"),
	ThisGB0301("今年中报"),
	ThisGB0701("今年三季"),
	LastGB0501("去年一季"),
	LastGB0301("去年中报"),
	LastGB0701("去年三季"),
	MRQ("最近一期"),
	Custom("定制"),
	Inherited("继承","同新指标参数"),
	/** 前年度报*/
	TM2YGB0101("前年年报"),
	/** 前年中报 */
	TM2YGB0301("前年中报"),
	/** 前年一季报*/
	TM2YGB0501("前年一季报"),
	/** 前年三季报 */
	TM2YGB0701("前年三季报");
	
	 
	ReportPeriodType(String c){
		caption=c;
	}
	/**
	 * Used only by Inherited, the sole constant built with two arguments.
	 */
	ReportPeriodType(String c, String alias){
		this.caption=c;
		this.alias=alias;
	}
	
	private String alias;
	public String getAlias(){
		return alias;
	}
	private String caption;
	public String getCaption(){
		return caption;	
	}
	/**
	 * Maps a constant's name to that constant by exact, case-sensitive match, and also accepts
	 * TM2GB0101 for TM2YGB0101. Any other input, including null and "None", returns None, so an
	 * unknown value cannot be told apart from an explicit None.
	 */
	public static ReportPeriodType tryParse(String value){
		if("LastGB0101".equals(value))
			return	ReportPeriodType.LastGB0101;
		else if("ThisGB0501".equals(value))
			return	ReportPeriodType.ThisGB0501;
		else if("ThisGB0301".equals(value))
			return	ReportPeriodType.ThisGB0301;
		else if("ThisGB0701".equals(value))
			return	ReportPeriodType.ThisGB0701;
		else if("LastGB0501".equals(value))
			return	ReportPeriodType.LastGB0501;
		else if("LastGB0301".equals(value))
			return	ReportPeriodType.LastGB0301;
		else if("LastGB0701".equals(value))
			return	ReportPeriodType.LastGB0701;
		else if("MRQ".equals(value))
			return	ReportPeriodType.MRQ;
		else if("Inherited".equals(value))
			return	ReportPeriodType.Inherited;
		else if("TM2YGB0101".equals(value) || "TM2GB0101".equals(value))
			return	ReportPeriodType.TM2YGB0101;
		else if("TM2YGB0301".equals(value))
			return	ReportPeriodType.TM2YGB0301;
		else if("TM2YGB0501".equals(value))
			return	ReportPeriodType.TM2YGB0501;
		else if("TM2YGB0701".equals(value))
			return	ReportPeriodType.TM2YGB0701;
		else if("Custom".equals(value))
			return	ReportPeriodType.Custom;
		else
			return ReportPeriodType.None;
	}
}
