package zalmerio.eye.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * A locking mechanism implemented inside zalmerio that can be used to create a
 * file based lock. The lock can be created using: <code>
 *      ZalmerioFileLock fileLock =  new ZalmerioFileLock();
 *      fileLock.setFileName(fileName);
 *      boolean fileLockCreated = fileLock.createFileLock();
 * </code> The lock must be released using: <code>
 *      fileLock.releaseFileLock();
 * </code>
 * 
 * This lock can be useful in situations where an applications needs to create a
 * file and it needs to be sure that only one instance of application is
 * creating this file, or where an application needs to ensure an exclusive
 * access to a file. For example, an application may try to create a file
 * "A.unl", in order to be sure that only one instance of this application would
 * create "A.unl", one can use this lock on an arbitrary file "A.lck" and only
 * if the application was able to create a lock on "A.lck" then it can proceed
 * to create "A.unl".
 * 
 * 
 */
public class ZalmerioFileLock {

    // raf, fc and fl are used for file channel based lock
    private String fileName;

    /**
     * These are set only in file-channel mode, and they stay open even when tryLock finds the file
     * already locked.
     */
    private RandomAccessFile raf = null;

    private FileChannel fc = null;

    private FileLock fl = null;

    public static final int LOCK_MODE_FILE_CHANNEL = 0;

    public static final int LOCK_MODE_SIMPLE = 1;

    // if disableLocks is true, disable the use of locks, need to explicitly
    // set this to true
    protected static boolean disableLocks = false;

    // indicate whether disableLocks was set or not
    protected static boolean disableLocksSet = false;

    /**
     * Shared by all instances and read again on release, so changing the mode while locks are held
     * sends their release down the other path.
     */
    protected static int lockMode = LOCK_MODE_FILE_CHANNEL;

    protected static Object fileLockManagerThreadLock = new Object();

    protected static Thread fileLockManagerThread = null;

    protected static ZalmeRioFileLockManager fileLockManager = null;

    /** A logger */
    protected static Logger log = Logger.getLogger(ZalmerioFileLock.class);

    /**
     * With writeLog false, logError stays silent. writeWarn lowers its entries from error to warn.
     */
    protected boolean writeLog = true;
    
    protected boolean writeWarn = false;
    
    /**
     * Default constructor
     */
    public ZalmerioFileLock() {
    }

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
        // Only file-channel mode sets raf, so a simple-mode lock is not released when this object
        // is collected.
        super.finalize();
        if (raf != null) {
            releaseFileLock();
        }
    }
    
    
    public ZalmerioFileLock setWriteLog(boolean writeLog) {
		this.writeLog = writeLog;
		
		return this;
	}	
    public ZalmerioFileLock setWriteWarn(boolean writeWarn) {
		this.writeWarn = writeWarn;
		
		return this;
	}
    /**
     * A constructor that accepts a file name so that a lock is created on this
     * file.
     * 
     * @param fileName
     *            The name of the file used file based locking.
     */
    public ZalmerioFileLock(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Creates a file lock. The fileName must be set before this method is
     * called.
     * 
     * @return True if the file lock was created succesfully, false if otherwise
     */
    public boolean createFileLock() {
        // method 0 uses the file channel
        if (lockMode == LOCK_MODE_FILE_CHANNEL) {
            // if the lock was set, then release the old one first before
            // setting up the new one
            if (disableLocks == false && raf != null && releaseFileLock() == false) {
                // A lock already held by this instance is released first. If that fails, no new
                // lock is attempted.
                return false;
            }
            // try to lock the file specified by filename,
            // first open the file, then create the lock
            if (fileName != null && fileName.length() > 0) {
                try {
                    // first create the parent directory of the file
                    File f = new File(fileName);
                    File parent = f.getParentFile();
                    if (parent != null && !parent.exists()) {
                        boolean mkdirsSuccess = parent.mkdirs();
                        if (!mkdirsSuccess) {
                            logError("Failed to create directory " + parent.getPath());
                            return false;
                        }
                    }
                    // With locks disabled no lock is taken. An existing file is deleted and
                    // recreated, so success does not keep other holders out.
                    if (disableLocks == true) {
                        // if there is already a file, delete it
                        if (f.exists()) {
                            boolean deleted = FileUtil.deleteFile(f);
                            if (!deleted) {
                                logError("Failed to delete file " + f);
                                return false;
                            }
                        }
                        boolean fileCreated = f.createNewFile();
                        return fileCreated;
                    } else {
                        // The file is created if absent. tryLock returns null when another process
                        // holds the lock and throws when this JVM already holds an overlapping
                        // one. Both cases leave raf and fc open until releaseFileLock.
                        raf = new RandomAccessFile(fileName, "rw");
                        fc = raf.getChannel();
                        // Get an exclusive lock on this channel's file,
                        // this method is non-blocking, no thread will wait for
                        // the lock
                        // to be released.
                        fl = fc.tryLock();
                    }
                } catch (Throwable e) {
                    logError("Failed to create zalmerio file lock for file " + fileName, e);
                }
            }
            // Also false when the file name is null or empty.
            if (fl == null) {
                return false;
            } else {
                return true;
            }
        } else if (lockMode == LOCK_MODE_SIMPLE) {
            // method 1 simply checks if the .lck file exists
            // if the .lck file does not exist, then try to create the file,
            // if the creation was successful, then the lock was obtained
            if (fileName != null && fileName.length() > 0) {
                // Another instance in this process already holds this name.
                if (fileLockManager != null && fileLockManager.hasFile(fileName)) {
                    return false;
                }
                File f = new File(fileName);
                boolean exists = f.exists();
                // if the file exists, determine if it is dead, if it is dead,
                // delete the file and continue, otherwise, return false
                long fileLockTimeout = Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsLong("zalmerioFileLock.fileLockTimeout", 1200 * 100);
                // By default the timeout is 1200*100 = 120000 ms (2 minutes), while the manager
                // touches held files every 1200*25 = 30000 ms. A live lock file therefore stays
                // younger than the timeout. One left by a dead process ages past it and is taken
                // over. Keep the sampling interval well below the timeout.
                if (exists && (System.currentTimeMillis() - f.lastModified()) < fileLockTimeout) {
                    return false;
                } else {
                    if (exists) {
                        boolean deleted = f.delete();
                        if (!deleted) {
                            return false;
                        }
                    }
                }
                // start a file lock manager if it hasnt been started
                if (fileLockManagerThread == null) {
                    // One manager thread per JVM, started on the first simple lock. It is a
                    // daemon, so it does not keep the JVM alive.
                    synchronized (fileLockManagerThreadLock) {
                        if (fileLockManagerThread == null) {
                            fileLockManager = new ZalmeRioFileLockManager();
                            fileLockManagerThread = new Thread(fileLockManager);
                            fileLockManagerThread.setDaemon(true);
                            fileLockManagerThread.start();
                        }
                    }
                }
                try {
                    // createNewFile is atomic, so when two processes race past the staleness check
                    // only one gets true.
                    boolean newFileCreated = f.createNewFile();
                    if (!newFileCreated) {
                        return false;
                    }
                    // Removes the file on normal JVM exit. After a crash, the timeout above
                    // reclaims it.
                    f.deleteOnExit();
                    // False when the name is already tracked by this process.
                    boolean addedToFileLockManager = fileLockManager.addFile(fileName);
                    return addedToFileLockManager;
                } catch (IOException e) {
                    logError("Failed to create simple lock file for " + fileName, e);
                    return false;
                }
            }
            return false;
        } else {
            logError("cannot create a file lock with an unkown lock mode " + lockMode);
            return false;
        }
    }

    /**
     * Closes the file channel and releases the file lock and returns true if
     * the lock was released without any errors. This method must be called only
     * if the method createFileLock() returned true.
     * 
     * @return True if the file lock was released.
     */
    public boolean releaseFileLock() {
        // With locks disabled, release always reports success and touches nothing.
        if (disableLocks == false) {
            if (lockMode == LOCK_MODE_FILE_CHANNEL) {
                return releaseFileLock0();
            } else if (lockMode == LOCK_MODE_SIMPLE) {
                // No manager means this process never took a simple lock.
                if (fileLockManagerThread == null || fileLockManager == null) {
                    return true;
                }
                if (fileName == null || fileName.length() < 1) {
                    return true;
                }
                // Only names registered by this process are released, so a lock file owned by
                // another process is not deleted here.
                boolean hasFile = fileLockManager.hasFile(fileName);
                if (!hasFile) {
                    return false;
                }
                boolean deleted = true;
                File f = new File(fileName);
                if (f.exists()) {
                    deleted = f.delete();
                } else {
                    deleted = true;
                }
                // Tracking stops even if the delete failed. The file then stops being touched and
                // becomes stale after the timeout.
                fileLockManager.removeFile(fileName);
                boolean releaseSuccess = deleted;
                return releaseSuccess;
            } else {
                logError("cannot release a file lock with an unkown lock mode " + lockMode);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Releases the file lock part of this lock
     * 
     * @return True if the lock, the file channel and the file were all released
     */
    protected boolean releaseFileLock0() {
        // step 1: release the file lock
        try {
            // Each step has its own try, so a failure in one still lets the later ones run.
            // Success requires all three to be cleared.
            if (fl != null) {
                fl.release();
                fl = null;
            }
        } catch (Exception e) {
            logError("Failed to release lock file " + fileName, e);
        }
        // step 2: close the file channel
        try {
            if (fc != null) {
                fc.close();
                fc = null;
            }
        } catch (Exception e) {
            logError("Failed to close file channel " + fileName, e);
        }
        // step 3: close the file
        try {
            if (raf != null) {
                raf.close();
                raf = null;
            }
        } catch (Exception e) {
            logError("Failed to close random access file " + fileName, e);
        }
        boolean releaseSuccess = fl == null && fc == null && raf == null;
        return releaseSuccess;
    }

    /**
     * Creates a lock file for the given file name. This method creates a lock
     * file with the same name as the file with ".lock" appended to the name.
     * Example if the file is /foo/bar.xml, a file /foo/bar.xml.lock will be
     * created.
     * 
     * @param file
     *            The file name for which the lock must be obtained
     * @return The created lock
     * @throws Exception
     *             If a lock file could not be created
     */
    public static ZalmerioFileLock createLockFile(String file) throws Exception {
        ZalmerioFileLock zalmerioFileLock = null;
        String lockFile = null;
        lockFile = file + ".lock";
        zalmerioFileLock = new ZalmerioFileLock(lockFile);
        boolean lockFileCreated = zalmerioFileLock.createFileLock();
        if (!lockFileCreated) {
            // In simple mode a failed attempt holds nothing. In file-channel mode, raf and fc may
            // still be open after tryLock returned null.
            if (lockMode != LOCK_MODE_SIMPLE) {
                zalmerioFileLock.releaseFileLock();
            }
            log.error("Failed to create lock file " + lockFile);
            throw new Exception("Failed to create lock file " + lockFile);
        }
        return zalmerioFileLock;
    }

    /**
     * Besides releasing, this deletes the lock file in either mode. A delete failure is logged,
     * not thrown.
     */
    public static void releaseFileLock(ZalmerioFileLock zalmerioFileLock) {
        if (zalmerioFileLock != null) {
            zalmerioFileLock.releaseFileLock();
            File f = new File(zalmerioFileLock.getFileName());
            try {
                FileUtil.deleteFile(f);
            } catch (IOException e) {
                log.error("Failed to delete lock file " + f.getAbsolutePath(), e);
            }
        }
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName
     *            the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sets the disableLocks property. disableLocks is false by default. Calling
     * this method also marks disableLocks as set.
     * 
     * @param disableLocks0
     *            the disableLocks to set
     */
    public static void setDisableLocks(boolean disableLocks0) {
        disableLocks = disableLocks0;
        disableLocksSet = true;
    }

    /**
     * @return the disableLocksSet
     */
    public static boolean isDisableLocksSet() {
        return disableLocksSet;
    }

    public static int getLockMode() {
        return lockMode;
    }

    public static void setLockMode(int lockMode) {
        ZalmerioFileLock.lockMode = lockMode;
    }

    /**
     * A class used to manage the files that have been locked. This manager
     * maintains a set of the actice files that have been locked. Periodically,
     * the lastModified date of the files are set to the current time, and
     * files that no longer exist are removed from the set.
     * 
     * 
     */
    static class ZalmeRioFileLockManager implements Runnable {

        /**
         * Guarded by the manager's monitor, which addFile, removeFile and the scan in run() all
         * hold.
         */
        HashSet<String> files = new HashSet<String>();

        boolean cancel = false;

        /**
         * Adds a file to the file lock manager
         * 
         * @param file
         *            Name of the file that has been locked
         */
        public synchronized boolean addFile(String file) {
            if (files.contains(file) == true) {
                return false;
            } else {
                files.add(file);
            }
            return true;
        }

        /**
         * Removes a file from the file lock manager
         * 
         * @param file
         *            The name of the file that has been locked
         */
        public synchronized void removeFile(String file) {
            files.remove(file);
        }

        /**
         * Returns true if the file has been added to the file lock manager
         * 
         * @return True if the file has been added to the file lock manager
         */
        public boolean hasFile(String file) {
            boolean hasFile = files.contains(file);
            return hasFile;
        }

        public void run() {
            while (cancel == false) {
                try {
                    // Holding the monitor during the scan blocks addFile and removeFile until it
                    // ends. Vanished files are collected and removed after iteration, since
                    // removing while iterating would throw ConcurrentModificationException.
                    synchronized (this) {
                        if (files.size() > 0) {
                            Iterator it = files.iterator();
                            List<String> filesToRemove = null;
                            while (it.hasNext()) {
                                String file = (String) it.next();
                                File f = new File(file);
                                if (f.exists()) {
                                    f.setLastModified(System.currentTimeMillis());
                                } else {
                                    if (filesToRemove == null) {
                                        filesToRemove = new ArrayList<String>();
                                    }
                                    filesToRemove.add(file);
                                }
                            }
                            if (filesToRemove != null) {
                                for (int i = 0; i < filesToRemove.size(); i++) {
                                    removeFile((String) filesToRemove.get(i));
                                }
                            }
                        }
                    }
                    // Read on every cycle, so a changed interval applies from the next sleep.
                    long fileLockManagerSamplingInterval = Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsLong("zalmerioFileLock.fileLockManagerSamplingInterval", 1200 * 25);
                    // sleep in milliseconds
                    Thread.sleep(fileLockManagerSamplingInterval);
                } catch (Throwable t) {
                    // Catching Throwable keeps the thread looping after any error, including an
                    // interrupt during sleep. Only cancel() ends it.
                    log.error("An error occured in the ZalmeRioFileLockManager", t);
                }
            }
        }

        public void cancel() {
            cancel = true;
        }
    }
    
    protected void logError(String message) {
 		logError(message, null);
 		
 	} 	
    protected void logError(String message, Throwable cause) {
    	if (this.writeLog) {
    		if (this.writeWarn)
    			log.warn(message, cause);
    		else
    			log.error(message, cause);
    	}
    }
}
