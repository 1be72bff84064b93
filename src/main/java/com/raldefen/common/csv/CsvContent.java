package com.raldefen.common.csv;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The header's fields and every record read, in file order.
 */
@Data
public class CsvContent {

    private List<Field> fields = new ArrayList<>();

    private List<Record> records = new ArrayList<>();

    /**
     * Appends to the current list, so a list given to setRecords must be modifiable.
     */
    public void add(Record record) {
        records.add(record);
    }
}
