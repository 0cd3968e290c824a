/*
 * Drives the entry end to end through the launcher and the emulator. The tests run in name order
 * and share the static host, list and canvas, so each test depends on the account, record stores
 * and screen that the earlier ones left. The first run goes from screen 49 to login screen 15. The
 * next test stores data and restarts to read it back, and the last three check the launcher's hot
 * key, force stop, and a Server record that empties the stores.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import app.launcher.EntryDisplay;
import app.launcher.Emulator;
import app.launcher.MidletHost;
import bcgz.core.Menu;
import bcgz.core.Settings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Roshan started from the launcher, as a new user starts it, and restarted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoshanTest {

    /**
     * host and list are set only by the first test, so a later test run alone finds them null.
     */
    private static MidletHost host;
    private static List list;
    private static MainCanvas canvas;

    /**
     * Polls for up to 100 steps of 50 ms (about 5 s) and calls Emulator.settle before asserting,
     * so a screen that never comes fails with a clear mismatch.
     */
    private static void waitFor(int screen) throws Exception {
        for (int i = 0; i < 100 && MainCanvas.screenId != screen; i++)
            Thread.sleep(50);
        Emulator.settle();
        assertEquals(screen, MainCanvas.screenId);
    }

    /** Waits for the screen: the launcher starts and resumes an entry on a thread of its own. */
    private static void shows(Object screen) throws Exception {
        for (int i = 0; i < 60 && Emulator.current() != screen; i++)
            Thread.sleep(50);
        assertSame(screen, Emulator.current());
    }

    private static void press(int gameAction) throws Exception {
        // The emulator presses raw key codes, so the game action is mapped through this canvas
        // first.
        Emulator.press(canvas.getKeyCode(gameAction));
    }

    private static void type(String text) throws Exception {
        // FIRE on the focused row is expected to open a text box, and the text is committed
        // through the canvas's private boxOkCommand, which is read by reflection.
        press(Canvas.FIRE);
        TextBox box = (TextBox) Emulator.current();
        box.setString(text);
        Emulator.command((Command) Emulator.field(canvas, "boxOkCommand"));
    }

    /** Starts the entry again, as after a restart of the suite. */
    private static void restart() throws Exception {
        // Static fields outlive a run, so the store handle and the screen id are cleared before
        // startApp runs again.
        Emulator.set(MainCanvas.class, "settingsStore", null);
        Emulator.enter(0);
        MainCanvas.screenId = 0;
        new Main().startApp();
        canvas = (MainCanvas) EntryDisplay.getEntryScreen(0).getCurrent();
    }

    @Test
    public void a_firstRunShowsTermsThenLogin() throws Exception {
        host = Emulator.start();
        list = (List) Emulator.field(host, "entryList");
        host.refreshList();
        list.setSelectedIndex(0, true);
        Emulator.command((Command) Emulator.field(host, "selectCommand"));
        waitFor(49);
        canvas = (MainCanvas) EntryDisplay.getEntryScreen(0).getCurrent();
        shows(canvas);
        assertEquals("Terms of Use", Strings.get(193));

        press(Canvas.FIRE);
        waitFor(15);
        assertEquals("1", MainCanvas.readRecordByName("25"));

        // logging in without a password is refused
        type("alice");
        // Two DOWN presses go past the empty password row to the button, so the user name stays
        // unstored and dialog 13 is pushed.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("", MainCanvas.accountStore.getString((short) 1));
        assertEquals(Strings.get(13), ((Menu) canvas.dialogStack.lastElement()).text);
        press(Canvas.FIRE);
        assertTrue(canvas.dialogStack.isEmpty());

        press(Canvas.UP);
        type("secret");
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("alice", MainCanvas.accountStore.getString((short) 1));
        // no server answers here: the login form shows why
        for (int i = 0; i < 100 && canvas.dialogStack.isEmpty(); i++)
            Thread.sleep(50);
        assertNull(canvas.loadingDialog);
        assertEquals(Strings.get(120), ((Menu) canvas.dialogStack.lastElement()).title);
        assertEquals(15, MainCanvas.screenId);
        press(Canvas.FIRE);
    }

    @Test
    public void b_restartReadsBackWhatWasStored() throws Exception {
        // Each step writes a different store, so the restart can prove that each one is read back.
        MainCanvas.appendSetting(18, 1);
        Settings pack = MainCanvas.languagePack;
        pack.addItem(new Menu((short) 361, "1"));
        pack.addItem(new Menu((short) 4, "Sign in"));
        assertTrue(canvas.saveLanguagePack(pack));
        Settings profile = new Settings();
        profile.addItem(new Menu((short) 1, "chat.example"));
        profile.addItem(new Menu((short) 2, 8133));
        MainCanvas.saveProfileSettings(profile);
        // Four traces are written, and after the restart three are expected, with the oldest one
        // missing.
        for (int i = 1; i <= 4; i++)
            MainCanvas.addCallTrace("trace" + i, false);
        assertTrue(MainCanvas.storeLoginPair(7, 99L));
        MainCanvas.updateSettings("page", "home");

        restart();
        waitFor(15);
        assertEquals("alice", canvas.currentForm.getValue(0));
        assertEquals(1, MainCanvas.queryState(18));
        assertEquals(0, MainCanvas.queryState(17));
        assertEquals("Sign in", Strings.get(4));
        assertEquals("chat.example", MainCanvas.cachedProfile.getString((short) 1));
        assertEquals(8133, MainCanvas.cachedProfile.getInt((short) 2).intValue());
        Vector traces = MainCanvas.loadCallTraces();
        assertEquals(3, traces.size());
        assertFalse(traces.contains("CT:0:trace1"));
        assertTrue(traces.contains("CT:0:trace4"));
        assertEquals("7", MainCanvas.storedUserId);
        assertEquals("home", MainCanvas.updateSettings("page", null));
        assertNull(MainCanvas.updateSettings("other", null));

        // another user's stored profile is not read
        MainCanvas.accountStore.addItem(new Menu((short) 1, "bob"));
        assertFalse(MainCanvas.verifyStoredAccount());
        assertEquals("127.0.0.1", MainCanvas.loadProfileSettings(false).getString((short) 1));
    }

    @Test
    public void c_hotKeyBringsTheListBackAndSelectResumes() throws Exception {
        host.refreshList();
        list.setSelectedIndex(0, true);
        Emulator.command((Command) Emulator.field(host, "selectCommand"));
        shows(canvas);

        Emulator.key(Canvas.KEY_STAR);
        shows(list);
        Emulator.command((Command) Emulator.field(host, "selectCommand"));
        shows(canvas);
    }

    @Test
    public void d_forceStopShowsStopOverlayAndCancelsTimers() throws Exception {
        Config.online = true;
        canvas.disconnect(true);
        // The timer is captured before the force stop so it can be tried afterwards.
        Timer timer = ((Config) Emulator.field(canvas, "config")).timer;
        host.refreshList();
        list.setSelectedIndex(0, true);
        Emulator.command((Command) Emulator.field(host, "forceStopCommand"));
        // The 2.3 s wait gives the launcher's own thread time to stop the entry, which is then
        // expected in state 4 with image column 4.
        Thread.sleep(2300);
        assertEquals(4, ((int[]) Emulator.field(MidletHost.class, "entryStates"))[0]);
        Object stopImage = ((Object[][]) Emulator.field(MidletHost.class, "entryImages"))[0][4];
        assertSame(stopImage, list.getImage(0));
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching fail
        // means the timer is still running.
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000L);
            fail("the entry's timer runs on");
        }catch(IllegalStateException expected) {
        }
    }

    @Test
    public void e_serverRecordClearsTheStores() throws Exception {
        // A record in store "Server" is expected to make the next start clear the stores, so the
        // start comes back to screen 49 with no record 25 and no traces.
        RecordStore server = MidletHost.openRecordStore("Server", true, -91, 1);
        server.addRecord(new byte[] {1}, 0, 1);
        server.closeRecordStore();
        restart();
        waitFor(49);
        assertNull(MainCanvas.readRecordByName("25"));
        assertEquals(0, MainCanvas.loadCallTraces().size());
    }
}
