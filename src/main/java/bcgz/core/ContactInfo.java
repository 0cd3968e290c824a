package bcgz.core;

/**
 * A contact's details, as a notice or a contact list entry carries them.
 * A field's type is 99 when the contact has none of it.
 */
public class ContactInfo {

    public String name;
    public String mobile;
    public String email;
    public String im;
    public String web;
    public String sms;
    public String group;
    public int nameType = 99;
    public int mobileType = 99;
    public int emailType = 99;
    public int imType = 99;
    public int webType = 99;
    public int smsType = 99;
    public int groupType = 99;
    public String displayName;
    public String nickname;
    public String handle;
    public String title;
    public String url;
    /** The status text. */
    public String status;
    public int flags;
    public int type;
    public boolean expanded;

    /** The id of the roster group of a contact row, -1 when none. */
    int groupId = -1;

    public ContactInfo(String name, int type, int flags, int groupType) {
        this.name = name;
        this.type = type;
        this.flags = flags;
        this.groupType = groupType;
    }

    /**
     * Sets a field by its packet key: 1 the handle, then the user name on
     * a network: 57 Roshan, 59 MSN, 75 Yahoo, 77 ICQ, 79 AIM, 81 GTalk.
     */
    public void setField(int field, String value) {
        switch (field) {
            case 1:
                handle = value;
                break;
            case 57:
                mobile = value;
                break;
            case 59:
                email = value;
                break;
            case 75:
                im = value;
                break;
            case 77:
                sms = value;
                break;
            case 79:
                web = value;
                break;
            case 81:
                group = value;
                break;
        }
    }

    /** Sets the presence on a network, by the key of its name (57 to 81). */
    void setPresence(int field, int presence) {
        switch (field) {
            case 57:
                nameType = mobileType = presence;
                break;
            case 59:
                emailType = presence;
                break;
            case 75:
                imType = presence;
                break;
            case 77:
                smsType = presence;
                break;
            case 79:
                webType = presence;
                break;
            case 81:
                groupType = presence;
                break;
        }
    }

    /**
     * The presence shown for the row: on Roshan, or for a contact of other
     * networks only, the best of theirs (1 online, 3 away, 4 busy, 99 offline).
     */
    int presence() {
        int best = nameType;
        if (mobile != null)
            return best;
        best = better(best, email == null ? 99 : emailType);
        best = better(best, im == null ? 99 : imType);
        best = better(best, sms == null ? 99 : smsType);
        best = better(best, web == null ? 99 : webType);
        best = better(best, group == null ? 99 : groupType);
        return best;
    }

    private static int better(int a, int b) {
        return rank(b) < rank(a) ? b : a;
    }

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
