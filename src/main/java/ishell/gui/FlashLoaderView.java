/*
 * Builds a tab that drives flash programming, MAC address reading and writing, and device reset
 * through the shared iSenseDevice, and shows details of a chosen OR32 file. Button handlers start
 * an operation and move flashViewMode into a WAITING state. Device callbacks move it to RUNNING on
 * the first nonzero progress and back to COMPLETED when the operation finishes or is cancelled.
 * After each change, enableActions maps the mode to which buttons are enabled and what they say,
 * so the button of a pending operation becomes its Cancel button and the others are locked.
 * Property changes from the two file-open actions update the file labels and the OR32 view.
 */
package ishell.gui;

import ishell.device.MacAddress;
import ishell.device.MessagePacket;
import ishell.device.MessagePlainText;
import ishell.device.Operation;
import ishell.device.iSenseDevice;
import ishell.device.iSenseDeviceListener;
import ishell.device.jennic.JennicBinFile;
import ishell.gui.actions.OpenBinFileAction;
import ishell.gui.actions.OpenOr32FileAction;
import ishell.util.IconTheme;
import ishell.util.Logging;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.io.File;

import org.apache.log4j.Category;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * The view is both a device listener and a property listener for both open actions; every widget
 * update made from a device callback is wrapped in syncExec.
 */
public class FlashLoaderView extends Composite implements IPropertyChangeListener, iSenseDeviceListener, Comparable<Object>{
	protected static Category log = Logging.get(FlashLoaderView.class);
	protected CLabel binFileNameLabel;
	/**
	 * The single piece of state shared by every button handler and device callback. Starting at
	 * COMPLETED means the constructor's closing enableActions call shows the idle layout.
	 */
	protected FlashViewMode flashViewMode = FlashViewMode.COMPLETED;
	protected ProgressBar flashProgress;
	protected Button flashButton;
	protected MacAddressComponent macAddressComponent = null;
	protected ProgressBar macProgress;
	protected Button readMacButton;
	protected Button writeMacButton;
	protected Button resetButton;
	protected CLabel or32FileNameLabel;
	protected Or32View or32View;
	
	/**
	 * The view registers as listener on both actions below, so a file picked through them reaches
	 * propertyChange.
	 */
	protected OpenBinFileAction openBinAction = new OpenBinFileAction();
	protected OpenOr32FileAction openOr32Action = new OpenOr32FileAction();
	protected TabView tabView;
	protected StatusLineManager statusLineManager;

	public FlashLoaderView(TabView tabView, Composite parent, StatusLineManager statusLineManager, int style) {
		super(parent, style);
		// Registers with the shared device singleton, so operation callbacks for this view arrive
		// through the iSenseDeviceListener methods at the end of the class.
		iSenseDevice.getISenseDevice().registerListener(this);

		this.tabView = tabView;
		this.statusLineManager = statusLineManager;
		openBinAction.addPropertyChangeListener(this);
		openOr32Action.addPropertyChangeListener(this);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 6;
		layout.marginWidth = 6;
		layout.horizontalSpacing = 6;
		layout.verticalSpacing = 6;
		this.setLayout(layout);

		Group flashGroup = new Group(this, SWT.SHADOW_IN);
		GridData groupData = new GridData(SWT.FILL);
		groupData.grabExcessHorizontalSpace = true;
		groupData.horizontalAlignment = SWT.FILL;
		flashGroup.setLayoutData(groupData);

		// Five columns. The first row is the label, the file name spanning three columns and the
		// open button; the second row is progress spanning two, the reboot checkbox, and the flash
		// and reset buttons.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.horizontalSpacing = 6;
		gridLayout.verticalSpacing = 6;
		flashGroup.setLayout(gridLayout);
		flashGroup.setText("Flash Loader");

		// BIN file
		Label binFileLabel = new Label(flashGroup, style);
		binFileLabel.setText("Filename:");
		binFileLabel.setLayoutData(new GridData());

		this.binFileNameLabel = new CLabel(flashGroup, style);
		// Shows the last bin file kept in Settings, if any. Whether flashing is possible is
		// decided separately in enableActions from the same key.
		String binFilename = Settings.instance().get(SettingsKey.bin_file);
		if (binFilename != null && !"".equals(binFilename)) {
			binFileNameLabel.setText(binFilename);
			binFileNameLabel.pack();
			binFileNameLabel.getParent().layout();
		}
		GridData binFileNameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		binFileNameLayoutData.horizontalAlignment = SWT.FILL;
		binFileNameLayoutData.grabExcessHorizontalSpace = true;
		binFileNameLayoutData.horizontalSpan = 3;
		this.binFileNameLabel.setLayoutData(binFileNameLayoutData);

		// The open buttons own the images created for them and dispose them with themselves.
		Listener disposeImage = new Listener() {
			public void handleEvent(Event event) {
				((Button) event.widget).getImage().dispose();
			}
		};
		Button openBinButton = new Button(flashGroup, style);
		openBinButton.setImage(openBinAction.getImageDescriptor().createImage());
		openBinButton.addListener(SWT.Dispose, disposeImage);
		openBinButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		openBinButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				openBinAction.run();
			}
		});

		// Progress
		flashProgress = new ProgressBar(flashGroup, style);
		GridData flashProgressData = new GridData(SWT.FILL);
		flashProgressData.horizontalAlignment = SWT.FILL;
		flashProgressData.verticalAlignment = SWT.FILL;
		flashProgressData.grabExcessHorizontalSpace = true;
		flashProgressData.horizontalSpan = 2;
		flashProgress.setLayoutData(flashProgressData);

		// Each toggle is written to Settings and saved at once; this class reads the value back
		// only for this initial selection.
		Button rebootCheckBox = new Button(flashGroup, SWT.CHECK);
		rebootCheckBox.setSelection(Settings.instance().getBoolean(SettingsKey.reboot_after_flashing));
		rebootCheckBox.setText("Trigger programming mode");
		rebootCheckBox.setLayoutData(new GridData());
		rebootCheckBox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Settings.instance().putBool(SettingsKey.reboot_after_flashing,
						((Button) event.widget).getSelection());
				Settings.instance().save();
			}
		});

		// Program and reset device buttons
		flashButton = new Button(flashGroup, style);
		flashButton.setText("Flash device");
		flashButton
				.setImage(IconTheme.lookup("document-save-as"));
		flashButton.setLayoutData(new GridData());
		flashButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Acts as Cancel while a flash is pending or running, and as Start in COMPLETED.
				// In the MAC modes neither branch runs, and enableActions keeps the button
				// disabled there anyway.
				if (flashViewMode == FlashViewMode.FLASH_RUNNING || flashViewMode == FlashViewMode.FLASH_WAITING) {
					log.debug("Cancelling flash loader");
					iSenseDevice.getISenseDevice().cancelOperation(Operation.PROGRAM);
				}
				else if(flashViewMode == FlashViewMode.COMPLETED){
					// Locks the other buttons before triggering. enableActions does not touch
					// resetButton in the flash modes, so this is what keeps reset disabled during
					// a flash. If the trigger returns false or throws, the mode stays COMPLETED
					// and the enableActions call below re-enables them.
					readMacButton.setEnabled(false);
					resetButton.setEnabled(false);
					writeMacButton.setEnabled(false);
					String binFilename = Settings.instance().get(
							SettingsKey.bin_file);
					// The path is read again from Settings at click time, from the same key
					// enableActions used to check that the file exists.
					JennicBinFile program = new JennicBinFile(binFilename);
					try {
						// Only a true result moves to FLASH_WAITING; progress and the outcome then
						// arrive through operationProgress and operationDone.
						if (iSenseDevice.getISenseDevice().triggerProgram(program)) {
							flashViewMode = FlashViewMode.FLASH_WAITING;
							log.debug("Programming triggered: " + program);
						} else {
							log.warn("Unable to trigger programming (Reason unknown)");
						}
					} catch (Exception e) {
						log.debug(
								"Failed to trigger programming mode: "
										+ e, e);
						displayError(Operation.PROGRAM, e);
					}

				}
				// Also runs after a cancel request, but the mode stays WAITING or RUNNING until
				// operationCanceled is called back.
				enableActions();
			}

		});

		this.resetButton = new Button(flashGroup, style);
		resetButton.setText("Reset device");
		resetButton
				.setImage(IconTheme.lookup("view-refresh"));

		resetButton.setLayoutData(new GridData());
		resetButton.addListener(SWT.Selection, new Listener() {
			// Reset is fire-and-forget here: the mode is not changed, no button is locked while it
			// runs, and operationDone has no RESET branch, so only a thrown exception is reported.
			public void handleEvent(Event event) {
				log.debug("Triggering reset");
				try {
					iSenseDevice.getISenseDevice().triggerReboot();
				} catch (Exception e) {
					log.debug(
							"Failed to trigger reset: " + e, e);
					displayError(Operation.RESET, e);
				}
			}
		});

		// ==================================================

		Group fileInfoGroup = new Group(this, SWT.SHADOW_IN);
		GridData fileInfoGroupData = new GridData(SWT.FILL);
		fileInfoGroupData.horizontalAlignment = SWT.FILL;
		fileInfoGroupData.grabExcessHorizontalSpace = true;
		fileInfoGroupData.verticalAlignment = SWT.FILL;
		fileInfoGroupData.grabExcessVerticalSpace = true;
		fileInfoGroup.setLayoutData(fileInfoGroupData);
		fileInfoGroup.setText("File Information");
		// Four columns: label, file name, open and reload buttons on the first row, then or32View
		// spanning all four.
		GridLayout fileInfoLayout = new GridLayout(4, false);
		fileInfoGroup.setLayout(fileInfoLayout);

		// OR32 file
		Label or32FileLabel = new Label(fileInfoGroup, style);
		or32FileLabel.setText("Filename:");
		or32FileLabel.setLayoutData(new GridData());

		this.or32FileNameLabel = new CLabel(fileInfoGroup, style);
		String or32Filename = Settings.instance().get(SettingsKey.or32_file);
		if (or32Filename != null || "".equals(or32Filename)) {
			or32FileNameLabel.setText(or32Filename);
			or32FileNameLabel.pack();
			or32FileNameLabel.getParent().layout();
		}
		GridData or32FileNameLayoutData = new GridData(SWT.FILL);
		or32FileNameLayoutData.horizontalAlignment = SWT.FILL;
		or32FileNameLayoutData.grabExcessHorizontalSpace = true;
		this.or32FileNameLabel.setLayoutData(or32FileNameLayoutData);

		Button openOr32Button = new Button(fileInfoGroup, style);
		openOr32Button
				.setImage(openOr32Action.getImageDescriptor().createImage());
		openOr32Button.addListener(SWT.Dispose, disposeImage);
		openOr32Button.setLayoutData(new GridData());
		openOr32Button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Both OR32 buttons run the same action and differ only in the flag passed; the
				// property change it fires is what loads the file into or32View.
				openOr32Action.run(true);
			}
		});

		Button reloadOr32Button = new Button(fileInfoGroup, style);
		reloadOr32Button.setImage(IconTheme
				.lookup("view-refresh"));
		reloadOr32Button.setText("Reload");
		reloadOr32Button.setLayoutData(new GridData());
		reloadOr32Button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				openOr32Action.run(false);
			}

		});

		// File info View
		this.or32View = new Or32View(fileInfoGroup, style);
		GridData or32Data = new GridData(SWT.FILL);
		or32Data.horizontalAlignment = SWT.FILL;
		or32Data.verticalAlignment = SWT.FILL;
		or32Data.grabExcessHorizontalSpace = true;
		or32Data.grabExcessVerticalSpace = true;
		or32Data.horizontalSpan = 4;
		this.or32View.setLayoutData(or32Data);

		// ==================================================
		Group macGroup = new Group(this, SWT.SHADOW_IN);
		GridData macGroupData = new GridData(SWT.FILL);
		macGroupData.horizontalAlignment = SWT.FILL;
		macGroupData.grabExcessHorizontalSpace = true;
		macGroup.setLayoutData(macGroupData);
		macGroup.setText("MAC address");
		// Ten columns; the progress bar spans all ten, so it sits on a row of its own below the
		// MAC controls.
		gridLayout = new GridLayout(10, false);
		macGroup.setLayout(gridLayout);

		macAddressComponent = new MacAddressComponent(macGroup, "MAC Address");
		readMacButton = new Button(macGroup, style);
		readMacButton.setText("Read MAC address");
		readMacButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// In either read mode the button acts as Cancel; otherwise it starts a read and, once
				// the read is triggered, enters READ_WAITING.
				if (flashViewMode == FlashViewMode.READ_RUNNING || flashViewMode == FlashViewMode.READ_WAITING) {
					// Requests the cancel only; the mode and the button texts change when
					// operationCanceled arrives.
					iSenseDevice.getISenseDevice().cancelOperation(Operation.READ_MAC);
				}
				else {
					try {
						if (iSenseDevice.getISenseDevice().triggerGetMacAddress()) {
							flashViewMode = FlashViewMode.READ_WAITING;
							log.debug("Triggered getting the MAC address");
						}
					} catch (Exception e) {
						log.debug(
								"Failed to trigger get MAC: " + e, e);
						displayError(Operation.READ_MAC, e);
					}
					enableActions();
				}
			}
		});

		writeMacButton = new Button(macGroup, style);
		writeMacButton.setText("Write MAC address");
		writeMacButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Outside the write modes this starts a write of whatever the MAC component
				// currently holds, and enters WRITE_WAITING once it is triggered. Inside them it
				// cancels.
				if (flashViewMode != FlashViewMode.WRITE_RUNNING && flashViewMode != FlashViewMode.WRITE_WAITING) {
					// Writes whatever getMac returns at click time; no check on the value is made
					// here.
					MacAddress macAddress = macAddressComponent.getMac();
					try {
						if (iSenseDevice.getISenseDevice().triggerSetMacAddress(macAddress)) {
							flashViewMode = FlashViewMode.WRITE_WAITING;
							log.debug("Triggered setting the MAC address to " + macAddress);
						}
					} catch (Exception e) {
						log.debug(
								"Failed to trigger get MAC: " + e, e);
						displayError(Operation.WRITE_MAC, e);
					}
					
					enableActions();
				}
				else {
					iSenseDevice.getISenseDevice().cancelOperation(Operation.WRITE_MAC);
				}
			}
		});

		this.macProgress = new ProgressBar(macGroup, style);
		GridData progressData = new GridData(SWT.FILL);
		progressData.horizontalAlignment = SWT.FILL;
		progressData.verticalAlignment = SWT.FILL;
		progressData.grabExcessHorizontalSpace = true;
		progressData.horizontalSpan = 10;
		this.macProgress.setLayoutData(progressData);
		// The 0 to 100 range matches the percentage computed in operationProgress. flashProgress
		// relies on the SWT default range, which is the same.
		macProgress.setMinimum(0);
		macProgress.setMaximum(100);

		// Replaces the provisional button texts set above; for example, "Flash device" becomes
		// "Start" or "Select file first", depending on whether the saved bin file exists.
		enableActions();
	}

	@SuppressWarnings("unused")
	protected void displayError(Operation operation, Exception e) {
		ErrorMessage.getInstance().displayError(e);
	}

	/**
	 * Each device operation has a WAITING state (triggered, no progress seen yet) and a RUNNING
	 * state (progress above zero seen). COMPLETED is the only idle state and the only one from
	 * which flashing can start.
	 */
	protected enum FlashViewMode {
		FLASH_WAITING,
		FLASH_RUNNING,
		COMPLETED,
		WRITE_WAITING,
		WRITE_RUNNING,
		READ_WAITING,
		READ_RUNNING,
	}


	@SuppressWarnings("incomplete-switch")
	protected void enableActions() {
		// Each mode sets only some widgets and leaves the rest as they were, so the outcome
		// depends on earlier calls. For example, resetButton is never changed by the flash cases.
		switch (flashViewMode){
			case FLASH_WAITING: //waiting for bootloader...
				flashButton.setEnabled(true);
				flashButton.setText("Cancel (Waiting...)");
				writeMacButton.setEnabled(false);
				readMacButton.setEnabled(false);
				log.debug("enableActins flashMode.Waiting");
				break;
				
			case FLASH_RUNNING:
				flashButton.setEnabled(true); //Cancel!
				flashButton.setText("Cancel (Flashing...)");
				writeMacButton.setEnabled(false);
				readMacButton.setEnabled(false);
				log.debug("enableActins flashMode.Running");
				break;
				
			case COMPLETED:
				// Returning to idle clears both progress bars, so a finished or cancelled
				// operation leaves no stale percentage.
				macProgress.setSelection(0);
				flashProgress.setSelection(0);
				String filename = Settings.instance().get(SettingsKey.bin_file);
				// Start is offered only if the saved path names an existing file. A null setting
				// or a deleted file gives the disabled "Select file first" button.
				if (filename != null && new File(filename).exists()) {
					flashButton.setEnabled(true);
					flashButton.setText("Start");
				} else {
					flashButton.setEnabled(false);
					flashButton.setText("Select file first");
				}
				writeMacButton.setText("Write MAC Address");
				readMacButton.setText("Read MAC Address");
				writeMacButton.setEnabled(true);
				readMacButton.setEnabled(true);
				resetButton.setEnabled(true);
				log.debug("enableActins flashMode.completed");
				break;

			case WRITE_WAITING: //waiting for write_mac...
				flashButton.setEnabled(false);
				resetButton.setEnabled(false);
				readMacButton.setEnabled(false);
				writeMacButton.setEnabled(true); //for cancel
				writeMacButton.setText("Cancel write MAC (Waiting...)");
				break;
				
			case WRITE_RUNNING:
				readMacButton.setEnabled(false);
				flashButton.setEnabled(false);
				resetButton.setEnabled(false);
				writeMacButton.setEnabled(true); //for cancel
				writeMacButton.setText("Cancel write MAC (Running...)");
				break;
				
			case READ_WAITING:
				resetButton.setEnabled(false);
				flashButton.setEnabled(false);
				writeMacButton.setEnabled(false);
				readMacButton.setEnabled(true); //for cancel
				readMacButton.setText("Cancel read MAC (Waiting...)");
				break;
				
			case READ_RUNNING:
				resetButton.setEnabled(false);
				flashButton.setEnabled(false);
				writeMacButton.setEnabled(false);
				readMacButton.setEnabled(true); //for cancel
				readMacButton.setText("Cancel read MAC (Running...)");
				break;
		}

		// Text length changes with the mode, so each button is resized to its new text and its
		// parent laid out again. Without this, a longer text such as a cancel label would be
		// clipped.
		flashButton.pack();
		flashButton.getParent().layout();
		resetButton.pack();
		resetButton.getParent().layout();
		writeMacButton.pack();
		writeMacButton.getParent().layout();
		readMacButton.pack();
		readMacButton.getParent().layout();
	}

	public Or32View getOr32View() {
		return or32View;
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Handles the two settings keys reported by the open actions; any other property only
		// leads to the final enableActions call.
		String propertyName = event.getProperty();
		// The bin label changes when a new value exists and differs from the old one, which is null
		// at the very first selection.
		if (propertyName.equals(SettingsKey.bin_file.name())) {
			if (event.getNewValue() != null
					&& !event.getNewValue().equals(event.getOldValue())) {
				binFileNameLabel.setText((String) event.getNewValue());
				binFileNameLabel.getParent().layout();
			}
		} else if (propertyName.equals(SettingsKey.or32_file.name())) {
			log.debug("property change for "
					+ SettingsKey.or32_file.name() + " received");
			// The OR32 label changes only when or32View reports the file loaded, so a failed load
			// keeps the previous name on screen.
			if (or32View.loadFile((String) event.getNewValue())) {
				or32FileNameLabel.setText((String) event.getNewValue());
				or32FileNameLabel.getParent().layout();
			}
		}
		// Re-evaluates the buttons after every change. This is how choosing an existing bin file
		// turns "Select file first" into "Start".
		enableActions();
	}

	/**
	 * Packets and plain-text messages are not used by this view.
	 */
	@Override
	public void receivePacket(MessagePacket packet) {
	}

	@Override
	public void receivePlainText(MessagePlainText message) {
	}

	@Override
	public void operationCanceled(Operation operation) {
		// Any cancelled operation returns the view to COMPLETED, whichever one it was. syncExec
		// runs the block on the display's UI thread and blocks the caller until it finishes,
		// because SWT widgets may only be accessed from that thread.
		flashButton.getDisplay().syncExec(new Runnable() {
			public void run() {
				flashViewMode = FlashViewMode.COMPLETED;
				enableActions();
			}
		});
	}

	@Override
	public void operationDone(final Operation operation, final Object result) {		
		// Each of the three handled operations resets to COMPLETED first, then picks the outcome
		// from the result's type: the expected type is success, an Exception is shown as is, and
		// anything else, null included, is reported as an unknown failure. Other operations cause
		// no change.
		flashButton.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (operation == Operation.READ_MAC) {
					flashViewMode = FlashViewMode.COMPLETED;
					enableActions();
					
					if (result instanceof MacAddress) {
						MacAddress macAddress = (MacAddress) result;
						// Only a read copies the MAC into the component; after a write, the result
						// is logged but the component keeps what the user entered.
						macAddressComponent.setMac(macAddress);
						log.info("Mac address read OK, mac: "
								+ macAddress);
						statusLineManager.setMessage("MAC read done.");
					} else if(result instanceof Exception) {
						Exception e = (Exception) result;
						log.warn("Mac address read failed, exception: "
								+ e, e);
						statusLineManager.setMessage("MAC read failed.");
						ErrorMessage.getInstance().displayError(e);
					}
					else {
						statusLineManager.setMessage("MAC read failed.");
						log.debug("Mac address read failed for an unknown reason");
						ErrorMessage.getInstance().displayError(new Exception("MAC read failed (Unknown reason)"));
					}
				} else if (operation == Operation.WRITE_MAC) {
					flashViewMode = FlashViewMode.COMPLETED;
					enableActions();
					if (result instanceof MacAddress) {
						MacAddress macAddress = (MacAddress) result;
						log.info("Mac address write OK, mac: "
								+ macAddress);
						statusLineManager.setMessage("MAC write done.");
					} else if(result instanceof Exception) {
						Exception e = (Exception) result;
						log.warn("Mac address write failed, exception: "
								+ e, e);
						statusLineManager.setMessage("MAC write failed.");
						ErrorMessage.getInstance().displayError(e);
					}
					else {
						statusLineManager.setMessage("MAC write failed.");
						log.debug("Mac address write failed for an unknown reason");
						ErrorMessage.getInstance().displayError(new Exception("MAC write failed (Unknown reason)"));
					}
				} else if (operation == Operation.PROGRAM) {
					flashViewMode = FlashViewMode.COMPLETED;
					enableActions();
					// For PROGRAM the success type is JennicBinFile rather than MacAddress; any
					// other non-exception result falls to the unknown-failure branch.
					if (result instanceof JennicBinFile) {
						JennicBinFile prog = (JennicBinFile) result;
						log.info("Flash program ok. Program: " + prog);
						statusLineManager.setMessage("Flash done.");
					} else if (result instanceof Exception) {
						Exception e = (Exception) result;
						log.warn("Flash program failed, exception: "
								+ e, e);
						statusLineManager.setMessage("Flash failed.");
						ErrorMessage.getInstance().displayError(e);
					}
					else {
						log.debug("Flash program failed for an unknown reason");
						statusLineManager.setMessage("Flash failed.");
						ErrorMessage.getInstance().displayError(new Exception("Flash failed (Unknown reason)"));
					}
				}
			}
		});

	}
	
	@Override
	public void operationProgress(final Operation operation, float part) {
		// part is scaled and truncated to a whole percentage: 0.257 gives (int) 25.7 = 25, and
		// 0.004 gives 0. The first call above zero in the matching WAITING mode switches to
		// RUNNING and relabels the cancel button; a call at 0 keeps WAITING. Progress for any
		// other operation is ignored.
		final int perCent = (int) (100 * part);
		
		if (operation == Operation.READ_MAC) {
			flashButton.getDisplay().syncExec(new Runnable() {
				public void run() {
					// The check on the mode stops later progress calls from calling enableActions
					// again once RUNNING is reached; only the bar and the status text change.
					if (perCent > 0 && flashViewMode == FlashViewMode.READ_WAITING) {
						flashViewMode = FlashViewMode.READ_RUNNING;
						enableActions();
					}
					macProgress.setSelection(perCent);
					String msg = String.format("MAC read progress: %d%%",
							perCent);
					statusLineManager.setMessage(msg);
				}
			});
		} else if (operation == Operation.WRITE_MAC) {
			flashButton.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (perCent > 0 && flashViewMode== FlashViewMode.WRITE_WAITING) {
						flashViewMode = FlashViewMode.WRITE_RUNNING;
						enableActions();
					}
					macProgress.setSelection(perCent);
					String msg = String.format("MAC write progress: %d%%",
							perCent);
					statusLineManager.setMessage(msg);
				}
			});
		} else if (operation == Operation.PROGRAM) {
			flashButton.getDisplay().syncExec(new Runnable() {
				public void run() {
					if(perCent > 0 && flashViewMode == FlashViewMode.FLASH_WAITING) {
						flashViewMode = FlashViewMode.FLASH_RUNNING;
						enableActions();
					}
					flashProgress.setSelection(perCent);
					String msg = String.format("Flash progress: %d%%",
							perCent);
					statusLineManager.setMessage(msg);
				}
			});
		}

	}
	
	@Override
	public int compareTo(@SuppressWarnings("unused")
	Object other) {
		// Returns 0 only for this same instance and -1 for null or any other object, so it tells
		// views apart rather than ordering them.
		if (other == null)
			return -1;

		return other == this ? 0 : -1;
	}



}
