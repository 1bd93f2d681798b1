/*
 * FileEvent subtype marking a modified file, adding nothing beyond its distinct type and serial
 * id.
 */
package com.raltetix.fpm.events.fileevents;

import com.raltetix.fpm.events.EventProducer;

import java.io.File;

public class FileModifiedEvent extends FileEvent {

	private static final long serialVersionUID = 5882784140337467234L;
	
	public FileModifiedEvent(EventProducer producer, File file) {
		super(producer, file);
	}
}
