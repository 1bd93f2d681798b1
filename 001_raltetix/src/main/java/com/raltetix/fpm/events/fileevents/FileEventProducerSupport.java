package com.raltetix.fpm.events.fileevents;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.scheduler.ScheduledPollingEventProducerSupport;
import com.raltetix.utils.io.FileSystemUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

/**
 * Base class for producing file events like file created, deleted, modified
 *
 */
public abstract class FileEventProducerSupport<EVENT_TYPE extends FileEvent> extends ScheduledPollingEventProducerSupport<EVENT_TYPE> {
	private static final Logger logger_ = Logger.getLogger(FileEventProducerSupport.class);
	private String pattern_;
	private File inputDirectory_;
	/**
	 * Maps each file to its lastModified value as of the last poll. Subclasses receive it as
	 * previousFiles.
	 */
	private Map<File, Long> files_ = new HashMap<File, Long>();
	private boolean includeSubdirectories_;

	public FileEventProducerSupport(String id) {
		super(id);
	}

	/**
	 * @{@inheritDoc}
	 * Takes a snapshot of the filesystem before processing starts
	 */
	@Override
	protected void beforeStart() {
		// The baseline is taken before start, so files that already exist are not reported as
		// created on the first poll.
		List<File> files = FileSystemUtils.searchFile(inputDirectory_, new WildcardFileFilter(pattern_), includeSubdirectories_);
		for (File file : files) {
			files_.put(file, file.lastModified());
		}
	}

	/**
	 * @{@inheritDoc}
	 * Computes the files previously and newly added and fires the corresponding events
	 */
	@Override
	protected void poll(String userId) {
		// Uses the same search as beforeStart. Both pattern and inputDirectory are required and
		// must be set before polling.
		Collection<File> files = FileSystemUtils.searchFile(inputDirectory_, new WildcardFileFilter(pattern_), includeSubdirectories_);
				
		// a subclass removes the files it could not report yet, so that the next poll sees them again
		computeChangesAndFireEvents(files, this.files_, userId);
		
		// The clear has to come after computeChangesAndFireEvents, because subclasses read
		// previousFiles as the previous poll's snapshot.
		files_.clear();
		for (File file : files) {
			files_.put(file, file.lastModified());
		}		
	}

	/**
	 * compute file events like file created, deleted, modified etc and fire the appropriate events
	 */
	protected abstract void computeChangesAndFireEvents(Collection<File> currentFiles, Map<File, Long> previousFiles, String userId);

	
	// --- Getters and setters below
	@ConfigParam(required = true, description = "files pattern")
	public String getPattern() {
		return pattern_;
	}

	public void setPattern(String pattern) {
		this.pattern_ = pattern;
	}

	/**
	 * Defaults to false, meaning only files directly in inputDirectory are matched.
	 */
	@ConfigParam(required = false, description = "include subdirectories", defaultValue = "false")
	public boolean isIncludeSubdirectories() {
		return includeSubdirectories_;
	}

	public void setIncludeSubdirectories(boolean includeSubdirectories) {
		this.includeSubdirectories_ = includeSubdirectories;
	}

	@ConfigParam(required = true, description = "base directory")
	public File getInputDirectory() {
		return inputDirectory_;
	}

	public void setInputDirectory(File inputDirectory) {
		this.inputDirectory_ = inputDirectory;
	}
}
