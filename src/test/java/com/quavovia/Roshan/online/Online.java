package com.quavovia.Roshan.online;

import static org.junit.Assert.*;

import app.launcher.EntryDisplay;
import app.launcher.Emulator;
import app.launcher.MidletHost;
import bcgz.core.Menu;
import bcgz.core.Settings;

import com.quavovia.Roshan.Config;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Strings;

import chat.ChatServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Roshan logged in against the stand-in server, started on free ports on
 * 127.0.0.1, and another user beside it speaking the protocol.
 */
public class Online {

    public static ChatServer server;
    public static MainCanvas canvas;

    /** Starts the server and Roshan, which logs in by itself with the stored user. */
    public static void start(String user, String password) throws Exception {
        MidletHost host = Emulator.start();
        // The zeros give free ports; port() reports the one taken, for the profile and for each
        // Peer.
        server = new ChatServer(0, 0, null);
        server.quiet(true);
        server.start();
        // The store is null only before the entry has first run in this JVM. A second test class
        // skips the launch and reuses the running entry.
        if (MainCanvas.accountStore == null) {
            host.refreshList();
            ((List) Emulator.field(host, "entryList")).setSelectedIndex(0, true);
            Emulator.command((Command) Emulator.field(host, "selectCommand"));
            until(new Callable() {
                public Object call() {
                    return Boolean.valueOf(MainCanvas.screenId == 49);
                }
            });
        }
        // Marked offline here; the wait below passes only once the restarted entry has logged in
        // again.
        Config.online = false;
        MainCanvas.accountStore.addItem(new Menu((short) 1, user));
        MainCanvas.accountStore.addItem(new Menu((short) 2, password));
        // Keys 5 and 8 are stored as 1; MenusTest b_ restores key 5 to 1 after changing it.
        MainCanvas.accountStore.addItem(new Menu((short) 5, 1));
        MainCanvas.accountStore.addItem(new Menu((short) 8, 1));
        MainCanvas.saveSettings();
        Settings profile = new Settings();
        profile.addItem(new Menu((short) 1, "127.0.0.1"));
        // Points Roshan at the server's address and the port it actually took.
        profile.addItem(new Menu((short) 2, server.port()));
        MainCanvas.saveProfileSettings(profile);
        MainCanvas.saveRecord("25", "1");
        restart();
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(Config.online && MainCanvas.screenId == 10);
            }
        });
    }

    /** Starts the entry again, as after a restart of the suite. */
    public static void restart() throws Exception {
        // The static store from the previous run is dropped before startApp runs again.
        Emulator.set(MainCanvas.class, "settingsStore", null);
        Emulator.enter(0);
        // Reset so that waits on screenId pass only once the new run reaches the screen, not on
        // the value left from before.
        MainCanvas.screenId = 0;
        Method startApp = Main.class.getDeclaredMethod("startApp");
        // startApp is protected in MIDlet, so it is called through reflection.
        startApp.setAccessible(true);
        startApp.invoke(new Main());
        // Fetched again after every restart; a reference held from before may not be the screen
        // now showing.
        canvas = (MainCanvas) EntryDisplay.getEntryScreen(0).getCurrent();
    }

    public static void stop() throws Exception {
        if (Config.online)
            canvas.logout();
        server.stop();
    }

    /** Waits up to 5 s for the condition, then asserts it. */
    public static void until(Callable condition) throws Exception {
        // 100 tries × 50 ms gives up after about 5 s.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(condition.call()); i++)
            Thread.sleep(50);
        Emulator.settle();
        // Checks once more after settling, so a condition that never came true, or flipped back,
        // fails here.
        assertEquals(Boolean.TRUE, condition.call());
    }

    public static void press(int gameAction) throws Exception {
        // Emulator.press takes key codes, so the game action is mapped through the canvas.
        Emulator.press(canvas.getKeyCode(gameAction));
    }

    public static void key(int keyCode) throws Exception {
        Emulator.press(keyCode);
    }

    public static void command(String name) throws Exception {
        Emulator.command((Command) Emulator.field(canvas, name));
    }

    /** Types into the text box on show and takes it with its command. */
    public static void type(String text, String command) throws Exception {
        // The current display must be a TextBox, or the cast throws.
        TextBox box = (TextBox) Emulator.current();
        box.setString(text);
        // The command is read from the canvas, not from the box.
        Emulator.command((Command) Emulator.field(canvas, command));
    }

    /** The current tab. */
    public static Menu tab() {
        return canvas.connectionWorker.tabAt(canvas.connectionWorker.current);
    }

    /** The menu on top, or null. */
    public static Menu layer() {
        return canvas.topLayer();
    }

    /** Picks the entry of the menu on top with the text of the Strings id. */
    public static void choose(int label) throws Exception {
        choose(Strings.get(label));
    }

    /** Picks the entry of the menu on top with the text. */
    public static void choose(String text) throws Exception {
        Menu menu = layer();
        assertNotNull("a menu is open", menu);
        for (int i = 0; i < menu.items.size(); i++) {
            // The first entry with equal text is picked, through the canvas's select command.
            if (((Menu) menu.items.elementAt(i)).text.equals(text)) {
                menu.selected = i;
                command("cmdSelect");
                return;
            }
        }
        fail("no entry " + text + " in " + menu.title);
    }

    /** The text of the alert on top, or null. */
    public static String alert() {
        // The last element of dialogStack is the alert on top.
        return canvas.dialogStack.isEmpty() ? null : ((Menu) canvas.dialogStack.lastElement()).text;
    }

    /** Another user, logged in beside Roshan through a socket of its own. */
    public static class Peer {

        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;

        public Peer(String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", server.port());
            // A 5 s read timeout makes receive throw instead of hanging when the awaited packet
            // never comes.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            Settings login = new Settings((short) 200);
            login.addItem(new Menu((short) 1, user));
            login.addItem(new Menu((short) 2, password));
            login.addItem(new Menu((short) 3, 1));
            send(login);
            // The constructor returns only after a packet of type 201 arrives.
            receive(201);
        }

        public void send(Settings packet) throws Exception {
            byte[] data = packet.toBytes();
            // Each frame is a 4-byte big-endian length, then the bytes; for 10 bytes: 00 00 00 0A,
            // then the 10 bytes.
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        /** Reads packets until one of the type comes. */
        public Settings receive(int type) throws Exception {
            // Packets of other types are read and dropped, so a later receive cannot see them. The
            // loop ends on a match or when the socket times out.
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Settings packet = new Settings();
                packet.load(new ByteArrayInputStream(data));
                if (packet.type == type)
                    return packet;
            }
        }

        /** Reads packets until one of the type with the value at the key comes. */
        public Settings receive(int type, int key, String value) throws Exception {
            while (true) {
                Settings packet = receive(type);
                // Packets of the right type with another value are dropped too.
                if (value.equals(packet.getString((short) key)))
                    return packet;
            }
        }

        public void close() throws Exception {
            socket.close();
        }
    }
}
