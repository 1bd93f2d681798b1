/*
 * Checks that four CharSequence implementations over the same file agree on nested subsequences,
 * whose offsets count from their parent subsequence. It also checks that LightWeightMatchResult
 * reports the same group count as the Matcher it copies and compares equal to that matcher's own
 * snapshot.
 */
package com.raltetix.parsers.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CharSequencesTest
{
	@Test
	void nestedSubSequencesReadTheirOwnPartOfTheTextAndEachByteIsOneCharacter() throws Exception
	{
		File file = new File("char-sequences.txt");
		// The text is written as ISO-8859-1, so the final é takes a single byte and byte offset 10
		// is also character index 10.
		Files.write(file.toPath(), "0123456789\u00e9".getBytes("ISO-8859-1"));
		Charset latin1 = Charset.forName("ISO-8859-1");
		List<CharSequence> sequences = Arrays.asList(new CharArrayCharSequence(new FileInputStream(file), latin1),
				new StringBufferCharSequence(new FileInputStream(file)), new MemoryMappedFileCharSequence(new FileInputStream(file)),
				new SlidingWindowCharSequence(new FileInputStream(file), latin1));
		for (CharSequence sequence : sequences)
			assertEquals("45", sequence.subSequence(2, 8).subSequence(2, 4).toString(), sequence.getClass().getName());
		// Index 2 is the memory-mapped sequence, built without a charset, so the last byte must
		// come back as the single character é.
		assertEquals("9\u00e9", sequences.get(2).subSequence(9, 11).toString());
		assertEquals('\u00e9', sequences.get(2).charAt(10));
	}

	@Test
	void matchResultCountsTheGroupsAsAMatcherDoes() throws Exception
	{
		Matcher matcher = Pattern.compile("(a)(b)").matcher("xab");
		assertTrue(matcher.find());
		LightWeightMatchResult result = new LightWeightMatchResult(matcher);
		assertEquals(2, result.groupCount());
		assertTrue(result.equals(matcher.toMatchResult()));
	}
}
