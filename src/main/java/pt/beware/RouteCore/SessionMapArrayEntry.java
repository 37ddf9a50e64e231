/*
 * Backs a map from keys to lists with one SessionEntry's JSON text. The constructors parse the
 * text into an in-memory map, and reads go to that map. Mutations schedule a save that serializes
 * the whole map back once 2000 ms pass without further changes. The add helper appends to a key's
 * list and creates the list on first use.
 */
package pt.beware.RouteCore;

import android.os.Handler;
import android.os.Looper;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionMapArrayEntry<K, V> implements Map<K, List<V>> {

	final private static String TAG = CodeUtils.getTag(SessionMapArrayEntry.class);
	private SessionEntry entry;
	/**
	 * Bound to the main looper, so the delayed save and its database update run on the main thread
	 * whichever thread made the change.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Map<K, List<V>> valueObj;
	protected Type type;

	@Deprecated
	public SessionMapArrayEntry(final SessionEntry entry) {
		this.entry = entry;
		initState();
	}

	public SessionMapArrayEntry(final SessionEntry entry, final Type type) {
		this.entry = entry;
		this.type = type;
		initState();
	}

	private void needsSaving() {
		// Cancels every pending save of this handler, so only the last call within 2000 ms leads
		// to a write.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				save();
			}
		}, 2000);
	}

	private void initState() {
		if (valueObj == null) {
			// type must describe the whole map for Gson; the deprecated constructor leaves it null,
			// and the map is then read with its keys and items untyped. A null or blank value makes
			// Gson return null, which is replaced by an empty HashMap.
			if (type != null) {
				valueObj = new Gson().fromJson(entry.getValue(), type);
			} else {
				valueObj = new Gson().fromJson(entry.getValue(), new TypeToken<HashMap<K, List<V>>>() {
				}.getType());
			}
			if (valueObj == null) valueObj = new HashMap<K, List<V>>();
		}
	}

	private void save() {
		entry.setValue(new Gson().toJson(valueObj));
		Log.v(TAG, "Saving SessionMap: " + entry.getValue());
	}

	@Override
	public void clear() {
		valueObj.clear();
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
	public Set<java.util.Map.Entry<K, List<V>>> entrySet() {
		// Returns a snapshot: removing entries from this set does not touch valueObj and schedules
		// no save. The lists in it are still the stored ones.
		HashMap<K, List<V>> map = new HashMap<K, List<V>>();
		for (java.util.Map.Entry<K, List<V>> e : valueObj.entrySet()) {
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
	public List<V> get(Object key) {
		List<V> obj = valueObj.get(key);
		if (obj != null) return obj;
		// An absent key gives null, which add relies on to decide whether to create a list.
		return null;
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
	public Set<K> keySet() {
		// Unlike entrySet and values, this is a live view of valueObj. Removals through it change
		// the map but schedule no save.
		return valueObj.keySet();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public List<V> put(K key, List<V> value) {
		needsSaving();
		return valueObj.put(key, value);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends K, ? extends List<V>> map) {
		// Copies the entries one by one, then schedules a single save for the whole batch.
		for (java.util.Map.Entry<? extends K, ? extends List<V>> entry : map.entrySet()) {
			valueObj.put(entry.getKey(), entry.getValue());
		}
		needsSaving();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public List<V> remove(Object key) {
		needsSaving();
		return valueObj.remove(key);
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
	public Collection<List<V>> values() {
		// A copy of the value collection, but the lists inside are the stored ones. Editing them
		// changes the map without scheduling a save.
		ArrayList<List<V>> vals = new ArrayList<List<V>>();
		for (List<V> v : valueObj.values())
			vals.add(v);
		return vals;
	}

	/**
	 * Appends item to the list under key. With {a=[1]}, add(a, 2) gives {a=[1, 2]} and add(b, 3)
	 * adds b=[3].
	 */
	public void add(K key, V item) {
		List<V> value = get(key);
		if (value != null) {
			// Appending to the stored list changes valueObj in place, so the needsSaving call
			// below is what persists it.
			value.add(item);
		} else {
			List<V> list = new ArrayList<V>();
			list.add(item);
			// put also schedules a save, and the second request below simply replaces it.
			put(key, list);
		}
		needsSaving();
	}
}
