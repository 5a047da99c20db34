/*
 * Shows device output in a scrolling text tab. Log packets, whose first byte picks a colour style,
 * get a timestamped line through display(), while plain text from the device is appended raw with
 * non-printable bytes spelled out. Both paths hand their work to the SWT display thread with
 * syncExec, so init() must have created the text view and stored the display before any message
 * arrives. Toolbar actions clear the view, toggle the inherited pause state and reboot the device.
 */
package ishell.plugins.serialmonitor;

import ishell.device.MessagePacket;
import ishell.device.MessagePlainText;
import ishell.device.iSenseDevice;
import ishell.plugins.PacketTypes;
import ishell.plugins.Plugin;
import ishell.util.IconTheme;
import ishell.util.Logging;
import ishell.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Prints received messages to the user.
 */
public class PluginSerialMonitor extends Plugin {

	/**
	 * Category to log information to.
	 */
	private static Category log = Logging.get(PluginSerialMonitor.class);
	

	/**
	 * Style codes for display(). Debug and fatal match the type byte of a log packet; the plain
	 * value lies outside the byte range, so only logMessage() reaches it, and any other byte value
	 * falls to the default, which paints the same black on white.
	 */
	private static final int logTypePlain = 0x7FFFFFFF;
	private static final int logTypeDebug = 0x00000000;
	private static final int logTypeFatal = 0x00000001;
	
	/**
	 * The formatter and the date are reused for every line; display() touches them only inside
	 * syncExec on the display thread.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	private Date date = new Date();

	/**
	 * View containing the print window
	 */
	protected StyledText textView;
	
	/**
	 * Display reference to GUI thread
	 */
	private Display display = null;
	
	/**
	 * Constructor
	 */
	public PluginSerialMonitor() {

	}

	@Override
	public int[] init() {
		/*
		 * Create tab
		 */
		CTabItem tabItem = getTabItem("Serial Monitor");
		tabItem.setImage(IconTheme.lookup("utilities-terminal"));
		Composite tabContainer = getTabContainer(true);

		tabContainer.setLayout(new FillLayout());
		
		addToolBarAction(new ClearAction());
		addToolBarAction(new PauseAction());
		addToolBarAction(new ResetAction());
		

		// Registers the monospace font under a key so the text view below can fetch it.
		FontRegistry fr = new FontRegistry(tabContainer.getDisplay());
		fr.put("monospace", new FontData[] {new FontData("Courier New", 10, 0)});
		
		textView = new StyledText(tabContainer, SWT.BORDER|SWT.WRAP|SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL);
		textView.setKeyBinding(SWT.CTRL|'a', ST.SELECT_ALL);
		textView.setTabs(8);
		textView.setFont(fr.get("monospace"));

		// Kept for display() and receivePlainText(), which are called from other threads and must
		// post their work to the UI thread.
		display = tabItem.getDisplay();		
		
		return null;
	}
	
	public void logMessage(String message) {
		display(logTypePlain, message);
	}
	
	public void logDebug(String message) {
		display(logTypeDebug, message);
	}

	public void logFatal(String message) {
		display(logTypeFatal, message);
	}

	private void display(final int logType, final String msg) {
		
		// syncExec blocks the caller until the line is appended, so the caller does not continue
		// before it is shown.
		display.syncExec(new Thread() {
			public void run() {
				StyleRange style = new StyleRange();
				switch(logType) {
				case logTypeDebug:
					style.background = display.getSystemColor(SWT.COLOR_WHITE);
					style.foreground = display.getSystemColor(SWT.COLOR_DARK_GRAY);					
					break;
				case logTypeFatal:
					style.background = display.getSystemColor(SWT.COLOR_RED);
					style.foreground = display.getSystemColor(SWT.COLOR_WHITE);
					break;
				case logTypePlain:
					style.background = display.getSystemColor(SWT.COLOR_WHITE);
					style.foreground = display.getSystemColor(SWT.COLOR_BLACK);
					break;
				default:
					style.background = display.getSystemColor(SWT.COLOR_WHITE);
					style.foreground = display.getSystemColor(SWT.COLOR_BLACK);				
				}
					
				date.setTime(System.currentTimeMillis());
				StringBuffer message = new StringBuffer();
				message.append("[");
				message.append(dateFormat.format(date));
				message.append("] ");
				message.append(msg);
				message.append("\n");
				// The range starts at the old text length, where the new line will begin: with 40
				// characters shown and an 18-character line, the style covers offsets 40 to 57.
				style.start = textView.getText().length();
				style.length = message.length();

				textView.append(message.toString());
				textView.setStyleRange(style);
				
				// Moving the caret to the end and showing it scrolls the latest output into view.
				textView.setSelection(textView.getCharCount(), textView.getCharCount());				
				textView.showSelection();
			}
		});
	}	 
	

	@Override
	public void receivePacket(MessagePacket p) {

		if (p.getType() != PacketTypes.LOG)
			return;
		
		if (isPaused())
			return;
			
		byte[] payload = p.getContent();
		// The first payload byte is the log type and the rest is the message, decoded with the
		// platform default charset.
		display(payload[0], new String(payload, 1, payload.length-1));
		
	}

	/**
	 * Display printable text received from the device.
	 */
	@Override
	public void receivePlainText(final MessagePlainText message) {
		if (isPaused())
			return;
		
		display.syncExec(new Thread() {
			public void run() {
				StringBuffer buffer = new StringBuffer();
				byte[] text = message.getContent();
				
				for (int i = 0; i < text.length; i++) {
					byte b = text[i];
					// Printable ASCII is copied as is; bytes from 0x80 up are negative as Java
					// bytes and fall through to the hex form, as do control codes other than the
					// three named framing bytes.
					if ((b >= ' ' && b <= 126) || (b >= 0x20 && b <= 0x7e)) {
						buffer.append(new String(text, i, 1));
					}
					else if (b == 0x10)
						buffer.append(" DLE ");
					else if (b == 0x02)
						buffer.append(" STX ");
					else if (b == 0x03)
						buffer.append(" ETX ");
					else {
						buffer.append(" ");
						buffer.append(Tools.toHexString(b));
						buffer.append(" ");
					}
				}
				// Raw text gets no timestamp, newline or style, so fragments join the previous
				// output.
				textView.append(buffer.toString());

				textView.setSelection(textView.getCharCount(), textView.getCharCount());				
				textView.showSelection();
			}
		});
	}
	
	@Override
	public void shutdown() {
	}
	
	/**
	 * Returns the name of the plug-in
	 */
	@Override
	public String getName() {
		return "Serial Monitor";
	}
	
	/**
	 * Returns description message of plugin.
	 *  
	 * @return Description of this Plugin
	 */
	@Override
	public String getDescription() {
		return "Logs strings sent over the UART.";
	}
	
	/**
	 * Action to clear the text window
	 */
	public class ClearAction extends Action {
		public ClearAction() {
			setImageDescriptor(IconTheme.lookupDescriptor("edit-clear"));
			setText("Clear");
			setToolTipText("Clear monitor window");
		}

		/**
		 * Implements the logic of clear window button
		 */
		public void run() {			
			textView.setText("");
		}	    
	};
	
	/**
	 * Action to reset the test platform
	 */
 	public class ResetAction extends Action {
		public ResetAction() {
			setImageDescriptor(IconTheme.lookupDescriptor("view-refresh"));
			setText("Reset device");
			setToolTipText("Reboots the device connected to the serial bus");
		}

		/**
		 * Reboots the connected device
		 */
		public void run() {
			try {
				// A failed reboot is only logged, so the toolbar click never raises an error.
				iSenseDevice.getISenseDevice().triggerReboot();
			} catch (Exception e) {
				log.warn("Failed to reset device:" +  e, e);
			}
		}	    
	};	
	
	/**
	 * Toggle updating the print window while receiving messages.
	 *
	 */	
	public class PauseAction extends Action {
		/**
		 * True while output is paused; the icon shown is the one that undoes the current state.
		 */
		protected boolean active = false;
		
		protected ImageDescriptor inactiveIcon = IconTheme.lookupDescriptor("media-playback-pause");
		protected ImageDescriptor activeIcon = IconTheme.lookupDescriptor("media-playback-start");

		public PauseAction() {
			setImageDescriptor(inactiveIcon);
			setText("Pause");
			setToolTipText("Pauses printing output to the text window.");
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		public void run() {
			if (active)
				resume();
			else
				pause();
			setImageDescriptor(active ? inactiveIcon : activeIcon);
			active = !active;
		}
		
	};
	
}
