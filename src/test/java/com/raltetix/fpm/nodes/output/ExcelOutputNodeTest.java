/*
 * Checks end to end that a triggered process fills an Excel template and writes the result. The
 * test builds a one-sheet template with two placeholders, wires the input into SheetDataNode and
 * on into ExcelOutputNode, fires one event, and reads the output workbook back. Exceptions from
 * either node go to a single recorder, which must stay empty.
 */
package com.raltetix.fpm.nodes.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelOutputNodeTest
{
	/** Makes a message of a name and its lines. */
	public static class SheetDataNode extends SingleExitInternalNodeSupport<JMXEvent, Map<String, Object>>
	{
		@Override
		protected Map<String, Object> perform(JMXEvent event)
		{
			// The map is the message the template sees: ${message.name} reads the name key and
			// ${message.lines} reads the lines key, and the user id of the fired event becomes the
			// name.
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("name", event.getUserId());
			message.put("lines", Arrays.asList("first", "second"));
			return message;
		}
	}

	@Test
	void fillsTheTemplateWithTheMessageAndWritesTheOutputFile() throws Exception
	{
		// Relative paths, so both files land under the working directory; mkdirs creates the excel
		// folder before the template is written.
		File template = new File("excel/template.xls");
		File output = new File("excel/out.xls");
		template.getParentFile().mkdirs();
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("report");
		sheet.createRow(0).createCell(0).setCellValue("Report of ${message.name}");
		// The cell holds nothing but a list placeholder; the assertions expect it to spread over
		// rows 1 and 2, one element per row.
		sheet.createRow(1).createCell(0).setCellValue("${message.lines}");
		OutputStream out = new FileOutputStream(template);
		workbook.write(out);
		out.close();

		// A one-element array lets the lambda, which may only capture effectively final locals,
		// hand the recorder back to the test.
		RecorderNode[] errors = new RecorderNode[1];
		TriggeredDomain domain = TestRuntime.startTriggered("excel", (process, input) -> {
			SheetDataNode data = TestRuntime.node(process, SheetDataNode.class, "data");
			// Built through Interceptors instead of TestRuntime.node, so the test sets the
			// template and output paths before adding the node and calling init itself.
			ExcelOutputNode excel = Interceptors.createNode(ExcelOutputNode.class);
			excel.setId("excel");
			excel.setTemplatePath(template.getPath());
			excel.setOutputFilePath(output.getPath());
			process.addNode(excel);
			excel.init();
			errors[0] = TestRuntime.node(process, RecorderNode.class, "errors");
			input.connectNodeToOut(data);
			data.connectNodeToOut(excel);
			data.connectNodeToException(errors[0]);
			excel.connectNodeToException(errors[0]);
		});
		try
		{
			// 'March' becomes the event's user id, so row 0 is expected to read 'Report of March'.
			domain.fire("March");
		}
		finally
		{
			// In finally so the domain stops even when firing throws.
			domain.shutdown();
		}

		// poll yields null when nothing was recorded, so this passes only if no node reported an
		// exception.
		assertNull(errors[0].exceptions_.poll());
		HSSFSheet written = new HSSFWorkbook(new FileInputStream(output)).getSheet("report");
		assertEquals("Report of March", written.getRow(0).getCell(0).getStringCellValue());
		HSSFRow lines = written.getRow(1);
		assertEquals("first", lines.getCell(0).getStringCellValue());
		assertEquals("second", written.getRow(2).getCell(0).getStringCellValue());
	}
}
