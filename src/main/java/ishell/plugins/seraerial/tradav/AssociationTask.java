package ishell.plugins.seraerial.tradav;

import ishell.device.MacAddress;
import ishell.plugins.seraerial.SerAerialPacket;
import ishell.util.TimeDiff;

/**
 * State of one attempt to pair a truck with a lock; the clock starts when the instance is created
 * unless setStartTime replaces it.
 */
public class AssociationTask
{
	// Truck we want to associate with
	private MacAddress truck = null;
	
	// Lock we want the truck to associate with
	private MacAddress lock = null;
	
	// Time when the assocication task was started
	private TimeDiff startTime = new TimeDiff();
	
	// If the truck has associated the correct lock
	private boolean truckOk = false;
	
	// If the lock has associated with the correct truck
	private boolean lockOk = false;

	// Base message
	private SerAerialPacket baseMessage = new SerAerialPacket();

	// Lock message
	private SerAerialPacket lockMessage = new SerAerialPacket();
	
	/**
	 * Both sides must have confirmed; either flag alone is not enough.
	 */
	public boolean isDone() {
		return (isLockOk() && isTruckOk());
	}
	
	/**
	 * Strictly greater, so an elapsed time equal to timeoutMs does not yet count as timed out.
	 */
	public boolean isTimedOut(long timeoutMs) {
		return (getStartTime().ms() > timeoutMs);
	}

	public MacAddress getLock()
	{
		return lock;
	}

	public void setLock(MacAddress lock)
	{
		this.lock = lock;
	}


	public boolean isLockOk()
	{
		return lockOk;
	}

	public void setLockOk(boolean lockOk)
	{
		this.lockOk = lockOk;
	}

	public TimeDiff getStartTime()
	{
		return startTime;
	}

	public void setStartTime(TimeDiff startTime)
	{
		this.startTime = startTime;
	}

	public MacAddress getTruck()
	{
		return truck;
	}

	public void setTruck(MacAddress truck)
	{
		this.truck = truck;
	}

	public boolean isTruckOk()
	{
		return truckOk;
	}

	public void setTruckOk(boolean truckOk)
	{
		this.truckOk = truckOk;
	}

	public SerAerialPacket getBaseMessage()
	{
		return baseMessage;
	}

	public SerAerialPacket getLockMessage()
	{
		return lockMessage;
	}
}
