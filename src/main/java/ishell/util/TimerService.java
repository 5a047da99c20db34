package ishell.util;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * Calls {@link TimerServiceSink#timerServiceTimeout()} periodically on a background thread.
 */
public class TimerService {

	private static Category log = Logging.get(TimerService.class);

	private TimerServiceSink sink;

	private Timer timer;

	public TimerService(TimerServiceSink sink) {
		this.sink = sink;
	}

	/**
	 * (Re)schedules the ticks: the first after delayMs, then every intervalMs. An earlier schedule
	 * is replaced.
	 */
	public synchronized void start(long delayMs, long intervalMs) {
		stop();
		timer = new Timer("TimerService " + sink.getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					sink.timerServiceTimeout();
				} catch (Exception e) {
					log.error("Timer sink " + sink + " failed: " + e, e);
				}
			}
		}, delayMs, intervalMs);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
