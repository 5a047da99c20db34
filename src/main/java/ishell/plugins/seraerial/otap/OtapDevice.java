/*
 * Holds one node's progress during over-the-air programming: the id and chunk count are fixed when
 * it is built, while the package-private setters let only same-package code advance chunksDone and
 * move the state from WAITING through PROGRAMMING to DONE, FAILED or CANCELED.
 */
package ishell.plugins.seraerial.otap;

/**
 * A node programmed over the air, and how far it got.
 */
public class OtapDevice {

	public enum State {
		WAITING, PROGRAMMING, DONE, FAILED, CANCELED
	}

	private int id = 0;

	private int chunksDone = 0;

	private int chunksAll = 0;

	private State state = State.WAITING;

	public OtapDevice(int id, int chunksAll) {
		this.id = id;
		this.chunksAll = chunksAll;
	}

	public int getId() {
		return id;
	}

	public int getChunksDone() {
		return chunksDone;
	}

	void setChunksDone(int chunksDone) {
		this.chunksDone = chunksDone;
	}

	public int getChunksAll() {
		return chunksAll;
	}

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	/**
	 * The id is printed as at least four hex digits, so id 0x21 with 3 of 10 chunks done reads
	 * "0x0021: 3/10 PROGRAMMING".
	 */
	public String toString() {
		return String.format("0x%04x", id) + ": " + chunksDone + "/" + chunksAll + " " + state;
	}
}
