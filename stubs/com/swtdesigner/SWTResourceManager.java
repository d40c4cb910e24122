/*
 * Stand-in for the SWT resource manager that the window uses (no registry serves it): only the
 * image loading that SPKIMain calls.
 */
package com.swtdesigner;

import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static HashMap<String, Image> images = new HashMap<String, Image>();

	/**
	 * Loads the image at that class-path resource once, and returns null when it is missing.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			InputStream in = clazz.getResourceAsStream(path);
			if (in == null) return null;
			try {
				image = new Image(Display.getCurrent(), in);
				in.close();
			} catch (Exception e) {
				return null;
			}
			images.put(key, image);
		}
		return image;
	}
}
