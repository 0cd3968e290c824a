/*
 * Stand-in for the MMAPI (JSR 135) VideoControl, a device API that
 * MicroEmulator 2.0.4 lacks. Only the members Roshan calls; no player of the
 * emulator returns one, so the camera job ends at getControl.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly; JSR 135 puts GUIControl between them.
 */
public interface VideoControl extends Control {

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
