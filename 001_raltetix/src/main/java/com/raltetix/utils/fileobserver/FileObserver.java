/*
 * Polls a file, or the entries of a folder, on a background thread and reports creation, deletion
 * and modification to registered listeners. run picks single-file or folder mode once, depending
 * on whether the path is a directory at that moment. Each mode takes a snapshot of existence and
 * last-modified time, then repeatedly sleeps for the poll interval and compares.
 * checkFileAndNotify holds the per-file comparison that both modes share, and folder mode also
 * compares entry names between polls to find added and vanished files. Listeners live in a
 * copy-on-write list, so other threads can add or remove them while notifications iterate.
 */
package com.raltetix.utils.fileobserver;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class FileObserver implements Runnable
{
    private static final Logger logger_ = Logger.getLogger(FileObserver.class);

    private long pollInterval_ = 5000;
    private File file_;
    private volatile boolean stop_ = false;
    private List listeners_ = new CopyOnWriteArrayList();

    /**
     * constructor with files to oberve
     * @param file - the file to observe, if a folder object is passed then the contents of the foler is observed
     */
    public FileObserver(File file)
    {
        this.file_ = file;
    }

    /**
     * constructor with an interval property to specyfie the poll interval (in ms)
     * @param file - the file to observe, if a folder object is passed then the contents of the foler is observed
     * @param pollInterval - in ms the poll intervale
     */
    public FileObserver(File file, long pollInterval)
    {
        this.file_ = file;
        this.pollInterval_ = pollInterval;
    }

    public void run()
    {
        // check condition
        if (file_.isDirectory())
            observeFolder();
        else
            observeFile();
    }

    /**
     * Mutable snapshot of one file: checkFileAndNotify updates it in place, so each poll compares
     * against the state seen at the previous poll.
     */
    private static class ObservedFileProps
    {
        ObservedFileProps(File file)
        {
            observedFile_ = file;
            exists = file.exists();
            modified = file.lastModified();
        }

        File observedFile_;
        boolean exists;
        long modified;
    }

    private void observeFile()
    {
        // The snapshot is taken before the first sleep, so a file that already exists at start
        // produces no creation event.
        ObservedFileProps props = new ObservedFileProps(file_);

        while(!stop_)
        {
            // wait until next run
            try
            {
                Thread.sleep(pollInterval_);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged and the loop goes on to check the file; only stop_
                // ends the loop.
                logger_.warn(e);
            }
            // check file status
            checkFileAndNotify(props, file_);
        }
    }

    private void observeFolder()
    {
        // initialize the file props
        HashMap filesProps = new HashMap();
        // Entries present when observation starts are recorded silently, keyed by name, so they
        // never produce creation events.
        File[] files = file_.listFiles();
        for (int i = 0; i < files.length; i++)
            filesProps.put(files[i].getName(), new ObservedFileProps(files[i]));

        // observe now!
        while(!stop_)
        {
            // wait until next observation
            try
            {
                Thread.sleep(pollInterval_);
            }
            catch (InterruptedException e)
            {
                logger_.warn(e);
            }
            files = file_.listFiles();
            if (files == null) // the folder is gone: so are its files
                files = new File[0];

            // temp starts as a copy of the known names, and each name still listed is removed from
            // it. Example: known {a, b}, listed {b, c}: b is checked, c is recorded and reported
            // as created, and a stays in temp and is reported as deleted below.
            HashMap temp = (HashMap)filesProps.clone();

            for (int i = 0; i < files.length; i++)
            {
                String fileName = files[i].getName();
                if (filesProps.containsKey(fileName))
                {
                    temp.remove(fileName);
                    // A listed entry exists, so this reports a modification when its timestamp
                    // grew, or a creation if its snapshot had marked it as missing.
                    checkFileAndNotify( (ObservedFileProps)filesProps.get(fileName), files[i]);
                }
                else
                {   // assume file created
                    filesProps.put(fileName, new ObservedFileProps(files[i]));
                    notifyCreation(new FileChangedEvent(files[i]));
                }
            }

            // the temp now only contains deleted files!
            Iterator deletedFileNames = temp.keySet().iterator();
            while(deletedFileNames.hasNext())
            {
                String deletedFileName = (String)deletedFileNames.next();
                // The event uses the File stored in the snapshot, because the new listing no
                // longer contains the entry.
                File deletedFile = ((ObservedFileProps)temp.get(deletedFileName)).observedFile_;
                notifyDeletion(new FileChangedEvent(deletedFile));
                filesProps.remove(deletedFileName);
            }
        }
    }

    /**
     * Creation is tested first and also refreshes the modified time, so a new file is not reported
     * again as changed on the next poll. A missing file's lastModified is 0, so deletion needs no
     * timestamp update.
     */
    private void checkFileAndNotify(ObservedFileProps props, File file)
    {
        if (file.exists() && !props.exists)
        {
            props.exists = true;
            props.modified = file.lastModified();
            notifyCreation(new FileChangedEvent(file));
        }
        else if (!file.exists() && props.exists)
        {
            props.exists = false;
            notifyDeletion(new FileChangedEvent(file));
        }
        else if (file.lastModified()>props.modified)
        {
            props.modified = file.lastModified();
            notifyChange(new FileChangedEvent(file));
        }
    }

    /**
     * Listeners run synchronously on the observer thread. The copy-on-write iterator walks a
     * snapshot of the list, so adding or removing a listener during notification does not disturb
     * the loop.
     */
    private void notifyChange(FileChangedEvent event)
    {
        Iterator i = listeners_.iterator();
        while(i.hasNext())
        {
            FileChangesListener listener = (FileChangesListener)i.next();
            listener.fileChanged(event);
        }
    }

    private void notifyDeletion(FileChangedEvent event)
    {
        Iterator i = listeners_.iterator();
        while(i.hasNext())
        {
            FileChangesListener listener = (FileChangesListener)i.next();
            listener.fileDeleted(event);
        }
    }

    private void notifyCreation(FileChangedEvent event)
    {
        Iterator i = listeners_.iterator();
        while(i.hasNext())
        {
            FileChangesListener listener = (FileChangesListener)i.next();
            listener.fileCreated(event);
        }
    }

    /**
     * starts observing
     */
    public void start()
    {
        (new Thread(this)).start();
    }

    /**
     * stops observing
     */
    public synchronized void terminate()
    {
        // The loop tests this volatile flag only at its head, so the thread stops after the
        // current sleep and check finish.
        stop_ = true;
    }

    /**
     * get the observed file
     */
    public File getFile()
    {
        return file_;
    }

    public long getPollInterval()
    {
        return pollInterval_;
    }

    public void setPollInterval(long pollInterval)
    {
        this.pollInterval_ = pollInterval;
    }

    public void addListener(FileChangesListener listener)
    {
        listeners_.add(listener);
    }

    public void removeListener(FileChangesListener listener)
    {
        listeners_.remove(listener);
    }

    /**
     * test
     * @param args
     */
    public static void main(String[] args)
    {
        // Watches the path given as the first argument and polls once per second.
        FileObserver observer = new FileObserver(new File(args[0]), 1000);
        observer.addListener(new FileChangesListener()
        {
            public void fileCreated(FileChangedEvent event)
            {
                System.out.println("File created");
                System.out.println(event);
            }

            public void fileChanged(FileChangedEvent event)
            {
                System.out.println("File modified");
                System.out.println(event);
            }

            public void fileDeleted(FileChangedEvent event)
            {
                System.out.println("File deleted");
                System.out.println(event);
            }
        });
        // The thread started here is not a daemon, so the JVM keeps running after main returns
        // until observation ends.
        observer.start();
    }
}
