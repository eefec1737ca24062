/*
 * Models one two-player hangman game and its outcome: the game, user, opponent and winner ids,
 * status, end reason, category, difficulty, and the winner's and loser's rating results. It is
 * Parcelable: it writes a fixed set of fields in an order that its Parcel constructor reads back,
 * and nests two GameResultReyting parcels. getReason turns the end reason into a localized message
 * for a given viewer, choosing win or lose texts by comparing that viewer's id with winnerId.
 * getLocalizedError maps an error code to text.
 */
package com.alvotra.classlife.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.GamersReytingListPage;

public class Hangman implements Parcelable{

    public int success = 0;
    /**
     * getReason picks a different losing text for FAILED only when this equals exactly 6.
     */
    public int myIncorrects = 0;
    /**
     * Error code read by getLocalizedError, which needs it to be non-null.
     */
    public String error = null;

    public long winnerId;  // UserId of the user who won. 
    public long gameId;   // ID of the game that was completed. 
    public long opponentId;
    public String title;   // Title of the game
    public String message; // Result of the game. Can be "Congratulations, you guessed the word", "Your opponent finished the game successfully, you lost" etc.
	
    public long userId;

    public GameReason reason;   // Reason why the game has finished.
    public int gameCategoryId;  // Category ID of the game
    public String categoryName; // Title of the category
    public int difficultyId;    // Difficult ID of the game

    public GameStatus status;

	public GameResultReyting winnerRating;
	public GameResultReyting looserRating;

    public long getWinnerId() {
		return winnerId;
	}

	public void setWinnerId(long winnerId) {
		this.winnerId = winnerId;
	}

	public long getGameId() {
		return gameId;
	}

	public void setGameId(long gameId) {
		this.gameId = gameId;
	}

	public boolean isCancelled(){
        return GameReason.CANCELED == reason;
    }

    /**
     * Counts NONE as a disconnect too, matching getReason, where a winner with NONE or DROPPED
     * gets the same text.
     */
    public boolean isDisconnected(){

        return GameReason.DROPPED == reason || GameReason.NONE == reason;
    }

    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getGameCategoryId() {
		return gameCategoryId;
	}

	public void setGameCategoryId(int gameCategoryId) {
		this.gameCategoryId = gameCategoryId;
	}

	public int getDifficultyId() {
		return difficultyId;
	}

	public void setDifficultyId(int difficultyId) {
		this.difficultyId = difficultyId;
	}

	public void setReason(GameReason reason) {
		this.reason = reason;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public GameStatus getStatus() {
		return status;
	}

	public void setStatus(GameStatus status) {
		this.status = status;
	}

	public Hangman( long gameId,
					long userId,
					long opponentId,
					GameStatus status,
					long winnerId,
					int reason,
					int gameCategoryId,
					String categoryName,
					int difficultyId) {
		
		super();
		this.gameId = gameId;
		this.userId = userId;
		this.opponentId = opponentId;
		this.status = status;
		this.winnerId = winnerId;
		this.gameCategoryId = gameCategoryId;
		this.categoryName = categoryName;
		this.difficultyId = difficultyId;
	}

	public Hangman() {
		super();
	}



	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	@Override
    public String toString() {
        return "Hangman [winnerId=" + winnerId + ", gameId=" + gameId + ", title=" + title + ", message=" + message + ", userId=" + userId + ", gameCategoryId=" + gameCategoryId + ", categoryName=" + categoryName + ", difficultyId=" + difficultyId + ", status=" + status + ", reason=" + reason + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes reason by name and status by ordinal, so both must be non-null here; only the fields
     * written survive a round trip, so opponentId, myIncorrects and error come back at their
     * defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(winnerId);
    	dest.writeLong(gameId);
    	dest.writeString(title);
    	dest.writeString(message);
    	dest.writeLong(userId);
    	dest.writeString(reason.name());
    	dest.writeString(categoryName);
    	dest.writeInt(gameCategoryId);
    	dest.writeInt(difficultyId);
    	dest.writeInt(status.ordinal());
        dest.writeInt(success);
    	dest.writeParcelable(winnerRating, flags);
    	dest.writeParcelable(looserRating, flags);
    }

    public static final Parcelable.Creator<Hangman> CREATOR = new Creator<Hangman>() {

        @Override
        public Hangman createFromParcel(Parcel source) {
            return new Hangman(source);
        }

        @Override
        public Hangman[] newArray(int size) {
            return new Hangman[size];
        }
    };

    /**
     * Reads in writeToParcel's order; valueOf throws if the name is unknown, and the status index
     * relies on GameStatus keeping the same declaration order on both sides.
     */
    public Hangman(Parcel in){
    	
        this.winnerId = in.readLong();
        this.gameId = in.readLong();
        this.title = in.readString();
        this.message = in.readString();
    	this.userId = in.readLong();
    	this.reason = GameReason.valueOf(in.readString());
    	this.categoryName = in.readString();
    	this.gameCategoryId = in.readInt();
    	this.difficultyId = in.readInt();
    	this.status = GameStatus.values()[in.readInt()];
    	this.success = in.readInt();
    	// Both rating parcels are rebuilt with GamersReytingListPage's class loader; a null
    	// written by writeParcelable reads back as null.
    	this.winnerRating = in.readParcelable(GamersReytingListPage.class.getClassLoader());
    	this.looserRating = in.readParcelable(GamersReytingListPage.class.getClassLoader());
    }

    public boolean finishedThisGame(long gameId2){
    	
    	return this.gameId == gameId2;
    }
    
    public boolean iWin(long gamerId2){

    	return winnerId == gamerId2;
    }
    
    
    
    /**
     * Example: if myId equals winnerId and reason is FAILED, the result is gamer_win_hanged; a
     * loser with FAILED gets you_lose_game when myIncorrects is 6 and gamer_lose_hanged when it is
     * 3. Any other pairing, such as a loser with DROPPED or a winner with TIMEDOUT, falls through
     * to unexpedted_reason.
     */
    public String getReason(Context con, long myId){
    	 
    	if(myId == winnerId){
    		if(reason == GameReason.COMPLETED){
    			return con.getString(R.string.gamer_win_guessed);
    		}else if (reason == GameReason.FAILED){
    			return con.getString(R.string.gamer_win_hanged);
    		}else if (reason == GameReason.DROPPED || reason == GameReason.NONE){
    			return con.getString(R.string.gamer_win_canceled);
    		}else if(reason == GameReason.CANCELED){
    			return con.getString(R.string.game_canceled);
    		}
    	}else{
    		if(reason == GameReason.COMPLETED){
    			return con.getString(R.string.gamer_lose_guessed);
    		}
    		else if (reason == GameReason.FAILED){
    			return myIncorrects == 6 ? 
    					con.getString(R.string.you_lose_game) :
    					con.getString(R.string.gamer_lose_hanged);
    		}
    	}
    	
    	return con.getString(R.string.unexpedted_reason);
    }
    
    /**
     * Matches case-insensitively, so "GAMENOTFOUND" also maps to the resource; any other code
     * yields an empty string.
     */
    public String getLocalizedError(Context con){

    	return error.equalsIgnoreCase("gameNotFound") ? 
    			con.getResources().getString(R.string.gameNotFound) :
    			"";
    }
    
}
