/*
 * Exercises media while logged in as the first test account, using the Online helpers: emoticons,
 * pages with links and commands, the image cache and its eviction, the camera probe, sounds,
 * keyword matching and URL resolution. The tests run in name order on one session opened in login
 * and closed in logout. The cache test stops the session and starts it again, and later tests rely
 * on the tab and the settings that earlier ones left.
 */
package com.quavovia.Roshan.online;

import static com.quavovia.Roshan.online.Online.*;
import static org.junit.Assert.*;

import app.launcher.Emulator;
import app.launcher.MidletHost;
import bcgz.core.ChatItem;
import bcgz.core.ContactInfo;
import bcgz.core.Menu;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Roshan's media as alice: emoticons, pages, the image cache, the camera probe, sounds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {

    @BeforeClass
    public static void login() throws Exception {
        start("alice", "alice123");
    }

    @AfterClass
    public static void logout() throws Exception {
        stop();
    }

    private static ChatItem page() {
        // The chat item at connectionWorker.current is the tab on show.
        return canvas.connectionWorker.chatAt(canvas.connectionWorker.current);
    }

    /** Waits for the page on show to have the title and its images. */
    private static void loaded(String title) throws Exception {
        until(() -> page() != null && title.equals(page().title) && Emulator.field(page(), "fetch") == null);
    }

    /** Opens the menus from the user's own row of the roster. */
    private static void menu(int... labels) throws Exception {
        // Any open layer is cancelled first. Tab 0 and key 1 then select the user's own row before
        // Options opens, and each label is chosen in turn down the menu tree.
        if (layer() != null)
            command("cancelCommand");
        canvas.connectionWorker.selectTab(0);
        key(Canvas.KEY_NUM1);
        command("cmdOptions");
        for (int label : labels)
            choose(label);
    }

    /**
     * Takes the first declared method with the name, so overloads are not told apart, and args
     * must match its parameters or invoke throws.
     */
    private static Object invoke(String name, Object... args) throws Exception {
        for (Method m : MainCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int stores(String prefix) {
        // A null list of store names counts as zero.
        String[] names = MidletHost.listRecordStores(-91, 1);
        int n = 0;
        for (int i = 0; names != null && i < names.length; i++)
            n += names[i].startsWith(prefix) ? 1 : 0;
        return n;
    }

    private static boolean drawnWithImage(Menu line) {
        for (Object row : line.items)
            for (Object piece : ((Menu) row).items)
                if (piece instanceof Image)
                    return true;
        return false;
    }

    @Test
    public void a_emoticonsArriveAreInsertedSentDrawnAndKept() throws Exception {
        // Waits for four palette entries with the fourth one's image loaded before the insert
        // below picks an emoticon by moving RIGHT.
        until(() -> canvas.palette.items.size() == 4 && ((Menu) canvas.palette.items.elementAt(3)).image != null);
        Peer bob = new Peer("bob", "bob123");
        key(Canvas.KEY_NUM1);
        for (int i = 0; i < 9 && !"bob".equals(canvas.contactList.infoAt(canvas.contactList.index()).name); i++)
            press(Canvas.DOWN);
        ContactInfo row = canvas.contactList.infoAt(canvas.contactList.index());
        // The chat with the peer opens only once the row's nameType is 1.
        until(() -> row.nameType == 1);
        press(Canvas.FIRE);
        choose(237);
        command("cmdReply");
        command("cmdEmoticons");
        assertEquals(7, MainCanvas.screenId);
        press(Canvas.RIGHT);
        command("cmdInsert");
        assertEquals(":(", ((TextBox) Emulator.current()).getString());
        command("cmdSend");
        // The peer must get the text in field 5 of packet type 500. The user's own line must keep
        // the code as its key and later draw an image for it.
        assertEquals(":(", bob.receive(500).getString((short) 5));
        Menu line = (Menu) tab().items.lastElement();
        assertEquals(":(", line.key);
        until(() -> drawnWithImage(line));
        assertNotNull(canvas.getItem(":(").image);
        bob.close();

        canvas.logout();
        // The restart and the checks run inside a block synchronized on server, and the emoticons
        // are expected to be present there. Online screen 10 is awaited only after the block ends.
        synchronized (server) {
            restart();
            until(() -> canvas.palette != null);
            assertNotNull(Strings.lookupItem(":-("));
            assertNotNull(canvas.getItem(";)").image);
        }
        until(() -> Config.online && MainCanvas.screenId == 10);
    }

    @Test
    public void b_pagesOpenFollowLinksGoBackAndRunCommands() throws Exception {
        canvas.connectionWorker.selectTab(canvas.connectionWorker.findTab(8));
        until(() -> canvas.chatRooms.count() >= 4);
        key(Canvas.KEY_NUM1);
        for (int i = 0; i < 9 && !"News".equals(canvas.chatRooms.findItem(canvas.chatRooms.selectedIndex()).text); i++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(7, canvas.connectionWorker.typeAt(canvas.connectionWorker.current));
        loaded("News");
        StringBuilder text = new StringBuilder();
        boolean image = false;
        // Joins each piece's text, read by reflection, and notes whether any piece has an image.
        for (Object piece : (Vector) Emulator.field(page(), "pieces")) {
            text.append(' ').append(Emulator.field(piece, "text"));
            image |= Emulator.field(piece, "image") != null;
        }
        assertTrue(text.toString(), text.indexOf("Jazz & Classical") > 0 && text.indexOf("Say \"hi\" in the Lobby <3") > 0);
        assertTrue(image);
        assertTrue(((Vector) Emulator.field(page(), "links")).elementAt(0).toString().endsWith("/index.html"));

        // Following the link makes entries count 2, and cmdReturn back to News makes it count 1.
        press(Canvas.DOWN);
        assertTrue(page().linkFocused);
        press(Canvas.FIRE);
        loaded("Roshan home");
        assertEquals(2, page().entries.size());
        command("cmdReturn");
        loaded("News");
        assertEquals(1, page().entries.size());

        press(Canvas.DOWN);
        press(Canvas.FIRE);
        loaded("Roshan home");
        // Two more DOWN presses reach a link whose command opens the chat of type 4 named Chess.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        until(() -> canvas.connectionWorker.findChat(4, "Chess") != -1 && "Chess".equals(tab().title));
    }

    @Test
    public void c_imagesAreFetchedOnceAndClearCacheEmptiesTheCache() throws Exception {
        for (int i = 0; i < 2; i++) {
            canvas.openUrl(MainCanvas.homeUrl, null, true, true, null);
            loaded("Roshan home");
        }
        // The home page is opened twice, but logo.png must be requested from the server only once.
        assertEquals(1, server.requests("logo.png"));
        assertFalse(MainCanvas.imageCache.isEmpty());

        // Entries 288 then 57 are expected to go offline and remove the stores starting with i, 40
        // and emoticons. The finally block logs in again so that later tests still have a session.
        try {
            menu(288, 57);
            until(() -> !Config.online && MainCanvas.imageCache.isEmpty());
            assertEquals(0, stores("i") + stores("40") + stores("emoticons"));
        } finally {
            stop();
            start("alice", "alice123");
        }
    }

    @Test
    public void d_detectCameraEndsWithNoSizeAndPhotoSizeKeepsAuto() throws Exception {
        MainCanvas.appendSetting(8, 5);
        menu(288, 48, 51);
        // The probe ends with probeIndex 9 and setting 9 at 1, and each of the eight size entries
        // after the first is expected in state 2.
        until(() -> !(Boolean) Emulator.field(canvas, "probingCamera") && canvas.activeForm == null);
        assertEquals(9, Emulator.field(canvas, "probeIndex"));
        assertEquals(1, MainCanvas.queryState(9));
        assertEquals(Strings.get(48), layer().title);
        choose(50);
        assertEquals(9, layer().items.size());
        for (int i = 1; i < 9; i++)
            assertEquals(2, ((Menu) layer().items.elementAt(i)).state);
        choose(49);
        assertEquals(0, MainCanvas.queryState(8));
    }

    @Test
    public void e_serverSoundsPlayOnlyWithSoundsOn() throws Exception {
        // Setting 2 starts at 1, so the toggle sets it to 0. A sound sent then must not create a
        // player, and the alert sent after it shows that the sound was handled.
        MainCanvas.appendSetting(2, 1);
        menu(288, 302);
        assertEquals(0, MainCanvas.queryState(2));
        command("cancelCommand");
        server.sound("alice");
        server.alert("alice", "after the sound", null);
        until(() -> "after the sound".equals(alert()));
        assertNull(Emulator.field(canvas, "soundPlayer"));
        command("cmdClose");

        menu(288, 302);
        assertEquals(1, MainCanvas.queryState(2));
        server.sound("alice");
        until(() -> Emulator.field(canvas, "soundPlayer") instanceof Menu);
        command("cancelCommand");
    }

    /** The server's hot words have a doubled space: no empty keyword stops the search. */
    @Test(timeout = 10000)
    public void f_keywordsAreFoundHotAndColdEachOnce() throws Exception {
        // Here each keyword found comes back once, in order of first appearance, joined by spaces.
        // A non-null second argument goes in front of the result, and text with no keyword gives
        // null.
        assertEquals(":) :P :(", invoke("matchKeywords", "a :) b:P :) c :(", null));
        assertEquals("x :D", invoke("matchKeywords", "so :D", "x"));
        assertNull(invoke("matchKeywords", "no keys : ) here", null));
    }

    @Test
    public void g_evictionDropsTheOldestHalf() throws Exception {
        // One PNG is stored four times, 5 ms apart, so the ages differ. Reading k1 is expected to
        // count as a use, so eviction keeps k1 and k4 and drops k2 and k3 from the map, the image
        // stores and index store 40.
        Strings.clearImageCache();
        byte[] png = Files.readAllBytes(new File("stubs/server/emoticons/smile.png").toPath());
        for (int i = 1; i <= 4; i++) {
            assertTrue(canvas.cacheImage("k" + i, png));
            Thread.sleep(5);
        }
        assertNotNull(MainCanvas.loadCachedImage("k1", false));
        invoke("evictOldestRecords");
        assertEquals(2, MainCanvas.imageCache.size());
        assertTrue(MainCanvas.imageCache.containsKey(MainCanvas.toHttpUrl("k1")));
        assertTrue(MainCanvas.imageCache.containsKey(MainCanvas.toHttpUrl("k4")));
        assertEquals(2, stores("i"));
        RecordStore index = MidletHost.openRecordStore("40", false, -91, 1);
        assertEquals(2, index.getNumRecords());
        index.closeRecordStore();
        assertNull(MainCanvas.loadCachedImage("k2", false));
    }

    @Test
    public void h_relativeUrlsResolveAgainstTheBase() {
        // A relative name replaces the last path segment, and a leading slash replaces the whole
        // path. A base with no path takes the name after a slash, and absolute or command URLs
        // pass through unchanged.
        assertEquals("http://h:80/d/b.html", Strings.resolveUrl("b.html", "http://h:80/d/a.html"));
        assertEquals("http://h:80/b.html", Strings.resolveUrl("/b.html", "http://h:80/d/a.html"));
        assertEquals("http://h:80/b.html", Strings.resolveUrl("b.html", "http://h:80"));
        assertEquals("http://x/y", Strings.resolveUrl("http://x/y", "http://h/"));
        assertEquals("mig33:close()", Strings.resolveUrl("mig33:close()", "http://h/d/"));
    }

    @Test
    public void i_mig33CommandsAreParsedByName() throws Exception {
        canvas.connectionWorker.selectTab(0);
        // focusTab(2) is expected to select the tab of type 8 and show screen 55. An unknown
        // command name changes no tab, screen or layer.
        canvas.dispatchCommand("mig33:focusTab(2)", null);
        assertEquals(canvas.connectionWorker.findTab(8), canvas.connectionWorker.current);
        assertEquals(55, MainCanvas.screenId);
        int tabs = canvas.connectionWorker.items.size();
        canvas.dispatchCommand("mig33:noSuchThing(1)", null);
        assertEquals(55, MainCanvas.screenId);
        assertEquals(tabs, canvas.connectionWorker.items.size());
        assertNull(layer());
    }
}
