package com.dorvolio.live.util;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * Small helpers shared by the monitors and the client.
 */
public class Utils {

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, so callers can still see the interruption; the
			// sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(float seconds) {
		// For example, 1.5f gives 1500 ms; any part below a millisecond is dropped.
		sleep((long) (seconds * 1000));
	}

	/**
	 * The time the class file was written, or now when it can't be read (as from a jar).
	 */
	public static Date getClassCompileTimeStamp(Class<?> cls) {
		URL url = cls.getResource(cls.getSimpleName() + ".class");
		// lastModified gives 0 for a missing file, which also falls back to now.
		long modified = url != null && "file".equals(url.getProtocol()) ? new File(url.getPath()).lastModified() : 0;
		return new Date(modified > 0 ? modified : System.currentTimeMillis());
	}
}
