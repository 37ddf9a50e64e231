/*
 * Holds one session's key/value pair as a database row, with the value stored as text. The typed
 * list and map views parse that text with Gson and write it back through setValue.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "session_entries")
public class SessionEntry extends BaseDaoEnabled {

	private final static String TAG = CodeUtils.getTag(SessionEntry.class);

	@DatabaseField(generatedId = true)
	int id;

	/**
	 * Together with key, this is unique per row, so a session holds at most one entry per key.
	 */
	@DatabaseField(foreign = true, uniqueCombo = true)
	Session session;

	@DatabaseField(uniqueCombo = true)
	String key;

	@DatabaseField
	private String value;

	SessionEntry() {
	};

	public SessionEntry(Session session, String key, String defaultValue) {
		this.session = session;
		this.key = key;
		this.value = defaultValue;
	}

	public String getString() {
		return getValue();
	}

	public <T> T get(final TypeToken<T> token) {
		return new Gson().fromJson(getValue(), token.getType());
	}

	public String getValue() {
		// A null value is taken as not yet loaded and is read back from the row. If that fails,
		// the error is logged and null is returned.
		if (value == null) {
			try {
				refresh();
			} catch (SQLException e) {
				Log.e(TAG, "Exception", e);
			}
		}
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		try {
			update();
		} catch (SQLException e) {
			Log.e(TAG, "Exception", e);
		}
	}

	public <T> SessionArrayEntry<T> getAsArray(final Class<T> itemClass) {
		// Each call builds a new view that parses the current value, so changes made through two
		// separate views are kept apart.
		return new SessionArrayEntry<T>(this, itemClass);
	}

	public <T> SessionArrayEntry<T> getAsArray(final TypeToken token) {
		return new SessionArrayEntry<T>(this, token);
	}

	public <T> SessionMapEntry<T> getAsMap(final TypeToken token) {
		return new SessionMapEntry<T>(this, token.getType());
	}

	public <K, V> SessionMapArrayEntry<K, V> getAsMapOfLists(final TypeToken token) {
		return new SessionMapArrayEntry<K, V>(this, token.getType());
	}

	public Session getSession() {
		return session;
	}
}
