// Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games-v2,
// not served here): entry point of the sign-in and players clients. The device's player is
// signed in unless the system property "stubs.playgames.signedIn" is "false".
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    static boolean signedIn() {
        return !"false".equals(System.getProperty("stubs.playgames.signedIn"));
    }
}
