package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import app.launcher.Display2;

import app.core.Account;
import app.core.ChatView;
import app.core.ConnectionWorker;
import app.core.ContactInfo;
import app.core.ContactList;
import app.core.ContactTree;
import app.core.DownloadTask;
import app.core.Menu;
import app.core.Settings;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable {
    // Integer.MAX_VALUE asks for a full repaint; other values are bit flags for partial repaints.
    private static int repaintState;
    private static String[] textLines;
    private static String lastText;
    public static boolean loggedIn;
    public static int heightHint;
    public static String currentName;
    public static byte colorTheme;
    public static Font boldFont;
    public static Hashtable imageCache;
    public static Image splashImage;
    public static Settings cachedProfile;
    public static boolean showHints = true;
    public static String pendingTitle;
    public static Font bodyFont;
    public static Image iconImage;
    public static int canvasWidth;
    public static Settings accountSettings;
    public static boolean audioEnabled;
    public static Font smallFont;
    public static Settings contactStore;
    public static String currentUser;
    public static int canvasHeight;
    public static int footerHeight;
    public static boolean busy2;
    public static int lineHeight;
    public static int screenId;
    public static int contentTop;
    public static int currentScreen;
    private Command cmdRemove;
    private Command activeCommand;
    private boolean hasFocus;
    private boolean noticesPending;
    private Command backCommand;
    private Main midlet;
    private DownloadTask bundle;
    private Account activeAccount;
    private TextBox inputBox;
    private Config config;
    private Command cmdSearch;
    private Menu contactsBuffer;
    private TextBox inputBox2;
    private Command cancelCommand;
    private Command closeCommand;
    private Command cmdCopy;
    private Command clearCommand;
    private Command cmdSettings;
    private Command cmdAttach;
    private Command browseCommand;
    private Command cmdMute;
    private Command cmdAccept;
    private Command cmdBlock;
    private Command cmdMarkRead;
    private Vector historyItems;
    private Command cmdOk;
    private Command optionsCommand;
    private Command selectCommand;
    public ContactTree activeForm;
    public Display2 display;
    public ChatView chatView;
    public ContactList contactList;
    public ConnectionWorker connectionWorker;
    public ContactTree loadingDialog;
    public Menu rootItem;
    public ContactTree currentForm;
    public Menu contacts;
    public ContactTree confirmDialog;
    public Vector blockedItems;
    public Vector dialogStack;
    public Vector fileList;
    public int scrollY;

    public final void paint(Graphics graphics) {
        int usedHeight = 0;
        int refreshCommands = 1;
        Menu selectedMenu = null;
        if (connectionWorker != null) {
            selectedMenu = connectionWorker.getMenu(connectionWorker.selected);
        }
        if (repaintState != 0) {
            if ((repaintState == Integer.MAX_VALUE || (repaintState & 0x40) <= 0) && screenId != 10 && contactList != null
                    && contactList.size() > 0) {
                contactList.clear();
                contactList.refresh();
            }
            if ((!fileList.isEmpty() || !historyItems.isEmpty()) && activeForm == null && this.loadingDialog == null
                    && dialogStack.isEmpty() && blockedItems.isEmpty() && display.getCurrent() != inputBox
                    && display.getCurrent() != inputBox2 && (screenId == 10 || screenId == 6 || screenId == 50)) {
                if (!fileList.isEmpty()) {
                    Menu notice = (Menu) fileList.firstElement();
                    if (notice.header == 2) {
                        if (notice.state == 1) {
                            if (notice.option != 0) {
                                if (notice.option == 1) {
                                    String contactName = notice.contactName;
                                    String message;
                                    if (notice.message != null) {
                                        message = notice.message;
                                    } else {
                                        message = Strings.getString(337);
                                    }
                                    showAlert(contactName, 43, message, screenId, 7, -1);
                                }
                            } else {
                                String contactName = notice.contactName;
                                String message;
                                if (notice.message == null) {
                                    message = Strings.getString(152);
                                } else {
                                    message = notice.message;
                                }
                                showAlert(contactName, 43, message, screenId, 7, -1);
                            }
                        }
                    } else if (notice.header == 1) {
                        if (notice.subtype != 1) {
                            if (notice.subtype == 2) {
                                String target = notice.target;
                                String note;
                                if (notice.note == null) {
                                    note = Strings.getString(241);
                                } else {
                                    note = notice.note;
                                }
                                showAlert(target, 51, note, screenId, 8, -1);
                            }
                        } else {
                            String target = notice.target;
                            String note;
                            if (notice.note != null) {
                                note = notice.note;
                            } else {
                                note = Strings.getString(241);
                            }
                            showAlert(target, 51, note, screenId, 9, -1);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                } else if (!historyItems.isEmpty()) {
                    synchronized (historyItems) {
                        showAlert(currentSession().getText((short) 4), currentScreen, Strings.getString(124), screenId, 5, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            if (repaintState == Integer.MAX_VALUE || repaintState == 2
                    || (repaintState & 4) <= 0 && (repaintState & 0x10) <= 0 && (repaintState & 8) <= 0
                    || this.loadingDialog != null) {
                if (repaintState != Integer.MAX_VALUE && (!dialogStack.isEmpty() || !blockedItems.isEmpty() || activeForm != null)
                        && (repaintState & 4) == 0 && (repaintState & 0x10) == 0 && (repaintState & 8) == 0) {
                    if (contactList != null && contactList.size() > 0) {
                        contactList.clear();
                        contactList.refresh();
                        return;
                    }
                    return;
                }
                if (screenId != 10 && screenId != 6 && screenId != 50 && screenId != 55 && screenId != 48) {
                    if (screenId != 45) {
                        if (screenId != 47) {
                            if (screenId != 7 && screenId != 59) {
                                if (currentForm == null || currentForm.screenId != screenId) {
                                    switch (screenId) {
                                        case 1:
                                            currentForm = new ContactTree(Strings.getString(372), screenId, null, contactList.getSelectedNames());
                                            break;
                                        case 9:
                                            currentForm = new ContactTree(Strings.getString(87), screenId, null, null);
                                            break;
                                        case 13:
                                        case 54:
                                            currentForm = new ContactTree(Strings.getString(86), screenId, null, null);
                                            break;
                                        case 14:
                                            currentForm = new ContactTree(Strings.getString(126), screenId, null, null);
                                            break;
                                        case 15:
                                            showSetup();
                                            break;
                                        case 17:
                                            currentForm = new ContactTree(Strings.getString(186), screenId, null, null);
                                            break;
                                        case 23:
                                            currentForm = new ContactTree(Strings.getString(158), screenId, null, null);
                                            break;
                                        case 30:
                                            currentForm = new ContactTree(Strings.getString(248), screenId, null, null);
                                            break;
                                        case 40:
                                            currentForm = new ContactTree(Strings.getString(262), screenId, null, null);
                                            break;
                                        case 41:
                                            currentForm = new ContactTree(Strings.getString(8), screenId, null, null);
                                            break;
                                        case 43:
                                            currentForm = new ContactTree(Strings.getString(340), screenId, null, null);
                                            break;
                                        case 52:
                                            currentForm = new ContactTree(Strings.getString(15), screenId, null, contactList.getSelectedNames());
                                            break;
                                        case 57:
                                            currentForm = new ContactTree(Strings.getString(11), screenId, null, contactList.getSelectedNames());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((confirmDialog == null || confirmDialog.screenId != screenId) && screenId == 49) {
                                    confirmDialog = new ContactTree(Strings.getString(193), screenId, null, null);
                                }
                                switch (screenId) {
                                    case 18:
                                    case 36:
                                    case 49:
                                        confirmDialog.drawForm(graphics);
                                        break;
                                    default:
                                        currentForm.drawForm(graphics);
                                        break;
                                }
                                usedHeight = canvasHeight;
                            } else {
                                if (screenId == 7) {
                                    String selected = rootItem.selectedText(graphics);
                                    if (selected != null && (lastText == null || !lastText.equals(selected))) {
                                        if (getItem(selected) != null) {
                                            hasFocus = true;
                                            synchronized (this) {
                                                try {
                                                    notify();
                                                } catch (Exception ignored) {}
                                            }
                                        } else {
                                            login(selected, 0);
                                        }
                                    }
                                } else if (screenId == 59) {
                                    contactsBuffer.selectedText(graphics);
                                }
                                usedHeight = canvasHeight;
                                if (repaintState != Integer.MAX_VALUE) {
                                    refreshCommands = 0;
                                }
                            }
                        } else {
                            this.bundle.draw(graphics);
                            usedHeight = canvasHeight;
                        }
                    } else if (activeAccount.itemCount >= 1) {
                        activeAccount.draw(graphics);
                        usedHeight = canvasHeight;
                    }
                } else {
                    if ((repaintState & 1) > 0) {
                        connectionWorker.draw(graphics);
                        if (repaintState == 1) {
                            repaintState = 0;
                            return;
                        }
                        if (connectionWorker.ready && connectionWorker.showing) {
                            connectionWorker.showing = false;
                        }
                        if (connectionWorker.showing) {
                            Strings.drawFrame(graphics, 0, footerHeight, 2, canvasWidth, canvasHeight - footerHeight, false, false);
                            Strings.fillBackground(graphics, 0, footerHeight, canvasWidth, canvasHeight - footerHeight);
                            connectionWorker.drawFooter(graphics);
                            drawOverlay();
                            return;
                        }
                    }
                    if ((repaintState & 2) > 0 || (repaintState & 0x40) > 0 || (repaintState & 0x80) > 0) {
                        int type = connectionWorker.typeAt(connectionWorker.selected);
                        if (type != 1) {
                            if (type != 2) {
                                if (type != 8) {
                                    if (type == 7) {
                                        selectedMenu.view.draw(graphics);
                                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                        connectionWorker.draw(graphics);
                                        if (repaintState == 128) {
                                            refreshCommands = 0;
                                        }
                                        usedHeight = canvasHeight;
                                    } else {
                                        connectionWorker.menuAt(connectionWorker.selected).drawTitle(graphics);
                                        usedHeight = canvasHeight;
                                        if (repaintState != Integer.MAX_VALUE) {
                                            refreshCommands = 0;
                                        }
                                    }
                                } else {
                                    if (contacts.count() == 0 && !config.hasFlag((short) 713)) {
                                        config.reload();
                                    }
                                    contacts.draw(graphics);
                                    usedHeight = canvasHeight;
                                }
                            } else {
                                chatView.draw(graphics);
                                usedHeight = canvasHeight;
                                if (repaintState != Integer.MAX_VALUE) {
                                    refreshCommands = 0;
                                }
                            }
                        } else {
                            if (repaintState != Integer.MAX_VALUE && (repaintState & 0x40) > 0) {
                                usedHeight = contactList.draw(graphics, true);
                            } else {
                                usedHeight = contactList.draw(graphics, false);
                            }
                            if (repaintState != Integer.MAX_VALUE) {
                                refreshCommands = 0;
                            }
                        }
                    }
                }
            }
            int left = 3;
            int top;
            if (this.loadingDialog != null) {
                top = this.loadingDialog.height + 2;
            } else {
                top = 2;
            }
            if (activeForm == null) {
                if (!dialogStack.isEmpty()) {
                    synchronized (dialogStack) {
                        if (repaintState == Integer.MAX_VALUE) {
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                            Strings.fillBackground(graphics, 0, 0, canvasWidth, canvasHeight);
                        }
                        ((Menu) dialogStack.lastElement()).drawAt(graphics, 0);
                        if (repaintState != Integer.MAX_VALUE && (repaintState & 8) > 0) {
                            repaintState = 0;
                            return;
                        }
                    }
                } else if (!blockedItems.isEmpty()) {
                    synchronized (blockedItems) {
                        for (int index = 0; index < blockedItems.size(); index++) {
                            if (index == blockedItems.size() - 1) {
                                if (repaintState == Integer.MAX_VALUE) {
                                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                    Strings.fillBackground(graphics, 0, 0, canvasWidth, canvasHeight);
                                }
                                ((Menu) blockedItems.elementAt(index)).drawAt(graphics, left, top);
                            } else if (repaintState == Integer.MAX_VALUE) {
                                ((Menu) blockedItems.elementAt(index)).drawAt(graphics, left, top);
                            }
                            left += 10;
                        }
                        if (repaintState != Integer.MAX_VALUE && (repaintState & 4) > 0) {
                            refreshCommands = 0;
                        }
                    }
                }
            } else {
                synchronized (activeForm) {
                    if (repaintState != Integer.MAX_VALUE && (repaintState & 0x10) > 0) {
                        activeForm.draw(graphics, false);
                        repaintState = 0;
                        return;
                    }
                    activeForm.draw(graphics, true);
                }
            }
            if (this.loadingDialog != null) {
                synchronized (this.loadingDialog) {
                    ContactTree dialog = this.loadingDialog;
                    boolean fits;
                    if (this.loadingDialog.height >= canvasHeight - footerHeight - 2 - usedHeight) {
                        fits = false;
                    } else {
                        fits = true;
                    }
                    dialog.draw(graphics, fits);
                    if (repaintState == 16) {
                        refreshCommands = 0;
                    }
                }
            }
            if (refreshCommands == 0) {
                repaintState = 0;
                return;
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            if (repaintState != 32) {
                Menu layer = topLayer();
                Menu topItem = topMenu();
                if (activeForm == null) {
                    if (topItem == null) {
                        if (layer == null) {
                            switch (screenId) {
                                case 1:
                                case 9:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 23:
                                case 30:
                                case 40:
                                case 41:
                                case 43:
                                case 52:
                                case 53:
                                case 54:
                                case 57:
                                    if (currentForm.getType(currentForm.getSelected()) != 5
                                            && currentForm.getType(currentForm.getSelected()) != 10) {
                                        if (screenId == 9 && currentForm.getLabel(currentForm.getSelected()).compareTo(Strings.getString(197)) == 0) {
                                            setCommands(cancelCommand, null);
                                            break;
                                        }
                                        if (screenId != 57 && screenId != 52 && screenId != 30 && screenId != 1
                                                || currentForm.getType(currentForm.getSelected()) != 12) {
                                            if (screenId != 15) {
                                                if (screenId != 41) {
                                                    setCommands(cmdCopy, cancelCommand);
                                                } else {
                                                    setCommands(cmdCopy, null);
                                                }
                                            } else {
                                                setCommands(cmdCopy, clearCommand);
                                            }
                                            activeCommand = cmdCopy;
                                            break;
                                        }
                                        setCommands(closeCommand, cancelCommand);
                                        activeCommand = closeCommand;
                                        break;
                                    }
                                    if (screenId != 15) {
                                        if (screenId != 41) {
                                            setCommands(cmdRemove, cancelCommand);
                                        } else {
                                            setCommands(cmdRemove, null);
                                        }
                                    } else {
                                        setCommands(cmdRemove, clearCommand);
                                    }
                                    activeCommand = cmdRemove;
                                    break;
                                case 6:
                                    switch (connectionWorker.typeAt(connectionWorker.selected)) {
                                        case 4:
                                        case 5:
                                            if (Config.enabled) {
                                                if (!connectionWorker.menuAt(connectionWorker.selected).hasOptions) {
                                                    if (connectionWorker.typeAt(connectionWorker.selected) == 4) {
                                                        setCommands(null, backCommand);
                                                        activeCommand = backCommand;
                                                        break;
                                                    }
                                                    setCommands(selectCommand, backCommand);
                                                    activeCommand = selectCommand;
                                                    break;
                                                }
                                                setCommands(cmdSearch, optionsCommand);
                                                activeCommand = optionsCommand;
                                                break;
                                            }
                                            setCommands(cmdSearch, null);
                                            activeCommand = cmdSearch;
                                            break;
                                        default:
                                            if (!Config.enabled) {
                                                setCommands(cmdSearch, null);
                                                activeCommand = cmdSearch;
                                                break;
                                            }
                                            setCommands(cmdSearch, optionsCommand);
                                            activeCommand = optionsCommand;
                                            break;
                                    }
                                    break;
                                case 7:
                                    setCommands(cmdMarkRead, backCommand);
                                    activeCommand = cmdMarkRead;
                                    break;
                                case 10:
                                    setCommands(cmdSearch, null);
                                    activeCommand = cmdSearch;
                                    break;
                                case 18:
                                case 36:
                                    setCommands(backCommand, null);
                                    break;
                                case 45:
                                    if (activeAccount.itemCount == 2) {
                                        setCommands(cmdRemove, backCommand);
                                        activeCommand = cmdRemove;
                                        break;
                                    }
                                    setCommands(backCommand, null);
                                    break;
                                case 47:
                                    if (this.bundle.state != 0) {
                                        if (this.bundle.file != null) {
                                            setCommands(cmdRemove, cancelCommand);
                                            activeCommand = cmdRemove;
                                            break;
                                        }
                                        setCommands(cancelCommand, null);
                                        activeCommand = cancelCommand;
                                        break;
                                    }
                                    setCommands(cmdRemove, backCommand);
                                    activeCommand = cmdRemove;
                                    break;
                                case 48:
                                    if (!selectedMenu.view.hidden) {
                                        if (selectedMenu.view.entries.size() <= 1) {
                                            setCommands(cmdSearch, null);
                                        } else {
                                            setCommands(cmdSearch, cmdOk);
                                        }
                                        activeCommand = cmdSearch;
                                        break;
                                    }
                                    setCommands(closeCommand, cancelCommand);
                                    activeCommand = closeCommand;
                                    break;
                                case 49:
                                    setCommands(cmdRemove, clearCommand);
                                    activeCommand = cmdRemove;
                                    break;
                                case 50:
                                    setCommands(cmdSearch, null);
                                    activeCommand = cmdSearch;
                                    break;
                                case 55:
                                    if (Config.enabled) {
                                        setCommands(cmdSearch, cmdSettings);
                                    } else {
                                        setCommands(cmdSearch, null);
                                    }
                                    activeCommand = cmdSearch;
                                    break;
                                case 59:
                                    setCommands(closeCommand, backCommand);
                                    activeCommand = closeCommand;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            setCommands(closeCommand, cancelCommand);
                            activeCommand = closeCommand;
                        }
                    } else {
                        switch (topItem.menuType) {
                            case 1:
                                setCommands(cmdRemove, null);
                                activeCommand = cmdRemove;
                                break;
                            case 2:
                                setCommands(cancelCommand, null);
                                activeCommand = cancelCommand;
                                break;
                            case 3:
                                setCommands(cmdRemove, cancelCommand);
                                activeCommand = cmdRemove;
                                break;
                            case 5:
                                setCommands(cmdAttach, browseCommand);
                                activeCommand = cmdAttach;
                                break;
                            case 6:
                                setCommands(cmdRemove, cmdAccept);
                                activeCommand = cmdRemove;
                                break;
                            case 7:
                                setCommands(cmdBlock, null);
                                activeCommand = cmdBlock;
                                break;
                            case 8:
                                setCommands(cmdMute, cmdAccept);
                                activeCommand = cmdMute;
                                break;
                            case 9:
                                setCommands(cmdAttach, browseCommand);
                                activeCommand = cmdAttach;
                                break;
                            default:
                                setCommands(closeCommand, cancelCommand);
                                activeCommand = closeCommand;
                                break;
                        }
                    }
                } else if (activeForm.mode != 4) {
                    setCommands(cancelCommand, null);
                    activeCommand = cancelCommand;
                }
                repaintState = 0;
                return;
            }
            repaintState = 0;
        }
    }

    private void handleNotice(ContactInfo info) {
        if (showHints) {
            int rowKept = 1;
            int index = 0;
            screenId = 17;
            clearLayers();
            this.currentForm = new ContactTree(Strings.getString(186), 17, null, null);
            for (; index < this.currentForm.size(); index++) {
                if (this.currentForm.getType(index) == 0 || this.currentForm.getType(index) == 3) {
                    if (this.currentForm.getLabel(index) != null && this.currentForm.getLabel(index).equals(Strings.getString(200))) {
                        if (info.type == 1 && info.handle != null) {
                            this.currentForm.setTitle(index, info.handle);
                            if (info.nickname != null || info.displayName != null) {
                                StringBuffer buffer = new StringBuffer();
                                String name;
                                if (info.displayName == null) {
                                    name = info.nickname;
                                } else {
                                    name = info.displayName;
                                }
                                String hint = buffer.append(name).append(" (").append(info.handle).append(")").toString();
                                this.currentForm.setHint(index, hint);
                            }
                        } else if (info.type == 1) {
                            if (info.displayName != null) {
                                String title;
                                if (info.displayName == null) {
                                    title = info.nickname;
                                } else {
                                    title = info.displayName;
                                }
                                this.currentForm.setTitle(index, title);
                                String hint;
                                if (info.displayName != null) {
                                    hint = info.displayName;
                                } else {
                                    hint = info.nickname;
                                }
                                this.currentForm.setHint(index, hint);
                            }
                        } else {
                            this.currentForm.removeAt(index);
                            rowKept = 0;
                        }
                    } else if (this.currentForm.getLabel(index) != null && this.currentForm.getLabel(index).equals(Strings.getString(201))) {
                        this.currentForm.setTitle(index, currentUser);
                        this.currentForm.setHint(index, new StringBuffer().append("+").append(currentUser).toString());
                        if (rowKept != 0) {
                            // Remove the next item of type 5 after this row.
                            for (; this.currentForm.getType(index) != 5; index++) {}
                            this.currentForm.removeAt(index);
                        }
                        break;
                    }
                }
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        noticesPending = true;
        showAlert(Strings.getString(7), 23, Strings.getString(152), screenId, 3, -1);
        requestRepaint(Integer.MAX_VALUE);
    }
}
