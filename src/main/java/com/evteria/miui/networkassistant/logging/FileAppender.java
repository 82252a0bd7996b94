/*
 * Appends timestamped log lines to one file. debug passes its message to addLogMessage, which
 * formats, writes and flushes each line under the instance lock, so lines from concurrent callers
 * do not interleave.
 */
package com.evteria.miui.networkassistant.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * 实现将日志记录到文件的功能
 * */
public class FileAppender {
	/**
	 * Stays null when the constructor could not open the file, and every later write is then
	 * skipped.
	 */
	private FileWriter logfile;
	/**
	 * Appends to the file; if it cannot be opened, lines are dropped.
	 */
	public FileAppender(String FileName) {
		try {
			logfile = new FileWriter(FileName, true);
		} catch (IOException e) {
		}
	}
	public void debug(String TAG, String msg) {
		addLogMessage("DEBUG", TAG, msg, null);
	}
	private synchronized void addLogMessage(String level, String Tag, String msg,
			Throwable tr) {
		if (logfile != null) {
			try {
				if (msg == null)
					msg = "";
				if (tr != null) {
					msg += "\n" + android.util.Log.getStackTraceString(tr);
				}
				Date now = new Date();
				// Builds year/month/day hour:minute, then the level left-aligned in five columns,
				// then tag and message; debug("Net", "up") ends with "[DEBUG]-[Net] up" and a
				// CRLF.
				String str = String.format(
						"%1$tY/%1$tm/%1$td %1$tH:%1$tM [%2$-5s]-[%3$s] %4$s\r\n",
						now, level, Tag, msg);
				logfile.append(str);
				logfile.flush();
			} catch (Exception e) {
			}
		}
	}

	public void close() {
		if (logfile != null) {
			try {
				logfile.close();
			} catch (IOException e) {
			}
		}
	}
}
