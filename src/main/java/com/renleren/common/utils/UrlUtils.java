package com.renleren.common.utils;

public class UrlUtils {

    /** The text after the last '/' of url. */
    public static String getLastSegmentOfURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
