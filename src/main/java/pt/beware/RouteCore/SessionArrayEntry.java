/*
 * Presents one SessionEntry's stored JSON text as a live List. The constructor parses the text
 * with Gson into an in-memory list, and every read delegates to that list. Each mutating method
 * schedules a delayed save that serializes the whole list back through SessionEntry.setValue, so a
 * burst of changes ends in one database write. Two wrappers built over the same entry each hold
 * their own copy, and the one saved last wins.
 */
package pt.beware.RouteCore;

import android.os.Handler;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SessionArrayEntry<T> implements List<T> {

	final private static String TAG = CodeUtils.getTag(SessionArrayEntry.class);

	private final SessionEntry sessionEntry;
	/**
	 * Created with the looper of the constructing thread. Construction must therefore happen on a
	 * thread that has a Looper, and saves run on that thread.
	 */
	private Handler handler = new Handler();

	protected List<T> valueObj;

	/**
	 * When set, this describes the whole list type and takes precedence over itemClass. The other
	 * constructor leaves it null.
	 */
	private TypeToken typeToken = null;

	private Class<T> itemClass;

	public SessionArrayEntry(final SessionEntry sessionEntry, final Class<T> itemClass) {
		this.sessionEntry = sessionEntry;
		this.itemClass = itemClass;
		deserialize();
	}

	public SessionArrayEntry(final SessionEntry sessionEntry, TypeToken typeToken) {
		this.sessionEntry = sessionEntry;
		this.typeToken = typeToken;
		deserialize();
	}

	private void deserialize() {
		final String value = sessionEntry.getValue();
		if (typeToken != null) {
			valueObj = new Gson().fromJson(value, typeToken.getType());
		} else {
			valueObj = new Gson().fromJson(value, TypeToken.getParameterized(ArrayList.class, itemClass).getType());
		}
		// Gson yields null for a null or empty stored value, so a new entry starts as an empty
		// list rather than failing later on valueObj.
		if (valueObj == null) valueObj = new ArrayList<T>();
	}

	public void needsSaving() {
		// Clears every pending save of this handler before posting a new one, so the save runs
		// 2000 ms after the last change. For example, changes at 0 ms and 1500 ms give a single
		// save at 3500 ms.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				save();
			}
		}, 2000);
	}

	private void save() {
		// Writes the full list each time, and SessionEntry.setValue updates the row at once.
		sessionEntry.setValue(new Gson().toJson(valueObj));
		Log.v(TAG, "Saving SessionMap: " + sessionEntry.getValue());
	}

	@Override
	public void add(int index, T object) {
		valueObj.add(index, object);
		needsSaving();
	}

	@Override
	public boolean add(T object) {
		// Scheduling before the change does no harm, because the save only reads valueObj when the
		// delay expires.
		needsSaving();
		return valueObj.add(object);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		needsSaving();
		return valueObj.addAll(index, collection);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		needsSaving();
		return valueObj.addAll(collection);
	}

	@Override
	public void clear() {
		needsSaving();
		valueObj.clear();
	}

	@Override
	public boolean contains(Object object) {
		return valueObj.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return valueObj.containsAll(collection);
	}

	@Override
	public boolean equals(Object object) {
		return valueObj.equals(object);
	}

	@Override
	public T get(int location) {
		return valueObj.get(location);
	}

	@Override
	public int hashCode() {
		return valueObj.hashCode();
	}

	@Override
	public int indexOf(Object object) {
		return valueObj.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return valueObj.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// Changes made through the returned iterator, list iterators or subList views reach
		// valueObj but schedule no save. They are written only with the next save that a mutator
		// here triggers.
		return valueObj.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return valueObj.lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator() {
		return valueObj.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		return valueObj.listIterator(location);
	}

	@Override
	public T remove(int location) {
		needsSaving();
		return valueObj.remove(location);
	}

	@Override
	public boolean remove(Object object) {
		needsSaving();
		return valueObj.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		needsSaving();
		return valueObj.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		needsSaving();
		return valueObj.retainAll(collection);
	}

	@Override
	public T set(int location, T object) {
		needsSaving();
		return valueObj.set(location, object);
	}

	@Override
	public int size() {
		return valueObj.size();
	}

	@Override
	public List<T> subList(int start, int end) {
		return valueObj.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return valueObj.toArray();
	}

	@Override
	public <T1> T1[] toArray(T1[] array) {
		return valueObj.toArray(array);
	}

	@Override
	public String toString() {
		return valueObj.toString();
	}
}
