/*
 * Fills in the display names of six DataDict enums from the dictionary table once, when Spring
 * finishes building this bean. Each constant's code is a fixed prefix followed by its number plus
 * 1000, looked up through DataDictServiceI.getById. A row that is found has its enum name written
 * onto the constant through setName, and a missing row leaves the constant's name as it was.
 */
package net.obsavex.cloud.word.service.impl;

import javax.annotation.PostConstruct;

import net.obsavex.cloud.word.model.report.CrDataDict;
import net.obsavex.cloud.word.model.report.DataDict;
import net.obsavex.cloud.word.service.DataDictServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 将公共字典项的代码及名称缓存到内存中
 */
@Service
public class DataDictObject {
	/**
	 * 定期报告状态
	 */
	public static final String ReportStatus_2 = "1000";

	/**
	 * 财报审核状态 2
	 */
	public static final String ReportAuditStatus_2 = "1001";

	/**
	 * 文档拆分后页面识别状态 2
	 */
	public static final String RecMessageStatus_2 = "1002";

	/**
	 * 財報頁面否機器審核通過狀態 2
	 */
	public static final String PagehisAuditFlag = "1003";

	/**
	 * 识别结果判断信息流转状态 2
	 */
	public static final String RecMessageType_2 = "1004";

	/**
	 * 页面审核状态 2
	 */
	public static final String ReportPageStatus_2 = "1005";

	/**
	 * 页面审核状态对应的类名 2
	 */
	public static final String PageStatusClass_2 = "1006";

	@Autowired
	private DataDictServiceI dataDictService;

	/**
	 * 读取所有枚举名称
	 */
	private void loadEnumNames() {
		DataDict.ReportStatus[] val = DataDict.ReportStatus.values();
		for (int i = 0; i < val.length; i++) {
			DataDict.ReportStatus enumVal = val[i];
			if (enumVal.getIndex() > -1) {
				// Example: a ReportStatus constant with index 0 looks up "1000" + "1000" =
				// "10001000", and index 5 looks up "10001005". Constants with a negative index are
				// skipped.
				String code = ReportStatus_2.concat(String.valueOf(enumVal.getIndex() + 1000));
				CrDataDict dataDict = dataDictService.getById(code);
				if (dataDict != null) {
					enumVal.setName(dataDict.getEnumName());
				}
			}
		}
		// Prints the name of the first ReportStatus constant to the console after that loop.
		System.out.println(DataDict.ReportStatus._0.getName());

		DataDict.ReportAuditStatus[] val2 = DataDict.ReportAuditStatus.values();
		for (int i = 0; i < val2.length; i++) {
			DataDict.ReportAuditStatus enumVal = val2[i];
			if (enumVal.getIndex() > -1) {
				String code = ReportAuditStatus_2.concat(String.valueOf(enumVal.getIndex() + 1000));
				CrDataDict dataDict = dataDictService.getById(code);
				if (dataDict != null) {
					enumVal.setName(dataDict.getEnumName());
				}
			}
		}

		DataDict.RecMessageStatus[] val3 = DataDict.RecMessageStatus.values();
		for (int i = 0; i < val3.length; i++) {
			DataDict.RecMessageStatus enumVal = val3[i];
			if (enumVal.getIndex() > -1) {
				String code = RecMessageStatus_2.concat(String.valueOf(enumVal.getIndex() + 1000));
				CrDataDict dataDict = dataDictService.getById(code);
				if (dataDict != null) {
					enumVal.setName(dataDict.getEnumName());
				}
			}
		}

		DataDict.RecMessageType[] val5 = DataDict.RecMessageType.values();
		for (int i = 0; i < val5.length; i++) {
			DataDict.RecMessageType enumVal = val5[i];
			if (enumVal.getIndex() > -1) {
				String code = RecMessageType_2.concat(String.valueOf(enumVal.getIndex() + 1000));
				CrDataDict dataDict = dataDictService.getById(code);
				if (dataDict != null) {
					enumVal.setName(dataDict.getEnumName());
				}
			}
		}

		DataDict.ReportPageStatus[] val6 = DataDict.ReportPageStatus.values();
		for (int i = 0; i < val6.length; i++) {
			DataDict.ReportPageStatus enumVal = val6[i];
			// These two enums use ordinal instead of getIndex. An ordinal is never negative, so
			// every constant is looked up, the first one as its prefix plus "1000".
			if (enumVal.ordinal() > -1) {
				String code = ReportPageStatus_2.concat(String.valueOf(enumVal.ordinal() + 1000));
				CrDataDict dataDict = dataDictService.getById(code);
				if (dataDict != null) {
					enumVal.setName(dataDict.getEnumName());
				}
			}
		}

		DataDict.PageStatusClass[] val7 = DataDict.PageStatusClass.values();
		for (int i = 0; i < val7.length; i++) {
			DataDict.PageStatusClass enumVal = val7[i];
			if (enumVal.ordinal() > -1) {
				String code = PageStatusClass_2.concat(String.valueOf(enumVal.ordinal() + 1000));
				CrDataDict dataDict = dataDictService.getById(code);
				if (dataDict != null) {
					enumVal.setName(dataDict.getEnumName());
				}
			}
		}
	}

	/**
	 * Any Throwable from loading, including a missing table, is caught and reported with one
	 * console line, so bean creation still succeeds; names set before the failure stay set.
	 */
	@PostConstruct
	public void createDataDict() {

		try {
			loadEnumNames();
		} catch (Throwable ex) {
			System.out.println("table cr_datadict not found.");
		}
	}
}
