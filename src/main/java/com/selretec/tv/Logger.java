/*
 * Filters log messages by a global level and per-module debug flags, and writes those that pass to
 * Android's log. setLogLevel and setDebugFlag set static state that every later log call reads.
 * The module debug methods pass when the level equals DEBUG or their own flag is set, then print
 * through logDebug, which has no check of its own.
 */
package com.selretec.tv;

import android.util.Log;

/**
 * Levels are thresholds: warnings and errors print at ERROR or above, info at INFO or above, and
 * DEBUG turns on every module's debug output. All output goes through Log.e under TAG; the tag
 * arguments are not used.
 */
final class Logger
{
    /**
     * The default of INFO prints info, warnings and errors, but not the gated debug output.
     */
    private static int logLevel = FCI_TV.INFO;
    private static String prefix = "jdoe -> ";
    private static String TAG = "DTV ";
    private static boolean mwDebugEnabled = false;
    private static boolean videoDebugEnabled = false;
    private static boolean audioDebugEnabled = false;
    private static boolean syncDebugEnabled = false;
    private static boolean controllerDebugEnabled = false;
    private static boolean mediaBufferDebugEnabled = false;

    /**
     * Stored with no range check. The threshold methods compare it numerically against
     * FCI_TV.ERROR and FCI_TV.INFO, while the module debug methods test it for equality with
     * FCI_TV.DEBUG.
     */
    static void setLogLevel(int logLevelParam)
    {
        logLevel = logLevelParam;
    }

    /**
     * Accepts the FCI_TV log modules, 100 to 105. Any other value is logged and otherwise ignored.
     */
    static void setDebugFlag(int debugIndex, boolean flag)
    {
        switch (debugIndex)
        {
            case FCI_TV.MW_DEBUG_LOG:
            {
                mwDebugEnabled = flag;
                break;
            }

            case FCI_TV.PLAYER_VIDEO_DEBUG_LOG:
            {
                videoDebugEnabled = flag;
                break;
            }

            case FCI_TV.PLAYER_ADUIO_DEBUG_LOG:
            {
                audioDebugEnabled = flag;
                break;
            }

            case FCI_TV.PLAYER_SYNC_DEBUG_LOG:
            {
                syncDebugEnabled = flag;
                break;
            }

            case FCI_TV.PLAYER_CONTROLLER_DEBUG_LOG:
            {
                controllerDebugEnabled = flag;
                break;
            }

            case FCI_TV.PLAYER_MEDIABUFFER_DEBUG_LOG:
            {
                mediaBufferDebugEnabled = flag;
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
        // Warnings share the ERROR threshold with errors, so a level below ERROR hides both.
        if (logLevel >= FCI_TV.ERROR)
        {
            Log.e(TAG, " Warning :" + message);
        }
    }

    static void logError(String tag, String message)
    {
        if (logLevel >= FCI_TV.ERROR)
        {
            Log.e(TAG, " Error :" + message);
        }
    }

    static void logInfo(String tag, String message)
    {
        if (logLevel >= FCI_TV.INFO)
        {
            Log.e(TAG, " " + message);
        }
    }

    /**
     * Not gated: a direct call prints at any level, so callers that want filtering go through the
     * module methods below.
     */
    static void logDebug(String tag, String message)
    {
        Log.e(TAG, " Debug : " + message);
    }

    static void logVideoDebug(String tag, String message)
    {
        // Either condition is enough: level DEBUG turns on all modules at once, while a flag from
        // setDebugFlag turns on this module at any level.
        if (FCI_TV.DEBUG == logLevel || videoDebugEnabled)
        {
            logDebug(tag, message);
        }
    }

    static void logAudioDebug(String tag, String message)
    {
        if (FCI_TV.DEBUG == logLevel || audioDebugEnabled)
        {
            logDebug(tag, message);
        }
    }

    static void logSyncDebug(String tag, String message)
    {
        if (FCI_TV.DEBUG == logLevel || syncDebugEnabled)
        {
            logDebug(tag, message);
        }
    }

    static void logControllerDebug(String tag, String message)
    {
        if (FCI_TV.DEBUG == logLevel || controllerDebugEnabled)
        {
            logDebug(tag, message);
        }
    }

    static void logMwDebug(String tag, String message)
    {
        if (FCI_TV.DEBUG == logLevel || mwDebugEnabled)
        {
            logDebug(tag, message);
        }
    }
}
