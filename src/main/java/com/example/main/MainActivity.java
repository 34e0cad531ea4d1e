/*
 * Activity that wires one button to each analytics call. onCreate turns on SDK debug logging,
 * registers this activity as the click listener for seven buttons, initialises the SDK with an app
 * key and installs a CrashHandler, so uncaught exceptions are sent as events. onClick sends sample
 * login, registration, payment, quest, event and economy records built from literal values. The
 * exit button shuts the SDK down before finishing, and onDestroy then ends the process.
 */
package com.example.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.gamedo.tianshuOL.uc.R;
import com.reyun.common.CrashHandler;
import com.reyun.common.ReYunConst;
import com.reyun.sdk.ReYun;

/**
 *
 * 热云统计sdk演示程序Demo <br>
 * <p/>
 * 本demo主要演示sdk的一些使用方法 <br>
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 调试模式 true 运行时显示sdk的log 发布前请关闭
        ReYunConst.DebugMode = true;

        setContentView(R.layout.activity_main);

        findViewById(R.id.exit).setOnClickListener(this);

        findViewById(R.id.setLoginSuccessBusiness).setOnClickListener(this);
        findViewById(R.id.setRegisterWithAccountID).setOnClickListener(this);

        findViewById(R.id.setPaymentStart).setOnClickListener(this);
        findViewById(R.id.setQuest).setOnClickListener(this);
        findViewById(R.id.setEconomy).setOnClickListener(this);

        findViewById(R.id.setEvent).setOnClickListener(this);

    /*
     * sdk初始化 必须先执行该操作
     */
        ReYun.initWithKeyAndChannelId(getApplicationContext(), "YOUR_APP_KEY");
        // Kept for its side effect only: the constructor installs the new object as the default
        // uncaught exception handler, so no reference is stored.
        new CrashHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process once the activity is destroyed for good, so nothing else in the
        // process keeps running afterwards; a configuration change only recreates the activity.
        if (!isChangingConfigurations()) {
            System.exit(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each case sends one kind of record built from literal sample values; only the exit case
        // changes the activity's state.
        switch (v.getId()) {
            case R.id.exit:
                // sdk退出统计
                ReYun.exitSdk();
                finish();
                break;
            case R.id.setLoginSuccessBusiness:
                ReYun.setLoginWithAccountID("222222" /* 登录的账号id */,
                        30,
                        "xiaoaojianghu",
                        "lol");
                break;
            case R.id.setRegisterWithAccountID:
                ReYun.setRegisterWithAccountID("123456" /* 注册的账号id */,
                        ReYun.AccountType.ANONYMOUS.name(),
                        ReYun.Gender.F,
                        18,
                        "wudongqiankun");

                break;
            // One click records both the payment start and the completed payment with the same
            // sample order values.
            case R.id.setPaymentStart:
                /* 点击充值时统计 */
                ReYun.setPaymentStart(
                        "liushuihao",
                        "paymentType",
                        "currencyType",
                        100,
                        100,
                        "name", 100);

                /* 当充值成功时 进行该操作统计 */
                ReYun.setPayment(
                        "liushuihao",
                        "paymentType",
                        "currencyType",
                        100,
                        100,
                        "name",
                        100, 18);

                break;
            case R.id.setQuest:
                /* 统计任务开始 */
                ReYun.setQuest("1",
                        ReYun.QuestStatus.a,
                        "1",
                        0);
                break;
            case R.id.setEvent:
                // CrashHandler uses the same call with an "exception" name and a map; here no map
                // is passed.
                ReYun.setEvent("aaa", null);
                break;
            case R.id.setEconomy:
                ReYun.setEconomy("复活币",
                        10,
                        200,
                        16);

                break;
            default:
                break;
        }
    }
}
