package com.evrovan.speech.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CommonUtils {
	/** The error log of network and audio errors; null until a directory is set. */
	public static String sNetworkAudioErrFilePath;

	public static void setDirPathForNetworkAudioErrFile(String dir, String packageName) {
		if (dir == null || dir.length() == 0) {
			return;
		}
		File folder = new File(dir);
		// The directory is either an existing one or one just created. If creation fails, the path
		// stays as it was, which is null at first.
		if (folder.isDirectory() || folder.mkdirs()) {
			sNetworkAudioErrFilePath = new File(folder, packageName + "_network_audio_err.log").getPath();
		}
	}

	/** Appends one line: time, code, imei, start time, sequence number and message, tab separated. */
	public static synchronized void writeErrorLog(String path, int code, String imei, String startTime,
			int sequenceNo, String message) {
		if (path == null) {
			return;
		}
		try {
			// Opened in append mode. Because the method is synchronized, two writers in this
			// process cannot mix their lines.
			FileWriter out = new FileWriter(path, true);
			out.write(System.currentTimeMillis() + "\t" + code + "\t" + imei + "\t" + startTime + "\t"
					+ sequenceNo + "\t" + message + "\n");
			out.close();
		} catch (IOException e) {
			// A write failure is only printed. The caller never sees it.
			e.printStackTrace();
		}
	}

	public static void writeErrorLog(String path, int code, String imei, String startTime, int sequenceNo,
			Exception e) {
		writeErrorLog(path, code, imei, startTime, sequenceNo, e.toString());
	}

	/** The file's size in bytes, 0 when there is none. */
	public static long getFileSize(String path) {
		// File.length gives 0 for a missing file as well.
		return path == null ? 0 : new File(path).length();
	}
}
