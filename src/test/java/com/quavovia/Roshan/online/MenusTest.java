/*
 * Checks the options menus, forms and platform requests of the online client as the first test
 * account. The tests run in name order on one session that login opens and logout closes. A
 * listener on the emulator's messages keeps every text in asked, so a URL handed to
 * platformRequest can be checked later. Before each test, home marks the account verified, clears
 * layers and dialogs, and cancels any form left open unless screen 15 shows it.
 */
package com.quavovia.Roshan.online;

import static com.quavovia.Roshan.online.Online.*;
import static org.junit.Assert.*;

import app.launcher.Emulator;
import bcgz.core.ContactTree;
import bcgz.core.Menu;
import bcgz.core.Settings;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Roshan's menus, forms and platform requests, online as alice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /** What MicroEmulator was asked to handle through platformRequest. */
    private static final Vector asked = new Vector();

    @BeforeClass
    public static void login() throws Exception {
        Message.addListener((level, title, text, e) -> asked.addElement(text));
        start("alice", "alice123");
    }

    /** Back to the roster, whatever a failed test left on top. */
    @Before
    public void home() throws Exception {
        MainCanvas.accountVerified = true;
        canvas.clearLayers();
        canvas.dialogStack.removeAllElements();
        if (form() != null && MainCanvas.screenId != 15)
            command("cancelCommand");
    }

    @AfterClass
    public static void logout() throws Exception {
        stop();
    }

    private static boolean asked(String url) {
        // Matches the full message text the emulator gives for a platformRequest, so a URL counts
        // only when it was asked for in full.
        return asked.contains("MIDlet requests that the device handle the following URL: " + url);
    }

    /** Options on the roster's own row, then the entries with the labels. */
    private static void open(int... labels) throws Exception {
        canvas.connectionWorker.selectTab(canvas.connectionWorker.findTab(1));
        key(Canvas.KEY_NUM1);
        command("cmdOptions");
        for (int label : labels)
            choose(label);
    }

    /**
     * Matches an entry by its shown text, so the result depends on the strings loaded. It gives
     * null when no entry matches.
     */
    private static Menu entry(int label) {
        for (Object item : layer().items) {
            if (((Menu) item).text.equals(Strings.get(label)))
                return (Menu) item;
        }
        return null;
    }

    private static ContactTree form() {
        return canvas.currentForm;
    }

    private static int row(int label) {
        for (int i = 0; i < form().size(); i++) {
            if (Strings.get(label).equals(form().getLabel(i)))
                return i;
        }
        // fail throws, so the -1 is never returned.
        fail("no row " + Strings.get(label));
        return -1;
    }

    /** Types the text into the row through the text box. */
    private static void edit(int label, String text) throws Exception {
        // Steps up or down toward the row, at most nine presses, before editing it.
        for (int i = 0; i < 9 && form().getSelected() != row(label); i++)
            press(form().getSelected() > row(label) ? Canvas.UP : Canvas.DOWN);
        command("cmdEdit");
        type(text, "boxOkCommand");
        assertEquals(text, form().getValue(row(label)));
    }

    /** Goes down to the form's button and presses it. */
    private static void ok() throws Exception {
        for (int i = 0; i < 9 && form().getType(form().getSelected()) != ContactTree.TYPE_BUTTON; i++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    private static void selectRow(String name) throws Exception {
        canvas.connectionWorker.selectTab(canvas.connectionWorker.findTab(1));
        key(Canvas.KEY_NUM1);
        for (int i = 0; i < 9 && !name.equals(canvas.contactList.infoAt(canvas.contactList.index()).name); i++)
            press(Canvas.DOWN);
        assertEquals(name, canvas.contactList.infoAt(canvas.contactList.index()).name);
    }

    @Test
    public void a_menusOpenGoDownComeBackAndClose() throws Exception {
        // Options on the own row is expected to give menu type 51, with entry 145 second to last.
        // RIGHT on entry 288 opens type 54, and LEFT comes back to the very same layer object.
        open();
        Menu own = layer();
        assertEquals(51, own.menuType);
        int n = own.items.size();
        assertSame(entry(145), own.items.elementAt(n - 2));
        assertNotNull(entry(195));
        for (int i = 0; i < n && own.selected != own.items.indexOf(entry(288)); i++)
            press(Canvas.DOWN);
        press(Canvas.RIGHT);
        assertEquals(54, layer().menuType);
        assertEquals(Strings.get(288), layer().title);
        press(Canvas.LEFT);
        assertSame(own, layer());
        press(Canvas.FIRE);
        choose(183);
        assertEquals(3, canvas.blockedItems.size());
        assertEquals(Strings.get(183), layer().title);
        command("cancelCommand");
        assertNull(layer());
        assertEquals(10, MainCanvas.screenId);
    }

    @Test
    public void b_togglesAreKeptAfterLogOutAndRestart() throws Exception {
        // The sound state is read first so the test works from either state, and the shown value
        // must follow the flip.
        int sounds = MainCanvas.queryState(2);
        open(288, 302);
        assertEquals(1 - sounds, MainCanvas.queryState(2));
        assertEquals(Strings.get(sounds == 1 ? 221 : 223), entry(302).value);
        choose(183);
        choose(27);
        assertEquals(0, MainCanvas.accountStore.getInt((short) 5).intValue());
        assertEquals(Strings.get(221), entry(27).value);
        command("cancelCommand");

        // Entry 145 goes offline to screen 15. After the restart both values must come back from
        // storage, and they are then restored and saved before ok logs in again.
        open(145);
        assertEquals(15, MainCanvas.screenId);
        assertFalse(Config.online);
        restart();
        until(() -> MainCanvas.screenId == 15 && !((Boolean) Emulator.field(canvas, "initPending")));
        assertNull(canvas.loadingDialog);
        assertEquals(1 - sounds, MainCanvas.queryState(2));
        assertEquals(0, MainCanvas.accountStore.getInt((short) 5).intValue());

        MainCanvas.appendSetting(2, sounds);
        MainCanvas.accountStore.addItem(new Menu((short) 5, 1));
        MainCanvas.saveSettings();
        ok();
        until(() -> Config.online && MainCanvas.screenId == 10);
    }

    @Test
    public void c_refreshAsksForTheRoomsAgain() throws Exception {
        // The room counts go 4, then 10 after FIRE, 11 after FIRE on row 242, and back to 10 after
        // cmdRefresh with row 242 again at index 6.
        open(195, 194);
        assertEquals(55, MainCanvas.screenId);
        Menu rooms = canvas.chatRooms;
        until(() -> rooms.count() == 4);
        press(Canvas.FIRE);
        until(() -> rooms.count() == 10);
        for (int i = 0; i < 6; i++)
            press(Canvas.DOWN);
        assertEquals(Strings.get(242), rooms.findItem(rooms.selectedIndex()).text);
        press(Canvas.FIRE);
        until(() -> rooms.count() == 11);
        command("cmdRefresh");
        until(() -> rooms.count() == 10 && Strings.get(242).equals(rooms.findItem(6).text));
        assertEquals("Chess", rooms.findItem(1).text);
    }

    @Test
    public void d_addByUsernameSendsAContactRequest() throws Exception {
        // The second peer is logged in to receive the request. With the name row empty, OK stays
        // on screen 52. After the name is typed, packet 901 is expected with the sender in field
        // 57 and 2 in field 1.
        Peer erin = new Peer("erin", "erin123");
        open(128, 12, 15);
        assertEquals(52, MainCanvas.screenId);
        assertEquals(row(197), form().getSelected());
        ok();
        assertEquals(52, MainCanvas.screenId);
        edit(197, "erin");
        ok();
        assertEquals(10, MainCanvas.screenId);
        Settings request = erin.receive(901);
        assertEquals("alice", request.getString((short) 57));
        assertEquals(2, request.getInt((short) 1).intValue());
        assertNull(alert());
        erin.close();
    }

    @Test
    public void e_verifyAccountChecksTheNumberWithTheServer() throws Exception {
        // A wrong number must bring the mismatch alert and keep the flag false, and the right one
        // sets the flag with no alert.
        MainCanvas.accountVerified = false;
        open(158);
        assertEquals(23, MainCanvas.screenId);
        ok();
        assertEquals(23, MainCanvas.screenId);
        edit(201, "+15550199");
        ok();
        until(() -> alert() != null);
        assertEquals("The number does not match your account.", alert());
        assertFalse(MainCanvas.accountVerified);
        command("cancelCommand");
        open(158);
        edit(201, "+15550100");
        ok();
        until(() -> MainCanvas.accountVerified);
        assertNull(alert());
    }

    @Test
    public void f_callFormDialsThroughThePlatform() throws Exception {
        // The call form opens on screen 17 with the own number in row 201. OK with row 200 empty
        // asks the platform nothing, and after a number is typed the tel: URL is requested while
        // the form stays.
        open(44, 41);
        assertEquals(17, MainCanvas.screenId);
        assertEquals("", form().getValue(row(200)));
        assertEquals("15550100", form().getValue(row(201)));
        ok();
        assertEquals(17, MainCanvas.screenId);
        edit(200, "+15550102");
        ok();
        until(() -> asked("tel:+15550102"));
        assertFalse(asked("tel:"));
        assertEquals(17, MainCanvas.screenId);
        command("cancelCommand");
        assertEquals(10, MainCanvas.screenId);
    }

    @Test
    public void g_pageLinkOpensTheNativeBrowser() throws Exception {
        canvas.dispatchCommand("mig33:invokeNativeBrowser(http://127.0.0.1/)", null);
        until(() -> asked("http://127.0.0.1/"));
        assertNull(alert());
    }

    @Test
    public void h_selectionGoesByMenuTypeThenLabel() throws Exception {
        // On a contact's row Options gives menu type 1, and entry 41 then fills row 200 with that
        // contact's number.
        selectRow("bob");
        command("cmdOptions");
        assertEquals(1, layer().menuType);
        choose(41);
        assertEquals(17, MainCanvas.screenId);
        assertEquals("+15550101", form().getValue(row(200)));
        command("cancelCommand");

        open(190, 55);
        assertEquals(2, entry(130).state);
        choose(130);
        assertEquals(28, layer().menuType);
        assertEquals(3, canvas.blockedItems.size());
        command("cancelCommand");
    }

    @Test
    public void i_alertCallbackActsByItsKey() throws Exception {
        // While unverified, the call entries raise alert 7 instead of the form. Cancel drops both,
        // while cmdConfirm leads to screen 23 with the number row selected.
        MainCanvas.accountVerified = false;
        open(44, 41);
        assertEquals(Strings.get(7), alert());
        command("cancelCommand");
        assertNull(alert());
        assertNull(form());
        open(44, 41);
        command("cmdConfirm");
        assertNull(alert());
        assertEquals(23, MainCanvas.screenId);
        assertEquals(row(201), form().getSelected());
        MainCanvas.accountVerified = true;
        command("cancelCommand");
    }
}
