/*
 * Gates Android logging behind a static on flag, set from the app's debuggable flag by
 * activate(Context). Each message goes out under one tag, with the thread id and the source
 * location of the frame that called into D, read from the current stack trace. The v/d/i/w/e/wtf
 * methods all route through getMessage, which places that location either before the message or in
 * a right-hand column, depending on prefixCallLocation. printCallers logs the stack itself, one
 * frame per line, and the trace helpers turn stack traces, exceptions and Build fields into
 * single-line strings. All state lives in static fields shared by every caller, so activate must
 * run first; until then on stays null and every logging method returns at once.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class D {

	/**
	 * Stays null until activate fills it from isTestDevice, and activate sets it only while it is
	 * null, so assigning true or false beforehand wins. Logging methods run only when it is TRUE.
	 */
	public static Boolean			on = null;
	public static String			TAG = "Debug";
	static long						mainThreadID;
	static boolean					onlyThread = false;	// when set, messages are logged only from non-main threads
	public static String			MSG_PREF = "";		// prefix shown before each message
	/**
	 * Matches names starting with com.android, android, dalvik or java.lang.reflect, followed by
	 * '.', '$' or the end. "android.app.Activity" matches, but "androidx.core.Y" does not because
	 * 'x' follows "android". Used to trim framework frames off the bottom of printed stacks.
	 */
	public static Pattern			callerBreakerReg =										// what classes, in what call stack to exclude while its printed
										  Pattern.compile("^(com.android|android|dalvik|java[.]lang[.]reflect)([.$]|$).*");
	/**
	 * Number of callers above the logging call that getMessage lists in the prefix; the default 0
	 * lists none.
	 */
	public static int				maxParrentCallers;
	/**
	 * True puts the location before the message; false pads the message into a column with the
	 * location on the right. activate resets it from a string resource.
	 */
	static boolean					prefixCallLocation = true;

	@Deprecated
	private static Activity activity;

	@Deprecated												// use activate(Context)
	public static boolean activate(final Activity activity) {
		D.activity = activity;
		return activate((Context) activity);
	}

	public static boolean activate(Context context) {
		if (context == null) throw new Error();
		if (on == null) on = isTestDevice(context);

		// Only the exact resource text "prefix" enables the prefix layout; any other value selects
		// the column layout.
		prefixCallLocation = "prefix".equals(context.getString(R.string.debug_call_location));
		Log.w(TAG, "prefixCallLocation=" + prefixCallLocation);

		String res = "Log: D.activate() on=" + on + ", context=" + context;
		System.out.println("System: D.activate() on=" + on + ", context=" + context);

		// A null or empty tag falls back to the app label, so the log lines keep a usable tag.
		if (TAG == null || TAG.length() == 0) TAG = getAppName(context);
		// clear runs before the final log line, so its separator lines come first, and it records
		// the activating thread's id.
		clear();
		Log.e(TAG, res);
		return on;
	}

	private static String getAppName(Context context) {
		PackageManager pm;
		ApplicationInfo appInfo;
		try {
			pm = context.getPackageManager();
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (Throwable e) {
			e.printStackTrace();
			return "?????";
		}
		return (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "???");
	}

	public static boolean isTestDevice() {
		return isTestDevice(null);
	}

	@Deprecated					// use app Context
	public static boolean isTestDevice(Context context) {
		ApplicationInfo appInfo;

		try {
			appInfo = context.getApplicationInfo();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		if (appInfo == null) return false;

		// Debuggable builds count as test devices; a build without the flag leaves logging off
		// unless on was set by hand.
		return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isPrefixCallLocation() {
		return prefixCallLocation;
	}

	public static void setPrefixCallLocation(boolean prefixCallLocation) {
		D.prefixCallLocation = prefixCallLocation;
	}


	public static void v() { v(null); }
	public static void v(String m) {
		if (on == null || !on) return;
		// Logs only when onlyThread is off or the thread id is above 1; each level method below
		// repeats this guard and the same getTag/getMessage path.
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.v(getTag(m), getMessage(m));
	}

	public static void d() { d(null); }
	public static void d(String m) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.d(getTag(m), getMessage(m));
	}

	public static void i() { i(null); }
	public static void i(String m) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.i(getTag(m), getMessage(m));
	}

	public static void w() { w(null); }
	public static void w(String m) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.w(getTag(m), getMessage(m));
	}

	public static void w(String m, Throwable t) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.w(getTag(m), getMessage(m), t);
	}

	public static void e() { e(null); }
	public static void e(String m) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.e(getTag(m), getMessage(m));
	}

	public static void e(String m, Throwable t) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.e(getTag(m), getMessage(m), t);
	}

	public static void wtf() { wtf(null); }
	public static void wtf(String m) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) Log.wtf(getTag(m), getMessage(m));
	}

	@Deprecated
	public static void msg(final String m) {
		if (on == null || !on) return;
		if (!onlyThread || Thread.currentThread().getId() > 1) {
			Log.w(getTag(m), getMessage(m));

			// Without an activity only the log line is written.
			if (activity == null) {
				return;
			}
			// The toast is created on the UI thread: directly when already on the main looper,
			// otherwise posted through runOnUiThread with the same final message.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Toast t = Toast.makeText(activity, m, Toast.LENGTH_LONG);
				if (t != null) t.show();
			}
			else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast t = Toast.makeText(activity, m, Toast.LENGTH_LONG);
						if (t != null) t.show();
					}
				});
			}
		}
	}

	public static void clear() {
		if (on == null || !on) return;
		final int n = 10;
		// Ten "-" lines at error level, each prefixed with MSG_PREF, mark a visible break in the
		// log.
		for (int i=0; i<n; i++) Log.e(TAG, MSG_PREF+"-");

		mainThreadID = Thread.currentThread().getId();
	}

	/**
	 * These overloads print at most 100 frames with a four-space indent; the "Full" variant and
	 * all=true keep the trailing framework frames.
	 */
	public static void printCallers() { printCallers(100, "    ", false); }
	public static void printCallers(boolean all) { printCallers(100, "    ", all); }
	public static void printCallers(int maxCallers) { printCallers(maxCallers, "    ", false); }
	/**
	 * Skips one more run of same-class frames before printing, so the class that called
	 * printOutsideCallers is left out as well.
	 */
	public static void printOutsideCallers(int maxCallers) { printCallers(maxCallers, "    ", false, true); }
	public static void printCallers(String indent) { printCallers(100, indent, false); }
	public static void printCallers(int maxCallers, String indent) { printCallers(maxCallers, indent, false); }
	public static void printCallersFull() { printCallers(100, "    ", true); }

	protected static void printCallers(int maxCallers, String indent, boolean includeLibs) {
		printCallers(maxCallers, indent, includeLibs, false);
	}

	/**
	 * Advances past consecutive frames whose class equals className and returns the index of the
	 * first frame with a different class. From posFrom=2 over [X, Y, D, D, Foo] it returns 4.
	 */
	protected static int getNextClassIndex(StackTraceElement[] st, String className, int posFrom) {
		int pos = posFrom;
		while (st[pos].getClassName().equals(className)) pos++;
		return pos;
	}

	protected static void printCallers(int maxCallers, String indent, boolean includeLibs, boolean skipOwnClasses) {
		if (on == null || !on) return;

		if (!onlyThread || Thread.currentThread().getId() > 1) {
			// The first printed line carries only the thread id padded to 7 chars (pref0); later
			// lines add the indent so the chain reads as nested.
			String
					pref0 = rpad(String.valueOf(Thread.currentThread().getId()), 7)
					, pref = rpad(String.valueOf(Thread.currentThread().getId()), 7) + indent
					;
			StackTraceElement[] st = Thread.currentThread().getStackTrace();

			int
					n = maxCallers <= 0 ? Integer.MAX_VALUE : maxCallers
					, i0
					, i0_1
					, i0_2
					, i1
					;
			// skip the frames of the stack trace machinery and of this class
			i0_1 = getNextClassIndex(st, st[0].getClassName(), 0);
			i0_2 = getNextClassIndex(st, st[i0_1].getClassName(), i0_1);
			i0 = getNextClassIndex(st, st[i0_2].getClassName(), i0_2);

			if (skipOwnClasses) {
				i0 = getNextClassIndex(st, st[i0].getClassName(), i0);
			}

			// Long arithmetic keeps i0+n+1 from overflowing when maxCallers<=0 has made n
			// Integer.MAX_VALUE. For example, i0=4 and n=100 on a 30-frame stack give i1=30.
			i1 = (int) Math.min(st.length, (long) i0 + n + 1);

			// Drops framework frames from the bottom of the stack, but the frame at i0 always
			// stays.
			if (!includeLibs) while (i1 > i0+1 && callerBreakerReg.matcher(st[i1-1].getClassName()).matches()) i1--;

			for (int i=i0; i<i1; i++) {
				if (prefixCallLocation) {
					Log.v(TAG, MSG_PREF+(i == i0 ? pref0 : pref)+getMessage("", st[i]));
				}
				else {
					String methodName = st[i].getMethodName();
					String className = st[i].getClassName();
					className = className.substring(className.lastIndexOf(".")+1) + "." + methodName;
					// Left-justifies "Class.method" to 60 characters so the full class names line
					// up. An asterisk marks frames that callerBreakerReg counts as framework.
					className = String.format("%1$-60s", className);
					Log.v(TAG, MSG_PREF+(i == i0 ? pref0 : pref)+getMessage(className + " (" + st[i].getClassName() + (callerBreakerReg.matcher(st[i].getClassName()).matches() ? "*" : "") + ")", st[i]));
				}
			}
		}
	}

	/**
	 * Returns the common log tag.
	 */
	private static String getTag(String m) {
		return TAG;
	}

	static String getShortClassName(String className) {
		return className.substring(className.lastIndexOf(".") + 1);
	}

	private static String getMessage(String m) {
		String res;

		try {
			res = rpad(String.valueOf(Thread.currentThread().getId()), 7);
		} catch (Throwable e) {
			res = rpad("?", 7);
		}

		StackTraceElement[] st = Thread.currentThread().getStackTrace();

		ArrayList<StackTraceElement> ps = new ArrayList<>();
		int
				i
				, i0 = 0
				, i1 = st.length
				;
		// Scans from the bottom of the stack toward the top, so the first hit is the outermost D
		// frame and i0 becomes its caller. Nested-class frames such as "D$1" do not match. If
		// nothing matches, i0 stays 0.
		for (i=i1-1; i>=0; i--) {
			if (getShortClassName(st[i].getClassName()).equals("D")) {
				i0 = i + 1;
				break;
			}
		}

		StackTraceElement stCaller = i0 < st.length ? st[i0] : null;		// this is what we need

		int
				n = 0
				;
		for (i = i0+1; i<i1; i++) {
			StackTraceElement ste = st[i];
			// Collects at most maxParrentCallers frames above the caller, and only in the prefix
			// layout.
			if (n++ >= maxParrentCallers) break;
			if (prefixCallLocation) ps.add(ste);
		}

		// Walks the list backwards so the outermost caller comes first. With A at i0+1, B at i0+2
		// and a limit of 2, the prefix reads "B.m[]>A.m[]>".
		for (i=ps.size()-1; i>=0; i--) {
			StackTraceElement ste = ps.get(i);
			String methodName = ste.getMethodName();
			res += getShortClassName(ste.getClassName()) + "." + methodName + "[]>";
		}

		return MSG_PREF +res+getMessage(m, stCaller);
	}

	private static String getMessage(String m, StackTraceElement stCaller) {
		String className = getShortClassName(stCaller.getClassName());
		String subClassName = null;

		// A nested class name such as "Foo$Bar" is split into "Foo", used in the file name, and
		// "Bar", shown as the inline-class tag.
		int i = className.indexOf("$");
		if (i > -1) {
			subClassName = className.substring(i+1);
			className = className.substring(0, i);
		}

		String methodName = stCaller.getMethodName();
		int lineNumber = stCaller.getLineNumber();

		if (prefixCallLocation) {
			if (m != null) {
				// Turns parentheses in the message into brackets, so "f(x)" becomes "f[x]" and
				// only the location itself appears in "(Foo.java:42)" form.
				m = m.replaceAll("\\(", "[").replaceAll("\\)", "]");
				m = m.replaceAll("=float ", "=float, ");
			}
			return "." + methodName + "(" + className + ".java:" + lineNumber + ") " + (subClassName != null ? "[inline class: $" + subClassName + "] " : "") + (m == null ? "" : m);
		}
		else {
			int l = 200;
			if (m != null) {
				int i2 = m.lastIndexOf('\n');
				// The 200-character column widens by the last newline's index plus 8. A newline at
				// index 30 gives width 238, so the location stays to the right of the final line.
				if (i2 != -1) l = l + i2 + 8;
			}
			return rpad(m, l) + "| " + className + "." + methodName + "(" + className + ".java:" + lineNumber + ")";
		}
	}

	private static String rpad(String m, int l) {
		// Builds a format such as "%1$-7s", left-justifying m to at least l characters. "12" with
		// l=7 becomes "12" followed by five spaces, and a null m prints as "null".
		return String.format("%1" + "$-" + l + "s", m);
	}

//============== trace util methods ==============================================================

	public static String getTrace() {
		return getTrace(1, null);
	}

	public static String getTrace(String unprefixedPackage) {
		return getTrace(0, unprefixedPackage);
	}

	public static String getTrace(int skipCounts, String unprefixedPackage) {
		// The first frame kept is at index skipCounts+3 of the current thread's stack.
		return getTrace(Thread.currentThread().getStackTrace(), skipCounts + 3, unprefixedPackage);
	}

	public static String getTrace(StackTraceElement[] trace) {
		return getTrace(trace, 0, null);
	}

	public static String getTrace(StackTraceElement[] trace, int startPos, String unprefixedPackage) {
		int posTo = trace.length;

		// Trims trailing frames that match callerBreakerReg, leaving out framework entry points at
		// the bottom; a trace made only of such frames yields an empty string.
		if (callerBreakerReg != null) {
			while (posTo > 0 && callerBreakerReg.matcher(trace[posTo - 1].getClassName()).matches()) posTo--;
		}

		StringBuilder res = new StringBuilder();
		int posFrom = startPos;
		while (posFrom < posTo) {
			StackTraceElement ste = trace[posFrom];

			// normalize class name
			String methodClassName = ste.getClassName();
			String methodName = ste.getMethodName();
			methodClassName = unprefix(methodClassName, unprefixedPackage);

			if (posFrom > startPos) res.append(", ");
			// Entries read "Class.method():line" and are joined by ", ", from the innermost frame
			// outward.
			res.append(methodClassName + "." + methodName + "():" + ste.getLineNumber());

			posFrom++;
		}

		return res.toString();
	}

	public static String getStandardInfo() {
		return appendStandardInfo(new StringBuilder()).toString();
	}

	public static StringBuilder appendStandardInfo(StringBuilder res) {
		res.append("device="); res.append(Build.MANUFACTURER); res.append('/'); res.append(Build.BRAND); res.append('/'); res.append(Build.MODEL); res.append('/'); res.append(Build.PRODUCT); res.append('/'); res.append(Build.DEVICE);
		res.append(", v="); res.append(Build.VERSION.RELEASE); res.append('/'); res.append(Build.VERSION.SDK_INT);
		return res;
	}

	/**
	 * Returns a readable device name built from the manufacturer and the model.
	 */
	public static String _getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker's name: manufacturer "acme" with model "acme X1" gives "Acme
		// X1", and with model "Z9" gives "Acme Z9".
		if (model.startsWith(manufacturer)) {
			return _capitalize(model);
		} else {
			return _capitalize(manufacturer) + " " + model;
		}
	}

	protected static String _capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// A string that already starts uppercase is returned unchanged; otherwise only its first
		// character is uppercased.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static void appendShortError(StringBuilder res, String prefix, Throwable e) {
		try {
			res.append(prefix);

			if (e != null) {
				res.append(e.getMessage());
				res.append('@');
				res.append(getTrace(e.getStackTrace()));
			} else {
				res.append("[null]");
			}
		} catch (Throwable e1) {
			// A failure while appending is reported inline after "####" instead of being thrown to
			// the caller.
			res.append("####" + (e1 != null ? e1.getMessage() : "[null]"));
		}
	}

	public static boolean traceEntryMatches(StackTraceElement[] trace, int mapPos, String className, String methodName) {
		boolean res = false;
		if (mapPos < trace.length && trace[mapPos] != null) {
			String methodClassName = trace[mapPos].getClassName();
			String mn = trace[mapPos].getMethodName();
			// The class name is matched by suffix and the method name exactly, so "Main" matches
			// "com.x.Main". An index past the end or a null entry gives false.
			if (methodClassName != null && methodClassName.endsWith(className) && mn != null && mn.equals(methodName)) {
				res = true;
			}
		}
		return res;
	}

	protected static String unprefix(String methodClassName, String unprefixedPackage) {
		// Strips the package prefix only when the name starts with it: "com.x.ui.Main" with
		// "com.x." gives "ui.Main". A null prefix leaves the name whole.
		if (unprefixedPackage != null && methodClassName.startsWith(unprefixedPackage)) {
			methodClassName = methodClassName.substring(unprefixedPackage.length());
		}
		return methodClassName;
	}

	public static String getExceptionInfo(Throwable e) {
		return getExceptionInfo(e, true);
	}

	public static String getExceptionInfo(Throwable e, boolean info) {
		return getExceptionInfo(e, null, info);
	}

	public static String getExceptionInfo(Throwable e, String additionalInfo) {
		return getExceptionInfo(e, additionalInfo, true);
	}

	public static String getExceptionInfo(Throwable e, String additionalInfo, boolean info) {
		// Output looks like: java.io.IOException "msg" at trace [device=..., v=... | extra]. A
		// null throwable gives "[null]", and info=false leaves out the bracketed part.
		if (e == null) {
			return "[null]";
		}
		StringBuilder res = new StringBuilder();
		try {
			res.append(e.getClass().getName());
			if (e.getMessage() != null) res.append(" \"" + e.getMessage() + "\"");
			res.append(" at ");
			res.append(getTrace(e.getStackTrace()));

			if (info) {
				res.append(" [");
				appendStandardInfo(res);
				if (additionalInfo != null) {
					res.append(" | ");
					res.append(additionalInfo);
				}

				res.append(']');
			}
		} catch (Throwable e2) {
			// Anything thrown while building the text is appended after "##", so the partial text
			// is still returned.
			appendShortError(res, "##", e2);
		}

		return res.toString();
	}

	public static void debugError(Throwable e) {
		// Logs the message of e and then of each cause in turn, outermost first, at error level.
		D.e("e=" + e.getMessage());
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
			D.e("e=" + cause.getMessage());
		}
		// prints the stack trace of the innermost cause
		cause.printStackTrace();
	}
}
