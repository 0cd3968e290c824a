package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import app.launcher.Display2;
import launcher.RecordStoreAccess;
import app.core.ContactInfo;
import app.core.ContactList;
import app.core.ContactTree;
import app.core.DownloadTask;
import app.core.Menu;
import app.core.Settings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends BaseCanvas implements CommandListener, Runnable {
  private static String lastError;
  public static int contentBottom;
  public static String currentName;
  public static int boldEllipsisWidth;
  public static Font smallFont;
  public static Graphics drawContext;
  public static Hashtable imageCache;
  public static Settings cachedProfile;
  public static boolean showHints = true;
  public static String appVersion;
  public static int callTraceId;
  public static Font boldFont;
  public static String lastMessage;
  public static int canvasWidth;
  public static Settings contactStore;
  public static boolean audioEnabled;
  public static Font largeFont;
  public static Settings accountSettings;
  public static int canvasHeight;
  public static Settings accountStore;
  public static int footerHeight;
  public static int contentLimit;
  public static int contentRight;
  public static int ellipsisWidth;
  public static int counterWidth;
  public static int spaceWidth;
  public static int headerHeight;
  public static int lineHeight;
  public static int pageSize = 12;
  public static int titleBarHeight;
  public static int lineSpacing = 25;
  public static int currentScreen;
  private boolean active = true;
  private int lastMode = -1;
  private int commandId = 1;
  public Main midlet;
  private DownloadTask bundle;
  private TextBox inputBox;
  private Thread worker;
  private Config config;
  private Command[] commandArray;
  private Vector hotWordList;
  private Vector coldWordList;
  private Vector historyItems;
  private Command cmdNo;
  public Vector contactList2;
  public Vector blockedList;
  public ContactTree activeForm;
  public Form form;
  public Display2 display;
  public Vector historyList;
  public ContactList contactList;
  public Strings resources;
  public Vector ignoreList;
  public Hashtable imageMap;
  public Menu rootItem;
  public Vector friendGroups;
  public Menu contacts;
  public Vector deletedItems;
  public Vector friendItems;
  public Vector albumList;
  public Vector chatItems;
  public Vector favoriteItems;
  public Vector filterList;
  public Vector blockedItems;
  public Vector fileList;
  public Vector dialogStack;
  public boolean autoSave = true;
  public boolean hasUnread = true;
  public int connectAttempts;
  public int lastErrorCode;
  public int scrollY = 1;
  public int statsTimer;

  public MainCanvas(Main m) {
	  	midlet = m;
	    appVersion = midlet.getAppProperty("MIDlet-Version", -91, 1);//当前版本
	    int touchState = queryState(10);
	    callTraceId = 2;
	    if(touchState == 1) {
			callTraceId = 1;
		}
	    resources = new Strings();

	    RecordStore s=null;
	    try {
	        s=RecordStoreAccess.openRecordStore("Server", false, -91, 1);
	       if (s.getNumRecords() > 0) {
	             closeStore(s);
	            String[] x=RecordStoreAccess.listRecordStores(-91, 1);
	            for (int idx=0;idx<x.length;idx++) {
	                try { RecordStoreAccess.deleteRecordStore(x[idx], -91, 1); } catch (Exception e) { }
	            }
	        }
	    } catch (Exception e) {
	    } finally {
	        closeStore(s);
	    }
	    s=null;
	    Settings st = new Settings();

	    try {
	        s=RecordStoreAccess.openRecordStore("46", false, -91, 1);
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
	    
	    accountStore = st;
	    cachedProfile = loadProfileSettings(false);
	    accountSettings = loadAccountSettings(false);
	    connectAttempts = 99;
	    lastErrorCode = 99;

	    imageMap = new Hashtable();
	    commandArray = new Command[2];
	    hotWordList = new Vector();
	    coldWordList = new Vector();
	    historyItems = new Vector();
	    dialogStack = new Vector();
	    
	    imageCache = new Hashtable();
	    canvasWidth = getWidth();
	    canvasHeight = getHeight();
	    (drawContext = Image.createImage(1, 1).getGraphics()).setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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

	    footerHeight = headerHeight + 6 + 3;
	    contentBottom = canvasHeight - footerHeight;
	    titleBarHeight = headerHeight + 6;

	    contentLimit = contentBottom - 4;
	    contentRight = canvasWidth - 4;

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
	    form = new Form(Strings.getString(130));
	    lineSpacing = ((fontHeight(drawContext) + 6) << 1) - 2;
	    pageSize = queryState(12);
	    blockedItems = new Vector();
	    fileList = new Vector();
	    display = Display2.create(midlet);

	    switchMode(4, Strings.getString(177));
	    worker = new Thread(this);
	    worker.start();
	  }

  public static Settings loadProfileSettings(boolean moveEnabled) {
      Settings allSettings = null;
      RecordStore s = null;
      if (!moveEnabled && verifyStoredAccount()) {
          try {
              s=RecordStoreAccess.openRecordStore("33", false, -91, 1);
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
              RecordStoreAccess.deleteRecordStore("33", -91, 1);
              RecordStoreAccess.deleteRecordStore("37", -91, 1);
          } catch (Exception e) {

          }
      }

      if (allSettings == null) {
          allSettings = loadResource("default_v2");
      }
      return allSettings;
  }
  public final Settings loadAccountSettings(boolean moveEnabled)
  {
    RecordStore s = null;
    Settings st = null;
    if (moveEnabled)
      try {
        RecordStoreAccess.deleteRecordStore("45", -91, 1);
      }
      catch (Exception localException1){}
    else try {
        s = RecordStoreAccess.openRecordStore("45", false, -91, 1);
        st = new Settings();
        byte[] data = s.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        st.load(bais);
    } catch (Exception localException2){
    } finally {
        closeStore(s);
    }
    if ((st != null) && accountStore.getValue((short) 6).equals(st.getValue((short) 1))) {
      if ((st.getValue((short) 361) != null) && (st.getValue((short) 361).equals("1"))) {
        accountStore.addItem(new Menu((short) 6, st.getValue((short) 1)));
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

  public final boolean saveAccountSettings(Settings st) {
      RecordStore s=null;
      boolean success = true;
      try {
          RecordStoreAccess.deleteRecordStore("45", -91, 1);
      } catch (Exception e) {
      }
      try {
          byte[] data = st.toBytes();
          s = RecordStoreAccess.openRecordStore("45", true, -91, 1);
          s.addRecord(data, 0, data.length);
      } catch (Exception e) {
          success = false;
      } finally {
          closeStore(s);
      }
      if (success) {
          accountSettings = st;
          accountStore.addItem(new Menu((short) 6, st.getValue((short) 1)));
          saveSettings();
      }
      return success;
  }

  private Menu createRosterGroup(String title,boolean sort) {
	Menu g = new Menu(8, title, false);
	if(currentScreen==33){
		g.addItem(-1, Strings.getString(218), (byte)1,  null,-1,false,null);
	}
	Vector contactVector = contactList.getContacts();
  	for (int i=0; i<contactVector.size(); i++) {
	  	g.addItem(-1, ((ContactInfo)contactVector.elementAt(i)).displayName, (byte)1, null,	((ContactInfo)contactVector.elementAt(i)).flags,false,null);
	}
  	// the group is sorted whatever the flag says
  	g.sort();
  	return g;
  }
  public final void getContactsText() {
		String temp = "";
		Vector vc = contacts.getChildren();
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
  private void rebuildItemList() {
	  	rootItem.clear();
		int i;
		for(i=0;i<hotWordList.size();i++){
			if(imageMap.containsKey(hotWordList.elementAt(i).toString())){
				Menu m = (Menu)imageMap.get(hotWordList.elementAt(i).toString());
				
				switch(m.kind){
				case 0:
				case 1:
				case 2:
				case 4:
					rootItem.addChild(new Menu(m.id, m.key, m.image));
					break;
				case 3:
					rootItem.addChild(new Menu(m.id, m.key, m.images[0]));
					break;
				default:
					break;
				}
			}else{
				rootItem.addChild(new Menu(null, hotWordList.elementAt(i).toString(), null));
			}
		}
	}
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
						rootItem.putItem(image.id, image.image, image.key);
						break;
					case 3:
						rootItem.putItem(image.id, image.images[0], image.key);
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
                  cachedRecords.insertElementAt(m, startIdx+1);
              }
          }
          for (int idx=0;idx<(cachedRecords.size()/2);idx++) {
              Menu m=(Menu)cachedRecords.elementAt(idx);
              try {RecordStoreAccess.deleteRecordStore(m.recordName, -91, 1); } catch (Exception e) { }
              imageCache.remove(m.id);
          }
          Strings.flush();
      }
  }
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
	                hotWordList.addElement(hotWords.substring(idx, pos));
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
	                coldWordList.addElement(coldWords.substring(coldIdx, pos));
	            }
	        }
	    }
	    rebuildItemList();
	}

  private static Menu buildMainMenu(Menu mMenu, boolean showCard) {
	    int menuKind = !Config.compactMenus ? 2 : 1;
	    
	    mMenu.addItem(-1, Strings.getString(195), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.getString(190), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.getString(128), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.getString(158), (byte)menuKind, null, -1, false, null);
	    mMenu.addItem(-1, Strings.getString(140), (byte)menuKind, null, -1, false, null);
	    mMenu.addItem(-1, Strings.getString(367), (byte)menuKind, null, -1, false, null, true);
	    mMenu.addItem(-1, Strings.getString(188), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.getString(44), (byte)menuKind, null, -1, true, null);
	    mMenu.addItem(-1, Strings.getString(288), (byte)menuKind, null, -1, true, null);
	   
	    if(showCard){
	    	mMenu.addItem(-1, Strings.getString(145), (byte)menuKind, null, -1, false, null, true);
	    	mMenu.addItem(-1, Strings.getString(121), (byte)1, null, -1,false, null);
	    	return mMenu;
	    }
	    mMenu.addItem(-1, Strings.getString(145), (byte)menuKind, null, -1, false, null);
	    return mMenu;
	}
  private Menu buildSettingsMenu() {
	  Menu mc = new Menu(1, Strings.getString(191),false);
	  String label = Strings.getString(242);
	  mc.addItem(-1, label, (byte)(config.useSubmenuStyle ? 2 : 1),null, -1, false, null,true);
	  mc.addItem(-1, Strings.getString(121), (byte)1,null, -1,false, null);
	  mc.sort();
	  return mc;
	}
}
