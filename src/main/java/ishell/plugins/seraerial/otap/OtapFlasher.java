package ishell.plugins.seraerial.otap;

import ishell.plugins.seraerial.SerAerialPacket;
import ishell.plugins.seraerial.SerAerialPlugin;
import ishell.util.Logging;
import ishell.util.TimeDiff;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;

/**
 * Programs an image into nodes over the air, one node after another. Each chunk of up to 32
 * packets is sent, then the node is asked which packets it holds and the missing ones are resent
 * until it holds all. A node that does not answer a request after 5 tries of 1 s is FAILED.
 */
public class OtapFlasher extends Thread {

	protected static Category log = Logging.get(OtapFlasher.class);

	static final byte DATA = 0x50;
	static final byte REQUEST = 0x51;
	static final byte REPLY = 0x52;
	static final byte DONE = 0x53;
	static final byte DONE_REPLY = 0x54;

	static final int PACKETS_PER_CHUNK = 32;

	static final int TRIES = 5;

	static final int ANSWER_TIMEOUT_MS = 1000;

	private SerAerialPlugin plugin = null;

	private OtapFlasherListener listener = null;

	private TreeSet<OtapChunk> chunks = new TreeSet<OtapChunk>();

	private LinkedList<OtapDevice> devices = new LinkedList<OtapDevice>();

	/** The node being programmed */
	private volatile OtapDevice current = null;

	/** Answers of the node being programmed */
	private LinkedBlockingQueue<SerAerialPacket> answers = new LinkedBlockingQueue<SerAerialPacket>();

	private volatile boolean canceled = false;

	/**
	 * @param plugin transmits the messages
	 * @param image the bytes to program, from flash address 0
	 * @param ids the 16-bit ids of the nodes to program
	 */
	public OtapFlasher(SerAerialPlugin plugin, byte[] image, int[] ids, OtapFlasherListener listener) {
		super("OtapFlasher");
		this.plugin = plugin;
		this.listener = listener;

		int chunkSize = PACKETS_PER_CHUNK * OtapPacket.MAX_DATA;
		for (int address = 0; address < image.length; address += OtapPacket.MAX_DATA) {
			byte[] data = new byte[Math.min(OtapPacket.MAX_DATA, image.length - address)];
			System.arraycopy(image, address, data, 0, data.length);
			if (address % chunkSize == 0) {
				chunks.add(new OtapChunk(address / chunkSize));
			}
			chunks.last().addPacket(new OtapPacket(address, data));
		}

		for (int id : ids) {
			devices.add(new OtapDevice(id, chunks.size()));
		}
	}

	public List<OtapDevice> getDevices() {
		return devices;
	}

	/**
	 * Stops programming; the node being programmed and those still waiting end CANCELED.
	 */
	public void cancel() {
		canceled = true;
		interrupt();
	}

	/**
	 * Hands over a packet received over the air. Only answers of the node being programmed count.
	 */
	public void handlePacket(SerAerialPacket p) {
		OtapDevice device = current;
		if (device != null && p.getSrc() == device.getId() && p.getContent().length > 0) {
			answers.add(p);
		}
	}

	@Override
	public void run() {
		for (OtapDevice device : devices) {
			OtapDevice.State state = OtapDevice.State.CANCELED;
			if (!canceled) {
				answers.clear();
				current = device;
				device.setState(OtapDevice.State.PROGRAMMING);
				listener.otapFlashUpdate(device);
				try {
					state = program(device) ? OtapDevice.State.DONE : OtapDevice.State.FAILED;
				} catch (InterruptedException e) {
					log.info("Programming " + device + " canceled");
				}
				current = null;
			}
			device.setState(state);
			log.info("Finished " + device);
			listener.otapFlashUpdate(device);
		}
		listener.otapDone();
	}

	/**
	 * @return true when the node holds the whole image and confirmed it
	 */
	private boolean program(OtapDevice device) throws InterruptedException {
		for (OtapChunk chunk : chunks) {
			for (OtapPacket packet : chunk.getPackets()) {
				transmitData(device, packet);
			}

			int number = chunk.getChunkNumber();
			byte[] request = { REQUEST, (byte) (number >> 8), (byte) number, (byte) chunk.getPacketCount() };
			long all = (1L << chunk.getPacketCount()) - 1;
			while (true) {
				SerAerialPacket reply = ask(device, request, REPLY, 7);
				if (reply == null) {
					return false;
				}
				byte[] c = reply.getContent();
				long held = ((c[3] & 0xFFL) << 24) | ((c[4] & 0xFF) << 16) | ((c[5] & 0xFF) << 8) | (c[6] & 0xFF);
				if ((held & all) == all) {
					break;
				}
				for (int i = 0; i < chunk.getPacketCount(); i++) {
					if ((held & (1L << i)) == 0) {
						log.debug("Resending packet " + i + " of chunk " + number + " to " + device);
						transmitData(device, chunk.getPacketByIndex(i));
					}
				}
			}
			device.setChunksDone(device.getChunksDone() + 1);
			listener.otapFlashUpdate(device);
		}

		byte[] done = { DONE, (byte) (chunks.size() >> 8), (byte) chunks.size() };
		SerAerialPacket reply = ask(device, done, DONE_REPLY, 2);
		return reply != null && reply.getContent()[1] == 1;
	}

	private void transmitData(OtapDevice device, OtapPacket packet) {
		byte[] data = packet.getData();
		byte[] message = new byte[9 + data.length];
		int number = packet.getChunkNumber();
		int address = packet.getAddress();
		message[0] = DATA;
		message[1] = (byte) (number >> 8);
		message[2] = (byte) number;
		message[3] = (byte) packet.getIndex();
		message[4] = (byte) (address >> 24);
		message[5] = (byte) (address >> 16);
		message[6] = (byte) (address >> 8);
		message[7] = (byte) address;
		message[8] = (byte) data.length;
		System.arraycopy(data, 0, message, 9, data.length);
		transmit(device, message);
	}

	private void transmit(OtapDevice device, byte[] message) {
		SerAerialPacket p = new SerAerialPacket();
		p.setDest(device.getId());
		p.setContent(message);
		plugin.seraerialTransmit(p);
	}

	/**
	 * Sends the message up to 5 times and waits 1 s each time for the answer: a message of the
	 * given type and at least the given length (a REPLY also for the same chunk).
	 * 
	 * @return the answer, or null if none came
	 */
	private SerAerialPacket ask(OtapDevice device, byte[] message, byte answer, int minLength) throws InterruptedException {
		for (int i = 0; i < TRIES; i++) {
			if (canceled) {
				throw new InterruptedException();
			}
			transmit(device, message);
			TimeDiff waiting = new TimeDiff();
			SerAerialPacket p;
			while ((p = answers.poll(ANSWER_TIMEOUT_MS - waiting.ms(), TimeUnit.MILLISECONDS)) != null) {
				byte[] c = p.getContent();
				if (c[0] == answer && c.length >= minLength && (answer != REPLY || (c[1] == message[1] && c[2] == message[2]))) {
					return p;
				}
			}
		}
		log.warn("No answer from " + device + " to message " + message[0]);
		return null;
	}
}
