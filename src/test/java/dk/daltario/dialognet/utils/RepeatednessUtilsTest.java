/*
 * Checks how RepeatednessUtils expands an event into dated occurrences, both for one day
 * (generateRepeatableEvents) and for a whole year (generateRepeatableEventsForYear). at builds a
 * local date with 1-based months. event builds a docEvent node with a repeat kind, a start and an
 * end. on keeps only the start times generated for one day. The repeat kinds covered are weekly,
 * every 2, 3 and 4 weeks, monthly and yearly, plus "none", "" and null for one-off events that may
 * span days. The year checks are relative to the current year, so they hold whenever they run.
 */
package dk.daltario.dialognet.utils;

import dk.daltario.dialognet.data.entity.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RepeatednessUtilsTest {

    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() drops the seconds and milliseconds that getInstance takes from the current time,
        // so equal arguments give equal Dates. The month is shifted because Calendar months start
        // at 0.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    private static Date day(int year, int month, int day) {
        return at(year, month, day, 0, 0);
    }

    private static Node event(String repeat, Date start, Date end) {
        Node event = new Node();
        event.setId(1L);
        event.setType("docEvent");
        event.setRepeatedness(repeat);
        event.setStartDate(start);
        event.setEndDate(end);
        return event;
    }

    /** The start times of the event's occurrences on that day. */
    private static List<Date> on(Date day, Node event, boolean isDay) {
        List<Date> starts = new ArrayList<Date>();
        // A single-element list means the result holds only this event's occurrences.
        for (Node node : RepeatednessUtils.generateRepeatableEvents(day, Collections.singletonList(event), isDay)) {
            starts.add(node.getStartDate());
        }
        return starts;
    }

    private static List<Date> on(Date day, Node event) {
        return on(day, event, false);
    }

    private static final List<Date> NONE = Collections.emptyList();

    @Test
    public void weeklyAndEveryNWeeksEventsOccurOnTheirWeekdaysFromStartToEnd() {
        Node weekly = event("weekly", at(2024, 1, 1, 10, 0), null);
        // 1 January 2024 is a Monday and 15 January is 14 days later, so the occurrence lands
        // there at the event's own 10:00.
        assertEquals(Arrays.asList(at(2024, 1, 15, 10, 0)), on(day(2024, 1, 15), weekly));
        // Expanding the event fills in an end date on the node passed in when it had none.
        assertNotNull(weekly.getEndDate());
        assertEquals(NONE, on(day(2024, 1, 16), weekly));
        assertEquals(NONE, on(day(2023, 12, 25), weekly));
        // On the start day itself, the non-day call gives nothing. With isDay true, it gives the
        // start, as the next check shows.
        assertEquals(NONE, on(day(2024, 1, 1), weekly));
        assertEquals(Arrays.asList(at(2024, 1, 1, 10, 0)), on(day(2024, 1, 1), weekly, true));
        // across a leap year's end: 371 days
        assertEquals(Arrays.asList(at(2025, 1, 6, 10, 0)), on(day(2025, 1, 6), event("weekly", at(2024, 1, 1, 10, 0), null)));
        // The end date of 10 January comes before 15 January, so no occurrence follows it.
        assertEquals(NONE, on(day(2024, 1, 15), event("weekly", at(2024, 1, 1, 10, 0), day(2024, 1, 10))));

        // Fortnightly from 1 January: 15 January is 14 days on and a match, while 8 January is
        // only 7 days on. Three-weekly: 22 January is 21 days on, while 15 January is 14.
        // Four-weekly: 29 January is 28 days on, while 22 January is 21.
        assertEquals(1, on(day(2024, 1, 15), event("every2weeks", at(2024, 1, 1, 10, 0), null)).size());
        assertEquals(NONE, on(day(2024, 1, 8), event("every2weeks", at(2024, 1, 1, 10, 0), null)));
        assertEquals(1, on(day(2024, 1, 22), event("every3weeks", at(2024, 1, 1, 10, 0), null)).size());
        assertEquals(NONE, on(day(2024, 1, 15), event("every3weeks", at(2024, 1, 1, 10, 0), null)));
        assertEquals(1, on(day(2024, 1, 29), event("every4weeks", at(2024, 1, 1, 10, 0), null)).size());
        assertEquals(NONE, on(day(2024, 1, 22), event("every4weeks", at(2024, 1, 1, 10, 0), null)));
    }

    @Test
    public void monthlyEventsKeepTheirDayOrTheMonthsEndAndYearlyOnesTheirDate() {
        Node monthly = event("monthly", at(2024, 1, 15, 10, 0), null);
        assertEquals(Arrays.asList(at(2024, 3, 15, 10, 0)), on(day(2024, 3, 15), monthly));
        assertEquals(NONE, on(day(2024, 3, 16), monthly));
        assertEquals(NONE, on(day(2023, 12, 15), monthly));
        // A start on 30 April, the last day of its month, recurs on 31 May rather than 30 May, so
        // the month's end is kept.
        Node monthsEnd = event("monthly", at(2024, 4, 30, 10, 0), null);
        assertEquals(Arrays.asList(at(2024, 5, 31, 10, 0)), on(day(2024, 5, 31), monthsEnd));
        assertEquals(NONE, on(day(2024, 5, 30), monthsEnd));
        // A start on 31 January still recurs in April, on the 30th, the last day April has.
        assertEquals(Arrays.asList(at(2024, 4, 30, 10, 0)), on(day(2024, 4, 30), event("monthly", at(2024, 1, 31, 10, 0), null)));

        Node yearly = event("yearly", at(2020, 6, 10, 9, 0), null);
        assertEquals(Arrays.asList(at(2024, 6, 10, 9, 0)), on(day(2024, 6, 10), yearly));
        assertEquals(NONE, on(day(2024, 6, 11), yearly));
        assertEquals(NONE, on(day(2019, 6, 10), yearly));
        // An end date of 1 January 2022 stops the yearly event before 2024.
        assertEquals(NONE, on(day(2024, 6, 10), event("yearly", at(2020, 6, 10, 9, 0), day(2022, 1, 1))));
    }

    @Test
    public void aSingleEventOccursOnEachDayFromItsStartToItsEnd() {
        // This span runs from 22:00 on 10 January to 08:00 on 12 January. Each day it touches gets
        // one occurrence at the start's clock time, such as 22:00 on 11 January.
        Node span = event("none", at(2024, 1, 10, 22, 0), at(2024, 1, 12, 8, 0));
        assertEquals(NONE, on(day(2024, 1, 9), span));
        assertEquals(Arrays.asList(at(2024, 1, 10, 22, 0)), on(day(2024, 1, 10), span));
        assertEquals(Arrays.asList(at(2024, 1, 11, 22, 0)), on(day(2024, 1, 11), span));
        assertEquals(1, on(day(2024, 1, 12), span).size());
        assertEquals(NONE, on(day(2024, 1, 13), span));

        // An empty repeat kind with no end occurs only on its start day.
        Node oneDay = event("", at(2024, 1, 10, 14, 0), null);
        assertEquals(1, on(day(2024, 1, 10), oneDay).size());
        assertEquals(NONE, on(day(2024, 1, 11), oneDay));
    }

    @Test
    public void aYearsOccurrencesStartFromTheEventsFirstDateInThatYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Argument 0 means the current year and 1 the next, as the expected years show.
        List<Node> yearly = RepeatednessUtils.generateRepeatableEventsForYear(0,
                Collections.singletonList(event("yearly", at(year - 4, 6, 10, 9, 0), null)));
        assertEquals(1, yearly.size());
        assertEquals(at(year, 6, 10, 9, 0), yearly.get(0).getStartDate());

        List<Node> monthly = RepeatednessUtils.generateRepeatableEventsForYear(1,
                Collections.singletonList(event("monthly", at(year - 2, 3, 15, 10, 0), null)));
        // The 12 monthly occurrences come in month order, one on the 15th of each month.
        assertEquals(12, monthly.size());
        for (int month = 1; month <= 12; month++) {
            assertEquals(at(year + 1, month, 15, 10, 0), monthly.get(month - 1).getStartDate());
        }

        Date start = at(year - 3, 1, 6, 10, 0);
        List<Node> fortnightly = RepeatednessUtils.generateRepeatableEventsForYear(0,
                Collections.singletonList(event("every2weeks", start, null)));
        // A year of 365 days is 26 fortnights plus one day. If the first occurrence falls on 1
        // January, 1 + 14 × 26 = day 365 is still in the year, giving 27.
        assertTrue(fortnightly.size() == 26 || fortnightly.size() == 27);
        Calendar first = Calendar.getInstance();
        first.setTime(fortnightly.get(0).getStartDate());
        assertEquals(year, first.get(Calendar.YEAR));
        assertTrue(first.get(Calendar.DAY_OF_YEAR) <= 14);
        // The first occurrence lies within the year's first 14 days and a whole number of
        // fortnights from the original start, so the phase carries across years.
        assertEquals(0, RepeatednessUtils.daysBetween(start, first.getTime()) % 14);

        List<Node> span = RepeatednessUtils.generateRepeatableEventsForYear(0,
                Collections.singletonList(event("none", at(year, 3, 10, 18, 0), at(year, 3, 12, 12, 0))));
        // The span from 10 to 12 March gives one occurrence per day, the middle one on 11 March at
        // the start's 18:00.
        assertEquals(3, span.size());
        assertEquals(at(year, 3, 11, 18, 0), span.get(1).getStartDate());
    }

    @Test
    public void aYearsOccurrencesKeepTheirDayAndClockTime() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<Node> monthsEnd = RepeatednessUtils.generateRepeatableEventsForYear(1,
                Collections.singletonList(event("monthly", at(year - 2, 1, 31, 10, 0), null)));
        assertEquals(12, monthsEnd.size());
        // The third occurrence is 31 March, so a short February does not pull later months down to
        // its last day.
        assertEquals(at(year + 1, 3, 31, 10, 0), monthsEnd.get(2).getStartDate());

        // from midnight on 1 January, on through summer time
        List<Node> weekly = RepeatednessUtils.generateRepeatableEventsForYear(0,
                Collections.singletonList(event("weekly", at(year, 1, 1, 0, 0), null)));
        assertEquals(at(year, 1, 1, 0, 0), weekly.get(0).getStartDate());
        Calendar occurrence = Calendar.getInstance();
        for (Node node : weekly) {
            occurrence.setTime(node.getStartDate());
            assertEquals(node.getStartDate().toString(), 0, occurrence.get(Calendar.HOUR_OF_DAY));
        }
    }

    @Test
    public void anEventWithNoRepeatKindIsASingleEventInTheYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<Node> single = RepeatednessUtils.generateRepeatableEventsForYear(0,
                Collections.singletonList(event(null, at(year, 5, 4, 12, 0), null)));
        assertEquals(1, single.size());
        assertEquals(at(year, 5, 4, 12, 0), single.get(0).getStartDate());

        List<Node> newYear = RepeatednessUtils.generateRepeatableEventsForYear(0,
                Collections.singletonList(event(null, at(year - 1, 12, 30, 18, 0), at(year, 1, 2, 12, 0))));
        assertEquals(2, newYear.size());
    }
}
