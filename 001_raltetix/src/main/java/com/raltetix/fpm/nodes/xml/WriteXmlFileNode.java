/*
 * Marshals each incoming message as indented XML into the configured output file. Missing parent
 * directories are created first, and any existing file is overwritten. The JAXB context comes from
 * the current instance of the configured resource, and the file written is remembered so
 * getLastProcessedFile can report it afterwards.
 */
package com.raltetix.fpm.nodes.xml;

import com.raltetix.fpm.FileProcessingComponent;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;
import com.raltetix.fpm.resources.Resource;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * This node save a generic xml file into the specified path.
 * The xml file is marshalled starting from the input data.
 */
@NodeBeautifier(description="Write XML file", category="XML")
public class WriteXmlFileNode extends OutputNodeSupport<Object> implements FileProcessingComponent{
	
	private Resource<JAXBContext> xmlResource_;
	private String outputFilePath_;
	private File lastProcessedFile_;

	public void process(Object message) throws Exception {
		// Set before anything is written, so it names the target file even if marshalling later
		// throws.
		lastProcessedFile_ = new File(outputFilePath_);
		File parentDir = lastProcessedFile_.getParentFile();
		if(parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}
		// Opening the stream truncates an existing file, and the finally block closes it whether
		// or not marshalling succeeds.
		FileOutputStream out = new FileOutputStream(outputFilePath_);
		try {
			// A fresh marshaller is built for every message from the resource's current context.
			Marshaller marshaller = xmlResource_.getCurrentInstance().createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(message, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	@ConfigParam
	public Resource<JAXBContext> getXmlResource() {
		return xmlResource_;
	}

	public void setXmlResource(Resource<JAXBContext> xmlResource) {
		this.xmlResource_ = xmlResource;
	}

	@ConfigParam(description="the output file path", required=true, dynamic=true)
	public String getOutputFilePath() {
		return outputFilePath_;
	}

	public void setOutputFilePath(String outputFile) {
		this.outputFilePath_ = outputFile;
	}

	public File getLastProcessedFile() {
		return lastProcessedFile_;
	}
	
}
