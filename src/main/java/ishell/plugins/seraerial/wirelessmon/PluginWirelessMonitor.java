package ishell.plugins.seraerial.wirelessmon;

import ishell.plugins.seraerial.SerAerialPacket;
import ishell.plugins.seraerial.SerAerialPlugin;
import ishell.util.Logging;
import ishell.util.TimeDiff;
import ishell.util.TimerService;
import ishell.util.TimerServiceSink;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PluginWirelessMonitor extends SerAerialPlugin implements TimerServiceSink {

	protected static Category log = Logging.get(PluginWirelessMonitor.class);
	
	/**
	 * Shared with iSenseDevice housekeeping. The plot keeps ages below this, housekeeping keeps
	 * ages up to and including it.
	 */
	final static int MAX_PACKET_AGE_SECS = 240;
	
	/**
	 * Statistics data
	 */
	private Statistics stats = new Statistics();	
	
	/**
	 * Overall wireless activity
	 */
	private JProgressBar wirelessActivity = new JProgressBar();
	
	private Frame frame;
	
	/**
	 * Container to display the image
	 */
	private JPanel imagePanel = new JPanel();	
	
	private TimeDiff lastPaint = new TimeDiff();

	/** Channel Occupation */
	private ChannelOccupation channelOccupation;

	/**
	 * Service to schedule update()
	 */
	private TimerService timer = new TimerService(this);
	
	/**
	 * Constructor
	 */
	public PluginWirelessMonitor() {
		timer.start(1000, 2000);		
	}
	
	/**
	 * @see TimerServiceSink#timerServiceTimeout()
	 */
	@Override
	public void timerServiceTimeout() {
		
		// Prevent access after tabview has been disposed
		if ( tabView == null || tabView.getTabFolder().isDisposed() )
			return;
		
		if (isPaused())
			return;

		// SWT widgets may only be touched on the display thread, so update() is queued there. Any
		// Throwable it raises is discarded.
		Display display = tabView.getTabFolder().getDisplay(); 
		
		if (display != null) {	
			
			display.asyncExec(new Thread() {
				public void run() {
					try {
						update();
					}
					catch (Throwable t) {}
				}
			});
			
		}
		else
			log.warn("No GUI active.");
	}	
	
	@Override
	public void seraerialInit() {
		getTabItem("Wireless Monitor");
		Composite tabContainer = getTabContainer(false);

		tabContainer.setLayout(new FillLayout());
	
		/*
		 * Embed an AWT frame to show the wireless monitor data
		 */
	    Composite c = new Composite (tabContainer, SWT.EMBEDDED);	    
		c.setLayout(new FillLayout());				
	    frame = SWT_AWT.new_Frame (c);
	    frame.setLayout(new BorderLayout());
	    // 250 kbit/s nominal link rate expressed in bytes: 250000 / 8 = 31250 bytes/s.
	    int maxBytes = (250 * 1000) / 8;
	    // 1000 ms averaging window; the last argument is ignored by ChannelOccupation.
	    channelOccupation = new ChannelOccupation(maxBytes, 1000, 100);
	    
	    wirelessActivity.setPreferredSize(new Dimension(800,20));
	    wirelessActivity.setMinimum(0);
	    // The bar's scale is bytes/s, so the rate can be set as its value directly.
	    wirelessActivity.setMaximum(maxBytes);
	    wirelessActivity.setValue(0);
	    wirelessActivity.setStringPainted(true);
	    frame.add(wirelessActivity, BorderLayout.NORTH);
	    frame.add(imagePanel, BorderLayout.CENTER);
	    imagePanel.setLayout(new GridLayout(0,1));
	    // the timer runs again after a shutdown stopped it
	    timer.start(1000, 2000);
	}

	/**
	 * Runs on the packet thread. Synchronized with update() on the display thread, so neither
	 * changes the statistics, the charts or the frame while the other reads or rebuilds them.
	 */
	@Override
	public synchronized void seraerialHandlePacket(SerAerialPacket p) {
		
		// Statistics
		this.stats.rx(p);
		
		// Channel occupation calculation
		this.channelOccupation.receive(p.getLen());
		
		// Called per packet, but update() repaints at most once per second.
		update();
		
	}

	@Override
	public void seraerialHandleConfirm(SerAerialPacket p) {}
	
	private synchronized void update() {
		// Throttle: the timer and every packet both call this, and redrawing the charts is costly.
		if (lastPaint.ms() > 1000) { // ms
			double rate = channelOccupation.getCurrentRate();
			// The cast binds before the multiplication, so the fraction is dropped first: 1000.9
			// becomes 1000 * 8 = 8000.
			int bitrate = (int)rate * 8;
			int bytes = (int)rate;
			wirelessActivity.setString(bitrate + " bits/sec (" + bytes + " bytes/sec)");
			wirelessActivity.setValue(bytes);
			updateImages();
			lastPaint.touch();
			frame.invalidate();
		}
	}
		
	private void updateImages() {
		/*
		 * Generate images to visualize the network
		 */
		int deviceCount = stats.getDevices().size();
		// One row for the data rate chart, plus one for link quality once any device has been
		// seen; the panel height is split between them.
		int rows = 1 + ((deviceCount > 0) ? 1 : 0);
		int w = 800;	
		int h = 300;	

		/* Clear components */
		imagePanel.removeAll();
		
		// Before the first layout the panel reports zero size, so the 800x300 defaults are used.
		if (imagePanel.getWidth() > 0 && imagePanel.getHeight() > 0) {
			w = imagePanel.getWidth();
			h = imagePanel.getHeight() / rows;
		}
	    
	    /* Generate Datarate Plots */
		{
			XYSeries ser = new XYSeries("Observed channel data rate [byte/s]");
			for (DatarateHistory dh : channelOccupation.getRateHistory())
				ser.add(-(double)dh.age.ms()/1000, dh.datarate);
			JFreeChart c = ChartFactory.createXYLineChart(null, 
					"Seconds to now", "Observed channel data rate [byte/s]", 
					new XYSeriesCollection(ser),
					PlotOrientation.VERTICAL, false, false, false);
			c.setBackgroundPaint(Color.white);
			BufferedImage b = c.createBufferedImage(w, h);
			JLabel l = new JLabel();
			l.setPreferredSize(new Dimension(w,h));
			l.setIcon(new ImageIcon(b));
			imagePanel.add(l);
		}
		
		/* Add view on other's transmissions */
		if (deviceCount > 0) {
			// Go through device list and plot neighbors
			XYSeriesCollection col = new XYSeriesCollection();
			for (iSenseDevice dev : stats.getDevices()) {
				XYSeries ser = new XYSeries("Packets from id " + dev.getId());
				for (SerAerialPacket p : dev.getEmittedPackets()) {
					/* Limit the view on packets not older than 4 minutes */
					if (p.getTimeDiff().s() < MAX_PACKET_AGE_SECS) {
						ser.add(-(double)p.getTimeDiff().ms()/1000, p.getLqi());
					}
				}
				col.addSeries(ser);
			}
			JFreeChart c = ChartFactory.createXYLineChart(null, 
					"Seconds to now", "Link quality indicator", 
					col,
					PlotOrientation.VERTICAL, false, false, false);
			c.setBackgroundPaint(Color.white);
			
			BufferedImage b = c.createBufferedImage(w, h);
			JLabel l = new JLabel();
			l.setPreferredSize(new Dimension(w,h));
			l.setIcon(new ImageIcon(b));
			imagePanel.add(l);			
		}
		
		frame.setFocusable(false);
		// Recompute the frame layout for the freshly added labels.
		frame.pack();
		
		
	    frame.setVisible(true);		
	}

	@Override
	public void seraerialShutdown() {
		timer.stop();
		frame.setVisible(false);
		frame.dispose();
	}

	/**
	 * Description of plugin
	 * 
	 * @return
	 */
	public String getDescription() {
		return "Monitors the activity on the wireless link";
	}
	
	/**
	 * Returns the name of the plugin
	 * 
	 * @return
	 */
	public String getName() {
		return "Wireless Monitor";
	}
	
}
