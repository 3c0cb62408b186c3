// Stand-in for Play Games Services v2 Player: one fixed player for the device.
package com.google.android.gms.games;

public class Player {

    static final String STAND_IN_PLAYER_ID = "g10000000001";

    Player() {
    }

    public String getPlayerId() {
        return STAND_IN_PLAYER_ID;
    }
}
