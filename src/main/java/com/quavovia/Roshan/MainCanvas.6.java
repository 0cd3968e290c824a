package com.quavovia.Roshan;

import client.core.Bundle;
import client.core.ChatView;
import client.core.ConnectionWorker;
import client.core.ContactInfo;
import client.core.ContactList;
import client.core.ContactTree;
import client.core.ListPanel;
import client.core.Menu;
import client.core.Panel;
import client.core.Settings;

import app.launcher.BaseCanvas;
import app.launcher.Display2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable {
    private static String[] textCache;
    private static Settings lastSettings;
    private static Vector sharedQueue;
    public static boolean loggedIn;
    public static int contactCount;
    public static String currentName;
    public static int contentBottom;
    public static boolean adsEnabled;
    public static byte renderMode;
    public static Font labelFont;
    public static Hashtable lookupTable;
    public static Image iconImage;
    public static Settings sharedSettings;
    public static boolean showHints = true;
    public static Font textFont;
    public static String statusText;
    public static Image splashImage;
    public static Font titleFont;
    public static Settings localSettings;
    public static Settings accountStore;
    public static String lastMessage;
    public static int counterWidth;
    public static boolean email;
    public static int contentLimit;
    public static int contentTop;
    public static int retryCount;
    public static int frameCount;
    public static boolean contactListOnly;
    public static boolean compactMode;
    public static int messageCount;
    public static int pageSize = 12;
    public static int scrollOffset;
    /** The id of the screen currently shown. */
    public static int screenId;
    public static int selectedTab;
    public static int tickCount;
    /** The screen the options menu was opened for. */
    public static int sourceScreen;
    private Command activeCommand;
    private int commandId;
    private boolean mouseFired;
    private Command backCommand;
    private Bundle bundle;
    private Panel panel;
    private Config config;
    private Command cmdSearch;
    private Menu contactsBuffer;
    private TextBox textBox;
    private Command okCommand;
    private Command closeCommand;
    private Command submitCommand;
    private Command exitCommand;
    private Vector groupList;
    private Vector detailHistory;
    private Vector bookmarks;
    private Command menuCommand;
    private Command cancelCommand;
    private Command cmdNo;
    public Vector contactActions;
    public ContactTree form;
    public Form infoForm;
    public Display2 display;
    public ListPanel listPanel;
    public ContactList contactList;
    public ConnectionWorker connectionWorker;
    public Menu chatMenu;
    public ContactTree currentForm;
    public Menu contacts;
    public ContactTree confirmDialog;
    public Vector mainActions;
    public Vector listActions;
    /** Stack of the menus layered over the current screen. */
    public Vector menuStack;
    public Vector dialogStack;
    public int width;
    public int height;

    private static Menu buildOptionsMenu(int screen) {
        MainCanvas.sourceScreen = 55;
        Menu menu;
        if (screen != 26) {
            if (screen != 55) {
                menu = new Menu(28, Strings.get(292), false);
            } else {
                menu = new Menu(28, Strings.get(55), false);
            }
        } else {
            menu = new Menu(28, Strings.get(326), false);
        }
        MainCanvas.sourceScreen = screen;
        String label = Strings.get(130);
        int state;
        if (!Strings.firstOptionEnabled()) {
            state = 2;
        } else {
            state = 1;
        }
        menu.addItem(-1, label, (byte) state, null, -1, false, null);
        String secondLabel = Strings.get(129);
        int secondState;
        if (!Strings.secondOptionEnabled()) {
            secondState = 2;
        } else {
            secondState = 1;
        }
        menu.addItem(-1, secondLabel, (byte) secondState, null, -1, false, null);
        if (screen != 26) {
            menu.addItem(-1, Strings.get(131), (byte) 1, null, -1, false, null);
        }
        menu.layout();
        return menu;
    }

    private static Menu buildSettingsMenu() {
        int state;
        if (Config.touchMode) {
            state = 1;
        } else {
            state = 2;
        }
        Menu menu = new Menu(62, Strings.get(183), false);
        String label = Strings.get(27);
        String value;
        if (accountStore.getInt((short) 5).intValue() != 1) {
            value = Strings.get(221);
        } else {
            value = Strings.get(223);
        }
        menu.addItem(-1, label, (byte) state, value, -1, false, null);
        String secondLabel = Strings.get(252);
        String secondValue;
        if (accountStore.getInt((short) 8).intValue() == 1) {
            secondValue = Strings.get(223);
        } else {
            secondValue = Strings.get(221);
        }
        menu.addItem(-1, secondLabel, (byte) state, secondValue, -1, false, null);
        String thirdLabel = Strings.get(184);
        String thirdValue;
        if (accountStore.getInt((short) 7).intValue() != 1) {
            thirdValue = Strings.get(221);
        } else {
            thirdValue = Strings.get(223);
        }
        menu.addItem(-1, thirdLabel, (byte) state, thirdValue, -1, false, null);
        menu.addItem(-1, Strings.get(59), (byte) state, null, -1, false, null);
        menu.layout();
        return menu;
    }

    private Menu buildToolsMenu() {
        int state;
        if (!Config.touchMode) {
            state = 2;
        } else {
            state = 1;
        }
        Menu menu = new Menu(62, Strings.get(128), false);
        menu.addItem(-1, Strings.get(12), (byte) state, null, -1, true, null);
        menu.addItem(-1, Strings.get(90), (byte) state, null, -1, false, null);
        String label;
        if (contactList.filterOn) {
            label = Strings.get(359);
        } else {
            label = Strings.get(360);
        }
        menu.addItem(-1, label, (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(324), (byte) state, null, -1, false, null);
        menu.layout();
        return menu;
    }

    private Menu buildMainMenu() {
        int state;
        if (Config.touchMode) {
            state = 1;
        } else {
            state = 2;
        }
        Menu menu = new Menu(54, Strings.get(288), false);
        menu.addItem(-1, Strings.get(235), (byte) state, null, -1, true, null);
        menu.addItem(-1, Strings.get(183), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(151), (byte) 1, null, -1, true, null);
        String label = Strings.get(302);
        String value;
        if (optionValue(2) != 1) {
            value = Strings.get(221);
        } else {
            value = Strings.get(223);
        }
        menu.addItem(-1, label, (byte) 1, value, -1, false, null);
        menu.addItem(-1, Strings.get(57), (byte) 1, null, -1, false, null);
        // Shows the part of setting 6 after its last '-'.
        menu.addItem(-1, Strings.get(172), (byte) 1,
                accountStore.getString((short) 6).substring(accountStore.getString((short) 6).lastIndexOf(45) + 1), -1, true,
                null);
        menu.addItem(-1, Strings.get(71), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(48), (byte) 1, null, -1, true, null);
        Menu result = appendActions(menu, mainActions);
        result.layout();
        return result;
    }

    private Menu buildGroupMenu(ContactInfo info) {
        int state;
        if (!Config.touchMode) {
            state = 2;
        } else {
            state = 1;
        }
        Menu menu = new Menu(2, info.title, false);
        String label;
        if (info.expanded) {
            label = Strings.get(123);
        } else {
            label = Strings.get(77);
        }
        menu.addItem(-1, label, (byte) 1, null, -1, false, null);
        menu.addItem(-1, Strings.get(139), (byte) state, null, -1, false, null);
        menu.addSeparatedItem(-1, Strings.get(136), (byte) state, null, -1, false, null, true);
        addStandardItems(menu, true);
        Menu result = appendActions(menu, contactActions);
        result.layout();
        return result;
    }

    private Menu buildContactListMenu() {
        int state;
        if (Config.touchMode) {
            state = 1;
        } else {
            state = 2;
        }
        Menu menu = new Menu(10, Strings.get(66), false);
        Menu active = connectionWorker.activeMenu();
        if (contacts.count() > 0) {
            Menu selectedItem = contacts.itemAt(contacts.selectedIndex());
            if (selectedItem.itemKind != 1) {
                if (selectedItem.itemKind == 2) {
                    if (selectedItem.extended) {
                        menu.addItem(-1, Strings.get(169), (byte) state, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) state, null, -1, false, null);
                        menu.addSeparatedItem(-1, Strings.get(256), (byte) state, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, Strings.get(169), (byte) state, null, -1, false, null);
                        menu.addSeparatedItem(-1, Strings.get(358), (byte) state, null, -1, false, null, true);
                    }
                } else {
                    menu.addItem(-1, Strings.get(132), (byte) state, null, -1, false, null);
                }
            } else {
                String label;
                if (selectedItem.expanded) {
                    label = Strings.get(123);
                } else {
                    label = Strings.get(77);
                }
                menu.addSeparatedItem(-1, label, (byte) state, null, -1, false, null, true);
            }
        }
        if (active.items.size() != 0) {
            menu.addItem(-1, Strings.get(9), (byte) state, null, -1, true, "#");
        }
        menu.addItem(-1, Strings.get(270), (byte) state, null, -1, false, null);
        menu.addSeparatedItem(-1, Strings.get(91), (byte) state, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) state, null, -1, true, null);
        Menu result = appendActions(menu, listActions);
        result.layout();
        return result;
    }

    /**
     * Filters the up/down/left/right game actions (1, 6, 2, 5) before
     * passing the key on to keyPressed.
     */
    public final void handleKeyPress(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Menu layer = topLayer();
        Menu menu = topMenu();
        if (gameAction != 1 && gameAction != 6) {
            if (gameAction != 5 && gameAction != 2 || form != null || menu != null || layer != null) {
                return;
            }
            switch (screenId) {
                case 7:
                case 59:
                    break;
                default:
                    return;
            }
        } else {
            if (form != null) {
                return;
            }
            if (menu == null) {
                if (layer == null) {
                    switch (screenId) {
                        case 10:
                            if (gameAction == 1) {
                                if (contactList.index() != 0) {
                                    keyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (gameAction == 6) {
                                contactList.scroll(true);
                                return;
                            }
                            return;
                        case 48:
                            keyPressed(keyCode);
                            return;
                        case 55:
                            if (gameAction != 1) {
                                if (gameAction == 6 && contacts.count() != 0 && contacts.moveSelection(true)) {
                                    requestRepaint(2);
                                    return;
                                }
                                return;
                            }
                            if (contacts.selectedIndex() != 0) {
                                keyPressed(keyCode);
                                return;
                            }
                            return;
                        default:
                            keyPressed(keyCode);
                            return;
                    }
                }
                // Keeps the key from leaving the first or last entry of the layered menu.
                if (gameAction == 1 && layer.selected == 0
                        || gameAction == 6 && layer.selected == layer.items.size() - 1) {
                    return;
                }
                keyPressed(keyCode);
                return;
            }
        }
        keyPressed(keyCode);
    }

    /**
     * Performs the action of a key on the current screen. Key codes 35 and
     * 42 are '#' and '*', 49 to 57 the digits '1' to '9'.
     */
    public final void handleKeyAction(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Menu layer = topLayer();
        Menu menu = topMenu();
        ChatView cw = connectionWorker.chatAt(connectionWorker.current);
        switch (gameAction) {
            case 1:
                if (form == null) {
                    if (menu == null) {
                        if (layer == null) {
                            switch (screenId) {
                                case 6:
                                    if (connectionWorker.contactAt(connectionWorker.current).scrollLineUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (chatMenu.scrollUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.contactList.selectPrevious();
                                    requestRepaint(2);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    confirmDialog.previous();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    bundle.complete();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    cw.flush();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (listPanel.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (contacts.selectUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (contactsBuffer.scrollUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    currentForm.refresh();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        layer.open();
                        requestRepaint(4);
                        return;
                    }
                    if (menu.canBack()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case 2:
                if (form == null && dialogStack.isEmpty()) {
                    if (menuStack.isEmpty()) {
                        if (connectionWorker.chats.size() != 1) {
                            switch (screenId) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    connectionWorker.switchChat(1);
                                    return;
                                case 7:
                                    if (chatMenu.scrollLeft()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (bundle.canStart()) {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (contactsBuffer.scrollLeft()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (menuStack.size() > 1) {
                        popLayer();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case 5:
                if (form == null && dialogStack.isEmpty()) {
                    if (menuStack.isEmpty()) {
                        if (connectionWorker.chats.size() != 1) {
                            switch (screenId) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    connectionWorker.switchChat(2);
                                    return;
                                case 7:
                                    if (chatMenu.scrollRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    if (currentForm.levelOf(currentForm.cursor()) == 3) {
                                        menuStack.addElement(buildNodeMenu());
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (bundle.canStop()) {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (contactsBuffer.scrollRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (layer != null && layer.closesOnRight()) {
                        commandAction(closeCommand, this);
                        return;
                    }
                }
                break;
            case 6:
                if (form == null) {
                    if (menu == null) {
                        if (layer == null) {
                            switch (screenId) {
                                case 6:
                                    if (connectionWorker.contactAt(connectionWorker.current).scrollLineDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (chatMenu.scrollDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.contactList.scroll(false);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    confirmDialog.next();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    bundle.proceed();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    cw.advance();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (listPanel.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (contacts.moveSelection(false)) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (contactsBuffer.scrollDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    currentForm.advance();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        layer.selectNext();
                        requestRepaint(4);
                        return;
                    }
                    if (menu.canForward()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case 8:
                if (form == null) {
                    if (dialogStack.isEmpty()) {
                        if (menuStack.isEmpty()) {
                            if (screenId != 10) {
                                if (screenId != 48) {
                                    if (screenId == 6) {
                                        switch (connectionWorker.stateOf(connectionWorker.current)) {
                                            case 4:
                                            case 5:
                                                if (Config.touchMode) {
                                                    if (connectionWorker.contactAt(connectionWorker.current).locked) {
                                                        commandAction(cancelCommand, this);
                                                        return;
                                                    }
                                                    if (connectionWorker.stateOf(connectionWorker.current) == 4) {
                                                        commandAction(backCommand, this);
                                                        return;
                                                    }
                                                    commandAction(cmdNo, this);
                                                    return;
                                                }
                                                commandAction(cmdSearch, this);
                                                commandAction(closeCommand, this);
                                                return;
                                            default:
                                                if (!Config.touchMode) {
                                                    commandAction(cmdSearch, this);
                                                    commandAction(closeCommand, this);
                                                    return;
                                                }
                                                commandAction(cancelCommand, this);
                                                return;
                                        }
                                    }
                                    if (screenId != 55) {
                                        if (screenId != 50) {
                                            if (display.getCurrent() == textBox) {
                                                if (MainCanvas.sourceScreen == 7) {
                                                    commandAction(submitCommand, this);
                                                    return;
                                                }
                                                break;
                                            }
                                            if (activeCommand != null) {
                                                commandAction(activeCommand, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (listPanel.scrollPos >= 0) {
                                            commandAction(activeCommand, this);
                                            commandAction(closeCommand, this);
                                            return;
                                        }
                                        break;
                                    }
                                    if (Config.touchMode) {
                                        processContactState();
                                        return;
                                    }
                                    break;
                                }
                                if (!cw.saved) {
                                    commandAction(cmdSearch, this);
                                }
                                commandAction(closeCommand, this);
                                return;
                            }
                            ContactInfo info = this.contactList.infoAt(this.contactList.index());
                            if (info.type != 6) {
                                if (info.type != 1) {
                                    if (info.type != 0) {
                                        if (info.type != 8) {
                                            if (info.type == 7 && Config.touchMode) {
                                                openUrl(this.contactList.infoAt(this.contactList.index()).url, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (Config.touchMode) {
                                            showSplash();
                                            return;
                                        }
                                        break;
                                    }
                                    ContactList list = this.contactList;
                                    boolean expand;
                                    if (info.expanded) {
                                        expand = false;
                                    } else {
                                        expand = true;
                                    }
                                    list.toggle(expand, this.contactList.index());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                menuStack.addElement(buildItemMenu(info, true, false));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (Config.touchMode) {
                                openUrl(MainCanvas.currentName, null, true, true, null);
                                return;
                            }
                            break;
                        }
                        if (activeCommand != null) {
                            commandAction(activeCommand, this);
                            return;
                        }
                        break;
                    }
                    if (activeCommand != null) {
                        commandAction(activeCommand, this);
                        return;
                    }
                }
                break;
            default:
                if (menuStack.isEmpty() && dialogStack.isEmpty()) {
                    if (keyCode == 35 && layer == null && menu == null && form == null && screenId != 7 && screenId != 59) {
                        if (topLayer() == null && topMenu() == null && pollItem().countUnread() != 0) {
                            menuStack.addElement(pollItem());
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (screenId != 10) {
                        if (screenId != 48) {
                            if (screenId != 7 && screenId != 59) {
                                if (screenId != 50) {
                                    if (screenId == 6) {
                                        Menu contactMenu = connectionWorker.contactAt(connectionWorker.current);
                                        if (keyCode != 57) {
                                            if (keyCode != 51) {
                                                if (keyCode != 49) {
                                                    if (keyCode != 55) {
                                                        if (keyCode == 42 && menuStack.size() == 0 && dialogStack.size() == 0
                                                                && form == null) {
                                                            if (contactMenu.state() != 3) {
                                                                if (contactMenu.state() == 2 && !config.has((short) 754)) {
                                                                    showBusy(Strings.get(264));
                                                                    config.store(contactMenu.id, (byte) contactMenu.typeCode());
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            if (!config.has((short) 707)) {
                                                                showBusy(Strings.get(176));
                                                                config.put((short) 707, contactMenu.id);
                                                                return;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (contactMenu.scrollToBottom()) {
                                                        requestRepaint(Integer.MAX_VALUE);
                                                        return;
                                                    }
                                                    break;
                                                }
                                                if (contactMenu.scrollToTop()) {
                                                    requestRepaint(Integer.MAX_VALUE);
                                                    return;
                                                }
                                                break;
                                            }
                                            if (contactMenu.scrollPageUp()) {
                                                requestRepaint(Integer.MAX_VALUE);
                                                return;
                                            }
                                            break;
                                        }
                                        if (contactMenu.scrollPageDown()) {
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    if (screenId == 55) {
                                        if (keyCode != 51) {
                                            if (keyCode != 57) {
                                                if (keyCode != 49) {
                                                    if (keyCode == 55 && contacts.jumpBottom()) {
                                                        requestRepaint(2);
                                                    }
                                                } else if (contacts.jumpTop()) {
                                                    requestRepaint(2);
                                                }
                                            } else {
                                                contacts.pageDown();
                                            }
                                        } else {
                                            contacts.pageUp();
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                if (keyCode != 57) {
                                    if (keyCode == 51) {
                                        listPanel.pageUp();
                                        return;
                                    }
                                    if (keyCode == 49) {
                                        listPanel.toTop();
                                        return;
                                    }
                                    if (keyCode == 55) {
                                        listPanel.toBottom();
                                        return;
                                    }
                                    break;
                                }
                                listPanel.pageDown();
                                return;
                            }
                            if (keyCode != 57) {
                                if (keyCode == 51 && chatMenu.skipUp()) {
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (chatMenu.skipDown()) {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode != 57) {
                            if (keyCode == 51) {
                                cw.pageUp();
                                return;
                            }
                            break;
                        }
                        cw.pageDown();
                        break;
                    }
                    if (keyCode == 51) {
                        this.contactList.pageUp();
                        return;
                    }
                    if (keyCode != 57) {
                        if (keyCode == 49) {
                            this.contactList.toTop();
                            return;
                        }
                        if (keyCode == 55) {
                            this.contactList.toBottom();
                            return;
                        }
                        break;
                    }
                    this.contactList.pageDown();
                    return;
                }
                if (dialogStack.isEmpty()) {
                    Menu top = topLayer();
                    if (keyCode != 57) {
                        if (keyCode != 51) {
                            if (keyCode == 35 && top.menuType == 47) {
                                handleMenuHash();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        top.previousPage();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    top.nextPage();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                break;
        }
    }
}
