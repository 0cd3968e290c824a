/*
 * Hosts several bundled midlets in one suite: it reads an entry table from a resource, lists each
 * entry with its icon, and starts, pauses and stops the entry midlets while showing their state as
 * an overlay on the icon. Per-entry data lives in static arrays indexed by slot and sized in
 * initialize, so the constructor and then startApp must run before any slot method or static
 * helper is used. Entries identify themselves by an extra ID and light ID pair: resource and class
 * helpers map it back to a slot with findEntryIndex, record store helpers build store names from
 * it, and light helpers act only when it maps to the current entry. Key presses for the configured
 * id are deferred through a shared light timer, and stopped slots are reset later by SlotResetTask
 * on a second timer.
 */
package app.launcher;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import mmpp.media.BackLight;

import unnamed.M;

/**
 * The main Multime application. It shows the entry list, starts and stops
 * the entry midlets and prefixes their record stores and resources.
 */
public final class MidletHost implements CommandListener, ItemCommandListener {

    /**
     * Initial state - the entry has not been started.
     * @see #entryStates
     */
    private static final int STATE_NONE     = 0;

    /**
     * The entry midlet has started.
     * @see #entryStates
     */
    private static final int STATE_RUNNING  = 1;

    /**
     * Shares its value with STATE_RUNNING.
     * @see #entryStates
     */
    private static final int STATE_PAUSED = 1;

    /**
     * The entry midlet is being destroyed.
     * @see #entryStates
     */
    private static final int STATE_STOPPING = 2;

    /**
     * The entry midlet is being created and started.
     * @see #entryStates
     */
    private static final int STATE_STARTING = 3;

    /**
     * Set a while after the entry was destroyed.
     * @see #entryStates
     */
    static final int STATE_STOPPED = 4;

    private static final int STATE_ERROR = 5;

    // constants used to index entry images
    /**
     * This is the icon to be displayed with no other state decorations.
     * @see #buildStateImage
     */
    private static final int IMAGE_ICON   = 0;

    /**
     * This is the state with an added loading overlay.
     * @see #buildStateImage
     */
    private static final int IMAGE_LOADING = 1;

    /**
     * Shows the icon with the running overlay.
     * @see #buildStateImage
     */
    private static final int IMAGE_RUNNING = 2;

    /**
     * Shows the icon with the pause overlay.
     * @see #buildStateImage
     */
    private static final int IMAGE_PAUSED  = 3;

    /**
     * Shows the icon with the stop overlay.
     * @see #buildStateImage
     */
    static final int IMAGE_STOPPED = 4;

    /**
     * Set from the suite's MIDlet-Version attribute each time a MidletHost is constructed.
     */
    public static String version;

    /**
     * The strings resource must hold LABEL_COUNT UTF strings in index order; each LABEL_ constant
     * is the position of one string in it, so LABEL_MENU (4) is read before LABEL_EXIT (5).
     */
    private static final int LABEL_COUNT        = 25;
    private static final int LABEL_LIST_TITLE   = 0;
    private static final int LABEL_START        = 1;
    private static final int LABEL_FORCE_STOP   = 2;
    private static final int LABEL_BACK         = 3;
    private static final int LABEL_EXIT         = 5;
    private static final int LABEL_MENU         = 4;
    private static final int LABEL_LOAD_OPTS    = 6;
    private static final int LABEL_SAVE_OPTS    = 7;
    private static final int LABEL_CANCEL_OPTS  = 8;
    private static final int LABEL_ENABLED      = 9;
    private static final int LABEL_ENABLED_OPT  = 10;
    private static final int LABEL_MODE         = 11;
    private static final int LABEL_MODE_PERM    = 12;
    private static final int LABEL_MODE_TMP     = 13;
    private static final int LABEL_MODE_EVENT   = 14;
    private static final int LABEL_FLAGS        = 15;
    private static final int LABEL_FLAGS_VIBE   = 16;
    private static final int LABEL_FLAGS_LCD    = 17;
    private static final int LABEL_FLAGS_BG     = 18;
    private static final int LABEL_ID           = 19;
    private static final int LABEL_DELAY        = 20;
    private static final int LABEL_GET_ID       = 21;
    private static final int LABEL_SETTINGS     = 22;
    private static final int LABEL_INVALID_STATE = 23;
    private static final int LABEL_ERROR_MESSAGE = 24;

    /**
     * Filled from the strings resource by the constructor; any label the resource does not supply
     * stays null.
     */
    private String[] labels = new String[LABEL_COUNT];
    static M midletHost;
    boolean started;
    public Display display;
    public static MidletHost instance;
    /**
     * Slot of the entry in front, or -1 after refreshList; startIdleEntry and the light helpers
     * compare against it.
     */
    static int currentEntry;
    /**
     * Extra and light IDs of the current entry, copied from entryIds by setCurrentEntry and reset
     * to -1 together with currentEntry.
     */
    static int currentExtraId;
    static int currentLightId;
    /**
     * Runs the delayed SlotResetTask after a stop, separately from lightTimer; a java.util.Timer
     * runs its tasks one after another on a single background thread.
     */
    private static Timer timer = new Timer();
    /**
     * Options per slot, read from and written back to optionsStore at the same index as the slot.
     */
    static EntryOptions[] entries;
    /**
     * Options of the entry last started by startEntry; the light-key methods compare key codes
     * against its keyCode.
     */
    static EntryOptions currentOptions;
    private OptionsStore optionsStore;
    private static int entryCount;
    private static Image defaultImage;
    /**
     * Per slot, one cached image per IMAGE_ index; cell IMAGE_ICON holds the plain icon and the
     * other cells are built on demand by buildStateImage.
     */
    private static Image[][] entryImages;
    /**
     * Overlay images by IMAGE_ index, loaded in the static block; index IMAGE_ICON is not assigned
     * there because the plain icon needs no overlay.
     */
    private static Image[] stateImages = new Image[5];
    public static Image brandImage;
    private static String[] entryClassPrefixes;
    private static String[] entryClassNames;
    /**
     * One STATE_ value per slot.
     */
    private static int[] entryStates;
    private static EntryMidlet[] entryMidlets;
    /**
     * Per slot the pair {extraId, lightId} read from the entry table; findEntryIndex searches it.
     */
    private static int[][] entryIds;
    /**
     * Per slot the listeners added while the entry runs; null until the first add and again after
     * SlotResetTask clears it.
     */
    private static Vector[] entryListeners;
    private SettingsHandler settingsHandler;
    private List entryList;
    private Command selectCommand;
    private Command forceStopCommand;
    private Command backCommand;
    private Command exitCommand;
    private Command menuCommand;
    private Command loadOptionsCommand;
    private Command saveOptionsCommand;
    private Command cancelCommand;
    private Form settingsForm;
    private ChoiceGroup enabledGroup;
    private ChoiceGroup modeGroup;
    private ChoiceGroup flagsGroup;
    private TextField idField;
    private TextField delayField;
    private Command settingsCommand;
    private static MenuScreen menuScreen;
    public static final PrintStream out;
    private static Timer lightTimer;
    /**
     * Pending deferred key task, or null; read and written under lightTimer's monitor.
     */
    private static LightTask lightTask;

    static {
        // A blank 8x8 immutable image replaces any overlay whose resource cannot be read, so a
        // missing overlay file leaves a blank image rather than null.
        Image transparentImage = Image.createImage(Image.createImage(8, 8));
        try {
            // Icon for entries whose own icon fails to load; if this file is missing too, a blank
            // 16x16 image is used.
            defaultImage = Image.createImage("/m/df.png");
        }catch(IOException e) {
            defaultImage = Image.createImage(Image.createImage(16, 16));
        }
        try {
            stateImages[IMAGE_PAUSED] = Image.createImage("/m/ps.png");
        }catch(IOException e) {
            stateImages[IMAGE_PAUSED] = transparentImage;
        }
        try {
            stateImages[IMAGE_RUNNING] = Image.createImage("/m/rn.png");
        }catch(IOException e) {
            stateImages[IMAGE_RUNNING] = transparentImage;
        }
        try {
            stateImages[IMAGE_LOADING] = Image.createImage("/m/lc.png");
        }catch(IOException e) {
            stateImages[IMAGE_LOADING] = transparentImage;
        }
        try {
            stateImages[IMAGE_STOPPED] = Image.createImage("/m/st.png");
        }catch(IOException e) {
            stateImages[IMAGE_STOPPED] = transparentImage;
        }
            try {
            // Left null when the file is absent.
            brandImage = Image.createImage("/m/multime.png");
        }catch(IOException e) {
            brandImage = null;
        }
        menuScreen = new MenuScreen();
        out = System.out;
        lightTimer = new Timer();
    }

    /**
     * Reads the labels, builds every command and form control, and publishes this object as
     * instance; the display and the entry table are set up later by startApp.
     */
    public MidletHost(M midlet) {
        // Tries the absolute path first, then the same name relative to this class's package.
        InputStream bundle = getClass().getResourceAsStream("/strings");
        if (bundle == null)
            bundle = getClass().getResourceAsStream("strings");
        if (bundle != null) {
            DataInputStream bundleStream = new DataInputStream(bundle);
            try {
                // Reads LABEL_COUNT strings in order with readUTF; any failure, such as an early
                // end of stream, stops reading and leaves the remaining labels null, and the
                // stream is closed either way.
                for (int i = 0;i < labels.length;i++)
                    labels[i] = bundleStream.readUTF();
            }catch(Throwable ex) {
            }finally {
                try {
                    bundle.close();
                }catch (IOException closeEx) {
                }
            }
        }else {
            System.out.println("failed to load resource bundle");
        }

        settingsHandler = new SettingsHandler();
        entryList = new List(labels[LABEL_LIST_TITLE], List.IMPLICIT);

        // In MIDP a lower priority number ranks a command ahead of others of the same type; select
        // and save both use priority 1.
        selectCommand = new Command(labels[LABEL_START],
                                    Command.OK, 1);
        forceStopCommand = new Command(labels[LABEL_FORCE_STOP],
                                       Command.EXIT, 2);
        backCommand = new Command(labels[LABEL_BACK],
                                       Command.BACK, 4);
        exitCommand = new Command(labels[LABEL_EXIT],
                                  Command.SCREEN, 6);

        menuCommand = new Command(labels[LABEL_MENU],
                                  Command.SCREEN, 5);
        loadOptionsCommand =
                 new Command(labels[LABEL_LOAD_OPTS],
                             Command.SCREEN, 7);
        saveOptionsCommand =
                 new Command(labels[LABEL_SAVE_OPTS],
                             Command.OK, 1);
        cancelCommand =
                 new Command(labels[LABEL_CANCEL_OPTS],
                             Command.CANCEL, 1);
        settingsForm = new Form(labels[LABEL_SETTINGS]);
        enabledGroup = new ChoiceGroup(labels[LABEL_ENABLED],
                                       ChoiceGroup.MULTIPLE, new String[] {
            labels[LABEL_ENABLED_OPT]
        }, null);
        modeGroup = new ChoiceGroup(labels[LABEL_MODE],
                                    ChoiceGroup.EXCLUSIVE,
                                    new String[] {
            labels[LABEL_MODE_PERM],
            labels[LABEL_MODE_TMP],
            labels[LABEL_MODE_EVENT]
        }, null);

        flagsGroup = new ChoiceGroup(labels[LABEL_FLAGS],
                                     ChoiceGroup.MULTIPLE,
                                     new String[] {
            labels[LABEL_FLAGS_VIBE],
            labels[LABEL_FLAGS_LCD],
            labels[LABEL_FLAGS_BG],
        }, null);
        // Numeric fields of at most 4 characters, with defaults 42 and 800; saveOptions keeps the
        // stored value when a field does not parse.
        idField = new TextField(labels[LABEL_ID], "42", 4, TextField.NUMERIC);
        delayField = new TextField(labels[LABEL_DELAY], "800", 4, TextField.NUMERIC);
        settingsCommand = new Command(labels[LABEL_GET_ID],
                                      Command.OK, 1);
        // The static helpers reach this object through instance, so they need construction to have
        // happened first.
        midletHost = midlet;
        instance = this;
        this.version = midletHost.getAppProperty("MIDlet-Version");
    }

    public void startApp() {
        // The one-time setup runs on the first call only; later calls, such as a resume after
        // pauseApp, just show the list again through refreshList.
        if (!started) {
            started = true;

            display = Display.getDisplay(midletHost);
            EntryDisplay.setDisplay(display);
            // initialize sizes every per-slot array and fills the list, so it must come before the
            // option loops that index entries.
            initialize();

            // load the options store
            optionsStore = new OptionsStore(100);
            optionsStore.open("multime_options");

            // load the options records
            for (int storePos = 0;
                 storePos < entryCount &&
                 storePos < optionsStore.size();
                 storePos++) {
                // Reads stored options for each slot that already has a record.
                optionsStore.read(storePos, entries[storePos]);
            }
            // Appends default records for the slots without one; with 5 entries and 3 records,
            // slots 0 to 2 are read above and slots 3 and 4 are added here, which keeps the record
            // position equal to the slot index.
            for (int storePos = optionsStore.size();
                 storePos < entryCount;
                 storePos++) {
                optionsStore.add(entries[storePos]);
            }

            entryList.setCommandListener(this);
            entryList.addCommand(backCommand);
            entryList.addCommand(exitCommand);

            // Slot commands are added only when the list has entries, so getSelectedIndex is not
            // -1 when they fire.
            if (entryList.size() > 0) {
                entryList.addCommand(selectCommand);
                entryList.setSelectCommand(selectCommand);
                entryList.addCommand(forceStopCommand);
                entryList.addCommand(loadOptionsCommand);
            }
            entryList.addCommand(menuCommand);

            settingsForm.setCommandListener(this);
            settingsForm.append(idField);
            settingsForm.append(delayField);
            settingsForm.append(modeGroup);
            settingsForm.append(flagsGroup);
            // The get-id command sits on the id field and is handled by commandAction(Command,
            // Item).
            idField.addCommand(settingsCommand);
            idField.setItemCommandListener(this);
            settingsForm.append(enabledGroup);
            settingsForm.addCommand(saveOptionsCommand);
            settingsForm.addCommand(cancelCommand);
        }
        refreshList();
    }


    private void initialize() {
        // Table format: one byte count, then per entry a byte extra ID, a byte light ID and four
        // UTF strings holding the list name, icon path, midlet class name and class prefix;
        // readByte is signed, so each value ranges from -128 to 127.
        InputStream inputStream =
                        getClass().getResourceAsStream("/META-INF/MIDLETS");
        DataInputStream inputData = new DataInputStream(inputStream);
        // When the resource is missing nothing is read, entryCount stays 0 and the per-slot arrays
        // stay null.
        if (inputStream != null) {
            int entryNum = -1;
            try {
                entryCount = inputData.readByte();
                EntryDisplay.setEntryCount(entryCount);

                // All per-slot arrays are sized from the count before any entry is read, and every
                // options object exists before the loop, so startApp can index them even if
                // reading stops early.
                entryClassNames = new String[entryCount];
                entryMidlets    = new EntryMidlet[entryCount];
                entryStates     = new int[entryCount];
                // Each slot gets one cell per IMAGE_ index, matching stateImages.
                entryImages     = new Image[entryCount][stateImages.length];
                entries         = new EntryOptions[entryCount];
                entryClassPrefixes = new String[entryCount];
                entryIds        = new int[entryCount][2];
                entryListeners  = new Vector[entryCount];

                for (int i = 0;i < entryCount;i++) {
                    entries[i] = new EntryOptions();
                }

                // An IOException anywhere in this loop ends reading; entries read so far stay
                // listed, and later ones are absent from the list although their array cells
                // exist.
                for (entryNum = 0;entryNum < entryCount;entryNum++) {
                    int extraId = inputData.readByte();
                    int lightId = inputData.readByte();
                    String entryName = inputData.readUTF();
                    String iconFile = inputData.readUTF();
                    String midletName = inputData.readUTF();
                    String classPrefix = inputData.readUTF();
                    Image entryImage;
                    try {
                        // Any failure to load the icon falls back to defaultImage, so every list
                        // row has an image.
                        entryImage = Image.createImage(iconFile);
                    } catch (Throwable ex) {
                        // use defaultImage on errors
                        entryImage = defaultImage;
                    }
                    entryIds[entryNum][0] = extraId;
                    entryIds[entryNum][1] = lightId;
                    entryClassNames[entryNum] = midletName;
                    entryClassPrefixes[entryNum] = classPrefix;
                    entryImages[entryNum][IMAGE_ICON] = entryImage;
                    // Appending in read order keeps the list index equal to the slot index, which
                    // every slot method relies on.
                    entryList.append(entryName, entryImage);
                }

                inputData.close();
            } catch (IOException e) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        // Passes the flag through; with false, no entry's destroyApp is called, but each running
        // or starting slot is still released and scheduled for reset.
        for (int i = 0;i < entryCount;i++) {
            destroyEntry(i, unconditional);
        }
    }

    public void pauseApp() {
        // Entries are not paused here; the host only clears the current entry and shows the list.
        refreshList();
    }


    private void saveOptions() {
        // The form edits whichever slot is selected in the list.
        int selIndex = entryList.getSelectedIndex();
        entries[selIndex].keyCode = fieldValue(idField, entries[selIndex].keyCode);
        entries[selIndex].delay = fieldValue(delayField, entries[selIndex].delay);
        // getSelectedFlags fills the entry's flags array in place, one boolean per flag choice in
        // the order vibe, LCD, background.
        flagsGroup.getSelectedFlags(
                                  entries[selIndex].flags);
        entries[selIndex].mode = modeGroup.getSelectedIndex();
        entries[selIndex].enabled = enabledGroup.isSelected(0);
        // Writes to the record at the slot's index, matching the layout set up in startApp, then
        // returns to the list.
        optionsStore.write(selIndex, entries[selIndex]);
        refreshList();
    }

    /** The field's number, or the saved one when the field is empty. */
    private static int fieldValue(TextField field, int saved) {
        try {
            // An empty or non-numeric field such as "12a" throws NumberFormatException and gives
            // back the saved value; "900" gives 900.
            return Integer.parseInt(field.getString());
        }catch (NumberFormatException e) {
            return saved;
        }
    }

    private void loadOptions() {
        int selIndex = entryList.getSelectedIndex();
        // Copies the slot's options into the form controls, mirroring saveOptions, then shows the
        // form.
        idField.setString("" + entries[selIndex].keyCode);
        delayField.setString("" + entries[selIndex].delay);
        modeGroup.setSelectedIndex(entries[selIndex].mode,
                                   true);
        flagsGroup.setSelectedFlags(
                                  entries[selIndex].flags);
        enabledGroup.setSelectedIndex(0,
                                      entries[selIndex].enabled);
        display.setCurrent(settingsForm);
    }

    /**
     * Composes the icon with an overlay once per slot and state, then caches it, so later calls
     * return the same image; a request for IMAGE_ICON returns the plain icon that initialize
     * already stored.
     */
    private static Image buildStateImage(int slotIndex, int stateIndex) {
        if (entryImages[slotIndex][stateIndex] == null) {
            Image iconImage = entryImages[slotIndex][IMAGE_ICON];
            Image stateImage;
            try {
                // A new mutable image the size of the icon; if creating it throws, for example for
                // a zero width, the size of the default icon is used.
                stateImage = Image.createImage(iconImage.getWidth(),
                                        iconImage.getHeight());
            }catch(RuntimeException e) {
                stateImage = Image.createImage(defaultImage.getWidth(),
                                               defaultImage.getHeight());
            }
            stateImage.getGraphics().drawImage(iconImage, 0, 0,
                                               Graphics.TOP | Graphics.LEFT);
            // The overlay is anchored bottom-right at the image's far corner; a 16x16 icon with an
            // 8x8 overlay gets it from (8,8) to (16,16).
            stateImage.getGraphics().drawImage(stateImages[stateIndex],
                                               stateImage.getWidth(),
                                               stateImage.getHeight(),
                                               Graphics.BOTTOM | Graphics.RIGHT);
            // The cache holds an immutable copy of the composed image.
            entryImages[slotIndex][stateIndex] = Image.createImage(stateImage);
        }
        return entryImages[slotIndex][stateIndex];
    }

    public void refreshList() {
        // -1 marks that no entry is in front; startIdleEntry depends on it.
        currentEntry = -1;
        currentExtraId = -1;
        currentLightId = -1;
        display.setCurrent(entryList);
        noop(true);
    }

    void setCurrentEntry(int entryIndex) {
        // Keeps the current slot and its ID pair together; the light helpers compare callers
        // against currentEntry.
        currentEntry = entryIndex;
        currentExtraId = entryIds[entryIndex][0];
        currentLightId = entryIds[entryIndex][1];
    }

    /**
     * Starts an entry midlet from the entry list. If it is already running
     * and not the current entry, it is brought to the front again.
     */
    void startEntry(int slotIndex) {
        // Only a slot in STATE_NONE is started; a running slot is brought back, and a slot in any
        // other state, such as STOPPING or STOPPED, is left unchanged.
        if (entryStates[slotIndex] == STATE_NONE) {
            try {
                entryStates[slotIndex] = STATE_STARTING;
                entryList.set(slotIndex,
                              entryList.getString(slotIndex),
                              buildStateImage(slotIndex, IMAGE_LOADING));
                // no commands while starting
                entryList.setCommandListener(null);
                // The class lookup comes before setCurrentEntry, so an unknown class name fails
                // without changing the current entry or currentOptions.
                Class entryClass = Class.forName(entryClassNames[slotIndex]);
                setCurrentEntry(slotIndex);
                // Set before the midlet is created, so the entry's options are in place for any
                // key handling from then on.
                currentOptions = entries[currentEntry];
                entryMidlets[slotIndex] = (EntryMidlet) entryClass.newInstance();
                // If the slot's state changed while the midlet was being constructed, for example
                // to STOPPING through destroyEntry, the start is aborted through the catch below.
                if (entryStates[slotIndex] != STATE_STARTING)
                    throw new RuntimeException(labels[LABEL_INVALID_STATE]);
                entryMidlets[slotIndex].startApp();
                // this line is only reached if no exception was thrown
                entryStates[slotIndex] = STATE_RUNNING;
                entryList.set(slotIndex,
                              entryList.getString(slotIndex),
                              buildStateImage(slotIndex, IMAGE_RUNNING));
            }catch(Throwable e) {
                // Any failure in class lookup, construction, the state check or startApp resets
                // the slot to STATE_NONE so it can be started again, and marks it with the stop
                // overlay.
                out.println("==> exception during startup");
                e.printStackTrace();
                Alert alert = new Alert("Error",
                                        labels[LABEL_ERROR_MESSAGE] + e,
                                        buildStateImage(slotIndex, IMAGE_ICON),
                                        AlertType.ERROR);
                entryStates[slotIndex] = STATE_NONE;
                // refreshList makes the list current first, then the alert replaces it; because
                // the alert is shown with setCurrent(Alert) alone, dismissing it returns to the
                // list.
                refreshList();
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
                entryList.set(slotIndex,
                              entryList.getString(slotIndex),
                              buildStateImage(slotIndex, IMAGE_STOPPED));
                // The partly started midlet is dropped, so destroyEntry will not act on this slot.
                entryMidlets[slotIndex] = null;
            }finally {
                // Restores the list commands on every path, whether the start succeeded or failed.
                entryList.setCommandListener(this);
            }
        }else if (entryStates[slotIndex] == STATE_RUNNING &&
                   currentEntry != slotIndex) {
            // Shows the screen of an entry that is already running and makes it the current entry
            // again.
            setCurrentEntry(slotIndex);
            EntryDisplay.getEntryScreen(slotIndex).show();
            entryList.set(slotIndex,
                          entryList.getString(slotIndex),
                          buildStateImage(slotIndex, IMAGE_RUNNING));
        }
    }

    /**
     * Stops a running or starting entry. <code>destroyApp(true)</code> is
     * only called when <code>unconditional</code> is set; the slot is reset
     * by a {@link SlotResetTask} after a delay.
     *
     * @see EntryMidlet#destroyApp
     */
    private void destroyEntry(int slotIndex, boolean unconditional) {
        // Needs both a running or starting state and a midlet object; a slot whose start failed
        // has a null midlet and is skipped.
        if ((entryStates[slotIndex] == STATE_RUNNING ||
             entryStates[slotIndex] == STATE_STARTING) &&
             entryMidlets[slotIndex] != null) {
            // STOPPING blocks startEntry and addEntryListener for this slot until SlotResetTask
            // runs.
            entryStates[slotIndex] = STATE_STOPPING;
            try {
                // Only a forced stop or an unconditional host destroy calls destroyApp(true);
                // stopEntry passes false, so the entry is released without that call.
                if (unconditional)
                    entryMidlets[slotIndex].destroyApp(true);
            }catch (MIDletStateChangeException acceptanceExcept) {
                // a veto is ignored
            }
            EntryDisplay.releaseEntry(slotIndex);
            entryMidlets[slotIndex] = null;
            entryList.set(slotIndex,
                          entryList.getString(slotIndex),
                          buildStateImage(slotIndex, IMAGE_LOADING));
            // After 2000 ms the reset task cancels the listeners and shows the stop overlay; until
            // then the slot shows the loading overlay.
            timer.schedule(new SlotResetTask(slotIndex), 2000L);
        }
    }

    /**
     * Returns the index of the entry with the given extra and light IDs,
     * or -1 if there is none.
     */
    public int findEntryIndex(int extraId, int lightId) {
        // Linear scan; if two slots share an ID pair, the lower slot wins.
        for (int entryIndex = 0;
             entryIndex < entryIds.length;
             entryIndex++) {
            if (entryIds[entryIndex][0] == extraId &&
                entryIds[entryIndex][1] == lightId) {
                return entryIndex;
            }
        }
        return -1;
    }

    /**
     * Calls <code>pauseApp()</code> on the entry midlet, if there is one,
     * and shows the pause overlay.
     */
    private void pauseEntryMidlet(int slotIndex) {
        // The state stays STATE_RUNNING, which has the same value as STATE_PAUSED, so startEntry
        // can bring a paused entry back to the front.
        if (entryMidlets[slotIndex] != null) {
            entryMidlets[slotIndex].pauseApp();
            entryList.set(slotIndex,
                          entryList.getString(slotIndex),
                          buildStateImage(slotIndex, IMAGE_PAUSED));
        }
    }

    /**
     * This calls <code>pauseApp()</code> on the entry midlet and shows the
     * entry list again.
     * @see MidletHost#pauseEntryMidlet
     */
    public void pauseEntry(int slotIndex) {
        pauseEntryMidlet(slotIndex);
        refreshList();
    }

    public void stopEntry(int slotIndex) {
        // The stop is not forced, so the entry's destroyApp is not called; the list is shown
        // either way.
        destroyEntry(slotIndex, false);
        refreshList();
    }

    /**
     * Starts the entry only while no entry is current.
     */
    public void startIdleEntry(int slotIndex) {
        // -1 means the list is in front; when an entry is already in front, it keeps its place.
        if (currentEntry == -1) {
            startEntry(slotIndex);
        }
    }

    public void showIdEntry(int keyCode) {
        // Puts a received key code into the id field and shows the settings form, so the code can
        // be saved for the selected slot.
        idField.setString(Integer.toString(keyCode));
        display.setCurrent(settingsForm);
    }

    /**
     * Add an <code>EntryListener</code> only if the
     * application is running or starting.
     *
     * @return If the listener is added
     */
    public static boolean addEntryListener(int slotIndex, EntryListener listener) {
        // The Vector is created on the first add; SlotResetTask later cancels every listener in it
        // and sets the slot's cell back to null.
        if (entryStates[slotIndex] == STATE_RUNNING ||
            entryStates[slotIndex] == STATE_STARTING) {
            if (entryListeners[slotIndex] == null) {
                entryListeners[slotIndex] = new Vector();
            }
            entryListeners[slotIndex].addElement(listener);
            return true;
        }
        return false;
    }

    /**
     * Removes a listener added by addEntryListener.
     */
    public static void removeEntryListener(int slotIndex, EntryListener listener) {
        // Removing a listener that is not present, or from a slot without a list, has no effect.
        if (entryListeners[slotIndex] != null)
            entryListeners[slotIndex].removeElement(listener);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            midletHost.notifyDestroyed();
        }else if (command == backCommand) {
            // In MIDP, setCurrent(null) asks to move the application to the background; entries
            // and the list are left as they are.
            display.setCurrent(null);
        }else if (command == selectCommand) {
            // EntryStarter receives this host, and the start runs on a new thread instead of
            // inside this callback.
            new Thread(new EntryStarter(this)).start();
        }else if (command == forceStopCommand) {
            // Forced stop: destroyApp(true) is called on the selected entry.
            destroyEntry(entryList.getSelectedIndex(), true);
        }else if (command == menuCommand) {
            // The menu always opens on its first page.
            menuScreen.setPage(0);
            display.setCurrent(menuScreen);
        }else if (command == loadOptionsCommand) {
            // fill and show the options form of the selected entry
            loadOptions();
        }else if (command == saveOptionsCommand) {
            saveOptions();
        }else if (command == cancelCommand) {
            refreshList();
        }
    }

    /**
     * Handles the command of the id field.
     */
    public void commandAction(Command command, Item item) {
        // Only the get-id command is handled.
        if (command == settingsCommand) {
            settingsHandler.requestId();
        }
    }

    /**
     * Passes a press on to the caller, unless the id is the one configured
     * for the current entry; then a task is scheduled after the entry's delay.
     */
    public static void requestLight(KeyTarget caller, int keyCode) {
        // With keyCode 42 and delay 800, a press of 42 schedules a task for 800 ms unless one is
        // already pending, while a press of any other key goes straight to the caller.
        if (keyCode != currentOptions.keyCode) {
            caller.pressKey(keyCode);
            return;
        }
        // lightTask is read and written under lightTimer's monitor here and in the two methods
        // below; getLightTask and setLightTask give other classes access to the same field.
        synchronized (lightTimer) {
            if (lightTask == null) {
                lightTask = new LightTask();
                lightTimer.schedule(lightTask, entries[currentEntry].delay);
            }
        }
    }

    /**
     * Passes a repeat on to the caller; for the configured id only while no
     * task is pending.
     */
    public static void releaseLight(KeyTarget caller, int keyCode) {
        if (keyCode != currentOptions.keyCode) {
            caller.repeatKey(keyCode);
            return;
        }
        synchronized (lightTimer) {
            // While a task is pending, repeats of the configured key are dropped.
            if (lightTask == null) {
                caller.repeatKey(keyCode);
            }
        }
    }

    /**
     * Passes a release on to the caller. For the configured id a pending task
     * is cancelled and the press and the release are passed on together.
     */
    public static void cancelLightTask(KeyTarget caller, int keyCode) {
        if (keyCode != currentOptions.keyCode) {
            caller.releaseKey(keyCode);
            return;
        }
        synchronized (lightTimer) {
            // A release before the delay cancels the task and passes press and release on
            // together, so a short tap acts as a normal key; when no task is pending, the release
            // of the configured key is not passed on here.
            if (lightTask != null) {
                lightTask.cancel();
                lightTask = null;
                caller.pressKey(keyCode);
                caller.releaseKey(keyCode);
            }
        }
    }

    public static boolean onBackCommand(Object event,
                                        Command command,
                                        Displayable displayable) {
        // Returns true only for the entries' shared back command, which returns to the list; any
        // other command is left to the caller.
        if (command == EntryDisplay.backCommand) {
            instance.refreshList();
            return true;
        }
        return false;
    }

    /** <code>Class.forName</code> wrapper that applies the entry's prefix after a raised
     * <code>ClassNotFoundException</code>.
     * @see Class#forName
     */
    public static Class loadEntryClass(String className, int extraId, int lightId) {
        // The plain name is tried first, and the calling entry's prefix is prepended only on
        // ClassNotFoundException; if the ID pair matches no slot, the -1 index throws, and that
        // exception is rethrown like any other.
        try {
            try {
                return Class.forName(className);
            }catch(ClassNotFoundException firstEx) {
                String classPrefix = entryClassPrefixes[instance.findEntryIndex(extraId, lightId)];
                return Class.forName(classPrefix + className);
            }
        }catch(Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...), so the compiler
        // sees their method end there.
        throw (T) thrown;
    }

    /**
     * Base method for altering a resource path to include entry index.
     * If path already starts with "/" it is prefixed with "/entryIndex",
     * otherwise with "/entryIndex/".
     *
     * @return Result of concatenating entryIndex and path.
     */
    static String withEntryPrefix(String path, int slotIndex) {
        // ("/img/a.png", 2) and ("img/a.png", 2) both give "/2/img/a.png", so both forms map into
        // the slot's own folder.
        return path.startsWith("/") ?
                "/" + Integer.toString(slotIndex) + path :
                "/" + Integer.toString(slotIndex) + '/' + path;
    }

    /**
     * Prefix a resource path with the index of the entry that wants the inputStream.
     *
     * @see #withEntryPrefix
     */
    public static InputStream getEntryResource(Class clazz,
                                                String resourcePath,
                                                int extraId,
                                                int lightId) {
        // The prefixed path is absolute, so the lookup does not depend on which class it goes
        // through.
        return instance.getClass().getResourceAsStream(
                     withEntryPrefix(resourcePath, instance.findEntryIndex(extraId, lightId)));
    }

    /**
     * Replace the resource path with an absolute path based on the index
     * of the entry that wants the image.
     *
     * @return Image created from the file.
     */
    public static Image createImageFor(String resourcePath,
                                       int extraId,
                                       int lightId) throws IOException {
        // Uses the same prefixing as getEntryResource; Image.createImage throws IOException when
        // the prefixed file does not exist.
        return Image.createImage(
                       withEntryPrefix(resourcePath,
                                       instance.findEntryIndex(extraId, lightId)));
    }

    /**
     * Generates a prefixed RecordStore name for the calling entry.
     * The format is E/L/name
     * where E is the extra ID and L is the light ID, both in hex, and the
     * name is as specified.
     * @return A store name prefixed as required by MidletHost.
     */
    static String storeNameFor(String storeName, int extraId, int lightId) {
        // storeNameFor("scores", 26, 3) gives "1a/3/scores"; the prefix counts toward the
        // 32-character limit that RMS puts on store names.
        return Integer.toString(extraId, 16) + '/' +
               Integer.toString(lightId, 16) + '/' +
               storeName;
    }

    /**
     * Opens a RecordStore under the entry's prefixed name, so stores of
     * different entries do not share names.
     */
    public static RecordStore openRecordStore(String name,
                                              boolean createIfNecessary,
                                              int extraId,
                                              int lightId) throws RecordStoreException {
        // Each openRecordStore variant passes the prefixed name and its other arguments unchanged
        // to the matching RecordStore.openRecordStore.
        return RecordStore.openRecordStore(storeNameFor(name, extraId, lightId),createIfNecessary);
    }

    public static RecordStore openRecordStore(String name,
                                              String authmode,
                                              String vendor,
                                              int extraId, int lightId) throws RecordStoreException {
        return RecordStore.openRecordStore(storeNameFor(name, extraId, lightId),
                                           authmode,
                                           vendor);
    }

    public static RecordStore openRecordStoreWithFlags(String name,
                                               boolean createIfNecessary,
                                               int authMode,
                                               boolean writable,
                                               int extraId, int lightId) throws RecordStoreException {
        return RecordStore.openRecordStore(storeNameFor(name, extraId, lightId),
                                           createIfNecessary,
                                           authMode,
                                           writable);
    }

    public static void deleteRecordStore(String name,
                                         int extraId, int lightId) 
                                throws RecordStoreNotFoundException, 
                                       RecordStoreException {
        // Deletes only the caller's prefixed store; another entry's store with the same plain name
        // is untouched.
        RecordStore.deleteRecordStore(storeNameFor(name, extraId, lightId));
    }

    /**
     * Return the record stores belonging to a midlet, or null if there are none.
     */
    public static String[] listRecordStores(int extraId, int lightId) {
        // Builds the same prefix as storeNameFor, so for IDs 26 and 3 the store "1a/3/scores" is
        // listed as "scores", and stores of other entries are skipped.
        String filePrefix = Integer.toString(extraId, 16) +
                                '/' + Integer.toString(lightId, 16) + "/";
        int fileOffset = filePrefix.length();
        String[] foundList = RecordStore.listRecordStores();
        Vector verifiedList = new Vector();
        for (int i = 0;
             i < foundList.length;
             i++) {
            String fullName = foundList[i];
            if (fullName.startsWith(filePrefix))
                verifiedList.addElement(fullName.substring(fileOffset));
        }
        // When nothing matches, null is returned rather than an empty array.
        if (verifiedList.size() > 0) {
            String[] stores = new String[verifiedList.size()];
            verifiedList.copyInto(stores);
            return stores;
        }else {
            return null;
        }
    }

    // The light methods only act when the calling entry is the current one.
    public static void setDeviceLights(int flags, int level, int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            DeviceControl.setLights(flags, level);
        }
    }

    public static void backlightOn(int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            Lighting.backlightOn();
        }
    }

    public static void backlightOff(int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
          Lighting.backlightOff();
        }
    }

    public static void lightOn(int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            Light.setLightOn();
        }
    }

    public static void lightOff(int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            Light.setLightOff();
        }
    }

    public static void lcdLightOn(int brightness, int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            LCDLight.on(brightness);
        }
    }

    public static void lcdLightOff(int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            LCDLight.off();
        }
    }

    public static void backLightOn(int brightness, int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            BackLight.on(brightness);
        }
    }

    public static void backLightOff(int extraId, int lightId) {
        if (instance.findEntryIndex(extraId, lightId) == currentEntry) {
            BackLight.off();
        }
    }

    /**
     * Does nothing.
     */
    public static void noop(boolean b) {
    }

    /* Accessors for the other classes of this package.
     */
    static Vector[] getEntryListeners() {
        // Returns the live array, so writes by SlotResetTask change this class's state directly.
        return entryListeners;
    }

    static List getEntryList(MidletHost instance) {
        return instance.entryList;
    }

    static Image getEntryImage(int slotIndex, int stateIndex) {
        return buildStateImage(slotIndex, stateIndex);
    }

    static int[] getEntryStates() {
        // Also the live array; writes through it set slot states in the host.
        return entryStates;
    }

    static Timer getLightTimer() {
        return lightTimer;
    }

    static LightTask getLightTask() {
        return lightTask;
    }

    static void setLightTask(LightTask aLightTask) {
        lightTask = aLightTask;
    }

}
