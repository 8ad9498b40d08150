package yuji.jlsite.com.yuji;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.games.LeaderboardStandIn;

/**
 * Launcher activity. Starts a YujiGame for the number of players given in the start intent and
 * answers its leaderboard events through the games service.
 */
public class Yuji extends FragmentActivity implements YujiGame.Listener {

    /**
     * Players are indexed 0 and 1.
     */
    public static final int NUM_MAX_PLAYERS = 2;
    /**
     * Int extra of the start intent: how many players, 1 when absent.
     */
    public static final String EXTRA_NUM_PLAYERS = "numPlayers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: a recreated activity starts a new game, with its listener set.
        super.onCreate(null);
        YujiGame game = new YujiGame();
        game.setNumPlayers(getIntent().getIntExtra(EXTRA_NUM_PLAYERS, 1));
        game.setListener(this);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, game).commit();
    }

    @Override
    public void updateLeaderboards() {
        long highScore = getSharedPreferences("yuji", Context.MODE_PRIVATE).getLong("highScore", 0);
        LeaderboardStandIn.submitScore(this, highScore);
    }

    @Override
    public void onGameOverScreenSignInClicked() {
        startActivity(LeaderboardStandIn.getLeaderboardIntent(this));
    }
}
