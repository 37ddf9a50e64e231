/*
 * Prepares and launches the game from the game engine library. setup fills a Translations object
 * from Localization keys and registers it with GameManager, then reads or creates a player uuid
 * kept in preferences. initNoShow then initializes GameManager and fetches the published game,
 * turning the callback into a bolts Task. The static setup flag is set only when the fetch reports
 * a game or reports none, not on error, so checkAndShowGame repeats the whole setup after a
 * failure. Otherwise it reads the cached game from GameManager.getGame. showGame opens the game
 * dialog when a game exists, and when there is none it may show a "No game available." alert.
 */
package pt.beware.mysight.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.bewaregameengine.lib.game.Game;
import pt.beware.bewaregameengine.lib.game.GameConfig;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.Translations;
import pt.beware.common.Localization;

public final class GameSetup {
    private static final String TAG = CodeUtils.getTag(GameSetup.class);
    /**
     * Shared by every caller in the process: only onGameFetch and onNoGame set it to true, and
     * nothing in this class sets it back to false.
     */
    static AtomicBoolean setup = new AtomicBoolean(false);

    private GameSetup() {
    }

    /**
     * Initializes the game externally. You don't need to run this if you don't need to
     * do something before launching the game activity. It is already called by the
     * checkAndShowGame method if it hasn't already been initialized.
     */
    public static Task<Game> setup() {
        Log.i(TAG, "Setting up Game");

        // Set translations.
        Translations translations = new Translations();
        // Each engine label is looked up under a "Label_wdaa_game_" key, while yes, no, ok and
        // cancel reuse the app's general keys.
        translations.play = Localization.t("Label_wdaa_game_play");
        translations.prizes = Localization.t("Label_wdaa_game_prizes");
        translations.winnings = Localization.t("Label_wdaa_game_winnings");
        translations.start_game = Localization.t("Label_wdaa_game_start_game");
        translations.starting_game = Localization.t("Label_wdaa_game_starting_game");
        translations.sorry = Localization.t("Label_wdaa_game_sorry");
        translations.game_not_available = Localization.t("Label_wdaa_game_game_not_available");
        translations.prizes_left = Localization.t("Label_wdaa_game_prizes_left");
        translations.obtain = Localization.t("Label_wdaa_game_obtain");
        translations.points = Localization.t("Label_wdaa_game_points");
        translations.updating_game = Localization.t("Label_wdaa_game_updating_game");
        translations.want_to_exit_game = Localization.t("Label_wdaa_game_want_to_exit_game");
        translations.getting_points = Localization.t("Label_wdaa_game_getting_points");
        translations.credits = Localization.t("Label_wdaa_game_credits");
        translations.exit = Localization.t("Label_wdaa_game_exit");
        translations.prize = Localization.t("Label_wdaa_game_prize");
        translations.point_with_prize = Localization.t("Label_wdaa_game_point_with_prize");
        translations.sending_data = Localization.t("Label_wdaa_game_sending_data");
        translations.data_sent_go_to_the_support = Localization.t("Label_wdaa_game_data_sent_go_to_the_support");
        translations.unable_send_data_try_again_screen = Localization.t("Label_wdaa_game_unable_send_data_try_again_screen");
        translations.try_again = Localization.t("Label_wdaa_game_try_again");
        translations.game_ended = Localization.t("Label_wdaa_game_game_ended");
        translations.close = Localization.t("Label_wdaa_game_close");
        translations.ticket_number = Localization.t("Label_wdaa_game_ticket_number");
        translations.start = Localization.t("Label_wdaa_game_start");
        translations.indicate_ticket_number = Localization.t("Label_wdaa_game_indicate_ticket_number");
        translations.enter_ticket_number = Localization.t("Label_wdaa_game_enter_ticket_number");
        translations.invalid_number = Localization.t("Label_wdaa_game_invalid_number");
        translations.claim_prize = Localization.t("Label_wdaa_game_claim_prize");
        translations.fill_personal_details = Localization.t("Label_wdaa_game_fill_personal_details");
        translations.name = Localization.t("Label_wdaa_game_name");
        translations.email = Localization.t("Label_wdaa_game_email");
        translations.phone = Localization.t("Label_wdaa_game_phone");
        translations.send = Localization.t("Label_wdaa_game_send");
        translations.cancel_the_prize_claim = Localization.t("Label_wdaa_game_cancel_the_prize_claim");
        translations.no_prizes_available = Localization.t("Label_wdaa_game_no_prizes_available");
        translations.yes = Localization.t("yes");
        translations.no = Localization.t("no");
        translations.ok = Localization.t("ok");
        translations.cancel = Localization.t("cancel");
        // Registered before initNoShow is called below, so initNoShow's Translations.t() fallback
        // only applies to callers that go straight to initNoShow.
        GameManager.setTranslations(translations);

        // A random UUID is made on the first setup and kept in the preferences, so every setup,
        // in this launch or a later one, passes the same player uuid to GameManager.init.
        SharedPreferences preferences = CFApp.getUserPreferences("GameSetup");
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the new uuid is stored before it is passed on and
            // later setups read the same value back.
            preferences.edit().putString("uuid", uuid).commit();
        }
        // Always targets the production server from this entry point.
        return initNoShow("YOUR_GAME_ID", uuid, true);
    }

    /**
     * Configures the global GameConfig and GameManager, then starts an asynchronous fetch. The
     * returned Task completes with the Game, with null when none is published, or with an error.
     * Callers may use it directly with their own id and uuid instead of going through setup.
     */
    public static Task<Game> initNoShow(final String id, final String uuid, boolean productionServer) {
        // When no translations have been registered, it falls back to a Translations object built
        // from the app resources.
        if (Translations.t() == null)
            Translations.setTranslations(new Translations(CFApp.getContext().getResources()));
        GameConfig.production = productionServer;
        GameManager.init(CFApp.getContext(), id, uuid, false);
        // The completion source links the callback interface to a Task, and each callback
        // completes it once.
        final Task<Game>.TaskCompletionSource source = Task.create();
        GameManager.fetchPublishedGame(new GameManager.GameFetchCallback() {
            @Override
            public void onGameFetch(Game game) {
                Log.i(GameManager.class.getName(), "Game Fetched!");
                setup.set(true);
                source.setResult(game);
            }

            @Override
            public void onNoGame() {
                Log.i(GameManager.class.getName(), "No Games.");
                setup.set(true);
                // A null result means "no game" and is still a success, so showGame receives null
                // and takes its no-game branch.
                source.setResult(null);
            }

            @Override
            public void onError() {
                Log.w(GameManager.class.getName(), "Error while fetching game.");
                // The flag stays false here, so the next checkAndShowGame runs setup and fetches
                // again.
                source.setError(new Exception("Error"));
            }
        });
        return source.getTask();
    }

    /**
     * Checks if the game is setup. If it's not, it will call the setup method.
     * It will then show the game.
     */
    public static void checkAndShowGame(final Activity activity, final boolean showNoGameAlert) {
        // Is the game setup?
        if (setup.get()) {
            // Once set up, the game is not fetched again; the one GameManager holds from the last
            // successful fetch is used.
            showGame(activity, showNoGameAlert);
        } else { // Game is not setup, we need to do it first.
            setup().continueWith(new Continuation<Game, Void>() {
                @Override
                public Void then(Task<Game> task) throws Exception {
                    // A failed setup shows a fixed English alert. A successful one passes the
                    // result on to showGame, and that result may be null.
                    if (TaskUtils.hasErrors(TAG, "Error setting up game", task)) {
                        new AlertDialog.Builder(activity).setMessage("Error fetching game.")
                                .setNeutralButton(Localization.t("ok"), null).show();
                    } else {
                        showGame(activity, task.getResult(), showNoGameAlert);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Launch the game.
     */
    private static void showGame(Activity activity, boolean showNoGameAlert) {
        // Takes the game from GameManager, which may be null if the last fetch found none.
        showGame(activity, GameManager.getGame(), showNoGameAlert);
    }

    /**
     * Launch the game if there is one.
     */
    private static void showGame(Activity activity, Game game, boolean showNoGameAlert) {
        // If there is no game and showNoGameAlert is false, nothing is shown at all.
        if (game != null) {
            // There is a game
            GameManager.showGameDialog(activity);
        } else if (showNoGameAlert) {
            // There is no game.
            new AlertDialog.Builder(activity).setMessage("No game available.")
                    .setNeutralButton(Localization.t("ok"), null).show();
        }
    }
}
