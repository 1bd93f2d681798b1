/*
 * Unit tests of the field parsers: each builds a field, configures it, then checks parseValue
 * results and the inputs it refuses. The last test has FieldAutoConfigurator narrow the proposed
 * configurations of two field types to those that parse every sample. TimeUnitField is a minimal
 * EnumField over a JDK enum.
 */
package com.raltetix.parsers.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.parsers.fields.NumberField.NegativePattern;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ParserFieldsTest
{
	static class TimeUnitField extends EnumField<TimeUnit>
	{
		TimeUnitField()
		{
			super(TimeUnit.class);
		}
	}

	@Test
	void paddingTrimAndNullPatternApplyBeforeParsingAndOnlyOptionalFieldsMayBeEmpty() throws Exception
	{
		StringField field = new StringField();
		field.setLeftPadCharacter('0');
		field.setRightPadCharacter('_');
		field.setTrim(true);
		// Trim first, then strip the pads: '  0012a__ ' becomes '0012a__', then '12a__' without
		// the left zeros, then '12a' without the right underscores.
		assertEquals("12a", field.parseValue("  0012a__ "));

		field.setNullPattern(Pattern.compile("N/A"));
		// A value matching the null pattern, or a blank one, is refused while the field is
		// mandatory.
		assertThrows(ParseException.class, () -> field.parseValue("N/A"));
		assertThrows(ParseException.class, () -> field.parseValue(" "));
		field.setOptional(true);
		assertNull(field.parseValue("N/A"));
		assertNull(field.parseValue(null));
		// '__' is nothing but right padding, so it is empty once stripped and an optional field
		// returns null.
		assertNull(field.parseValue("__"));
	}

	@Test
	void longFieldDropsGroupingAndReadsEachNegativePattern() throws Exception
	{
		LongField field = new LongField();
		// By default a comma groups digits and a leading minus or plus gives the sign.
		assertEquals(-1234L, field.parseValue("-1,234"));
		assertEquals(1234L, field.parseValue("+1,234"));
		field.setNegativePattern(NegativePattern.PARENTHESIS);
		field.setGroupingSeparator('.');
		assertEquals(-1234L, field.parseValue("(1.234)"));
		field.setNegativePattern(NegativePattern.FOLLOWING_MINUS_SIGN);
		field.setMultiplier(10.0);
		// With a trailing minus and a multiplier of 10, '5-' reads as -5 times 10, so -50.
		assertEquals(-50L, field.parseValue("5-"));
		assertThrows(ParseException.class, () -> field.parseValue("5x"));
	}

	@Test
	void doubleFieldReadsItsDecimalSeparatorAndInsertsAnImplicitOne() throws Exception
	{
		// With a comma as decimal separator and a dot for grouping, '-1.234,5' is -1234.5.
		DoubleField field = new DoubleField(',', '.', '-', '+', NegativePattern.MINUS_SIGN, 1.0, null);
		assertEquals(-1234.5, field.parseValue("-1.234,5"));
		field.setDecimalDigitsNumber(2);
		// Two implicit decimal digits turn '12345' into 123.45 and '45' into 0.45, while '5' has
		// fewer digits than the decimals and is refused.
		assertEquals(123.45, field.parseValue("12345"));
		assertEquals(0.45, field.parseValue("45"));
		assertThrows(ParseException.class, () -> field.parseValue("5"));
	}

	@Test
	void dateFieldIsStrict() throws Exception
	{
		DateField field = new DateField("yyyy/MM/dd");
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").parse("2024/02/29"), field.parseValue("2024/02/29"));
		// 2023 is not a leap year; a lenient SimpleDateFormat would roll the date into March, but
		// the field refuses it.
		assertThrows(ParseException.class, () -> field.parseValue("2023/02/29"));
	}

	@Test
	void booleanFieldMatchesItsPatternsOrRefuses() throws Exception
	{
		// Patterns given as strings are matched literally, so the dot in 'Y.' does not accept
		// 'YX'; a compiled Pattern set later keeps its regex meaning and flags, so 'SI' matches
		// case-insensitively.
		BooleanField field = new BooleanField("Y.", "N");
		assertTrue(field.parseValue("Y."));
		assertFalse(field.parseValue("N"));
		assertThrows(ParseException.class, () -> field.parseValue("YX"));
		field.setTruePattern(Pattern.compile("yes|si", Pattern.CASE_INSENSITIVE));
		assertTrue(field.parseValue("SI"));
	}

	@Test
	void enumFieldTakesTheConstantByName() throws Exception
	{
		TimeUnitField field = new TimeUnitField();
		assertEquals(TimeUnit.SECONDS, field.parseValue("SECONDS"));
		// Constant names are case-sensitive, and an unknown one throws IllegalArgumentException
		// rather than ParseException.
		assertThrows(IllegalArgumentException.class, () -> field.parseValue("seconds"));
	}

	@Test
	void autoConfiguratorKeepsOnlyTheProposalsThatParseEverySample() throws Exception
	{
		FieldAutoConfigurator configurator = new FieldAutoConfigurator();
		configurator.addProposedFieldType(LongField.class);
		configurator.addProposedFieldType(BooleanField.class);
		assertEquals(11, configurator.getProposals().size());

		// A blank sample is only noted as empty and tests no proposal, so none is dropped yet.
		configurator.checkSample("  ");
		assertTrue(configurator.isAtLeastOneEmpty());
		assertFalse(configurator.isAtLeastOneChecked());
		configurator.checkSample("1,234");
		configurator.checkSample("(5)");

		// Only a LongField with comma grouping and parenthesised negatives parses both '1,234' and
		// '(5)'.
		assertEquals(1, configurator.getProposals().size());
		LongField kept = (LongField) configurator.getProposals().get(0);
		assertEquals(NegativePattern.PARENTHESIS, kept.getNegativePattern());
		assertEquals(',', kept.getGroupingSeparator());
		assertTrue(configurator.isAtLeastOneChecked());
	}
}
