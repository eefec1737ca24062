/*
 * Describes a school with its member counts and an optional Region, and can be sent in a Parcel.
 * writeToParcel and the Parcel constructor handle the fields in the same order. region goes
 * through writeValue, so a null region survives the round trip, and the Region class loader is
 * needed to read it back. Two helpers build display strings from the title and the region.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class School implements Parcelable
{ 
   public int id = -1;
   public String title;
   public String photo;
   public int region_id = 0;
   public int group_id = 0;
   public int klassesCount = 0;
   public int usersCount = 0;
   public Region region = null;
   
   public School()
   {
      
   }
   
   @Override
   public String toString() 
   {
      return "School [id=" + id + ", title=" + title + ", photo=" + photo + ", region_id=" + region_id + ", group_id=" + group_id + ", klassesCount="
            + klassesCount + ", usersCount=" + usersCount + ", region=" + region + "]";
   }
   
   @Override
   public int describeContents() 
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeInt(id);
      dest.writeString(title);
      dest.writeString(photo);
      dest.writeInt(region_id);
      dest.writeInt(group_id);
      dest.writeInt(klassesCount);
      dest.writeInt(usersCount);
      dest.writeValue(region);      
   }

   /**
    * The reads must stay in step with writeToParcel: one read out of order shifts every value
    * after it.
    */
   protected School(Parcel in) 
   {
      id = in.readInt();
      title = in.readString();
      photo = in.readString();
      region_id = in.readInt();
      group_id = in.readInt();
      klassesCount = in.readInt();
      usersCount = in.readInt();         
      region = (Region) in.readValue(Region.class.getClassLoader());
   }

   public static final Parcelable.Creator<School> CREATOR = new Parcelable.Creator<School>()
   {
      @Override
      public School createFromParcel(Parcel in) 
      {
         return new School(in);
      }

      @Override
      public School[] newArray(int size) 
      {
         return new School[size];
      }
   };

   public String getCityAndCountry()
   {
      // Requires a non-null region with a parents list. The method appends the name of the first
      // parent whose depth is 0 and then stops. For example, region "A" with parents [B at depth
      // 1, C at depth 0] gives "A, C". If no parent has depth 0, only the region name is returned.
      StringBuilder sb = new StringBuilder(region.name);
      int deptsCount = region.parents.size();
      for (int i = 0; i< deptsCount; i++)
      {
         if (region.parents.get(i).depth == 0)
         {
            sb.append(", ").append(region.parents.get(i).name);
            break;
         }            
      }
      return sb.toString();
   }
   
   public String getSchoolAndCity()
   {
      StringBuilder sb = new StringBuilder(title);
      // Unlike getCityAndCountry, this tolerates a missing region or region name and then returns
      // just the title.
      if (region != null && region.name != null)
         sb.append(", ").append(region.name);
      return sb.toString();
   }
}
