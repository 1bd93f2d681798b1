package com.raltetix.fpm.events.fileevents;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.utils.io.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This event producer detects modified files by comparing the files' last modification date
 *
 */
public class FileModifiedEventProducer extends FileEventProducerSupport<FileModifiedEvent> {
	private static final Logger logger_ = Logger.getLogger(FileModifiedEventProducer.class);
	
	/**
	 * Bounds how long safeRename waits for a file to be released. The default is 10000, the same
	 * as FileCreatedEventProducer.
	 */
	private long waitTimeout_ = 10000;
	
	
	public FileModifiedEventProducer(String id) {
		super(id);
	}
	
	/**
	 * @{@inheritDoc}
	 * compute file modified (by comparing the files' last modification dates) events and fire the appropriate events
	 */
	@Override
	protected void computeChangesAndFireEvents(Collection<File> currentFiles, Map<File, Long> previousFiles, String userId) {
		// Collects both unknown files and files whose lastModified differs, so newly created files
		// also fire a modified event.
		Collection<File> newFiles = new LinkedList<File>();
		for(File current :currentFiles) {
			boolean found = false;
			// Unchanged entries are removed from previousFiles, the base snapshot, which poll
			// rebuilds right after this method. Each current file costs one linear scan.
			Iterator<Map.Entry<File, Long>> prevIterator = previousFiles.entrySet().iterator(); 
			while(prevIterator.hasNext() && !found) {
				Map.Entry<File, Long> previous = prevIterator.next();
				if (current.equals(previous.getKey())) {
					// The stored Long is unboxed for this comparison. For example, a stored 1000
					// against a current 2000 counts as modified.
					if (current.lastModified() != previous.getValue()) {
						newFiles.add(current);
					}
					else {
						// file already detected and not modified, we can safely remove it.
						prevIterator.remove();
					}
					found = true;
				}
			}
			if (!found) {
				// newly detected file
				newFiles.add(current);
			}
		}
		
		for(File file :newFiles) {
			try {
				// Runs the same release check as the created producer, a round-trip rename through
				// "<name>.tmp" limited by waitTimeout_.
				File renamed = FileSystemUtils.safeRename(file, new File(file.getAbsolutePath() + ".tmp"), true, waitTimeout_);
				renamed.renameTo(file);
				FileModifiedEvent fileEvent = new FileModifiedEvent(this, file);
				fileEvent.setUserId(userId);
				fireEvent(fileEvent);
			}
			catch(IOException e) {
				logger_.warn("Timeout waiting for file " + file + " to be released.");
				// Leaving the file out of the next snapshot makes the following poll treat it as
				// new and try it again.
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
