/*
 * Measures time differences for display. postTimeSimpleDate and postTime count from a past moment
 * to now, while postTimeChat, postTimeChatMeApunto and totalMins take a start and an end in
 * "dd/MM/yyyy HH:mm" form. postTime and the two chat methods also store the boolean "minutes" in
 * MyPref: true when their result is in minutes, false when it is in hours. SimpleDateFormat parses
 * in the device's default time zone and locale.
 */
package com.garrelix.padelaplp;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateDiff 
{
	Context context;
	/**
	 * MyPref, opened once in the constructor. postTime, postTimeChat and postTimeChatMeApunto
	 * write "minutes" through it with commit, which writes synchronously.
	 */
	SharedPreferences preferences;
	public DateDiff(Context context)
	{
		this.context = context;
		preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}
	/**
	 * The timestamp is epoch milliseconds. The result is whole hours, truncated: 5,400,000 ms
	 * ago gives 1.
	 */
	public long postTimeSimpleDate(long timestamp)
	{
		Calendar calendar2 = Calendar.getInstance();
		long milliseconds2 = calendar2.getTimeInMillis();
		// A future timestamp gives a negative diff. Division truncates toward zero, so anything up
		// to an hour ahead still gives 0.
		long diff = milliseconds2 - timestamp;
		long diffHours = diff / (60 * 60 * 1000);
		return diffHours;
	}
	/**
	 * Returns whole hours since the given time once at least one full hour has passed, otherwise
	 * whole minutes. For example, 90 minutes ago gives 1 with "minutes" false, and 45 minutes ago
	 * gives 45 with "minutes" true. A future time never has diffHours above 0, so it returns
	 * negative minutes.
	 */
	public long postTime(String timestamp)
	{
		DateFormat formatter ; 
		Date date = null ; 
		// "HH" reads a 0–23 hour. A string that cannot be parsed leaves date null, and setTime
		// then throws.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try 
		{
			date = formatter.parse(timestamp);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		Calendar calendar1 = Calendar.getInstance(); 
		calendar1.setTime(date);

		Calendar calendar2 = Calendar.getInstance(); //todays date
		long milliseconds1 = calendar1.getTimeInMillis();
		long milliseconds2 = calendar2.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;
		long diffHours = diff / (60 * 60 * 1000);	
		long minuts = diff / (60 * 1000);
		if(diffHours > 0)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("minutes", false);
			editor.commit();
			return diffHours;
		}
		else
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("minutes", true);
			editor.commit();
			
			return minuts;
		}
	}
	/**
	 * Splits end minus start into whole hours and leftover minutes. 10:00 to 11:30 gives "1 : 30",
	 * 10:00 to 12:00 gives "2", and 10:00 to 10:45 gives "0 : 45". Minutes are not zero-padded, so
	 * 5 minutes shows as "0 : 5".
	 */
	public String postTimeChat(String start, String end)
	{
		DateFormat formatter ; 
		Date date = null ; 
		formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try 
		{
			date = formatter.parse(end);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		DateFormat formatter1 ; 
		Date date1 = null ; 
		formatter1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try 
		{
			date1 = formatter1.parse(start);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		Calendar calendar1 = Calendar.getInstance(); 
		// end is parsed first, but a start that cannot be parsed leaves date1 null and setTime
		// throws here.
		calendar1.setTime(date1);

		long milliseconds1 = calendar1.getTimeInMillis();
		
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date);
		long milliseconds2 = calendar2.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;
		
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        
        long elapsedHours = diff / hoursInMilli;
        // Keeps only the part below one hour: 5,400,000 ms becomes 1,800,000, which is 30 minutes.
        diff = diff % hoursInMilli;

        long elapsedMinutes = diff / minutesInMilli;
       
		// An end 30 minutes before the start gives a diff of -1,800,000. Hours are then 0 and
		// minutes -30, so the result is "0 : -30".
		if(elapsedHours > 0)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("minutes", false);
			editor.commit();
			String elapsed;
			if(elapsedMinutes == 0)
			{
				elapsed = elapsedHours +"";
			}
			else
			{
				
				elapsed = elapsedHours +" : "+elapsedMinutes;
			}
			
			return elapsed;
			
		}
		else
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("minutes", true);
			editor.commit();
			String elapsed = "0 : "+elapsedMinutes;
			return elapsed;
		}
	}
	/**
	 * Same computation and the same "minutes" flag as postTimeChat; only the separator differs,
	 * with no spaces, giving for example "1:30" or "0:45".
	 */
	public String postTimeChatMeApunto(String start, String end)
	{
		DateFormat formatter ; 
		Date date = null ; 
		formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try 
		{
			date = formatter.parse(end);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		DateFormat formatter1 ; 
		Date date1 = null ; 
		formatter1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try 
		{
			date1 = formatter1.parse(start);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		Calendar calendar1 = Calendar.getInstance(); 
		calendar1.setTime(date1);

		long milliseconds1 = calendar1.getTimeInMillis();
		
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date);
		long milliseconds2 = calendar2.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;
		
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        
        long elapsedHours = diff / hoursInMilli;
        diff = diff % hoursInMilli;

        long elapsedMinutes = diff / minutesInMilli;
       
		if(elapsedHours > 0)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("minutes", false);
			editor.commit();
			String elapsed;
			if(elapsedMinutes == 0)
			{
				elapsed = elapsedHours +"";
			}
			else
			{
				
				elapsed = elapsedHours +":"+elapsedMinutes;
			}
			
			return elapsed;
			
		}
		else
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("minutes", true);
			editor.commit();
			String elapsed = "0:"+elapsedMinutes;
			return elapsed;
		}
	}
	/**
	 * Returns end minus start as whole minutes in a string, truncated toward zero, so 10:00 to
	 * 11:30 gives "90". It does not write the "minutes" flag.
	 */
	public String totalMins(String start, String end)
	{
		DateFormat formatter ; 
		Date date = null ; 
		formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try 
		{
			date = formatter.parse(end);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		DateFormat formatter1 ; 
		Date date1 = null ; 
		formatter1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try 
		{
			date1 = formatter1.parse(start);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		Calendar calendar1 = Calendar.getInstance(); 
		calendar1.setTime(date1);
		long milliseconds1 = calendar1.getTimeInMillis();

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date);
		long milliseconds2 = calendar2.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;

		long totalMinutes = diff / minutesInMilli;
		
		return totalMinutes+ "";
	}
}
