/*
 * Parcelable model of a voice participant, keyed by sessionId, with volume, talk mode, state flags
 * and the channel the user is in. setChannel keeps each Channel's userCount in step with the users
 * pointing at it. The parcel carries a version int of 0, sessionId, name, volume, mode, three
 * booleans and the nested Channel. isPinned, isBlocked and level are not written, so a rebuilt
 * User has their defaults.
 */
package com.taldelor.model;

import android.os.Parcel;
import android.os.Parcelable;

import junit.framework.Assert;

public class User implements Parcelable{

	public int sessionId;
	public String name;

	public float volume;
	public int mode = 0;

	public boolean isMuted;
	public boolean isDeafened = false;
	public boolean isSpeaking = false;
	public boolean isPinned = false;
	public boolean isBlocked = false;

	public int level;

	/**
	 * Current user's joined channel
	 */
	public Channel channel;

	/**
	 * Empty constructor
	 */
	public User() {
	}

	public User(Parcel in) {
		readFromParcel(in);
	}

	public final Channel getChannel() {
		return channel;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	/**
	 * Moving a user to a channel adds one to that channel's count and subtracts one from the old
	 * one. Re-setting the same channel with count 5 goes 5, then 4, then 5 again.
	 */
	public void setChannel(Channel newChannel) {

		if (channel != null) {
			channel.userCount -= 1;
		}

		// The old count is decremented before this check, so a null argument throws only after
		// that decrement, and channel still points to the old one.
		Assert.assertNotNull(newChannel);
		channel = newChannel;
		channel.userCount += 1;
	}

	public float getVolume() {
		return volume;
	}

	// Parcelable interface.
	public static final Creator<User> CREATOR = new Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private void readFromParcel(Parcel in) {
		in.readInt(); // version, unused
		sessionId = in.readInt();
		name = in.readString();
		volume = in.readFloat();
		mode = in.readInt();

		// The array must be the same length as the three-element array written by writeToParcel,
		// in the same order.
		boolean[] bools = new boolean[3];
		in.readBooleanArray(bools);
		isMuted = bools[0];
		isDeafened = bools[1];
		isSpeaking = bools[2];

		channel = in.readParcelable(Channel.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Two users are the same if their session ids are the same.
	 */
	@Override
	public final boolean equals(Object o) {
		// Identity is the sessionId only, consistent with hashCode.
		return o instanceof User && sessionId == ((User) o).sessionId;
	}

	/**
	 * Hash is just the session id.
	 */
	@Override
	public final int hashCode() {
		return sessionId;
	}

	@Override
	public final String toString() {
		return "User [session=" + sessionId + ", name=" + name + ", channel="
				+ channel + "]";
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(0);
		dest.writeInt(sessionId);
		dest.writeString(name);
		dest.writeFloat(volume);
		dest.writeInt(mode);
		// isMuted, isDeafened and isSpeaking are the only flags written, and they are written in
		// this order.
		dest.writeBooleanArray(new boolean[] { isMuted, isDeafened, isSpeaking });
		dest.writeParcelable(channel, 0);
	}

}
