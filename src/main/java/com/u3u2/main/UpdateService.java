package com.u3u2.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.u3u2.main.util.MultiDownLoadManager;
import com.u3u2.main.util.ProgressCallBack;

/**
 * Downloads the update package ("down_url") into "target_file_name" in the background, and stops
 * itself when the download ends.
 */
public class UpdateService extends Service implements ProgressCallBack {
	public static final String LOGTAG = "UpdateService";

	private MultiDownLoadManager multiDownloadMgr;

	@Override
	public void onCreate() {
		super.onCreate();
		multiDownloadMgr = new MultiDownLoadManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("down_url");
		final String target = intent.getStringExtra("target_file_name");
		Log.d(LOGTAG, "download " + url + " to " + target);
		// onStartCommand runs on the main thread, so the download runs on its own thread.
		new Thread(new Runnable() {
			public void run() {
				// Any other answer than 0 means no range thread started, so none will call back.
				if (multiDownloadMgr.downFile(url, target, UpdateService.this) != 0) {
					downFinished(MultiDownLoadManager.DOWN_LOAD_ERROR);
				}
			}
		}).start();
		// If the process is killed, the service is not restarted and the download is not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void updateProgress(float progress) {
		Log.d(LOGTAG, "progress " + progress + "%");
	}

	public void updateSpeed(float speed) {
	}

	public void downFinished(int ret) {
		Log.d(LOGTAG, ret == MultiDownLoadManager.DOWN_LOAD_SUCCESS ? "download done" : "download failed");
		// This can be called from a download thread.
		stopSelf();
	}
}
