package ishell.plugins.uarttester;

import ishell.device.MessagePacket;
import ishell.plugins.Plugin;
import ishell.util.Logging;
import ishell.util.TimerService;
import ishell.util.TimerServiceSink;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Tests the UART: while running, sends a type 111 packet every 100 ms (a 4-byte sequence number,
 * big-endian, and 16 pattern bytes made from it), which the node echoes. An intact echo counts as
 * received, an echo of another length or pattern as corrupt, and a packet without an echo after
 * one second as lost.
 */
public class PluginUartTester extends Plugin implements TimerServiceSink {

	private static Category log = Logging.get(PluginUartTester.class);

	private static final int ECHO = 111;
	private static final int PATTERN_LENGTH = 16;
	private static final long LOST_AFTER_MS = 1000;

	private TimerService timer = new TimerService(this);
	private boolean running = false;
	private int sequence = 0;
	/** Sequence number to send time of the packets still waiting for their echo */
	private Map<Integer, Long> pending = new HashMap<Integer, Long>();

	int sent, received, corrupt, lost;

	private Display display;
	Label counts;

	StartAction startAction = new StartAction();
	StopAction stopAction = new StopAction();

	@Override
	public int[] init() {
		getTabItem(getName());
		Composite c = getTabContainer(true);
		c.setLayout(new GridLayout(1, false));
		display = c.getDisplay();

		addToolBarAction(startAction);
		addToolBarAction(stopAction);
		stopAction.setEnabled(false);

		counts = new Label(c, 0);
		updateView();

		return new int[] {ECHO};
	}

	/**
	 * A test packet: the sequence number, big-endian, then the pattern bytes seq + i.
	 */
	static byte[] makePacket(int seq) {
		byte[] data = new byte[4 + PATTERN_LENGTH];
		data[0] = (byte) (seq >> 24);
		data[1] = (byte) (seq >> 16);
		data[2] = (byte) (seq >> 8);
		data[3] = (byte) seq;
		for (int i = 0; i < PATTERN_LENGTH; i++)
			data[4 + i] = (byte) (seq + i);
		return data;
	}

	@Override
	public synchronized void timerServiceTimeout() {
		long now = System.currentTimeMillis();
		for (Iterator<Long> it = pending.values().iterator(); it.hasNext();) {
			if (now - it.next() > LOST_AFTER_MS) {
				it.remove();
				lost++;
			}
		}

		if (running) {
			pending.put(sequence, now);
			sendPacket(ECHO, makePacket(sequence));
			sequence++;
			sent++;
		} else if (pending.isEmpty()) {
			// stopped and every packet is answered or lost
			timer.stop();
		}
		updateView();
	}

	@Override
	public synchronized void receivePacket(MessagePacket p) {
		if (p.getType() != ECHO)
			return;
		byte[] data = p.getContent();
		int seq = -1;
		if (data.length >= 4)
			seq = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);

		if (!Arrays.equals(data, makePacket(seq))) {
			log.debug("Corrupt echo of " + data.length + " bytes");
			pending.remove(seq);
			corrupt++;
		} else if (pending.remove(seq) != null) {
			received++;
		} else {
			log.debug("Late echo of packet " + seq + ", already counted as lost");
		}
		updateView();
	}

	synchronized void start() {
		sent = received = corrupt = lost = 0;
		pending.clear();
		running = true;
		timer.start(0, 100);
	}

	synchronized void stop() {
		// the timer runs on until the outstanding echoes have arrived or are lost
		running = false;
	}

	private void updateView() {
		final String text = "Sent: " + sent + "   Received: " + received + "   Corrupt: " + corrupt + "   Lost: " + lost;
		display.asyncExec(new Runnable() {
			public void run() {
				if (!counts.isDisposed()) {
					counts.setText(text);
					counts.getParent().layout();
				}
			}
		});
	}

	@Override
	public void shutdown() {
		running = false;
		timer.stop();
	}

	@Override
	public String getName() {
		return "UART Tester";
	}

	@Override
	public String getDescription() {
		return "Sends numbered packets every 100 ms and counts the echoes of the node.";
	}

	class StartAction extends Action {
		StartAction() {
			setText("Start");
			setToolTipText("Start the echo test");
		}

		public void run() {
			start();
			setEnabled(false);
			stopAction.setEnabled(true);
		}
	}

	class StopAction extends Action {
		StopAction() {
			setText("Stop");
			setToolTipText("Stop sending");
		}

		public void run() {
			stop();
			setEnabled(false);
			startAction.setEnabled(true);
		}
	}
}
