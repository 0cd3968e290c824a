package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import app.launcher.Display2;
import app.launcher.MidletHost;
import launcher.Scheduler;

import port.app.Account;
import port.app.ChatView;
import port.app.ConnectionWorker;
import port.app.ContactList;
import port.app.Menu;
import port.app.PopupDialog;
import port.app.Settings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable {

    private static boolean busy;
    private static int activityCount;
    private static String pendingResponse;
    private static String pendingHandle;
    private static String pendingServer;
    public static boolean authenticated;
    public static String status;
    public static Graphics gfx;
    public static Hashtable identityMap;
    public static boolean showHints = true;
    public static String handle;
    public static int recordIdOffset;
    public static Font largeFont;
    public static Image iconImage;
    public static boolean groupEnabled;
    public static Font mediumFont;
    public static boolean audioEnabled;
    public static String platform;
    public static Settings settings;
    public static boolean dirty2;
    public static boolean idle;
    public static boolean showMenu;
    public static String pendingTitle;
    public static String currentAvatar;
    public static boolean flashing;
    public static int screenMode;
    public static int currentScreen;
    public static int statusCode;
    public static int animFrame;

    private Command cmdConfirm;
    private boolean initPending;
    private boolean probingCamera;
    private int wakeRequests;
    private boolean repaintPending;
    private int probeIndex;
    private boolean resetPending;
    private Main midlet;
    private Account activeAccount;
    private TextBox inputBox;
    private Config config;
    private Menu contactsBuffer;
    private TextBox inputBox2;
    private Command cmdCancel;
    private Command cmdOk;
    private Command cmdRename;
    private Command cmdExit;
    private Command cmdInfo;
    private Command cmdAdd;
    public PopupDialog activeForm;
    public Display2 display;
    public ChatView chatView;
    public ContactList contactList;
    public ConnectionWorker connectionWorker;
    public Hashtable imageMap;
    public PopupDialog loadingDialog;
    public Menu rootItem;
    public Menu contacts;
    public PopupDialog confirmDialog;
    public Vector savedItems;
    public boolean autoHide;
    public boolean waitingForReply;
    public boolean blinkOn;
    public boolean notifyEnabled;
    public int fontSize = 1;
    public int connectAttempts;
    public int lastErrorCode;
    public int menuScrollOffset;

    public final void stopWorker() {
        if (activeForm != null) {
            synchronized (activeForm) {
                activeForm.stop();
                activeForm = null;
            }
        }
    }

    public final void wakeUp() {
        synchronized (this) {
            wakeRequests++;
            if (!busy) {
                busy = true;
                try {
                    this.notify();
                } catch (Exception ex) {}
            }
        }
    }

    public final void signal() {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception ex) {}
        }
    }

    private void closeMenu() {
        Menu item = contacts.findItem(contacts.selectedIndex());
        switch (item.kind) {
            case 4:
                openUrl(item.url, null, true, true, null);
                break;
            case 3:
                if (contacts.dirty && Config.online) {
                    refreshList();
                    clearLayers();
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                }
                if (item.url != null) {
                    openUrl(item.url, null, true, true, null);
                    break;
                }
                synchronized (contacts) {
                    Menu sub = contacts.lookupById(item.contactId);
                    if (sub.dirty) contacts.removeItem(sub.contactId);
                    item.flag = false;
                    item.text = Strings.get(238);
                    config.sendAck(item.contactId, (byte) 0);
                    requestRepaint(2);
                }
                break;
            case 2:
                openChat(item.text, false);
                break;
            case 1:
                if (contacts.dirty && Config.online) {
                    refreshList();
                    clearLayers();
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                }
                Menu sub2 = contacts.findItem(contacts.selectedIndex());
                if (!sub2.expanded) contacts.setItemFlag(true, sub2);
                else contacts.setItemFlag(false, sub2);
                rebuildItemList();
                if (item.pendingAck) {
                    item.pendingAck = false;
                    Menu contactItem = contacts.findById(item.contactId);
                    if (contactItem == null) {
                        contactItem = new Menu(Strings.get(238), 3, item.contactId, 44, null, null);
                        contactItem.flag = false;
                        contacts.addItem(contactItem, false);
                    } else {
                        contactItem.flag = false;
                        contactItem.text = Strings.get(238);
                    }
                    config.sendAck(item.contactId, (byte) 1);
                }
                requestRepaint(2);
                break;
        }
    }

    public final synchronized void disconnect(boolean show) {
        if (!Config.online) return;
        if (config.started) midlet.notifyDestroyed();
        stopWorker();
        clearLayers();
        connectionWorker.clearQueue(connectionWorker.queue);
        notifyEnabled = true;
        Config.online = false;
        groupEnabled = false;
        audioEnabled = false;
        authenticated = false;
        dirty2 = false;
        idle = false;
        lastErrorCode = connectAttempts;
        connectAttempts = 99;
        config.queue.removeAllElements();
        config.sendQueue.removeAllElements();
        config.clear();
        config.state = 1;
        config.pollTask = null;
        contactList.clear();

        ConnectionWorker cw = connectionWorker;
        String offlineStr = Strings.get(102);
        synchronized (cw.items) {
            for (int i = 0; i < cw.items.size(); i++) {
                switch (((Menu) cw.items.elementAt(i)).type) {
                    case 4:
                    case 5:
                        ((Menu) cw.items.elementAt(i)).account.update(2, null,
                                offlineStr, null,
                                (short) 6, -1, 0xFF0000, null);
                        ((Menu) cw.items.elementAt(i)).account.visible = false;
                        break;
                    case 3:
                    case 6:
                        ((Menu) cw.items.elementAt(i)).account.update(2, null,
                                offlineStr, null,
                                (short) 6, -1, 0xFF0000, null);
                        break;
                }
            }
        }
        contacts.dirty = true;
        cw = connectionWorker;
        synchronized (cw.items) {
            for (int i = 0; i < cw.items.size(); i++) {
                if (((Menu) cw.items.elementAt(i)).type == 7) {
                    ((Menu) cw.items.elementAt(i)).config.reset();
                }
            }
        }
        if (show) {
            loadingDialog = new PopupDialog(this, 5, Strings.get(265));
            loadingDialog.show();
            config.running = true;
            config.timer = new Scheduler(-91, 1);
            config.timer.schedule(new ReconnectTask(config), config.timerDelay);
        }
        config.resume();
        display.setCurrent(this);
        requestRepaint(Integer.MAX_VALUE);
    }

    private void login(String userid, String pwd) {
        contactList.reload();
        loadingDialog = new PopupDialog(this, 5, Strings.get(83));
        loadingDialog.show();
        if (userid.toLowerCase().equals(settings.getString((short) 0x1))) {
            if ((pendingTitle != null) && (!contactList.isReady() || !contactList.isLoaded())) {
                ContactList.flush();
                contactList.reload();
            }
        } else {
            ContactList.flush();
            try {
                MidletHost.deleteRecordStore("43", -91, 1);
                MidletHost.deleteRecordStore("44", -91, 1);
                connectionWorker.connect();
            } catch (Exception e) {}
        }
        connectionWorker.clearQueue(connectionWorker.findItems(1));
        config.sendLogin(userid, pwd);
        requestRepaint(Integer.MAX_VALUE);
    }

    public final void run() {
        do {
            if (initPending) {
                // restore the stored key/value pairs
                synchronized (identityMap) {
                    RecordStore store = null;
                    try {
                        store = MidletHost.openRecordStore("40", false, -91, 1);
                        if (store.getNumRecords() > 0) {
                            RecordEnumeration renum = store.enumerateRecords(null, null, false);
                            while (renum.hasNextElement()) {
                                byte[] data = renum.nextRecord();
                                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                                DataInputStream dis = new DataInputStream(bis);
                                String key = dis.readUTF();
                                String val = dis.readUTF();
                                identityMap.put(key, val);
                                dis.close();
                                bis.close();
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        closeStore(store);
                    }
                }
                pendingTitle = readRecordString(1);
                currentAvatar = readRecordString(2);
                fontSize = queryState(11);
                autoHide = queryState(18) == 1;

                contactList = new ContactList(this);
                contactList.start();
                contactList.autoRefresh = queryState(20) == 1;

                contacts = new Menu(this);
                connectionWorker = new ConnectionWorker(this, contactList);
                connectionWorker.start();
                chatView = new ChatView(this);
                chatView.start();

                buildCommands();
                setCommandListener(this);

                inputBox2 = new TextBox(Strings.get(343), "", 320, 0);
                inputBox2.addCommand(cmdOk);
                inputBox2.addCommand(cmdCancel);
                inputBox2.addCommand(cmdRename);
                inputBox2.addCommand(cmdExit);
                inputBox2.setCommandListener(this);

                inputBox = new TextBox("", "", 320, 0);
                inputBox.addCommand(cmdConfirm);
                inputBox.addCommand(cmdCancel);
                inputBox.setCommandListener(this);

                config = new Config(this, midlet, contactList, connectionWorker);
                config.start();

                if (settings.getString((short) 0x1).length() > 0 && readRecordByName("25") != null) {
                    showSetup();
                    if ((1 == settings.getInteger((short) 0x5).intValue()) &&
                            (1 == settings.getInteger((short) 0x8).intValue()) &&
                            (settings.getString((short) 0x1).length() > 0) &&
                            (settings.getString((short) 0x2).length() > 0)) {
                        if (1 != settings.getInteger((short) 0x7).intValue()) {
                            lastErrorCode = 1;
                        }
                        login(settings.getString((short) 0x1), settings.getString((short) 0x2));
                    }
                } else {
                    waitingForReply = true;
                    confirmDialog = new PopupDialog(Strings.get(193), 49, null, null);
                    currentScreen = 49;
                }
                rootItem = new Menu(this, false);
                contactsBuffer = new Menu(this, false);
                savedItems = new Vector();
                stopWorker();
                initPending = false;
                requestRepaint(Integer.MAX_VALUE);
            } else if (probingCamera) {
                if (probeIndex > 8) {
                    probingCamera = false;
                    appendSetting(9, 1);
                    stopWorker();
                    buildAboutMenu();
                    requestRepaint(Integer.MAX_VALUE);
                } else {
                    // check whether the camera takes a snapshot at this slot's resolution
                    int slot = probeIndex;
                    Player mp = null;
                    try {
                        try {
                            mp = Manager.createPlayer("capture://image");
                        } catch (Exception e14) {
                            mp = Manager.createPlayer("capture://video");
                        }
                        mp.realize();
                        VideoControl vc = (VideoControl) mp.getControl("VideoControl");
                        vc.initDisplayMode(0, null);
                        if (screenMode == 1) {
                            if (platform.indexOf("EricssonW300c") < 0) {
                                vc.setDisplaySize(120, 160);
                            } else {
                                vc.setDisplaySize(116, 108);
                            }
                        }
                        mp.start();
                        String snapSize = null;
                        switch (slot) {
                            case 1:
                                snapSize = "&width=120&height=160";
                                break;
                            case 2:
                                snapSize = "&width=240&height=320";
                                break;
                            case 3:
                                snapSize = "&width=288&height=352";
                                break;
                            case 4:
                                snapSize = "&width=480&height=640";
                                break;
                            case 5:
                                snapSize = "&width=160&height=120";
                                break;
                            case 6:
                                snapSize = "&width=320&height=240";
                                break;
                            case 7:
                                snapSize = "&width=352&height=288";
                                break;
                            case 8:
                                snapSize = "&width=640&height=480";
                                break;
                        }
                        try {
                            if (snapSize != null) {
                                vc.getSnapshot("encoding=jpeg" + snapSize);
                                saveCounter(slot, 1);
                            }
                        } catch (Exception e16) {
                            saveCounter(slot, 0);
                        }
                    } catch (Exception e17) {
                    } finally {
                        if (mp != null) {
                            try { mp.stop(); } catch (Exception e19) {}
                            mp.close();
                        }
                    }
                    ++probeIndex;
                    synchronized (activeForm) {
                        activeForm.setText(Strings.get(238) + probeIndex * 10 + "%");
                    }
                }
                repaint();
            } else if (repaintPending) {
                repaintPending = false;
                requestRepaint(Integer.MAX_VALUE);
            } else if (resetPending) {
                resetPending = false;
                Strings.reload();
                clearCache();
                imageMap.clear();
                rootItem = new Menu(this, false);
                buildRootMenu();
                logout();
            } else if (busy && !flashing) {
                blinkOn = blinkOn ? false : true;
                requestRepaint(1);
                try { Thread.sleep(750); } catch (Exception e5) {}
            } else if (!busy && flashing) {
                if (currentScreen == 6) {
                    synchronized (this) {
                        try { Thread.sleep(250); } catch (Exception e6) {}
                    }
                    requestRepaint(2);
                } else {
                    activityCount = 0;
                    flashing = false;
                }
            } else if (busy && flashing) {
                if (currentScreen != 6) {
                    activityCount = 0;
                    flashing = false;
                } else {
                    try { Thread.sleep(250); } catch (Exception e8) {}
                    if (activityCount == 2) {
                        blinkOn = blinkOn ? false : true;
                        activityCount = 0;
                        requestRepaint(Integer.MAX_VALUE);
                    } else {
                        activityCount++;
                        requestRepaint(2);
                    }
                }
            } else {
                synchronized (this) {
                    try { this.wait(30000L); } catch (Exception e12) {}
                }
            }
        } while (true);
    }

    private static int loadCounter(int slot) {
        RecordStore store = null;
        try {
            switch (slot) {
                case 1:
                    store = MidletHost.openRecordStore("17", true, -91, 1);
                    break;
                case 2:
                    store = MidletHost.openRecordStore("18", true, -91, 1);
                    break;
                case 3:
                    store = MidletHost.openRecordStore("19", true, -91, 1);
                    break;
                case 4:
                    store = MidletHost.openRecordStore("20", true, -91, 1);
                    break;
                case 5:
                    store = MidletHost.openRecordStore("21", true, -91, 1);
                    break;
                case 6:
                    store = MidletHost.openRecordStore("22", true, -91, 1);
                    break;
                case 7:
                    store = MidletHost.openRecordStore("23", true, -91, 1);
                    break;
                case 8:
                    store = MidletHost.openRecordStore("24", true, -91, 1);
                    break;
            }
            if (store.getNumRecords() == 0) {
                byte[] record = new StringBuffer().append("").append(0).toString().getBytes();
                store.addRecord(record, 0, record.length);
            } else {
                return Integer.parseInt(new String(store.getRecord(1)));
            }
        } catch (Exception e) {
            return 0;
        } finally {
            closeStore(store);
        }
        return 0;
    }

    private static void saveCounter(int slot, int value) {
        RecordStore store = null;
        try {
            switch (slot) {
                case 1:
                    store = MidletHost.openRecordStore("17", true, -91, 1);
                    break;
                case 2:
                    store = MidletHost.openRecordStore("18", true, -91, 1);
                    break;
                case 3:
                    store = MidletHost.openRecordStore("19", true, -91, 1);
                    break;
                case 4:
                    store = MidletHost.openRecordStore("20", true, -91, 1);
                    break;
                case 5:
                    store = MidletHost.openRecordStore("21", true, -91, 1);
                    break;
                case 6:
                    store = MidletHost.openRecordStore("22", true, -91, 1);
                    break;
                case 7:
                    store = MidletHost.openRecordStore("23", true, -91, 1);
                    break;
                case 8:
                    store = MidletHost.openRecordStore("24", true, -91, 1);
                    break;
            }
            byte[] record = new StringBuffer().append("").append(value).toString().getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    // keeps at most the three newest traces: the oldest is dropped before adding
    public static void addCallTrace(String trace, boolean source) {
        RecordEnumeration renum = null;
        RecordStore store = null;
        String data = new StringBuffer().append("CT:").append(recordIdOffset).append(":").append(trace).toString();
        try {
            store = MidletHost.openRecordStore("41", true, -91, 1);
            byte[] bytes = data.getBytes();
            if (store.getNumRecords() >= 3) {
                renum = store.enumerateRecords(null, null, false);
                store.deleteRecord(renum.nextRecordId());
            }
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
            if (renum != null) renum.destroy();
        }
    }

    public static Vector loadCallTraces() {
        Vector result = new Vector();
        RecordEnumeration renum = null;
        RecordStore store = null;
        try {
            store = MidletHost.openRecordStore("41", true, -91, 1);
            if (store.getNumRecords() > 0) {
                renum = store.enumerateRecords(null, null, false);
                while (renum.hasNextElement()) {
                    result.addElement(new String(renum.nextRecord()));
                }
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
            if (renum != null) renum.destroy();
        }
        return result;
    }

    private static Vector loadRecords(String storeName) {
        Vector result = new Vector();
        RecordStore store = null;
        RecordEnumeration renum = null;
        try {
            store = MidletHost.openRecordStore(storeName, false, -91, 1);
            renum = store.enumerateRecords(null, null, false);
            while (renum.hasNextElement()) {
                result.addElement(new String(renum.nextRecord()));
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
            if (renum != null) renum.destroy();
        }
        return result;
    }

    // removes every record equal to data, then appends data once
    private static void replaceRecord(String storeName, String data) {
        RecordStore store = null;
        RecordEnumeration renum = null;
        try {
            store = MidletHost.openRecordStore(storeName, true, -91, 1);
            renum = store.enumerateRecords(null, null, false);
            while (renum.hasNextElement()) {
                int id = renum.nextRecordId();
                String existing = new String(store.getRecord(id));
                if (data.compareTo(existing) == 0) store.deleteRecord(id);
            }
            renum.rebuild();
            renum.reset();
        } catch (Exception ex) {
        } finally {
            closeStore(store);
            if (renum != null) renum.destroy();
        }
        try {
            store = MidletHost.openRecordStore(storeName, true, -91, 1);
            byte[] bytes = data.getBytes();
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
    }

}
