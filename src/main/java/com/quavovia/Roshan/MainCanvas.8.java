package com.quavovia.Roshan;

import app.launcher.BaseCanvas;
import bcgz.core.Account;
import bcgz.core.ChatItem;
import bcgz.core.ConnectionWorker;
import bcgz.core.Menu;
import bcgz.core.Settings;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public final class MainCanvas extends BaseCanvas implements CommandListener,
		Runnable {

	private boolean dirty;
	public int scrollY;
	public ConnectionWorker connectionWorker;
	private Config config;
	public static String imei, baseUrl;
	public static boolean globalFlag;
	private Account activeAccount;
	public static Settings accountStore;
	public Menu contacts;
	public static Hashtable imageCache;
	private int lastMode;
	public Vector blockedItems;
	private String draftMessage2;
	public static int pageSize = 12;
	private static Settings settingsStore;
	public static Font bodyFont, boldFont;
	public Form form;

	private void dispatchCommand(String uri, ChatItem chatItem)
	 {
	  clearLayers();


	  if (uri.startsWith("mig33:")) {
	   // Library call: name(params)
	   uri = uri.substring(6);
	   String funcName = uri.substring(0, uri.indexOf("("));
	   String params = uri.substring(uri.indexOf("(") + 1, uri.length() - 1);


	   if (funcName.equals("sendScrapbookPhoto")) {
	    synchronized (connectionWorker) {
	     int chatIndex = connectionWorker.findChat(lastMode, draftMessage2);
	     if (chatIndex != -1) {
	      Menu chat = connectionWorker.chatAt(chatIndex);
	      chat.addMessage(0, accountStore.getValue((short) 1), Strings.getString(282), null, (short) 1, -1, -1, null);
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
	      if (connectionWorker.tabType(connectionWorker.currentTab) == 7) {
	       connectionWorker.closeTab(connectionWorker.currentTab);
	      }
	      int reopenedIndex = connectionWorker.findChat(lastMode, draftMessage2);
	      if (reopenedIndex != -1) {
	       connectionWorker.selectTab(reopenedIndex);
	      }
	      draftMessage2 = null;
	      lastMode = -1;
	     }
	     return;
	    }
	   }
	   else if (funcName.equals("uploadPhotoToScrapbook")) {
	    // open the scrapbook menu
	    blockedItems.addElement(buildOptionsMenu(26));
	    requestRepaint(0x7fffffff);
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
	    blockedItems.addElement(buildOptionsMenu(55));   //  go to choose avatar menu
	    requestRepaint(0x7fffffff);
	    return;
	   }
	   else if (funcName.equals("inviteFriend")) {
	    showError(params);
	    return;
	   }
	   else if (funcName.equals("privateChat")) {
	    postLocalMessage(params, (byte) 1);  // Private chat
	    return;
	   }
	   else if (funcName.equals("call")) {
	    postNotice(null, params);   //  bring up the phone app
	    return;
	   }
	   else if (funcName.equals("sms")) {
	    showPage(params);
	    return;
	   }
	   else if (funcName.equals("updateStatus")) {
	    showSplash();
	    return;
	   }
	   else if (funcName.equals("joinChatroom")) {
	    openChat(params, false);
	    return;
	   }
	   else if (funcName.equals("closeTab")) {
	    int tabIndex = -1;
	    int tabIndexParam = Integer.parseInt(params);
	    connectionWorker.closeTab(connectionWorker.currentTab);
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
	    requestRepaint(0x7fffffff);
	    return;
	   }
	   else if (funcName.equals("focusTab")) {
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
	     requestRepaint(0x7fffffff);
	    }
	    else if (tabIndexParam == 1) {
	     resetAccount();
	    }
	    else if (tabIndexParam == 2) {
	     tabIndex = connectionWorker.findTab(8);
	     if (tabIndex == -1) {
	      connectionWorker.openTab(8, null, null, true);
	      if (contacts.pending && Config.enabled) {
	       refreshList();
	      }
	      appendSetting(19, 1);
	     }
	     else {
	      connectionWorker.selectTab(tabIndex);
	     }
	     clearLayers();
	     requestRepaint(0x7fffffff);
	    }
	    return;
	   }
	   else if (funcName.equals("close")) {
	    synchronized (connectionWorker.tabs) {
	     if (connectionWorker.tabType(connectionWorker.currentTab) == 7) {
	      connectionWorker.closeTab(connectionWorker.currentTab);
	     }
	    return;
	    }
	   }
	   else if (funcName.equals("imMenu")) {
	    blockedItems.addElement(buildImMenu());
	    requestRepaint(0x7fffffff);
	    return;
	   }




	  } else {   //URL
	   // Open Location
	   openUrl(Strings.resolveUrl(uri, baseUrl), null, true, true, chatItem);
	   return;
	  }

	 }






}
