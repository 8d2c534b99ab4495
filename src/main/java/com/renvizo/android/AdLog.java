/*
 * Formats an ad event as "[level:type] message: details" and writes it at debug level; nothing is
 * kept or returned, so callers can't tell whether it was written.
 */
package com.renvizo.android;

import android.util.Log;

import com.renvizo.android.utils.Config;

public class AdLog
{
    /**
     * Writes the entry to Android's log under Config.ADQTAG, and only while Config.DEBUG is on.
     */
    public void log(int level, int type, String message, String details)
    {
        if (Config.DEBUG)
        {
            Log.d(Config.ADQTAG, "[" + level + ":" + type + "] " + message + ": " + details);
        }
    }
}
