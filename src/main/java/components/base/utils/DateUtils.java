/*
 * Static helpers that measure spans between two dates in calendar months, calendar days, whole
 * hours and whole minutes, truncate a date to midnight, and give the current time as a Timestamp.
 * Month and day counts go through Calendar in the default time zone and ignore the time of day,
 * while hour and minute counts divide raw millisecond differences and truncate toward zero. Each
 * Timestamp overload repeats the logic of its Date overload.
 */
package components.base.utils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Example: 14:35 on a given day becomes 00:00:00.000 of that same day in the default time
	 * zone.
	 */
	public static Date getDateWithoutTime(Date date) {
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTime();
	}
	
	/**
	 * Counts both end months, so the same month gives 1 and one month to the next gives 2; date2
	 * two months before date1 gives -1.
	 */
	public final static int getMonthsDifference(Date date1, Date date2)
    {
		Calendar startInstance = Calendar.getInstance ();
		startInstance.setTime(date1);
		
		Calendar endInstance = Calendar.getInstance ();
		endInstance.setTime(date2);
		
        // year*12+month is an absolute month index, so spans across years need no special case.
        int m1 = startInstance.get(Calendar.YEAR) * 12 + startInstance.get(Calendar.MONTH);
        int m2 = endInstance.get(Calendar.YEAR) * 12 + endInstance.get(Calendar.MONTH);
        return m2 - m1 + 1;
    }
	
	public final static int getMonthsDifference(Timestamp date1, Timestamp date2)
    {
		Calendar startInstance = Calendar.getInstance ();
		startInstance.setTime(date1);
		
		Calendar endInstance = Calendar.getInstance ();
		endInstance.setTime(date2);
		
        int m1 = startInstance.get(Calendar.YEAR) * 12 + startInstance.get(Calendar.MONTH);
        int m2 = endInstance.get(Calendar.YEAR) * 12 + endInstance.get(Calendar.MONTH);
        return m2 - m1 + 1;
    }
	
    /**
     * Always returns a non-negative count of calendar days regardless of argument order.
     */
    public static int getDaysDifference(Timestamp date1, Timestamp date2){
        
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		int diffDays = 0;
		
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
			
			diffDays = calendar2.get(Calendar.DAY_OF_YEAR) - calendar1.get(Calendar.DAY_OF_YEAR);
			return Math.abs(diffDays);
		} else {
			
			// Swaps so calendar1 is the later year, letting the loop walk it backwards.
			if (calendar2.get(Calendar.YEAR) > calendar1.get(Calendar.YEAR)) {
				Calendar tmpCalendar = calendar1;
				calendar1 = calendar2;
				calendar2 = tmpCalendar;

			}   				  
			// Read before the loop because stepping back a year from February 29 lands on February
			// 28.
			int dayOfYear1 = calendar1.get(Calendar.DAY_OF_YEAR);
			
			while (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {

				  calendar1.add(Calendar.YEAR, -1);
				  // After each step back this adds the length of that earlier year, e.g. 366 for a
				  // leap year.
				  diffDays += calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
			  }

			  // Example: last day of a leap year (day 366) to the next year's day 1 gives 366 -
			  // 366 + 1 = 1.
			  diffDays -= calendar2.get(Calendar.DAY_OF_YEAR);
			  diffDays += dayOfYear1;
			  
			  return diffDays;
		}
       
    }
    
    
    /**
     * Same algorithm as the Timestamp overload.
     */
    public static int getDaysDifference(Date date1, Date date2){
        
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		int diffDays = 0;
		
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
			
			diffDays = calendar2.get(Calendar.DAY_OF_YEAR) - calendar1.get(Calendar.DAY_OF_YEAR);
			return Math.abs(diffDays);
		} else {
			
			if (calendar2.get(Calendar.YEAR) > calendar1.get(Calendar.YEAR)) {
				Calendar tmpCalendar = calendar1;
				calendar1 = calendar2;
				calendar2 = tmpCalendar;

			}   				  
			int dayOfYear1 = calendar1.get(Calendar.DAY_OF_YEAR);
			
			while (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {

				  calendar1.add(Calendar.YEAR, -1);
				  diffDays += calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
			  }

			  diffDays -= calendar2.get(Calendar.DAY_OF_YEAR);
			  diffDays += dayOfYear1;
			  
			  return diffDays;
		}
       
    }
    
    
    public static int getHoursDifference(Date date1,Date date2)  {      
    			    	   	
		// Truncates toward zero: 59 minutes gives 0, and date2 90 minutes before date1 gives -1.
		return (int) ((date2.getTime() - date1.getTime() ) / 3600000);
    }
    
    /**
     * Hours from date1 until now, positive when date1 is in the past.
     */
    public static int getHoursDifference(Date date1)  {        
		return (int) ((new java.util.Date().getTime() - date1.getTime() )  / 3600000);
    }
    
    public static int getHoursDifference(Timestamp date1, Timestamp date2)  {      
    	
    	// {Timestamp date2 > date1 }
    	    	   	
		return (int) ((date2.getTime() - date1.getTime() ) / 3600000);
		
    }
    
    public static int getHoursDifference(Timestamp date1)  {
        
		return (int) ((new java.sql.Timestamp(new java.util.Date().getTime()).getTime() - date1.getTime() )  / 3600000);


    }
    
    public static int getMinuteDifference(Date date1,Date date2) {
        
        Date startDate = date1;
        Date endDate   = date2;
        
        // Example: 119999 ms apart gives 1.
        return (int) ((endDate.getTime() - startDate.getTime()) / 60000);
    }
    
    public static int getMinuteDifference(Timestamp date1,Timestamp date2) {
        
    	return (int) ((date2.getTime() - date1.getTime()) / 60000);
    }
    
    /**
     * Current system time with millisecond precision.
     */
    public static Timestamp getTimestamp() {
    	return new Timestamp( new java.util.Date().getTime() );
    }
}
