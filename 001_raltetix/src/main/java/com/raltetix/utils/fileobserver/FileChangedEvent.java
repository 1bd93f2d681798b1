/*
 * Carries the file that changed and the time the event object was built, for delivery to
 * FileChangesListener callbacks.
 */
package com.raltetix.utils.fileobserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileChangedEvent
{
    private long timestamp_;
    private File file_;

    public FileChangedEvent(File file)
    {
        this.file_ = file;
        // Time the event was built, not the file's own modification time.
        timestamp_ = System.currentTimeMillis();
    }

    public long getTimestamp()
    {
        return timestamp_;
    }

    public File getFile()
    {
        return file_;
    }

    public String toString()
    {
        // Formats in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return new StringBuilder("File ").append(file_).append(" changed, time is ").append(sdf.format(new Date(timestamp_))).toString();
    }
}
