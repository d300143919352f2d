/*
 * Turns a Throwable into one line of text and reports it through A. handleProcessError adds that
 * text plus a timestamp as the "error" suffix of the tracked screen name, then sends it as a
 * non-fatal exception. The text holds the class name, the quoted message and a trace from
 * D.getTrace given the package name plus a dot. At the top level it also holds the cause, the
 * extra text, the device name and the OS version. Errors while building it are appended as a short
 * note.
 */
package com.zalvotec.analytics;

import android.content.Context;
import android.os.Build;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EM {

    public EM(Context context) {
        this.context = context;
    }

    Context context;

    public void handleProcessError(Throwable error, String extra) {
        String exceptionInfo = getExceptionInfo(error, extra, true);
        String sysInfo = " " + exceptionInfo
            + " @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
        // The suffix stays on every later screen hit until the "error" key is changed.
        A.updateScreenSuffix("error", sysInfo);
        A.sendException(exceptionInfo, false);
    }

    public String getExceptionInfo(Throwable error, String extra, boolean includeDeviceAndVersionInfo) {
        StringBuilder sb = new StringBuilder();
        String prefix = context.getPackageName() + ".";
        try {
            sb.append(error.getClass().getName());
            if (error.getMessage() != null) {
                sb.append(' ');
                sb.append('"');
                sb.append(error.getMessage());
                sb.append('"');
            }

            sb.append(" at ");
            sb.append(D.getTrace(error.getStackTrace(), 0, prefix));

            // A typical result is java.lang.IllegalStateException "x" at <trace> [cause=(...),
            // extra=e, device=Abc 5, v=<release>/<sdk>]. The nested call passes false, so only the
            // direct cause appears.
            if (includeDeviceAndVersionInfo) {
                sb.append(" [");
                // Cause and extra end with ", " as device always follows.
                // Causes nest recursively without device info.
                if (error.getCause() != null) {
                    // the extra info is not repeated for the cause
                    sb.append("cause=(" + getExceptionInfo(error.getCause(), null, false) + "), ");
                }
                if (extra != null) {
                    sb.append("extra=" + extra + ", ");
                }
                sb.append("device=" + getDeviceName());
                sb.append(", v=" + Build.VERSION.RELEASE + '/' + Build.VERSION.SDK_INT);
                sb.append(']');
            }
        } catch (Throwable localError) {
            _appendShortError(sb, "##", localError);
        }

        return sb.toString();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. With manufacturer "abc", model "abc 5" gives "Abc 5",
        // while model "Z5" gives "Abc Z5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Appends after whatever sb already holds. If this fails as well, only "####" and the message
     * follow.
     */
    void _appendShortError(StringBuilder sb, String prefix, Throwable error) {
        String package_ = context.getPackageName() + ".";
        try {
            sb.append(prefix);
            sb.append(error.getMessage());
            sb.append("@");
            sb.append(D.getTrace(error.getStackTrace(), 0, package_));
        } catch (Throwable localError) {
            sb.append("####" + localError.getMessage());
        }
    }
}
