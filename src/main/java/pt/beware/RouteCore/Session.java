package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

/**
 * Table of sessions. Each row ties a name and date to a route and, optionally, a roadbook, with
 * its key/value entries kept in session_entries.
 */
@DatabaseTable(tableName = "sessions")
public class Session extends BaseDaoEnabled {

	private static final String TAG = CodeUtils.getTag(Session.class);

	/** Points to the route associated with the session. */
	@DatabaseField(foreign = true, foreignAutoRefresh = false, index = true)
	private Route route;

	/** The roadbook associated with this session, if any. */
	@DatabaseField(foreign = true, foreignAutoRefresh = false, index = true)
	private Roadbook roadbook;

	@DatabaseField(generatedId = true)
	private int id;

	/** The date of the Session */
	@DatabaseField(index = true)
	private Date date;

	/** Name for this session, to be displayed to the user */
	@DatabaseField(index = true)
	private String name;

	@DatabaseField(columnName = COLUMN_LAST_OPEN, dataType = DataType.DATE_LONG, index = true)
	private Date lastOpen;

	/**
	 * entriesObj is a by-key cache built from this collection once, by getEntries when the load
	 * succeeds, and not rebuilt afterwards.
	 */
	@ForeignCollectionField
	ForeignCollection<SessionEntry> entries;
	boolean dirty = false;
	static final String COLUMN_ROUTE = "route_id";
	static final String COLUMN_ROADBOOK = "roadbook_id";
	static final String COLUMN_DATE = "date";
	static final String COLUMN_LAST_OPEN = "last_open";
	HashMap<String, SessionEntry> entriesObj;

	Session() {
	};

	public Session(final String name, final Roadbook roadbook, final Route route, final Date date) {
		this.name = name;
		this.roadbook = roadbook;
		this.route = route;
		this.date = date;
	}

	public Session(final String name, final Route route, final Date date) {
		this.name = name;
		this.route = route;
		this.date = date;
	}

	public HashMap<String, SessionEntry> getEntries() {
		if (entriesObj == null) {
			final HashMap<String, SessionEntry> loaded = new HashMap<String, SessionEntry>();
			try {
				// update writes the in-memory fields first, so that refresh, which reloads every
				// field from the database, does not discard them. A null name means only the id is
				// loaded (see getName), and update would write nulls over the stored row.
				if (entries == null) {
					if (name != null) update();
					refresh();
				}
				for (final SessionEntry entry : entries) {
					loaded.put(entry.key, entry);
				}
				entriesObj = loaded;
			} catch (final SQLException e) {
				// Not kept, so the next call loads the entries again, e.g. once a DAO is set.
				Log.e(TAG, "Exception", e);
				return loaded;
			}
		}
		return entriesObj;
	}

	public SessionEntry getEntry(final String key) {
		if (entriesObj == null) return getEntries().get(key);
		return entriesObj.get(key);
	}

	/**
	 * Expects entriesObj to be loaded already; getOrCreateEntry ensures this through getEntry.
	 */
	public SessionEntry addEntry(final SessionEntry entry) {
		entry.session = this;
		entries.add(entry);
		entriesObj.put(entry.key, entry);
		return entry;
	}

	@Override
	public String toString() {
		// Catches anything so that logging a session whose related objects fail to load still
		// yields a string.
		try {
			return "[Session " + id + " " + name + " " + ((roadbook != null) ? roadbook.getName() + " " : "no roadbook ") + ((route != null) ? route.getName() : "no route") + "]";
		} catch (Exception e) {
			Log.w(TAG, "Exception", e);
			return "[Session]";
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		// A null name is taken to mean only the id is loaded, as when this session is reached
		// through a SessionEntry. A refresh is possible only once a DAO is set.
		if (name == null) {
			if (dao != null) {
				try {
					refresh();
				} catch (SQLException e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
			}
		}
		return name;
	}

	public Route getRoute() {
		if (route != null) {
			// A null code_name means only the id was loaded. If refreshing does not fill it, the
			// instance RouteCore holds for that id is returned instead.
			if (route.code_name == null) {
				route.refresh();
				if (route.code_name == null) return RouteCore.getInstance().getRoute(route.getId());
			}
		}
		return route;
	}

	public Date getDate() {
		if (date == null) {
			if (dao != null) {
				try {
					refresh();
				} catch (SQLException e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
			}
		}
		return date;
	}

	public Roadbook getRoadbook() {
		if (roadbook != null) {
			roadbook.checkRefresh();
			if (roadbook.code_name == null) {
				try {
					roadbook.refresh();
					if (roadbook.code_name == null) return RouteCore.getInstance().getRoadbook(roadbook.getId());
				} catch (SQLException e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
			}
		}
		return roadbook;
	}

	public SessionEntry getOrCreateEntry(final String key) {
		return getOrCreateEntry(key, "");
	}

	/**
	 * Returns the stored entry for key, or creates and persists one holding defaultValue. The
	 * one-argument form starts new entries as an empty string, not null.
	 */
	public SessionEntry getOrCreateEntry(final String key, final String defaultValue) {
		final SessionEntry entry = getEntry(key);
		return (entry != null) ? entry : addEntry(new SessionEntry(this, key, defaultValue));
	}

	/**
	 * Written to the database at once. On failure the new date stays in memory only and the error
	 * is logged.
	 */
	public void setLastOpen(final Date lastOpenDate) {
		this.lastOpen = lastOpenDate;
		try {
			update();
		} catch (SQLException e) {
			Log.e(TAG, "" + e.getMessage(), e);
		}
	}

	public Date getLastOpen() {
		return lastOpen;
	}

}
