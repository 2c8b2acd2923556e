/*
 * Checks DataStore only through its public calls. Each store is built by storeOf from whole-day
 * offsets after a fixed base. The tests cover the derived figures, the empty case, and a round
 * trip through the byte form.
 */
package sf.mens.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.util.Date;

import org.junit.Test;

public class DataStoreTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The base instant lies 1000 days after the epoch. Every test date therefore differs from it
     * by a whole number of days.
     */
    private static final long FIRST = 1000 * DAY;

    private static DataStore storeOf(int... days) {
        DataStore store = new DataStore();
        for (int i = 0; i < days.length; i++) {
            // Dates are added in the order given, each offset counted in days from FIRST.
            store.addNew(new Date(FIRST + days[i] * DAY));
        }
        return store;
    }

    @Test
    public void averageIsARunningMeanTruncatedAtEachStep() {
        // gaps 10 and 11: (10 + 11) / 2 truncates to 10; then gap 15: (10 * 2 + 15) / 3 = 11
        DataStore store = storeOf(0, 10, 21, 36);
        assertEquals(11, store.getAverageDelta());
        assertEquals(4, store.getNumDates());
        assertEquals(new Date(FIRST + 36 * DAY), store.getLastStart());
    }

    @Test
    public void gettersThrowWhileEmpty() {
        DataStore store = new DataStore();
        assertFalse(store.hasData());
        assertThrows(IllegalStateException.class, store::getDaysSinceLast);
        assertThrows(IllegalStateException.class, store::getAverageDelta);
        assertThrows(IllegalStateException.class, store::getNumDates);
        assertThrows(IllegalStateException.class, store::getLastStart);
    }

    @Test
    public void bytesGiveTheSameFiguresBack() throws Exception {
        byte[] bytes = storeOf(0, 27, 58).getBytes();
        DataStore loaded = new DataStore();
        loaded.loadFromBytes(bytes);
        // The gaps 27 and 31 give (27 + 31) / 2 = 29.
        assertEquals(29, loaded.getAverageDelta());
        assertEquals(3, loaded.getNumDates());
        assertEquals(new Date(FIRST + 58 * DAY), loaded.getLastStart());

        // Dropping only the final byte must already make loading throw EOFException.
        byte[] shortRecord = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, shortRecord, 0, shortRecord.length);
        assertThrows(EOFException.class, () -> new DataStore().loadFromBytes(shortRecord));
    }
}
