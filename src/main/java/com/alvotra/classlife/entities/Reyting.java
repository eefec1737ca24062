/*
 * Holds one row of a rating list: the ranked user or class, its rating value, its list position
 * and a reward, with an optional photo and school. The three constructors each fill a different
 * subset of fields. Any field a constructor leaves out keeps its Java default of 0 or null.
 */
package com.alvotra.classlife.entities;

public class Reyting 
{       
   public int userId; //for userInClass and userInWorld
   public int klassId;//for classInWorld
   public int rating;
   public int position;
   public String klassName;//for classInWorld
   public String displayName;//for userInClass and userInWorld
   public String photo;
   public int reward;
   /**
    * No constructor sets type, so it stays 0 unless a caller assigns it after construction.
    */
   public int type = 0;
   public School school;
   
   public Reyting()
   {
      
   }
   
   public Reyting(int _userId, int _klassId, int _rating, int _position, String _klassName, String _displayName, String _photo, int _reward)
   {
      userId = _userId;
      klassId = _klassId;                    
      rating = _rating;
      position = _position;
      klassName = _klassName;
      displayName = _displayName;
      photo = _photo;
      reward = _reward;
   }   
   
   
   /**
    * This class-only constructor leaves userId at 0 and leaves displayName and photo null.
    */
   public Reyting(int _klassId, int _rating, int _position, String _klassName, int _reward)
   {
      klassId = _klassId;                    
      rating = _rating;
      position = _position;
      klassName = _klassName;
      reward = _reward;
   }

   /**
    * This user-only constructor leaves klassId and reward at 0 and klassName null.
    */
   public Reyting(int _userId, int _rating, int _position, String _displayName, String _photo) 
   {
      userId = _userId;                    
      rating = _rating;
      position = _position;
      displayName = _displayName;
      photo = _photo;
   }
   
   public String toString()          
   {
      String ret = "Reyting [userId=" + userId + ", klassId=" + klassId + ", rating=" + rating + ", position=" + position + ", klassName=" + klassName + ", displayName=" + displayName + ", photo=" + photo + ", reward=" + reward + ", type="
            + type + ", school=" + school + "]";         
      return ret;
   }
}
