package ishell.plugins.graphsplot;

import ishell.device.MessagePacket;
import ishell.plugins.PacketTypes;
import ishell.plugins.Plugin;
import ishell.util.IconTheme;
import ishell.util.Logging;

import java.util.Random;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Plugin that plots the data of received XnmPackets.
 */
public class GraphsPlugin extends Plugin {

	/**
	 * Logger for debugging; usage: log.debug("...")
	 */
	protected static Category log = Logging.get(GraphsPlugin.class);

	private Composite container = null;

	private Plot plot = null;
	private Random random = null;

	public GraphsPlugin() {
		random = new Random();
	}

	public int[] init() {

		// The plot gets a random int in 0..999.
		plot = new Plot(this, random.nextInt(1000));

		// init Tab
		getTabItem("GraphPlot").setImage(
				IconTheme.lookup("utilities-system-monitor"));

		container = getTabContainer(true);
		container.setLayout(new FillLayout());

		Composite composite = new Composite(container, SWT.EMBEDDED);
		composite.setLayout(new FillLayout());

		// add toolbar
		this.addToolBarAction(new ClearAction(plot));
		this.addToolBarAction(new SaveExcelAction(plot, false));

		// this plugin is interested in the packets of type 105
		return new int[] { PacketTypes.PLOT };
	}

	/**
	 * Packets arriving while paused are dropped, not queued.
	 */
	public void receivePacket(MessagePacket packet) {
		// if player paused then return now, otherwise go through and
		// create packet
		if (isPaused())
			return;
		// run update routine
		new HandleThread(packet).run();
	}

	/**
	 * The plot is shut down before its container is disposed.
	 */
	public void shutdown() {
		plot.shutdown();

		// remove the container widget
		container.dispose();
	}

	public String getName() {
		return "Graphical curves illustrator";
	}

	public String getDescription() {
		return "Draws three curves for each device in one window";
	}

	public Composite getContainer() {
		return this.container;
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
