package com.reyun.common;

/**
 * Stand-in for the ReYun analytics SDK's settings class (an outside analytics service); only the
 * member the demo sets.
 */
public class ReYunConst {
    public static boolean DebugMode = false;
}
