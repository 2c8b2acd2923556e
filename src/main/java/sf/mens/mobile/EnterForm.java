/*
 * A form with one date field labelled "Period started"; reset sets it to today when the form is
 * built and each time JMens reuses it, and getDate returns the chosen date.
 */
package sf.mens.mobile;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

/**
 * Form for enter new data
 *
 */
public class EnterForm extends Form {
    private DateField newDate;


    public EnterForm() {
        super("New Date");
        newDate = new DateField("Period started", DateField.DATE);

        super.append(newDate);
        reset();
    }

    public Date getDate() {
        return newDate.getDate();
    }

    public void reset() {
        newDate.setDate(new Date());
    }
}
