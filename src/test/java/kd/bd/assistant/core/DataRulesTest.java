/*
 * The data-layer rules the jobs above rest on: filters joined with and/or, paths through
 * references, entry paths, loose comparison, order by, and reads being copies until saved.
 */
package kd.bd.assistant.core;

import static kd.bd.assistant.core.Fx.day;
import static kd.bd.assistant.core.Fx.eq;
import static kd.bd.assistant.core.Fx.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class DataRulesTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * Currency numbers matching all filters, in number order, so each assertion compares a whole
     * ordered list.
     */
    private static List<String> numbers(QFilter... filters) {
        return values(QueryServiceHelper.query("bd_currency", "number", filters, "number asc"), "number");
    }

    /**
     * Rate row ids as text in id order; the seed has rates 101 to 103.
     */
    private static List<String> rates(QFilter... filters) {
        return values(QueryServiceHelper.query("bd_exrate_tree", "id", filters, "id asc"), "id");
    }

    private static List<String> values(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void andBindsBeforeOrAndAFilterArgumentIsOneUnit() {
        // and binds tighter than or: this reads CNY or (USD and sortcode 002), and USD's sortcode
        // is not 002, so only CNY matches.
        assertEquals(List.of("CNY"), numbers(eq("number", "CNY").or("number", "=", "USD").and("sortcode", "=", "002")));
        // A filter passed to and stays one bracketed unit: sortcode below 002 and (USD or CNY or
        // JPY) keeps CNY and USD, JPY's sortcode not being below 002.
        assertEquals(List.of("CNY", "USD"), numbers(new QFilter("sortcode", "<", "002")
                .and(eq("number", "USD").or("number", "in", List.of("CNY", "JPY")))));
        assertEquals(List.of("EUR", "USD"), numbers(eq("number", "USD").and("sortcode", "=", "001").or(eq("number", "EUR"))));
        // or changes the filter it is called on, so the ignored return value does not matter.
        QFilter inPlace = eq("number", "CNY");
        inPlace.or(eq("number", "JPY"));
        assertEquals(List.of("CNY", "JPY"), numbers(inPlace));
        // Separate filters in the array must all hold, as with and.
        assertEquals(List.of("USD"), numbers(eq("issystem", true), eq("number", "USD")));
        // A null filter array matches every currency of the seed, five of them.
        assertEquals(5, numbers((QFilter[]) null).size());
    }

    @Test
    void pathsGoThroughReferencesAndReferencesReadAsKeys() {
        // A reference can be filtered by path to its id, directly by its key (an int 11 matching
        // the long key), or through to fields of the referenced record, two levels deep.
        assertEquals(List.of("101", "102"), rates(eq("exctable.id", 11L)));
        assertEquals(List.of("101", "102"), rates(eq("exctable", 11)));
        assertEquals(List.of("103"), rates(eq("exctable.number", "ERT-02")));
        assertEquals(3, rates(eq("exctable.cur.number", "CNY")).size());
        // A selected path can take an alias after a space, and a plain reference field reads as
        // the referenced key, here 2L.
        DynamicObject row = QueryServiceHelper.queryOne("bd_exrate_tree", "id,exctable.number tablenumber,orgcur",
                new QFilter[]{eq("id", 103L)});
        assertEquals("ERT-02", row.getString("tablenumber"));
        assertEquals(2L, row.get("orgcur"));
    }

    @Test
    void anEntryPathGivesOneRowPerEntryRow() {
        DynamicObject two = BusinessDataServiceHelper.newDynamicObject("public_holiday");
        two.set("name", "两段");
        two.getDynamicObjectCollection("entryentity").addNew().set("startdate", day("2026-01-01"));
        two.getDynamicObjectCollection("entryentity").addNew().set("startdate", day("2026-05-01"));
        save(two);
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("public_holiday");
        none.set("name", "无");
        save(none);
        // The query yields one row per entry row, plus one row with a null entry value for a
        // record without entries, so two records give three rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("public_holiday", "id,entryentity.startdate", null);
        assertEquals(3, rows.size());
        assertEquals(day("2026-01-01"), rows.get(0).getDate("entryentity.startdate"));
        assertEquals(day("2026-05-01"), rows.get(1).getDate("entryentity.startdate"));
        assertEquals(none.getPkValue(), rows.get(2).get("id"));
        assertNull(rows.get(2).get("entryentity.startdate"));
    }

    @Test
    void valuesCompareLoosely() {
        // Comparisons convert across types: text 1 matches the true flag, an int 0 the disabled
        // flag, 7.10 equals 7.1 by value, text and numbers compare numerically, and date text
        // matches dates.
        assertEquals(5, numbers(eq("issystem", "1")).size());
        assertEquals(List.of("HKD"), numbers(eq("enable", 0)));
        assertEquals(List.of("101"), rates(eq("excval", new BigDecimal("7.10"))));
        assertEquals(List.of("101", "102"), rates(new QFilter("excval", ">", 7)));
        assertEquals(List.of("102"), rates(new QFilter("excval", ">", "7.5")));
        assertEquals(3, rates(eq("effectdate", "2026-12-01")).size());
        assertEquals(List.of("103"), rates(new QFilter("expirydate", ">=", day("2026-12-31"))));
        // Equality with null matches an empty field.
        assertEquals(List.of("101", "102"), rates(eq("expirydate", null)));
        assertEquals(List.of("103"), rates(eq("datasource", null)));
        // in and not in take any collection; the Long values match the reference keys.
        assertEquals(List.of("101", "102", "103"), rates(new QFilter("orgcur", "in", Set.of(2L, 3L))));
        assertEquals(List.of("102"), rates(new QFilter("orgcur", "not in", Set.of(2L))));
    }

    @Test
    void orderByTakesEachKeyInTurn() {
        // Keys apply in turn: HKD, the one disabled currency, comes first, then the rest by number
        // descending.
        assertEquals(List.of("HKD", "USD", "JPY", "EUR", "CNY"),
                values(QueryServiceHelper.query("bd_currency", "number", null, "enable asc,number desc"), "number"));
        // load sorts the same way: HKD has the highest sortcode and CNY the lowest.
        DynamicObject[] records = BusinessDataServiceHelper.load("bd_currency", "number", null, "sortcode desc");
        assertEquals("HKD", records[0].getString("number"));
        assertEquals("CNY", records[4].getString("number"));
    }

    @Test
    void readsAreCopiesUntilSaved() {
        // Changing a loaded record touches neither later loads nor queries.
        DynamicObject cny = Fx.one("bd_currency", eq("number", "CNY"));
        cny.set("number", "RMB");
        assertEquals("CNY", BusinessDataServiceHelper.loadSingle(1L, "bd_currency").getString("number"));
        assertEquals(List.of(), numbers(eq("number", "RMB")));

        DynamicObject rate = BusinessDataServiceHelper.loadSingle(101L, "bd_exrate_tree");
        // Saving the rate does not save changes made through its reference to the currency.
        rate.getDynamicObject("orgcur").set("number", "XXX");
        save(rate);
        assertEquals("USD", BusinessDataServiceHelper.loadSingle(2L, "bd_currency").getString("number"));

        // Only saving the changed copy itself writes RMB.
        save(cny);
        assertEquals("RMB", BusinessDataServiceHelper.loadSingle(1L, "bd_currency").getString("number"));
    }
}
