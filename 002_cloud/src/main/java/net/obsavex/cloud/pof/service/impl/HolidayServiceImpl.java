/*
 * Reads and deletes rest-day records. getHolidayList pages raw rows from cr_rest_day, and
 * hasHolidayByDate checks for a day by text match. getBydate finds a Holiday by exact timestamp,
 * which deleteHolidayBydate then removes. In getHolidayList, getBydate and deleteHolidayBydate,
 * failures are printed and turned into empty, null or false results.
 */
package net.obsavex.cloud.pof.service.impl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.model.Holiday;
import net.obsavex.cloud.pof.service.HolidayServiceI;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HolidayServiceImpl extends BaseServiceImpl<Holiday> implements HolidayServiceI {
	@Autowired
	private HolidayServiceI baseServiceImpl;

	@Override
	public List<Map> getHolidayList(String row,String page) {
	 	String  sql ="select * from cr_rest_day order by day";
	 	int pages=1;
	 	int rows=10;
	 	// Integer.valueOf never returns null; it throws NumberFormatException for a null or
	 	// non-numeric string. So both arguments must be numeric, and whenever the method proceeds
	 	// the defaults 1 and 10 are replaced.
	 	if(Integer.valueOf(page)!=null){
	 		pages=Integer.valueOf(page);
	 	}
	 	if(Integer.valueOf(row)!=null){
	 		rows=Integer.valueOf(row);
	 	}
	 	List<Map> infos=new ArrayList();
		// If the query fails, the empty list is returned.
		try {
			infos = this.findBySql(sql,pages,rows);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infos;
	}

	@Override
	public boolean hasHolidayByDate(Date date) {

	 	DateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        String day=sdf.format(date);
	 	// The date is formatted as the day only and matched with LIKE, so any row whose
	 	// stored text contains that day will match, whatever its time.
	 	String  sql ="select day from cr_rest_day where cast(day as varchar) like '%"+day+"%'" ;
		// The lookup goes through the injected HolidayServiceI rather than this instance, and an
		// exception from it is not caught here.
		List<Map> list = baseServiceImpl.findBySql(sql);
		// This returns true when a matching rest day exists and false when none is found.
		if(list!=null&&list.size()>0){
			return true;
		}else{
			return false;
		}

	}
	
	/**
	 * 根据日期查询节假日  
	 * @param date
	 * @return
	 */
	@Override
	public Holiday getBydate(String date){
		String hql= "from Holiday where date =:date";
		Map param=new HashMap();
		 try {
			// The input must follow "yyyy-MM-dd hh:mm:ss", where hh is the 1-12 hour field. A
			// parse failure is printed and the query then runs without a date parameter.
			param.put("date", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		List<Holiday> holiday=null;
		try {
			holiday=this.find(hql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 // Only the first match is returned; null means no match or a failed lookup.
		 if(holiday!=null && !holiday.isEmpty()){
			 return holiday.get(0);
		 }
		return null;
	}

	@Override
	public boolean deleteHolidayBydate(String date) {
		// Any exception from the lookup or the delete yields false. When no holiday matches, null
		// is passed to delete.
		try {
			Holiday vl = getBydate(date);
			baseServiceImpl.delete(vl);			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
