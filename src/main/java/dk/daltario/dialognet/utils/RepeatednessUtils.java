/*
 * Expands calendar nodes that carry a repeat rule (weekly, every two, three or four weeks,
 * monthly, yearly, or none) into concrete occurrences, usually a copied Node whose start date is
 * moved onto the occurrence day. generateRepeatableEvents answers for one day by testing each
 * event against that day. generateRepeatableEventsForYear walks a whole year from a first
 * occurrence found by getFirstOccurenceInYear, then steps by the rule's period. The remaining
 * methods are the day, month and year arithmetic both paths lean on. Both generators may write an
 * end date into input events whose end is null, so callers see their events changed.
 */
package dk.daltario.dialognet.utils;

import dk.daltario.dialognet.data.entity.Node;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Months;
import org.joda.time.Years;

/**
 * All members are static and no state is kept between calls; every Calendar is made per call with
 * the default time zone and locale.
 */
public class RepeatednessUtils
{

   /**
    * Same as the three-argument form with isDay false, so a weekly-type series is not reported on
    * the exact calendar day it starts.
    */
   public static List<Node> generateRepeatableEvents(Date date, List<Node> repeatableEvents)
   {
      return generateRepeatableEvents(date, repeatableEvents, false);
   }

   /**
    * Returns the occurrences that fall on the calendar day of date, one copy per matching event
    * with its start moved to that day. Matches are gathered in a HashSet, so copies equal under
    * Node's equals and hashCode are kept once, and the returned list has no set order. Events with
    * a null start date, or with a repeat value outside the handled ones, are skipped.
    */
   public static List<Node> generateRepeatableEvents(Date date, List<Node> repeatableEvents, boolean isDay)
   {
      Set<Node> result = new HashSet<>();
      // A null or empty list gives an empty list rather than an error.
      if(repeatableEvents == null || repeatableEvents.isEmpty())
         return new ArrayList<>(result);

      Calendar eventCalendar = Calendar.getInstance();
      Calendar dateCalendar = Calendar.getInstance();
      // The target day at midnight; the range checks below compare it with start and end days at
      // midnight, so times of day do not affect them.
      dateCalendar.setTime(DateUtils.setTimeToMidnight(date));
      for(Node event : repeatableEvents)
      {
         if(event.getStartDate() == null)
            continue;
         if("weekly".equals(event.getRepeatedness()) ||
               "every2weeks".equals(event.getRepeatedness()) ||
               "every3weeks".equals(event.getRepeatedness()) ||
               "every4weeks".equals(event.getRepeatedness()))
         {
            // Writes an end one year after the requested date into the caller's event; it bounds
            // the series here and stays on the event afterwards.
            if(event.getEndDate() == null)
               event.setEndDate(addYears(date, 1));
            boolean exist = false;
            eventCalendar.setTime(date);
            // daysBetween ignores order and time of day, so this is the absolute count of calendar
            // days, and a date before the start can pass the modulo test until the range check
            // drops it. Example: start 4 March, requested 18 March gives 14, which matches weekly
            // and every2weeks but not every3weeks.
            int days = daysBetween(eventCalendar.getTime(), event.getStartDate());
            if (days > 0)
            {
               if ("weekly".equals(event.getRepeatedness()))
               {
                  if (days % 7 == 0)
                  {
                     exist = true;
                  }
               }
               else if ("every2weeks".equals(event.getRepeatedness()))
               {
                  if (days % 14 == 0)
                  {
                     exist = true;
                  }
               }
               else if ("every3weeks".equals(event.getRepeatedness()))
               {
                  if (days % 21 == 0)
                  {
                     exist = true;
                  }
               }
               else if ("every4weeks".equals(event.getRepeatedness()))
               {
                  if (days % 28 == 0)
                  {
                     exist = true;
                  }
               }
            }
            // On the start day itself days is 0, which fails the days > 0 test above, so that day
            // counts only when isDay is set.
            if(isDay && days == 0)
            {
               exist = true;
            }
            Date eventStart = DateUtils.setTimeToMidnight(event.getStartDate());
            Date eventFinish = DateUtils.setTimeToMidnight(event.getEndDate());

            // Inclusive on both ends, so the start day and the end day themselves can match.
            if ((exist) && (dateCalendar.getTime().getTime() >= eventStart.getTime()) &&
                          (dateCalendar.getTime().getTime() <= eventFinish.getTime()))
            {
               Node node = new Node(event);
               // Date part from the requested day; hour, minute and second from the original
               // start.
               node.setStartDate(setHoursAndMinutesToOriginal(date, event.getStartDate()));
               result.add(node);
            }
         }
         else if("monthly".equals(event.getRepeatedness()))
         {
            if(event.getEndDate() == null)
               event.setEndDate(addYears(date, 1));
            // eventCalendar keeps the start's time of day, which the occurrence built below
            // carries over.
            eventCalendar.setTime(event.getStartDate());
            Calendar temp = Calendar.getInstance();
            temp.setTime(event.getStartDate());
            // An event starting on the last day of its month, such as 30 April, is treated as
            // recurring on the last day of every month.
            boolean isLastDayInMonth = false;
            if(eventCalendar.get(Calendar.DAY_OF_MONTH) == eventCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
               isLastDayInMonth = true;
            }
            // Whole months from the start day's midnight to the requested date; adding them to the
            // start lands in the requested month. Example: start 15 January 10:00 and requested 15
            // March give 2 and 15 March 10:00, which matches; requested 16 March also gives 2,
            // lands on 15 March and does not match.
            int monthDifference = monthBetween(DateUtils.setTimeToMidnight(event.getStartDate()), date);
            int eventDayOfMonth = eventCalendar.get(Calendar.DAY_OF_MONTH);
            eventCalendar.add(Calendar.MONTH, monthDifference);
            // Calendar.add clamps the day. For a start on the 30th, February fails this test and
            // has no occurrence; an end-of-month event always passes and takes the month's last day.
            if(isLastDayInMonth || eventDayOfMonth <= eventCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
               if(!isLastDayInMonth)
               {
                  eventCalendar.set(Calendar.DAY_OF_MONTH, temp.get(Calendar.DAY_OF_MONTH));
               }
               // A last-day event moves to the last day of the target month: start 30 April,
               // requested 31 May gives one month, add lands on 30 May, and this step moves it to
               // 31 May.
               if(isLastDayInMonth)
               {
                  eventCalendar.set(Calendar.DAY_OF_MONTH, eventCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
               }
               // The computed day must equal the requested day, and the requested day must lie
               // within the start and end days inclusive.
               if((DateUtils.setTimeToMidnight(eventCalendar.getTime()).compareTo(DateUtils.setTimeToMidnight(date)) == 0) &&
                  (DateUtils.setTimeToMidnight(dateCalendar.getTime()).getTime() >= DateUtils.setTimeToMidnight(event.getStartDate()).getTime()) &&
                  (DateUtils.setTimeToMidnight(dateCalendar.getTime()).getTime() <= DateUtils.setTimeToMidnight(event.getEndDate()).getTime()))
               {
                  Node node = new Node(event);
                  node.setStartDate(setHoursAndMinutesToOriginal(eventCalendar.getTime(), event.getStartDate()));
                  result.add(node);
               }
            }
         }
         else if("yearly".equals(event.getRepeatedness()))
         {
            if(event.getEndDate() == null)
               event.setEndDate(addYears(date, 1));
            eventCalendar.setTime(DateUtils.setTimeToMidnight(event.getStartDate()));
            // Whole years from the start day to the requested date, added back so the occurrence
            // lands in the requested year; 10 May 2020 with 10 May 2023 gives 3 and matches, while
            // 11 May 2023 also gives 3 and does not.
            int yearsBetween = yearsBetween(eventCalendar.getTime(), date);
            eventCalendar.setTime(addYears(eventCalendar.getTime(), yearsBetween));
            if((DateUtils.setTimeToMidnight(eventCalendar.getTime()).equals(DateUtils.setTimeToMidnight(date))) &&
               (DateUtils.setTimeToMidnight(event.getStartDate()).getTime() <= DateUtils.setTimeToMidnight(date).getTime()) &&
               (DateUtils.setTimeToMidnight(event.getEndDate()).getTime() >= DateUtils.setTimeToMidnight(date).getTime()))
            {
               Node node = new Node(event);
               node.setStartDate(setHoursAndMinutesToOriginal(eventCalendar.getTime(), event.getStartDate()));
               result.add(node);
            }
         }
         else if(event.getRepeatedness() == null || event.getRepeatedness().equals("") ||
               event.getRepeatedness().equals("none") || event.getRepeatedness().equals("not_repeatable"))
         {
            // A one-off with no end is taken to last until the end of its start day, and this end
            // is written into the caller's event.
            if(event.getEndDate() == null)
               event.setEndDate(DateUtils.setTimeToEndOfTheDay(event.getStartDate()));

            // Matches every day from the start day to the end day, so a multi-day one-off appears
            // on each of them.
            if ((DateUtils.setTimeToMidnight(event.getStartDate()).getTime() <= dateCalendar.getTime().getTime()) &&
                    (DateUtils.setTimeToMidnight(event.getEndDate()).getTime() >= dateCalendar.getTime().getTime()))
            {
               Node node = new Node(event);
               node.setStartDate(DateUtils.composeDateTime(event.getStartDate(), dateCalendar.getTime()));
               result.add(node);
            }
         }
      }
      return new ArrayList<>(result);
   }

   /**
    * Returns newDate's calendar day with the hour, minute and second of originalDate; milliseconds
    * stay those of newDate, and both are read in the default time zone.
    */
   public static Date setHoursAndMinutesToOriginal(Date newDate, Date originalDate)
   {
      Calendar newCalendar = Calendar.getInstance();
      newCalendar.setTime(newDate);
      Calendar originalCalendar = Calendar.getInstance();
      originalCalendar.setTime(originalDate);

      newCalendar.set(Calendar.HOUR_OF_DAY, originalCalendar.get(Calendar.HOUR_OF_DAY));
      newCalendar.set(Calendar.MINUTE, originalCalendar.get(Calendar.MINUTE));
      newCalendar.set(Calendar.SECOND, originalCalendar.get(Calendar.SECOND));

      return newCalendar.getTime();
   }

   /**
    * @param start      Дата от
    * @param end        Дата до
    * @return Количетство дней между start и end
    */
   public static int daysBetween(Date start, Date end)
   {
      // Orders the two dates so the count is the same whichever comes first and is never negative.
      Calendar earlier = Calendar.getInstance();
      Calendar later = Calendar.getInstance();
      if(start.compareTo(end) < 0)
      {
         earlier.setTime(start);
         later.setTime(end);
      }
      else
      {
         earlier.setTime(end);
         later.setTime(start);
      }
      // Counts calendar days, not elapsed 24-hour spans, because day-of-year fields are compared:
      // 23:00 on one day to 01:00 the next gives 1.
      int i = 0;
      // Jumps 365 days per year of gap until the years agree; a leap day can leave earlier one day
      // short of the target year, so the loop may run again. Example: 1 January 2020 to 1 January
      // 2021 lands first on 31 December 2020, then on 31 December 2021, with i at 730.
      while (earlier.get(Calendar.YEAR) != later.get(Calendar.YEAR))
      {
         int y = (later.get(Calendar.YEAR) - earlier.get(Calendar.YEAR))*365;
         i = i + y;
         earlier.add(Calendar.DAY_OF_YEAR, y );
      }
      // The remaining gap inside one year, negative when the year jumps went past later;
      // continuing the example, 1 minus 365 gives -364 and a total of 366.
      if(earlier.get(Calendar.DAY_OF_YEAR) != later.get(Calendar.DAY_OF_YEAR))
      {
         int d = later.get(Calendar.DAY_OF_YEAR) - earlier.get(Calendar.DAY_OF_YEAR);
         i = i + d;
         earlier.add(Calendar.DAY_OF_YEAR, d );
      }
      return i;
   }

   /**
    * @param start      Дата от
    * @param end        Дата до
    *
    * @return Количетство месяцев между start и end
    */
   public static final int monthBetween(Date start, Date end)
   {
      // Joda counts whole months only and gives a negative number when end is before start; both
      // dates are read in the default time zone.
      DateTime startDateTime = new DateTime(start);
      DateTime endDateTime = new DateTime(end);
      Months months = Months.monthsBetween(startDateTime, endDateTime);

      return months.getMonths();
   }

   /**
    * @param start      Дата от
    * @param end        Дата до
    *
    * @return Количетство лет между start и end
    */
   public static int yearsBetween(Date start, Date end)
   {
      // Like monthBetween but in whole years, so 31 December 2020 to 1 January 2021 gives 0.
      DateTime startDateTime = new DateTime(start);
      DateTime endDateTime = new DateTime(end);
      Years years = Years.yearsBetween(startDateTime, endDateTime);

      return years.getYears();
   }

   /**
    * Метод для нахождения абсолютной разность в количестве лет между двумя датами.
    * Не нужно путать с <code>yearsBetween(Date start, Date end)</code>
    *
    * @param start      Дата от
    * @param end        Дата до
    *
    * @return Количетство лет между start и end
    */
   public static int yearsBetweenPure(Date start, Date end)
   {
      // Compares only the year fields, so 31 December 2020 and 1 January 2021 give 1 where
      // yearsBetween gives 0.
      Calendar startCalendar = Calendar.getInstance();
      startCalendar.setTime(start);
      Calendar endCalendar = Calendar.getInstance();
      endCalendar.setTime(end);

      return Math.abs(endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR));
   }

   /**
    * Joda moves 29 February to 28 February when the target year has no leap day.
    */
   public static Date addYears(Date date, int years)
   {
      DateTime dateTime = new DateTime(date);

      return dateTime.plusYears(years).toDate();
   }

   /**
    * year is an offset from the current year, not a calendar year: 0 means this year and 1 next
    * year. Returns every occurrence inside that year, grouped in the order the events are given,
    * without removing duplicates.
    */
   public static List<Node> generateRepeatableEventsForYear(int year, List<Node> repeatableEvents)
   {
      List<Node> generatedNodes = new ArrayList<>();
      Calendar dateCalendar = Calendar.getInstance();
      // Shifts today by the offset only to read the target year number.
      dateCalendar.add(Calendar.YEAR, year);
      Calendar startCalendar = new GregorianCalendar();
      Calendar finishCalendar = new GregorianCalendar();
      int specifiedYear = dateCalendar.get(Calendar.YEAR);
      // The window runs from 1 January 00:00 to 31 December 23:59; startCalendar is cleared first
      // so its seconds and milliseconds are zero.
      startCalendar.clear();
      startCalendar.set(specifiedYear, 0, 1, 0, 0);
      startCalendar.set(Calendar.DAY_OF_YEAR, 1);
      finishCalendar.set(specifiedYear, 11, 31, 23, 59);

      for(Node event : repeatableEvents)
      {
         boolean isEventFit;
         boolean isStartFit;
         boolean isEndFit;

         // An event is considered when it has a start and either starts before the window ends or
         // ends after it begins; events wholly outside the year then get null from
         // getFirstOccurenceInYear.
         isEventFit = event.getStartDate() != null;
         isStartFit = event.getStartDate() != null && event.getStartDate().getTime() < finishCalendar.getTimeInMillis();
         isEndFit = event.getEndDate() != null && event.getEndDate().getTime() > startCalendar.getTimeInMillis();

         if(isEventFit && (isStartFit || isEndFit))
         {
            Date firstOccurence = getFirstOccurenceInYear(event, startCalendar, finishCalendar);
            if (firstOccurence != null)
            {
               if(("weekly".equals(event.getRepeatedness()) ||
                  "every2weeks".equals(event.getRepeatedness()) ||
                  "every3weeks".equals(event.getRepeatedness()) ||
                  "every4weeks".equals(event.getRepeatedness())))
               {
                  int modificator = getWeekModificator(event);
                  // Steps are calendar days, so the clock time stays across a daylight-saving change.
                  Calendar cal = new GregorianCalendar();
                  cal.setTime(firstOccurence);
                  // Each step adds the period in days to the previous occurrence; the loop stops
                  // at the window's end or at the first occurrence past the event's end date.
                  for(; cal.getTimeInMillis() <= finishCalendar.getTimeInMillis(); cal.add(Calendar.DAY_OF_YEAR, modificator))
                  {
                     Date occurenceDate = cal.getTime();
                     if(event.getEndDate() != null && occurenceDate.getTime() > event.getEndDate().getTime())
                        break;
                     Node node = new Node(event);
                     node.setStartDate(occurenceDate);
                     generatedNodes.add(node);
                  }
               }

               else if("monthly".equals(event.getRepeatedness()))
               {
                  Calendar cal = new GregorianCalendar();
                  cal.setTime(firstOccurence);
                  int months = 0;
                  // Each month is counted from the first occurrence, so a clamped day does not
                  // carry on. 31 Jan, then 28 Feb, then 31 Mar.
                  while(cal.getTimeInMillis() <= finishCalendar.getTimeInMillis())
                  {
                     Node node = new Node(event);
                     node.setStartDate(cal.getTime());

                     cal.getTime();
                     // An occurrence later than the end date stops the series, and the node built
                     // above for it is discarded.
                     if(event.getEndDate() != null && cal.getTimeInMillis() > event.getEndDate().getTime())
                        break;

                     generatedNodes.add(node);
                     cal.setTime(firstOccurence);
                     cal.add(Calendar.MONTH, ++months);
                  }
               }
               else if("yearly".equals(event.getRepeatedness()))
               {
                  // getFirstOccurenceInYear already placed the yearly date in this year, so one
                  // node is added.
                  Node node = new Node(event);
                  node.setStartDate(firstOccurence);

                  generatedNodes.add(node);
               }
               else if(event.getRepeatedness() == null || event.getRepeatedness().equals("") || event.getRepeatedness().equals("none") || event.getRepeatedness().equals("not_repeatable"))
               {
                  // As in the per-day method, a missing end becomes the end of the start day and
                  // is written into the caller's event.
                  if (event.getEndDate() == null)
                     event.setEndDate(DateUtils.setTimeToEndOfTheDay(event.getStartDate()));

                  if ((event.getStartDate() != null) && (event.getEndDate() != null))
                  {
                     Calendar nodeStartDate = Calendar.getInstance();
                     Calendar startCal = Calendar.getInstance();
                     startCal.setTime(firstOccurence);
                     Calendar endCal   = Calendar.getInstance();
                     endCal.setTime(event.getEndDate());
                     // Only whole days are compared from here on.
                     startCal = DateUtils.setTimeToMidnight(startCal);
                     endCal = DateUtils.setTimeToMidnight(endCal);
                     // A one-off that fits in a single day, or whose first occurrence is past its
                     // end day, is added as the original event, not a copy, with its own start
                     // date.
                     if((startCal.getTimeInMillis() == endCal.getTimeInMillis()) ||
                             (startCal.getTimeInMillis() > endCal.getTimeInMillis()))
                     {
                        generatedNodes.add(event);
                     }
                     else
                     {
                        // One node per day of a multi-day event that falls inside the year
                        while ((startCal.getTimeInMillis() <= endCal.getTimeInMillis()) && (startCal.getTimeInMillis() <= finishCalendar.getTimeInMillis()))
                        {
                           if (startCal.getTimeInMillis() >= startCalendar.getTimeInMillis())
                           {
                              Node node = new Node(event);
                              // Each copy keeps the event's start hour and minute on the day being
                              // walked.
                              nodeStartDate.setTime(event.getStartDate());
                              nodeStartDate.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
                              nodeStartDate.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
                              nodeStartDate.set(Calendar.DAY_OF_YEAR, startCal.get(Calendar.DAY_OF_YEAR));
                              node.setStartDate(nodeStartDate.getTime());

                              generatedNodes.add(node);
                           }
                           startCal.add(Calendar.DATE, 1);
                        }
                     }
                  }
                  else
                  {
                     generatedNodes.add(event);
                  }
               }
            }
         }
      }
      return generatedNodes;
   }

   /**
    * Maps the weekly kinds to their period in days; any other value, weekly included, gives 7.
    */
   private static int getWeekModificator(Node event)
   {
      int modificator = 7;
      if ("every2weeks".equals(event.getRepeatedness()))
         modificator = 14;
      else if ("every3weeks".equals(event.getRepeatedness()))
         modificator = 21;
      else if ("every4weeks".equals(event.getRepeatedness()))
         modificator = 28;
      return modificator;
   }

   /**
    * Finds the first occurrence of event inside the window, or null when there is none. An event
    * starting strictly inside the window uses its own start; one that began earlier is projected
    * into the window by its rule. Returns null when the event ends before the window, starts after
    * it, or has an unhandled repeat value.
    */
   private static Date getFirstOccurenceInYear(Node event, Calendar startCalendar, Calendar finishCalendar)
   {
      Date date;
      if(event.getEndDate() != null && event.getEndDate().getTime() < startCalendar.getTimeInMillis())
      {
         date = null;
      }
      else if(event.getStartDate() != null && event.getStartDate().getTime() > finishCalendar.getTimeInMillis())
      {
         date = null;
      }
      else if(event.getStartDate().getTime() < finishCalendar.getTimeInMillis() && event.getStartDate().getTime() > startCalendar.getTimeInMillis())
      {
         date = event.getStartDate();
      }

      else if("yearly".equals(event.getRepeatedness()))
      {
         Calendar cal = new GregorianCalendar();
         cal.setTime(event.getStartDate());
         // Same month, day and time in the window's year; GregorianCalendar is lenient, so 29
         // February becomes 1 March in a non-leap year.
         cal.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
         if(event.getEndDate() != null)
         {
            date = cal.getTimeInMillis() <= event.getEndDate().getTime() ? cal.getTime() : null;
         }
         else
         {
            date = cal.getTime();
         }
      }
      else if("monthly".equals(event.getRepeatedness()))
      {
         Calendar cal = new GregorianCalendar();
         cal.setTime(event.getStartDate());
         // The window starts in January, so a monthly event is placed on its own day in January:
         // 15 June 2022 with a 2024 window gives 15 January 2024.
         cal.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
         cal.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
         if(event.getEndDate() != null)
         {
            date = cal.getTimeInMillis() <= event.getEndDate().getTime() ? cal.getTime() : null;
         }
         else
         {
            date = cal.getTime();
         }
      }

      else if(("weekly".equals(event.getRepeatedness()) ||
               "every2weeks".equals(event.getRepeatedness()) ||
               "every3weeks".equals(event.getRepeatedness()) ||
               "every4weeks".equals(event.getRepeatedness())))
      {
         int modificator = getWeekModificator(event);

         // Whole periods between the start and the window's start, counted in fixed 24-hour days.
         // Example: every2weeks from 18 December 2023 10:00 with a 2024 window: the gap is 13 days
         // 14 hours, which is 0 periods, so cal stays before 1 January and one more period gives 1
         // January 2024 10:00.
         long differenceTime = startCalendar.getTimeInMillis() - event.getStartDate().getTime();
         int quantityOfPreOccurence = (int) (differenceTime / (modificator * 24l * 60l * 60l * 1000l));
         Calendar cal = new GregorianCalendar();
         cal.setTime(event.getStartDate());
         cal.add(Calendar.DAY_OF_YEAR, modificator * quantityOfPreOccurence);
        //  Дата начала слота позже начала отчетного периода - берем её
         if (cal.getTimeInMillis() >= startCalendar.getTimeInMillis())
         {
            date = cal.getTime();
         }
         else
         {
            // иначе получаем следующий повторения в периоде
            cal.add(Calendar.DAY_OF_YEAR, modificator);
            date = cal.getTime();
         }
      }
      else if(event.getRepeatedness() == null || event.getRepeatedness().equals("") || event.getRepeatedness().equals("none") || event.getRepeatedness().equals("not_repeatable"))
      {
         // A one-off with no end, starting at or after the window's start, or ending at or before
         // it has no projected occurrence.
         if ((event.getRepeatedness() != null && !event.getRepeatedness().equals("") &&
                 !event.getRepeatedness().equals("none") &&
                 !event.getRepeatedness().equals("not_repeatable")) ||
                 (event.getEndDate() == null) ||
                 (event.getStartDate().getTime() >= startCalendar.getTimeInMillis()) ||
                 (event.getEndDate().getTime() <= startCalendar.getTimeInMillis()))
         {
            date = null;
         }
         else
         {
            // An ongoing one-off that began before the year is placed on 1 January at its original
            // time of day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(event.getStartDate());
            cal.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
            date = cal.getTime();
         }

      }
      else
      {
         date = null;
      }
      return date;
   }
}
