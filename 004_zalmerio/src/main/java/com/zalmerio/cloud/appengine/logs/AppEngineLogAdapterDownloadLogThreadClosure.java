/*
 * Drives a login prompt by reading a child process's output one character at a time and matching
 * on the accumulated text. When the text ends with the account email and a colon, it sends the
 * password to the process's standard input and stops. When the text ends with "log records..." or
 * "Success.", it stops because the run is finished. Results go only into fields of the shared
 * DownloadLogThread, so the caller reads loggedIn or error after this runnable returns.
 */
package com.zalmerio.cloud.appengine.logs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class AppEngineLogAdapterDownloadLogThreadClosure implements Runnable {
	final AppEngineLogAdapter.DownloadLogThread downloadThread;
	private final BufferedReader output;

	AppEngineLogAdapterDownloadLogThreadClosure(AppEngineLogAdapter.DownloadLogThread downloadThread,
			BufferedReader output) {
		this.downloadThread = downloadThread;
		this.output = output;
	}

	@Override
	public void run() {
		StringBuilder tmpStr = new StringBuilder();
		int debugCounter = 0;
		try {
			int read;
			while ((read = output.read()) != -1) {
				// The interrupt check runs before each character is added, so a cancelled thread
				// stops at the next read.
				if (Thread.currentThread().isInterrupted())
					break;

				char c = (char) read;
				tmpStr.append(c);
				// The whole buffer is rescanned after each character, so a prompt is still matched
				// however the stream splits it into reads.
				if (tmpStr.toString().endsWith(downloadThread.email + ":")) {
					PrintWriter pw = null;
					try {
						pw = new PrintWriter(new OutputStreamWriter(
								new BufferedOutputStream(downloadThread.process.getOutputStream())), true);
						pw.write(downloadThread.password);
					} finally {
						if (pw != null) {
							// Closing flushes the password, because write alone does not trigger
							// this writer's auto-flush, and it also closes the process's input
							// stream.
							pw.close();
						}
					}
					break;
				} else if (tmpStr.toString().endsWith("log records...") || tmpStr.toString().endsWith("Success.")) {
					// We found a message indicating we are done.
					if (AppEngineLogAdapter.DownloadLogThread.logger.isDebugEnabled()) {
						AppEngineLogAdapter.DownloadLogThread.logger.debug("Finished reading: " + tmpStr.toString());
					}
					break;
				} else {
					// With debug on, the post-increment logs on the 101st unmatched character,
					// resets to 0 and repeats, so about one line per 101 characters.
					if (AppEngineLogAdapter.DownloadLogThread.logger.isDebugEnabled() && (debugCounter++) >= 100) {
						AppEngineLogAdapter.DownloadLogThread.logger.debug("DownloadLogThread (0): " + tmpStr);
						debugCounter = 0;
					}
				}
			}

			if (AppEngineLogAdapter.DownloadLogThread.logger.isDebugEnabled()) {
				AppEngineLogAdapter.DownloadLogThread.logger.debug("DownloadLogThread (1): " + tmpStr);
			}
			// This also runs when the stream ends or the thread is interrupted, not only after a
			// match.
			downloadThread.loggedIn = true;
		} catch (Exception ex) {
			AppEngineLogAdapter.DownloadLogThread.logger.error(
					"An error occured during login with email " + downloadThread.email, ex);
			downloadThread.error = true;
		}
	}
}
