/*
 * Static store over an ORMLite SQLite database holding the published game, its prizes, the
 * won-prize records (PrizeURL) and the ignored game ids. init must run first, because every call
 * goes through the static helper it sets. Each method gets a DAO from that helper and rethrows any
 * SQLException as a RuntimeException, so callers only see unchecked failures. After saveGame, only
 * the saved game's row remains in the Game table. The schema is version 1, and an upgrade drops
 * and recreates all four tables, so the stored data is lost.
 */
package pt.beware.bewaregameengine.lib.game;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The game's local store: the published game (one at a time) and its prizes, the prizes won
 * (PrizeURL) and the games the user chose to ignore.
 */
public final class GameDatabase {

    /**
     * onCreate creates these tables and onUpgrade drops them, in this order; a new stored class
     * must be listed here or its table is never made.
     */
    private static final Class<?>[] TABLES = {Game.class, Prize.class, PrizeURL.class,
            IgnoredGame.class};
    /**
     * Set by init and null until then, so every other method needs init to have run.
     */
    private static Helper helper;

    private GameDatabase() {
    }

    public static void init(Context context) {
        helper = new Helper(context);
    }

    public static Game getGame() {
        try {
            // queryForFirst gives null on an empty table, so this returns null when no game is
            // stored.
            return games().queryBuilder().queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores the game in place of any other. */
    static void saveGame(Game game) {
        try {
            // Rows with any other id are deleted before the write, e.g. with ids 3 and 5 stored,
            // saving game 5 deletes 3 and updates 5; the deleted games' prizes are not touched
            // here.
            DeleteBuilder<Game, Integer> others = games().deleteBuilder();
            others.where().ne("id", game.getId());
            others.delete();
            // createOrUpdate inserts the row, or replaces the row that already has this id.
            games().createOrUpdate(game);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Removes the stored games and their prizes. */
    public static void deleteAllGames() {
        try {
            // Only Game and Prize are emptied; PrizeURL and IgnoredGame rows stay.
            TableUtils.clearTable(helper.getConnectionSource(), Game.class);
            TableUtils.clearTable(helper.getConnectionSource(), Prize.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void printGameInfo() {
        Game game = getGame();
        // The prize count covers every stored prize, not only this game's.
        GameUtils.print(game == null ? "No game stored." : "Game " + game.getId() + " \""
                + game.getName() + "\" version " + game.getVersion() + ", "
                + getPrizes().size() + " prizes");
    }

    public static void ignoreGame(int gameId) {
        try {
            // Keyed by gameId, so ignoring the same game twice leaves a single row.
            helper.getDao(IgnoredGame.class).createOrUpdate(new IgnoredGame(gameId));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    static ArrayList<Prize> getPrizes() {
        try {
            // The query's list is copied into a new ArrayList.
            return new ArrayList<Prize>(prizes().queryForAll());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Prize getPrizeWithID(int id) {
        try {
            // Null when no prize has this id.
            return prizes().queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    static void savePrize(Prize prize) {
        try {
            prizes().createOrUpdate(prize);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    static void deletePrize(Prize prize) {
        try {
            prizes().delete(prize);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Prizes of this id won here and not yet claimed with the server. */
    public static long getNumberOfUnclaimedPrizes(int prizeId) {
        try {
            // Counts the PrizeURL rows whose prizeID column equals prizeId and whose REDEEMED
            // column is false; 0 when there are none.
            return prizeUrls().queryBuilder().where().eq("prizeID", prizeId).and()
                    .eq(PrizeURL.REDEEMED, false).countOf();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean exists(PrizeURL prize) {
        try {
            return prizeUrls().idExists(prize.getId());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void createPrizeURL(PrizeURL prize) {
        try {
            // create always inserts, while updatePrizeURL below writes over the row with the same
            // id.
            prizeUrls().create(prize);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updatePrizeURL(PrizeURL prize) {
        try {
            prizeUrls().update(prize);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deletePrizeURL(PrizeURL prize) {
        try {
            prizeUrls().delete(prize);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Dao<Game, Integer> games() throws SQLException {
        return helper.getDao(Game.class);
    }

    private static Dao<Prize, Integer> prizes() throws SQLException {
        return helper.getDao(Prize.class);
    }

    private static Dao<PrizeURL, Integer> prizeUrls() throws SQLException {
        return helper.getDao(PrizeURL.class);
    }

    /** A game the user said no to. */
    @DatabaseTable
    static class IgnoredGame {
        /**
         * The game id is the primary key, so each game appears at most once.
         */
        @DatabaseField(id = true)
        private int gameId;

        /**
         * No-argument constructor ORMLite uses to build rows it reads.
         */
        IgnoredGame() {
        }

        IgnoredGame(int gameId) {
            this.gameId = gameId;
        }
    }

    private static class Helper extends OrmLiteSqliteOpenHelper {
        Helper(Context context) {
            // Database file and schema version; raising the version number makes the next open run
            // onUpgrade.
            super(context, "bewaregame.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource source) {
            try {
                // Runs on the first open of the file and creates every table in TABLES.
                for (Class<?> table : TABLES) {
                    TableUtils.createTable(source, table);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int from, int to) {
            try {
                for (Class<?> table : TABLES) {
                    // ignoreErrors is true, so a table that is missing does not stop the loop.
                    TableUtils.dropTable(source, table, true);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // Rebuilds every table empty, so the schema matches the current classes.
            onCreate(db, source);
        }
    }
}
