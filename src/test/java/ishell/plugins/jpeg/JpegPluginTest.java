/*
 * Sends a JPEG made with SWT to the JPEG plug-in as three type-108 packets and checks its info
 * label and image. A middle piece sent alone is dropped, the three pieces in order build a 24 x 16
 * image, and start and end markers wrapped around the middle piece give a broken image while the
 * earlier image stays shown.
 */
package ishell.plugins.jpeg;

import static org.junit.Assert.assertEquals;

import ishell.plugins.PluginHarness;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.junit.Test;

public class JpegPluginTest {

	@Test
	public void assemblesAnImageFromPiecesAndReportsBrokenInput() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			JpegPlugin j = h.activate(JpegPlugin.class);
			ImageLoader loader = new ImageLoader();
			// A blank 24 x 16 image at 24 bits, with direct red, green and blue masks, is saved as
			// JPEG to get real JPEG bytes.
			loader.data = new ImageData[] {new ImageData(24, 16, 24, new PaletteData(0xff0000, 0xff00, 0xff))};
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			loader.save(out, SWT.IMAGE_JPEG);
			byte[] jpeg = out.toByteArray();
			// Integer division; the last piece takes the remainder, so the three pieces cover
			// every byte.
			int third = jpeg.length / 3;
			String[] pieces = {PluginHarness.hex(Arrays.copyOfRange(jpeg, 0, third)),
					PluginHarness.hex(Arrays.copyOfRange(jpeg, third, 2 * third)),
					PluginHarness.hex(Arrays.copyOfRange(jpeg, 2 * third, jpeg.length))};

			// a piece without a start is dropped
			h.node.command("packet 108 " + pieces[1]);
			// The middle piece lacks the JPEG start, so the whole piece of third bytes is dropped.
			h.waitFor("the dropped piece", () -> j.info.getText().startsWith("Dropped a piece of " + third + " bytes"));

			for (String piece : pieces)
				h.node.command("packet 108 " + piece);
			h.waitFor("the image", () -> j.info.getText().equals("Image 24 x 16 pixels, " + jpeg.length + " bytes"));
			assertEquals(24, j.imageLabel.getImage().getBounds().width);

			// start and end markers around no image
			h.node.command("packet 108 ffd8" + pieces[1] + "ffd9");
			// "ffd8" and "ffd9" add two bytes each, hence third + 4.
			h.waitFor("the broken image", () -> j.info.getText().startsWith("Broken image of " + (third + 4) + " bytes"));
			assertEquals(24, j.imageLabel.getImage().getBounds().width);
		} finally {
			h.close();
		}
	}
}
