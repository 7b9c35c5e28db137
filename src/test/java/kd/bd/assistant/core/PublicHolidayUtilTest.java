/*
 * Job 23: PublicHolidayUtil.checkRepeatNameAndDate and its public helpers, on public_holiday
 * records of the three holiday types.
 */
package kd.bd.assistant.core;

import static kd.bd.assistant.core.Fx.save;
import static kd.bd.assistant.plugin.calendar.PublicHolidayPlugin.HolidayType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bd.assistant.plugin.calendar.PublicHolidayPlugin.HolidayType;
import kd.bd.assistant.plugin.util.PublicHolidayUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tests of PublicHolidayUtil.checkRepeatNameAndDate and checkMultilangHasEqualItem. Most cases
 * save the holidays to clash with, then check an unsaved candidate, where a null result means no
 * clash. The check helper always passes false, so only the editing test reaches the path that
 * skips the record itself.
 */
class PublicHolidayUtilTest {

    /**
     * The expected prompts: BOTH for a stored holiday that shares the name and a date, NAME and
     * DATE when only one of them is shared. assertEquals compares them with the util's texts
     * character for character.
     */
    private static final String BOTH = "存在相同名称和相同日期配置的公共假期，确定保存？";
    private static final String NAME = "存在相同名称的公共假期，确定保存？";
    private static final String DATE = "存在相同日期配置的公共假期，确定保存？";

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /** A holiday of country 301 (or the given one); fields as key, value pairs. */
    private static DynamicObject holiday(Object name, HolidayType type, Object... fields) {
        // Every holiday starts with country 301 and the given type's code as a string. The
        // trailing key, value pairs are set afterwards, so a "countryid" pair (302L or null)
        // overrides the default. The name is an Object so that a language-to-text Map can be
        // passed as well as a plain String.
        DynamicObject holiday = BusinessDataServiceHelper.newDynamicObject("public_holiday");
        holiday.set("name", name);
        holiday.set("countryid", 301L);
        holiday.set("type", String.valueOf(type.getCode()));
        // The fields are read in pairs with the key at the even index; an odd count throws
        // ArrayIndexOutOfBoundsException on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            holiday.set((String) fields[i], fields[i + 1]);
        }
        return holiday;
    }

    /**
     * The day list is one comma-separated string, so "1,2" is days 1 and 2 of the month.
     */
    private static DynamicObject fixed(String name, String month, String days) {
        return holiday(name, FIXED_DATE, "month", month, "dayofmonth", days);
    }

    /**
     * Adds one entryentity row for each start and end pair, and an end may be null for an open
     * range.
     */
    private static DynamicObject ranges(String name, String... bounds) {
        DynamicObject holiday = holiday(name, APPOINT_DATE);
        for (int i = 0; i < bounds.length; i += 2) {
            DynamicObject row = holiday.getDynamicObjectCollection("entryentity").addNew();
            row.set("startdate", bounds[i]);
            row.set("enddate", bounds[i + 1]);
        }
        return holiday;
    }

    private static String check(DynamicObject holiday, HolidayType type) {
        // The false argument checks the candidate as a new record, so no stored record is skipped.
        return PublicHolidayUtil.checkRepeatNameAndDate(holiday, type, false);
    }

    @Test
    void sameNameAndDayGivesTheCombinedMessage() {
        save(fixed("NY", "1", "1,2"));
        // The stored days 1,2 and the candidate's 2,3 share day 2 in month 1, and the names are
        // equal, so the combined prompt is expected.
        assertEquals(BOTH, check(fixed("NY", "1", "2,3"), FIXED_DATE));
    }

    @Test
    void eachKindOfClashHasItsMessageAndNoneGivesNull() {
        save(fixed("NY", "1", "1,2"));
        // Day 3 is not among the stored 1,2, and the name differs, so there is no clash.
        assertNull(check(fixed("X", "1", "3"), FIXED_DATE));
        assertEquals(DATE, check(fixed("X", "1", "1"), FIXED_DATE));
        // Month 2 shares no date with month 1, so only the name NY clashes.
        assertEquals(NAME, check(fixed("NY", "2", "1"), FIXED_DATE));
        // the name is checked across the holiday types, the date only within one
        assertEquals(NAME, check(holiday("NY", FIXED_WEEK, "month", "1", "weekofmonth", "1",
                "dayofweek", "1"), FIXED_WEEK));
    }

    @Test
    void editingSkipsTheRecordItselfForNameAndDate() {
        // The saved record is checked against the store that holds it.
        DynamicObject stored = save(ranges("ND", "2026-10-01", "2026-10-07"));
        // With editing true the record's own row is left out, so it clashes with nothing.
        assertNull(PublicHolidayUtil.checkRepeatNameAndDate(stored, APPOINT_DATE, true));
        // As a new record it meets its own stored name and range, which gives both kinds of clash.
        assertEquals(BOTH, PublicHolidayUtil.checkRepeatNameAndDate(stored, APPOINT_DATE, false));
    }

    @Test
    void onlyHolidaysOfTheSameCountryClash() {
        save(fixed("NY", "1", "1"));
        // Same name, month and day as the stored holiday, but country 302 against 301 gives no
        // clash.
        assertNull(check(holiday("NY", FIXED_DATE, "countryid", 302L, "month", "1",
                "dayofmonth", "1"), FIXED_DATE));
        // holidays without a country are checked against each other
        save(holiday("Z", FIXED_DATE, "countryid", null, "month", "3", "dayofmonth", "3"));
        assertEquals(BOTH, check(holiday("Z", FIXED_DATE, "countryid", null, "month", "3",
                "dayofmonth", "3"), FIXED_DATE));
    }

    @Test
    void fixedDaysClashInTheSameMonthOnlyAndEmptyPiecesNever() {
        // The stored list begins with an empty piece before 7 and 10.
        save(fixed("LD", "5", ",7,10"));
        assertNull(check(fixed("X", "6", "7"), FIXED_DATE));
        // Both lists hold an empty piece and 8 is not stored, yet there is no clash, so empty
        // pieces never match each other.
        assertNull(check(fixed("X", "5", ",8"), FIXED_DATE));
        // Day 10 is in both lists in month 5.
        assertEquals(DATE, check(fixed("X", "5", "1,10"), FIXED_DATE));
    }

    @Test
    void appointedRangesClashWhenAnyStoredRangeOverlapsBoundsIncluded() {
        // The stored ranges are 1–3 January, 1–5 May, and 1 August with no end.
        save(ranges("H", "2026-01-01", "2026-01-03", "2026-05-01", "2026-05-05", "2026-08-01", null));
        // The candidate starts on the stored end day, 5 May, so the bounds count as inside.
        assertEquals(DATE, check(ranges("X", "2026-05-05", "2026-05-06"), APPOINT_DATE));
        // April ends the day before 1 May, and 2–3 August falls inside the stored open range
        // without clashing, so a stored row without an end is not compared.
        assertNull(check(ranges("X", "2026-04-01", "2026-04-30", "2026-08-02", "2026-08-03"),
                APPOINT_DATE));
        // 2 January lies inside 1–3 January, yet a candidate without an end gives no clash.
        assertNull(check(ranges("X", "2026-01-02", null), APPOINT_DATE));
    }

    @Test
    void fixedWeekNeedsMonthWeekAndDayAndOtherTypesAreNotCompared() {
        save(holiday("MD", FIXED_WEEK, "month", "5", "weekofmonth", "2", "dayofweek", "1"));
        // Month 5, week 2 and day 1 all match the stored record.
        assertEquals(DATE, check(holiday("X", FIXED_WEEK, "month", "5", "weekofmonth", "2",
                "dayofweek", "1"), FIXED_WEEK));
        // Only the day of the week differs, and that is enough for no clash.
        assertNull(check(holiday("X", FIXED_WEEK, "month", "5", "weekofmonth", "2",
                "dayofweek", "2"), FIXED_WEEK));
        // the fixed-week record (no day list) is not read by the fixed-date check
        assertNull(check(fixed("X", "5", "2"), FIXED_DATE));
    }

    @Test
    void namesAreEqualWhenAnyLanguageOfTheFirstHoldsTheSameText() {
        OrmLocaleValue stored = new OrmLocaleValue(Map.of("zh_CN", "NY", "en_US", "Spring"));
        // The zh_CN texts differ, but en_US is "Spring" in both, and one equal language suffices.
        assertTrue(PublicHolidayUtil.checkMultilangHasEqualItem(stored,
                new OrmLocaleValue(Map.of("zh_CN", "X", "en_US", "Spring")), false));
        OrmLocaleValue lower = new OrmLocaleValue(Map.of("en_US", "spring"));
        // With the last argument false the comparison is case-sensitive, so "spring" does not
        // equal "Spring"; with true it does.
        assertFalse(PublicHolidayUtil.checkMultilangHasEqualItem(stored, lower, false));
        assertTrue(PublicHolidayUtil.checkMultilangHasEqualItem(stored, lower, true));
        // An empty first value has no language to match, even against a full second value.
        assertFalse(PublicHolidayUtil.checkMultilangHasEqualItem(new OrmLocaleValue(), stored, false));
        assertFalse(PublicHolidayUtil.checkMultilangHasEqualItem(null, null, false));
        // The expected results with null: false when both are null, true when only the second is.
        assertTrue(PublicHolidayUtil.checkMultilangHasEqualItem(stored, null, false));
        // through the check: a stored name in another language clashes
        save(holiday(Map.of("zh_CN", "NY", "en_US", "Spring"), FIXED_DATE,
                "month", "1", "dayofmonth", "1"));
        // The candidate has only en_US "Spring", which the stored name also holds, and its month
        // and day differ, so only the name clashes.
        assertEquals(NAME, check(holiday(Map.of("en_US", "Spring"), FIXED_DATE, "month", "2",
                "dayofmonth", "2"), FIXED_DATE));
    }
}
