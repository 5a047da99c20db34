/*
 * Gives a chat-like tab: a read-only log across the top, with an input field and a Send button
 * below it. Typed text is sent from the button or the Enter key on the UI thread and logged at
 * once. Incoming packets of the same type are decoded on the calling thread and appended to the
 * log through the display's queue.
 */
package ishell.plugins.messenger;

import ishell.device.MessagePacket;
import ishell.plugins.Plugin;
import ishell.util.Logging;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Sends text messages to the node as packets of type 112 and logs the sent messages and the text
 * of received type 112 packets.
 */
public class MessengerPlugin extends Plugin {

	private static Category log = Logging.get(MessengerPlugin.class);

	/**
	 * The same type is used for sending and is the only one accepted.
	 */
	private static final int MESSAGE = 112;

	Text input;
	Button sendButton;
	Text logView;
	private Display display;

	@Override
	public int[] init() {
		getTabItem(getName());
		Composite c = getTabContainer(false);
		// Two columns: the log spans both, and the input field and the button share the row
		// beneath it.
		c.setLayout(new GridLayout(2, false));
		display = c.getDisplay();

		logView = new Text(c, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		logView.setLayoutData(gd);

		input = new Text(c, SWT.BORDER | SWT.SINGLE);
		input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sendButton = new Button(c, SWT.PUSH);
		sendButton.setText("Send");

		// One listener serves both the button and Enter, so both follow the same empty-text rule.
		Listener send = new Listener() {
			public void handleEvent(Event event) {
				send();
			}
		};
		sendButton.addListener(SWT.Selection, send);
		// Enter in the text field sends as well
		input.addListener(SWT.DefaultSelection, send);

		return new int[] {MESSAGE};
	}

	/**
	 * Sends the text of the input field and logs it. An empty field sends nothing.
	 */
	void send() {
		String text = input.getText();
		if (text.length() == 0)
			return;
		// getBytes here and new String in receivePacket both use the platform's default charset.
		sendPacket(MESSAGE, text.getBytes());
		append("sent: " + text);
		// The field is cleared only after the packet has been handed off and logged.
		input.setText("");
	}

	@Override
	public void receivePacket(MessagePacket p) {
		if (p.getType() != MESSAGE)
			return;
		final String text = new String(p.getContent());
		log.debug("Received message: " + text);
		// Widgets may only be changed on the UI thread, so the append is queued. send() already
		// runs there and appends directly.
		display.asyncExec(new Runnable() {
			public void run() {
				// The tab may have been closed by the time the task runs.
				if (!logView.isDisposed())
					append("received: " + text);
			}
		});
	}

	private void append(String line) {
		// Must be called on the UI thread.
		logView.append(line + "\n");
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getName() {
		return "Messenger";
	}

	@Override
	public String getDescription() {
		return "Sends text messages to the node and shows the messages it sends back.";
	}
}
