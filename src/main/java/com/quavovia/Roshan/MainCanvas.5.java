package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import bcgz.core.ConnectionWorker;
import bcgz.core.ContactInfo;
import bcgz.core.ContactList;
import bcgz.core.ContactTree;
import bcgz.core.Menu;
import bcgz.core.Settings;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable {
    public static String accountName;
    public static String currentName;
    public static Settings accountStore;
    private Command cmdSearch;
    public static int pageSize = 12;
    public static Font boldFont;
    public boolean audioOn;
    public static int lineHeight;
    public static int headerHeight;
    public static int contentRight;
    public static int counterWidth;
    public static int maxLength;
    public boolean groupOn;
    public boolean fileOn;
    public static boolean autoLogin;
    public static boolean loggedIn;
    public static boolean giftEnabled;
    public static boolean audioEnabled;
    public static boolean adsEnabled;
    public static boolean audioEnabled2;
    public static boolean groupEnabled;
    public static boolean allowCalls;
    public static boolean canPlayAudio;
    public static boolean dirty2;
    public static int contactCount;
    public int fontSize = 1;
    public long lastSyncTime;
    private Vector detailHistory;
    private Vector groupList;
    private Vector historyItems;
    public boolean isConnecting;
    public int connectAttempts;
    public boolean isPaused;
    public boolean notifyEnabled;
    public int scrollY;
    public Vector groupMembers;
    public Vector friendGroups;
    public Vector historyList;
    public Vector favoriteItems;
    public Vector albumList;
    public Vector deletedItems;
    public Vector blockedList;
    public Vector ignoreList;
    public ConnectionWorker connectionWorker;
    public ContactList contactList;
    public boolean autoSave;
    public ContactTree currentForm;
    public int commandId;

    private static Menu createResolutionMenu() {
        int resolution = queryState(8);
        Menu menu = new Menu(36, Strings.get(50), false);
        menu.addItem(-1, Strings.get(49), (byte) 1, resolution == 0 ? "*" : null, 0, false, null);
        menu.addItem(-1, "120x160", (byte) (loadCounter((byte) 1) != 0 ? 1 : 2), resolution == 1 ? "*" : null, 1, false, null);
        menu.addItem(-1, "240x320", (byte) (loadCounter((byte) 2) == 0 ? 2 : 1), resolution == 2 ? "*" : null, 2, false, null);
        menu.addItem(-1, "288x352", (byte) (loadCounter((byte) 3) == 0 ? 2 : 1), resolution == 3 ? "*" : null, 3, false, null);
        menu.addItem(-1, "480x640", (byte) (loadCounter((byte) 4) == 0 ? 2 : 1), resolution == 4 ? "*" : null, 4, false, null);
        menu.addItem(-1, "160x120", (byte) (loadCounter((byte) 5) != 0 ? 1 : 2), resolution == 5 ? "*" : null, 5, false, null);
        menu.addItem(-1, "320x240", (byte) (loadCounter((byte) 6) == 0 ? 2 : 1), resolution == 6 ? "*" : null, 6, false, null);
        menu.addItem(-1, "352x288", (byte) (loadCounter((byte) 7) == 0 ? 2 : 1), resolution == 7 ? "*" : null, 7, false, null);
        menu.addItem(-1, "640x480", (byte) (loadCounter((byte) 8) != 0 ? 1 : 2), resolution == 8 ? "*" : null, 8, false, null);
        menu.finish();
        return menu;
    }

    private Menu createProfileMenu() {
        Menu menu = new Menu(62, Strings.get(0x97), false);
        menu.addItem(-1, Strings.get(0xf0), (byte) 1, !autoSave ? Strings.get(0x125) : Strings.get(0x93), -1, false, null);
        menu.addItem(-1, Strings.get(0x70), (byte) 1, (fontSize != 1) ? Strings.get(0x93) : Strings.get(0x125), -1, false, null);
        menu.finish();
        return menu;
    }

    private Menu createMediaTypeMenu() {
        Menu menu = new Menu(9, Strings.get(0xea), false);
        menu.addItem(8, Strings.get(0xe0), (byte) 1, (connectAttempts == 1) ? "*" : null, 1, false, null);
        menu.addItem(9, Strings.get(0x1c), (byte) 1, (connectAttempts == 4) ? "*" : null, 4, false, null);
        menu.addItem(10, Strings.get(0x23), (byte) 1, (connectAttempts == 3) ? "*" : null, 3, false, null);
        menu.addItem(11, Strings.get(0x1a), (byte) 1, (connectAttempts == 99) ? "*" : null, 99, false, null);
        menu.finish();
        return menu;
    }

    private static Menu createAttachmentMenu(ContactInfo contact) {
        Menu menu = new Menu(25, Strings.get(0xed), false);
        if ((contact.mobile != null) && (contact.mobileType != 99)) {
            menu.addItem(-1, Strings.get(0x3f), (byte) 1, null, 1, false, null);
        }
        if (audioEnabled && ((contact.email != null) && (contact.emailType != 99))) {
            menu.addItem(-1, Strings.get(0x40), (byte) 1, null, 4, false, null);
        }
        if (groupEnabled && ((contact.im != null) && (contact.imType != 99))) {
            menu.addItem(-1, Strings.get(0x44), (byte) 1, null, 6, false, null);
        }
        if (loggedIn && ((contact.web != null) && (contact.webType != 99))) {
            menu.addItem(-1, Strings.get(0x3e), (byte) 1, null, 8, false, null);
        }
        if (autoLogin && ((contact.sms != null) && (contact.smsType != 99))) {
            menu.addItem(-1, Strings.get(0x3d), (byte) 1, null, 5, false, null);
        }
        if (dirty2 && ((contact.group != null) && (contact.groupType != 99))) {
            menu.addItem(-1, Strings.get(0x16a), (byte) 1, null, 7, false, null);
        }
        menu.finish();
        return menu;
    }

    private Menu createMessageMenu() {
        Menu menu = new Menu(43, Strings.get(0x46), false);
        menu.addItem(-1, Strings.get(0x76), (byte) 1, null, -1, false, null);
        if (currentForm.labelFor(currentForm.selectedId()).equals(Strings.get(200))) {
            int matches = 0;
            menu.addItem(-1, Strings.get(0x77), (byte) 1, null, -1, false, null);
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.itemAt(i).kind == 1) {
                    matches++;
                    break;
                }
            }
            if (matches > 0) {
                menu.addItem(-1, Strings.get(0x117), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, Strings.get(0x117), (byte) 2, null, -1, false, null);
            }
        }
        menu.addItem(-1, Strings.get(0xf3), (byte) 1, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private Menu createOptionsMenu(boolean forceAll) {
        Menu menu = new Menu(46, Strings.get(0xbf - 0x00), false);
        if (forceAll) {
            menu.addItem(-1, Strings.get(0x49), (byte) 1, null, -1, false, null, true);
        }
        menu.addItem(-1, Strings.get(0x120), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(0x175), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(0x4c), (byte) 1, null, -1, false, null);
        Menu combined = mergeItems(menu, albumList);
        combined.finish();
        return combined;
    }

    private static Menu createNetworkMenu() {
        int networkId = Config.enabled ? 1 : 2;
        Menu menu = new Menu(59, Strings.get(0xc3), false);
        menu.addItem(-1, Strings.get(0x170), (byte) networkId, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x171), (byte) networkId, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xc2), (byte) networkId, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x172), (byte) networkId, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xc0), (byte) networkId, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static Menu createLoginMenu() {
        int value = Config.enabled ? 1 : 2;
        Menu menu = new Menu(61, Strings.get(44), false);
        menu.addItem(-1, Strings.get(0x29), (byte) ((byte) value), null, -1, false, null);
        menu.addItem(-1, Strings.get(0x12b), (byte) ((byte) value), null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static Menu createAboutMenu() {
        int state = Config.enabled ? 1 : 2;
        Menu menu = new Menu(62, Strings.get(0x5c), false);
        menu.addItem(-1, Strings.get(0x45), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(5), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x24), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x139), (byte) state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static Menu createSettingsMenu() {
        int state = Config.enabled ? 1 : 2;
        Menu menu = new Menu(62, Strings.get(0xbe), false);
        menu.addItem(-1, Strings.get(210), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x176), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x11f), (byte) state, null, -1, true, null);
        menu.addItem(-1, Strings.get(0x37), (byte) state, null, -1, true, null);
        menu.addItem(-1, Strings.get(0x173), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xd1), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x36), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x5c), (byte) state, null, -1, true, null);
        menu.finish();
        return menu;
    }

    private static Menu createContactMenu() {
        int state = Config.enabled ? 1 : 2;
        Menu menu = new Menu(62, Strings.get(0xeb), false);
        menu.addItem(-1, Strings.get(0xef), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xd3), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x2b), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xed), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xbb), (byte) state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private Menu createIgnoreMenu() {
        int state = Config.enabled ? 1 : 2;
        Menu menu = new Menu(39, Strings.get(110), false);
        menu.addItem(-1, Strings.get(225), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(79), (byte) state, null, -1, false, null, true);
        buildMainMenu(menu, true);

        Menu finalMenu = mergeItems(menu, ignoreList);
        finalMenu.finish();
        return finalMenu;
    }

    public final Menu createViewMenu() {
        String title;
        boolean state;
        boolean flag2;
        int type;
        if (commandId == 85) {
            state = giftEnabled;
            flag2 = queryState(4) == 1;
            title = audioEnabled ? Strings.get(297) : Strings.get(296);
            type = 2;
        } else if (commandId == 86) {
            state = canPlayAudio;
            flag2 = queryState(5) == 1;
            title = groupEnabled ? Strings.get(297) : Strings.get(296);
            type = 4;
        } else if (commandId == 87) {
            state = audioEnabled2;
            flag2 = queryState(3) == 1;
            title = loggedIn ? Strings.get(297) : Strings.get(296);
            type = 6;
        } else if (commandId == 88) {
            state = allowCalls;
            flag2 = queryState(7) == 1;
            title = autoLogin ? Strings.get(297) : Strings.get(296);
            type = 3;
        } else if (commandId == 89) {
            state = adsEnabled;
            flag2 = queryState(21) == 1;
            title = dirty2 ? Strings.get(297) : Strings.get(296);
            type = 7;
        } else {
            state = false;
            title = Strings.get(296);
            flag2 = false;
            type = 0;
        }
        Menu menu = new Menu(24, currentLabel(), false);
        menu.addItem(-1, title, (byte) 1, null, type, false, null);
        menu.addItem(-1, Strings.get(0x6c), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(0x1b), (byte) 1, (!flag2) ? Strings.get(0xdd) : Strings.get(0xdf), -1, false, null);
        menu.addItem(-1, Strings.get(0xff), (byte) ((byte) ((!state) ? 2 : 1)), null, -1, false, null);
        menu.finish();
        return menu;
    }

    private Menu createRecipientMenu() {
        Menu currentMenu = connectionWorker.menuFor(connectionWorker.selected);
        Menu menu = new Menu(29, Strings.get(0xbf - 0x00), false);
        Vector items = null;

        menu.addItem(-1, Strings.get(0x156), (byte) 1, null, -1, false, null, true);
        if (currentMenu.listKind() == 3) {
            menu.setTitle(currentMenu.title);
            menu.addItem(-1, Strings.get(0x14a), (byte) 1, null, 102, true, "*");
            menu.addItem(-1, Strings.get(0xed), (byte) 1, null, 101, true, null);
            menu.addItem(-1, Strings.get(0x9d), (byte) 1, null, 103, true, null);
            menu.addItem(-1, Strings.get(0x85), (byte) 1, null, 100, true, null);
            menu.addItem(-1, Strings.get(0xab), (byte) 1, null, 104, true, null);
            menu.addItem(-1, Strings.get(0x20), (byte) 1, null, 105, true, null);
            menu.addItem(-1, Strings.get(0x103), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Strings.get(0x2d), (byte) 1, null, 106, true, null);
            menu.addItem(-1, Strings.get(0x166), (byte) 1, null, -1, false, null);
            menu.addItem(-1, Strings.get(0x10b), (byte) 1, null, -1, false, null, true);
            items = favoriteItems;
        } else if (currentMenu.listKind() == 2) {
            menu.setTitle(Strings.get(0x87));
            if (currentMenu.contactType() == 1) {
                menu.addItem(-1, Strings.get(0x14a), (byte) 1, null, 102, true, "*");
            }
            if ((currentMenu.contactType() == 1) || ((currentMenu.contactType() == 4) && isConnecting) || ((currentMenu.contactType() == 6) && audioOn) || ((currentMenu.contactType() == 8) && isPaused) || ((currentMenu.contactType() == 5) && groupOn) || ((currentMenu.contactType() == 7) && fileOn)) {
                menu.addItem(-1, Strings.get(0x10), (byte) 1, null, currentMenu.contactType(), true, null);
                menu.addItem(-1, Strings.get(0xed), (byte) 1, null, 101, true, null);
                menu.addItem(-1, Strings.get(0x9d), (byte) 1, null, 103, true, null);
            }
            menu.addItem(-1, Strings.get(0x124), (byte) 1, null, -1, true, null);
            if (currentMenu.contactType() == 1) {
                menu.addItem(-1, Strings.get(0x85), (byte) 1, null, 100, true, null);
                menu.addItem(-1, Strings.get(0x20), (byte) 1, null, 105, true, null);
                menu.addItem(-1, Strings.get(0x103), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Strings.get(0x2d), (byte) 1, null, 106, true, null, true);
            }
            items = groupMembers;
        } else {
            menu.setTitle(Strings.get(0xed));
            if (currentMenu.contactType() == 1) {
                menu.addItem(-1, Strings.get(0x149), (byte) 1, null, -1, false, null);
            }
            if ((currentMenu.contactType() == 1) || ((currentMenu.contactType() == 4) && isConnecting) || ((currentMenu.contactType() == 6) && audioOn) || ((currentMenu.contactType() == 8) && isPaused) || ((currentMenu.contactType() == 5) && groupOn) || ((currentMenu.contactType() == 7) && fileOn)) {
                menu.addItem(-1, Strings.get(0x10), (byte) 1, null, currentMenu.contactType(), true, null);
            }
            if (currentMenu.contactType() != 1) {
                menu.addItem(-1, Strings.get(0x124), (byte) 1, null, -1, true, null, true);
            } else {
                menu.addItem(-1, Strings.get(0x124), (byte) 1, null, -1, true, null);
            }
            if (currentMenu.contactType() == 1) {
                menu.addItem(-1, Strings.get(0x85), (byte) 1, null, 100, false, null);
                menu.addItem(-1, Strings.get(0x20), (byte) 1, null, -1, false, null);
                menu.addItem(-1, Strings.get(0x2d), (byte) 1, null, -1, false, null, true);
                items = blockedList;
            }
        }

        menu.addItem(-1, Strings.get(9), (byte) 1, null, -1, true, "#");
        if (currentMenu.listKind() == 3) {
            menu.addItem(-1, Strings.get(270), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, Strings.get(0xc2), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(0x175), (byte) 1, null, -1, true, null);
        menu.addItem(-1, Strings.get(0x4b), (byte) 1, null, -1, false, null);

        Menu finalMenu = mergeItems(menu, items);
        finalMenu.finish();
        return finalMenu;
    }

    private Menu createGroupMenu() {
        int state = Config.enabled ? 1 : 2;
        String title = accountStore.readValue((short) 1);

        Menu menu = new Menu(51, title, false);
        menu.addItem(-1, Strings.get(0x143), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x11f), (byte) state, null, -1, true, null);
        menu.addItem(-1, Strings.get(210), (byte) state, null, -1, false, null, true);
        buildMainMenu(menu, true);

        Menu finalMenu = mergeItems(menu, historyList);
        finalMenu.finish();
        return finalMenu;
    }

    private Menu createFriendMenu() {
        int state = Config.enabled ? 1 : 2;
        String title = Strings.get(220);

        Menu menu = new Menu(62, title, false);
        menu.addItem(-1, Strings.get(0x14c), (byte) state, null, -1, false, null, true);
        buildMainMenu(menu, true);

        Menu finalMenu = mergeItems(menu, friendGroups);
        finalMenu.finish();
        return finalMenu;
    }

    private static Menu createNotificationMenu() {
        int state = Config.enabled ? 1 : 2;
        Menu menu = new Menu(62, Strings.get(12), false);
        menu.addItem(-1, Strings.get(40), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(39), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xf), (byte) state, null, -1, false, null);
        if (((giftEnabled || canPlayAudio || audioEnabled2 || allowCalls || adsEnabled) && (audioEnabled || groupEnabled || loggedIn || autoLogin || dirty2))) {
            menu.addItem(-1, Strings.get(0x174), (byte) state, null, -1, false, null);
        }
        menu.finish();
        return menu;
    }

    private Menu createFilterMenu() {
        Menu menu = new Menu(27, Strings.get(0xbc), false);
        if (((giftEnabled || canPlayAudio) || (audioEnabled2 || allowCalls)) || adsEnabled) {
            if ((audioEnabled || groupEnabled) || (loggedIn || autoLogin) || dirty2) {
                menu.addItem(-1, Strings.get(0x127), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, Strings.get(0x126), (byte) 1, null, -1, false, null);
            }
        }
        if (giftEnabled) {
            menu.addItem(-1, Strings.get(0xce), (byte) 1, null, 85, true, null);
        }
        if (canPlayAudio) {
            menu.addItem(-1, Strings.get(0x158), (byte) 1, null, 86, true, null);
        }
        if (audioEnabled2) {
            menu.addItem(-1, Strings.get(0x8d), (byte) 1, null, 87, true, null);
        }
        if (allowCalls) {
            menu.addItem(-1, Strings.get(0x12), (byte) 1, null, 88, true, null);
        }
        if (adsEnabled) {
            menu.addItem(-1, Strings.get(0x16b), (byte) 1, null, 89, true, null);
        }
        if (menu.items.size() > 0) {
            if ((!giftEnabled || !canPlayAudio) || ((!audioEnabled2 || !allowCalls) || !adsEnabled)) {
                menu.addItem(-1, Strings.get(14), (byte) 1, null, -1, true, null);
            }
        } else {
            menu = buildAccessMenu(false, Strings.get(14));
        }
        menu.finish();
        return menu;
    }

    private Menu createEntryMenu(ContactInfo contact, boolean isNew, boolean isContacts) {
        String title = Strings.isEmpty(contact.name)
                ? (!Strings.isEmpty(contact.mobile) ? contact.mobile : Strings.get(0xbf - 0x00))
                : contact.name;

        Menu menu = new Menu(1, title, false);
        int state = Config.enabled ? 1 : 2;
        if (!isContacts) {
            if (contact.nameType == 99) {
                if (contact.mobile != null) {
                    menu.addItem(-1, Strings.get(271), (byte) state, null, -1, false, null);
                } else {
                    menu.addItem(-1, Strings.get(0xed), (byte) 2, null, -1, false, null);
                }
            } else {
                menu.addItem(-1, Strings.get(0xed), (byte) state, null, -1, false, null);
            }

            menu.addItem(-1, Strings.get(41), (byte) state, null, -1, false, null);
            menu.addItem(-1, Strings.get(0x12b), (byte) state, null, -1, false, null);

            if (contact.mobile != null) {
                menu.addItem(-1, Strings.get(0x14d), (byte) state, null, -1, false, null);
            }
        }

        Menu resultMenu;
        if (isNew || isContacts) {
            if (contact.mobile != null) {
                menu.addItem(-1, Strings.get(0x85), (byte) state, null, -1, false, null);
                menu.addItem(-1, Strings.get(0xb9), (byte) state, null, -1, false, null);
                menu.addItem(-1, Strings.get(0x26), (byte) state, null, -1, false, null);

                if (contact.nameType != 99) {
                    menu.addItem(-1, Strings.get(0x6e), (byte) state, null, -1, false, null);
                }

                menu.addItem(-1, Strings.get(0x14e), (byte) state, null, -1, false, null);
            }

            menu.addItem(-1, Strings.get(0xcd), (byte) state, null, -1, true, null);
            menu.addItem(-1, Strings.get(0x6b), (byte) state, null, -1, false, null);
            menu.addItem(-1, Strings.get(0x60), (byte) state, null, -1, false, null);

            resultMenu = menu;
        } else {
            menu.addItem(-1, Strings.get(0xcc), (byte) state, null, -1, true, null, true);
            buildMainMenu(menu, true);

            resultMenu = mergeItems(menu, deletedItems);
        }

        resultMenu.finish();
        return resultMenu;
    }
}
