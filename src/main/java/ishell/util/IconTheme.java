package ishell.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Icons by name, read from icons/&lt;name&gt;.png on the class path.
 */
public class IconTheme {

	private static Category log = Logging.get(IconTheme.class);

	private static Map<String, Image> images = new HashMap<String, Image>();

	public static ImageDescriptor lookupDescriptor(String name) {
		URL url = IconTheme.class.getResource("/icons/" + name + ".png");
		if (url == null)
			log.warn("No icon named " + name);
		return ImageDescriptor.createFromURL(url);
	}

	/** The image for the name, created once on the current display and then reused. */
	public static synchronized Image lookup(String name) {
		Image image = images.get(name);
		if (image == null || image.isDisposed()) {
			image = lookupDescriptor(name).createImage();
			images.put(name, image);
		}
		return image;
	}
}
