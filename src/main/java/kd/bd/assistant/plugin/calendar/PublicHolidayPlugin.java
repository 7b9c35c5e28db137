/*
 * Public holiday definitions. HolidayType names the three ways a holiday's date is given: a fixed
 * date (month and days), appointed date ranges, or a fixed week (month, week and weekday).
 */
package kd.bd.assistant.plugin.calendar;

public class PublicHolidayPlugin {

    public enum HolidayType {
        FIXED_DATE(1), APPOINT_DATE(2), FIXED_WEEK(3);

        private final int code;

        HolidayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
