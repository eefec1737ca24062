/*
 * Models a user as a Master extended with login and password, creation and update stamps, a
 * class-owner flag, a new-user flag, an app token or a VK access token, coins and a quantity.
 * Identity fields such as id, name, photo, classId and accessMask live in Master. This class
 * exposes them through getters and setters, and serves photo as the avatar URL. Access rights are
 * bits in accessMask. selectFlag picks bit 4 for the board and bit 2 otherwise. The set, remove
 * and check methods then OR in that bit, mask it out, or test it, leaving all other bits as they
 * are.
 */
package com.alvotra.classlife.entities;

import com.vk.sdk.VKAccessToken;

public class User extends Master 
{   
   private String login;
   private String passw;
   private String createdAt;
   private String updatedAt;
      
   /**
    * Written by both setOwnerOfClassFlag and setOwnerOfClass and read by isOwner; the two setters
    * behave the same.
    */
   private boolean ownerOfClass;
   private boolean newUser;  
   
   private String userToken;   
   private VKAccessToken vkAccessToken;   
   
   private int coins;
   private int quantity;
   
   /**
    * constructors
    */
   
   public User()
   {

   }

   /**
    * The only constructor that sets accessMask. The eight-argument constructor below leaves the
    * password null and accessMask at Master's default.
    */
   public User(String id, String name, String login, String passw, String avatarUrl, String createdAt, String updatedAt, String classId, String userToken, int mask)
   {      
      super();
      this.id = id;
      this.name = name;
      this.login = login;
      this.passw = passw;
      this.photo = avatarUrl;
      this.createdAt = createdAt;
      this.updatedAt = updatedAt;
      this.classId = classId;
      this.userToken = userToken;
      this.accessMask = mask;
   }

   public User(String id, String name, String login, String avatarUrl, String createdAt, String updatedAt,
         String classId, String userToken)
   {
      super();
      this.id = id;
      this.name = name;
      this.login = login;
      this.photo = avatarUrl;
      this.createdAt = createdAt;
      this.updatedAt = updatedAt;
      this.classId = classId;
      this.userToken = userToken;      
   }

   /**
    * These credential-only constructors fill nothing in Master, so id, name, classId and
    * accessMask stay at their defaults.
    */
   public User(String aLogin, String aPassw)
   {
      login = aLogin;
      passw = aPassw;    
   }
   
   public User(String aLogin, String aPassw, String aToken)
   {
      login = aLogin;
      passw = aPassw;  
      userToken = aToken;
   }
   
   public User(String aLogin, String aPassw, VKAccessToken aVkAccessToken)
   {
      login = aLogin;
      passw = aPassw;  
      vkAccessToken = aVkAccessToken;
   }
   
   /**
    * public methods
    */

   public String getId()
   {
      return id;
   }

   public void setId(String anId)
   {
      this.id = anId;
   }


   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getLogin()
   {
      return login;
   }

   public void setLogin(String aLogin)
   {
      login = aLogin;
   }

   public String getPassw()
   {
      return passw;
   }

   public void setPassw(String aPassw)
   {
      this.passw = aPassw;
   }

   public String getAvatarUrl()
   {
      return photo;
   }

   public void setAvatarUrl(String aAvatarUrl)
   {
      this.photo = aAvatarUrl;
   }

  
   public String getClassId()
   {
      return classId;
   }

   public void setClassId(String aClassId)
   {
      this.classId = aClassId;
   }
    
   public String getUserToken()
   {
      return userToken;
   }

   public void setUserToken(String aUserToken)
   {
      userToken = aUserToken;
   }

   public VKAccessToken getVkAccessToken()
   {
      return vkAccessToken;
   }

   public void setVkAccessToken(VKAccessToken vkAccessToken)
   {
      this.vkAccessToken = vkAccessToken;
   }

   public String getCreatedAt()
   {
      return createdAt;
   }

   public void setCreatedAt(String createdAt)
   {
      this.createdAt = createdAt;
   }

   public String getUpdatedAt()
   {
      return updatedAt;
   }

   public void setUpdatedAt(String updatedAt)
   {
      this.updatedAt = updatedAt;
   }   

   public void setOwnerOfClassFlag(boolean isOwner)
   {
      ownerOfClass = isOwner;
   }

   public boolean isNewUser()
   {
      return newUser;
   }

   public void setOwnerOfClass(boolean isOwner)
   {
      this.ownerOfClass = isOwner;
   }

   public void setNewUser(boolean newUser)
   {
      this.newUser = newUser;
   }
   
   public int getAccessMask()
   {
      return accessMask;
   }

   public void setAccessMask(int accessMask)
   {
      this.accessMask = accessMask;
   }
   
   /**
    * Sets the bit without touching others. For example, accessMask 2 with setAccessToFlag(true)
    * becomes 2 | 4 = 6.
    */
   public void setAccessToFlag(boolean toBoard)
   {
      int flag = selectFlag(toBoard);
      
      this.setAccessMask(accessMask | flag);
   }
   
   /**
    * Clears only the chosen bit: 6 with removeAccessFromFlag(true) becomes 6 & ~4 = 2.
    */
   public void removeAccessFromFlag(boolean fromBoard)
   {
      int flag = selectFlag(fromBoard);
      
      this.setAccessMask(accessMask & (~flag));
   }
   
   /**
    * True only if the chosen bit is set. With accessMask 4, checkAccessToFlag(true) is true and
    * checkAccessToFlag(false) is false.
    */
   public boolean checkAccessToFlag(boolean toBoard)
   {
      int flag = selectFlag(toBoard);
      
      return (accessMask & flag) == flag;
   }

   private int selectFlag(boolean isBoard)
   {
      // 2 is the bit used for any non-board access; selectFlag never returns another value.
      int flag = 2;
      if(isBoard)
         flag = 4;//board accessFlag
      
      return flag;
   }

   public int getCoins()
   {
      return coins;
   }

   public void setCoins(int aCoins)
   {
      coins = aCoins;
   }

   public int getQuantity()
   {
      return quantity;
   }

   public void setQuantity(int aQuantity)
   {
      quantity = aQuantity;
   }

   @Override
   public String toString()
   {
      return "User [id=" + id + ", name=" + name + ", login=" + login + ", passw=" + passw + ", avatarUrl=" + photo + ", birthday=" + birthday
            + ", email=" + email + ", phone1=" + phone1 + ", phone2=" + phone2 + ", skype=" + skype + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt
            + ", classId=" + classId + ", ownerOfClass=" + ownerOfClass + ", newUser=" + newUser + ", isOnline=" + isOnline + ", userToken=" + userToken
            + ", vkAccessToken=" + vkAccessToken + ", accessMask=" + accessMask + ", coins=" + coins + ", quantity=" + quantity + "]";
   }

   public boolean isOwner()
   {
      return ownerOfClass;
   }

   /**
    * Compares strings, not numbers. "12" gives '1' - '0' = 1 > 0, so true. "0" compares equal, so
    * false. "-5" sorts below "0", so false. "00" is longer than "0", so it counts as having a
    * class. A null classId gives false.
    */
   public boolean haveAClass()
   {
      return classId != null && classId.compareTo("0") > 0;
   }
   
   public boolean haveAPhoto()
   {
      // Only null and the empty string count as no photo; a string of spaces counts as a photo.
      return photo != null && !photo.isEmpty();
   }
   
   public int getIntId()
   {
      // Integer.parseInt throws NumberFormatException if id is null or not a decimal integer.
      return Integer.parseInt(id);
   }
}
