/*
 * Checks the meal plan opened from the "Madplan" item. Its header must show the Danish week number
 * with the month and year. The week strip must list Monday to Sunday with day numbers computed
 * from today. Today's first meal must match LUNCH by weekday, and tapping Sunday must list that
 * day's two meals. The test also opens a meal's detail, titled "Frokost". It reuses the date
 * helpers and pager-page lookup from CalendarFragmentTest.
 */
package dk.daltario.dialognet.ui.fragment;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.DA;
import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.day;
import static dk.daltario.dialognet.ui.fragment.CalendarFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MealPlanFragmentTest extends JobTest {
    /**
     * Expected first meal for each day, Monday first, indexed by the Monday-based weekday computed
     * in the test.
     */
    private static final String[] LUNCH = {"Rugbrød med æg", "Smørrebrød med sild", "Tarteletter med høns i asparges",
            "Rullepølse og leverpostej", "Pariserbøf", "Pandekager", "Æbleskiver"};

    /** The texts of the meals the shown day lists. */
    private List<String> meals() {
        // Reads the list on the pager page currently on screen; node texts are compared with their
        // HTML paragraph tags.
        ListView list = (ListView) page(phone.find("infinite_viewpager")).findViewById(R.id.list);
        List<String> meals = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            meals.add(((Node) list.getItemAtPosition(i)).getText());
        }
        return meals;
    }

    @Test
    public void aWeekCalendarOpensTheMealPlanMondayToSundayWithEachDaysMeals() {
        loginAsStaff();
        String screen = run("tap Madplan");
        assertEquals(MealPlanFragment.class, ((android.support.v4.app.FragmentActivity) current())
                .getSupportFragmentManager().findFragmentByTag("BaseFragment").getClass());
        Calendar now = Calendar.getInstance(DA);
        // The week number comes from a Danish-locale Calendar, which matches the app's header
        // number.
        assertTrue(screen, screen.contains("[date] TextView: UGE " + now.get(Calendar.WEEK_OF_YEAR) + ", "
                + new SimpleDateFormat("MMMM yyyy", DA).format(now.getTime()).toUpperCase()));

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 5 modulo 7 gives Monday=0
        // through Sunday=6; Wednesday, for example, gives (4+5)%7 = 2.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        ViewGroup strip = (ViewGroup) phone.find("weekItems");
        List<String> days = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(((TextView) strip.getChildAt(i).findViewById(R.id.week_date)).getText() + " "
                    + ((TextView) strip.getChildAt(i).findViewById(R.id.month_date)).getText());
            // The i-th strip cell is this week's day i, i.e. today shifted by i - today days. If
            // today is Wednesday (2), i=0 gives day(-2), this Monday.
            expected.add(new String[]{"man", "tirs", "ons", "tors", "fre", "lør", "søn"}[i] + " "
                    + new SimpleDateFormat("dd", DA).format(new Date(day(i - today))));
        }
        assertEquals(expected, days);
        assertEquals("<p>" + LUNCH[today] + "</p>", meals().get(0));

        // Clicking Sunday's cell switches the pager to Sunday, which lists two meals.
        strip.getChildAt(6).findViewById(R.id.week_item_layout).performClick();
        run("show");
        assertEquals(Arrays.asList("<p>Æbleskiver</p>", "<p>Flæskesteg med rødkål</p>"), meals());

        ListView list = (ListView) page(phone.find("infinite_viewpager")).findViewById(R.id.list);
        // Clicking the first meal in the visible list opens its detail titled "Frokost".
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(run("show").contains("[nav_bar_title] TextView: Frokost"));
    }
}
