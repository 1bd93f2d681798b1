/*
 * Reports files that show up in the polled directory. Each poll passes in the files present now
 * and the previous snapshot. Each file not in that snapshot is renamed away and back to check that
 * no one still holds it, then announced with the polling user id. Files still held are dropped
 * from the current list.
 */
package com.raltetix.fpm.events.fileevents;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.utils.io.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class FileCreatedEventProducer extends FileEventProducerSupport<FileCreatedEvent> {
	static final Logger logger = Logger.getLogger(FileCreatedEventProducer.class);
	
	/**
	 * Timeout waiting for exclusive file access before the file is considered
	 * "stable", so that no event is fired while another process is still
	 * writing the file.
	 */
	private long waitTimeout_ = 10000;
	
	
	public FileCreatedEventProducer(String id) {
		super(id);
	}
		
	/**
	 * @{@inheritDoc}
	 * compute file created events
	 */
	@Override
	protected void computeChangesAndFireEvents(Collection<File> currentFiles, Map<File, Long> previousFiles, String userId) {
		// subtract builds a new collection, so removing entries from currentFiles inside the loop
		// does not disturb this iteration.
		Collection<File> newFiles = CollectionUtils.subtract(currentFiles, previousFiles.keySet());
		
		for(File file :newFiles) {
			try {
				// waitTimeout_ (10000 by default) bounds the wait for release; an IOException is
				// handled as a timeout.
				File renamed = FileSystemUtils.safeRename(file, new File(file.getAbsolutePath() + ".tmp"), true, waitTimeout_);
				renamed.renameTo(file);
				FileCreatedEvent fileEvent = new FileCreatedEvent(this, file);
				fileEvent.setUserId(userId);
				fireEvent(fileEvent);
			}
			catch(IOException e) {
				logger.warn("Timeout waiting for file " + file + " to be released.");
				// Left out of the snapshot poll stores next, so the file counts as new again on
				// the next poll.
				currentFiles.remove(file);
			}
		}
	}
	
	@ConfigParam(required=false, description = "timeout waiting for files to be released", defaultValue="10000")
	public long getWaitTimeout() {
		return waitTimeout_;
	}
	
	public void setWaitTimeout(long waitTimeout) {
		this.waitTimeout_ = waitTimeout;
	}
}
