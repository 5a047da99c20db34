package ishell.plugins.pirvisualize;

import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

import org.junit.Test;

public class PirVisualizerTest {

	/** Without an audio device the alarm clip is null and the plug-in still starts. */
	@Test
	public void startsWithoutAudio() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			assertTrue(h.activate(PirVisualizer.class).isActive());
		} finally {
			h.close();
		}
	}
}
