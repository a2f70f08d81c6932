/*
 * Exposes Amazon S3 buckets and objects as a file system whose paths name a bucket and an object
 * key, using the AWS SDK client held in the shared s3 field. connect must run first: it builds
 * that client on a helper thread and tests it with a bucket listing, and the listing and object
 * operations use that client without a null check. Listing runs from getList through paged
 * ListObjectsV2 calls into updateXFileInfoList, which turns keys and common prefixes into
 * XFileInfo entries; getFileList then wraps those entries as MediaFile objects. Directories are
 * either zero-length objects whose key ends in a slash, as written by mkDir and mkDirs, or virtual
 * ones implied by deeper keys, which getFileType and exists detect with one-key listings. Write,
 * copy, delete and metadata calls catch failures, log them and report false, -1 or null.
 */
package com.zalmerio.data.sources.impl.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.ListBucketsRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.XFileInfo;

public class S3Media0 {

    /**
     * Read only by getFileType: when false, a path with no folder marker object is treated as a
     * file without probing for objects beneath it.
     */
    protected boolean checkForVirtualDirectories = true;
    /**
     * Starts at the root path "/"; getList treats that path as the list of all buckets.
     */
    protected String homeDir = "/";
    /**
     * Client created by ConnectionThread inside connect; it is null until then, and the methods
     * below call it directly, so connect must succeed first.
     */
    protected transient AmazonS3 s3;

    public static final String TYPE_S3 = "S3";

    protected static final Logger log = Logger.getLogger(S3Media.class);

    public S3Media0() {
    }

    public  boolean close(){
        return false;
    }

    /**
     * Builds the client on a ConnectionThread and checks it every 100 ms until the thread ends.
     * Because connectionTimeout stays 0, the timeout break never fires, so the wait lasts until
     * the thread finishes; interrupts during the sleep are ignored. The result is the thread's
     * flag, which is true only if the client was built and the test bucket listing did not throw.
     */
    public  boolean connect(String accessKey, String secretKey) {

        ConnectionThread connectionThread = new ConnectionThread();
        connectionThread.accessKey = accessKey;
        connectionThread.secretKey = secretKey;

        connectionThread.start();
        long start = System.currentTimeMillis();
        long connectionTimeout = 0;
        while (connectionThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (connectionTimeout > 0) {
                if (System.currentTimeMillis()-start > connectionTimeout) {
                    break;
                }
            }
        }

        return connectionThread.isConnectedInner;
    }

    /**
     * Worker run by connect; it stores the new client in the enclosing instance's s3 field and
     * reports success through isConnectedInner and the failure text through errorMessageInner.
     */
    class ConnectionThread extends Thread {
        String accessKey;
        String secretKey;
        boolean isConnectedInner = false;
        String errorMessageInner = null;

        public void run() {
            try {
                S3Media0.this.s3 = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
                // The flag is raised as soon as the client exists, so the bucket listing that
                // follows decides the result: if it throws, the catch block clears the flag again,
                // although s3 keeps the new client.
                if (S3Media0.this.s3 != null) {
                    isConnectedInner = true;
                }
                //test connection
                s3.listBuckets(new ListBucketsRequest());
            } catch (Exception e) {
                e.printStackTrace();
                errorMessageInner = e.getLocalizedMessage();
                isConnectedInner = false;
            }

        }

    }

    public  boolean isConnected() {
        return true;
    }

    /**
     * Lists the directory through getList with mask 0 and rebuilds each entry as a MediaFile in
     * the same directory, copying the directory flag, size and modification time. The filter is
     * applied here to every entry, after getList has already applied it to plain files; a null
     * filter accepts everything. At the bucket root each entry has an empty name, because
     * getAllBuckets stores the bucket path in the directory field instead.
     */
    public  MediaFile[] getFileList(String directory, FileFilter fileFilter) {
        XFileInfo[] xFileInfos = getList(directory, 0, fileFilter);
        if (xFileInfos != null) {
            List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
            for (int i=0; i<xFileInfos.length; i++) {
                MediaFile mediaFile = new MediaFile(directory, xFileInfos[i].getName());
                mediaFile.setIsDirectory(xFileInfos[i].isDirectory());
                mediaFile.setLength(xFileInfos[i].getSize());
                mediaFile.setLastModified(xFileInfos[i].getLastupdate());
                if (fileFilter == null || fileFilter.accept(mediaFile)) {
                    mediaFiles.add(mediaFile);
                }
            }

            return mediaFiles.toArray(new MediaFile[mediaFiles.size()]);
        }

        return null;
    }

    /**
     * Calls listBuckets on the client and returns one directory entry per bucket, with an empty
     * name and a directory of "/" plus the bucket name, so a bucket called logs appears as
     * directory /logs. Entries carry no size or time.
     */
    public XFileInfo[] getAllBuckets() {
        List<Bucket> allBuckets = s3.listBuckets();

        List<XFileInfo> directoryList = new ArrayList<XFileInfo>();
        for (Bucket bucket : allBuckets) {
            XFileInfo xfileInfo = new XFileInfo();
            xfileInfo.setName("");
            String bucketRoot = "/" + bucket.getName();
            xfileInfo.setDirectory(bucketRoot);
            xfileInfo.setIsDirectory(true);
            directoryList.add(xfileInfo);
        }

        return directoryList.toArray(new XFileInfo[directoryList.size()]);
    }

    /**
     * Fixed to false here; an override returning true switches getList to a single page of up to
     * 10000 keys.
     */
    public boolean isAdminMode() {
        return false;
    }

    /**
     * Lists one level of a bucket. A null, empty or "/" path returns the buckets themselves;
     * otherwise S3BucketMember splits the path, and the member key, if present, becomes a prefix
     * ending in a slash, extended by any filter prefix. With delimiter "/", the service returns
     * objects directly under that prefix as summaries and deeper levels as common prefixes, so key
     * photos gives prefix photos/, lists photos/a.jpg as a file and lists photos/2020/ as a
     * directory.
     */
    public XFileInfo[] getList(String directory, int mask, FileFilter fileFilter) {
        //contains no directory or if the directory is "/". If so then get the root elements of all buckets as the directories...
        if (directory == null || directory.length() == 0 || directory.equals("/")) {
            return getAllBuckets();
        }
        S3BucketMember s3File = new S3BucketMember(directory);
        String bucket = s3File.getBucketName();
        String filePrefix = s3File.getMemberKey();

        ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request();
        // isAdminMode returns false here, so this cap is not set; an override returning true would
        // ask for up to 10000 keys and also stop the loop below after that first page.
        if (isAdminMode()) {
            listObjectsRequest.withMaxKeys(10000);
        }
        listObjectsRequest.setBucketName(bucket);
        if (filePrefix != null) {
            if (!filePrefix.endsWith("/")) {
                filePrefix += "/";
            }
            // getFileFilterPrefix returns null here, so nothing is appended unless an override
            // supplies a key prefix for the filter.
            String filterPrefix = getFileFilterPrefix(fileFilter);
            if (filterPrefix != null && filterPrefix.length() > 0) {
                filePrefix += filterPrefix;
            }
            listObjectsRequest.setPrefix(filePrefix);
        }
        listObjectsRequest.withDelimiter("/");
        ListObjectsV2Result lastResult = null;

        List<XFileInfo> directoryList = new ArrayList<XFileInfo>();
        // Shared across pages, so an entry seen on an earlier page, whether file or directory, is
        // not added twice.
        HashSet<String> realDirectories = new HashSet<String>();
        // Each page is converted, then its continuation token is stored on the same request; the
        // loop repeats while the result says more keys remain, so every page is fetched when not
        // in admin mode.
        do {
            lastResult = s3.listObjectsV2(listObjectsRequest);
            updateXFileInfoList(bucket, filePrefix, lastResult, directoryList, realDirectories, fileFilter);
            listObjectsRequest.setContinuationToken(lastResult.getNextContinuationToken());
        } while (lastResult.isTruncated() && !isAdminMode());

        return directoryList.toArray(new XFileInfo[directoryList.size()]);
    }

    /**
     * Hook for subclasses; null means no extra key prefix, so filtering relies only on
     * FileFilter.accept.
     */
    protected String getFileFilterPrefix(FileFilter fileFilter) {
        return null;
    }

    /**
     * Converts one listing page into entries appended to directoryList, using the bucket with a
     * leading slash as the directory of every entry. Summaries yield file entries only: a name
     * ending in a slash is never added from them, and directory entries come solely from the
     * common prefixes handled at the end. realDirectories records each accepted file name and
     * directory prefix, so repeats across pages are dropped.
     */
    protected void updateXFileInfoList(
            String bucket, String filePrefix, ListObjectsV2Result lastResult,
            List<XFileInfo> directoryList, HashSet<String> realDirectories,
            FileFilter fileFilter) {

        String directory = bucket;
        if (!directory.startsWith("/")) {
            directory = "/" + directory;
        }
        List<S3ObjectSummary> objectSummaries = lastResult.getObjectSummaries();
        for (S3ObjectSummary summary : objectSummaries) {
            String name = summary.getKey();
            // Skips the folder marker object of the listed directory itself, such as key photos/
            // when listing photos/, so a directory does not list itself.
            if (name.endsWith("/") && name.equals(filePrefix)) {
                continue;
            }
            // With a prefix, a key whose remainder after the prefix still has an inner slash
            // belongs to a deeper level and is dropped. For prefix photos/, photos/a.jpg leaves
            // a.jpg (no slash, kept), photos/sub/ leaves sub/ (slash is last, kept), and
            // photos/sub/x.jpg leaves sub/x.jpg (slash at 3 of 9, skipped).
            if (filePrefix != null && filePrefix.length() > 0) {
                String tmpFilePrefix = filePrefix;
                if (!tmpFilePrefix.endsWith("/")) {
                    tmpFilePrefix += "/";
                }
                if (name.startsWith(tmpFilePrefix)) {
                    String tmpName = name.substring(tmpFilePrefix.length());
                    int index = tmpName.indexOf("/");
                    if (index == -1
                            || index >= tmpName.length() - 1) {
                        //this is a valid entry with no sub-directories, so keep it
                    } else {
                        //this is a sub-directory. So ignore it...
                        continue;
                    }
                }
            } else {
                // Without a prefix, a nested key is cut after its first slash, so a/b.txt becomes
                // a/; that name ends in a slash and is therefore not added below, leaving the
                // directory to come from the common prefixes.
                int index = name.indexOf("/");
                if (index == -1
                        || index >= name.length() - 1) {
                    //this is a valid entry with no sub-directories, so keep it as is
                } else {
                    //this is a sub-directory. So add it as a sub-directory
                    name = name.substring(0, index+1);
                }
            }

            // A name already taken earlier in this page or on an earlier page is skipped.
            if (realDirectories.contains(name)) {
                //this is a duplicate. So ignore it.
                continue;
            }

            Date lastModified = summary.getLastModified();
            // A missing timestamp is stored as -1.
            long lastupdate = lastModified != null ? lastModified.getTime() : -1;

            long filesize = summary.getSize();
            boolean isDirectory = name.endsWith("/");
            // Only names without a trailing slash reach the output from summaries. The name is
            // recorded before the filter runs, so a rejected file is also skipped on later pages.
            if (!isDirectory) {
                realDirectories.add(name);
                // The filter sees a MediaFile built from the same data as the final entry, and
                // returning false drops the file; directories never reach the filter here.
                if (fileFilter != null) {
                    MediaFile mediaFile = new MediaFile(directory, name);
                    mediaFile.setIsDirectory(name.endsWith("/"));
                    mediaFile.setLength(filesize);
                    mediaFile.setLastModified(lastupdate);
                    if (fileFilter != null && !fileFilter.accept(mediaFile)) {
                        continue;
                    }
                }

                XFileInfo xfileInfo = new XFileInfo();
                xfileInfo.setName(name);
                xfileInfo.setLastupdate(lastupdate);
                xfileInfo.setSize(filesize);
                xfileInfo.setDirectory(directory);
                xfileInfo.setIsDirectory(isDirectory);
                directoryList.add(xfileInfo);
            }

        }

        // Common prefixes are the deeper levels folded by the delimiter, such as photos/2020/.
        // Each new one becomes a directory entry with no size or time and is recorded to avoid
        // repeats on later pages.
        List<String> newCommonPrefixes = lastResult.getCommonPrefixes();
        if (newCommonPrefixes != null && newCommonPrefixes.size() > 0) {
            for (int i=0; i<newCommonPrefixes.size(); i++) {
                String name = newCommonPrefixes.get(i);
                if (!realDirectories.contains(name)) {
                    XFileInfo xfileInfo = new XFileInfo();
                    xfileInfo.setName(name);
                    xfileInfo.setDirectory(directory);
                    xfileInfo.setIsDirectory(true);
                    directoryList.add(xfileInfo);
                    realDirectories.add(name);
                }
            }
        }
    }

    /**
     * Convenience form with no type map; it returns the same codes as the two-argument method.
     */
    public  int getFileType(String file) {
        return getFileType(file, null);
    }

    /**
     * Returns 0 for a directory and 1 for a file; the fileTypes map is not read. Checks run in
     * this order: null gives 1, a trailing slash gives 0, a folder marker object key/ gives 0,
     * then, when virtual directories are checked, an object named exactly key gives 1, and finally
     * a one-key listing under key/ gives 0 if it finds anything. With only a/b.txt stored, key a
     * has no marker and no object, but the listing finds a/b.txt, so the result is 0.
     */
    public int getFileType(String file, HashMap fileTypes) {
        if (file == null) {
            return 1;
        }

        if (file.endsWith("/")) {
            return 0;
        }

        S3BucketMember s3File = new S3BucketMember(file);
        String bucketName = s3File.getBucketName();
        String key = s3File.getMemberKey();
        // A path that yields no bucket or no key is treated as a directory.
        if (bucketName == null || key == null) {
            return 0;
        }
        String keyd = key;
        if (!keyd.endsWith("/")) {
            keyd += "/";
        }
        //first check if a folder marker object exists for the key
        try {
            // Errors from these existence probes are swallowed and fall through to the next check,
            // while a failure of the final listing is thrown to the caller.
            if (s3.doesObjectExist(s3File.getBucketName(), keyd)) {
                return 0;
            }
        } catch (Exception e) {
        }
        //without checking for virtual directories, treat it as a file
        if (!checkForVirtualDirectories) {
            return 1;
        }

        try {
            if (s3.doesObjectExist(s3File.getBucketName(), key)) {
                return 1;
            }
        } catch (Exception e) {
        }
        if (!key.endsWith("/")) {
            key += "/";
        }
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        listObjectsRequest.setBucketName(bucketName);
        listObjectsRequest.setPrefix(key);
        listObjectsRequest.withMaxKeys(1);
        ObjectListing lastResult = s3.listObjects(listObjectsRequest);
        List<S3ObjectSummary> objectSummaries = lastResult.getObjectSummaries();
        if (objectSummaries != null && objectSummaries.size() > 0) {
            //this is a virtual directory...
            return 0;
        }

        return 1;
    }

    /**
     * Makes one read of at most totalNumberOfBytesToRead bytes from the start of the object, which
     * may return fewer, and counts bytes whose value is below 9. The file counts as binary once
     * that count exceeds totalNumberOfBinaryBytesToBeFound; with a limit of 2, three such bytes
     * are needed. Bytes 128 to 255 are negative in Java and widen to large char values, so they
     * are never counted. A null stream or an empty object, whose read returns -1, gives false; an
     * IOException gives true.
     */
    public  boolean isBinaryFile(String file, int totalNumberOfBytesToRead, int totalNumberOfBinaryBytesToBeFound) throws IOException {
        boolean found = false;
        int binaryCntr = 0;
        InputStream s3ois = null;
        try {
            s3ois = open(file, 0);
            if (s3ois != null) {
                byte[] bytes = new byte[totalNumberOfBytesToRead];
                int readBytes = s3ois.read(bytes, 0, totalNumberOfBytesToRead);
                int i = 0;
                while (!found && bytes != null && i < readBytes) {
                    char c = (char) bytes[i];
                    int cValue = (int) c;
                    if (cValue < 9) {
                        binaryCntr++;
                    }
                    if (binaryCntr > totalNumberOfBinaryBytesToBeFound) {
                        break;
                    }
                    i++;
                }
                found = binaryCntr > totalNumberOfBinaryBytesToBeFound;
            }
        } catch (IOException ex) {
            log.error("Cannot check if " + file + " is binary. ", ex);
            found = true;//binary
        } finally {
            if (s3ois != null) {
                try {
                    s3ois.close();
                } catch (IOException e) {
                }
            }
        }
        return found;
    }

    /**
     * Returns the object's content stream, or null when the path lacks a bucket or key. A positive
     * skipBytes requests the byte range from that offset to the end, so 100 starts at the 101st
     * byte; 0 or less reads everything. SDK errors propagate, and the caller owns the stream and
     * must close it.
     */
    public  InputStream open(String file, long skipBytes) {
        S3BucketMember s3File = new S3BucketMember(file);
        if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
            return null;
        }

        GetObjectRequest request = new GetObjectRequest(s3File.getBucketName(), s3File.getMemberKey());
        if (skipBytes > 0) {
            request = request.withRange(skipBytes);
        }
        S3Object object = s3.getObject(request);
        return object.getObjectContent();
    }

    /**
     * True when metadata for the exact key can be fetched. If that call throws, as for a key that
     * exists only as a virtual directory, existence is retried with a one-key listing under the
     * key plus a slash, so key a is found through a/b.txt. An empty key lists the whole bucket. A
     * failed listing is logged and gives false.
     */
    public  boolean exists(String file) {
        S3BucketMember s3File = new S3BucketMember(file);
        if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
            return false;
        }

        try {
            ObjectMetadata object = s3.getObjectMetadata(s3File.getBucketName(), s3File.getMemberKey());
            if (object == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            //failback to list objects...
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(s3File.getBucketName());
            String prefix = s3File.getMemberKey();
            listObjectsRequest.setPrefix(prefix.isEmpty() || prefix.endsWith("/") ? prefix : prefix + "/");
            listObjectsRequest.withMaxKeys(1);

            try {
                ObjectListing lastResult = s3.listObjects(listObjectsRequest);
                List<S3ObjectSummary> objectSummaries = lastResult.getObjectSummaries();
                if (objectSummaries != null && objectSummaries.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                log.error("Failed to check existence of " + file, ex);
            }
        }

        return false;
    }

    /**
     * Writes a zero-length marker object for the key and then for each ancestor, walking upward by
     * cutting the key at its last slash. Key a/b/c writes a/b/c/, then a/b/, then a/, and stops
     * when no inner slash remains. An empty key writes nothing but still returns true, a null key
     * returns false, and any SDK failure is logged and returns false, possibly after some markers
     * were already written.
     */
    public  boolean mkDirs(String directory) {
        try {
            S3BucketMember s3File = new S3BucketMember(directory);
            String memberKey = s3File.getMemberKey();
            if (memberKey == null) {
                return false;
            }
            while (true) {
                if (s3File.getBucketName() == null || memberKey == null || memberKey.length() == 0) {
                    break;
                }
                ObjectMetadata objectMetadata = new ObjectMetadata();
                objectMetadata.setContentLength(0);
                InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
                String dir = memberKey;
                if (!dir.endsWith("/")) {
                    dir += "/";
                }
                PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), dir, emptyContent, objectMetadata);
                s3.putObject(putObjectRequest);

                // The trailing slash is removed first so that lastIndexOf finds the separator
                // before the last segment rather than the final character.
                if (memberKey.endsWith("/")) {
                    memberKey = memberKey.substring(0, memberKey.length()-1);
                }
                int index = memberKey.lastIndexOf("/");
                // A slash at index 0, or none at all, means no parent segment is left.
                if (index <= 0) {
                    //the top-level key has been reached
                    break;
                }
                memberKey = memberKey.substring(0, index);
            }

            return true;
        } catch (Exception e) {
            log.error("Failed to create directories " + directory, e);
        }

        return false;
    }

    /**
     * Writes one zero-length marker whose key is the member key plus a slash; unlike mkDirs,
     * parent markers are not created.
     */
    public  boolean mkDir(String directory) {
        try {
            S3BucketMember s3File = new S3BucketMember(directory);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
                return false;
            }

            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentLength(0);
            InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
            PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey()+"/", emptyContent, objectMetadata);
            s3.putObject(putObjectRequest);

            return true;
        } catch (Exception e) {
            log.error("Failed to create directories " + directory, e);
        }

        return false;
    }

    /**
     * Creates a zero-length object under the exact key, replacing any object already stored there;
     * a bad path or any logged failure gives false.
     */
    public  boolean createNewFile(String file) {
        try {
            S3BucketMember s3File = new S3BucketMember(file);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
                return false;
            }

            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentLength(0);
            InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
            PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey(), emptyContent, objectMetadata);
            s3.putObject(putObjectRequest);

            return true;
        } catch (Exception e) {
            log.error("Failed to create new file " + file, e);
        }

        return false;
    }

    /**
     * Deletes the exact key only; a directory's marker can be removed this way, but objects
     * beneath it stay in place.
     */
    public  boolean deleteFile(String file) {
        try {
            S3BucketMember s3File = new S3BucketMember(file);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
                return false;
            }
            DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(s3File.getBucketName(), s3File.getMemberKey());
            s3.deleteObject(deleteObjectRequest);

            return true;
        } catch (Exception e) {
            log.error("Failed to delete file " + file, e);
        }

        return false;
    }

    /**
     * Uploads the local file's contents to the target key in one put request, with the SDK reading
     * the source file; failures are logged and give false.
     */
    public  boolean upload(File sourceFile, String targetLocation) {
        try {
            S3BucketMember s3File = new S3BucketMember(targetLocation);
            S3BucketMember s3TargetFile = new S3BucketMember(targetLocation);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null ||
                    s3TargetFile.bucketName == null || s3TargetFile.memberKey == null) {
                return false;
            }

            PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey(), sourceFile);
            s3.putObject(putObjectRequest);

            return true;
        } catch (Exception e) {
            log.error("Failed to copy file " + sourceFile + " to " + targetLocation, e);
        }

        return false;
    }

    /**
     * Server-side copy from the source key to the target key, which may be in another bucket, so
     * the data does not pass through this process.
     */
    public  boolean copyFile(String source, String target) {
        try {
            S3BucketMember s3File = new S3BucketMember(source);
            S3BucketMember s3TargetFile = new S3BucketMember(target);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null ||
                    s3TargetFile.bucketName == null || s3TargetFile.memberKey == null) {
                return false;
            }

            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(s3File.getBucketName(), s3File.getMemberKey(),
                    s3TargetFile.bucketName, s3TargetFile.memberKey);
            s3.copyObject(copyObjectRequest);

            return true;
        } catch (Exception e) {
            log.error("Failed to copy file " + source + " to " + target, e);
        }

        return false;
    }

    /**
     * Rename is copy then delete, so it is not atomic: if the copy fails nothing changes, but if
     * the delete fails the result is false and both objects exist.
     */
    public  boolean renameFile(String source, String target) {
        try {
            boolean copyOk = copyFile(source, target);
            if (!copyOk) {
                return false;
            }

            return deleteFile(source);
        } catch (Exception e) {
            log.error("Failed to rename file " + source + " to " + target, e);
        }
        return false;
    }

    public boolean hasWritePermissions(String file) {
        return hasPermissions(file, Permission.Write);
    }

    public boolean hasReadPermissions(String file) {
        return hasPermissions(file, Permission.Read);
    }

    /**
     * S3 has no execute permission, so execute is mapped to full control.
     */
    public boolean hasExecutePermissions(String file) {
        return hasPermissions(file, Permission.FullControl);
    }

    /**
     * A null permission is granted outright. Otherwise the object's ACL is read, and the first
     * grant holding the requested permission or full control returns true. When reading the ACL
     * fails, a key ending in a slash is accepted if a one-key listing under it finds anything, as
     * for a virtual directory; other keys log the error and give false.
     */
    public boolean hasPermissions(String file, Permission permission) {
        if (permission == null) {
            return true;
        }

        S3BucketMember s3File = new S3BucketMember(file);
        if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
            return false;
        }

        boolean isDirectory = s3File.getMemberKey().endsWith("/");
        try {
            AccessControlList acl = s3.getObjectAcl(s3File.getBucketName(), s3File.getMemberKey());
            if (acl != null) {
                List<Grant> grants = acl.getGrantsAsList();
                if (grants != null) {
                    Grant grant;
                    Permission aclPermission;
                    for (int i=0; i<grants.size(); i++) {
                        grant = grants.get(i);
                        aclPermission = grant.getPermission();
                        if (aclPermission == permission || aclPermission == Permission.FullControl) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (isDirectory) {
                ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
                listObjectsRequest.setBucketName(s3File.getBucketName());
                listObjectsRequest.setPrefix(s3File.getMemberKey());
                listObjectsRequest.withMaxKeys(1);
                try {
                    ObjectListing lastResult = s3.listObjects(listObjectsRequest);
                    List<S3ObjectSummary> objectSummaries = lastResult.getObjectSummaries();
                    if (objectSummaries != null && objectSummaries.size() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception ex) {
                    log.error("Failed to check existence of " + file, ex);
                }
                return false;
            } else {
                log.error("Failed to check existence of " + file, e);
            }
        }
        return false;
    }

    /**
     * Modification time in epoch milliseconds from the object's metadata, or -1 when the metadata
     * or its date is unavailable.
     */
    public long getLastModified(String file) {
        ObjectMetadata metadata = getObjectMetadata(file);
        if (metadata != null) {
            Date date = metadata.getLastModified();
            return date != null ? date.getTime() : -1;
        }

        return -1;
    }

    /**
     * Sets the date on the metadata object returned by getObjectMetadata and reports true whenever
     * that metadata was found.
     */
    public boolean setLastModified(String file, long lastModified) {
        ObjectMetadata metadata = getObjectMetadata(file);
        if (metadata != null) {
            metadata.setLastModified(new Date(lastModified));
            return true;
        }

        return false;
    }

    /**
     * Content length from the metadata, or -1 when the object cannot be read; an existing empty
     * object gives 0, so -1 and 0 mean different things.
     */
    public long getLength(String file) {
        ObjectMetadata metadata = getObjectMetadata(file);
        if (metadata != null) {
            return metadata.getContentLength();
        }

        return -1;
    }

    //for the last modified and length...
    protected ObjectMetadata getObjectMetadata(String file) {
        // Any failure, including a missing key, is logged and turned into null, which the three
        // callers above map to -1 or false.
        try {
            S3BucketMember s3File = new S3BucketMember(file);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
                return null;
            }

            return s3.getObjectMetadata(s3File.getBucketName(), s3File.getMemberKey());
        } catch (Exception e) {
            log.error("Failed to get object meta data for " + file, e);
        }

        return null;
    }

    /**
     * Builds an entry from the exact key's metadata: size, modification time or -1, and a name
     * that is the whole key when the key has no slash or ends in one, otherwise the part from the
     * last slash on, so a/b.txt gives /b.txt. The directory flag and directory path are not set,
     * and failures are logged and give null.
     */
    public XFileInfo getFileStatus(String filepath) {
        try {
            S3BucketMember s3File = new S3BucketMember(filepath);
            if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
                return null;
            }

            ObjectMetadata metaData = s3.getObjectMetadata(s3File.getBucketName(), s3File.getMemberKey());
            if (metaData == null) {
                return null;
            }

            XFileInfo xfileInfo = new XFileInfo();
            Date lastModified = metaData.getLastModified();
            long lastModifiedLong = lastModified != null ? lastModified.getTime() : -1;
            String key = s3File.getMemberKey();
            int index = key.lastIndexOf("/");
            if (index == -1
                    || index >= key.length() - 1) {

            } else {
                key = key.substring(index);
            }
            xfileInfo.setName(key);
            xfileInfo.setLastupdate(lastModifiedLong);
            xfileInfo.setSize(metaData.getContentLength());

            return xfileInfo;
		} catch (Exception e) {
            log.error("Failed to get file status for " + filepath, e);
		}
        return null;
    }

    public String getType() {
        return TYPE_S3;
    }

    /**
     * Copies size and time from an entry onto an S3File: a size of -1 and non-positive times count
     * as unknown and leave the file unchanged, while the directory flag is always copied. A null
     * entry changes nothing.
     */
    protected void updateS3File(S3File f, XFileInfo xfileInfo) {
        if (xfileInfo != null) {
            long length = xfileInfo.getSize();
            long lastUpdated = xfileInfo.getLastupdate();
            if (length != -1) {
                f.setLength(length);
            }
            if (lastUpdated > 0) {
                f.setLastModified(lastUpdated, true);
            }

            f.setDirectory(xfileInfo.isDirectory());
        }
    }

    public String getHomeDir() {
        return this.homeDir;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }


}
