/*
 * Exercises the utility classes: CSV splitting, ConfigurationHelper filling a bean from string
 * values, ElapsedTimeMonitor statistics, bean inspection and printing, iterator helpers, and
 * resolving type variables. Bean and Part are fixture beans. Bean's two setters marked
 * @ConfigParam(required = true) make name and size its required parameters. Part can refer back to
 * the Part that holds it, which forms a cycle for the printing checks.
 */
package com.raltetix.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.admin.config.UnrecognizedParameterException;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.internal.DecisionNode;
import com.raltetix.utils.beans.BeanInspector;
import com.raltetix.utils.beans.BeanUtils;
import com.raltetix.utils.beans.IteratorUtils;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class UtilitiesTest
{
	public enum Colour { RED, GREEN }

	/**
	 * Gives one property per value conversion the helper has to perform: String, long, boolean,
	 * Date, enum, enum array and int array.
	 */
	public static class Bean
	{
		private String name_;
		private long size_;
		private boolean active_;
		private Date since_;
		private Colour colour_;
		private Colour[] palette_;
		private int[] levels_;

		public String getName() { return name_; }
		/**
		 * required = true keeps name in getRequiredParams until a value is set for it.
		 */
		@ConfigParam(required = true)
		public void setName(String name) { name_ = name; }
		public long getSize() { return size_; }
		@ConfigParam(required = true)
		public void setSize(long size) { size_ = size; }
		public boolean isActive() { return active_; }
		public void setActive(boolean active) { active_ = active; }
		public Date getSince() { return since_; }
		public void setSince(Date since) { since_ = since; }
		public Colour getColour() { return colour_; }
		public void setColour(Colour colour) { colour_ = colour; }
		public Colour[] getPalette() { return palette_; }
		public void setPalette(Colour[] palette) { palette_ = palette; }
		public int[] getLevels() { return levels_; }
		public void setLevels(int[] levels) { levels_ = levels; }
	}

	/** A part of a whole, which knows its whole. */
	public static class Part
	{
		private Part whole_;
		private Part[] parts_;

		public Part getWhole() { return whole_; }
		public void setWhole(Part whole) { whole_ = whole; }
		public Part[] getParts() { return parts_; }
		public void setParts(Part[] parts) { parts_ = parts; }
	}

	@Test
	void csvReaderSplitsEachLineOnTheSeparatorAndSkipsTheHeaderWhenAsked() throws Exception
	{
		// The first line is a header. The quotes are kept as part of the fields, as the expected
		// arrays below show, and the last line has no quotes.
		String text = "\"name\";\"qty\"\n\"pen\";\"2\"\nink;5\n";
		// Passing true drops the header line, which leaves two rows.
		List<String[]> withHeader = new CSVReader(";").parse(new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"), true);
		assertEquals(2, withHeader.size());
		assertArrayEquals(new String[] { "\"pen\"", "\"2\"" }, withHeader.get(0));
		assertArrayEquals(new String[] { "ink", "5" }, withHeader.get(1));
		// Passing false counts the header as a third row.
		assertEquals(3, new CSVReader(";").parse(new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"), false).size());
	}

	@Test
	void configurationHelperFillsABeanFromParamsXmlAndTracksTheRequiredOnes() throws Exception
	{
		ConfigurationHelper<Bean> helper = new ConfigurationHelper<Bean>(new Bean());
		// Before any parameter is set, only the two setters annotated required = true are listed.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("name", "size")), helper.getRequiredParams());
		Element params = DocumentHelper.parseText("<params><param name='name' value='pen'/><param name='size' value='12'/>"
				+ "<param name='active' value='true'/><param name='since' value='2005-08-22'/><param name='colour' value='GREEN'/>"
				+ "<param name='palette'><values><value>RED</value><value>GREEN</value></values></param></params>").getRootElement();
		// Each param element becomes a list of strings. The list holds the texts of its nested
		// values/value elements when it has any, and otherwise the single value attribute; palette
		// is the only param with several values.
		for (Object child : params.elements("param"))
		{
			Element param = (Element) child;
			List<String> values = new ArrayList<String>();
			for (Object value : param.selectNodes("values/value"))
				values.add(((Element) value).getText());
			if (values.isEmpty())
				values.add(param.attributeValue("value"));
			helper.setParam(param.attributeValue("name"), values);
		}

		Bean bean = helper.getTarget();
		assertEquals("pen", bean.getName());
		assertEquals(12L, bean.getSize());
		assertTrue(bean.isActive());
		// The expected Date is parsed with the same yyyy-MM-dd pattern as the param string, so
		// both sides fall in the same time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2005-08-22"), bean.getSince());
		assertEquals(Colour.GREEN, bean.getColour());
		assertArrayEquals(new Colour[] { Colour.RED, Colour.GREEN }, bean.getPalette());
		// Varargs form of setParam: each string is converted into one int element of the levels
		// array.
		helper.setParam("levels", "4", "5");
		assertArrayEquals(new int[] { 4, 5 }, bean.getLevels());
		// Setting name and size has removed them from the required set.
		assertTrue(helper.getRequiredParams().isEmpty());
		// Both a value that cannot convert to long and a name with no setter raise
		// UnrecognizedParameterException.
		assertThrows(UnrecognizedParameterException.class, () -> helper.setParam("size", "big"));
		assertThrows(UnrecognizedParameterException.class, () -> helper.setParam("weight", "1"));
	}

	@Test
	void elapsedTimeMonitorKeepsCountMinMaxAndTotalOfItsSamples() throws Exception
	{
		ElapsedTimeMonitor monitor = new ElapsedTimeMonitor();
		// A stop with no start must add no sample, because the count checked below is exactly two.
		monitor.stopMeasuring();
		for (long pause : new long[] { 20, 60 })
		{
			monitor.startMeasuring();
			Thread.sleep(pause);
			monitor.stopMeasuring();
		}
		assertEquals(2, monitor.getSamplesNumber());
		// The minimum has to come from the 20 ms pause and stay below the 60 ms one. The monitor's
		// text is shown if this fails.
		assertTrue(monitor.getMinTime() >= 20 && monitor.getMinTime() < 60, monitor.toString());
		assertTrue(monitor.getMaxTime() >= 60);
		assertTrue(monitor.getCumulativeTime() >= 80);
		// Read in seconds, a maximum of about 60 ms comes out as 0, so values are reported in
		// whole units of the chosen unit.
		monitor.setTimeUnit(TimeUnit.SECONDS);
		assertEquals(0, monitor.getMaxTime());
		monitor.reset();
		assertEquals(0, monitor.getSamplesNumber());
	}

	@Test
	void beanInspectorAndBeanUtilsFindReadAndWriteTheConfigParams() throws Exception
	{
		// DecisionNode's only required param, condition, is also dynamic and has type Boolean.
		BeanInspector inspector = new BeanInspector(DecisionNode.class);
		assertEquals(Collections.singleton("condition"), inspector.getRequiredParams());
		assertTrue(inspector.getDynamicParams().contains("condition"));
		assertEquals(Boolean.class, inspector.getBeanProperties().get("condition").getType());

		DecisionNode<Object> node = new DecisionNode<Object>();
		BeanUtils.setBeanPropertyValue(node, "condition", Boolean.TRUE);
		assertEquals(Boolean.TRUE, BeanUtils.getBeanPropertyValue(node, "condition"));
		// getCoupledAccessor pairs the getter of condition with the setter that takes a Boolean.
		assertEquals(DecisionNode.class.getMethod("setCondition", Boolean.class),
				BeanUtils.getCoupledAccessor(BeanUtils.getGetterMethod(DecisionNode.class, "condition")));
		Bean bean = new Bean();
		bean.setName("pen");
		assertTrue(BeanUtils.printBean(bean, 1).contains("pen"));
		// A null value is passed through to the setter, not skipped.
		BeanUtils.setBeanPropertyValue(bean, "name", null);
		assertNull(bean.getName());
		// An int array is rendered as bracketed values separated by commas, with no spaces.
		assertEquals("[1,2]", BeanUtils.toStringBean(new int[] { 1, 2 }));

		// the part's way back to its whole is not followed; the depth limit holds inside arrays
		Part whole = new Part();
		Part part = new Part();
		part.setWhole(whole);
		whole.setParts(new Part[] { part, null });
		// At the default depth, the whole field of the array element is printed two tabs in, one
		// level below the parts array.
		assertTrue(BeanUtils.printBean(whole).contains("\t\twhole = "));
		// At depth 1 printing stops before the array elements, so that line is missing.
		assertFalse(BeanUtils.printBean(whole, 1).contains("\t\twhole = "));
	}

	@Test
	void iteratorUtilsIterateArraysAndNullCollectionsAndGiveNullPastTheEnd() throws Exception
	{
		// The primitive int array is iterated as boxed Integers.
		Iterator<Integer> ints = IteratorUtils.exceptionSafeIterator(new int[] { 1, 2 });
		assertEquals(1, ints.next());
		assertEquals(2, ints.next());
		assertFalse(ints.hasNext());
		// Past the end, next returns null instead of throwing.
		assertNull(ints.next());
		// A null list gives an empty iterator. The cast selects the List overload.
		assertFalse(IteratorUtils.getIterator((List<String>) null).hasNext());
	}

	@Test
	void reflectionUtilsResolveTheTypeVariablesOfASubclass() throws Exception
	{
		// DecisionNode leaves OutputConnectable's type variable open, so the variable resolves to
		// DecisionNode's own type parameter. StringDecision binds it to String.
		assertEquals(DecisionNode.class.getTypeParameters()[0], ReflectionUtils.resolveTypeVariable(DecisionNode.class, OutputConnectable.class.getTypeParameters()[0]));
		assertEquals(String.class, ReflectionUtils.resolveTypeVariable(StringDecision.class, OutputConnectable.class.getTypeParameters()[0]));
		assertEquals(Long.class, ReflectionUtils.getWrapperClass(long.class));
		assertTrue(ReflectionUtils.isSetter(Bean.class.getMethod("setSize", long.class)));
		// setSize counts as a setter and not as a getter.
		assertFalse(ReflectionUtils.isGetter(Bean.class.getMethod("setSize", long.class)));
	}

	/**
	 * Binds DecisionNode's type parameter to String for the type-resolution check above.
	 */
	static class StringDecision extends DecisionNode<String>
	{
	}
}
