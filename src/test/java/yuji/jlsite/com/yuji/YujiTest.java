/*
 * Drives whole games through the Yuji activity and reads the result from its views, its dialogs
 * and the YujiGame fragment. start must run first, because every helper reads the yuji and game
 * fields it sets. Private state of the fragment and of the meter view is read, and sometimes
 * overwritten, by reflection. Time moves only when idle advances the main looper's clock, so
 * countdowns are tested by exact millisecond steps. rightControl holds the answer rule that the
 * tests check the game against.
 */
package yuji.jlsite.com.yuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.LeaderboardStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Yuji as Android starts it: the activity from its start intent, taps on the real views and
 * the main looper's clock for the countdown. The drawn number is read from the fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class YujiTest {

    /**
     * The four answer controls; tapping the meter is the answer for a number divisible by neither
     * 3 nor 5.
     */
    private static final int[] CONTROLS = {R.id.yujiButton, R.id.divide3Button, R.id.divide5Button, R.id.meter};

    private ActivityController<Yuji> controller;
    private Yuji yuji;
    private YujiGame game;

    /**
     * setup takes the activity through create, start and resume. The fragment is then looked up in
     * the content container where Yuji adds it.
     */
    private void start(int players) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Yuji.class)
                .putExtra(Yuji.EXTRA_NUM_PLAYERS, players);
        controller = Robolectric.buildActivity(Yuji.class, intent).setup();
        yuji = controller.get();
        game = (YujiGame) yuji.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The start button sits inside the static start overlay dialog, not in the activity layout.
     */
    private void startAndPlay(int players) {
        start(players);
        click(YujiGame.botonStart.findViewById(R.id.start_button));
    }

    /**
     * Advances the main looper's clock and runs every task that falls due; idle(0) runs only tasks
     * already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idling after the tap runs whatever the click handler posted, before the caller asserts.
     */
    private static void click(View view) {
        view.performClick();
        idle(0);
    }

    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String timeText() throws Exception {
        long millis = (Long) field(game, "millis");
        // Formats the remaining time as the meter shows it: 2345 ms gives "02:345".
        return String.format("%02d:%03d", millis / 1000, millis % 1000);
    }

    private int number() throws Exception {
        return (Integer) field(game, "numeroAleatorio");
    }

    private void set(String name, Object value) throws Exception {
        // Looks the field up on YujiGame, so it can only write to the fragment.
        Field field = YujiGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    private void setNumber(int number) throws Exception {
        set("numeroAleatorio", number);
    }

    private static int rightControl(int number) {
        // 15 is checked first because a multiple of 15 is also a multiple of 3 and 5. 45 maps to
        // yujiButton, 9 to divide3Button, 10 to divide5Button and 7 to meter.
        return number % 15 == 0 ? R.id.yujiButton
                : number % 3 == 0 ? R.id.divide3Button
                : number % 5 == 0 ? R.id.divide5Button : R.id.meter;
    }

    private void answer(boolean right) throws Exception {
        int control = rightControl(number());
        // A wrong answer is the meter, unless the meter is right, in which case it is yujiButton.
        // For 9 that is the meter; for 7 it is yujiButton.
        click(yuji.findViewById(right ? control : control == R.id.meter ? R.id.yujiButton : R.id.meter));
    }

    private String text(int id) {
        return ((TextView) yuji.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return yuji.getSharedPreferences("yuji", Context.MODE_PRIVATE);
    }

    private long leaderboardBest() {
        // getLeaderboardIntent always puts the extra, defaulting to 0, so this returns 0 when no
        // score has been stored and never -1.
        return LeaderboardStandIn.getLeaderboardIntent(yuji).getLongExtra(LeaderboardStandIn.EXTRA_BEST_SCORE, -1);
    }

    // ---------------------------------------------------------------- play

    @Test
    public void startShowsBoardWithBestScoreAndStartOverlay() {
        // Written before start, so the board reads it while the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("yuji", Context.MODE_PRIVATE).edit()
                .putLong("highScore", 42).commit();
        start(1);

        assertEquals("Yuji", text(R.id.app_name));
        assertEquals("Best score", text(R.id.scoreLabel2));
        assertEquals("42", text(R.id.score2));
        assertEquals(View.INVISIBLE, yuji.findViewById(R.id.name2).getVisibility());
        assertEquals(R.mipmap.podium, shadowOf(((ImageView) yuji.findViewById(R.id.image3)).getDrawable())
                .getCreatedFromResId());
        assertTrue(YujiGame.botonStart.isShowing());
    }

    @Test
    public void startButtonStartsRoundWhoseCountdownTicksAndTurnsRed() throws Exception {
        startAndPlay(1);
        View meter = yuji.findViewById(R.id.meter);
        View board = yuji.findViewById(R.id.layoutYuji);

        assertFalse(YujiGame.botonStart.isShowing());
        // The first round's number is in 1..99.
        assertTrue(number() >= 1 && number() <= 99);
        assertEquals(String.valueOf(number()), field(meter, "number"));
        Object timeText = field(meter, "metricText");
        // The countdown must have changed the meter text after 300 ms, and the text must still
        // match millis.
        idle(300);
        assertNotEquals(timeText, field(meter, "metricText"));
        assertEquals(timeText(), field(meter, "metricText"));
        assertEquals(R.drawable.main_bg, shadowOf(board.getBackground()).getCreatedFromResId());
        // At 2600 ms in, the remaining time is below RED_TIME and the board has switched to the
        // red background.
        idle(2300);
        assertTrue((Long) field(game, "millis") < YujiGame.RED_TIME);
        assertEquals(timeText(), field(meter, "metricText"));
        assertEquals(R.drawable.main_bg_red, shadowOf(board.getBackground()).getCreatedFromResId());
    }

    @Test
    public void rightAnswerScoresAndStartsNextRoundWrongAnswerPutsPlayerOut() throws Exception {
        startAndPlay(1);
        // Forces a known number; 45 is a multiple of 15, so yujiButton is right and earns 10 at
        // full time.
        setNumber(45);
        click(yuji.findViewById(R.id.yujiButton));

        assertEquals("10", text(R.id.score1));
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.yuji_sound));
        // A right answer starts the next round at once, with its timer running.
        assertEquals(2, field(game, "ronda"));
        assertTrue((Boolean) field(game, "temporizadorRunning"));

        // 7 divides by neither 3 nor 5, so yujiButton is wrong and the single player is out.
        setNumber(7);
        click(yuji.findViewById(R.id.yujiButton));
        assertEquals("Player 1 is out", ShadowToast.getTextOfLatestToast());
        assertTrue(YujiGame.gameOverDialogDeluxe.isShowing());
    }

    @Test
    public void roundThatRunsOutPutsPlayerOut() {
        startAndPlay(1);
        // Between them, these two steps pin the first round's end to after 3200 ms and no later
        // than 3400 ms.
        idle(3200);
        assertNull(ShadowToast.getTextOfLatestToast());

        idle(200);
        assertEquals("Player 1 is out", ShadowToast.getTextOfLatestToast());
        assertTrue(YujiGame.gameOverDialogDeluxe.isShowing());

        // Leaving the screen mid-round ends the round with it.
        startAndPlay(1);
        // The toast count is global, so it is recorded before the second activity is torn down.
        int toasts = ShadowToast.shownToastCount();
        controller.pause().stop().destroy();
        // Idling past the round's length after destroy must show no further "is out" toast.
        idle(3400);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void roundsGetShorterAfterTheEleventhAndNumbersGrowAfterTheTwentySecond() throws Exception {
        startAndPlay(1);
        boolean threeDigits = false;
        // Answers 33 rounds right. Rounds 1 to 11 last over 2300 ms and later ones are shorter.
        // Numbers above 99 appear only after round 22, and a three-digit number in rounds 22 to 31
        // brings back the long round.
        for (int round = 1; round <= 33; round++) {
            long length = (Long) field(game, "millis");
            int number = number();
            if (round <= 22) {
                assertTrue("round " + round, number <= 99);
            }
            // At least one of the 33 numbers must reach three digits.
            threeDigits |= number > 99;
            boolean longRound = round <= 11 || (round >= 22 && round <= 31 && number > 99);
            assertEquals("round " + round, longRound, length > 2300);
            answer(true);
        }
        assertTrue(threeDigits);

        // Ending the game resets the number ceiling to its two-digit maximum.
        answer(false);
        assertEquals(YujiGame.NUM_MAX_JUEGO_2CIFRAS, field(game, "valorMaxJuego"));
    }

    @Test
    public void gameOverForOnePlayerShowsScoreAndSavesAndSubmitsFirstBest() throws Exception {
        startAndPlay(1);
        // One right answer at full time, then a wrong one, ends a single-player game on 10. That
        // is the first best, so it is saved and submitted.
        answer(true);
        answer(false);

        Dialog gameOver = YujiGame.gameOverDialogDeluxe;
        assertTrue(gameOver.isShowing());
        assertEquals("Game Over", text(gameOver, R.id.text_gameover));
        assertEquals("10", text(gameOver, R.id.TextViewScore));
        assertEquals("10", text(gameOver, R.id.TextViewBestScore));
        assertEquals(View.GONE, gameOver.findViewById(R.id.TextLabelPlayerWin).getVisibility());
        assertEquals(10, prefs().getLong("highScore", -1));
        assertEquals(10, leaderboardBest());
    }

    @Test
    public void twoPlayersTakeTurnsSkipAPlayerWhoIsOutAndEndWhenBothAreOut() throws Exception {
        // In two-player mode the name of the player on turn is green and the other grey. The
        // second slot shows that player's score, not the best.
        startAndPlay(2);
        TextView name1 = yuji.findViewById(R.id.name1);
        TextView name2 = yuji.findViewById(R.id.name2);
        assertEquals(View.VISIBLE, name2.getVisibility());
        assertEquals("Score", text(R.id.scoreLabel2));
        assertEquals(Color.GREEN, name1.getCurrentTextColor());
        assertEquals(Color.GRAY, name2.getCurrentTextColor());

        answer(true);
        assertEquals("10", text(R.id.score1));
        assertEquals(Color.GRAY, name1.getCurrentTextColor());
        assertEquals(Color.GREEN, name2.getCurrentTextColor());

        // Player 2 goes out and turns red. The turn returns to player 1.
        answer(false);
        assertEquals("Player 2 is out", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GREEN, name1.getCurrentTextColor());
        assertEquals(Color.RED, name2.getCurrentTextColor());

        // Player 1 answers again because player 2 is skipped, and the game keeps going while one
        // player is in.
        answer(true);
        assertEquals("20", text(R.id.score1));
        assertEquals(Color.GREEN, name1.getCurrentTextColor());
        assertFalse((Boolean) field(game, "showingGameOverDialog"));

        answer(false);
        Dialog gameOver = YujiGame.gameOverDialogDeluxe;
        assertTrue(gameOver.isShowing());
        assertEquals("Player 1 wins!", text(gameOver, R.id.TextLabelPlayerWin));
        assertEquals("Player 1 score", text(gameOver, R.id.TextLabelScore));
        assertEquals("20", text(gameOver, R.id.TextViewScore));
        assertEquals("Player 2 score", text(gameOver, R.id.TextLabelBestScore));
        // In two-player mode the best-score slot shows player 2's score.
        assertEquals("0", text(gameOver, R.id.TextViewBestScore));
        assertEquals(View.INVISIBLE, gameOver.findViewById(R.id.tabla14).getVisibility());
    }

    @Test
    public void restartPlaysAtOnceAndCancelGoesBackToTheStartOverlay() throws Exception {
        startAndPlay(1);
        answer(true);
        answer(false);
        // Restart resets the current score but keeps the saved best of 10 on the board. It starts
        // round 1 straight away.
        click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.restart));

        assertFalse(YujiGame.gameOverDialogDeluxe.isShowing());
        assertEquals("0", text(R.id.score1));
        assertEquals("10", text(R.id.score2));
        assertTrue((Boolean) field(game, "temporizadorRunning"));
        assertEquals(1, field(game, "ronda"));

        answer(false);
        // Cancel stops the timer and shows the start overlay again.
        click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.cancel));
        assertFalse(YujiGame.gameOverDialogDeluxe.isShowing());
        assertTrue(YujiGame.botonStart.isShowing());
        assertFalse((Boolean) field(game, "temporizadorRunning"));
    }

    @Test
    public void leaderboardButtonShowsTheLeaderboardWithTheBestScore() throws Exception {
        startAndPlay(1);
        answer(true);
        answer(false);
        click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.buttonLeaderBoardGO));

        // The tap launches the leaderboard intent, which carries the best score submitted so far.
        Intent shown = shadowOf(yuji).getNextStartedActivity();
        assertEquals(LeaderboardStandIn.ACTION_SHOW_LEADERBOARD, shown.getAction());
        assertEquals(10, shown.getLongExtra(LeaderboardStandIn.EXTRA_BEST_SCORE, -1));
    }

    @Test
    public void ownBannerTurnsEveryFourSecondsAndATapOpensTheShownBannersPage() throws Exception {
        // Banner threads still alive from earlier tests are recorded, so only this activity's
        // thread is counted.
        Set<Thread> earlier = bannerThreads();
        start(1);
        ImageView banner = yuji.findViewById(R.id.image);
        // With no drawable yet, the shown id counts as 0, so the first banner is whichever appears
        // first.
        int first = waitForBanner(banner, 0);
        assertEquals(R.mipmap.banner_funnyblocks, first);
        assertEquals(R.mipmap.banner_quizcrossing, waitForBanner(banner, first));

        // The tap opens the page of the banner currently shown, the second one.
        click(banner);
        Intent page = shadowOf(yuji).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.quizcrossinglite",
                page.getDataString());

        // Leaving the screen ends its banner thread.
        Set<Thread> threads = bannerThreads();
        // Exactly one new thread must belong to this activity. After destroy it has to finish
        // within a second.
        threads.removeAll(earlier);
        assertEquals(1, threads.size());
        controller.pause().stop().destroy();
        Thread thread = threads.iterator().next();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    /** The threads now running YujiGame's code, as the banner thread does. */
    private static Set<Thread> bannerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Matching on the name prefix also catches YujiGame's nested and anonymous
                // classes.
                if (frame.getClassName().startsWith(YujiGame.class.getName())) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }

    /** Waits, in real time as the banner thread does, for the banner to turn from {@code shown}. */
    private static int waitForBanner(ImageView banner, int shown) throws InterruptedException {
        // Sleeps in real time for up to 60 × 100 ms = 6 s so the banner thread can run. idle(0)
        // then applies what it posted to the main looper. On timeout the old id is returned and
        // the caller's assertion fails.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            idle(0);
            int now = banner.getDrawable() == null ? 0 : shadowOf(banner.getDrawable()).getCreatedFromResId();
            if (now != shown) {
                return now;
            }
        }
        return shown;
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void exactlyOneControlIsRightForEachKindOfNumber() throws Exception {
        startAndPlay(1);
        int score = 0;
        // Tries all four controls on a multiple of 15, of 3 only, of 5 only, and of neither: 16
        // taps. A wrong tap must end the game; restarting resets the expected score to 0.
        for (int number : new int[]{45, 9, 10, 7}) {
            for (int control : CONTROLS) {
                setNumber(number);
                click(yuji.findViewById(control));
                if (control == rightControl(number)) {
                    score += 10;
                    assertEquals(number + "", String.valueOf(score), text(R.id.score1));
                } else {
                    assertTrue(number + "", YujiGame.gameOverDialogDeluxe.isShowing());
                    click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.restart));
                    score = 0;
                }
            }
        }
    }

    @Test
    public void pointsFollowTheTimeLeftAtTheLastTick() throws Exception {
        startAndPlay(1);
        // time left at the last tick -> points
        long[][] cases = {{750, 10}, {749, 8}, {600, 8}, {599, 4}, {500, 4}, {499, 2}, {400, 2}, {399, 1}};
        int score = 0;
        for (long[] c : cases) {
            set("millis", c[0]);
            answer(true);
            score += c[1];
            assertEquals(c[0] + " ms left", String.valueOf(score), text(R.id.score1));
        }
    }

    @Test
    public void bestScoreIsSavedAndSubmittedWhenFirstOrHigherOnly() throws Exception {
        startAndPlay(1);
        // A first game scoring 0 still stores 0 as the best, since nothing was stored before.
        answer(false);
        assertEquals(0, prefs().getLong("highScore", -1));

        // 50 is stored before the restart, so the next score of 10 is below the best. It is
        // neither saved nor submitted.
        prefs().edit().putLong("highScore", 50).commit();
        click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.restart));
        answer(true);
        answer(false);
        assertEquals("10", text(YujiGame.gameOverDialogDeluxe, R.id.TextViewScore));
        assertEquals("50", text(YujiGame.gameOverDialogDeluxe, R.id.TextViewBestScore));
        assertEquals(50, prefs().getLong("highScore", -1));
        assertEquals(0, leaderboardBest());

        // A stored best of 5 is beaten by 10, which is both saved and submitted.
        prefs().edit().putLong("highScore", 5).commit();
        click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.restart));
        answer(true);
        answer(false);
        assertEquals(10, prefs().getLong("highScore", -1));
        assertEquals(10, leaderboardBest());
    }

    @Test
    public void twoPlayerGameOverNamesTheWinnerOrADraw() throws Exception {
        startAndPlay(2);
        // Both players going out on 0 is a draw.
        answer(false);
        answer(false);
        assertEquals("Draw!", text(YujiGame.gameOverDialogDeluxe, R.id.TextLabelPlayerWin));

        click(YujiGame.gameOverDialogDeluxe.findViewById(R.id.restart));
        // Player 1 goes out first, then player 2 scores 10 before going out, so player 2 wins with
        // 10 in the second slot.
        answer(false);
        answer(true);
        answer(false);
        assertEquals("Player 2 wins!", text(YujiGame.gameOverDialogDeluxe, R.id.TextLabelPlayerWin));
        assertEquals("10", text(YujiGame.gameOverDialogDeluxe, R.id.TextViewBestScore));
    }

    @Test
    public void tapWhileNoRoundRunsOpensTheStartOverlayAndJudgesNothing() throws Exception {
        start(1);
        for (int control : CONTROLS) {
            // Closing the overlay with back leaves the board showing with no round running.
            YujiGame.botonStart.onBackPressed();
            idle(0);
            assertFalse(YujiGame.botonStart.isShowing());
            // A tap outside a round only reopens the overlay. It shows no toast, starts no timer
            // and leaves the score at 0.
            click(yuji.findViewById(control));
            assertTrue(YujiGame.botonStart.isShowing());
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) field(game, "temporizadorRunning"));
        assertEquals("0", text(R.id.score1));
    }
}
