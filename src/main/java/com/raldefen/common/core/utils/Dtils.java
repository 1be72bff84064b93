package com.raldefen.common.core.utils;

public class Dtils {

    /**
     * True for null, empty or only white space.
     */
    public static boolean isBlank(String value) {
        // String.isBlank counts any Unicode white space, so tabs only is blank too.
        return value == null || value.isBlank();
    }
}
