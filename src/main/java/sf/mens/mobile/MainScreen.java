/*
 * Shows two figures from a DataStore: the days since the last period started, and the average gap
 * in days with the number of dates it rests on.
 */
package sf.mens.mobile;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Main screen with statistic and enter of new data commands
 *
 */
public class MainScreen extends Form {
    private StringItem daysSinceItem;
    private StringItem averageItem;

    public MainScreen(){
        super("Mens");
        daysSinceItem =
            new StringItem("days since start of last period", null);
        averageItem =
                new StringItem("average number of days between periods", null);

        super.append(daysSinceItem);
        super.append(averageItem);
    }

    public void setDaysSince(int days) {
        daysSinceItem.setText("" + days);
    }
    /**
     * For example, days 28 and periods 3 give "28 (based on 3 periods)".
     */
    public void setAverage(int days, int periods) {
        averageItem.setText("" + days + " (based on " + periods + " periods)");
    }

    /**
     * Returns early while the store has no data, because its getters throw then; the two items
     * keep their text.
     */
    public void update(DataStore dataStore) {
        if (!dataStore.hasData()) {
            return;
        }
        setDaysSince(dataStore.getDaysSinceLast());
        setAverage(dataStore.getAverageDelta(), dataStore.getNumDates());
    }

}
