/*
 * Worker thread that hands queued packets to one plugin in arrival order, so delivery does not run
 * on the thread that calls dispatch. Producers append through dispatch and wake the worker. The
 * worker takes one packet at a time under the object's lock and calls the plugin outside it.
 * terminate clears the running flag and wakes the worker, which stops at its next loop check and
 * leaves any still-queued packets undelivered.
 */
package ishell.plugins;

import ishell.device.MessagePacket;
import ishell.util.Logging;

import java.util.LinkedList;

import org.apache.log4j.Category;

/**
 * Dispatches packets to a plugin on a separate thread.
 */
class MessageDispatchThread extends Thread {

    protected static Category log = Logging.get(MessageDispatchThread.class);

    private Plugin plugin = null;
    private LinkedList<MessagePacket> pending = new LinkedList<MessagePacket>();
    private boolean running = true;
    
    MessageDispatchThread(Plugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void run() {
        
        MessagePacket packet = null;        
        
        while (running) {
            try {
                synchronized (this) {
                    if (pending.size() == 0) {
                        // The timed wait rechecks the running flag at least once a second, even
                        // without a notify.
                        wait(1000);
                        continue;
                    }
                    
                    packet = pending.removeFirst();
                }
                
                // Called outside the lock, so dispatch can keep queuing while the plugin is busy.
                plugin.receivePacket(packet);
                
            } catch (Throwable t) {
                // Any throwable, errors included, is logged and the loop goes on. If the failure
                // came from wait, packet still names the previous packet.
                log.warn("Error in packet distribution: " + t + ", packet is: " + packet, t);
            }
        }
    }
    
    synchronized void dispatch(MessagePacket packet) {
        pending.addLast(packet);
        notifyAll();
    }
    
    synchronized void terminate() {
        running = false;
        notifyAll();
    }
}
