package com.raltetix.fpm.nodes.input;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.InputNodeSupport;
import com.raltetix.fpm.resources.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.log4j.Logger;

/**
 * For each event, lists a directory on the FTP server, downloads every file whose name matches the
 * pattern, sends each one out as a stream, then passes the event to the after-process node.
 */
@NodeBeautifier(description="FTP Input", 
		category = "FTP",
		smallIcon = "../icons/ftp_input_node_16.gif", 
		largeIcon ="../icons/ftp_input_node_32.gif")
public class FtpInputNode extends InputNodeSupport<Event> {

	/**
	 * Mapped one to one onto the FTP transfer-mode constants in getFileList; a null mode matches
	 * neither test there and falls through to stream mode.
	 */
	public enum TransferMode {
		BLOCK_TRANSFER_MODE,
		COMPRESSED_TRANSFER_MODE,
		STREAM_TRANSFER_MODE
	}
	
	private static final Logger logger_ = Logger.getLogger(FtpInputNode.class);
	
	/**
	 * Context attribute key for the file currently being sent out; its value is the map key, so it
	 * may carry a directory prefix.
	 */
	public static final String ATTRIBUTE_FILE_NAME = "fileName";
	
	private OutputConnectable<? super InputStream> nodeConnectedToOut_;
	private OutputConnectable<? super Event> afterProcess_;
	private String directory_;
	private boolean includeSubdirectory_;
	private Pattern fileName_;
	private boolean latestOnly_;
	private Resource<FTPClient> ftpResource_;
	private boolean binary_ = true;
	private boolean concatFullName_ = true;
	private boolean completePending_ = true;
	private TransferMode transferMode_ = TransferMode.STREAM_TRANSFER_MODE;
	
	@Override
	protected void processEvent(Event event) throws Exception {
		//
		// 1/ get an input stream taking in consideration the file name and directory in argument
		//

		FTPClient ftp = ftpResource_.getCurrentInstance();
		// Reuse this thread's client while it is still connected; otherwise ask the resource for a
		// fresh one.
		if (ftp == null || !ftp.isConnected()) {
			ftp = ftpResource_.getNewInstance();
		}
		
		try {
			if (ftp.isConnected()) {
				InputStream fileStream = null;
				// Keyed by file name: a name seen twice keeps only its last stream, and HashMap
				// order means files go out in no set order.
				HashMap<String, InputStream> fileList = new HashMap<String, InputStream>();
				
				//
				//  get list of files from this directory
				//
				
				fileList.putAll(getFileList(ftp, directory_));
								
				//
				//  iterate on each file in order to process them (auto-closing stream at the end of the iteration)
				//
				
				Iterator<String> iter = fileList.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					
					try {
						fileStream = fileList.get(key);
						//
						//  Publish the file name as a context attribute
						//
						getBusinessProcess().setContextAttribute(ATTRIBUTE_FILE_NAME, key);
						
						// A failure for one file goes to the exception node and the loop moves on
						// to the next file.
						getNodeConnectedToOut().process(fileStream);
					}
					catch(Exception exc) {
						//
						//  Exception triage (incoming from the sequence above)
						//
						
						try {
							getNodeConnectedToException().processException(exc, event);
						}
						catch(Exception exc2) {
							// If the exception node itself fails, that failure is logged and
							// handed to it once more; a second failure leaves this method.
							logger_.error("Unmanaged exception in process '"+getBusinessProcess().getId()+"'", exc2);
							getNodeConnectedToException().processException(exc2, event);
						}
					}
					finally {
						if (fileStream != null) {
							fileStream.close();
						}
					}
					
				} // while
			}
			else {
				logger_.warn("Unabled to connect ftp server: "+ftp.getPassiveHost());
			}
		}
		catch(Exception exc) {
			
			try {
				getNodeConnectedToException().processException(exc, event);
			}
			catch(Exception exc2) {
				logger_.error("Unmanaged exception in process '"+getBusinessProcess().getId()+"'", exc2);
				getNodeConnectedToException().processException(exc2, event);
			}
		}

		// Runs whether or not the listing or any file succeeded, so the after-process node sees
		// every event.
		try {
			getNodeConnectedToAfterProcess().process(event);
		}
		catch(Exception exc) {
			try {
				getNodeConnectedToException().processException(exc, event);
			}
			catch(Exception exc2) {
				logger_.error("Unmanaged exception in process '"+getBusinessProcess().getId()+"'", exc2);
				getNodeConnectedToException().processException(exc2, event);
			}
		}
		// no process releases the connection of an input node: the next one on this thread starts afresh
		ftpResource_.releaseCurrentInstance();
	}

	private HashMap<String, InputStream> getFileList(FTPClient ftp, String directory) throws IOException {
		HashMap<String, InputStream> list = new HashMap<String, InputStream>();

		FTPFile[] files;
		Matcher fileMatcher = null;

		if (transferMode_ == TransferMode.COMPRESSED_TRANSFER_MODE) {
			ftp.setFileTransferMode(FTP.COMPRESSED_TRANSFER_MODE);
			logger_.debug("FTP transfer mode: COMPRESSED_TRANSFER_MODE");
		}
		else if (transferMode_ == TransferMode.BLOCK_TRANSFER_MODE) {
			ftp.setFileTransferMode(FTP.BLOCK_TRANSFER_MODE);
			logger_.debug("FTP transfer mode: BLOCK_TRANSFER_MODE");
		}
		else {
			ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		}
		
		// The printed working directory replaces the argument, so prefixed names built below stay
		// valid after a recursive call leaves the working directory in a subdirectory.
		if (directory != null) {
			ftp.changeWorkingDirectory(directory);  // move to working directory
			directory = ftp.printWorkingDirectory();  // subdirectories and file names are taken from there
		}
		if (binary_) {
			ftp.setFileType(FTP.BINARY_FILE_TYPE); // get binary file				
		}
		else {
			ftp.setFileType(FTP.ASCII_FILE_TYPE); // get ASCII file
		}
		
		try {
			FTPListParseEngine parser = ftp.initiateListParsing();
			files = parser.getFiles();
			
			// Starts at the epoch with a strict after() test: ties keep the first listed file, and
			// a file stamped at or before the epoch is never chosen.
			Date lastDate = new Date(0);
			FTPFile foundFile = null;
			
			if (isLatestOnly()) {
				for (FTPFile file : files) {
	                // Each subdirectory contributes its own newest match, so latest-only yields
	                // one file per directory, not one overall.
	                if ((file.isDirectory()) && includeSubdirectory_) {
	                	list.putAll(getFileList(ftp, directory+"/"+file.getName()));
	                }
	                if (file.isFile()) {
	                	fileMatcher = fileName_.matcher(file.getName());
	                	
	                	// find() matches anywhere in the name: the pattern csv also picks up
	                	// report.csv.bak.
	                	if (fileMatcher.find() && file.getTimestamp().getTime().after(lastDate)) {
	                		// Matches wanted pattern
	                		lastDate = file.getTimestamp().getTime();
	                		foundFile = file;
	                	}
	                }
				}
						
				if (foundFile != null) {
					retrieveFile(ftp, directory, list, foundFile);
				}
			}
			else {
				for (FTPFile file : files) {
		            if ((file.isDirectory()) && includeSubdirectory_) {
		               	list.putAll(getFileList(ftp, directory+"/"+file.getName()));
		            }
		            else if (file.isFile()) {
		            	fileMatcher = fileName_.matcher(file.getName());
		            	
		            	if (fileMatcher.find()) {
		            		retrieveFile(ftp, directory, list, file);
		            	}
		            }
				}
			}
	
			return list;
		}
		catch(ParserInitializationException exc) {
			// Used when no listing parser fits the server: plain names only, so no subdirectories
			// and no latest-only choice, and the directory prefix is always added when present.
			String[] fileNames = ftp.listNames();

			for(String fileName: fileNames) {
				fileMatcher = fileName_.matcher(fileName);
            	if (fileMatcher.find()) {
            		// file name matches the pattern
            		if(directory != null && directory.length() > 0 ) fileName = directory + "/" + fileName;
            		
            		logger_.debug("retrieveFile: " + fileName);

            		ByteArrayOutputStream os = new ByteArrayOutputStream();
            		// Each file is buffered whole in memory; a failed download is logged and
            		// skipped rather than raised.
            		boolean bSuccess = ftp.retrieveFile(fileName, os);
            		os.close();
            		
            		if(bSuccess) {
	            		InputStream stream2 = new ByteArrayInputStream(os.toByteArray());
	            		list.put(fileName, stream2);
            		}
            		else {
            			logger_.warn("Error retrieving file " + fileName);
            		}
            	}
            }

			return list;
		}
	}
 
	private void retrieveFile(FTPClient ftp, String directory,
			HashMap<String, InputStream> list, FTPFile file) throws IOException {
		// With concatFullName the name starts from the printed working directory; otherwise it is
		// resolved against the current one.
		String fileName = (isConcatFullName()?directory+"/":"")+file.getName();
		InputStream stream = ftp.retrieveFileStream(fileName);
		// When set, the whole file is read into memory before this method returns.
		if(isCompletePending()) {
			// the transfer ends once its data is read: only then can the command complete
			byte[] content = IOUtils.toByteArray(stream);
			stream.close();
			stream = new ByteArrayInputStream(content);
			ftp.completePendingCommand();
		}
		
		list.put(fileName, stream);
	}

	
	@ConfigParam(required = false) 
	public String getDirectory() {
		return directory_;
	}
	
	public void setDirectory(String directory) {
		this.directory_ = directory;
	}
	

	@ConfigParam(dynamic = true, required = true) 
	public String getFileName() {
		return fileName_.pattern();
	}
	
	/**
	 * An invalid regular expression fails here, when configured, not when files are matched.
	 */
	public void setFileName(String fileName) {
		this.fileName_ = Pattern.compile(fileName);
	}
	

	@ConfigParam(required = false, defaultValue="false") 
	public boolean getIncludeSubdirectory() {
		return includeSubdirectory_;
	}
	
	public void setIncludeSubdirectory(boolean includeSubdirectory) {
		this.includeSubdirectory_ = includeSubdirectory;
	}
	
	public OutputConnectable<? super InputStream> getNodeConnectedToOut() {
		return nodeConnectedToOut_;
	}

	public void connectNodeToOut(OutputConnectable<? super InputStream> nodeConnectedToOut) {
		this.nodeConnectedToOut_ = nodeConnectedToOut;
	}
	
	public void connectNodeToAfterProcess(OutputConnectable<? super Event> node) {
		afterProcess_ = node;
	}

	
	public OutputConnectable<? super Event> getNodeConnectedToAfterProcess() {
		return afterProcess_;
	}
	
	@ConfigParam(required = true, description="the FTP resource") 
	public Resource<FTPClient> getDataSource() {
		return ftpResource_;
	}

	public void setDataSource(Resource<FTPClient> dataSource) {
		ftpResource_ = dataSource;
	}

	@ConfigParam(required = false, defaultValue = "true", dynamic = true) 
	public boolean isBinary() {
		return binary_;
	}

	public void setBinary(boolean binary) {
		this.binary_ = binary;
	}

	@ConfigParam(required = false, defaultValue = "STREAM_TRANSFER_MODE") 
	public TransferMode getTransferMode() {
		return transferMode_;
	}

	public void setTransferMode(TransferMode transferMode) {
		this.transferMode_ = transferMode;
	}

	@ConfigParam(required = true, defaultValue="false") 
	public boolean isLatestOnly() {
		return latestOnly_;
	}

	public void setLatestOnly(boolean latestOnly) {
		this.latestOnly_ = latestOnly;
	}

	@ConfigParam(required = true, defaultValue="true") 
	public boolean isCompletePending() {
		return completePending_;
	}

	public void setCompletePending(boolean completePending) {
		this.completePending_ = completePending;
	}

	@ConfigParam(required = true, defaultValue="true") 
	public boolean isConcatFullName() {
		return concatFullName_;
	}

	public void setConcatFullName(boolean concatFullName) {
		this.concatFullName_ = concatFullName;
	}
}
