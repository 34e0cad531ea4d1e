/*
 * Runs one update launcher scenario as a JUnit test. main passes its key=value arguments through a
 * system property, and run turns them into network, screen, storage, signing and server settings.
 * run then builds the offered package, starts the update server and hands the set-up
 * VerifyActivity to show. show polls the activity, prints new dialogs, loading text, started
 * activities and services, presses queued buttons, and drives any UpdateService by hand.
 */
package com.u3u2.main.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.gamedo.tianshuOL.uc.R;
import com.u3u2.main.AppEntryConst;
import com.u3u2.main.UpdateService;
import com.u3u2.main.VerifyActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

/**
 * The update launcher's start: launches VerifyActivity in Robolectric with the update server
 * stand-in and prints what the user sees. Settings (key=value), the host's part only:
 * net=wifi|mobile|none, screen=WIDTHxHEIGHT, storage=mounted|unmounted, version=N (what the server
 * offers; "none" for no version info, any other text as is), signer=app|other (who signed the
 * offered package), size=small|large, stored=N (an update.apk of version N already on the SD card),
 * press=positive|negative,... (the dialog buttons the user presses, in order).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveReadingPackageManager.class)
public class LauncherStart {

    /**
     * JUnit creates the test class itself, so the arguments travel in start.args. The exit status
     * is 0 only when the test passed.
     */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        System.exit(new JUnitCore().run(LauncherStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // These are defaults, overridden by the arguments in order, so a later key wins. The value
        // is everything after the first '=', so press=a=b stores "a=b". Arguments without '=' are
        // ignored.
        Map<String, String> s = new HashMap<String, String>();
        s.put("net", "wifi");
        s.put("screen", "480x854");
        s.put("storage", Environment.MEDIA_MOUNTED);
        s.put("version", "2");
        s.put("signer", "app");
        s.put("size", "small");
        s.put("press", "");
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            if (arg.contains("=")) {
                s.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        // "480x854" gives the qualifiers w480dp-h854dp-mdpi. A value without "x" throws
        // ArrayIndexOutOfBoundsException.
        String[] screen = s.get("screen").split("x");
        RuntimeEnvironment.setQualifiers("w" + screen[0] + "dp-h" + screen[1] + "dp-mdpi");
        LauncherHost.setNetwork(s.get("net"));
        LauncherHost.setStorage(s.get("storage"), 1L << 30);
        LauncherHost.signInstalledApp();
        String version = s.get("version");
        // Only an all-digit version gets a package, padded by 3 MiB for size=large and 1 MiB
        // otherwise. "none" or any other text leaves apk null.
        byte[] apk = version.matches("\\d+") ? LauncherHost.buildPackage(Integer.parseInt(version), s.get("signer"),
                s.get("size").equals("large") ? 3 << 20 : 1 << 20) : null;
        UpdateServer server = UpdateServer.start(version.equals("none") ? null : version, apk);
        // Mobile is served at 256 KiB per second, while wifi and none are served at 1 MiB per
        // second.
        server.setBytesPerSecond(s.get("net").equals("mobile") ? 256 << 10 : 1 << 20);
        if (s.containsKey("stored")) {
            File stored = new File(Environment.getExternalStorageDirectory(), "u3u2/update.apk");
            stored.getParentFile().mkdirs();
            Files.write(stored.toPath(), LauncherHost.buildPackage(Integer.parseInt(s.get("stored")), "app", 0));
            System.out.println("host: update.apk of version " + s.get("stored") + " is on the SD card");
        }
        Deque<String> presses = new ArrayDeque<String>();
        // Empty pieces are dropped, so the default press= queues no presses and no dialog is
        // clicked.
        for (String press : s.get("press").split(",")) {
            if (press.length() > 0) {
                presses.add(press);
            }
        }
        show(Robolectric.buildActivity(VerifyActivity.class).setup(), presses);
        System.out.println("server: the package was requested " + server.getPackageRequests() + " times");
    }

    private static String text(VerifyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Prints what changes on the screen until the activity finishes or nothing happens for 3 s. */
    private static void show(ActivityController<VerifyActivity> controller, Deque<String> presses) throws Exception {
        // Each pass lets waitFor advance the main Looper for about 100 ms of wall time. quietSince
        // is reset on any change and on every pass while a service is running. The loop therefore
        // ends after 3 s without change, or sooner once the activity is finishing on a quiet pass.
        VerifyActivity activity = controller.get();
        AlertDialog shown = null;
        String hint = "";
        String speed = "";
        ServiceController<UpdateService> service = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            LauncherHost.waitFor(() -> false, 100);
            boolean changed = false;
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Dialogs are compared by identity, so each one is reported and pressed once. One
            // press is taken per new dialog, and any press other than "negative" clicks the
            // positive button.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
                if (!presses.isEmpty()) {
                    String press = presses.poll();
                    System.out.println("user presses " + press);
                    dialog.getButton(press.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                            : DialogInterface.BUTTON_POSITIVE).performClick();
                }
                changed = true;
            }
            // Text is reported only while the loading layout is visible and the hint or speed text
            // differs from what was last printed.
            if (activity.findViewById(R.id.loadinglayout).getVisibility() == View.VISIBLE
                    && (!text(activity, R.id.hint).equals(hint) || !text(activity, R.id.speed_hint).equals(speed))) {
                hint = text(activity, R.id.hint);
                speed = text(activity, R.id.speed_hint);
                System.out.println("screen: " + hint + (speed.length() > 0 ? " | " + speed : ""));
                changed = true;
            }
            // getNextStartedActivity consumes the intent, so each start is seen once. An
            // ACTION_VIEW intent is treated as the installer, and pause then resume plays the
            // user's return from it.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                changed = true;
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    System.out.println("installer opens " + started.getData() + " (" + started.getType() + ")");
                    System.out.println("user returns from the installer");
                    controller.pause().resume();
                } else {
                    System.out.println("starts activity " + started.getComponent().getClassName());
                }
            }
            Intent startedService = shadowOf(activity).getNextStartedService();
            // Intents without a component are consumed here and otherwise dropped.
            if (startedService != null && startedService.getComponent() != null) {
                System.out.println("starts service " + startedService.getComponent().getClassName() + " for "
                        + startedService.getStringExtra("down_url"));
                // Robolectric does not run a started service by itself, so the service is built
                // here from the same intent and given one start command.
                service = Robolectric.buildService(UpdateService.class, startedService).create().startCommand(0, 1);
                changed = true;
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                // Reports the length of update.apk under AppEntryConst.FILE_PATH, which
                // File.length gives as 0 if the file is absent.
                System.out.println("service done: " + new File(AppEntryConst.FILE_PATH, "update.apk").length()
                        + " bytes written");
                service = null;
                changed = true;
            }
            if (changed || service != null) {
                quietSince = System.currentTimeMillis();
            } else if (activity.isFinishing()) {
                break;
            }
        }
        System.out.println(activity.isFinishing() ? "launcher finished" : "launcher waits");
    }
}
