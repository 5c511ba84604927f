/*
 * Parcelable model of a voice channel: its id, name, user count, privacy and lock flags, capacity
 * and ordering value. Identity is the channelId alone, so two instances with different names but
 * the same id are equal and hash alike. The parcel layout is a leading version int of 0, followed
 * by the fields in a fixed order. readFromParcel must mirror writeToParcel exactly. isHidden is
 * not carried through the parcel.
 */
package com.taldelor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {

    /**
     * Parcelable interface.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
    public int channelId;
    public boolean isHidden = false;
    public String name;
    public int userCount;
    public boolean isPrivate;
    public boolean isLocked;
    public int capacity;
    public int order;

    public Channel() {
    }

    public Channel(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Skips the version int that writeToParcel always writes as 0.
        in.readInt(); // version, unused
        channelId = in.readInt();
        name = in.readString();
        userCount = in.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        isPrivate = in.readInt() == 1;
        isLocked = in.readInt() == 1;
        capacity = in.readInt();
        order = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        // Only channelId is compared, matching hashCode so that HashSet and HashMap lookups agree.
        return o instanceof Channel && channelId == ((Channel) o).channelId;
    }

    /**
     * hash is just the channel id.
     */
    @Override
    public final int hashCode() {
        return channelId;
    }

    @Override
    public final String toString() {
        return "Channel [id=" + channelId + ", name=" + name + ", userCount="
                + userCount + "]";
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The version slot must come first, since readFromParcel discards the first int.
        dest.writeInt(0);
        dest.writeInt(channelId);
        dest.writeString(name);
        dest.writeInt(userCount);
        dest.writeInt(isPrivate ? 1 : 0);
        dest.writeInt(isLocked ? 1 : 0);
        dest.writeInt(capacity);
        dest.writeInt(order);
    }
}
