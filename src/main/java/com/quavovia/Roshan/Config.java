/*
 * Keeps one socket to the chat server and moves Settings packets both ways. Callers build packets
 * with the request helpers and queue them through send; run, on the thread that start creates,
 * writes the head of the queue, opening the connection first when no output stream is open, and
 * removes the packet only once it is written. open starts a reader thread for each connection that
 * loads every packet and passes it to handle, which dispatches by type to the canvas, the contact
 * list and the tabs. queue holds the types still awaiting an answer; answers and errors take them
 * off, and lost uses them to choose between going offline, retrying a reconnect and failing the
 * login.
 */
package com.quavovia.Roshan;

import bcgz.core.ConnectionWorker;
import bcgz.core.ContactInfo;
import bcgz.core.ContactList;
import bcgz.core.Menu;
import bcgz.core.Settings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import launcher.Scheduler;

/**
 * The connection to the chat server (socket://host:port, from the profile's
 * keys 1 and 2). A packet is an int length, then {@link Settings#toBytes}.
 * A writer thread sends the packets of {@link #sendQueue}, connecting on the
 * first one; a reader thread hands each packet it receives to the
 * MainCanvas method that handles it. Lists come as a packet per row, ended
 * by a packet of the same type with key 99.
 */
public class Config implements Runnable {

    /**
     * Packet types, sent as Settings.type; handle switches on them, and an ERROR answer names the
     * failed request's type in its key 1.
     */
    static final short ERROR = 1;
    static final short PING = 3;
    static final short COMMAND = 10;
    static final short LOGIN = 200;
    static final short LOGIN_OK = 201;
    static final short IM = 206;
    static final short ROSTER = 400;
    static final short PRESENCE = 420;
    static final short MESSAGE = 500;
    static final short JOIN = 703;
    static final short LEAVE = 704;
    static final short PARTICIPANTS = 707;
    static final short CATEGORIES = 713;
    static final short ROOMS = 716;
    static final short MEMBERS = 754;
    static final short KEYWORDS = 800;
    static final short EMOTICON = 801;
    static final short SOUND = 810;
    static final short ALERT = 900;
    static final short NOTICE = 901;
    static final short STATUS_TEXT = 922;
    static final short VERIFY = 904;

    /** Set while the client is logged in. */
    public static boolean online;

    public boolean started;
    /** A reconnect is due: the next start logs in again. */
    public boolean reconnecting;
    public boolean useSubmenuStyle;
    /** The types of the requests that wait for their answer. */
    public Vector queue = new Vector();
    /**
     * Packets waiting to be written; the writer leaves the head in place until its write succeeds,
     * and lost empties the whole vector.
     */
    public Vector sendQueue = new Vector();
    public int state;
    /**
     * Sends PING every minute once loggedIn schedules it; clear cancels it.
     */
    public TimerTask pollTask;
    /**
     * Replaced by again each time a task is scheduled, and set to null by clear.
     */
    public Scheduler timer;
    /**
     * Milliseconds lost waits before a ReconnectTask runs while reconnecting.
     */
    public long timerDelay = 10000L;

    private MainCanvas canvas;
    private Main midlet;
    private ContactList contactList;
    private ConnectionWorker connectionWorker;
    private Thread thread;
    /**
     * Set by open and cleared by close under this object's lock; out being null is what tells run
     * to connect before writing.
     */
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    /** The index of the next page of rooms, by category. */
    private Hashtable nextPages = new Hashtable();

    public Config(MainCanvas canvas, Main midlet, ContactList contactList, ConnectionWorker connectionWorker) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.contactList = contactList;
        this.connectionWorker = connectionWorker;
        // Registers this connection with the canvas resources as soon as it is built.
        canvas.resources.config = this;
    }

    /** Starts the connection's thread; when a reconnect is due, logs in again. */
    public void start() {
        // Only one writer thread is ever created; later calls only log in again when reconnecting.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        // The login packet goes through the send queue, so a closed connection is reopened by the
        // writer before it is sent.
        if (reconnecting)
            sendLogin(MainCanvas.accountStore.getString((short) 1), MainCanvas.accountStore.getString((short) 2));
    }

    /** Queues a packet for the server. */
    public void send(Settings packet) {
        synchronized (sendQueue) {
            sendQueue.addElement(packet);
            // Wakes run, which waits on this same vector while it is empty.
            sendQueue.notifyAll();
        }
    }

    private void request(short type, Settings packet) {
        // The type is recorded before the packet is queued, so an answer or a lost connection
        // arriving right after the write still finds it waiting.
        queue.addElement(new Short(type));
        send(packet);
    }

    /**
     * Builds a packet with a single int field; most requests below start from it and add more
     * fields.
     */
    private static Settings packet(short type, int key, int value) {
        Settings packet = new Settings(type);
        packet.addItem(new Menu((short) key, value));
        return packet;
    }

    private static void put(Settings packet, int key, String value) {
        // A null value adds no field, so the packet goes without that key rather than with an
        // empty one.
        if (value != null)
            packet.addItem(new Menu((short) key, value));
    }

    /** Closes the connection and stops its timers. */
    public void clear() {
        // Closing the connection also ends its reader thread, whose lost call then finds a
        // different connection and returns.
        close();
        if (pollTask != null)
            pollTask.cancel();
        if (timer != null)
            timer.cancel();
        // Dropping the reference makes the next again build a fresh Scheduler without cancelling
        // anything.
        timer = null;
    }

    /**
     * Shares the lock with the write in run and with open, so the streams are never closed in the
     * middle of a packet.
     */
    private synchronized void close() {
        try {
            if (connection != null) {
                connection.close();
                in.close();
                out.close();
            }
        }catch(IOException e) {
        }
        connection = null;
        in = null;
        out = null;
    }

    /**
     * A new timer in place of the old one: MicroEmulator's timer loses a task
     * scheduled while its thread runs another, as the reconnect's does.
     */
    private Scheduler again() {
        if (timer != null)
            timer.cancel();
        // The arguments are passed through as the Scheduler expects them.
        timer = new Scheduler(-91, 1);
        return timer;
    }

    /** Wakes the connection's thread. */
    public void resume() {
        synchronized (sendQueue) {
            // With an empty queue the writer goes back to waiting, so this only has an effect when
            // packets are queued.
            sendQueue.notifyAll();
        }
    }

    public void run() {
        while (true) {
            Settings packet;
            synchronized (sendQueue) {
                while (sendQueue.isEmpty()) {
                    try {
                        sendQueue.wait();
                    }catch(InterruptedException e) {
                    }
                }
                // The head is only read here; leaving it queued lets the same packet be written
                // once more if a later write succeeds after a reconnect.
                packet = (Settings) sendQueue.firstElement();
            }
            // Taken before connecting so that a failing open reports the current connection; with
            // none open both are null and lost goes on.
            StreamConnection c = connection;
            try {
                // A fresh connection is made lazily, by the first packet written after close.
                if (out == null)
                    c = open();
                byte[] data = packet.toBytes();
                synchronized (this) {
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
                // Settings has no equals of its own, so this removes exactly the packet just
                // written even if others were queued meanwhile.
                sendQueue.removeElement(packet);
            }catch(Exception e) {
                // lost drops every queued packet, this one included, so nothing is resent after
                // the failure.
                lost(c, e.getMessage());
            }
        }
    }

    private synchronized StreamConnection open() throws IOException {
        // Host and port come from keys 1 and 2 of the cached profile; a missing port key makes
        // intValue throw, which run passes to lost.
        final StreamConnection c = (StreamConnection) Connector.open("socket://" + MainCanvas.cachedProfile.getString((short) 1)
                + ":" + MainCanvas.cachedProfile.getInt((short) 2).intValue());
        // The reader keeps its own final stream, so a later connection never changes what an older
        // reader reads.
        final DataInputStream in = c.openDataInputStream();
        this.in = in;
        out = c.openDataOutputStream();
        connection = c;
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        // Each packet is framed by an int length followed by that many bytes in
                        // the Settings binary form.
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        Settings packet = new Settings();
                        packet.load(new ByteArrayInputStream(data));
                        // Packets are handled on this reader thread, one at a time and in arrival
                        // order.
                        handle(packet);
                    }
                }catch(Exception e) {
                    // An IOException is the normal end of a closed or broken socket; anything else
                    // is printed before the connection is dropped.
                    if (!(e instanceof IOException))
                        e.printStackTrace();
                    lost(c, e.getMessage());
                }
            }
        }.start();
        return c;
    }

    /**
     * The connection broke: logged in, the client goes offline and
     * reconnects; while reconnecting, it tries again after the delay; while
     * logging in, the login fails.
     */
    private void lost(StreamConnection c, String why) {
        synchronized (this) {
            // A reader or writer of an older connection finds a different one here and returns, so
            // it cannot tear down its successor.
            if (c != connection)
                return;
            close();
        }
        // Runs outside the lock; unsent packets are discarded in every case below.
        sendQueue.removeAllElements();
        if (online) {
            canvas.disconnect(true);
        }else if (reconnecting) {
            // Requests sent before the break will get no answer, so their types are forgotten
            // before retrying.
            queue.removeAllElements();
            try {
                // Example: with timerDelay at 10000 the ReconnectTask runs ten seconds later on a
                // new Scheduler.
                again().schedule(new ReconnectTask(this), timerDelay);
            }catch(Exception e) {
                // If scheduling fails, the reconnect is given up and the next break is handled as
                // offline or failed login.
                reconnecting = false;
            }
        }else if (has(LOGIN)) {
            // With no login pending and not online or reconnecting, the break is silent.
            refused(why);
        }
    }

    /** The login failed: the login form shows why. */
    private void refused(String why) {
        // Every waiting request is forgotten, not just the login.
        queue.removeAllElements();
        canvas.closeLoadingDialog();
        // A failed reconnect returns the user to the login form before the alert is shown.
        if (reconnecting) {
            reconnecting = false;
            canvas.showLoginForm();
        }
        // With no reason given, string 120 serves both as the message and as the title.
        canvas.showAlert(why != null ? why : Strings.get(120), 15, Strings.get(120), 15, 2, -1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private static int number(Settings packet, int key, int otherwise) {
        // An absent key gives the default; a key stored as text is parsed as a decimal int.
        Integer value = packet.getInt((short) key);
        return value == null ? otherwise : value.intValue();
    }

    /** Hands a packet of the server to the part of the client it is for. */
    void handle(Settings p) {
        // Key 99 marks the packet that ends a list sent one row per packet.
        boolean end = p.findItem((short) 99) != null;
        switch (p.type) {
            case ERROR:
                short failed = (short) number(p, 1, 0);
                String text = p.getString((short) 4);
                removeRequest(failed);
                // A failed emoticon request only clears the pending emoticon, with no alert.
                if (failed == EMOTICON) {
                    MainCanvas.requestedEmoticon = null;
                    break;
                }
                if (failed == LOGIN) {
                    // Clearing first drops the connection and its ping timer; the return skips the
                    // repaint below, as refused already asks for one.
                    clear();
                    refused(text);
                    return;
                }
                canvas.closePopup();
                canvas.showAlert(text, MainCanvas.screenId, Strings.get(120), MainCanvas.screenId, 2, -1);
                break;
            case LOGIN_OK:
                loggedIn(p);
                break;
            case VERIFY:
                MainCanvas.accountVerified = number(p, 3, 0) == 1;
                break;
            case IM:
                // Key 1 names the account's network by number and key 3 says whether it is now
                // logged in; the switch sets the matching flag.
                boolean online = number(p, 3, 0) == 1;
                switch (number(p, 1, 0)) {
                    case 2:
                        MainCanvas.msnLoggedIn = online;
                        break;
                    case 4:
                        MainCanvas.yahooLoggedIn = online;
                        break;
                    case 6:
                        MainCanvas.aimLoggedIn = online;
                        break;
                    case 3:
                        MainCanvas.icqLoggedIn = online;
                        break;
                    case 7:
                        MainCanvas.gtalkLoggedIn = online;
                        break;
                }
                // Unless the IM login sequence is in state 4, each answer moves it on to the next
                // account.
                if (canvas.imLoginState != 4)
                    canvas.nextImAccount();
                break;
            case ROSTER:
                if (end)
                    contactList.loaded();
                else
                    contactList.load(p);
                break;
            case PRESENCE:
                // Key 57 names the user and key 1 the presence, 99 when absent.
                contactList.setPresence(p.getString((short) 57), number(p, 1, 99), null);
                break;
            case STATUS_TEXT:
                removeRequest(STATUS_TEXT);
                contactList.setPresence(p.getString((short) 57), -1, p.getString((short) 4));
                break;
            case MESSAGE:
                message(p);
                break;
            case JOIN:
                joined(p);
                break;
            case LEAVE:
                canvas.chatLeft(number(p, 2, 1), number(p, 1, -1));
                break;
            case PARTICIPANTS:
            case MEMBERS:
                // Only one waiting request of this type is taken off, whichever of the two it is.
                removeRequest(p.type);
                canvas.closePopup();
                Menu names = new Menu(0, Strings.get(p.type == MEMBERS ? 135 : 330), false);
                String list = p.getString((short) 4);
                // Splits key 4 on spaces, skipping empty runs: for "ann  bob" it adds "ann", skips
                // the empty piece at index 4, then adds "bob".
                for (int i = 0;list != null && i < list.length();) {
                    int next = list.indexOf(' ', i);
                    if (next < 0)
                        next = list.length();
                    if (next > i)
                        names.addItem(-1, list.substring(i, next), (byte) 1, null, -1, false, null);
                    i = next + 1;
                }
                canvas.pushLayer(names);
                break;
            case CATEGORIES:
                if (end) {
                    removeRequest(CATEGORIES);
                    // The end packet marks the room list as fresh again.
                    canvas.chatRooms.dirty = false;
                }else {
                    String name = p.getString((short) 4);
                    Menu row = new Menu(name, number(p, 3, 1), number(p, 1, 0), 0, p.getString((short) 6), name);
                    // The row's key is its contactId as text, which reloadRooms matches against.
                    row.key = String.valueOf(row.contactId);
                    canvas.chatRooms.addItem(row, false);
                }
                break;
            case ROOMS:
                rooms(p, end);
                break;
            case KEYWORDS:
                canvas.setKeywords(p.getString((short) 1), p.getString((short) 2));
                break;
            case EMOTICON:
                MainCanvas.requestedEmoticon = null;
                canvas.addItemWithImage(number(p, 1, 0), p.getString((short) 2), p.getString((short) 3),
                        p.getString((short) 4), p.getBytes((short) 5));
                break;
            case SOUND:
                if (MainCanvas.queryState(2) == 1)
                    canvas.playSound(p.getBytes((short) 1), p.getString((short) 2));
                break;
            case ALERT:
                canvas.addAlert(p);
                break;
            case NOTICE:
                Menu notice = new Menu(NOTICE);
                notice.header = number(p, 1, 0);
                // Absent keys fall back to the defaults given here, and the message doubles as the
                // note.
                notice.state = number(p, 2, 1);
                notice.option = number(p, 3, 0);
                notice.subtype = number(p, 5, 1);
                notice.contactName = p.getString((short) 57);
                notice.message = p.getString((short) 4);
                notice.note = notice.message;
                notice.target = p.getString((short) 8);
                canvas.notices.addElement(notice);
                break;
        }
        // Every handled packet, known type or not, ends with a repaint.
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** The login answer: the client is online. */
    private void loggedIn(Settings p) {
        removeRequest(LOGIN);
        online = true;
        canvas.closeLoadingDialog();
        // Key 2 carries a long as text; it and key 1 are stored together.
        MainCanvas.storeLoginPair(number(p, 1, 0), Long.parseLong(p.getString((short) 2)));
        MainCanvas.accountVerified = number(p, 3, 1) == 1;
        MainCanvas.announcement = p.getString((short) 5);
        MainCanvas.announcementUrl = p.getString((short) 6);
        MainCanvas.announcementStyle = (byte) number(p, 7, 0);
        MainCanvas.hasMsnAccount = number(p, 85, 0) == 1;
        MainCanvas.hasYahooAccount = number(p, 86, 0) == 1;
        MainCanvas.hasAimAccount = number(p, 87, 0) == 1;
        MainCanvas.hasIcqAccount = number(p, 88, 0) == 1;
        MainCanvas.hasGtalkAccount = number(p, 89, 0) == 1;
        // Key 9 of the answer is kept in the account store and saved with the settings.
        MainCanvas.accountStore.addItem(new Menu((short) 9, p.getString((short) 9)));
        MainCanvas.saveSettings();
        MainCanvas.baseUrl = p.getString((short) 10);
        MainCanvas.homeUrl = p.getString((short) 11);
        MainCanvas.phoneNumber = p.getString((short) 12);
        canvas.clearLists();
        int roster = connectionWorker.findTab(1);
        if (roster == -1)
            connectionWorker.addEntry(1, null, null, true);
        else if (!reconnecting)
            connectionWorker.selectTab(roster);
        if (MainCanvas.queryState(17) == 1)
            connectionWorker.addEntry(2, null, null, false);
        if (MainCanvas.queryState(19) == 1)
            connectionWorker.addEntry(8, null, null, false);
        // The presence chosen at login is sent to the server and made current.
        canvas.sendStatusUpdate(canvas.loginPresence, 0L);
        canvas.presence = canvas.loginPresence;
        pollTask = new TimerTask() {
            public void run() {
                send(new Settings(PING));
            }
        };
        // First ping after a minute, then every minute, on a Scheduler that replaces any previous
        // one.
        again().schedule(pollTask, 60000L, 60000L);
        if (reconnecting) {
            reconnecting = false;
            // Every room tab (type 4) is joined again without the join flag; each sends a JOIN
            // request that joined later answers.
            Vector rooms = connectionWorker.findItems(4);
            for (int i = 0;i < rooms.size();i++)
                open(((Menu) rooms.elementAt(i)).title, false);
            if (canvas.chatRooms.dirty)
                canvas.refreshList();
        }else {
            canvas.imLoginState = 0;
            // A fresh login starts the IM login sequence from its first state.
            canvas.advanceState(0);
        }
    }

    /** A chat message: it goes to its tab, opened for a private chat. */
    private void message(Settings p) {
        // Kind 1, the default, is a private message addressed by the peer name in key 2; other
        // kinds carry the chat id in key 3.
        int kind = number(p, 1, 1);
        int index;
        if (kind == 1) {
            String peer = p.getString((short) 2);
            index = connectionWorker.findChat(3, peer);
            if (index == -1) {
                ContactInfo contact = new ContactInfo(peer, 1, 1, 0);
                contact.setField(57, peer);
                // A private message from someone without a tab opens one, and the lookup is
                // repeated to find it.
                connectionWorker.openPrivateChat(contact, 1, 0);
                index = connectionWorker.findChat(3, peer);
            }
        }else {
            index = chat(number(p, 3, -1));
        }
        // A message for a chat with no tab is dropped.
        if (index == -1)
            return;
        String author = p.getString((short) 10);
        // A message with no author in key 10 is added with line kind 2 instead of 1.
        connectionWorker.tabAt(index).addLine(author == null ? 2 : 1, author, p.getString((short) 4), p.getString((short) 5),
                (short) number(p, 6, 1), number(p, 7, -1), -1, null);
    }

    /** The tab of the room or group chat with the id, or -1. */
    private int chat(int id) {
        for (int i = 0;i < connectionWorker.items.size();i++) {
            Menu tab = connectionWorker.tabAt(i);
            // Room and group tabs (types 4 and 5) are matched by the id joined stores from the
            // server.
            if ((tab.type == 4 || tab.type == 5) && tab.id == id)
                return i;
        }
        return -1;
    }

    /** A room joined: its tab, selected when the user asked for it. */
    private void joined(Settings p) {
        // Read before removeRequest, which would otherwise make it false; a JOIN answer with no
        // request waiting opens its tab without selecting it.
        boolean asked = has(JOIN);
        removeRequest(JOIN);
        canvas.closePopup();
        String room = p.getString((short) 4);
        int index = connectionWorker.findChat(4, room);
        // addEntry may decline to add the tab, and then the answer is ignored.
        if (index == -1 && connectionWorker.addEntry(4, room, null, asked))
            index = connectionWorker.findChat(4, room);
        if (index == -1)
            return;
        Menu tab = connectionWorker.tabAt(index);
        // Key 1 is the room's id, later used by chat to route messages.
        tab.id = number(p, 1, -1);
        tab.kind = 3;
        tab.joined = true;
        if (asked)
            connectionWorker.selectTab(index);
    }

    /** A page of a category's rooms, or its end. */
    private void rooms(Settings p, boolean end) {
        int category = number(p, 1, 0);
        Menu chatRooms = canvas.chatRooms;
        if (!end) {
            String name = p.getString((short) 4);
            Menu room = new Menu(name, 2, category, 0, null, name);
            room.favourite = number(p, 5, 0) == 1;
            chatRooms.addItem(room, false);
            return;
        }
        removeRequest(ROOMS);
        chatRooms.dirty = false;
        // Key 2 is the index of the next page, -1 when the category has no more rooms.
        int next = number(p, 2, -1);
        Menu more = chatRooms.findMoreRow(category);
        if (next == -1) {
            if (more != null)
                chatRooms.removeMoreRow(category);
            return;
        }
        // Example: an end packet with key 2 = 20 for category 5 stores 20, so requestRooms(5, 0)
        // asks from index 20.
        nextPages.put(new Integer(category), new Integer(next));
        // Only one more row is kept per category; an existing one is reused.
        if (more == null) {
            more = new Menu(Strings.get(242), 3, category, 0, null, null);
            chatRooms.addItem(more, false);
        }
        more.text = Strings.get(242);
        more.flag = true;
    }

    public void sendLogin(String user, String password) {
        // A login already waiting is not sent again.
        if (has(LOGIN))
            return;
        Settings login = new Settings(LOGIN);
        put(login, 1, user);
        put(login, 2, password);
        // Key 3 carries the presence the user chose for this login; null user, password or version
        // are left out.
        login.addItem(new Menu((short) 3, canvas.loginPresence));
        put(login, 4, MainCanvas.appVersion);
        request(LOGIN, login);
    }

    /** Asks for an emoticon by its key. */
    public void requestEmoticon(String key, int mode) {
        // Key 2 carries the mode and key 1 the emoticon's key.
        Settings ask = packet(EMOTICON, 2, mode);
        put(ask, 1, key);
        request(EMOTICON, ask);
    }

    public void sendCommand(byte command) {
        // Commands are sent without being recorded as waiting.
        send(packet(COMMAND, 1, command));
    }

    public void request(short type, int value, int count, boolean wait) {
        Settings ask = packet(type, 1, value);
        ask.addItem(new Menu((short) 2, count));
        // Only when wait is set is the type recorded, so has and removeRequest see it.
        if (wait)
            queue.addElement(new Short(type));
        send(ask);
    }

    /** Asks for the rooms of a category: the first page (1) or the next (0). */
    public void requestRooms(int id, byte first) {
        Integer next = (Integer) nextPages.get(new Integer(id));
        Settings ask = packet(ROOMS, 1, id);
        // Example: with page 20 stored, first 1 sends 0 and first 0 sends 20; with nothing stored
        // both send 0.
        ask.addItem(new Menu((short) 2, first == 1 || next == null ? 0 : next.intValue()));
        request(ROOMS, ask);
    }

    /** Joins a chat room by its name. */
    public void open(String name, boolean join) {
        // Key 2 is 1 when join is set and 0 otherwise; key 4 names the room. Answered by a JOIN
        // packet handled in joined.
        Settings ask = packet(JOIN, 2, join ? 1 : 0);
        put(ask, 4, name);
        request(JOIN, ask);
    }

    /** Asks for a user's status text. */
    public void requestStatusText(String sender) {
        Settings ask = new Settings(STATUS_TEXT);
        // Asking uses key 57 and setting uses key 4, but both wait as STATUS_TEXT, so either
        // answer takes off one of them.
        put(ask, 57, sender);
        request(STATUS_TEXT, ask);
    }

    /** Sets the user's status text. */
    public void setStatusText(String message) {
        Settings status = new Settings(STATUS_TEXT);
        put(status, 4, message);
        request(STATUS_TEXT, status);
    }

    /** Asks for the categories of chat rooms. */
    public void requestCategories() {
        request(CATEGORIES, new Settings(CATEGORIES));
    }

    public void removeRequest(short type) {
        // Short compares by value, and removeElement takes off only the first match, so two
        // waiting requests of one type need two answers.
        queue.removeElement(new Short(type));
    }

    /** Asks again for the rooms of the category row with the key, when they were loaded. */
    public void reloadRooms(String key, byte first) {
        Vector rows = canvas.chatRooms.children();
        for (int i = 0;key != null && i < rows.size();i++) {
            Menu row = (Menu) rows.elementAt(i);
            // Only category rows (kind 1) whose rooms were already loaded are refreshed; a null
            // key matches none.
            if (row.kind == 1 && key.equals(row.key) && !row.roomsNotLoaded) {
                canvas.chatRooms.removeRooms(row.contactId);
                // The category's rooms are replaced by a loading row, string 238, until the new
                // page arrives.
                Menu loading = new Menu(Strings.get(238), 3, row.contactId, 0, null, null);
                canvas.chatRooms.addItem(loading, false);
                requestRooms(row.contactId, first);
            }
        }
    }

    /** Asks for the members of a group chat. */
    public void requestMembers(int id, byte kind) {
        Settings ask = packet(MEMBERS, 1, id);
        // Key 2 carries the kind of list asked for; the answer is handled with PARTICIPANTS.
        ask.addItem(new Menu((short) 2, kind));
        request(MEMBERS, ask);
    }

    public void put(short type, int id) {
        // A generic waiting request with the id in key 1.
        request(type, packet(type, 1, id));
    }

    public void sendChatMessage(short chatType, String recipient, int chatId, String text, String extra, short style, int id) {
        // Chat messages are not recorded as waiting; key 2 names the recipient.
        Settings message = message(chatType, chatId, text, extra, style, id);
        put(message, 2, recipient);
        send(message);
    }

    public void sendGroupMessage(short chatType, String group, String text, String title, String extra, short style, int id) {
        // Group messages carry chat id -1 and name the group in key 8 and its title in key 9.
        Settings message = message(chatType, -1, text, extra, style, id);
        put(message, 8, group);
        put(message, 9, title);
        send(message);
    }

    private static Settings message(short chatType, int chatId, String text, String extra, short style, int id) {
        // Uses the same keys that the incoming message handler reads: 1 kind, 3 chat id, 4 text, 5
        // extra, 6 style, 7 id.
        Settings message = packet(MESSAGE, 1, chatType);
        message.addItem(new Menu((short) 3, chatId));
        put(message, 4, text);
        put(message, 5, extra);
        message.addItem(new Menu((short) 6, style));
        message.addItem(new Menu((short) 7, id));
        return message;
    }

    /** True while a request of the given type is waiting for its answer. */
    public boolean has(short type) {
        // True when at least one request of the type waits; Short equality is by value.
        return queue.contains(new Short(type));
    }
}
