package ishell.util;

/**
 * Measures the time since its creation or the last {@link #touch()}.
 */
public class TimeDiff {

	private long start;

	private long timeoutMs;

	public TimeDiff() {
		this(0);
	}

	public TimeDiff(long timeoutMs) {
		this.timeoutMs = timeoutMs;
		touch();
	}

	public void touch() {
		start = System.nanoTime();
	}

	public long ms() {
		return (System.nanoTime() - start) / 1000000;
	}

	public long s() {
		return ms() / 1000;
	}

	/** True once more than the timeout has passed since creation or the last touch. */
	public boolean isTimeout() {
		return ms() > timeoutMs;
	}
}
