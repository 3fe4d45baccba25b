/*
 * Serializable holder of one user's name, id and a set of int tallies grouped by period: four
 * month slots, yesterday and today each with an All and a Done value, plus an All value only for
 * the next day and the day after. Instances order by user id through compareTo, so sorting a list
 * of them orders it by user id with null ids first.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

public class CrReportRedisVO implements Serializable,Comparable<CrReportRedisVO>
{

	/**
	 * A fixed value keeps previously serialized instances readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = -6741085691814184844L;
	
	//用户姓名
	private String userName;
	//用户主键
	private String userId;
	/**
	 * Fields with a capital first letter still appear as lower-case bean properties such as
	 * month4All, because the getters and setters below define the property names.
	 */
	private int Month4All;
	private int Month4Done;
	private int Month3All;
	private int Month3Done;
	private int Month2All;
	private int Month2Done;
	private int Month1All;
	private int Month1Done;
	private int yestedayAll;
	private int yestedayDone;
	private int todayAll;
	private int todayDone;
	private int nextdayAll;
	private int next2dayAll;
	
	public int getMonth4All()
	{
		return Month4All;
	}
	public void setMonth4All(int month4All)
	{
		this.Month4All = month4All;
	}
	public int getMonth4Done()
	{
		return Month4Done;
	}
	public void setMonth4Done(int month4Done)
	{
		this.Month4Done = month4Done;
	}
	public int getMonth3All()
	{
		return Month3All;
	}
	public void setMonth3All(int month3All)
	{
		this.Month3All = month3All;
	}
	public int getMonth3Done()
	{
		return Month3Done;
	}
	public void setMonth3Done(int month3Done)
	{
		this.Month3Done = month3Done;
	}
	public int getMonth2All()
	{
		return Month2All;
	}
	public void setMonth2All(int month2All)
	{
		this.Month2All = month2All;
	}
	public int getMonth2Done()
	{
		return Month2Done;
	}
	public void setMonth2Done(int month2Done)
	{
		this.Month2Done = month2Done;
	}
	public int getMonth1All()
	{
		return Month1All;
	}
	public void setMonth1All(int month1All)
	{
		this.Month1All = month1All;
	}
	public int getMonth1Done()
	{
		return Month1Done;
	}
	public void setMonth1Done(int month1Done)
	{
		this.Month1Done = month1Done;
	}
	public int getYestedayAll()
	{
		return yestedayAll;
	}
	public void setYestedayAll(int yestedayAll)
	{
		this.yestedayAll = yestedayAll;
	}
	public int getYestedayDone()
	{
		return yestedayDone;
	}
	public void setYestedayDone(int yestedayDone)
	{
		this.yestedayDone = yestedayDone;
	}
	public int getTodayAll()
	{
		return todayAll;
	}
	public void setTodayAll(int todayAll)
	{
		this.todayAll = todayAll;
	}
	public int getTodayDone()
	{
		return todayDone;
	}
	public void setTodayDone(int todayDone)
	{
		this.todayDone = todayDone;
	}
	public int getNextdayAll()
	{
		return nextdayAll;
	}
	public void setNextdayAll(int nextdayAll)
	{
		this.nextdayAll = nextdayAll;
	}
	public int getNext2dayAll()
	{
		return next2dayAll;
	}
	public void setNext2dayAll(int next2dayAll)
	{
		this.next2dayAll = next2dayAll;
	}
	/**
	 * Static, so bean introspection does not treat it as a property of instances.
	 */
	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	@Override
	public int compareTo(CrReportRedisVO o)
	{
		// If either id is null, this returns 1 when only the other is null and -1 otherwise,
		// including when both are null; so a null-id entry sorts before any named one, e.g. this
		// null and o "u2" gives -1.
		if ((this.userId == null) || (o.userId == null))
		{
            return (this.userId != null) ? 1 : -1;
        }
		// With both ids present this is plain String order, so "u10" sorts before "u2".
		return this.userId.compareTo(o.userId);
	}
	
	
}
