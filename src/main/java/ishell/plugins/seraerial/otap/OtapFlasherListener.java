package ishell.plugins.seraerial.otap;

/**
 * Receives notifications about the OTAP flashing process.
 *
 */
public interface OtapFlasherListener {
	/**
	 * Called with an update about a device being flashed
	 * @param device The <code>OtapDevice</code> being updated
	 */
	public void otapFlashUpdate ( OtapDevice device );
	/**
	 * Called at the end of the flash process
	 */
	public void otapDone();

}
