/*
 * Holds one recorded motion event as an array of cumulative millisecond offsets, whose last entry
 * serves as the event's duration, plus the wall-clock time the event started.
 */
package ishell.plugins.pirvisualize;

import java.util.Date;

public class PirEvent {
    public int interrupts[];
    public long time_recorded;
    public String label;


    PirEvent() {
        interrupts = new int[1];
        time_recorded = 0;
        label = "No Label";
    }

    PirEvent(int[] new_interrupts) {
        interrupts = new_interrupts.clone();
        label = "No Label";
        // Backdates by the duration, so the timestamp marks the event's start.
        time_recorded = System.currentTimeMillis() - interrupts[interrupts.length-1];
    }

    public String getTimeRecorded() {

        String time_string = new Date(time_recorded).toString();
        // Characters 11 to 19 of Date.toString are the HH:mm:ss part, e.g. "Mon Jan 01 12:34:56
        // ..." gives "12:34:56".
        return time_string.substring(11,19);
    }

    public long getDuration() {
        return interrupts[interrupts.length-1];
    }

    public int getInterruptCount() {
        return interrupts.length / 2;
    }


    public void fillWithDummyData() {
        interrupts = new int[10];
        interrupts[0] = 100;
        for(int i=1; i<interrupts.length; i++) {
            interrupts[i] = interrupts[i-1]+100;
        }
    }
}
