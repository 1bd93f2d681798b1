/*
 * Checks how ConfigurationHelper turns strings into typed values and fills a bean's ConfigParam
 * properties. Settings has two required scalars and two optional arrays, one of wrapper Long and
 * one of primitive int, so both array conversions are exercised. The first test covers parseString
 * for primitive, wrapper, enum, date, file, pattern and class targets, and the ParseException for
 * values that cannot be converted. The second covers setParams from an XML element and from a map,
 * setParam with several values, and the exceptions for missing, unknown and unparsable parameters.
 */
package com.raltetix.fpm.admin.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class ConfigurationHelperTest
{
	public static class Settings
	{
		private int count_;
		private String name_;
		private Long[] sizes_;
		private int[] levels_;

		@ConfigParam(required = true)
		public int getCount()
		{
			return count_;
		}

		public void setCount(int count)
		{
			count_ = count;
		}

		@ConfigParam(required = true)
		public String getName()
		{
			return name_;
		}

		public void setName(String name)
		{
			name_ = name;
		}

		@ConfigParam(required = false)
		public Long[] getSizes()
		{
			return sizes_;
		}

		public void setSizes(Long[] sizes)
		{
			sizes_ = sizes;
		}

		@ConfigParam(required = false)
		public int[] getLevels()
		{
			return levels_;
		}

		public void setLevels(int[] levels)
		{
			levels_ = levels;
		}
	}

	@Test
	void parseStringReadsEachSupportedTypeAndRefusesWhatItCannot() throws Exception
	{
		// Primitive target classes such as int are accepted, and the result comes back boxed,
		// hence the casts.
		assertEquals(7, (int) ConfigurationHelper.parseString("7", int.class));
		assertEquals(Boolean.TRUE, ConfigurationHelper.parseString("true", boolean.class));
		assertEquals('x', (char) ConfigurationHelper.parseString("x", Character.class));
		assertEquals(12L, (long) ConfigurationHelper.parseString("12", Long.class));
		assertEquals(TimeUnit.HOURS, ConfigurationHelper.parseString("HOURS", TimeUnit.class));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 07:08"), ConfigurationHelper.parseString("2024-05-06 07:08", Date.class));
		assertEquals(new File("a/b"), ConfigurationHelper.parseString("a/b", File.class));
		assertEquals("a+", ConfigurationHelper.parseString("a+", Pattern.class).pattern());
		assertEquals(String.class, ConfigurationHelper.parseString("java.lang.String", Class.class));
		// A Character needs exactly one character, so a two-character string is refused.
		assertThrows(ParseException.class, () -> ConfigurationHelper.parseString("xy", Character.class));
		assertThrows(ParseException.class, () -> ConfigurationHelper.parseString("no.such.Type", Class.class));
		assertThrows(ParseException.class, () -> ConfigurationHelper.parseString("many", Integer.class));
		// Only the layout shown on the previous line is accepted; a date in another layout throws
		// ParseException.
		assertThrows(ParseException.class, () -> ConfigurationHelper.parseString("06/05/2024", Date.class));
		// toString writes an enum as its name, the form parseString reads back.
		assertEquals("HOURS", ConfigurationHelper.toString(TimeUnit.HOURS));
	}

	@Test
	void setParamsFillsTheBeanAndReportsMissingAndUnrecognizedParameters() throws Exception
	{
		ConfigurationHelper<Settings> helper = new ConfigurationHelper<Settings>(new Settings());
		// A value can be given as element text (count) or as a value attribute (name); an array is
		// a values element with one value child per item.
		helper.setParams(DocumentHelper.parseText("<node><params><count>3</count><name value='n'/>"
				+ "<sizes><values><value>1</value><value>2</value></values></sizes></params></node>").getRootElement());
		assertEquals(3, helper.getTarget().getCount());
		assertEquals("n", helper.getTarget().getName());
		assertArrayEquals(new Long[] { 1L, 2L }, helper.getTarget().getSizes());
		// setParam takes any number of values, and the two strings here become a two-element int
		// array.
		helper.setParam("levels", "4", "5");
		assertArrayEquals(new int[] { 4, 5 }, helper.getTarget().getLevels());

		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("count", new String[] { "4" });
		MissingRequiredParametersException missing = assertThrows(MissingRequiredParametersException.class,
				() -> new ConfigurationHelper<Settings>(new Settings()).setParams(params));
		assertEquals(Collections.singleton("name"), missing.getMissingParams());

		UnrecognizedParameterException unknown = assertThrows(UnrecognizedParameterException.class, () -> helper.setParam("colour", "red"));
		assertEquals("colour", unknown.getParameterName());
		// An unparsable value for a known parameter is also reported as
		// UnrecognizedParameterException and names that parameter.
		UnrecognizedParameterException badValue = assertThrows(UnrecognizedParameterException.class, () -> helper.setParam("count", "many"));
		assertEquals("count", badValue.getParameterName());
		// The failed setParam left the earlier value of 3 in place.
		assertEquals(3, helper.getTarget().getCount());
	}
}
