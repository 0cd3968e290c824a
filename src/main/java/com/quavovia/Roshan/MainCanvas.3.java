package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import app.launcher.Display2;
import app.launcher.MidletHost;

import app.core.Account;
import app.core.ChatItem;
import app.core.ChatView;
import app.core.ConnectionWorker;
import app.core.ContactInfo;
import app.core.ContactList;
import app.core.ContactTree;
import app.core.DownloadTask;
import app.core.Menu;
import app.core.Settings;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable {

    private int state;
    private boolean dirty;
    public Vector friendGroups;
    public Vector deletedItems;
    public Vector contactList2;
    private static int pendingCount;
    private Vector groupList;
    public Vector blockedItems;
    private Vector historyItems;
    public Vector friendItems;
    public Vector chatItems;
    public Vector groupMembers;
    public Vector ignoreList;
    public Vector albumList;
    public Vector historyList;
    public Vector blockedList;
    public Vector favoriteItems;
    private Vector bookmarks;
    public static boolean showHints = true;
    public static int contentBottom;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int lineSpacing = 25;
    public boolean isPaused;
    public boolean autoSave;
    public static int footerHeight;
    public Vector dialogStack;
    public int scrollY;
    public int commandId;
    public ContactList contactList;
    public ContactList lastMessage;
    private ContactInfo currentContact;
    public Menu imageMenu;
    public static Settings accountStore;
    public ChatView chatView;
    public static int screenId;
    public Account activeAccount;
    public Display2 display;
    public Hashtable imageMap;
    public static Hashtable imageCache;
    private Menu rootItem;
    private TextBox inputBox;
    public ContactTree loadingDialog;
    public ContactTree activeForm;
    public ContactTree currentForm;
    public static int mode;
    public static int currentScreen;
    public static boolean busy2;
    public Vector gridItems;
    public Menu contacts;
    private Main midlet;
    private DownloadTask bundle;
    private static String lastText;
    private Config config;
    private Command[] commandArray;
    public static int heightHint;
    private Menu contactsBuffer;
    private Command activeCommand;
    private Command backCommand;
    private static String currentName;
    private Command cmdRemove;
    private static Vector sharedQueue;
    private static Settings settingsStore;
    public static String errorMessage;
    public static String serverHost;
    public static String currentName2;
    private static int retryCount;
    private static boolean busy;
    private Command cmdOk;
    private Command cmdNo;
    public static Font bodyFont;
    public static Font boldFont;
    public static byte colorTheme;
    public static int callTraceId;
    public static int retryCount2;
    public static boolean chatMuted;
    public static String callerName2;
    public static Image iconImage;
    public ConnectionWorker connectionWorker;
    public static String draftMessage;
    public boolean groupOn;

    public static String updateSettings(String key, String value) {
        RecordStore rs = null;
        try {
            rs = MidletHost.openRecordStore("42", true, -91, 1);
            if (value == null) {
                if (rs.getNumRecords() > 0) {
                    String oldKey = new String(rs.getRecord(1));
                    if (oldKey.equals(key)) {
                        return new String(rs.getRecord(2));
                    }
                }
            } else {
                byte[] ks = key.getBytes();
                byte[] vs = value.getBytes();
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, ks, 0, ks.length);
                    rs.setRecord(2, vs, 0, vs.length);
                } else {
                    rs.addRecord(ks, 0, ks.length);
                    rs.addRecord(vs, 0, vs.length);
                }
            }
        } catch (Exception e1) {
        } finally {
            closeStore(rs);
        }
        return null;
    }

    public static Image loadCachedImage(String key, boolean forceUpdate) {
        synchronized (imageCache) {
            RecordStore rs = null;
            if (imageCache.containsKey(key)) {
                if (imageCache.get(key) != "") {
                    try {
                        rs = MidletHost.openRecordStore(imageCache.get(key).toString(), false, -91, 1);
                        byte[] dataBytes = rs.getRecord(1);
                        if (dataBytes != null) {
                            Image image = Image.createImage(dataBytes, 0, dataBytes.length);
                            String currenttime = Long.toString(new Date().getTime());
                            rs.setRecord(2, currenttime.getBytes(), 0, currenttime.getBytes().length);
                            return image;
                        }
                    } catch (Exception e) {
                    } finally {
                        closeStore(rs);
                    }
                    return null;
                } else if (forceUpdate) {
                    return Strings.image(132);
                } else {
                    return Image.createImage(Strings.image(129), 108, 12, 12, 12, 0);
                }
            }
            return null;
        }
    }

    public final boolean cacheImage(String key, byte[] data) {
        synchronized (imageCache) {
            String shortTime = Long.toString(new Date().getTime());
            String recordKey;
            RecordStore rs = null;
            if (!key.startsWith("http")) {
                recordKey = toHttpUrl(key);
            } else {
                recordKey = key;
            }
            if (data == null) {
                imageCache.put(recordKey, "");
                return true;
            }
            String recordName = "i" + shortTime;
            // the store is closed in the handler and again on the way out
            try {
                rs = MidletHost.openRecordStore(recordName, true, -91, 1);
                rs.addRecord(data, 0, data.length);
                rs.addRecord(shortTime.getBytes(), 0, shortTime.length());
            } catch (RecordStoreFullException e) {
                closeStore(rs);
                if (!imageCache.isEmpty()) {
                    try {
                        MidletHost.deleteRecordStore(recordName, -91, 1);
                    } catch (Exception e_2) {
                    }
                    evictOldestRecords();
                    return cacheImage(key, data);
                }
                return false;
            } catch (Exception e_3) {
                closeStore(rs);
                try {
                    MidletHost.deleteRecordStore(recordName, -91, 1);
                } catch (Exception e_4) {
                }
                return false;
            } finally {
                closeStore(rs);
            }
            try {
                rs = MidletHost.openRecordStore("40", true, -91, 1);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(outputStream);
                dataStream.writeUTF(recordKey);
                dataStream.writeUTF(recordName);
                dataStream.flush();
                dataStream.close();
                rs.addRecord(outputStream.toByteArray(), 0, outputStream.size());
            } catch (RecordStoreFullException e_6) {
                closeStore(rs);
                if (!imageCache.isEmpty()) {
                    try {
                        MidletHost.deleteRecordStore(recordName, -91, 1);
                    } catch (Exception e) {
                    }
                    evictOldestRecords();
                    return cacheImage(key, data);
                }
                return false;
            } catch (Exception e) {
                closeStore(rs);
                try {
                    MidletHost.deleteRecordStore(recordName, -91, 1);
                } catch (Exception e_2) {
                }
                return false;
            } finally {
                closeStore(rs);
            }
            imageCache.put(recordKey, recordName);
            return true;
        }
    }

    public final void openUrl(String url, String url2, boolean forceOpen, boolean noMenu, ChatItem chatItem) {
        synchronized (connectionWorker) {
            MidletHost.out.println("URL:" + url);
            if (!url.startsWith("P")) {
                url = Strings.resolveUrl(url);
            }
            int threadIndex = -1;
            if (chatItem != null) {
                threadIndex = connectionWorker.indexOf(chatItem);
            }
            if (chatItem == null) {
                chatItem = new ChatItem(this, config);
            }
            if (threadIndex == -1) {
                if (!connectionWorker.reserve(7, null, chatItem, forceOpen)) {
                    return;
                }
                connectionWorker.indexOf(chatItem);
            } else if (forceOpen) {
                connectionWorker.activate(threadIndex);
            }
            chatItem.load(url, url2, false, noMenu);
        }
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    public final synchronized void advanceState(int force) {
        if (force == 0 && (queryState(10) == 2) && (callTraceId == 1)) {
            showAlert(Strings.get(354), 20, Strings.get(152), screenId, 1, -1);
        } else {
            if ((force) <= 1 && !showHints) {
                screenId = 41;
                dirty = false;
                return;
            }
            if ((force) <= 2) {
                if ((errorMessage != null) || (serverHost != null)) {
                    if (colorTheme != 1) {
                        currentScreen = 14;
                        openUrl(serverHost, null, false, true, null);
                    } else {
                        showAlert(errorMessage, 14, Strings.get(21), screenId, 1, -1);
                        chatMuted = true;
                    }
                    return;
                }
            }
            if ((force) <= 3) {
                clearLayers();
                scrollY = 1;
                commandId = 85;
                sendPendingAlerts();
            }
        }
        return;
    }

    private void showPage(String name) {
        if (showHints) {
            contactList = activeAccount.contactListAt(activeAccount.currentIndex());
            lastMessage = null;
            clearLayers();
            showTextBox(Strings.get(301), "", 160, 0, 1);
            callerName2 = name;
        } else {
            showAlert(Strings.get(7), 23, Strings.get(152), screenId, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void showError(String leftText) {
        screenId = 57;
        currentForm = new ContactTree(Strings.get(11), 57, leftText,
                activeAccount.getStyle());
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showSearchForm() {
        screenId = 52;
        currentForm = new ContactTree(Strings.get(15), 52, null,
                activeAccount.getStyle());
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showHelp() {
        screenId = 1;
        currentForm = new ContactTree(Strings.get(372), 1, null,
                activeAccount.getStyle());
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showAboutForm() {
        screenId = 23;
        currentForm = new ContactTree(Strings.get(158), 23, null, null);
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    public final void showSetup() {
        screenId = 15;
        currentForm = new ContactTree(Strings.get(183), screenId, null, null);
        boolean customMode = accountStore.getInt((short) 8).intValue() == 1;
        currentForm.setCredentials(customMode ? accountStore.getString((short) 1) : null,
                customMode ? accountStore.getString((short) 2) : null);
    }

    public final boolean clearCache() {
        synchronized (imageMap) {
            imageMap.clear();
            try {
                String[] recordList = MidletHost.listRecordStores(-91, 1);
                for (int count = 0; count < recordList.length; count++) {
                    if (recordList[count].startsWith("e")) {
                        try {
                            MidletHost.deleteRecordStore(recordList[count].toString(), -91, 1);
                        } catch (Exception e) {
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public final Menu getItem(String key) {
        synchronized (imageMap) {
            if (imageMap.containsKey(key)) {
                if (imageMap.get(key) instanceof String) {
                    key = (imageMap.get(key).toString());
                }
                return (Menu) (imageMap.get(key));
            }
            Menu placeholder = Strings.lookupItem(key);
            if (placeholder != null) {
                registerItem(placeholder, false, null);
            }
            return placeholder;
        }
    }

    public final void putImage(String keyname, Image value) {
        synchronized (imageMap) {
            imageMap.put(keyname, new Menu(1, keyname, null, Strings.get(218), value, null, null));
            imageMenu.addImage(Strings.get(218), value, keyname);
        }
    }

    public final void addTask(Settings task) {
        synchronized (historyItems) {
            historyItems.addElement(task);
        }
    }

    public final void showTextBox(String prompt, String text, int maxLen, int constraints, int dest) {
        inputBox.setTitle(prompt);
        inputBox.setString(null);
        try {
            inputBox.setConstraints(constraints);
        } catch (Exception e) {
        }
        inputBox.setMaxSize(maxLen);
        if ((text != null) && (text.length() >= maxLen)) {
            inputBox.setString(null);
        } else {
            inputBox.setString(text);
        }
        clearCommands();
        currentScreen = dest;
        display.setCurrent(inputBox);
        activeCommand = cmdRemove;
    }

    private static Settings loadResource(String spec) {
        InputStream inputStream = null;
        Settings config = new Settings();
        try {
            inputStream = MidletHost.openResource(new Object().getClass(), "/" + spec, -91, 1);
            config.load(inputStream);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return config;
    }

    private void openBrowser(String url) {
        try {
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            showAlert(Strings.get(317)
                    + e.getMessage(), currentScreen, Strings.get(120), screenId, 2, -1);
        }
    }

    public final void dial(String phone) {
        boolean invoked;
        try {
            invoked = midlet.platformRequest("tel:" + phone);
            if (invoked) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            showAlert(Strings.get(315), currentScreen, Strings.get(120), screenId, 21, -1);
        }
    }

    public static int indexOfToken(short token, String text) {
        if (text.length() != 0) {
            return text.indexOf(token + " ");
        }
        return -1;
    }

    public static String toHttpUrl(String key) {
        if (!key.startsWith("http")) {
            return accountStore.getString((short) 9) + key + "?w=" + lineSpacing
                    + "&h=" + lineSpacing + "&a=1&c=1";
        } else {
            return key;
        }
    }

    public static int fontHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() <= 4) {
            return g.getFont().getHeight();
        } else {
            return g.getFont().getBaselinePosition();
        }
    }

    private static boolean hasText(TextBox textbox) {
        if (textbox.getString() != null && textbox.getString().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void trimTextBox() {
        int n = inputBox.getConstraints();
        if ((n == 3)
                && (inputBox.getString().length() > 0)
                && (inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')) {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    public final void loadAudioTypes() {
        String[] types = Manager.getSupportedContentTypes(null);
        groupList = new Vector();
        for (int i = 0; i < types.length; i++) {
            if (types[i].indexOf("audio") >= 0) {
                groupList.addElement(types[i]);
            }
        }
    }

    public final void refreshList() {
        config.removeEntry((short) 713);
        config.removeEntry((short) 716);
        Vector items = contacts.children();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                config.addEntry(((Menu) items.elementAt(i)).key, (byte) 1);
            }
        }
    }

    public final void rebuildItems() {
        contactsBuffer.clear();
        for (int count = 0; count < gridItems.size(); count++) {
            contactsBuffer.add(new Menu(((Integer) gridItems.elementAt(count)).intValue()));
        }
    }

    public final void setFrame(byte[] data, String newTitle) {
        if (rootItem == null || rootItem.isDone()) {
            rootItem = new Menu(data);
            rootItem.start();
        }
    }

    public final void replyTo(String msg, String sender) {
        if (!config.isActive((short) 922)) {
            if (msg == null) {
                config.showSender(sender);
            } else {
                config.showMessage(msg);
            }
        }
    }

    public final void openChat(String contact, boolean closeCurrent) {
        if (!closeCurrent) {
            showBusy(Strings.get(170));
        }
        config.open(contact, false);
    }

    private void setCommands(Command c1, Command c2) {
        int commandcount = 2;
        while (commandcount-- > 0) {
            if (commandArray[commandcount] != ((new Command[]{c1, c2})[commandcount])) {
                clearCommands2();
                if (c1 != null) {
                    ((Displayable) this).addCommand(c1);
                }
                if (c2 != null) {
                    ((Displayable) this).addCommand(c2);
                }
                break;
            }
        }
        commandArray[0] = c1;
        commandArray[1] = c2;
    }

    protected final void sizeChanged(int width, int height) {
        if ((canvasWidth != 0) && (canvasWidth != ((Displayable) this).getWidth())) {
            canvasWidth = ((Displayable) this).getWidth();
            canvasHeight = ((Displayable) this).getHeight();
            contentBottom = canvasHeight - footerHeight;
            chatView.width = canvasWidth - 4;
            chatView.height = canvasHeight - footerHeight - 4;
            ChatItem.maxWidth = canvasWidth - 4 - 4;
            ChatItem.maxHeight = canvasHeight - footerHeight - 4;
            if (chatView != null) {
                chatView.layout(autoSave);
            }
            activeAccount.viewHeight = contentBottom - 4;
            activeAccount.viewWidth = canvasWidth - 4;
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    public final void showAlert(String message, int screenRestore, String prompt, int screenDismiss, int callbackId, int base) {
        currentScreen = screenRestore;
        screenId = screenDismiss;
        Menu alert = new Menu(callbackId, prompt, false, false);
        alert.tag = base;
        alert.setText(message);
        dialogStack.addElement(alert);
    }

    public final void queueItem(Menu item) {
        item.prepare();
        blockedItems.addElement(item);
    }

    public final void requestRepaint(int mask) {
        if (activeForm != null || loadingDialog != null) {
            pendingCount |= 0x10;
        }
        pendingCount |= mask;
        repaint();
    }

    public final static void deleteSettingsRecord() {
        try {
            MidletHost.deleteRecordStore("32", -91, 1);
        } catch (Exception e) {
        }
    }

    private void clearCommands() {
        commandArray[0] = null;
        commandArray[1] = null;
    }

    public final void clearLists() {
        friendGroups.removeAllElements();
        deletedItems.removeAllElements();
        contactList2.removeAllElements();
        friendItems.removeAllElements();
        chatItems.removeAllElements();
        ignoreList.removeAllElements();
        albumList.removeAllElements();
        historyList.removeAllElements();
        favoriteItems.removeAllElements();
        groupMembers.removeAllElements();
        blockedList.removeAllElements();
    }

    public final synchronized void resetCachedId() {
        lastText = null;
    }

    private void showSplash() {
        showTextBox(Strings.get(323), Strings.get(162), 320, 0, 54);
    }

    public final synchronized void resetState() {
        state = 0;
        busy = false;
    }

    public final void reloadAccount() {
        Account.resetShared();
        activeAccount.reset();
        refresh(true);
    }

    public final void resetAll() {
        Strings.reset();
        activeAccount.clearAll();
        connectionWorker.reset();
        contacts.clearChildren();
        imageCache.clear();
    }

    public final void cancelConnections() {
        connectionWorker.cancelAll();
    }

    private Menu currentConnectionItem() {
        return connectionWorker.currentItem();
    }

    private Menu createNoticeItem() {
        Menu item = new Menu(62, Strings.get(373), false);
        addItem(item, false);
        item.prepare();
        return item;
    }
}
