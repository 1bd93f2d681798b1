/*
 * Emits a FileDeletedEvent for each file seen in the previous scan but absent from the current
 * one, tagged with the caller's user id.
 */
package com.raltetix.fpm.events.fileevents;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class FileDeletedEventProducer extends FileEventProducerSupport<FileDeletedEvent> {
	
	
	public FileDeletedEventProducer(String id) {
		super(id);
	}
	
	/**
	 * @{@inheritDoc}
	 * compute file deleted events
	 */
	@Override
	protected void computeChangesAndFireEvents(Collection<File> currentFiles, Map<File, Long> previousFiles, String userId) {
		
		// Previous keys minus current files; for example previous {a,b,c} and current {a,c} leave
		// only b, so one event fires.
		Collection<File> deletedFiles = CollectionUtils.subtract(previousFiles.keySet(), currentFiles);
		
		for(File deleted :deletedFiles) {
			FileDeletedEvent event = new FileDeletedEvent(this, deleted);
			event.setUserId(userId);
			fireEvent(event);
		}
	}
}
