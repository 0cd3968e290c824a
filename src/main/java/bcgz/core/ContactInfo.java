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
    public int flags;
    public int type;
    public boolean expanded;

    public ContactInfo(String name, int type, int flags, int groupType) {
        this.name = name;
        this.type = type;
    }

    public void setField(int field, String value) {
    }
}
