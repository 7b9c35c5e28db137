/*
 * Stand-in for the platform: a designed date-range field, backed by a start and an end field.
 */
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<Object> {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
