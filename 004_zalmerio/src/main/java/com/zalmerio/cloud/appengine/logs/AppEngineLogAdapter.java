package com.zalmerio.cloud.appengine.logs;

import com.zalmerio.cloud.appengine.conf.DriverConfiguration;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogDetails;
import com.zalmerio.cloud.common.CloudLogFilter;
import com.zalmerio.cloud.common.CloudLogLineFormatter;
import com.zalmerio.cloud.common.CloudLogState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * 
 * Google application engine log adapter.
 * This adapter uses application engine SDK tools to download the logs, and then reverse 
 * the downloaded logs.
 * 
 */
public class AppEngineLogAdapter implements CloudLogAdapter {
	
	public final static String PROP_LOG_CREATION_TIME = "LogCreationTime";
	
	public final static String PROP_LOG_END_TIME = "LogEndTime";
	
	public final static String PROP_LOG_START_TIME = "LogStartTime";
	
	public final static String PROP_APPLICATION_VERSION = "ApplicationVersion";
	
	public final static String PROP_APPLICATION_ID = "ApplicationId";
	
	public final static String PROP_LOG_ID = "LogId";
	
	public final static String APP_LOG_SUFFIX = "_appLog";
	
	public final static String REQUESTS_LOG_SUFFIX = "_requests";
	
    private static Logger logger = Logger.getLogger(AppEngineLogAdapter.class);
		
	/** Maximum number of bytes in each line in the log file (4K). **/
	private static final int MAX_LINE_BYTES = 4096;
	
	/** The size of the bulks to extract from the file. **/
	private static final int BUFFER_SIZE = DriverConfiguration.getInstance().getIntProperty("log.download.bufferSize");
	
    /** The format of the log record date. **/
    private static final String LOG_DATE_FORMAT = "dd/MMM/yyyy:k:m:s Z";
    
    /** The date starts sign in the log record line. **/
    private static final char DATE_START_SIGN = '[';
    
    /** The date end sign in the log record line. **/
    private static final char DATE_END_SIGN = ']';
    
	/** The date format of the log name. **/
	private static final String LOG_NAME_DATE_FORMAT = "dd_MM_yyyy";
	
	/** The appengine tools api jar file. **/
	private static final String APPENGINE_TOOLS_API_JAR = "appengine-tools-api.jar";
	
	/** The prefix of temporary directory for the war files. **/
	private static final String WAR_FOLDER_PREFIX = "war_";
	
	/** The content of the basic app engine web.xml file. **/
	private static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" " +
		"\"http://java.sun.com/dtd/web-app_2_3.dtd\"> <web-app></web-app>";
	
	/** The name of the web inf folder. **/
	private static final String WEB_INF_DIR = "WEB-INF";
	
	/** The log information message. **/
	private static final String ERROR_CONNECTING_TO_LOGS = "Unable to retrieve the remote application logs:";
	
	/** The log information message. **/
	private static final String END_OF_GAE_LOG_INFO_MSG = "Beginning to retrieve log records...";
	
	/** The log information message. **/
	private static final String STOP_PROCESS_ON_MAIN_ERROR = "Exception in thread \"main\"";
	
	/** Application engine os specific webxml file name. **/
	private static final String APPENGINE_WEB_XML_FILE_NAME = "appengine-web.xml";
	
	/** Application engine common webxml file name. **/
	private static final String WEB_XML_FILE_NAME = "web.xml";
	
	/** The name of the java command in the OS. **/
	private static final String JAVA_COMMAND = "java";
	
	/** File name prefix when collect the logs. **/
	private static final String COLLECT_LOG_FILE_PREFIX = "zalmerio_app_eng_log_file_";
	
	private CloudLogDetails logDetails;
	
	/** The log name. **/
	private String logName;
	
	/** The location of the log written down on the disk. **/
	private String logLocation;
	
	/** The root directory of application engine. **/
	private String appEngTmpLocation;
	
	/** The driver root directory on the disk. **/
	private String rootDirectory;
	
	/** The administrator email. **/
	private String email;
	
	/** The administrator password. **/
	private String password;
	
	/** The time the log download was done. **/
	private long creationTime;
	
	/** The log requested start time. **/
	private long logRequestedStartTime;
	
	/** The log requested end time. **/
	private long logRequestedEndTime;
	
	/** The time of the latest record that was read. **/
	private long latestReadRecordTime;
	
	/** The log download process. **/
    private Process appEngProcess;
    
	/** The output stream writer to the web.xml in the war file. **/
	private OutputStreamWriter webOut = null;
	
	/** The output stream writer to the appengine-web.xml in the war file. **/
	private OutputStreamWriter gOut = null;
	
	/** The writer to output the log to. **/
	private PrintWriter writer = null;
	
	/** The main app engine log file. **/
	private RandomAccessFile randAccessFile = null;
	
	/** Thread that reads output of log download process. **/
	private DownloadLogThread downloadLogThread;
	
	/** The day that is written in the name of the current log file when collecting. **/
	private long logFileDayMS;
	
	/** Whether the adapter is closed. **/
	private boolean isClosed;
	
	/** The line format for filtering list view logs. **/
	private CloudLogLineFormatter logLineFormatter;
	
	
	/**
	 * Constructor for AppEngineLogAdapter.
	 * 
	 * @param logDetails The log details to fetch the log for.
	 * @param appEngTmpLocation The root directory of the application engine.
	 *                          It is the base directory for temporary application engine files (like download).
	 * @param rootDirectory The directory where the driver lives on the machine.
	 * @param logRequestedStartTime Start time of the requested download
	 * @param logRequestedEndTime End time of the requested download
	 * @param email The user name to the Google account.
	 * @param password The administrator password to google app engine.
	 */
	public AppEngineLogAdapter(CloudLogDetails logDetails, 
							   String appEngTmpLocation, 
							   String rootDirectory,
							   long logRequestedStartTime,
							   long logRequestedEndTime,
							   String email, 
							   String password) {
		this(logDetails, appEngTmpLocation, rootDirectory, logRequestedStartTime, logRequestedEndTime, email, password, null);
	}
	
	/**
	 * Constructor for AppEngineLogAdapter.
	 * 
	 * @param logDetails The log details to fetch the log for.
	 * @param appEngTmpLocation The root directory of the application engine.
	 *                          It is the base directory for temporary application engine files (like download).
	 * @param rootDirectory The directory where the driver lives on the machine.
	 * @param logRequestedStartTime Start time of the requested download
	 * @param logRequestedEndTime End time of the requested download
	 * @param email The user name to the Google account.
	 * @param password The administrator password to google app engine.
	 * @param logLineFormatter The cloud log line formatter. If null then no formatting should be applied to the log line.
	 */
	public AppEngineLogAdapter(CloudLogDetails logDetails, 
							   String appEngTmpLocation, 
							   String rootDirectory,
							   long logRequestedStartTime,
							   long logRequestedEndTime,
							   String email, 
							   String password,
							   CloudLogLineFormatter logLineFormatter) {
		this.logDetails = logDetails;
		this.logName = logDetails.getLogName();
		this.logLocation = appEngTmpLocation + File.separator + logDetails.getLogId() + "_" + logName; 
		this.appEngTmpLocation = appEngTmpLocation;
		this.rootDirectory = rootDirectory;
		this.logRequestedStartTime = logRequestedStartTime;
		this.logRequestedEndTime = logRequestedEndTime;
		this.creationTime = -1L;
		this.email = email;
		this.password = password;
		this.latestReadRecordTime = -1L;
		this.isClosed = false;
		this.logFileDayMS = -1L;
		this.logLineFormatter = logLineFormatter;
	}
	
	public Properties getLogInfo() {
		Properties props = new Properties();
		props.setProperty(PROP_LOG_ID, logDetails.getLogId());
		props.setProperty(PROP_APPLICATION_ID, logDetails.getApplicationId());
		props.setProperty(PROP_APPLICATION_VERSION, logDetails.getApplicationVersion());
		props.setProperty(PROP_LOG_START_TIME, (logRequestedStartTime + ""));
		props.setProperty(PROP_LOG_END_TIME, (logRequestedEndTime + ""));
		// Times are decimal millisecond strings. The creation time stays -1 until a download has
		// completed.
		props.setProperty(PROP_LOG_CREATION_TIME, (creationTime + ""));
		return props;
	}
	
	public CloudLogDetails getLogDetails() {
		return logDetails;
	}

	public void setLogDetails(CloudLogDetails logDetails) {
		this.logDetails = logDetails;
	}

	public String getLogLocation() {
		return logLocation;
	}

	public void setLogLocation(String logLocation) {
		this.logLocation = logLocation;
	}

	public InputStream openStream(CloudLogFilter filter) throws CloudException, IOException {
    	if (isClosed) {
    		throw new CloudException("Log adapter was closed.");
    	}
		// The download runs at most once per adapter: it is skipped when creationTime is set or
		// when a file already exists at logLocation.
		if (creationTime < 0 && !new File(logLocation).exists()) {
			downloadLog();
		}
		
    	String pathName = appEngTmpLocation + File.separator + "tmp_" + logDetails.getLogId() + "_" + logName; 
    	File f = new File(pathName);
    	f.createNewFile();
    	f.deleteOnExit();
    	// append is false, so this temporary copy is rewritten on every call. It is deleted when
    	// the JVM exits.
    	reverseAndWriteLog(pathName, filter, false);
    	return new FileInputStream(f);
	}

    public void writeToFile(String filePath, CloudLogFilter filter) throws CloudException, IOException {
    	if (isClosed) {
    		throw new CloudException("Log adapter was closed.");
    	}
		if (creationTime < 0 && !new File(logLocation).exists()) {
			downloadLog();
		}
		reverseAndWriteLog(filePath, filter, true);
	}

	public void collect(String dirPath, CloudLogFilter filter) throws CloudException, IOException {
    	if (isClosed) {
    		throw new CloudException("Log adapter was closed.");
    	}
		if (creationTime < 0 && !new File(logLocation).exists()) {
			try {
				downloadLog();
			} catch (IOException e) {
				throw new CloudException("Failed to download the log.", e);
			}
		}
		
		File directory = new File(dirPath);
		if (!directory.exists()) {
			// mkdir creates only the last level, so the parent must already exist.
			if (!directory.mkdir()) {
				throw new CloudException("The requested directory " + dirPath + " doesn't exist and cannot be created.");
			}
		}
		String[] dirFiles = directory.list();
		String latestFileInDir = null;
		
		DateFormat formatter = new SimpleDateFormat(LOG_NAME_DATE_FORMAT, Locale.ENGLISH);
    	Calendar cal = Calendar.getInstance();
    	
    	long maxDate = -1L;
		if (dirFiles != null) {
			for (int i = 0; i < dirFiles.length; i++) {
				String fileName = dirFiles[i];
				if (fileName.startsWith(COLLECT_LOG_FILE_PREFIX)) {
					// At least two characters must follow the prefix. The trailing ".log" does not
					// spoil parsing, because DateFormat.parse(String) reads from the start and
					// ignores text it does not need.
					if (fileName.length() > COLLECT_LOG_FILE_PREFIX.length() + 1) {
						String logDate = fileName.substring(COLLECT_LOG_FILE_PREFIX.length());
						try {
							cal.setTime(formatter.parse(logDate));
							long currLogDate = cal.getTimeInMillis();
							// Keeps the file whose name holds the latest date; unparsable names
							// are ignored. If none qualify, fileName stays null and output goes
							// only to new day files.
							if (maxDate == -1 || maxDate < currLogDate) {
								maxDate = currLogDate;
								latestFileInDir = fileName;
							}
						} catch (ParseException e) {
							// ignore - not decodable. 
						}
					}
				}
			}
		}
		
		String latestWrittenEntry = null;
		String fileName = null;
		if (latestFileInDir != null) {
			fileName = dirPath + File.separator + latestFileInDir;
			latestWrittenEntry = getLatestWrittenEntry(dirPath + File.separator + latestFileInDir);
		}
		if (latestWrittenEntry != null) {
			// The last line must contain '[' before ']'; otherwise substring throws.
			String lastDate = latestWrittenEntry.substring(latestWrittenEntry.indexOf(DATE_START_SIGN) + 1, latestWrittenEntry.indexOf(DATE_END_SIGN));
			try {
	    		DateFormat logFormatter = new SimpleDateFormat(LOG_DATE_FORMAT, Locale.ENGLISH);
				cal.setTime(logFormatter.parse(lastDate));
			} catch (ParseException e) {
				throw new CloudException("An error occured.", e);
			}
			long entryTime = cal.getTimeInMillis();
			// The newest written record predates the requested window. Collection then starts
			// fresh instead of resuming after it, but still appends to that file.
			if (entryTime < logRequestedStartTime) {
				// requested log is not relevant
				latestWrittenEntry = null;
			}
		}
    	// Passing the date of the latest file as the current day keeps records of that same day
    	// going into the appended file. A later day opens a new file.
    	reverseAndWriteLog(fileName, filter, true, dirPath, maxDate, latestWrittenEntry);
	}
	
	public static long getTimeByLatestFile(File directory) {
		String[] dirFiles = directory.list();
		DateFormat formatter = new SimpleDateFormat(LOG_NAME_DATE_FORMAT, Locale.ENGLISH);
		// Unlike collect, this reads the names as UTC dates.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Calendar cal = Calendar.getInstance();
    	long maxDate = -1L;
		if (dirFiles != null) {
			for (int i = 0; i < dirFiles.length; i++) {
				String fileName = dirFiles[i];
				if (fileName.startsWith(COLLECT_LOG_FILE_PREFIX)) {
					if (fileName.length() > COLLECT_LOG_FILE_PREFIX.length() + 1) {
						String logDate = fileName.substring(COLLECT_LOG_FILE_PREFIX.length());
						try {
							cal.setTime(formatter.parse(logDate));
							long currLogDate = cal.getTimeInMillis();
							if (maxDate == -1 || maxDate < currLogDate) {
								maxDate = currLogDate;
							}
						} catch (ParseException e) {
							// ignore - not decodable. 
						}
					}
				}
			}
		}
		return maxDate;
	}
	
	private String getLatestWrittenEntry(String fileName) throws IOException {
		String latestWrittenEntry = null;
    	ByteArrayOutputStream byteOut = null;
    	try {
    		File sourceLogFile = new File(fileName);
    		if (sourceLogFile.length() == 0) {
    			return null;
    		}
    		
    		randAccessFile = new RandomAccessFile(sourceLogFile, "r");
			
			byteOut = new ByteArrayOutputStream();
	    	
			// Walks back from the last byte, first over trailing CR/LF, then over the line up to
			// the preceding break or the start of the file.
			long offset = sourceLogFile.length() - 1;
			boolean eofWhiteSpaces = true;
			
			randAccessFile.seek(offset);
			byte b;
			while ((b = randAccessFile.readByte()) != -1) {
				if (b == '\n' || b == '\r') {
					if (!eofWhiteSpaces) {
						// start of previous line 
						break;
					}
				} else {
					eofWhiteSpaces = false;
				}
		    	offset--;
				byteOut.write(b);
				if (offset < 0) {
					break;
				}
				randAccessFile.seek(offset);
			}
			
			// The bytes were gathered in reverse and are flipped here. Trailing line breaks stay
			// in the result and are removed by the trim in ReadLineStatus.
			byte[] lastLine = byteOut.toByteArray();
			int len = lastLine.length;
			int halfLen = len / 2;
			for (int i = 0; i < halfLen; i++) {
				byte tmp = lastLine[i];
				lastLine[i] = lastLine[len - i - 1];
				lastLine[len - i - 1] = tmp;
			}
			latestWrittenEntry = new String(lastLine);
    	} finally {
			if (randAccessFile != null) {
				try {
					randAccessFile.close();
				} catch (Exception e) {}
				randAccessFile = null;
			}
	    	if (byteOut != null) {
	    		byteOut.close();
	    	}
    	}
		return latestWrittenEntry;
	}
	
	/**
	 * Reads the downloaded log file from end to start and reverse it.
	 * 
	 * @param filePath The path to write the inverted log to.
	 * @param filter Filter of log to return.
	 * @param append Whether to append or override if filePath is not null.
	 */
	private void reverseAndWriteLog(String filePath, CloudLogFilter filter, boolean append) 
	        throws FileNotFoundException, IOException, CloudException {
		reverseAndWriteLog(filePath, filter, append, null, -1L, null);
	}
	
	/**
	 * Reads the downloaded log file from end to start and reverse it.
	 * 
	 * @param filePath The path to write the inverted log to. May be null when writing per day into dirPath.
	 * @param filter Filter of log to return.
	 * @param append Whether to append or override if filePath is not null.
	 * @param logFileDayMs The day that is written on the file name of the current writer / previous writer.
	 *                     This parameter is only for use of collect.
	 */
	private void reverseAndWriteLog(String filePath, CloudLogFilter filter, boolean append, 
	        String dirPath, long logFileDayMs, String latestWrittenEntry) 
	        throws FileNotFoundException, IOException, CloudException {
		logFileDayMS = logFileDayMs;
		long fromTimeMS = filter.getStartTime();
		// A negative filter start, or one before the requested start, is raised to the requested
		// start.
		if (fromTimeMS < 0 || fromTimeMS < logRequestedStartTime) {
			fromTimeMS = logRequestedStartTime;
		}
		
		ReadLineStatus status = null;
		String startAfterLine = filter.getLine();
		// Resuming after the last collected entry takes precedence over the filter's start line.
		if (latestWrittenEntry != null) {
			// continue from the last line that exists
			status = new ReadLineStatus(latestWrittenEntry, false);
		} else if (startAfterLine != null) {
			status = new ReadLineStatus(startAfterLine, false);
		}
		
		long toTimeMS = filter.getEndTime();
		// The end time falls back from the filter's end to the requested end, then to now. A
		// filter end past the requested end is cut back, unless the requested end is negative.
		if (toTimeMS < 0) {
			// no end time was requested
			toTimeMS = logRequestedEndTime;
			if (toTimeMS < 0) {
				// still no end time - use the current time
	    		Calendar now = Calendar.getInstance();
				toTimeMS = now.getTimeInMillis(); 
			}
		} else if (toTimeMS > logRequestedEndTime) {
			if (logRequestedEndTime > -1) {
				toTimeMS = logRequestedEndTime;
			}
		}
		
    	try {
    		boolean writePerDay = false;
    		if (dirPath != null) {
    			writePerDay = true;
    		}
    		if (filePath != null) {
	    		writer = new PrintWriter(new FileOutputStream(filePath, append));
    		}
    		File sourceLogFile = new File(logLocation);
    		
    		// An empty download still leaves the output opened, so with append false the target
    		// file ends up empty.
    		if (sourceLogFile.length() == 0) {
    			return;
    		}
    		
    		randAccessFile = new RandomAccessFile(sourceLogFile, "r");
    		
			byte[] fileBuffer = new byte[BUFFER_SIZE];
			int fileBufferPos = -1;
			
			// The first chunk is the tail of the file. For a 10-byte file with BUFFER_SIZE 4, the
			// reads cover bytes 6–9, then 2–5, then 0–1.
			int fileOffset = (int)sourceLogFile.length() - fileBuffer.length;
			if (fileOffset < 0) {
				fileOffset = 0;
			}
			int maxBytesToRead = fileBuffer.length; 

			int readBytes = -1;
	    	
	    	byte[] buffer = new byte[MAX_LINE_BYTES];
	    	int bufferPos = buffer.length - 1;
	    	// Counts the bytes left to consume. It drops below zero exactly when the first byte of
	    	// the file has been taken, and that ends the scan.
	    	long offset = sourceLogFile.length() - 1;
			
			randAccessFile.seek(fileOffset);

    		Calendar cal = Calendar.getInstance();
    		DateFormat formatter = new SimpleDateFormat(LOG_DATE_FORMAT, Locale.ENGLISH);
    		
			// Reads the source backwards in chunks of BUFFER_SIZE bytes, so lines come out last to
			// first. Each chunk is scanned from its end, and bytes are stored in buffer from its
			// end leftwards. A finished line therefore sits in buffer[bufferPos+1 .. end] in its
			// normal order.
			while ((readBytes = randAccessFile.read(fileBuffer, 0, maxBytesToRead)) != -1) {
				fileBufferPos = readBytes - 1;
				while (fileBufferPos >= 0) {
					byte b = fileBuffer[fileBufferPos--];
			    	offset--;
					if (b == '\n' || b == '\r') {
						// Runs of CR/LF produce no empty lines, because a line is only emitted
						// when at least one byte has been collected since the last break.
						if (bufferPos != buffer.length - 1) {
							// A false result means a record later than toTimeMS was met, and the
							// whole scan stops there.
							if (!writeRelevantLine(fromTimeMS, toTimeMS, buffer, bufferPos, cal, status, formatter, writePerDay, dirPath)) {
								return;
							}
							bufferPos = buffer.length - 1;
						}
					} else {
						// A line longer than the buffer doubles it. The collected bytes move to
						// the upper half and filling continues below them: 4096 bytes become 8192,
						// with the old content at 4096–8191 and the next byte at 4095.
						if (bufferPos == -1) {
							// allocate a new buffer
							byte[] newBuf = new byte[buffer.length * 2];
							System.arraycopy(buffer, 0, newBuf, buffer.length, buffer.length);
							bufferPos = buffer.length - 1;
							buffer = newBuf;
						}
						buffer[bufferPos--] = b;
					}
					if (offset < 0) {
						// no more lines in the file
						writeRelevantLine(fromTimeMS, toTimeMS, buffer, bufferPos, cal, status, formatter, writePerDay, dirPath);
						break;
					}
				}
				if (offset < 0) {
					return;
				}
				
				// When less than a full chunk lies before fileOffset, the next read is cut to
				// those bytes so nothing is read twice. In the 10-byte example, the last read is
				// limited to 2 bytes.
				if (fileOffset < maxBytesToRead) {
					maxBytesToRead = fileOffset;
				}
				
				fileOffset -= readBytes;
				if (fileOffset < 0) {
					fileOffset = 0;
				}
				randAccessFile.seek(fileOffset);
			}
    	} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {}
				writer = null;
			}
			if (randAccessFile != null) {
				try {
					randAccessFile.close();
				} catch (Exception e) {}
				randAccessFile = null;
			}
    	}
	}
	
	/**
	 * Process the data in the buffer and write it to the file.
	 * 
	 * @param fromTimeMS
	 * @param toTimeMS
	 * @param buffer
	 * @param bufferPos
	 * @param cal
	 * @param readLineStatus
	 * @param formatter
	 * @param writePerDay
	 * @param dirPath
	 * @return
	 */
	private boolean writeRelevantLine(long fromTimeMS, long toTimeMS, byte[] buffer, 
	        int bufferPos, Calendar cal, ReadLineStatus readLineStatus, DateFormat formatter, 
	        boolean writePerDay, String dirPath) throws CloudException {
		try {
			String line = parseNextLine(buffer, bufferPos);
			// Formatting is applied before the resume check, so the line to resume after must be
			// given in its formatted form.
			if (logLineFormatter != null) {
				line = logLineFormatter.formatLine(line);
			}
			// Until the resume line is matched, every line is dropped, the matched one included.
			// If it is never found, nothing is written.
			if (updateReadLineStatus(readLineStatus, line)) {
				return true;
			}
					
			int dateStart = line.indexOf(DATE_START_SIGN);
			int dateEnd = line.indexOf(DATE_END_SIGN);
			// Lines without a bracketed date, or with ']' before '[', are passed over silently.
			// Bracketed text that does not fit LOG_DATE_FORMAT aborts with a CloudException
			// instead.
			if (dateStart < 0 || dateEnd <= dateStart) {
				// no date in this line
				return true;
			}
    		// In LOG_DATE_FORMAT, k is the hour 1–24. The date is the text between the first '['
    		// and the first ']' of the line.
    		String lastDate = line.substring(dateStart + 1, dateEnd);
			cal.setTime(formatter.parse(lastDate));
			long entryTime = cal.getTimeInMillis();
			
			// The window is half-open: the start is inclusive and the end exclusive. Records older
			// than fromTimeMS are skipped but do not stop the scan. Only a record later than
			// toTimeMS returns false. A record stamped exactly toTimeMS is skipped and reading
			// goes on.
			if (entryTime < toTimeMS && entryTime >= fromTimeMS) {
				if (writePerDay) {
					int currEntryDay = cal.get(Calendar.DAY_OF_MONTH);
					int currEntryMonth = cal.get(Calendar.MONTH);
					int currEntryYear = cal.get(Calendar.YEAR);
					
					// cal now holds midnight of the entry's day in the default time zone.
					cal.clear();
				    cal.set(currEntryYear, currEntryMonth, currEntryDay); // set the day transition
				    long entryDay = cal.getTimeInMillis();
				    
					// The first dated record opens a day file. After that, a new file is opened
					// only for an entry on a later calendar day. This holds because logFileDayMS
					// from updateWriter carries the current time of day and so lies past midnight
					// of its own day.
					if (writer == null) {
						// first time
				    	logFileDayMS = updateWriter(dirPath, currEntryDay, currEntryMonth, currEntryYear);
					} else if (logFileDayMS < entryDay) {
						// day transition
						writer.close();
						logFileDayMS = updateWriter(dirPath, currEntryDay, currEntryMonth, currEntryYear);
					}
				}
				
				writer.println(line);
				latestReadRecordTime = entryTime;
				return true;
			}
			if (entryTime <= toTimeMS) {
        		return true;
			} 
			return false;
		} catch (ParseException e) {
			throw new CloudException("Failed to parse the date in the log file.", e);
        } catch (IOException e) {
			throw new CloudException("An error ocurred.", e);
		}
	}
	
	/**
	 * Create a writer.
	 * 
	 * @param dirPath
	 * @param day
	 * @param month
	 * @param year
	 * @return
	 * @throws IOException
	 */
	private long updateWriter(String dirPath, int day, int month, int year) throws IOException {
		// Calendar months start at 0. Day 5 with month 0 therefore gives the suffix
		// 05_01_<year>.log, the form that collect parses back with LOG_NAME_DATE_FORMAT.
		String dayStr = day < 10 ? "0" + day : day + "";
    	String monthStr = month + 1 < 10 ? "0" + (month + 1) : (month + 1) + "";
    	String newLogName = dirPath + File.separator + COLLECT_LOG_FILE_PREFIX + dayStr + "_" + monthStr + "_" + year + ".log";
    	File file = new File(newLogName);
		file.createNewFile();
		// Each new day file is opened without append, so an existing file of the same name is
		// overwritten. Only the file that collect continues is appended to.
		writer = new PrintWriter(new FileOutputStream(file));
		
	    Calendar cal = Calendar.getInstance();
	    // Only the date fields are set; hour, minute, second and millisecond keep the current
	    // time.
	    cal.set(Calendar.DAY_OF_MONTH, day);
	    cal.set(Calendar.MONTH, month);
	    cal.set(Calendar.YEAR, year);
	    return cal.getTimeInMillis();
	}
	
	/**
	 * Update the status of reading of the lines.
	 * 
	 * @param readLineStatus
	 * @param line
	 * @return
	 */
	private boolean updateReadLineStatus(ReadLineStatus readLineStatus, String line) {
		if (readLineStatus != null && !readLineStatus.lineWasRead) {
			if (line.trim().equals(readLineStatus.readAfterLine)) {
				readLineStatus.lineWasRead = true;
			}
			return true;
		}
		return false;
	}
	
	private String parseNextLine(byte[] buffer, int bufferPos) {
		int len = buffer.length - (bufferPos + 1);
		String line = new String(buffer, bufferPos + 1, len);
		return line;
	}
	
	private void downloadLog() throws IOException, CloudException {
	    if (logger.isDebugEnabled()) {
	        logger.debug("Starting to download the log.");
	    }
		
    	if (!prepareaEnvironment()) {
    		throw new CloudException("Log download failed");
    	}
		
		String logId = logDetails.getLogId();
		// A war directory per log id, holding only the descriptors that carry the application id
		// and version for the tool.
		String warFolderLocation = appEngTmpLocation + File.separator + WAR_FOLDER_PREFIX + logDetails.getLogId(); 
		createWarFolderContent(logDetails.getApplicationId(), logDetails.getApplicationVersion(), warFolderLocation);
		
	    int numOfDays = 0;
	    // get the number of days we need the logs back
    	numOfDays = setNumOfDays(logRequestedStartTime);
    	
    	StringBuilder strBuild = new StringBuilder();
    	String libPath = strBuild.append(rootDirectory)
    							  .append(File.separator)
    							  .append("lib")
    							  .append(File.separator)
    							  .append("cloud")
    							  .append(File.separator)
    							  .append("appengine")
    							  .append(File.separator)
    						  .append("lib")
    							  .append(File.separator)
    							  .toString();
	    
	    String javaPath = DriverConfiguration.getInstance().getProperty(DriverConfiguration.PROP_LOG_DOWNLOAD_TOOLS_CLASSPATH);
	    // A configured classpath takes precedence over the bundled tools jar.
	    if (javaPath == null) {
	        javaPath = libPath + APPENGINE_TOOLS_API_JAR;
	    }
	    
		DriverConfiguration driverConf = DriverConfiguration.getInstance();
		ArrayList<String> params = new ArrayList<String>();
		
		params.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + JAVA_COMMAND);
		
		String javaSecurityUseFileStr = driverConf.getProperty("java.security.useFile");
		boolean javaSecurityUseFile = 
			    javaSecurityUseFileStr != null && javaSecurityUseFileStr.equals("true");
		
		String javaSecurityPropertyName = driverConf.getProperty("java.security.propertyName");
		String javaSecurityAddPathStr = driverConf.getProperty("java.security.addPath");
		boolean javaSecurityAddPath = 
			    javaSecurityAddPathStr != null && javaSecurityAddPathStr.equals("true");
		String javaSecurityFileName = driverConf.getProperty("java.security.fileName");
		
		// A JVM option is added only when useFile is "true" and both the property name and the
		// file name are non-empty. With addPath "true", the file name is prefixed by libPath.
		if (javaSecurityUseFile && javaSecurityPropertyName != null && javaSecurityPropertyName.length() > 0 &&
				javaSecurityFileName != null && javaSecurityFileName.length() > 0) {
			String param = javaSecurityPropertyName;
			param += "=";
			if (javaSecurityAddPath) {
				param += libPath;
			} 
			param += javaSecurityFileName;
			
			params.add(param);
		}
		
		params.add("-cp");
		params.add(javaPath);
		params.add("com.google.appengine.tools.admin.AppCfg");
		params.add("--num_days=" + numOfDays);
		params.add("--email=" + email);
		
		// The password is not put on the command line; it is handed to DownloadLogThread instead.
		params.add("--passin");
		
		// Only log ids ending with APP_LOG_SUFFIX get the severity option.
		if (logId.endsWith(APP_LOG_SUFFIX)) {
			params.add("--severity=0");
		}
		
		params.add("request_logs");
	    params.add(warFolderLocation);
	    params.add(logLocation);
	      
	    ProcessBuilder builder = new ProcessBuilder();
		builder.redirectErrorStream(true);
		
		builder.command(params.toArray(new String[0]));
		
		Process process = null;
        
        try {
            process = builder.start();
            appEngProcess = process;
            
            downloadLogThread = new DownloadLogThread(process, email, password);
            downloadLogThread.start();
            
            // getLastLineTimestamp returns the current time until the output consumer starts, so
            // the idle limit only counts once records are being received. The loop also ends when
            // the thread finishes.
            long MAX_WAIT_TIME = driverConf.getLongProperty("log.download.sleep.ms");
            // wait until no output is available for MAX_WAIT_TIME
            
            while (downloadLogThread.isAlive() && (System.currentTimeMillis() - downloadLogThread.getLastLineTimestamp() < MAX_WAIT_TIME)) {
            	Thread.sleep(100);
            }
            // Idling too long or a login failure stops the output consumer. The process itself is
            // destroyed in finally.
            if (System.currentTimeMillis() - downloadLogThread.getLastLineTimestamp() >= MAX_WAIT_TIME || downloadLogThread.error) {
            	downloadLogThread.interrupt();
            	downloadLogThread.dispose();
            }
            
            int res = -1;
            // exit stays null unless the thread reached process.waitFor. A timeout, a login
            // failure or an exception in the thread therefore all count as failure.
            if (downloadLogThread.exit != null) {
            	res = downloadLogThread.exit.intValue();
            }
            if (res != 0) {
            	// error
        		try {
	            	downloadLogThread.interrupt();
	            	downloadLogThread.dispose();
        		} catch (Throwable th) {}
            	downloadLogThread = null;
        		throw new CloudException("Log download failed");
            }
            
        } catch (InterruptedException e) {
        	if (downloadLogThread != null) {
            	downloadLogThread.interrupt();
            	downloadLogThread.dispose();
            	downloadLogThread = null;
        	}
        	throw new CloudException("Failed to download the log.", e);
        } finally {
        	if (process != null) {
        		try {
        			// This also runs after a normal exit, so the process is always destroyed
        			// before returning.
        			process.destroy();
        		} catch (Throwable th) {}
        	}
        	if (downloadLogThread != null) {
        		try {
            		downloadLogThread.interrupt(); // should close itself
        		} catch (Throwable th) {}
        	}
        	appEngProcess = null;
        }
        
        // Set only after a successful download, and this is what keeps later calls from
        // downloading again.
        creationTime = System.currentTimeMillis();
	}
	
	/**
	 * Prepares the directory os need in order to download the log.
	 * 
	 * @return <tt>true</tt> if the preparation was done successfully, <tt>false</tt> otherwise.
	 */
	private boolean prepareaEnvironment() {
		// All four directories must exist or be creatable; any failure makes downloadLog throw.
		File root = new File(rootDirectory == null ? "." : rootDirectory);
		String rootPath = root.getAbsolutePath() + "/lib/cloud/appengine/lib/";
		File f = new File(rootPath + "impl/agent");
		if (!f.exists()) {
			if (!f.mkdirs())  {
				logger.error("Failed to create directory " + f.getAbsolutePath() +
					" during prepare environment for download of application " + logDetails);
				return false;
			}
		}
		f = new File(rootPath + "shared/jsp");
		if (!f.exists()) {
			if (!f.mkdirs())  {
				logger.error("Failed to create directory " + f.getAbsolutePath() +
					" during prepare environment for download of application " + logDetails);
				return false;
			}
		}
		f = new File(rootPath + "tools/jsp");
		if (!f.exists()) {
			if (!f.mkdirs())  {
				logger.error("Failed to create directory " + f.getAbsolutePath() +
					" during prepare environment for download of application " + logDetails);
				return false;
			}
		}
		f = new File(rootPath + "user");
		if (!f.exists()) {
			if (!f.mkdirs())  {
				logger.error("Failed to create directory " + f.getAbsolutePath() +
					" during prepare environment for download of application " + logDetails);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Calculates the number of days we need to get the logs back.
	 * 
	 * @param startTime The application engine log download start time.
	 */
    private int setNumOfDays(long startTime) {
    	int numOfDays;
    	if (startTime >= 0) {
	    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        calendar.set(Calendar.HOUR_OF_DAY, 23);
	        calendar.set(Calendar.MINUTE, 59);
	        calendar.set(Calendar.SECOND, 59);
	        calendar.set(Calendar.MILLISECOND, 999);
	    	// Days from the start time to the end of today in UTC, plus one. A start of today
	    	// 00:00 UTC gives 86399999 / 86400000 = 0, so 1 day. A start at noon yesterday UTC
	    	// gives 1, so 2 days. A negative start yields 0.
	    	numOfDays = (int)((calendar.getTimeInMillis() - startTime)/86400000L) + 1;
    	} else {
    		numOfDays = 0;
    	}
        return numOfDays;
    }

	
	private void createWarFolderContent(String applicationId, String applicationVersion, String warFolderLocation) 
			throws IOException, FileNotFoundException {

        try {
        	File directory = new File(warFolderLocation);
    		if (!directory.exists()) {
    			directory.mkdir();
    		}
        	String webInfDir = warFolderLocation + File.separator + WEB_INF_DIR;
    		directory = new File(webInfDir.toString());
    		if (!directory.exists()) {
    			directory.mkdir();
    		}
        	File webXML = new File(webInfDir + File.separator + WEB_XML_FILE_NAME);
    	    webXML.createNewFile();
    		webOut = new OutputStreamWriter(new FileOutputStream(webXML));
    		webOut.write(WEB_XML);
    		File googleAppEngXML = new File(webInfDir + File.separator + APPENGINE_WEB_XML_FILE_NAME);
    	    googleAppEngXML.createNewFile();
            gOut =new OutputStreamWriter(new FileOutputStream(googleAppEngXML));
            gOut.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            			"<appengine-web-app xmlns=\"http://appengine.google.com/ns/1.0\">" +
            			"<application>" + applicationId + "</application>" +
            			"<version>" + applicationVersion + "</version></appengine-web-app>");
		} finally {
			if (webOut != null) {
				try {
					webOut.close();
					webOut = null;
				} catch (Throwable e) {}
			}
			if (gOut != null) {
				try {
					gOut.close();
					gOut = null;
				} catch (Throwable e) {}
			}
		}
	}
	
	public CloudLogState getCloudLogState() {
		CloudLogState state =  new CloudLogState(latestReadRecordTime, creationTime);
		return state; 
	}
	
	/**
	 * Close this adapter.
	 */
	public void close() {
		// From here on, openStream, writeToFile and collect throw CloudException.
		isClosed = true;
		try {
			if (downloadLogThread != null) {
				downloadLogThread.interrupt();
			}
		} catch (Throwable th) {
			logger.error("Failed to stop the log download thread.");
		}
		try {
			if (appEngProcess != null) {
				appEngProcess.destroy();
			}
		} catch (Throwable th) {
			logger.error("Failed to stop the log download app engine process.");
		}
		if (webOut != null) {
			try {
				webOut.close();
			} catch (Throwable e) {
				logger.error("Failed to close output stream", e);
			}
		}
		if (gOut != null) {
			try {
				gOut.close();
			} catch (Throwable e) {
				logger.error("Failed to close output stream", e);
			}
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (Throwable e) {
				logger.error("Failed to close the writer", e);
			}
		}
		if (randAccessFile != null) {
			try {
				randAccessFile.close();
			} catch (Throwable e) {
				logger.error("Failed to close output stream", e);
			}
		}
	}
	
	private static class ReadLineStatus { 
		
		public String readAfterLine;
		
		public boolean lineWasRead;
		
		/**
		 * @param readAfterLine
		 * @param lineWasRead
		 */
		public ReadLineStatus(String readAfterLine, boolean lineWasRead) {
			if (readAfterLine != null) {
				// Stored trimmed so it matches the trimmed line compared in updateReadLineStatus.
				this.readAfterLine = readAfterLine.trim();
			}
			this.lineWasRead = lineWasRead;
		}
	}
	
	static class DownloadLogThread extends Thread {
		
	    static Logger logger = Logger.getLogger(DownloadLogThread.class);
		
        final Process process;
        
        private Integer exit;

        String email;
        
        String password;
        
        boolean loggedIn = false;
        
        boolean error = false;
        
        private ProcessOutputConsumer outputConsumer;
        
        /**
		 * @param process
		 * @param email
		 * @param password
		 */
		private DownloadLogThread(Process process, String email, String password) {
			this.process = process;
			this.email = email;
			this.password = password;
		}
		
		public void run() {
			try {
	        	handleLogProcessOutput();
	        	// After a login failure waitFor is skipped, so exit stays null. Exceptions also
	        	// end the thread silently with exit null.
	        	if (!error) {
		            exit = process.waitFor();
	        	}
	        } catch (InterruptedException e) {
	        	return;
	        } catch (IOException e) {
	        	return;
	        } catch (CloudException e) {
	        	return;
	        } finally {
	        	if (outputConsumer != null) {
	        		outputConsumer.interrupt();
	        	}
	        }
			
		}
		
	    private void handleLogProcessOutput() throws IOException, CloudException {
	    	BufferedReader output = 
				new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line;
	        while ((line = output.readLine()) != null && !Thread.currentThread().isInterrupted()) {
	            
	        	if (logger.isDebugEnabled()) {
	        	    logger.debug("Current line: " + line);
	        	}
	        	
	        	// Output is read line by line up to the line announcing log retrieval. A line
	        	// reporting an exception in the main thread destroys the process and fails the
	        	// download.
	        	if (line.endsWith(END_OF_GAE_LOG_INFO_MSG)) {
	        	    break;
		        }
	        	if (line.startsWith(STOP_PROCESS_ON_MAIN_ERROR)) {
		            logger.error("Cannot read logs - Stopping the process due to an exception: " + line);
		            process.destroy();
		            throw new CloudException("Process was stopped due to an error - cannot read logs.");
		        }
	        }
	        
	        // login 
	        Thread loginThread = new Thread(new AppEngineLogAdapterDownloadLogThreadClosure(this, output));
	        long start = System.currentTimeMillis();
	        // Login gets at most 60 seconds, waiting on loggedIn or error.
	        loginThread.start();
	        // max 1 minute for login
	        while (System.currentTimeMillis() - start < 60000 && !loggedIn && !error) {
	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
	        }
	        if (!loggedIn) {
	        	// error
	        	loginThread.interrupt();
				logger.error("Failed to login to Google App Engine with email " + email);
				error = true;
	        	return;
	        }
	        
		    // Only the first line after login is checked for a connection error.
		    if ((line = output.readLine()) != null && !Thread.currentThread().isInterrupted()) {
		    	
		        if (logger.isDebugEnabled()) {
		            logger.debug("Next line: " + line);
		        }
		        
		        if (line.startsWith(ERROR_CONNECTING_TO_LOGS)) {
		            throw new CloudException("Failed to get the logs.");
		        }
		    }
		    
		    if (!Thread.currentThread().isInterrupted()) {
		    	// The remaining output is drained on its own thread, which records when each line
		    	// arrived for the idle timeout in downloadLog.
		    	outputConsumer = new ProcessOutputConsumer(process.getInputStream());
		    	outputConsumer.start();
		    }
	    }
	    
	    public long getLastLineTimestamp() {
	    	// Returns the current time while no consumer exists, so no idle time accrues before
	    	// records start.
	    	return (outputConsumer == null) ? System.currentTimeMillis() : outputConsumer.lastLineTimestamp;
	    }
	    
	    public String getLastLine() {
	    	return (outputConsumer == null) ? null : outputConsumer.lastLine;
	    }
	    
	    /**
	     * Dispose the data.
	     */
	    public void dispose() {
        	if (outputConsumer != null) {
        		outputConsumer.interrupt();
        		outputConsumer = null;
        	}
	    }
	}
	
	private static class ProcessOutputConsumer extends Thread {
		private static Logger logger = Logger.getLogger(ProcessOutputConsumer.class);
		private InputStream is;
		private long lastLineTimestamp = System.currentTimeMillis();
		private String lastLine = null;
		
		private ProcessOutputConsumer(InputStream is) {
			this.is = is;
		}
		
		public void run() {
	    	BufferedReader output = 
				new BufferedReader(new InputStreamReader(is));
	        String line;
	        try {
		        while ((line = output.readLine()) != null && !Thread.currentThread().isInterrupted()) {
		        	if (logger.isDebugEnabled()) {
		        	    logger.debug("ProcessOutputConsumer: " + line);
		        	}
		        	lastLineTimestamp = System.currentTimeMillis();
		        	lastLine = line;
		        }
	        } catch (Exception e) {}
	        finally {
	        	try {
		        	if (output != null) {
		        		output.close();
		        	}
	        	} catch (IOException e) {}
	        }
		}
	}
}
