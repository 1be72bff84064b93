/*
 * Static shortcuts that read a whole CSV file or stream into a CsvContent with default options.
 * They also write records under a header of given field names, closing the writer even when
 * writing throws.
 */
package com.raldefen.common.csv;

import com.raldefen.common.core.model.Record;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class CsvUtils {

    public static CsvContent readStream(InputStream in) {
        return new CsvReader(in).parse();
    }

    public static CsvContent readFile(String file) {
        return readFile(new File(file));
    }

    public static CsvContent readFile(File file) {
        return new CsvReader(file).parse();
    }

    public static void writeFile(File file, List<String> fields, List<Record> records) {
        CsvWriter writer = new CsvWriter(file, fields);
        try {
            writer.write(records, null);
        } finally {
            writer.close();
        }
    }
}
