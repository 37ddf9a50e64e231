/*
 * Holds the game session in static state (customer and equipment ids, the registered user, the
 * fetched points, the available extra-credit actions) and runs every exchange with the game
 * server. Each request builds a bracketed, semicolon-separated key=value query and sends it
 * through BewareClient.get. The asynchronous handler parses the JSON reply with Gson and updates
 * GameDatabase or the in-memory user. It then reports back through a caller callback, a pair of
 * Runnables, or a message posted on the default EventBus. init must run first because the user and
 * marker accessors dereference the singleton, and registerUser must succeed before calls that read
 * getUser().getId(). The dialog helpers chain the visible flow: initDefault fetches the game,
 * shows the start dialog, then the ticket dialog, which registers the user and opens GameActivity.
 */
package pt.beware.bewaregameengine.lib.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.activities.GameActivity;

/**
 * Contains the game logic: game settings and user info.
 *
 */
public class GameManager {

    /**
     * Sent as customerId in every query; init overwrites it on each call.
     */
    public static String CUSTOMER_ID;
    /**
     * Sent as equipmentid in the user registration and action queries.
     */
    public static String EQUIPMENT_UID;
    /**
     * Created by the first init and never replaced. getUser, getCredits, decreaseCredits and the
     * marker accessors dereference it, so they need init to have run.
     */
    private static GameManager instance;

    /**
     * Stored by init and used, on the first call, to set up ImagesManager and GameDatabase.
     */
    private static Context context;

    /**
     * Set to false when the singleton is first created; later init calls leave it as it is.
     */
    public static boolean friend;

    /**
     * Marker bitmap kept only through setGameMarker/getGameMarker; null until set.
     */
    private Bitmap gameMarker;

    /**
     * Replaced by registerUser with the user parsed from the server reply; null before that, so
     * the credit methods throw until a registration succeeds.
     */
    private GameUser user;

    /**
     * Last parsed reply of getExtraCreditsValues; a failed or empty refresh leaves the previous
     * value in place.
     */
    public static GameActionResponse gameactions;
    /**
     * Initializes the game manager, must be called in order to use it.
     *
     * @param ctx      Android Application Context
     * @param customer Customer id
     * @param equip    Equipment id
     * @param debug    Set DEBUG mode.
     */
    public static void init(Context ctx, String customer, String equip, boolean debug) {
        // Context, debug flag and ids are overwritten on every call, while the one-time setup
        // below runs only while instance is null.
        context = ctx;
        GameConfig.debug = debug;
        CUSTOMER_ID = customer;
        EQUIPMENT_UID = equip;
        try {
            // The host package's versionName becomes the appversion value appended to every query;
            // if the lookup throws, the trace is printed and the previous value stays.
            GameConfig.APP_VERSION = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Guard so a repeated init keeps the current user and marker and does not set up the image
        // manager or database a second time.
        if (instance == null) {
            ImagesManager.init(context);
            instance = new GameManager();
            GameDatabase.init(context);
            friend = false;
        }
    }

    /**
     * The user does not want to play later, ignores game until a new game is available.
     */
    public static void ignoreGame() {
        // The id comes from the stored game, so a game must already be saved in GameDatabase.
        GameDatabase.ignoreGame(getGame().getId());
    }


    /**
     * The user played a game, so his number of credits is decreased.
     */
    public static void decreaseCredits() {
        // Changes only the in-memory user; nothing is sent, and the server count replaces this
        // value again when registerAction or a game status request succeeds.
        instance.user.setNumberCredits(instance.user.getNumberCredits() - 1);
    }

    /**
     * @return The user number of credits.
     */
    public static int getCredits() {
        // Reads the registered user, so this throws before registerUser has succeeded.
        return instance.user.getNumberCredits();
    }

    /**
     * Sets all the game strings, in order to change output language.
     *
     * @param t Translations object.
     */
    public static void setTranslations(Translations t) {
        Translations.setTranslations(t);
    }


    /**
     * Fetches the published game from the server.
     * The callback will be executed immediately after the request
     * completes, containing the Game object.
     *
     * @param callback Callback to be executed after
     *                 the game fetch.
     */
    public static void fetchPublishedGame(final GameFetchCallback callback) {
        try {
            // Drops the points of any previous game before the new game is requested;
            // fetchGamePlaces fills the list again.
            points = new ArrayList<GamePoint>();
            // The bracketed flag list selects the request; here game=true, with the customer,
            // platform and app version that every query carries.
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";game=true;" +
                    "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            try {
                                // A body that is not the expected JSON, or one that parses to
                                // null, throws here and ends in the catch below, which reports
                                // onError.
                                Game game = gson.fromJson(response, GameResponse.class).getGame();
                                if (game != null) {
                                    // The stored game starts with zero credits;
                                    // updatePublishedGame later copies the server's count into it.
                                    game.setNumberCredits(0);
                                    // All stored games are deleted before saving, so the fetched
                                    // game is the one getGame returns afterwards.
                                    GameDatabase.deleteAllGames();
                                    game.save();
                                    GameDatabase.printGameInfo();
                                    callback.onGameFetch(game);
                                } else {
                                    // The server answered with valid JSON but without a game.
                                    callback.onNoGame();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                GameUtils.print("Expected object, server answered with: " + response);
                                callback.onError();
                            }

                        }

                        @Override
                        public void onFailure(Throwable e, String response) {
                            // Transport or HTTP failures report the same onError as a malformed
                            // reply, so callers cannot tell the two apart.
                            callback.onError();
                        }
                    }
            );
        } catch (Exception e) {
            // Covers exceptions raised while building or sending the request, before any handler
            // runs.
            e.printStackTrace();
            callback.onError();
        }
    }

    /**
     * Refreshes the stored game in place instead of replacing it. The outcome is posted as a
     * GameUpdateMessage: (true, false) after an update, (true, true) when the reply holds no game,
     * and (false, false) when the request fails.
     */
    public static void updatePublishedGame() {
        try {
            points = new ArrayList<GamePoint>();
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";game=true;" +
                    "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            GameResponse gameresponse = gson.fromJson(response, GameResponse.class);
                            GameUtils.print("New Game response: " + response);
                            Game newgame = gameresponse.getGame();
                            // The game currently stored receives the new values, so one must
                            // already exist.
                            Game actualgame = GameDatabase.getGame();
                            // Old prizes are deleted before the new game is checked, so a reply
                            // without a game still leaves the stored game with no prizes.
                            for (Prize p : actualgame.getPrizes()) {
                                p.deletePrize();
                            }
                            if (newgame != null) {
                                // Prizes parsed from the reply are given the stored game as
                                // parent, so they attach to the existing record rather than to the
                                // temporary parsed game.
                                for (Prize p : newgame.getPrizesFromJsonResponse()) {
                                    p.setParent(actualgame);
                                    p.savePrize();
                                }
                            }
                            if (newgame != null) {
                                // Every field, including the id, is copied onto the stored object,
                                // which is then saved. fetchPublishedGame instead deletes all
                                // games and saves the new one.
                                actualgame.setId(newgame.getId());
                                actualgame.setName(newgame.getName());
                                actualgame.setDescription(newgame.getDescription());
                                actualgame.setEndDate(newgame.getEndDate());
                                actualgame.setStartDate(newgame.getStartDate());
                                actualgame.setFileName(newgame.getFileName());
                                actualgame.setFileNameActiveIcon(newgame.getFileNameActiveIcon());
                                actualgame.setFileNameInactiveIcon(newgame.getFileNameInactiveIcon());
                                actualgame.setInstructions(newgame.getInstructions());
                                // Unlike fetchPublishedGame, which zeroes it, the credit count
                                // here is taken from the server.
                                actualgame.setNumberCredits(newgame.getNumberCredits());
                                actualgame.setVersion(newgame.getVersion());
                                actualgame.save();
                                EventBus.getDefault().post(new GameUpdateMessage(true, false));
                            } else {
                                EventBus.getDefault().post(new GameUpdateMessage(true, true));
                            }

                        }

                        @Override
                        public void onFailure(Throwable e, String response) {

                            EventBus.getDefault().post(new GameUpdateMessage(false, false));
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new GameUpdateMessage(false, false));
        }
    }


    public static void fetchGamePlaces(final double latitude, final double longitude) {
        //Get markers

        try {

            // Empty provider name; the Location serves only as the origin for distanceTo.
            final Location myLoc = new Location("");
            myLoc.setLatitude(latitude);
            myLoc.setLongitude(longitude);

            // Needs a stored game for gameid; latitude, longitude and the fixed radius value are
            // sent as plain text in the query.
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";points=true;" +
                    "gameid=" + GameManager.getGame().getId() + ";" +
                    "latitude=" + String.valueOf(latitude) + ";longitude=" +
                    String.valueOf(longitude) + ";radius=100000;" +
                    "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            GamePointsResponse gm = gson.fromJson(response, GamePointsResponse.class);
                            // Tracks the largest straight-line distance, in meters, from the given
                            // position to any returned point. For example, points at 200 m and
                            // 1500 m give 1500, and an empty list leaves it at 0.
                            double maxDistance = 0;
                            for (GamePoint gp : gm.getPoints()) {
                                Location l = new Location("");
                                l.setLatitude(gp.getLatitude());
                                l.setLongitude(gp.getLongitude());
                                double distanceInMeters = myLoc.distanceTo(l);
                                GameUtils.print("Marker distance: " + distanceInMeters);
                                if (distanceInMeters > maxDistance)
                                    maxDistance = distanceInMeters;
                            }
                            // The shared list is replaced only after the distances are computed,
                            // and before subscribers are told through the message below.
                            points = gm.getPoints();
                            // On success the message carries maxDistance; the failure messages
                            // built with a single argument carry none.
                            EventBus.getDefault().post(new GamePlacesFetchMessage(true, maxDistance));
                        }

                        @Override
                        public void onFailure(Throwable e, String error) {
                            EventBus.getDefault().post(new GamePlacesFetchMessage(false));
                        }
                    }
            );
        } catch (Exception e) {
            EventBus.getDefault().post(new GamePlacesFetchMessage(false));
        }

    }

    public static void registerAction(boolean like, boolean myrne, boolean rflex, boolean share,
                                      final Runnable oncomplete, final Runnable onerror) {

        try {
            // Each true flag adds its server action name, in the fixed order like, myrneticket,
            // rflex, share.
            final ArrayList<String> actions = new ArrayList<String>();

            if (like) actions.add("like");
            if (myrne) actions.add("myrneticket");
            if (rflex) actions.add("rflex");
            if (share) actions.add("share");

            final int size = actions.size();
            GameUtils.print("Registering ACTION!");
            // Needs a registered user, since getUser().getId() goes into the query; a null user
            // throws into the outer catch.
            String query = "[customerId=" + CUSTOMER_ID + ";registeraction=true;" +
                    "userid=" + getUser().getId() + ";equipmentid=" + EQUIPMENT_UID + ";" +
                    "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + ";action=[";

            // Joins the names with commas inside action=[. For example, like and share give
            // "action=[like,share", and the "]]" appended below closes both the list and the
            // query; with no flags it becomes "action=[]]".
            for (int i = 0; i < size; i++) {
                query += (i > 0) ? "," + actions.get(i) : actions.get(i);
            }
            BewareClient.get(query + "]]", null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    GameUtils.print("Action Res: " + response);
                    Gson gson = new Gson();
                    ActionResponse res = gson.fromJson(response, ActionResponse.class);
                    // A reply carrying a user copies both server credit counts, then marks locally
                    // each action that was sent before oncomplete runs.
                    if (res != null && res.getUser() != null) {
                        getUser().setNumberActionCreditsWon(
                                res.getUser().getNumberActionCreditsWon());
                        getUser().setNumberCredits(res.getUser().getNumberCredits());
                        if (like) getUser().getActions().setLIKE(true);
                        if (myrne) getUser().getActions().setMYRNETICKET(true);
                        if (rflex) getUser().getActions().setRFLEX(true);
                        if (share) getUser().getActions().setSHARE(true);
                        oncomplete.run();
                    } else if (response.equals("")) {
                        if (like) getUser().getActions().setLIKE(true);
                        if (myrne) getUser().getActions().setMYRNETICKET(true);
                        if (rflex) getUser().getActions().setRFLEX(true);
                        if (share) getUser().getActions().setSHARE(true);
                        oncomplete.run();
                    } else {
                        // Any other reply that gives no user counts as an error and changes
                        // nothing locally.
                        onerror.run();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    GameUtils.print("ERROR Action Res: " + response);
                    onerror.run();
                }
            });
        } catch (Exception e) {
            // Reached when building or sending the request throws, for example when no user is
            // registered.
            GameUtils.print("Action Exception");
            e.printStackTrace();
            onerror.run();
        }

    }


    /**
     * The parsed reply is stored in gameactions before oncomplete runs, so the completion code can
     * read it; a reply that parses to null calls onerror instead.
     */
    public static void getExtraCreditsValues(final Runnable oncomplete, final Runnable onerror) {
        BewareClient.get("[customerId=" + CUSTOMER_ID + ";actionsavailable=true;" +
                "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        GameUtils.print("Res: " + response);
                        Gson gson = new Gson();
                        GameActionResponse gar = gson.fromJson(response, GameActionResponse.class);
                        if (gar != null) {
                            gameactions = gar;
                            oncomplete.run();
                        } else {
                            onerror.run();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        onerror.run();
                    }
                });

    }


    /**
     * Sends the ticket with the stored game's id and the equipment id; the reply decides whether
     * the session gets a user.
     */
    public static void registerUser(final String ticketNumber,
                                    final UserRegistrationCallback callback) {
        try {
            GameUtils.print("Registering USER!");
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";registeruser=true;" +
                    "ticket=" + ticketNumber + ";gameid=" + getGame().getId() + ";" +
                    "equipmentid=" + EQUIPMENT_UID
                    + ";operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            GameUtils.print("Res: " + response);
                            Gson gson = new Gson();
                            UserResponse ur = gson.fromJson(response, UserResponse.class);

                            // On a parsed reply the user is replaced and given the reply's
                            // actions, which invertActions then adjusts, all before
                            // onUserRegistered runs, so the callback sees the finished user.
                            if (ur != null) {
                                // Replacing the user discards the credits and action flags of any
                                // earlier registration.
                                instance.user = ur.getUser();
                                instance.user.setActions(ur.getActions());
                                instance.user.invertActions();
                                callback.onUserRegistered();

                            } else callback.onError();
                        }

                        @Override
                        public void onFailure(Throwable e, String response) {
                            callback.onError();
                        }
                    });
        } catch (Exception ex) {
            // Exceptions while sending, such as no stored game for getGame().getId(), report
            // onError like a rejected ticket.
            callback.onError();
        }
    }

    /**
     * Returns the text after the last '/': "img/prizes/cup.png" gives "cup.png", and a string
     * without '/' is returned whole. A string made only of slashes splits into an empty array and
     * gives null.
     */
    private static String getLastNameFromURL(String url) {
        String[] parts = url.split("/");
        if (parts.length > 0)
            return parts[parts.length - 1];
        else return null;
    }

    /**
     * The absolute difference makes the argument order irrelevant, and the long division drops
     * partial days: 36 hours apart gives 1.
     */
    private static int differenceInDays(Calendar c1, Calendar c2) {
        return (int) Math.floor((Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis()) /
                (24 * 60 * 60 * 1000)));
    }

    /**
     * Works on a copy, so the caller's calendar is not changed. Calendar.add carries over month
     * ends: day 30 of a 31-day month plus 3 days lands on day 2 of the next month.
     */
    private static Calendar getCalendarPlusDays(Calendar cal, int daysToSum) {
        Calendar in = Calendar.getInstance();
        in.setTime(cal.getTime());
        in.add(Calendar.DATE, daysToSum);
        return in;
    }

    /**
     * URL-encodes the whole string as UTF-8. If the encoding were not supported the input would be
     * returned unchanged, but every Java platform supports UTF-8.
     */
    private static String smallEncoding(String s) {
        try {
            s = URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return s;
    }

    public static void registerPrizeWinner(String name, String email, String phone,
                                           final String pointid, final int prizeid,
                                           final PrizeURL prize, final int userid) {

        // The whole bracketed query, brackets and separators included, is URL-encoded, unlike the
        // other requests. The same string later goes into every PrizeURL this method creates.
        final String url = smallEncoding(
                "[customerId=" + CUSTOMER_ID + ";registerprizewinner=true;" +
                        "name=" + name + ";email=" + email + ";" +
                        "phonenumber=" + phone + ";userid=" + userid + ";idgamepoint=" + pointid + ";" +
                        "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]");
        // The prize is looked up before sending and supplies the image, name, description and
        // claim days on all three outcome paths, so it must exist in the database.
        final Prize p = GameDatabase.getPrizeWithID(prizeid);

        try {
            BewareClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    GameUtils.print("Res: " + response);
                    // Only a TRUE answer accepts the claim; any other answer is a rejection.
                    final boolean claimed = response.toUpperCase().equals("TRUE");
                    // With no existing PrizeURL a new record is built from the prize. With one, it
                    // is only marked redeemed (when claimed) and saved.
                    if (prize == null) {
                        // The third argument is claimed on this success path and false on the
                        // failure and exception paths.
                        PrizeURL newPrize = new PrizeURL(BewareClient.getAbsoluteUrl(url),
                                prizeid, claimed, userid);
                        // The image URL and the image name both derive from the prize's file name,
                        // the name being its last path segment.
                        newPrize.setPrizeImageUrl(p.getFileName());
                        // Only this success branch stamps a win date; the records created on
                        // failure or exception carry none.
                        newPrize.setWinDate(Calendar.getInstance());
                        newPrize.setPrizeImageName(getLastNameFromURL(p.getFileName()));
                        newPrize.setDescription(p.getDescription());
                        newPrize.setName(p.getName());
                        newPrize.setPointID(pointid);
                        newPrize.setRedeemed(claimed);
                        // A negative day count leaves the prize without an expiration date. For
                        // example, 7 sets it seven days from now, and 0 sets it to the current
                        // moment.
                        if (p.getnDaysToClaim() >= 0) {
                            newPrize.setExpirationDate(getCalendarPlusDays(Calendar.getInstance(),
                                    p.getnDaysToClaim()));
                        }
                        newPrize.save();
                    } else {
                        // An existing record changes only its redeemed flag, and only here; the
                        // failure and exception paths leave it untouched.
                        prize.setRedeemed(claimed);
                        prize.save();
                    }
                    // Both messages carry the prize's claim days; only the first argument tells
                    // subscribers whether the claim was accepted.
                    if (claimed)
                        EventBus.getDefault().post(new PrizeClaimedMessage(true, p.getnDaysToClaim()));
                    else
                        EventBus.getDefault().post(new
                                PrizeClaimedMessage(false, p.getnDaysToClaim()));
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    // Without an existing record, the win is still saved locally as unredeemed
                    // even though the server gave no answer.
                    if (prize == null) {
                        PrizeURL newPrize = new PrizeURL(BewareClient.getAbsoluteUrl(url),
                                prizeid, false, userid);
                        newPrize.setPrizeImageUrl(p.getFileName());
                        newPrize.setPrizeImageName(getLastNameFromURL(p.getFileName()));
                        newPrize.setDescription(p.getDescription());
                        newPrize.setName(p.getName());
                        newPrize.setPointID(pointid);
                        newPrize.setRedeemed(false);
                        if (p.getnDaysToClaim() >= 0) {
                            newPrize.setExpirationDate(getCalendarPlusDays(Calendar.getInstance(),
                                    p.getnDaysToClaim()));
                        }
                        newPrize.save();
                    }
                    EventBus.getDefault().post(new PrizeClaimedMessage(false, p.getnDaysToClaim()));
                }
            });
        } catch (Exception e) {
            // Same local handling as onFailure, for exceptions raised while sending the request.
            if (prize == null) {
                PrizeURL newPrize = new PrizeURL(BewareClient.getAbsoluteUrl(url),
                        prizeid, false, userid);
                newPrize.setPrizeImageUrl(p.getFileName());
                newPrize.setPrizeImageName(getLastNameFromURL(p.getFileName()));
                newPrize.setDescription(p.getDescription());
                newPrize.setName(p.getName());
                newPrize.setRedeemed(false);
                newPrize.setPointID(pointid);
                if (p.getnDaysToClaim() >= 0) {
                    newPrize.setExpirationDate(getCalendarPlusDays(Calendar.getInstance(),
                            p.getnDaysToClaim()));
                }
                newPrize.save();
            }
            EventBus.getDefault().post(new PrizeClaimedMessage(false, p.getnDaysToClaim()));

        }

    }


    public static void registerPoint(final String pointid) {

        // Needs both a stored game and a registered user, since their ids go into the query.
        String url = "[customerId=" + CUSTOMER_ID + ";pointfound=true;" +
                "pointid=" + pointid + ";gameid=" + getGame().getId() + ";" +
                "userid=" + getUser().getId() + ";operatingsystem=android;appversion=" +
                GameConfig.APP_VERSION + "]";

        try {
            BewareClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    GameUtils.print("Res from Register point: " + response);
                    Gson gson = new Gson();
                    PointRegisterReponse res = gson.fromJson(response,
                            PointRegisterReponse.class);
                    // The outcome is posted as a PointRegistrationMessage. A reply with a prize
                    // posts the prize with the point id; a parsed reply without one posts (true,
                    // false). A body that parses to null, such as an empty one, posts (true,
                    // true), and a failed request posts (false, false).
                    if (res != null) {
                        if (res.getPrize() != null) {
                            EventBus.getDefault().post(new PointRegistrationMessage(
                                    true, res.getPrize(), pointid));
                        } else {
                            EventBus.getDefault().post(
                                    new PointRegistrationMessage(true, false));
                        }
                    } else {
                        EventBus.getDefault().post(new PointRegistrationMessage(true, true));
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    EventBus.getDefault().post(new PointRegistrationMessage(false, false));
                }
            });
        } catch (Exception e) {
            EventBus.getDefault().post(new PointRegistrationMessage(false, false));
        }
    }


    /**
     * Requests the results for the stored game and the registered user, so both must exist before
     * calling.
     */
    public static void getGameStatus() {
        try {
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";gameresultsresponse=true;" +
                    "gameid=" + GameManager.getGame().getId() + ";" +
                    "userid=" + GameManager.getUser().getId() + ";" +
                    "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            GameUtils.print("Res: " + response);
                            Gson gson = new Gson();
                            GameStatusResponse status = gson.fromJson(response,
                                    GameStatusResponse.class);
                            if (status != null) {
                                // The server's credit count overwrites the local one, including
                                // any decrements made by decreaseCredits.
                                getUser().setNumberCredits(status.getNcredits());
                                EventBus.getDefault().post(new GameStatusMessage(
                                        true, status.getResults()));
                            } else {
                                EventBus.getDefault().post(new GameStatusMessage(false, null));
                            }

                        }

                        @Override
                        public void onFailure(Throwable e, String response) {

                            EventBus.getDefault().post(new GameStatusMessage(false, null));
                        }
                    }
            );
        } catch (Exception e) {

            EventBus.getDefault().post(new GameStatusMessage(false, null));
        }
    }

    /**
     * Sends the same request as getGameStatus but posts a GameStatusForInfoListMessage, so
     * subscribers to each message type get separate answers.
     */
    public static void getGameStatusForInfoList() {
        try {
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";gameresultsresponse=true;" +
                    "gameid=" + GameManager.getGame().getId() + ";" +
                    "userid=" + GameManager.getUser().getId() + ";" +
                    "operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            GameUtils.print("Res: " + response);
                            Gson gson = new Gson();
                            GameStatusResponse status = gson.fromJson(response,
                                    GameStatusResponse.class);
                            if (status != null) {
                                // Like getGameStatus, a successful reply also refreshes the user's
                                // credit count.
                                getUser().setNumberCredits(status.getNcredits());
                                EventBus.getDefault().post(new GameStatusForInfoListMessage(
                                        true, status.getResults()));
                            } else {
                                GameUtils.print("Game status is null!!!!");
                                EventBus.getDefault().post(new GameStatusForInfoListMessage(
                                        false, null));
                            }

                        }

                        @Override
                        public void onFailure(Throwable e, String response) {
                            GameUtils.print("Game status failure!!!!");
                            EventBus.getDefault().post(new GameStatusForInfoListMessage(
                                    false, null));
                        }
                    }
            );
        } catch (Exception e) {
            GameUtils.print("Game status is exception!!!!");
            EventBus.getDefault().post(new GameStatusForInfoListMessage(
                    false, null));
        }
    }

    public static void refreshPrizesStatus(ArrayList<PrizeResult> prizeResults) {
        // Each result is matched to a stored prize by id, and the game is read again for every
        // result. Available equals the total minus the discovered count: 10 prizes with 3
        // discovered gives 7. Results with no matching prize are skipped.
        for (PrizeResult pr : prizeResults) {
            for (Prize p : GameManager.getGame().getPrizes()) {
                if (pr.getId() == (p.getId())) {
                    p.setQuantity(pr.getNumberOfPrizes());
                    p.setAvailable(pr.getNumberOfPrizes() - pr.getNumberOfPrizesDiscovered());
                    // Stored, as getPrizes reads the prizes from the database on every call.
                    p.savePrize();
                    // Ids are taken as unique, so the search stops at the first match.
                    break;
                }
            }
        }
    }

    public static Game getGame() {
        // Reads GameDatabase on every call rather than caching, so it reflects whatever fetch or
        // update saved last.
        return GameDatabase.getGame();
    }

    public static GameUser getUser() {
        // Null until registerUser succeeds.
        return instance.user;
    }

    public static Bitmap getGameMarker() {
        return instance.gameMarker;
    }

    public static void setGameMarker(Bitmap b) {
        instance.gameMarker = b;
    }

    /**
     * Points from the last successful fetchGamePlaces; fetchPublishedGame and updatePublishedGame
     * reset it to an empty list, and it is null before any of them runs.
     */
    public static ArrayList<GamePoint> points;


    /**
     * Callback fired as soon as the server responds to a user registration request.
     */
    public interface UserRegistrationCallback {

        /**
         * User successfully registered.
         */
        public void onUserRegistered();

        /**
         * Error registering the user, or invalid ticket number.
         */
        public void onError();

    }

    /**
     * Callback fired as soon as the server responds
     * to a game fetch request.
     */
    public interface GameFetchCallback {

        /**
         * Game fetch request succeeded.
         *
         * @param g Game object returned by the server.
         */
        public void onGameFetch(Game g);

        /**
         * Error accessing the provided url, not responding
         * or returning the wrong format.
         */
        public void onError();

        /**
         * Server is working properly but
         * no games were found.
         */
        public void onNoGame();

    }


    /**
     * Initializes the game manager with a default layout in activity.
     *
     * @param activity        Activity in which the game will execute.
     * @param customerId      Beware customer id.
     * @param equipmentUid    Beware equipment id.
     * @param production      Production mode flag.
     */
    public static void initDefault(final Activity activity, String customerId,
                                   String equipmentUid, boolean production) {

        // Default translations come from the activity's resources only when none are set, so
        // translations passed earlier to setTranslations are kept.
        if (Translations.t() == null)
            Translations.setTranslations(new Translations(activity.getResources()));

        // Set before init and before the fetch, so the production flag is already in place when
        // the first request is built.
        GameConfig.production = production;

        // The application context is passed so the static context does not hold on to the
        // activity; debug mode is off on this path.
        init(activity.getApplicationContext(), customerId, equipmentUid, false);

        fetchPublishedGame(new GameFetchCallback() {
            @Override
            public void onGameFetch(Game g) {
                Log.i(GameManager.class.getName(), "Game Fetched!");
                // Dialogs must be built on the UI thread, and runOnUiThread ensures that whichever
                // thread delivers the callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameManager.showGameDialog(activity);
                    }
                });

            }

            @Override
            public void onNoGame() {
                // No game and fetch errors are only logged; the user sees nothing.
                Log.i(GameManager.class.getName(), "No Games.");
            }

            @Override
            public void onError() {
                Log.w(GameManager.class.getName(), "Error while fetching game.");
            }
        });

    }

    /**
     * Shows the game start dialog in the activity
     * @param activity Activity where the game dialog will be loaded
     */
    public static void showGameDialog(final Activity activity) {

        final Dialog gameDialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView.
        gameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        gameDialog.setContentView(R.layout.start_game_popup);
        TextView gameTitle  = (TextView) gameDialog.findViewById(R.id.title);
        TextView gameDescription = (TextView) gameDialog.findViewById(R.id.description);
        // Name and description of the stored game are shown upper-cased, so both must be non-null.
        gameTitle.setText(GameManager.getGame().getName().toUpperCase());
        gameDescription.setText(GameManager.getGame().getDescription().toUpperCase());
        ImageView gameImage = (ImageView) gameDialog.findViewById(R.id.game_image);

        // Picasso loads the game image from its file name asynchronously and scales it to fit the
        // view.
        Picasso.with(activity)
                .load(GameManager.getGame().getFileName())
                .fit()
                .into(gameImage);

        TextView startGameLabel = (TextView) gameDialog.findViewById(R.id.start_game_label);
        // Needs translations to be set, as initDefault does before anything is shown.
        startGameLabel.setText(Translations.t().start_game.toUpperCase());
        Button okButton         = (Button) gameDialog.findViewById(R.id.yes_bt);
        okButton.setText(Translations.t().yes.toUpperCase());
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameDialog.dismiss();
                // Starts the ticket step with an empty ticket field.
                GameManager.showChooseTicketDialog("", activity);
            }
        });

        Button cancelButton = (Button) gameDialog.findViewById(R.id.no_bt);
        cancelButton.setText(Translations.t().no.toUpperCase());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining marks the stored game as ignored before closing, unlike the ticket
                // dialog's cancel, which only closes.
                GameManager.ignoreGame();
                gameDialog.dismiss();
            }
        });
        gameDialog.show();

    }

    /**
     * Shows the ticket number dialog in the activity
     * @param ticketNumber Active ticket number
     * @param activity Activity where the dialog will be shown
     */
    public static void showChooseTicketDialog(String ticketNumber, final Activity activity) {

        final Dialog chooseTicketDialog = new Dialog(activity);
        chooseTicketDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseTicketDialog.setContentView(R.layout.choose_ticket);

        final EditText edittext = (EditText) chooseTicketDialog.findViewById(R.id.ticket_nr_et);
        final Button okButton   = (Button) chooseTicketDialog.findViewById(R.id.ok_bt);
        final Button cancelButton = (Button) chooseTicketDialog.findViewById(R.id.cancel_bt);

        TextView choseTicketNumLabel = (TextView) chooseTicketDialog.findViewById(R.id.choose_ticket_nr_label);
        choseTicketNumLabel.setText(Translations.t().enter_ticket_number);
        edittext.setHint(Translations.t().ticket_number);
        // Prefills the field with the ticket passed in; showGameDialog passes an empty one.
        edittext.setText(ticketNumber);

        okButton.setText(Translations.t().start.toUpperCase());
        cancelButton.setText(Translations.t().cancel.toUpperCase());


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ticket = edittext.getText().toString();
                // An empty ticket is ignored without any message, and the dialog stays open.
                if (!ticket.equals("")) {
                    SharedPreferencesManager.getGameUserName(activity);
                    SharedPreferencesManager.getGameUserPhone(activity);
                    SharedPreferencesManager.getGameUserEmail(activity);
                    // Both buttons stay disabled while the registration is in flight, so a second
                    // tap cannot send another request; onError enables them again.
                    okButton.setEnabled(false);
                    cancelButton.setEnabled(false);
                    registerUser(ticket, new GameManager.UserRegistrationCallback() {
                        @Override
                        public void onUserRegistered() {

                            // The dialog is dismissed only after GameActivity is started and stays
                            // open on error, so the user can correct the ticket.
                            activity.startActivity(new Intent(activity,
                                    GameActivity.class));
                            chooseTicketDialog.dismiss();


                        }

                        @Override
                        public void onError() {
                            // Every registration error, including network failures, shows the
                            // invalid-number text.
                            Toast.makeText(activity, Translations.t().invalid_number
                                    , Toast.LENGTH_SHORT).show();
                            okButton.setEnabled(true);
                            cancelButton.setEnabled(true);
                        }
                    });
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the game is not marked as ignored, so the start dialog
                // can appear again on a later fetch.
                chooseTicketDialog.dismiss();
            }
        });

        chooseTicketDialog.show();

    }


}
