/*
 * Parses CSV and fixed-width text through PlainTextParserNode subclasses inside one process
 * started for the class, and also drives CSVParser directly. Each chain is a file opener feeding a
 * parser node. The node sends each record to items_, the whole list to lists_ and failures to
 * errors_. The recorders are shared by both chains, so parse drains items_ after every run.
 * RecordBuilder turns each record into an ordered map and converts the amount column with a
 * LongField.
 */
package com.raltetix.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.FileOpenerNode;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.internal.PlainTextParserNode;
import com.raltetix.parsers.csv.CSVParser;
import com.raltetix.parsers.fields.LongField;
import com.raltetix.parsers.fixedwidth.Column;
import com.raltetix.parsers.fixedwidth.FixedWidthParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlainTextParserNodeTest
{
	/** Names the values by the header, or name and amount without one; the amount is a LongField. */
	static class RecordBuilder implements MessageBuilder<Map<String, Object>>
	{
		private LongField amount_ = new LongField();

		public Map<String, Object> buildMessage(String[] header, String[] values) throws Exception
		{
			// With no header the values are named name and amount by position; when a header names
			// more columns, values must hold as many entries.
			String[] names = header != null ? header : new String[] { "name", "amount" };
			Map<String, Object> record = new LinkedHashMap<String, Object>();
			for (int i = 0; i < names.length; i++)
				record.put(names[i], names[i].equals("amount") ? amount_.parseValue(values[i]) : values[i]);
			return record;
		}
	}

	public static class CsvRecordsNode extends PlainTextParserNode<Map<String, Object>>
	{
		@Override
		protected PlainTextParser<Map<String, Object>> initParser()
		{
			return new CSVParser<Map<String, Object>>(new RecordBuilder());
		}
	}

	public static class FixedWidthRecordsNode extends PlainTextParserNode<Map<String, Object>>
	{
		@Override
		protected PlainTextParser<Map<String, Object>> initParser()
		{
			FixedWidthParser<Map<String, Object>> parser = new FixedWidthParser<Map<String, Object>>(new RecordBuilder());
			parser.setFirstLineHeader(false);
			// Columns by start and length: name covers characters 0 to 5 and amount 6 to 9, so
			// 'alice   10' splits into 'alice ' and '  10'; no header line is read, so
			// RecordBuilder gets a null header.
			parser.setColumns(new Column(0, 6), new Column(6, 4));
			return parser;
		}
	}

	private static TriggeredDomain domain_;
	private static FileOpenerNode csv_;
	private static FileOpenerNode fixedWidth_;
	private static RecorderNode items_;
	private static RecorderNode lists_;
	private static RecorderNode errors_;

	@BeforeAll
	static void start() throws Exception
	{
		domain_ = TestRuntime.startTriggered("parsers", (process, input) -> {
			items_ = TestRuntime.node(process, RecorderNode.class, "items");
			lists_ = TestRuntime.node(process, RecorderNode.class, "lists");
			errors_ = TestRuntime.node(process, RecorderNode.class, "errors");
			csv_ = parsingChain(process, CsvRecordsNode.class, "csv");
			fixedWidth_ = parsingChain(process, FixedWidthRecordsNode.class, "fixedWidth");
		});
	}

	private static FileOpenerNode parsingChain(BusinessProcess process, Class<? extends PlainTextParserNode<Map<String, Object>>> type, String id) throws Exception
	{
		FileOpenerNode opener = TestRuntime.node(process, FileOpenerNode.class, id + "Opener");
		// Created through Interceptors instead of TestRuntime.node, so the encoding is set before
		// the node is added and initialised.
		PlainTextParserNode<Map<String, Object>> parser = Interceptors.createNode(type);
		parser.setId(id);
		parser.setEncoding("ISO-8859-1");
		process.addNode(parser);
		parser.init();
		opener.connectNodeToOut(parser);
		// Opener failures stop the process, while parser failures are recorded in errors_ for the
		// tests to inspect.
		opener.connectNodeToException(process.getDefaultStopperNode());
		parser.connectNodeToItem(items_);
		parser.connectNodeToItemsList(lists_);
		parser.connectNodeToException(errors_);
		return opener;
	}

	@AfterAll
	static void stop()
	{
		domain_.shutdown();
	}

	private static List<Object> parse(FileOpenerNode chain, String content) throws Exception
	{
		File file = File.createTempFile("records", ".txt");
		Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
		domain_.run(chain, file.getPath());
		List<Object> items = new ArrayList<Object>();
		// drainTo empties the shared recorder, so the next parse starts with none of this run's
		// records.
		items_.messages_.drainTo(items);
		return items;
	}

	private static Map<String, Object> record(Object... namesAndValues)
	{
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			record.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return record;
	}

	@Test
	void csvStreamWithHeaderAndQuotesBecomesOneMessagePerRecordAndOneList() throws Exception
	{
		// The quoted second record keeps its inner comma, turns doubled quotes into one and reads
		// '2,000' as 2000; the third line ends in a bare \n, its amount ' 30 ' is expected as 30,
		// and its trailing empty field gives an empty note.
		List<Object> items = parse(csv_, "name,amount,note\r\n"
				+ "alice,10,plain\r\n"
				+ "\"bob, jr\",\"2,000\",\"says \"\"hi\"\"\"\r\n"
				+ "carol, 30 ,\n");

		List<Map<String, Object>> expected = Arrays.asList(
				record("name", "alice", "amount", 10L, "note", "plain"),
				record("name", "bob, jr", "amount", 2000L, "note", "says \"hi\""),
				record("name", "carol", "amount", 30L, "note", ""));
		assertEquals(expected, items);
		// The list output carries every record of the file as one message.
		assertEquals(expected, lists_.next());
		assertNull(errors_.messages_.poll());
	}

	private static List<Object> parseAll(CSVParser<Map<String, Object>> parser, InputStream in) throws Exception
	{
		parser.parse(in);
		List<Object> records = new ArrayList<Object>();
		while (parser.hasMoreMessages())
			records.add(parser.nextMessage());
		return records;
	}

	@Test
	void csvParserTakesItsSeparatorAsItIsAndReadsAFileOfSeveralBytesPerCharacter() throws Exception
	{
		CSVParser<Map<String, Object>> pipes = new CSVParser<Map<String, Object>>(new RecordBuilder());
		// In a regular expression '|' would mean alternation; the expected records show the
		// separator is used literally.
		pipes.setSeparator("|");
		pipes.setEncoding("ISO-8859-1");
		assertEquals(Arrays.asList(record("name", "alice", "amount", 10L), record("name", "bob", "amount", 20L)),
				parseAll(pipes, new ByteArrayInputStream("name|amount\r\nalice|10\r\nbob|20\r\n".getBytes("ISO-8859-1"))));

		File file = File.createTempFile("accents", ".csv");
		// The file is written in UTF-8, where each accented letter takes two bytes, and the parser
		// is told the same encoding.
		Files.write(file.toPath(), "name,amount\nJos\u00e9,1\nChlo\u00e9,2\nZo\u00eb,3\n".getBytes("UTF-8"));
		CSVParser<Map<String, Object>> utf8 = new CSVParser<Map<String, Object>>(new RecordBuilder());
		utf8.setEncoding("UTF-8");
		assertEquals(Arrays.asList(record("name", "Jos\u00e9", "amount", 1L), record("name", "Chlo\u00e9", "amount", 2L),
				record("name", "Zo\u00eb", "amount", 3L)), parseAll(utf8, new FileInputStream(file)));
	}

	@Test
	void fixedWidthStreamBecomesOneMessagePerRecordAndABadRecordGoesToTheExceptionOutput() throws Exception
	{
		// The middle line's amount slice ' 1x0' cannot be parsed, so that record goes to the
		// exception output and only the first and third records reach items_.
		List<Object> items = parse(fixedWidth_, "alice   10\nbob    1x0\ncarol  300");

		List<Map<String, Object>> expected = Arrays.asList(
				record("name", "alice ", "amount", 10L),
				record("name", "carol ", "amount", 300L));
		assertEquals(expected, items);
		assertEquals(expected, lists_.next());
		assertInstanceOf(ParseException.class, errors_.exceptions_.poll());
		// The message recorded with the failure is the input stream the parser was reading.
		assertInstanceOf(InputStream.class, errors_.next());
	}
}
