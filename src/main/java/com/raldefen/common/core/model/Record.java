package com.raldefen.common.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row's values by field name, in the order they were set.
 */
public class Record {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * A name never set and one set to null both return null.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
