/*
 * Answers each time request with the current system time, sent back at once, then appends a line
 * about it to a list on the plug-in's tab. init must run before any packet arrives, since it
 * creates the list and keeps the display that receivePacket uses.
 */
package ishell.plugins.timeprovider;

import ishell.device.MessagePacket;
import ishell.plugins.PacketTypes;
import ishell.plugins.Plugin;
import ishell.util.Logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;

/**
 * Answers each time request of the node (type 109) with the current time (type 3): seconds since
 * 1970 (4 bytes) and milliseconds (2 bytes), both big-endian.
 */
public class TimeProvider extends Plugin {

	private static Category log = Logging.get(TimeProvider.class);

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private Display display;
	List answers;

	@Override
	public int[] init() {
		getTabItem(getName());
		Composite c = getTabContainer(false);
		c.setLayout(new FillLayout());
		display = c.getDisplay();
		answers = new List(c, SWT.BORDER | SWT.V_SCROLL);
		return new int[] {PacketTypes.TIMEREQUEST};
	}

	@Override
	public void receivePacket(MessagePacket p) {
		// Only time requests get an answer; other packet types are ignored.
		if (p.getType() != PacketTypes.TIMEREQUEST)
			return;
		long now = System.currentTimeMillis();
		// Example: now = 1234567 ms gives s = 1234 and ms = 567, which is sent as the bytes 0x02
		// 0x37.
		long s = now / 1000;
		int ms = (int) (now % 1000);
		// Only the low 32 bits of the seconds are sent.
		byte[] time = new byte[] {(byte) (s >> 24), (byte) (s >> 16), (byte) (s >> 8), (byte) s,
				(byte) (ms >> 8), (byte) ms};
		sendPacket(PacketTypes.TIMERESPONSE, time);

		final String line = dateFormat.format(new Date(now)) + ": answered " + s + " s " + ms + " ms";
		log.debug(line);
		// asyncExec adds the line on the UI thread, as SWT requires; the disposed check covers a
		// tab closed in the meantime.
		display.asyncExec(new Runnable() {
			public void run() {
				if (!answers.isDisposed())
					answers.add(line);
			}
		});
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getName() {
		return "Time Provider";
	}

	@Override
	public String getDescription() {
		return "Answers the time requests of the node with the time of this computer.";
	}
}
