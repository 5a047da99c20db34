/*
 * Shows motion-sensor events from a device in a plugin tab: receivePacket decodes five-byte
 * packets, assembles interrupt arrays into PirEvent objects kept in message_buffer, and hands UI
 * work to the display thread. The first tab lists buffered events and plots the selected one as a
 * square wave against a time grid; the second tab is a full-size indicator. Both turn red while an
 * event is in progress, which also plays an alarm sound. The history list and message_buffer share
 * indices, so every add and removal must touch both. Drawing happens on every paint, selection,
 * scale change and incoming packet.
 */
package ishell.plugins.pirvisualize;

import ishell.device.MessagePacket;
import ishell.plugins.Plugin;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * This plugin visualises events the pir arduino recordes. 
 * The arduino sends energy change events. The plugin sends them
 * to the gui and calculates the On/Off-Times from that list.
 */

public class PirVisualizer extends Plugin {

	private final boolean CANVAS_ONLY_MODE = false;

	/**
	 * Header codes matched against the first byte of each packet; the EVENT codes drive the live
	 * alarm, the DATA codes carry one recorded event split over several packets.
	 */
	private final byte JAVA_TYPE_EVENT_START = 1;
	private final byte JAVA_TYPE_EVENT_GOING_ON = 2;
	private final byte JAVA_TYPE_EVENT_END = 3;
	private final byte JAVA_TYPE_DATA_START = 4;
	private final byte JAVA_TYPE_DATA_CONTENT = 5;
	private final byte JAVA_TYPE_DATA_END = 6;

	private Display display;
	private List event_history;
	private Canvas drawing_canvas1;
	private Canvas drawing_canvas2;
	private Scale time_scaler;
	private Composite container = null;
	/**
	 * Completed events; index i matches item i of event_history.
	 */
	private Vector<PirEvent> message_buffer;
	/**
	 * Interrupt array being assembled between DATA_START and DATA_END.
	 */
	private int current_event[];
	private Button deleteButton;
	private Button exportButton;
	/**
	 * Set while the sensor reports an ongoing event; turns both canvases red.
	 */
	private boolean event_is_going_on;

	private Clip alarm_audio_clip_;


	@Override
	public int[] init() {
		CTabItem tab_item = getTabItem(getName());
		tab_item.setToolTipText(getDescription());
		message_buffer = new Vector<PirEvent>();
		// Placeholder size until the first DATA_START sets the real length.
		current_event = new int[100];


		display = tab_item.getDisplay();
		Color WHITE = display.getSystemColor(SWT.COLOR_WHITE);

		container = getTabContainer(true);

		FillLayout container_layout = new FillLayout();
		container_layout.type = SWT.VERTICAL;
		container.setLayout(container_layout);

		final TabFolder folder = new TabFolder(container, SWT.TOP);

		TabItem tab1 = new TabItem(folder, SWT.BORDER);
		tab1.setText("Event History");

		TabItem tab2 = new TabItem(folder, SWT.BORDER);
		tab2.setText("Event Indicator");

		final Composite composite1 = new Composite(folder, SWT.BORDER);

		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite1.setLayout(gridLayout);

		final Composite composite2 = new Composite(folder, SWT.BORDER);
		composite2.setLayout(new FillLayout());

		


		tab1.setControl(composite1);
		
		tab2.setControl(composite2);

		folder.pack();

		deleteButton = new Button(composite1, SWT.PUSH);
		deleteButton.setText("Delete");
		GridData buttonDeleteLayoutData = new GridData();
		buttonDeleteLayoutData.widthHint = 100;
		deleteButton.setLayoutData(buttonDeleteLayoutData);

		deleteButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				deleteCurrentEvent();
			}

			public void widgetSelected(SelectionEvent e) {
				deleteCurrentEvent();
			}
		});



		event_history = new List(composite1, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		event_history.setSize(300, 300);
		GridData historyLayoutData = new GridData();
		historyLayoutData.heightHint = 100;
		historyLayoutData.horizontalAlignment = SWT.FILL;
		historyLayoutData.grabExcessHorizontalSpace = true;
		event_history.setLayoutData(historyLayoutData);
		event_history.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				drawEventOnCanvas();
			}

			public void widgetSelected(SelectionEvent e) {
				drawEventOnCanvas();
			}
		});

		Group canvas_group1 = new Group(composite1, SWT.SHADOW_ETCHED_IN);
		canvas_group1.setText("Draving Canvas");
		canvas_group1.setLayout(container_layout);

		GridData canvasLayoutData = new GridData();
		canvasLayoutData.heightHint = 500;
		canvasLayoutData.horizontalAlignment = SWT.FILL;
		canvasLayoutData.verticalAlignment = SWT.FILL;
		canvasLayoutData.grabExcessHorizontalSpace = true;
		canvasLayoutData.grabExcessVerticalSpace = true;
		canvasLayoutData.horizontalSpan = 2;
		canvas_group1.setLayoutData(canvasLayoutData);

		drawing_canvas1 = new Canvas(canvas_group1, SWT.DOUBLE_BUFFERED);
		drawing_canvas1.setBackground(WHITE);
		drawing_canvas1.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				drawEventOnCanvas();
			}
		});
		
		drawing_canvas2 = new Canvas(composite2, SWT.DOUBLE_BUFFERED);
		drawing_canvas2.setSize(2000, 500);
		drawing_canvas2.setBackground(WHITE);
		drawing_canvas2.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				drawEventOnCanvas();
			}
		});

		/*
		 * Time scaler
		 */
		Group scaler_group = new Group(composite1, SWT.SHADOW_ETCHED_IN);
		scaler_group.setText("Scale (1px = ??? ms)");
		scaler_group.setLayout(container_layout);

		time_scaler = new Scale(scaler_group, SWT.HORIZONTAL);
		// The selection is the number of ms per pixel, 1 to 40; staying below 100 keeps the grid
		// step divisions in drawEventOnCanvas above zero.
		time_scaler.setMinimum(1);
		time_scaler.setMaximum(40);
		time_scaler.setIncrement(1);
		time_scaler.setSelection(5);
		time_scaler.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				drawEventOnCanvas();
			}
		});

		GridData scalerLayoutData = new GridData();
		scalerLayoutData.horizontalAlignment = SWT.FILL;
		scalerLayoutData.horizontalSpan = 2;
		scaler_group.setLayoutData(scalerLayoutData);

		event_is_going_on = false;

		// Paints the initial empty state before any packet arrives.
		drawEventOnCanvas();

		// Relative path, resolved against the working directory; a null clip just silences the
		// alarm.
		alarm_audio_clip_ = loadAudioFile("alert_sound.wav");

		return new int[] { 78 };
	}

	/**
	 * Gets a message packet from ISP
	 */
	@Override
	public void receivePacket(MessagePacket packet) {

		byte[] content = packet.getContent();
		// Every packet needs a header byte plus two 2-byte fields; shorter or empty packets are
		// dropped.
		if (content == null || content.length < 5) {
			return;
		}
		byte header = content[0];

		// Each pair is read as a signed big-endian 16-bit value, e.g. 0x01 0x2C gives 300 and 0xFF
		// 0xFF gives -1, so the range is -32768 to 32767 and the checks below reject negatives.
		BigInteger index = new BigInteger(new byte[] { content[1], content[2] });
		BigInteger value = new BigInteger(new byte[] { content[3], content[4] });

		int indexRecieved = index.intValue();
		int valueReceived = value.intValue();

		if (header == JAVA_TYPE_DATA_START) { //array creation is part of DATA_START
			if (indexRecieved >= 0) {
				// Length comes from the index field; a new array drops any partial data from an
				// earlier event.
				current_event = new int[indexRecieved];
			}
		} else if (header == JAVA_TYPE_DATA_END) {
			// An empty array is skipped because PirEvent reads its last element.
			if (current_event.length == 0) {
				return;
			}
			// PirEvent clones the array, so later DATA_CONTENT packets can't alter the stored
			// event.
			message_buffer.add(new PirEvent(current_event));
			// syncExec runs the update on the SWT UI thread, which owns all widgets, and blocks
			// this call until it is done.
			display.syncExec(new Runnable() {
				public void run() {
					newDataHasArrived();
				}
			});
		} else if (header == JAVA_TYPE_DATA_CONTENT) {

			// Writes outside the announced length are ignored.
			if (indexRecieved >= 0 && indexRecieved < current_event.length) {
				current_event[indexRecieved] = valueReceived;
			}

		} else if (header == JAVA_TYPE_EVENT_START ) {
			System.out.println("recievePacket(JAVA_TYPE_EVENT_START)");
			display.syncExec(new Runnable() {
				public void run() {
					display_event(true);
				}
			});
		} else if ( header == JAVA_TYPE_EVENT_GOING_ON) {
			// Repeats the start handling, so the alarm restarts with each update.
			System.out.println("recievePacket(JAVA_TYPE_EVENT_GOING_ON)");
			display.syncExec(new Runnable() {
				public void run() {
					display_event(true);
				}
			});
		} else if (header == JAVA_TYPE_EVENT_END ) {
			System.out.println("recievePacket(JAVA_TYPE_EVENT_END)");
			display.syncExec(new Runnable() {
				public void run() {
					display_event(false);
				}
			});
		}
	}

	public void display_event(boolean value) {
		// True marks the event as going on and restarts the alarm; false only clears the flag.
		// Either way the canvases are repainted in the new colour.
		if(value) {
			event_is_going_on = true;
			playAudioAlarm();
		} else {
			event_is_going_on = false;
		}
		drawEventOnCanvas();
	}

	public void newDataHasArrived() {
		fillEventHistory();
		drawEventOnCanvas();
	}

	/**
	 * If a new data packet has arrived from ISP, this method adds new entries
	 * to the event history list
	 */
	public void fillEventHistory() {
		// Starts at the current item count so only buffer entries not yet listed are added, e.g. 3
		// items and 5 events adds #3 and #4 at positions 3 and 4.
		for (int i = event_history.getItemCount(); i < message_buffer.size();
				i++) {
			event_history.add(
					"Event #" + i + " " +
					" Uhrzeit: " + message_buffer.get(i).getTimeRecorded() +
					"        Dauer: " + message_buffer.get(i).getDuration() + " ms" +
					"        Interrupts: " + message_buffer.get(i).getInterruptCount()
					, i);
		}
	}

	/**
	 * delete the currently selected Event from event history and buffer
	 */
	public void deleteCurrentEvent() {
		try {
			// With nothing selected the index is -1; the Vector removal then throws before the
			// list is touched, and the catch skips the rest so both stay aligned.
			int index = event_history.getSelectionIndex();
			message_buffer.remove(index);
			event_history.remove(index);
			event_history.setSelection(-1);
		} catch(ArrayIndexOutOfBoundsException e) {}
		// Repaints so the canvas no longer shows the removed event.
		drawEventOnCanvas();
	}

	/**
	 * Draws the time grid and the selected event onto the first canvas,
	 * then repaints the second canvas.
	 */

	public void drawEventOnCanvas() {
		// A GC draws even on the hidden tab's canvas (SWT on GTK 3), over the shown one
		if (!drawing_canvas1.isVisible()) {
			drawEventOnCanvas2();
			return;
		}
		int width = drawing_canvas1.getSize().x;
		int height = drawing_canvas1.getSize().y;

		final int base_interval = 100; // base time unit / smallest X-Grid-Unit
		// in ms
		final int canvas_center_y = 100; // this should be the center of the
		// canvas

		int scale = time_scaler.getSelection(); // defines how large one
		// px of the Graphic is
		// in ms

		int event_selection_index = event_history.getSelectionIndex();

		GC gc_drawing = new GC(drawing_canvas1);
		Color WHITE = display.getSystemColor(SWT.COLOR_WHITE);
		Color BLACK = display.getSystemColor(SWT.COLOR_BLACK);
		Color RED = display.getSystemColor(SWT.COLOR_RED);

		if (event_is_going_on) {
			gc_drawing.setBackground(RED);
		} else {
			gc_drawing.setBackground(WHITE);
		}
		gc_drawing.fillRectangle(0, 0, width, height);
		gc_drawing.setLineWidth(1);

		gc_drawing.setForeground(BLACK);
		gc_drawing.drawLine(0, 160, 2000, 160);

		// Minor ticks every 100 ms: at scale 5 the step is 100/5 = 20 px, so a 600 px canvas gets
		// 30 ticks; integer division makes the step 2 px at scale 40.
		for (int i = 0; i < (width / (base_interval / scale)); i++) {
			gc_drawing.drawLine(i * (base_interval / scale), 160, i
					* (base_interval / scale), 180);
		}

		gc_drawing.setLineWidth(2);
		// Major ticks every second: 1000/5 = 200 px apart at scale 5.
		for (int i = 0; i < (width / (1000 / scale)); i++) {
			gc_drawing.drawLine(i * (1000 / scale), 160, i
					* (1000 / scale), 200);
		}

		gc_drawing.setForeground(BLACK);
		gc_drawing.setLineWidth(2);
		if (event_selection_index != -1) {
			//TODO: Make sure the line gets cut and drawn at the specific events end


			int time_offset = 1000;
			int last_x = 0;
			int current_x = time_offset;
			int last_y = canvas_center_y;
			int current_y = canvas_center_y;

			// Lead-in of time_offset ms at y = 150 before the first interrupt; x values stay in ms
			// and are divided by scale only when drawn.
			gc_drawing.drawLine(last_x / scale, 50 + last_y, current_x / scale,
					50 + current_y);


			// Each entry is a cumulative offset: draw flat to it, then flip current_y between 100
			// and 0 (y 150 and 50) for a vertical edge. With {200, 500} at scale 5, the trace runs
			// flat to x 240, rises to 50, runs to x 300 and drops back to 150.
			for(int i = 0; i < message_buffer.get(event_selection_index).interrupts.length; i++) {
				current_x = time_offset + message_buffer.get(event_selection_index).interrupts[i];
				gc_drawing.drawLine(last_x / scale, 50 + last_y, current_x / scale,
						50 + current_y);
				last_x = current_x;
				last_y = current_y;

				current_y = canvas_center_y - current_y;

				gc_drawing.drawLine(last_x / scale, 50 + last_y, current_x / scale,
						50 + current_y);
				last_x = current_x;
				last_y = current_y;
			}

			// Continues the last level to x 2000, the same fixed end as the baseline.
			gc_drawing.drawLine(last_x / scale, 50 + last_y, 2000,
					50 + last_y);
		} else {
			
			// Flat line at the trace's lower level when no event is selected.
			gc_drawing.drawLine(0, 150, width, 150);
		}

		// GCs created here hold native resources and must be disposed on every call.
		gc_drawing.dispose();

		drawEventOnCanvas2();
	}

	/**
	 * Only fills the whole canvas red or white, acting as a large alarm indicator.
	 */
	public void drawEventOnCanvas2() {
		if (!drawing_canvas2.isVisible())
			return;
		int width = drawing_canvas2.getSize().x;
		int height = drawing_canvas2.getSize().y;

		int scale = time_scaler.getSelection(); // defines how large one
		// px of the Graphic is
		// in ms

		int event_selection_index = event_history.getSelectionIndex();

		GC gc_drawing = new GC(drawing_canvas2);
		Color WHITE = display.getSystemColor(SWT.COLOR_WHITE);
		Color BLACK = display.getSystemColor(SWT.COLOR_BLACK);
		Color RED = display.getSystemColor(SWT.COLOR_RED);

		if (event_is_going_on) {
			gc_drawing.setBackground(RED);
		} else {
			gc_drawing.setBackground(WHITE);
		}
		gc_drawing.fillRectangle(0, 0, width, height);
		
		gc_drawing.dispose();
	}



	/**
	 * when this plugin is disabled by user, this method gets called. Here, the
	 * TabItem should be disposed, any other operations can be done here
	 */
	@Override
	public void shutdown() {
		// Disposing the container removes all widgets built in init; the clip is closed separately
		// since it may be null.
		container.dispose();
		if (alarm_audio_clip_ != null)
			alarm_audio_clip_.close();
	}

	@Override
	public String getName() {
		return "PirVisualizer";
	}

	@Override
	public String getDescription() {
		return "PirVisualizer Description";
	}

	/**
	 * Returns an opened Clip for the file, or null when reading, conversion or line setup fails;
	 * errors are only printed.
	 */
	public Clip loadAudioFile(String file_name) {


		Clip new_clip = null;
		AudioInputStream stream = null;
		try {

			AudioFormat format;
			DataLine.Info info;

			stream = AudioSystem.getAudioInputStream(new File(file_name));
			format = stream.getFormat();
			
			
			// Non-PCM_SIGNED audio is converted to signed big-endian PCM with doubled sample and
			// frame sizes, e.g. 8-bit samples become 16-bit.
			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
				format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						format.getSampleRate(),
						format.getSampleSizeInBits()*2, format.getChannels(),
						format.getFrameSize()*2,
						format.getFrameRate(), true); // big endian
				stream = AudioSystem.getAudioInputStream(format, stream);
			}

			// Buffer size is frame count times frame size, e.g. 44100 frames of 4 bytes gives
			// 176400 bytes.
			info = new DataLine.Info(Clip.class, stream.getFormat(),
					((int)stream.getFrameLength()*format.getFrameSize()));
			new_clip = (Clip) AudioSystem.getLine(info);
			new_clip.open(stream);
		} catch (MalformedURLException e) {
			new_clip = null;
			System.out.println(e.toString());
		} catch (IOException e) {
			new_clip = null;
			System.out.println(e.toString());
		} catch (LineUnavailableException | IllegalArgumentException e) {
			new_clip = null;
			System.out.println(e.toString());
		} catch (UnsupportedAudioFileException e) {
			new_clip = null;
			System.out.println(e.toString());
		} finally {
			// The finally block closes the stream on both success and failure paths.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				System.out.println(e.toString());
			}
		}

		return new_clip;
	}

	public void playAudioAlarm() {
		if(alarm_audio_clip_ != null) {
			// Rewinds first so each alarm plays from the start even if the clip already played to
			// its end.
			alarm_audio_clip_.setFramePosition(0);
			alarm_audio_clip_.start();
		}
	}
}
