package net.obsavex.cloud.pof.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.model.Holiday;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 节假日信息表 Service接口
 */
public interface HolidayServiceI extends BaseServiceI<Holiday>{
	/**
	 * 批量获取节假日信息
	 * @param dataFlag
	 * @param holidayFlag
	 * @return
	 */
	public List<Map> getHolidayList(String dataFlag,String holidayFlag);
	/**
	 * 判断时间是否是节假日
	 * @param date
	 * @return true 表示是节假日
	 */
	public boolean hasHolidayByDate(Date date);
	/**
	 * Looks up the holiday record for a date passed as text; the expected format is fixed by the
	 * implementation.
	 */
	public Holiday getBydate(String dataStr);
	/**
	 * 根据日期删除节假日
	 * @param date
	 * @return
	 */
	public boolean deleteHolidayBydate(String date);
}
