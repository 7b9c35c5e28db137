/*
 * Stand-in for the platform: a date control; its bounds print as [metadata] lines.
 */
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Out;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        Out.effect("metadata", key + ": minDate=" + new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    public void setMaxDate(Date date) {
        Out.effect("metadata", key + ": maxDate=" + new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
