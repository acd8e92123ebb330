package com.evvito.utils;

/**
 * The image addresses of the list shown last.
 */
public class ImagesUrl {
    public static String[] Urls;
}
