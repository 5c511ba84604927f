/*
 * Holds the outcome of a user verification: a success flag, numeric and SDK user IDs, a token, a
 * state code and an extension string, all readable and replaceable through plain accessors.
 */
package com.u8.sdk.verify;

public class UToken {
	
	private boolean suc;
	private int userID;
	private String sdkUserID;
	private String token;
	private int state;
	private String extension;
	
	public String getExtension() {
		return extension;
	}

	/**
	 * Builds a failed result, so userID and state stay 0 and the strings stay null.
	 */
	public UToken() {
		suc = false;
	}
	
	/**
	 * Builds a successful result whose state is -1, because no state is passed in.
	 */
	public UToken(int userID, String sdkUserID, String token, String extension) {
		state = -1;
		this.userID = userID;
		this.sdkUserID = sdkUserID;
		this.token = token;
		this.extension = extension;
		suc = true;
	}
	
	/**
	 * Builds a successful result, like the four-argument constructor, but with a state the caller
	 * chooses.
	 */
	public UToken(int state, int userID, String sdkUserID, String token, String extension) {
		this.state = state;
		this.userID = userID;
		this.sdkUserID = sdkUserID;
		this.token = token;
		this.extension = extension;
		suc = true;
	}
	
	public String getSdkUserID() {
		return sdkUserID;
	}
	public int getState() {
		return state;
	}
	public String getToken() {
		return token;
	}
	public int getUserID() {
		return userID;
	}
	public boolean isSuc() {
		return suc;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
	public void setSdkUserID(String sdkUserID) {
		this.sdkUserID = sdkUserID;
	}
	public void setState(int state) {
		this.state = state;
	}
	public void setSuc(boolean suc) {
		this.suc = suc;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setUserID(int userID) {
		this.userID = userID;
	}
}
