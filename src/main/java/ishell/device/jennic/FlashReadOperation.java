package ishell.device.jennic;

import ishell.device.Operation;
import ishell.device.iSenseDevice;
import ishell.device.iSenseDeviceListener;

/**
 * Reads a range of the node's flash through the bootloader. Run it on a thread of its own: the
 * listener gets operationProgress, then operationDone(READ_FLASH, the byte[] read or the
 * Exception), or operationCanceled after iSenseDevice.cancelOperation(READ_FLASH).
 */
public class FlashReadOperation implements Runnable
{
    private int startAddress;
    private int length;
    private iSenseDeviceListener listener;

    public FlashReadOperation(int startAddress, int length, iSenseDeviceListener listener)
    {
        this.startAddress = startAddress;
        this.length = length;
        this.listener = listener;
    }

    public void run()
    {
        boolean started = iSenseDevice.getISenseDevice().runOperation(Operation.READ_FLASH, (bootloader, progress) ->
        {
            byte[] data = bootloader.readRange(startAddress, length, progress, 0f, 1f);
            bootloader.run(0);
            return data;
        }, listener);
        if (!started)
            listener.operationDone(Operation.READ_FLASH, new IllegalStateException("Another operation is running"));
    }
}
