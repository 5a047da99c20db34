package ishell.util;

/**
 * Receives the ticks of a {@link TimerService}.
 */
public interface TimerServiceSink {

	public void timerServiceTimeout();
}
