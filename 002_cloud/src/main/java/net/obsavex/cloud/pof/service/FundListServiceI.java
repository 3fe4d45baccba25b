package net.obsavex.cloud.pof.service;

import java.util.List;

import net.obsavex.cloud.pof.model.FundList;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 产品私募基金表   Service接口
 */
public interface FundListServiceI extends BaseServiceI {

	/**
	 * 私募基金信息批量添加
	 * @param listFundList
	 */
	public void updateFundList(FundList[] listFundList);

	/**
	 * 查询   所有的私募基金 数据 
	 * @return
	 */
	public List<FundList> getFundList();
}
