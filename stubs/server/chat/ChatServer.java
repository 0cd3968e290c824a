/*
 * A stand-in for Roshan's chat server, which can't be had. It is not part of
 * the suite: it runs as its own process (or inside a test) on 127.0.0.1.
 *
 * It speaks the client's protocol (frames of an int length and a
 * bcgz.core.Settings record: short type, short field count, then per field a
 * short key, a byte kind 0 String / 1 int / 2 long / 3 bytes and the value),
 * keeps the accounts, contacts and chat rooms of a small text file
 * (stubs/server/accounts.txt), relays private and room messages, presence
 * and status texts between the connected clients, and serves the pages and
 * images of stubs/server/web over HTTP on a second port. Nothing it sends is
 * canned: it comes from its files or from what the clients sent.
 *
 *     java stubs/server/chat/ChatServer.java [port] [httpPort] [accountsFile]
 *
 * Defaults: 8133, port + 1 and stubs/server/accounts.txt (from the working
 * directory, else beside this source). Port 0 takes any free port. Run so,
 * it reads admin commands from stdin (alert, invite, request, sound, who,
 * quit) and logs a line per packet to stdout.
 */
package chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ChatServer {

    /**
     * Packet type numbers, which travel as the frame's leading short. handle() switches on them,
     * and TYPE_NAMES repeats each one with its name for the log.
     */
    static final short ERROR = 1, PING = 3, COMMAND = 10, LOGIN = 200, LOGIN_OK = 201, IM = 206,
            ROSTER = 400, PRESENCE = 420, MESSAGE = 500, JOIN = 703, LEAVE = 704, PARTICIPANTS = 707,
            CATEGORIES = 713, ROOMS = 716, MEMBERS = 754, KEYWORDS = 800, EMOTICON = 801, SOUND = 810,
            ALERT = 900, NOTICE = 901, CONTACT = 902, INVITE = 903, VERIFY = 904, SMS = 905, STATUS_TEXT = 922;

    /**
     * The presence number that stands for offline. visible(), goOffline(), putIm() and the IM rows
     * of sendRoster() send it.
     */
    static final int OFFLINE = 99;
    /**
     * Rooms per ROOMS reply. With 12 rooms in a category, a request from 0 gets rooms 0 to 4 and a
     * next index of 5, and a request from 10 gets rooms 10 and 11 and a next index of -1.
     */
    static final int PAGE = 5;
    /**
     * 1 << 20 is 1048576 bytes. Packet.read() refuses a longer frame before allocating its buffer.
     */
    static final int MAX_FRAME = 1 << 20;
    static final String DEFAULT_ACCOUNTS = "stubs/server/accounts.txt";

    /** IM networks: the file's name, the type in 206, the LOGIN_OK key, the roster row's name and presence keys. */
    static final String[] IM_NAMES = {"msn", "yahoo", "aim", "icq", "gtalk"};
    /**
     * IM_TYPES and the key arrays below are parallel to IM_NAMES by index, so index 1 is yahoo
     * everywhere. It is type 4 in 206, network 6 in 902, login key 86, and roster keys 75 and 76.
     */
    static final int[] IM_TYPES = {2, 4, 6, 3, 7};
    /** The network numbers of 902 (1 is Roshan). */
    static final int[] IM_NETWORKS = {4, 6, 8, 5, 7};
    static final int[] IM_LOGIN_KEYS = {85, 86, 87, 88, 89};
    static final int[] IM_NAME_KEYS = {59, 75, 79, 77, 81};
    static final int[] IM_PRESENCE_KEYS = {60, 76, 80, 78, 82};

    /**
     * Filled once by the static block below and read only by typeName(), for log lines.
     */
    static final Map<Short, String> TYPE_NAMES = new HashMap<Short, String>();

    static {
        String[] names = {"1 ERROR", "3 PING", "10 COMMAND", "200 LOGIN", "201 LOGIN_OK", "206 IM", "400 ROSTER",
                "420 PRESENCE", "500 MESSAGE", "703 JOIN", "704 LEAVE", "707 PARTICIPANTS", "713 CATEGORIES",
                "716 ROOMS", "754 MEMBERS", "800 KEYWORDS", "801 EMOTICON", "810 SOUND", "900 ALERT", "901 NOTICE",
                "902 CONTACT", "903 INVITE", "904 VERIFY", "905 SMS", "922 STATUS_TEXT"};
        for (String n : names) {
            // Each entry is split at its first space, so "206 IM" maps the short 206 to "IM".
            int space = n.indexOf(' ');
            TYPE_NAMES.put(Short.valueOf(n.substring(0, space)), n.substring(space + 1));
        }
    }

    // ------------------------------------------------------------------ packets

    /** A packet: a short type and an ordered map of short keys to String, Integer, Long or byte[] values. */
    public static final class Packet {
        public final short type;
        /**
         * A LinkedHashMap, so toBytes() writes fields in the order they were put. Putting an
         * existing key again replaces the value but keeps the key's place, as copy().put(2, ...)
         * in message() relies on.
         */
        public final LinkedHashMap<Short, Object> fields = new LinkedHashMap<Short, Object>();

        public Packet(int type) {
            this.type = (short) type;
        }

        /** Sets a field (null: none); int values become Integer. */
        public Packet put(int key, Object value) {
            // A null value adds nothing. This lets callers chain optional values such as an absent
            // announce URL or request text. The key is cast to short.
            if (value != null)
                fields.put((short) key, value);
            return this;
        }

        public Object get(int key) {
            return fields.get((short) key);
        }

        public boolean has(int key) {
            return fields.containsKey((short) key);
        }

        public String getString(int key) {
            Object v = get(key);
            // A byte[] gives null rather than its array text, and any other value gives its
            // decimal or string form, so an Integer 42 reads as "42".
            return v == null || v instanceof byte[] ? null : String.valueOf(v);
        }

        public int getInt(int key, int otherwise) {
            Object v = get(key);
            // A Number is narrowed with intValue(), so a Long is truncated. A String is trimmed
            // and parsed, so " 7 " gives 7. A missing key or unparsable text gives the fallback.
            if (v instanceof Number)
                return ((Number) v).intValue();
            if (v instanceof String) {
                try {
                    return Integer.parseInt(((String) v).trim());
                } catch (NumberFormatException e) {
                    return otherwise;
                }
            }
            return otherwise;
        }

        public Packet copy() {
            // The copy is shallow: the new map holds the same value objects, byte arrays included.
            Packet p = new Packet(type);
            p.fields.putAll(fields);
            return p;
        }

        public byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Layout: short type, short field count, then per field a short key, a kind byte and
            // the value. This is the inverse of parse().
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(type);
            out.writeShort(fields.size());
            for (Map.Entry<Short, Object> e : fields.entrySet()) {
                out.writeShort(e.getKey());
                Object v = e.getValue();
                // Short and Byte values go out as kind 1 ints, so a reader gets them back as
                // Integer.
                if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                    out.writeByte(1);
                    out.writeInt(((Number) v).intValue());
                } else if (v instanceof Long) {
                    out.writeByte(2);
                    out.writeLong((Long) v);
                } else if (v instanceof byte[]) {
                    out.writeByte(3);
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                } else {
                    // Any other value, String or not, is sent as its String.valueOf text. writeUTF
                    // throws if the encoded text passes 65535 bytes.
                    out.writeByte(0);
                    out.writeUTF(String.valueOf(v));
                }
            }
            out.flush();
            return bytes.toByteArray();
        }

        public static Packet parse(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Packet p = new Packet(in.readShort());
            // The count is read as a signed short. A count with the high bit set is negative and
            // reads no fields.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                short key = in.readShort();
                int kind = in.readByte();
                if (kind == 0) {
                    p.fields.put(key, in.readUTF());
                } else if (kind == 1) {
                    p.fields.put(key, in.readInt());
                } else if (kind == 2) {
                    p.fields.put(key, in.readLong());
                } else if (kind == 3) {
                    int n = in.readInt();
                    // A byte-field length is bounded by the frame's own size, so a bad length
                    // fails here instead of allocating past the frame. Short data ends in
                    // EOFException, and bytes after the last field are ignored.
                    if (n < 0 || n > data.length)
                        throw new IOException("bad byte field length " + n);
                    byte[] b = new byte[n];
                    in.readFully(b);
                    p.fields.put(key, b);
                } else {
                    throw new IOException("bad field kind " + kind);
                }
            }
            return p;
        }

        /** Reads a frame: an int length, then the packet. */
        public static Packet read(DataInputStream in) throws IOException {
            int length = in.readInt();
            // A frame needs at least 4 bytes for the type and field count. Lengths under that,
            // negative ones included, and lengths over MAX_FRAME end the connection through
            // read()'s IOException.
            if (length < 4 || length > MAX_FRAME)
                throw new IOException("bad frame length " + length);
            byte[] data = new byte[length];
            in.readFully(data);
            return parse(data);
        }

        /**
         * Writes one frame, the length prefix and then the body, and flushes. The session's
         * buffered stream therefore sends each packet whole and at once.
         */
        public void write(DataOutputStream out) throws IOException {
            byte[] data = toBytes();
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        public String toString() {
            StringBuilder b = new StringBuilder(typeName(type)).append(" {");
            boolean first = true;
            for (Map.Entry<Short, Object> e : fields.entrySet()) {
                if (!first)
                    b.append(", ");
                first = false;
                Object v = e.getValue();
                b.append(e.getKey()).append('=');
                // Byte fields are logged by length only, such as "5 bytes", so image and sound
                // data stay out of the log.
                if (v instanceof byte[])
                    b.append(((byte[]) v).length).append(" bytes");
                else if (v instanceof String)
                    b.append('"').append(v).append('"');
                else
                    b.append(v);
            }
            return b.append('}').toString();
        }
    }

    static String typeName(short type) {
        String n = TYPE_NAMES.get(type);
        // A known type logs as "206 IM", an unknown one as its bare number.
        return n == null ? String.valueOf(type) : type + " " + n;
    }

    /** A few words on the packet for the log. */
    static String brief(Packet p, boolean out) {
        String b;
        // Picks the one field that best names each packet for the log. Key 99 is the end marker of
        // list replies, logged as "end".
        switch (p.type) {
            case LOGIN:
                b = p.getString(1);
                break;
            case ERROR:
                b = p.getString(4);
                break;
            case MESSAGE:
                // Kind 1 is a private message, logged by its key 2 name. Otherwise the room id
                // from key 3 is logged. An outgoing room line without key 10, the author, is one
                // of roomLine()'s system lines.
                b = p.getInt(1, 1) == 1 ? p.getString(2) : "chat " + p.getInt(3, -1) + (out && !p.has(10) ? " (system)" : "");
                break;
            case JOIN:
                b = p.getString(4);
                break;
            case LEAVE:
            case PARTICIPANTS:
                b = "chat " + p.getInt(1, -1);
                break;
            case PRESENCE:
                b = p.has(57) ? p.getString(57) + " " + p.getInt(1, -1) : String.valueOf(p.getInt(1, -1));
                break;
            case STATUS_TEXT:
            case NOTICE:
            case CONTACT:
                b = p.getString(57);
                break;
            case INVITE:
            case VERIFY:
            case SMS:
                b = p.getString(5);
                break;
            case ROOMS:
            case EMOTICON:
            case IM:
                b = p.has(99) ? "end" : p.getString(p.type == ROOMS ? 4 : p.type == EMOTICON ? 2 : 1);
                break;
            default:
                b = p.has(99) ? "end" : null;
        }
        return b == null ? "" : " " + b;
    }

    static Packet error(int type, String text) {
        // Key 1 holds the type being refused and key 4 the text shown.
        return new Packet(ERROR).put(1, type).put(4, text);
    }

    // ------------------------------------------------------------------ accounts and rooms

    static final class User {
        /**
         * id is the user's 1-based place among the file's user lines, and LOGIN_OK sends it as key
         * 1.
         */
        final int id;
        final String name;
        final String password;
        final String display;
        String phone = "";
        String status = "";
        boolean verified;
        /**
         * Indexed like IM_NAMES. A non-null entry is the user's name on that network, set by an
         * "im" line.
         */
        final String[] im = new String[IM_NAMES.length];
        final List<Group> groups = new ArrayList<Group>();
        final Set<String> favourites = new LinkedHashSet<String>();
        // while connected
        Session session;
        /**
         * Meaningful only while session is set. visible() reports OFFLINE otherwise.
         */
        int presence = OFFLINE;
        /**
         * Which networks the client switched on through 206. goOffline() resets all of them.
         */
        final boolean[] imOn = new boolean[IM_NAMES.length];
        /** Alerts and notices that wait for the next login. */
        final List<Packet> pending = new ArrayList<Packet>();

        User(int id, String name, String password, String display) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.display = display;
        }

        Group group(String title) {
            for (Group g : groups) {
                // Titles match ignoring case, so "friends" finds a group "Friends", and the first
                // match wins.
                if (g.title.equalsIgnoreCase(title))
                    return g;
            }
            return null;
        }

        boolean hasContact(String other) {
            for (Group g : groups) {
                for (Contact c : g.contacts) {
                    // Only Roshan rows count, since IM rows have im >= 0. The name is compared
                    // exactly, so callers pass the other User's own name.
                    if (c.im < 0 && c.user.equals(other))
                        return true;
                }
            }
            return false;
        }
    }

    static final class Group {
        final int id;
        final String title;
        final List<Contact> contacts = new ArrayList<Contact>();

        Group(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /** A roster row: a Roshan user, or (im >= 0) a name on that IM network. */
    static final class Contact {
        final int id;
        final String user;
        /**
         * -1 for a Roshan user. Otherwise the IM_NAMES index of the network, and user is then the
         * name on that network.
         */
        final int im;

        Contact(int id, String user) {
            this(id, user, -1);
        }

        Contact(int id, String user, int im) {
            this.id = id;
            this.user = user;
            this.im = im;
        }
    }

    static final class Category {
        final int id;
        final String name;
        final List<Room> rooms = new ArrayList<Room>();

        Category(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Link {
        final int id;
        final String name;
        final String url;

        Link(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    static final class Room {
        final int id;
        final Category category;
        final String name;
        /** The members' user names, in the order they joined. */
        final Set<String> members = new LinkedHashSet<String>();

        Room(int id, Category category, String name) {
            this.id = id;
            this.category = category;
            this.name = name;
        }

        String title() {
            // A room in category "Music" named "Rock" gives "Music: Rock". JOIN sends this as key
            // 9.
            return category == null ? name : category.name + ": " + name;
        }
    }

    static final class Emoticon {
        final String key;
        final String file;
        final List<String> aliases;

        Emoticon(String key, String file, List<String> aliases) {
            this.key = key;
            this.file = file;
            this.aliases = aliases;
        }
    }

    // ------------------------------------------------------------------ server state

    private int port;
    /**
     * Like port, this holds what was asked for, possibly 0, until start() stores the port actually
     * bound.
     */
    private int httpPort;
    private final String accountsPath;
    private File accounts;
    private File webDir;
    private File emoticonDir;
    private File soundDir;
    private boolean loaded;
    /**
     * Volatile because log() reads it on the accept, session and HTTP threads.
     */
    private volatile boolean quiet;

    /** Users by lower-case name, in the file's order. */
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** The rows of 713: categories and links, in the file's order. */
    private final List<Object> menu = new ArrayList<Object>();
    private final Map<Integer, Category> categories = new HashMap<Integer, Category>();
    private final List<Room> rooms = new ArrayList<Room>();
    private final List<Emoticon> emoticons = new ArrayList<Emoticon>();
    private String hotWords = "";
    private String coldWords = "";
    private String announce;
    private String announceUrl;
    private boolean announceAlert;
    /**
     * One counter for the row ids of all groups and contacts of all users, so no two rows share an
     * id. load() resets it to 1.
     */
    private int nextRowId = 1;

    private ServerSocket listener;
    private HttpServer http;
    /**
     * Live connections, guarded by the server lock. stop() empties it, and disconnected() removes
     * one and logs only if it was still here.
     */
    private final Set<Session> sessions = new LinkedHashSet<Session>();
    /**
     * Keyed by the raw request path. serve() counts a request before deciding its status, so 404
     * and 405 requests count too.
     */
    private final Map<String, Integer> requestCounts = new HashMap<String, Integer>();
    private final Random random = new Random();
    private int sessionCount;

    /**
     * A server for the ports (0: any free port) and the accounts file (null:
     * stubs/server/accounts.txt). Nothing opens before {@link #start}.
     */
    public ChatServer(int port, int httpPort, String accountsFile) {
        this.port = port;
        this.httpPort = httpPort;
        this.accountsPath = accountsFile;
    }

    /** Opens the chat port and the HTTP port on 127.0.0.1 (the first time, reads the files). */
    public void start() throws IOException {
        // Under the lock, a second start() while listening does nothing. The files are read only
        // on the first start, so a start after stop() keeps the state already in memory.
        synchronized (this) {
            if (listener != null)
                return;
            if (!loaded) {
                load();
                loaded = true;
            }
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket ss = new ServerSocket();
        // Lets the port be bound again right after stop(), while closed connections may still be
        // in TIME_WAIT.
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(loopback, port), 50);
        HttpServer h;
        try {
            h = HttpServer.create(new InetSocketAddress(loopback, httpPort), 16);
        } catch (IOException e) {
            // If the HTTP port can't be had, the chat socket just bound is closed again, so a
            // failed start leaves no port taken.
            ss.close();
            throw e;
        }
        h.createContext("/", this::serve);
        h.start();
        // The accept thread gets this socket so it can tell, after a stop() or a later start(),
        // that it belongs to a listener no longer current.
        final ServerSocket accepting = ss;
        synchronized (this) {
            listener = ss;
            http = h;
            // With port 0 the system chooses, so the real ports are read back here. port(),
            // httpPort() and base() report these from now on.
            port = ss.getLocalPort();
            httpPort = h.getAddress().getPort();
        }
        Thread t = new Thread(() -> accept(accepting), "chat-accept-" + port);
        // A daemon thread does not keep the JVM alive, which is why main() blocks forever when
        // stdin closes.
        t.setDaemon(true);
        t.start();
        log("listening on 127.0.0.1:" + port + ", http on 127.0.0.1:" + httpPort);
    }

    /** The chat port (the real one once started). */
    public synchronized int port() {
        return port;
    }

    /** The HTTP port (the real one once started). */
    public synchronized int httpPort() {
        return httpPort;
    }

    /** Closes the listening sockets and every client's socket, as a server going down; start() opens them again. */
    public void stop() {
        ServerSocket ss;
        HttpServer h;
        List<Session> list;
        // Under the lock, clearing listener makes accept() refuse any connection it is holding.
        // Marking every session closed first means handle() ignores their packets and send() drops
        // the presence packets goOffline() would queue for them.
        synchronized (this) {
            ss = listener;
            h = http;
            listener = null;
            http = null;
            list = new ArrayList<Session>(sessions);
            sessions.clear();
            for (Session s : list)
                s.closed = true;
            for (Session s : list) {
                // A user whose current session is going down leaves their rooms and is marked
                // offline. Later disconnected() calls find the session gone from sessions and
                // user.session cleared, so they do no second goOffline.
                if (s.user != null && s.user.session == s)
                    goOffline(s.user);
            }
        }
        try {
            if (ss != null)
                ss.close();
        } catch (IOException e) {
            // closed anyway
        }
        // Sockets are closed outside the lock. stop(0) on the HTTP server does not wait for
        // exchanges still running.
        if (h != null)
            h.stop(0);
        for (Session s : list)
            s.close();
        if (ss != null)
            log("stopped");
    }

    /** No log lines when true. */
    public void quiet(boolean quiet) {
        this.quiet = quiet;
    }

    /** How many HTTP requests came for the path ("/index.html" or "index.html"). */
    public synchronized int requests(String path) {
        // Paths are counted as serve() saw them, with a leading slash, so "index.html" is looked
        // up as "/index.html".
        if (!path.startsWith("/"))
            path = "/" + path;
        Integer n = requestCounts.get(path);
        return n == null ? 0 : n;
    }

    /** Sends an alert (900) to the user, or keeps it for their next login. */
    public synchronized void alert(String user, String text, String url) {
        // Key 4 is the text and key 6 the URL. A null URL adds no key 6.
        deliver(user, new Packet(ALERT).put(4, text).put(6, url));
    }

    /** Sends the user an invitation (901 header 1) from another user to a room. */
    public synchronized void invite(String user, String from, String room) {
        deliver(user, new Packet(NOTICE).put(1, 1).put(2, 1).put(3, 0).put(5, 1).put(57, from)
                .put(4, from + " invites you to " + room).put(8, room));
    }

    /** Sends the user a contact request (901 header 2) from another user; text may be null. */
    public synchronized void request(String user, String from, String text) {
        // A null text adds no key 4. notice() acts on a reply with header 2 and key 2 = 1 by
        // adding the two users to each other's rosters.
        deliver(user, new Packet(NOTICE).put(1, 2).put(2, 1).put(3, 1).put(57, from).put(4, text));
    }

    /** Sends the user the beep (810) when online. */
    public synchronized void sound(String user) {
        User u = user(user);
        if (u == null) {
            log("no user " + user);
            return;
        }
        // A beep is not kept for an offline user, unlike alerts and notices.
        if (u.session == null) {
            log(u.name + " is offline");
            return;
        }
        // The file is read on every call. A missing or unreadable file only logs.
        File f = new File(soundDir, "beep.wav");
        try {
            u.session.send(new Packet(SOUND).put(1, Files.readAllBytes(f.toPath())).put(2, "beep"));
        } catch (IOException e) {
            log("can't read " + f + ": " + e.getMessage());
        }
    }

    private void deliver(String user, Packet p) {
        User u = user(user);
        if (u == null) {
            log("no user " + user);
        } else if (u.session != null) {
            u.session.send(p);
        } else {
            // Kept packets are sent by login() after the roster and presences, in the order they
            // were kept, and then forgotten.
            u.pending.add(p);
            log("kept " + typeName(p.type) + " for " + u.name + " (offline)");
        }
    }

    private User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    void log(String line) {
        if (!quiet) {
            // Locking System.out keeps each line whole and ordered against command output such as
            // who.
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        }
    }

    // ------------------------------------------------------------------ files

    /** The directory of the default files: ./stubs/server, else the one beside this source or its classes. */
    static File serverDir() {
        // Relative to the working directory, so it is found when run from the directory that holds
        // stubs/.
        File here = new File(DEFAULT_ACCOUNTS).getParentFile();
        if (new File(here, "accounts.txt").isFile())
            return here;
        try {
            CodeSource cs = ChatServer.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                // Walks up from the class's code location. A directory with both accounts.txt and
                // a chat directory is the server directory itself, and one with a stubs/server
                // child holding accounts.txt is a tree root.
                for (File d = new File(cs.getLocation().toURI()); d != null; d = d.getParentFile()) {
                    if (new File(d, "accounts.txt").isFile() && new File(d, "chat").isDirectory())
                        return d;
                    File s = new File(d, "stubs/server");
                    if (new File(s, "accounts.txt").isFile())
                        return s;
                }
            }
        } catch (Exception e) {
            // no code source: the working directory's
        }
        // If nothing is found, the relative stubs/server is returned even though it holds no
        // accounts file.
        return here;
    }

    private static File dir(File base, String name) {
        File d = new File(base, name);
        // A name that is no directory beside the accounts file falls back to the default server
        // directory. The result is absolute, so later reads don't depend on the working directory.
        return (d.isDirectory() ? d : new File(serverDir(), name)).getAbsoluteFile();
    }

    private void load() throws IOException {
        File f = new File(accountsPath == null ? DEFAULT_ACCOUNTS : accountsPath);
        // The fallback to the default server directory applies only to the default path. An
        // explicit other path must exist as given, or start() fails.
        if (!f.isFile() && (accountsPath == null || accountsPath.equals(DEFAULT_ACCOUNTS)))
            f = new File(serverDir(), "accounts.txt");
        if (!f.isFile())
            throw new IOException("no accounts file " + f);
        accounts = f.getAbsoluteFile();
        // Everything is cleared first, so a reload starts from the file alone.
        users.clear();
        menu.clear();
        categories.clear();
        rooms.clear();
        emoticons.clear();
        nextRowId = 1;
        File base = accounts.getParentFile();
        webDir = dir(base, "web");
        emoticonDir = dir(base, "emoticons");
        soundDir = dir(base, "sounds");
        readAccounts(accounts);
        File e = new File(emoticonDir, "emoticons.txt");
        // The emoticons file is optional. Without it, the keyword lines stay "" and no emoticons
        // exist.
        if (e.isFile())
            readEmoticons(e);
    }

    private static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    /** The words of a line, at most max (the last one takes the rest of the line). */
    private static String[] words(String line, int max) {
        // With a limit of max, the last element holds the rest of the line. words("user bob pw Bob
        // Smith", 4) gives user, bob, pw and "Bob Smith".
        return line.trim().split("\\s+", max);
    }

    /**
     * Two passes. Users, categories, rooms, links and announce lines are taken at once, while
     * per-user lines wait for the second pass. A contact, favourite or group line can then name a
     * user or room defined later in the file. Any error ends the load with the file, line number
     * and reason.
     */
    private void readAccounts(File f) throws IOException {
        List<String[]> later = new ArrayList<String[]>();
        List<Integer> laterLines = new ArrayList<Integer>();
        int n = 0;
        for (String raw : lines(f)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String what = words(line, 2)[0];
            String[] w;
            try {
                if (what.equals("user")) {
                    w = words(line, 4);
                    // Without a fourth word, the display name is the login name.
                    String display = w.length > 3 ? w[3] : w[1];
                    // Names are unique ignoring case, since they share a lower-case key.
                    if (users.containsKey(w[1].toLowerCase()))
                        throw new IOException("user " + w[1] + " twice");
                    users.put(w[1].toLowerCase(), new User(users.size() + 1, w[1], w[2], display));
                } else if (what.equals("category")) {
                    w = words(line, 3);
                    Category c = new Category(Integer.parseInt(w[1]), w[2]);
                    categories.put(c.id, c);
                    menu.add(c);
                } else if (what.equals("room")) {
                    w = words(line, 3);
                    Category c = categories.get(Integer.parseInt(w[1]));
                    if (c == null)
                        throw new IOException("no category " + w[1]);
                    // Room ids run 101, 102 and so on in file order across all categories. They
                    // are the ids JOIN, LEAVE, PARTICIPANTS and MESSAGE use.
                    Room r = new Room(101 + rooms.size(), c, w[2]);
                    c.rooms.add(r);
                    rooms.add(r);
                } else if (what.equals("link")) {
                    w = words(line, 3);
                    String rest = w[2];
                    // The URL is the last word and the name is everything between the id and it.
                    // "link 5 Help page help.html" gives the name "Help page" and the URL
                    // "help.html".
                    int space = rest.lastIndexOf(' ');
                    if (space < 0)
                        throw new IOException("link without a name");
                    menu.add(new Link(Integer.parseInt(w[1]), rest.substring(0, space).trim(), rest.substring(space + 1)));
                } else if (what.equals("announce")) {
                    // A bare "announce" has no second word, so [1] throws and the catch below
                    // reports a bad line.
                    announce = words(line, 2)[1];
                } else if (what.equals("announce-url")) {
                    announceUrl = words(line, 2)[1];
                } else if (what.equals("announce-alert")) {
                    announceAlert = true;
                } else if (what.equals("phone") || what.equals("status") || what.equals("verified")
                        || what.equals("im") || what.equals("group") || what.equals("contact") || what.equals("favourite")) {
                    // Status and favourite keep everything after the user name as one value, as in
                    // "status bob out to lunch". The others split into at most four words: kind,
                    // user, a one-word value, and the rest.
                    later.add(line.split("\\s+", what.equals("status") || what.equals("favourite") ? 3 : 4));
                    laterLines.add(n);
                } else {
                    throw new IOException("unknown line");
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                throw new IOException(f + ":" + n + ": bad line: " + line);
            } catch (IOException e) {
                throw new IOException(f + ":" + n + ": " + e.getMessage() + ": " + line);
            }
        }
        for (int i = 0; i < later.size(); i++) {
            String[] w = later.get(i);
            try {
                User u = user(w[1]);
                if (u == null)
                    throw new IOException("no user " + w[1]);
                if (w[0].equals("phone")) {
                    u.phone = w[2];
                } else if (w[0].equals("status")) {
                    u.status = w.length > 2 ? w[2] : "";
                } else if (w[0].equals("verified")) {
                    u.verified = true;
                } else if (w[0].equals("im")) {
                    // Network names match IM_NAMES ignoring case, so "MSN" gives index 0.
                    int k = Arrays.asList(IM_NAMES).indexOf(w[2].toLowerCase());
                    if (k < 0)
                        throw new IOException("unknown IM network " + w[2]);
                    u.im[k] = w[3];
                } else if (w[0].equals("group")) {
                    groupOf(u, w[2]);
                } else if (w[0].equals("contact")) {
                    User other = user(w[3]);
                    // A contact must be another known user. The line is one-way: only u gets the
                    // row, and only u then counts as a watcher of the other.
                    if (other == null || other == u)
                        throw new IOException("bad contact " + w[3]);
                    // A repeated contact is skipped even when it names another group, so a user
                    // appears once in a roster. The group is not created in that case.
                    if (!u.hasContact(other.name))
                        groupOf(u, w[2]).contacts.add(new Contact(nextRowId++, other.name));
                } else if (w[0].equals("favourite")) {
                    Room r = roomByName(w[2]);
                    if (r == null)
                        throw new IOException("no room " + w[2]);
                    // The room's own spelling is stored, which is what rooms() compares against.
                    u.favourites.add(r.name);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IOException(f + ":" + laterLines.get(i) + ": bad line: " + String.join(" ", w));
            } catch (IOException e) {
                throw new IOException(f + ":" + laterLines.get(i) + ": " + e.getMessage());
            }
        }
    }

    private Group groupOf(User u, String title) {
        // Reuses a group whose title matches ignoring case. Otherwise a new group takes the next
        // row id and goes last, which is its place in the roster.
        Group g = u.group(title);
        if (g == null) {
            g = new Group(nextRowId++, title);
            u.groups.add(g);
        }
        return g;
    }

    private void readEmoticons(File f) throws IOException {
        int n = 0;
        for (String raw : lines(f)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // The first two non-comment lines are the hot and cold keyword lines, sent as they
            // stand in KEYWORDS. Each later line is a key, an image file name, then any aliases.
            if (n == 0) {
                hotWords = line;
            } else if (n == 1) {
                coldWords = line;
            } else {
                String[] w = words(line, Integer.MAX_VALUE);
                if (w.length < 2)
                    throw new IOException(f + ": bad line: " + line);
                // Words after the file name are aliases. A line with exactly two words gets an
                // empty alias list.
                emoticons.add(new Emoticon(w[0], w[1], new ArrayList<String>(Arrays.asList(w).subList(2, w.length))));
            }
            n++;
        }
    }

    private Room roomByName(String name) {
        if (name == null)
            return null;
        for (Room r : rooms) {
            // The name is trimmed and matched ignoring case, and the first room in file order
            // wins.
            if (r.name.equalsIgnoreCase(name.trim()))
                return r;
        }
        return null;
    }

    private Room roomById(int id) {
        for (Room r : rooms) {
            if (r.id == id)
                return r;
        }
        return null;
    }

    private Emoticon emoticon(String key) {
        if (key == null)
            return null;
        // All keys are tried before any alias, so a key matches its own emoticon even where it is
        // also another emoticon's alias.
        for (Emoticon e : emoticons) {
            if (e.key.equals(key))
                return e;
        }
        for (Emoticon e : emoticons) {
            if (e.aliases.contains(key))
                return e;
        }
        return null;
    }

    // ------------------------------------------------------------------ connections

    private void accept(ServerSocket ss) {
        while (true) {
            Socket socket;
            try {
                // accept() throws once stop() closes the socket, which ends this thread.
                socket = ss.accept();
            } catch (IOException e) {
                return;
            }
            Session s;
            synchronized (this) {
                // A connection accepted as the listener changed is closed at once rather than
                // served.
                if (listener != ss) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // going down
                    }
                    return;
                }
                try {
                    // If the socket can't be set up, it is skipped and the loop waits for the next
                    // one.
                    s = new Session(socket, ++sessionCount);
                } catch (IOException e) {
                    continue;
                }
                // The session joins sessions under the lock before its threads start, so stop()
                // will find and close it.
                sessions.add(s);
            }
            log("connect #" + s.number + " from port " + socket.getPort());
            s.start();
        }
    }

    /** A client's connection: a reader thread hands its packets to the server, a writer thread sends its queue. */
    final class Session {
        final Socket socket;
        final int number;
        final DataInputStream in;
        final DataOutputStream out;
        /**
         * handle() runs under the server lock and only queues. The writer thread does the socket
         * writes, so a slow client does not hold up the others.
         */
        final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
        /**
         * A sentinel compared by identity. close() queues it to end the writer, and it is never
         * written.
         */
        final Packet end = new Packet(-1);
        /**
         * Set by close(), stop() and a replacing login. Once set, send() drops packets and
         * handle() ignores this session's input.
         */
        volatile boolean closed;
        /**
         * Set by login() under the server lock.
         */
        User user;

        Session(Socket socket, int number) throws IOException {
            this.socket = socket;
            this.number = number;
            // Turns off Nagle's algorithm, so small packets go out without waiting to coalesce.
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            // Buffered, so each frame's length and body leave in the one flush Packet.write()
            // does.
            out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
        }

        String who() {
            User u = user;
            return u != null ? u.name : "#" + number;
        }

        void start() {
            Thread r = new Thread(this::read, "chat-in-" + number);
            Thread w = new Thread(this::write, "chat-out-" + number);
            r.setDaemon(true);
            w.setDaemon(true);
            w.start();
            r.start();
        }

        void send(Packet p) {
            if (closed)
                return;
            // Logged when queued, not when written, so the log can show packets that never reach a
            // socket closed soon after.
            log("out " + who() + " " + typeName(p.type) + brief(p, true));
            queue.add(p);
        }

        void close() {
            // Queuing the sentinel wakes a writer blocked in take(). Closing the socket makes the
            // reader's blocking read throw. close() is called from the reader, the writer, stop()
            // and login(), and may run more than once.
            closed = true;
            queue.add(end);
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }

        private void read() {
            String why = "closed";
            try {
                // Ends on close, end of stream, a bad frame or an exception from handle(). The
                // catches only choose the reason text for the log.
                while (!closed) {
                    Packet p = Packet.read(in);
                    handle(this, p);
                }
            } catch (EOFException e) {
                why = "closed";
            } catch (SocketException e) {
                why = closed ? "closed" : "closed (" + e.getMessage() + ")";
            } catch (IOException e) {
                why = "dropped (" + e.getMessage() + ")";
            } catch (RuntimeException e) {
                // A runtime error while handling a packet drops only this connection, with its
                // stack trace printed.
                why = "dropped (" + e + ")";
                e.printStackTrace();
            }
            close();
            // Runs after close(), and takes the server lock.
            disconnected(this, why);
        }

        private void write() {
            try {
                while (true) {
                    // Packets queued after the sentinel are never sent.
                    Packet p = queue.take();
                    if (p == end)
                        break;
                    p.write(out);
                }
            } catch (InterruptedException | IOException e) {
                // A failed write closes the whole session, which also ends the reader.
                close();
            }
        }
    }

    private synchronized void disconnected(Session s, String why) {
        // False when stop() already removed it, so no disconnect is logged twice.
        boolean known = sessions.remove(s);
        if (known)
            log("disconnect " + s.who() + " (#" + s.number + ", " + why + ")");
        // Only the user's current session takes them offline. A session replaced by a newer login
        // ends without touching the user.
        if (s.user != null && s.user.session == s)
            goOffline(s.user);
    }

    /** The user's session ended: they leave their rooms and their contacts see them offline. */
    private void goOffline(User u) {
        u.session = null;
        u.presence = OFFLINE;
        Arrays.fill(u.imOn, false);
        for (Room r : rooms) {
            // The user is removed before the line goes out, so only the remaining members get "has
            // left".
            if (r.members.remove(u.name))
                roomLine(r, u.name + " has left.");
        }
        Packet p = new Packet(PRESENCE).put(1, OFFLINE).put(57, u.name);
        // Every watcher has a session, since watchers() checks that.
        for (User w : watchers(u))
            w.session.send(p);
    }

    /** The online users who have the user as a contact. */
    private List<User> watchers(User u) {
        List<User> list = new ArrayList<User>();
        for (User o : users.values()) {
            // Only users who listed u as a Roshan contact see u's presence and status.
            if (o != u && o.session != null && o.hasContact(u.name))
                list.add(o);
        }
        return list;
    }

    /** The user's presence as others see it. */
    private static int visible(User u) {
        // A logged-out user shows OFFLINE whatever presence they last set.
        return u.session == null ? OFFLINE : u.presence;
    }

    /** A system line (no author) to every member of the room. */
    private void roomLine(Room r, String text) {
        // Kind 3 with key 3, the room id, and no key 10, the author. This is how brief() tells a
        // system line.
        Packet p = new Packet(MESSAGE).put(1, 3).put(3, r.id).put(4, text);
        for (String m : r.members) {
            User u = user(m);
            if (u != null && u.session != null)
                u.session.send(p);
        }
    }

    // ------------------------------------------------------------------ requests

    synchronized void handle(Session s, Packet p) {
        // Called on each session's reader thread. The method lock serialises all state changes.
        // Packets that arrive after a session was closed or replaced are ignored.
        if (s.closed)
            return;
        log("in  " + s.who() + " " + typeName(p.type) + brief(p, false));
        if (p.type == PING)
            return;
        if (p.type == LOGIN) {
            login(s, p);
            return;
        }
        User u = s.user;
        // Before a login, every type except PING and LOGIN is refused with an error naming it.
        if (u == null) {
            s.send(error(p.type, "Not logged in."));
            return;
        }
        switch (p.type) {
            case COMMAND:
                // With key 1 = 1, the client is sent a JOIN for each room it is in, for instance
                // after reconnecting. An end marker follows either way.
                if (p.getInt(1, 0) == 1) {
                    for (Room r : rooms) {
                        if (r.members.contains(u.name))
                            s.send(joined(r));
                    }
                }
                s.send(new Packet(COMMAND).put(99, 1));
                break;
            case IM:
                im(s, p);
                break;
            case PRESENCE:
                // A missing key 1 means presence 1. The new value is echoed to the sender, then
                // sent to watchers.
                u.presence = p.getInt(1, 1);
                s.send(new Packet(PRESENCE).put(1, u.presence).put(57, u.name));
                tellWatchers(u);
                break;
            case STATUS_TEXT:
                statusText(s, p);
                break;
            case MESSAGE:
                message(s, p);
                break;
            case JOIN:
                join(s, p);
                break;
            case LEAVE:
                leave(s, p);
                break;
            case PARTICIPANTS: {
                Room r = roomById(p.getInt(1, -1));
                if (r == null)
                    s.send(error(PARTICIPANTS, "No such room."));
                else
                    s.send(new Packet(PARTICIPANTS).put(1, r.id).put(4, String.join(" ", r.members)));
                break;
            }
            case MEMBERS:
                // Every 754 is answered with this error.
                s.send(error(MEMBERS, "No such group chat."));
                break;
            case CATEGORIES:
                for (Object row : menu) {
                    if (row instanceof Category) {
                        Category c = (Category) row;
                        // Key 3 tells the row kind: 1 for a category, 4 for a link, whose key 6
                        // URL url() makes absolute. The rows keep the file's order and end with
                        // key 99.
                        s.send(new Packet(CATEGORIES).put(1, c.id).put(3, 1).put(4, c.name));
                    } else {
                        Link l = (Link) row;
                        s.send(new Packet(CATEGORIES).put(1, l.id).put(3, 4).put(4, l.name).put(6, url(l.url)));
                    }
                }
                s.send(new Packet(CATEGORIES).put(99, 1));
                break;
            case ROOMS:
                rooms(s, p);
                break;
            case EMOTICON:
                emoticon(s, p);
                break;
            case NOTICE:
                notice(s, p);
                break;
            case CONTACT:
                contact(s, p);
                break;
            case INVITE: {
                // Matches by phone digits, so "+1 555-0100" finds a user stored as "15550100".
                User o = byPhone(p.getString(5));
                if (o == null)
                    s.send(error(INVITE, "No user has the number " + p.getString(5) + "."));
                else
                    requestContact(s, INVITE, o);
                break;
            }
            case VERIFY:
                // Only the digits are compared. A user with no phone digits can never verify.
                if (!digits(u.phone).isEmpty() && digits(u.phone).equals(digits(p.getString(5)))) {
                    u.verified = true;
                    s.send(new Packet(VERIFY).put(3, 1));
                } else {
                    s.send(error(VERIFY, "The number does not match your account."));
                }
                break;
            case SMS:
                sms(s, p);
                break;
            default:
                log("    (" + typeName(p.type) + " is not handled)");
        }
    }

    private String base() {
        // Uses the bound HTTP port once started, so pages, links and LOGIN_OK URLs point at the
        // real port.
        return "http://127.0.0.1:" + httpPort + "/";
    }

    /** A link's URL: absolute as it is, else on the page base URL. */
    private String url(String url) {
        return url.indexOf(':') > 0 ? url : base() + (url.startsWith("/") ? url.substring(1) : url);
    }

    private void login(Session s, Packet p) {
        User u = user(p.getString(1));
        String password = p.getString(2);
        // A bad login changes nothing: the session keeps whatever user it had.
        if (u == null || password == null || !u.password.equals(password)) {
            s.send(error(LOGIN, "Incorrect username or password."));
            return;
        }
        // A session logging in again as someone else first takes its former user offline.
        if (s.user != null && s.user != u && s.user.session == s)
            goOffline(s.user);
        Session old = u.session;
        s.user = u;
        u.session = s;
        // An older session of the same user is closed. Its reader's disconnected() then sees
        // u.session != old and does not take u offline.
        if (old != null && old != s) {
            log("replace " + u.name + " #" + old.number + " by #" + s.number);
            old.closed = true;
            old.close();
        }
        u.presence = p.getInt(3, 1);
        // The mask clears the sign bit. A key of 0 is sent as 1, so the key is always positive.
        long key = random.nextLong() & Long.MAX_VALUE;
        Packet ok = new Packet(LOGIN_OK).put(1, u.id).put(2, key == 0 ? 1L : key).put(3, u.verified ? 1 : 0);
        if (announce != null) {
            ok.put(5, announce).put(6, announceUrl).put(7, announceAlert ? 1 : 0);
        }
        // Keys 9 and 10 give the page base URL and key 11 its index page.
        ok.put(9, base()).put(10, base()).put(11, base() + "index.html");
        for (int i = 0; i < IM_NAMES.length; i++)
            ok.put(IM_LOGIN_KEYS[i], u.im[i] != null ? 1 : 0);
        if (!digits(u.phone).isEmpty())
            ok.put(12, digits(u.phone));
        // Order of the login burst: LOGIN_OK, roster, keywords, emoticons, online contacts'
        // presence, kept alerts and notices, and finally the news to watchers.
        s.send(ok);
        sendRoster(u);
        s.send(new Packet(KEYWORDS).put(1, hotWords).put(2, coldWords));
        for (Emoticon e : emoticons)
            sendEmoticon(s, e);
        Set<String> seen = new LinkedHashSet<String>();
        for (Group g : u.groups) {
            for (Contact c : g.contacts) {
                User o = c.im < 0 ? user(c.user) : null;
                // A contact listed in two groups gets one packet. Offline contacts are skipped,
                // since the roster already shows them as OFFLINE.
                if (o != null && seen.add(o.name) && visible(o) != OFFLINE)
                    s.send(new Packet(PRESENCE).put(1, visible(o)).put(57, o.name));
            }
        }
        for (Packet q : u.pending)
            s.send(q);
        u.pending.clear();
        tellWatchers(u);
    }

    private void tellWatchers(User u) {
        Packet p = new Packet(PRESENCE).put(1, visible(u)).put(57, u.name);
        for (User w : watchers(u))
            w.session.send(p);
    }

    private void putIm(Packet row, User c) {
        for (int i = 0; i < IM_NAMES.length; i++) {
            // Only networks the contact has a name on are included. One shows 1 only while the
            // contact is logged in and has switched it on through 206.
            if (c.im[i] != null)
                row.put(IM_NAME_KEYS[i], c.im[i]).put(IM_PRESENCE_KEYS[i], c.session != null && c.imOn[i] ? 1 : OFFLINE);
        }
    }

    /** The user's roster: their own row, then per group its row and its contacts, then the end. */
    private void sendRoster(User u) {
        // No-op for an offline user. notice() calls this for both sides, online or not.
        Session s = u.session;
        if (s == null)
            return;
        // Key 3 is the row kind: 8 for the user's own row, with id 0, 0 for a group and 1 for a
        // contact. Key 2 of a contact row is its group's id.
        Packet own = new Packet(ROSTER).put(3, 8).put(1, 0).put(4, u.display).put(5, u.phone).put(6, u.status)
                .put(57, u.name).put(58, u.presence);
        putIm(own, u);
        s.send(own);
        for (Group g : u.groups) {
            s.send(new Packet(ROSTER).put(3, 0).put(1, g.id).put(4, g.title));
            for (Contact c : g.contacts) {
                if (c.im >= 0) {
                    // IM rows carry only the name, under that network's name key, and are always
                    // shown offline.
                    s.send(new Packet(ROSTER).put(3, 1).put(1, c.id).put(2, g.id).put(4, c.user)
                            .put(IM_NAME_KEYS[c.im], c.user).put(IM_PRESENCE_KEYS[c.im], OFFLINE));
                    continue;
                }
                // Every Roshan row names a known user, since rows are added only for users found
                // by user().
                User o = user(c.user);
                Packet row = new Packet(ROSTER).put(3, 1).put(1, c.id).put(2, g.id).put(4, o.display).put(5, o.phone)
                        .put(6, o.status).put(57, o.name).put(58, visible(o));
                putIm(row, o);
                s.send(row);
            }
        }
        // The end marker after the last row.
        s.send(new Packet(ROSTER).put(99, 1));
    }

    private void im(Session s, Packet p) {
        User u = s.user;
        int type = p.getInt(1, -1);
        int i = -1;
        // Maps the 206 type to an IM_NAMES index. Type 4 gives index 1, yahoo.
        for (int k = 0; k < IM_TYPES.length; k++) {
            if (IM_TYPES[k] == type)
                i = k;
        }
        // Switched on only when asked (key 2 = 1), for a known type, and when the account has a
        // name on that network. An unknown type changes nothing and is answered off.
        boolean on = p.getInt(2, 0) == 1 && i >= 0 && u.im[i] != null;
        if (i >= 0)
            u.imOn[i] = on;
        s.send(new Packet(IM).put(1, type).put(3, on ? 1 : 0));
    }

    private void statusText(Session s, Packet p) {
        User u = s.user;
        // With key 4 the sender sets their status text, kept in memory only. It is echoed to them
        // and to watchers. Without it, this asks for the status of the user in key 57.
        if (p.has(4)) {
            u.status = p.getString(4);
            Packet n = new Packet(STATUS_TEXT).put(57, u.name).put(4, u.status);
            s.send(n);
            for (User w : watchers(u))
                w.session.send(n);
        } else {
            User o = user(p.getString(57));
            if (o == null)
                s.send(error(STATUS_TEXT, "No such user."));
            else
                s.send(new Packet(STATUS_TEXT).put(57, o.name).put(4, o.status));
        }
    }

    private void message(Session s, Packet p) {
        User u = s.user;
        int kind = p.getInt(1, 1);
        // Kind 1 is private and defaults when key 1 is missing. Kind 3 is a room. Every other kind
        // gets an error.
        if (kind == 1) {
            String to = p.getString(2);
            User r = user(to);
            if (r == null) {
                s.send(error(MESSAGE, "There is no user " + to + "."));
            } else if (r.session == null) {
                s.send(error(MESSAGE, r.name + " is offline."));
            } else {
                // The copy keeps the sender's fields but rewrites key 2, the recipient name, to
                // the sender and adds key 10 as author. The recipient sees who wrote, and no
                // message is kept for offline users.
                r.session.send(p.copy().put(2, u.name).put(10, u.name));
            }
        } else if (kind == 3) {
            Room r = roomById(p.getInt(3, -1));
            // Only a member may post to a room. The message goes to the other online members, and
            // the sender gets no echo.
            if (r == null || !r.members.contains(u.name)) {
                s.send(error(MESSAGE, "You are not in this room."));
                return;
            }
            Packet out = p.copy().put(10, u.name);
            for (String m : r.members) {
                User o = user(m);
                if (o != u && o != null && o.session != null)
                    o.session.send(out);
            }
        } else {
            s.send(error(MESSAGE, "No such group chat."));
        }
    }

    private Packet joined(Room r) {
        return new Packet(JOIN).put(1, r.id).put(4, r.name).put(9, r.title());
    }

    private void join(Session s, Packet p) {
        User u = s.user;
        // Key 4 joins by room name, which takes precedence. Otherwise key 1 joins by id.
        Room r = p.has(4) ? roomByName(p.getString(4)) : roomById(p.getInt(1, -1));
        if (r == null) {
            s.send(error(JOIN, "No such room."));
            return;
        }
        boolean entered = !r.members.contains(u.name);
        // The line goes out before the joiner is added, so only those already inside see it.
        // Joining again sends no line but repeats the JOIN reply.
        if (entered)
            roomLine(r, u.name + " has entered.");
        r.members.add(u.name);
        s.send(joined(r));
    }

    private void leave(Session s, Packet p) {
        User u = s.user;
        Room r = roomById(p.getInt(1, -1));
        if (r == null) {
            s.send(error(LEAVE, "No such room."));
            return;
        }
        boolean left = r.members.remove(u.name);
        // The reply is sent even when the user wasn't a member. The "has left" line goes only to
        // those still inside, and only if the user was there.
        s.send(new Packet(LEAVE).put(1, r.id).put(2, 1));
        if (left)
            roomLine(r, u.name + " has left.");
    }

    private void rooms(Session s, Packet p) {
        int id = p.getInt(1, -1);
        // A negative start index counts as 0.
        int from = Math.max(0, p.getInt(2, 0));
        Category c = categories.get(id);
        // An unknown category gets just the end packet, with a next index of -1.
        List<Room> list = c == null ? new ArrayList<Room>() : c.rooms;
        // A start past the end gives to below from, so no rows are sent and the next index is -1.
        int to = Math.min(list.size(), from + PAGE);
        for (int i = from; i < to; i++) {
            Room r = list.get(i);
            // Key 3 = 2 marks a room row. Key 5 is 1 when the room is one of this user's
            // favourites.
            s.send(new Packet(ROOMS).put(1, id).put(3, 2).put(4, r.name).put(5, s.user.favourites.contains(r.name) ? 1 : 0));
        }
        // Key 2 is the index to ask from next, or -1 when this page reached the last room.
        s.send(new Packet(ROOMS).put(99, 1).put(1, id).put(2, to < list.size() ? to : -1));
    }

    private void emoticon(Session s, Packet p) {
        String key = p.getString(1);
        Emoticon e = emoticon(key);
        if (e == null) {
            s.send(error(EMOTICON, "No such emoticon: " + key));
            return;
        }
        sendEmoticon(s, e);
    }

    /** An emoticon with its image: asked for, or pushed to a client after its login. */
    private void sendEmoticon(Session s, Emoticon e) {
        byte[] png;
        try {
            // The image is read on every send. A missing file gives an error packet instead, even
            // during the login burst.
            png = Files.readAllBytes(new File(emoticonDir, e.file).toPath());
        } catch (IOException x) {
            s.send(error(EMOTICON, "No image for " + e.key));
            return;
        }
        // Key 4 holds the aliases space-separated and key 5 the image bytes.
        s.send(new Packet(EMOTICON).put(1, 0).put(2, e.key).put(3, e.file).put(4, String.join(" ", e.aliases)).put(5, png));
    }

    private void notice(Session s, Packet p) {
        User u = s.user;
        // Only header 2 with key 2 = 1, an accepted contact request, does anything. Other notices
        // are ignored without a reply.
        if (p.getInt(1, 0) != 2 || p.getInt(2, 0) != 1)
            return;
        User o = user(p.getString(57));
        if (o == null || o == u) {
            s.send(error(NOTICE, "No such user."));
            return;
        }
        // Both users get the other in their "Friends" group, unless already there, and both
        // rosters are resent.
        addContact(u, o);
        addContact(o, u);
        sendRoster(u);
        sendRoster(o);
    }

    /** 902: a contact request to a Roshan user, or a name on an IM network straight into the roster. */
    private void contact(Session s, Packet p) {
        User u = s.user;
        int network = p.getInt(1, 1);
        String name = p.getString(57) == null ? "" : p.getString(57).trim();
        // Network 1, which is also the default, is a Roshan user. It goes through a request the
        // other side must accept.
        if (network == 1) {
            User o = user(name);
            if (o == null)
                s.send(error(CONTACT, "There is no user " + name + "."));
            else
                requestContact(s, CONTACT, o);
            return;
        }
        int i = -1;
        // Maps the 902 network number to an IM_NAMES index. Network 6 gives index 2, aim.
        for (int k = 0; k < IM_NETWORKS.length; k++) {
            if (IM_NETWORKS[k] == network)
                i = k;
        }
        if (i < 0 || name.isEmpty()) {
            s.send(error(CONTACT, i < 0 ? "No such network." : "No name given."));
            return;
        }
        // With no group title in key 4, the row goes into a group titled "IM".
        String title = p.getString(4) == null || p.getString(4).trim().isEmpty() ? "IM" : p.getString(4).trim();
        boolean there = false;
        for (Group g : u.groups) {
            for (Contact c : g.contacts) {
                if (c.im == i && c.user.equalsIgnoreCase(name))
                    there = true;
            }
        }
        // The same network and name, ignoring case, is not added twice. The roster is resent
        // either way.
        if (!there)
            groupOf(u, title).contacts.add(new Contact(nextRowId++, name, i));
        sendRoster(u);
    }

    /** A contact request (901 header 2) from the sender to the user, unless it is themself or a contact already. */
    private void requestContact(Session s, int type, User o) {
        User u = s.user;
        // The request goes through deliver(), so a user who is offline gets it at their next
        // login.
        if (o == u)
            s.send(error(type, "You can't add yourself."));
        else if (u.hasContact(o.name))
            s.send(error(type, o.name + " is already a contact."));
        else
            request(o.name, u.name, null);
    }

    /** 905: the text as a private message to the user with that phone number or name, when online. */
    private void sms(Session s, Packet p) {
        User u = s.user;
        String to = p.getString(5);
        // The phone number is tried first. If no number matches, the text is taken as a user name.
        User r = byPhone(to);
        if (r == null)
            r = user(to == null ? null : to.trim());
        if (r == null) {
            s.send(error(SMS, "No user has the number " + (to == null ? "" : to) + "."));
        } else if (r.session == null) {
            s.send(error(SMS, r.name + " is offline."));
        } else {
            String text = p.getString(4);
            // Delivered as a private message marked with key 6 = 1 and a room id of -1, its text
            // prefixed "SMS: ".
            r.session.send(new Packet(MESSAGE).put(1, 1).put(2, u.name).put(3, -1).put(4, "SMS: " + (text == null ? "" : text))
                    .put(6, 1).put(10, u.name));
        }
    }

    /** The user whose phone number has the same digits, or null. */
    private User byPhone(String number) {
        String d = digits(number);
        // An input without digits matches no one, so users without a phone number are never found.
        // The first match in file order wins.
        if (d.isEmpty())
            return null;
        for (User o : users.values()) {
            if (d.equals(digits(o.phone)))
                return o;
        }
        return null;
    }

    /** The digits of a phone number ("" for null). */
    static String digits(String number) {
        StringBuilder b = new StringBuilder();
        // Keeps only the ASCII digits, so "+44 (0) 20" gives "44020".
        for (int i = 0; number != null && i < number.length(); i++) {
            if (number.charAt(i) >= '0' && number.charAt(i) <= '9')
                b.append(number.charAt(i));
        }
        return b.toString();
    }

    private void addContact(User u, User other) {
        if (!u.hasContact(other.name))
            groupOf(u, "Friends").contacts.add(new Contact(nextRowId++, other.name));
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path == null || path.isEmpty())
                path = "/";
            synchronized (this) {
                Integer n = requestCounts.get(path);
                requestCounts.put(path, n == null ? 1 : n + 1);
            }
            String method = x.getRequestMethod();
            // Only GET and HEAD are served; other methods get 405.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                reply(x, 405, "text/plain; charset=utf-8", "Method not allowed\n".getBytes(StandardCharsets.UTF_8), method);
                return;
            }
            File root = webDir.getCanonicalFile();
            // Both paths are made canonical, so "." and ".." parts resolve before the check.
            File f = new File(root, path.equals("/") ? "index.html" : path.substring(1)).getCanonicalFile();
            // The file must lie strictly inside the web directory and be a regular file.
            // "/../accounts.txt", a directory or a missing file all get 404.
            if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
                reply(x, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8), method);
                return;
            }
            String name = f.getName().toLowerCase();
            // The content type comes from the file extension alone. Unknown extensions are sent as
            // application/octet-stream.
            String type = name.endsWith(".html") || name.endsWith(".htm") ? "text/html; charset=utf-8"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/x-wav"
                    : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
            reply(x, 200, type, Files.readAllBytes(f.toPath()), method);
        } finally {
            // The exchange is closed on every path, errors included.
            x.close();
        }
    }

    private void reply(HttpExchange x, int code, String type, byte[] body, String method) throws IOException {
        log("http " + method + " " + x.getRequestURI().getPath() + " " + code);
        x.getResponseHeaders().set("Content-Type", type);
        // HEAD gets the status, type and length headers with no body. A length of -1 tells
        // HttpServer to send none.
        if (method.equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    // ------------------------------------------------------------------ admin

    static final String USAGE = "commands: alert <user> <text...> | invite <user> <from> <room> | "
            + "request <user> <from> [text...] | sound <user> | who | quit";

    /** Runs an admin command line; false for quit. */
    public boolean command(String line) {
        // Splits on whitespace. Texts that may hold spaces are taken again with words(), so "alert
        // bob going down soon" sends "going down soon".
        String[] w = line.trim().split("\\s+");
        String what = w[0];
        // A blank line splits to one empty word and is skipped.
        if (what.isEmpty())
            return true;
        if (what.equals("quit") || what.equals("exit"))
            return false;
        if (what.equals("who")) {
            System.out.println(who());
        } else if (what.equals("alert") && w.length >= 3) {
            alert(w[1], words(line, 3)[2], null);
        } else if (what.equals("invite") && w.length >= 4) {
            invite(w[1], w[2], words(line, 4)[3]);
        } else if (what.equals("request") && w.length >= 3) {
            // The request text is optional, and everything after the sender's name is taken as it.
            request(w[1], w[2], w.length > 3 ? words(line, 4)[3] : null);
        } else if (what.equals("sound") && w.length == 2) {
            sound(w[1]);
        } else {
            // Unknown commands and ones with too few words print the usage line.
            System.out.println(USAGE);
        }
        return true;
    }

    private synchronized String who() {
        StringBuilder b = new StringBuilder();
        for (User u : users.values()) {
            if (u.session == null)
                continue;
            List<String> in = new ArrayList<String>();
            for (Room r : rooms) {
                if (r.members.contains(u.name))
                    in.add(r.name);
            }
            List<String> ims = new ArrayList<String>();
            for (int i = 0; i < IM_NAMES.length; i++) {
                if (u.imOn[i])
                    ims.add(IM_NAMES[i]);
            }
            // One line per online user: name, presence, rooms and switched-on IM networks.
            b.append(b.length() == 0 ? "" : "\n").append(u.name).append(" presence ").append(u.presence)
                    .append(in.isEmpty() ? "" : ", rooms " + String.join(" ", in))
                    .append(ims.isEmpty() ? "" : ", IM " + String.join(" ", ims));
        }
        return b.length() == 0 ? "nobody is online" : b.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = 8133;
        int httpPort;
        String file = null;
        try {
            if (args.length > 0)
                port = Integer.parseInt(args[0]);
            // With no second argument the HTTP port is the chat port plus one. A chat port of 0
            // leaves it 0 as well, so both are free ports.
            httpPort = args.length > 1 ? Integer.parseInt(args[1]) : port == 0 ? 0 : port + 1;
            if (args.length > 2)
                file = args[2];
            // A fourth argument is reported through the same usage exit.
            if (args.length > 3)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            System.err.println("usage: java stubs/server/chat/ChatServer.java [port] [httpPort] [accountsFile]");
            System.exit(2);
            return;
        }
        ChatServer server = new ChatServer(port, httpPort, file);
        try {
            server.start();
        } catch (IOException e) {
            System.err.println("can't start: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("accounts " + server.accounts + ", pages " + server.webDir);
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // quit or exit stops the server and ends the process with status 0.
            if (!server.command(line)) {
                server.stop();
                System.exit(0);
            }
        }
        // stdin closed: serve until killed
        Object forever = new Object();
        // Once stdin ends, main parks here. The accept and session threads are daemons, so
        // returning could let the JVM exit.
        synchronized (forever) {
            while (true)
                forever.wait();
        }
    }
}
