/*
 * Base class for nodes that read files. It holds the configuration a reader needs (temporary
 * suffix, commit and rollback actions with their suffixes and directories, lock timeout), the
 * downstream output and exception nodes, and the current and last processed files. Subclasses
 * rename the input file with the temporary suffix and pass its stream to the output node. They
 * then call perform on the commit or rollback Action, which computes a target file and renames,
 * moves or deletes the file to match.
 */
package com.raltetix.fpm.nodes.input;

import com.raltetix.fpm.FileProcessingComponent;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.NodeConnection;
import com.raltetix.fpm.nodes.ExceptionNonTerminalNode;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.NonTerminalNode;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.utils.io.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@NodeBeautifier(
		category = "File",
		description = "File reader node template"
)
public abstract class FileReaderNodeSupport<IN> extends NodeSupport implements OutputConnectable<IN>, NonTerminalNode, ExceptionNonTerminalNode<IN>, FileProcessingComponent{
	
	/**
	 * Each constant maps the processed file to its final location through getTargetFile, and
	 * perform carries that out. The temporary suffix is stripped with removeEnd, which leaves the
	 * name unchanged if it does not end with that suffix.
	 */
	public enum Action{
		RENAME{
			// Keeps the directory and appends a dot plus the suffix, e.g. /in/a.csv.tmp with
			// suffix done and temporary suffix .tmp gives /in/a.csv.done.
			public File getTargetFile(File currentFile, String suffix, String tmpSuffix, File destParent){
				String fileNameWithoutExtension = currentFile.getAbsolutePath();
				fileNameWithoutExtension=StringUtils.removeEnd(fileNameWithoutExtension, tmpSuffix);
				return new File(fileNameWithoutExtension+"."+suffix);
			}
		},
		FREE_RENAME{
			@Override
			public File getTargetFile(File currentFile, String freeName, String tmpSuffix,File destParent) {
				return new File(currentFile.getParentFile(),freeName);
			}
		},
		MOVE{
			// Drops only the temporary suffix and places the name in destParent, e.g. a.csv.tmp
			// becomes destParent/a.csv.
			public File getTargetFile(File currentFile, String suffix, String tmpSuffix, File destParent){
				String fileName = currentFile.getName();
				fileName=StringUtils.removeEnd(fileName, tmpSuffix);
				return new File(destParent,fileName);
			}
		},
		MOVE_AND_RENAME{
			// Like MOVE but also appends the suffix, e.g. a.csv.tmp becomes destParent/a.csv.done.
			public File getTargetFile(File currentFile, String suffix, String tmpSuffix, File destParent){
				String fileName = currentFile.getName();
				fileName=StringUtils.removeEnd(fileName, tmpSuffix);
				return new File(destParent,fileName+"."+suffix);
			}
		},
		MOVE_AND_FREE_RENAME{
			@Override
			public File getTargetFile(File currentFile, String freeName, String newSuffix, File destParent) {
				return new File(destParent,freeName);
			}
		},
		DELETE{
			// Returning null is the signal for perform to delete the file instead of renaming it.
			public File getTargetFile(File currentFile, String newSuffix, String oldSuffix, File destParent){
				return null;
			}
		},
		NONE{
			// Restores the original path by removing the temporary suffix, e.g. /in/a.csv.tmp goes
			// back to /in/a.csv.
			public File getTargetFile(File currentFile, String newSuffix, String oldSuffix, File destParent){
				String fileName = currentFile.getAbsolutePath();
				fileName=StringUtils.removeEnd(fileName, oldSuffix);
				return new File(fileName);
			}
		};
		
		/**
		 * Returns where the file ends up, as reported by safeRename, or null after a delete. A
		 * failed delete is raised as IOException, so callers can treat it like any other failing
		 * action.
		 */
		public File perform(File currentFile, String newSuffix, String oldSuffix, File destParent) throws IOException{
			File targetFile = getTargetFile(currentFile, newSuffix, oldSuffix, destParent);
			if(targetFile==null){
				//delete
				if(!currentFile.delete())
					throw new IOException("Cannot delete file " + currentFile);
				if(logger_.isDebugEnabled())
					logger_.debug("Action "+name()+" completed, file "+currentFile+" deleted");
			}else{
				targetFile=FileSystemUtils.safeRename(currentFile, targetFile);
				if(logger_.isDebugEnabled())
					logger_.debug("Action "+name()+" completed, file "+currentFile+" renamed and/or moved to "+targetFile);
			}
			return targetFile;
		}
		
		public abstract File getTargetFile(File currentFile, String newSuffix, String oldSuffix, File destParent);
		
	}
	
	private static final Logger logger_=Logger.getLogger(FixedFileReaderInputNode.class);
	
	/**
	 * Context attribute key under which readers store the source file name.
	 */
	public static final String ATTRIBUTE_FILE_NAME="fileName";
	
	/**
	 * Stored with a leading dot; the setter adds one when it is missing.
	 */
	private String temporaryFileSuffix_ = ".tmp";
	
	private Action commitAction_ = Action.RENAME;
	private Action rollbackAction_ = Action.RENAME;
	
	/**
	 * Receives the stream of the file being read.
	 */
	private OutputConnectable<? super FileInputStream> nodeConnectedToOut_;
	private ExceptionOutputConnectable<? super IN> nodeConnectedToException_;
	
	private File committedFilesDirectory_;
	private File rollbackedFilesDirectory_;
	
	private String committedFilesSuffix_ = "done";
	private String rollbackedFilesSuffix_ = "error";
	
	/**
	 * Passed by subclasses to safeRename when acquiring the input file.
	 */
	private long timeoutOnFileLock_ = 10000;
	
	/**
	 * Set by subclasses before handing the stream on, so downstream nodes can see which file is
	 * being read.
	 */
	private File currentSourceFile_;
	/**
	 * Holds where the last file ended up after its commit or rollback action, or null after a
	 * DELETE action.
	 */
	private File lastProcessedFile_;
	
	public void connectNodeToOut(OutputConnectable<? super FileInputStream> nodeConnectedToOut) {
		this.nodeConnectedToOut_ = nodeConnectedToOut;
	}

	@NodeConnection(order=1)
	public OutputConnectable<? super FileInputStream> getNodeConnectedToOut() {
		return nodeConnectedToOut_;
	}
	
	public void connectNodeToException(ExceptionOutputConnectable<? super IN> nodeConnectedToException) {
		this.nodeConnectedToException_ = nodeConnectedToException;
	}
	
	public ExceptionOutputConnectable<? super IN> getNodeConnectedToException() {
		return nodeConnectedToException_;
	}
	
	@ConfigParam(
			required=false,
			defaultValue="tmp"
	)
	public String getTemporaryFileSuffix() {
		return temporaryFileSuffix_;
	}
	
	public void setTemporaryFileSuffix(String temporaryFileSuffix) {
		// For example tmp becomes .tmp while .tmp is kept as is; the argument must not be null.
		if(!temporaryFileSuffix.startsWith(".")){
			temporaryFileSuffix="."+temporaryFileSuffix;
		}
		this.temporaryFileSuffix_ = temporaryFileSuffix;
	}
	
	public void setCommitAction(FileReaderNodeSupport.Action commitAction){
		commitAction_ = commitAction;
	}
	
	@ConfigParam(required=false,defaultValue="RENAME",group="On commit")
	public FileReaderNodeSupport.Action getCommitAction(){
		return commitAction_;
	}
	
	public void setRollbackAction(FileReaderNodeSupport.Action rollbackAction){
		rollbackAction_ = rollbackAction;
	}
	
	@ConfigParam(required=false,defaultValue="RENAME",group="On rollback")
	public FileReaderNodeSupport.Action getRollbackAction(){
		return rollbackAction_;
	}
	
	@ConfigParam(required=false,defaultValue="/done", group="On commit", dynamic=true)
	public File getCommittedFilesDirectory() {
		return committedFilesDirectory_;
	}
	
	public void setCommittedFilesDirectory(File commitFileDirectory) {
		this.committedFilesDirectory_ = commitFileDirectory;
	}
	
	
	@ConfigParam(required=false, defaultValue="/error", group="On rollback", dynamic=true)
	public File getRollbackedFilesDirectory() {
		return rollbackedFilesDirectory_;
	}
	
	public void setRollbackedFilesDirectory(File rollbackFileDirectory) {
		this.rollbackedFilesDirectory_ = rollbackFileDirectory;
	}
	
	@ConfigParam(required=false, defaultValue="done", group="On commit", dynamic=true)
	public String getCommittedFileSuffix() {
		return committedFilesSuffix_;
	}
	
	public void setCommittedFileSuffix(String committedFileSuffix) {
		this.committedFilesSuffix_ = committedFileSuffix;
	}
	
	@ConfigParam(required=false,defaultValue="error", group="On rollback", dynamic=true)
	public String getRollbackedFileSuffix() {
		return rollbackedFilesSuffix_;
	}
	
	public void setRollbackedFileSuffix(String rollbackedFileSuffix) {
		this.rollbackedFilesSuffix_ = rollbackedFileSuffix;
	}
	
	@ConfigParam(
			description="timeout waiting on file lock",
			required=false,
			defaultValue="10000"
	)
	public long getTimeoutOnFileLock() {
		return timeoutOnFileLock_;
	}
	
	public void setTimeoutOnFileLock(long timeoutOnFileLock) {
		this.timeoutOnFileLock_ = timeoutOnFileLock;
	}
	
	public File getCurrentSourceFile(){
		return currentSourceFile_;
	}
	
	protected void setCurrentSourceFile(File currentfile){
		this.currentSourceFile_ = currentfile;
	}
	
	
	public File getLastProcessedFile() {
		return lastProcessedFile_;
	}
	
	protected void setLastProcessedFile(File sourceFileAfterProcessing) {
		this.lastProcessedFile_ = sourceFileAfterProcessing;
	}
}
