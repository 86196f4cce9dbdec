/*
 * Copies one stream to another in 1 MiB chunks until end of input and returns the byte count.
 * Progress goes to an optional listener at most about once every 500 ms. Neither stream is closed
 * or flushed here.
 */
package com.welnelin.unclouded.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {

	public static interface ProgressListener2 {
		void onProgress(long copied, long total);
	}

	/**
	 * Static, so the throttle is shared by every copy in the process; a copy can skip its first
	 * update if another one just reported.
	 */
	private static long lastUpdate;

	public static long copy(InputStream input, OutputStream output, ProgressListener2 listener,
							long total) throws IOException {
		byte[] buffer = new byte[1024 * 1024];
		int n;
		long count = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
			// update progress listener
			if (listener != null && System.currentTimeMillis() - lastUpdate > 500) {
				listener.onProgress(count, total);
				lastUpdate = System.currentTimeMillis();
			}

		}
		return count;
	}
}
