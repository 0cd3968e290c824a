package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import app.launcher.Display2;
import app.launcher.MidletHost;

import bcgz.core.ConnectionWorker;
import bcgz.core.ContactTree;
import bcgz.core.Account;
import bcgz.core.ContactInfo;
import bcgz.core.ContactList;
import bcgz.core.ChatView;
import bcgz.core.Settings;
import bcgz.core.Menu;
import bcgz.core.DownloadTask;

import java.io.ByteArrayInputStream;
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
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable
{
	private static boolean busy;
	private static int pendingCount;
	private static int retryCount;
	private static String[] menuLabels;
	private static Settings settingsStore;
	private static String loginName;
	private static String lastText;
	private static String lastError;
	private static Vector memberNames;
	public static String errorMessage;
	public static boolean loggedIn;
	public static int maxLength;
	public static String secondaryAlias;
	public static int contactCount;
	public static boolean allowCalls;
	public static byte fontSize = 1;
	public static Font smallFont;
	public static Graphics offscreenGraphics;
	public static Hashtable imageCache;
	public static Image offscreenImage;
	public static Settings config;
	public static boolean showHints = true;
	public static String pendingTitle;
	public static int heightHint;
	public static Font boldFont;
	public static String currentName;
	public static Image logoImage;
	public static int queueSize;
	public static Settings userSettings;
	public static boolean notifyEnabled;
	public static Font plainFont;
	public static Settings cachedSettings;
	public static String baseUrl;
	public static boolean dirty2;
	public static int lineHeight;
	public static String serverHost;
	public static Settings accountStore;
	public static boolean autoSave;
	public static int canvasWidth;
	public static String defaultPrefix = "";
	public static int contentRight;
	public static boolean groupOn;
	public static String draftMessage = "";
	public static int retryCount2;
	public static boolean giftEnabled;
	public static String callerName;
	public static int counterWidth;
	public static boolean canPlayAudio;
	public static String avatarUrl;
	public static int contentBottom;
	public static boolean audioEnabled2;
	public static int footerHeight;
	public static boolean adsEnabled;
	public static String statusMessage;
	public static boolean chatMuted;
	public static int headerHeight;
	public static String lastTimestampText;
	public static int canvasHeight;
	public static String accountName;
	public static boolean audioOn;
	public static int pageSize = 12;
	public static boolean fileOn;
	public static int callTraceId;
	public static boolean isTyping;
	public static int lineSpacing = 25;
	public static boolean storeFailed;
	public static int lastErrorCode;
	public static int mode;
	public static int scrollStep;
	public static int selectedTab;
	public static int currentScreen;
	private Command cmdRemove;
	private Command activeCommand;
	private boolean paused;
	private int frameCount;
	private boolean repaintPending;
	private int busyCount;
	private boolean shown;
	private int scrollOffset;
	private boolean initialized;
	private boolean hasUnread;
	private Command backCommand;
	private Main midlet;
	private DownloadTask downloadTask;
	private Menu mainMenu;
	private Account account;
	private TextBox inputBox;
	private Thread thread;
	private Connection connection;
	private Command[] menuCommands;
	private Command cmdSearch;
	private Menu optionsMenu;
	private TextBox inputBox2;
	private Command cancelCommand;
	private Command closeCommand;
	private Command backAltCommand;
	private Command cmdCopy;
	private Command cmdAttach;
	private Command cmdLeave;
	private Command cmdReply;
	private Command browseCommand;
	private Command cmdMute;
	private Command cmdAccept;
	private Command cmdOk;
	private Command cmdBlock;
	private Vector pendingMessages;
	private String lastInput;
	private Command cmdMarkRead;
	private Vector pendingEvents;
	private Command clearCommand2;
	private Vector pendingRequests;
	private Command cmdDone;
	private Vector historyItems;
	private Command cmdExit;
	private Command cancelCommand2;
	private Command cmdNo;
	private Command cmdSettings;
	public Settings sessionSettings;
	public Vector chatItems;
	public Vector contactItems;
	public ContactTree activeForm;
	public long lastActivity;
	public Form form;
	public Display2 display;
	public Vector messages;
	public ContactInfo currentContact;
	public ChatView chatView;
	public ContactList contactList;
	public ConnectionWorker connectionWorker;
	public Strings resources;
	public Vector groups;
	public ContactInfo selectedContact;
	public Hashtable chatTable;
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
	public Vector blockedItems;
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
	public int commandId;
	public int upgradeState;
	public boolean inChat;
	public boolean needsRefresh;

	private void postNotice(String senderName, String content)
    {
		ContactInfo m1 = new ContactInfo(senderName, 1, 1, 0);
		if (senderName != null)
		    {
			m1.setField(57, senderName);
		    }
		m1.setField(1, content);
		clearLayers();
		handleNotice(m1);
		requestRepaint(0x7fffffff);
	}

	private void resetAccount()
    {
		int idx = connectionWorker.findIndex(2);
		if (idx == -1)
		    {
			connectionWorker.addEntry(2, null, null, true);
			connection.sendCommand((byte) 1);
			}
		else
            {
			connectionWorker.selectEntry(idx);
			}
		saveCounter(17, 1);
		clearLayers();
		requestRepaint(0x7fffffff);
	}

	private synchronized void switchMode(int m1, String title)
    {
		activeForm = new ContactTree(this, m1, title);
		display.setCurrent(this);
		if (m1 != 4)
		    {
			requestRepaint(0x7fffffff);
			}
		else
            {
			requestRepaint(16);
			}
		activeForm.start();
	}

	private synchronized void showBusy(String title)
    {
		activeForm = new ContactTree(this, 3, title);
		display.setCurrent(this);
		requestRepaint(0x7fffffff);
		activeForm.start();
	}

	private void resetInput()
    {
		currentScreen = 7;
		clearLayers();
		clearCommands();
		inputBox2.setString("");
		display.setCurrent(inputBox2);
		activeCommand = backAltCommand;
	}

	private void clearCommands2()
    {
		((Displayable) this).removeCommand(closeCommand);
		((Displayable) this).removeCommand(cmdSearch);
		((Displayable) this).removeCommand(backCommand);
		((Displayable) this).removeCommand(cmdCopy);
		((Displayable) this).removeCommand(cmdRemove);
		((Displayable) this).removeCommand(cmdAttach);
		((Displayable) this).removeCommand(cancelCommand);
		((Displayable) this).removeCommand(cmdReply);
		((Displayable) this).removeCommand(browseCommand);
		((Displayable) this).removeCommand(cmdMute);
		((Displayable) this).removeCommand(cmdMarkRead);
		((Displayable) this).removeCommand(cmdBlock);
		((Displayable) this).removeCommand(cmdAccept);
		((Displayable) this).removeCommand(cmdOk);
		((Displayable) this).removeCommand(cancelCommand2);
		((Displayable) this).removeCommand(cmdNo);
		((Displayable) this).removeCommand(cmdSettings);
		((Displayable) this).removeCommand(cmdLeave);
		clearCommands();
	}

	public final void buildCommands()
    {
		((Displayable) this).removeCommand(backAltCommand);
		((Displayable) this).removeCommand(cmdSearch);
		((Displayable) this).removeCommand(closeCommand);
		((Displayable) this).removeCommand(cmdCopy);
		((Displayable) this).removeCommand(cmdRemove);
		((Displayable) this).removeCommand(cmdReply);
		((Displayable) this).removeCommand(backCommand);
		((Displayable) this).removeCommand(cancelCommand);
		((Displayable) this).removeCommand(cmdAttach);
		((Displayable) this).removeCommand(browseCommand);
		((Displayable) this).removeCommand(cmdMute);
		((Displayable) this).removeCommand(cmdMarkRead);
		((Displayable) this).removeCommand(clearCommand2);
		((Displayable) this).removeCommand(cmdDone);
		((Displayable) this).removeCommand(cmdExit);
		((Displayable) this).removeCommand(cmdBlock);
		((Displayable) this).removeCommand(cmdAccept);
		((Displayable) this).removeCommand(cmdOk);
		((Displayable) this).removeCommand(cancelCommand2);
		((Displayable) this).removeCommand(cmdNo);
		((Displayable) this).removeCommand(cmdSettings);
		((Displayable) this).removeCommand(cmdLeave);
		this.backAltCommand = new Command(Strings.get(281), 4, 1);
		this.cmdSearch = new Command(Strings.get(191), 4, 1);
		this.closeCommand = new Command(Strings.get(278), 4, 1);
		this.cmdCopy = new Command(Strings.get(106), 4, 1);
		this.cmdRemove = new Command(Strings.get(88), 4, 1);
		this.cmdReply = new Command(Strings.get(53), 4, 1);
		this.backCommand = new Command(Strings.get(74), 2, 1);
		this.cancelCommand = new Command(Strings.get(29), 2, 1);
		this.cmdAttach = new Command(Strings.get(121), 2, 1);
		this.browseCommand = new Command(Strings.get(348), 4, 1);
		this.cmdMute = new Command(Strings.get(214), 2, 1);
		this.cmdMarkRead = new Command(Strings.get(153), 4, 1);
		this.clearCommand2 = new Command(Strings.get(154), 4, 1);
		this.cmdDone = new Command(Strings.get(60), 4, 1);
		this.cmdExit = new Command(Strings.get(155), 4, 1);
		this.cmdBlock = new Command(Strings.get(103), 4, 1);
		this.cmdAccept = new Command(Strings.get(222), 4, 1);
		this.cmdOk = new Command(Strings.get(52), 2, 1);
		this.cancelCommand2 = new Command(Strings.get(29), 2, 1);
		this.cmdNo = new Command(Strings.get(342), 2, 1);
		this.cmdSettings = new Command(Strings.get(251), 4, 1);
		this.cmdLeave = new Command(Strings.get(244), 2, 1);
	}

	public static int queryState(int flag)
    {
		if (settingsStore == null)
		    {
                loadSettings();
			}
        int result = 1;
		if (settingsStore.getItem((short) flag) == null)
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
				    result = canPlayAudio ? 1 : 0;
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
			settingsStore.put(new Menu((short) flag, result));
			}
		else
            {
			result = settingsStore.getInt((short) flag);
			}
		return result;
	}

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

	private void popHistory()
    {
		synchronized (this)
		    {
			historyItems.removeElementAt(historyItems.size() - 1);
			}
	}

	public final void releaseBusy()
    {
		synchronized (this)
		    {
			busyCount--;
			if (busyCount <= 0)
			    {
				busy = false;
				}
			}
	}

	public final synchronized void checkUpgrades()
    {
		if (queryState(4) == 1 && commandId == 85 && giftEnabled)
		    {
			connection.request((short) 206, 2, 1, false);
			return;
			}
		if (queryState(5) == 1 && commandId <= 86 && canPlayAudio)
		    {
			commandId = 86;
			connection.request((short) 206, 4, 1, false);
			return;
			}
		if (queryState(3) == 1 && commandId <= 87 && audioEnabled2)
		    {
			commandId = 87;
			connection.request((short) 206, 6, 1, false);
			return;
			}
		if (queryState(7) == 1 && commandId <= 88 && allowCalls)
		    {
			commandId = 88;
			connection.request((short) 206, 3, 1, false);
			return;
			}
		if (queryState(21) == 1 && commandId <= 89 && adsEnabled)
		    {
			commandId = 89;
			connection.request((short) 206, 7, 1, false);
			return;
			}
		upgradeState = 4;
	}

    private String currentLabel()
	{
		if (commandId == 85)
		    {
			return Strings.get(206);
			}
		if (commandId == 86)
		    {
			return Strings.get(344);
			}
		if (commandId == 87)
		    {
			return Strings.get(141);
			}
		if (commandId == 88)
		    {
			return Strings.get(18);
			}
		if (commandId == 89)
		    {
			return Strings.get(363);
			}
		return null;
    }

	private static Menu buildAccessMenu(boolean featureFlag, String title)
    {
	    Menu y1 = new Menu( 27, title, false );

	    if ( !giftEnabled )
	    {
		    y1.addItem( -1, Strings.get( 206 ), (byte) 1, null, 85, false, null );
	    }

	    if ( !canPlayAudio )
	    {
		    y1.addItem( -1, Strings.get( 344 ), (byte) 1, null, 86, false, null );
	    }

	    if ( !audioEnabled2 )
	    {
		    y1.addItem( -1, Strings.get( 141 ), (byte) 1, null, 87, false, null );
	    }

	    if ( !allowCalls )
	    {
		    y1.addItem( -1, Strings.get( 18 ), (byte) 1, null, 88, false, null );
	    }

	    if ( !adsEnabled )
	    {
		    y1.addItem( -1, Strings.get( 363 ), (byte) 1, null, 89, false, null );
	    }

	    y1.build();
	    return y1;
    }

    private static Menu buildAboutMenu()
    {
	    Menu y1 = new Menu( 62, Strings.get( 48 ), false );

	    y1.addItem( -1, Strings.get( 50 ), (byte) 1, null, 0, false, null );
	    y1.addItem( -1, Strings.get( 51 ), (byte) 1, null, 0, false, null );

	    y1.build();

	    return y1;
    }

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

    public final void setSendVisible(boolean visible)
    {
		((Displayable) inputBox2).removeCommand(cmdDone);
		if (visible)
		    {
			((Displayable) inputBox2).addCommand(cmdDone);
			}
	}

	public final synchronized void login(String username, int httpMode)
    {
		if (loginName == null && Connection.connected)
		    {
			loginName = username;
			connection.login(username, httpMode);
		}
	}

	public final void forwardEvent(int eventType, int eventCode)
	{
		connectionWorker.dispatch(eventType, eventCode);
	}

    public final void sendStatusUpdate(int nStatus, long nExpiryTime)
    {
		lastTimestampText = "" + nStatus;
		accountName = "" + nExpiryTime;
		Settings w1 = new Settings((short) 420);
		w1.put(new Menu((short) 1, nStatus));
		w1.put(new Menu((short) 2, nExpiryTime));
		resources.send(w1);
	}

	private void postLocalMessage(String senderName, byte type)
    {
		ContactInfo m1 = new ContactInfo(senderName, 1, 1, 0);
		switch (type)
		    {
		    case 7:
			    m1.setField(81, senderName);
			    connectionWorker.addContact(m1, 7, 1);
			    break;
		    case 3:
			    m1.setField(77, senderName);
			    connectionWorker.addContact(m1, 5, 1);
			    break;
		    case 6:
			    m1.setField(79, senderName);
			    connectionWorker.addContact(m1, 8, 1);
			    break;
		    case 4:
			    m1.setField(75, senderName);
			    connectionWorker.addContact(m1, 6, 1);
			    break;
		    case 2:
			    m1.setField(59, senderName);
			    connectionWorker.addContact(m1, 4, 1);
			    break;
		    case 5:
		    default:
			    m1.setField(57, senderName);
			    connectionWorker.addContact(m1, 1, 1);
                break;
		    }
		clearLayers();
		requestRepaint(0x7fffffff);
	}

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

	public final void vibrate(int durationMs)
    {
		try
		    {
			midlet.display.vibrate(500);
			}
		catch (Exception ex)
		    {
			}
	}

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

	public static final boolean storeLoginPair(int userId, long token)
    {
		RecordStore rs = null;
		deleteSettingsRecord();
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
				deleteSettingsRecord();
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

	public static synchronized void saveCounter(int key, int value)
    {
        if (settingsStore == null)
		    {
			loadSettings();
			}
		RecordStore rs = null;
		settingsStore.put(new Menu((short) key, value));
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

	public static void saveAll(Settings counters)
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
			byte[] data = counters.toBytes();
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
			rs.addRecord(accountStore.getString((short) 1).getBytes(), 0, accountStore.getString((short) 1).length());
			}
		catch (Exception ex)
		    {
			}
		finally
		    {
			closeStore(rs);
			}
	}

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

	private Settings currentSession()
    {
		synchronized (historyItems)
	        {
			if (historyItems.size() > 0)
		        {
				return (Settings) historyItems.elementAt(historyItems.size() - 1);
				}
			}
		return null;
	}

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

	private Menu topMenu()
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

    public final void releaseHandle()
	{
		if ( loadingDialog != null )
		{
			synchronized ( loadingDialog )
			{
				loadingDialog.dispose();
				loadingDialog = null;
			}
		}
	}

}
