/*
 * Static file-system helpers: renaming without overwriting, collapsing "." and ".." segments in
 * slash-separated paths, searching by filename, and Base64 digests of content using the algorithm
 * named in DIGEST_ALGORITHM. The safeRename overloads all delegate to one static synchronized
 * method, so renames through it run one at a time within the JVM. The two calculateHashCode
 * methods share the digest setup but read input differently. One reads a file in 100 KB blocks;
 * the other reads a stream byte by byte through a sliding character window.
 */
package com.raltetix.utils.io;

import com.raltetix.parsers.utils.SlidingWindowCharSequence;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class FileSystemUtils {
	
	private static final Logger logger_ = Logger.getLogger(FileSystemUtils.class);
	
	/**
	 * Public and non-final, so changing it affects every later hash. An unknown name makes
	 * MessageDigest.getInstance throw NoSuchAlgorithmException.
	 */
	public static String DIGEST_ALGORITHM = "MD5";
	
	public static File safeRename(File file, File renameTo) throws IOException {
	        // Defaults: keep retrying the rename, giving up after 10000 ms.
	        return safeRename(file, renameTo, true, 10000);
	}
	
	public static File safeRename(File file, File renameTo, boolean wait) throws IOException {
	        return safeRename(file, renameTo, wait, 10000);
	}
	
    /**
     * Returns the file actually renamed to, which differs from renameTo when that name is already
     * taken.
     */
    public static synchronized File safeRename(File file, File renameTo, boolean wait, long timeout) throws IOException {
       if (!file.exists()) throw new FileNotFoundException(file.getAbsolutePath());
       File result = new File(renameTo.getAbsolutePath());
       // append a numeric suffix until the target name is free
       if (result.exists()) {
           int i = 1;
           do {
               // The suffix goes after the whole name, extension included, e.g. a.txt becomes
               // a.txt_1, then a.txt_2, until a free name is found.
               result = new File(renameTo.getAbsolutePath() + "_" + i++);
           }
           while (result.exists());
       }
       if (wait) {
           long startTime = System.currentTimeMillis();
           boolean timesUp = false;
           // Retries the rename roughly every 500 ms until it succeeds or timeout ms have passed
           // since the first attempt.
           while ((!file.renameTo(result)) && wait && !timesUp) {
               synchronized (file) {
                   try {
                       Thread.sleep(500);
                   }
                   catch (InterruptedException exc) {
                	   // An interrupt is only logged, and the loop keeps retrying.
                	   logger_.warn("Renaming file " + file.getAbsolutePath(), exc);
                   }
               }
               timesUp = (System.currentTimeMillis() - startTime >= timeout);
           }
           if (timesUp) throw new IOException("Cannot rename file " + file + " to " + result);
       }
       else {
           if (!file.renameTo(result)) throw new IOException("Cannot rename file " + file + " to " + result);
       }

       return result;
    }
    
    /**
     * Collapses "name/.." pairs repeatedly, then drops "/." segments. For example, "a/b/../c/./d"
     * loses "/b/.." to become "a/c/./d", and then "/." to become "a/c/d".
     */
    public static String normalizePath(String path) {
       while (path.contains("/..")) {
	       String collapsed = path.replaceAll("/?\\w+/\\.\\.(?=/|$)", "");
	       // Stops when a pass changes nothing, e.g. for "/../x", where \w+ finds no name before
	       // "..", so the loop cannot spin forever.
	       if (collapsed.equals(path)) break;
	       path = collapsed;
       }
       path = path.replaceAll("/\\.(?=/|$)", "");

       return path;
    }
    
    public static List<File> searchFile(File files, FilenameFilter filter, boolean includeSubdirectory){
    	List<File> listaFile = new ArrayList<File>();
    	// A null, unreadable or non-directory root gives an empty list rather than an exception.
    	if(files != null && files.isDirectory() && files.canRead()){
    		// This directory's matches come first, then each subdirectory's, depth-first. A
    		// directory itself is included when its name passes the filter.
    		listaFile.addAll(Arrays.asList(files.listFiles(filter)));    		
    		if(includeSubdirectory){
    			// The cast picks the listFiles(FileFilter) overload, since DirectoryFileFilter
    			// implements both filter interfaces.
    			File[] subDirectories = files.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
    			for(File file : subDirectories){
    				listaFile.addAll(searchFile(file, filter, includeSubdirectory));
    			}
    		}
    	}
    	return listaFile;
    }
    
    public static String calculateHashCode(File file) throws IOException, NoSuchAlgorithmException{
    	// Reading in 100 KB blocks hashes large files without loading them whole; only the bytes
    	// returned by each read reach the digest.
    	byte[] partialBytes = new byte[100 * 1024];
    	FileInputStream inputStream = new FileInputStream(file);
    	try {
    		MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM); 
			for(int read = inputStream.read(partialBytes, 0, partialBytes.length); read != -1; read = inputStream.read(partialBytes, 0, partialBytes.length)){			
				digest.update(partialBytes, 0, read);			
			}
			// With MD5 the 16-byte digest becomes a 24-character Base64 string.
			return new String(Base64.encode(digest.digest()));
    	}
    	finally {
    		// Closing in finally releases the file even when getInstance or a read throws.
    		inputStream.close();
    	}
    }
    
    public static String calculateHashCode(FileInputStream inputStream) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM); 
		// ISO-8859-1 maps each byte to the char of the same value, so casting charAt back to byte
		// recovers the byte. The caller's stream is not closed here.
		SlidingWindowCharSequence sequence = new SlidingWindowCharSequence(inputStream, Charset.forName("ISO-8859-1"));
		for(int i = 0; i < sequence.length(); i++){
			digest.update((byte)sequence.charAt(i));
		}
		return new String(Base64.encode(digest.digest()));    	
    }
    
    public static String getDefaultEncoding(){
    	// Returns the JVM's file.encoding system property.
    	return System.getProperty("file.encoding");
    }
    
    /**
     * Manual check: renames test.txt in the working directory to test2.txt, or to a suffixed name
     * if that exists, and prints the paths.
     */
    public static void main(String[] args) {
         try {
               File source = new File("test.txt");
               File target = new  File("test2.txt");
               File result = FileSystemUtils.safeRename(source, target);
               System.out.println(source.getAbsolutePath());
               System.out.println(target.getAbsolutePath());
               System.out.println(result.getAbsolutePath());
         }
         catch (IOException exc) {
               exc.printStackTrace();
         }
    }
}
