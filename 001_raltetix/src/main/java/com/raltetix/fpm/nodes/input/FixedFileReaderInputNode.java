/*
 * On each incoming event, finds the files in the input directory (and optionally its
 * subdirectories) that match a wildcard pattern and streams each one to the node connected to the
 * output. Each file is first renamed with the temporary suffix. After the downstream node returns,
 * the commit action moves the file using the committed suffix and directory. If any step throws,
 * the rollback action is applied instead and the exception goes to the exception node along with
 * the event. The event itself only triggers the scan and is never sent downstream.
 */
package com.raltetix.fpm.nodes.input;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.Event;
import com.raltetix.utils.io.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

@NodeBeautifier(
		description="File Input Node",
		smallIcon="../icons/input_file_16.gif",
		largeIcon="../icons/input_file_32.gif",
		category="File"
)
public class FixedFileReaderInputNode extends FileReaderNodeSupport<Event> {
	
	private final static Logger logger_=Logger.getLogger(FixedFileReaderInputNode.class);
	
	private File inputDirectory_;
	private String pattern_;
	private boolean includeSubdirectory_;
	
	
	
	public void process(Event event) throws Exception {
		logger_.debug("Event "+event+" received");
		Collection<File> fileList=FileSystemUtils.searchFile(getInputDirectory(), new WildcardFileFilter(getPattern()), includeSubdirectory_);
		// An empty search result makes the event a no-op.
		if(fileList.size()>0){
			for(File f:fileList){
				File processingFile = f;

				try {
					//lock the file in order to perform rename
					logger_.debug("reading file "+f);
					// With a temporary suffix of ".tmp", "a.csv" is renamed to "a.csv.tmp" before
					// it is opened.
					processingFile=new File(f.getAbsolutePath()+getTemporaryFileSuffix());
					processingFile=FileSystemUtils.safeRename(f, processingFile, true, getTimeoutOnFileLock());
					FileInputStream input=new FileInputStream(processingFile);
					try{
						// Downstream nodes see the original file name, without the temporary
						// suffix.
						getBusinessProcess().setContextAttribute("fileName", f.getName());
						setCurrentSourceFile(f);
						getNodeConnectedToOut().process(input);
					}finally{
						// The stream is closed before the commit action runs, so the file is no
						// longer open when it is moved.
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
						// A failed rollback is only logged; the original exception is still
						// forwarded below.
						logger_.error("Unable to perform rollback action on file " +f.getAbsolutePath(), e1);
					}
					getNodeConnectedToException().processException(e, event);
				}
				
				
				
			}
		}
	}
	
	
	@ConfigParam(required=true)
	public File getInputDirectory() {
		return inputDirectory_;
	}
	
	public void setInputDirectory(File inputDirectory) throws IOException {
		// A null directory fails here with a NullPointerException.
		if(!inputDirectory.exists())
			throw new IOException("input directory '"+inputDirectory.getAbsolutePath()+"' does not exist");
		if(!inputDirectory.isDirectory())
			throw new IOException("input directory '"+inputDirectory.getAbsolutePath()+"' is not a directory");
		this.inputDirectory_ = inputDirectory;
	}
	
	@ConfigParam(required=true)
	public String getPattern() {
		return pattern_;
	}
	
	public void setPattern(String pattern) {
		this.pattern_ = pattern;
	}
	
	@ConfigParam(
			required=false,
			defaultValue="false"
	)
	public boolean isIncludeSubdirectories() {
		return includeSubdirectory_;
	}
	
	public void setIncludeSubdirectories(boolean includeSubdirectoryOnRead) {
		this.includeSubdirectory_ = includeSubdirectoryOnRead;
	}
}
