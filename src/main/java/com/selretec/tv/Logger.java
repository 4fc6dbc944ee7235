package com.selretec.tv;

import android.util.Log;

/**
 * Levels are thresholds: warnings and errors print at 202 or above, info at 203 or above, and 204
 * turns on every numbered debug channel. All output goes through Log.e under TAG; the tag
 * arguments are not used.
 */
final class Logger
{
    /**
     * The default of 203 prints info, warnings and errors, but not the gated debug output.
     */
    private static int logLevel = 203;
    private static String prefix = "jdoe -> ";
    private static String TAG = "DTV ";
    private static boolean debugEnabled100 = false;
    private static boolean debugEnabled101 = false;
    private static boolean debugEnabled102 = false;
    private static boolean debugEnabled103 = false;
    private static boolean debugEnabled104 = false;
    private static boolean debugEnabled105 = false;

    static void setLogLevel(int logLevelParam)
    {
        logLevel = logLevelParam;
    }

    /**
     * Accepts indices 100 to 105. Any other value is logged and otherwise ignored.
     */
    static void setDebugFlag(int debugIndex, boolean flag)
    {
        switch (debugIndex)
        {
            case 100:
            {
                debugEnabled100 = flag;
                break;
            }

            case 101:
            {
                debugEnabled101 = flag;
                break;
            }

            case 102:
            {
                debugEnabled102 = flag;
                break;
            }

            case 103:
            {
                debugEnabled103 = flag;
                break;
            }

            case 104:
            {
                debugEnabled104 = flag;
                break;
            }

            case 105:
            {
                debugEnabled105 = flag;
                break;
            }

            default:
            {
                Log.e(TAG, " Wrong Setting :" + debugIndex);
                break;
            }
        }
    }

    static void logWarning(String tag, String message)
    {
        if (logLevel >= 202)
        {
            Log.e(TAG, " Warning :" + message);
        }
    }

    static void logError(String tag, String message)
    {
        if (logLevel >= 202)
        {
            Log.e(TAG, " Error :" + message);
        }
    }

    static void logInfo(String tag, String message)
    {
        if (logLevel >= 203)
        {
            Log.e(TAG, " " + message);
        }
    }

    /**
     * Prints at every log level.
     */
    static void logDebug(String tag, String message)
    {
        Log.e(TAG, " Debug : " + message);
    }

    static void logDebugIfEnabled101(String tag, String message)
    {
        if (204 == logLevel || debugEnabled101)
        {
            logDebug(tag, message);
        }
    }

    static void logDebugIfEnabled102(String tag, String message)
    {
        if (204 == logLevel || debugEnabled102)
        {
            logDebug(tag, message);
        }
    }

    static void logDebugIfEnabled104(String tag, String message)
    {
        if (204 == logLevel || debugEnabled103)
        {
            logDebug(tag, message);
        }
    }

    static void logDebugIfEnabled103(String tag, String message)
    {
        if (204 == logLevel || debugEnabled104)
        {
            logDebug(tag, message);
        }
    }

    static void logDebugIfEnabled100(String tag, String message)
    {
        if (204 == logLevel || debugEnabled100)
        {
            logDebug(tag, message);
        }
    }
}
