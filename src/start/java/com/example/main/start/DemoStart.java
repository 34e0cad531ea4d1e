/*
 * Drives the demo activity under Robolectric. main passes button names to a JUnit run through a
 * system property. The test sets up MainActivity and prints the titles of the options menu it
 * builds. It then clicks the named buttons in order, printing after each click only the SDK log
 * lines that are new since the last print.
 */
package com.example.main.start;

import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupMenu;

import com.example.main.MainActivity;
import com.gamedo.tianshuOL.uc.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The analytics demo screen's start: launches MainActivity in Robolectric, opens the options menu,
 * presses the buttons named as arguments in order (login register payment quest economy event
 * exit) and prints the ReYun SDK's log lines. The activity is never destroyed: its onDestroy ends
 * the process.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {
    /**
     * Number of log items already printed, so each printSdkLog call prints only the newer ones.
     */
    private int printed;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        System.exit(new JUnitCore().run(DemoStart.class).wasSuccessful() ? 0 : 1);
    }

    private void printSdkLog() {
        // ShadowLog returns every item for the tag so far, so printing continues from the saved
        // index.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("ReYun");
        for (; printed < items.size(); printed++) {
            System.out.println("ReYun: " + items.get(printed).msg);
        }
    }

    @Test
    public void run() {
        Map<String, Integer> buttons = new HashMap<String, Integer>();
        buttons.put("login", R.id.setLoginSuccessBusiness);
        buttons.put("register", R.id.setRegisterWithAccountID);
        buttons.put("payment", R.id.setPaymentStart);
        buttons.put("quest", R.id.setQuest);
        buttons.put("economy", R.id.setEconomy);
        buttons.put("event", R.id.setEvent);
        buttons.put("exit", R.id.exit);
        // setup() runs create, start, resume and visible, giving a laid-out screen whose buttons
        // can be found.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printSdkLog();
        // A PopupMenu only supplies an empty Menu for the activity to fill; the anchor view just
        // satisfies its constructor.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.exit)).getMenu();
        // Calls the activity's menu hook directly, as the framework does when it builds the
        // options panel.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("options menu: " + menu.getItem(i).getTitle());
        }
        // Unknown names are skipped, and a repeated name presses its button again.
        for (String name : System.getProperty("start.args", "").trim().split("\\s+")) {
            if (buttons.containsKey(name)) {
                Button button = activity.findViewById(buttons.get(name));
                System.out.println("user presses " + button.getText());
                button.performClick();
                printSdkLog();
            }
        }
        // Reports whether any press finished the activity.
        System.out.println(activity.isFinishing() ? "screen finished" : "screen open");
    }
}
