/*
 * Carries one int, the player state, between components in a Parcel, for example inside an Intent
 * extra. writeToParcel and the private Parcel constructor must read and write the fields in the
 * same order, and CREATOR is the entry point Android uses to rebuild the object on the receiving
 * side.
 */
package com.ralvenix.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Player state that RedrockPlayService broadcasts: 1 playing, 2 item set but not playing, 3 no
 * item, 4 item completed.
 */
public class PlayerInfo implements Parcelable {
    private int playerState;

    public PlayerInfo() {
    }

    /**
     * Reads the fields in writeToParcel's order; adding a field means adding it at the same
     * position in both places.
     */
    private PlayerInfo(Parcel in) {
        playerState = in.readInt();
    }

    public int getPlayerState() {
        return playerState;
    }

    public void setPlayerState(int playerState) {
        this.playerState = playerState;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playerState);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<PlayerInfo> CREATOR = new Creator<PlayerInfo>() {
        @Override
        public PlayerInfo createFromParcel(Parcel in) {
            return new PlayerInfo(in);
        }

        @Override
        public PlayerInfo[] newArray(int size) {
            return new PlayerInfo[size];
        }
    };
}
