/*
 * Represents one game move as a Point, whose x and y hold the cell, plus who sent the move, a
 * success flag, timing data and an error text. The no-arg constructor puts the move at cell 0,0
 * and marks every unset int with -1. writeToParcel and the Parcel constructor move x, y and the
 * six fields of this class in the same order.
 */
package com.alvotra.classlife.entities;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class TTTMove extends Point implements Parcelable
{   
   public int playerId;
   public int senderId;
   public int success;
   
   public int moveTime;
   public int currentTurn;
   public String error;
   
   public TTTMove()
   {
      super(0, 0);
      playerId = -1;
      senderId = -1;
      success = 0;
      moveTime = -1;
      currentTurn = -1;
      error = null;
   }
   
   public String toString()
   {
      return "TTTMove [playerId=" + playerId + ", senderId=" + senderId + ", success=" + success + ", moveTime=" + moveTime + ", currentTurn=" + currentTurn + ", error="
            + error + ", x=" + x + ", y=" + y + "]";
   }

   /**
    * Point's x and y are public fields, so they are assigned directly here after Point's implicit
    * no-arg constructor has run.
    */
   protected TTTMove(Parcel in)
   {
      x = in.readInt();
      y = in.readInt();
      playerId = in.readInt();
      senderId = in.readInt();
      success = in.readInt();
      
      moveTime = in.readInt();
      currentTurn = in.readInt();
      error = in.readString();
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // This order (x, y, playerId, senderId, success, moveTime, currentTurn, error) must match
      // the reads in the Parcel constructor.
      dest.writeInt(this.x);
      dest.writeInt(this.y);
      dest.writeInt(this.playerId);
      dest.writeInt(this.senderId);
      dest.writeInt(this.success);
      
      dest.writeInt(this.moveTime);
      dest.writeInt(this.currentTurn);
      dest.writeString(this.error);      
   } 

   public static final Parcelable.Creator<TTTMove> CREATOR = new Parcelable.Creator<TTTMove>()
   {
      @Override
      public TTTMove createFromParcel(Parcel in)
      {
         return new TTTMove(in);
      }

      @Override
      public TTTMove[] newArray(int size)
      {
         return new TTTMove[size];
      }
   };

   @Override
   public int describeContents()
   {
      return 0;
   }
}
