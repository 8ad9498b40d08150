/*
 * Runs a reaction game in a Fragment where each round draws a random number onto a circular meter,
 * and the current player must answer before a CountDownTimer ends. The answer is the button for
 * "divisible by 3", the one for "divisible by 5", the yuji button for both, or a tap on the meter
 * for neither. onCreateView wires the buttons, sound and banners and opens a start dialog; its
 * start button runs setPlayersColor and createNewRound, which draws the number and starts the
 * timer. Each answer handler cancels the timer and either scores with getNumPuntos or eliminates
 * the player, then moves to the next player and a new round, or opens the game-over dialog once
 * allPlayersRemoved holds. Three flags (temporizadorRunning, showingStartButton,
 * showingGameOverDialog) decide whether a click starts a game, is ignored or is judged. Own
 * banners rotate on a background thread that posts to a Handler, and onDestroyView stops that
 * thread, the timer and the sound pool.
 */
package yuji.jlsite.com.yuji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the four game controls and, with own banners on, the banner
 * image; onClick routes each click by view id.
 */
public class YujiGame extends Fragment implements View.OnClickListener {

    /**
     * Starting count for each round: createNewRound resets valorContador and the meter range to
     * it, and every onTick decrements it by one.
     */
    public final static int VALOR_CONTADOR = 100;
    /**
     * Upper bound for drawn numbers while ronda is at most RONDAS_FASE_2 (numbers 1 to 99).
     */
    public final static int NUM_MAX_JUEGO_2CIFRAS = 99;
    /**
     * Upper bound used once ronda passes RONDAS_FASE_2, so numbers run from 1 to 999.
     */
    public final static int NUM_MAX_JUEGO_3CIFRAS = 999;

    /**
     * Milliseconds the banner thread sleeps between two rotations of the own banners.
     */
    public final static int TIEMPO_REFRESCO_AUTO_PUBLI = 4000;
    /**
     * With ads on, the game-over dialog requests an interstitial only when numPartidas is a
     * multiple of this, e.g. at the end of the 10th and 20th game.
     */
    public final static int MAX_NUM_PARTIDAS_NO_PUBLICIDAD = 10;

    // Refresh interval for the ads (10s).
    private static final int REFRESH_RATE_IN_SECONDS = 10;

    // Rondas en las que hay que cambiar de fase
    private static final int RONDAS_FASE_1 = 10;
    /**
     * These limits are compared with ronda before it is incremented, using strict greater-than, so
     * ronda values 0 to 10 stay in the first phase and ronda 11 is the first of the second.
     */
    private static final int RONDAS_FASE_2 = 20;
    private static final int RONDAS_FASE_3 = 30;

    /**
     * Set in onCreateView and read by the static showAdmobIntersticial and by the elimination
     * Toasts, so it points to the activity of the last created view.
     */
    static Activity me;

    /**
     * Static and rebuilt on each call of createGameOverDialogDeluxe; the restart and cancel
     * listeners dismiss it through this field.
     */
    static Dialog gameOverDialogDeluxe;

    /**
     * Static and rebuilt on each onCreateView; the answer handlers reopen it when a click arrives
     * with no round running.
     */
    static Dialog botonStart;

    View fragmentView;

    AlertDialog gameOverDialog;

    /**
     * View holding adview. Hook to set ad's visibility to GONE and VISIBLE.
     */
    private AdView adView;

    private AdView adViewGameOver;
    private AdView adViewStart;
    /**
     * Ad request for ads.
     */
    AdRequest adRequestBanner;


    /**
     * Ids registered with this fragment as listener; the meter is included because tapping it is
     * the "divisible by neither" answer.
     */
    static int[] MY_BUTTONS = new int[]{R.id.divide3Button, R.id.yujiButton,
            R.id.divide5Button, R.id.meter};

    /**
     * Loaded from a resource array; index 0 is the meter colour in red time and index 1 the normal
     * colour, so the array needs at least two entries.
     */
    private String[] colors;
    /**
     * Divisors that decide which button is the right answer for numeroAleatorio.
     */
    public static int DIVISIBLE3 = 3;
    public static int DIVISIBLE5 = 5;
    /**
     * Milliseconds left below which the screen turns red. getNumPuntos also gives its top score
     * from this many milliseconds left.
     */
    public static int RED_TIME = 750;

    /**
     * Indexes into puntuacion and jugadorEliminado; player 1 is slot 0 and player 2 slot 1.
     */
    private static int JUGADOR1 = 0;
    private static int JUGADOR2 = 1;
    private CircularCounter meter;
    private RelativeLayout layoutYuji;

    /**
     * Counted down once per timer tick; onTick only feeds the meter while it is still zero or
     * more.
     */
    int valorContador = VALOR_CONTADOR;
    /**
     * Bound for the next draw; createNewRound draws with the value left by the previous round
     * before it sets the value for the following one.
     */
    int valorMaxJuego = NUM_MAX_JUEGO_2CIFRAS;

    /**
     * Time left as seen by the latest onTick; getNumPuntos scores from it, so it can lag the real
     * remaining time by up to one tick.
     */
    long millis = 0;
    /**
     * True from the start of a round until the timer finishes or an answer cancels it; false makes
     * any answer button open the start dialog instead.
     */
    boolean temporizadorRunning = false;
    /**
     * Blocks answer clicks and a second game-over dialog while the game-over dialog is up; reset
     * by its dismiss listener and its buttons.
     */
    boolean showingGameOverDialog = false;
    /**
     * Blocks answer clicks while the start dialog is up; cleared by the start button and the
     * dialog's dismiss listener.
     */
    boolean showingStartButton = false;

    /**
     * Read in onCreateView to lay out the one-player screen, so setNumPlayers has to run before
     * the view is created for that layout to match.
     */
    private int numPlayers = 1;
    private boolean modoAleatorio = true;

    /**
     * Number of the current round, drawn in createNewRound and checked by every answer handler.
     */
    private int numeroAleatorio = 0;
    /**
     * Counts started games, incremented after each start or restart; it drives how often the
     * interstitial is offered.
     */
    private int numPartidas = 0;
    /**
     * Per-player scores and elimination marks, cleared in onCreateView and when the game-over
     * dialog is built.
     */
    private int[] puntuacion = new int[Yuji.NUM_MAX_PLAYERS];
    private boolean[] jugadorEliminado = new boolean[Yuji.NUM_MAX_PLAYERS];
    /**
     * Index of the player whose turn it is; getNextPlayer moves it and the answer handlers score
     * or eliminate this slot.
     */
    private int jugador = JUGADOR1;
    /**
     * Rounds played in the current game; it selects the difficulty phase in createNewRound and
     * goes back to 0 at game over.
     */
    private int ronda = 0;

    /*
     * ************ PUBLICIDAD ***********************************************
     */
    private boolean PUBLICIDAD_ACTIVA = false;
    /**
     * When true, onCreateView starts the own-banner rotation and routes clicks on the banner image
     * through onClick.
     */
    private boolean ONLY_OWN_ADS = true;
    private ImageView imageView;
    private Handler handler;
    private Runnable runnable;
    /**
     * Runs startProgress's banner loop. onDestroyView interrupts it.
     */
    private Thread bannerThread;
    /**
     * Becomes true on the first loaded banner ad; after that, load failures no longer swap back to
     * the own banner or schedule retries.
     */
    private boolean firstAdReceived = false;

    /**
     * Schedules RefreshRunnable to retry a banner load after a failure; onStop clears anything
     * pending.
     */
    private final Handler refreshHandler = new Handler();
    private final Runnable refreshRunnable = new RefreshRunnable();
    /**
     * Position in the five-banner rotation, advanced by each post from the banner thread.
     */
    private int nextBanner = 0;

    Animation animation1;
    Animation animation2;
    /**
     * Static flag shared by all interstitial code: true while a request is thought to be in
     * flight, so no second request is started.
     */
    static boolean loading = true;
    /**
     * Keeps the startProgress banner loop running. Only onAdLoaded sets it to false; the loop
     * also ends when its thread is interrupted.
     */
    private boolean noNetworkConnection = true;
    /**
     * Target opened by onClickBanner; each rotation step overwrites it so a click opens the page
     * for the banner on screen.
     */
    private String url_banner = "http://www.gamestudio.example";
    SoundPool soundPool;
    int idYujiSound;

    /**
     * Static so showAdmobIntersticial can reach it without an instance; created in
     * createIntersticialAd.
     */
    static InterstitialAd interstitial;
    final String ADMOB_ID_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Timer for the current round, replaced by every createNewRound; the answer handlers and
     * onDestroyView cancel it through this field.
     */
    CountDownTimer temporizador;

    // Interface to communicate with the activity that contains this fragment
    Listener mListener = null;

    // Interface that the activity must implement to receive game-related events.
    public interface Listener {
        /**
         * Called when the leaderboard button on the game-over dialog is pressed.
         */
        void onGameOverScreenSignInClicked();
        /**
         * Called after a new one-player best score has been saved.
         */
        void updateLeaderboards();
    }

    // register the interface implementation
    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public YujiGame() {
    }

    /**
     * Builds the game screen, wires sound, banners and the meter, clears scores and shows the
     * start dialog; no round starts until that dialog's button is pressed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.activity_yuji_game, container, false);
        // Every id in MY_BUTTONS must exist in this layout, or findViewById returns null and
        // setOnClickListener throws.
        for (int id : MY_BUTTONS) {
            fragmentView.findViewById(id).setOnClickListener(this);
        }

        // Stored before anything else uses me, because later Toasts and interstitial code read it.
        me = getActivity();

        TextView appName = fragmentView.findViewById(R.id.app_name);
        SpannableString word = new SpannableString(getResources().getString(R.string.app_name));
        // Gives the first four characters of the app name their own colours, so the string needs
        // at least four characters or setSpan throws.
        word.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
        word.setSpan(new ForegroundColorSpan(Color.YELLOW), 1, 2, 0);
        word.setSpan(new ForegroundColorSpan(Color.BLUE), 2, 3, 0);
        word.setSpan(new ForegroundColorSpan(Color.GREEN), 3, 4, 0);

        appName.setText(word, TextView.BufferType.SPANNABLE);



        // ***************** SONIDO ***********************
        soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
        idYujiSound = soundPool.load(getActivity(), R.raw.yuji_sound, 0);

        // ***************** PUBLICIDAD ***********************
        animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
        animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);

        // Preferences file shared by the ad switches and the stored high score.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("yuji",
                Context.MODE_PRIVATE);

        // The network banner, interstitial and game-over banner run only with ads on and the
        // no_ads_batch preference unset.
        if (PUBLICIDAD_ACTIVA && !sharedPrefs.getBoolean("no_ads_batch", false)) {
            handler = new Handler();
            imageView = fragmentView.findViewById(R.id.image);
            startProgress();


            adView = fragmentView.findViewById(R.id.adView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickBanner();
                }
            });
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Mientras no llegue ningún anuncio mostramos nuestro banner y reintentamos
                    if (!firstAdReceived) {
                        adView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        refreshHandler.removeCallbacks(refreshRunnable);
                        refreshHandler.postDelayed(refreshRunnable, 1000 * REFRESH_RATE_IN_SECONDS);

                    }
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    // Once an ad loads the own-banner loop is stopped through noNetworkConnection;
                    // it exits after its current sleep.
                    firstAdReceived = true;

                    imageView.setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                    noNetworkConnection = false;
                }

            });

            // The same request object is reused for the start and game-over banners.
            adRequestBanner = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(adRequestBanner);


            createIntersticialAd();

        }

        // The Handler is created here on the main thread, so the banner loop's posts run where
        // views may be changed.
        if (ONLY_OWN_ADS) {
            handler = new Handler();
            imageView = fragmentView.findViewById(R.id.image);
            imageView.setOnClickListener(this);
            startProgress();
        }
        // **************************************************************


        // COLORS
        colors = getResources().getStringArray(R.array.colors);

        layoutYuji = fragmentView.findViewById(R.id.layoutYuji);
        // METER
        meter = fragmentView.findViewById(R.id.meter);
        // Meter rings are black except the second, which starts in the normal colour from
        // colors[1]; onTick switches it to colors[0].
        meter.setFirstWidth(getResources().getDimension(R.dimen.first)).setFirstColor((Color.BLACK))
                .setSecondWidth(getResources().getDimension(R.dimen.second))
                .setSecondColor(Color.parseColor(colors[1])).setThirdWidth(getResources()

                        .getDimension(R.dimen.third)).setThirdColor(Color.BLACK)
                .setBackgroundColor(Color.BLACK);

        // Borramos puntuaciones / jugadores
        for (int i = 0; i < Yuji.NUM_MAX_PLAYERS; i++) {
            puntuacion[i] = 0;
            jugadorEliminado[i] = false;
        }

        // In one-player mode the second player's area is reused to show the stored best score
        // under a podium image.
        if (numPlayers == 1) {// Solo hay un jugador. Borramos el 2
            ImageView imgPlayer2 = fragmentView.findViewById(R.id.image3);
            imgPlayer2.setImageResource(R.mipmap.podium);
            TextView namePlayer2 = fragmentView.findViewById(R.id.name2);
            namePlayer2.setVisibility(View.INVISIBLE);
            TextView scoreLabel2 = fragmentView.findViewById(R.id.scoreLabel2);
            scoreLabel2.setText(getResources().getString(R.string.bestscore));

            TextView score2 = fragmentView.findViewById(R.id.score2);

            sharedPrefs = getActivity().getSharedPreferences("yuji", Context.MODE_PRIVATE);
            // Defaults to 0 when no score has been saved yet, so a first launch shows 0.
            long highScore = sharedPrefs.getLong("highScore", 0);

            score2.setText(highScore + "");
        }


        // Full-screen dialog over a black background at alpha 200 of 255, so the game shows dimmed
        // behind it.
        botonStart = new Dialog(getActivity(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Drawable d = new ColorDrawable(Color.BLACK);
        d.setAlpha(200);
        botonStart.getWindow().setBackgroundDrawable(d);
        botonStart.requestWindowFeature(Window.FEATURE_NO_TITLE);
        botonStart.setContentView(R.layout.custom_start);
        TextView app_nameBS = botonStart.findViewById(R.id.app_name);

        app_nameBS.setText(word, TextView.BufferType.SPANNABLE);


        // Resetting the flag on any dismissal, including back, lets the answer buttons reopen the
        // dialog afterwards.
        botonStart.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                showingStartButton = false;
            }
        });



        // Sets the colours for the current player, starts the first round and then counts the
        // game; the count feeds the interstitial frequency check at game over.
        Button startButton = botonStart.findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                botonStart.dismiss();
                showingStartButton = false;
                setPlayersColor();
                createNewRound();
                numPartidas++;
            }
        });

        Button startLayout = botonStart.findViewById(R.id.start_button);
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botonStart.dismiss();
                showingStartButton = false;
                setPlayersColor();
                createNewRound();
                numPartidas++;
            }
        });

        // The dialog appears as soon as the view is created, so a game always starts from its
        // button.
        showingStartButton = true;
        botonStart.show();

        if (PUBLICIDAD_ACTIVA && !sharedPrefs.getBoolean("no_ads_batch", false)) {
            adViewStart = botonStart.findViewById(R.id.adViewStart);
            adViewStart.loadAd(adRequestBanner);
        }

        return fragmentView;
    }

    /**
     * Cargamos y mostramos el intersticial en el inicio del juego
     */
    private void createIntersticialAd() {

        // Builds the interstitial with its unit id and starts a first load; the listener below
        // keeps the shared loading flag in step with it.
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(ADMOB_ID_INTERSTITIAL);


        AdRequest adRequestIntersticial = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        // Mostramos el intersticial al inicio del juego
        interstitial.loadAd(adRequestIntersticial);
        if (interstitial.isLoaded()) {
            interstitial.show();
        }


        // After the ad closes a new one is requested only if no request is pending; a failed load
        // clears loading so the next showAdmobIntersticial can try again.
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                if (!loading) {
                    AdRequest adRequestIntersticial = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .build();
                    interstitial.loadAd(adRequestIntersticial);
                    loading = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;

            }
        });

    }

    /**
     * Shows the interstitial if one is loaded, otherwise starts a load when none is pending; it
     * checks the separate no_ads preference and runs on the UI thread through me.
     */
    static void showAdmobIntersticial() {
        SharedPreferences sp = me.getSharedPreferences("yuji", Context.MODE_PRIVATE);
        boolean noAds = sp.getBoolean("no_ads", false);
        if (!noAds) {

            me.runOnUiThread(new Runnable() {
                public void run() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                        // Clearing the flag after showing lets onAdClosed request the next ad.
                        loading = false;
                    } else if (!loading) {
                        AdRequest adRequestIntersticial = new AdRequest.Builder()
                                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                                .build();
                        interstitial.loadAd(adRequestIntersticial);
                        loading = true;
                    }
                }
            });
        }
    }

    public void setNumPlayers(int num) {
        this.numPlayers = num;
    }

    /**
     * Builds and shows the game-over dialog with the final scores, saves a one-player best score
     * and resets the game state; the guard stops a second dialog over an open one.
     */
    private void createGameOverDialogDeluxe() {

        if (!showingGameOverDialog && !showingStartButton) {

            SharedPreferences sp = getActivity().getSharedPreferences("yuji", Context.MODE_PRIVATE);
            // With ten as the interval, numPartidas 10 or 20 offers an interstitial and 11 to 19
            // do not.
            if (PUBLICIDAD_ACTIVA && !sp.getBoolean("no_ads_batch", false)
                    && numPartidas % MAX_NUM_PARTIDAS_NO_PUBLICIDAD == 0) {
                showAdmobIntersticial();
            }

            gameOverDialogDeluxe = new Dialog(getActivity(),
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            Drawable d = new ColorDrawable(Color.BLACK);
            d.setAlpha(200);
            gameOverDialogDeluxe.getWindow().setBackgroundDrawable(d);
            gameOverDialogDeluxe.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gameOverDialogDeluxe.setContentView(R.layout.custom_gameover);

            // Any dismissal, including back, clears the flag so a later game can end normally.
            gameOverDialogDeluxe.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    showingGameOverDialog = false;
                }
            });

            if (PUBLICIDAD_ACTIVA && !sp.getBoolean("no_ads_batch", false)) {
                adViewGameOver = gameOverDialogDeluxe.findViewById(R.id.adViewGameOver);
                adViewGameOver.loadAd(adRequestBanner);
            }

            LinearLayout buttonLeaderBoard = gameOverDialogDeluxe
                    .findViewById(R.id.buttonLeaderBoardGO);
            buttonLeaderBoard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListener.onGameOverScreenSignInClicked();
                }
            });

            TextView textGameOver = gameOverDialogDeluxe.findViewById(R.id.text_gameover);
            SpannableString word = new SpannableString(getResources().getString(R.string.gameover));
            // Colours positions 0 to 3 and 5 to 8 of the game-over text and leaves position 4
            // plain, so the string needs at least nine characters.
            word.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
            word.setSpan(new ForegroundColorSpan(Color.YELLOW), 1, 2, 0);
            word.setSpan(new ForegroundColorSpan(Color.BLUE), 2, 3, 0);
            word.setSpan(new ForegroundColorSpan(Color.GREEN), 3, 4, 0);
            word.setSpan(new ForegroundColorSpan(Color.RED), 5, 6, 0);
            word.setSpan(new ForegroundColorSpan(Color.YELLOW), 6, 7, 0);
            word.setSpan(new ForegroundColorSpan(Color.BLUE), 7, 8, 0);
            word.setSpan(new ForegroundColorSpan(Color.GREEN), 8, 9, 0);

            textGameOver.setText(word, TextView.BufferType.SPANNABLE);

            // Si hay 1 jugador, guardamos la puntuación máxima.
            if (numPlayers == 1) {
                sp = getActivity().getSharedPreferences("yuji", Context.MODE_PRIVATE);
                long highScore = sp.getLong("highScore", -1);

                SharedPreferences.Editor spe = sp.edit();

                TextView score = gameOverDialogDeluxe.findViewById(R.id.TextViewScore);
                TextView bestScore = gameOverDialogDeluxe.findViewById(R.id.TextViewBestScore);

                if (highScore == -1 || highScore < puntuacion[JUGADOR1]) {
                    highScore = puntuacion[JUGADOR1];
                    spe.putLong("highScore", highScore);
                    // commit writes synchronously, so the new best score is stored before the
                    // leaderboards are told to update.
                    spe.commit();
                    mListener.updateLeaderboards();
                    score.setText(puntuacion[JUGADOR1] + "");
                    bestScore.setText(highScore + "");
                } else {
                    score.setText(puntuacion[JUGADOR1] + "");
                    bestScore.setText(highScore + "");
                }

                TextView labelPlayerWin = gameOverDialogDeluxe.findViewById(R.id.TextLabelPlayerWin);
                labelPlayerWin.setText("");
                labelPlayerWin.setVisibility(View.GONE);
                // Hides the winner line and shrinks its text to zero so it takes no room in the
                // one-player layout.
                labelPlayerWin.setTextSize(0);
            } else if (numPlayers == 2) { // mostramos un mensaje de quien ha
                // ganado la partida
                TextView labelPlayerWin = gameOverDialogDeluxe.findViewById(R.id.TextLabelPlayerWin);
                labelPlayerWin.setVisibility(View.VISIBLE);
                // Higher score wins; equal scores, including 0 to 0, show the draw message.
                if (puntuacion[JUGADOR1] > puntuacion[JUGADOR2]) {
                    labelPlayerWin.setText(getResources().getString(R.string.player1win));
                } else if (puntuacion[JUGADOR2] > puntuacion[JUGADOR1]) {
                    labelPlayerWin.setText(getResources().getString(R.string.player2win));
                } else {
                    labelPlayerWin.setText(getResources().getString(R.string.draw));
                }

                // The two score rows of the one-player layout are relabelled to show player 1 and
                // player 2 scores.
                TextView player1Label = gameOverDialogDeluxe.findViewById(R.id.TextLabelScore);
                TextView player2Label = gameOverDialogDeluxe.findViewById(R.id.TextLabelBestScore);
                TextView player1Score = gameOverDialogDeluxe.findViewById(R.id.TextViewScore);
                TextView player2Score = gameOverDialogDeluxe.findViewById(R.id.TextViewBestScore);

                player1Label.setText(getResources().getString(R.string.player1puntos));
                player1Score.setText(puntuacion[JUGADOR1] + "");
                if (numPlayers == 2) {
                    player2Label.setText(getResources().getString(R.string.player2puntos));
                    player2Score.setText(puntuacion[JUGADOR2] + "");
                }

                // Hides the leaderboard table in two-player mode, since the leaderboard only takes
                // one-player best scores.
                TableLayout tableLeaderBoard = gameOverDialogDeluxe.findViewById(R.id.tabla14);
                tableLeaderBoard.setEnabled(false);
                tableLeaderBoard.setVisibility(View.INVISIBLE);
            }

            // Starts a new game at once with the state reset further down.
            Button restart = gameOverDialogDeluxe.findViewById(R.id.restart);
            restart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gameOverDialogDeluxe.dismiss();
                    showingGameOverDialog = false;
                    setPlayersColor();
                    createNewRound();
                    numPartidas++;
                }
            });

            // Returns to the start dialog instead of starting a game right away.
            Button cancel = gameOverDialogDeluxe.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gameOverDialogDeluxe.dismiss();
                    showingGameOverDialog = false;
                    showingStartButton = true;
                    botonStart.show();
                }
            });

            // Borramos los contadores
            ronda = 0;
            valorMaxJuego = NUM_MAX_JUEGO_2CIFRAS;
            for (int i = 0; i < Yuji.NUM_MAX_PLAYERS; i++) {
                puntuacion[i] = 0;
                jugadorEliminado[i] = false;
                // With one player the second slot keeps the best score.
                if (i < numPlayers) {
                    TextView gameScore = getTextViewScore(i);
                    gameScore.setText("0");
                }
                jugador = JUGADOR1;
            }
            // Set just before show so answer clicks are blocked while the dialog is up.
            showingGameOverDialog = true;
            gameOverDialogDeluxe.show();
        }

    }

    // Nueva ronda
    private void createNewRound() {
        // Draws this round's number, picks the time limit from ronda and starts a CountDownTimer
        // whose ticks drive the meter and whose end eliminates the current player.
        try {
            // Numero random
            valorContador = VALOR_CONTADOR;
            meter.setRange(valorContador);
            // Math.random gives [0, 1), so with 99 the result runs from 1 to 99 and with 999 from
            // 1 to 999.
            numeroAleatorio = (int) (Math.random() * ((valorMaxJuego))) + 1;
            meter.setOneValue(numeroAleatorio);

            temporizadorRunning = true;

            // Timer
            int rango = 30;
            int multiplier = 100;
            // Reset before the phase checks so each phase below chooses the bound for the next
            // draw; this round's number is already drawn.
            valorMaxJuego = NUM_MAX_JUEGO_2CIFRAS;

            // Niveles de dificultad
            int tiempoRonda = rango * multiplier + 300;
            // ronda 31 on: 2300 ms and three-digit numbers. 21 to 30: three-digit numbers, with
            // 2300 ms only when the drawn number is at most 99, e.g. 450 keeps 3300 ms and 45 gets
            // 2300 ms. 11 to 20: 2300 ms. Otherwise: 3300 ms.
            if (ronda > RONDAS_FASE_3) {
                rango = 20;
                valorMaxJuego = NUM_MAX_JUEGO_3CIFRAS;
                tiempoRonda = rango * multiplier + 300;
            } else if (ronda > RONDAS_FASE_2) {
                // Los números de 3 cifras mantienen el tiempo largo
                if (numeroAleatorio <= NUM_MAX_JUEGO_2CIFRAS) {
                    rango = 20;
                    tiempoRonda = rango * multiplier + 300;
                }
                valorMaxJuego = NUM_MAX_JUEGO_3CIFRAS;
            } else if (ronda > RONDAS_FASE_1) {
                rango = 20;
                tiempoRonda = rango * multiplier + 300;
                valorMaxJuego = NUM_MAX_JUEGO_2CIFRAS;

            } else {
                tiempoRonda = rango * multiplier + 300;
                valorMaxJuego = NUM_MAX_JUEGO_2CIFRAS;
            }

            // Counted after the phase choice, so the first round of a game runs with ronda 0.
            ronda++;
            // About 110 ticks at 30 ms (or 115 at 20 ms) against a counter starting at 100, so
            // valorContador goes below zero late in a round and meter updates stop.
            temporizador = new CountDownTimer(tiempoRonda, rango) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Saved so getNumPuntos scores from the time left at the latest tick.
                    millis = millisUntilFinished;

                    // Para mostrar el tiempo en formato original
                    String hms = String.format(
                            "%02d:%03d",
                            TimeUnit.MILLISECONDS.toSeconds(millis),
                            TimeUnit.MILLISECONDS.toMillis(millis)
                                    - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))

                    );
                    try {
                        if (meter != null) {

                            // Si el tiempo termina justo en uno de los
                            // intervalos,
                            // se le estaría dando un punto más por contestar
                            // cuando el
                            // el contador ya se ha acabado. Corregimos eso.
                            if (millisUntilFinished < 100) {
                                meter.setValues(0, 0, 0);
                                meter.setMetricText("00:000");

                            } else {
                                if (valorContador >= 0) {
                                    meter.setSecondColor(Color.parseColor(colors[0]));
                                    // Below RED_TIME the meter uses colors[0] and the screen
                                    // background turns red; above it the normal colour and
                                    // background are used.
                                    if (millisUntilFinished < RED_TIME) {
                                        meter.setValues(valorContador / 10,

                                                -valorContador, valorContador, Color
                                                        .parseColor(colors[0]));
                                        layoutYuji.setBackgroundResource(R.drawable.main_bg_red);

                                    } else {
                                        meter.setValues(valorContador / 10, -valorContador, valorContador, Color
                                                .parseColor(colors[1]));
                                        layoutYuji.setBackgroundResource(R.drawable.main_bg);
                                    }
                                }
                                meter.setMetricText(hms);
                                valorContador--;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    // set mensaje cero
                    meter.setMetricText("00:000");
                    // Eliminamos al jugador de la partida
                    jugadorEliminado[jugador] = true;
                    String mensaje = getResources().getString(R.string.player) + " " + (jugador + 1) + " "
                            + getResources().getString(R.string.is_out);
                    Toast.makeText(me, mensaje, Toast.LENGTH_LONG).show();
                    temporizadorRunning = false;
                    if (allPlayersRemoved()) {
                        createGameOverDialogDeluxe();
                    } else {
                        getNextPlayer(jugador);
                        setPlayersColor();
                        createNewRound();
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }

    /**
     * Checks only the first numPlayers slots; it returns true when each of them is eliminated, and
     * also when numPlayers is 0.
     */
    public boolean allPlayersRemoved() {
        boolean todosJugadoresEliminados = true;
        for (int i = 0; i < numPlayers; i++) {
            if (!jugadorEliminado[i]) {
                todosJugadoresEliminados = false;
            }
        }
        return todosJugadoresEliminados;
    }

    /**
     * The settings item is consumed without any action; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ****************************************************************************************************
    // ***************** BOTONES MAIN_LAYOUT
    // ****************************************************************************************************

    /*
     * ---------------------------------- PULSAR YUJI
     * -----------------------------------
     */
    public void yujiButtonClicked(View view) {
        // Empezamos si el contador no está en marcha y no hay pantalla de
        // GAMEOVER
        if (!temporizadorRunning && !showingStartButton && !showingGameOverDialog) {
            showingStartButton = true;
            botonStart.show();
        } else if (showingGameOverDialog || showingStartButton) {
            // do nothing
        } else {
            temporizador.cancel();
            temporizadorRunning = false;
            // ***********************************************************************
            // Solo la pulsación al YUJI válida
            // ***********************************************************************
            if ((numeroAleatorio % DIVISIBLE3 == 0) && (numeroAleatorio % DIVISIBLE5 == 0)) {
                // Obtenemos los puntos según lo rápido que se pulsó el botón
                puntuacion[jugador] += getNumPuntos();

                TextView score = getTextViewScore(jugador);
                score.setText(puntuacion[jugador] + "");

                // Only a correct yuji answer plays the sound.
                soundPool.play(idYujiSound, 1, 1, 1, 0, 1);

                // Rotation and colours must change before createNewRound so the new round belongs
                // to the next player.
                getNextPlayer(jugador);
                setPlayersColor();
                createNewRound();
                // ***********************************************************************
                // Pulsación al YUJI no válida
                // ***********************************************************************
            } else {
                // A wrong answer eliminates the current player right away, whatever the time left.
                jugadorEliminado[jugador] = true;
                String mensaje = getResources().getString(R.string.player) + " " + (jugador + 1) + " "
                        + getResources().getString(R.string.is_out);
                Toast.makeText(me, mensaje, Toast.LENGTH_LONG).show();
                if (allPlayersRemoved()) {
                    createGameOverDialogDeluxe();
                } else {
                    getNextPlayer(jugador);
                    setPlayersColor();
                    createNewRound();
                }
            }
        }
    }

    /*
     * ---------------------------------- PULSAR DIVISIBLE POR 3
     * -----------------------------------
     */
    public void dividedBy3ButtonClicked(View view) {
        // Empezamos si el contador no está en marcha y no hay pantalla de
        // GAMEOVER
        if (!temporizadorRunning && !showingGameOverDialog) {
            if (showingGameOverDialog) {
                // do nothig
            } else {
                showingStartButton = true;
                botonStart.show();
            }
        } else if (showingGameOverDialog || showingStartButton) {
            // Do nothing
        } else {
            temporizador.cancel();
            temporizadorRunning = false;
            // ***********************************************************************
            // Solo la pulsación al DivBy3 es válida
            // ***********************************************************************
            if ((numeroAleatorio % DIVISIBLE3 == 0) && ((numeroAleatorio % DIVISIBLE5 != 0))) {
                // Obtenemos los puntos según lo rápido que se pulsó el botón
                puntuacion[jugador] += getNumPuntos();

                TextView score = getTextViewScore(jugador);
                score.setText(puntuacion[jugador] + "");

                getNextPlayer(jugador);
                setPlayersColor();

                createNewRound();
                // ***********************************************************************
                // Pulsación al DivBy3 no válida
                // ***********************************************************************
            } else {
                jugadorEliminado[jugador] = true;
                String mensaje = getResources().getString(R.string.player) + " " + (jugador + 1) + " "
                        + getResources().getString(R.string.is_out);
                Toast.makeText(me, mensaje, Toast.LENGTH_LONG).show();
                if (allPlayersRemoved()) {
                    createGameOverDialogDeluxe();
                } else {
                    getNextPlayer(jugador);
                    setPlayersColor();
                    createNewRound();
                }
            }
        }
    }

    /*
     * ----------------------------------
     * PULSAR DIVISIBLE POR 5
     * -----------------------------------
     */
    public void dividedBy5ButtonClicked(View view) {
        // Empezamos si el contador no está en marcha y no hay pantalla de
        // GAMEOVER
        if (!temporizadorRunning && !showingGameOverDialog) {
            if (showingGameOverDialog) {
                // do nothig
            } else {
                showingStartButton = true;
                botonStart.show();
            }
        } else if (showingGameOverDialog || showingStartButton) {
            // Do nothing
        } else {
            temporizador.cancel();
            temporizadorRunning = false;
            // ***********************************************************************
            // Solo la pulsación al DivBy5 es válida
            // ***********************************************************************
            if ((numeroAleatorio % DIVISIBLE3 != 0) && ((numeroAleatorio % DIVISIBLE5 == 0))) {
                // Obtenemos los puntos según lo rápido que se pulsó el botón
                puntuacion[jugador] += getNumPuntos();

                TextView score = getTextViewScore(jugador);
                score.setText(puntuacion[jugador] + "");

                getNextPlayer(jugador);
                setPlayersColor();

                createNewRound();
                // ***********************************************************************
                // Pulsación al DivBy5 no válida
                // ***********************************************************************
            } else {
                jugadorEliminado[jugador] = true;
                String mensaje = getResources().getString(R.string.player) + " " + (jugador + 1) + " "
                        + getResources().getString(R.string.is_out);
                Toast.makeText(me, mensaje, Toast.LENGTH_LONG).show();
                if (allPlayersRemoved()) {
                    createGameOverDialogDeluxe();
                } else {
                    getNextPlayer(jugador);
                    setPlayersColor();
                    createNewRound();
                }
            }
        }
    }

    /*
     * ---------------------------------- PULSAR NÚMERO
     * --------------------------------
     */
    public void onNumberButtonClicked(View view) {
        // Empezamos si el contador no está en marcha y no hay pantalla de
        // GAMEOVER
        if (!temporizadorRunning && !showingStartButton && !showingGameOverDialog) {
            showingStartButton = true;
            botonStart.show();
        } else if (showingGameOverDialog || showingStartButton) {
            // Do nothing
        } else {
            temporizador.cancel();
            temporizadorRunning = false;
            // Solo la pulsación al número es válida
            if ((numeroAleatorio % DIVISIBLE3 != 0) && (numeroAleatorio % DIVISIBLE5 != 0)) {
                // Obtenemos los puntos según lo rápido que se pulsó el botón
                puntuacion[jugador] += getNumPuntos();

                TextView score = getTextViewScore(jugador);
                score.setText(puntuacion[jugador] + "");

                getNextPlayer(jugador);
                setPlayersColor();

                createNewRound();
                // Pulsación al número no válida
            } else {
                jugadorEliminado[jugador] = true;
                String mensaje = getResources().getString(R.string.player) + " " + (jugador + 1) + " "
                        + getResources().getString(R.string.is_out);
                Toast.makeText(me, mensaje, Toast.LENGTH_LONG).show();
                if (allPlayersRemoved()) {
                    createGameOverDialogDeluxe();
                } else {
                    getNextPlayer(jugador);
                    setPlayersColor();
                    createNewRound();
                }
            }
        }

    }

    // **************************************************************************************************************************
    // ****************************************** AUXILIARES
    // **************************************************************************************************************************
    private TextView getTextViewScore(int jugador) {
        TextView playerScore = null;
        switch (jugador) {
            case 0:
                playerScore = getActivity().findViewById(R.id.score1);
                break;
            case 1:
                playerScore = getActivity().findViewById(R.id.score2);
                break;
        }
        return playerScore;
    }

    /**
     * One player: the name ends green and score2 is refreshed with the stored best score. Two
     * players: the active, not eliminated player is green and the other is gray, or red if
     * eliminated; if the active slot is eliminated both turn red.
     */
    private void setPlayersColor() {
        TextView labelPlayer1 = getActivity().findViewById(R.id.name1);
        TextView labelPlayer2 = getActivity().findViewById(R.id.name2);

        if (numPlayers == 1) {
            if (jugadorEliminado[JUGADOR1]) {
                labelPlayer1.setTextColor(Color.RED);
            }
            labelPlayer1.setTextColor(Color.GREEN);
            TextView score2 = getActivity().findViewById(R.id.score2);

            SharedPreferences sp = getActivity().getSharedPreferences("yuji", Context.MODE_PRIVATE);
            long highScore = sp.getLong("highScore", 0);

            score2.setText("" + highScore);
        } else {
            if (jugador == JUGADOR1 && !jugadorEliminado[JUGADOR1]) {
                labelPlayer1.setTextColor(Color.GREEN);
                if (jugadorEliminado[JUGADOR2]) {
                    labelPlayer2.setTextColor(Color.RED);

                } else {
                    labelPlayer2.setTextColor(Color.GRAY);
                }
            } else if (jugador == JUGADOR2 && !jugadorEliminado[JUGADOR2]) {
                labelPlayer2.setTextColor(Color.GREEN);
                if (jugadorEliminado[JUGADOR1]) {
                    labelPlayer1.setTextColor(Color.RED);
                } else {
                    labelPlayer1.setTextColor(Color.GRAY);
                }
            } else {
                labelPlayer1.setTextColor(Color.RED);
                labelPlayer2.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Moves the jugador field forward, wrapping at Yuji.NUM_MAX_PLAYERS, for at most numPlayers
     * steps, stopping at the first player not eliminated. With one player it leaves jugador as it
     * is. Callers here rely on the updated field, not on the return value.
     */
    private int getNextPlayer(int player) {
        for (int i = 0; i < numPlayers; i++) {
            if (numPlayers > 1) {
                jugador = (jugador + 1) % Yuji.NUM_MAX_PLAYERS;
                if (!jugadorEliminado[jugador]) {
                    player = jugador;
                    break;
                }
            }
        }
        return player;
    }

    /**
     * Scores from the time left at the last tick: 750 ms or more gives 10, 600 or more 8, 500 or
     * more 4, 400 or more 2, less 1; e.g. 550 ms left earns 4.
     */
    private int getNumPuntos() {
        int puntos = 1;
        if (millis >= RED_TIME) {
            puntos = 10;
        } else if (millis >= 600) {
            puntos = 8;
        } else if (millis >= 500) {
            puntos = 4;
        } else if (millis >= 400) {
            puntos = 2;
        }

        return puntos;
    }

    /**
     * Starts a round only when none is running; unlike the start button it does not set colours or
     * count the game.
     */
    public void launchGameClicked(View view) {
        // Si hay una partida en curso no hacemos nada
        if (!temporizadorRunning) {
            createNewRound();
        }
    }

    // ****************************************************************************************************
    /*
     * Mientras no haya conexión, rotamos los banners de nuestra publicidad
     * propia incluidos en la aplicación
     */
    // ****************************************************************************************************
    public void startProgress() {
        Runnable runnable = new Runnable() {
            public void run() {
                while (noNetworkConnection) {

                    try {
                        // Sleeping off the UI thread keeps the 4 s wait from blocking the screen.
                        // An interruption ends the loop.
                        Thread.sleep(TIEMPO_REFRESCO_AUTO_PUBLI);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The image change is posted to handler because views may only be touched on
                    // the thread that created them.
                    handler.post(new Runnable() {
                        public void run() {
                            // Cycles through five banners in the order 0, 1, 2, 3, 4 and back to
                            // 0, setting the image and the url that onClickBanner opens.
                            // nextBanner only ever holds 0 to 4, so the last branch is not
                            // reached.
                            if (nextBanner == 0) {
                                nextBanner = 1;
                                imageView.setImageResource(R.mipmap.banner_funnyblocks);
                                url_banner = "https://play.google.com/store/apps/details?id=com.example.funnyblockslite";
                                imageView.startAnimation(animation1);
                            } else if (nextBanner == 1) {
                                nextBanner = 2;
                                imageView.setImageResource(R.mipmap.banner_quizcrossing);
                                url_banner = "https://play.google.com/store/apps/details?id=com.example.quizcrossinglite";
                                imageView.startAnimation(animation1);
                            } else if (nextBanner == 2) {
                                nextBanner = 3;
                                imageView.setImageResource(R.mipmap.banner_crazycrossing);
                                url_banner = "https://play.google.com/store/apps/details?id=com.example.crazycrossing";
                                imageView.startAnimation(animation1);
                            } else if (nextBanner == 3) {
                                nextBanner = 4;
                                imageView.setImageResource(R.mipmap.banner_miseuros_blanco);
                                url_banner = "https://play.google.com/store/apps/details?id=com.example.android";
                                imageView.startAnimation(animation1);
                            } else if (nextBanner == 4) {
                                nextBanner = 0;
                                imageView.setImageResource(R.mipmap.banner_mis2euros_blanco);
                                url_banner = "https://play.google.com/store/apps/details?id=com.example.eurocommemorative";
                                imageView.startAnimation(animation1);
                            } else {
                                nextBanner = 0;
                                imageView.setImageResource(R.mipmap.banner_mispesetas_blanco);
                                url_banner = "https://play.google.com/store/apps/details?id=com.example.pesetascollection";
                                imageView.startAnimation(animation1);
                            }
                        }
                    });

                }
            }

        };
        // Kept in a field so onDestroyView can interrupt the sleep and end the loop.
        bannerThread = new Thread(runnable);
        bannerThread.start();
    }

    /**
     * Opens whatever url_banner holds at click time with ACTION_VIEW, so the page matches the
     * banner last rotated in.
     */
    public void onClickBanner() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_banner));
        startActivity(marketIntent);
    }

    /**
     * R.id.image reaches this switch only in own-banner mode; the network-ad branch gives the
     * image its own listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.divide3Button:
                dividedBy3ButtonClicked(view);
                break;
            case R.id.divide5Button:
                dividedBy5ButtonClicked(view);
                break;
            case R.id.meter:
                onNumberButtonClicked(view);
                break;
            case R.id.yujiButton:
                yujiButtonClicked(view);
                break;
            case R.id.image:
                onClickBanner();
                break;


        }
    }

    @Override
    public void onStop() {
        // Pending banner retries are dropped so no ad load runs while the fragment is stopped.
        super.onStop();
        // Make sure we stop the runnable.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroyView() {
        // Ends what the view started: the banner loop, the running round and the sound pool.
        super.onDestroyView();
        if (bannerThread != null) {
            // The interrupt wakes the banner thread from its sleep, and its catch block returns.
            bannerThread.interrupt();
        }
        if (temporizador != null) {
            // Cancelling stops onFinish from eliminating a player and touching views after they
            // are gone.
            temporizador.cancel();
        }
        temporizadorRunning = false;
        // Released here and rebuilt in the next onCreateView.
        soundPool.release();
    }

    /**
     * Posted after a failed banner load; builds a fresh request and loads it into adView again.
     */
    private class RefreshRunnable implements Runnable {
        public void run() {
            adRequestBanner = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(adRequestBanner);
        }
    }

}
