/*
 * Writes CSV with the univocity writer; the constructor writes the header row from the given field
 * names at once. Rows then go out either as Records, whose values are taken in header order and
 * turned to text, or as raw value lists. close flushes and then closes the underlying writer.
 */
package com.raldefen.common.csv;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class CsvWriter {
	private com.univocity.parsers.csv.CsvWriter writer;
	private List<String> fields;

	public CsvWriter(File file, List<String> fields) {
		this.fields = fields;
		CsvWriterSettings settings = new CsvWriterSettings();

		settings.setMaxCharsPerColumn(32000);
		settings.setMaxColumns(5000);
		settings.setExpandIncompleteRows(true);
		settings.setSkipEmptyLines(false);
		settings.setQuoteEscapingEnabled(true);
		settings.setEscapeUnquotedValues(true);
		settings.setNormalizeLineEndingsWithinQuotes(true);
		settings.setIgnoreLeadingWhitespaces(true);
		settings.setIgnoreTrailingWhitespaces(true);

		writer = new com.univocity.parsers.csv.CsvWriter(file, settings);
		writer.writeHeaders(fields.toArray(new String[fields.size()]));
	}

	public void write(List<Record> records, Consumer<Record> writtenCallback) {
		records.forEach(record -> {
			List<String> values = getWriteValues(record);
			writer.writeRow(values.toArray(new String[values.size()]));

			if (writtenCallback != null)
				writtenCallback.accept(record);
		});
	}

	/**
	 * Values are looked up by each header name, so entries a record holds under other names are
	 * left out. Each looked-up value is converted with TypeUtils.toString, including when the
	 * record has no entry for that name.
	 */
	private List<String> getWriteValues(Record record) {
		return fields.stream().map(field -> TypeUtils.toString(record.get(field))).collect(Collectors.toList());
	}
	
	public void write(List<String> values) {
		writer.writeRow(values.toArray(new String[values.size()]));
	}

	public void close() {
		writer.flush();
		writer.close();
	}
}
