/*
 * Appends the string form of each message plus a newline to a configured file, opening and closing
 * the file on every call.
 */
package com.raltetix.fpm.nodes.log;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;

import java.io.FileWriter;

import org.apache.log4j.Logger;

@NodeBeautifier(description = "Simple Message Writer", category = "Log", smallIcon = "../icons/log_16.gif", largeIcon = "../icons/log_32.gif")
public class MessageWriter extends OutputNodeSupport<Object> {
	
	private static final Logger logger_ = Logger.getLogger(MessageWriter.class);

	private String outputFile_;

	public void process(Object message) throws Exception {
		// Failures are logged and not rethrown, so the caller never sees a write error. A null
		// outputFile_ also ends up in the catch block, because the FileWriter constructor throws.
		try {
			FileWriter fw = new FileWriter(outputFile_, true);
			// String concatenation turns a null message into the text "null".
			fw.append(message + "\n");
			fw.flush();
			fw.close();
		} catch (Exception e) {
			logger_.error("Cannot write message to log", e);
		}
	}

	@ConfigParam
	public String getOutputFile() {
		return outputFile_;
	}

	public void setOutputFile(String outputFile) {
		outputFile_ = outputFile;
	}
}
