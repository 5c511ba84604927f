/*
 * Parcelable record tying a User to a Channel, with a token, display name, join time as a long,
 * and role, status and flag ints. Fields are written after a version int of 0, in the same order
 * readFromParcel reads them. The nested User and Channel are written through writeParcelable, so
 * their own Parcelable code handles their contents.
 */
package com.taldelor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Membership implements Parcelable{
	
	public static final Creator<Membership> CREATOR = new Creator<Membership>(){

		public Membership createFromParcel(Parcel in) {
			return new Membership(in);
		}

		public Membership[] newArray(int size) {
			return new Membership[size];
		}
		
	};
	
	public String token;
	public String displayName;
	public User user;
	public Channel channel;
	public long joinedAt;
	public int role;
	public int status;
	public int flags;
	
	/**
	 * Empty constructor
	 */
	public Membership(){}
	
	public Membership(Parcel in){
		readFromParcel(in);
	}

	/**
	 * Field order must match writeToParcel; the nested User and Channel are read with their own
	 * classes' loaders.
	 */
	public void readFromParcel(Parcel in) {
		in.readInt(); // version, unused
		token = in.readString();
		displayName = in.readString();
		// A null user or channel written by writeParcelable reads back as null.
		user = in.readParcelable(User.class.getClassLoader());
		channel = in.readParcelable(Channel.class.getClassLoader());
		joinedAt = in.readLong();
		role = in.readInt();
		status = in.readInt();
		flags = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(0);
		dest.writeString(token);
		dest.writeString(displayName);
		dest.writeParcelable(user, 0);
		dest.writeParcelable(channel, 0);
		dest.writeLong(joinedAt);
		dest.writeInt(role);
		dest.writeInt(status);
		// The flags parameter shadows the field here, so this.flags is needed to write the stored
		// value.
		dest.writeInt(this.flags);
	}

}
