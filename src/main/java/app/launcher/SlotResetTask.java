/*
 * Finishes stopping a slot after the delay set by destroyEntry. It cancels and drops the slot's
 * entry listeners, shows the stop overlay in the list and sets the slot's state to STATE_STOPPED.
 * It works on MidletHost's arrays directly through the package accessors, so its writes change the
 * host's own state.
 */
package app.launcher;

import java.util.TimerTask;

class SlotResetTask extends TimerTask {

    public SlotResetTask(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public void run() {
        // Listeners are cancelled in the order they were added; the Vector is then emptied and the
        // slot's cell set to null.
        if (MidletHost.getEntryListeners()[slotIndex] != null) {
            for (int listIndex = 0;
                 listIndex < MidletHost.getEntryListeners()[slotIndex].size();
                 listIndex++) {
                ((EntryListener) (MidletHost.getEntryListeners()[slotIndex].elementAt(listIndex))).cancel();
            }
            MidletHost.getEntryListeners()[slotIndex].removeAllElements();
            MidletHost.getEntryListeners()[slotIndex] = null;
        }

        // 4: stop overlay and stopped state
        MidletHost.getEntryList(MidletHost.instance).set(slotIndex,
                                   MidletHost.getEntryList(MidletHost.instance).getString(slotIndex),
                                   MidletHost.getEntryImage(slotIndex, MidletHost.IMAGE_STOPPED));

        // The state is written after the overlay, so until this line the slot still reads
        // STATE_STOPPING.
        MidletHost.getEntryStates()[slotIndex] = MidletHost.STATE_STOPPED;
    }

    /**
     * Slot whose listeners and list row this task resets; set once by the constructor.
     */
    int slotIndex;

}
