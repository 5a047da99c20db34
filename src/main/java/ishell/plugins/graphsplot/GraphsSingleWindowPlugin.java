package ishell.plugins.graphsplot;

import ishell.device.MessagePacket;
import ishell.plugins.PacketTypes;
import ishell.plugins.Plugin;
import ishell.util.IconTheme;
import ishell.util.Logging;
import ishell.util.Settings;
import ishell.util.TimerService;
import ishell.util.TimerServiceSink;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Plugin that draws the curves of all devices in a single tab.
 * 
 */
public class GraphsSingleWindowPlugin extends Plugin implements TimerServiceSink {

	/**
	 * Logger for debugging; usage: log.debug("...")
	 */
	protected static Category log = Logging.get(GraphsSingleWindowPlugin.class);

	private Plot plot = null;
	private Frame rootframe = null;
	private JPanel graphPanel = null;
	private Random random = null;
	/**
	 * Calls timerServiceTimeout back on each tick once started.
	 */
	private TimerService timer = new TimerService(this); // Tick-generator for the update
	private int delay = 100; // Delay for the Timer
	private int interval = 200; // Interval between two update ticks
	private Composite container = null;

	/**
	 * Set by receivePacket and setNewData and cleared by update(), all synchronized, so a packet is
	 * added to the plot and flagged while no update() reads the plot.
	 */
	private boolean newData = false;

	public GraphsSingleWindowPlugin() {
		random = new Random();

		// read the update interval from the settings
		interval = Settings.instance().getInt(
				Settings.SettingsKey.plotter_update_interval);
	}

	public int[] init() {
		// The plot gets a random int in 0..999.
		plot = new Plot(this, random.nextInt(1000));

		// init Tab
		getTabItem("Curve Illustrator").setImage(
				IconTheme.lookup("utilities-system-monitor"));

		container = getTabContainer(true);
		container.setLayout(new FillLayout());

		Composite composite = new Composite(container, SWT.EMBEDDED);
		composite.setLayout(new FillLayout());

		// add toolbar
		addToolBarAction(new ClearAction(plot));
		addToolBarAction(new SaveExcelAction(plot, false));
		addToolBarAction(new SaveExcelAction(plot, true));

		// ... and a container for our graph
		rootframe = SWT_AWT.new_Frame(composite);
		rootframe.setLayout(new BorderLayout()); // one cell
		graphPanel = new JPanel();
		// Zero rows lets the grid grow to any number of rows in a single column.
		graphPanel.setLayout(new GridLayout(0, 1)); // one column
		// add it without size limit
		rootframe.add(graphPanel, BorderLayout.CENTER);

		// start time for updating graph
		timer.start(delay, interval);

		// this plugin is interested in the packets of type 105
		return new int[] { PacketTypes.PLOT };
	}

	/**
	 * Redefined method for using in event dispatcher call (time by 'Timer'). It draws a
	 * plot (like JFreeChart's ones) onto plotPanel of graphPanel
	 */
	protected synchronized void update() {

		// ignore call if nothing changed since the last update
		if( !newData )
			return;

		// is the graph panel available?
		if (graphPanel == null || rootframe == null) {
			// Clearing the flag here discards the pending redraw instead of retrying it on every
			// tick.
			newData = false;
			return;
		}

		// get/set actual sizes for panel and image
		int width = 800;
		int height = 300;
		if (graphPanel.getWidth() > 0 && graphPanel.getHeight() > 0) {
			width = graphPanel.getWidth();
			height = graphPanel.getHeight();
		}

		// Keeps only the newest image in the panel.
		graphPanel.removeAll();

		// draw the image
		BufferedImage bufImage = plot.getChart( null)
				.createBufferedImage( width, height);

		// prepare image for 'center' position in graphPanel
		JLabel plotPanel = new JLabel();
		plotPanel.setPreferredSize(new Dimension(bufImage.getWidth(), bufImage
				.getHeight()));

		// load image onto graphPanel
		plotPanel.setIcon(new ImageIcon(bufImage));
		graphPanel.add(plotPanel);

		// draw all elements
		rootframe.pack();
		rootframe.setVisible(true);

		newData = false;
	}

	/**
	 * Stopping the timer first keeps later ticks from reaching the disposed frame. Being
	 * synchronized, this waits for a running update().
	 */
	public synchronized void shutdown() {
		timer.stop();
		plot.shutdown();
		rootframe.setVisible(false);
		rootframe.dispose();
		// remove the container widget
		container.dispose();
	}

	public String getName() {
		return "Curve illustrator (Single Window)";
	}

	public String getDescription() {
		return "Draws one curve for each device in this window";
	}

	/**
	 * Event dispatcher call (to update image of plot). Redefined from
	 * {@link TimerServiceSink}.
	 */
	public void timerServiceTimeout() {
		// shell is closed?
		if ((tabView == null) || tabView.getTabFolder().isDisposed())
			return;
		// paused?
		if (isPaused())
			return;
		// no GUI?
		if (tabView.getTabFolder().getDisplay() != null) {
			// container is not yet disposed
			if (!container.isDisposed()) {
				// Called directly on the TimerService callback thread.
				update();
			}
		} else {
			log.warn("No GUI active.");
		}
	}

	/**
	 * Handles the creation of new packets, returns here if paused, then
	 * computes the packet and marks that there is new data to display
	 * 
	 * @param packet
	 *            the received packet
	 * @see ishell.plugins.Plugin#receivePacket(ishell.device.MessagePacket)
	 */
	public synchronized void receivePacket(MessagePacket packet) {
		// if player has paused return now
		if (isPaused())
			return;

		// run update routine
		new HandleThread(packet).run();

		// mark that some new data is received and should be handled within the
		// event dispatching thread
		newData = true;
	}

	public Composite getContainer() {
		return this.container;
	}

	/**
	 * Sets whether there is new data waiting to be drawn
	 * 
	 * @param newData
	 *            true if there is new data
	 * @see GraphsSingleWindowPlugin#update()
	 */
	public synchronized void setNewData(boolean newData) {
		this.newData = newData;
	}

	/**
	 * Thread class that handles packet
	 */
	public class HandleThread implements Runnable {

		// packet to handle
		public MessagePacket pa = null;

		/**
		 * Constructor
		 * 
		 * @param pa
		 *            packet which will be handled in run() of the thread
		 */
		HandleThread(MessagePacket pa) {
			this.pa = pa;
		}

		/**
		 * Parses the packet as XnmPacket and passes it to the plot
		 */
		public void run() {
			// Any Throwable, including parse failures, is logged and the packet is dropped.
			try {
				// create packet
				XnmPacket packet = new XnmPacket();
				packet.parse(pa);

				plot.rx(packet);

			} catch (Throwable e) {
				log.warn("Unable to handle packet " + pa + ": " + e, e);
			}
		}
	}
}
