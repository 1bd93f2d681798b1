/*
 * Callback contract receiving a FileChangedEvent per file creation, change or deletion.
 */
package com.raltetix.utils.fileobserver;

public interface FileChangesListener
{
    public void fileCreated(FileChangedEvent event);
    public void fileChanged(FileChangedEvent event);
    public void fileDeleted(FileChangedEvent event);
}
