package pt.beware.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Records are never deleted here. Their active flag is cleared instead, and every query helper in
 * this class returns only rows with active = true.
 */
public abstract class BaseSync<T extends BaseSync, I>
        extends BaseDaoEnabled<T, I>
        implements ListUtils.Id<I> {

    private static final String TAG = CodeUtils.getTag(BaseSync.class);

    /** Hashcode of the object, set when it is stored. */
    @DatabaseField
    protected int hashCode;

    /** Whether the record is active. Queries in this class only return active records. */
    @DatabaseField
    protected boolean active;

    /**
     * @return id
     */
    @Override
    abstract public I getId();

    /**
     * The DAO for this class. In some cases, the DAO is not set up in the {@link #dao} field,
     * so we look for it in the {@link BaseDatabase#getDao_(Class)}.
     * 
     * @return The DAO for the class T
     */
    @Override
    public Dao<T, I> getDao() {
        Dao<T, I> dao = super.getDao();
        // Falls back to the DAO registered in BaseDatabase when this instance was loaded without
        // one.
        if (dao == null) dao = BaseDatabase.getDao_(getClass());
        return dao;
    }

    private RuntimeExceptionDao<T, I> getRTDaoAuto() {
        return (RuntimeExceptionDao<T, I>)BaseDatabase.getRTDao(getClass());
    }

    /**
     * Store
     * 
     * @return number of changed lines
     */
    public int store() {
        return store(getRTDaoAuto());
    }

    /**
     * Store
     * 
     * @return number of changed lines
     */
    public int store(RuntimeExceptionDao<T, I> dao) {
        // Saves a snapshot of hashCode() with the row. Every store also sets active back to true,
        // so storing a deactivated record revives it.
        this.hashCode = hashCode();
        this.active = true;
        // Goes through daoStore so subclasses can replace createOrUpdate, as createIfDoesntExist
        // allows.
        return daoStore(dao, (T)this).getNumLinesChanged();
    }

    /**
     * override-able DAO access to allow calls to subclasses' modified save method
     * 
     * @param dao
     * @return dao.createOrUpdate(item);
     */
    protected Dao.CreateOrUpdateStatus daoStore(RuntimeExceptionDao<T, I> dao, T item) {
        Log.v(TAG, "Storing %s id %s", getClass().getSimpleName(), getId());
        return dao.createOrUpdate(item);
    }

    /**
     * A Batch version of {@link #store(RuntimeExceptionDao)};
     */
    public static <T extends BaseSync<T, I>, I> void store(Collection<T> items, final RuntimeExceptionDao<T, I> dao) {
        // A null or empty collection returns before any batch is opened.
        if (items == null || items.isEmpty()) return;
        final Collection<T> finalCollection;
        // Copying into a HashSet collapses items that are equal by T's equals/hashCode, so each is
        // stored once. A Set is used as given.
        if (!(items instanceof Set<?>)) {
            finalCollection = new HashSet<T>(items);
        } else {
            finalCollection = items;
        }
        // Runs all stores as one DAO batch instead of one round trip per item.
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (T item : finalCollection) {
                    item.store(dao);
                }
                return null;
            }
        });
    }

    private static RuntimeExceptionDao<?, Object> getRTDao_() {
        return (RuntimeExceptionDao<?, Object>) BaseDatabase.getRTDao(getSubclass());
    }

    private static Class<?> getSubclass() {
        return new Object() {
        }.getClass().getEnclosingClass();
    }

    protected static <T, I> T queryForId(RuntimeExceptionDao<T, Integer> dao, I id) {
        try {
            QueryBuilder<T, Integer> builder = dao.queryBuilder();
            // Builds "active = true AND id = ?". The order matters because filterActiveAnd leaves
            // a pending AND that the next clause must complete.
            filterActiveAnd(builder.where()).eq("id", id);
            return builder.queryForFirst();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static <T> List<T> queryForAll(RuntimeExceptionDao<T, ?> dao) {
        try {
            QueryBuilder<T, ?> queryBuilder = dao.queryBuilder();
            filterActive(queryBuilder);
            return queryBuilder.query();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Just add the active field filter to the queryBuilder
     * 
     * @param queryBuilder
     */
    private static <T, I> QueryBuilder<T, I> filterActive(QueryBuilder<T, I> queryBuilder) {
        try {
            // Starts a fresh where clause on the builder, so call this before adding any other
            // conditions.
            queryBuilder.where().eq("active", true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return queryBuilder;
    }

    /**
     * Add a and("active", true) to the where.
     */
    protected static <T, I> Where<T, I> andFilterActive(Where<T, I> where) {
        try {
            // Used after an existing condition; filterActiveAnd is the form used before one.
            return where.and().eq("active", true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Add a <code>.eq("active", true).and()</code> to the Where statement.
     */
    protected static <T, I> Where<T, I> filterActiveAnd(Where<T, I> where) {
        try {
            return where.eq("active", true).and();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T, I> List<T> queryByIds(List<I> ids, RuntimeExceptionDao<T, Integer> dao) {
        try {
            QueryBuilder<T, Integer> builder = dao.queryBuilder();
            filterActiveAnd(builder.where()).in("id", ids);
            return builder.query();
        } catch (SQLException e) {
            Log.e("get(" + ids + ") -> " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @throws RuntimeException
     */
    public static <T, O> List<T> queryForEq(String column, O value, RuntimeExceptionDao<T, ?> dao) {
        try {
            QueryBuilder<T, ?> builder = dao.queryBuilder();
            filterActiveAnd(builder.where()).eq(column, value);
            return builder.query();
        } catch (SQLException e) {
            Log.e(CodeUtils.getTag(getSubclass()), e.getMessage() + "", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @return Refresh
     * @throws RuntimeException
     */
    @Override
    public int refresh() {
        try {
            // With an attached DAO this uses the base refresh and returns 0, not a row count.
            if (super.getDao() != null) {
                super.refresh();
                return 0;
            }
            // Without an attached DAO, the count comes from the DAO looked up for this class.
            return getRTDaoAuto().refresh((T)this);
        } catch (SQLException e) {
            Log.e(CodeUtils.getTag(getClass()), e.getMessage() + "", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @return Update
     * @throws RuntimeException
     */
    @Override
    public int update() {
        try {
            return super.update();
        } catch (SQLException e) {
            Log.e(CodeUtils.getTag(getClass()), e.getMessage() + "", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets all records of type T as inactive.
     * 
     * @param dao
     *            The Database Access Object.
     * @return The number of rows updated.
     */
    public static <I, T extends BaseSync<T, I>> int deactivateAll(RuntimeExceptionDao<T, I> dao) {
        return setActive(dao, false);
    }

    /**
     * Marks as inactive the objects of type T with the given IDs.
     * 
     * @param ids
     *            The IDs objects to be marked inactive
     * @param dao
     *            The Database Access Object.
     * @return The number of rows updated
     */
    public static <I, T extends BaseSync<T, I>> int deactivate(final Iterable<I> ids, RuntimeExceptionDao<T, I> dao) {
        return deactivate(dao, "id", ids);
    }

    public static <I, T extends BaseSync<T, I>> int deactivate(final RuntimeExceptionDao<T, I> dao, final String idField, final Iterable<I> ids) {
        return setActiveIn(dao, idField, ids, false);
    }

    public static <I, T extends BaseSync<T, I>> int setActiveIn(RuntimeExceptionDao<T, I> dao, String idField, Iterable<I> ids, boolean active) {
        UpdateBuilder<T, I> updateBuilder = dao.updateBuilder();
        try {
            updateBuilder.updateColumnValue("active", active);
            updateBuilder.where().in(idField, ids);
            return updateBuilder.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static <I, T extends BaseSync<T, I>> int setActive(RuntimeExceptionDao<T, I> dao, boolean active) {
        // Null field and ids mean no filter, so the flag is written to every row of the table.
        return setActiveNotIn(dao, null, null, active);
    }

    /**
     * Sets the active flag of the objects of type T whose idField is not in ids.
     * If idField or ids is null or ids is empty, all objects are updated.
     * 
     * @param idField
     * @param ids
     *            The IDs objects to be left unchanged
     * @param active
     * @param dao
     *            The Database Access Object.
     * @return The number of rows updated
     */
    public static <I, T extends BaseSync<T, I>> int setActiveNotIn(RuntimeExceptionDao<T, I> dao, String idField, Iterable<I> ids, boolean active) {
        UpdateBuilder<T, I> updateBuilder = dao.updateBuilder();
        try {
            updateBuilder.updateColumnValue("active", active);
            // Without a field or with null or empty ids, no where clause is added and every row is
            // updated.
            if (idField != null && ids != null && ids.iterator().hasNext()) updateBuilder.where().notIn(idField, ids);
            return updateBuilder.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks as inactive those with different IDs from the input collection ids objects of type T .
     * 
     * @param ids
     *            The IDs objects to be left unchanged
     * @param dao
     *            The Database Access Object.
     * @return The number of rows updated
     */
    public static <I, T extends BaseSync<T, I>> int deactivateOthers(RuntimeExceptionDao<T, I> dao, Iterable<I> ids) {
        // Rows whose id is in ids keep their current flag, and all others become inactive.
        return setActiveNotIn(dao, "id", ids, false);
    }

    public static <I, T extends BaseSync<T, I>> HashSet<I> getIds(List<T> list) {
        HashSet<I> ids = new HashSet<I>();
        for (T item : list) {
            // Duplicate ids collapse because the result is a set.
            ids.add(item.getId());
        }
        return ids;
    }

    protected static <T extends BaseSync> String getIdsString(List<T> list) {
        // For ids {3, 7} this gives "3,7" or "7,3", since HashSet order is not fixed.
        return StringUtils.join(getIds(list), ",");
    }

    protected static <T extends BaseSync> List<T> fromIdsString(RuntimeExceptionDao<T, Integer> dao, String idsString) {
        // The split pieces are Strings, and they are passed to the id IN clause as they are.
        return queryByIds(Arrays.asList(idsString.split(",")), dao);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, and only Integer or String ids are supported. The reader must
        // use the matching classId, since the record is reloaded from the database.
        I id = getId();
        if (id instanceof Integer) {
            dest.writeInt((Integer) id);
        } else if (id instanceof String) {
            dest.writeString((String) id);
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public void readFromParcel(Parcel in) {
        throw new UnsupportedOperationException("Not implemented");
    }

    protected static <T, I> Parcelable.Creator<T> getCreator(final Class<T> clazz, final Class<I> classId) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel parcel) {
                // Reads the id in the same form writeToParcel wrote it, then reloads by primary
                // key without the active filter.
                if (classId.equals(Integer.class)) {
                    return BaseDatabase.getRTDao(clazz).queryForId(parcel.readInt());
                } else if (classId.equals(String.class)) {
                    return BaseDatabase.getRTDao(clazz).queryForId(parcel.readString());
                } else {
                    throw new UnsupportedOperationException("Not implemented");
                }
            }

            @Override
            public T[] newArray(int i) {
                // Needed because a generic array cannot be created directly; the component type
                // comes from clazz.
                return (T[]) Array.newInstance(clazz, i);
            }
        };
    }

    protected Dao.CreateOrUpdateStatus createIfDoesntExist(RuntimeExceptionDao<T, I> dao, T item) {
        return createIfDoesntExist(dao, item, true);
    }

    protected Dao.CreateOrUpdateStatus createIfDoesntExist(RuntimeExceptionDao<T, I> dao, T item, boolean log) {
        // The id checked is this object's, while the row created is item.
        final I id = getId();
        // An existing id is left untouched and reported as not created, not updated, with 0 lines
        // changed.
        if (dao.idExists(id)) return new Dao.CreateOrUpdateStatus(false, false, 0);
        if (log) Log.v(TAG, "Storing %s id %s", getClass().getSimpleName(), id);
        return new Dao.CreateOrUpdateStatus(true, false, dao.create(item));
    }

}
