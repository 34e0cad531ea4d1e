/*
 * Launches VerifyActivity under Robolectric against UpdateServer, which is reached through
 * HostServer, with network, storage and signature set through LauncherHost. Each test checks which
 * dialog, install intent, service or game start a startup case leads to. Results arrive after
 * launch returns, so every check polls through LauncherHost.waitFor for at most WAIT_MS. Each
 * start or register call replaces the update host's handler, so the server's answer is set before
 * the launch it should affect.
 */
package com.u3u2.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.gamedo.tianshuOL.uc.R;
import com.u3u2.main.start.ArchiveReadingPackageManager;
import com.u3u2.main.start.LauncherHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.HostServer;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveReadingPackageManager.class, qualifiers = "w480dp-h854dp-mdpi")
public class VerifyActivityTest {
    /**
     * Twenty seconds per wait. The slowest download here, 1 MB at 512 KB/s, takes about two
     * seconds.
     */
    private static final long WAIT_MS = 20000;

    @Before
    public void host() throws Exception {
        // Defaults that each test starts from: wifi, a mounted card with 1L << 30 = 1073741824
        // bytes free, and the app signed. Each test changes only what it checks.
        LauncherHost.setNetwork("wifi");
        LauncherHost.setStorage(Environment.MEDIA_MOUNTED, 1L << 30);
        LauncherHost.signInstalledApp();
    }

    private static ActivityController<VerifyActivity> launch() {
        return Robolectric.buildActivity(VerifyActivity.class).setup();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the click posted before the next check looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with the given message and returns it. */
    private static AlertDialog dialog(String message) throws Exception {
        LauncherHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), WAIT_MS);
        // The result of waitFor is ignored here. On a timeout, the assertEquals below fails and
        // shows the message that was latest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        return dialog;
    }

    /** Waits for this activity's own network dialog, which other launches show with the same message. */
    private static boolean showsNetworkDialog(VerifyActivity activity) throws Exception {
        return LauncherHost.waitFor(() -> shadowOf(activity).getDialogById(VerifyActivity.DIALOG_NET_ERROR) != null
                && shadowOf(activity).getDialogById(VerifyActivity.DIALOG_NET_ERROR).isShowing(), WAIT_MS);
    }

    private static Intent started(VerifyActivity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one found inside the lambda
        // is kept in the array rather than fetched again.
        LauncherHost.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, WAIT_MS);
        return next[0];
    }

    private static void assertGameStarts(VerifyActivity activity) throws Exception {
        Intent intent = started(activity);
        assertEquals(UnityActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static File updateFile() {
        return new File(Environment.getExternalStorageDirectory(), "u3u2/update.apk");
    }

    @Test
    public void startUpChecksShowTheirDialogs() throws Exception {
        // Unmounted storage is caught even with a working update server, and the dialog's button
        // finishes the activity.
        UpdateServer.start("1", null);
        LauncherHost.setStorage(Environment.MEDIA_UNMOUNTED, 1L << 30);
        VerifyActivity activity = launch().get();
        press(dialog("No SD card is mounted. Insert one and start again."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        LauncherHost.setStorage(Environment.MEDIA_MOUNTED, 1L << 30);
        LauncherHost.setNetwork("none");
        launch();
        dialog("The network is unavailable. Check your connection and start again.");

        LauncherHost.setNetwork("mobile");
        activity = launch().get();
        // On mobile data, either answer ends in the game with this server.
        press(dialog("You are on mobile data. Check for updates anyway?"), DialogInterface.BUTTON_NEGATIVE);
        assertGameStarts(activity);
        activity = launch().get();
        press(dialog("You are on mobile data. Check for updates anyway?"), DialogInterface.BUTTON_POSITIVE);
        assertGameStarts(activity);

        LauncherHost.setNetwork("wifi");
        // A height of 799 is one below 800, so the small-screen dialog shows. The @Config screen
        // of 480x854 passes this check.
        RuntimeEnvironment.setQualifiers("w480dp-h799dp");
        activity = launch().get();
        press(dialog("Your screen is smaller than 480x800; the game may not show well."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(480, AppEntryConst.SCENE_WIDTH_PIXELS);
        assertEquals(799, AppEntryConst.SCENE_HEIGHT_PIXELS);
        assertGameStarts(activity);
    }

    @Test
    public void versionCheckStartsGameUnlessAnswerIsBroken() throws Exception {
        // Version 1, an empty answer and a 404 all end in the game. Only a version code that is
        // not a number stops it, with the network dialog.
        UpdateServer.start("1", null);
        assertGameStarts(launch().get());
        UpdateServer.start(null, null);
        assertGameStarts(launch().get());
        // Passing null removes the update host's handler, so HostServer answers 404.
        HostServer.register(UpdateServer.HOST, null);
        assertGameStarts(launch().get());
        UpdateServer.start("2a", null);
        VerifyActivity activity = launch().get();
        dialog("The network is unavailable. Check your connection and start again.");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smallPackageIsDownloadedAndInstalledWhenSignedLikeTheApp() throws Exception {
        byte[] apk = LauncherHost.buildPackage(2, "app", 1 << 20);
        // 1048576 bytes at 524288 bytes per second take about two seconds, long enough for the
        // progress and speed texts to show.
        UpdateServer.start("2", apk).setBytesPerSecond(512 << 10);
        ActivityController<VerifyActivity> controller = launch();
        VerifyActivity activity = controller.get();
        TextView hint = activity.findViewById(R.id.hint);
        TextView speed = activity.findViewById(R.id.speed_hint);
        assertTrue(LauncherHost.waitFor(() -> hint.getText().toString().matches("Downloading update: \\d+\\.\\d%")
                && speed.getText().toString().matches("Speed: \\d+\\.\\d+ KB/s"), WAIT_MS));
        Intent install = started(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(updateFile()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(updateFile().toPath()));
        // Pausing and resuming, as a return from the installer does, leads on to the game.
        controller.pause().resume();
        assertGameStarts(activity);

        // A version-2 package built with "other" in place of "app" is refused after its download.
        // The network dialog shows, the game does not start, and the file stays on the card.
        UpdateServer.start("2", LauncherHost.buildPackage(2, "other", 0));
        // The file is deleted so the stored package from the run above is not installed in place
        // of a download.
        updateFile().delete();
        VerifyActivity refused = launch().get();
        assertTrue(showsNetworkDialog(refused));
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertTrue(updateFile().exists());
    }

    @Test
    public void downloadFailureAndFullStorageShowTheirDialogs() throws Exception {
        byte[] apk = LauncherHost.buildPackage(2, "app", 0);
        // Only requests that carry a Range header fail, so this case needs the download to send
        // one.
        UpdateServer.start("2", apk).setFailRanges(true);
        launch();
        dialog("The network is unavailable. Check your connection and start again.");

        // The whole package sent with 200 in answer to a ranged request must not count as
        // downloaded. The log is searched to prove that no success line was written.
        UpdateServer.start("2", apk).setIgnoreRanges(true);
        assertTrue(showsNetworkDialog(launch().get()));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(VerifyActivity.LOGTAG)) {
            assertFalse(item.msg.equals("update.apk下载成功"));
        }
        UpdateServer.start("2", apk).setChunked(true);
        assertTrue(showsNetworkDialog(launch().get()));

        UpdateServer.start("2", apk);
        // Zero free bytes on a mounted card gives the space dialog instead of a download.
        LauncherHost.setStorage(Environment.MEDIA_MOUNTED, 0);
        launch();
        dialog("Not enough space on the SD card for the update.");
    }

    @Test
    public void largePackageIsDownloadedInTheBackground() throws Exception {
        // At 3 << 20 = 3145728 bytes, the download goes to UpdateService instead of the
        // foreground.
        byte[] apk = LauncherHost.buildPackage(2, "app", 3 << 20);
        UpdateServer.start("2", apk);
        VerifyActivity activity = launch().get();
        dialog("The update is downloading in the background.");
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(UpdateServer.PACKAGE_URL, service.getStringExtra("down_url"));
        // Robolectric records a started service without running it, so the test creates the
        // service and delivers the start command (flags 0, start id 1) itself.
        UpdateService running = Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1)
                .get();
        assertTrue(LauncherHost.waitFor(() -> shadowOf(running).isStoppedBySelf(), WAIT_MS));
        assertArrayEquals(apk, Files.readAllBytes(updateFile().toPath()));
    }

    @Test
    public void storedPackageIsInstalledOrReplaced() throws Exception {
        byte[] apk = LauncherHost.buildPackage(2, "app", 0);
        UpdateServer server = UpdateServer.start("2", apk);
        updateFile().getParentFile().mkdirs();
        Files.write(updateFile().toPath(), apk);
        assertEquals(Intent.ACTION_VIEW, started(launch().get()).getAction());
        // A stored package equal to the offered one is installed without any GET of the package.
        // HEAD requests are not counted.
        assertEquals(0, server.getPackageRequests());

        updateFile().delete();
        // A stored version-3 package does not match the offered version 2, so the package is
        // downloaded again and overwritten before the install.
        Files.write(updateFile().toPath(), LauncherHost.buildPackage(3, "app", 0));
        assertEquals(Intent.ACTION_VIEW, started(launch().get()).getAction());
        assertTrue(server.getPackageRequests() > 0);
        assertArrayEquals(apk, Files.readAllBytes(updateFile().toPath()));
    }
}
