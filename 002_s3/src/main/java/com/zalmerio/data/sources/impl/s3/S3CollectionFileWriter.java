/*
 * Writes collection output to a local file through a DataOutputStream while refusing every read:
 * each read method and skipBytes returns -1, and getFilePointer returns -1. The constructor opens
 * the stream through setFile, each write goes straight to that stream, and close closes it.
 * Seeking does something only when enableSeek is set, and then only by reopening the file from its
 * start.
 */
package com.zalmerio.data.sources.impl.s3;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class S3CollectionFileWriter extends CollectionFileWriter {
	
	protected File file;
	protected DataOutputStream os = null;
	/**
	 * Defaults to false, so seek is a no-op unless this flag is set.
	 */
	protected boolean enableSeek = false;
	
	/**
	 * Constructor
	 * @param file Output file
	 * @throws Exception
	 */
	public S3CollectionFileWriter(File file) throws Exception {
		super();
		setFile(file);
	}
	
	/**
	 * Set file
	 * @param file Output file
	 * @throws Exception
	 */
	protected void setFile(File file) throws Exception {
		this.file = file;
		// Closes any earlier stream before opening a new one, so reopening the same file leaves
		// only one stream holding it.
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
				log.error("Failed to close output stream for file " + file, e);
			}
		}
		if (file.exists()) {
		}
		// A FileOutputStream opened without append truncates an existing file, so each call to
		// setFile starts the file at zero bytes.
		os = new DataOutputStream(new FileOutputStream(file));
	}

	@Override
	public boolean isSeekSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		os.close();
	}

	@Override
	public long getFilePointer() throws IOException {
		return -1;
	}

	@Override
	public long length() throws IOException {
		// Adds the bytes written through the current stream to the file's size on disk.
		return os.size() + file.length();
	}

	@Override
	public int read() throws IOException {
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return -1;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return -1;
	}

	@Override
	public void seek(long pos) throws IOException {
		if (enableSeek) {
			//If end of file, do nothing
			long length = length();
			// A target at or past the current length leaves the stream alone; any earlier position
			// reopens the file, which empties it.
			if (pos < length) {
				close();
				try {
					setFile(file);
				} catch (Exception e) {
					log.error("Failed to set file " + file, e);
				}
			}
		}
	}

	@Override
	public void setLength(long newLength) throws IOException {
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return -1;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		os.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		os.write(b);
	}

	@Override
	public void write(int b) throws IOException {
		os.write(b);
	}
	
	/** Logger */
	protected static final Logger log = Logger.getLogger(S3CollectionFileWriter.class);

}
