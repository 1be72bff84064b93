/*
 * Reads CSV from a file or a UTF-8 stream with the univocity parser, taking the first row as the
 * header and turning each later row into a Record keyed by header name. Construction opens the
 * input, skips a UTF-8 byte order mark in files, and consumes the header, so getFields is ready
 * before any parse call. Parsing hands records to a consumer until input ends, the consumer
 * returns false, maxRows is reached, or stopParsing sets its flag. The parsingIncomplete and
 * readingDone flags report how the run ended.
 */
package com.raldefen.common.csv;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

public class CsvReader {
    private CsvParser parser;
    private File file;
    private List<Field> fields = new ArrayList<>();
    private List<String> fieldNames;

    private boolean stopParsing;
    private boolean readingDone;
	private boolean parsingIncomplete;
    
    private Reader inputReader;
    private boolean utfBomMarkPresent;
    
    /**
     * Only a positive value limits rows; -1 or 0 means read to the end.
     */
    private int maxRows = -1;

	private CsvOptions options = new CsvOptions();
    
    public CsvReader(File file) {
        this(file, new CsvOptions());
    }

    public CsvReader(File file, CsvOptions options) {
    	this.file = file;
    	this.options = options;
    	init();
    }
    
    /**
     * The stream gets the default options from the field initializer, and no byte order mark check
     * is made, since file stays null.
     */
    public CsvReader(InputStream in) {
    	inputReader = new InputStreamReader(in, StandardCharsets.UTF_8);
    	init();
    }
    
    private void init() {
        CsvParserSettings settings = new CsvParserSettings();
        settings.setMaxCharsPerColumn(options.getMaxCharsPerColumn());
        settings.setMaxColumns(options.getMaxColumns());
        settings.setCommentCollectionEnabled(false);
        settings.setQuoteDetectionEnabled(true);
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setSkipEmptyLines(false);
        // Input is read on a separate thread, which ends only when the parser is stopped; closing
        // the reader alone can leave it waiting for a free buffer.
        settings.setReadInputOnSeparateThread(true);
        settings.setEscapeUnquotedValues(true);

        settings.setIgnoreLeadingWhitespaces(true);
        settings.setIgnoreTrailingWhitespaces(true);
        settings.setNormalizeLineEndingsWithinQuotes(true);
        settings.getFormat().setComment('\0');
    	parser = new CsvParser(settings);
    	
    	try {
            if(file != null)
            	utfBomMarkPresent = hasUTF8Bom(file);

        	// initReader returns the reader the stream constructor already set, or opens the file
        	// as UTF-8. UTF-8 decoding turns the bytes EF BB BF into one char, so a single read()
        	// drops the mark before the parser sees it.
        	inputReader = initReader();
        	if(utfBomMarkPresent)
        		inputReader.read();
    		parser.beginParsing(inputReader);
        } catch(Exception e) {
            throw new SystemException(e);
        }

    	// With empty input there is no header, and fields stays the empty list from its
    	// initializer.
    	String[] header = parser.parseNext();
    	if(header != null)
            fields = Arrays.asList(header).stream().map(field -> {return new Field(field);}).collect(Collectors.toList());
    }

    private Reader initReader() {
        if(inputReader != null)
        	return inputReader;

        try {
			return new InputStreamReader(new FileInputStream(file), "UTF-8");
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			throw new SystemException("Exception while reading file " + file, e);
		}
    }
    
    /**
     * Opens its own stream, so the reader that parses still starts at byte zero. A file shorter
     * than three bytes makes read() return -1 and fail a check. Any error is printed and counts as
     * no mark.
     */
    private boolean hasUTF8Bom(File file) {
    	FileInputStream stream = null;
    	try{
    	stream = new FileInputStream(file);
    	// UTF-8 BOM mark (EF BB BF)
    	if(stream.read() != 0xEF)
    		return false;
    	
    	if(stream.read() != 0xBB)
    		return false;

    	if(stream.read() != 0xBF)
    		return false;
        return true;
    	} catch (Exception io) {
    		io.printStackTrace();
    	} finally {
    		IOUtils.closeQuietly(stream);
    	}
    	return false;
    }
    
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * Built once and cached, which is sound because fields is only assigned in init.
	 */
	public List<String> getFieldNames() {
		if(fieldNames == null)
			fieldNames = fields.stream().map(field -> field.getName()).collect(Collectors.toList());
		
		return fieldNames;
	}

    /**
     * The consumer always returns true here, so only maxRows or stopParsing can end the run before
     * the input does.
     */
    public CsvContent parse() {
        CsvContent content = new CsvContent();
        content.setFields(fields);
        parse(rec -> {
            content.add(rec);
            return true;
        }, null);

        return content;
    }
    
    public void parse(Function<Record, Boolean>  recordConsumer, Runnable readingDoneHandler) {
    	try {
	        String[] row = null;
	        int counter = 0;
	        while((row = parser.parseNext()) != null) {
	            Thread.yield();
	            if(stopParsing) {
					parsingIncomplete = true;					
					break;
				}
	            
	            Record record = new Record();
	            if(row.length == 0 && fields.size() == 1) {
	            	record.set(fields.get(0).getName(), null);
	            } else {
		            // Missing trailing values become null and values past the header are dropped.
		            // For example, header a,b,c with row 1,2 gives a=1, b=2, c=null.
		            for(int i=0; i<fields.size(); i++) {
		                Field field = fields.get(i);
		                if(i < row.length)
		                	record.set(field.getName(), row[i]);
		                else
		                	record.set(field.getName(), null);
		            }
	            }

	            Boolean continueReading = recordConsumer.apply(record);
	            counter++;
	            // Counter counts records already handed to the consumer. With maxRows=5, the loop
	            // stops right after the fifth, and the rest of the input is left unread.
	            if(!continueReading || (maxRows > 0 && counter >= maxRows)) {
					parsingIncomplete = true;		
					setReadingDone(true);
					break;
	            }
	        }
	        // Reached on every exit without an exception, including the early breaks, so
	        // readingDoneHandler runs after a stopped or limited run too.
	        setReadingDone(true);
	        
	        if(readingDoneHandler != null)
	        	readingDoneHandler.run();

	        // The rows wanted are read; an error from releasing the input, such as the read-ahead
	        // thread hitting the reader that stopParsing closed, is not a parse failure.
	        IOUtils.closeQuietly(parser::stopParsing);
    	} catch(Exception e) {
    		IOUtils.closeQuietly(parser::stopParsing);
    		throw new SystemException(e);
    	}
    }

	public File getFile() {
		return file;
	}

	/**
	 * The flag is checked before each row's record is built. Closing the reader and clearing the
	 * field also makes the input release in parse skip nothing, since it stops the parser
	 * separately.
	 */
	public void stopParsing() {
		stopParsing = true;
		if(inputReader != null) {
			IOUtils.closeQuietly(inputReader);
			inputReader = null;
		}
	}

	public boolean isParsingIncomplete() {
		return parsingIncomplete;
	}

	public boolean isReadingDone() {
		return readingDone;
	}

	public CsvReader setReadingDone(boolean readingDone) {
		this.readingDone = readingDone;
		return this;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public CsvReader setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		return this;
	}
	
	/**
	 * Returns an empty list for a blank or missing path. Otherwise the constructor has already
	 * read the header, so both the parser and this reader are stopped at once without reading any
	 * rows.
	 */
	public static List<String> getFieldNames(String path) {
		if(Dtils.isBlank(path) || !(new File(path).exists())) {
			return new ArrayList<String>();
		}
		CsvReader reader = new CsvReader(new File(path));
		reader.parser.stopParsing();
		reader.stopParsing();
		return reader.getFieldNames();
	}

}
