/*
 * Runs the app as a MIDlet, linking the main screen, the entry form, a DataStore held in memory
 * and a record store named "Mens" that keeps it as record 1. startApp opens the store if needed,
 * loads record 1 into the DataStore and shows the main screen. "New" opens the entry form, and its
 * Ok adds the date, saves and refreshes the main screen. pauseApp saves, and destroyApp saves and
 * then closes the store. One Alert is reused for every warning, and its text is replaced before
 * each display.
 */
package sf.mens.mobile;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class JMens extends MIDlet implements CommandListener {
    /**
     * commandAction tells these apart by identity, so each must be the same instance that was
     * added to a screen.
     */
    private Command exitCommand, okCommand, enterCommand, cancelCommand;
    private Display display;
    private Alert alert;
    private MainScreen mainScreen;
    private EnterForm enterForm;


    private final String optionsName = "Mens";
    /**
     * Null until opened, and again after a failed open or a successful close; saveOptions and
     * restoreOptions skip storage while it is null.
     */
    private RecordStore optionsStore;

    private DataStore dataStore;

    public JMens() {
        display = Display.getDisplay(this);
        exitCommand =
                new Command("Exit",
                        Command.EXIT, 1);
        enterCommand =
                new Command("New",
                        Command.SCREEN, 1);
        okCommand =
                new Command("Ok",
                        Command.OK, 3);
        cancelCommand =
                new Command("Cancel",
                        Command.CANCEL, 1);

        alert = new Alert("Warning");

        mainScreen = new MainScreen();
        mainScreen.addCommand(enterCommand);
        mainScreen.addCommand(exitCommand);
        mainScreen.setCommandListener(this);

        dataStore = new DataStore();
    }

    protected void startApp() {
        // On resume the store is still open, and opening it again would need a second close.
        if (optionsStore == null) {
            openOptions();
        }
        // Runs on every start, so a resume reloads the record that pauseApp saved.
        restoreOptions();

        display.setCurrent(mainScreen);
    }

    protected void pauseApp() {
        saveOptions();
    }

    protected void destroyApp(boolean unconditional) {
        saveOptions();
        closeOptions();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // The platform does not call destroyApp after notifyDestroyed, so saving and closing
            // are done here first.
            destroyApp(false);
            notifyDestroyed();
        } else if (c == enterCommand) {
            display.setCurrent(createEnterForm());
        } else if (c == cancelCommand && d == enterForm) {
            alert.setString("No date entered");
            // The alert is shown first, and the display then returns to mainScreen.
            display.setCurrent(alert, mainScreen);
        } else if (c == okCommand && d == enterForm) {
            try {
                // addNew throws IllegalArgumentException unless the date is at least one whole day
                // after the last one; for example, the same day gives 0 days.
                dataStore.addNew(enterForm.getDate());
                // Shown before saving, so that an alert from a failed save comes up over it.
                display.setCurrent(mainScreen);
                saveOptions();
                // Refreshed from memory, which keeps the new date even when saving it failed.
                mainScreen.update(dataStore);
            } catch (Exception e) {
                alert.setString("No date entered: " + e.getMessage());
                display.setCurrent(alert, mainScreen);
            }
        }
    }


    /**
     * Built once and then reused; later calls only reset the date to today.
     */
    private Form createEnterForm() {
        if (enterForm == null) {
            enterForm = new EnterForm();
            enterForm.addCommand(okCommand);
            enterForm.addCommand(cancelCommand);
            enterForm.setCommandListener(this);
        } else {
            enterForm.reset();
        }
        return enterForm;
    }

    void openOptions() {
        try {
            // Passing true creates the store when it does not exist yet.
            optionsStore = RecordStore.openRecordStore(optionsName, true);

        } catch (RecordStoreException rse) {
            alert.setString("Could not access options storage");
            display.setCurrent(alert);
            optionsStore = null;
        }
    }

    void saveOptions() {
        // nothing to save until a first date was entered
        if (optionsStore != null && dataStore.hasData()) {
            byte[] data = new byte[0];
            try {
                // The bytes are taken before setRecord, so the fallback below adds the same data.
                data = dataStore.getBytes();
                optionsStore.setRecord(1, data, 0, data.length);
            }catch(InvalidRecordIDException irie) {
                try {
                    // On a new store record 1 is missing, so setRecord fails; the first added
                    // record gets ID 1, which later saves then overwrite.
                    optionsStore.addRecord(data, 0, data.length);
                } catch (RecordStoreException rse) {
                    alert.setString("Could not add options record");
                    display.setCurrent(alert);
                }
            } catch (RecordStoreException rse) {
                alert.setString("Could not save options");
                display.setCurrent(alert);
            } catch (IOException ex) {
                alert.setString("Could not save options");
                display.setCurrent(alert);
            }
        }
    }

    void restoreOptions() {
        if (optionsStore != null) {
            try {
                // With no record 1 yet, getRecord throws a RecordStoreException, and the DataStore
                // stays empty.
                byte[] data = optionsStore.getRecord(1);
                dataStore.loadFromBytes(data);
            } catch (RecordStoreException e) {
            } catch (IOException e) {
            }
        }
        mainScreen.update(dataStore);
    }

    void closeOptions() {
        if (optionsStore != null) {
            try {
                optionsStore.closeRecordStore();
                optionsStore = null;
            } catch (RecordStoreException rse) {
                alert.setString("Could not close options storage");
                display.setCurrent(alert);
            }
        }
    }

}
