package bcgz.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A record: a type and a list of fields, each a {@link Menu} with a short
 * key and a String, int or long value. The same binary form serves the
 * record stores, the bundled resources and the network packets:
 * type (short), field count (short), then per field its key (short),
 * its kind (byte: 0 String, 1 int, 2 long, 3 bytes) and its value (bytes:
 * their count as an int, then the bytes).
 */
public class Settings {

    public short type;
    private Vector fields = new Vector();

    public Settings() {
    }

    public Settings(short type) {
        this.type = type;
    }

    /**
     * Adds a field, replacing the one with the same key.
     */
    public void addItem(Menu field) {
        for (int i = 0;i < fields.size();i++) {
            if (((Menu) fields.elementAt(i)).id == field.id) {
                fields.setElementAt(field, i);
                return;
            }
        }
        fields.addElement(field);
    }

    /**
     * Returns the field with the given key, or null.
     */
    public Menu findItem(short key) {
        for (int i = 0;i < fields.size();i++) {
            if (((Menu) fields.elementAt(i)).id == key)
                return (Menu) fields.elementAt(i);
        }
        return null;
    }

    public Integer getInt(short key) {
        Menu field = findItem(key);
        if (field == null)
            return null;
        if (field.valueType == Menu.KIND_STRING)
            return Integer.valueOf(field.value);
        return new Integer((int) field.number);
    }

    public String getString(short key) {
        Menu field = findItem(key);
        if (field == null)
            return null;
        if (field.valueType == Menu.KIND_STRING)
            return field.value;
        return String.valueOf(field.number);
    }

    public byte[] getBytes(short key) {
        Menu field = findItem(key);
        return field == null ? null : field.data;
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(type);
            out.writeShort(fields.size());
            for (int i = 0;i < fields.size();i++) {
                Menu field = (Menu) fields.elementAt(i);
                out.writeShort(field.id);
                out.writeByte(field.valueType);
                if (field.valueType == Menu.KIND_STRING)
                    out.writeUTF(field.value);
                else if (field.valueType == Menu.KIND_INT)
                    out.writeInt((int) field.number);
                else if (field.valueType == Menu.KIND_BYTES) {
                    out.writeInt(field.data.length);
                    out.write(field.data);
                }else
                    out.writeLong(field.number);
            }
            out.close();
            return bytes.toByteArray();
        }catch(IOException e) {
            return null;
        }
    }

    public void load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        type = data.readShort();
        fields.removeAllElements();
        int count = data.readShort();
        for (int i = 0;i < count;i++) {
            short key = data.readShort();
            byte kind = data.readByte();
            if (kind == Menu.KIND_STRING)
                fields.addElement(new Menu(key, data.readUTF()));
            else if (kind == Menu.KIND_INT)
                fields.addElement(new Menu(key, data.readInt()));
            else if (kind == Menu.KIND_BYTES) {
                byte[] value = new byte[data.readInt()];
                data.readFully(value);
                fields.addElement(new Menu(key, value));
            }else
                fields.addElement(new Menu(key, data.readLong()));
        }
    }
}
