package net.obsavex.cloud.pof.service;

import java.util.List;

import net.obsavex.cloud.pof.model.ManagerList;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 产品私募基金管理人表   Service接口
 */
public interface ManagerListServiceI extends BaseServiceI<ManagerList> {

	/**
	 * 批量添加私募基金管理人
	 * @param listManagerList  管理人 数据集合
	 */
	public void updateManagerList(ManagerList[] listManagerList);
	/**
	 * 查询 所有的 私募基金管理人
	 * @return
	 */
	public List<ManagerList> getManagerList();
	
	/**
	 * Batch variant of updateManagerList with its own handling of the same array type.
	 */
	public void updateManagerList4Hof(ManagerList[] app);

}
