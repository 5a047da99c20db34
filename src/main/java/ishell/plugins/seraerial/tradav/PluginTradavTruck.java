/*
 * Monitors base stations and locks over the SerAerial link and runs one truck-to-lock association
 * at a time. seraerialInit builds the byte layouts for four message kinds, and
 * seraerialHandlePacket picks a layout by the first content byte, then feeds per-pair status views
 * or the running association. triggerAssociation creates the AssociationTask and restarts the
 * timer with (0, 25); timerServiceTimeout resends until both sides confirm or the timeout passes,
 * and deleteAssociationTask restores the idle (500, 500) timer. The associate field is shared with
 * TruckConfigGui, which reads it to draw the button and status labels.
 */
package ishell.plugins.seraerial.tradav;

import ishell.device.MacAddress;
import ishell.plugins.seraerial.SerAerialPacket;
import ishell.plugins.seraerial.SerAerialPlugin;
import ishell.util.ByteArrayMapper;
import ishell.util.ByteArrayMapper.Type;
import ishell.util.Logging;
import ishell.util.TimerService;
import ishell.util.TimerServiceSink;
import ishell.util.Tools;

import java.util.HashMap;

import org.apache.log4j.Category;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class PluginTradavTruck extends SerAerialPlugin implements
		TimerServiceSink {
	private Category log = Logging.get(this);
	Composite mainPanel = null;

	// message types exchanged with the base station and the lock
	private static final byte LOCK_DEBUG_MSG = 0x65;
	private static final byte BASE_DEBUG_MSG = 0x66;
	private static final byte ASSOCIATE_MSG = 0x67;
	private static final byte ASSOCIATE_CONFIRM_MSG = 0x68;

	/**
	 * Calls timerServiceTimeout on this plugin; restarted with (500, 500) while idle and (0, 25)
	 * while an association runs.
	 */
	private TimerService timer = new TimerService(this);

	// control objects for sending/receiving messages
	private ByteArrayMapper baseDebugMsg = null;
	/**
	 * Each mapper is one shared buffer: seraerialHandlePacket loads a packet with setArray and the
	 * handler reads fields right after, so field values belong to the packet just loaded.
	 */
	private ByteArrayMapper lockDebugMsg = null;
	private ByteArrayMapper associateMsg = null;
	private ByteArrayMapper associateConfirmMsg = null;

	// components
	TruckConfigGui gui = null;

	// status information
	AssociationTask associate = null;
	/**
	 * Age in milliseconds after which a running association is dropped: 20 * 1000 = 20000 ms.
	 */
	private int timeoutMillis = 20 * 1000;
	/**
	 * Status views keyed by a base/lock string, created on demand by get; nothing in this class
	 * removes an entry.
	 */
	private HashMap<String, BaseLockStatus> data = new HashMap<String, BaseLockStatus>();

	/**
	 * Timer callback: each tick during an association either finishes it, drops it on timeout, or
	 * resends the request to whichever side has not yet confirmed. Idle ticks only refresh the
	 * view.
	 */
	public void timerServiceTimeout() {
		// Paused ticks do nothing, not even refresh the view.
		if (isPaused()) {
			return;
		}
		if (associate == null) {
			gui.updateGui();
			return;
		}
		// Done is checked before the timeout, so a task confirmed by both sides on the tick it
		// expires still counts as done.
		if (associate.isDone()) {
			log.info("OK, association of lock(" + associate.getLock()
					+ ") with truck(" + associate.getTruck() + ") done.");
			gui.logText("Association of lock(" + associate.getLock()
					+ ") with truck(" + associate.getTruck() + ") done");
			deleteAssociationTask();
		} else if (associate.isTimedOut(timeoutMillis)) {
			log.warn("Association failed due to a timeout, lock("
					+ associate.getLock() + "," + associate.isLockOk()
					+ ") with truck(" + associate.getTruck() + ","
					+ associate.isTruckOk() + ") done.");
			gui
					.logText("Association failed due to a timeout, lock("
							+ associate.getLock() + ","
							+ associate.isLockOk() + ") with truck("
							+ associate.getTruck() + ","
							+ associate.isTruckOk() + ") done.");
			deleteAssociationTask();
		} else {
			log.debug("Transmitting base and lock messages");
			// Only a side that has not confirmed is sent the request again; both messages carry
			// the same payload.
			if (associate.isTruckOk() == false) {
				seraerialTransmit(associate.getBaseMessage());
			}
			if (associate.isLockOk() == false) {
				seraerialTransmit(associate.getLockMessage());
			}
		}
		gui.updateGui();
	}

	/**
	 * Fills associateMsg with the low 16 address bits of truck and lock, gives that payload to
	 * both outgoing messages and starts the fast timer whose ticks send them. A call while a task
	 * exists is logged and ignored, and any exception during setup resets to idle.
	 */
	public void triggerAssociation(MacAddress truck, MacAddress lock) {
		log.debug("Triggering association of truck(" + truck + ") with lock("
				+ lock + ")");
		gui.logText("Triggering association of truck(" + truck + ") with lock("
				+ lock + ")");
		if (associate != null) {
			log.error("Already running an association. Can not start another one.");
			return;
		}

		try {
			// setup association message
			associateMsg.set("type", ASSOCIATE_MSG);
			associateMsg.set("base_station", truck.getMacLowest16());
			associateMsg.set("lock", lock.getMacLowest16());

			// initialise association task with the right content
			associate = new AssociationTask();
			associate.setTruck(truck);
			associate.setLock(lock);
			// Same content for both messages; only the destination differs.
			associate.getBaseMessage().setDest(truck.getMacLowest16());
			associate.getBaseMessage().setContent(associateMsg.getArray());
			associate.getLockMessage().setDest(lock.getMacLowest16());
			associate.getLockMessage().setContent(associateMsg.getArray());

			// trigger timer
			timer.start(0, 25);
		} catch (Exception e) {
			log.error("Unable to trigger association: " + e, e);
			// Drops a partly built task and puts the timer back to the idle pace.
			deleteAssociationTask();
		}
		gui.updateGui();
	}

	/**
	 * Ends the current association; later confirms are dropped in seraerialHandlePacket because
	 * associate is null.
	 */
	private void deleteAssociationTask() {
		log.debug("Removing association task");
		associate = null;
		timer.start(500, 500);
	}

	/**
	 * The lock is the sender and its reported partner is the base, so a paired base and lock both
	 * update the same status entry.
	 */
	private void handleLockDebugMsg(SerAerialPacket packet) throws Exception {
		log.debug("Lock debug message received from " + packet.getSrc());
		get(lockDebugMsg.get("partner"), packet.getSrc())
				.handleLockDebugMsg(packet, lockDebugMsg);
	}

	private void handleBaseDebugMsg(SerAerialPacket packet) throws Exception {
		log.debug("Base debug message received from " + packet.getSrc());
		get(packet.getSrc(), baseDebugMsg.get("partner")).handleBaseDebugMsg(
				packet, baseDebugMsg);
	}

	/**
	 * Returns the view for a base/lock pair, creating it on the display thread with syncExec
	 * because BaseLockStatus is built on mainPanel. syncExec blocks until the entry is stored, so
	 * the second lookup finds it. Example: base 0x5555 and lock 0x21 give the key "base: 21845 /
	 * lock: 33".
	 */
	private BaseLockStatus get(int base, int lock) {
		String key = "base: " + base + " / lock: " + lock;
		log.debug("Looking for : " + key);
		BaseLockStatus st = data.get(key);
		if (st == null) {
			mainPanel.getDisplay().syncExec(new Thread() {
				@Override
				public void run() {
					data.put(key, new BaseLockStatus(PluginTradavTruck.this,
							mainPanel));
				}
			});
			st = data.get(key);
		}
		return st;
	}

	private void handleAssociationConfirmMsg(SerAerialPacket packet)
			throws Exception {
		log.debug("Associate confirm message received from " + packet.getSrc());
		int success = associateConfirmMsg.get("success");
		int node = packet.getSrc();

		if (associate == null) {
			return;
		}

		// The sender is matched against the low 16 bits of each address. A decline is only logged
		// and leaves the flag false, so the timer keeps resending until the timeout.
		if (associate.getTruck().getMacLowest16() == node) {
			if (success != 0) {
				log.info("Truck[" + Tools.toHexString(packet.getSrc())
						+ "] confirmed association");
				associate.setTruckOk(true);
			} else {
				log.error("Truck[" + Tools.toHexString(packet.getSrc())
						+ "] declined association");
			}
		} else if (associate.getLock().getMacLowest16() == node) {
			if (success != 0) {
				log.info("Lock[" + Tools.toHexString(packet.getSrc())
						+ "] confirmed association");
				associate.setLockOk(true);
			} else {
				log.error("Lock[" + Tools.toHexString(packet.getSrc())
						+ "] declined association");
			}
		} else {
			log.warn("Received unexpected association message from "
					+ Tools.toHexString(packet.getSrc()));
		}
	}

	@Override
	public void seraerialHandleConfirm(SerAerialPacket packet) {
		log.debug("Confirm received: " + packet.getTries() + " tries, options: " + packet.getOpts());
	}
	
	@Override
	public void seraerialHandlePacket(SerAerialPacket packet) {
		if (isPaused()) {
			return;
		}
		log.debug("Rx packet from " + packet.getSrc());

		try {
			// Dispatch on the first content byte masked to 0..255. An empty or missing content
			// throws, and the catch below logs it as a parse failure.
			switch (packet.getContent()[0] & 0xFF) {
			case LOCK_DEBUG_MSG:
				lockDebugMsg.setArray(packet.getContent());
				handleLockDebugMsg(packet);
				break;
			case BASE_DEBUG_MSG:
				baseDebugMsg.setArray(packet.getContent());
				handleBaseDebugMsg(packet);
				break;
			case ASSOCIATE_CONFIRM_MSG:
				// Confirms that arrive with no association running are dropped unparsed.
				if (associate == null) {
					break;
				}
				associateConfirmMsg.setArray(packet.getContent());
				handleAssociationConfirmMsg(packet);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log.error("Unable to parse message: " + e, e);
		}
		// A refresh is requested even after a parse failure; TruckConfigGui throttles it.
		gui.updateGui();
	}

	@Override
	public void seraerialInit() {
		log.debug("Init: " + getName());
		getTabItem(this.getName());
		this.mainPanel = getTabContainer(true);
		mainPanel.setLayout(new FillLayout());
		// The GUI is created before the mappings, so it exists even if mapping setup throws.
		this.gui = new TruckConfigGui(this);

		this.baseDebugMsg = new ByteArrayMapper();
		this.lockDebugMsg = new ByteArrayMapper();
		this.associateMsg = new ByteArrayMapper();
		this.associateConfirmMsg = new ByteArrayMapper();

		try {
			// common type
			ByteArrayMapper type = new ByteArrayMapper();
			type.addMapping(Type.Uint8, "type");

			// base debug message
			baseDebugMsg.addMapping(type);
			baseDebugMsg.addMapping(Type.Uint16, "supply_voltage");
			baseDebugMsg.addMapping(Type.Uint16, "partner");
			baseDebugMsg.addMapping(Type.Bool, "IO_0");
			baseDebugMsg.addMapping(Type.Bool, "IO_1");
			baseDebugMsg.addMapping(Type.Uint16, "trailer_millivolt");
			baseDebugMsg.addMapping(Type.Uint16, "trailer_treshold");
			// setup runs once each layout is complete.
			baseDebugMsg.setup();

			// lock debug message
			lockDebugMsg.addMapping(type);
			lockDebugMsg.addMapping(Type.Uint16, "supply_voltage");
			lockDebugMsg.addMapping(Type.Uint16, "partner");
			lockDebugMsg.addMapping(Type.Bool, "lock_state");
			lockDebugMsg.setup();

			// associate message
			associateMsg.addMapping(type);
			associateMsg.addMapping(Type.Uint16, "base_station");
			associateMsg.addMapping(Type.Uint16, "lock");
			associateMsg.setup();

			// associate confirm message
			associateConfirmMsg.addMapping(type);
			associateConfirmMsg.addMapping(Type.Bool, "success");
			associateConfirmMsg.setup();

			// spew out msg formats for debugging purposes
			log.debug("baseDebugMsg: " + baseDebugMsg.toDebugString());
			log.debug("lockDebugMsg: " + lockDebugMsg.toDebugString());
			log.debug("associateMsg: " + associateMsg.toDebugString());
			log.debug("associateConfirmMsg: "
					+ associateConfirmMsg.toDebugString());
		} catch (Exception e) {
			log.error("Unable to create network message mapping: " + e, e);
		}
		// Idle pace: ticks only refresh the view until an association starts.
		timer.start(500, 500);
		gui.updateGui();
	}

	@Override
	public void seraerialShutdown() {
		log.debug("Shutdown: " + getName());
		// Stops the ticks, which also stops any resends.
		timer.stop();
	}

	public String getDescription() {
		return "Tradav application for monitoring the security of a truck";
	}

	public String getName() {
		return "Tradav Truck";
	}

}
