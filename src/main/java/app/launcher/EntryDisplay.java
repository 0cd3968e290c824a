package app.launcher;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The display of one entry slot. It remembers the slot's current screen
 * and shows it on the real display while the slot is the current entry.
 */
public class EntryDisplay {

    /** The command MidletHost.onBackCommand answers to. */
    public static Command backCommand;

    private static Display display;
    private static EntryDisplay[] entryScreens;

    private int slotIndex;
    private Displayable current;

    private EntryDisplay(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public static void setDisplay(Display aDisplay) {
        display = aDisplay;
    }

    public static void setEntryCount(int entryCount) {
        entryScreens = new EntryDisplay[entryCount];
    }

    /**
     * Returns the display of the slot being started, made at its first call.
     */
    public static EntryDisplay create(EntryMidlet midlet) {
        // Must run while the slot being started is MidletHost.currentEntry, and after
        // setEntryCount, or the array is missing or too short.
        int slotIndex = MidletHost.currentEntry;
        if (entryScreens[slotIndex] == null)
            entryScreens[slotIndex] = new EntryDisplay(slotIndex);
        return entryScreens[slotIndex];
    }

    public static EntryDisplay getEntryScreen(int slotIndex) {
        return entryScreens[slotIndex];
    }

    public static void releaseEntry(int slotIndex) {
        // The next create for this slot makes a new EntryDisplay, so the screen it remembered is
        // lost.
        entryScreens[slotIndex] = null;
    }

    public void setCurrent(Displayable displayable) {
        current = displayable;
        // A slot in the background only remembers the screen; show puts it on the real display
        // once the slot is in front again.
        if (MidletHost.currentEntry == slotIndex)
            display.setCurrent(displayable);
    }

    public Displayable getCurrent() {
        return current;
    }

    /**
     * Puts the slot's last screen back on the display.
     */
    public void show() {
        display.setCurrent(current);
    }

    public boolean vibrate(int duration) {
        // A slot that is not in front never vibrates and returns false, without asking the
        // display.
        return MidletHost.currentEntry == slotIndex && display.vibrate(duration);
    }
}
