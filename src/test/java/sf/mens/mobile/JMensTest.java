/*
 * Drives the JMens MIDlet end to end inside MicroEmulator's headless phone, with either in-memory
 * or file-backed record storage. The helpers wait for the phone's event queue to drain and read
 * the main form's two text items. They fire commands by label straight at the shown screen's own
 * listener, reached through reflection. enter goes through New, the date form and Ok, and dismiss
 * checks an alert's text and closes it. Each test starts the MIDlet itself and reads its results
 * from the main screen.
 */
package sf.mens.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The jobs of the MIDlet, run in MicroEmulator's headless phone as it starts JMens.
 */
public class JMensTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder home = new TemporaryFolder(new File("target"));

    private static void start(String rms) {
        // Set before Headless.main so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        // These tests pass either "memory" or "file" as the rms kind. The assert then confirms
        // that JMens became the running MIDlet.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", JMens.class.getName()});
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof JMens);
    }

    /** The shown screen, once the phone has handled every event queued before this call. */
    private static Displayable current() throws InterruptedException {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final CountDownLatch handled = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        // The ten-second bound makes a stuck event thread fail the test instead of hanging it.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        return display.getCurrent();
    }

    private static String text(int item) throws InterruptedException {
        Form screen = (Form) current();
        assertEquals("Mens", screen.getTitle());
        // Per the assertions below, item 0 holds the days since the last date and item 1 the
        // average gap with its period count.
        return ((StringItem) screen.get(item)).getText();
    }

    private static Object call(Displayable d, String name) throws Exception {
        // The method is looked up on Displayable itself, not on the runtime subclass, because
        // getDeclaredMethod does not search superclasses.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Fires the shown screen's command with this label at the screen's own listener. */
    private static void fire(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first exact, case-sensitive match is fired, so "Ok" on the date form and "OK" on
            // alerts are different labels.
            if (label.equals(c.getLabel())) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    private static void enter(Date date) throws Exception {
        fire("New");
        Form form = (Form) current();
        assertEquals("New Date", form.getTitle());
        // A null date keeps the field's own value, which the tests treat as today, so days since
        // becomes 0.
        if (date != null) {
            ((DateField) form.get(0)).setDate(date);
        }
        fire("Ok");
    }

    private static void dismiss(String message) throws Exception {
        Alert alert = (Alert) current();
        assertEquals(message, alert.getString());
        fire("OK");
    }

    @Test
    public void startShowsEmptyMainScreen() throws Exception {
        start("memory");
        assertNull(text(0));
        assertNull(text(1));
    }

    @Test
    public void newThenOkAddsTheDate() throws Exception {
        start("memory");
        // One date 30 days back gives 30 days since, and with no gap yet the average shows 0 over
        // 1 period.
        enter(new Date(System.currentTimeMillis() - 30 * DAY));
        assertEquals("30", text(0));
        assertEquals("0 (based on 1 periods)", text(1));
        // Today's date adds one 30-day gap, so the average becomes 30, shown as based on 2
        // periods.
        enter(null);
        assertEquals("0", text(0));
        assertEquals("30 (based on 2 periods)", text(1));
    }

    @Test
    public void newThenCancelChangesNothing() throws Exception {
        start("memory");
        enter(null);
        fire("New");
        // Cancel on the date form raises an alert and leaves the store at one date.
        fire("Cancel");
        dismiss("No date entered");
        assertEquals("0 (based on 1 periods)", text(1));
    }

    @Test
    public void dateOnTheSameDayAsTheLastIsRefused() throws Exception {
        start("memory");
        Date last = new Date(System.currentTimeMillis() - 5 * DAY);
        enter(last);
        // Entering the same date again is refused with an alert, and the figures stay as they were
        // after the first entry.
        enter(last);
        dismiss("No date entered: New date is before currently saved last date, should be after");
        assertEquals("5", text(0));
        assertEquals("0 (based on 1 periods)", text(1));
    }

    @Test
    public void aFailedSaveKeepsTheNewDateAndShowsWhy() throws Exception {
        start("memory");
        enter(new Date(System.currentTimeMillis() - 30 * DAY));
        Field store = JMens.class.getDeclaredField("optionsStore");
        store.setAccessible(true);
        Field manager = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
        manager.setAccessible(true);
        // From here on the phone's storage is full.
        manager.set(store.get(MIDletBridge.getCurrentMIDlet()), new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl recordStore) {
                return 0;
            }
        });
        enter(null);
        dismiss("Could not save options");
        // The figures still update, so the new date is kept in memory even though the save failed.
        assertEquals("0", text(0));
        assertEquals("30 (based on 2 periods)", text(1));
    }

    @Test
    public void exitSavesForTheNextStart() throws Exception {
        // Points the file-backed store into a temporary folder under target, fresh for each test
        // and shared by both starts below.
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
        start("file");
        enter(new Date(System.currentTimeMillis() - 40 * DAY));
        enter(new Date(System.currentTimeMillis() - 12 * DAY));
        JMens first = (JMens) MIDletBridge.getCurrentMIDlet();
        fire("Exit");

        start("file");
        // A new MIDlet instance must show the saved figures: 12 days since, and the one gap
        // between the dates 40 and 12 days back is 40 - 12 = 28.
        assertTrue(MIDletBridge.getCurrentMIDlet() != first);
        assertEquals("12", text(0));
        assertEquals("28 (based on 2 periods)", text(1));
        fire("Exit");
    }
}
