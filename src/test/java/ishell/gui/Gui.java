/*
 * Helpers run on the test thread, which is also the SWT UI thread: open a MainWindow without
 * blocking, spin the Display event loop until a condition holds, send Selection events straight to
 * widgets, and find controls in a widget tree by class, label text or button text. Every wait has
 * to go through waitFor, which dispatches events while polling, since the window only reacts while
 * its events are dispatched. withDialog and error deal with modal shells via timerExec callbacks
 * that run inside the dialog's own event loop.
 */
package ishell.gui;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Drives the SWT widgets of iShell from a test on the UI thread. */
class Gui {

	static MainWindow open() {
		MainWindow window = new MainWindow();
		// Without blocking, open returns at once; the 300 ms pump lets the window lay out and
		// draw.
		window.setBlockOnOpen(false);
		window.open();
		pump(300);
		return window;
	}

	static void pump(long ms) {
		// The condition never holds and is not required, so this just dispatches events for ms and
		// never fails.
		waitFor(() -> false, ms, false);
	}

	static void waitFor(BooleanSupplier condition, long timeoutMs) {
		waitFor(condition, timeoutMs, true);
	}

	private static void waitFor(BooleanSupplier condition, long timeoutMs, boolean required) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return;
			// false means no event was waiting; the 10 ms sleep avoids spinning the CPU.
			if (!display.readAndDispatch()) {
				try { Thread.sleep(10); } catch (InterruptedException e) { }
			}
		}
		// Checks once more after the deadline, so a condition met on the last pass still counts.
		if (required && !condition.getAsBoolean()) fail("condition not met in " + timeoutMs + " ms");
	}

	static void click(Widget widget) {
		// Calls the Selection listeners directly with an empty Event; no mouse or focus is
		// involved.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first, a parent before its children, in getChildren order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) found.addAll(find(child, type));
		}
		return found;
	}

	/** The texts of the labels under root, one a line. */
	static String text(Control root) {
		StringBuilder b = new StringBuilder();
		// Control.class matches every control, so all of the tree is visited.
		for (Control c : find(root, Control.class)) {
			if (c instanceof Label) b.append(((Label) c).getText()).append('\n');
			if (c instanceof CLabel) b.append(((CLabel) c).getText()).append('\n');
		}
		return b.toString();
	}

	interface ShellHandler { void handle(Shell shell); }

	/**
	 * Runs trigger, which opens a modal shell titled title; handler gets that shell while it is
	 * open. Fails when no such shell opens in 10 s.
	 */
	static void withDialog(String title, Runnable trigger, ShellHandler handler) {
		final Display display = Display.getDefault();
		final boolean[] seen = { false };
		final long end = System.currentTimeMillis() + 10000;
		// trigger.run() blocks while the modal shell's loop runs, so the search has to come from a
		// timer that fires inside that loop every 50 ms.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						seen[0] = true;
						handler.handle(shell);
						return;
					}
				}
				// Reschedules itself until 10 s after the call.
				if (System.currentTimeMillis() < end) display.timerExec(50, this);
			}
		});
		trigger.run();
		// By now trigger has returned; this fails unless the dialog was seen.
		waitFor(() -> seen[0], 10000);
	}

	/** Runs trigger, which shows an error; returns its text after closing it. */
	static String error(Runnable trigger) {
		final String[] shown = { null };
		// The labels are read before closing, as close disposes them.
		withDialog("iShell error", trigger, shell -> {
			shown[0] = text(shell);
			shell.close();
		});
		return shown[0];
	}

	static Button button(Control root, String text) {
		for (Button b : find(root, Button.class)) {
			if (text.equals(b.getText())) return b;
		}
		throw new AssertionError("no button " + text);
	}
}
