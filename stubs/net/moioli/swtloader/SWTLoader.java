/*
 * Stand-in for the loader that SpookeyJarMain calls (no registry serves it). SWT is already on the
 * class path, so what remains is the memory: unless this JVM was started by it, it starts a new
 * JVM with -Xmx set to the given megabytes and the same main class, waits for it and exits with
 * its code. In the started JVM it does nothing.
 */
package net.moioli.swtloader;

import java.io.File;

public class SWTLoader {
	private static final String STARTED = "swtloader.started";

	public SWTLoader(int maxMemoryMB) {
		if (System.getProperty(STARTED) != null) return;
		String mainClass = new Throwable().getStackTrace()[1].getClassName();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-Xmx" + maxMemoryMB + "m", "-D" + STARTED + "=true",
				"-cp", System.getProperty("java.class.path"), mainClass);
		try {
			System.exit(builder.inheritIO().start().waitFor());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
