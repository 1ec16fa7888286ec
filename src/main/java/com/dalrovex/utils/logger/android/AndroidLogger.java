/*
 * Turns a level prefix and caller text into "[LEVEL] - text" and writes it to the Android log at
 * the matching priority, always under one fixed tag.
 */
package com.dalrovex.utils.logger.android;

import android.util.Log;

import com.dalrovex.utils.logger.Logger;

public class AndroidLogger extends Logger {

    public AndroidLogger(String name) {
        super(name);
    }

    @Override
    public void printLogMessage( String prefix, String caller_info ) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(prefix);
        sb.append(']');
        sb.append(" - ");
        sb.append(caller_info);

        // The string switch compares by equals against the base class tags, and a prefix matching
        // none is logged at info priority. For example, prefix WARN with "Net(Main.java:40) - up"
        // becomes "[WARN] - Net(Main.java:40) - up" via Log.w.
        switch (prefix) {
            case TAG_VERBOSE:
                Log.v("Movin", sb.toString());
                break;
            case TAG_DEBUG:
                Log.d("Movin", sb.toString());
                break;
            case TAG_INFO:
                Log.i("Movin", sb.toString());
                break;
            case TAG_WARN:
                Log.w("Movin", sb.toString());
                break;
            case TAG_ERROR:
                Log.e("Movin", sb.toString());
                break;
            default:
                Log.i("Movin", sb.toString());
                break;
        }
    }
}
