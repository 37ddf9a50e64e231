package com.renleren.common.utils;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtils {

    /** An object identified by an id. */
    public interface Id<I> {
        I getId();
    }

    /** A mutable list of the given items. */
    @SafeVarargs
    public static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> T first(List<T> l) {
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    /** The first min(n, size) items. */
    public static <T> List<T> firsts(List<T> l, int n) {
        return new ArrayList<>(l.subList(0, Math.min(n, l.size())));
    }

    public static <T> List<T> merge(List<? extends T> a, List<? extends T> b) {
        ArrayList<T> merged = new ArrayList<>(a);
        merged.addAll(b);
        return merged;
    }

    /** Moves item to index 0 when the list holds it. */
    public static <T> void moveToTop(List<T> l, T item) {
        if (l.remove(item)) l.add(0, item);
    }

    public static <T> SparseArray<T> copySparseArray(SparseArray<T> in) {
        return in.clone();
    }

    /** Appends the values of in, in key order. */
    public static <T> void sparseArrayToList(List<? super T> out, SparseArray<T> in) {
        for (int i = 0; i < in.size(); i++) {
            out.add(in.valueAt(i));
        }
    }

    /**
     * The difference between an old and a new list, by equals/hashCode: newObjects are only in the
     * new list, oldObjects only in the old one, sameObjects (the new list's instances) in both.
     */
    public static class ListComparator<T> {
        public List<T> newObjects;
        public List<T> sameObjects;
        public List<T> oldObjects;
        public List<T> updatedObjects;

        public ListComparator(List<T> newObjects, List<T> sameObjects, List<T> oldObjects,
                              List<T> updatedObjects) {
            this.newObjects = newObjects;
            this.sameObjects = sameObjects;
            this.oldObjects = oldObjects;
            this.updatedObjects = updatedObjects;
        }

        public boolean hasChanges() {
            return !newObjects.isEmpty() || !oldObjects.isEmpty();
        }

        public static <T> ListComparator<T> compute(List<T> oldList, List<T> newList) {
            Set<T> olds = new HashSet<>(oldList);
            Set<T> news = new HashSet<>(newList);
            ArrayList<T> newObjects = new ArrayList<>();
            ArrayList<T> sameObjects = new ArrayList<>();
            ArrayList<T> oldObjects = new ArrayList<>();
            for (T t : newList) {
                (olds.contains(t) ? sameObjects : newObjects).add(t);
            }
            for (T t : oldList) {
                if (!news.contains(t)) oldObjects.add(t);
            }
            return new ListComparator<>(newObjects, sameObjects, oldObjects, null);
        }

        /** Same split, for lists of synced objects (their equals covers id and version). */
        public static <T> ListComparator<T> compute2(List<T> oldList, List<T> newList) {
            return compute(oldList, newList);
        }

        @Override
        public String toString() {
            return "ListComparator{new=" + newObjects + ", same=" + sameObjects + ", old=" + oldObjects + "}";
        }
    }
}
