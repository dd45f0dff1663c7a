/*
 * Tests FilterUtil.getQFilters, which turns the REST filter string into QFilter conditions, by
 * running the parsed filters against four bos_user rows saved once with fixed ids. match always
 * adds an id-in-IDS condition, so other users in the database never change the results, and it
 * compares number sets in sorted order. The cases cover grouping, and the IN, NI, CS, BG and NC
 * operators, day, month and exact-time date matching, malformed input with status 400, and the
 * request form that adds search and query-string keys and reports whether an entry field is
 * involved.
 */
package kd.bos.nocode.restapi.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.orm.impl.EntityDefinitions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The REST filter language over bos_user rows: username (text), id (number), birthday (date).
 */
class FilterUtilTest {

    /**
     * User n gets id IDS[n-1] and number "flt" + n.
     */
    private static final List<Long> IDS = List.of(910001L, 910002L, 910003L, 910004L);

    @BeforeAll
    static void saveUsers() {
        // Only the first id is checked: if it exists, all four users are taken as already saved
        // from an earlier run.
        if (BusinessDataServiceHelper.loadSingle(IDS.get(0), "bos_user") != null) {
            return;
        }
        // The data used by every test: flt1 (a, Alice Smith, 2026-01-31 18:00), flt2 (a, Bob,
        // 2026-02-01 00:00), flt3 (a, Carol, no birthday), flt4 (b, Dana Carter, 2026-01-01). No
        // email is set.
        SaveServiceHelper.save(new DynamicObject[]{
            user(1, "a", "Alice Smith", "2026-01-31 18:00:00"),
            user(2, "a", "Bob", "2026-02-01 00:00:00"),
            user(3, "a", "Carol", null),
            user(4, "b", "Dana Carter", "2026-01-01 00:00:00")});
    }

    private static DynamicObject user(int n, String username, String name, String birthday) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", IDS.get(n - 1));
        user.set("number", "flt" + n);
        user.set("username", username);
        user.set("name", name);
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form. Carol's null birthday is what
        // birthday EQ '' matches.
        user.set("birthday", birthday == null ? null : Timestamp.valueOf(birthday));
        return user;
    }

    /** The numbers of the test users that the parsed filter keeps. */
    private static Set<String> match(String filter) {
        QFilter[] parsed = FilterUtil.getQFilters("bos_user", filter);
        // The array is copied one slot longer so the id restriction can be appended without
        // changing what the parser returned.
        QFilter[] filters = Arrays.copyOf(parsed, parsed.length + 1);
        filters[parsed.length] = new QFilter("id", "in", IDS);
        return Arrays.stream(BusinessDataServiceHelper.load("bos_user", "number", filters))
            .map(o -> o.getString("number")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> set(String... numbers) {
        return new TreeSet<>(Arrays.asList(numbers));
    }

    @Test
    void groupsJoinTextNumberAndDateConditions() {
        // Trace: username a keeps flt1–flt3. id BT 910002 (greater than) keeps flt3, and birthday
        // LQ '2026-01-31' covers that whole day, so it keeps flt1 at 18:00. This gives {flt1,
        // flt3}.
        assertEquals(set("flt1", "flt3"),
            match("(username EQ 'a') AND ((id BT 910002) OR (birthday LQ '2026-01-31'))"));
        // AND and OR bind equally and are read from left to right
        assertEquals(set("flt1"), match("username EQ 'a' OR username EQ 'b' AND id LT 910002"));
        // Keywords and operators are accepted in lower case. bq is greater-or-equal, so 910004
        // keeps flt4.
        assertEquals(set("flt4"), match("username eq 'b' and id bq 910004"));
    }

    @Test
    void inAndNotInListsOnTextIdsAndDates() {
        assertEquals(set("flt1", "flt3"), match("number IN ('flt1', 'flt3')"));
        assertEquals(set("flt2", "flt4"), match("number NI ('flt1','flt3')"));
        assertEquals(set("flt1", "flt4"), match("id in (910001, 910004)"));
        // A date-only value in an IN list matches its whole day. NI keeps flt3, whose birthday is
        // null.
        assertEquals(set("flt4"), match("birthday IN ('2026-01-01', '2025-12-31')"));
        assertEquals(set("flt1", "flt2", "flt3"), match("birthday NI ('2026-01-01')"));
    }

    @Test
    void containsPrefixAndNotContainsOnText() {
        // Substring search: 'ar' is in Carol and Carter, and 'Ca' starts Carol and Carter but BG
        // keeps only names that begin with it.
        assertEquals(set("flt3", "flt4"), match("name CS 'ar'"));
        assertEquals(set("flt3"), match("name BG 'Ca'"));
        assertEquals(set("flt3", "flt4"), match("name CS 'Ca'"));
        assertEquals(set("flt1", "flt2", "flt3"), match("name NC 'Dana'"));
        // No user has an email, so EQ '' keeps all four and NQ '' keeps none.
        assertEquals(set("flt1", "flt2", "flt3", "flt4"), match("email EQ ''"));
        assertEquals(set(), match("email NQ ''"));
        assertEquals("O'Brien", FilterUtil.getQFilters("bos_user", "name EQ 'O''Brien'")[0].getValue(), "a doubled quote is one quote");
    }

    @Test
    void dateOnlyValuesCoverTheirDayMonthOrYearAndDateTimesAreExact() {
        // A date-only value is a range: the day 2026-01-31 holds 18:00, and the month 2026-01
        // holds flt1 and flt4. A slashed, unpadded date (2026/1/31) is read as the same day.
        assertEquals(set("flt1"), match("birthday EQ '2026-01-31'"));
        assertEquals(set("flt1", "flt4"), match("birthday EQ '2026-01'"));
        assertEquals(set("flt2", "flt3", "flt4"), match("birthday NQ '2026/1/31'"));
        // BT and LT compare against the whole day: after it is flt2, before it is flt4, and BQ (on
        // or after) is flt1 and flt2.
        assertEquals(set("flt2"), match("birthday BT '2026-01-31'"));
        assertEquals(set("flt4"), match("birthday LT '2026-01-31'"));
        assertEquals(set("flt1", "flt2"), match("birthday BQ '2026-01-31'"));
        assertEquals(set("flt1"), match("birthday EQ '2026-01-31 18:00:00'"));
        assertEquals(set(), match("birthday EQ '2026-01-31 18:00:01'"));
        assertEquals(set("flt2"), match("birthday BT '2026-01-31 18:00'"));
        assertEquals(set("flt3"), match("birthday EQ ''"));
    }

    @Test
    void malformedFiltersAndValuesGiveARequestError() {
        // Cases: an unclosed group, an unknown operator, a symbol instead of an operator code, a
        // trailing connector, and two conditions with no connector. Each must fail with the filter
        // in the message and status "400".
        for (String bad : new String[]{"(username EQ 'a'", "username XX 'a'", "username = 'a'",
            "username EQ 'a' AND", "username EQ 'a' name EQ 'b'"}) {
            RestApiException e = assertThrows(RestApiException.class, () -> FilterUtil.getQFilters("bos_user", bad), bad);
            assertTrue(e.getMessage().startsWith("not supported filter: " + bad), e.getMessage());
            assertEquals("400", e.getStatusCode());
        }
        RestApiException date = assertThrows(RestApiException.class,
            () -> FilterUtil.getQFilters("bos_user", "birthday EQ 'soon'"));
        // A value that cannot be read as a date names the field and the value in the error.
        assertTrue(date.getMessage().contains("field:birthday value:soon convert fail"), date.getMessage());
        // A non-numeric value in an IN list on the numeric id field is rejected.
        assertThrows(RestApiException.class, () -> FilterUtil.getQFilters("bos_user", "id IN ('x1')"));
        // An empty group gives no conditions rather than an error.
        assertEquals(0, FilterUtil.getQFilters("bos_user", " ( ) ").length);
    }

    @Test
    void requestFiltersAddSearchAndFieldKeysAndTellEntryFields() {
        // Trace: id BQ 910002 keeps flt2–flt4, username a keeps flt2 and flt3, and search ar keeps
        // flt3 (Carol). The key false shows that no entry field is involved.
        RestApiQueryParam param = query("bos_user", "id BQ 910002", Map.of("search", "ar", "username", "a", "op", "x"));
        Pair<Boolean, QFilter[]> pair = FilterUtil.getQFilters(param);
        assertFalse(pair.getKey());
        QFilter[] filters = Arrays.copyOf(pair.getValue(), pair.getValue().length + 1);
        filters[filters.length - 1] = new QFilter("id", "in", IDS);
        assertEquals(List.of("flt3"), Arrays.stream(BusinessDataServiceHelper.load("bos_user", "number", filters))
            .map(o -> o.getString("number")).collect(Collectors.toList()));
        // a key outside the selected fields is no condition
        assertEquals(2, FilterUtil.getQFilters(param, Set.of("id", "name")).getValue().length);

        // A header text field billno and an entry rows with a decimal qty are registered in the
        // metadata cache so that getKey can be checked against entry fields.
        MainEntityType bill = new MainEntityType("flt_entry_bill");
        EntryType rows = new EntryType("rows");
        rows.addProperty(EntityDefinitions.field("qty", "decimal"));
        EntryProp entry = new EntryProp();
        entry.setName("rows");
        entry.setItemType(rows);
        bill.addProperty(EntityDefinitions.field("billno", "text"));
        bill.addProperty(entry);
        EntityMetadataCache.register(bill);
        // The key is true when any condition touches the entry field, whether written bare (qty)
        // or qualified (rows.qty). A header field whose value is 'rows' gives false.
        assertTrue(FilterUtil.getQFilters(query("flt_entry_bill", "billno EQ 'a' OR qty BT 1", Map.of())).getKey());
        assertTrue(FilterUtil.getQFilters(query("flt_entry_bill", "rows.qty BT 1", Map.of())).getKey());
        assertFalse(FilterUtil.getQFilters(query("flt_entry_bill", "billno EQ 'rows'", Map.of())).getKey());
        EntityMetadataCache.remove("flt_entry_bill");
    }

    private static RestApiQueryParam query(String formId, String filter, Map<String, String> queryString) {
        RestApiQueryParam param = new RestApiQueryParam();
        param.setFormId(formId);
        // The filter goes in the last map, while queryString supplies extra keys such as search.
        param.setRequest(new RestApiRequest("/nocode/v2/app/" + formId, null, queryString, Map.of("filter", filter)));
        return param;
    }
}
