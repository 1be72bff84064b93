/*
 * Checks the CSV layer through real files under a JUnit temp directory: reading whole files or
 * streams into CsvContent, streaming rows to a consumer with limits and stops, reading only the
 * header, enforcing size limits, and writing records back. Each test builds its input with csv(),
 * then compares parsed Record values or the written file's text.
 */
package com.raldefen.common.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.model.Record;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvTest {

    @TempDir
    Path dir;

    /**
     * A fresh, uniquely named file per call lets one test create several inputs; Files.writeString
     * encodes the text as UTF-8.
     */
    private File csv(String text) throws IOException {
        Path file = Files.createTempFile(dir, "in", ".csv");
        return Files.writeString(file, text).toFile();
    }

    /**
     * Takes alternating name/value arguments, e.g. record("a", 5, "b", "x") sets a=5 then b="x";
     * an odd count fails on the last name's missing value.
     */
    private static Record record(Object... nameValues) {
        Record record = new Record();
        for (int i = 0; i < nameValues.length; i += 2)
            record.set((String) nameValues[i], nameValues[i + 1]);
        return record;
    }

    @Test
    void readsWholeFile() throws IOException {
        // The header has padding to trim, and the second record has a quoted comma, doubled quotes
        // and a quoted line break, so it spans two physical lines.
        File file = csv(" id , text\n1,\"a,b\"\n2,\"say \"\"hi\"\"\nthere\"\n");

        CsvContent content = CsvUtils.readFile(file.getPath());

        assertEquals("id", content.getFields().get(0).getName());
        assertEquals("text", content.getFields().get(1).getName());
        assertEquals(2, content.getRecords().size());
        assertEquals("1", content.getRecords().get(0).get("id"));
        assertEquals("a,b", content.getRecords().get(0).get("text"));
        assertEquals("say \"hi\"\nthere", content.getRecords().get(1).get("text"));
    }

    @Test
    void readFileRules() throws IOException {
        // A leading byte order mark must not end up in the first field name.
        CsvContent bom = CsvUtils.readFile(csv("\uFEFFa,b\n1,2\n"));
        assertEquals("a", bom.getFields().get(0).getName());
        assertEquals("1", bom.getRecords().get(0).get("a"));

        // A short row leaves its missing field null, a wide row still maps its first cells by
        // position, and '#' is data, not a comment marker.
        CsvContent widths = CsvUtils.readFile(csv("a,b\n1\n1,2,3\n#4,5\n"));
        assertNull(widths.getRecords().get(0).get("b"));
        assertEquals("2", widths.getRecords().get(1).get("b"));
        assertEquals("#4", widths.getRecords().get(2).get("a"));

        // With one column, a blank line counts as a record with a null value, giving three
        // records.
        CsvContent oneColumn = CsvUtils.readFile(csv("a\n1\n\n2\n"));
        assertEquals(3, oneColumn.getRecords().size());
        assertNull(oneColumn.getRecords().get(1).get("a"));

        CsvContent empty = CsvUtils.readFile(csv(""));
        assertTrue(empty.getFields().isEmpty());
        assertTrue(empty.getRecords().isEmpty());
    }

    @Test
    void readsStream() {
        // The accented character takes two UTF-8 bytes, so the check shows the stream is decoded
        // as UTF-8.
        byte[] bytes = "a,b\n1,\u00e9\n".getBytes(StandardCharsets.UTF_8);

        CsvContent content = CsvUtils.readStream(new ByteArrayInputStream(bytes));

        assertEquals("b", content.getFields().get(1).getName());
        assertEquals("\u00e9", content.getRecords().get(0).get("b"));
    }

    @Test
    void streamsRowsToConsumer() throws IOException {
        File file = csv("a\n1\n2\n3\n");
        List<Object> seen = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();

        CsvReader reader = new CsvReader(file);
        reader.parse(record -> seen.add(record.get("a")), () -> done.set(true));

        assertEquals(List.of("1", "2", "3"), seen);
        assertTrue(done.get());
        assertTrue(reader.isReadingDone());
        assertFalse(reader.isParsingIncomplete());
    }

    @Test
    void maxRowsAndConsumerStopEarly() throws IOException {
        File file = csv("a\n1\n2\n3\n");
        List<Object> seen = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();

        // Stopping at the row limit still runs the completion callback but reports parsing as
        // incomplete.
        CsvReader limited = new CsvReader(file).setMaxRows(2);
        limited.parse(record -> seen.add(record.get("a")), () -> done.set(true));
        assertEquals(List.of("1", "2"), seen);
        assertTrue(done.get());
        assertTrue(limited.isParsingIncomplete());

        seen.clear();
        CsvReader stopped = new CsvReader(file);
        // Returning false asks the reader to stop; List.add returns true, so the negation stops
        // after the first row. A null completion callback is accepted.
        stopped.parse(record -> !seen.add(record.get("a")), null);
        assertEquals(List.of("1"), seen);
        assertTrue(stopped.isParsingIncomplete());
    }

    @Test
    void stopsFromAnotherThread() throws IOException {
        // Past the read-ahead buffers, whose thread may meet the closed reader: repeated, as that is
        // a race.
        File file = csv("a\n" + ("x".repeat(999) + "\n").repeat(16_000));
        for (int i = 0; i < 20; i++) {
            CsvReader reader = new CsvReader(file);
            List<Object> seen = new ArrayList<>();
            AtomicBoolean done = new AtomicBoolean();

            reader.parse(record -> {
                seen.add(record.get("a"));
                // Joining makes the stop land before the consumer returns true, so no further row
                // may arrive even though the consumer asks to continue.
                CompletableFuture.runAsync(reader::stopParsing).join();
                return true;
            }, () -> done.set(true));

            assertEquals(1, seen.size());
            assertTrue(done.get());
            assertTrue(reader.isParsingIncomplete());
        }
    }

    @Test
    void readsHeaderOnly() throws IOException, InterruptedException {
        File file = csv("a, b\n1,2\n");

        CsvReader reader = new CsvReader(file);

        assertEquals("b", reader.getFields().get(1).getName());
        assertEquals(List.of("a", "b"), reader.getFieldNames());
        assertEquals(List.of("a", "b"), CsvReader.getFieldNames(file.getPath()));
        // A blank path or a missing file gives an empty list rather than an exception.
        assertTrue(CsvReader.getFieldNames(" ").isEmpty());
        assertTrue(CsvReader.getFieldNames(dir.resolve("missing.csv").toString()).isEmpty());

        // Large enough to fill the parser's read-ahead buffers, whose thread must end all the same.
        File large = csv("a\n" + ("x".repeat(999) + "\n").repeat(16_000));
        for (int i = 0; i < 20; i++)
            assertEquals(List.of("a"), CsvReader.getFieldNames(large.getPath()));
        // Waits up to a second for each parser read-ahead thread, matched by name prefix, and
        // fails if one is still alive.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("unVocity")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
    }

    @Test
    void sizeLimitsThrow() throws IOException {
        File file = csv("a,b\n1,22\n");

        // The header's two columns exceed a maximum of one, so the constructor throws. The
        // one-character cell limit only fails when parse reaches "22".
        assertThrows(RuntimeException.class, () -> new CsvReader(file, new CsvOptions().setMaxColumns(1)));
        CsvReader reader = new CsvReader(file, new CsvOptions().setMaxCharsPerColumn(1));
        assertThrows(RuntimeException.class, reader::parse);
    }

    @Test
    void writesFile() throws IOException {
        File file = dir.resolve("out.csv").toFile();

        // Columns follow the given names, not each record's keys: absent values become empty
        // cells, and 5 is written as its text.
        CsvUtils.writeFile(file, List.of("a", "b", "c"), List.of(record("a", 5, "b", "x,y"), record("b", "q\"t")));

        assertEquals("a,b,c\n5,\"x,y\",\n,\"q\"\"t\",\n", Files.readString(file.toPath()));
    }

    @Test
    void writesRowByRow() throws IOException {
        File file = dir.resolve("out.csv").toFile();
        new CsvWriter(file, List.of("a", "b")).close();
        assertEquals("a,b\n", Files.readString(file.toPath()));

        List<Record> written = new ArrayList<>();
        // Reusing the path replaces the earlier file, as the final text holds one header line.
        CsvWriter writer = new CsvWriter(file, List.of("a", "b"));
        writer.write(List.of(record("a", "1"), record("a", "2", "b", "3")), written::add);
        writer.write(List.of("4", "5"));
        writer.close();

        assertEquals(2, written.size());
        assertEquals("a,b\n1,\n2,3\n4,5\n", Files.readString(file.toPath()));
    }
}
