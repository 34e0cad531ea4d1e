package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the ReYun analytics SDK (an outside analytics service). It sends nothing: each call
 * logs its event name and fields under the tag "ReYun", so a run shows what would be sent.
 */
public class ReYun {
    public static final String TAG = "ReYun";

    public enum AccountType { ANONYMOUS }

    public enum Gender { F }

    public enum QuestStatus { a }

    private static String appKey;

    private static void log(String event, Object... fields) {
        StringBuilder sb = new StringBuilder(event);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append(' ').append(fields[i]).append('=').append(fields[i + 1]);
        }
        Log.d(TAG, sb.toString());
    }

    public static void initWithKeyAndChannelId(Context context, String key) {
        appKey = key;
        log("init", "appKey", key, "package", context.getPackageName());
    }

    public static void exitSdk() {
        log("exit", "appKey", appKey);
        appKey = null;
    }

    public static void setLoginWithAccountID(String accountId, int level, String serverId, String channelId) {
        log("login", "accountId", accountId, "level", level, "serverId", serverId, "channelId", channelId);
    }

    public static void setRegisterWithAccountID(String accountId, String accountType, Gender gender, int age,
                                                String serverId) {
        log("register", "accountId", accountId, "accountType", accountType, "gender", gender, "age", age,
                "serverId", serverId);
    }

    public static void setPaymentStart(String transactionId, String paymentType, String currencyType,
                                       float currencyAmount, float virtualCoinAmount, String iapName, int iapAmount) {
        log("paymentStart", "transactionId", transactionId, "paymentType", paymentType, "currencyType", currencyType,
                "currencyAmount", currencyAmount, "virtualCoinAmount", virtualCoinAmount, "iapName", iapName,
                "iapAmount", iapAmount);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType,
                                  float currencyAmount, float virtualCoinAmount, String iapName, int iapAmount,
                                  int level) {
        log("payment", "transactionId", transactionId, "paymentType", paymentType, "currencyType", currencyType,
                "currencyAmount", currencyAmount, "virtualCoinAmount", virtualCoinAmount, "iapName", iapName,
                "iapAmount", iapAmount, "level", level);
    }

    public static void setQuest(String questId, QuestStatus status, String questType, int level) {
        log("quest", "questId", questId, "status", status, "questType", questType, "level", level);
    }

    public static void setEvent(String eventName, Map extra) {
        log("event", "name", eventName, "extra", extra);
    }

    public static void setEconomy(String itemName, int itemAmount, float itemTotalPrice, int level) {
        log("economy", "itemName", itemName, "itemAmount", itemAmount, "itemTotalPrice", itemTotalPrice,
                "level", level);
    }
}
