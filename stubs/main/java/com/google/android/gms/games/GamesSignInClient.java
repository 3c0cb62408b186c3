// Stand-in for Play Games Services v2 GamesSignInClient: answers from the stand-in player
// (see PlayGames). The server auth code is "pgs-auth-" + player id, which the server stand-in
// accepts.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn()));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!PlayGames.signedIn()) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult("pgs-auth-" + Player.STAND_IN_PLAYER_ID);
    }
}
