/*
 * Holds the data of one challenge from the feed, filled field by field through its setters as the
 * feed is parsed. It implements Parcelable so it can be flattened into an Android Parcel and
 * rebuilt from one. writeToParcel and the private Parcel constructor must handle the fields in
 * exactly the same order and with the same types, or every field after a mismatch is read wrongly.
 */
package apps.jimdavislabs.battlepal;

import android.os.Parcel;
import android.os.Parcelable;

public class ChallengeItem implements Parcelable {

	/**
	 * Android uses this creator to rebuild items from a Parcel, either one at a time through the
	 * private constructor or as an empty typed array.
	 */
	public static final Parcelable.Creator<ChallengeItem> CREATOR = new Parcelable.Creator<ChallengeItem> () {

		public ChallengeItem createFromParcel(Parcel in) {
			return new ChallengeItem(in);
		}

		public ChallengeItem[] newArray(int size) {
			return new ChallengeItem[size];
		}
	};
	
	private int id;
	private String time;
	private int status;
	private int gid;
	private String gameTitle;
	private String gameImage;
	private int points;
	private int minVersion;
	private int uid;
	private int oid;
	private int cid;
	private String challenger;
	private String opponent;
	private boolean yourTurn;
	private int winner;
	private int hour;
	private int min;
	
	/**
	 * Only id, time and status get explicit starting values; the other fields keep Java defaults
	 * of 0, false or null. Status 0 is below 4, so a new item counts as an active challenge until
	 * a status is set.
	 */
	public ChallengeItem() {
		id = 0;
		time = "0000-00-00 00:00";
		status = 0;
	}
	
	// ID
	public void SetID(int id) {
		this.id = id;
	}
	
	public int ID() {
		return id;
	}
	
	// Time
	public void SetTime(String time) {
		this.time = time;
	}
	
	public String Time() {
		return time;
	}
	
	// Status
	public void SetStatus(int status) {
		this.status = status;
	}
	
	public int Status() {
		return status;
	}
	
	// GameID
	public void SetGameID(int gid) {
		this.gid = gid;
	}
	
	public int GameID() {
		return gid;
	}
	
	// Game Title
	public void SetGameTitle(String title) {
		this.gameTitle = title;
	}
	
	public String GameTitle() {
		return gameTitle;
	}
	
	// Game Image
	public void SetGameImage(String image) {
		this.gameImage = image;
	}
	
	public String GameImage() {
		return gameImage;
	}
	
	// Points
	public void SetPoints(int points) {
		this.points = points;
	}
	
	public int Points() {
		return points;
	}
	
	// Minimal Version Number
	public void SetMinVersion(int version) {
		this.minVersion = version;
	}
	
	public int MinVersion() {
		return minVersion;
	}
	
	// User ID
	public void SetUserID(int uid) {
		this.uid = uid;
	}
	
	public int UserID() {
		return uid;
	}
	
	// Opponent ID
	public void SetOpponentID(int oid) {
		this.oid = oid;
	}
	
	public int OpponentID() {
		return oid;
	}
	
	// Challenger ID
	public void SetChallengerID(int cid) {
		this.cid = cid;
	}
	
	public int ChallengerID() {
		return cid;
	}
	
	// Challenger Name
	public void SetChallenger(String challenger) {
		this.challenger = challenger;
	}
	
	public String Challenger() {
		return challenger;
	}
	
	// Opponent Name
	public void SetOpponent(String opponent) {
		this.opponent = opponent;
	}
	
	public String Opponent() {
		return opponent;
	}
	
	// Your Turn
	public void SetYourTurn(boolean yourTurn) {
		this.yourTurn = yourTurn;
	}
	
	public boolean YourTurn() {
		return yourTurn;
	}
	
	// Winner
	public void SetWinner(int winner) {
		this.winner = winner;
	}
	
	public int Winner() {
		return winner;
	}
	
	// Hour and minute
	public void SetHour(int hour) {
		this.hour = hour;
	}
	
	public int Hour() {
		return hour;
	}
	
	public void SetMin(int min) {
		this.min = min;
	}
	
	public int Min() {
		return min;
	}
	
	/**
	 * Returns 0 because the item writes only ints and strings and holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order here is the wire format that the Parcel constructor reads back.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(time);
		dest.writeInt(status);
		dest.writeInt(gid);
		dest.writeString(gameTitle);
		dest.writeString(gameImage);
		dest.writeInt(points);
		dest.writeInt(minVersion);
		dest.writeInt(uid);
		dest.writeInt(oid);
		dest.writeInt(cid);
		dest.writeString(challenger);
		dest.writeString(opponent);
		// Parcel has no plain boolean write here, so the flag travels as an int, 0 for false and 1
		// for true.
		if(yourTurn == false) dest.writeInt(0);
		else dest.writeInt(1);
		dest.writeInt(winner);
		dest.writeInt(hour);
		dest.writeInt(min);
	}
	
	/**
	 * Reads fields in the same order as writeToParcel.
	 */
	private ChallengeItem(Parcel in) {
		id = in.readInt();
		time = in.readString();
		status = in.readInt();
		gid = in.readInt();
		gameTitle = in.readString();
		gameImage = in.readString();
		points = in.readInt();
		minVersion = in.readInt();
		uid = in.readInt();
		oid = in.readInt();
		cid = in.readInt();
		challenger = in.readString();
		opponent = in.readString();
		// Any nonzero value restores true, so only a written 0 gives false.
		int temp = in.readInt();
		if(temp == 0) yourTurn = false;
		else yourTurn = true;
		winner = in.readInt();
		hour = in.readInt();
		min = in.readInt();
	}
}
