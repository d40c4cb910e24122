package uk.ac.ed.inf.reproma;

import java.io.File;

public class Utils {
	/** A monospace font present on Linux. */
	public static final String defaultFont = "Monospace";

	/**
	 * Drops the last extension of the file name, e.g. "a.b/c.spki" gives "a.b/c" and "a.b/c" stays.
	 */
	public static String removeExtension(String path) {
		int dot = path.lastIndexOf('.');
		if (dot <= path.lastIndexOf(File.separatorChar)) return path;
		return path.substring(0, dot);
	}
}
