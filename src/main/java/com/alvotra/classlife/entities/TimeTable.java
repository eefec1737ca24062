/*
 * Describes the time slot of one lesson on a numbered day: start and end hour and minute, the day
 * number and the lesson number. It formats those times as text, converts them to JSON, projects
 * them onto a given date as epoch milliseconds, and can be parcelled. The padded two-line range is
 * cached in fixedTimeLine. Every setter that changes a time clears that cache so the next
 * getFixedTimeLine call rebuilds it. The cache is parcelled too, so a copy keeps whatever string
 * was built before it was written.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTable implements Parcelable {   
   
   public static final Parcelable.Creator<TimeTable> CREATOR = new Parcelable.Creator<TimeTable>() 
   {
      public TimeTable createFromParcel(Parcel source) 
      {
         return new TimeTable(source);
      }

      public TimeTable[] newArray(int size) 
      {
         return new TimeTable[size];
      }
   };

   private int startH;
   private int startM;
   private int endH;
   private int endM;
   public int dayNumber;
   private int lessonNumber;
   
   /**
    * null means the padded range has not been built since the last time change.
    */
   private String fixedTimeLine;
   
   public TimeTable(int mLessonNumber, int mStartH, int mStartM, int mEndH, int mEndM, int mDayNumber)
   {
      lessonNumber = mLessonNumber;
      startH = mStartH;
      startM = mStartM;
      endH = mEndH;
      endM = mEndM;
      dayNumber = mDayNumber;
   }
   
   /**
    * Does no padding: a start of 8:05 and an end of 8:45 give "8:5\n-\n8:45".
    */
   public String getNativeTime()
   {
      StringBuilder sb = new StringBuilder().append(startH).append(":").append(startM).append("\n-\n").append(endH).append(":").append(endM);
      return sb.toString();
   }
   
   public String getFixedTimeLine()
   {
      // Builds the string only when the cache is empty, then reuses it until a setter clears it.
      if ( fixedTimeLine == null )
      {
         StringBuilder sb = new StringBuilder();
         // Integer division makes startH / 10 zero for 0 through 9, so one leading zero is added.
         // A start of 8:05 and an end of 9:45 give "08:05\n-\n09:45".
         if(startH / 10 == 0 )
            sb.append("0");
         sb.append(startH).append(":");
         if(startM / 10 == 0 )
            sb.append("0");
         sb.append(startM).append("\n-\n");
         
         if(endH / 10 == 0 )
            sb.append("0");
         sb.append(endH).append(":");
         if(endM / 10 == 0 )
            sb.append("0");
         sb.append(endM);
         
         fixedTimeLine = sb.toString();           
      }
      return fixedTimeLine;
   }
   
   /**
    * Uses the same zero padding as the range but is not cached; 7:30 gives "07:30".
    */
   public String getFixedStartTime()
   {
      StringBuilder sb = new StringBuilder();
      if(startH / 10 == 0 )
         sb.append("0");
      sb.append(startH).append(":");
      if(startM / 10 == 0 )
         sb.append("0");
      sb.append(startM);
      return sb.toString();
   }
   
   /**
    * Pads the end time the same way; 14:0 gives "14:00".
    */
   public String getFixedEndTime()
   {
      StringBuilder sb = new StringBuilder();
      if(endH / 10 == 0 )
         sb.append("0");
      sb.append(endH).append(":");
      if(endM / 10 == 0 )
         sb.append("0");
      sb.append(endM);
      return sb.toString();
   }

   @Override
   public String toString()
   {
      return "TimeTable [startH=" + startH + ", startM=" + startM + ", endH=" + endH + ", endM=" + endM + ", dayNumber=" + dayNumber + ", lessonNumber=" + lessonNumber
            + ", fixedTimeLine=" + fixedTimeLine + "]";
   }

   /**
    * Clears the cache first. isStart picks whether the start pair or the end pair is replaced; the
    * other pair is left alone.
    */
   public void setHourMinute(int hour, int minute, boolean isStart)
   {
      fixedTimeLine = null;
      if ( isStart )
      {
         startH = hour;
         startM = minute;
      }
      else
      {
         endH = hour;
         endM = minute;
      }
      
   }

   public int getStartH()
   {
      return startH;
   }

   public void setStartH(int startH)
   {
      this.startH = startH;
      fixedTimeLine = null;
   }

   public int getStartM()
   {
      return startM;
   }

   public void setStartM(int startM)
   {
      this.startM = startM;
      fixedTimeLine = null;
   }

   public int getEndH()
   {
      return endH;
   }

   public void setEndH(int endH)
   {
      this.endH = endH;
      fixedTimeLine = null;
   }

   public int getEndM()
   {
      return endM;
   }

   public void setEndM(int endM)
   {
      this.endM = endM;
      fixedTimeLine = null;
   }

   public int getLessonNumber()
   {
      return lessonNumber;
   }

   /**
    * Does not clear the cache, because the lesson number is not part of the formatted range.
    */
   public void setLessonNumber(int lessonNumber)
   {
      this.lessonNumber = lessonNumber;
   }

   /**
    * JSONException is caught and printed, so if a put fails the caller still gets an object
    * holding the keys added before the failure.
    */
   public JSONObject toJSON()
   {
      JSONObject timeObj = new JSONObject();
      try 
      {
         timeObj.put("dayNumber", (int)dayNumber);
         timeObj.put("lessonNumber", (int)lessonNumber);              
         timeObj.put("startH", (int)startH);
         timeObj.put("startM", (int)startM);
         timeObj.put("endH", (int)endH);
         timeObj.put("endM", (int)endM);
      } catch (JSONException e) 
      {
         e.printStackTrace();
      }
      return timeObj;
   }
   
   /**
    * 
    * @param lessonDate - date of the lesson
    */
   public long getStartTime(Date lessonDate)
   {
      // Keeps the calendar day of lessonDate in the default time zone and replaces the time of day
      // with startH:startM:00.000. Any moment on a day, combined with a start of 8:30, yields
      // 08:30 on that same day. Calendar is lenient by default, so an hour of 24 rolls over to the
      // next day.
      Calendar c = Calendar.getInstance();
      c.setTime(lessonDate);     
      c.set(Calendar.HOUR_OF_DAY, startH);
      c.set(Calendar.MINUTE, startM);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      
      return c.getTimeInMillis();
   }
   
   /**
    * 
    * @param lessonDate - date of the lesson
    */
   public long getEndTime(Date lessonDate)
   {
      // Works like getStartTime but uses the end hour and minute, so the two values bound the
      // lesson on the same day.
      Calendar c = Calendar.getInstance();
      c.setTime(lessonDate);         
      c.set(Calendar.HOUR_OF_DAY, endH);
      c.set(Calendar.MINUTE, endM); 
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      
      return c.getTimeInMillis();
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // The Parcel constructor reads these fields in this exact order, including the cached
      // string, which may be null.
      dest.writeInt(this.startH);
      dest.writeInt(this.startM);
      dest.writeInt(this.endH);
      dest.writeInt(this.endM);
      dest.writeInt(this.dayNumber);
      dest.writeInt(this.lessonNumber);
      dest.writeString(this.fixedTimeLine);
   }

   protected TimeTable(Parcel in)
   {
      this.startH = in.readInt();
      this.startM = in.readInt();
      this.endH = in.readInt();
      this.endM = in.readInt();
      this.dayNumber = in.readInt();
      this.lessonNumber = in.readInt();
      this.fixedTimeLine = in.readString();
   }   
   
}
