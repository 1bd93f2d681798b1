/*
 * Handles one file event: renames the event's file to a temporary name, streams it to the output
 * node, then applies the configured commit action, or the rollback action on any failure, and
 * records the resulting file as the last processed one. Exceptions are handed to the exception
 * node together with the original event rather than rethrown.
 */
package com.raltetix.fpm.nodes.file;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.fileevents.FileEvent;
import com.raltetix.fpm.nodes.input.FileReaderNodeSupport;
import com.raltetix.utils.io.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

@NodeBeautifier(
		description="Single File Event Input Node",
		smallIcon="../icons/input_file_16.gif",
		largeIcon="../icons/input_file_32.gif",
		category="File"
)
public class SingleFileEventReaderNode extends FileReaderNodeSupport<FileEvent> {

	private final static Logger logger_=Logger.getLogger(SingleFileEventReaderNode.class);
	
	public void process(FileEvent event) throws Exception {
		//get the file from file event 
		logger_.debug("Event "+event+" received");
		File f=event.getFile();
		// Starts as the original file so the rollback below has a target even if building the
		// temporary name fails.
		File processingFile = f;

		try {
			//lock the file in order to perform rename
			logger_.debug("reading file "+f);
			processingFile=new File(f.getAbsolutePath()+getTemporaryFileSuffix());
			// Keeps the file returned by safeRename, not the requested name, as the file to read
			// and later commit or roll back.
			processingFile=FileSystemUtils.safeRename(f, processingFile, true, getTimeoutOnFileLock());
			FileInputStream input=new FileInputStream(processingFile);
			try{
				getBusinessProcess().setContextAttribute("fileName", f.getName());
				setCurrentSourceFile(f);
				getNodeConnectedToOut().process(input);
			}finally{
				input.close();
			}
			File afterCommitFile = getCommitAction().perform(processingFile, getCommittedFileSuffix(), getTemporaryFileSuffix(), getCommittedFilesDirectory());
			setLastProcessedFile(afterCommitFile);
		} catch (Exception e) {
			//move the file in error
			try{
				File afterRollbackFile=getRollbackAction().perform(processingFile, getRollbackedFileSuffix(), getTemporaryFileSuffix(), getRollbackedFilesDirectory());
				setLastProcessedFile(afterRollbackFile);
			}catch (IOException e1) {
				logger_.error("Unable to perform rollback action on file " +f.getAbsolutePath(), e1);
			}
			getNodeConnectedToException().processException(e, event);
		}

	}

}
