/*
 * Library-wide constants: the client version string and flags for debug logging and statistics
 * output.
 */
package com.obsadex.sentry;

public class Constant {
    public static final String version = "1.2"; ///<版本号
    public static final boolean DEBUG = false; ///<是否打印日志
    public static final boolean STAT = true;   ///<是否打印统计信息
}
