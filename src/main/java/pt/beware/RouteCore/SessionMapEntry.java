/*
 * Backs a String-keyed map with one SessionEntry's JSON text. The text is parsed once at
 * construction, and the whole map is written back on the main thread 2000 ms after the last
 * change. Parsing, saving and the mutating methods all hold valueObjLock, so a save never
 * serializes a half-applied put, putAll, remove or clear from another thread. The read methods do
 * not take the lock.
 */
package pt.beware.RouteCore;

import android.os.Handler;
import android.os.Looper;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SessionMapEntry<T> implements Map<String, T> {

	final private static String TAG = CodeUtils.getTag(SessionMapEntry.class);

	private SessionEntry entry;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Map<String, T> valueObj;
	protected Type type;

	/**
	 * Guards valueObj in initState, save and the mutators. needsSaving is called outside it, so
	 * the lock is not held while the save is posted.
	 */
	private final Object valueObjLock = new Object();

	@Deprecated
	public SessionMapEntry(final SessionEntry entry) {
		this.entry = entry;
		initState();
	}

	public SessionMapEntry(final SessionEntry entry, final Type type) {
		this.entry = entry;
		this.type = type;
		initState();
	}

	private void needsSaving() {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				save();
			}
		}, 2000);
	}

	private void initState() {
		synchronized (valueObjLock) {
			if (valueObj == null) {
				try {
					if (type != null) {
						valueObj = new Gson().fromJson(entry.getValue(), type);
					} else {
						valueObj = new Gson().fromJson(entry.getValue(), new TypeToken<HashMap<String, T>>() {
						}.getType());
					}
				} catch (JsonParseException e) {
					// Malformed text is logged and replaced by an empty map below. The next
					// mutation's save then writes that empty map over the stored text.
					Log.e(TAG, "Error while trying to de-serialize " + entry.getValue() + "\n" + e.getMessage(), e);
				}
				if (valueObj == null) valueObj = new HashMap<String, T>();
			}
		}
	}

	private void save() {
		// Runs on the main looper. Holding the lock here makes a put on another thread wait until
		// serialization and the database write finish.
		synchronized (valueObjLock) {
			entry.setValue(new Gson().toJson(valueObj));
			Log.v(TAG, "Saving SessionMap: " + entry.getValue());
		}
	}

	@Override
	public void clear() {
		synchronized (valueObjLock) {
			valueObj.clear();
		}
		needsSaving();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		return valueObj.containsKey(key);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<String, T>> entrySet() {
		// A snapshot, so removing entries through it neither changes valueObj nor schedules a
		// save.
		HashMap<String, T> map = new HashMap<String, T>();
		for (java.util.Map.Entry<String, T> e : valueObj.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}
		return map.entrySet();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		return valueObj.equals(o);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public T get(Object key) {
		return valueObj.get(key);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#hashCode()
	 */
	@Override
	public int hashCode() {
		return valueObj.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return valueObj.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<String> keySet() {
		// A live view: removals through it change valueObj without scheduling a save.
		return valueObj.keySet();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public T put(String key, T value) {
		T previous;
		synchronized (valueObjLock) {
			previous = valueObj.put(key, value);
		}
		needsSaving();
		return previous;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends String, ? extends T> map) {
		synchronized (valueObjLock) {
			valueObj.putAll(map);
		}
		needsSaving();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public T remove(Object key) {
		T remove;
		synchronized (valueObjLock) {
			remove = valueObj.remove(key);
		}
		needsSaving();
		return remove;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return valueObj.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<T> values() {
		// A live view as well, so changes made through it are saved only with a later mutation.
		return valueObj.values();
	}
}
