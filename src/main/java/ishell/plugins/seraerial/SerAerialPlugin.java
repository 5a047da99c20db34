package ishell.plugins.seraerial;

import ishell.device.MessagePacket;
import ishell.plugins.PacketTypes;
import ishell.plugins.Plugin;
import ishell.util.Logging;

import org.apache.log4j.Category;

/**
 * A plug-in that sends and receives radio packets through the node (SerAerial, packet type 2).
 */
public abstract class SerAerialPlugin extends Plugin {

	private static Category log = Logging.get(SerAerialPlugin.class);

	/**
	 * Sets up the plug-in when it is activated
	 */
	public abstract void seraerialInit();

	/**
	 * Called with every packet the node received over the air
	 */
	public abstract void seraerialHandlePacket(SerAerialPacket p);

	/**
	 * Called with the node's confirm of a transmission
	 */
	public abstract void seraerialHandleConfirm(SerAerialPacket p);

	/**
	 * Called when the plug-in is deactivated or iShell terminates
	 */
	public abstract void seraerialShutdown();

	@Override
	public int[] init() {
		seraerialInit();
		return new int[] { PacketTypes.SERAERIAL };
	}

	@Override
	public void shutdown() {
		seraerialShutdown();
	}

	@Override
	public void receivePacket(MessagePacket packet) {
		SerAerialPacket p;
		try {
			p = new SerAerialPacket(packet.getContent());
		} catch (IllegalArgumentException e) {
			log.warn("Dropping packet: " + e.getMessage());
			return;
		}
		if (p.isConfirm()) {
			seraerialHandleConfirm(p);
		} else {
			seraerialHandlePacket(p);
		}
	}

	/**
	 * Lets the node transmit the packet over the air. Send failures are logged.
	 */
	public void seraerialTransmit(SerAerialPacket p) {
		sendPacket(PacketTypes.SERAERIAL, p.toPayload());
	}
}
