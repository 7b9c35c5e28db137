/*
 * Checks whether a public holiday being saved clashes with existing holidays of the same country,
 * either by name in any language or by date, and returns a confirmation prompt rather than
 * blocking the save. checkRepeatNameAndDate runs the name check and the date check independently,
 * then picks one of three messages. The date check is routed by holiday type to one of three
 * query-and-compare helpers, each reading a different entity with its own date shape: month plus
 * comma-separated days, date-range entries, or month plus week plus weekday. In edit mode every
 * query excludes the record's own id so it never matches itself.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.calendar.PublicHolidayPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 公共假期工具类
 */
public class PublicHolidayUtil {

    /**
     * 校验重复名称和日期
     * @return String 错误信息
     */
    public static String checkRepeatNameAndDate(DynamicObject dataEntity, PublicHolidayPlugin.HolidayType holidayType,
        boolean isEditStatus) {
        DynamicObject countryDy = dataEntity.getDynamicObject("countryid");
        // A holiday with no country is compared against records whose country id is 0, so
        // country-less holidays are only checked against each other.
        QFilter countryFilter = new QFilter("countryid", "=",
            countryDy == null ? 0L : countryDy.getPkValue());
        // When editing, the record already exists in the database, so its own id must be filtered
        // out or the name check would always find a duplicate.
        QFilter[] nameFilterArray = isEditStatus
            ? new QFilter[] {
            new QFilter("id", "!=", dataEntity.getPkValue()),
            countryFilter
        }
            : new QFilter[] {countryFilter};
        // The name check is passed only the country and id filters, not the type filter, so a name
        // clash is reported across all holiday types.
        boolean hasRepeatName = hasRepeatName((OrmLocaleValue)dataEntity.get("name"), nameFilterArray);
        boolean hasRepeatDate = hasRepeatDate(dataEntity, holidayType, isEditStatus);
        String errorInfo = null;

        // The combined message wins over the single ones; for example, a duplicate name plus an
        // overlapping range yields the first message, not both.
        if (hasRepeatName && hasRepeatDate) {
            errorInfo = ResManager.loadKDString("存在相同名称和相同日期配置的公共假期，确定保存？","PublicHolidayUtil_0","bos-i18nbd-formplugin");
        } else if (hasRepeatName) {
            errorInfo = ResManager.loadKDString("存在相同名称的公共假期，确定保存？","PublicHolidayUtil_1","bos-i18nbd-formplugin");
        } else if (hasRepeatDate) {
            errorInfo = ResManager.loadKDString("存在相同日期配置的公共假期，确定保存？","PublicHolidayUtil_2","bos-i18nbd-formplugin");
        }

        // Null means neither a name nor a date clash was found, so the caller can save without
        // asking.
        return errorInfo;
            }


    /**
     * 判断是否存在重复的日期
     */
    private static boolean hasRepeatDate(DynamicObject dataEntity, PublicHolidayPlugin.HolidayType holidayType, boolean isEditStatus) {
        DynamicObject countryDy = dataEntity.getDynamicObject("countryid");
        // Unlike the name check, dates are only compared within the same holiday type, matched on
        // the type code as a string.
        QFilter typeFilter = new QFilter("type", "=", String.valueOf(holidayType.getCode()));
        QFilter countryFilter = new QFilter("countryid", "=", countryDy == null ? 0L : countryDy.getPkValue());

        if (isEditStatus) {
            // The id exclusion is ANDed onto the type filter instead of being added to the array,
            // so each query still takes exactly the type and country filters.
            typeFilter.and(new QFilter("id", "!=", dataEntity.getPkValue()));
        }
        // 对于固定日期假期，需要校验同一月份中的重复日期
        if (PublicHolidayPlugin.HolidayType.FIXED_DATE == holidayType) {
            // Fixed-date holidays are read from their own entity with only month and day list,
            // which is all the comparison needs.
            DynamicObjectCollection holidayArray = QueryServiceHelper.query("public_holiday_fixeddate",
                "id,month,dayofmonth", new QFilter[] {
                    typeFilter, countryFilter
                });
            return hasRepeatDateInFixedDate(dataEntity, holidayArray);
                } else if (PublicHolidayPlugin.HolidayType.APPOINT_DATE == holidayType) {
            // Selecting the entry fields flattens the result: each row is one date range of a
            // holiday, so a holiday with three ranges yields three rows.
            DynamicObjectCollection holidayArray = QueryServiceHelper.query("public_holiday_appointday",
                "id,entryentity.startdate,entryentity.enddate", new QFilter[] {
                    typeFilter, countryFilter
                });
            return hasRepeatDateInAppointDate(dataEntity, holidayArray);
                } else if (PublicHolidayPlugin.HolidayType.FIXED_WEEK == holidayType) {
              DynamicObjectCollection holidayArray = QueryServiceHelper.query("public_holiday_fixedweek",
                "id,month,weekofmonth,dayofweek", new QFilter[] {typeFilter, countryFilter});
            return hasRepeatDateInFixedWeek(dataEntity, holidayArray);
        }
        // Any other holiday type is never reported as a date clash.
        return false;
    }

    /**
     * 检查在固定日期假期中同一月份是否有重复的日期。
     *
     * @return boolean 是否有重复的日期，true表示有重复，false表示没有重复。
     */
    private static boolean hasRepeatDateInFixedDate(DynamicObject dataEntity, DynamicObjectCollection holidayArray) {
        String month = dataEntity.getString("month");
        String dayofmonth = dataEntity.getString("dayofmonth");
        String[] dayArray = dayofmonth.split(",");
        Set<String> daySet = new HashSet<>();
        Arrays.stream(dayArray).forEach(dayStr->daySet.add(dayStr));
        // Dropping the empty string guards against leading, trailing or doubled commas; ",1,15"
        // splits into "", "1", "15", and without this removal an empty piece in a stored list
        // could match.
        daySet.remove("");

        for (DynamicObject holiday : holidayArray) {
            String holidayMonth = holiday.getString("month");
            // Days only clash within the same month; for example, month 5 with days "1,3" against
            // a stored month 5 with "3,10" returns true on "3", while month 6 with "3" would not.
            if (month.equals(holidayMonth)) {
                String[] holidayDayArray = holiday.getString("dayofmonth").split(",");
                for (String holidayDay : holidayDayArray) {
                    if (daySet.contains(holidayDay)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查在约定日期期间，按照日期校验是否存在重叠
     */
    private static boolean hasRepeatDateInAppointDate(DynamicObject dataEntity, DynamicObjectCollection holidayArray) {
        // Both sides are copied into lists of start/end maps so the overlap loop below handles
        // stored rows and form entries the same way.
        List<Map<String, Date>> holidayDateList = new ArrayList<>();
        for (DynamicObject holiday : holidayArray) {
            Map<String, Date> map = new HashMap<>();
            map.put("startdate", holiday.getDate("entryentity.startdate"));
            map.put("enddate", holiday.getDate("entryentity.enddate"));
            holidayDateList.add(map);
        }

        List<Map<String, Date>> dateList = new ArrayList<>();
        DynamicObjectCollection dateRangeColl = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject dateRangeDy : dateRangeColl) {
            Map<String, Date> map = new HashMap<>();
            map.put("startdate", dateRangeDy.getDate("startdate"));
            map.put("enddate", dateRangeDy.getDate("enddate"));
            dateList.add(map);
        }

        for (Map<String, Date> dateMap : dateList) {
            Date startDate = dateMap.get("startdate");
            Date endDate = dateMap.get("enddate");
            // Incomplete ranges on either side are skipped, since checkTimesHasOverlap would fail
            // on a null date.
            if (startDate == null || endDate == null) {
                continue;
            }

            for (Map<String, Date> holidayDateMap : holidayDateList) {
                Date holidayStartDate = holidayDateMap.get("startdate");
                Date holidayEndDate = holidayDateMap.get("enddate");
                if (holidayStartDate == null || holidayEndDate == null) {
                    continue;
                }
                // Any single overlapping pair of ranges is enough to report a clash; the search
                // stops there.
                if (checkTimesHasOverlap(holidayStartDate, holidayEndDate, startDate, endDate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查动态时间段与固定时间段是否有重叠
     *
     * @param dynaStartTime 动态时间段开始时间
     * @param dynaEndTime 动态时间段结束时间
     * @param fixedStartTime 固定时间段开始时间
     * @param fixedEndTime 固定时间段结束时间
     * @return 如果动态和固定时间段有重叠，返回true；否则返回false。
     */
    public static Boolean checkTimesHasOverlap(Date dynaStartTime, Date dynaEndTime, Date fixedStartTime,
        Date fixedEndTime) {
        // Both bounds are inclusive: 1 to 3 Jan against 3 to 5 Jan overlaps because the first
        // range does not end before 3 Jan and does not start after 5 Jan; only 1 to 2 Jan against
        // 3 to 5 Jan returns false.
        return !(dynaEndTime.before(fixedStartTime) || dynaStartTime.after(fixedEndTime));
    }

    /**
     * 检查在固定星期假期中是否存在重复日期。
     */
    private static boolean hasRepeatDateInFixedWeek(DynamicObject dataEntity, DynamicObjectCollection holidayArray) {
        String month = dataEntity.getString("month");
        String weekOfMonth = dataEntity.getString("weekofmonth");
        String dayOfWeek = dataEntity.getString("dayofweek");

        for (DynamicObject holiday : holidayArray) {
            String holidayMonth = holiday.getString("month");
            String holidayWeekOfMonth = holiday.getString("weekofmonth");
            String holidayDayOfWeek = holiday.getString("dayofweek");

            // A fixed-week holiday clashes only when month, week of month and weekday all match
            // exactly as strings.
            if (month.equals(holidayMonth) && weekOfMonth.equals(holidayWeekOfMonth) && dayOfWeek.equals(
                holidayDayOfWeek)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断公共假期名称是否重复
     */
    private static boolean hasRepeatName(OrmLocaleValue holidayName, QFilter[] qFilterArray) {
        // Names are loaded as full entities rather than queried so that each name comes back as a
        // multilingual value holding all its languages.
        DynamicObject[] holidayColl = BusinessDataServiceHelper.load("public_holiday", "id,name", qFilterArray);

        List<OrmLocaleValue> nameList = new ArrayList<>(10);
        for (DynamicObject holiday : holidayColl) {
            nameList.add((OrmLocaleValue)holiday.get("name"));
        }

        for (OrmLocaleValue name : nameList) {
            // The stored name is passed first, so the languages compared are those present in the
            // stored record; the case-sensitive comparison is used.
            if (checkMultilangHasEqualItem(name, holidayName, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验多语言是否有相同值
     */
    public static boolean checkMultilangHasEqualItem(OrmLocaleValue currentValue, OrmLocaleValue dbValue,
        boolean ignoreCase) {
        boolean equal = false;
        // Two missing values count as different, while exactly one missing value counts as equal.
        if (currentValue == null && dbValue == null) {
            equal = false;
        } else if (currentValue == null || dbValue == null) {
            equal = true;
        } else {
            // Returns true as soon as any language key holds the same text in both values; if the
            // first value has no keys at all, the loop exits at once and returns false.
            Iterator iterator = currentValue.keySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    return equal;
                }
                String currentKey = (String)iterator.next();
                if (ignoreCase) {
                    equal = StringUtils.equalsIgnoreCase(currentValue.get(currentKey), dbValue.get(currentKey));
                } else {
                    equal = StringUtils.equals(currentValue.get(currentKey), dbValue.get(currentKey));
                }
            } while (!equal);
        }
        return equal;
    }

}
