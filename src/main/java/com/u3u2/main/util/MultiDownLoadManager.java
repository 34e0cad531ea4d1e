/*
 * Downloads one HTTP resource into a local file by splitting it into byte ranges that are fetched
 * in parallel threads. downFile clears the target's parent folder, creates the file, reads the
 * content length from one connection, checks free external storage, sizes a shared
 * RandomAccessFile, and starts one DownFileThread per range. Each thread writes its bytes at its
 * own offset under a lock on that file and adds to completeLength, which a once-per-second timer
 * turns into speed and progress reports. A CountDownLatch that finishing threads count down
 * decides when success is reported and the file closed.
 */
package com.u3u2.main.util;

import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MultiDownLoadManager {

	final public static String LOG_TAG = "MultiDownLoadManager";
	public static final int DOWN_LOAD_SUCCESS = 1;
	public static final int DOWN_LOAD_ERROR = 0;
	public static final int ERROR_SDCARD_NO_SPACE = 1;
	public static final int ERROR_INVALID = 0;
	public static final int ERROR_INTERNET = 2;
	public static final int ERROR_IO = 3;
	public static int THREAD_MAX_DEF = 5;
	private int totalLength;
	private long completeLength;

	private long oldReadCount;
	private CountDownLatch latch;

	ProgressCallBack callBack;

	/**
	 * Each tick reports the kilobytes read since the previous tick as the speed, truncated to two
	 * decimals, and then the progress as a percentage with one decimal.
	 */
	CountDownTimer speedTimer = new CountDownTimer(9999999, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			long deltaRead = completeLength - oldReadCount;
			// A tick is skipped when completeLength has fallen below oldReadCount.
			if (deltaRead >= 0) {
				Float speedRead = ((float) deltaRead) / 1024;
				speedRead = ((long) (speedRead * 100)) / 100f;
				oldReadCount = completeLength;
				callBack.updateSpeed(speedRead);
				if (totalLength > 0 && completeLength > 0) {
					// Multiplying by 1000 before dividing keeps one decimal after the division by
					// 10, for example 512000 of 2048000 bytes gives 250, reported as 25.0.
					int progress = (int) (completeLength * 1000 / totalLength);
					callBack.updateProgress(progress / 10f);
				}

			}
		}

		@Override
		public void onFinish() {
		}
	};

	private ArrayList<Thread> taskList = new ArrayList<Thread>();

	public int downFile(String update_url, String path, ProgressCallBack call) {
		return downFile(update_url, path, call, THREAD_MAX_DEF);
	}

	/**
	 * Returns ERROR_SDCARD_NO_SPACE, ERROR_INTERNET or ERROR_IO for failures found here and 0
	 * otherwise; completion of the threads is reported later through call.downFinished.
	 */
	public int downFile(String update_url, String path, ProgressCallBack call, int THREAD_MAX) {

		completeLength = 0;
		totalLength = 0;

		// The latch starts at the thread count, so only the last thread to finish sees it reach
		// zero.
		latch = new CountDownLatch(THREAD_MAX);
		oldReadCount = 0;
		taskList.clear();

		speedTimer.cancel();
		speedTimer.start();

		callBack = call;

		Log.d(LOG_TAG, LOG_TAG + " downFile update_url=" + update_url + ";path=" + path);

		try {
			File zipFile = new File(path);
			// The whole parent folder of path is removed, together with anything else stored in
			// it, before the file is created again.
			deleteSDCardFolder(zipFile.getParentFile());
			if (zipFile.exists()) {
				zipFile.delete();
				zipFile.createNewFile();
				Log.d(LOG_TAG, update_url + "  exists");
			}else {
				File pFile = zipFile.getParentFile();
				if (!pFile.exists()) {
					pFile.mkdirs();
				}
				zipFile.createNewFile();
				Log.d(LOG_TAG, update_url + "not  exists");
				
			}

			URL url = new URL(update_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			totalLength = conn.getContentLength();
			Log.d(LOG_TAG, "totalLength is " + totalLength);
			if (!checkEnoughSpace(totalLength)) {
				return ERROR_SDCARD_NO_SPACE;
			}

			RandomAccessFile randomFile = new RandomAccessFile(zipFile, "rw");
			
			Log.d(LOG_TAG, "RandomAccessFile create success");
			// getContentLength gives -1 when the server sends no length, and the ranges cannot be
			// computed without one.
			if (totalLength <= 0) {
				Log.d(LOG_TAG, "the connect totallength is " + totalLength + " is invalid");
				randomFile.close();
				conn.disconnect();
				speedTimer.cancel();

				return ERROR_INTERNET;
			} else {
				randomFile.setLength(totalLength);
			}
			// This connection is used only to learn the length; each thread opens its own.
			conn.disconnect();

			// Split the file into ranges, the last thread also takes the remainder
			int packageLength = totalLength / THREAD_MAX;
			int leftLength = totalLength % THREAD_MAX;
			for (int i = 0; i < THREAD_MAX; i++) {
				// Example: 10003 bytes over 5 threads gives 2000 bytes per range and a remainder
				// of 3, so the ranges are 0-1999 up to 8000-10002.
				int startPos = packageLength * i;
				int endPos = (i + 1) * packageLength - 1;
				if (i == THREAD_MAX - 1) {
					endPos += leftLength;
				}

				Log.d(LOG_TAG, "startPos is " + startPos);
				Log.d(LOG_TAG, "endPos is " + endPos);

				// Every thread writes into the same randomFile, which the last thread to finish
				// closes.
				Thread thread = new DownFileThread(update_url, path, startPos, endPos, randomFile, callBack);
				thread.start();
				taskList.add(thread);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			speedTimer.cancel();
			callBack.downFinished(DOWN_LOAD_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR_IO;
		}
		// Also reached when all threads started, so the caller receives DOWN_LOAD_ERROR (0) there
		// too; a malformed address is reported through call.downFinished instead.
		return DOWN_LOAD_ERROR;
	}

	/**
	 * Needs length plus 1024 bytes free on external storage; only the unmounted state is treated
	 * as having no card.
	 */
	public static final boolean checkEnoughSpace(int length) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_UNMOUNTED.equals(state)) {
			Log.d(LOG_TAG, "checkEnoughSpace no sdcard");
			return false;
		} else {
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			long blocSize = statfs.getBlockSize();
			long availaBlock = statfs.getAvailableBlocks();
			long availableSpace = blocSize * availaBlock;
			int useSapce = 1024 + length;
			if (availableSpace < useSapce) {
				Log.d(LOG_TAG, "checkEnoughSpace has no enough space");
				return false;
			}
			Log.d(LOG_TAG, "checkEnoughSpace has enough space");
			return true;
		}

	}

	/**
	 * When the rename fails, the renamed path does not exist, so nothing is deleted; subfolders
	 * are renamed and emptied the same way by recursion.
	 */
	public void deleteSDCardFolder(File dir) {

        // Rename first so a new folder with the same name can be created right away
        File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        dir.renameTo(to);
        if (to.isDirectory()) {
            String[] children = to.list();
            for (int i = 0; i < children.length; i++) {
                File temp = new File(to, children[i]);
                if (temp.isDirectory()) {
                    deleteSDCardFolder(temp);
                } else {
                    if (!temp.delete()) {
						Log.d(LOG_TAG, "deleteSDCardFolder DELETE FAIL");
                    }
                }
            }
            to.delete();
        }
    }

	/**
	 * Fetches the inclusive byte range startPos to endPos and copies it into the shared file at
	 * the same offsets.
	 */
	class DownFileThread extends Thread {
		String update_url;
		String file_path;
		int startPos;
		int endPos;

		RandomAccessFile outFile;
		ProgressCallBack callBack;

		public DownFileThread(String url, String path, int startPos, int endPos, RandomAccessFile file, ProgressCallBack callBack) {
			this.update_url = url;
			this.file_path = path;
			this.startPos = startPos;
			this.endPos = endPos;
			this.outFile = file;
			this.callBack = callBack;
		}

		@Override
		public void run() {
			Log.d("ResourceIdManager", getName() + " start");
			InputStream is = null;
			BufferedInputStream bis = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(update_url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				conn.connect();

				conn.setReadTimeout(60000);
				// A server that ignores the range answers 200 with the whole file, which would land at
				// this range's offset.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("range not served: " + conn.getResponseCode());
				}
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);
				byte[] buffer = new byte[2048];
				int length = -1;
				// tempPos is the next file offset for this range, advanced by each chunk read.
				int tempPos = startPos;
				while ((length = bis.read(buffer)) != -1) {
					// Seek and write share one file pointer across threads, so the pair must run
					// under the same lock.
					synchronized (outFile) {
						outFile.seek(tempPos);
						outFile.write(buffer, 0, length);
					}
					tempPos += length;
					completeLength = completeLength + length;
				}
				conn.disconnect();
				// The countdown runs under the file lock, so the thread that takes the latch to
				// zero reports success and closes the file after every write has finished.
				synchronized (outFile) {
					latch.countDown();
					Log.d(LOG_TAG, "latch count =" + latch.getCount());
					if (latch.getCount() <= 0 && callBack != null) {
						speedTimer.cancel();
						callBack.downFinished(DOWN_LOAD_SUCCESS);
						outFile.close();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				callBack.downFinished(DOWN_LOAD_ERROR);
				Log.e(LOG_TAG, update_url + " is error");
			} catch (IOException e) {
				e.printStackTrace();
				speedTimer.cancel();
				// Each failing thread reports DOWN_LOAD_ERROR on its own, so the callback can
				// receive several errors for one download.
				callBack.downFinished(DOWN_LOAD_ERROR);
				Log.e(LOG_TAG, update_url + "download error");
			} finally {
				// Streams and the connection are released on every path, including after the
				// success report.
				try {
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "close inputstream error");
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

}
