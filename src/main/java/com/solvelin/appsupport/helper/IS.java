/*
 * Static helpers that read bytes or text from files, content URIs, URLs and streams, create files
 * in a directory, run code after storage permissions are granted, and send a string as an HTTP
 * POST. Most read paths end in the four-argument getByteArrayFromInputStream, which grows a buffer
 * step by step and can report progress through a callback. The string readers pass those bytes and
 * a charset name to AR.getString. Some methods catch failures, print the stack trace and return
 * null or call an error callback, while others throw IOException to the caller. PostConnection
 * does all its network work in the constructor and keeps the response stream open until close is
 * called.
 */
package com.solvelin.appsupport.helper;

import android.Manifest;
import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class IS {
	/**
	 * Gson reads the whole stream into jsonClass, and InputStreamReader decodes it with the
	 * platform default charset. Any failure, including malformed JSON, returns null instead of
	 * throwing. The reader is never closed, so the caller still owns the stream and must close it.
	 */
	public static <T> T getJsonObject(InputStream is, Class<T> jsonClass) {
		try {
			InputStreamReader reader = new InputStreamReader(is);
			Gson gson = new Gson();
			return gson.fromJson(reader, jsonClass);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Both storage permissions are requested together. The runnable runs only if the listener
	 * reports that every permission was granted; otherwise a "Permission denied" toast is shown.
	 */
	public static void requestStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
		activity.runWithPermissions(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults) {
				if (allPermissionsGranted)
					onPermissionGrantedRunnable.run();
				else
					activity.toast("Permission denied");
			}
		});
	}

	/**
	 * Same flow as the two-permission version, but for the write permission alone.
	 */
	public static void requestWriteStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
		activity.runWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults) {
				if (allPermissionsGranted)
					onPermissionGrantedRunnable.run();
				else
					activity.toast("Permission denied");
			}
		});
	}

	public static void requestReadStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
		activity.runWithPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean allPermissionsGranted, int[] grantResults) {
				if (allPermissionsGranted)
					onPermissionGrantedRunnable.run();
				else
					activity.toast("Permission denied");
			}
		});
	}

	// Use it after permission(WRITE_EXTERNAL_STORAGE) acquisition !!!
	public static File generateFile(String dir, String filename) {
		return generateFile(new File(dir), filename);
	}

	// Use it after permission(WRITE_EXTERNAL_STORAGE) acquisition !!!
	public static File generateFile(File dir, String filename) {
		// Missing parent directories are created first so that createNewFile has somewhere to put
		// the file. An existing file is returned untouched, not truncated. A null result means
		// createNewFile threw.
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, filename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return file;
	}

	// Use it after permission WRITE_EXTERNAL_STORAGE
	// File will be created if it does not exist.
	// If a file already exists, it is overwritten.
	public static void exportToFileHavingPermission(File file, String content, Runnable1<String> onSuccess, Runnable1<Throwable> onError) {
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				// getBytes uses the platform default charset. Opening FileOutputStream truncates
				// any existing content.
				os.write(content.getBytes());
			} finally {
				// Closing in finally releases the file even when write throws. The exception still
				// reaches the outer catch, so onError runs and onSuccess is skipped.
				os.close();
			}
			onSuccess.run(file.getAbsolutePath());
		} catch (Throwable e) {
			e.printStackTrace();
			onError.run(e);
		}
	}

	// File will be created if it does not exist and will not override any other file.
	public static File createNewAutoExportFile(File dir, String baseFilename, String ext) throws IOException {
		if (!dir.exists())
			dir.mkdirs();
		// The default locale is used for the date text that goes into every candidate name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String dateStr = dateFormat.format(new Date());

		File file = new File(dir, baseFilename + dateStr + ext);
		// The first candidate has no counter. If it is taken, the counter starts at 2. For base
		// "log" and ext ".txt", the names tried are log<date>.txt, then log<date> (2).txt, then
		// log<date> (3).txt, until a free one is found.
		for (int i = 2; file.exists(); i++)
			file = new File(dir, baseFilename + dateStr + " (" + i + ")" + ext);

		// Creating the empty file claims the chosen name before returning. An IOException here
		// reaches the caller.
		file.createNewFile();
		return file;
	}

	/**
	 * The no-callback stream reader turns read errors into null, so a null return can mean a
	 * failed read. Open errors still throw FileNotFoundException.
	 */
	public static byte[] getByteArrayFromLocalFile(String filePath) throws IOException {
		byte data[];
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		data = getByteArrayFromInputStream(fis);
		fis.close();
		return data;
	}

	public static String getStringFromFile(String filePath) throws IOException {
		return getStringFromFile(filePath, "UTF-8");
	}

	public static String getStringFromFile(String filePath, String charset) throws IOException {
		return AR.getString(getByteArrayFromFile(filePath), charset);
	}

	/**
	 * Because this goes through getStream, filePath may also be a network URL, not only a local
	 * path.
	 */
	public static byte[] getByteArrayFromFile(String filePath) throws IOException {
		return getByteArrayFromFile(filePath, null);
	}

	public static String getStringFromStream(InputStream is) throws IOException {
		return getStringFromStream(is, "UTF-8");
	}

	public static String getStringFromStream(InputStream is, String charset) throws IOException {
		return AR.getString(getByteArrayFromInputStream(is), charset);
	}

	/**
	 * The stream is closed in finally even if reading fails. cbReaded receives the progress of
	 * every read.
	 */
	public static byte[] getByteArrayFromFile(String filePath, Function2<Boolean, byte[], Integer> cbReaded) throws IOException {
		InputStream is = null;
		try {
			is = getStream(filePath);
			return getByteArrayFromInputStream(is, cbReaded);
		} finally {
			if (is != null) is.close();
		}
	}

	public static byte[] getByteArrayFromInputStream(InputStream is) {
		return getByteArrayFromInputStream(is, null);
	}

	/**
	 * openInputStream may return null, and then this returns null. The stream is wrapped in a
	 * buffer, and any error while closing it is ignored.
	 */
	public static byte[] getByteArrayFromContentUri(Uri uri, Context ctx, Function2<Boolean, byte[], Integer> cbReaded) throws FileNotFoundException {
		InputStream is = ctx.getContentResolver().openInputStream(uri);
		if (is == null)
			return null;
		is = new BufferedInputStream(is);
		try {
			return getByteArrayFromInputStream(is, cbReaded);
		} finally {
			try { is.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Calls the reader with no size limit, so the premature-EOF check never applies. An
	 * IOException from the reader becomes a null return.
	 */
	public static byte[] getByteArrayFromInputStream(InputStream is, Function2<Boolean, byte[], Integer> cbReaded) {
		try {
			return getByteArrayFromInputStream(is, -1, true, cbReaded);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] getByteArrayFromInputStream(final InputStream is, final int maxSize, final boolean throwExceptionOnPrematureEof) throws IOException {
		return getByteArrayFromInputStream(is, maxSize, throwExceptionOnPrematureEof, null);
	}

	// Reads up to maxSize bytes (-1 for no limit), growing the buffer as needed.
	// cbReaded is called after each read and is dropped once it returns false.
	public static byte[] getByteArrayFromInputStream(final InputStream is, final int _maxSize, final boolean throwExceptionOnPrematureEof, Function2<Boolean, byte[], Integer> cbReaded) throws IOException {
		final int BUF_SIZE = 1024;
		// -1 becomes Integer.MAX_VALUE. The EOF branch also uses this value to tell whether the
		// caller set a limit.
		int maxSize = _maxSize == -1 ? Integer.MAX_VALUE : _maxSize;

		byte [] buf = new byte[0];
		int pos = 0;
		while (pos < maxSize) {
			int bytesToRead;
			if (pos >= buf.length) {
				// need more space - increase to the maximum increment of BUF_SIZE
				bytesToRead = Math.min(maxSize - pos, buf.length + BUF_SIZE);
				if (buf.length < pos + bytesToRead) {
					buf = Arrays.copyOf(buf, pos + bytesToRead);
				}
			} else {
				// have enough space to read some more bytes
				bytesToRead = buf.length - pos;
			}
			int cc = is.read(buf, pos, bytesToRead);
			if (cc == -1) {
				// With a limit set and the flag on, reaching end of stream before maxSize bytes
				// throws. Otherwise the array is trimmed to pos, so a 10-byte stream gives a
				// 10-byte array and an empty stream gives an empty one.
				if (throwExceptionOnPrematureEof && maxSize != Integer.MAX_VALUE) {
					throw new EOFException("Detected premature EOF");
				} else {
					if (buf.length != pos) {
						buf = Arrays.copyOf(buf, pos);
					}
					break;
				}
			}
			pos += cc;

			// The callback receives the whole buffer, which may be longer than pos, plus the byte
			// count so far. Returning false stops later callbacks but not the reading.
			if (cbReaded != null && !cbReaded.run(buf, pos))
				cbReaded = null;
		}
		// When the loop ends because pos reached maxSize, the array holds exactly maxSize bytes,
		// and any further stream data is left unread.
		return buf;
	}

	public static InputStream getStream(String url) throws IOException {
		InputStream is;

		// Only strings with "://" that do not start with "file:" go through URL.getContent. Every
		// other string, including "file:" strings, is opened with FileInputStream.
		if (url.contains("://") && !url.startsWith("file:")) {
			URL fileUrl = new URL(url);
			is = (InputStream) fileUrl.getContent();
		} else
			is = new FileInputStream(url);

		return is;
	}

	public static String convertStreamToString(InputStream is) {
		Scanner s = null;
		try {
			// The "\\A" delimiter matches only the start of input, so next() returns all remaining
			// text as one token, and an empty stream yields "". Closing the Scanner also closes
			// the stream.
			s = new Scanner(is).useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} finally {
			if (s != null)
				s.close();
		}
	}

	/**
	 * Copies in 1024-byte chunks until end of stream. Neither stream is flushed or closed here.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		for (; ; ) {
			int count = is.read(bytes);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	/**
	 * The constructor sends dataToSend and stores the response stream in is. Callers read is and
	 * then call close. If anything fails, is stays null.
	 */
	public static class PostConnection {
		HttpURLConnection urlc;
		public InputStream is;

		public PostConnection(String url, String dataToSend) {
			OutputStream out = null;
			PrintWriter pw = null;
			urlc = null;
			is = null;
			try {
				// This sets a process-wide system property, so keep-alive is turned off for later
				// connections as well.
				System.setProperty("http.keepAlive", "false");

				urlc = (HttpURLConnection) new URL(url).openConnection();
				urlc.setRequestProperty("Accept-Encoding", "");
				// The declared length comes from default-charset bytes. PrintWriter on an
				// OutputStream also encodes with the default charset, so the bytes written match
				// the length.
				urlc.setFixedLengthStreamingMode(dataToSend.getBytes().length);
				urlc.setRequestMethod("POST");
				urlc.setDoOutput(true);
				// Only connecting is limited to 60 seconds. Reads keep the connection's default
				// timeout.
				urlc.setConnectTimeout(60 * 1000);
				out = urlc.getOutputStream();
				pw = new PrintWriter(out);
				pw.write(dataToSend);
				pw.flush();
				urlc.getResponseCode(); // reads the response, so that an error answer has its stream
				is = urlc.getErrorStream();
				if (is == null)
					is = urlc.getInputStream();
			} catch (Throwable e) {
				D.e("Translation server error:  url=" + url);
				D.e("Translation server error:  data=" + dataToSend);
				A.sendDebugEvent("getPostInputStream() database connection error",
						"e=" + D.getExceptionInfo(e));
				e.printStackTrace();
			} finally {
				// The writer is already flushed at this point, so closing the raw stream first
				// loses no data. Errors while closing are reported rather than thrown.
				try {
					if (out != null)
						out.close();
					if (pw != null)
						pw.close();
				} catch (Throwable e) {
					A.sendDebugEvent("getPostInputStream() on closing streams error",
							"e=" + D.getExceptionInfo(e));
					e.printStackTrace();
				}
			}
		}

		public InputStream getInputStream() {
			return is;
		}

		/**
		 * Disconnects first, then closes the stream through closeInputStream, so close errors are
		 * reported rather than thrown.
		 */
		public void close() {
			if (urlc != null)
				urlc.disconnect();
			closeInputStream(is);
		}
	}

	/**
	 * Any Throwable from close is sent as a debug event and printed, never rethrown.
	 */
	public static void closeInputStream(InputStream is) {
		try {
			is.close();
		} catch (Throwable e) {
			A.sendDebugEvent("closeInputStream() error",
					"e=" + D.getExceptionInfo(e));
			e.printStackTrace();
		}
	}
}
