/*
 * Reads an optional maximum memory in megabytes from the first argument, defaulting to 256, then
 * starts SWTLoader and the editor window.
 */
package uk.ac.ed.inf.reproma;

import net.moioli.swtloader.SWTLoader;

public class SpookeyJarMain {
	public static final int DEFAULT_MAX_MEMORY = 256;

	public static void main(String[] args) {
		int maxMemory = DEFAULT_MAX_MEMORY;
		
		try {
			maxMemory = Integer.parseInt(args[0]);
		} catch (Exception e) { }

		// A missing or non-numeric argument also falls back to the default, since the parse
		// failure above is ignored.
		if (maxMemory < 1) maxMemory = DEFAULT_MAX_MEMORY;
		
		new SWTLoader(maxMemory);
		
		SPKIMain.main(args);
	}
}
