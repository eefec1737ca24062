/*
 * Carries the state of one grid game between two players. This covers the board settings, both
 * players and the bet, the status and reason, a paired Master, and result details such as the
 * winning row and both players' ratings. It is Parcelable, but writeToParcel and the Parcel
 * constructor move only the fields from id through senderId, in matching order. After a round
 * trip, winner, winnerRow, both ratings, title, message and error come back as null or 0. isActive
 * reads status as a GameStatus ordinal, and getLocalizedError turns the error code into a string
 * resource.
 */
package com.alvotra.classlife.entities;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvotra.classlife.R;

import java.util.Arrays;

public class TTTGameInfo implements Parcelable
{
   
   public long id;     
   public int turn;
   public int type;
   public int fieldSize;
   public int matchInRow;
   public int moveTime;
   public int startDelay;   
   
   public long userId;
   public long opponentId;
   public int bet;
   public long winnerId;
   public int status;
   public int reason;
   
   public Master pair;
   public long pairPlayerId;
   
   public int success = 0;
   public long senderId = 0;
   
   public int winner;
   public Point[] winnerRow;
   
   public GameResultReyting winnerRating;
   public GameResultReyting looserRating;
   
   public String title;
   public String message;
   public String error = null;
   
   public TTTGameInfo(){}
   
   /**
    * Sets only the ids, type, status, winner and reason. The board settings, bet, pair and result
    * fields keep their defaults.
    */
   public TTTGameInfo(long mGameId, long mUserId, long mOpponentId, int mType, int mStatus, long mWinnerId, int mReason)
   {
      this.id = mGameId;
      this.userId = mUserId;
      this.opponentId = mOpponentId;
      this.type = mType;
      this.status = mStatus;
      this.winnerId = mWinnerId;
      this.reason = mReason;
   }
   
   @Override
   public String toString()
   {
      return "TTTGameInfo [id=" + id + ", turn=" + turn + ", type=" + type + ", fieldSize=" + fieldSize + ", matchInRow=" + matchInRow + ", moveTime=" + moveTime + ", startDelay="
            + startDelay + ", userId=" + userId + ", opponentId=" + opponentId + ", bet=" + bet + ", winnerId=" + winnerId + ", status=" + status + ", reason=" + reason
            + ", pair=" + pair + ", pairPlayerId=" + pairPlayerId + ", success=" + success + ", senderId=" + senderId + ", winner=" + winner + ", winnerRow="
            + Arrays.toString(winnerRow) + ", winnerRating=" + winnerRating + ", looserRating=" + looserRating + "]";
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeLong(id);     
      dest.writeInt(turn);
      dest.writeInt(type);
      dest.writeInt(fieldSize);
      dest.writeInt(matchInRow);
      dest.writeInt(moveTime);
      dest.writeInt(startDelay);
      
      dest.writeLong(userId);
      dest.writeLong(opponentId);
      dest.writeInt(bet);
      dest.writeLong(winnerId);
      dest.writeInt(status);
      dest.writeInt(reason);      
      
      // writeParcelable records the concrete class and then its content, so a null pair is read
      // back as null. The Master class loader on the read side must be able to load that class.
      dest.writeParcelable(pair, flags);           
      dest.writeLong(pairPlayerId);
      
      dest.writeInt(success);
      dest.writeLong(senderId);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }
   
   /**
    * Reads in exactly the order writeToParcel writes. Longs and ints must line up, or every later
    * value is misread.
    */
   protected TTTGameInfo(Parcel in)
   {
      id = in.readLong(); 
      turn = in.readInt();
      type = in.readInt();
      fieldSize = in.readInt();
      matchInRow = in.readInt();
      moveTime = in.readInt();
      startDelay = in.readInt();
      
      userId = in.readLong();
      opponentId = in.readLong();      
      bet = in.readInt();      
      winnerId = in.readLong();
      status = in.readInt();
      reason = in.readInt();
      
      pair = in.readParcelable(Master.class.getClassLoader());      
      pairPlayerId = in.readLong();
      
      success = in.readInt();
      senderId = in.readLong();             
   }
         
   public static final Parcelable.Creator<TTTGameInfo> CREATOR = new Parcelable.Creator<TTTGameInfo>()
   {
      @Override
      public TTTGameInfo createFromParcel(Parcel in)
      {
         return new TTTGameInfo(in);
      }

      @Override
      public TTTGameInfo[] newArray(int size)
      {
         return new TTTGameInfo[size];
      }
   };

   /**
    * status holds a GameStatus ordinal, so reordering the GameStatus constants changes which
    * stored value counts as pending.
    */
   public boolean isActive()
   {
      return status == GameStatus.PENDING.ordinal();
   }
   
   /**
    * Only the code "gameNotFound", in any letter case, maps to a resource string; every other code
    * gives an empty string. error must be non-null here, because equalsIgnoreCase is called on it.
    */
   public String getLocalizedError(Context con)
   {
      return error.equalsIgnoreCase("gameNotFound") ? con.getResources().getString(R.string.gameNotFound) : "";
   }
}
