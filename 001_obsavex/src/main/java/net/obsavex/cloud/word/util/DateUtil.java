/*
 * Static helpers that format, parse and shift dates, mostly in the yyyy-MM-dd pattern, and that
 * turn months and year digits into Chinese numerals. Because SimpleDateFormat is not thread-safe,
 * most methods create one per call. The shared formatters are a thread-safe FastDateFormat, a
 * per-thread instance, or monthFormat used under a lock. Several methods change the Calendar or
 * Date they are given rather than copying it. Parse failures are generally printed and yield null
 * or false instead of an exception.
 */
package net.obsavex.cloud.word.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

import system.lang.Int32;

public class DateUtil {

	public static final String yyyy_MM_dd="yyyy-MM-dd";
	public static final String yyyy_MM_dd_TIME="yyyy-MM-dd HH:mm:ss";
	
	public static void main(String[] args) {
	      System.out.println(dateToString(new java.util.Date()));

	      Calendar calendar = Calendar.getInstance();
	      gotoLastDayOfMonth(calendar);
	      System.out.println(new java.sql.Date(calendar.getTime().getTime()));
	      
	      Date date = new Date();
	      DateUtil.gotoLastDayOfMonth(date);

	      String str = dateToString(new Date(), "yyyyMMddHH");

	      System.out.println(str);
	      

	}
	
	   /**
	    * Null gives an empty string here, whereas the one-argument overload returns null for a
	    * null date.
	    */
	   public static String dateToString(Date date, String format){
	      if(date != null){
	         return new SimpleDateFormat(format).format(date);
	      }else{
	         return "";
	      }
	   }

	   public static String dateToString(Date date){
	      if(date != null){
	         return dateToString(date, DateUtil.yyyy_MM_dd_TIME);
	      }else{
	         return null;
	      }
	   }

	/**
	 * Each index matches its own value, so a month from 1 to 12 or a single digit from 0 to 9
	 * picks its numeral directly, for example 11 gives 十一.
	 */
	private final static String[] chineseNumerals = {"○","一","二","三","四",
      "五", "六", "七", "八", "九", "十", "十一", "十二"};

  public static String getChineseMonth(int mon) {
  if(mon > 0 && mon < 13) {
      return chineseNumerals[mon];
  } else {
      return "";
  }
 }

 public static String getChineseYear(String year) {
 	// Only strings that Int32.parse turns into a nonzero number are converted, and all others come
 	// back unchanged.
 	if(Int32.parse(year,0)==0){
 		return year;
 	}
 	StringBuilder sb = new StringBuilder();

 	// Each character is parsed on its own and used as an index into the numerals, so 2014 becomes
 	// 二○一四.
 	for (char c : year.toCharArray()) {
		int index = Int32.parse(Character.toString(c), 0);
		sb.append(chineseNumerals[index]);
	}

 	return sb.toString();
 }

  public static String toShortDate(Date date) {
    if (date == null) {
      return "";
    }
    return shortDateFormat.format(date);
  }

  public static Date parseDate(String str, String pStr) {
      Date date = null;
      try {
          if (!StringUtils.isEmpty(str)) {
              SimpleDateFormat sdf = new SimpleDateFormat(pStr);
              // Dots become hyphens first, so 2014.09.20 parses with yyyy-MM-dd. A parse failure
              // is printed and null is returned.
              str=StringUtils.replace(str, ".", "-");
              date = sdf.parse(str);
          } else {
              return null;
          }

      } catch (Exception ex) {
          ex.printStackTrace();
      }
      return date;
  }
  public static Date parseDate2(String str, String pStr) {
    Date date = null;
    try {
        if (!StringUtils.isEmpty(str)) {
            SimpleDateFormat sdf = new SimpleDateFormat(pStr);
            // A one-digit field after a separator gets a leading zero and separators are removed,
            // so with "yyyyMMdd" the input "2014-9-20" turns into "20140920" before parsing.
            str=str.replaceAll("[./-](\\d)(?!\\d)", "0$1");
            str=str.replaceAll("[./-]", "");
            date = sdf.parse(str);
        } else {
            return null;
        }

    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return date;
}

	// 每个线程各自的 yyyy-MM-dd 格式化器
	public static final ThreadLocal<DateFormat> SimpleDateFormat = new ThreadLocal<DateFormat>() {
		@Override
		public DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};

	/**
	 * FastDateFormat is immutable and thread-safe, so this one static instance serves every caller
	 * without locking.
	 */
	private final static FastDateFormat shortDateFormat = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * 日期运算
	 * @param date
	 * @param y
	 * @param M
	 * @param d
	 * @return
	 */
	public static Date getDate(Date date,int y,int M,int d)
	{
		// Years, months and days are added in that order, and each add clamps the day to the new
		// month, so 2015-01-31 with M=1 gives 2015-02-28 with the time of day kept.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.YEAR,y);
		c.add(Calendar.MONTH,M);
		c.add(Calendar.DATE,d);
		return c.getTime();
	}

	/**
	 * 日期运算 0000-00-00
	 * @param cl
	 * @param val
	 * @return
	 */
	public static String getBeforeDay(Calendar cl, int val) {
		// The caller's calendar is changed. The lenient calendar carries an out-of-range day into
		// the previous month, so March 3 with val 5 sets day -2, which resolves to February 26 in
		// a non-leap year.
		cl.set(Calendar.DAY_OF_MONTH, cl.get(Calendar.DAY_OF_MONTH) - val);
		return shortDateFormat.format(cl.getTime());
	}
	
	public static String getAfterDay(Calendar cl, int val) {
		cl.set(Calendar.DAY_OF_MONTH, cl.get(Calendar.DAY_OF_MONTH) + val);
		return shortDateFormat.format(cl.getTime());
	}

  /**
   * month is 1-based while Calendar months start at 0, so 3 selects March. The time fields keep
   * the current time, but only the date is formatted.
   */
  public static String getBeginMonth(int year, int month) {
      java.util.Calendar cl = java.util.Calendar.getInstance();
      cl.set(java.util.Calendar.YEAR, year);
      cl.set(java.util.Calendar.MONTH, month - 1);
      cl.set(java.util.Calendar.DATE, 1);

      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
      return fmt.format(cl.getTime());
  }

  public static String getEndMonth(int year, int month) {
      java.util.Calendar cl = java.util.Calendar.getInstance();
      // The day is set to 1 together with year and month so that getActualMaximum reports the
      // target month's length, for example 2016 and 2 give 2016-02-29.
      cl.set(year, month - 1, 1);
      cl.set(java.util.Calendar.DATE, cl
              .getActualMaximum(java.util.Calendar.DATE));
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
      return fmt.format(cl.getTime());
  }

	public static String getBeginYear(int year) {
		Calendar cl = Calendar.getInstance();
		// clear() zeroes every field, so setting only the year yields January 1 at midnight.
		cl.clear();
		cl.set(Calendar.YEAR, year);
		return shortDateFormat.format(cl.getTime());
	}

	public static String getEndYear(int year) {
		Calendar cl = Calendar.getInstance();
		cl.clear();
		cl.set(Calendar.YEAR, year);
		// roll wraps the day of year from 1 back to the last day without changing the year, so
		// 2016 gives 2016-12-31.
		cl.roll(Calendar.DAY_OF_YEAR, -1);
		return shortDateFormat.format(cl.getTime());
	}

  /**
   * Unlike getAfterDay this uses add, but it lands on the same date, and the caller's calendar is
   * advanced either way.
   */
  public static String getDayAfter(Calendar cl, int val){
		cl.add(Calendar.DAY_OF_MONTH, val);
		return shortDateFormat.format(cl.getTime());
  }
  
  
  public static boolean isbeforeStringDate(String beforeStringDate,String afterStringDate){
  	boolean before = false; 
  	try{
  		// Empty input gives false. Otherwise the result is true only when the first date is
  		// strictly earlier, so equal dates give false.
  		if(StringUtils.isEmpty(beforeStringDate)||StringUtils.isEmpty(afterStringDate)){
  			return false;
  		}
  		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式$
  		if(df.parse(beforeStringDate).before(df.parse(afterStringDate))){  			
  			before = true;  			
  		}
  	}catch (Exception e) {
  		e.printStackTrace();
    }
  	return before;  	
  }
  
  public static boolean equalsStringDate(String beforeStringDate,String afterStringDate){
  	boolean before = false; 
  	try{
  		// No empty check is made, so a null or unparsable argument throws inside the try, is
  		// printed, and gives false.
  		if(new SimpleDateFormat("yyyy-MM-dd").parse(beforeStringDate)
									.equals(new SimpleDateFormat("yyyy-MM-dd").parse(afterStringDate))){
  			before = true;  			
  		}
  	}catch (Exception e) {
  		e.printStackTrace();
    }
  	return before;  	
  }
  
  
  public static int getStringMonth(Calendar cl,int val) {
  	Calendar calendar = Calendar.getInstance();
		// Works from the current date. roll changes only the month and wraps within the year, so
		// December rolled by 1 returns 1.
		calendar.roll(Calendar.MONTH, val);
		return calendar.get(Calendar.MONTH)+ 1;
  }
  
  
  public static int getStringDay(Calendar cl,int val) {
  	Calendar calendar = Calendar.getInstance();
		// roll stays within the current month, so day 30 of a 30-day month rolled by 1 returns 1.
		calendar.roll(Calendar.DAY_OF_MONTH, val);
		return calendar.get(Calendar.DAY_OF_MONTH);
  }
  
  /**
	 * 某个月的最后一天
	 * 
	 * @param cal
	 */
	public static void gotoLastDayOfMonth(Calendar cal) {
		if (cal == null) {
			return;
		}
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Only the day changes, to the month's actual last day, so 2016-02-10 becomes 2016-02-29
		// with the time kept.
		cal.set(Calendar.DAY_OF_MONTH, cal
				.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 某个月的最后一天
	 * 
	 * @param date
	 */
	public static void gotoLastDayOfMonth(Date date) {
		if (date == null) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal
				.set(Calendar.DAY_OF_MONTH, cal
						.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The passed Date object itself is updated, since the method returns nothing.
		date.setTime(cal.getTimeInMillis());
	}
	
	
	public static Date getNowDateShort() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and then parsing back drops the time part, giving today at midnight in the
        // default time zone.
        String dateString = formatter.format(currentTime);
        Date currentTime_2 = null;
        try {
			currentTime_2 = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return currentTime_2;
	}
	
	  public static String getStringDateCalendar() {
        Calendar cl = Calendar.getInstance();
        int year = cl.get(Calendar.YEAR);
        int month = cl.get(Calendar.MONTH) + 1;
        int day = cl.get(Calendar.DAY_OF_MONTH);
        int hour = cl.get(Calendar.HOUR_OF_DAY);
        int minute = cl.get(Calendar.MINUTE);
        int second = cl.get(Calendar.SECOND);
        int milli = cl.get(Calendar.MILLISECOND);
        StringBuilder sb = new StringBuilder(String.valueOf(year));
        // Fields are not zero-padded, so the result looks like 2014-9-5 8:7:3.
        sb.append("-").append(month).append("-").append(day).append(" ").append(hour).
        append(":").append(minute).append(":").append(second);
        return sb.toString();
    }
  
  public static String getYear(Date date){
  	Calendar cl = Calendar.getInstance();
  	cl.setTime(date);
  	return String.valueOf(cl.get(Calendar.YEAR));
  }
  
	public static int getFullYear(Date date) {
		// A null date gives 0 rather than an exception.
		if (date == null) {
			return 0;
		}
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(Calendar.YEAR);
	}

	 /**
	  * This shared SimpleDateFormat is used for parsing only inside synchronized blocks, while
	  * formatting goes through a fresh instance each call.
	  */
	 private static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
  /**
   * 获取上一个月
   * @param month
   * @return String YYYY-MM 格式字符串
   */
  public static String getLastMonth(String month) {
  	String lastMonth = null;
  	try {
			Date date; synchronized (monthFormat) { date = monthFormat.parse(month); }
			Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			// Stepping back from 2014-01 crosses the year and gives 2013-12, and an unparsable
			// month yields null.
			cl.add(Calendar.MONTH, -1);
			lastMonth = new SimpleDateFormat("yyyy-MM").format(cl.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
  	return lastMonth;
  }

  public static Date getNextDate(String date) {
      return getNextDate(DateUtil.parseDate(date, DateUtil.yyyy_MM_dd));
  }
  
  public static Date getNextDate(Date date) {
    Calendar cl = Calendar.getInstance();
    cl.setTime(date);

    // The lenient calendar carries day 32 into the next month, so 2014-01-31 becomes 2014-02-01.
    cl.set(Calendar.DAY_OF_MONTH, cl.get(Calendar.DAY_OF_MONTH)+1);
    return cl.getTime();
  }

  public static Date getPrevDate(Date date) {
    if(date==null){
      return null;
    }
    Calendar cl = Calendar.getInstance();
    cl.setTime(date);

    cl.set(Calendar.DAY_OF_MONTH, cl.get(Calendar.DAY_OF_MONTH)-1);
    return cl.getTime();
  }

  public static String getPrevDate(String date) {
      // Parses, steps back one day and formats, so 2014-03-01 gives 2014-02-28. Unparsable input
      // passes null through both calls and ends as an empty string.
      return DateUtil.dateToString(getPrevDate(DateUtil.parseDate(date, DateUtil.yyyy_MM_dd)), DateUtil.yyyy_MM_dd);
  }

  /**
   * 获取下一个月
   * @param month
   * @return String YYYY-MM 格式字符串
   */
  public static String getNextMonth(String month) {
  	String nextMonth = null;
  	try {
			Date date; synchronized (monthFormat) { date = monthFormat.parse(month); }
			Calendar cl = Calendar.getInstance();
			cl.setTime(date);
			// 2014-12 gives 2015-01, and an unparsable month yields null.
			cl.add(Calendar.MONTH, 1);
			nextMonth = new SimpleDateFormat("yyyy-MM").format(cl.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
  	return nextMonth;
  }
  
  
  public static boolean isLastDayOfMonth(Date date)
  {
    Calendar cl = Calendar.getInstance();
    cl.setTime(date);

    // If adding one day wraps the day to 1, the date was the last day of its month, so 2016-02-29
    // returns true.
    cl.set(Calendar.DAY_OF_MONTH, cl.get(Calendar.DAY_OF_MONTH)+1);
    if(cl.get(Calendar.DAY_OF_MONTH)==1){
      return true;
    }
    return false;
  }
}
