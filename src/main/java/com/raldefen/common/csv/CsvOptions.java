/*
 * Holds CSV reading and editing settings as a mutable bean; Lombok generates the accessors, with
 * setters returning this so calls can be chained.
 */
package com.raldefen.common.csv;

import java.util.function.Consumer;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CsvOptions {

    private boolean fixedWidth;

    private String separatorChar = ",";

    private String escapeChar = "\"";

    private String quotedEscapeChar = "\"";

    private String paddingChar = "";

    // fixed width fields specific
    private int start = -1;
    private int end = -1;

    // editable csv editor options
    private boolean editable;
    private Consumer<Boolean> dirtyChangeCallback;
    private Runnable saveHandler;

    /**
     * CsvReader passes this value and maxColumns to the parser as limits on characters per value
     * and values per row.
     */
    private int maxCharsPerColumn = 1000000;
    private int maxColumns = 10000;
}
