/*
 * Drives Roshan end to end against the local server set up by Online, logged in as alice, with
 * Peer sockets acting as bob, carol and the other side of each exchange. The tests run in name
 * order and share one login, so each one starts from the screen, tab and settings the one before
 * it left behind; renaming or reordering them changes what they see. Roshan is worked only through
 * key presses, commands and menu choices on the canvas. Every wait goes through until, which polls
 * canvas or static state and asserts after about five seconds.
 */
package com.quavovia.Roshan.online;

import static com.quavovia.Roshan.online.Online.*;
import static org.junit.Assert.*;

import app.launcher.Emulator;
import bcgz.core.ContactInfo;
import bcgz.core.Menu;
import bcgz.core.Settings;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Roshan online as alice, with bob and carol beside her: the jobs of the connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * Runs once for the whole class; start returns only after Roshan is online on screen 10.
     */
    @BeforeClass
    public static void login() throws Exception {
        start("alice", "alice123");
    }

    @AfterClass
    public static void logout() throws Exception {
        stop();
    }

    /**
     * Builds a packet of the given type with a single item: a String value is added as text, and
     * anything else is cast to Integer, so passing any other type throws ClassCastException.
     * Example: packet(703, 4, "Chess") gives a type 703 packet whose key 4 holds "Chess".
     */
    private static Settings packet(int type, int key, Object value) {
        Settings packet = new Settings((short) type);
        if (value instanceof String)
            packet.addItem(new Menu((short) key, (String) value));
        else
            packet.addItem(new Menu((short) key, ((Integer) value).intValue()));
        return packet;
    }

    /** The roster row of the user, selected. */
    private static ContactInfo select(String name) throws Exception {
        // KEY_NUM1 moves the selection to the first row, as test b checks. The loop then steps
        // down at most size rows, comparing the selected row's name each time, so it stops before
        // it can wrap. It returns the row while it is still selected, so a following FIRE acts on
        // it.
        key(Canvas.KEY_NUM1);
        for (int i = 0; i < canvas.contactList.size(); i++) {
            if (name.equals(canvas.contactList.infoAt(canvas.contactList.index()).name))
                return canvas.contactList.infoAt(canvas.contactList.index());
            press(Canvas.DOWN);
        }
        fail("no row " + name);
        return null;
    }

    /**
     * Uses >= rather than == so that a line arriving late, or an extra line, still ends the wait.
     */
    private static Callable lines(final Menu chat, final int count) {
        return new Callable() {
            public Object call() {
                return Boolean.valueOf(chat.items.size() >= count);
            }
        };
    }

    /**
     * Throws on an empty chat, so call it only after waiting with lines.
     */
    private static String lastLine(Menu chat) {
        return ((Menu) chat.items.lastElement()).text;
    }

    @Test
    public void a_wrongPasswordShowsTheServersErrorThenLoginShowsTheRoster() throws Exception {
        // Logs out of the session start opened. Down, cmdEdit and type fill the row below the
        // first with a wrong password, and Down then FIRE submits it.
        canvas.logout();
        assertEquals(15, MainCanvas.screenId);
        press(Canvas.DOWN);
        command("cmdEdit");
        type("nope", "boxOkCommand");
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(alert() != null);
            }
        });
        assertEquals("Incorrect username or password.", alert());
        assertEquals(15, MainCanvas.screenId);
        assertFalse(Config.online);

        // Closes the alert, goes back up to the same row and submits the right password the same
        // way.
        command("cancelCommand");
        press(Canvas.UP);
        command("cmdEdit");
        type("alice123", "boxOkCommand");
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        // More than five rows means the roster has loaded, not just its first rows.
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.screenId == 10 && canvas.contactList.size() > 5);
            }
        });
        assertEquals(1, canvas.connectionWorker.typeAt(canvas.connectionWorker.current));
        assertEquals(8, canvas.contactList.infoAt(0).type);
        assertEquals("Friends", canvas.contactList.infoAt(1).title);
        assertEquals("Bob Builder", canvas.contactList.infoAt(2).displayName);
    }

    @Test
    public void b_rosterFollowsPresenceGroupsAndKeys() throws Exception {
        // The row object is fetched once and then polled, so presence changes must update that
        // same ContactInfo in place: bob goes from 99 to 1 when his socket logs in, and back to 99
        // when it closes.
        final ContactInfo bob = select("bob");
        assertEquals(99, bob.nameType);
        Peer peer = new Peer("bob", "bob123");
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(bob.nameType == 1);
            }
        });
        peer.close();
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(bob.nameType == 99);
            }
        });

        // From bob's row, Up reaches the group row above it (type 0). FIRE collapses it, hiding
        // two rows, and a second FIRE restores the count.
        int rows = canvas.contactList.size();
        press(Canvas.UP);
        assertEquals(0, canvas.contactList.infoAt(canvas.contactList.index()).type);
        press(Canvas.FIRE);
        assertEquals(rows - 2, canvas.contactList.size());
        press(Canvas.FIRE);
        assertEquals(rows, canvas.contactList.size());

        // KEY_NUM7 jumps to the last row. Turning the filter on leaves three rows, and it is
        // switched off again so later tests see the full list.
        key(Canvas.KEY_NUM7);
        assertEquals(rows - 1, canvas.contactList.index());
        key(Canvas.KEY_NUM1);
        assertEquals(0, canvas.contactList.index());
        canvas.contactList.filterOn = true;
        assertEquals(3, canvas.contactList.size());
        canvas.contactList.filterOn = false;
    }

    @Test
    public void c_privateChatsGoBothWaysInTheirTabs() throws Exception {
        // The condition calls select, so every poll presses keys and leaves bob's row selected for
        // the FIRE below.
        Peer bob = new Peer("bob", "bob123");
        until(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(select("bob").nameType == 1);
            }
        });
        press(Canvas.FIRE);
        choose(237);
        assertEquals(6, MainCanvas.screenId);
        final Menu chat = tab();
        assertEquals("bob", chat.title);

        // bob's copy of the message arrives as type 500, with the text at key 4 and the sender at
        // key 10.
        press(Canvas.FIRE);
        type("Hi bob", "cmdSend");
        Settings sent = bob.receive(500);
        assertEquals("Hi bob", sent.getString((short) 4));
        assertEquals("alice", sent.getString((short) 10));

        // The reply is addressed to alice by key 2. The chat then holds two lines: alice's own and
        // bob's.
        Settings answer = packet(500, 1, new Integer(1));
        answer.addItem(new Menu((short) 2, "alice"));
        answer.addItem(new Menu((short) 4, "Hello alice"));
        bob.send(answer);
        until(lines(chat, 2));
        assertEquals("Hello alice", lastLine(chat));

        // carol sends the same packet with a second key 4 item added. Her tab's last line is
        // expected to read "It's carol".
        Peer carol = new Peer("carol", "carol123");
        answer.addItem(new Menu((short) 4, "It's carol"));
        carol.send(answer);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.connectionWorker.findChat(3, "carol") != -1);
            }
        });
        // An incoming chat does not change the current tab; it only adds one unread entry to the
        // open-chats menu.
        assertSame(chat, tab());
        Menu open = canvas.connectionWorker.openChatsMenu();
        assertEquals(1, open.countUnread());

        // KEY_POUND opens the open-chats menu (menuType 47) with both chats. Picking carol
        // switches to her tab and clears the unread count.
        key(Canvas.KEY_POUND);
        assertEquals(47, layer().menuType);
        assertEquals(2, layer().items.size());
        choose("carol");
        assertEquals("carol", tab().title);
        assertEquals("It's carol", lastLine(tab()));
        assertEquals(0, canvas.connectionWorker.openChatsMenu().countUnread());

        // LEFT and RIGHT move between tabs. Option 75 closes carol's chat, after which findChat no
        // longer finds it.
        press(Canvas.LEFT);
        assertSame(chat, tab());
        press(Canvas.RIGHT);
        command("cmdOptions");
        choose(75);
        assertEquals(-1, canvas.connectionWorker.findChat(3, "carol"));
        bob.close();
        carol.close();
    }

    /** Selects the rooms tab's row with the text. */
    private static Menu row(String text) throws Exception {
        // Does the same walk as select, but over the rooms tab's menu.
        Menu rooms = canvas.chatRooms;
        key(Canvas.KEY_NUM1);
        for (int i = 0; i < rooms.count(); i++) {
            if (text.equals(rooms.findItem(rooms.selectedIndex()).text))
                return rooms.findItem(rooms.selectedIndex());
            press(Canvas.DOWN);
        }
        fail("no row " + text);
        return null;
    }

    @Test
    public void d_roomsListJoinTalkAndLeave() throws Exception {
        // The rooms list first shows four entries. Opening Games brings the count to ten, with the
        // Strings 242 entry at index 6; firing that entry adds one more, Bridge, at index 7.
        canvas.connectionWorker.selectTab(canvas.connectionWorker.findTab(8));
        assertEquals(55, MainCanvas.screenId);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.chatRooms.count() == 4);
            }
        });
        row("Games");
        press(Canvas.FIRE);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.chatRooms.count() == 10);
            }
        });
        assertEquals(Strings.get(242), canvas.chatRooms.findItem(6).text);
        row(Strings.get(242));
        press(Canvas.FIRE);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.chatRooms.count() == 11);
            }
        });
        assertEquals("Bridge", canvas.chatRooms.findItem(7).text);

        // bob joins Chess with a type 703 packet. The reply holds the room id at key 1, which his
        // room message below must carry at key 3.
        Peer bob = new Peer("bob", "bob123");
        Settings join = packet(703, 4, "Chess");
        bob.send(join);
        final int id = bob.receive(703).getInt((short) 1).intValue();
        row("Chess");
        press(Canvas.FIRE);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.screenId == 6);
            }
        });
        final Menu room = tab();
        assertEquals("Chess", room.title);
        assertEquals(3, room.listKind());
        assertEquals("alice has entered.", bob.receive(500).getString((short) 4));

        // A type 500 packet with 3 at key 1 addresses the room rather than a user.
        Settings said = packet(500, 1, new Integer(3));
        said.addItem(new Menu((short) 3, id));
        said.addItem(new Menu((short) 4, "Your move"));
        bob.send(said);
        until(lines(room, 1));
        assertEquals("Your move", lastLine(room));
        press(Canvas.FIRE);
        type("e4", "cmdSend");
        assertEquals("e4", bob.receive(500).getString((short) 4));

        // KEY_STAR opens a two-entry menu only after a wait; cancelCommand closes it again.
        key(Canvas.KEY_STAR);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(layer() != null);
            }
        });
        assertEquals(2, layer().items.size());
        command("cancelCommand");
        assertNull(layer());

        // Leaving the room sends bob a notice and removes the room's tab.
        command("cmdOptions");
        choose(75);
        assertEquals("alice has left.", bob.receive(500).getString((short) 4));
        assertEquals(-1, canvas.connectionWorker.findChat(4, "Chess"));
        bob.close();
    }

    @Test
    public void e_statusTextAlertsAndNotices() throws Exception {
        // Opens the first tab with its first row selected, then sets the presence through options
        // 287 and 28. bob skips every type 420 packet until one has "4" at key 1.
        Peer bob = new Peer("bob", "bob123");
        canvas.connectionWorker.selectTab(0);
        key(Canvas.KEY_NUM1);
        command("cmdOptions");
        choose(287);
        choose(28);
        assertEquals("alice", bob.receive(420, 1, "4").getString((short) 57));
        assertEquals(4, canvas.presence);

        // The status text reaches bob as type 922 and also shows in the first roster row.
        press(Canvas.FIRE);
        type("Out for lunch", "boxOkCommand");
        assertEquals("Out for lunch", bob.receive(922).getString((short) 4));
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf("Out for lunch".equals(canvas.contactList.infoAt(0).status));
            }
        });

        // The alert is closed, then a repaint and settle run before checking that no alert is left
        // on the stack.
        server.alert("alice", "Maintenance tonight", null);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf("Maintenance tonight".equals(alert()));
            }
        });
        command("cmdClose");
        canvas.requestRepaint(Integer.MAX_VALUE);
        Emulator.settle();
        assertNull(alert());

        // Continuing on erin's request opens screen 43. Confirming there adds her, bringing the
        // contacts to four.
        server.request("alice", "erin", null);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf("erin".equals(alert()));
            }
        });
        command("cmdContinue");
        assertEquals(43, MainCanvas.screenId);
        command("cmdConfirm");
        until(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(canvas.contactList.getContacts().size() == 4);
            }
        });
        canvas.requestRepaint(Integer.MAX_VALUE);
        Emulator.settle();
        assertNull(alert());

        // browseCommand joins the Lobby room from the invitation. The room is left again so no tab
        // is carried into the next test.
        server.invite("alice", "bob", "Lobby");
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf("Lobby".equals(alert()));
            }
        });
        command("browseCommand");
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.connectionWorker.findChat(4, "Lobby") != -1);
            }
        });
        assertTrue(canvas.notices.isEmpty());
        command("cmdOptions");
        choose(75);
        bob.close();
    }

    @Test
    public void f_aLostServerIsRetriedUntilItComesBack() throws Exception {
        // The 300 ms delay shortens the retry timer for this test and is set back to 10000 at the
        // end; if an assertion fails first, the short delay stays.
        Config config = (Config) Emulator.field(canvas, "config");
        config.timerDelay = 300L;
        canvas.joinRoom("Chess", false);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf("Chess".equals(tab().title));
            }
        });
        final Menu room = tab();

        // Stopping the server takes Roshan offline with a loading dialog and drops the room. A
        // second later it is still reconnecting with the dialog shown.
        server.stop();
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(!Config.online && canvas.loadingDialog != null);
            }
        });
        assertFalse(room.joined);
        Thread.sleep(1000);
        assertTrue(config.reconnecting);
        assertNotNull(canvas.loadingDialog);

        // After the server restarts, Roshan must be online again, with no dialog and the room
        // rejoined. bob's type 707 query for the room id then names alice at key 4.
        server.start();
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(Config.online && canvas.loadingDialog == null && room.joined);
            }
        });
        Peer bob = new Peer("bob", "bob123");
        Settings who = packet(707, 1, new Integer(room.chatId()));
        bob.send(who);
        assertEquals("alice", bob.receive(707).getString((short) 4));
        bob.close();
        config.timerDelay = 10000L;
    }

    @Test
    public void g_imAccountsAreWalkedAfterLogin() throws Exception {
        // Settings 4 and 5 are set before logging out, so the next login, submitted with Down,
        // Down and FIRE, also signs in both IM accounts.
        MainCanvas.appendSetting(4, 1);
        MainCanvas.appendSetting(5, 1);
        canvas.logout();
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.msnLoggedIn && MainCanvas.yahooLoggedIn);
            }
        });
        // Options 188, then 206, opens a menu whose first entry is the Strings 297 text.
        assertEquals(4, canvas.imLoginState);
        command("cmdOptions");
        choose(188);
        choose(206);
        assertEquals(Strings.get(297), ((Menu) layer().items.elementAt(0)).text);
        command("cancelCommand");
    }

    @Test
    public void h_anImAccountsLogOutLeavesRoshanLoggedIn() throws Exception {
        command("cmdOptions");
        choose(188);
        choose(206);
        choose(297);
        until(() -> !MainCanvas.msnLoggedIn);
        assertTrue(Config.online);
        assertNull(layer());
        assertEquals(10, MainCanvas.screenId);
    }
}
