/*
 * Checks that a Settings record keeps its type and its typed fields when it is written with
 * toBytes and read back with load, and how lookups answer for keys that are absent or hold numeric
 * text.
 */
package bcgz.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The record format shared by the record stores, resources and packets. */
public class SettingsTest {

    @Test
    public void fieldsSurviveTheRoundTrip() throws Exception {
        Settings packet = new Settings((short) 420);
        packet.addItem(new Menu((short) 1, "alice"));
        packet.addItem(new Menu((short) 2, 3));
        packet.addItem(new Menu((short) 3, 1234567890123L));
        // Key 1 is added a second time; after reading back, getString is expected to give the
        // later value.
        packet.addItem(new Menu((short) 1, "bob"));
        packet.addItem(new Menu((short) 4, new byte[] {7, 0, -1}));

        Settings read = new Settings();
        read.load(new ByteArrayInputStream(packet.toBytes()));
        assertEquals(420, read.type);
        assertEquals("bob", read.getString((short) 1));
        assertEquals(3, read.getInt((short) 2).intValue());
        // A long field is expected to read back through getString as its decimal text.
        assertEquals("1234567890123", read.getString((short) 3));
        assertArrayEquals(new byte[] {7, 0, -1}, read.getBytes((short) 4));
        assertEquals(packet.toBytes().length, read.toBytes().length);
    }

    @Test
    public void missingAndTextFields() {
        Settings settings = new Settings();
        // getInt parses a text field, so "8133" answers 8133, while the absent key 5 gives null
        // from every lookup rather than a default.
        settings.addItem(new Menu((short) 2, "8133"));
        assertNull(settings.findItem((short) 5));
        assertNull(settings.getString((short) 5));
        assertNull(settings.getInt((short) 5));
        assertEquals(8133, settings.getInt((short) 2).intValue());
    }
}
