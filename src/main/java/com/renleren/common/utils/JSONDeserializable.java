package com.renleren.common.utils;

/** A JSON-mapped object that finishes its setup after Gson filled it. */
public interface JSONDeserializable {
    void afterDeserialization();
}
