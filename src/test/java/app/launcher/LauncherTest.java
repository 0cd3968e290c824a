/*
 * Starts the suite once through Emulator and, before each test, refreshes the launcher list and
 * selects its first entry. Tests then fire the host's private commands by name, key codes and
 * static calls, and check screens, saved options, entry states, prefixed record stores and
 * resources, lights, cleanup and hot-key timing. MidletHost's statics live on across tests because
 * the emulator starts only once per run, so tests that change entry names, states or delays put
 * them back before they return.
 */
package app.launcher;

import static org.junit.Assert.*;

import bundled.first.SponsorScreen;
import bundled.first.com.projectgoth.Roshan.GZ;
import bundled.fourth.Ucp;
import com.motorola.multimedia.Lighting;
import com.samsung.util.LCDLight;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The launcher's jobs, driven through the suite as unnamed.M starts it. */
public class LauncherTest {

    private MidletHost host;
    private List list;

    /**
     * Emulator.start only boots the device on its first call, so later calls just wait for the
     * running host; selecting index 0 makes every command act on the Roshan entry.
     */
    @Before
    public void start() throws Exception {
        host = Emulator.start();
        host.refreshList();
        list = MidletHost.getEntryList(host);
        list.setSelectedIndex(0, true);
    }

    /**
     * Reads the private Command field by name and hands it straight to the host's commandAction
     * with the list as the source screen.
     */
    private void command(String name) throws Exception {
        host.commandAction((Command) Emulator.field(host, name), list);
    }

    @Test
    public void listShowsEntriesWithLabels() throws Exception {
        assertSame(list, Emulator.current());
        assertEquals(1, list.size());
        assertEquals("Roshan", list.getString(0));
        assertNotNull(list.getImage(0));
        assertEquals("Start", ((Command) Emulator.field(host, "selectCommand")).getLabel());
        // Index 24 of the host's label table must hold the error prefix.
        assertEquals("Error: ", ((String[]) Emulator.field(host, "labels"))[24]);
        assertEquals("1.0", MidletHost.version);
    }

    @Test
    public void optionsAreSavedAndCancelled() throws Exception {
        command("loadOptionsCommand");
        Form form = (Form) Emulator.current();
        TextField idField = (TextField) Emulator.field(host, "idField");
        TextField delayField = (TextField) Emulator.field(host, "delayField");
        assertEquals("42", idField.getString());
        assertEquals("800", delayField.getString());

        // A blank id field must not clear the hot key: the read-back below still expects 42.
        idField.setString("");
        delayField.setString("1500");
        ((ChoiceGroup) Emulator.field(host, "modeGroup")).setSelectedIndex(2, true);
        ((ChoiceGroup) Emulator.field(host, "flagsGroup")).setSelectedIndex(1, true);
        command("saveOptionsCommand");
        assertSame(list, Emulator.current());

        // what a restart of the suite reads back
        OptionsStore store = new OptionsStore(100);
        store.open("multime_options");
        EntryOptions read = new EntryOptions();
        store.read(0, read);
        assertEquals(1, store.size());
        assertEquals(42, read.keyCode);
        assertEquals(1500, read.delay);
        assertEquals(2, read.mode);
        assertTrue(read.flags[1]);
        assertFalse(read.flags[0]);

        // Cancel must discard the edited delay of 99, leaving 1500, and the options form object is
        // kept for reuse.
        command("loadOptionsCommand");
        delayField.setString("99");
        command("cancelCommand");
        assertSame(list, Emulator.current());
        assertEquals(1500, MidletHost.entries[0].delay);
        assertSame(form, Emulator.field(host, "settingsForm"));
    }

    /** An entry whose start waits for the test, then fails. */
    public static class Failing extends EntryMidlet {
        static final Object gate = new Object();
        static boolean entered, finished;

        /**
         * Blocks on gate for up to 2000 ms so the test can see that start runs on another thread,
         * then throws so the launcher takes the failed-start path.
         */
        protected void startApp() throws MIDletStateChangeException {
            synchronized (gate) {
                entered = true;
                try {
                    gate.wait(2000);
                }catch(InterruptedException e) {
                }
                finished = true;
            }
            throw new MIDletStateChangeException("broken");
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void startRunsBesideTheListAndAFailedStartMayBeRetried() throws Exception {
        // The name array and the state array are the host's live tables, so writing names[0] makes
        // selectCommand load Failing instead of Roshan.
        String[] names = (String[]) Emulator.field(MidletHost.class, "entryClassNames");
        int[] states = MidletHost.getEntryStates();
        String roshan = names[0];
        names[0] = Failing.class.getName();
        try {
            command("selectCommand");
            for (int i = 0; i < 100 && !Failing.entered; i++)
                Thread.sleep(20);
            // While the test holds gate, Failing must have entered start but not finished, which
            // is only possible if start runs beside the test's thread; notify then lets it throw.
            synchronized (Failing.gate) {
                assertTrue(Failing.entered);
                assertFalse(Failing.finished);
                Failing.gate.notify();
            }
            // The test treats 3 as the state while starting; after the failure the state must fall
            // back to 0, so the entry can be started again, and an Alert must show.
            for (int i = 0; i < 100 && states[0] == 3; i++)
                Thread.sleep(20);
            assertEquals(0, states[0]);
            assertTrue(Emulator.current() instanceof Alert);
        } finally {
            names[0] = roshan;
            states[0] = 0;
        }
    }

    @Test
    public void getIdTakesTheNextKey() throws Exception {
        command("loadOptionsCommand");
        TextField idField = (TextField) Emulator.field(host, "idField");
        // The settings command from the id field opens a key catcher; the next key, 35, becomes
        // the id and the options form returns.
        host.commandAction((Command) Emulator.field(host, "settingsCommand"), idField);
        assertTrue(Emulator.current() instanceof SettingsHandler);
        Emulator.key(35);
        assertSame(Emulator.field(host, "settingsForm"), Emulator.current());
        assertEquals("35", idField.getString());
    }

    @Test
    public void menuScreenReturnsToList() throws Exception {
        command("menuCommand");
        assertTrue(Emulator.current() instanceof MenuScreen);
        Emulator.key(53);
        assertSame(list, Emulator.current());
    }

    @Test
    public void entryStoresAndResourcesArePrefixed() throws Exception {
        // The store prefix is the two ids in hexadecimal: -91 gives "-5b" and 18 gives "12", so
        // "prefs" for 18 and 3 becomes "12/3/prefs".
        assertEquals("-5b/1/prefs", MidletHost.storeNameFor("prefs", -91, 1));
        assertEquals("12/3/prefs", MidletHost.storeNameFor("prefs", 18, 3));
        assertEquals("/0/icon.png", MidletHost.withEntryPrefix("/icon.png", 0));
        assertEquals("/0/icon.png", MidletHost.withEntryPrefix("icon.png", 0));

        MidletHost.openRecordStore("prefs", true, 18, 3).closeRecordStore();
        MidletHost.openRecordStoreWithFlags("flags", true, RecordStore.AUTHMODE_PRIVATE, true, 18, 3)
                  .closeRecordStore();
        // A store opened without the prefix must not appear in entry 18/3's list, which shows
        // names without their prefix.
        RecordStore.openRecordStore("prefs", true).closeRecordStore();
        Vector names = new Vector();
        String[] stores = MidletHost.listRecordStores(18, 3);
        for (int i = 0; i < stores.length; i++)
            names.addElement(stores[i]);
        assertTrue(names.contains("prefs"));
        assertTrue(names.contains("flags"));
        assertFalse(names.contains("multime_options"));
        MidletHost.deleteRecordStore("prefs", 18, 3);
        MidletHost.deleteRecordStore("flags", 18, 3);
        // Once an entry's last store is deleted, listing returns null rather than an empty array,
        // and so does an entry that never had stores.
        assertNull(MidletHost.listRecordStores(18, 3));
        assertNull(MidletHost.listRecordStores(18, 4));

        InputStream in = MidletHost.getEntryResource(getClass(), "icon.png", -91, 1);
        assertNotNull(in);
        in.close();
        assertNotNull(MidletHost.createImageFor("/icon.png", -91, 1));
        assertSame(MidletHost.class, MidletHost.loadEntryClass("app.launcher.MidletHost", -91, 1));
        // The catch takes Throwable, so the AssertionError from fail() is caught too and then
        // fails the instanceof check.
        try {
            MidletHost.loadEntryClass("NoSuchClass", -91, 1);
            fail();
        }catch(Throwable expected) {
            assertTrue(expected instanceof ClassNotFoundException);
        }
    }

    @Test
    public void lightsOnlyForTheCurrentEntry() throws Exception {
        // Lighting calls are ignored while no entry is current; once entry 0 is current they
        // apply, and a light id of 2 leaves brightness 70 untouched.
        Lighting.on = false;
        MidletHost.backlightOn(-91, 1);
        assertFalse(Lighting.on);
        host.setCurrentEntry(0);
        MidletHost.backlightOn(-91, 1);
        MidletHost.lcdLightOn(70, -91, 1);
        assertTrue(Lighting.on);
        assertEquals(70, LCDLight.brightness);
        MidletHost.lcdLightOff(-91, 2);
        assertEquals(70, LCDLight.brightness);
        MidletHost.lcdLightOff(-91, 1);
        assertEquals(0, LCDLight.brightness);
    }

    @Test
    public void cleanupResetsTheSelectedClass() {
        GZ.instance = "gz";
        SponsorScreen.instance = "sponsor";
        Ucp.instance = "ucp";
        // The calls with 0x4AA5, 0, 9 and 0x4AA4, 3, 5 must clear neither screen: the class
        // cleared depends on all three arguments together.
        CleanupDispatcher.dispatchCleanup(0x4AA5, 0, 1);
        CleanupDispatcher.dispatchCleanup(0x4AA5, 0, 9);
        CleanupDispatcher.dispatchCleanup(0x4AA4, 3, 5);
        assertNull(GZ.instance);
        assertEquals("sponsor", SponsorScreen.instance);
        assertEquals("ucp", Ucp.instance);
        CleanupDispatcher.dispatchCleanup(0x4AA5, 3, 5);
        assertNull(Ucp.instance);
    }

    static class Keys implements KeyTarget {
        /**
         * Records each key event in order as p, r or u plus the code, so whether and when a key
         * reached the entry can be compared as one string.
         */
        StringBuffer log = new StringBuffer();

        public void pressKey(int keyCode) {
            log.append("p" + keyCode + " ");
        }

        public void repeatKey(int keyCode) {
            log.append("r" + keyCode + " ");
        }

        public void releaseKey(int keyCode) {
            log.append("u" + keyCode + " ");
        }
    }

    @Test
    public void hotKeyIsHeldBackForItsDelay() throws Exception {
        host.setCurrentEntry(0);
        MidletHost.currentOptions = MidletHost.entries[0];
        MidletHost.entries[0].delay = 300;
        Keys keys = new Keys();

        // Key 50 is not the hot key, so press, repeat and release pass straight through.
        MidletHost.requestLight(keys, 50);
        MidletHost.releaseLight(keys, 50);
        MidletHost.cancelLightTask(keys, 50);
        assertEquals("p50 r50 u50 ", keys.log.toString());

        // a short press of the hot key reaches the entry on release
        keys.log.setLength(0);
        // Hot key 42 is held back: nothing is delivered on release, and cancelling the task before
        // the 300 ms delay delivers press and release together, with entry 0 still current.
        MidletHost.requestLight(keys, 42);
        MidletHost.releaseLight(keys, 42);
        assertEquals("", keys.log.toString());
        MidletHost.cancelLightTask(keys, 42);
        assertEquals("p42 u42 ", keys.log.toString());
        assertEquals(0, MidletHost.currentEntry);

        // held for the delay, it brings the list back
        keys.log.setLength(0);
        MidletHost.requestLight(keys, 42);
        // Held 600 ms, twice the delay, the task ends on its own, no entry is current, the list is
        // shown, and no key event ever reaches the entry.
        Thread.sleep(600);
        assertNull(MidletHost.getLightTask());
        assertEquals(-1, MidletHost.currentEntry);
        assertSame(list, Emulator.current());
        MidletHost.cancelLightTask(keys, 42);
        assertEquals("", keys.log.toString());
        // Puts back the default delay of 800 that the options test expects.
        MidletHost.entries[0].delay = 800;
    }
}
