/*
 * Gates entry to UnityActivity behind storage, network, screen-size and self-update checks, then
 * either installs a newer APK of this app signed like it or moves on. onCreate sets the static
 * AppEntryConst.FILE_PATH that every later step uses to build the update.apk path, checks external
 * storage and network type, and posts either a dialog id or a message to checkScreenHandler. That
 * handler measures the display and starts UpdateSelfTask, which asks the server for version data
 * and then reuses a stored update.apk, downloads it in-app, or hands the download to
 * UpdateService. Dialog ids travel through dialogHandler to showDialog, so background code can
 * raise them on the main thread. The installSelfApk flag, set when the package installer is
 * launched, makes onResume continue to UnityActivity once the user returns.
 */
package com.u3u2.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.u3u2.main.util.HttpHelp;
import com.u3u2.main.util.MultiDownLoadManager;
import com.u3u2.main.util.ProgressCallBack;
import com.u3u2.main.util.ResourceIdManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends Activity {
	public static final String LOGTAG = "VerifyActivity";

	public static final float FULL_ARG = 100;
	/**
	 * Sentinel put in the unused slot of each publishProgress pair; onProgressUpdate skips any
	 * slot equal to it.
	 */
	public static final float NULL_ARG = -1;
	/**
	 * Delay in milliseconds used with sendEmptyMessageDelayed for the dialogs posted from
	 * onCreate, the screen check and onPostExecute.
	 */
	public static final int DELAY_TIME = 500;
	/**
	 * Dialog ids, sent as Message.what to dialogHandler and passed on to showDialog; ids with no
	 * case in onCreateDialog go to the superclass.
	 */
	public static final int DIALOG_NET_ERROR = 1;
	public static final int DIALOG_SDCARD_ERROR = 2;
	public static final int DIALOG_3G_HINT = 3;
	public static final int DIALOG_SCREEN_MIN = 4;
	public static final int DIALOG_DOWNLOAD_ERROR = 5;
	public static final int DIALOG_RUNTIME_ERROR = 6;
	public static final int DIALOG_NOT_ENOUGH_SPACE = 7;
	public static final int DIALOG_DOWNLOADING_BACK = 8;

	/**
	 * Name of the private SharedPreferences file opened in onCreate.
	 */
	public static final String SHARE_NAME = "version_share";

	// down type ///////////////////////////////////////////////////////////////
	public static final int DOWNLOAD_PROCESS_XML = 0;
	public static final int DOWNLOAD_ZIP_XML = 1;
	/**
	 * Passed to setVisibility for the loading layout; 0 is the value of View.VISIBLE.
	 */
	public static int DISPLAY_LOADING_BAR = 0;

	/**
	 * Runs the in-app download of update.apk and reports back through the ProgressCallBack methods
	 * of UpdateSelfTask.
	 */
	MultiDownLoadManager multiDownloadMgr;
	SharedPreferences sharedPreferences;
	TextView loadingTextView;
	TextView speedTextView;
	private ProgressBar loadProgressBar;
	private LinearLayout loadingLayout;
	/**
	 * Set just after the package installer activity is started; onResume reads and clears it so
	 * that returning from the installer leads to UnityActivity.
	 */
	private boolean installSelfApk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		multiDownloadMgr = new MultiDownLoadManager();

		// 设置资源管理器
		ResourceIdManager.getInstance().init(getPackageName() + ".R");

		// Ends with a slash, so appending "update.apk" gives the target file under the u3u2
		// folder; it must be set here before any UpdateSelfTask builds that path.
		AppEntryConst.FILE_PATH = Environment.getExternalStorageDirectory()
				+ "/u3u2/";
		Log.d(LOGTAG, "FILE_PATH = " + AppEntryConst.FILE_PATH);

		// Every layout and view lookup resolves names through ResourceIdManager, so the init call
		// above has to run first.
		setContentView(ResourceIdManager.getInstance().getId(
				"layout.verify_activity"));
		loadingTextView = findViewById(ResourceIdManager
				.getInstance().getId("id.hint"));
		speedTextView = findViewById(ResourceIdManager.getInstance()
				.getId("id.speed_hint"));
		loadProgressBar = findViewById(ResourceIdManager
				.getInstance().getId("id.loadProgressbar"));
		loadingLayout = findViewById(ResourceIdManager
				.getInstance().getId("id.loadinglayout"));
		sharedPreferences = getSharedPreferences(SHARE_NAME, MODE_PRIVATE);

		// Check sdcard status
		if (noSDCard()) {
			Log.d(LOGTAG, "此设备没有安装存储卡");
			dialogHandler.sendEmptyMessageDelayed(DIALOG_SDCARD_ERROR,
					DELAY_TIME);
		} else {
			Log.d(LOGTAG, "存储卡已安装可以正常使用");
			// The network type picks the next step: no network ends at an error dialog, mobile
			// data asks the user first, and Wi-Fi goes straight to the screen check.
			int ret = HttpHelp.getInstance(getApplicationContext())
					.checkNetState();
			// Any other value falls through with no dialog and no further step.
			switch (ret) {
			case HttpHelp.NET_NONE:
				// 手机没有联网
				Log.d(LOGTAG, "用户手机没有联网");
				dialogHandler.sendEmptyMessageDelayed(DIALOG_NET_ERROR,
						DELAY_TIME);
				break;
			case HttpHelp.NET_MOBILE:
				// 使用流量联网
				Log.d(LOGTAG, "用户使用手机流量联网");
				dialogHandler
						.sendEmptyMessageDelayed(DIALOG_3G_HINT, DELAY_TIME);
				break;
			case HttpHelp.NET_WIFI:
				// 使用wifi
				Log.d(LOGTAG, "用户使用WIIF联网");
				checkScreenHandler.sendEmptyMessage(0);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before navigating so that a later resume does not start UnityActivity a second
		// time.
		if (installSelfApk) {
			installSelfApk = false;
			Log.d(LOGTAG, "onResume begin mainActivity");
			goToU3DActvity();
		}
	}

	/**
	 * Check SDcard status
	 */
	public boolean noSDCard() {
		boolean result = false;
		// Any state but MEDIA_MOUNTED, such as unmounted, removed, shared or read-only, counts as
		// missing, since the update is written there.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return result;
	}

	/**
	 * finish removes this activity, so Back from UnityActivity does not return to the checks.
	 */
	private void goToU3DActvity() {
		Intent intent = new Intent();
		intent.setClass(VerifyActivity.this, UnityActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called by showDialog for each id that reaches dialogHandler. Every dialog is non-cancelable,
	 * so the user must press a button, and the storage, network and space cases all end by
	 * finishing the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		final String noSdCardHint = getString(ResourceIdManager.getInstance()
				.getId("string.no_sdcard_hint"));
		final String confirmMsg = getString(ResourceIdManager.getInstance()
				.getId("string.confirm_msg"));
		final String network_error_hint = getString(ResourceIdManager
				.getInstance().getId("string.network_error_hint"));
		final String network_3g_hint = getString(ResourceIdManager
				.getInstance().getId("string.network_3g_hint"));
		final String continue_download = getString(ResourceIdManager
				.getInstance().getId("string.continue_download"));
		final String change_network = getString(ResourceIdManager
				.getInstance().getId("string.change_network"));
		final String screenHint = getString(ResourceIdManager.getInstance()
				.getId("string.screen_hint"));
		final String continueBtn = getString(ResourceIdManager.getInstance()
				.getId("string.continue_btn"));
		final String spaceNotEnough = getString(ResourceIdManager.getInstance()
				.getId("string.sdcard_not_enough_space"));
		final String downloadingBack = getString(ResourceIdManager
				.getInstance().getId("string.downloading_back"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog;

		switch (id) {
		case DIALOG_NET_ERROR:
			builder.setMessage(network_error_hint)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_SDCARD_ERROR:
			builder.setMessage(noSdCardHint)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_3G_HINT:
			builder.setMessage(network_3g_hint)
					.setCancelable(false)
					.setPositiveButton(continue_download,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Continuing on mobile data runs the same screen check the
									// Wi-Fi branch starts.
									checkScreenHandler.sendEmptyMessage(0);
								}
							})
					.setNegativeButton(change_network,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Log.d(LOGTAG,
											"user use 3G, no check goto mainActivity directly");
									// Choosing to change network skips the screen check and the
									// update check entirely.
									goToU3DActvity();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_SCREEN_MIN:
			builder.setMessage(screenHint)
					.setCancelable(false)
					.setPositiveButton(continueBtn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// A screen below the minimum only warns; pressing the button
									// still starts the update check.
									new UpdateSelfTask().execute();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_NOT_ENOUGH_SPACE:
			builder.setMessage(spaceNotEnough)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
									Log.d(LOGTAG,
											"DIALOG_NOT_ENOUGH_SPACE finish the app");
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_DOWNLOADING_BACK:
			builder.setMessage(downloadingBack)
					.setCancelable(false)
					.setPositiveButton(confirmMsg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									VerifyActivity.this.finish();
									Log.d(LOGTAG,
											"DIALOG_DOWNLOADING_BACK finish the app");
								}
							});
			dialog = builder.create();
			break;
		default:
			Log.d(LOGTAG, "super.onCreateDialog(id)=" + id);
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * True only when the file exists, parses as an APK archive and carries exactly this app's
	 * signer set; a missing file, an archive that cannot be parsed or a different signer gives
	 * false.
	 */
	public boolean isApkCanRun(String apkFileName) {
		boolean canRun = false;
		File tempFile = new File(apkFileName);
		if (tempFile.exists()) {
			PackageInfo info = getPackageManager().getPackageArchiveInfo(
					apkFileName, PackageManager.GET_ACTIVITIES
							| PackageManager.GET_SIGNATURES);
			if (info != null && hasOwnSignature(info)) {
				canRun = true;
			}
		}
		return canRun;
	}

	/**
	 * Compares signer sets, so order and duplicates do not matter: the same certificates in any
	 * order pass, and one extra or missing certificate fails. Null or empty signature arrays on
	 * either side, or this package not being found, give false.
	 */
	private boolean hasOwnSignature(PackageInfo archiveInfo) {
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo ownInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
				return false;
			}
			Set<Signature> own = new HashSet<Signature>(
					Arrays.asList(ownInfo.signatures));
			Set<Signature> archive = new HashSet<Signature>(
					Arrays.asList(archiveInfo.signatures));
			return own.equals(archive);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Looks for UpdateService by class name among the running services, requesting up to
	 * Integer.MAX_VALUE entries so the list is not cut short; any exception is logged and counts
	 * as not running.
	 */
	private boolean isUpdateServiceRunning() {
		try {
			final String serviceName = UpdateService.class.getName();
			ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo info : mgr
					.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceName.equals(info.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.d(LOGTAG, e.getMessage());
		}
		return false;
	}

	/**
	 * Runs the version check off the main thread and reports download progress as a pair of
	 * floats. doInBackground returns null on any exception, true when an installable update.apk is
	 * ready, and false when no update is needed or the download runs in UpdateService;
	 * onPostExecute maps these to the network error dialog, the installer, or the next screen. For
	 * the in-app download it sets skipPostExcute and leaves the outcome to downFinished.
	 */
	class UpdateSelfTask extends AsyncTask<Void, Float, Boolean> implements
			ProgressCallBack {

		String checkVersion;
		String updateSelf;
		String speedHint;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			checkVersion = getString(ResourceIdManager.getInstance().getId(
					"string.check_self_version"));
			updateSelf = getString(ResourceIdManager.getInstance().getId(
					"string.update_self_msg"));
			speedHint = getString(ResourceIdManager.getInstance().getId(
					"string.loading_speed"));

			loadingTextView.setText(checkVersion);
			loadingLayout.setVisibility(VerifyActivity.DISPLAY_LOADING_BAR);

			loadProgressBar.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			// Each publishProgress call fills one slot and puts NULL_ARG in the other, so only
			// that slot is updated; for updateProgress(42.5f) the values are {42.5, -1}, the text
			// gets "42.5" and the bar is set to 42.
			if (values[0] != NULL_ARG) {
				loadingTextView.setText(String.format(updateSelf, values[0]
						+ ""));
				loadProgressBar.setProgress(values[0].intValue());
			}
			if (values[1] != NULL_ARG) {
				speedTextView.setText(String.format(speedHint, values[1] + ""));
			}
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			Boolean retFlag = false;
			PackageManager packageManager = getPackageManager();
			try {
				int myVersion = 0;
				PackageInfo packInfo = packageManager.getPackageInfo(
						getPackageName(), 0);
				myVersion = packInfo.versionCode;
				Log.i(LOGTAG, "获得rrgdev的版本信息,当前版本信息" + myVersion);
				// Null here means the server code equals the local one, or the request or JSON
				// parsing failed inside getRrgDevVerInfo; both end the task with false and lead to
				// UnityActivity.
				RrgDevVerInfo versonInfo = getRrgDevVerInfo(myVersion);
				// 提示用户更新
				if (versonInfo == null) {
					retFlag = false;
				} else {
					int remoteVersion = Integer.parseInt(versonInfo
							.getVersion());
					String serverUrl = versonInfo.getUrl();
					final File targetApkFile = new File(AppEntryConst.FILE_PATH
							+ "update.apk");

					// 文件是否存在
					if (targetApkFile.exists()) {
						Log.d(LOGTAG, "存储卡存在update.apk文件");
						// A stored update.apk is reused only if it is signed like this app and its
						// versionCode equals the server's; for example, a stored version 11
						// against server version 12 is deleted and fetched again.
						PackageInfo info = packageManager.getPackageArchiveInfo(
								AppEntryConst.FILE_PATH + "update.apk",
								PackageManager.GET_ACTIVITIES
										| PackageManager.GET_SIGNATURES);
						if (info != null && hasOwnSignature(info)) {
							int downloadVersion = info.versionCode;
							Log.d(LOGTAG, "存储卡上update.apk程序文件完整可以安装");
							if (downloadVersion == remoteVersion) {
								Log.d(LOGTAG, "存储卡上update.apk版本号与服务器版本号一致");
								retFlag = true;
							} else {
								Log.d(LOGTAG, "存储卡上update.apk版本号与服务器版本号不一致");
								targetApkFile.delete();
								Log.d(LOGTAG, "删除update.apk");
							}
						} else {
							Log.d(LOGTAG, "存储卡上update.apk程序文件不完整不能够安装");
						}

						if (retFlag) {
							// the stored apk is current, install it
							return retFlag;
						}
					} else {
						Log.d(LOGTAG, "存储卡没有update.apk文件");
					}

					// Reached whenever no stored APK can be used. If UpdateService is already
					// running, the task only sets isDownloadingBack, so onPostExecute shows
					// DIALOG_DOWNLOADING_BACK instead of opening UnityActivity.
					if (isUpdateServiceRunning()) {
						Log.d(LOGTAG, "有正在更新的服务，不启动服务更新");
						retFlag = false;
						isDownloadingBack = true;
					} else {
						Log.d(LOGTAG, "没有正在更新的服务，启动服务更新");
						// When isDownLoadForgound returns false for the URL, UpdateService gets
						// the URL and the absolute target path as extras, and the task ends with
						// false and isDownloadingBack set.
						if (!HttpHelp.getInstance(getApplicationContext())
								.isDownLoadForgound(serverUrl)) {
							Log.d(LOGTAG,
									"自身安装包超过大小限制开始启动后台服务进行静默下载");
							Intent intent = new Intent();
							intent.putExtra("down_url", serverUrl);
							intent.putExtra("target_file_name",
									targetApkFile.getAbsolutePath());
							intent.setClass(VerifyActivity.this,
									UpdateService.class);
							stopService(intent);
							startService(intent);
							isDownloadingBack = true;
							retFlag = false;
						} else {
							// has not download so download it first
							Log.d(LOGTAG, "自身安装没有超过大小限制在主线程中现在应用");
							// A return of 0 raises no dialog here and leaves the outcome to
							// downFinished; ERROR_SDCARD_NO_SPACE shows the space dialog, and any
							// other nonzero value shows the network error dialog.
							int ret = multiDownloadMgr.downFile(serverUrl,
									targetApkFile.getAbsolutePath(),
									UpdateSelfTask.this);
							// Makes onPostExecute ignore the true returned below; in this branch
							// the installer is launched only from downFinished.
							skipPostExcute = true;
							if (ret == MultiDownLoadManager.ERROR_SDCARD_NO_SPACE) {
								// 提示没有足够的空间
								dialogHandler
										.sendEmptyMessage(DIALOG_NOT_ENOUGH_SPACE);
							} else if (ret != 0) {
								// no range thread started, so none will call back
								dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
							}
							retFlag = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Null rather than false marks a failure, so onPostExecute shows the network error
				// dialog instead of opening UnityActivity.
				return null;
			}
			return retFlag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!skipPostExcute) {
				speedTextView.setText("");
				if (result == null) {
					dialogHandler.sendEmptyMessageDelayed(DIALOG_NET_ERROR,
							DELAY_TIME);
				} else if (result) {
					File downloadFile = new File(AppEntryConst.FILE_PATH
							+ "update.apk");
					// The archive is checked again here before the installer is launched.
					if (isApkCanRun(downloadFile.getAbsolutePath())) {
						Log.d(LOGTAG, "has the runtime apk in sdcard");
						// running the apk
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// ACTION_VIEW with the package-archive MIME type on a file URI opens the
						// system package installer for update.apk.
						intent.setDataAndType(Uri.fromFile(downloadFile),
								"application/vnd.android.package-archive");
						startActivity(intent);
						installSelfApk = true;
					}
				} else {
					if (isDownloadingBack) {
						dialogHandler.sendEmptyMessage(DIALOG_DOWNLOADING_BACK);
					} else {
						Log.d(LOGTAG, "not need update apk begin mainActivity");
						goToU3DActvity();
					}
				}
			}
		}

		@Override
		public void updateProgress(float percent) {
			publishProgress(percent, NULL_ARG);
		}

		@Override
		public void updateSpeed(float speed) {
			publishProgress(NULL_ARG, speed);
		}

		@Override
		public void downFinished(int retval) {
			// Called by MultiDownLoadManager when the in-app download ends; only DOWN_LOAD_ERROR
			// and DOWN_LOAD_SUCCESS are acted on, and other codes are ignored. Dialogs are posted
			// through dialogHandler, which shows them on the main thread whatever thread calls
			// this.
			switch (retval) {
			case MultiDownLoadManager.DOWN_LOAD_ERROR:
				Log.d(LOGTAG, "update.apk下载失败");
				dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
				break;
			case MultiDownLoadManager.DOWN_LOAD_SUCCESS:
				Log.d(LOGTAG, "update.apk下载成功");
				File downloadFile = new File(AppEntryConst.FILE_PATH
						+ "update.apk");
				boolean flag = isApkCanRun(downloadFile.getAbsolutePath());
				if (flag) {
					Log.d(LOGTAG, "下载的update.apk存在并可以安装");
					// running the apk
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(downloadFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
					installSelfApk = true;
				} else {
					// a corrupt or foreign archive is a failed download
					dialogHandler.sendEmptyMessage(DIALOG_NET_ERROR);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes those writes
		 * visible on the main thread.
		 */
		boolean skipPostExcute;
		/**
		 * Set when the update is left to UpdateService, whether it was already running or has just
		 * been started; it turns a false result into DIALOG_DOWNLOADING_BACK.
		 */
		boolean isDownloadingBack;
	}

	/**
	 * Created on the main thread along with the activity, so it shows dialogs there; msg.what
	 * carries the dialog id.
	 */
	Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(msg.what);
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the main thread, reached from the Wi-Fi branch of onCreate or the continue button of
	 * the mobile-data dialog.
	 */
	Handler checkScreenHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			// getWidth and getHeight give the first values; getRealWidth and getRealHeight, looked
			// up by reflection, replace them when both calls succeed, and on any failure the first
			// values stay.
			AppEntryConst.SCENE_WIDTH_PIXELS = display.getWidth();
			AppEntryConst.SCENE_HEIGHT_PIXELS = display.getHeight();
			try {
				@SuppressWarnings("rawtypes")
				Class c = Class.forName("android.view.Display");
				Method getRealHeight = c.getMethod("getRealHeight");
				Method getRealWidth = c.getMethod("getRealWidth");

				AppEntryConst.SCENE_HEIGHT_PIXELS = (Integer) getRealHeight
						.invoke(display);
				AppEntryConst.SCENE_WIDTH_PIXELS = (Integer) getRealWidth
						.invoke(display);
			} catch (Exception e) {
				Log.e(LOGTAG, e.toString());
			}

			Log.d(LOGTAG, "width = " + AppEntryConst.SCENE_WIDTH_PIXELS
					+ ";height = " + AppEntryConst.SCENE_HEIGHT_PIXELS);

			// Both minimums must hold in the current orientation: 720x1280 passes, while 1280x720
			// fails because 720 is under 800.
			if (AppEntryConst.SCENE_WIDTH_PIXELS >= 480
					&& AppEntryConst.SCENE_HEIGHT_PIXELS >= 800) {
				new UpdateSelfTask().execute();
			} else {
				// screen min
				dialogHandler.sendEmptyMessageDelayed(DIALOG_SCREEN_MIN,
						DELAY_TIME);
				Log.d(LOGTAG, "屏幕尺寸不满足最低需求");
			}
		}
	};

	/**
	 * Holds the server's answer when its versionCode differs from the local one; version keeps
	 * that code as a string, and doInBackground parses it again.
	 */
	class RrgDevVerInfo {
		private String version;
		private String url;
		private String versionName;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getVersionName() {
			return versionName;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
	}

	/**
	 * Passes the rrgdev_check_url resource id to HttpHelp.commonGetUrlRequest and reads
	 * latestVersionInfo from the JSON reply. It returns null when the server code equals
	 * myVerionCode, or when HttpHelp or the JSON parsing throws, since a missing key raises
	 * JSONException. Any code that differs, lower as well as higher, yields an info object; local
	 * 12 against server 11 still reports an update.
	 */
	public RrgDevVerInfo getRrgDevVerInfo(int myVerionCode) {
		RrgDevVerInfo rrgDevInfo = null;
		final int rrgdevCheckUrlRsId = ResourceIdManager.getInstance().getId(
				"string.rrgdev_check_url");
		try {
			JSONObject retObj = HttpHelp.getInstance(getApplicationContext())
					.commonGetUrlRequest(rrgdevCheckUrlRsId);
			String versionName = null;
			JSONObject infoObj = retObj.getJSONObject("latestVersionInfo");
			if (infoObj == null) {
				Log.d(LOGTAG, "服务器数据不存在最新版本信息");
				rrgDevInfo = null;
			} else {
				versionName = infoObj.getString("versionName");
				String versionStr = infoObj.getString("versionCode");
				String urlStr = infoObj.getString("downloadUrl");
				if (versionStr == null || urlStr == null) {
					Log.d(LOGTAG, "服务器数据不存在版本号或者链接数据，数据无效");
				} else {
					// NumberFormatException is not caught here; it reaches the catch in
					// doInBackground, which returns null and so shows the network error dialog.
					int serverVerionCode = Integer.parseInt(versionStr);
					if (myVerionCode == serverVerionCode) {
						Log.d(LOGTAG, "本地是最新版本，不需更新");
						rrgDevInfo = null;
					} else {
						Log.d(LOGTAG, "本地不是最新版本，需要更新！本地是版本:" + myVerionCode
								+ ";服务器版本:" + serverVerionCode);
						rrgDevInfo = new RrgDevVerInfo();
						rrgDevInfo.setVersionName(versionName);
						rrgDevInfo.setVersion(versionStr);
						rrgDevInfo.setUrl(urlStr);
					}
				}
			}
		} catch (HttpHelp.KukaException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rrgDevInfo;
	}

}
