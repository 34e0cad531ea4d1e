/*
 * Reports every uncaught exception as an analytics "exception" event carrying the throwable's text
 * and its stack frames joined by commas. It then passes the exception on to the default handler
 * that was installed before.
 */
package com.reyun.common;

import com.reyun.sdk.ReYun;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * SDK统计集成<br>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * One map serves every crash, and each report overwrites its reason and callstack keys.
     */
    private Map extra;


    public CrashHandler() {
        extra = new HashMap();
        this.exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread aThread, Throwable aThrowable) {
        //record error log
        extra.put("reason", aThrowable.toString());
        StackTraceElement[] trace = aThrowable.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < trace.length; i++)
            sb.append(trace[i].toString() + ",");

        extra.put("callstack", sb.toString());

        ReYun.setEvent("exception", extra);
        exceptionHandler.uncaughtException(aThread, aThrowable);
    }

}
