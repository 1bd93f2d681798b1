/*
 * Single-method interface returning a File, named the last processed one.
 */
package com.raltetix.fpm;

import java.io.File;

public interface FileProcessingComponent
{
    public File getLastProcessedFile();
}
