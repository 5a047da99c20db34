package ishell.device;

/**
 * An iSenseDeviceListener that ignores everything; extend it and override what you need.
 */
public class iSenseDeviceListenerAdapter implements iSenseDeviceListener
{
    public void receivePacket(MessagePacket packet)
    {
    }

    public void receivePlainText(MessagePlainText message)
    {
    }

    public void operationProgress(Operation op, float progress)
    {
    }

    public void operationDone(Operation op, Object result)
    {
    }

    public void operationCanceled(Operation op)
    {
    }
}
