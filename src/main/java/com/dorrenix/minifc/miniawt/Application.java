/*
 * A MIDlet that sets up a shared static runtime: a full-screen Desktop, a device id taken from the
 * microedition.platform property, per-type BufferHeap pools, a logical RealSize layout, sound,
 * console and event queue. The constructor builds and shows the desktop and classifies the device.
 * The first startApp call does one-time setup and, once the back buffer has graphics, runs
 * onCreate and enters startApp again; later calls start or resume the BackgroundThread. pauseApp,
 * resumeApp and destroyApp keep that thread and the speaker in step through the
 * _pausedInBackground flag. Static helpers serve memory blocks, look up localized text, check
 * resources, hold one scheduled task and pace the loop.
 */
package com.dorrenix.minifc.miniawt;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppInfo;
import unnamed.BufferHeap;
import unnamed.LocalizedText;
import unnamed.MathUtil;
import unnamed.MemoryBlock;
import unnamed.NamedMemoryBlock;
import unnamed.PixelImage;
import unnamed.PropertyTable;
import unnamed.ResourcePathBuilder;
import unnamed.Accelerometer;
import unnamed.SoundPlayer;

public class Application extends MIDlet {

    public static boolean restartable;
    public static Application instance;

    public static boolean initialized;


    public static boolean userInputEnabled = true;
    public static int width;
    public static int height;
    public static int realWidth;
    public static int realHeight;

    public static Desktop desktop;
    /**
     * Read by throttle, which clamps it to 0..100 before turning it into a sleep delay.
     */
    public static int powerSavingLevel;
    public static SoundPlayer speaker;
    public static PropertyTable languageTable;
    public static Console console;
    public static Accelerometer accelerometer;



    /**
     * Set by pauseApp and cleared by resumeApp, so repeated pause or resume calls do nothing;
     * throttle also checks it.
     */
    public static boolean _pausedInBackground;
    public static boolean _isExiting;
    public static String _executionContext;
    static boolean inputLocked;
    static int lastWidth;
    static int lastHeight;
    static EventQueue eventQueue;
    /**
     * Indexed by MemoryBlock type; a null slot means blocks of that type get their own array in
     * _allocBlock.
     */
    static BufferHeap[] heapPools;


    /**
     * Holds one pending task: a new callSerially replaces any task not yet run.
     */
    private static Runnable scheduledTask = null;
    private static boolean scheduledTaskOnce = true;
    private static String scheduledTaskContext;
    private static int[] layoutSlots = new int[3];
    private static BackgroundThread backgroundThread;
    /**
     * Defaults to 400 when the constructor gets a negative value; startApp sets it to 0 for
     * platform id 2, which removes the width term from heap pool 2's size and makes _allocBlock
     * skip pooling for PixelImage blocks.
     */
    private static int referenceWidth;


    /**
     * Identity helpers: the text passes through unchanged.
     */
    public static String _TEXT(String text) {
        return text;
    }

    public static char _TEXT(char ch) {
        return ch;
    }

    /**
     * Shorthand for getTextFromLT with plain strings.
     */
    public static String LT_TEXT(String key, String defaultValue) {
        return getTextFromLT(key, defaultValue);
    }

    /**
     * Passing -1 makes the other constructor fall back to a reference width of 400.
     */
    public Application() {
        this(-1);
    }

    public Application(int referenceWidth) {
        instance = this;
        heapPools = new BufferHeap[6];
        Application.referenceWidth = referenceWidth;
        if (referenceWidth < 0) Application.referenceWidth = 400;

        desktop = new Desktop();
        createApp();
        // The desktop size is read only after createApp has set it as the current display and
        // switched it to full screen.
        int screenWidth = desktop.getWidth();
        int screenHeight = desktop.getHeight();
        Platform.screenWidth = screenWidth;
        Platform.screenHeight = screenHeight;
        Platform.name = System.getProperty("microedition.platform");
        if (Platform.name != null) {
            // Lower-casing makes the substring checks below case-insensitive.
            Platform.name = Platform.name.toLowerCase();
        }

        // Identify the device vendor from the platform string; no string counts as unmatched
        if (Platform.name == null) {

            Platform.platformId = 8;

        } else if (Platform.name.indexOf("nokia") != -1) {

            Platform.platformId = 1;

        } else if (Platform.name.indexOf("ericsson") != -1) {

            Platform.platformId = 2;

        } else if (Platform.name.indexOf("intent") != -1) {

            Platform.platformId = 5;

        } else if ((Platform.name.indexOf("rim") != -1)
                || (Platform.name.indexOf("blackberry") != -1)) {

            Platform.platformId = 4;

        } else if (Platform.name.indexOf("lg-") != -1) {

            Platform.platformId = 10;

        } else if ((Platform.name.indexOf("gt-") != -1)
                || (Platform.name.indexOf("sgh-") != -1)
                || (Platform.name.indexOf("sph-") != -1)
                || (Platform.name.indexOf("sch-") != -1)
                || (Platform.name.indexOf("samsung") != -1)) {

            Platform.platformId = 11;

        } else {
            if (Platform.name.indexOf("sunmicrosystems") != -1) {
                Platform.platformId = 7;
            } else {
                Platform.platformId = 8;
            }
        }
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
        } catch (ClassNotFoundException e) {
        }
    }

    public void update() {
        // Repaints and waits, as the true argument asks for.
        desktop.repaintAndWait(true);
    }


    public static void clearAllEvents() {
        eventQueue.clear();
    }


    public static void callSerially(Runnable r, String context) {
        callSerially(r, context, true);
    }

    /**
     * The context string is only stored for getScheduledTaskContext; when once is false the task
     * stays set after each run until cancelled or replaced.
     */
    public static void callSerially(Runnable r, String context, boolean once) {
        scheduledTask = r;
        scheduledTaskOnce = once;
        scheduledTaskContext = context;
    }

    public static void cancelScheduledTask() {
        scheduledTask = null;
    }

    public static String getScheduledTaskContext() {
        return scheduledTaskContext;
    }

    public final void createApp() {
        // preCreate runs before the desktop is shown, so subclasses can prepare state the first
        // paint may need.
        preCreate();
        Display.getDisplay(this).setCurrent(desktop);
        desktop.setFullScreenMode(true);
    }

    public final void startApp() {
        _isExiting = false;
        // Once the desktop is ready, the first call starts the BackgroundThread and later calls
        // resume it; the early return skips the lastWidth, lastHeight and initialized updates at
        // the end.
        if (desktop.ready) {
            if (backgroundThread == null) {
                backgroundThread = new BackgroundThread();
                backgroundThread.start();
            } else {
                resumeApp();
            }
            return;
        } else {
            AppInfo.name = instance.getAppProperty("MIDlet-Name");
            desktop.repaintAndWait(true);
            console = new Console();
            eventQueue = new EventQueue();
            speaker = new SoundPlayer();
            // Heap pools are built only for ids other than 1, 10, 7 and 8; those ids come from the
            // matches in the constructor, 8 also covering no match.
            if ((Platform.platformId != 1) && (Platform.platformId != 10)
                    && (Platform.platformId != 7)
                    && (Platform.platformId != 8)) {
                int[] heapSizes = {16, 0, 64, 0, 32, 0};
                if (Platform.platformId == 2) {
                    referenceWidth = 0;
                }
                // Pool 2 grows with the reference width scaled by screen width over 176; with the
                // default 400 and a 176-pixel screen it becomes 64 + 400*176/176 = 464.
                heapSizes[2] = heapSizes[2]
                        + (referenceWidth * desktop.getWidth() / 176);

                for (int i = 0; i < 5; i++) {
                    if (heapSizes[i] > 0) {
                        // Each size is multiplied by 1024 (<< 10) and then shifted right by the
                        // matching BufferHeap.TYPE_SIZES entry; zero entries get no pool.
                        heapPools[i] = new BufferHeap(this, i, heapSizes[i] << 10 >> BufferHeap.TYPE_SIZES[i]);
                    }
                }
            }
            try {
                int screenWidth = desktop.getWidth();
                int screenHeight = desktop.getHeight();
                if ((Application.width == 0)
                        || (Application.height == 0)
                        || (screenWidth > Application.width)
                        || (screenHeight > Application.height)) {
                    Desktop.setRealSize(screenWidth, screenHeight);
                }
                // Orientation comes from Application.width and height after the possible
                // setRealSize call: wider gives 2, taller 0, square 1.
                if (Application.width > Application.height) {
                    RealSize.orientation = 2;
                } else if (Application.width < Application.height) {
                    RealSize.orientation = 0;
                } else {
                    RealSize.orientation = 1;
                }
                if (RealSize.orientation == 1) {
                    RealSize.layout = 2;
                } else {
                    int longSide = Math.max(Platform.screenWidth,
                            Platform.screenHeight);
                    int shortSide = Math.min(Platform.screenWidth,
                            Platform.screenHeight);
                    // Long over short side, times 10000: 320x240 gives 13333, which is below
                    // 14999, so layout 0; 400x240 gives 16666, so layout 1.
                    int ratio = longSide * 10000 / shortSide;
                    RealSize.layout = ratio < 14999 ? 0 : 1;

                    // 480x320 gives exactly 15000 and would count as layout 1, so it is forced
                    // back to 0 here.
                    if ((longSide == 480) && (shortSide == 320)) {
                        RealSize.layout = 0;
                    }
                }

                // Layout 1 maps to 240x400 or 400x240; square screens map to 320x320 above 280
                // pixels wide, else 240x240; others to 240x320 or 320x240.
                if (RealSize.layout == 1) {
                    if (RealSize.orientation == 0) {
                        RealSize.width = 240;
                        RealSize.height = 400;
                    } else {
                        RealSize.width = 400;
                        RealSize.height = 240;
                    }
                } else if (RealSize.orientation == 1) {
                    if (Platform.screenWidth > 280) {
                        RealSize.width = 320;
                        RealSize.height = 320;
                    } else {
                        RealSize.width = 240;
                        RealSize.height = 240;
                    }
                } else if (RealSize.orientation == 0) {
                    RealSize.width = 240;
                    RealSize.height = 320;
                } else {
                    RealSize.width = 320;
                    RealSize.height = 240;
                }
                desktop.updateLayout();
                Console.init();
                desktop.repaintAndWait(true);
                // With no graphics yet, setup is finished on a StartupThread; otherwise onCreate
                // runs at once and startApp is entered again so the ready-desktop branch can start
                // the BackgroundThread.
                if (desktop.backBuffer.graphics == null) {
                    new StartupThread(this).start();
                } else {
                    onCreate();
                    startApp();
                }
            } catch (Throwable throwable) {
                // Any failure during setup shows the error and ends the MIDlet.
                fatalError(throwable);
            }

        }
        lastWidth = Application.width;
        lastHeight = Application.height;
        initialized = true;
    }

    public final void pauseApp() {
        // Stops the background thread first, then the speaker, then tells the desktop; resumeApp
        // undoes these in reverse order and clears the flag last.
        if ((desktop.ready) && (!_pausedInBackground)) {
            _pausedInBackground = true;
            backgroundThread.pause();
            speaker.pause();
            desktop.notifyPauseState(true);
        }
    }

    public final void resumeApp() {
        if ((desktop.ready) && (_pausedInBackground)) {
            desktop.notifyPauseState(false);
            speaker.resume();
            backgroundThread.resume();
            _pausedInBackground = false;
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Pausing first stops the background thread and sound before the speaker is closed and
        // onTerminate runs.
        pauseApp();
        speaker.close();
        onTerminate();
        instance.notifyDestroyed();
    }

    public void preCreate() {
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }

    public static void exit() {
        instance.destroyApp(true);
    }

    public static final String getApplicationName() {
        return AppInfo.name;
    }

    public static final String getResourcePath() {
        return "/";
    }

    public static final void resourceNotFoundException(String name) {
        // Only prints a trace through throwException; nothing propagates, so callers carry on.
        throwException("Error: Can not find resource: '" + name + "'");
    }

    public static final String getCommandLine() {
        return getCommandLineArguments();
    }

    public static final String getCommandLineArguments() {
        return instance.getAppProperty("App-Arguments");
    }

    public static final void print(String text) {
        System.out.print(text);
    }

    public static final void println(String text) {
        System.out.println(text);
    }

    public static final void eventLog(String message) {
    }

    public static boolean isConsoleAvailable() {
        return false;
    }

    private static void fatalError(Throwable throwable) {
        // Clearing ready makes pauseApp and resumeApp do nothing afterwards; the back buffer is
        // released and nulled before the repaint that runs with Desktop.fatalError set.
        desktop.ready = false;
        Desktop.fatalError = throwable;
        desktop.backBuffer.release();
        desktop.backBuffer = null;
        desktop.repaintAndWait(true);
        throwable.printStackTrace();
        // Keep the error screen visible for four seconds before exiting
        long start = System.currentTimeMillis();
        do {
        } while (System.currentTimeMillis() - start < 4000L);
        instance.destroyApp(true);
    }

    public static void _clearXBuffer() {
        // Compacts each existing pool in turn; empty slots are skipped.
        for (int i = 0; i < 5; i++) {
            BufferHeap heap;
            if ((heap = heapPools[i]) != null) {
                heap.compact();
            }
        }
    }

    /**
     * Blocks go into the shared pool for their type when one exists, except NamedMemoryBlock blocks
     * labelled as pool heaps and PixelImage blocks when referenceWidth is 0; those get a fresh
     * array.
     */
    public static void _allocBlock(MemoryBlock block, int size, boolean grow) {
        int type = block.getType();
        boolean pooled = false;
        if (heapPools[type] != null) {
            pooled = true;
        }
        if ((block instanceof NamedMemoryBlock)) {
            String label = ((NamedMemoryBlock) block).name;
            if ((label != null) && (label.indexOf("XBufHeap.") != -1)) {
                pooled = false;
            }
        } else if ((block instanceof PixelImage) && (referenceWidth == 0)) {
            pooled = false;
        }
        if (pooled) {
            heapPools[type].allocate(block, size, grow);
        } else {
            Object data = BufferHeap.newArray(type, size);
            // When growing, copies min(new size, old size) elements from the old offset, so a
            // shrink keeps only the leading part; the new array always starts at offset 0.
            if (grow) {
                System.arraycopy(block.getData(), block.getOffset(), data,
                        0, Math.min(size, block.getSize()));
            }
            block.setOffset(0);
            block.setSize(size);
            block.setData(data);
        }
    }

    public static void _freeBlock(MemoryBlock block) {
        int elementType = block.getType();
        // Only blocks whose data is the pool's backing array are handed back; arrays made outside
        // a pool are left for the garbage collector.
        if ((heapPools[elementType] != null)
                && (block.getData() == heapPools[elementType].data)) {
            heapPools[elementType].release(block);
        }
    }

    public static void setLanguageTable(String filePrefix, String suffix) {
        // When the resource is missing, the earlier table, if any, stays in use; an existing table
        // is cleared and reloaded rather than replaced.
        if (checkResourceExistence(filePrefix, suffix)) {
            if (languageTable != null) {
                languageTable.clear();
            } else {
                languageTable = new PropertyTable();
            }
            languageTable.load(filePrefix, suffix);
        }
    }

    /**
     * Wraps both strings as LocalizedText, looks them up, then releases the wrappers after
     * converting the result to a String.
     */
    public static String getTextFromLT(String key, String defaultValue) {
        if (languageTable == null) {
            // Without a table the default is returned at once, so no wrappers are made.
            return defaultValue;
        }
        LocalizedText k = LocalizedText.of(key);
        LocalizedText d = LocalizedText.of(defaultValue);
        LocalizedText val = getTextFromLT(k, d);
        // The String is taken before the wrappers are released because, on a miss, val is the same
        // object as d.
        String ret = val.toString();
        k.release();
        d.release();
        return ret;
    }

    public static LocalizedText getTextFromLT(LocalizedText key, LocalizedText defaultValue) {
        if (languageTable == null) {
            return defaultValue;
        }
        LocalizedText result = (LocalizedText) languageTable.get(key);
        // An empty translation counts as missing, so the default is used.
        if ((result == null) || (result.length() == 0)) {
            return defaultValue;
        }
        return result;
    }

    public static void openAccelerometer() {
        accelerometer = new Accelerometer();
    }

    public static void closeAccelerometer() {

        if (accelerometer != null) {
            accelerometer = null;
        }
    }

    public static void printStackTrace() {
        try {
            // Throwing and catching at once prints the current call stack without disturbing the
            // caller.
            throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void throwException(String message) {
        try {
            throw new Exception(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void gc() {
        System.gc();
    }

    public static int getTotalMemory() {
        // Shifting by 10 turns bytes into kilobytes.
        return (int) Runtime.getRuntime().totalMemory() >> 10;
    }

    public static int getFreeMemory() {
        return (int) Runtime.getRuntime().freeMemory() >> 10;
    }

    public static int getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Subtraction binds tighter than the shift, so the whole difference is converted to
        // kilobytes.
        return (int) runtime.totalMemory()
                - (int) runtime.freeMemory() >> 10;
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }

    public static InputStream getResourceAsStream(String name) {
        // Names without a leading slash are made absolute, so "img.png" is looked up as "/img.png"
        // from the root of the class path.
        if (name.charAt(0) != '/') {
            name = '/' + name;
        }
        return Application.class.getResourceAsStream(name);
    }

    public static boolean checkResourceExistence(String directory, String fileName) {
        return checkResourceExistence(ResourcePathBuilder.build(directory, fileName));
    }

    public static boolean checkResourceExistence(String filePath) {
        InputStream resourceStream;
        // The stream is opened only to test for existence and closed at once; a failure while
        // closing is printed but still counts as found.
        if ((resourceStream = getResourceAsStream(filePath)) != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public static void restart(String arguments) {
    }

    public static void shellExecute(String application, String content) {
    }

    public static void shellExecute(String application, String content,
            String operation) {
    }

    static void throttle() {
        // With a modal window up and nothing paused or locked, the sleep follows powerSavingLevel:
        // level 0 sleeps 1 ms, 100 sleeps 1001 ms, and 250 is clamped to 100; otherwise it sleeps
        // a fixed 50 ms.
        if ((!_pausedInBackground) && (!inputLocked) && (desktop.hasModalWindow())) {

            desktop.repaintAndWait(false);

            int level = MathUtil.clamp(powerSavingLevel, 0, 100);
            long delay = level * 10 + 1;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        } else {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    static void runScheduledTask() {
        if (scheduledTask != null) {
            scheduledTask.run();
            // Cleared only after run returns, so a task that throws stays scheduled.
            if (scheduledTaskOnce) {
                scheduledTask = null;
            }
        }
    }

    static void reportError(Throwable e) {
        fatalError(e);
    }

}
