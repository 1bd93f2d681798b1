/*
 * Event carrying the file it concerns, fixed at construction; timestamp, user id and UUID come
 * from EventSupport.
 */
package com.raltetix.fpm.events.fileevents;

import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.EventSupport;

import java.io.File;

public class FileEvent extends EventSupport {


	private static final long serialVersionUID = 1L;
	private File file_;
	
	public FileEvent(EventProducer producer, File file) {
		super(producer);
		this.file_ = file;
	}

	public File getFile() {
		return file_;
	}
}
