package ishell.plugins.graphsplot;

import ishell.util.Logging;
import ishell.util.Settings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Window that draws the plot of a single device.
 * 
 */
public class GraphWindow extends Thread {

	/**
	 * Builds its Shell on the application's Display (SWT on GTK allows only one), whose event loop
	 * then runs the window. Widgets of this window may only be touched on that UI thread, which is
	 * why the timer goes through asyncExec.
	 */
	private static Category log = Logging.get(GraphWindow.class);
	private Composite box;
	private iSenseDevice device; // Reference to the iSenseDevice instance

	// swt components
	private Display display;
	private Shell shell;
	private Frame frame;
	private JPanel imagePanel = new JPanel();
	private Timer timer = new Timer(); // Timer object to update the image
	private int delay = 100; // Delay for the Timer
	private int interval = 200; // Interval between two update ticks

	/**
	 * Read in update() and flipped by the menu check box or setCompute_fft. When true, the chart
	 * gets half the window height.
	 */
	boolean compute_fft = false;

	/**
	 * Constructs a new window for the device
	 * 
	 * @param device
	 *            reference to the device which holds data for the plot
	 */
	public GraphWindow(iSenseDevice device) {
		this.device = device;

		// read the update interval from the settings
		interval = Settings.instance().getInt(
				Settings.SettingsKey.plotter_update_interval);
	}

	/**
	 * Redefined method for using in event dispatcher call (time by 'Timer')
	 * 
	 * @return true if plot has been paused
	 */
	protected boolean isPaused() {
		// Always false here: the window never skips a timer tick.
		return false;
	}

	/**
	 * Redefined method for using in event dispatcher call (time by 'Timer')
	 */
	protected void update() {

		// don't update one more time if there are no data
		if (device.getNewData()) {
			// Example: shell height 700 with FFT gives 700/2-50 = 300 px. Height 60 with FFT gives
			// -20, which is clamped to 50.
			int height_division = 1;
			if (compute_fft)
				height_division = 2;

			int width = shell.getSize().x;
			int height = shell.getSize().y;

			// Drops the previous image so the panel only ever holds the latest chart.
			imagePanel.removeAll();
			BufferedImage bufImage = device.getPlot().getChart(device)
					.createBufferedImage(width,
							Math.max((height / height_division) - 50, 50));
			JLabel plotPanel = new JLabel();
			plotPanel.setPreferredSize(new Dimension(bufImage.getWidth(),
					bufImage.getHeight()));
			plotPanel.setIcon(new ImageIcon(bufImage));
			imagePanel.add(plotPanel);

			// reset the flag for new data
			device.setNewData(false);
		}
		// Runs on every tick, even when no new data was drawn.
		frame.pack();
		frame.setVisible(true);
	}

	public void run() {
		display = Display.getDefault();
		display.asyncExec(this::open);
	}

	private void open() {
		shell = new Shell(display);
		shell.setText("Device " + device.getId()); // set the title of the
		// main window
		shell.setLayout(new FillLayout());

		box = new Composite(shell, SWT.EMBEDDED);
		frame = SWT_AWT.new_Frame(box);
		frame.add(imagePanel);

		imagePanel.setLayout(new GridLayout(0, 1)); // one row per component

		// Handler to update the diagrams
		timer.schedule(new TimerTask() {
			public void run() {
				// Once the shell is closed, stop the timer
				if (shell == null || shell.isDisposed()) {
					timer.cancel();
					return;
				}
				if (isPaused()) {
					return;
				}
				if (display != null) {
					// Only run() of this Thread object is called, on the UI thread; no new thread
					// is started.
					display.asyncExec(new Thread() {
						public void run() {
							// Logs every Throwable so a failed redraw cannot escape into
							// readAndDispatch and end the event loop.
							try {
								update();
							} catch (Throwable e) {
								log.warn("Unable to update the window of device " + device.getId() + ": " + e, e);
							}
						}
					});
				} else {
					log.warn("No GUI active.");
				}
			}
		}, delay, interval);

		// initialize menubar
		createMenuBar();

		// open shell
		shell.open();
	}

	/**
	 * Sets compute_fft to parameter
	 * 
	 * @param b
	 *            enable/disable fft computing
	 */
	public void setCompute_fft(boolean b) {
		compute_fft = b;
	}

	/**
	 * Adds a menu to the top of the shell
	 */
	private void createMenuBar() {

		// Menu items
		Menu menubar;

		Menu fileMenu;
		MenuItem fileItem;
		MenuItem saveViewItem;
		MenuItem saveAllItem;
		MenuItem exitItem;

		Menu editMenu;
		MenuItem editItem;
		MenuItem clearItem;

		Menu viewMenu;
		MenuItem viewItem;
		MenuItem fftItem;

		menubar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menubar);

		// "File" menu
		// item in the menu bar
		fileItem = new MenuItem(menubar, SWT.CASCADE);
		fileItem.setText("&File");

		// submenu
		fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(fileMenu);

		// "save view" entry
		saveViewItem = new MenuItem(fileMenu, SWT.PUSH);
		saveViewItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				device.save_with_dialog(shell, true);
			}
		});
		saveViewItem.setText("Save view");

		// "save all" entry
		saveAllItem = new MenuItem(fileMenu, SWT.PUSH);
		saveAllItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				device.save_with_dialog(shell, false);
			}
		});
		saveAllItem.setText("Save all data");

		// "exit" item
		exitItem = new MenuItem(fileMenu, SWT.PUSH);
		exitItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				// The device is shut down before the shell is disposed.
				device.shutdown();
				shell.dispose();
			}
		});
		exitItem.setText("Exit");

		// "Edit" menu
		editItem = new MenuItem(menubar, SWT.CASCADE);
		editItem.setText("&Edit");

		editMenu = new Menu(shell, SWT.DROP_DOWN);
		editItem.setMenu(editMenu);

		// clear item
		clearItem = new MenuItem(editMenu, SWT.PUSH);
		clearItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				device.clear();
			}
		});
		clearItem.setText("Clear");

		// "View" menu
		viewItem = new MenuItem(menubar, SWT.CASCADE);
		viewItem.setText("&View");

		viewMenu = new Menu(shell, SWT.DROP_DOWN);
		viewItem.setMenu(viewMenu);

		// "Show FFT" item with check-box
		fftItem = new MenuItem(viewMenu, SWT.CHECK);
		// Toggles the flag instead of reading the check state. Both start unchecked/false, so they
		// match only while setCompute_fft is not called separately.
		fftItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				compute_fft = !compute_fft;
			}
		});
		fftItem.setText("Show FFT");

	}

}
