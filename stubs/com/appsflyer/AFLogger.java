/*
 * Stand-in (stubs/) for AppsFlyer's AFLogger: only the log level that the SDK sets.
 */
package com.appsflyer;

public final class AFLogger {
    public enum LogLevel { VERBOSE }
}
