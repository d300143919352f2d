package com.solvelin.appsupport.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SH {
	// Copies the whole input to the output, then closes both.
	public static void pipeStreamAndClose(InputStream is, OutputStream os) throws IOException {
		try {
			IS.copyStream(is, os);
		} finally {
			// Both streams are closed even when the copy throws.
			is.close();
			os.close();
		}
	}
}
