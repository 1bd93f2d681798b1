/*
 * Uploads each incoming stream as a file to an FTP server reached through a configured resource.
 * process reuses the resource's current client while it is connected and otherwise asks for a new
 * one. It then sets the transfer type, enters the optional directory and optionally deletes the
 * target. Finally it sends the data and returns to the starting directory. A failed directory
 * change or a failed transfer raises an IOException.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;
import com.raltetix.fpm.resources.Resource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

@NodeBeautifier(description = "FTP Output", category = "FTP", smallIcon = "../icons/ftp_output_node_16.gif", largeIcon = "../icons/ftp_output_node_32.gif")
public class FtpOutputNode extends OutputNodeSupport<InputStream> {

	private static final Logger logger_ = Logger
			.getLogger(FtpOutputNode.class);

	private String fileName_;

	private String directory_;

	private boolean overwrite_;

	/**
	 * Binary transfer is the default; false selects ASCII.
	 */
	private boolean binary_ = true;

	/**
	 * Supplies the FTPClient; it must be set before process runs.
	 */
	private Resource<FTPClient> ftpResource_;

	@Override
	public void init() throws Exception {
		super.init();
	}

	@Override
	public void process(InputStream in) throws Exception {
		FTPClient ftp = ftpResource_.getCurrentInstance();
		// A disconnected client is replaced with a new instance rather than reconnected.
		if (ftp == null || !ftp.isConnected()) {
			ftp = ftpResource_.getNewInstance();
		}
		if (binary_) {
			ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
		} else {
			ftp.setFileType(FTPClient.ASCII_FILE_TYPE);
		}
		// the connection may serve more messages: each one goes back where it started
		String startDirectory = ftp.printWorkingDirectory();
		// A blank or whitespace-only directory keeps the current one, and the name is trimmed
		// before use.
		if (directory_ != null && directory_.trim().length() > 0) {
			// Failing to enter the directory ends the call before any delete or transfer.
			if (!ftp.changeWorkingDirectory(directory_.trim())) {
				throw new IOException("Unable to change directory "
						+ directory_.trim());
			}
		}
		// With overwrite on, the old file is deleted so that the append below starts from an empty
		// file. The delete result is not checked, so a file that does not exist is fine.
		if (overwrite_) {
			logger_.debug("Deleting " + fileName_);
			ftp.deleteFile(fileName_);
		}
		logger_.debug("Transferring " + fileName_);
		// a store only follows an append that sent nothing
		CountingInputStream counted = new CountingInputStream(in);
		// Append is tried first, so without overwrite the data is added to an existing file. A
		// failed append may already have read part of the stream, which store could not resend.
		// For that reason store runs only when the count is zero: a failed append that read 0
		// bytes falls back to storeFile, while one that failed after 512 bytes leaves sent false.
		boolean sent = ftp.appendFile(fileName_, counted) || (counted.getByteCount() == 0 && ftp.storeFile(fileName_, counted));
		// The start directory is restored before the success check, so a failed send still leaves
		// the connection where it began.
		ftp.changeWorkingDirectory(startDirectory);
		if (!sent) {
			throw new IOException("Unable to send file " + fileName_);
		}
		logger_.info("Transferred " + fileName_);
	}

	@ConfigParam(required = true, dynamic = true)
	public String getFileName() {
		return fileName_;
	}

	public void setFileName(String fileName) {
		this.fileName_ = fileName;
	}

	@ConfigParam(required = true, description = "the FTP resource")
	public Resource<FTPClient> getDataSource() {
		return ftpResource_;
	}

	public void setDataSource(Resource<FTPClient> dataSource) {
		ftpResource_ = dataSource;
	}

	@ConfigParam(required = false)
	public String getDirectory() {
		return directory_;
	}

	public void setDirectory(String directory) {
		this.directory_ = directory;
	}

	@ConfigParam(required = false, defaultValue = "false")
	public boolean isOverwrite() {
		return overwrite_;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite_ = overwrite;
	}

	@ConfigParam(required = false, defaultValue = "true", dynamic = true)
	public boolean isBinary() {
		return binary_;
	}

	public void setBinary(boolean binary) {
		this.binary_ = binary;
	}

}
