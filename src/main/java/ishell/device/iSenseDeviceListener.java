package ishell.device;

/**
 * Receives the node's packets and plain text and the events of the device's operations.
 */
public interface iSenseDeviceListener
{
    public void receivePacket(MessagePacket packet);

    public void receivePlainText(MessagePlainText message);

    /**
     * @param progress 0..1
     */
    public void operationProgress(Operation op, float progress);

    /**
     * @param result the operation's result, or the Exception it failed with
     */
    public void operationDone(Operation op, Object result);

    public void operationCanceled(Operation op);
}
