/*
 * Renders each message into an Excel workbook by filling a template with jXLS and writing the
 * result to a configured output path. init creates the transformer and checks that the template
 * can be opened, so it must run before process. Each process call reopens the template, looking
 * first on the classpath and then on the file system. It then builds a context that exposes the
 * message as "message" and the business process as "process", and overwrites the output file. The
 * path written last is recorded for getLastProcessedFile.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.FileProcessingComponent;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@NodeBeautifier(description = "Excel File Output", category = "Excel", smallIcon = "../icons/excel_16.gif", largeIcon = "../icons/excel_32.gif")
@DefinitionFileParam("templatePath")
public class ExcelOutputNode extends OutputNodeSupport<Object> implements FileProcessingComponent {

	private String templatePath_;
	
	private String outputFilePath_;

	private XLSTransformer transformer_;
	
	private File lastProcessedFile_;

	@Override
	public void init() throws Exception {
		super.init();
		transformer_ = new XLSTransformer();
		// The classpath lookup comes first. When it yields nothing, the path is opened as a file,
		// and a missing file then raises FileNotFoundException from the FileInputStream
		// constructor.
		InputStream in = ExcelOutputNode.class.getResourceAsStream(templatePath_);
		if(in==null){
			in = new FileInputStream(templatePath_);
		}
		if(in==null){
			throw new FileNotFoundException(templatePath_);
		}
	}
	
	public void process(Object message) throws Exception {
		Map<String, Object> context = new HashMap<>();
		context.put("message", message);
		context.put("process",getBusinessProcess());

		// The template is read afresh for every message because the transformer consumes the
		// stream, and the stream is closed in the finally block below.
		InputStream in = ExcelOutputNode.class.getResourceAsStream(templatePath_);
		if(in==null){
			in = new FileInputStream(templatePath_);
		}
		if(in==null){
			throw new FileNotFoundException(templatePath_);
		}
		HSSFWorkbook workbook = transformer_.transformXLS(in, context);
		// The path is recorded before writing, so it points at the target file even if writing the
		// workbook then fails.
		lastProcessedFile_ = new File(outputFilePath_);
		OutputStream out = new FileOutputStream(outputFilePath_);
		try {
			workbook.write(out);
			out.flush();
		} finally {
			out.close();
			in.close();
		}
	}

	@ConfigParam(description = "Output file path", required = true, dynamic = true)
	public String getOutputFilePath() {
		return outputFilePath_;
	}

	public void setOutputFilePath(String outputFilePath) {
		outputFilePath_ = outputFilePath;
	}

	@ConfigParam(description = "Template path", required = true)
	public String getTemplatePath() {
		return templatePath_;
	}

	public void setTemplatePath(String templatePath) {
		templatePath_ = templatePath;
	}

	@Override
	public File getLastProcessedFile() {
		return lastProcessedFile_;
	}

}
