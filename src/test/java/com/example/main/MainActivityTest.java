/*
 * Tests MainActivity through the messages it logs under the tag ReYun, one line per SDK call, read
 * back in logging order by sdkLog. The tests cover each button's event, the options menu,
 * recreation, and the uncaught exception handler in effect after setup.
 */
package com.example.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import com.gamedo.tianshuOL.uc.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReYun")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void eachButtonSendsItsEvent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        int[] ids = {R.id.setLoginSuccessBusiness, R.id.setRegisterWithAccountID, R.id.setPaymentStart,
                R.id.setQuest, R.id.setEconomy, R.id.setEvent, R.id.exit};
        // Every button must show text before it is clicked.
        for (int id : ids) {
            assertTrue(((Button) activity.findViewById(id)).getText().length() > 0);
        }
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, and the first
        // item must be Settings.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.exit)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu);
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        // Entry 0 is the init logged during setup. The seven clicks then log one entry each,
        // except setPaymentStart, which logs both paymentStart and payment, giving entries 1 to 8.
        // Exit must finish the activity.
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        List<String> log = sdkLog();
        assertEquals("init appKey=YOUR_APP_KEY package=com.gamedo.tianshuOL.uc", log.get(0));
        assertEquals("login accountId=222222 level=30 serverId=xiaoaojianghu channelId=lol", log.get(1));
        assertEquals("register accountId=123456 accountType=ANONYMOUS gender=F age=18 serverId=wudongqiankun", log.get(2));
        assertTrue(log.get(3).startsWith("paymentStart transactionId=liushuihao paymentType=paymentType"));
        assertTrue(log.get(4).startsWith("payment transactionId=liushuihao") && log.get(4).endsWith("level=18"));
        assertEquals("quest questId=1 status=a questType=1 level=0", log.get(5));
        assertEquals("economy itemName=复活币 itemAmount=10 itemTotalPrice=200.0 level=16", log.get(6));
        assertEquals("event name=aaa extra=null", log.get(7));
        assertEquals("exit appKey=YOUR_APP_KEY", log.get(8));
        assertTrue(activity.isFinishing());

    }

    @Test
    public void rotationRecreatesTheScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        // recreate destroys the first instance, and the new instance from controller.get() must
        // still log quest events.
        controller.recreate();
        assertTrue(first.isDestroyed());
        controller.get().findViewById(R.id.setQuest).performClick();
        List<String> log = sdkLog();
        assertEquals("quest questId=1 status=a questType=1 level=0", log.get(log.size() - 1));
    }

    @Test
    public void crashHandlerReportsAndHandsOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // This handler is set before setup, so the handler installed during setup is expected to
        // log the crash and then forward it to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join returns only after the crashing thread's uncaught exception handling has run, so
        // the log can be read at once. The call stack names this test class because the throwing
        // lambda lives here.
        crashing.join();
        String last = ShadowLog.getLogsForTag("ReYun").get(ShadowLog.getLogsForTag("ReYun").size() - 1).msg;
        assertTrue(last, last.startsWith("event name=exception extra="));
        assertTrue(last, last.contains("reason=java.lang.IllegalStateException: boom"));
        assertTrue(last, last.contains("callstack=com.example.main.MainActivityTest"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
