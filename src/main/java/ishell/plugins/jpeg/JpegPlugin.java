/*
 * Rebuilds JPEG images from consecutive JPEG-type packets in a byte buffer kept across calls,
 * decodes each finished image and shows its size and pixels in the plug-in's tab. Packet handling
 * touches only the buffer. All widget work goes through showInfo, which queues it on the display's
 * UI thread. A new start marker throws away any unfinished image, and pieces that arrive with no
 * image under way are reported and dropped.
 */
package ishell.plugins.jpeg;

import ishell.device.MessagePacket;
import ishell.plugins.PacketTypes;
import ishell.plugins.Plugin;
import ishell.util.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Shows JPEG images the node sends in pieces (packet type 108). A piece starting with FF D8 starts
 * a new image, a piece ending with FF D9 completes it.
 */
public class JpegPlugin extends Plugin {

	private static Category log = Logging.get(JpegPlugin.class);

	/** The image being received, null while waiting for a start */
	private ByteArrayOutputStream current = null;

	/**
	 * Kept from init so that packet handling can queue work on the UI thread.
	 */
	private Display display;
	Label info;
	Label imageLabel;
	/**
	 * The image the label shows. It is owned here and disposed when it is replaced or at shutdown.
	 */
	private Image image;

	@Override
	public int[] init() {
		getTabItem(getName());
		Composite c = getTabContainer(false);
		c.setLayout(new GridLayout(1, false));
		display = c.getDisplay();

		info = new Label(c, 0);
		info.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		info.setText("Waiting for an image");
		imageLabel = new Label(c, 0);
		imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));

		// The only packet type this plug-in handles.
		return new int[] {PacketTypes.JPEG};
	}

	@Override
	public void receivePacket(MessagePacket p) {
		if (p.getType() != PacketTypes.JPEG)
			return;
		byte[] piece = p.getContent();
		int n = piece.length;

		// Bytes are signed, so each one is masked before the comparison: an unmasked 0xFF byte is
		// -1. The n >= 2 checks keep short pieces from indexing out of range.
		if (n >= 2 && (piece[0] & 0xff) == 0xFF && (piece[1] & 0xff) == 0xD8) {
			current = new ByteArrayOutputStream();
		} else if (current == null) {
			showInfo("Dropped a piece of " + n + " bytes received without an image start", null);
			return;
		}
		// A piece that both starts with FF D8 and ends with FF D9 is a whole image on its own.
		current.write(piece, 0, n);

		if (n >= 2 && (piece[n - 2] & 0xff) == 0xFF && (piece[n - 1] & 0xff) == 0xD9) {
			byte[] jpeg = current.toByteArray();
			// The buffer is cleared before decoding, so even a broken image ends the current image
			// and the next piece needs a new start.
			current = null;
			try {
				ImageData data = new ImageData(new ByteArrayInputStream(jpeg));
				showInfo("Image " + data.width + " x " + data.height + " pixels, " + jpeg.length + " bytes", data);
			} catch (RuntimeException e) {
				log.warn("Broken image: " + e);
				showInfo("Broken image of " + jpeg.length + " bytes: " + e.getMessage(), null);
			}
		}
	}

	/**
	 * Shows the text and, if not null, the image in the tab.
	 */
	private void showInfo(final String text, final ImageData data) {
		display.asyncExec(new Runnable() {
			public void run() {
				// The tab may be closed before the queued task runs.
				if (info.isDisposed())
					return;
				info.setText(text);
				if (data != null) {
					// The new image is set on the label before the old one is disposed, so the
					// label never holds a disposed image.
					Image old = image;
					image = new Image(display, data);
					imageLabel.setImage(image);
					if (old != null)
						old.dispose();
				}
				// Lays out the tab again so the label takes the new image's size.
				info.getParent().layout();
			}
		});
	}

	@Override
	public void shutdown() {
		current = null;
		if (image != null) {
			// The label lets go of the image before it is disposed.
			imageLabel.setImage(null);
			image.dispose();
			image = null;
		}
	}

	@Override
	public String getName() {
		return "JPEG Viewer";
	}

	@Override
	public String getDescription() {
		return "Shows JPEG images the node sends in pieces.";
	}
}
