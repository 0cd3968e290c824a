package com.quavovia.Roshan;

import bcgz.core.ConnectionWorker;
import bcgz.core.ContactList;

import java.util.TimerTask;
import java.util.Vector;

import launcher.Scheduler;

/**
 * The connection to the chat server.
 */
public class Config {

    /** Set while the client is logged in. */
    public static boolean enabled;

    public boolean started;
    public boolean running;
    public boolean useSubmenuStyle;
    public Vector queue = new Vector();
    public Vector sendQueue = new Vector();
    public int state;
    public TimerTask pollTask;
    public Scheduler timer;
    public long timerDelay = 10000L;

    private MainCanvas canvas;
    private Main midlet;
    private ContactList contactList;
    private ConnectionWorker connectionWorker;

    public Config(MainCanvas canvas, Main midlet, ContactList contactList, ConnectionWorker connectionWorker) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.contactList = contactList;
        this.connectionWorker = connectionWorker;
    }

    public void start() {
    }

    public void clear() {
    }

    public void resume() {
    }

    public void sendLogin(String user, String password) {
    }

    public void login(String user, int mode) {
    }

    public void sendCommand(byte command) {
    }

    public void request(short type, int value, int count, boolean wait) {
    }

    public void sendAck(int id, byte accepted) {
    }

    public void open(String name, boolean join) {
    }

    public void showSender(String sender) {
    }

    public void showMessage(String message) {
    }

    public void reload() {
    }

    public void removeEntry(short type) {
    }

    public void addEntry(String name, byte kind) {
    }

    public void store(int id, byte kind) {
    }

    public void put(short type, int id) {
    }

    public void sendChatMessage(short chatType, String recipient, int chatId, String text, String extra, short style, int id) {
    }

    public void sendGroupMessage(short chatType, String group, String text, String title, String extra, short style, int id) {
    }

    /** True while a request of the given type is waiting for its answer. */
    public boolean has(short type) {
        return false;
    }
}
