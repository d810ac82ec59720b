/*
 * Holds one chat row's data: an int profile picture value, display time text, message text and a
 * sent flag. It has no setters.
 */
package com.branenix.android;

public class ChatItems {

	private int profilePic;
	private String time;
	private String message;
	private boolean isSent;

	public ChatItems(int profilePic, String time, String message, boolean sent) {
		this.profilePic = profilePic;
		this.time = time;
		this.message = message;
		isSent = sent;
	}

	public int getProfilePic(){
		return profilePic;
	}
	
	public String getTime(){
		return time;
	}
	
	public String getMessage() {
		return message;
	}

	public boolean getIsSent() {
		return isSent;
	}

}
