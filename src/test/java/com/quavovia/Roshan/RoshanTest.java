package com.quavovia.Roshan;

import static org.junit.Assert.*;

import app.launcher.Display2;
import app.launcher.Emulator;
import app.launcher.MidletHost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Roshan started from the launcher, as a new user starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoshanTest {

    private static MainCanvas canvas;

    static void waitFor(int screen) throws Exception {
        for (int i = 0; i < 100 && MainCanvas.screenId != screen; i++)
            Thread.sleep(50);
        Emulator.settle();
        assertEquals(screen, MainCanvas.screenId);
    }

    private static void type(String text) throws Exception {
        Emulator.press(canvas.getKeyCode(Canvas.FIRE));
        TextBox box = (TextBox) Emulator.current();
        box.setString(text);
        Emulator.command((Command) Emulator.field(canvas, "backAltCommand"));
    }

    @Test
    public void a_firstRunShowsTermsThenLogin() throws Exception {
        MidletHost host = Emulator.start();
        List list = (List) Emulator.field(host, "entryList");
        host.refreshList();
        list.setSelectedIndex(0, true);
        Emulator.command((Command) Emulator.field(host, "selectCommand"));
        canvas = (MainCanvas) Display2.getEntryScreen(0).getCurrent();
        waitFor(49);
        assertSame(canvas, Emulator.current());
        assertEquals("en-US", MainCanvas.accountSettings.getString((short) 1));

        Emulator.press(canvas.getKeyCode(Canvas.FIRE));
        waitFor(15);
        assertEquals("1", MainCanvas.readRecordByName("25"));

        // logging in with an empty password is refused
        type("alice");
        Emulator.press(canvas.getKeyCode(Canvas.DOWN));
        Emulator.press(canvas.getKeyCode(Canvas.DOWN));
        Emulator.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("", MainCanvas.accountStore.getString((short) 1));
        Emulator.press(canvas.getKeyCode(Canvas.FIRE));

        Emulator.press(canvas.getKeyCode(Canvas.UP));
        type("secret");
        Emulator.press(canvas.getKeyCode(Canvas.DOWN));
        Emulator.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("alice", MainCanvas.accountStore.getString((short) 1));
    }
}
