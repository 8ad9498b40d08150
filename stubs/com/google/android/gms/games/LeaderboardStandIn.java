/*
 * Stand-in for the Google Play Games sign-in and leaderboard service, which no registry serves.
 * It signs nobody in and reaches no server: it keeps, on this device, the best score submitted to
 * it, and gives the Intent that shows that score as the leaderboard.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class LeaderboardStandIn {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_BEST_SCORE = "bestScore";

    private static final String PREFS = "leaderboard_stand_in";

    private LeaderboardStandIn() {
    }

    public static void submitScore(Context context, long score) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (score > prefs.getLong(EXTRA_BEST_SCORE, Long.MIN_VALUE)) {
            prefs.edit().putLong(EXTRA_BEST_SCORE, score).commit();
        }
    }

    public static Intent getLeaderboardIntent(Context context) {
        long best = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(EXTRA_BEST_SCORE, 0);
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_BEST_SCORE, best);
    }
}
