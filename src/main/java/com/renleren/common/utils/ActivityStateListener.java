/*
 * Relays each lifecycle call it receives to every registered SimpleInterface, in the order the
 * listeners were added, by looping over a snapshot of the list taken at the start of that call.
 */
package com.renleren.common.utils;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Hands an activity's lifecycle on to its listeners (CFActivity calls it from its own callbacks).
 */
public class ActivityStateListener {

    /** Lifecycle callbacks; each does nothing unless overridden. */
    public static class SimpleInterface {
        public void onCreate(Bundle savedInstanceState) {
        }

        public void onStart() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onStop(boolean finishing) {
        }

        public void onDestroy() {
        }

        public void onSaveInstanceState(Bundle outState) {
        }

        public void onLowMemory() {
        }
    }

    private final ArrayList<SimpleInterface> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, so a listener added twice receives every callback twice. Nothing here
     * removes a listener, so each one stays for the life of this object.
     */
    public void addListener(SimpleInterface l) {
        listeners.add(l);
    }

    /** A copy, so that a listener may add listeners while being called. */
    private ArrayList<SimpleInterface> listeners() {
        return new ArrayList<>(listeners);
    }

    public void onCreate(Bundle savedInstanceState) {
        // A listener added while this loop runs goes into the list but is first called on the next
        // callback, because the loop walks the snapshot.
        for (SimpleInterface l : listeners()) l.onCreate(savedInstanceState);
    }

    public void onStart() {
        for (SimpleInterface l : listeners()) l.onStart();
    }

    public void onResume() {
        for (SimpleInterface l : listeners()) l.onResume();
    }

    public void onPause() {
        for (SimpleInterface l : listeners()) l.onPause();
    }

    public void onStop(boolean finishing) {
        for (SimpleInterface l : listeners()) l.onStop(finishing);
    }

    public void onDestroy() {
        for (SimpleInterface l : listeners()) l.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SimpleInterface l : listeners()) l.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        for (SimpleInterface l : listeners()) l.onLowMemory();
    }
}
