package bcgz.core;

/**
 * A contact's details, as a notice or a contact list entry carries them.
 * A field's type is 99 when the contact has none of it.
 */
public class ContactInfo {

    public String name;
    public String roshanName;
    public String msnName;
    public String yahooName;
    public String aimName;
    public String icqName;
    public String gtalkName;
    /**
     * nameType holds the Roshan presence too; setPresence(57) and the list keep the two equal.
     */
    public int nameType = 99;
    public int roshanPresence = 99;
    public int msnPresence = 99;
    public int yahooPresence = 99;
    public int aimPresence = 99;
    public int icqPresence = 99;
    public int gtalkPresence = 99;
    public String displayName;
    public String nickname;
    public String phone;
    public String title;
    public String url;
    /** The status text. */
    public String status;
    public int id;
    public int type;
    public boolean expanded;

    /** The id of the roster group of a contact row, -1 when none. */
    int groupId = -1;

    /**
     * The last argument sets the GTalk presence.
     */
    public ContactInfo(String name, int type, int id, int gtalkPresence) {
        this.name = name;
        this.type = type;
        this.id = id;
        this.gtalkPresence = gtalkPresence;
    }

    /**
     * Sets a field by its packet key: 1 the phone number, then the user name on
     * a network: 57 Roshan, 59 MSN, 75 Yahoo, 77 ICQ, 79 AIM, 81 GTalk.
     */
    public void setField(int field, String value) {
        switch (field) {
            case 1:
                phone = value;
                break;
            case 57:
                roshanName = value;
                break;
            case 59:
                msnName = value;
                break;
            case 75:
                yahooName = value;
                break;
            case 77:
                icqName = value;
                break;
            case 79:
                aimName = value;
                break;
            case 81:
                gtalkName = value;
                break;
        }
    }

    /** Sets the presence on a network, by the key of its name (57 to 81). */
    void setPresence(int field, int presence) {
        switch (field) {
            case 57:
                // Keeps nameType equal to the Roshan presence.
                nameType = roshanPresence = presence;
                break;
            case 59:
                msnPresence = presence;
                break;
            case 75:
                yahooPresence = presence;
                break;
            case 77:
                icqPresence = presence;
                break;
            case 79:
                aimPresence = presence;
                break;
            case 81:
                gtalkPresence = presence;
                break;
        }
    }

    /**
     * The presence shown for the row: on Roshan, or for a contact of other
     * networks only, the best of theirs (1 online, 3 away, 4 busy, 99 offline).
     */
    int presence() {
        int best = nameType;
        // A contact with a Roshan name shows its Roshan presence only, even when it is online on
        // another network.
        if (roshanName != null)
            return best;
        // A network the contact has no name on counts as offline (99), whatever its presence field
        // holds.
        best = better(best, msnName == null ? 99 : msnPresence);
        best = better(best, yahooName == null ? 99 : yahooPresence);
        best = better(best, icqName == null ? 99 : icqPresence);
        best = better(best, aimName == null ? 99 : aimPresence);
        best = better(best, gtalkName == null ? 99 : gtalkPresence);
        return best;
    }

    private static int better(int a, int b) {
        // On equal rank, a is kept.
        return rank(b) < rank(a) ? b : a;
    }

    /**
     * The lower the rank, the better: online, away, busy, any other value, then offline;
     * better(99, 3) gives 3.
     */
    private static int rank(int presence) {
        switch (presence) {
            case 1:
                return 0;
            case 3:
                return 1;
            case 4:
                return 2;
            case 99:
                return 4;
            default:
                return 3;
        }
    }
}
