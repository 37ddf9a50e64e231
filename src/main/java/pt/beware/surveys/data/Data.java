/*
 * Data is a process-wide singleton, and init must run before getInstance returns anything but
 * null. Each public call fetches the DAO for its entity class from the shared Helper and runs
 * through sql(), which rethrows any SQLException unchecked. Block queries compare each stored date
 * with a cutoff one day before now, and the "later" clean-ups delete only rows that are not
 * forever. Deleting survey content removes children before their parents, so each nested id query
 * still finds the rows it needs.
 */
package pt.beware.surveys.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.domain.Value;

/**
 * The surveys' local store (SQLite through ORMLite): the offered survey items, the surveys'
 * contents with the user's answers, the blocks and the submitted answers not sent yet.
 */
public class Data {

    /** How long "later" keeps a survey from being offered. */
    private static final long BLOCK_MILLIS = TimeUnit.HOURS.toMillis(24);
    /**
     * Child tables come before their parent, from values up to surveys. SurveyItem, BlockedSurvey
     * and UrlResponse are left out, so clearing these tables keeps them.
     */
    private static final Class<?>[] CONTENT = {Value.class, Answer.class, Question.class,
            Group.class, Survey.class};

    /**
     * Only init sets this; calling init again replaces it with a Data holding a new Helper.
     */
    private static Data instance;

    private final Helper helper;

    private Data(Context context) {
        helper = new Helper(context);
    }

    public static void init(Context context) {
        // Using the application context keeps the helper from holding on to whatever Activity or
        // Service called init.
        instance = new Data(context.getApplicationContext());
    }

    /** @return null before init */
    public static Data getInstance() {
        return instance;
    }

    private interface Sql<T> {
        T run() throws SQLException;
    }

    /**
     * Wrapping the checked SQLException in a RuntimeException lets lambdas and callers skip throws
     * clauses. A database failure then reaches the caller unchecked, with the original exception
     * as its cause.
     */
    private static <T> T sql(Sql<T> s) {
        try {
            return s.run();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private <T> Dao<T, Integer> dao(final Class<T> type) {
        return sql(() -> helper.getDao(type));
    }

    @SuppressWarnings("unchecked")
    private <T> Dao<T, Integer> daoOf(T object) {
        // The object's runtime class picks the table. The cast cannot fail, because getClass
        // returns T's class or a subclass of it.
        return dao((Class<T>) object.getClass());
    }

    public <T> void save(T object) {
        // createOrUpdate inserts when the id is still the default, such as 0 on a new generated-id
        // entity, or when no row has that id; otherwise it updates the row.
        sql(() -> daoOf(object).createOrUpdate(object));
    }

    public <T> void update(T object) {
        sql(() -> daoOf(object).update(object));
    }

    public <T> void delete(T object) {
        sql(() -> daoOf(object).delete(object));
    }

    public List<UrlResponse> getURLResponses() {
        return sql(() -> dao(UrlResponse.class).queryForAll());
    }

    public List<Survey> getAllSurveys() {
        return sql(() -> dao(Survey.class).queryForAll());
    }

    public List<SurveyItem> getAllSurveyItems() {
        return sql(() -> dao(SurveyItem.class).queryForAll());
    }

    public SurveyItem getSurveyItem(int id) {
        // queryForId gives null when no row has this id; the lookups below behave the same way.
        return sql(() -> dao(SurveyItem.class).queryForId(id));
    }

    public Survey getSurveyByID(int id) {
        return sql(() -> dao(Survey.class).queryForId(id));
    }

    public Value getValue(int id) {
        return sql(() -> dao(Value.class).queryForId(id));
    }

    private BlockedSurvey getBlock(int surveyId) {
        return sql(() -> dao(BlockedSurvey.class).queryForId(surveyId));
    }

    /** Blocked forever, or put off less than a day ago. */
    public boolean isSurveyBlocked(int surveyId) {
        BlockedSurvey block = getBlock(surveyId);
        // A block that is not forever and dated 23 hours ago is later than dayAgo(), so the survey
        // counts as blocked. At 25 hours ago it no longer does.
        return block != null && (block.isForever() || block.getDate() > dayAgo());
    }

    public boolean isSurveyCompleted(int surveyId) {
        BlockedSurvey block = getBlock(surveyId);
        return block != null && block.isCompleted();
    }

    public boolean isBlockedForever(int surveyId) {
        BlockedSurvey block = getBlock(surveyId);
        return block != null && block.isForever();
    }

    /** Lifts every "later"; surveys refused or answered stay blocked. */
    public void unblockAll() {
        // Every stored date is below Long.MAX_VALUE, so every non-forever row is deleted, while
        // the forever filter keeps the rest.
        deleteBlocks(Long.MAX_VALUE);
    }

    /** Drops the "later" blocks older than a day. */
    public void recalculateBlockedSurveys() {
        deleteBlocks(dayAgo());
    }

    /** A day before now, on the clock the blocks are dated by (Calendar). */
    private static long dayAgo() {
        // This is epoch milliseconds, the same scale BlockedSurvey stores from its Calendar.
        return Calendar.getInstance().getTimeInMillis() - BLOCK_MILLIS;
    }

    private void deleteBlocks(long before) {
        sql(() -> {
            DeleteBuilder<BlockedSurvey, Integer> delete = dao(BlockedSurvey.class).deleteBuilder();
            // The comparison is strictly less than, so a block dated exactly at the cutoff is
            // kept.
            delete.where().eq("forever", false).and().lt("date", before);
            return delete.delete();
        });
    }

    /** Deletes every survey's content; items, blocks and unsent answers stay. */
    public void deleteAllSurveys() {
        for (Class<?> type : CONTENT) {
            // clearTable empties the table but keeps its schema. An exception stops the loop,
            // leaving the later tables uncleared.
            sql(() -> TableUtils.clearTable(helper.getConnectionSource(), type));
        }
    }

    public void deleteAllSurveyItems() {
        sql(() -> TableUtils.clearTable(helper.getConnectionSource(), SurveyItem.class));
    }

    /** Deletes the survey items and the surveys' contents. */
    public void cleanDatabase() {
        deleteAllSurveys();
        deleteAllSurveyItems();
    }

    /** Deletes one survey's content, children first. */
    public void deleteSurvey(int id) {
        sql(() -> {
            // These query builders do not run here. They are nested as IN subqueries, so survey to
            // groups to questions to answers resolves when each delete runs; ORMLite names each
            // foreign column field name plus "_id".
            QueryBuilder<Group, Integer> groups = dao(Group.class).queryBuilder().selectColumns("id");
            groups.where().eq("survey_id", id);
            QueryBuilder<Question, Integer> questions = dao(Question.class).queryBuilder().selectColumns("id");
            questions.where().in("group_id", groups);
            QueryBuilder<Answer, Integer> answers = dao(Answer.class).queryBuilder().selectColumns("id");
            answers.where().in("question_id", questions);
            DeleteBuilder<Value, Integer> values = dao(Value.class).deleteBuilder();
            values.where().in("answer_id", answers);
            // Values go first. Each later delete removes the rows that the earlier subqueries
            // still depend on, so a parent deleted first would leave its children unmatched and
            // orphaned.
            values.delete();
            DeleteBuilder<Answer, Integer> deleteAnswers = dao(Answer.class).deleteBuilder();
            deleteAnswers.where().in("question_id", questions);
            deleteAnswers.delete();
            DeleteBuilder<Question, Integer> deleteQuestions = dao(Question.class).deleteBuilder();
            deleteQuestions.where().in("group_id", groups);
            deleteQuestions.delete();
            DeleteBuilder<Group, Integer> deleteGroups = dao(Group.class).deleteBuilder();
            deleteGroups.where().eq("survey_id", id);
            deleteGroups.delete();
            // This returns the number of rows deleted, 0 when no survey has this id, and is not an
            // error.
            return dao(Survey.class).deleteById(id);
        });
    }

    private static class Helper extends OrmLiteSqliteOpenHelper {

        /**
         * All eight tables are created here, with parents listed before the tables that point to
         * them.
         */
        private static final Class<?>[] TABLES = {SurveyItem.class, Survey.class, Group.class,
                Question.class, Answer.class, Value.class, BlockedSurvey.class, UrlResponse.class};

        Helper(Context context) {
            // Version 1 of surveys.db with no cursor factory. Raising the version calls onUpgrade,
            // which is empty, so existing tables and rows stay as they are.
            super(context, "surveys.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            for (Class<?> type : TABLES) {
                // This runs only when the database file does not exist yet.
                sql(() -> TableUtils.createTable(connectionSource, type));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                              int oldVersion, int newVersion) {
        }
    }
}
