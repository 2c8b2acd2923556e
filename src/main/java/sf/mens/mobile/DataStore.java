package sf.mens.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Contains record of last entered data
 *
 */
public class DataStore {
    /**
     * Date of last entered
     */
    private Date lastStart = null;
    /**
     * Average time between menstruation starts
     * if data saved under keys A, B, C only with
     * values A = first, B = second, C = last
     * then average = (B - A + C - B) / 2 = (C - A) / 2
     */
    private int averageDelta = 0;
    /**
     * Number of days on which info
     * about menstruations was entered
     */
    private int numDates = 0;

    /**
     * False until the first addNew or loadFromBytes; every getter below throws
     * IllegalStateException while this is false.
     */
    public boolean hasData() {
        return numDates > 0;
    }

    public Date getLastStart() {
        if (!hasData()) {
            throw new IllegalStateException("don't have data");
        }
        // Returns a copy so callers cannot shift the stored date.
        return new Date(lastStart.getTime());
    }

    public int getAverageDelta() {
        if (!hasData()) {
            throw new IllegalStateException("don't have data");
        }
        return averageDelta;
    }

    public int getNumDates() {
        if (!hasData()) {
            throw new IllegalStateException("don't have data");
        }
        return numDates;
    }

    public int getDaysSinceLast() {
        if (!hasData()) {
            throw new IllegalStateException("don't have data");
        }

        // Counts whole days up to the current clock, so a last start in the future gives a
        // negative value.
        return getDaysBetween(lastStart, new Date());
    }

    private int getDaysBetween(Date start, Date end) {
        long delta = end.getTime() - start.getTime();
        return millisToDays(delta);
    }

    public void addNew(Date newDate) {
        if (lastStart != null) {
            int deltaTime = getDaysBetween(lastStart, newDate);
            // Gaps under a full day truncate to 0, so a second entry on the same day is rejected;
            // nothing is changed before the throw.
            if (deltaTime <= 0) {
                throw new IllegalArgumentException(
                        "New date is before currently saved last date, should be after");
            } else {
                // Running mean over intervals: with n dates already stored, the new interval has
                // weight 1/n. An average of 28 over one interval plus a 30-day gap gives
                // (28*1+30)/2 = 29. Integer division truncates at each step.
                averageDelta =
                        (averageDelta * (numDates - 1) + deltaTime)
                        / numDates;
            }
        }
        lastStart = newDate;
        numDates++;
    }

    private int millisToDays(long delta) {
        // 86,400,000 ms per day fits in an int; the division truncates toward zero, so 36 hours
        // count as 1 day.
        return (int) (delta / (1000 * 60 * 60 * 24));
    }

    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // A 16-byte layout of long time, int average and int count, which loadFromBytes must read
        // in the same order. This needs hasData(), since lastStart is null before that.
        dataStream.writeLong(lastStart.getTime());
        dataStream.writeInt(averageDelta);
        dataStream.writeInt(numDates);

        dataStream.close();
        byteStream.close();

        // Closing a ByteArrayOutputStream has no effect, so the buffer can still be read.
        return byteStream.toByteArray();
    }

    public void loadFromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(byteStream);
        // Fewer than 16 bytes raise EOFException, and any fields read before that point are
        // already replaced.
        lastStart = new Date(dataStream.readLong());
        averageDelta = dataStream.readInt();
        numDates = dataStream.readInt();

        dataStream.close();
        byteStream.close();
    }
}
