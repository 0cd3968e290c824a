/*
 * One canvas runs the whole client. It draws every screen, turns keys and soft-key commands into
 * actions, and keeps most shared state in public static fields. The constructor loads the
 * persisted settings and measures the fonts, then starts a worker thread. That thread's run loop
 * first finishes set-up once, and after that serves camera probing, deferred repaints, resets,
 * tab-bar blinking and idle waits. requestRepaint sets mask bits that tell paint which parts to
 * redraw; paint also turns queued notices and alerts into alert dialogs and picks the two soft
 * keys for whatever is on top. pressKey and commandAction give an alert, a busy form or a menu
 * layer precedence over the screen chosen by screenId, while settings, login data and cached
 * images live in named record stores reached through static helpers.
 */
package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import app.launcher.EntryDisplay;
import app.launcher.MidletHost;
import launcher.Scheduler;

import bcgz.core.ConnectionWorker;
import bcgz.core.ContactTree;
import bcgz.core.Account;
import bcgz.core.ContactInfo;
import bcgz.core.ContactList;
import bcgz.core.ChatView;
import bcgz.core.Settings;
import bcgz.core.Menu;
import bcgz.core.DownloadTask;
import bcgz.core.ChatItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Runnable drives the worker thread that the constructor starts. CommandListener receives commands
 * from the canvas itself and from its two text boxes, and commandAction tells these three sources
 * apart by the Displayable it is given.
 */
public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable
{
	/**
	 * True while something asks the tab bar to blink; run() then flips blinkOn every 750 ms.
	 * startBlinking sets it. stopBlinking clears it once busyCount falls to zero or below, and
	 * resetState also clears it.
	 */
	private static boolean blinking;
	private static int pendingCount;
	private static String[] menuLabels;
	/**
	 * Integer flags kept in record store "49" as one serialized record. queryState and
	 * appendSetting load it on first use, so it is null until then.
	 */
	private static Settings settingsStore;
	/**
	 * Key of the one emoticon request still outstanding. While it is non-null, requestEmoticon
	 * sends nothing more. disconnect sets it back to null.
	 */
	static String requestedEmoticon;
	/**
	 * Last palette key that paint reported on screen 7. A selection is acted on only once, until
	 * it changes; resetCachedId clears it when the palette is opened again from the composer.
	 */
	private static String lastText;
	private static String lastError;
	private static Vector memberNames;
	public static String announcement;
	public static boolean aimLoggedIn;
	public static int maxLength;
	public static String secondaryAlias;
	public static int contactCount;
	public static boolean hasIcqAccount;
	public static Font smallFont;
	public static Graphics offscreenGraphics;
	/**
	 * Maps an image URL to the name of the record store holding the image's bytes, or to "" for an
	 * image known to be unavailable. run() restores it from store "40" at start-up, and its
	 * methods lock on it.
	 */
	public static Hashtable imageCache;
	public static Image offscreenImage;
	/**
	 * Starts true. When false, calling and texting show an alert that offers the verify form, and
	 * advanceState stops at screen 41.
	 */
	public static boolean accountVerified = true;
	/**
	 * Record 1 of store "32", as storeLoginPair writes it. When it is set, login treats a
	 * same-user contact cache that is not ready or not loaded as stale and drops it.
	 */
	public static String storedUserId;
	public static int heightHint;
	public static Font boldFont;
	public static String homeUrl;
	public static Image logoImage;
	public static int queueSize;
	public static Settings userSettings;
	public static Font plainFont;
	public static Settings cachedSettings;
	public static boolean gtalkLoggedIn;
	public static int lineHeight;
	public static String announcementUrl;
	/**
	 * Account settings in store "46". Key 1 is the user name and key 2 the password, as submit
	 * stores them. Keys 5, 7 and 8 are on/off flags where 1 is on. Key 6 is a language tag such as
	 * en-US, and key 9 is the base that toHttpUrl puts in front of image keys.
	 */
	public static Settings accountStore;
	public static int canvasWidth;
	public static String defaultPrefix = "";
	public static int contentRight;
	public static String draftMessage = "";
	public static int retryCount2;
	public static boolean hasMsnAccount;
	public static String callerName;
	public static int counterWidth;
	public static boolean hasYahooAccount;
	public static String avatarUrl;
	public static int contentBottom;
	public static boolean hasAimAccount;
	/**
	 * Set in the constructor to headerHeight + 9. contentBottom, the chat view sizes and the
	 * loading-dialog fit test all subtract it from the canvas height.
	 */
	public static int footerHeight;
	public static boolean hasGtalkAccount;
	public static String statusMessage;
	public static boolean chatMuted;
	public static int headerHeight;
	public static String lastTimestampText;
	public static int canvasHeight;
	public static String accountName;
	/**
	 * Starts at 12 and is replaced in the constructor by flag 12, whose stored default is also 12.
	 */
	public static int pageSize = 12;
	/**
	 * 1 when flag 10 reads 1 at construction, else 2. advanceState shows its first alert only when
	 * this is 1 and flag 10 is then 2.
	 */
	public static int callTraceId;
	public static boolean isTyping;
	/**
	 * Side in pixels of the images that toHttpUrl asks for. The constructor recomputes it from the
	 * font height, so the 25 here lasts only until then.
	 */
	public static int imageSize = 25;
	/**
	 * Set once storing the login pair fails. After that, storeLoginPair returns false at once
	 * without touching the store.
	 */
	public static boolean storeFailed;
	public static int mode;
	public static int scrollStep;
	public static int selectedTab;
    /** The screen the options menu was opened for. */
	public static int currentScreen;
	private Command cmdConfirm;
	/**
	 * The command FIRE stands for on the present screen. paint sets it together with the soft
	 * keys, and pressKey passes it to commandAction.
	 */
	private Command activeCommand;
	private boolean paused;
	private int frameCount;
	/**
	 * Set from paint on screen 7 so that run(), outside paint, asks for a full repaint on its next
	 * pass.
	 */
	private boolean repaintPending;
	/**
	 * Counted down by stopBlinking; blinking stops when it reaches zero or below.
	 */
	private int busyCount;
	private boolean shown;
	private int scrollOffset;
	private boolean initialized;
	private Command backCommand;
	private DownloadTask downloadTask;
	private Menu mainMenu;
	private Account account;
	/**
	 * Single-line text box that showTextBox reuses for form fields, SMS and status text.
	 * currentScreen, set by showTextBox, tells commandAction where the typed value goes.
	 */
	private TextBox inputBox;
	private Thread thread;
	private Command[] menuCommands;
	private Command cmdOptions;
	private Menu optionsMenu;
	/**
	 * Chat composer shared by all tabs. Send posts to the current tab; the emoticons command
	 * switches the canvas to palette screen 7, and Insert there brings the composer back.
	 */
	private TextBox messageBox;
	private Command cancelCommand;
	private Command cmdSelect;
	private Command boxOkCommand;
	private Command cmdEdit;
	private Command cmdClose;
	private Command cmdLeave;
	private Command cmdReply;
	private Command browseCommand;
	private Command cmdAccept;
	private Command cmdIgnore;
	private Command cmdReturn;
	private Command cmdContinue;
	private Vector pendingMessages;
	private String lastInput;
	private Command cmdInsert;
	private Vector pendingEvents;
	private Command cmdClear;
	private Vector pendingRequests;
	private Command cmdSend;
	private Vector alerts;
	private Command cmdEmoticons;
	private Command boxCancelCommand;
	private Command cmdWrite;
	private Command cmdRefresh;
	public Settings sessionSettings;
	public Vector chatItems;
	public Vector contactItems;
	/**
	 * Busy or progress form drawn over everything. While it is set, commands only close it (or
	 * stop a camera probe), and requestRepaint adds bit 0x10.
	 */
	public ContactTree activeForm;
	public long lastActivity;
	public Form form;
	public EntryDisplay display;
	public Vector messages;
	public ContactInfo currentContact;
	public ChatView chatView;
	public ContactList contactList;
	public ConnectionWorker connectionWorker;
	public Strings resources;
	public Vector groups;
	public ContactInfo selectedContact;
	public Hashtable chatTable;
	/**
	 * Progress dialog shown during login and reconnect. Its height pushes the menu layers down in
	 * paint, and it takes part in the soft-key choice.
	 */
	public ContactTree loadingDialog;
	public Menu contextMenu;
	public Vector rooms;
	public ContactTree roomForm;
	public Menu popupMenu;
	public Vector searchResults;
	public ContactTree searchForm;
	public Vector friends;
	public Vector requests;
	public Vector invitations;
	public Vector notifications;
	public Vector emoticons;
    /** Stack of the menus layered over the current screen. */
	public Vector blockedItems;
	/**
	 * Alert dialogs, newest last. Only the top one is drawn, and it takes commands before any
	 * layer or screen.
	 */
	public Vector dialogStack;
	public Vector outgoing;
	public Vector incoming;
	public boolean soundOn;
	public boolean vibrateOn;
	public boolean showOffline;
	public boolean sortByName;
	public boolean fullScreen;
	public int currentPage = 1;
	public boolean keyLocked;
	public int selectedIndex;
	public boolean scrolling;
	public int scrollPosition;
	public boolean backgroundMode;
	/**
	 * Set to 4 once logInImAccounts finds no account left to log in.
	 */
	public int imLoginState;
	public boolean inChat;
	public boolean needsRefresh;

    /**
     * Counts 250 ms ticks while both blinking and flashing on screen 6. At 2 it resets and blinkOn
     * flips, so the toggle comes every third tick.
     */
    private static int activityCount;
    private static String pendingResponse;
    private static String pendingHandle;
    private static String pendingServer;
    public static boolean authenticated;
    public static String status;
    public static Graphics gfx;
    public static String handle;
    public static int recordIdOffset;
    public static Font largeFont;
    public static Image iconImage;
    public static boolean yahooLoggedIn;
    public static Font mediumFont;
    public static boolean msnLoggedIn;
    public static String platform;
    public static boolean idle;
    public static boolean showMenu;
    public static String currentAvatar;
    /**
     * Makes run() repaint screen 6 every 250 ms. run() clears it once another screen is current.
     */
    public static boolean flashing;
    public static int screenMode;
    public static int statusCode;
    public static int animFrame;
    /**
     * Set by the constructor before the worker starts, so run()'s first pass performs the deferred
     * set-up.
     */
    private boolean initPending;
    /**
     * While true, run() tests one camera capture size per pass, stepping probeIndex from 1 to 8.
     */
    private boolean probingCamera;
    private int wakeRequests;
    /**
     * Next capture slot to test. Any value above 8 ends the probe on the next pass, which is how
     * commandAction cancels it by writing 9.
     */
    private int probeIndex;
    /**
     * Asks run() to drop cached images and emoticons and then log out; the settings menu's entry
     * 57 sets it.
     */
    private boolean resetPending;
    private Config config;
    /**
     * Grid drawn on screen 59. rebuildItems refills it with one cell per Integer in gridItems.
     */
    private Menu contactsBuffer;
    /** The sound the server sent last. */
    private Menu soundPlayer;
    private Command cmdInfo;
    private Command cmdAdd;
    /**
     * Emoticon items by key. An alias key maps to the main key as a String, and getItem follows
     * that one step to reach the item.
     */
    public Hashtable imageMap;
    /**
     * Grid drawn on screen 7. rebuildItemList fills it from hotWordList, and the selected cell's
     * key is inserted into messageBox.
     */
    public Menu palette;
    /**
     * Tree of room categories and rooms shown on screen 55. dirty means it must be reloaded before
     * a row is opened; disconnect sets it.
     */
    public Menu chatRooms;
    public Vector savedItems;
    public boolean autoHide;
    public boolean waitingForReply;
    public boolean blinkOn;
    public boolean notifyEnabled;
    /**
     * 1 or 2, persisted as flag 11 and flipped from the chat display menu.
     */
    public int fontSize = 1;
    /**
     * Own presence code as last chosen in the status menu. It is 99 at construction and after
     * disconnect.
     */
    public int presence;
    /**
     * Presence to use at login. disconnect copies the current presence here, and both login paths
     * set it to 1 unless account flag 7 is 1.
     */
    public int loginPresence;
    public int menuScrollOffset;

    private int state;
    private boolean dirty;
    public Vector friendGroups;
    public Vector deletedItems;
    public Vector contactList2;
    private Vector groupList;
    public Vector friendItems;
    public Vector groupMembers;
    public Vector ignoreList;
    public Vector albumList;
    public Vector historyList;
    public Vector blockedList;
    public Vector favoriteItems;
    private Vector bookmarks;
    public boolean isPaused;
    public ContactList lastMessage;
    public Menu imageMenu;
    public Account activeAccount;
    /**
     * Form for the form screens. paint rebuilds it whenever its screenId differs from screenId, so
     * a form prepared with prefilled text by showInviteForm and the like is kept.
     */
    public ContactTree currentForm;
    public static boolean busy2;
    public Vector gridItems;
    /**
     * Drives screen 47: its up, down, left and right actions and the state and file that choose
     * that screen's soft keys.
     */
    private DownloadTask bundle;
    /**
     * The two commands that setCommands last added. Each call compares against them, so unchanged
     * soft keys are not removed and added again on every paint.
     */
    private Command[] commandArray;
    private static Vector sharedQueue;
    public static String currentName2;
    public static Font bodyFont;
    public static byte announcementStyle;
    public static String smsRecipient;
    public boolean groupOn;

  public static int boldEllipsisWidth;
  /**
   * Graphics of a 1x1 off-screen image, used only to measure the small font before the canvas has
   * ever been painted.
   */
  public static Graphics drawContext;
  public static Settings cachedProfile;
  public static String appVersion;
  public static Settings contactStore;
  public static Settings languagePack;
  public static int contentLimit;
  public static int ellipsisWidth;
  public static int spaceWidth;
  public static int titleBarHeight;
  private boolean active = true;
  /**
   * photoChatType and photoChatTitle identify the chat whose options menu asked for a photo. The
   * page's sendScrapbookPhoto call finds that chat again by them, then resets them to -1 and null.
   */
  private int photoChatType = -1;
  /**
   * Cursor of the IM account chain, 85 to 89 in a fixed order. It also selects which account
   * createImAccountMenu and imAccountName describe.
   */
  private int imAccount = 1;
  public Main midlet;
  private Thread worker;
  /**
   * Keywords set by setKeywords. matchKeywords tries them before coldWordList, and only these hot
   * words get cells in the palette.
   */
  private Vector hotWordList;
  private Vector coldWordList;
  public Vector filterList;
  public Vector notices;
  public boolean showEmoticons = true;
  public boolean hasUnread = true;
  public int scrollY = 1;
  public int statsTimer;

    public boolean audioOn;
    public boolean fileOn;
    public static boolean icqLoggedIn;
    public long lastSyncTime;
    private Vector detailHistory;
    public boolean isConnecting;

    private static String[] textCache;
    private static Settings lastSettings;
    public static byte renderMode;
    public static Font labelFont;
    public static Hashtable lookupTable;
    public static Settings sharedSettings;
    public static Font textFont;
    public static String statusText;
    public static Image splashImage;
    public static Font titleFont;
    public static Settings localSettings;
    public static boolean email;
    public static int contentTop;
    public static int retryCount;
    public static boolean contactListOnly;
    public static boolean compactMode;
    public static int messageCount;
    /** The id of the screen currently shown. */
    public static int screenId;
    public static int tickCount;
    private boolean mouseFired;
    private Command okCommand;
    private Command exitCommand;
    private Command menuCommand;
    public Vector contactActions;
    public Form infoForm;
    /**
     * Form of screens 18, 36 and 49, drawn instead of currentForm. paint rebuilds it only for
     * screen 49.
     */
    public ContactTree confirmDialog;
    public Vector mainActions;
    public Vector listActions;
    public int width;
    public int height;

    // Integer.MAX_VALUE asks for a full repaint; other values are bit flags for partial repaints.
    private static int repaintState;
    private static String[] textLines;
    public static String phoneNumber;
    private boolean noticesPending;

	/**
	 * baseUrl is what dispatchCommand resolves non-local links against before loading them.
	 */
	public static String imei, baseUrl;
	public static boolean globalFlag;
	private String photoChatTitle;

  /**
   * Runs on the caller's thread and does only what needs no other client objects: settings, fonts
   * and layout sizes. Building the contact list, tabs, commands and network layer is left to
   * run(), which the worker thread started at the end performs first.
   */
  public MainCanvas(Main m) {
	  	midlet = m;
	    appVersion = midlet.getAppProperty("MIDlet-Version", -91, 1);//当前版本
	    // Reading flag 10 also loads the flag store "49" through queryState. A missing flag 10
	    // reads as -1, so callTraceId then stays 2.
	    int touchState = queryState(10);
	    callTraceId = 2;
	    if(touchState == 1) {
			callTraceId = 1;
		}
	    resources = new Strings();

	    // When a store named Server exists and holds records, every record store of the suite is
	    // deleted, that one included. With no such store openRecordStore throws, and the exception
	    // is ignored.
	    RecordStore s=null;
	    try {
	        s=MidletHost.openRecordStore("Server", false, -91, 1);
	       if (s.getNumRecords() > 0) {
	             closeStore(s);
	            String[] names=MidletHost.listRecordStores(-91, 1);
	            for (int idx=0;idx<names.length;idx++) {
	                try { MidletHost.deleteRecordStore(names[idx], -91, 1); } catch (Exception e) { }
	            }
	        }
	    } catch (Exception e) {
	    } finally {
	        closeStore(s);
	    }
	    s=null;
	    // Account settings come from record 1 of store "46". If that fails, the Settings stays
	    // empty and the key-by-key defaults below fill it.
	    Settings st = new Settings();

	    try {
	        s=MidletHost.openRecordStore("46", false, -91, 1);
	        ByteArrayInputStream bais = new ByteArrayInputStream(s.getRecord(1));
	        st.load(bais);

	    } catch (Exception e) {
	    } finally {
	        closeStore(s);
	    }
	    // bootstrap the settings with the default values
	    if (st.findItem((short) 1) == null)
	        st.addItem(new Menu((short) 1, ""));
	    if (st.findItem((short) 2) == null)
	        st.addItem(new Menu((short) 2, ""));
	    if (st.findItem((short) 3) == null)
	        st.addItem(new Menu((short) 3, ""));
	    if (st.findItem((short) 4) == null)
	        st.addItem(new Menu((short) 4, ""));
	    if (st.findItem((short) 5) == null)
	        st.addItem(new Menu((short) 5, 1));
	    // Key 6 defaults to en-US, the same tag loadLanguagePack falls back to when no matching
	    // pack is stored.
	    if (st.findItem((short) 6)
	            == null) st.addItem(new Menu((short) 6, "en-US"));
	    if (st.findItem((short) 7)
	            == null) st.addItem(new Menu((short) 7, 0));
	    if (st.findItem((short) 8) == null)
	        st.addItem(new Menu((short) 8, 1));
	    if (st.findItem((short) 9) == null)
	        st.addItem(new Menu((short) 9, ""));
	    if (st.findItem((short) 10) == null)
	        st.addItem(new Menu((short) 10, ""));
	    if (st.findItem((short) 11) == null)
	        st.addItem(new Menu((short) 11, (short)1));
	    
	    // accountStore must be set before the two loads below. loadProfileSettings compares its
	    // key 1 with store "37", and loadLanguagePack reads key 6 and then saves the whole account
	    // store to "46".
	    accountStore = st;
	    cachedProfile = loadProfileSettings(false);
	    languagePack = loadLanguagePack(false);
	    // 99 is the same presence code that the status menu offers last and that disconnect
	    // stores.
	    presence = 99;
	    loginPresence = 99;

	    imageMap = new Hashtable();
	    commandArray = new Command[2];
	    hotWordList = new Vector();
	    coldWordList = new Vector();
	    alerts = new Vector();
	    dialogStack = new Vector();
	    
	    imageCache = new Hashtable();
	    canvasWidth = getWidth();
	    canvasHeight = getHeight();
	    (drawContext = Image.createImage(1, 1).getGraphics()).setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	    // The off-screen context above has the small font set, so headerHeight is the small font's
	    // height as fontHeight reports it.
	    headerHeight = fontHeight(drawContext);
	    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	    ellipsisWidth = smallFont.stringWidth("...");
	    boldEllipsisWidth = boldFont.stringWidth("...");
	    smallFont.stringWidth("(25/25)");
	    counterWidth = boldFont.stringWidth("(25/25)");
	    spaceWidth = smallFont.stringWidth(" ");

	    // Layout derived from the small font height h: footer h + 9, title bar h + 6,
	    // contentBottom the canvas height less the footer, and a 4 pixel margin inside. For h = 14
	    // on a 176x208 canvas: footer 23, contentBottom 185, contentLimit 181, contentRight 172,
	    // title bar 20.
	    footerHeight = headerHeight + 6 + 3;
	    contentBottom = canvasHeight - footerHeight;
	    titleBarHeight = headerHeight + 6;

	    contentLimit = contentBottom - 4;
	    contentRight = canvasWidth - 4;

	    // On fonts 5 pixels tall or less, the baseline plus 3 is used as the line height instead
	    // of the font height.
	    if (drawContext.getFont().getHeight() <= 5) {
	        lineHeight = drawContext.getFont().getBaselinePosition() + 3;
	    }
	    else {
	        lineHeight = drawContext.getFont().getHeight();
	    }

	    historyList = new Vector();
	    ignoreList = new Vector();
	    friendGroups=new Vector();
	    deletedItems=new Vector();
	    contactList2 = new Vector();
	    friendItems=new Vector();
	    albumList=new Vector();
	    chatItems = new Vector();
	    blockedList = new Vector();
	    favoriteItems = new Vector();
	    filterList = new Vector();
	    form = new Form(Strings.get(130));
	    // The image side is twice (font height + 6) less 2. A font height of 14 gives 38, which
	    // toHttpUrl then sends as both w and h.
	    imageSize = ((fontHeight(drawContext) + 6) << 1) - 2;
	    pageSize = queryState(12);
	    blockedItems = new Vector();
	    notices = new Vector();
	    display = EntryDisplay.create(midlet);

	    // A mode 4 form stays up until run() finishes set-up and removes it with closePopup. paint
	    // gives mode 4 no soft keys.
	    switchMode(4, Strings.get(177));
	    // Set before the thread starts, so the first pass of run() sees it instead of entering the
	    // 30 second wait.
	    initPending = true;
	    worker = new Thread(this);
	    worker.start();
	  }

	/**
	 * Opens the call form for a bare number, with name as the display field when one is given.
	 * showCallForm(ContactInfo) then fills the form's number rows from this contact.
	 */
	private void showCallForm(String name, String number)
    {
		ContactInfo contact = new ContactInfo(name, 1, 1, 0);
		if (name != null)
		    {
			contact.setField(57, name);
		    }
		contact.setField(1, number);
		clearLayers();
		showCallForm(contact);
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * Switches to the tab of kind 2, first creating it and sending command 1 if none exists. Flag
	 * 17 is then persisted as 1.
	 */
	private void openChatList()
    {
		int idx = connectionWorker.findTab(2);
		if (idx == -1)
		    {
			connectionWorker.addEntry(2, null, null, true);
			config.sendCommand((byte) 1);
			}
		else
            {
			connectionWorker.selectTab(idx);
			}
		appendSetting(17, 1);
		clearLayers();
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * Replaces any busy form with a new one of formMode and shows the canvas. Mode 4 asks only for
	 * bit 16, which redraws the form alone; other modes request a full repaint. The form is
	 * started last, after the repaint is queued.
	 */
	private synchronized void switchMode(int formMode, String title)
    {
		activeForm = new ContactTree(this, formMode, title);
		display.setCurrent(this);
		if (formMode != 4)
		    {
			requestRepaint(Integer.MAX_VALUE);
			}
		else
            {
			requestRepaint(16);
			}
		activeForm.start();
	}

	/**
	 * Shows a mode 3 busy form. paint gives it a single Cancel key, and commandAction closes it on
	 * any command, or stops a camera probe.
	 */
	private synchronized void showBusy(String title)
    {
		activeForm = new ContactTree(this, 3, title);
		display.setCurrent(this);
		requestRepaint(Integer.MAX_VALUE);
		activeForm.start();
	}

	/**
	 * Opens messageBox empty for a new message. clearCommands forgets the cached soft keys, so the
	 * next paint adds them to the canvas again. currentScreen becomes 7.
	 */
	private void resetInput()
    {
		currentScreen = 7;
		clearLayers();
		clearCommands();
		messageBox.setString("");
		display.setCurrent(messageBox);
		activeCommand = boxOkCommand;
	}

	/**
	 * Takes every canvas soft key off and forgets the cached pair. setCommands calls it before
	 * adding a new pair.
	 */
	private void removeCommands()
    {
		removeCommand(cmdSelect);
		removeCommand(cmdOptions);
		removeCommand(backCommand);
		removeCommand(cmdEdit);
		removeCommand(cmdConfirm);
		removeCommand(cmdClose);
		removeCommand(cancelCommand);
		removeCommand(cmdReply);
		removeCommand(browseCommand);
		removeCommand(cmdAccept);
		removeCommand(cmdInsert);
		removeCommand(cmdContinue);
		removeCommand(cmdIgnore);
		removeCommand(cmdReturn);
		removeCommand(boxCancelCommand);
		removeCommand(cmdWrite);
		removeCommand(cmdRefresh);
		removeCommand(cmdLeave);
		clearCommands();
	}

	/**
	 * Creates the commands with labels from the current string table, first removing the previous
	 * ones from the canvas. removeCommand ignores null, so the first call, when all are null, only
	 * creates them. It must run before the text boxes are built, since they add these objects.
	 * cancelCommand and boxCancelCommand share a label but are told apart by reference.
	 */
	public final void buildCommands()
    {
		removeCommand(boxOkCommand);
		removeCommand(cmdOptions);
		removeCommand(cmdSelect);
		removeCommand(cmdEdit);
		removeCommand(cmdConfirm);
		removeCommand(cmdReply);
		removeCommand(backCommand);
		removeCommand(cancelCommand);
		removeCommand(cmdClose);
		removeCommand(browseCommand);
		removeCommand(cmdAccept);
		removeCommand(cmdInsert);
		removeCommand(cmdClear);
		removeCommand(cmdSend);
		removeCommand(cmdEmoticons);
		removeCommand(cmdContinue);
		removeCommand(cmdIgnore);
		removeCommand(cmdReturn);
		removeCommand(boxCancelCommand);
		removeCommand(cmdWrite);
		removeCommand(cmdRefresh);
		removeCommand(cmdLeave);
		this.boxOkCommand = new Command(Strings.get(281), Command.OK, 1);
		this.cmdOptions = new Command(Strings.get(191), Command.OK, 1);
		this.cmdSelect = new Command(Strings.get(278), Command.OK, 1);
		this.cmdEdit = new Command(Strings.get(106), Command.OK, 1);
		this.cmdConfirm = new Command(Strings.get(88), Command.OK, 1);
		this.cmdReply = new Command(Strings.get(53), Command.OK, 1);
		this.backCommand = new Command(Strings.get(74), Command.BACK, 1);
		this.cancelCommand = new Command(Strings.get(29), Command.BACK, 1);
		this.cmdClose = new Command(Strings.get(121), Command.BACK, 1);
		this.browseCommand = new Command(Strings.get(348), Command.OK, 1);
		this.cmdAccept = new Command(Strings.get(214), Command.BACK, 1);
		this.cmdInsert = new Command(Strings.get(153), Command.OK, 1);
		this.cmdClear = new Command(Strings.get(154), Command.OK, 1);
		this.cmdSend = new Command(Strings.get(60), Command.OK, 1);
		this.cmdEmoticons = new Command(Strings.get(155), Command.OK, 1);
		this.cmdContinue = new Command(Strings.get(103), Command.OK, 1);
		this.cmdIgnore = new Command(Strings.get(222), Command.OK, 1);
		this.cmdReturn = new Command(Strings.get(52), Command.BACK, 1);
		this.boxCancelCommand = new Command(Strings.get(29), Command.BACK, 1);
		this.cmdWrite = new Command(Strings.get(342), Command.BACK, 1);
		this.cmdRefresh = new Command(Strings.get(251), Command.OK, 1);
		this.cmdLeave = new Command(Strings.get(244), Command.BACK, 1);
	}

	/**
	 * Reads an integer flag from store "49". A missing flag gets its default put into the
	 * in-memory store only; appendSetting is what persists. Defaults: 0 for 3, 4, 7, 8, 9, 17, 18
	 * and 21; 12 for 12; 2 for 15; -1 for 10; for 5, 1 when hasYahooAccount is set; 1 for all
	 * others. So queryState(12) on a fresh store returns 12.
	 */
	public static int queryState(int flag)
    {
		if (settingsStore == null)
		    {
                loadSettings();
			}
        int result = 1;
		if (settingsStore.findItem((short) flag) == null)
		    {
			// Not stored yet: store and return the default for this flag
			switch (flag)
			    {
			    case 3:
			    case 4:
			    case 7:
			    case 8:
			    case 9:
			    case 17:
			    case 18:
			    case 21:
				    result = 0;
				    break;
			    case 12:
				    result = 12;
				    break;
			    case 5:
				    result = hasYahooAccount ? 1 : 0;
				    break;
			    case 10:
				    result = -1;
				    break;
			    default:
				    result = 1;
				    break;
			    case 15:
				    result = 2;
				    break;
				}
			settingsStore.addItem(new Menu((short) flag, result));
			}
		else
            {
			result = settingsStore.getInt((short) flag);
			}
		return result;
	}

	/**
	 * Inserts each extra item at its own position in target, in vector order, so earlier inserts
	 * shift later positions; a position past the end appends. Example: a target of 3 items with
	 * extras at positions 5 and 1 puts the first at index 3 and the second at index 1. Null or
	 * empty extras leave target unchanged, and target itself is returned.
	 */
	private static Menu mergeItems(Menu target, Vector extraItems)
    {
		if (extraItems != null && extraItems.size() > 0)
		    {
			for (int idx = 0; idx < extraItems.size(); idx++)
			    {
				Menu item = (Menu) extraItems.elementAt(idx);
				if (target.items.size() != 0)
				    {
					// Positions past the end are appended
					if (item.position > target.items.size() - 1)
					    {
						target.insertItem(-1, target.items.size(), item.text, (byte) 1, null, item.id, false, null, false);
						}
					else
					    {
						target.insertItem(-1, item.position, item.text, (byte) 1, null, item.id, false, null, false);
						}
					}
				else
				    {
					target.insertItem(-1, 0, item.text, (byte) 1, null, item.id, false, null, false);
					}
				}
			}
		return target;
	}

	/**
	 * Changes the value shown beside the first entry with this text in the top layer, so a toggled
	 * setting shows its new state without rebuilding the menu. A layer must be open: with none,
	 * elementAt(-1) throws.
	 */
	private void setItemValue(String text, String value)
    {
		Menu menu = (Menu) blockedItems.elementAt(blockedItems.size() - 1);
		for (int idx = 0; idx < menu.items.size(); idx++)
		    {
			if (((Menu) menu.items.elementAt(idx)).text.equals(text))
			    {
				((Menu) menu.items.elementAt(idx)).value = value;
				break;
				}
			}
	}

	/**
	 * Drops the newest queued alert, the one alertDone has just read; throws if none is queued.
	 */
	private void removeLastAlert()
    {
		synchronized (this)
		    {
			alerts.removeElementAt(alerts.size() - 1);
			}
	}

	/**
	 * Only reaching zero or below turns blinking off; run() then stops flipping blinkOn.
	 */
	public final void stopBlinking()
    {
		synchronized (this)
		    {
			busyCount--;
			if (busyCount <= 0)
			    {
				blinking = false;
				}
			}
	}

	/**
	 * Logs in the next IM account from the imAccount cursor, in the order 85 to 89. Accounts
	 * without a has-flag or with their auto-login flag (4, 5, 3, 7 or 21) off are skipped. One
	 * request goes out per call, and nextImAccount advances the cursor and calls again when the
	 * answer comes. Example: cursor 85, flag 4 off, flag 5 on and hasYahooAccount set: the cursor
	 * becomes 86 and request 4 is sent. When none are left, imLoginState becomes 4.
	 */
	public final synchronized void logInImAccounts()
    {
		// Account 85 needs the cursor to be exactly 85 and leaves it there. The later accounts
		// accept any lower cursor and move it up to their own number.
		if (queryState(4) == 1 && imAccount == 85 && hasMsnAccount)
		    {
			config.request(Config.IM, 2, 1, false);
			return;
			}
		if (queryState(5) == 1 && imAccount <= 86 && hasYahooAccount)
		    {
			imAccount = 86;
			config.request(Config.IM, 4, 1, false);
			return;
			}
		if (queryState(3) == 1 && imAccount <= 87 && hasAimAccount)
		    {
			imAccount = 87;
			config.request(Config.IM, 6, 1, false);
			return;
			}
		if (queryState(7) == 1 && imAccount <= 88 && hasIcqAccount)
		    {
			imAccount = 88;
			config.request(Config.IM, 3, 1, false);
			return;
			}
		if (queryState(21) == 1 && imAccount <= 89 && hasGtalkAccount)
		    {
			imAccount = 89;
			config.request(Config.IM, 7, 1, false);
			return;
			}
		imLoginState = 4;
	}

    /**
     * Label of the account at the cursor, using the same string ids as buildAddAccountMenu and
     * submit; null for any other cursor value.
     */
    private String imAccountName()
	{
		if (imAccount == 85)
		    {
			return Strings.get(206);
			}
		if (imAccount == 86)
		    {
			return Strings.get(344);
			}
		if (imAccount == 87)
		    {
			return Strings.get(141);
			}
		if (imAccount == 88)
		    {
			return Strings.get(18);
			}
		if (imAccount == 89)
		    {
			return Strings.get(363);
			}
		return null;
    }

	/**
	 * Type 27 menu that lists only the accounts not yet added, each with id 85 to 89. select sets
	 * the cursor from that id and opens the account's own menu.
	 */
	private static Menu buildAddAccountMenu(boolean featureFlag, String title)
    {
	    Menu menu = new Menu( 27, title, false );

	    if ( !hasMsnAccount )
	    {
		    menu.addItem( -1, Strings.get( 206 ), (byte) 1, null, 85, false, null );
	    }

	    if ( !hasYahooAccount )
	    {
		    menu.addItem( -1, Strings.get( 344 ), (byte) 1, null, 86, false, null );
	    }

	    if ( !hasAimAccount )
	    {
		    menu.addItem( -1, Strings.get( 141 ), (byte) 1, null, 87, false, null );
	    }

	    if ( !hasIcqAccount )
	    {
		    menu.addItem( -1, Strings.get( 18 ), (byte) 1, null, 88, false, null );
	    }

	    if ( !hasGtalkAccount )
	    {
		    menu.addItem( -1, Strings.get( 363 ), (byte) 1, null, 89, false, null );
	    }

	    menu.finish();
	    return menu;
    }

    /**
     * Type 62 menu with two entries. Label 50 opens the resolution menu through select's title
     * chain; label 51 starts the camera probe.
     */
    private static Menu buildCameraMenu()
    {
	    Menu menu = new Menu( 62, Strings.get( 48 ), false );

	    menu.addItem( -1, Strings.get( 50 ), (byte) 1, null, 0, false, null );
	    menu.addItem( -1, Strings.get( 51 ), (byte) 1, null, 0, false, null );

	    menu.finish();

	    return menu;
    }

	/**
	 * Turns the type codes used by contacts and chats into the codes that logInImAccounts and
	 * createImAccountMenu send: 4 gives 2, 6 gives 4, 8 gives 6, 5 gives 3, 7 stays 7, and
	 * anything else gives 1. mapTypeBack reverses it on these values.
	 */
	private static byte mapTypeForward(byte type)
    {
		switch (type)
		    {
		    case 7:
			    return 7;
		    case 5:
			    return 3;
		    case 6:
			    return 4;
		    case 8:
			    return 6;
		    case 4:
			    return 2;
			}
		return 1;
	}

    /**
     * Removing first and then adding only when visible leaves Send on the composer exactly when
     * visible is true.
     */
    public final void setSendVisible(boolean visible)
    {
		messageBox.removeCommand(cmdSend);
		if (visible)
		    {
			messageBox.addCommand(cmdSend);
			}
	}

	/**
	 * Fetches an unknown emoticon at most once at a time. Nothing is sent while offline or while
	 * another request is still outstanding.
	 */
	public final synchronized void requestEmoticon(String key, int mode)
    {
		if (requestedEmoticon == null && Config.online)
		    {
			requestedEmoticon = key;
			config.requestEmoticon(key, mode);
		}
	}

	public final void chatLeft(int reason, int chatId)
	{
		connectionWorker.chatLeft(reason, chatId);
	}

    /**
     * Sends a presence packet with item 1 the status and item 2 the expiry time. Both are also
     * kept as text in two static fields.
     */
    public final void sendStatusUpdate(int nStatus, long nExpiryTime)
    {
		lastTimestampText = "" + nStatus;
		accountName = "" + nExpiryTime;
		Settings packet = new Settings(Config.PRESENCE);
		packet.addItem(new Menu((short) 1, nStatus));
		packet.addItem(new Menu((short) 2, nExpiryTime));
		resources.send(packet);
	}

	/**
	 * Opens a one-to-one chat with name, where type uses the codes of mapTypeForward. Each case
	 * stores the name in that network's contact field and passes the mapTypeBack code on; for
	 * example type 2 uses field 59 and chat type 4. Type 5 and unknown types fall to field 57 and
	 * chat type 1, the case the page call privateChat uses.
	 */
	private void openPrivateChat(String name, byte type)
    {
		ContactInfo contact = new ContactInfo(name, 1, 1, 0);
		switch (type)
		    {
		    case 7:
			    contact.setField(81, name);
			    connectionWorker.openPrivateChat(contact, 7, 1);
			    break;
		    case 3:
			    contact.setField(77, name);
			    connectionWorker.openPrivateChat(contact, 5, 1);
			    break;
		    case 6:
			    contact.setField(79, name);
			    connectionWorker.openPrivateChat(contact, 8, 1);
			    break;
		    case 4:
			    contact.setField(75, name);
			    connectionWorker.openPrivateChat(contact, 6, 1);
			    break;
		    case 2:
			    contact.setField(59, name);
			    connectionWorker.openPrivateChat(contact, 4, 1);
			    break;
		    case 5:
		    default:
			    contact.setField(57, name);
			    connectionWorker.openPrivateChat(contact, 1, 1);
                break;
		    }
		clearLayers();
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * Deletes stores "25" and "26" in separate tries, so a missing first store does not stop the
	 * second. Without "25", run() shows the screen 49 dialog at the next start.
	 */
	private static void deleteStartupRecords()
    {
		try
		    {
                MidletHost.deleteRecordStore("25", -91, 1);
			}
		catch (Exception ex)
		    {
			}
		try
		    {
                MidletHost.deleteRecordStore("26", -91, 1);
			}
		catch (Exception ex)
		    {
			}
	}

	/**
	 * Any failure from the platform's vibrator call is ignored.
	 */
	public final void vibrate(int durationMs)
    {
		try
		    {
			midlet.display.vibrate(durationMs);
			}
		catch (Exception ex)
		    {
			}
	}

	/**
	 * Accepts null and swallows close failures, so finally blocks can call it whether or not the
	 * open succeeded.
	 */
	public static final void closeStore(RecordStore rs)
    {
		try
		    {
			if (rs != null)
			    {
				rs.closeRecordStore();
				}
			}
		catch (Exception ex)
		    {
			}
	}

	/**
	 * Inverse of mapTypeForward: 2 gives 4, 3 gives 5, 4 gives 6, 6 gives 8, 7 stays 7, and
	 * anything else gives 1.
	 */
	public static final byte mapTypeBack(byte type)
    {
		switch (type)
		    {
		    case 2:
			    return 4;
		    case 3:
			    return 5;
		    case 4:
			    return 6;
		    case 6:
			    return 8;
		    case 7:
			    return 7;
		    default:
			    return 1;
		    }
	}

    /**
     * Starts from an empty store and loads record 1 of "49", creating the store when it is absent.
     * On any failure the flags stay empty and queryState falls back to its defaults.
     */
    private static void loadSettings()
    {
	    RecordStore rs = null;
	    settingsStore = new Settings();
	    try
	        {
		    rs = MidletHost.openRecordStore( "49", true, -91, 1 );
		    if (rs.getNumRecords() > 0)
		        {
			    settingsStore.load(new ByteArrayInputStream(rs.getRecord(1)));
			    }
		    }
	    catch (Exception ex)
	        {
		    }
	    finally
	        {
		    closeStore(rs);
	    }
    }

    /**
     * Serializes before opening the store, then overwrites record 1 or adds it to an empty store;
     * loading reads record 1 only. Failures are ignored, and the in-memory settings stay as they
     * are.
     */
    public static void saveSettings()
    {
	    RecordStore rs = null;
	    try
	        {
            byte[] data = accountStore.toBytes();
		    rs = MidletHost.openRecordStore("46", true, -91, 1);
		    if (rs.getNumRecords() > 0)
		        {
			    rs.setRecord(1, data, 0, data.length);
			    }
		    else
		        {
			    rs.addRecord(data, 0, data.length);
			    }
		    }
	    catch (Exception ex)
	        {
		    }
	    finally
	        {
		    closeStore(rs);
	    }
    }

	/**
	 * Keeps one string per store in record 1, encoded with the platform's default encoding;
	 * readRecordByName reads it back.
	 */
	public static void saveRecord(String recordName, String value)
    {
		RecordStore rs = null;
		try
		    {
			rs = MidletHost.openRecordStore(recordName, true, -91, 1);
			byte[] bytes = value.getBytes();
			if (rs.getNumRecords() == 0)
			    {
				rs.addRecord(bytes, 0, bytes.length);
				}
			else
			    {
				rs.setRecord(1, bytes, 0, bytes.length);
				}
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
	}

	/**
	 * Deletes store "32" first, so the two records start afresh with ids 1 and 2, which
	 * readRecordString reads back. After any write failure the store is deleted again, and
	 * storeFailed stops all later tries.
	 */
	public static final boolean storeLoginPair(int userId, long token)
    {
		RecordStore rs = null;
		deleteLoginPair();
		if (!storeFailed)
		    {
			try
			    {
				rs = MidletHost.openRecordStore("32", true, -91, 1);
				byte[] uid = String.valueOf(userId).getBytes();
				rs.addRecord(uid, 0, uid.length);
				byte[] tok = String.valueOf(token).getBytes();
				rs.addRecord(tok, 0, tok.length);
				}
			catch (Exception ex)
			    {
				deleteLoginPair();
				storeFailed = true;
				return false;
				}
			finally
			    {
				closeStore(rs);
				}
			return true;
			}
		return false;
	}

	/**
	 * Sets a flag in memory, then replaces store "49" with a single record holding all flags, so
	 * loadSettings finds them in record 1. The store is recreated on each call.
	 */
	public static synchronized void appendSetting(int key, int value)
    {
        if (settingsStore == null)
		    {
			loadSettings();
			}
		RecordStore rs = null;
		settingsStore.addItem(new Menu((short) key, value));
		try
		    {
			MidletHost.deleteRecordStore("49", -91, 1);
			}
		catch (Exception ex)
		    {
			}
		try
		    {
			rs = MidletHost.openRecordStore("49", true, -91, 1);
			byte[] data = settingsStore.toBytes();
			rs.addRecord(data, 0, data.length);
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
	}

	/**
	 * Writes the profile to "33" and the current user name to "37". loadProfileSettings uses "33"
	 * only while "37" matches the user who is logged in.
	 */
	public static void saveProfileSettings(Settings profile)
    {
		RecordStore rs = null;
		try
		    {
			MidletHost.deleteRecordStore("33", -91, 1);
			MidletHost.deleteRecordStore("37", -91, 1);
			}
		catch (Exception ex)
		    {
			}
		try
		    {
			byte[] data = profile.toBytes();
			rs = MidletHost.openRecordStore("33", true, -91, 1);
			rs.addRecord(data, 0, data.length);
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
		try
		    {
			rs = MidletHost.openRecordStore("37", true, -91, 1);
			byte[] name = accountStore.getString((short) 1).getBytes();
			rs.addRecord(name, 0, name.length);
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
	}

	/**
	 * Returns false only when "37" holds a name and the current user name is null or differs. An
	 * absent or unreadable store counts as a match. Example: stored user1 and current user2 give
	 * false, and loadProfileSettings then discards the profile.
	 */
	public static boolean verifyStoredAccount()
    {
		RecordStore rs = null;
		String accountName = null;
		try
		    {
			rs = MidletHost.openRecordStore("37", false, -91, 1);
			accountName = new String(rs.getRecord(1));
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
		if (accountName != null && (accountStore.getString((short) 1) == null || !accountStore.getString((short) 1).equals(accountName)))
		    {
			return false;
			}
		return true;
	}

	/**
	 * Reads a record of the login store "32", which opening creates if it is absent. An empty
	 * store or any failure gives null.
	 */
	private static String readRecordString(int recordId)
    {
		RecordStore rs = null;
		try
		    {
			rs = MidletHost.openRecordStore("32", true, -91, 1);
			if (rs.getNumRecords() == 0)
			    {
				return null;
				}
			return new String(rs.getRecord(recordId));
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
		return null;
	}

	/**
	 * Opening creates the store when it is absent, so asking for a missing name leaves an empty
	 * store behind and returns null.
	 */
	public static String readRecordByName(String recordName)
    {
		RecordStore rs = null;
		try
		    {
			rs = MidletHost.openRecordStore(recordName, true, -91, 1);
			if (rs.getNumRecords() == 0)
			    {
				return null;
				}
			return new String(rs.getRecord(1));
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
		return null;
	}

	/**
	 * Record 2 of a store read as a number; cacheImage keeps a timestamp there. Any failure,
	 * including a missing store, gives 0, so such entries sort as oldest in evictOldestRecords.
	 */
	private static long readStoredLong(String recordName)
    {
		RecordStore rs = null;
		try
		    {
			rs = MidletHost.openRecordStore(recordName, false, -91, 1);
			return Long.parseLong(new String(rs.getRecord(2)));
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
		return 0L;
	}

	/**
	 * Newest queued alert or null. It locks on the alerts vector, which addAlert also uses.
	 */
	private Settings lastAlert()
    {
		synchronized (alerts)
	        {
			if (alerts.size() > 0)
		        {
				return (Settings) alerts.elementAt(alerts.size() - 1);
				}
			}
		return null;
	}

	/**
	 * Top menu layer or null, read under blockedItems' lock so that a concurrent push or pop does
	 * not interleave.
	 */
	public final Menu topLayer()
    {
		synchronized (blockedItems)
	        {
			if (blockedItems.isEmpty())
		        {
				return null;
				}
			return (Menu) blockedItems.lastElement();
		    }
	}

	private Menu topAlert()
    {
		synchronized (dialogStack)
	        {
			if (!dialogStack.isEmpty())
		        {
				return (Menu) dialogStack.lastElement();
				}
			}
		return null;
	}

	/**
	 * Removes the top alert if there is one; an empty stack is left as it is.
	 */
	public final void popMenu()
	{
		synchronized ( dialogStack )
		{
			if ( !dialogStack.isEmpty() )
			{
				dialogStack.removeElementAt( dialogStack.size() - 1 );
			}
		}
	}

	private void popLayer()
	{
		synchronized ( blockedItems )
		{
			if ( !blockedItems.isEmpty() )
			{
				blockedItems.removeElementAt( blockedItems.size() - 1 );
			}
		}
	}

	public final void clearLayers()
	{
		synchronized ( blockedItems )
		{
			blockedItems.removeAllElements();
		}
	}

    /**
     * Stops the dialog and drops it under its own lock, the same lock paint holds while drawing
     * it.
     */
    public final void closeLoadingDialog()
	{
		if ( loadingDialog != null )
		{
			synchronized ( loadingDialog )
			{
				loadingDialog.stop();
				loadingDialog = null;
			}
		}
	}

    public final void closePopup() {
        if (activeForm != null) {
            synchronized (activeForm) {
                activeForm.stop();
                activeForm = null;
            }
        }
    }

    /**
     * Only the change from not blinking to blinking notifies, waking run() from its 30 second wait
     * so that blinking starts at once.
     */
    public final void startBlinking() {
        synchronized (this) {
            wakeRequests++;
            if (!blinking) {
                blinking = true;
                try {
                    this.notify();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Wakes run() after a caller has set one of its request flags, such as resetPending or
     * probingCamera.
     */
    public final void signal() {
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception ex) {}
        }
    }

    /**
     * Acts on the selected row of screen 55 by its kind. Kind 4 opens its URL, 3 loads more rooms
     * of its category, 2 joins the room named by its text, and 1 expands or collapses a category.
     * Kinds 3 and 1 first reload the whole list when it is dirty and online.
     */
    private void openRoomRow() {
        Menu item = chatRooms.findItem(chatRooms.selectedIndex());
        switch (item.kind) {
            case 4:
                openUrl(item.url, null, true, true, null);
                break;
            case 3:
                if (chatRooms.dirty && Config.online) {
                    refreshList();
                    clearLayers();
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                }
                if (item.url != null) {
                    openUrl(item.url, null, true, true, null);
                    break;
                }
                // Under the tree's lock, the row turns into a loading row with text 238 while the
                // rooms of its category are requested with mode 0.
                synchronized (chatRooms) {
                    Menu sub = chatRooms.findMoreRow(item.contactId);
                    if (sub.dirty) chatRooms.removeMoreRow(sub.contactId);
                    item.flag = false;
                    item.text = Strings.get(238);
                    config.requestRooms(item.contactId, (byte) 0);
                    requestRepaint(2);
                }
                break;
            case 2:
                joinRoom(item.text, false);
                break;
            case 1:
                if (chatRooms.dirty && Config.online) {
                    refreshList();
                    clearLayers();
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                }
                Menu selected = chatRooms.findItem(chatRooms.selectedIndex());
                if (!selected.expanded) chatRooms.setExpanded(true, selected);
                else chatRooms.setExpanded(false, selected);
                rebuildItemList();
                // The first expand of a category adds a loading row, or reuses the existing one,
                // and requests its rooms with mode 1.
                if (item.roomsNotLoaded) {
                    item.roomsNotLoaded = false;
                    Menu contactItem = chatRooms.findMoreRow(item.contactId);
                    if (contactItem == null) {
                        contactItem = new Menu(Strings.get(238), 3, item.contactId, 44, null, null);
                        contactItem.flag = false;
                        chatRooms.addItem(contactItem, false);
                    } else {
                        contactItem.flag = false;
                        contactItem.text = Strings.get(238);
                    }
                    config.requestRooms(item.contactId, (byte) 1);
                }
                requestRepaint(2);
                break;
        }
    }

    /**
     * Returns at once when already offline. Otherwise it clears every login flag, keeps the
     * current presence in loginPresence, empties the network queues and marks the chat tabs
     * offline. With show set, a reconnect is scheduled after config.timerDelay behind a loading
     * dialog.
     */
    public final synchronized void disconnect(boolean show) {
        if (!Config.online) return;
        // notifyDestroyed returns normally, so the reset below still runs after a started config
        // asks the application to end.
        if (config.started) midlet.notifyDestroyed();
        closePopup();
        clearLayers();
        connectionWorker.clearQueue(connectionWorker.queue);
        notifyEnabled = true;
        Config.online = false;
        yahooLoggedIn = false;
        msnLoggedIn = false;
        aimLoggedIn = false;
        gtalkLoggedIn = false;
        icqLoggedIn = false;
        loginPresence = presence;
        presence = 99;
        requestedEmoticon = null;
        config.queue.removeAllElements();
        config.sendQueue.removeAllElements();
        config.clear();
        config.state = 1;
        config.pollTask = null;
        contactList.clear();

        ConnectionWorker cw = connectionWorker;
        String offlineStr = Strings.get(102);
        // Chat types 4 and 5 get a red offline line and lose their joined state, which paint and
        // FIRE check before offering Reply. Types 3 and 6 only get the line.
        synchronized (cw.items) {
            for (int i = 0; i < cw.items.size(); i++) {
                switch (((Menu) cw.items.elementAt(i)).type) {
                    case 4:
                    case 5:
                        ((Menu) cw.items.elementAt(i)).account.addLine(2, null,
                                offlineStr, null,
                                (short) 6, -1, 0xFF0000, null);
                        ((Menu) cw.items.elementAt(i)).account.joined = false;
                        break;
                    case 3:
                    case 6:
                        ((Menu) cw.items.elementAt(i)).account.addLine(2, null,
                                offlineStr, null,
                                (short) 6, -1, 0xFF0000, null);
                        break;
                }
            }
        }
        // Marks the room tree dirty, so the next open of a category or more row reloads the whole
        // list first.
        chatRooms.dirty = true;
        cw = connectionWorker;
        synchronized (cw.items) {
            for (int i = 0; i < cw.items.size(); i++) {
                // Page tabs, type 7, have their views reset.
                if (((Menu) cw.items.elementAt(i)).type == 7) {
                    ((Menu) cw.items.elementAt(i)).view.reset();
                }
            }
        }
        // The reconnect timer runs ReconnectTask once after config.timerDelay; config.reconnecting
        // marks the state while it waits.
        if (show) {
            loadingDialog = new ContactTree(this, 5, Strings.get(265));
            loadingDialog.start();
            config.reconnecting = true;
            config.timer = new Scheduler(-91, 1);
            config.timer.schedule(new ReconnectTask(config), config.timerDelay);
        }
        config.resume();
        display.setCurrent(this);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Shows a loading dialog and sends the login. For the same user, compared ignoring case, the
     * cached contact list is kept unless a stored user id exists and the list is not ready or not
     * loaded. For a different user the cache and tabs are reset and stores "43" and "44" are
     * deleted.
     */
    private void login(String userid, String pwd) {
        contactList.reload();
        loadingDialog = new ContactTree(this, 5, Strings.get(83));
        loadingDialog.start();
        if (userid.equalsIgnoreCase(accountStore.getString((short) 0x1))) {
            if ((storedUserId != null) && (!contactList.isReady() || !contactList.isLoaded())) {
                ContactList.clearCache();
                contactList.reload();
            }
        } else {
            ContactList.clearCache();
            connectionWorker.resetTabs();
            try {
                MidletHost.deleteRecordStore("43", -91, 1);
                MidletHost.deleteRecordStore("44", -91, 1);
                connectionWorker.resetTabs();
            } catch (Exception e) {}
        }
        connectionWorker.clearQueue(connectionWorker.findItems(1));
        config.sendLogin(userid, pwd);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Worker loop. Each pass serves the first pending job in this order: set-up, camera probe,
     * deferred repaint, reset, then blinking and flashing. With nothing pending it waits up to 30
     * seconds, and notify cuts the wait short.
     */
    public final void run() {
        do {
            if (initPending) {
                // restore the stored key/value pairs
                synchronized (imageCache) {
                    RecordStore store = null;
                    try {
                        // Each record of "40" holds a key and a record store name, written with
                        // writeUTF by cacheImage. The store is opened without create, so a first
                        // run finds nothing.
                        store = MidletHost.openRecordStore("40", false, -91, 1);
                        if (store.getNumRecords() > 0) {
                            RecordEnumeration renum = store.enumerateRecords(null, null, false);
                            while (renum.hasNextElement()) {
                                byte[] data = renum.nextRecord();
                                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                                DataInputStream dis = new DataInputStream(bis);
                                String key = dis.readUTF();
                                String val = dis.readUTF();
                                imageCache.put(key, val);
                                dis.close();
                                bis.close();
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        closeStore(store);
                    }
                }
                // Records 1 and 2 of the login store "32", as storeLoginPair writes them.
                storedUserId = readRecordString(1);
                currentAvatar = readRecordString(2);
                fontSize = queryState(11);
                autoHide = queryState(18) == 1;

                contactList = new ContactList(this);
                contactList.start();
                contactList.autoRefresh = queryState(20) == 1;

                chatRooms = new Menu(this);
                groupMembers = new Vector();
                activeAccount = new Account();
                // The connection worker needs the contact list, and Config below needs both, so
                // the construction order matters.
                connectionWorker = new ConnectionWorker(this, contactList);
                connectionWorker.start();
                chatView = new ChatView(this);
                chatView.start();
                chatView.layout(showEmoticons);

                // The commands must exist before the text boxes add them.
                buildCommands();
                setCommandListener(this);

                messageBox = new TextBox(Strings.get(343), "", 320, TextField.ANY);
                messageBox.addCommand(cmdReturn);
                messageBox.addCommand(boxCancelCommand);
                messageBox.addCommand(cmdClear);
                messageBox.addCommand(cmdEmoticons);
                messageBox.setCommandListener(this);

                inputBox = new TextBox("", "", 320, TextField.ANY);
                inputBox.addCommand(boxOkCommand);
                inputBox.addCommand(boxCancelCommand);
                inputBox.setCommandListener(this);

                // Config is built last among the network objects because its constructor takes the
                // midlet, the contact list and the connection worker.
                config = new Config(this, midlet, contactList, connectionWorker);
                config.start();

                // Store "25" is written when the screen 49 dialog is confirmed, so it exists
                // together with a saved user name only after that. Auto-login also needs account
                // flags 5 and 8 on and both name and password saved. Presence 1 is used unless
                // flag 7 is 1.
                if (accountStore.getString((short) 0x1).length() > 0 && readRecordByName("25") != null) {
                    showLoginForm();
                    if ((1 == accountStore.getInt((short) 0x5).intValue()) &&
                            (1 == accountStore.getInt((short) 0x8).intValue()) &&
                            (accountStore.getString((short) 0x1).length() > 0) &&
                            (accountStore.getString((short) 0x2).length() > 0)) {
                        if (1 != accountStore.getInt((short) 0x7).intValue()) {
                            loginPresence = 1;
                        }
                        login(accountStore.getString((short) 0x1), accountStore.getString((short) 0x2));
                    }
                } else {
                    // First start, or no saved user: screen 49 shows the confirm dialog, whose OK
                    // writes "25" and opens the login form.
                    waitingForReply = true;
                    confirmDialog = new ContactTree(Strings.get(193), 49, null, null);
                    screenId = 49;
                }
                palette = new Menu(this, false);
                contactsBuffer = new Menu(this, false);
                savedItems = new Vector();
                // Removes the mode 4 form that the constructor showed, so the final full repaint
                // shows the chosen screen.
                closePopup();
                initPending = false;
                requestRepaint(Integer.MAX_VALUE);
            } else if (probingCamera) {
                // All eight slots are done: flag 9 records that the probe ran, the progress form
                // closes and the camera menu opens.
                if (probeIndex > 8) {
                    probingCamera = false;
                    appendSetting(9, 1);
                    closePopup();
                    pushLayer(buildCameraMenu());
                    requestRepaint(Integer.MAX_VALUE);
                } else {
                    // check whether the camera takes a snapshot at this slot's resolution
                    int slot = probeIndex;
                    // The capture player opens with the image locator, or with the video locator
                    // when that fails. It is realized and given a display mode before the
                    // snapshot.
                    Player mp = null;
                    try {
                        try {
                            mp = Manager.createPlayer("capture://image");
                        } catch (Exception e14) {
                            mp = Manager.createPlayer("capture://video");
                        }
                        mp.realize();
                        VideoControl vc = (VideoControl) mp.getControl("VideoControl");
                        // Mode 0 is USE_GUI_PRIMITIVE with no container. On screenMode 1 the
                        // display gets a fixed size, a smaller one when the platform name contains
                        // a particular model string.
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
                                // A snapshot at the slot's size records 1 for the slot, and a
                                // failure records 0. createResolutionMenu later turns these
                                // results into enabled or disabled entries.
                                vc.getSnapshot("encoding=jpeg" + snapSize);
                                saveSnapshotResult(slot, 1);
                            }
                        } catch (Exception e16) {
                            saveSnapshotResult(slot, 0);
                        }
                    } catch (Exception e17) {
                    } finally {
                        if (mp != null) {
                            try { mp.stop(); } catch (Exception e19) {}
                            mp.close();
                        }
                    }
                    // Progress is (probeIndex - 1) * 100 / 8 after the increment: finishing slot 1
                    // shows 12% and finishing slot 8 shows 100%.
                    ++probeIndex;
                    synchronized (activeForm) {
                        activeForm.setText(Strings.get(238) + (probeIndex - 1) * 100 / 8 + "%");
                    }
                }
                repaint();
            } else if (repaintPending) {
                repaintPending = false;
                requestRepaint(Integer.MAX_VALUE);
            } else if (resetPending) {
                resetPending = false;
                Strings.clearImageCache();
                clearCache();
                imageMap.clear();
                palette = new Menu(this, false);
                rebuildItemList();
                logout();
            } else if (blinking && !flashing) {
                blinkOn = blinkOn ? false : true;
                requestRepaint(1);
                try { Thread.sleep(750); } catch (Exception e5) {}
            } else if (!blinking && flashing) {
                if (screenId == 6) {
                    synchronized (this) {
                        try { Thread.sleep(250); } catch (Exception e6) {}
                    }
                    requestRepaint(2);
                } else {
                    activityCount = 0;
                    flashing = false;
                }
            } else if (blinking && flashing) {
                if (screenId != 6) {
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
                // Nothing to do: wait for signal, startBlinking or paint's notify, at most 30
                // seconds, then check the flags again.
                synchronized (this) {
                    try { this.wait(30000L); } catch (Exception e12) {}
                }
            }
        } while (true);
    }

    /**
     * Slots 1 to 8 map to stores "17" to "24", each holding one number as text. An empty store
     * gets "0" written and reads as 0. Any other slot leaves store null, and the exception that
     * follows returns 0.
     */
    private static int loadSnapshotResult(int slot) {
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

    /**
     * Uses the same slot-to-store mapping as loadSnapshotResult. The value replaces record 1, or
     * is added as record 1 to an empty store.
     */
    private static void saveSnapshotResult(int slot, int value) {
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
        // The record text is CT:, recordIdOffset, a colon and the trace; offset 3 and trace x give
        // CT:3:x. The oldest record is the one with the smallest id, since record ids only grow
        // within a store.
        RecordEnumeration renum = null;
        RecordStore store = null;
        String data = new StringBuffer().append("CT:").append(recordIdOffset).append(":").append(trace).toString();
        try {
            store = MidletHost.openRecordStore("41", true, -91, 1);
            byte[] bytes = data.getBytes();
            if (store.getNumRecords() >= 3) {
                renum = store.enumerateRecords(null, null, false);
                int oldest = renum.nextRecordId();
                while (renum.hasNextElement()) oldest = Math.min(oldest, renum.nextRecordId());
                store.deleteRecord(oldest);
            }
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
            if (renum != null) renum.destroy();
        }
    }

    /**
     * Enumerates without a comparator, so the order is whatever the platform gives, not
     * necessarily oldest first.
     */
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

    /**
     * Opens the store without create, so a missing store gives an empty vector.
     */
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
            // The enumeration does not track changes, so it is rebuilt and reset after the
            // deletes.
            renum.rebuild();
            renum.reset();
        } catch (Exception ex) {
        } finally {
            closeStore(store);
            if (renum != null) renum.destroy();
        }
        // Reopened to append: the data ends up stored once, with a newer record id than every
        // remaining record.
        try {
            store = MidletHost.openRecordStore(storeName, true, -91, 1);
            byte[] bytes = data.getBytes();
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Store "42" holds a single pair: record 1 the key and record 2 the value. A null value reads,
     * returning the stored value only when the stored key equals key. A non-null value writes the
     * pair, replacing any other key. Example: writing k and v, then reading k gives v, while
     * reading x gives null. Writes always return null.
     */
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

    /**
     * Looks up the URL form of key in imageCache. A store name loads record 1 as the image and
     * stamps record 2 with the current time, so the image is evicted later. "" means known
     * missing: forceUpdate gives image 132, otherwise the 12x12 tile at (108, 12) of image 129. An
     * unknown key gives null so the caller can fetch it.
     */
    public static Image loadCachedImage(String key, boolean forceUpdate) {
        key = toHttpUrl(key);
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

    /**
     * Stores image bytes in a new store named i plus the time plus the cache size, with the time
     * in record 2, then appends the key and store name to index "40". A full store makes it evict
     * the oldest half and try again, until it fits or the cache is empty, when it returns false.
     * Null data only marks the key as missing.
     */
    public final boolean cacheImage(String key, byte[] data) {
        synchronized (imageCache) {
            String shortTime = Long.toString(new Date().getTime());
            String recordKey;
            RecordStore rs = null;
            // Keys that do not start with http are turned into URLs, the same way loadCachedImage
            // looks them up.
            if (!key.startsWith("http")) {
                recordKey = toHttpUrl(key);
            } else {
                recordKey = key;
            }
            if (data == null) {
                imageCache.put(recordKey, "");
                return true;
            }
            String recordName = "i" + shortTime + imageCache.size();
            // the store is closed in the handler and again on the way out
            try {
                rs = MidletHost.openRecordStore(recordName, true, -91, 1);
                rs.addRecord(data, 0, data.length);
                // The time is digits only, so the string length equals its byte length.
                rs.addRecord(shortTime.getBytes(), 0, shortTime.length());
            } catch (RecordStoreFullException e) {
                // Drops the partly written store before evicting, so the retry starts with a fresh
                // store name.
                closeStore(rs);
                if (!imageCache.isEmpty()) {
                    try {
                        MidletHost.deleteRecordStore(recordName, -91, 1);
                    } catch (Exception ex) {
                    }
                    evictOldestRecords();
                    return cacheImage(key, data);
                }
                return false;
            } catch (Exception e) {
                closeStore(rs);
                try {
                    MidletHost.deleteRecordStore(recordName, -91, 1);
                } catch (Exception ex) {
                }
                return false;
            } finally {
                closeStore(rs);
            }
            // The index entry makes run() restore the mapping at the next start; without it the
            // image store would be unreachable after a restart.
            try {
                rs = MidletHost.openRecordStore("40", true, -91, 1);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(outputStream);
                dataStream.writeUTF(recordKey);
                dataStream.writeUTF(recordName);
                dataStream.flush();
                dataStream.close();
                rs.addRecord(outputStream.toByteArray(), 0, outputStream.size());
            } catch (RecordStoreFullException e) {
                closeStore(rs);
                if (!imageCache.isEmpty()) {
                    try {
                        MidletHost.deleteRecordStore(recordName, -91, 1);
                    } catch (Exception ex) {
                    }
                    evictOldestRecords();
                    return cacheImage(key, data);
                }
                return false;
            } catch (Exception e) {
                closeStore(rs);
                try {
                    MidletHost.deleteRecordStore(recordName, -91, 1);
                } catch (Exception ex) {
                }
                return false;
            } finally {
                closeStore(rs);
            }
            // The mapping is added only after both stores are written, so a failed write never
            // leaves a key pointing at a missing store.
            imageCache.put(recordKey, recordName);
            return true;
        }
    }

    /**
     * Loads url in a page tab. URLs not starting with P go through Strings.resolveUrl. A new
     * ChatItem is made when none is given; one not yet in a tab gets a new type 7 tab, and if
     * addEntry refuses it, nothing loads. A ChatItem already in a tab is brought forward only with
     * forceOpen.
     */
    public final void openUrl(String url, String post, boolean forceOpen, boolean noMenu, ChatItem chatItem) {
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
                if (!connectionWorker.addEntry(7, null, chatItem, forceOpen)) {
                    return;
                }
                connectionWorker.indexOf(chatItem);
            } else if (forceOpen) {
                connectionWorker.selectTab(threadIndex);
            }
            chatItem.load(url, post, false, noMenu);
        }
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Runs the post-login stages from step onward: 1 checks verification and stops at screen 41, 2
     * shows any announcement, 3 starts the IM log-ins. Step 0 may first show alert 354 of type 1,
     * which calls back with step 1 because its restore screen is 20. An announcement alert
     * restores screen 14, so its callback continues at step 3.
     */
    public final synchronized void advanceState(int step) {
        if (step == 0 && (queryState(10) == 2) && (callTraceId == 1)) {
            showAlert(Strings.get(354), 20, Strings.get(152), screenId, 1, -1);
        } else {
            if ((step) <= 1 && !accountVerified) {
                screenId = 41;
                dirty = false;
                return;
            }
            // An announcement with a style other than 1 opens announcementUrl as a page instead of
            // an alert, and this call ends without starting the IM log-ins.
            if ((step) <= 2) {
                if ((announcement != null) || (announcementUrl != null)) {
                    if (announcementStyle != 1) {
                        currentScreen = 14;
                        openUrl(announcementUrl, null, false, true, null);
                    } else {
                        showAlert(announcement, 14, Strings.get(21), screenId, 1, -1);
                        chatMuted = true;
                    }
                    return;
                }
            }
            if ((step) <= 3) {
                clearLayers();
                scrollY = 1;
                imAccount = 85;
                logInImAccounts();
            }
        }
        return;
    }

    /**
     * Unverified accounts get an alert of type 3, whose Confirm opens the verify form. Otherwise a
     * 160 character box opens with destination 1, so OK sends the text to name as an SMS packet.
     */
    private void showSmsBox(String name) {
        if (accountVerified) {
            lastMessage = activeAccount.contactListAt(activeAccount.currentIndex());
            lastMessage = null;
            clearLayers();
            showTextBox(Strings.get(301), "", 160, TextField.ANY, 1);
            smsRecipient = name;
        } else {
            showAlert(Strings.get(7), 23, Strings.get(152), screenId, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * The prepared form survives paint, which rebuilds currentForm only when its screenId differs,
     * so leftText stays filled in.
     */
    private void showInviteForm(String leftText) {
        screenId = 57;
        currentForm = new ContactTree(Strings.get(11), 57, leftText,
                contactList.getGroupNames());
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showAddByUsernameForm() {
        screenId = 52;
        currentForm = new ContactTree(Strings.get(15), 52, null,
                contactList.getGroupNames());
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showAddImContactForm() {
        screenId = 1;
        currentForm = new ContactTree(Strings.get(372), 1, null,
                contactList.getGroupNames());
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showVerifyForm() {
        screenId = 23;
        currentForm = new ContactTree(Strings.get(158), 23, null, null);
        clearLayers();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Fills in user and password from the account store only when flag 8 is 1. It sets screenId
     * but leaves clearing layers and repainting to the caller.
     */
    public final void showLoginForm() {
        screenId = 15;
        currentForm = new ContactTree(Strings.get(183), screenId, null, null);
        boolean customMode = accountStore.getInt((short) 8).intValue() == 1;
        currentForm.setCredentials(customMode ? accountStore.getString((short) 1) : null,
                customMode ? accountStore.getString((short) 2) : null);
    }

    /**
     * Deletes every record store whose name starts with e; the image stores that cacheImage
     * creates start with i and stay. Returns false only when listing the stores fails.
     */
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

    /**
     * Follows one alias step: an alias maps to the main key, whose item is returned. Unknown keys
     * are looked up through Strings and registered without saving. Returns null when neither
     * source knows the key.
     */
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

    /**
     * Registers a kind 1 item under keyname, labeled with string 218, and adds the image to
     * imageMenu under the same key.
     */
    public final void putImage(String keyname, Image value) {
        synchronized (imageMap) {
            imageMap.put(keyname, new Menu(1, keyname, null, Strings.get(218), value, null, null));
            imageMenu.addImage(Strings.get(218), value, keyname);
        }
    }

    /**
     * paint turns the newest queued alert into a dialog of type 5 when nothing else is on top.
     */
    public final void addAlert(Settings task) {
        synchronized (alerts) {
            alerts.addElement(task);
        }
    }

    /**
     * Clears the text before setting constraints and size, so old text cannot clash with them.
     * Text longer than maxLen is dropped, since setString would throw on it. dest goes into
     * currentScreen, which is where commandAction's OK looks.
     */
    public final void showTextBox(String prompt, String text, int maxLen, int constraints, int dest) {
        inputBox.setTitle(prompt);
        inputBox.setString("");
        try {
            inputBox.setConstraints(constraints);
        } catch (Exception e) {
        }
        inputBox.setMaxSize(maxLen);
        if ((text != null) && (text.length() > maxLen)) {
            inputBox.setString("");
        } else {
            inputBox.setString(text);
        }
        clearCommands();
        currentScreen = dest;
        display.setCurrent(inputBox);
        activeCommand = cmdConfirm;
    }

    /**
     * Loads a Settings from the JAR resource "/" + spec; returns null when the resource is missing
     * or unreadable.
     */
    private static Settings loadResource(String spec) {
        InputStream inputStream = null;
        Settings config = new Settings();
        try {
            inputStream = MidletHost.getEntryResource(new Object().getClass(), "/" + spec, -91, 1);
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

    /**
     * platformRequest returning true means the application must exit before the request is served,
     * so it exits. A failure shows the message in an alert of type 2.
     */
    private void openBrowser(String url) {
        try {
            if (midlet.platformRequest(url))
                midlet.notifyDestroyed();
        } catch (Exception e) {
            showAlert(Strings.get(317)
                    + e.getMessage(), currentScreen, Strings.get(120), screenId, 2, -1);
        }
    }

    /**
     * Hands tel: plus the number to the platform, exiting when the platform requires it, as
     * openBrowser does.
     */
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

    /**
     * Finds token followed by a space; token 12 in "3 12 7" is found at index 2. Empty text gives
     * -1.
     */
    public static int indexOfToken(short token, String text) {
        if (text.length() != 0) {
            return text.indexOf(token + " ");
        }
        return -1;
    }

    /**
     * Builds an image URL from account key 9 and imageSize: key a with imageSize 38 gives the base
     * followed by a?w=38&h=38&a=1&c=1. Keys starting with http pass through unchanged.
     */
    public static String toHttpUrl(String key) {
        if (!key.startsWith("http")) {
            return accountStore.getString((short) 9) + key + "?w=" + imageSize
                    + "&h=" + imageSize + "&a=1&c=1";
        } else {
            return key;
        }
    }

    /**
     * Uses the baseline when it is above 4 pixels, else the full height; baseline 12 and height 14
     * give 12.
     */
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

    /**
     * A phone-number box drops one trailing NUL character before its value is used.
     */
    private void trimTextBox() {
        if ((inputBox.getConstraints() == TextField.PHONENUMBER)
                && (inputBox.getString().length() > 0)
                && (inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')) {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    /**
     * A null protocol lists the content types of all protocols; those containing audio are kept in
     * groupList.
     */
    public final void loadAudioTypes() {
        String[] types = Manager.getSupportedContentTypes(null);
        groupList = new Vector();
        for (int i = 0; i < types.length; i++) {
            if (types[i].indexOf("audio") >= 0) {
                groupList.addElement(types[i]);
            }
        }
    }

    /**
     * Drops pending requests 713 and 716, then reloads the rooms of each category key with mode 1.
     */
    public final void refreshList() {
        config.removeRequest((short) 713);
        config.removeRequest((short) 716);
        Vector items = chatRooms.children();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                config.reloadRooms(((Menu) items.elementAt(i)).key, (byte) 1);
            }
        }
    }

    public final void rebuildItems() {
        contactsBuffer.clear();
        for (int count = 0; count < gridItems.size(); count++) {
            contactsBuffer.add(new Menu(((Integer) gridItems.elementAt(count)).intValue()));
        }
    }

    /**
     * Starts a new player only when none exists or the last one has finished; data arriving while
     * a sound plays is ignored.
     */
    public final void playSound(byte[] data, String newTitle) {
        if (soundPlayer == null || soundPlayer.isDone()) {
            soundPlayer = new Menu(data);
            soundPlayer.start();
        }
    }

    /**
     * Skipped while request 922 is pending. A null msg asks for sender's status text; otherwise
     * msg is sent as the user's own status text.
     */
    public final void sendStatusText(String msg, String sender) {
        if (!config.has((short) 922)) {
            if (msg == null) {
                config.requestStatusText(sender);
            } else {
                config.setStatusText(msg);
            }
        }
    }

    /**
     * closeCurrent false shows a busy form while the room opens; true opens it without one.
     */
    public final void joinRoom(String contact, boolean closeCurrent) {
        if (!closeCurrent) {
            showBusy(Strings.get(170));
        }
        config.open(contact, false);
    }

    /**
     * Adds the pair again only when it differs from the cached one, so paint can call this on
     * every repaint. Example: cached (Options, Reply) and new (Options, null) differ at index 1,
     * so all commands are removed and Options is added again.
     */
    private void setCommands(Command c1, Command c2) {
        int commandcount = 2;
        while (commandcount-- > 0) {
            if (commandArray[commandcount] != ((new Command[]{c1, c2})[commandcount])) {
                removeCommands();
                if (c1 != null) {
                    addCommand(c1);
                }
                if (c2 != null) {
                    addCommand(c2);
                }
                break;
            }
        }
        commandArray[0] = c1;
        commandArray[1] = c2;
    }

    /**
     * Acts only when the width changes from a known nonzero width; a height-only change keeps the
     * old layout. It recomputes the content sizes used by the chat items, the chat view and the
     * account view.
     */
    protected final void sizeChanged(int width, int height) {
        if ((canvasWidth != 0) && (canvasWidth != getWidth())) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            contentBottom = canvasHeight - footerHeight;
            ChatItem.maxWidth = canvasWidth - 4 - 4;
            ChatItem.maxHeight = canvasHeight - footerHeight - 4;
            if (chatView != null) {
                chatView.width = canvasWidth - 4;
                chatView.height = canvasHeight - footerHeight - 4;
                chatView.layout(showEmoticons);
            }
            if (activeAccount != null) {
                activeAccount.viewHeight = contentBottom - 4;
                activeAccount.viewWidth = canvasWidth - 4;
            }
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * screenRestore goes into currentScreen and screenDismiss into screenId. callbackId is the
     * alert's first constructor argument; paint and alertDone choose the soft keys and the action
     * by the alert's menuType. base is kept as the alert's tag.
     */
    public final void showAlert(String message, int screenRestore, String prompt, int screenDismiss, int callbackId, int base) {
        currentScreen = screenRestore;
        screenId = screenDismiss;
        Menu alert = new Menu(callbackId, prompt, false, false);
        alert.tag = base;
        alert.setText(message);
        dialogStack.addElement(alert);
    }

    public final void pushLayer(Menu item) {
        item.prepare();
        blockedItems.addElement(item);
    }

    /**
     * Masks add up until paint clears them: 2 and then 4 before a paint give 6. While a busy form
     * or loading dialog is up, 16 is added so it is drawn again over the new content.
     */
    public final void requestRepaint(int mask) {
        if (activeForm != null || loadingDialog != null) {
            repaintState |= 0x10;
        }
        repaintState |= mask;
        repaint();
    }

    public final static void deleteLoginPair() {
        try {
            MidletHost.deleteRecordStore("32", -91, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Forgets the cached pair, so the next setCommands adds its commands even if they match the
     * old ones.
     */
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

    /**
     * Makes the next palette selection count as new, as opening the palette from the composer
     * needs.
     */
    public final synchronized void resetCachedId() {
        lastText = null;
    }

    /**
     * Destination 54 makes OK send the typed text as the user's status message, and only when it
     * is not empty.
     */
    private void showStatusMessageBox() {
        showTextBox(Strings.get(323), Strings.get(162), 320, TextField.ANY, 54);
    }

    public final synchronized void resetState() {
        state = 0;
        blinking = false;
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
        chatRooms.clearChildren();
        imageCache.clear();
    }

    public final void cancelConnections() {
        connectionWorker.cancelAll();
    }

    private Menu openChatsMenu() {
        return connectionWorker.openChatsMenu();
    }

    /**
     * Type 62 menu holding the main entries without the close entry, prepared so it can be pushed
     * straight away.
     */
    private Menu createMainMenu() {
        Menu item = new Menu(62, Strings.get(373), false);
        buildMainMenu(item, false);
        item.prepare();
        return item;
    }


  /**
   * Loads store "33" unless reset is set or the stored user differs; in those two cases both "33"
   * and "37" are deleted. When nothing loads, the bundled default_v2 resource is used, which may
   * itself be null.
   */
  public static Settings loadProfileSettings(boolean reset) {
      Settings allSettings = null;
      RecordStore s = null;
      if (!reset && verifyStoredAccount()) {
          try {
              s=MidletHost.openRecordStore("33", false, -91, 1);
              allSettings = new Settings();
              byte[] data = s.getRecord(1);
              ByteArrayInputStream bais = new ByteArrayInputStream(data);
              allSettings.load(bais);
          } catch (Exception e) {
          }
          finally {
              closeStore(s);
          }
      }
      else {
          try {
              MidletHost.deleteRecordStore("33", -91, 1);
              MidletHost.deleteRecordStore("37", -91, 1);
          } catch (Exception e) {

          }
      }

      if (allSettings == null) {
          allSettings = loadResource("default_v2");
      }
      return allSettings;
  }
  /**
   * Keeps the stored pack only when its key 1 matches account key 6 and its key 361 is "1".
   * Otherwise key 6 becomes en-US and the bundled en-US resource is loaded. Example: key 6 fr-FR
   * with a stored fr-FR pack lacking key 361 falls back to en-US. The account store is saved in
   * every case.
   */
  public final Settings loadLanguagePack(boolean reset)
  {
    RecordStore s = null;
    Settings st = null;
    if (reset)
      try {
        MidletHost.deleteRecordStore("45", -91, 1);
      }
      catch (Exception e){}
    else try {
        s = MidletHost.openRecordStore("45", false, -91, 1);
        st = new Settings();
        byte[] data = s.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        st.load(bais);
    } catch (Exception e){
    } finally {
        closeStore(s);
    }
    if ((st != null) && accountStore.getString((short) 6).equals(st.getString((short) 1))) {
      if ((st.getString((short) 361) != null) && (st.getString((short) 361).equals("1"))) {
        accountStore.addItem(new Menu((short) 6, st.getString((short) 1)));
      } else {
        accountStore.addItem(new Menu((short) 6, "en-US"));
        st = loadResource("en-US");
      }
    } else {
      accountStore.addItem(new Menu((short) 6, "en-US"));
      st = loadResource("en-US");
    }
    saveSettings();
    return st;
    
  }

  /**
   * The pack takes effect only once it is written; only then do languagePack and account key 6
   * follow it and the settings get saved.
   */
  public final boolean saveLanguagePack(Settings st) {
      RecordStore s=null;
      boolean success = true;
      try {
          MidletHost.deleteRecordStore("45", -91, 1);
      } catch (Exception e) {
      }
      try {
          byte[] data = st.toBytes();
          s = MidletHost.openRecordStore("45", true, -91, 1);
          s.addRecord(data, 0, data.length);
      } catch (Exception e) {
          success = false;
      } finally {
          closeStore(s);
      }
      if (success) {
          languagePack = st;
          accountStore.addItem(new Menu((short) 6, st.getString((short) 1)));
          saveSettings();
      }
      return success;
  }

  /**
   * Type 8 menu of all contacts, with each entry's id set to the contact's id. select matches that
   * id to copy the contact's phone into the form. Screen 33 gets an extra entry 218 at the top.
   */
  private Menu createRosterGroup(String title,boolean sort) {
	Menu g = new Menu(8, title, false);
	if(currentScreen==33){
		g.addItem(-1, Strings.get(218), (byte)1,  null,-1,false,null);
	}
	Vector contactVector = contactList.getContacts();
  	for (int i=0; i<contactVector.size(); i++) {
	  	g.addItem(-1, ((ContactInfo)contactVector.elementAt(i)).displayName, (byte)1, null,	((ContactInfo)contactVector.elementAt(i)).id,false,null);
	}
  	// the group is sorted whatever the flag says
  	g.sort();
  	return g;
  }
  /**
   * Joins the labels of the visible rows, each followed by a space: a and b give "a b ". Both
   * branches produce the same format, and Strings.showStatus shows the result.
   */
  public final void getContactsText() {
		String temp = "";
		Vector vc = chatRooms.children();
		for (int i = 0; i < vc.size(); i++) {
			Menu m = (Menu) vc.elementAt(i);
			if (m.visible) {
				if(temp.length()>0){
					temp = temp + m.label + " ";
				}
				else{
					temp = m.label + " ";
				}
			}
		}
		Strings.showStatus(temp);
	}
  /**
   * Gives each hot word one palette cell. Kinds 0, 1, 2 and 4 use the item's image, kind 3 its
   * first frame, and other kinds are skipped. Words with no item get a cell without an image.
   */
  private void rebuildItemList() {
	  	palette.clear();
		int i;
		for(i=0;i<hotWordList.size();i++){
			if(getItem(hotWordList.elementAt(i).toString()) != null){
				Menu m = getItem(hotWordList.elementAt(i).toString());
				
				switch(m.kind){
				case 0:
				case 1:
				case 2:
				case 4:
					palette.addChild(new Menu(m.id, m.key, m.image));
					break;
				case 3:
					palette.addChild(new Menu(m.id, m.key, m.images[0]));
					break;
				default:
					break;
				}
			}else{
				palette.addChild(new Menu(null, hotWordList.elementAt(i).toString(), null));
			}
		}
	}
  /**
   * Adds an item to imageMap and, when it has images, to the palette. With saveRecord it is also
   * stored through Strings.storeItem, and a failed store returns null though the map entry stays.
   * Each space-separated alias other than the key maps to the key: key :) with aliases ":) :-)"
   * maps :-) to :).
   */
  private Menu registerItem(Menu image, boolean saveRecord, byte[] data) {
	  synchronized (imageMap){
			if(image.image==null && image.images==null){
				imageMap.put(image.key, image);
			}else{
				imageMap.put(image.key, image);
				switch(image.kind){
					case 0:
					case 1:
					case 2:
					case 4:
						palette.putItem(image.id, image.image, image.key);
						break;
					case 3:
						palette.putItem(image.id, image.images[0], image.key);
						break;
					default:
						break;
				}
				if(saveRecord){
					if(!Strings.storeItem(image.kind, image.key, image.aliases, image.id, data)){
						return null;
					}
				}
			}
			if((image.aliases==null) || (image.aliases.length()==0)){
				return image;
			}
			
			// Walks the aliases one space-separated piece at a time; a piece equal to the key
			// itself is skipped.
			int idx=0;
			while(idx<image.aliases.length()){
				int nidx=image.aliases.indexOf(" ", idx);
				if(nidx==-1){
					nidx=image.aliases.length();
				}
				if(image.aliases.substring(idx, nidx).equals(image.key)){
					idx=nidx+1;
					continue;
				}
				imageMap.put(image.aliases.substring(idx, nidx), image.key);
				if(saveRecord){
					if(!Strings.storeItem(0, image.key, image.aliases.substring(idx, nidx),null, null)){
						return null;
					}
				}
				idx=nidx+1;
			}
			return image;
		}
	}
  /**
   * Decodes data by kind, and only for keys not yet known: kinds 0 to 2 are raw image bytes, 3 a
   * frame list, and 4 an image plus a stream of which only the image is kept. The item is then
   * registered and saved.
   */
  public final void addItemWithImage(int kind, String key, String imagekey, String aliases, byte[] data) {
	    synchronized(imageMap) {
	        Image m=null;
	        Image ims[]=null;
	        if (imagekey!=null) {
	            imagekey=imagekey.trim();
	        }
	        if (getItem(key) == null) {
	            switch(kind) {
	                case 0:
	                case 1:
	                case 2:
	                    m=Image.createImage(data, 0, data.length);
	                    break;
	                case 3:
	                    ims=readImageArray(data);
	                    break;
	                case 4:
	                    m=(Image)readImageAndStream(data)[0];
	                    break;
	                default:
	                    break;
	            }
	            registerItem(new Menu(kind, key, imagekey, aliases, m,ims,data), true, data);
	        }
	    }
	}
  /**
   * Expected layout: an int length and that many image bytes, then an int length and bytes
   * returned as a stream. Returns null when decoding fails.
   */
  public static Object[] readImageAndStream(byte[] data) {
	  DataInputStream  dis=null;
	  ByteArrayInputStream bais=null;
	  Object[] retData=new Object[2];
	  
	  try {
	      bais=new ByteArrayInputStream(data);
	      dis = new DataInputStream(bais);
	      int length=dis.readInt(); byte[] buffer=new byte[length];
	      dis.read(buffer, 0, length);
	      retData[0]=Image.createImage(buffer, 0, length);
	      length=dis.readInt();
	      buffer=new byte[length];
	      dis.read(buffer, 0, length);
	      retData[1]=new ByteArrayInputStream(buffer);
	      return retData;
	  } catch(Exception e) {
	      e.printStackTrace();
	  } finally {
	      if(bais!=null){
	    	  try{
	    		  bais.close();
	    	  }catch(Exception e){}
	      }
	      if(dis!=null){
	    	  try{
	    		  dis.close();
	    	  }catch(Exception e){}
	      }
	  }
	  return null;
	}
  /**
   * Expected layout: an int frame count, then for each frame an int length and that many image
   * bytes. Returns null when any frame fails.
   */
  public static Image[] readImageArray(byte[] data) {
	  ByteArrayInputStream bais=null;
	  DataInputStream dis=null;
	  try {
	      bais=new ByteArrayInputStream(data);
	      dis=new DataInputStream(bais);
	      int nimgs=dis.readInt();
	      Image[] l=new Image[nimgs];
	      for(int idx=0; idx<nimgs; idx++) {
	          int length=dis.readInt();
	          byte[] buffer=new byte[length];
	          dis.read(buffer, 0, length);
	          l[idx]=Image.createImage(buffer, 0, length);
	      }
	      return l;
	  } catch(Exception e) {
	      e.printStackTrace();
	  } finally {
	      if (bais!=null) {
	    	  try{
	    		  bais.close();
	    	  }catch(Exception e){}
	      }
	      if (dis!=null) {
	    	  try{
	    		  dis.close();
	    	  }catch(Exception e){}
	      }
	  }
	  return null;
	}
  /**
   * Sorts the cached images by the time in record 2 of their store, oldest first, then deletes the
   * oldest half rounded up: of 5 entries, 3 go. Entries whose store cannot be read have time 0 and
   * go first.
   */
  private static void evictOldestRecords() {
      synchronized (imageCache) {
          Vector cachedRecords=new Vector();
          for (Enumeration e=imageCache.keys(); e.hasMoreElements(); ) {
              Object o = e.nextElement();
              Menu m=new Menu(o.toString(), imageCache.get(o).toString(), readStoredLong(imageCache.get(o).toString()));
              int count=cachedRecords.size();
              if (count==0 || m.priority<((Menu)cachedRecords.elementAt(0)).priority) {
                  cachedRecords.insertElementAt(m, 0);
              }
              else if (m.priority>((Menu)cachedRecords.elementAt(count-1)).priority) {
                  cachedRecords.insertElementAt(m, count);
              }
              else {
                  // binary search for the last record whose priority is not above this one
                  int startIdx=0;
                  int endIdx=count;
                  while (endIdx>startIdx+1) {
                      int mid=startIdx+((endIdx-startIdx)/2);
                      Menu midpoint=(Menu)cachedRecords.elementAt(mid);
                      if (m.priority>midpoint.priority) {
                          startIdx=mid;
                      }
                      else {
                          endIdx=mid;
                      }
                  }
                  // m goes right after the last entry with a lower time. For [10, 20, 30] and m =
                  // 20 the search ends with startIdx 0, so m lands at index 1, ahead of the equal
                  // entry.
                  cachedRecords.insertElementAt(m, startIdx+1);
              }
          }
          for (int idx=0;idx<(cachedRecords.size()+1)/2;idx++) {
              Menu m=(Menu)cachedRecords.elementAt(idx);
              try {MidletHost.deleteRecordStore(m.recordName, -91, 1); } catch (Exception e) { }
              imageCache.remove(m.key);
          }
          Strings.flush();
      }
  }
  /**
   * Scans text left to right and lists each keyword it finds, space-separated, adding one only
   * when the list does not already contain it. Hot words are tried before cold ones, and a match
   * skips over its length. Example: hot word :) and text "hi :) :)" give ":)". With no match and a
   * null start, null comes back.
   */
  private String matchKeywords(String text, String firedKeywords) {
      synchronized (hotWordList) {
	      synchronized (coldWordList) {
	          for (int idx=0;idx<text.length();idx++) {
	              boolean matched=false;
	              for (int keywordIdx=0;keywordIdx<hotWordList.size();keywordIdx++) {
	                  String keyword=hotWordList.elementAt(keywordIdx).toString();
	                  if (text.startsWith(keyword, idx)) {
	                      if (firedKeywords!=null) {
	                          if (firedKeywords.indexOf(keyword)<0) {
	                              firedKeywords=firedKeywords.concat(new StringBuffer().append(" ").append(keyword).toString());
	                          }
	                      }
	                      else {
	                          firedKeywords=keyword;
	                      }
	                      idx+=keyword.length()-1;
	                      matched=true;
	                      break;
	                  }
	              }
	              if (!matched) {
	                  for (int keywordIdx=0;keywordIdx<coldWordList.size();keywordIdx++) {
	                      String keyword=coldWordList.elementAt(keywordIdx).toString();
	                      if (text.startsWith(keyword, idx)) {
	                          if (firedKeywords != null) {
	                              if (firedKeywords.indexOf(keyword)<0) {
	                                  firedKeywords=firedKeywords.concat(new StringBuffer().append(" ").append(keyword).toString());
	                              }
	                          }
	                          else {
	                              firedKeywords=keyword;
	                          }
	                          idx+=keyword.length()-1;
	                          break;
	                      }
	                  }
	              }
	          }
	       }
      }
      return firedKeywords;
  }

  /**
   * Splits each string on spaces after trimming, skipping empty pieces: "a  b" gives a and b. The
   * palette is then rebuilt from the new hot words.
   */
  public final void setKeywords(String hotWords, String coldWords) {
	    int idx = 0;
	    int pos = 0;
	    synchronized(hotWordList) {
	        hotWordList.removeAllElements();
	        if(hotWords != null) {
	            hotWords = hotWords.trim();
	            for(; idx < hotWords.length(); idx = pos + 1) {
	                pos = hotWords.indexOf(" ", idx);
	                if(pos == -1) {
	                    pos = hotWords.length();
	                }
	                if(pos > idx) {
	                    hotWordList.addElement(hotWords.substring(idx, pos));
	                }
	            }
	        }
	    }
	    int coldIdx = 0;
	    synchronized(coldWordList) {
	        coldWordList.removeAllElements();
	        if(coldWords != null) {
	            coldWords = coldWords.trim();
	            for(; coldIdx < coldWords.length(); coldIdx = pos + 1) {
	                pos = coldWords.indexOf(" ", coldIdx);
	                if(pos == -1) {
	                	pos = coldWords.length();
	                }
	                if(pos > coldIdx) {
	                    coldWordList.addElement(coldWords.substring(coldIdx, pos));
	                }
	            }
	        }
	    }
	    rebuildItemList();
	}

  /**
   * Entries are disabled (state 2) while offline, and select ignores disabled entries. withClose
   * marks 145 with the extra flag and appends entry 121, which select handles by closing all
   * layers. select treats 145 as logout.
   */
  private static Menu buildMainMenu(Menu mMenu, boolean withClose) {
	    int menuKind = !Config.online ? 2 : 1;
	    
	    mMenu.addItem(-1, Strings.get(195), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.get(190), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.get(128), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.get(158), (byte)menuKind, null, -1, false, null);
	    mMenu.addItem(-1, Strings.get(140), (byte)menuKind, null, -1, false, null);
	    mMenu.addItem(-1, Strings.get(367), (byte)menuKind, null, -1, false, null, true);
	    mMenu.addItem(-1, Strings.get(188), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.get(44), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.get(288), (byte)menuKind, null, -1, true, null);
	   
	    if(withClose){
	    	mMenu.addItem(-1, Strings.get(145), (byte)menuKind, null, -1, false, null, true);
	    	mMenu.addItem(-1, Strings.get(121), (byte)1, null, -1,false, null);
	    	return mMenu;
	    }
	    mMenu.addItem(-1, Strings.get(145), (byte)menuKind, null, -1, false, null);
	    return mMenu;
	}
  /**
   * Entry 242 is disabled (state 2) when config.useSubmenuStyle is set; the menu is sorted before
   * it is returned.
   */
  private Menu buildSettingsMenu2() {
	  Menu mc = new Menu(1, Strings.get(191),false);
	  String label = Strings.get(242);
	  mc.addItem(-1, label, (byte)(config.useSubmenuStyle ? 2 : 1),null, -1, false, null,true);
	  mc.addItem(-1, Strings.get(121), (byte)1,null, -1,false, null);
	  mc.sort();
	  return mc;
	}

    /**
     * Type 36 menu: entry 0 (label 49) is always enabled, and each size is enabled only when its
     * probe slot saved a nonzero result. The * marks the size in flag 8, whose default is 0.
     * Choosing an entry stores its id in flag 8.
     */
    private static Menu createResolutionMenu() {
        int resolution = queryState(8);
        Menu menu = new Menu(36, Strings.get(50), false);
        menu.addItem(-1, Strings.get(49), (byte) 1, resolution == 0 ? "*" : null, 0, false, null);
        menu.addItem(-1, "120x160", (byte) (loadSnapshotResult((byte) 1) != 0 ? 1 : 2), resolution == 1 ? "*" : null, 1, false, null);
        menu.addItem(-1, "240x320", (byte) (loadSnapshotResult((byte) 2) == 0 ? 2 : 1), resolution == 2 ? "*" : null, 2, false, null);
        menu.addItem(-1, "288x352", (byte) (loadSnapshotResult((byte) 3) == 0 ? 2 : 1), resolution == 3 ? "*" : null, 3, false, null);
        menu.addItem(-1, "480x640", (byte) (loadSnapshotResult((byte) 4) == 0 ? 2 : 1), resolution == 4 ? "*" : null, 4, false, null);
        menu.addItem(-1, "160x120", (byte) (loadSnapshotResult((byte) 5) != 0 ? 1 : 2), resolution == 5 ? "*" : null, 5, false, null);
        menu.addItem(-1, "320x240", (byte) (loadSnapshotResult((byte) 6) == 0 ? 2 : 1), resolution == 6 ? "*" : null, 6, false, null);
        menu.addItem(-1, "352x288", (byte) (loadSnapshotResult((byte) 7) == 0 ? 2 : 1), resolution == 7 ? "*" : null, 7, false, null);
        menu.addItem(-1, "640x480", (byte) (loadSnapshotResult((byte) 8) != 0 ? 1 : 2), resolution == 8 ? "*" : null, 8, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Labels 0xf0 and 0x70 are 240 and 112, the ids that select checks. The values 0x93 (147) and
     * 0x125 (293) are the same pair that select writes back after a toggle.
     */
    private Menu createChatDisplayMenu() {
        Menu menu = new Menu(62, Strings.get(0x97), false);
        menu.addItem(-1, Strings.get(0xf0), (byte) 1, !showEmoticons ? Strings.get(0x125) : Strings.get(0x93), -1, false, null);
        menu.addItem(-1, Strings.get(0x70), (byte) 1, (fontSize != 1) ? Strings.get(0x93) : Strings.get(0x125), -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Type 9 entries carry presence codes 1, 4, 3 and 99, and * marks the current presence. select
     * sends the chosen code.
     */
    private Menu createStatusMenu() {
        Menu menu = new Menu(9, Strings.get(0xea), false);
        menu.addItem(8, Strings.get(0xe0), (byte) 1, (presence == 1) ? "*" : null, 1, false, null);
        menu.addItem(9, Strings.get(0x1c), (byte) 1, (presence == 4) ? "*" : null, 4, false, null);
        menu.addItem(10, Strings.get(0x23), (byte) 1, (presence == 3) ? "*" : null, 3, false, null);
        menu.addItem(11, Strings.get(0x1a), (byte) 1, (presence == 99) ? "*" : null, 99, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Lists each network on which the contact has a name and a presence other than 99; IM networks
     * appear only while logged in. The ids 1, 4, 6, 8, 5 and 7 are the chat types that select
     * passes on. With one entry or none, select opens the chat directly.
     */
    private static Menu createPrivateChatMenu(ContactInfo contact) {
        Menu menu = new Menu(25, Strings.get(0xed), false);
        if ((contact.roshanName != null) && (contact.roshanPresence != 99)) {
            menu.addItem(-1, Strings.get(0x3f), (byte) 1, null, 1, false, null);
        }
        if (msnLoggedIn && ((contact.msnName != null) && (contact.msnPresence != 99))) {
            menu.addItem(-1, Strings.get(0x40), (byte) 1, null, 4, false, null);
        }
        if (yahooLoggedIn && ((contact.yahooName != null) && (contact.yahooPresence != 99))) {
            menu.addItem(-1, Strings.get(0x44), (byte) 1, null, 6, false, null);
        }
        if (aimLoggedIn && ((contact.aimName != null) && (contact.aimPresence != 99))) {
            menu.addItem(-1, Strings.get(0x3e), (byte) 1, null, 8, false, null);
        }
        if (icqLoggedIn && ((contact.icqName != null) && (contact.icqPresence != 99))) {
            menu.addItem(-1, Strings.get(0x3d), (byte) 1, null, 5, false, null);
        }
        if (gtalkLoggedIn && ((contact.gtalkName != null) && (contact.gtalkPresence != 99))) {
            menu.addItem(-1, Strings.get(0x16a), (byte) 1, null, 7, false, null);
        }
        menu.finish();
        return menu;
    }

    /**
     * Type 43 menu: 0x76 (118) edits the number and 0xf3 (243) clears it. For a row labeled 200 it
     * adds 0x77 and 0x117 (279), the contact picker. 279 is enabled only when some contact has
     * type 1; the loop stops at the first one, so matches is 0 or 1.
     */
    private Menu createSelectNumberMenu() {
        Menu menu = new Menu(43, Strings.get(0x46), false);
        menu.addItem(-1, Strings.get(0x76), (byte) 1, null, -1, false, null);
        if (currentForm.getLabel(currentForm.getSelected()).equals(Strings.get(200))) {
            int matches = 0;
            menu.addItem(-1, Strings.get(0x77), (byte) 1, null, -1, false, null);
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.infoAt(i).type == 1) {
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

    /**
     * Page menu of type 46: entry 0x49 (73), which reloads the page, appears only when the page
     * has entries; 0x4c (76) closes the page tab. albumList items are merged in at their
     * positions.
     */
    private Menu createOptionsMenu(boolean forceAll) {
        Menu menu = new Menu(46, Strings.get(0xbf), false);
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

    /**
     * Chat entries, all disabled offline. Of these, select handles 0xc2 (194), which focuses the
     * rooms tab, and 0x172 (370), which opens the chat list.
     */
    private static Menu createChatMenu() {
        int state = Config.online ? 1 : 2;
        Menu menu = new Menu(59, Strings.get(0xc3), false);
        menu.addItem(-1, Strings.get(0x170), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x171), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xc2), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x172), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xc0), (byte) state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Entries 0x29 (41) and 0x12b (299), both handled by select's case 61 as a call form and an
     * SMS box with no preset target.
     */
    private static Menu createCallSmsMenu() {
        int state = Config.online ? 1 : 2;
        Menu menu = new Menu(61, Strings.get(44), false);
        menu.addItem(-1, Strings.get(0x29), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x12b), (byte) state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    private static Menu createCreditMenu() {
        int state = Config.online ? 1 : 2;
        Menu menu = new Menu(62, Strings.get(0x5c), false);
        menu.addItem(-1, Strings.get(0x45), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(5), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x24), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0x139), (byte) state, null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Includes 0x11f (287), which opens the status menu, 0x37 (55), the photo menu, and 0x5c (92),
     * the credit menu; select reaches each through its title chain.
     */
    private static Menu createMyAccountMenu() {
        int state = Config.online ? 1 : 2;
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

    private static Menu createPrivacyMenu() {
        int state = Config.online ? 1 : 2;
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
        int state = Config.online ? 1 : 2;
        Menu menu = new Menu(39, Strings.get(110), false);
        menu.addItem(-1, Strings.get(225), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(79), (byte) state, null, -1, false, null, true);
        buildMainMenu(menu, true);

        Menu finalMenu = mergeItems(menu, ignoreList);
        finalMenu.finish();
        return finalMenu;
    }

    /**
     * Menu for the account at the cursor. Its first entry logs in or out (label 297 while logged
     * in) and carries the request code. The 0x1b (27) entry shows the auto-login flag as 0xdf or
     * 0xdd. 0xff (255) is disabled when the account does not exist.
     */
    public final Menu createImAccountMenu() {
        String title;
        boolean state;
        boolean autoLoginOn;
        int type;
        if (imAccount == 85) {
            state = hasMsnAccount;
            autoLoginOn = queryState(4) == 1;
            title = msnLoggedIn ? Strings.get(297) : Strings.get(296);
            type = 2;
        } else if (imAccount == 86) {
            state = hasYahooAccount;
            autoLoginOn = queryState(5) == 1;
            title = yahooLoggedIn ? Strings.get(297) : Strings.get(296);
            type = 4;
        } else if (imAccount == 87) {
            state = hasAimAccount;
            autoLoginOn = queryState(3) == 1;
            title = aimLoggedIn ? Strings.get(297) : Strings.get(296);
            type = 6;
        } else if (imAccount == 88) {
            state = hasIcqAccount;
            autoLoginOn = queryState(7) == 1;
            title = icqLoggedIn ? Strings.get(297) : Strings.get(296);
            type = 3;
        } else if (imAccount == 89) {
            state = hasGtalkAccount;
            autoLoginOn = queryState(21) == 1;
            title = gtalkLoggedIn ? Strings.get(297) : Strings.get(296);
            type = 7;
        } else {
            state = false;
            title = Strings.get(296);
            autoLoginOn = false;
            type = 0;
        }
        Menu menu = new Menu(24, imAccountName(), false);
        menu.addItem(-1, title, (byte) 1, null, type, false, null);
        menu.addItem(-1, Strings.get(0x6c), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(0x1b), (byte) 1, (!autoLoginOn) ? Strings.get(0xdd) : Strings.get(0xdf), -1, false, null);
        menu.addItem(-1, Strings.get(0xff), (byte) ((!state) ? 2 : 1), null, -1, false, null);
        menu.finish();
        return menu;
    }

    /**
     * Options for the current tab, chosen by listKind: kinds 3 and 2 get their own entry sets and
     * other kinds the private-chat set, merged with favoriteItems, groupMembers or blockedList.
     * Among them, 0x156 (342) writes a message, 0x14a (330) acts like '*', 0x124 (292) picks a
     * photo and 0x4b (75) closes the tab.
     */
    private Menu createChatOptionsMenu() {
        Menu currentMenu = connectionWorker.tabAt(connectionWorker.current);
        Menu menu = new Menu(29, Strings.get(0xbf), false);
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
            // The network entry and the two after it appear only for own-network chats (type 1) or
            // for networks that are logged in.
            if ((currentMenu.contactType() == 1) || ((currentMenu.contactType() == 4) && msnLoggedIn) || ((currentMenu.contactType() == 6) && yahooLoggedIn) || ((currentMenu.contactType() == 8) && aimLoggedIn) || ((currentMenu.contactType() == 5) && icqLoggedIn) || ((currentMenu.contactType() == 7) && gtalkLoggedIn)) {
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
            if ((currentMenu.contactType() == 1) || ((currentMenu.contactType() == 4) && msnLoggedIn) || ((currentMenu.contactType() == 6) && yahooLoggedIn) || ((currentMenu.contactType() == 8) && aimLoggedIn) || ((currentMenu.contactType() == 5) && icqLoggedIn) || ((currentMenu.contactType() == 7) && gtalkLoggedIn)) {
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

    /**
     * Menu of the user's own roster row, titled with the user name; its 0x143 (323) entry opens
     * the status message box. historyList items are merged in.
     */
    private Menu createOwnRowMenu() {
        int state = Config.online ? 1 : 2;
        String title = accountStore.getString((short) 1);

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
        int state = Config.online ? 1 : 2;
        String title = Strings.get(220);

        Menu menu = new Menu(62, title, false);
        menu.addItem(-1, Strings.get(0x14c), (byte) state, null, -1, false, null, true);
        buildMainMenu(menu, true);

        Menu finalMenu = mergeItems(menu, friendGroups);
        finalMenu.finish();
        return finalMenu;
    }

    /**
     * 0xf (15) opens the add-by-username form. 0x174 (372), the IM contact form, appears only when
     * some IM account exists and some account is logged in.
     */
    private static Menu createAddContactMenu() {
        int state = Config.online ? 1 : 2;
        Menu menu = new Menu(62, Strings.get(12), false);
        menu.addItem(-1, Strings.get(40), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(39), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(0xf), (byte) state, null, -1, false, null);
        if (((hasMsnAccount || hasYahooAccount || hasAimAccount || hasIcqAccount || hasGtalkAccount) && (msnLoggedIn || yahooLoggedIn || aimLoggedIn || icqLoggedIn || gtalkLoggedIn))) {
            menu.addItem(-1, Strings.get(0x174), (byte) state, null, -1, false, null);
        }
        menu.finish();
        return menu;
    }

    /**
     * Lists each added account with an id from 85 to 89, plus entry 14 to add one unless all five
     * exist. With no account at all, the add-account menu takes its place.
     */
    private Menu createImAccountsMenu() {
        Menu menu = new Menu(27, Strings.get(0xbc), false);
        if (((hasMsnAccount || hasYahooAccount) || (hasAimAccount || hasIcqAccount)) || hasGtalkAccount) {
            if ((msnLoggedIn || yahooLoggedIn) || (aimLoggedIn || icqLoggedIn) || gtalkLoggedIn) {
                menu.addItem(-1, Strings.get(0x127), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, Strings.get(0x126), (byte) 1, null, -1, false, null);
            }
        }
        if (hasMsnAccount) {
            menu.addItem(-1, Strings.get(0xce), (byte) 1, null, 85, true, null);
        }
        if (hasYahooAccount) {
            menu.addItem(-1, Strings.get(0x158), (byte) 1, null, 86, true, null);
        }
        if (hasAimAccount) {
            menu.addItem(-1, Strings.get(0x8d), (byte) 1, null, 87, true, null);
        }
        if (hasIcqAccount) {
            menu.addItem(-1, Strings.get(0x12), (byte) 1, null, 88, true, null);
        }
        if (hasGtalkAccount) {
            menu.addItem(-1, Strings.get(0x16b), (byte) 1, null, 89, true, null);
        }
        if (menu.items.size() > 0) {
            if ((!hasMsnAccount || !hasYahooAccount) || ((!hasAimAccount || !hasIcqAccount) || !hasGtalkAccount)) {
                menu.addItem(-1, Strings.get(14), (byte) 1, null, -1, true, null);
            }
        } else {
            menu = buildAddAccountMenu(false, Strings.get(14));
        }
        menu.finish();
        return menu;
    }

    /**
     * Menu of a contact row, titled with the name, else roshanName, else label 0xbf. FIRE builds
     * it with isNew: the full action list without the main menu. Options builds the short list
     * ending in 0xcc (204) plus the main menu; select reopens 204 with isContacts for the
     * contact's own actions.
     */
    private Menu createEntryMenu(ContactInfo contact, boolean isNew, boolean isContacts) {
        String title = Strings.isEmpty(contact.name)
                ? (!Strings.isEmpty(contact.roshanName) ? contact.roshanName : Strings.get(0xbf))
                : contact.name;

        Menu menu = new Menu(1, title, false);
        int state = Config.online ? 1 : 2;
        if (!isContacts) {
            // nameType 99 with a roshanName offers invite (271) in place of chat; without one,
            // chat is shown but disabled.
            if (contact.nameType == 99) {
                if (contact.roshanName != null) {
                    menu.addItem(-1, Strings.get(271), (byte) state, null, -1, false, null);
                } else {
                    menu.addItem(-1, Strings.get(0xed), (byte) 2, null, -1, false, null);
                }
            } else {
                menu.addItem(-1, Strings.get(0xed), (byte) state, null, -1, false, null);
            }

            menu.addItem(-1, Strings.get(41), (byte) state, null, -1, false, null);
            menu.addItem(-1, Strings.get(0x12b), (byte) state, null, -1, false, null);

            if (contact.roshanName != null) {
                menu.addItem(-1, Strings.get(0x14d), (byte) state, null, -1, false, null);
            }
        }

        Menu resultMenu;
        if (isNew || isContacts) {
            if (contact.roshanName != null) {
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

    /**
     * The title depends on screen: 26 gives 326, 55 gives 55, anything else 292. Entry 131 is left
     * out for screen 26. currentScreen ends as screen.
     */
    private static Menu buildPhotoMenu(int screen) {
        MainCanvas.currentScreen = 55;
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
        MainCanvas.currentScreen = screen;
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
        menu.finish();
        return menu;
    }

    /**
     * Shows account flags 5, 8 and 7 as on (223) when they are 1, else off (221). select flips
     * each one through flipSetting.
     */
    private static Menu buildLoginMenu() {
        int state;
        if (Config.online) {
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
        menu.finish();
        return menu;
    }

    /**
     * The filter entry shows 359 or 360 depending on contactList.filterOn. select flips the filter
     * for either label.
     */
    private Menu buildContactsMenu() {
        int state;
        if (!Config.online) {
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
        menu.finish();
        return menu;
    }

    /**
     * Flag 2 is shown as on or off, and entry 57 asks run() to reset. The language entry for en-US
     * shows US; a tag with no '-' is shown whole, since lastIndexOf then returns -1.
     */
    private Menu buildSettingsMenu() {
        int state;
        if (Config.online) {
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
        if (queryState(2) != 1) {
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
        Menu result = mergeItems(menu, mainActions);
        result.finish();
        return result;
    }

    /**
     * The expand or collapse label (77 or 123) follows the group's state, then come the group
     * actions, the main menu and contactActions.
     */
    private Menu buildGroupMenu(ContactInfo info) {
        int state;
        if (!Config.online) {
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
        menu.addItem(-1, Strings.get(136), (byte) state, null, -1, false, null, true);
        buildMainMenu(menu, true);
        Menu result = mergeItems(menu, contactActions);
        result.finish();
        return result;
    }

    /**
     * Entries depend on the selected row's kind. Kind 1 gets a category toggle; kind 2 gets join
     * (169) and 358, plus 256 for a favourite; other kinds get open (132). Entry 9 appears only
     * when chats are open.
     */
    private Menu buildChatRoomsMenu() {
        int state;
        if (Config.online) {
            state = 1;
        } else {
            state = 2;
        }
        Menu menu = new Menu(10, Strings.get(66), false);
        Menu active = connectionWorker.openChatsMenu();
        if (chatRooms.count() > 0) {
            Menu selectedItem = chatRooms.findItem(chatRooms.selectedIndex());
            if (selectedItem.kind != 1) {
                if (selectedItem.kind == 2) {
                    if (selectedItem.favourite) {
                        menu.addItem(-1, Strings.get(169), (byte) state, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) state, null, -1, false, null);
                        menu.addItem(-1, Strings.get(256), (byte) state, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, Strings.get(169), (byte) state, null, -1, false, null);
                        menu.addItem(-1, Strings.get(358), (byte) state, null, -1, false, null, true);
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
                menu.addItem(-1, label, (byte) state, null, -1, false, null, true);
            }
        }
        if (active.items.size() != 0) {
            menu.addItem(-1, Strings.get(9), (byte) state, null, -1, true, "#");
        }
        menu.addItem(-1, Strings.get(270), (byte) state, null, -1, false, null);
        menu.addItem(-1, Strings.get(91), (byte) state, null, -1, false, null, true);
        menu.addItem(-1, Strings.get(373), (byte) state, null, -1, true, null);
        Menu result = mergeItems(menu, listActions);
        result.finish();
        return result;
    }

    /**
     * Filters the up/down/left/right game actions (1, 6, 2, 5) before
     * passing the key on to keyPressed.
     */
    public final void repeatKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        Menu layer = topLayer();
        Menu menu = topAlert();
        if (gameAction != UP && gameAction != DOWN) {
            // Left and right repeat only on palette screens 7 and 59, and only with nothing over
            // them.
            if (gameAction != RIGHT && gameAction != LEFT || activeForm != null || menu != null || layer != null) {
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
            if (activeForm != null) {
                return;
            }
            if (menu == null) {
                if (layer == null) {
                    // On the roster and the room list, a repeated up stops at the first row, and a
                    // repeated down moves the selection directly instead of through keyPressed.
                    switch (screenId) {
                        case 10:
                            if (gameAction == UP) {
                                if (contactList.index() != 0) {
                                    keyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (gameAction == DOWN) {
                                contactList.selectNext(true);
                                return;
                            }
                            return;
                        case 48:
                            keyPressed(keyCode);
                            return;
                        case 55:
                            if (gameAction != UP) {
                                if (gameAction == DOWN && chatRooms.count() != 0 && chatRooms.moveSelection(true)) {
                                    requestRepaint(2);
                                    return;
                                }
                                return;
                            }
                            if (chatRooms.selectedIndex() != 0) {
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
                if (gameAction == UP && layer.selected == 0
                        || gameAction == DOWN && layer.selected == layer.items.size() - 1) {
                    return;
                }
                keyPressed(keyCode);
                return;
            }
        }
        keyPressed(keyCode);
    }

    /** Performs the action of a key on the current screen. */
    public final void pressKey(int keyCode) {
        // Handles one game action or key for whatever is on top: busy form, alert, menu layer,
        // then the screen. Each case asks for the smallest repaint that covers it: 2 for screen
        // content, 4 for a layer and 8 for alert text.
        int gameAction = getGameAction(keyCode);
        Menu layer = topLayer();
        Menu menu = topAlert();
        ChatItem page = connectionWorker.chatAt(connectionWorker.current);
        switch (gameAction) {
            case UP:
                if (activeForm == null) {
                    if (menu == null) {
                        if (layer == null) {
                            switch (screenId) {
                                case 6:
                                    // Screen 6 scrolls the chat by a line; at the top, the key
                                    // does nothing.
                                    if (connectionWorker.tabAt(connectionWorker.current).scrollLineUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (palette.scrollUp()) {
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
                                    page.moveUp();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (chatView.moveUp()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (chatRooms.selectUp()) {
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
                                    currentForm.previous();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // Mask 4 redraws only the top layer.
                        layer.selectPrevious();
                        requestRepaint(4);
                        return;
                    }
                    // An alert scrolls its text, and mask 8 redraws only the alert.
                    if (menu.scrollTextUp()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            // Left switches to the previous tab on the tab screens when more than one tab exists;
            // on the palettes it scrolls instead.
            case LEFT:
                if (activeForm == null && dialogStack.isEmpty()) {
                    if (blockedItems.isEmpty()) {
                        if (connectionWorker.items.size() != 1) {
                            switch (screenId) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    connectionWorker.switchChat(1);
                                    return;
                                case 7:
                                    if (palette.scrollLeft()) {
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
                    // With layers open, left closes the top one and repaints in full, acting as
                    // back.
                    if (!blockedItems.isEmpty()) {
                        popLayer();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case RIGHT:
                if (activeForm == null && dialogStack.isEmpty()) {
                    if (blockedItems.isEmpty()) {
                        // Screen 17 is let through even with a single tab, so right on a picker
                        // row can push the select-number menu.
                        if (connectionWorker.items.size() != 1 || screenId == 17) {
                            switch (screenId) {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    connectionWorker.switchChat(2);
                                    return;
                                case 7:
                                    if (palette.scrollRight()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    if (currentForm.getType(currentForm.getSelected()) == ContactTree.TYPE_PICKER) {
                                        blockedItems.addElement(createSelectNumberMenu());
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
                    // Right on a layer entry that opens a submenu works as Select.
                    if (layer != null && layer.opensSubmenu()) {
                        commandAction(cmdSelect, this);
                        return;
                    }
                }
                break;
            case DOWN:
                if (activeForm == null) {
                    if (menu == null) {
                        if (layer == null) {
                            switch (screenId) {
                                case 6:
                                    if (connectionWorker.tabAt(connectionWorker.current).scrollLineDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (palette.scrollDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.contactList.selectNext(false);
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
                                    page.moveDown();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (chatView.moveDown()) {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (chatRooms.moveSelection(false)) {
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
                                    currentForm.next();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        layer.selectNext();
                        requestRepaint(4);
                        return;
                    }
                    if (menu.scrollTextDown()) {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case FIRE:
                if (activeForm == null) {
                    if (dialogStack.isEmpty()) {
                        if (blockedItems.isEmpty()) {
                            if (screenId != 10) {
                                if (screenId != 48) {
                                    if (screenId == 6) {
                                        // On chats of types 4 and 5 while online: Reply when
                                        // joined, otherwise back for type 4 and write for type 5,
                                        // the same keys paint shows. Offline, Options then Select
                                        // pushes the chat menu and acts on its highlighted entry.
                                        switch (connectionWorker.typeAt(connectionWorker.current)) {
                                            case 4:
                                            case 5:
                                                if (Config.online) {
                                                    if (connectionWorker.tabAt(connectionWorker.current).joined) {
                                                        commandAction(cmdReply, this);
                                                        return;
                                                    }
                                                    if (connectionWorker.typeAt(connectionWorker.current) == 4) {
                                                        commandAction(backCommand, this);
                                                        return;
                                                    }
                                                    commandAction(cmdWrite, this);
                                                    return;
                                                }
                                                commandAction(cmdOptions, this);
                                                commandAction(cmdSelect, this);
                                                return;
                                            default:
                                                if (!Config.online) {
                                                    commandAction(cmdOptions, this);
                                                    commandAction(cmdSelect, this);
                                                    return;
                                                }
                                                commandAction(cmdReply, this);
                                                return;
                                        }
                                    }
                                    if (screenId != 55) {
                                        if (screenId != 50) {
                                            if (display.getCurrent() == messageBox) {
                                                if (MainCanvas.currentScreen == 7) {
                                                    commandAction(boxOkCommand, this);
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
                                        // On screen 50, Options pushes the open chats menu with
                                        // the view's selection, and Select then acts on that
                                        // entry.
                                        if (chatView.selected >= 0) {
                                            commandAction(activeCommand, this);
                                            commandAction(cmdSelect, this);
                                            return;
                                        }
                                        break;
                                    }
                                    if (Config.online) {
                                        openRoomRow();
                                        return;
                                    }
                                    break;
                                }
                                // On page screen 48: when the page is not saved, Options then
                                // Select acts on the page menu; when it is saved, Select alone
                                // reaches the page branch and follows the link.
                                if (!page.saved) {
                                    commandAction(cmdOptions, this);
                                }
                                commandAction(cmdSelect, this);
                                return;
                            }
                            // Roster rows by type: 6 opens homeUrl, 1 the contact's full menu, 0
                            // toggles a group, 8 edits the status message and 7 opens the row's
                            // URL. Network actions need to be online.
                            ContactInfo info = this.contactList.infoAt(this.contactList.index());
                            if (info == null) return;
                            if (info.type != 6) {
                                if (info.type != 1) {
                                    if (info.type != 0) {
                                        if (info.type != 8) {
                                            if (info.type == 7 && Config.online) {
                                                openUrl(this.contactList.infoAt(this.contactList.index()).url, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (Config.online) {
                                            showStatusMessageBox();
                                            return;
                                        }
                                        break;
                                    }
                                    this.contactList.toggle(!info.expanded, this.contactList.index());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                blockedItems.addElement(createEntryMenu(info, true, false));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (Config.online) {
                                openUrl(MainCanvas.homeUrl, null, true, true, null);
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
                if (blockedItems.isEmpty() && dialogStack.isEmpty()) {
                    // # with nothing on top opens the open chats menu, but only when some chat has
                    // unread messages.
                    if (keyCode == KEY_POUND && layer == null && menu == null && activeForm == null && screenId != 7 && screenId != 59) {
                        if (topLayer() == null && topAlert() == null && openChatsMenu().countUnread() != 0) {
                            blockedItems.addElement(openChatsMenu());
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
                                        Menu contactMenu = connectionWorker.tabAt(connectionWorker.current);
                                        // On a chat, 9 and 3 page down and up, and 1 and 7 jump to
                                        // top and bottom. * asks for participants (state 3) or
                                        // members (state 2) unless that request is already
                                        // pending.
                                        if (keyCode != KEY_NUM9) {
                                            if (keyCode != KEY_NUM3) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode != KEY_NUM7) {
                                                        if (keyCode == KEY_STAR && blockedItems.size() == 0 && dialogStack.size() == 0
                                                                && activeForm == null) {
                                                            if (contactMenu.state() != 3) {
                                                                if (contactMenu.state() == 2 && !config.has(Config.MEMBERS)) {
                                                                    showBusy(Strings.get(264));
                                                                    config.requestMembers(contactMenu.id, (byte) contactMenu.typeCode());
                                                                    return;
                                                                }
                                                                break;
                                                            }
                                                            if (!config.has(Config.PARTICIPANTS)) {
                                                                showBusy(Strings.get(176));
                                                                config.put(Config.PARTICIPANTS, contactMenu.id);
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
                                    // The room list pages with 3 and 9 and jumps with 1 and 7, and
                                    // is then repainted in full in every case.
                                    if (screenId == 55) {
                                        if (keyCode != KEY_NUM3) {
                                            if (keyCode != KEY_NUM9) {
                                                if (keyCode != KEY_NUM1) {
                                                    if (keyCode == KEY_NUM7 && chatRooms.jumpBottom()) {
                                                        requestRepaint(2);
                                                    }
                                                } else if (chatRooms.jumpTop()) {
                                                    requestRepaint(2);
                                                }
                                            } else {
                                                chatRooms.pageDown();
                                            }
                                        } else {
                                            chatRooms.pageUp();
                                        }
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                if (keyCode != KEY_NUM9) {
                                    if (keyCode == KEY_NUM3) {
                                        chatView.pageUp();
                                        return;
                                    }
                                    if (keyCode == KEY_NUM1) {
                                        chatView.toTop();
                                        return;
                                    }
                                    if (keyCode == KEY_NUM7) {
                                        chatView.toBottom();
                                        return;
                                    }
                                    break;
                                }
                                chatView.pageDown();
                                return;
                            }
                            if (keyCode != KEY_NUM9) {
                                if (keyCode == KEY_NUM3 && palette.skipUp()) {
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (palette.skipDown()) {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        // On a page, 9 and 3 page down and up; other number keys do nothing.
                        if (keyCode != KEY_NUM9) {
                            if (keyCode == KEY_NUM3) {
                                page.pageUp();
                                return;
                            }
                            break;
                        }
                        page.pageDown();
                        break;
                    }
                    if (keyCode == KEY_NUM3) {
                        this.contactList.pageUp();
                        return;
                    }
                    if (keyCode != KEY_NUM9) {
                        if (keyCode == KEY_NUM1) {
                            this.contactList.toTop();
                            return;
                        }
                        if (keyCode == KEY_NUM7) {
                            this.contactList.toBottom();
                            return;
                        }
                        break;
                    }
                    this.contactList.pageDown();
                    return;
                }
                // With layers open, 9 and 3 page the top menu, and # on a menu of type 47 closes
                // it.
                if (dialogStack.isEmpty()) {
                    Menu top = topLayer();
                    if (keyCode != KEY_NUM9) {
                        if (keyCode != KEY_NUM3) {
                            if (keyCode == KEY_POUND && top.menuType == 47) {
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

    /**
     * Draws only what repaintState asks for, then resets it. Integer.MAX_VALUE redraws everything.
     * Bit 1 is the tab bar; 2, 0x40 and 0x80 the screen content; 4 the top layer; 8 the top alert;
     * 0x10 the busy form; a mask of 32 skips the soft keys. It may first turn a queued notice or
     * alert into an alert dialog.
     */
    public final void paint(Graphics graphics) {
        int usedHeight = 0;
        int refreshCommands = 1;
        Menu selectedMenu = null;
        if (connectionWorker != null) {
            selectedMenu = connectionWorker.tabAt(connectionWorker.current);
        }
        if (repaintState != 0) {
            // Unless this is a partial repaint carrying bit 0x40, any screen other than the roster
            // clears and refreshes a non-empty contact list.
            if ((repaintState == Integer.MAX_VALUE || (repaintState & 0x40) <= 0) && screenId != 10 && contactList != null
                    && contactList.size() > 0) {
                contactList.clear();
                contactList.refresh();
            }
            // Notices and alerts become dialogs only on screens 10, 6 and 50 with nothing else
            // shown, and one at a time. A notice stays first in its queue until alertDone removes
            // it, and a non-empty dialogStack keeps it from being shown twice.
            if ((!notices.isEmpty() || !alerts.isEmpty()) && activeForm == null && this.loadingDialog == null
                    && dialogStack.isEmpty() && blockedItems.isEmpty() && display.getCurrent() != inputBox
                    && display.getCurrent() != messageBox && (screenId == 10 || screenId == 6 || screenId == 50)) {
                if (!notices.isEmpty()) {
                    Menu notice = (Menu) notices.firstElement();
                    // Header 2 with state 1 and option 0 or 1 gives an alert of type 7, answered
                    // with the screen 43 form. Header 1 gives type 9 for subtype 1 and type 8 for
                    // subtype 2, both of which can join the room named by target.
                    if (notice.header == 2) {
                        if (notice.state == 1) {
                            if (notice.option != 0) {
                                if (notice.option == 1) {
                                    String contactName = notice.contactName;
                                    String message;
                                    if (notice.message != null) {
                                        message = notice.message;
                                    } else {
                                        message = Strings.get(337);
                                    }
                                    showAlert(contactName, 43, message, screenId, 7, -1);
                                }
                            } else {
                                String contactName = notice.contactName;
                                String message;
                                if (notice.message == null) {
                                    message = Strings.get(152);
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
                                    note = Strings.get(241);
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
                                note = Strings.get(241);
                            }
                            showAlert(target, 51, note, screenId, 9, -1);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                } else if (!alerts.isEmpty()) {
                    synchronized (alerts) {
                        // A queued alert shows its item 4 as a type 5 dialog; alertDone later
                        // takes its item 6 as the URL to browse.
                        showAlert(lastAlert().getString((short) 4), currentScreen, Strings.get(124), screenId, 5, -1);
                    }
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            // Content is redrawn on a full or screen repaint, on any mask without the layer, form
            // or alert bits, or while the loading dialog is up.
            if (repaintState == Integer.MAX_VALUE || repaintState == 2
                    || (repaintState & 4) <= 0 && (repaintState & 0x10) <= 0 && (repaintState & 8) <= 0
                    || this.loadingDialog != null) {
                // A partial repaint with overlays shown and no overlay bit only refreshes the
                // contact list and returns without drawing.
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
                                // Form screens rebuild currentForm when it belongs to another
                                // screen. Screen 15 uses showLoginForm so that the saved
                                // credentials are filled in.
                                if (currentForm == null || currentForm.screenId != screenId) {
                                    switch (screenId) {
                                        case 1:
                                            currentForm = new ContactTree(Strings.get(372), screenId, null, contactList.getGroupNames());
                                            break;
                                        case 9:
                                            currentForm = new ContactTree(Strings.get(87), screenId, null, null);
                                            break;
                                        case 13:
                                        case 54:
                                            currentForm = new ContactTree(Strings.get(86), screenId, null, null);
                                            break;
                                        case 14:
                                            currentForm = new ContactTree(Strings.get(126), screenId, null, null);
                                            break;
                                        case 15:
                                            showLoginForm();
                                            break;
                                        case 17:
                                            currentForm = new ContactTree(Strings.get(186), screenId, null, null);
                                            break;
                                        case 23:
                                            currentForm = new ContactTree(Strings.get(158), screenId, null, null);
                                            break;
                                        case 30:
                                            currentForm = new ContactTree(Strings.get(248), screenId, null, null);
                                            break;
                                        case 40:
                                            currentForm = new ContactTree(Strings.get(262), screenId, null, null);
                                            break;
                                        case 41:
                                            currentForm = new ContactTree(Strings.get(8), screenId, null, null);
                                            break;
                                        case 43:
                                            currentForm = new ContactTree(Strings.get(340), screenId, null, null);
                                            break;
                                        case 52:
                                            currentForm = new ContactTree(Strings.get(15), screenId, null, contactList.getGroupNames());
                                            break;
                                        case 57:
                                            currentForm = new ContactTree(Strings.get(11), screenId, null, contactList.getGroupNames());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((confirmDialog == null || confirmDialog.screenId != screenId) && screenId == 49) {
                                    confirmDialog = new ContactTree(Strings.get(193), screenId, null, null);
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
                                    String selected = palette.drawPalette(graphics);
                                    // A new palette selection is acted on once: a known item makes
                                    // run() repaint in full, and an unknown one is requested from
                                    // the server.
                                    if (selected != null && (lastText == null || !lastText.equals(selected))) {
                                        lastText = selected;
                                        if (getItem(selected) != null) {
                                            repaintPending = true;
                                            synchronized (this) {
                                                try {
                                                    notify();
                                                } catch (Exception ignored) {}
                                            }
                                        } else {
                                            requestEmoticon(selected, 0);
                                        }
                                    }
                                } else if (screenId == 59) {
                                    contactsBuffer.drawPalette(graphics);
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
                    // Bit 1 draws the tab bar. A mask of exactly 1, as blinking sends, stops
                    // there.
                    if ((repaintState & 1) > 0) {
                        connectionWorker.draw(graphics);
                        if (repaintState == 1) {
                            repaintState = 0;
                            return;
                        }
                        // While the tab bar is still showing and not ready, only a frame, the
                        // background and the footer are drawn.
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
                        // Content depends on the type of the current tab: 1 the roster, 2 the chat
                        // list, 8 the rooms (asking for categories when empty and none are
                        // pending), 7 a page, and anything else a chat.
                        int type = connectionWorker.typeAt(connectionWorker.current);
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
                                        connectionWorker.tabAt(connectionWorker.current).drawChat(graphics);
                                        usedHeight = canvasHeight;
                                        if (repaintState != Integer.MAX_VALUE) {
                                            refreshCommands = 0;
                                        }
                                    }
                                } else {
                                    if (chatRooms.count() == 0 && !config.has(Config.CATEGORIES)) {
                                        config.requestCategories();
                                    }
                                    chatRooms.draw(graphics);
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
            // Layers cascade: the first is drawn at x 3 and each further one 10 pixels to the
            // right, so three layers sit at 3, 13 and 23. y starts below the loading dialog. On
            // partial repaints only the top layer is drawn.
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
                        // Bit 8 redraws the alert alone and returns before the soft keys are
                        // touched.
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
                    // Bit 0x10 on a partial repaint redraws only the busy form, without its
                    // background.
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
                    // The loading dialog is drawn with its flag set only when it fits in the space
                    // the content left: height below canvasHeight - footerHeight - 2 - usedHeight.
                    this.loadingDialog.draw(graphics, this.loadingDialog.height < canvasHeight - footerHeight - 2 - usedHeight);
                    if (repaintState == 16) {
                        refreshCommands = 0;
                    }
                }
            }
            // Partial repaints that left the soft keys unchanged end here.
            if (refreshCommands == 0) {
                repaintState = 0;
                return;
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // Soft keys: an alert's pair follows its menuType, a layer gets Select and Cancel, and
            // a busy form other than mode 4 gets Cancel. Otherwise the screen decides.
            // activeCommand is set to the key that FIRE triggers.
            if (repaintState != 32) {
                Menu layer = topLayer();
                Menu topItem = topAlert();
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
                                    // On form screens, a button or link row gets Confirm, a choice
                                    // row on screens 57, 52, 30 and 1 gets Select, and other rows
                                    // get Edit. Login (15) pairs it with Leave, 41 has no right
                                    // key and the rest get Cancel. A screen 9 row labeled 197
                                    // shows only Cancel.
                                    if (currentForm.getType(currentForm.getSelected()) != ContactTree.TYPE_BUTTON
                                            && currentForm.getType(currentForm.getSelected()) != ContactTree.TYPE_LINK) {
                                        if (screenId == 9 && currentForm.getLabel(currentForm.getSelected()).compareTo(Strings.get(197)) == 0) {
                                            setCommands(cancelCommand, null);
                                            break;
                                        }
                                        if (screenId != 57 && screenId != 52 && screenId != 30 && screenId != 1
                                                || currentForm.getType(currentForm.getSelected()) != ContactTree.TYPE_CHOICE) {
                                            if (screenId != 15) {
                                                if (screenId != 41) {
                                                    setCommands(cmdEdit, cancelCommand);
                                                } else {
                                                    setCommands(cmdEdit, null);
                                                }
                                            } else {
                                                setCommands(cmdEdit, cmdLeave);
                                            }
                                            activeCommand = cmdEdit;
                                            break;
                                        }
                                        setCommands(cmdSelect, cancelCommand);
                                        activeCommand = cmdSelect;
                                        break;
                                    }
                                    if (screenId != 15) {
                                        if (screenId != 41) {
                                            setCommands(cmdConfirm, cancelCommand);
                                        } else {
                                            setCommands(cmdConfirm, null);
                                        }
                                    } else {
                                        setCommands(cmdConfirm, cmdLeave);
                                    }
                                    activeCommand = cmdConfirm;
                                    break;
                                case 6:
                                    // Chat keys match FIRE in pressKey: Reply on joined or private
                                    // chats while online, back or write on chats of type 4 or 5
                                    // that are not joined, and Options alone while offline.
                                    switch (connectionWorker.typeAt(connectionWorker.current)) {
                                        case 4:
                                        case 5:
                                            if (Config.online) {
                                                if (!connectionWorker.tabAt(connectionWorker.current).joined) {
                                                    if (connectionWorker.typeAt(connectionWorker.current) == 4) {
                                                        setCommands(null, backCommand);
                                                        activeCommand = backCommand;
                                                        break;
                                                    }
                                                    setCommands(cmdWrite, backCommand);
                                                    activeCommand = cmdWrite;
                                                    break;
                                                }
                                                setCommands(cmdOptions, cmdReply);
                                                activeCommand = cmdReply;
                                                break;
                                            }
                                            setCommands(cmdOptions, null);
                                            activeCommand = cmdOptions;
                                            break;
                                        default:
                                            if (!Config.online) {
                                                setCommands(cmdOptions, null);
                                                activeCommand = cmdOptions;
                                                break;
                                            }
                                            setCommands(cmdOptions, cmdReply);
                                            activeCommand = cmdReply;
                                            break;
                                    }
                                    break;
                                case 7:
                                    setCommands(cmdInsert, backCommand);
                                    activeCommand = cmdInsert;
                                    break;
                                case 10:
                                    setCommands(cmdOptions, null);
                                    activeCommand = cmdOptions;
                                    break;
                                case 18:
                                case 36:
                                    setCommands(backCommand, null);
                                    break;
                                case 45:
                                    if (activeAccount.itemCount == 2) {
                                        setCommands(cmdConfirm, backCommand);
                                        activeCommand = cmdConfirm;
                                        break;
                                    }
                                    setCommands(backCommand, null);
                                    break;
                                case 47:
                                    if (this.bundle.state != 0) {
                                        if (this.bundle.file != null) {
                                            setCommands(cmdConfirm, cancelCommand);
                                            activeCommand = cmdConfirm;
                                            break;
                                        }
                                        setCommands(cancelCommand, null);
                                        activeCommand = cancelCommand;
                                        break;
                                    }
                                    setCommands(cmdConfirm, backCommand);
                                    activeCommand = cmdConfirm;
                                    break;
                                case 48:
                                    if (!selectedMenu.view.linkFocused) {
                                        if (selectedMenu.view.entries.size() <= 1) {
                                            setCommands(cmdOptions, null);
                                        } else {
                                            setCommands(cmdOptions, cmdReturn);
                                        }
                                        activeCommand = cmdOptions;
                                        break;
                                    }
                                    setCommands(cmdSelect, cancelCommand);
                                    activeCommand = cmdSelect;
                                    break;
                                case 49:
                                    setCommands(cmdConfirm, cmdLeave);
                                    activeCommand = cmdConfirm;
                                    break;
                                case 50:
                                    setCommands(cmdOptions, null);
                                    activeCommand = cmdOptions;
                                    break;
                                case 55:
                                    if (Config.online) {
                                        setCommands(cmdOptions, cmdRefresh);
                                    } else {
                                        setCommands(cmdOptions, null);
                                    }
                                    activeCommand = cmdOptions;
                                    break;
                                case 59:
                                    setCommands(cmdSelect, backCommand);
                                    activeCommand = cmdSelect;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            setCommands(cmdSelect, cancelCommand);
                            activeCommand = cmdSelect;
                        }
                    } else {
                        // Alert types map to key pairs: 1 Confirm, 2 Cancel, 3 Confirm and Cancel,
                        // 5 and 9 Close and Browse, 6 Confirm and Ignore, 7 Continue, 8 Accept and
                        // Ignore. Others get Select and Cancel.
                        switch (topItem.menuType) {
                            case 1:
                                setCommands(cmdConfirm, null);
                                activeCommand = cmdConfirm;
                                break;
                            case 2:
                                setCommands(cancelCommand, null);
                                activeCommand = cancelCommand;
                                break;
                            case 3:
                                setCommands(cmdConfirm, cancelCommand);
                                activeCommand = cmdConfirm;
                                break;
                            case 5:
                                setCommands(cmdClose, browseCommand);
                                activeCommand = cmdClose;
                                break;
                            case 6:
                                setCommands(cmdConfirm, cmdIgnore);
                                activeCommand = cmdConfirm;
                                break;
                            case 7:
                                setCommands(cmdContinue, null);
                                activeCommand = cmdContinue;
                                break;
                            case 8:
                                setCommands(cmdAccept, cmdIgnore);
                                activeCommand = cmdAccept;
                                break;
                            case 9:
                                setCommands(cmdClose, browseCommand);
                                activeCommand = cmdClose;
                                break;
                            default:
                                setCommands(cmdSelect, cancelCommand);
                                activeCommand = cmdSelect;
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

    /**
     * Builds the screen 17 form from info. The row labeled 200 gets the contact's phone, hinted as
     * name and phone: display name N with phone 555 gives N (555). A type 1 contact without a
     * phone gets its display name, and any other contact loses the row. The row labeled 201 gets
     * phoneNumber with a leading + hint, and the loop ends there.
     */
    private void showCallForm(ContactInfo info) {
        if (accountVerified) {
            int rowKept = 1;
            int index = 0;
            screenId = 17;
            clearLayers();
            this.currentForm = new ContactTree(Strings.get(186), 17, null, null);
            for (; index < this.currentForm.size(); index++) {
                if (this.currentForm.getType(index) == ContactTree.TYPE_FIELD || this.currentForm.getType(index) == ContactTree.TYPE_PICKER) {
                    if (this.currentForm.getLabel(index) != null && this.currentForm.getLabel(index).equals(Strings.get(200))) {
                        if (info.type == 1 && info.phone != null) {
                            this.currentForm.setValue(index, info.phone);
                            if (info.nickname != null || info.displayName != null) {
                                StringBuffer buffer = new StringBuffer();
                                String name;
                                if (info.displayName == null) {
                                    name = info.nickname;
                                } else {
                                    name = info.displayName;
                                }
                                String hint = buffer.append(name).append(" (").append(info.phone).append(")").toString();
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
                                this.currentForm.setValue(index, title);
                                String hint;
                                if (info.displayName != null) {
                                    hint = info.displayName;
                                } else {
                                    hint = info.nickname;
                                }
                                this.currentForm.setHint(index, hint);
                            }
                        } else {
                            // index-- makes the loop look again at the row that has moved into
                            // this place.
                            this.currentForm.removeAt(index--);
                            rowKept = 0;
                        }
                    } else if (this.currentForm.getLabel(index) != null && this.currentForm.getLabel(index).equals(Strings.get(201))) {
                        this.currentForm.setValue(index, phoneNumber);
                        this.currentForm.setHint(index, new StringBuffer().append("+").append(phoneNumber).toString());
                        // rowKept is 0 only when the 200 row was removed; in that case the button
                        // row stays.
                        if (rowKept != 0) {
                            // Remove the next item of type 5 after this row.
                            for (; this.currentForm.getType(index) != ContactTree.TYPE_BUTTON; index++) {}
                            this.currentForm.removeAt(index);
                        }
                        break;
                    }
                }
            }
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        // When the account is not verified, an alert of type 3 appears, and its Confirm opens the
        // verify form.
        noticesPending = true;
        showAlert(Strings.get(7), 23, Strings.get(152), screenId, 3, -1);
        requestRepaint(Integer.MAX_VALUE);
    }

	/**
	 * Runs a link from a page. A URI with the six-character scheme prefix names a local function
	 * written as name(params), where params is everything between the first ( and the last
	 * character; the rest closeTab(1) gives closeTab and 1. Unknown names do nothing beyond
	 * clearing the layers. Any other URI is resolved against baseUrl and loaded into chatItem's
	 * tab.
	 */
	public final void dispatchCommand(String uri, ChatItem chatItem)
	 {
	  clearLayers();


	  if (uri.startsWith("mig33:")) {
	   // Library call: name(params)
	   uri = uri.substring(6);
	   // Takes the name up to the first ( and drops the last character as the closing ).
	   String funcName = uri.substring(0, uri.indexOf("("));
	   String params = uri.substring(uri.indexOf("(") + 1, uri.length() - 1);


	   // Sends params as message type 5 to the chat whose options asked for a photo, found by
	   // photoChatType and photoChatTitle. It then closes a page tab in front and returns to that
	   // chat. If no such chat exists, nothing happens and both fields are kept.
	   if (funcName.equals("sendScrapbookPhoto")) {
	    synchronized (connectionWorker) {
	     int chatIndex = connectionWorker.findChat(photoChatType, photoChatTitle);
	     if (chatIndex != -1) {
	      Menu chat = connectionWorker.tabAt(chatIndex);
	      chat.addLine(0, accountStore.getString((short) 1), Strings.get(282), null, (short) 1, -1, -1, null);
	      // Chats with no id but a group name go out as group messages; all others go out as chat
	      // messages.
	      if (chat.chatId() == -1) {
	       if (chat.groupName == null) {
	        if (chat.chatId() == -1 && chat.groupName == null) {
	         config.sendChatMessage((short) chat.chatType(), chat.recipient(), chat.chatId(), params, null, (short) 5, -1);
	        }
	       }
	       else {
	        config.sendGroupMessage((short) chat.chatType(), chat.groupName, params, chat.groupTitle(), null, (short) 5, -1);
	       }
	      }
	      else {
	       config.sendChatMessage((short) chat.chatType(), chat.recipient(), chat.chatId(), params, null, (short) 5, -1);
	      }
	      if (connectionWorker.typeAt(connectionWorker.current) == 7) {
	       connectionWorker.closeTab(connectionWorker.current);
	      }
	      int reopenedIndex = connectionWorker.findChat(photoChatType, photoChatTitle);
	      if (reopenedIndex != -1) {
	       connectionWorker.selectTab(reopenedIndex);
	      }
	      photoChatTitle = null;
	      photoChatType = -1;
	     }
	     return;
	    }
	   }
	   else if (funcName.equals("uploadPhotoToScrapbook")) {
	    // open the scrapbook menu
	    blockedItems.addElement(buildPhotoMenu(26));
	    requestRepaint(Integer.MAX_VALUE);
	    return;
	   }
	   else if (funcName.equals("invokeNativeBrowser")) {
	    openBrowser(params);
	    return;
	   }
	   else if (funcName.equals("newBrowser")) {
	    openUrl(params, null, true, true, null);
	    return;
	   }
	   else if (funcName.startsWith("setDisplayPicture")) {
	    blockedItems.addElement(buildPhotoMenu(55));   //  go to choose avatar menu
	    requestRepaint(Integer.MAX_VALUE);
	    return;
	   }
	   else if (funcName.equals("inviteFriend")) {
	    showInviteForm(params);
	    return;
	   }
	   else if (funcName.equals("privateChat")) {
	    openPrivateChat(params, (byte) 1);  // Private chat
	    return;
	   }
	   else if (funcName.equals("call")) {
	    showCallForm(null, params);   //  bring up the phone app
	    return;
	   }
	   else if (funcName.equals("sms")) {
	    showSmsBox(params);
	    return;
	   }
	   else if (funcName.equals("updateStatus")) {
	    showStatusMessageBox();
	    return;
	   }
	   else if (funcName.equals("joinChatroom")) {
	    joinRoom(params, false);
	    return;
	   }
	   else if (funcName.equals("closeTab")) {
	    // Closes the current tab, then focuses the tab of kind 1, 2 or 8 for params 0, 1 or 2,
	    // which paint draws as the roster, the chat list and the rooms.
	    int tabIndex = -1;
	    int tabIndexParam = Integer.parseInt(params);
	    connectionWorker.closeTab(connectionWorker.current);
	    switch (tabIndexParam) {
	     case 0:
	      tabIndex = connectionWorker.findTab(1);
	      break;
	     case 1:
	      tabIndex = connectionWorker.findTab(2);
	      break;
	     case 2:
	      tabIndex = connectionWorker.findTab(8);
	      break;
	    }
	    if (tabIndex != -1) {
	     connectionWorker.selectTab(tabIndex);
	    }
	    requestRepaint(Integer.MAX_VALUE);
	    return;
	   }
	   else if (funcName.equals("focusTab")) {
	    // Works like closeTab without closing. A missing chat list is created by openChatList. A
	    // missing rooms tab is added, the list reloaded when dirty, and flag 19 set to 1.
	    int tabIndex = -1;
	    int tabIndexParam = Integer.parseInt(params);
	    switch (tabIndexParam) {
	     case 0:
	      tabIndex = connectionWorker.findTab(1);
	      break;
	     case 1:
	      tabIndex = connectionWorker.findTab(2);
	      break;
	     case 2:
	      tabIndex = connectionWorker.findTab(8);
	      break;
	    }
	    if (tabIndex != -1) {
	     connectionWorker.selectTab(tabIndex);
	     requestRepaint(Integer.MAX_VALUE);
	    }
	    else if (tabIndexParam == 1) {
	     openChatList();
	    }
	    else if (tabIndexParam == 2) {
	     tabIndex = connectionWorker.findTab(8);
	     if (tabIndex == -1) {
	      connectionWorker.addEntry(8, null, null, true);
	      if (chatRooms.dirty && Config.online) {
	       refreshList();
	      }
	      appendSetting(19, 1);
	     }
	     else {
	      connectionWorker.selectTab(tabIndex);
	     }
	     clearLayers();
	     requestRepaint(Integer.MAX_VALUE);
	    }
	    return;
	   }
	   else if (funcName.equals("close")) {
	    // Closes the current tab only when it is a page, type 7.
	    synchronized (connectionWorker.items) {
	     if (connectionWorker.typeAt(connectionWorker.current) == 7) {
	      connectionWorker.closeTab(connectionWorker.current);
	     }
	    return;
	    }
	   }
	   else if (funcName.equals("imMenu")) {
	    blockedItems.addElement(buildImMenu());
	    requestRepaint(Integer.MAX_VALUE);
	    return;
	   }




	  } else {   //URL
	   // Open Location
	   openUrl(Strings.resolveUrl(uri, baseUrl), null, true, true, chatItem);
	   return;
	  }

	 }

    /**
     * Handles the commands of the canvas and of the two text boxes.
     */
    public void commandAction(Command c, Displayable d) {
        // For the text box: OK on destinations 1 and 54 needs text. 54 sends it as the status
        // message, 1 as SMS packet 905 with item 5 the recipient and item 4 the text. A form
        // destination stores it in the selected row. Every command then returns to the canvas.
        if (d == inputBox) {
            if (c == boxOkCommand) {
                trimTextBox();
                if ((currentScreen == 1 || currentScreen == 54) && !hasText(inputBox))
                    return;
                if (currentScreen == 54) {
                    sendStatusText(inputBox.getString(), null);
                } else if (currentScreen == 1) {
                    Settings sms = new Settings((short) 905);
                    if (smsRecipient != null)
                        sms.addItem(new Menu((short) 5, smsRecipient));
                    sms.addItem(new Menu((short) 4, inputBox.getString()));
                    resources.send(sms);
                } else if (currentForm != null && currentForm.screenId == currentScreen) {
                    currentForm.setValue(currentForm.getSelected(), inputBox.getString());
                }
            }
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        // For the composer: Send needs text and clears the box after sending, and Clear stays on
        // the box. Emoticons switches the canvas to palette screen 7 with the last selection
        // forgotten.
        if (d == messageBox) {
            if (c == cmdSend) {
                if (!hasText(messageBox))
                    return;
                sendToChat(connectionWorker.tabAt(connectionWorker.current), messageBox.getString());
                messageBox.setString("");
            } else if (c == cmdClear) {
                messageBox.setString("");
                return;
            } else if (c == cmdEmoticons) {
                resetCachedId();
                screenId = 7;
            }
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        Menu alert = topAlert();
        Menu layer = topLayer();
        ChatItem page = connectionWorker.chatAt(connectionWorker.current);
        // Leave exits at once. Otherwise an alert, a busy form, a layer and then the screen take
        // the command, in that order.
        if (c == cmdLeave) {
            midlet.notifyDestroyed();
        } else if (alert != null) {
            alertDone(alert, c);
        } else if (activeForm != null) {
            // During a camera probe, any command sets probeIndex past 8, so run() finishes after
            // the current slot.
            if (probingCamera) {
                probeIndex = 9;
            } else {
                closePopup();
            }
        } else if (layer != null) {
            // On a layer, Select acts on the highlighted entry, and any other command closes all
            // layers.
            if (c == cmdSelect) {
                select(layer, (Menu) layer.items.elementAt(layer.selected));
            } else {
                clearLayers();
            }
        } else if (c == cmdOptions) {
            showOptions(page);
        } else if (c == cmdReply) {
            setSendVisible(Config.online);
            display.setCurrent(messageBox);
        } else if (c == cmdWrite) {
            resetInput();
            setSendVisible(true);
        } else if (c == cmdRefresh) {
            refreshList();
        } else if (screenId == 7) {
            String key = palette.selectedKey();
            if (c == cmdInsert && key != null)
                messageBox.insert(key, messageBox.getCaretPosition());
            connectionWorker.selectTab(connectionWorker.current);
            display.setCurrent(messageBox);
        } else if (c == backCommand && screenId == 6) {
            connectionWorker.closeTab(connectionWorker.current);
        } else if (screenId == 48) {
            if (c == cmdReturn) {
                page.back();
            } else if (c == cmdSelect) {
                page.follow();
            } else {
                page.linkFocused = false;
                page.saved = false;
            }
        } else if (c == cmdSelect && currentForm != null && currentForm.getType(currentForm.getSelected()) == ContactTree.TYPE_CHOICE) {
            int row = currentForm.getSelected();
            Menu choice = new Menu(12, currentForm.getLabel(row), false);
            for (int i = 0; i < currentForm.getChoices(row).size(); i++)
                choice.addItem(-1, (String) currentForm.getChoices(row).elementAt(i), (byte) 1, null, i, false, null);
            pushLayer(choice);
        } else if (c == cmdEdit) {
            int row = currentForm.getSelected();
            showTextBox(currentForm.getLabel(row), currentForm.getValue(row), 32,
                    currentForm.getType(row) == ContactTree.TYPE_PASSWORD ? TextField.PASSWORD
                    : screenId == 17 || screenId == 23 || screenId == 57 ? TextField.PHONENUMBER : TextField.ANY, screenId);
            return;
        } else if (c == cmdConfirm) {
            submit();
        } else if (c == cancelCommand) {
            leaveForm();
        }
        requestRepaint(Integer.MAX_VALUE);
    }

    /** An alert's soft key: its callback acts, then the alert goes. */
    private void alertDone(Menu alert, Command c) {
        // Type 1 removes itself before calling advanceState, which may push a new alert. The other
        // types act first and are removed after the switch.
        switch (alert.menuType) {
            case 1:
                dialogStack.removeElement(alert);
                advanceState(currentScreen == 20 ? 1 : 3);
                return;
            case 3:
                if (c == cmdConfirm)
                    showVerifyForm();
                break;
            case 5:
                // The newest queued alert is the one paint showed, so its item 6 is the URL to
                // browse.
                String url = lastAlert().getString((short) 6);
                removeLastAlert();
                if (c == browseCommand && url != null)
                    openUrl(url, null, true, true, null);
                break;
            case 7:
                // The first notice is the one paint showed; it is consumed here whatever key
                // answered it.
                Menu request = (Menu) notices.elementAt(0);
                notices.removeElementAt(0);
                screenId = 43;
                currentForm = new ContactTree(Strings.get(340), 43, request.contactName, null);
                break;
            case 8:
            case 9:
                Menu invitation = (Menu) notices.elementAt(0);
                notices.removeElementAt(0);
                if (c == cmdAccept || c == browseCommand)
                    joinRoom(invitation.target, false);
                break;
        }
        dialogStack.removeElement(alert);
    }

    /** The Options soft key of a tab: the menu of the tab, or of the roster's row. */
    private void showOptions(ChatItem page) {
        // Roster Options depends on the row: no row gives the main menu, type 0 the group menu,
        // type 8 the own-row menu and any other type the short contact menu.
        switch (screenId) {
            case 6:
                pushLayer(createChatOptionsMenu());
                break;
            case 10:
                ContactInfo info = contactList.size() > 0 ? contactList.infoAt(contactList.index()) : null;
                if (info == null) {
                    pushLayer(createMainMenu());
                } else if (info.type == 0) {
                    pushLayer(buildGroupMenu(info));
                } else if (info.type == 8) {
                    pushLayer(createOwnRowMenu());
                } else {
                    pushLayer(createEntryMenu(info, false, false));
                }
                break;
            case 48:
                pushLayer(createOptionsMenu(page.entries.size() > 0));
                break;
            case 50:
                Menu chats = openChatsMenu();
                pushLayer(chats);
                // The chats menu starts on the chat the view highlights, when that index exists in
                // the menu.
                if (chatView.selected >= 0 && chatView.selected < chats.items.size())
                    chats.selected = chatView.selected;
                break;
            case 55:
                pushLayer(buildChatRoomsMenu());
                break;
        }
    }

    private static boolean is(Menu entry, int id) {
        // Entries are told apart by comparing their label with a string id, not by the entry's id.
        return entry.text.equals(Strings.get(id));
    }

    /** Flips an on/off setting of the profile and marks its entry. */
    private void flipSetting(Menu entry, int key) {
        // on is the new state: a flag at 1 turns off (0), and any other value turns on (1). The
        // entry then shows 223 when on.
        boolean on = accountStore.getInt((short) key).intValue() != 1;
        accountStore.addItem(new Menu((short) key, on ? 1 : 0));
        saveSettings();
        setItemValue(entry.text, Strings.get(on ? 223 : 221));
    }

    /**
     * Acts on the entry chosen from the menu on top, by the menu's type and
     * the entry's label: a label that is another menu's title opens it.
     */
    private void select(Menu menu, Menu entry) {
        // Disabled entries (state 2) do nothing.
        if (entry.state == 2)
            return;
        // info is the roster row, and only on screen 10; the menus that use it are opened from
        // there.
        ContactInfo info = screenId == 10 && contactList.size() > 0 ? contactList.infoAt(contactList.index()) : null;
        Menu chat = connectionWorker.tabAt(connectionWorker.current);
        Menu next = null;
        // Menu types with their own handling come first. Entries not handled there fall through to
        // the label chain below, which opens submenus or starts actions shared by several menus.
        switch (menu.menuType) {
            case 8:
                Vector picked = contactList.getContacts();
                for (int i = 0; i < picked.size(); i++) {
                    ContactInfo contact = (ContactInfo) picked.elementAt(i);
                    if (contact.id == entry.id && contact.phone != null) {
                        currentForm.setValue(currentForm.getSelected(), contact.phone);
                        currentForm.setHint(currentForm.getSelected(), entry.text);
                    }
                }
                clearLayers();
                return;
            case 12:
                currentForm.setValue(currentForm.getSelected(), entry.text);
                clearLayers();
                return;
            case 9:
                presence = entry.id;
                sendStatusUpdate(entry.id, 0L);
                clearLayers();
                return;
            case 24:
                if (is(entry, 27)) {
                    // Maps the account cursor to its auto-login flag: 85 gives 4, 86 gives 5, 87
                    // gives 3, 88 gives 7, and anything else 21, as in logInImAccounts.
                    int key = imAccount == 85 ? 4 : imAccount == 86 ? 5 : imAccount == 87 ? 3 : imAccount == 88 ? 7 : 21;
                    appendSetting(key, queryState(key) == 1 ? 0 : 1);
                    setItemValue(entry.text, Strings.get(queryState(key) == 1 ? 223 : 221));
                    return;
                }
                if (entry.id > 0) {
                    // Label 297 is shown while logged in, so choosing it asks to log out (0);
                    // otherwise it asks to log in (1).
                    config.request(Config.IM, entry.id, is(entry, 297) ? 0 : 1, false);
                    clearLayers();
                    return;
                }
                break;
            case 25:
                connectionWorker.openPrivateChat(info, entry.id, 1);
                clearLayers();
                return;
            case 27:
                if (entry.id >= 85) {
                    imAccount = entry.id;
                    next = createImAccountMenu();
                } else if (is(entry, 14)) {
                    next = buildAddAccountMenu(false, Strings.get(14));
                }
                break;
            case 36:
                appendSetting(8, entry.id);
                clearLayers();
                return;
            case 47:
                connectionWorker.selectTab(entry.id);
                clearLayers();
                return;
            case 1:
                if (is(entry, 237)) {
                    next = createPrivateChatMenu(info);
                    // With one network or none there is nothing to choose, so the chat opens at
                    // once on type 1.
                    if (next.items.size() <= 1) {
                        next = null;
                        openPrivateChat(info.name, (byte) 1);
                    }
                } else if (is(entry, 271)) {
                    showInviteForm(info.roshanName);
                } else if (is(entry, 41)) {
                    showCallForm(info);
                } else if (is(entry, 299)) {
                    showSmsBox(info.roshanName);
                } else if (is(entry, 204)) {
                    next = createEntryMenu(info, false, true);
                }
                break;
            case 2:
                if (is(entry, 77) || is(entry, 123))
                    contactList.toggle(!info.expanded, contactList.index());
                break;
            case 10:
                if (is(entry, 169)) {
                    joinRoom(chatRooms.findItem(chatRooms.selectedIndex()).text, false);
                } else if (is(entry, 132) || is(entry, 77) || is(entry, 123)) {
                    openRoomRow();
                }
                break;
            case 29:
                if (is(entry, 342)) {
                    resetInput();
                    setSendVisible(true);
                    return;
                } else if (is(entry, 330)) {
                    clearLayers();
                    pressKey(KEY_STAR);
                    return;
                } else if (is(entry, 75)) {
                    connectionWorker.closeTab(connectionWorker.current);
                } else if (is(entry, 292)) {
                    // Remembers this chat so that the page's sendScrapbookPhoto call can post the
                    // photo to it.
                    photoChatType = chat.type;
                    photoChatTitle = chat.title;
                    next = buildPhotoMenu(6);
                }
                break;
            case 43:
                if (is(entry, 118)) {
                    int row = currentForm.getSelected();
                    clearLayers();
                    showTextBox(currentForm.getLabel(row), currentForm.getValue(row), 32, TextField.PHONENUMBER, 17);
                    return;
                } else if (is(entry, 279)) {
                    next = createRosterGroup(Strings.get(279), true);
                } else if (is(entry, 243)) {
                    currentForm.setValue(currentForm.getSelected(), "");
                }
                break;
            case 46:
                if (is(entry, 76)) {
                    dispatchCommand("mig33:close()", null);
                } else if (is(entry, 73)) {
                    ChatItem page = chat.view;
                    page.load(page.url(), null, true, true);
                }
                break;
            case 51:
                if (is(entry, 323)) {
                    clearLayers();
                    showStatusMessageBox();
                    return;
                }
                break;
            case 54:
                if (is(entry, 302)) {
                    appendSetting(2, queryState(2) == 1 ? 0 : 1);
                    setItemValue(entry.text, Strings.get(queryState(2) == 1 ? 223 : 221));
                    return;
                } else if (is(entry, 57)) {
                    // The reset runs on the worker thread; signal wakes it.
                    resetPending = true;
                    signal();
                }
                break;
            case 61:
                if (is(entry, 41)) {
                    showCallForm(null, null);
                } else if (is(entry, 299)) {
                    showSmsBox(null);
                }
                break;
            case 62:
                if (is(entry, 27) || is(entry, 252) || is(entry, 184)) {
                    flipSetting(entry, is(entry, 27) ? 5 : is(entry, 252) ? 8 : 7);
                    return;
                } else if (is(entry, 240)) {
                    showEmoticons = !showEmoticons;
                    chatView.layout(showEmoticons);
                    setItemValue(entry.text, Strings.get(showEmoticons ? 147 : 293));
                    return;
                } else if (is(entry, 51)) {
                    // Starts the camera probe: a busy form shows progress, and run() tests one
                    // size per pass from slot 1.
                    clearLayers();
                    activeForm = new ContactTree(this, 3, Strings.get(51));
                    activeForm.start();
                    probeIndex = 1;
                    probingCamera = true;
                    signal();
                    return;
                } else if (is(entry, 112)) {
                    fontSize = fontSize == 1 ? 2 : 1;
                    appendSetting(11, fontSize);
                    setItemValue(entry.text, Strings.get(fontSize != 1 ? 147 : 293));
                    return;
                }
                break;
        }
        // A submenu built above wins. Otherwise the entry's label is matched against menu titles
        // and actions that can appear in several menus.
        if (next != null) {
        } else if (is(entry, 195)) {
            next = createChatMenu();
        } else if (is(entry, 190)) {
            next = createMyAccountMenu();
        } else if (is(entry, 128)) {
            next = buildContactsMenu();
        } else if (is(entry, 188)) {
            next = createImAccountsMenu();
        } else if (is(entry, 44)) {
            next = createCallSmsMenu();
        } else if (is(entry, 288)) {
            next = buildSettingsMenu();
        } else if (is(entry, 373)) {
            next = createMainMenu();
        } else if (is(entry, 287)) {
            next = createStatusMenu();
        } else if (is(entry, 55)) {
            next = buildPhotoMenu(55);
        } else if (is(entry, 92)) {
            next = createCreditMenu();
        } else if (is(entry, 12)) {
            next = createAddContactMenu();
        } else if (is(entry, 235)) {
            next = createPrivacyMenu();
        } else if (is(entry, 183)) {
            next = buildLoginMenu();
        } else if (is(entry, 151)) {
            next = createChatDisplayMenu();
        } else if (is(entry, 48)) {
            next = buildCameraMenu();
        } else if (is(entry, 50)) {
            next = createResolutionMenu();
        } else if (is(entry, 9)) {
            next = openChatsMenu();
        } else if (is(entry, 158)) {
            showVerifyForm();
        } else if (is(entry, 145)) {
            logout();
        } else if (is(entry, 194)) {
            dispatchCommand("mig33:focusTab(2)", null);
        } else if (is(entry, 370)) {
            openChatList();
        } else if (is(entry, 15)) {
            showAddByUsernameForm();
        } else if (is(entry, 372)) {
            showAddImContactForm();
        } else if (is(entry, 359) || is(entry, 360)) {
            contactList.filterOn = !contactList.filterOn;
        }
        // A submenu stacks on top; any other outcome closes all layers.
        if (next != null) {
            pushLayer(next);
        } else {
            clearLayers();
        }
    }

    /** Sends what was typed to the chat, and shows it there. */
    private void sendToChat(Menu chat, String text) {
        // Keywords found in the text travel with it as extra, and the local copy shows them too.
        String extra = matchKeywords(text, null);
        chat.addLine(0, accountStore.getString((short) 1), text, extra, (short) 1, -1, -1, null);
        if (chat.chatId() == -1 && chat.groupName != null) {
            config.sendGroupMessage((short) chat.chatType(), chat.groupName, text, chat.groupTitle(), extra, (short) 1, -1);
        } else {
            config.sendChatMessage((short) chat.chatType(), chat.recipient(), chat.chatId(), text, extra, (short) 1, -1);
        }
    }

    /** The value of the current form's row with the label, or null. */
    private String rowValue(int label) {
        for (int row = 0; row < currentForm.size(); row++) {
            if (Strings.get(label).equals(currentForm.getLabel(row)))
                return currentForm.getValue(row);
        }
        return null;
    }

    /** A form's OK: what the form is for. */
    private void submit() {
        // Handles the form's OK by screen. Screen 49 writes store "25" so that dialog is not shown
        // again, then opens login. Login needs both fields and saves them right after sending the
        // login. Screen 17 dials the row labeled 200, or else the one labeled 201.
        switch (screenId) {
            case 49:
                saveRecord("25", "1");
                waitingForReply = false;
                showLoginForm();
                break;
            case 15:
                String user = rowValue(2);
                String password = rowValue(3);
                if (user.length() == 0 || password.length() == 0) {
                    showAlert(Strings.get(13), 15, Strings.get(4), 15, 2, -1);
                } else {
                    if (1 != accountStore.getInt((short) 0x7).intValue()) {
                        loginPresence = 1;
                    }
                    login(user, password);
                    accountStore.addItem(new Menu((short) 1, user));
                    accountStore.addItem(new Menu((short) 2, password));
                    saveSettings();
                }
                break;
            case 17:
                String number = rowValue(200);
                if (number == null)
                    number = rowValue(201);
                if (Strings.isEmpty(number))
                    return;
                dial(number);
                break;
            case 41:
                leaveForm();
                advanceState(2);
                break;
            case 1:
            case 52:
            case 57:
            case 23:
                // The invite (57), verify (23) and add (1, 52) forms share one request: the name
                // row (118, 201 or 197), an optional row 205, and for the add forms a network code
                // from the IM row. That code is 1 unless the row names one of the five accounts.
                String name = rowValue(screenId == 57 ? 118 : screenId == 23 ? 201 : 197);
                if (Strings.isEmpty(name))
                    return;
                Settings ask = new Settings((short) (screenId == 57 ? 903 : screenId == 23 ? 904 : 902));
                ask.addItem(new Menu((short) (screenId == 57 || screenId == 23 ? 5 : 57), name));
                if (rowValue(205) != null)
                    ask.addItem(new Menu((short) 4, rowValue(205)));
                if (screenId != 57 && screenId != 23) {
                    String im = rowValue(188);
                    int network = 1;
                    // Labels 206, 344, 141, 18 and 363 map to network codes 4, 6, 8, 5 and 7, the
                    // chat types used elsewhere.
                    for (int i = 0; im != null && i < 5; i++) {
                        if (im.equals(Strings.get(new int[] {206, 344, 141, 18, 363}[i])))
                            network = new int[] {4, 6, 8, 5, 7}[i];
                    }
                    ask.addItem(new Menu((short) 1, network));
                }
                resources.send(ask);
                leaveForm();
                break;
            case 43:
                // Answers the notice form with item 1 set to 2, item 57 the value of row 0 and
                // item 2 set to 1.
                Settings answer = new Settings(Config.NOTICE);
                answer.addItem(new Menu((short) 1, 2));
                answer.addItem(new Menu((short) 57, currentForm.getValue(0)));
                answer.addItem(new Menu((short) 2, 1));
                resources.send(answer);
                leaveForm();
                break;
        }
    }

    /** Leaves a form for the current tab, or for the login form when there is none. */
    private void leaveForm() {
        // Dropping the form lets paint build a fresh one the next time a form screen is shown.
        currentForm = null;
        if (connectionWorker.items.isEmpty()) {
            showLoginForm();
        } else {
            connectionWorker.selectTab(connectionWorker.current);
        }
    }

    /** The answer to an IM account's log in has come: the next account. */
    final synchronized void nextImAccount() {
        imAccount++;
        logInImAccounts();
    }

    /** The screen is painted whole when it comes back, e.g. from the entry list. */
    protected void showNotify() {
        requestRepaint(activeForm != null ? 16 : Integer.MAX_VALUE);
    }

    /**
     * Goes offline without scheduling a reconnect, then shows the login form.
     */
    public final void logout() {
        disconnect(false);
        showLoginForm();
        requestRepaint(Integer.MAX_VALUE);
    }

    public final void refresh(boolean full) {
        requestRepaint(full ? Integer.MAX_VALUE : 2);
    }

    /** '#' on the open chats, which it opened: they close. */
    private void handleMenuHash() {
        popLayer();
    }

    private void drawOverlay() {
    }

    /** The IM accounts menu, as a page's mig33:imMenu link opens it. */
    private Menu buildImMenu() {
        return createImAccountsMenu();
    }
}
