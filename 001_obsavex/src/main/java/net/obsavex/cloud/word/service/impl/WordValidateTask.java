/*
 * Validates every report record whose validate flag is F by passing its Word document path to
 * WordValidateServiceImpl, which updates the record. A record whose Word file is missing comes
 * back unchanged, so it keeps F and is picked up again on the next run.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;
import net.obsavex.cloud.word.service.ReportInfoService;
import net.obsavex.cloud.word.service.WordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WordValidateTask {
	
	@Autowired
	private ReportInfoService reportInfoService;
	
	@Autowired
	private WordValidateServiceImpl wordValidateService;
	
	@Autowired
	private WordService wordService;
	
	/**
	 * 校验落库任务
	 */
	public void validateReportWord(){
			List<Xdb2ReportInfo> reportInfoList =  reportInfoService.findByValidate("F");
			if(reportInfoList == null || reportInfoList.size() <= 0)
				return;
			for (Xdb2ReportInfo reportInfo : reportInfoList) {
				wordValidateService.updateValidateWord(reportInfo.getWordDoc(), reportInfo);
			}
	}
}
