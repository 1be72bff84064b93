package com.raldefen.common.core.type;

public class TypeUtils {

    /**
     * Null stays null, so a writer leaves the cell empty.
     */
    public static String toString(Object value) {
        // Other values are written as their toString, so 5 becomes "5".
        return value == null ? null : value.toString();
    }
}
