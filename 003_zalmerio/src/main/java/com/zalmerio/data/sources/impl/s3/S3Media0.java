/*
 * Presents an Amazon S3 account as a file system whose paths have the form /bucket/key, working
 * through the AWS SDK client held in the shared s3 field. connect must succeed before any remote
 * operation, because those operations all call through that field; connect builds the client on a
 * helper thread and checks it with a bucket listing. S3BucketMember splits each path into bucket
 * and key, and most operations return false, null or -1 when either part is missing. A directory
 * is a key ending in a slash: either an empty marker object written by mkDir or mkDirs, or a
 * virtual prefix found by listing. getList turns delimited listings into XFileInfo entries, and
 * getFileList converts those entries to MediaFile.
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

public class S3Media0  {

	/**
	 * When false, getFileType treats any path without a directory marker object as a file and
	 * skips both the object check and the prefix listing.
	 */
	protected boolean checkForVirtualDirectories = true;

	protected String homeDir = "/";

	/**
	 * Client used by every remote call. It is null until connect's thread assigns it, and
	 * transient so Java serialization leaves it out.
	 */
	protected transient AmazonS3 s3;
	
	public static final String TYPE_S3 = "S3";
	
	protected static final Logger log = Logger.getLogger(S3Media.class);

	public boolean close() {
		return false;
	}

	/**
	 * Runs the client setup on a ConnectionThread and polls every 100 ms until that thread ends.
	 * Because timeout stays 0, the break never fires, so the call blocks until the thread
	 * finishes. An interrupt during sleep is swallowed and polling goes on. The result is read
	 * from the thread's flag after the thread has ended.
	 */
	public boolean connect(String accessKey, String secretKey) {
		ConnectionThread connectionThread = new ConnectionThread();
		connectionThread.accessKey = accessKey;
		connectionThread.secretKey = secretKey;
		
		connectionThread.start();

		long timeout = 0;
		long start = System.currentTimeMillis();
		while (connectionThread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (timeout > 0 && (System.currentTimeMillis() - start) > timeout) {
				break;
			}
		}

		return connectionThread.isConnectedInner;
	}
	
	/**
	 * Builds the client and tests the credentials with a bucket listing. isConnectedInner turns
	 * true as soon as the client exists and is reset to false if construction or the listing
	 * throws, so it stays true only after a successful listing. errorMessageInner keeps the
	 * exception message.
	 */
	class ConnectionThread extends Thread {
		
		String accessKey;
		String secretKey;
		
		boolean isConnectedInner = false;
		String errorMessageInner = null;
		
		public void run() {
			try {
				// Writes the outer s3 field, so the client stays assigned even when the listing
				// below fails.
				s3 = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
				if (s3 != null) {
					isConnectedInner = true;
				}
				
				ListBucketsRequest request = new ListBucketsRequest();
				
				s3.listBuckets(request);
				
			} catch (Exception e) {
				e.printStackTrace();
				errorMessageInner = e.getLocalizedMessage();
				isConnectedInner = false;
			}
		}

	}

	public boolean isConnected() {
		return true;
	}

	/**
	 * Converts the entries from getList into MediaFile objects under the given directory, then
	 * applies the filter again to the converted objects. getList filters only plain files, so this
	 * pass is where directory entries meet the filter. Returns null only when getList does.
	 */
	public MediaFile[] getFileList(String directory, FileFilter filenameFilter) {
		XFileInfo[] fileList = getList(directory, 0, filenameFilter);
		if (fileList == null) {
			return null;
		} else {
			List<MediaFile> list = new ArrayList<MediaFile>();

			for (int i = 0; i < fileList.length; i++) {
				MediaFile file = new MediaFile(directory, fileList[i].getName());
				file.setIsDirectory(fileList[i].isDirectory());
				file.setLength(fileList[i].getSize());
				file.setLastModified(fileList[i].getLastupdate());
				if (filenameFilter != null) {
					if (filenameFilter.accept(file)) {
						list.add(file);
					}
				} else {
					list.add(file);
				}
			}

			return list.toArray(new MediaFile[list.size()]);
		}
	}
	
	/**
	 * Turns each bucket into a directory entry with an empty name and a directory of "/" plus the
	 * bucket name, so bucket photos becomes /photos. Exceptions from listBuckets are not caught
	 * here.
	 */
	public XFileInfo[] getAllBuckets() {
		List<Bucket> buckets = s3.listBuckets();
		List<XFileInfo> xFileInfoList = new ArrayList<XFileInfo>();
		for (Bucket bucket : buckets) {
			XFileInfo xFileInfo = new XFileInfo();
			xFileInfo.setName("");
			String bucketName = "/" + bucket.getName();
			xFileInfo.setDirectory(bucketName);
			xFileInfo.setIsDirectory(true);
			xFileInfoList.add(xFileInfo);
		}
		return xFileInfoList.toArray(new XFileInfo[xFileInfoList.size()]);
	}
	
	/**
	 * False in this class, so getList follows every page at the default page size. A subclass
	 * returning true makes getList read one page of up to 10000 keys.
	 */
	public boolean isAdminMode() {
		return false;
	}

	/**
	 * A null, empty or "/" directory lists buckets. Otherwise the key gets a trailing slash so
	 * only children of that folder match, and the "/" delimiter makes S3 return direct files as
	 * object summaries and subfolders as common prefixes. For /photos/2020 the request uses bucket
	 * photos and prefix 2020/. The fileType argument is not read.
	 */
	public XFileInfo[] getList(String directory, int fileType, FileFilter filenameFilter) {
		// if root -> display all buckets
		if (directory == null || directory.length() == 0 || directory.equals("/")) {
			return getAllBuckets();
		} else {
			S3BucketMember s3File = new S3BucketMember(directory);
			String bucketName = s3File.getBucketName();
			String bucketKey = s3File.getMemberKey();

			ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request();
			if (isAdminMode()) {
				listObjectsRequest.withMaxKeys(10000);
			}
			listObjectsRequest.setBucketName(bucketName);
			if (bucketKey != null) {
				if (!bucketKey.endsWith("/")) {
					bucketKey = bucketKey + "/";
				}
				// getFileFilterPrefix returns null here, so nothing is appended unless an override
				// derives a prefix from the filter.
				String fileFilterPrefix = getFileFilterPrefix(filenameFilter);
				if (fileFilterPrefix != null && fileFilterPrefix.length() > 0) {
					bucketKey += fileFilterPrefix;
				}
				listObjectsRequest.setPrefix(bucketKey);
			}
			listObjectsRequest.withDelimiter("/");
			boolean done = false;

			List<XFileInfo> xFileInfoList = new ArrayList<XFileInfo>();

			// Names already added. The set is shared across pages, so an entry that appears again
			// on a later page is not listed twice.
			HashSet<String> list = new HashSet<String>();
			while (!done) {
				ListObjectsV2Result objectListing = s3.listObjectsV2(listObjectsRequest);
				updateXFileInfoList(bucketName, bucketKey, objectListing, xFileInfoList, list, filenameFilter);
				// The token is set before the truncation check so the next pass fetches the
				// following page. On the last page the token is null and goes unused.
				listObjectsRequest.setContinuationToken(objectListing.getNextContinuationToken());
				if (objectListing.isTruncated() && !isAdminMode()) {
					// more files to show
					done = false;
				} else {
					done = true;
				}
			}

			return xFileInfoList.toArray(new XFileInfo[xFileInfoList.size()]);
		}

	}
	
	/**
	 * Hook that narrows the listing prefix from the filter; null means no extra prefix.
	 */
	protected String getFileFilterPrefix(FileFilter filenameFilter) {
		return null;
	}

	/**
	 * Appends one page of a delimited listing to xFileInfoList: plain objects first, then common
	 * prefixes as directories, with xFileInfoNames used to drop duplicates. Every entry's
	 * directory is the bucket name with a leading slash, and each name is the full key, so a file
	 * in folder a/ is named a/b.txt.
	 */
	protected void updateXFileInfoList(String bucketName, String bucketKey, ListObjectsV2Result objectListing,
			List<XFileInfo> xFileInfoList, HashSet<String> xFileInfoNames, FileFilter filenameFilter) {
		String dir = bucketName;
		if (!dir.startsWith("/")) {
			dir = "/" + dir;
		}
		List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
		for (S3ObjectSummary s3ObjectSummary : summaries) {
			String objName = s3ObjectSummary.getKey();
			if (objName.endsWith("/") && objName.equals(bucketKey)) {
				// ignore the marker object of the listed directory itself
				continue;
			}
			// When no key is given (the bucket root), a nested key is cut back to its first
			// folder: a/b/c.txt becomes a/, while a/ and c.txt stay as they are.
			if (bucketKey == null || bucketKey.length() == 0) {
				int separator = objName.indexOf("/");
				if (separator != -1 && separator < objName.length() - 1) {
					objName = objName.substring(0, separator + 1);
				}
			} else {
				// Keys more than one level below the listed folder are skipped. For bucketKey x/,
				// the keys x/y.txt and x/y/ pass and x/y/z.txt is dropped. Keys that do not start
				// with the folder pass unchanged.
				String tmpKey = bucketKey;
				if (!tmpKey.endsWith("/")) {
					tmpKey = tmpKey + "/";
				}
				if (objName.startsWith(tmpKey)) {
					String rightPart = objName.substring(tmpKey.length());
					int separator = rightPart.indexOf("/");
					if (separator != -1 && separator < rightPart.length() - 1) {
						// nested deeper than the current location
						continue;
					}
				}
			}
			if (xFileInfoNames.contains(objName)) {
				// file already added 
				continue;
			}
			Date lastModificationDate = s3ObjectSummary.getLastModified();
			// A missing modification date becomes -1.
			long lastModified = lastModificationDate != null ? lastModificationDate.getTime() : -1;
			long size = s3ObjectSummary.getSize();
			boolean isDirectory = objName.endsWith("/");

			// Only keys without a trailing slash are added in this loop. Folder keys, including
			// names cut back at the root, are skipped here, and subfolders come from the common
			// prefixes below.
			if (!isDirectory) {
					// The name is recorded before the filter runs, so a rejected file still counts
					// as seen on later pages.
					xFileInfoNames.add(objName);
					if (filenameFilter != null) {
						// The filter is given a MediaFile built from this object's name, size and
						// date.
						MediaFile file = new MediaFile(dir, objName);
						file.setIsDirectory(objName.endsWith("/"));
						file.setLength(size);
						file.setLastModified(lastModified);
						if (filenameFilter != null) {
							if (!filenameFilter.accept(file)) {
								continue;
							}
						}
					}
					XFileInfo xFileInfo = new XFileInfo();
					xFileInfo.setName(objName);
					xFileInfo.setLastupdate(lastModified);
					xFileInfo.setSize(size);
					xFileInfo.setDirectory(dir);
					xFileInfo.setIsDirectory(isDirectory);
				xFileInfoList.add(xFileInfo);
			}
		}
		// Common prefixes are the subfolders the delimiter collapsed, each a full key ending in a
		// slash such as x/y/. They become directory entries with no size or date set.
		List<String> prefixes = objectListing.getCommonPrefixes();
		if (prefixes != null && prefixes.size() > 0) {
			for (int i = 0; i < prefixes.size(); i++) {
				String prefix = prefixes.get(i);
				if (!xFileInfoNames.contains(prefix)) {
					XFileInfo xFileInfo = new XFileInfo();
					xFileInfo.setName(prefix);
					xFileInfo.setDirectory(dir);
					xFileInfo.setIsDirectory(true);

					xFileInfoList.add(xFileInfo);
					xFileInfoNames.add(prefix);
				}
			}
		}
	}

	/**
	 * Returns 0 for a directory and 1 for a file or the host.
	 */
	public int getFileType(String file) {
		return getFileType(file, null);
	}

	/**
	 * Decides in this order: null gives 1; a trailing slash gives 0; a missing bucket or key gives
	 * 0; a marker object at key/ gives 0; an object at key gives 1; any object under key/ gives 0;
	 * anything else gives 1. Failures of the two existence checks are ignored and fall through to
	 * the next step, but a failure of the final listing propagates. The fileTypes map is not read.
	 */
	public int getFileType(String file, HashMap fileTypes) {
		if (file == null) {
			// host itself
			return 1;
		} else if (file.endsWith("/")) {
			return 0;
		} else {
			S3BucketMember s3File = new S3BucketMember(file);
			String bucketName = s3File.getBucketName();
			String bucketKey = s3File.getMemberKey();
			if (bucketName == null || bucketKey == null) {
				return 0;
			}
			String newBucketKey = bucketKey;
			if (!newBucketKey.endsWith("/")) {
				newBucketKey += "/";
			}
			try {
				if (s3.doesObjectExist(s3File.getBucketName(), newBucketKey)) {
					// directory
					return 0;
				}
			} catch (Exception e) {
			}
			if (!checkForVirtualDirectories) {
				return 1;
			}

			try {
				if (s3.doesObjectExist(s3File.getBucketName(), bucketKey)) {
					// file exists
					return 1;
				}
			} catch (Exception e) {
			}

			if (!bucketKey.endsWith("/")) {
				bucketKey += "/";
			}
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
			listObjectsRequest.setBucketName(bucketName);
			listObjectsRequest.setPrefix(bucketKey);
			listObjectsRequest.withMaxKeys(1);
			ObjectListing objectListing = s3.listObjects(listObjectsRequest);
			List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
			if (summaries != null && summaries.size() > 0) {
				// "virtual" directory
				return 0;
			} else {
				// no such object...
				return 1;
			}
		}
	}

	/**
	 * Reads up to maxReadSize bytes from the start of the object in one read call, which may
	 * return fewer, and counts bytes whose char value is below 9. The file is binary once more
	 * than maxBinaryChars such bytes are seen. Bytes are signed, so values 128 to 255 become chars
	 * above 65000 and are not counted. An object that cannot be opened yields false, and an
	 * IOException yields true.
	 */
	public boolean isBinaryFile(String file, int maxReadSize, int maxBinaryChars) throws IOException {
		boolean result = false;
		int binaryCntr = 0;
		InputStream s3ois = null;
		try {
			s3ois = open(file, 0);
			if (s3ois != null) {
				byte[] bytes = new byte[maxReadSize];
				int readBytes = s3ois.read(bytes, 0, maxReadSize);
				char c;
				for (int i = 0; !result && bytes != null && i < readBytes; i++) {
					c = (char) bytes[i];
					int cValue = c;
					if (cValue < 9)
						binaryCntr++;
					if (binaryCntr > maxBinaryChars)
						break;
				}
				result = binaryCntr > maxBinaryChars;
			}
			return result;
		} catch (IOException ex) {
			// any IO exception -> cannot determine if the file is binary or not -> treat it as binary
			log.error("Cannot check if " + file + " is binary. ", ex);
			return true;
		} finally {
			if (s3ois != null) {
				try {
					s3ois.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Returns the object's content stream, which the caller must close. When startPosition is
	 * above 0, a range request reads from that byte to the end. Returns null when the path lacks a
	 * bucket or key, and SDK errors propagate.
	 */
	public InputStream open(String file, long startPosition) {
		S3BucketMember s3File = new S3BucketMember(file);
		if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
			return null;
		}
		GetObjectRequest s3ObjectRequest = new GetObjectRequest(s3File.getBucketName(), s3File.getMemberKey());
		if (startPosition > 0) {
			s3ObjectRequest = s3ObjectRequest.withRange(startPosition);
		}
		S3Object s3Object = s3.getObject(s3ObjectRequest);

		return s3Object.getObjectContent();
	}

	/**
	 * First fetches the object itself and closes it at once. If the fetch throws, a one-key
	 * listing looks for any object under key/, so a folder with contents but no marker still
	 * exists. An empty key keeps an empty prefix, which then matches any object in the bucket.
	 */
	public boolean exists(String file) {
		// true if directory or file exists
		S3BucketMember s3File = new S3BucketMember(file);
		if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
			return false;
		} else {
			// first let's check if this is a single file
			try {
				GetObjectRequest request = new GetObjectRequest(s3File.getBucketName(), s3File.getMemberKey());
				S3Object s3Object = s3.getObject(request);
				if (s3Object == null) {
					return false;
				} else {
					try {
						s3Object.close();
					} catch (IOException e) {
					}
					return true;
				}
			} catch (Exception ex) {
				// if get object fails then we need to check for folder existence
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
				listObjectsRequest.setBucketName(s3File.getBucketName());
				String prefix = s3File.getMemberKey();
				listObjectsRequest.setPrefix(prefix.isEmpty() || prefix.endsWith("/") ? prefix : prefix + "/");
				listObjectsRequest.withMaxKeys(1);
				try {
					ObjectListing objectListing = s3.listObjects(listObjectsRequest);
					List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
					if (summaries != null && summaries.size() > 0) {
						return true;
					}
				} catch (Exception ex1) {
					log.error("Failed to check existence of " + file, ex1);
				}
			}
		}
		return false;
	}

	/**
	 * Writes an empty marker object for the key and then for each ancestor, deepest first. For key
	 * x/y/z it puts x/y/z/, then x/y/, then x/, and returns once no slash is left after trimming.
	 * On any failure it logs and returns false, and markers already written stay in place.
	 */
	public boolean mkDirs(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			String parentName = s3File.getMemberKey();
			if (parentName == null) {
				return false;
			}

			while (s3File.getBucketName() != null && parentName != null && parentName.length() > 0) {
				ObjectMetadata s3ObjectMetaData = new ObjectMetadata();
				// Content length is set explicitly because the empty stream carries no length of
				// its own.
				s3ObjectMetaData.setContentLength(0L);
				InputStream s3ObjectEmptyStream = new ByteArrayInputStream(new byte[0]);
				String bucketKey = parentName;
				if (!bucketKey.endsWith("/")) {
					bucketKey += "/";
				}
				PutObjectRequest s3Request = new PutObjectRequest(s3File.getBucketName(), bucketKey,
						s3ObjectEmptyStream, s3ObjectMetaData);

				s3.putObject(s3Request);

				if (parentName.endsWith("/")) {
					parentName = parentName.substring(0, parentName.length() - 1);
				}
				int separator = parentName.lastIndexOf("/");
				if (separator <= 0) {
					return true;
				} else {
					parentName = parentName.substring(0, separator);
				}

			}

			return true;
		} catch (Exception ex) {
			log.error("Failed to create directories " + file, ex);
			return false;
		}
	}

	/**
	 * Creates one marker object by appending a slash to the key and creates no parents. A key that
	 * already ends in a slash gets a second slash.
	 */
	public boolean mkDir(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
				return false;
			}
			ObjectMetadata s3ObjectMetaData = new ObjectMetadata();
			s3ObjectMetaData.setContentLength(0L);
			InputStream s3ObjectEmptyStream = new ByteArrayInputStream(new byte[0]);
			PutObjectRequest s3Request = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey() + "/",
					s3ObjectEmptyStream, s3ObjectMetaData);

			s3.putObject(s3Request);

			return true;
		} catch (Exception ex) {
			log.error("Failed to create directories " + file, ex);
			return false;
		}
	}

	/**
	 * Puts an empty object at the exact key, which replaces any object already stored there.
	 */
	public boolean createNewFile(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
				return false;
			}
			ObjectMetadata s3ObjectMetaData = new ObjectMetadata();
			s3ObjectMetaData.setContentLength(0L);
			InputStream s3ObjectEmptyStream = new ByteArrayInputStream(new byte[0]);
			PutObjectRequest s3Request = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey(),
					s3ObjectEmptyStream, s3ObjectMetaData);

			s3.putObject(s3Request);

			return true;
		} catch (Exception ex) {
			log.error("Failed to create new file " + file, ex);
			return false;
		}
	}

	/**
	 * Deletes only the exact key, so a folder's contents are not removed. Returns true whenever
	 * the call does not throw.
	 */
	public boolean deleteFile(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
				return false;
			}
			DeleteObjectRequest s3Request = new DeleteObjectRequest(s3File.getBucketName(), s3File.getMemberKey());

			s3.deleteObject(s3Request);

			return true;
		} catch (Exception ex) {
			log.error("Failed to delete file " + file, ex);
			return false;
		}
	}
	
	/**
	 * Puts the local file's contents at the key parsed from destDirectory, so that path must name
	 * the target object itself. Any exception is logged and gives false.
	 */
	public boolean upload(File sourceLocalFile, String destDirectory) {
		try {			
			S3BucketMember s3File = new S3BucketMember(destDirectory);
			S3BucketMember targetS3File = new S3BucketMember(destDirectory);

			if (s3File.getBucketName() == null || s3File.getMemberKey() == null || targetS3File.bucketName == null
					|| targetS3File.memberKey == null) {
				return false;
			}
			
			PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(),
					s3File.getMemberKey(), sourceLocalFile);
			
			s3.putObject(putObjectRequest);
			
			return true;
		} catch (Exception ex) {
			log.error("Failed to copy file " + sourceLocalFile + " to " + destDirectory, ex);
		}
		return false;
	}

	/**
	 * Server-side copy from one bucket and key to another. Returns false on a missing path part or
	 * any SDK exception.
	 */
	public boolean copyFile(String file, String targetFile) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			S3BucketMember targetS3File = new S3BucketMember(targetFile);

			if (s3File.getBucketName() == null || s3File.getMemberKey() == null || targetS3File.bucketName == null
					|| targetS3File.memberKey == null) {
				return false;
			}
			CopyObjectRequest s3Request = new CopyObjectRequest(s3File.getBucketName(), s3File.getMemberKey(),
					targetS3File.bucketName, targetS3File.memberKey);

			s3.copyObject(s3Request);

			return true;
		} catch (Exception ex) {
			log.error("Failed to copy file " + file + " to " + targetFile, ex);
			return false;
		}
	}

	/**
	 * S3 has no rename, so this copies and then deletes the source. If the copy fails nothing is
	 * deleted; if the delete fails the copy remains and false is returned.
	 */
	public boolean renameFile(String file, String targetFile) {
		try {
			boolean result = copyFile(file, targetFile);
			if (!result) {
				return false;
			} else {
				result = deleteFile(file);
				return result;
			}
		} catch (Exception ex) {
			log.error("Failed to rename file " + file + " to " + targetFile, ex);
			return false;
		}
	}

	public boolean hasWritePermissions(String file) {
		return hasPermissions(file, Permission.Write);
	}

	public boolean hasReadPermissions(String file) {
		return hasPermissions(file, Permission.Read);
	}

	/**
	 * Execute is mapped to FullControl.
	 */
	public boolean hasExecutePermissions(String file) {
		return hasPermissions(file, Permission.FullControl);
	}

	/**
	 * Returns true when any grant in the object's ACL has the requested permission or FullControl;
	 * only each grant's permission is compared, not its grantee. A null permission always passes.
	 * If reading the ACL fails for a key ending in a slash, the result is whether any object lies
	 * under that prefix; other failures are logged and give false.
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
			AccessControlList accessControlList = s3.getObjectAcl(s3File.getBucketName(), s3File.getMemberKey());

			if (accessControlList != null) {
				List<Grant> grantsList = accessControlList.getGrantsAsList();
				if (grantsList != null) {
					for (int i = 0; i < grantsList.size(); i++) {
						Grant grant = grantsList.get(i);
						Permission tmpPermission = grant.getPermission();
						if (tmpPermission == permission || tmpPermission == Permission.FullControl) {
							return true;
						}
					}
				}
			}
		} catch (Exception ex) {
			if (isDirectory) {
				// if get object fails then we need to check for folder existence
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
				listObjectsRequest.setBucketName(s3File.getBucketName());
				listObjectsRequest.setPrefix(s3File.getMemberKey());
				listObjectsRequest.withMaxKeys(1);
				try {
					ObjectListing objectListing = s3.listObjects(listObjectsRequest);
					List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
					if (summaries != null && summaries.size() > 0) {
						return true;
					}
				} catch (Exception ex1) {
					log.error("Failed to check existence of " + file, ex1);
				}
			} else {
				log.error("Failed to check existence of " + file, ex);
			}
		}
		return false;
	}

	/**
	 * Reads the date from metadata fetched by getObjectMetadata. Returns -1 when the metadata
	 * cannot be read or has no date.
	 */
	public long getLastModified(String file) {
		ObjectMetadata s3ObjectMetaData = getObjectMetadata(file);
		if (s3ObjectMetaData != null) {
			Date lastModifiedDate = s3ObjectMetaData.getLastModified();
			if (lastModifiedDate != null) {
				return lastModifiedDate.getTime();
			}
		}
		return -1;
	}

	public boolean setLastModified(String file, long time) {
		ObjectMetadata s3ObjectMetaData = getObjectMetadata(file);
		if (s3ObjectMetaData != null) {
			s3ObjectMetaData.setLastModified(new Date(time));
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the metadata cannot be read.
	 */
	public long getLength(String file) {
		ObjectMetadata s3ObjectMetaData = getObjectMetadata(file);
		if (s3ObjectMetaData != null) {
			return s3ObjectMetaData.getContentLength();
		}
		return -1;
	}

	/**
	 * Gets the metadata through a full GetObject and closes the object right away to release its
	 * content stream. Any failure, including a missing key, is logged and gives null.
	 */
	protected ObjectMetadata getObjectMetadata(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
				return null;
			}
			GetObjectRequest request = new GetObjectRequest(s3File.getBucketName(), s3File.getMemberKey());

			S3Object s3Object = s3.getObject(request);
			if (s3Object == null) {
				return null;
			} else {
				ObjectMetadata s3ObjectMetadata = s3Object.getObjectMetadata();
				try {
					s3Object.close();
				} catch (IOException e) {
				}
				return s3ObjectMetadata;
			}
		} catch (Exception ex) {
			log.error("Failed to get object meta data for " + file, ex);
		}
		return null;
	}

	/**
	 * Builds an XFileInfo from the object's metadata. The name is cut at the last slash and keeps
	 * that slash, so key a/b.txt gives /b.txt, while a key ending in a slash such as a/ keeps its
	 * full form. Neither the directory nor the directory flag is set here.
	 */
	public XFileInfo getFileStatus(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null) {
				return null;
			}
			GetObjectRequest request = new GetObjectRequest(s3File.getBucketName(), s3File.getMemberKey());

			S3Object s3Object = s3.getObject(request);
			if (s3Object == null) {
				return null;
			} else {
				ObjectMetadata s3ObjectMetaData = s3Object.getObjectMetadata();
				try {
					s3Object.close();
				} catch (IOException e) {
				}
				if (s3ObjectMetaData == null) {
					return null;
				}
				XFileInfo xFileInfo = new XFileInfo();
				Date lastModified = s3ObjectMetaData.getLastModified();
				long lastModifiedLong = lastModified != null ? lastModified.getTime() : -1;

				String key = s3File.getMemberKey();
				int separator = key.lastIndexOf("/");
				if (separator != -1 && separator < key.length() - 1) {
					key = key.substring(separator);
				}
				xFileInfo.setName(key);
				xFileInfo.setLastupdate(lastModifiedLong);
				xFileInfo.setSize(s3ObjectMetaData.getContentLength());
				return xFileInfo;
			}
		} catch (Exception ex) {
			log.error("Failed to get file status for " + file, ex);
		}
		return null;
	}

	public String getType() {
		return TYPE_S3;
	}

	/**
	 * Copies size, date and directory flag onto the S3File. A size of -1 and any date not above 0
	 * are skipped, so the -1 used for unknown values never overwrites stored ones. Null info
	 * leaves the S3File unchanged.
	 */
	protected void updateS3File(S3File s3File, XFileInfo xFileInfo) {
		if (xFileInfo != null) {
			long length = xFileInfo.getSize();
			long lastModified = xFileInfo.getLastupdate();
			if (length != -1) {
				s3File.setLength(length);
			}
			if (lastModified > 0) {
				s3File.setLastModified(lastModified, true);
			}
			s3File.setDirectory(xFileInfo.isDirectory());
		}
	}

	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

}
