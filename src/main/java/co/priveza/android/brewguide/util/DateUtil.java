/*
 * Converts between epoch milliseconds and yyyy-MM-dd HH:mm:ss strings through one shared
 * formatter, reads the app's first install time, and counts calendar days between instants in the
 * device's default time zone. Lookup and parse failures are logged and reported as -1.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateUtil {
    /**
     * One SimpleDateFormat instance is shared by format and parse and uses the default time zone.
     */
    private static SimpleDateFormat dateformat ;
    /**
     * 86,400,000 ms; the int product fits in int before being widened to long.
     */
    public static long MilliSecondDay=24*60*60*1000;

    static {
        dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static long getFirstInstallTime(Context context){
        long timeLong=-1;
        try {
            PackageManager pm= context.getPackageManager();
            PackageInfo info=pm.getPackageInfo(context.getPackageName(),0);
            timeLong=info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return timeLong;
    }

    public static String getInstallDateString(Context context){
        String dateString="";
        long timeLong=getFirstInstallTime(context);
        // -1 marks a failed package lookup, leaving the string empty.
        if(timeLong!=-1)
            dateString= TimelongToDateString(timeLong);

        return dateString;
    }

    public static String TimelongToDateString(long timeLong){

        // format receives the long boxed as a number and treats it as epoch milliseconds.
        return dateformat.format(timeLong);
    }

    public static long dateStringToTimeLong(String dateString){

        long timeLong=-1;
        try {
            // A string that does not match the pattern leaves the result at -1.
            timeLong= dateformat.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeLong;
    }

    public static int getDaysAwayNow(long firstDay){
        // Argument order does not matter because the difference is taken as an absolute value.
        return getDaysBetweenTwoDays(System.currentTimeMillis(),firstDay);
    }

    public static int getDaysBetweenTwoDays(long latestDay,long firstDay){
        TimeZone zone = TimeZone.getDefault();
        // Counts the local calendar days between the two dates, so times on the same date give 0
        // whatever their hours, across a year's end too: Dec 30 and Jan 2 give 3.
        long latestDate = Math.floorDiv(latestDay + zone.getOffset(latestDay), MilliSecondDay);
        long firstDate = Math.floorDiv(firstDay + zone.getOffset(firstDay), MilliSecondDay);
        return (int) Math.abs(latestDate - firstDate);
    }

    public static boolean isSameDate(long firstDay,long secondDay){
        return getDaysBetweenTwoDays(firstDay,secondDay)==0;
    }
}
