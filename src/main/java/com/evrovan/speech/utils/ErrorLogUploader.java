/*
 * Sends a local error log file as the body of a POST to a fixed HTTP endpoint when run executes,
 * then deletes the file after a 200 response. run opens the file and calls openUploadConnection,
 * which builds the connection with the session cookie. It then streams at most about 20 KB and
 * checks the status. I/O failures are printed and swallowed. The finally block closes the stream
 * and disconnects on every path.
 */
package com.evrovan.speech.utils;

import com.evrovan.speech.framework.SpeechSession;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ErrorLogUploader implements Runnable {

	private String filePath;
	private SpeechSession session;
	private static final int SIZE_10K = 10 * 1024;

	public ErrorLogUploader (String filePath, SpeechSession session) {
		this.filePath = filePath;
		this.session = session;
	}

	/**
	 * The cookie is refreshed just before it is read, so the S-COOKIE header carries the current
	 * value. Redirects are not followed, so a redirect status is not 200 and the file is kept.
	 */
	private HttpURLConnection openUploadConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// 允许输入输出流
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		// 使用POST方法
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.addRequestProperty("Accept-Charset", "GBK");
		conn.addRequestProperty("Accept-Encoding", "identity");
		session.refreshCookie();
		conn.addRequestProperty("S-COOKIE", session.getCookie());
		conn.connect(); // Open a HTTP connection to the URL
		return conn;
	}

	@Override
	public void run() {
		BufferedInputStream fin = null;
		HttpURLConnection conn = null;
		try {
			File errorFile = new File(filePath);
			if (errorFile.exists()) {
				// Files shorter than 10240 bytes return without a request and stay on disk.
				if (errorFile.length() < SIZE_10K) {
					return;
				}
				fin = new BufferedInputStream(
						new FileInputStream(filePath));
				URL url = new URL("http://voice-upload.example/index.cgi?cmd=na_err");
				conn = openUploadConnection(url);// 连接会话

				DataOutputStream postStream = new DataOutputStream(conn.getOutputStream());
				int sum = 0;
				byte[] buffer = new byte[1024];
				int len = 0;
				// sum grows before the comparison, so the chunk that pushes the total past 20480
				// is read but not written. With full 1024-byte reads, exactly 20 chunks are sent.
				while ((len = fin.read(buffer)) != -1 && (sum += len) <= 5 * 1024 * 4) // upload at most 20K
				{
					postStream.write(buffer, 0, len);
				}
				postStream.flush();
				postStream.close();

				int resCode = conn.getResponseCode();
				conn.disconnect();
				// Only status 200 deletes the log; any other status leaves it for a later run.
				if (resCode == 200) {
					FileOperator.deleteFile(filePath);
					fin.close();
				} else {
					fin.close();
					return;
				}
			}
		} catch (FileNotFoundException e) {
			// If error log doesn't exist, just jump out
			e.printStackTrace();
		} catch (MalformedURLException e) {
			// Unexpected formatted url
			e.printStackTrace();
		} catch (IOException e) {
			// Exception while trying to open url connection
			e.printStackTrace();
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
