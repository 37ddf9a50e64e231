package com.renleren.common.utils;

/** A map with a reverse lookup (getKey), backed by commons-collections4. */
public class DualHashBidiMap<K, V> extends org.apache.commons.collections4.bidimap.DualHashBidiMap<K, V> {
}
