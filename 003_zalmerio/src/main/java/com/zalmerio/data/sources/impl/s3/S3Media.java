/*
 * Presents Amazon S3 as file-like media by mapping "/bucket/key" paths onto S3 client calls for
 * listing, type and existence checks, metadata, reading, writing, copying, renaming, deleting and
 * ACL checks. connect builds the client on a background thread that is bounded by a timeout, and
 * every other S3 call depends on the s3 field it fills. getList builds a "/"-delimited
 * ListObjectsV2Request and pages through it, turning each page into XFileInfo entries through
 * updateXFileInfoList. When the directory or the filter's name pattern holds a "{date," marker, it
 * first renders the filter's minimum date into a key prefix and can advance that date through
 * updateTime when a pass finds nothing. The per-listing progress (withStartKeyMode, pattern,
 * minDateCalendar, manuallyUpdatedTime) lives in instance fields that calls share.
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
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.DatePatternFilter;
import zalmerio.eye.data.util.ExternalMediaDirPaternFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.AbstractExternalMedia;

/**
 * getList and its helpers keep their progress in instance fields rather than locals, so two
 * listings running at once on one instance would overwrite each other's date cursor and mode
 * flags.
 */
public class S3Media extends AbstractExternalMedia implements Media, Status {

	private static final long serialVersionUID = -6759007861414917283L;

	protected JobStatus s3Status;

	/**
	 * When false, getFileType reports a key as a file as soon as no "key/" marker object exists,
	 * skipping the direct key lookup and the one-object listing.
	 */
	protected boolean checkForVirtualDirectories = true;

	/**
	 * Loaded from "media.s3.writeDebug" on each connect; when true, the trace messages below are
	 * written at error level so they show regardless of the logger's threshold.
	 */
	protected boolean writeDebug = false;

	/**
	 * Stops admin-mode paging once more files than this have been accepted. The check runs after
	 * each page, so one extra page can overshoot it. A configured -1 becomes Integer.MAX_VALUE.
	 */
	protected int adminMaxFilesCount = Integer.MAX_VALUE;

	/**
	 * Page limit for admin-mode listing, read from "media.s3.admin.maxSegmenetsCount" (spelled
	 * that way in configuration); -1, the default, becomes Integer.MAX_VALUE.
	 */
	protected int adminMaxSegmentsCount = Integer.MAX_VALUE;

	protected String homeDir = "/";

	/**
	 * Only the constructor sets this to false; acceptedByFilter sets it to true the first time it
	 * sees an ExternalMediaDirPaternFilter, and it stays true after that.
	 */
	protected boolean isResponseFiltered ;

	/**
	 * Set when a start-key listing accepts a file, or when the admin date-probe path in getList
	 * returns its result (even a null one).
	 */
	protected boolean isMediaSuppliedFiles;

	/**
	 * Transient, so a deserialized instance has no client until connect runs again.
	 */
	protected transient AmazonS3 s3;

	/**
	 * Created lazily by acceptedByFilter and reused across directory checks.
	 */
	private DatePatternFilter datePatternFilter;

	/**
	 * Date cursor rendered into key prefixes by extractDateFromParser. It starts at the current
	 * time, is loaded from the DateFilter minimum, and moves forward one unit at a time in
	 * updateTime.
	 */
	private Calendar minDateCalendar;

	/**
	 * Cleared at the start of each getList call that has a key; true when the request carries a
	 * StartAfter. While it is true, updateXFileInfoList keeps entries that the filter rejects.
	 */
	private boolean withStartKeyMode = false;

	/**
	 * Set by init; when present and not in admin mode, getList resumes listing after this path.
	 */
	private File startAfterRef = null;

	/**
	 * Last SimpleDateFormat pattern seen by extractDateFromParser or loadFileFilter. updateTime
	 * reads it to choose whether to step by day, month or year.
	 */
	private String pattern;

	/**
	 * Once true, getStartAfterKeyByDate no longer reloads the calendar from the DateFilter, so the
	 * steps made by updateTime are kept.
	 */
	private boolean manuallyUpdatedTime = false;

	public final static String TYPE_S3 = "S3";

	/**
	 * Logs under the AbstractExternalMedia category, so messages from this class share that
	 * logger's configuration.
	 */
	protected final static Logger log = Logger.getLogger(AbstractExternalMedia.class);

	/**
	 * Presence of this text in the directory or the name pattern switches getList to the
	 * date-derived start key path.
	 */
	private static final CharSequence DATE_PATTERN_PREFIX = "{date,";

	/**
	 * The calendar starts at the current time; it keeps that value until a DateFilter minimum is
	 * loaded.
	 */
	public S3Media() {
		s3Status = new JobStatus();
		isResponseFiltered = false;
		minDateCalendar = Calendar.getInstance();
	}

	/**
	 * Not supported by this media: returns false without touching S3 or the target file.
	 */
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol,
			long dataToFetch) {
		return false;
	}

	/**
	 * Returns false and leaves the s3 client and connection flag as they are.
	 */
	public boolean close() {
		return false;
	}

	/**
	 * Reconnects with the account already held in the inherited field.
	 */
	public boolean connect() {
		return connect(account);
	}

	/**
	 * The cast throws ClassCastException for any Account that is not an S3Account. A disabled
	 * account returns false before configuration is read, leaving isConnected unchanged.
	 */
	public boolean connect(Account account) {
		setAccount((S3Account) account);
		if (!account.isEnabled())
			return false;
		writeDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.s3.writeDebug",
				false);
		adminMaxFilesCount = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("media.s3.admin.maxFilesCount", 1000);
		// -1 in configuration means no file limit; any other value, including 0, is used as is.
		if (adminMaxFilesCount == -1)
			adminMaxFilesCount = Integer.MAX_VALUE;
		adminMaxSegmentsCount = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("media.s3.admin.maxSegmenetsCount", -1);
		if (adminMaxSegmentsCount == -1)
			adminMaxSegmentsCount = Integer.MAX_VALUE;
		S3Account s3Account = getAccount();
		String accessKey = s3Account.getAccessKey();
		String secretKey = s3Account.getSecretKey();
		// Publishes progress through the inherited jobStatus while the connection is made.
		jobStatus.setCurrentStatus(new StringBuilder("Connecting to: ").append(s3Account.getAccountName()).toString());
		// establish connection in a thread.
		ConnectionThread connectionThread = new ConnectionThread();
		// Fields are assigned before start(), and Thread.start makes these writes visible inside
		// run.
		connectionThread.accessKey = accessKey;
		connectionThread.secretKey = secretKey;
		// Start thread and wait until time out is exceeded.
		connectionThread.start();
		// Polls every 100 ms. A timeout of 0 or below never breaks the loop, so the call then
		// waits for the thread however long it takes. An interrupt during sleep is ignored and
		// polling continues.
		long start = System.currentTimeMillis();
		long connectionTimeout = getConnectionTimeout();
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting connect for ").append(account.getAccountName())
					.append(" , connectionTimeout = ").append(connectionTimeout).append(" , isAdminMode=")
					.append(isAdminMode()).toString());
		while (connectionThread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (connectionTimeout > 0 && (System.currentTimeMillis() - start) > connectionTimeout) {
				break;
			}
		}
		// If the thread is still alive after the timeout, interrupt it.
		if (connectionThread.isAlive()) {
			// interrupt only signals the thread; a call already in progress may still finish and
			// store a client in s3 after this method has reported failure.
			connectionThread.interrupt();
			log.error(new StringBuilder("S3Media - Failed to connect to AWS S3 bucket ")
					.append(account.getAccountName()).append(" - timeout (").append(connectionTimeout)
					.append(") exceeded").toString(), new Exception());
			isConnected = false;
			errorMessage = new StringBuilder("Failed to connect AWS to S3 bucket ").append(account.getAccountName())
					.append(" - timeout (").append(connectionTimeout).append(") exceeded").toString();
			return isConnected;
		}
		// copy connection results to global variables.
		isConnected = connectionThread.isConnectedInner;
		errorMessage = connectionThread.errorMessageInner;
		if (writeDebug)
			log.error(new StringBuilder("S3Media - s3 debug account ").append(account.getAccountName())
					.append(isConnected ? "connected" : "Not Connected").append(" , with errorMessage ")
					.append(errorMessage).append(" , connectionTimeout = ").append(connectionTimeout).toString());

		return isConnected;
	}

	/**
	 * Builds the client and probes it with listBuckets; connect reads the outcome from
	 * isConnectedInner and errorMessageInner once the thread ends.
	 */
	class ConnectionThread extends Thread {

		String accessKey;

		String secretKey;

		boolean isConnectedInner = false;

		String errorMessageInner = null;

		public void run() {
			try {
				// isConnectedInner becomes true as soon as the client exists, and is reset to
				// false in the catch if the probe throws, so a true result means the probe call
				// returned.
				s3 = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
				if (s3 != null)
					isConnectedInner = true;
				// Second try to test connection.
				s3.listBuckets(new ListBucketsRequest());
			} catch (Exception e) {
				errorMessageInner = e.getLocalizedMessage();
				isConnectedInner = false;
				log.error(new StringBuilder("S3Media - Failed to connect to AWS S3 bucket ")
						.append(account.getAccountName()).toString(), e);
			}
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Wraps getList with mode 0 and no filter configuration, which skips the date start-key path.
	 * Each XFileInfo becomes a MediaFile under the requested directory, and the filter is applied
	 * again here.
	 */
	public MediaFile[] getFileList(String directory, FileFilter fileFilter) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting getFileList for ").append(directory)
					.append(" , fileFilter = ").append(fileFilter).toString());
		XFileInfo[] xFileInfos = getList(directory, 0, fileFilter, null);
		if (xFileInfos != null) {
			List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
			for (int i = 0; i < xFileInfos.length; i++) {
				MediaFile mediaFile = new MediaFile(directory, xFileInfos[i].getName());
				mediaFile.setIsDirectory(xFileInfos[i].isDirectory());
				mediaFile.setLength(xFileInfos[i].getSize());
				mediaFile.setLastModified(xFileInfos[i].getLastupdate());
				// Second filter pass; it drops entries that updateXFileInfoList kept because of
				// start-key mode.
				if (fileFilter == null || fileFilter.accept(mediaFile)) {
					mediaFiles.add(mediaFile);
				}
			}
			if (writeDebug)
				log.error(new StringBuilder("S3Media - ending getFileList for ").append(directory)
						.append(" , fileFilter = ").append(fileFilter).append(" , files count ").append(mediaFiles.size())
						.toString());
			return mediaFiles.toArray(new MediaFile[mediaFiles.size()]);
		}
		if (writeDebug)
			log.error(new StringBuilder("S3Media - ending getFileList for ").append(directory)
					.append(" , fileFilter = ").append(fileFilter).append(" , No Files ").toString());
		return null;
	}

	/**
	 * Each bucket becomes a directory entry with an empty name and directory "/bucketName". The s3
	 * field must already be set by connect.
	 */
	public XFileInfo[] getAllBuckets() {
		if (writeDebug)
			log.error("S3Media - starting getAllBuckets");
		List<Bucket> buckets = s3.listBuckets();
		List<XFileInfo> list = new ArrayList<XFileInfo>();
		for (Bucket bucket : buckets) {
			XFileInfo file = new XFileInfo();
			file.setName("");
			String name = new StringBuilder("/").append(bucket.getName()).toString();
			file.setDirectory(name);
			file.setIsDirectory(true);
			list.add(file);
		}
		if (writeDebug)
			log.error(new StringBuilder("S3Media - end getAllBuckets with number of buckets = ").append(list.size())
					.toString());
		return list.toArray(new XFileInfo[list.size()]);
	}

	/**
	 * The mode argument is only logged. A null, empty or "/" directory lists buckets. Otherwise
	 * the directory is split into bucket and key and listed one level deep through S3's "/"
	 * delimiter, with the prefix narrowed by a resume path, a date-derived start key or the
	 * filter's literal prefix. Pages are gathered in a loop that can also move the date window
	 * forward.
	 */
	public XFileInfo[] getList(String directory, int mode, FileFilter fileFilter,
			FileFilterConfiguration fileFilterConfiguration) {
		if (writeDebug) {
			log.error(new StringBuilder("S3Media - starting getList for directory ").append(directory)
					.append(" , mode = ").append(mode).append(" , fileFilter = ").append(fileFilter)
					.append(" , ").append(isAdminMode()).toString());
		}
		if (directory != null && directory.length() != 0 && !directory.equals("/")) {
			S3BucketMember member = new S3BucketMember(directory);
			String bucketName = member.getBucketName();
			String key = member.getMemberKey();
			ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request();
			// Admin mode asks for up to 10000 keys per page; otherwise the S3 default page size
			// applies.
			if (isAdminMode())
				listObjectsRequest.withMaxKeys(10000);
			listObjectsRequest.setBucketName(bucketName);
			// With "/" as the delimiter, S3 returns deeper keys as common prefixes, so only one
			// level of the tree comes back as objects.
			listObjectsRequest.withDelimiter("/");
			String startAfter = null;
			NameExpression nameExpression = null;
			// Reset on each call so a previous listing's mode does not carry over.
			withStartKeyMode = false;
			// A null key means the directory is the bucket root; then no prefix is set and the
			// whole top level is listed.
			if (key != null) {
				boolean checkDir = false;
				// The trailing "/" makes the prefix match only children, e.g. "logs" becomes
				// "logs/" and no longer matches "logs2/x".
				if (!key.endsWith("/"))
					key += "/";
				//Check if there is a startAfterKeyValue
				if (startAfterRef != null && !isAdminMode()) {
					// Resume mode: S3 starts the listing after the key converted from the stored
					// resume path.
					startAfter = createStartAfterRefPrefix(startAfterRef, bucketName, key);
					listObjectsRequest.setStartAfter(startAfter);
					withStartKeyMode = true;
				} else {
					XFileInfo[] xFilesInfos = null;
					// A LogFileFilter supplies a file-name expression; an
					// ExternalMediaDirPaternFilter supplies a directory expression and sets
					// checkDir.
					if (fileFilter instanceof LogFileFilter) {
						nameExpression = ((LogFileFilter) fileFilter).getExpCheck();
					} else if (fileFilter instanceof ExternalMediaDirPaternFilter) {
						checkDir = true;
						nameExpression = ((ExternalMediaDirPaternFilter) fileFilter).getExpCheck();
					}
					String startAfterKey = null;
					// getPathFromNameExpression returns "" for a null expression, so only a real
					// "{date," marker enters this branch.
					if (directory.contains(DATE_PATTERN_PREFIX)
							|| getPathFromNameExpression(nameExpression, checkDir).contains(DATE_PATTERN_PREFIX)) {
						if (fileFilterConfiguration != null) {
							startAfterKey = getStartAfterKeyByDate(nameExpression, fileFilterConfiguration, key);
							if (startAfterKey != null && listObjectsRequest != null) {
								// sendRequestForKey changes the shared request: it sets the prefix
								// and a max-keys value of 10 in admin mode or 1000 otherwise. That
								// max-keys value stays on the request for the main listing below.
								xFilesInfos = sendRequestForKey(listObjectsRequest, key + startAfterKey, bucketName,
										member.getMemberKey(), nameExpression, fileFilterConfiguration);
								// Admin mode stops after this probe and returns its entries, which
								// are null when nothing was found.
								if (isAdminMode()) {
									isMediaSuppliedFiles = true;
									return xFilesInfos;
								}
							}
						}
						if (xFilesInfos != null) {
							// After sorting, the first entry's name becomes the StartAfter, and S3
							// lists only keys after that one.
							Arrays.sort(xFilesInfos);
							if (xFilesInfos != null && startAfterKey != null && !startAfterKey.isEmpty()) {
								listObjectsRequest.withStartAfter(xFilesInfos[0].getName());
								withStartKeyMode = true;
							}
						}
						key = extractPrefixFromKey(key);
						// For directory filters, the rendered date path extends the prefix, e.g.
						// "logs/" plus a rendered "year/month/" segment.
						if (checkDir && startAfterKey != null)
							key += startAfterKey;
					}
				}
				// Without a start key, the literal head of the log name pattern narrows the
				// prefix, e.g. "logs/" plus "app_" from "app_{0}".
				if (!withStartKeyMode) {
					String filterPrefix = getFileFilterPrefix(fileFilter);
					if (filterPrefix != null)
						key += filterPrefix;
				}
				else if (fileFilter instanceof ExternalMediaDirPaternFilter && startAfter != null)
					key = extractPrefixFromKeyAndStartAfter(key, startAfter);
				listObjectsRequest.setPrefix(key);
			}
			List<XFileInfo> list = new ArrayList<XFileInfo>();
			// Shared across pages so a name seen on an earlier page is not added twice.
			HashSet<String> children = new HashSet<String>();
			if (writeDebug) {
				log.error(new StringBuilder("S3Media - starting list request for directory ").append(directory)
						.append(" ,bucketName=").append(bucketName).append(" , key=").append(key)
						.append(" , max keys = ").append(listObjectsRequest.getMaxKeys()).append(" , prefix = ")
						.append(listObjectsRequest.getPrefix()).append(" , ").append(isAdminMode()).toString());
			}
			int count = 0;
			int seg = 0;
			ListObjectsV2Result result;
			boolean foundContinuation = false;
			// Outside admin mode, the loop runs while S3 reports more pages or a date advance is
			// pending. In admin mode it also needs count <= adminMaxFilesCount and seg <=
			// adminMaxSegmentsCount after each page. With a segment limit of 2, for example, pages
			// 1 and 2 continue and page 3 ends the loop, so up to limit + 1 pages are read.
			do {
				long startTime = System.currentTimeMillis();
				result = s3.listObjectsV2(listObjectsRequest);
				if (log.isInfoEnabled())
					log.info(new StringBuilder("s3 request time(MS): ").append(System.currentTimeMillis() - startTime)
							.append(" | with perfix: ").append(key).toString());
				// count is cumulative and counts files only; directory entries from common
				// prefixes are not included.
				count += updateXFileInfoList(bucketName, key, result, list, children, fileFilter);
				// In start-key mode with a filter configuration, a run with no files so far moves
				// the date window forward instead of ending.
				foundContinuation = withStartKeyMode && count == 0 && fileFilterConfiguration != null;
				if (withStartKeyMode && foundContinuation) {
					// The StartAfter is dropped and the prefix is rebuilt from the member key plus
					// the next date. updateTime returns false once the calendar reaches the
					// current time or the pattern has no d, M or y, and that stops further
					// advances.
					listObjectsRequest.setStartAfter(null);
					if (pattern == null)
						nameExpression = loadFileFilter(fileFilter, fileFilterConfiguration);
					foundContinuation = updateTime(pattern);
					key = member.getMemberKey();
					key += getStartAfterKeyByDate(nameExpression, fileFilterConfiguration, key);
					listObjectsRequest.setPrefix(key);
				}
				// The next page follows the token from the page just read; a null token on the
				// last page leaves the request without one.
				listObjectsRequest.setContinuationToken(result.getNextContinuationToken());
				seg++;
			} while ((!isAdminMode() || (count <= adminMaxFilesCount && seg <= adminMaxSegmentsCount))
					&& (result.isTruncated() || foundContinuation));
			if (writeDebug) {
				log.error(new StringBuilder("S3Media - end getList for directory ").append(directory)
						.append(" , mode = ").append(mode).append(" , fileFilter = ").append(fileFilter)
						.append(" , list count ").append(list.size()).toString());
			}
			return list.toArray(new XFileInfo[list.size()]);
		} else {
			return getAllBuckets();
		}
	}

	/**
	 * Reads the date pattern from the last format of the last sub-pattern of the directory parser,
	 * but only for an ExternalMediaDirPaternFilter. It then sets the calendar to the DateFilter
	 * minimum, computing it first if it is absent. It marks the time as set by hand so
	 * getStartAfterKeyByDate won't reload it, and returns null for other filter types.
	 */
	private NameExpression loadFileFilter(FileFilter fileFilter, FileFilterConfiguration fileFilterConfiguration) {
		NameExpression nameExpression = null;
		if (fileFilter instanceof ExternalMediaDirPaternFilter) {
			nameExpression = ((ExternalMediaDirPaternFilter) fileFilter).getExpCheck();
			PatternsParser patternsParser = nameExpression.getDirParser();
			if (patternsParser != null) {
				SubPatternParser subPatternParser = patternsParser
						.getSubPatternAt(patternsParser.getSubPatternsCount() - 1);
				MessageFormat messageFormat = subPatternParser.getPattern();
				if (messageFormat != null) {
					Format[] formats = messageFormat.getFormats();
					if (formats != null) {
						Format format = formats[formats.length - 1];
						if (format instanceof SimpleDateFormat) {
							SimpleDateFormat simpleDateFormat = (SimpleDateFormat) format;
							pattern = simpleDateFormat.toPattern();
						}
					}
				}
			}
		}
		DateFilter dateFilter = fileFilterConfiguration.getDateFilter();
		if (dateFilter.getMinDate() == null)
			dateFilter.updateMinTime();
		minDateCalendar.setTime(dateFilter.getMinDate());
		manuallyUpdatedTime = true;
		return nameExpression;
	}

	/**
	 * Adds the directory part of startAfter that lies beyond key. Example: key "a/" (last slash at
	 * 1) and startAfter "a/b/c/f.log" (last slash at 5) give substring(2, 6) = "b/c/", so the
	 * result is "a/b/c/". Equal slash positions leave key unchanged.
	 */
	private String extractPrefixFromKeyAndStartAfter(String key, String startAfter) {
		if (startAfter != null) {
			int keyLastDir = key.lastIndexOf("/");
			int strtAftrLastDir = startAfter.lastIndexOf("/");
			if (keyLastDir != strtAftrLastDir)
				key += startAfter.substring(keyLastDir + 1, strtAftrLastDir + 1);
		}
		return key;
	}

	/**
	 * Backslashes become slashes so Windows-style File paths match S3 keys. Example:
	 * "\bkt\logs\a.log" becomes "/bkt/logs/a.log", and removing "/bkt/" gives "logs/a.log". A path
	 * without the bucket head is treated as relative to key, e.g. "logs/" + "a.log".
	 */
	private String createStartAfterRefPrefix(File startAfterRef, String bucketName, String key) {
		String result = startAfterRef.getPath();
		result = result.replace("\\", "/");
		if (result.startsWith(new StringBuilder("/").append(bucketName).append("/").toString()))
			result = result.substring(new StringBuilder("/").append(bucketName).append("/").toString().length());
		else
			result = key + result;
		return result;
	}

	/**
	 * Returns the literal text before the first "{" of a LogFileFilter's name pattern, e.g. "app_"
	 * from "app_{0}.log". It returns the whole pattern when there is no brace, and null for other
	 * filters or missing patterns.
	 */
	protected String getFileFilterPrefix(FileFilter fileFilter) {
		if (fileFilter instanceof LogFileFilter) {
			LogFileFilter logFileFilter = (LogFileFilter) fileFilter;
			NameExpression nameExpression = logFileFilter.getExpCheck();
			if (nameExpression != null) {
				String namePatternsString = nameExpression.getZalmerioNamePatternsStr();
				if (namePatternsString != null) {
					int index = namePatternsString.indexOf("{");
					if (index != -1)
						return namePatternsString.substring(0, index);
					else
						return namePatternsString;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the date part of a key by rendering the calendar through the expression's parsers.
	 * For each parser wrapper it adds the directory parser's output, plus the file parser's output
	 * when that wrapper uses a date format. With no expression or no wrappers it returns "".
	 */
	private String getStartAfterKeyByDate(NameExpression nameExpression,
			FileFilterConfiguration fileFilterConfiguration, String key) {
		String result = "";
		DateFilter dateFilter = fileFilterConfiguration.getDateFilter();
		// The calendar is reloaded only while a DateFilter bound is missing and no manual advance
		// has happened. When both bounds are set, it keeps its earlier value, which is the
		// construction time unless loaded before. A minimum that stays null falls back to now.
		if ((dateFilter.getMinDate() == null || dateFilter.getMaxDate() == null) && !manuallyUpdatedTime) {
			dateFilter.updateMinTime();
			if (dateFilter.getMinDate() != null)
				minDateCalendar.setTime(dateFilter.getMinDate());
			else
				minDateCalendar.setTimeInMillis(System.currentTimeMillis());
		}
		if (nameExpression != null) {
			NameExpression.PatternsParserWrapper[] patternsParserWrappers = nameExpression.getParsers();
			if (patternsParserWrappers != null) {
				for (NameExpression.PatternsParserWrapper parserWrapper : patternsParserWrappers) {
					if (nameExpression.getDirParser() != null)
						result += extractDateFromParser(nameExpression.getDirParser(), true);
					if (parserWrapper.isUseDateFormat())
						result += extractDateFromParser(parserWrapper.getParser(), false);
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * Walks the sub-patterns in order. In file mode it first adds each sub-pattern's literal text
	 * before "{". Each date format that isInputValid accepts renders the calendar and records its
	 * pattern in the pattern field. In directory mode each sub-pattern that matched is followed by
	 * "/".
	 */
	private String extractDateFromParser(PatternsParser parser, boolean dirMode) {
		String result = "";
		Set<String> visitedPatterns = new HashSet<>();
		boolean timeUpdated = false;
		for (int i = 0; i < parser.getSubPatternsCount(); i++) {
			boolean match = false;
			SubPatternParser subPatternParser = parser.getSubPatternAt(i);
			if (subPatternParser != null) {
				if (!dirMode)
					result += getFilePrefix(subPatternParser.getPatternStr());
				MessageFormat messageFormat = subPatternParser.getPattern();
				if (messageFormat != null) {
					Format[] formats = messageFormat.getFormats();
					if (formats != null) {
						for (Format format : formats) {
							if (format instanceof SimpleDateFormat) {
								SimpleDateFormat simpleDateFormat = (SimpleDateFormat) format;
								pattern = simpleDateFormat.toPattern();
								if (isInputValid(pattern, visitedPatterns)) {
									match = true;
									int indexOfH = -1;
									if (pattern.toLowerCase().contains("h")) {
										// Any hour letter cuts the output just after the pattern's
										// last "d", offset by the text built so far. For
										// "yyyyMMddHH", the last d is at 7, so the 10 rendered
										// characters are cut to 8 and the hour drops. With no "d",
										// the cut falls at the old length and the whole newly
										// rendered value is dropped.
										indexOfH = pattern.toLowerCase().lastIndexOf("d") + 1 + result.length();
										if (indexOfH == -1) {
											indexOfH = pattern.toLowerCase().indexOf("h") + result.length();
										}
									}
									visitedPatterns.add(pattern);
									result += simpleDateFormat.format(minDateCalendar.getTime());
									if (indexOfH > -1)
										result = result.substring(0, indexOfH);
								}
							}
						}
					}
				}
			}
			if (match && dirMode)
				result += "/";
		}
		// Directory output uses "/" as its separator even when a pattern holds backslashes.
		if (dirMode && result.contains("\\"))
			result = result.replace("\\", "/");
		return result;
	}

	/**
	 * Rejects null and already-rendered patterns. It also rejects a pattern with "d" where "M"
	 * comes after "d", such as "ddMMyyyy" (M at 2 > d at 0), or where there is no "M" and the
	 * exact pattern "MM" has not been seen. So directory parts "yyyy", "MM", "dd" pass in that
	 * order, while a lone "dd" first does not.
	 */
	private boolean isInputValid(String pattern, Set<String> visitedPatterns) {
		if (visitedPatterns.contains(pattern))
			return false;
		if (pattern == null)
			return false;
		if (pattern.contains("d")
				&& ((pattern.indexOf("M") > -1 && pattern.indexOf("M") > pattern.indexOf("d"))
						|| (!visitedPatterns.contains("MM") && pattern.indexOf("M") == -1)))
			return false;
		return true;
	}

	/**
	 * Probes the dated prefix for files, skipping folder markers and repeated keys. Entries take
	 * the bare bucket name as their directory, without the leading "/" used by
	 * updateXFileInfoList. In admin mode an empty result moves the date forward and retries under
	 * the new prefix. It returns null when nothing is found.
	 */
	private XFileInfo[] sendRequestForKey(ListObjectsV2Request listObjectsRequest, String startAfterKey,
			String bucketName, String key, NameExpression nameExpression,
			FileFilterConfiguration fileFilterConfiguration) {
		if (writeDebug) {
			log.error(new StringBuilder("S3Media - starting list request for startAfterKey ,bucketName=")
					.append(listObjectsRequest.getBucketName()).append(" , max keys = ")
					.append(listObjectsRequest.getMaxKeys()).append(" , prefix = ")
					.append(listObjectsRequest.getPrefix()).append(" , ").append(isAdminMode()).toString());
		}
		listObjectsRequest.setPrefix(startAfterKey);
		listObjectsRequest.withMaxKeys(isAdminMode() ? 10 : 1000);
		HashSet<String> children = new HashSet<String>();
		List<XFileInfo> list = new ArrayList<XFileInfo>();

		ListObjectsV2Result result;
		boolean foundContinuation = false;
		do {
			result = s3.listObjectsV2(listObjectsRequest);
			for (S3ObjectSummary summary : result.getObjectSummaries()) {
				String name = summary.getKey();
				if (name == null)
					continue;
				if (!children.contains(name)) {
					Date date = summary.getLastModified();
					long lastModified = date != null ? date.getTime() : -1;
					long size = summary.getSize();
					boolean isDirectory = name.endsWith("/");
					if (!isDirectory) {
					} else
						continue;
					children.add(name);
					XFileInfo file = new XFileInfo();
					file.setName(name);
					file.setLastupdate(lastModified);
					file.setSize(size);
					file.setDirectory(bucketName);
					file.setIsDirectory(isDirectory);
					list.add(file);
				}
			}

			listObjectsRequest.setContinuationToken(result.getNextContinuationToken());
			// Only admin mode retries on an empty result; the rebuilt prefix starts from the
			// caller's member key, which has no "/" added.
			foundContinuation = isAdminMode() && list.size() == 0;
			if (isAdminMode() && foundContinuation) {
				listObjectsRequest.setStartAfter(null);
				foundContinuation = updateTime(pattern);
				startAfterKey = key;
				startAfterKey += getStartAfterKeyByDate(nameExpression, fileFilterConfiguration, startAfterKey);
				listObjectsRequest.setPrefix(startAfterKey);
			}
		} while (result.isTruncated() || foundContinuation);
		if (list.size() == 0)
			return null;
		return list.toArray(new XFileInfo[list.size()]);
	}

	/**
	 * Turns one S3 page into entries under "/bucket". Objects nested deeper than one level below
	 * key, folder markers, repeats and, outside start-key mode, filter rejections are skipped.
	 * Each accepted common prefix becomes a directory entry. Only files count toward the returned
	 * number.
	 */
	protected int updateXFileInfoList(String bucketName, String key, ListObjectsV2Result result, List<XFileInfo> list,
			HashSet<String> children, FileFilter fileFilter) {
		String directory = bucketName;
		if (!directory.startsWith("/"))
			directory = new StringBuilder("/").append(directory).toString();
		if (writeDebug) {
			log.error(new StringBuilder("S3Media - starting updateXFileInfoList for directory ").append(directory)
					.append(" ,bucketName=").append(bucketName).append(" , key=").append(key)
					.append(" ,result token = ").append(result.getNextContinuationToken()).append(" , list size = ")
					.append(list.size()).toString());
		}
		int count = 0;
		for (S3ObjectSummary summary : result.getObjectSummaries()) {
			String name = summary.getKey();
			// Skips the directory's own marker object, e.g. key "logs/" with object "logs/".
			if (name.endsWith("/") && name.equals(key)) {
				continue;
			}
			if (key != null && key.length() > 0) {
				String tmpKey = key;
				if (!tmpKey.endsWith("/"))
					tmpKey += "/";
				// Example: key "logs/" and name "logs/a/b.txt" give tmpName "a/b.txt" with "/" at
				// 1 < 6, so it is skipped. "logs/a/" passes here but is dropped below as a
				// directory.
				if (name.startsWith(tmpKey)) {
					String tmpName = name.substring(tmpKey.length());
					int index = tmpName.indexOf("/");
					if (index != -1) {
						if (index < tmpName.length() - 1) {
							continue;
						}
					}
				}
			} else {
				// At the bucket root, a nested key collapses to its first segment, e.g. "a/b.txt"
				// becomes "a/". That name ends in "/" and is then dropped, since common prefixes
				// supply such directories.
				int index = name.indexOf("/");
				if (index != -1) {
					if (index < name.length() - 1) {
						name = name.substring(0, index + 1);
					}
				}
			}
			if (children.contains(name))
				continue;
			Date date = summary.getLastModified();
			long lastModified = date != null ? date.getTime() : -1;
			long size = summary.getSize();
			boolean isDirectory = name.endsWith("/");
			// Only plain objects continue; names ending in "/" are left to the common-prefix pass
			// below.
			if (!isDirectory) {
			} else
				continue;
			children.add(name);
			if (fileFilter != null) {
				MediaFile updatedFile = new MediaFile(directory, name);
				updatedFile.setIsDirectory(name.endsWith("/"));
				updatedFile.setLength(size);
				updatedFile.setLastModified(lastModified);
				if (fileFilter != null) {
					// In start-key mode, entries the filter rejects are still kept.
					if (!fileFilter.accept(updatedFile) && !withStartKeyMode)
						continue;
				}
			}
			XFileInfo file = new XFileInfo();
			file.setName(name);
			file.setLastupdate(lastModified);
			file.setSize(size);
			file.setDirectory(directory);
			file.setIsDirectory(isDirectory);
			list.add(file);
			count++;
			if (withStartKeyMode)
				isMediaSuppliedFiles = true;
		}

		// Common prefixes are the subdirectories S3 grouped under the "/" delimiter. The filter
		// sees them as "/bucket/prefix", and they do not add to the returned count.
		List<String> commonPrefixes = result.getCommonPrefixes();
		if (commonPrefixes != null && commonPrefixes.size() > 0) {
			for (int i = 0; i < commonPrefixes.size(); i++) {
				String name = commonPrefixes.get(i);
				String fullName = "";
				if (bucketName != null) {
					fullName = new StringBuilder("/").append(bucketName).append("/").append(name).toString();
				}
				if (!children.contains(name)) {
					if (acceptedByFilter(fullName, fileFilter) || withStartKeyMode) {
						XFileInfo file = new XFileInfo();
						file.setName(name);
						file.setDirectory(directory);
						file.setIsDirectory(true);
						list.add(file);
						children.add(name);
					} else
						continue;
				}
			}
		}
		if (writeDebug) {
			log.error(new StringBuilder("S3Media - end updateXFileInfoList for directory ").append(directory)
					.append(" ,bucketName=").append(bucketName).append(" , key=").append(key)
					.append(" ,result token = ").append(result.getNextContinuationToken()).append(" , list size = ")
					.append(list.size()).append(" , common prefix size ")
					.append(commonPrefixes == null ? 0 : commonPrefixes.size()).toString());
		}
		return count;
	}

	/**
	 * Only an ExternalMediaDirPaternFilter can reject a directory, checked through the
	 * expression's depth match with the shared DatePatternFilter. A null filter or any other
	 * filter accepts it.
	 */
	private boolean acceptedByFilter(String name, FileFilter fileFilter) {
		if (fileFilter != null)
			if (fileFilter instanceof ExternalMediaDirPaternFilter) {
				isResponseFiltered = true;
				ExternalMediaDirPaternFilter externalMediaDirPaternFilter = (ExternalMediaDirPaternFilter) fileFilter;
				NameExpression nameExpression = externalMediaDirPaternFilter.getExpCheck();
				if (datePatternFilter == null)
					datePatternFilter = new DatePatternFilter();
				return nameExpression.acceptDirForDepth(name, datePatternFilter);
			}
		return true;
	}

	public int getFileType(String source) {
		return getFileType(source, null);
	}

	// Returns 0 for a directory and 1 for a file.
	public int getFileType(String source, HashMap fileTypes) {
		// Checks run in this order: a null source gives 1; a trailing "/" gives 0; an existing
		// "key/" marker gives 0. If virtual-directory checks are off it gives 1; an existing
		// object "key" gives 1; otherwise any object under "key/" gives 0, else 1. Errors from the
		// existence checks are ignored, but a failing listObjects call throws to the caller.
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting get file type for source ").append(source).toString());
		if (source == null) {
			return 1;
		}
		if (source.endsWith("/"))
			return 0;
		S3BucketMember member = new S3BucketMember(source);
		String bucketName = member.getBucketName();
		String key = member.getMemberKey();
		if (bucketName != null && key != null) {
			String keyd = key;
			if (!keyd.endsWith("/"))
				keyd += "/";
			try {
				if (s3.doesObjectExist(member.getBucketName(), keyd)) {
					if (writeDebug)
						log.error(new StringBuilder("S3Media - end get file type for source ").append(source)
								.append(" , type=0 , keyd is exists ").append(keyd).toString());
					return 0;
				}
			} catch (Exception ex) {
			}
			if (!checkForVirtualDirectories) {
				if (writeDebug)
					log.error(new StringBuilder("S3Media - end get file type for source ").append(source)
							.append(" , type=1 , not checkForVirtualDirectories ").append(keyd).toString());
				return 1;
			}
			try {
				if (s3.doesObjectExist(member.getBucketName(), key)) {
					if (writeDebug)
						log.error(new StringBuilder("S3Media - end get file type for source ").append(source)
								.append(" , type=1 , key is exists ").append(key).toString());
					return 1;
				}
			} catch (Exception ex) {
			}
			if (!key.endsWith("/"))
				key += "/";
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
			listObjectsRequest.setBucketName(bucketName);
			listObjectsRequest.setPrefix(key);
			listObjectsRequest.withMaxKeys(1);
			ObjectListing objects = s3.listObjects(listObjectsRequest);
			List<S3ObjectSummary> objectSummaries = objects.getObjectSummaries();
			if (objectSummaries != null && objectSummaries.size() > 0) {
				if (writeDebug)
					log.error(new StringBuilder("S3Media - end get file type for source ").append(source)
							.append(" , type=0 , list is is exists ").append(key).toString());
				return 0;
			}
			if (writeDebug)
				log.error(new StringBuilder("S3Media - end get file type for source ").append(source)
						.append(" , type=1 , list is is exists ").append(key).toString());
			return 1;
		}
		// no, bucket name - a bucket, expected to be a folder
		return 0;
	}

	/**
	 * Reads once, up to maxReadSize bytes (a single read may return fewer), and counts bytes with
	 * values 0 through 8. A negative byte cast to char becomes 0xFF80 or above, so it is not
	 * counted. Example: maxBinaryChars 2 with three zero bytes gives 3 > 2, so the file is binary.
	 * An empty stream gives false, and a read error gives true.
	 */
	public boolean isBinaryFile(String file, int maxReadSize, int maxBinaryChars) throws IOException {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting isBinaryFile ").append(file).append(" , maxReadSize = ")
					.append(maxReadSize).append(" , ").append(maxBinaryChars).toString());
		boolean found = false;
		int binaryCntr = 0;
		InputStream s3ois = null;
		try {
			s3ois = open(file);
			if (s3ois != null) {
				// create a buffer that can hold bytes
				byte[] bytes = new byte[maxReadSize];
				// read bytes from the input stream
				int readBytes = s3ois.read(bytes, 0, maxReadSize);
				for (int i = 0; !found && bytes != null && i < readBytes; i++) {
					char c = (char) bytes[i];
					int cValue = (int) c;
					if (cValue < 9) {
						binaryCntr++;
					}
					if (binaryCntr > maxBinaryChars)
						break;
				}
				found = binaryCntr > maxBinaryChars;
			}
		} catch (IOException ex) {
			log.error(new StringBuilder("S3Media - Cannot check if ").append(file).append(" is binary. ").toString(), ex);
			return true;
		} finally {
			if (s3ois != null) {
				try {
					s3ois.close();
				} catch (IOException ex) {
				}
			}
		}
		if (writeDebug)
			log.error(new StringBuilder("S3Media - end isBinaryFile ").append(file).append(" , maxReadSize = ")
					.append(maxReadSize).append(" , ").append(maxBinaryChars).append(" , result = ").append(found)
					.toString());
		return found;
	}

	/**
	 * A positive startPosition asks S3 for the bytes from that offset to the end. The caller owns
	 * the returned stream and must close it. A path without both bucket and key returns null,
	 * while S3 errors from getObject reach the caller.
	 */
	public InputStream open(String file, long startPosition) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting open ").append(file).append(" , startPosition = ")
					.append(startPosition).toString());
		S3BucketMember s3File = new S3BucketMember(file);
		if (s3File.getBucketName() != null && s3File.getMemberKey() != null) {
			GetObjectRequest request = new GetObjectRequest(s3File.getBucketName(), s3File.getMemberKey());
			if (startPosition > 0)
				request = request.withRange(startPosition);
			S3Object s3Object = s3.getObject(request);
			if (writeDebug)
				log.error(new StringBuilder("S3Media - end open ").append(file).append(" , startPosition = ")
						.append(startPosition).toString());
			return s3Object.getObjectContent();
		}
		if (writeDebug)
			log.error(new StringBuilder("S3Media - end open ").append(file).append(" , startPosition = ")
					.append(startPosition).append(" with no result").toString());
		return null;
	}

	/**
	 * A metadata lookup that throws is taken as a possible virtual folder: one object is listed
	 * under key + "/" and the result depends on whether any exists. An empty key is used as is,
	 * which matches any object in the bucket. A path with no key gives false.
	 */
	public boolean exists(String file) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting exists file ").append(file).toString());
		S3BucketMember s3File = new S3BucketMember(file);
		if (s3File.getBucketName() != null && s3File.getMemberKey() != null) {
			try {
				ObjectMetadata objectMetadata = s3.getObjectMetadata(s3File.getBucketName(), s3File.getMemberKey());
				if (objectMetadata != null) {
					if (writeDebug)
						log.error(new StringBuilder("S3Media - end exists file ").append(file)
								.append(" , result = true").toString());
					return true;
				}
			} catch (Exception ex) {
				// Ex: if directories only, handle it.
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
				listObjectsRequest.setBucketName(s3File.getBucketName());
				String prefix = s3File.getMemberKey();
				listObjectsRequest.setPrefix(prefix.isEmpty() || prefix.endsWith("/") ? prefix : prefix + "/");
				listObjectsRequest.withMaxKeys(1);
				try {
					ObjectListing objects = s3.listObjects(listObjectsRequest);
					List<S3ObjectSummary> objectSummaries = objects.getObjectSummaries();
					if (writeDebug)
						log.error(new StringBuilder("S3Media - end exists file ").append(file).append(" , result = ")
								.append((objectSummaries != null && objectSummaries.size() > 0)).toString());
					if (objectSummaries != null && objectSummaries.size() > 0)
						return true;
					else
						return false;
				} catch (Exception e) {
					log.error(new StringBuilder("S3Media - Failed to check existence of ").append(file).toString(), e);
					if (writeDebug)
						log.error(new StringBuilder("S3Media - end exists file ").append(file)
								.append(" , after exception result = false").toString());
					return false;
				}
			}
		}
		if (writeDebug)
			log.error(new StringBuilder("S3Media - end exists file ").append(file).append(" , result = false")
					.toString());
		return false;
	}

	/**
	 * Writes a zero-byte "dir/" marker for the key and then for each parent. Example: "a/b/c" puts
	 * "a/b/c/", "a/b/" and "a/". Then lastIndexOf("/") gives -1, which is <= 0, so it returns
	 * true. A null key gives false, and any S3 error is logged and gives false.
	 */
	public boolean mkDirs(String directory) {
		try {
			S3BucketMember s3File = new S3BucketMember(directory);
			String key = s3File.getMemberKey();
			if (key != null) {
				while (s3File.getBucketName() != null && key != null && key.length() > 0) {
					ObjectMetadata objectMetadata = new ObjectMetadata();
					objectMetadata.setContentLength(0);
					InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
               String dir = key;
               if (!dir.endsWith("/"))
						dir += "/";
					PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), dir, emptyContent,
							objectMetadata);
					s3.putObject(putObjectRequest);
					if (key.endsWith("/"))
						key = key.substring(0, key.length() - 1);
					int index = key.lastIndexOf("/");
					if (index <= "".length())
						return true;
					key = key.substring(0, index);
				}
				return true;
			}
			return false;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to create directories ").append(directory).toString(), e);
			return false;
		}
	}

	/**
	 * Writes one zero-byte marker at key + "/" without creating parents.
	 */
	public boolean mkDir(String directory) {
		try {
			S3BucketMember s3File = new S3BucketMember(directory);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null)
				return false;
			ObjectMetadata objectMetadata = new ObjectMetadata();
			objectMetadata.setContentLength(0);
			InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
			PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(),
					s3File.getMemberKey() + "/", emptyContent, objectMetadata);
			s3.putObject(putObjectRequest);
			return true;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to create directories ").append(directory).toString(), e);
			return false;
		}
	}

	/**
	 * A zero-length put; under S3 semantics it replaces any existing object at that key.
	 */
	public boolean createNewFile(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null)
				return false;
			ObjectMetadata objectMetadata = new ObjectMetadata();
			objectMetadata.setContentLength(0);
			InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
			PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey(),
					emptyContent, objectMetadata);
			s3.putObject(putObjectRequest);
			return true;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to create new file ").append(file).toString(), e);
			return false;
		}
	}

	/**
	 * S3 deletes succeed for absent keys too, so true means the request was accepted, not that an
	 * object existed.
	 */
	public boolean deleteFile(String file) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null)
				return false;
			DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(s3File.getBucketName(),
					s3File.getMemberKey());
			s3.deleteObject(deleteObjectRequest);
			return true;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to delete file ").append(file).toString(), e);
			return false;
		}
	}

	/**
	 * Uploads the local file's content to the target path's bucket and key; a missing bucket or
	 * key gives false without a request.
	 */
	public boolean upload(File file, String targetFile) {
		try {
			S3BucketMember s3File = new S3BucketMember(targetFile);
			S3BucketMember s3TargetFile = new S3BucketMember(targetFile);
			if (s3File.getBucketName() != null && s3File.getMemberKey() != null && s3TargetFile.bucketName != null
					&& s3TargetFile.memberKey != null) {
				PutObjectRequest putObjectRequest = new PutObjectRequest(s3File.getBucketName(), s3File.getMemberKey(),
						file);
				s3.putObject(putObjectRequest);
				return true;
			}
			return false;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to copy file ").append(file).append(" to ").append(targetFile)
					.toString(), e);
			return false;
		}
	}

	/**
	 * Server-side copy between two bucket/key paths; the data does not pass through this process.
	 */
	public boolean copyFile(String file, String targetFile) {
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			S3BucketMember s3TargetFile = new S3BucketMember(targetFile);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null || s3TargetFile.bucketName == null
					|| s3TargetFile.memberKey == null)
				return false;
			CopyObjectRequest copyObjectRequest = new CopyObjectRequest(s3File.getBucketName(), s3File.getMemberKey(),
					s3TargetFile.bucketName, s3TargetFile.memberKey);
			s3.copyObject(copyObjectRequest);
			return true;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to copy file ").append(file).append(" to ").append(targetFile)
					.toString(), e);
			return false;
		}
	}

	/**
	 * Copy then delete; if the delete fails, both objects remain and false is returned.
	 */
	public boolean renameFile(String file, String targetFile) {
		try {
			boolean copyOk = copyFile(file, targetFile);
			if (!copyOk)
				return false;
			return deleteFile(file);
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to rename file ").append(file).append(" to ")
					.append(targetFile).toString(), e);
			return false;
		}
	}

	public boolean hasWritePermissions(String file) {
		return hasPermissions(file, Permission.Write);
	}

	public boolean hasReadPermissions(String file) {
		return hasPermissions(file, Permission.Read);
	}

	public boolean hasExecutePermissions(String file) {
		// Execute permission is mapped to the S3 FullControl grant.
		return hasPermissions(file, Permission.FullControl);
	}

	/**
	 * A null permission is treated as granted. Otherwise the object's ACL is read, and a grant to
	 * any grantee of the requested permission or of FullControl counts. If the ACL read fails for
	 * a key ending in "/", the folder counts as permitted when any object exists under it. Other
	 * failures, or no matching grant, give false.
	 */
	public boolean hasPermissions(String file, Permission permission) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting hasPermissions file ").append(file).append(" , permission ")
					.append(permission).toString());
		if (permission == null)
			return true;
		S3BucketMember s3File = new S3BucketMember(file);
		if (s3File.getBucketName() != null && s3File.getMemberKey() != null) {
			boolean isDirectory = s3File.getMemberKey().endsWith("/");
			try {
				AccessControlList acl = s3.getObjectAcl(s3File.getBucketName(), s3File.getMemberKey());
				if (acl != null) {
					List<Grant> grants = acl.getGrantsAsList();
					if (grants != null) {
						for (int i = 0; i < grants.size(); i++) {
							Grant grant = grants.get(i);
							Permission aclPermission = grant.getPermission();
							if (aclPermission == permission || aclPermission == Permission.FullControl) {
								if (writeDebug)
									log.error(new StringBuilder("S3Media - end hasPermissions file ").append(file)
											.append(" , result  = ").append(true).toString());
								return true;
							}
						}
					}
				}
			} catch (Exception e) {
				// Ex: if directories only, handle it.
				if (isDirectory) {
					ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
					listObjectsRequest.setBucketName(s3File.getBucketName());
					listObjectsRequest.setPrefix(s3File.getMemberKey());
					listObjectsRequest.withMaxKeys(1);
					try {
						ObjectListing objects = s3.listObjects(listObjectsRequest);
						List<S3ObjectSummary> objectSummaries = objects.getObjectSummaries();
						if (writeDebug)
							log.error(new StringBuilder("S3Media - end hasPermissions file ").append(file)
									.append(" , result  = ")
									.append((objectSummaries != null && objectSummaries.size() > 0)).toString());
						if (objectSummaries != null && objectSummaries.size() > 0)
							return true;
						else
							return false;
					} catch (Exception e1) {
						log.error(new StringBuilder("S3Media - Failed to check existence of ").append(file).toString(),
								e1);
						if (writeDebug)
							log.error(new StringBuilder("S3Media - end hasPermissions file ").append(file)
									.append(" , result  = ").append(false).toString());
						return false;
					}
				}
				log.error(new StringBuilder("S3Media - Failed to check existence of ").append(file).toString(), e);
				if (writeDebug)
					log.error(new StringBuilder("S3Media - end hasPermissions file ").append(file)
							.append(" , result  = ").append(false).toString());
				return false;
			}
		}
		if (writeDebug)
			log.error(new StringBuilder("S3Media - end hasPermissions file ").append(file).append(" , result  = ")
					.append(false).toString());
		return false;
	}

	public long getLastModified(String file) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting getLastModified file ").append(file).toString());
		// Folder paths return -1 without a request, as do paths with no metadata or no date.
		ObjectMetadata objectMetadata = file.endsWith("/") ? null : getObjectMetadata(file);
		if (objectMetadata != null) {
			Date date = objectMetadata.getLastModified();
			if (date != null)
				return date.getTime();
		}
		return -1l;
	}

	public boolean setLastModified(String file, long lastModified) {
		// Returns true when metadata for the path could be read; the new date is set on that
		// fetched ObjectMetadata instance.
		ObjectMetadata objectMetadata = getObjectMetadata(file);
		if (objectMetadata != null) {
			objectMetadata.setLastModified(new Date(lastModified));
			return true;
		}
		return false;
	}

	public long getLength(String file) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting getLength file ").append(file).toString());
		// Content length in bytes, or -1 when metadata can't be read, including for folder paths.
		ObjectMetadata objectMetadata = getObjectMetadata(file);
		if (objectMetadata != null) {
			return objectMetadata.getContentLength();
		}
		return -1l;
	}

	/**
	 * Returns null for a path missing its bucket or key, for folder keys ending in "/", and for
	 * any failed lookup (logged), so callers handle null rather than exceptions.
	 */
	protected ObjectMetadata getObjectMetadata(String file) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting getObjectMetadata file ").append(file).toString());
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null)
				return null;
			if (s3File.getMemberKey().endsWith("/"))
				return null;
			return s3.getObjectMetadata(s3File.getBucketName(), s3File.getMemberKey());
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to get object meta data for ").append(file).toString(), e);
			return null;
		}
	}

	/**
	 * The name keeps the "/" before the last segment, e.g. "a/b/f.log" gives "/f.log", while a key
	 * without "/" is used whole. Folder keys never get here because getObjectMetadata returns null
	 * for them, and the directory flag is left at its default.
	 */
	public XFileInfo getFileStatus(String file) {
		if (writeDebug)
			log.error(new StringBuilder("S3Media - starting getFileStatus file ").append(file).toString());
		try {
			S3BucketMember s3File = new S3BucketMember(file);
			if (s3File.getBucketName() == null || s3File.getMemberKey() == null)
				return null;
			ObjectMetadata objectMetaData = getObjectMetadata(file);
			if (objectMetaData == null)
				return null;
			XFileInfo xfileInfo = new XFileInfo();
			Date lastModified = objectMetaData.getLastModified();
			long lastModifiedLong = lastModified != null ? lastModified.getTime() : -1;
			String key = s3File.getMemberKey();
			int index = key.lastIndexOf("/");
			if (index != -1) {
				if (index < key.length() - 1) {
					key = key.substring(index);
				}
			}
			xfileInfo.setName(key);
			xfileInfo.setLastupdate(lastModifiedLong);
			xfileInfo.setSize(objectMetaData.getContentLength());
			return xfileInfo;
		} catch (Exception e) {
			log.error(new StringBuilder("S3Media - Failed to get file status for ").append(file).toString(), e);
			return null;
		}
	}

	/**
	 * Returns null when no account is held or it is not an S3Account.
	 */
	public S3Account getAccount() {
		if (account instanceof S3Account)
			return (S3Account) account;
		return null;
	}

	public String getType() {
		return TYPE_S3;
	}

	/**
	 * When no info is passed, one metadata request fills it in; a folder or a missing object
	 * leaves the S3File without size or date.
	 */
	public File createFile(String parent, String child, XFileInfo xfileInfo) {
		S3File s3File = new S3File(this, parent, child);
		if (xfileInfo == null)
			xfileInfo = getFileStatus(s3File.getPath());
		if (xfileInfo != null)
			updateS3File(s3File, xfileInfo);
		return s3File;
	}

	public File createFile(String pathname, XFileInfo xfileInfo) {
		S3File s3File = new S3File(this, pathname);
		if (xfileInfo != null) {
			updateS3File(s3File, xfileInfo);
		}
		return s3File;
	}

	/**
	 * A size of -1 means unknown and a date of 0 or less means unset; in both cases the S3File
	 * keeps its own value.
	 */
	protected void updateS3File(S3File s3File, XFileInfo fileInfo) {
		if (fileInfo != null) {
			long size = fileInfo.getSize();
			long lastModified = fileInfo.getLastupdate();
			if (size != -1) {
				s3File.setLength(size);
			}
			if (lastModified > 0) {
				s3File.setLastModified(lastModified, true);
			}
			s3File.setDirectory(fileInfo.isDirectory());
		}
	}

	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	public boolean isResponseFiltered() {
		return isResponseFiltered;
	}

	private NameExpression getNameExpressionFromFilter(FileFilter fileFilter) {
		if (fileFilter instanceof LogFileFilter) {
			return ((LogFileFilter) fileFilter).getExpCheck();
		} else if (fileFilter instanceof ExternalMediaDirPaternFilter) {
			return ((ExternalMediaDirPaternFilter) fileFilter).getExpCheck();
		}
		return null;
	}

	/**
	 * A null file leaves any earlier resume path in place, and the path stays set for later
	 * getList calls.
	 */
	public void init(File file) {
		if (file != null)
			this.startAfterRef = file;
	}
	/**
	 * Returns "" instead of null, so callers can call contains on the result directly.
	 */
	private String getPathFromNameExpression(NameExpression nameExpression, boolean checkDir) {
		String result = "";
		if (nameExpression != null) {
			if (checkDir)
				result = nameExpression.getDirectory();
			else
				result = nameExpression.getZalmerioNamePatternsStr();
		}
		return result;
	}
	/**
	 * Cuts the key back to its last "/", e.g. "logs/app" gives "logs/"; a key with no "/" gives
	 * "", and a key ending in "/" is returned unchanged.
	 */
	private String extractPrefixFromKey(String key) {
		if (key != null)
			if (!key.endsWith("/")) {
				key = key.substring(0, key.lastIndexOf("/") + 1);
			}
		return key;
	}

	/**
	 * Literal text before the first "{" of a sub-pattern, e.g. "app_" from "app_{0}".
	 */
	private String getFilePrefix(String patternStr) {
		if (patternStr != null) {
			return patternStr.substring(0, patternStr.indexOf("{"));
		}
		return "";
	}

	/**
	 * Moves the calendar one step by the finest unit the pattern holds, checking "d", then "M",
	 * then "y": e.g. "yyyy/MM" steps a month. It does so only while the calendar is before now. It
	 * returns whether it stepped, which getList and sendRequestForKey use to decide whether to run
	 * another pass.
	 */
	private boolean updateTime(String pattern) {
		boolean found = false;
		if (pattern != null && minDateCalendar.getTime().before(new Date(System.currentTimeMillis())))
			if (pattern.contains("d")) {
				found = true;
				minDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
				manuallyUpdatedTime = true;
			} else if (pattern.contains("M")) {
				found = true;
				minDateCalendar.add(Calendar.MONTH, 1);
				manuallyUpdatedTime = true;
			} else if (pattern.contains("y")) {
				found = true;
				manuallyUpdatedTime = true;
				minDateCalendar.add(Calendar.YEAR, 1);
			}
		return found;
	}

	public boolean isMediaSuppliedFiles() {
		return isMediaSuppliedFiles;
	}
}
