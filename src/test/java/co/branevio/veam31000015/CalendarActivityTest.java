/*
 * Robolectric tests of the saved-timer list. The list takes its order from TIMER_INDEX_ARRAY and
 * each row's text from TIMER_TITLE_n. Before each test three timers are stored. Each test then
 * builds the activity, reads the list's shown texts, and drives edit mode through its visible Edit
 * and Done labels. It checks both the rows and the index list written back to preferences.
 */
package co.branevio.veam31000015;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
	private Context context = RuntimeEnvironment.getApplication();
	private CalendarActivity activity;

	@Before
	public void storeThreeTimers() {
		VeamUtil.setPreferenceString(context, "TIMER_INDEX_ARRAY", "1,2,3");
		VeamUtil.setPreferenceString(context, "TIMER_TITLE_1", "Yoga");
		VeamUtil.setPreferenceString(context, "TIMER_TITLE_2", "Plank");
		VeamUtil.setPreferenceString(context, "TIMER_TITLE_3", "Stretch");
	}

	private ListView list() {
		// Idling first lets pending list updates run, so callers see the rows as they are after
		// the last change.
		Screens.idle(0);
		return Screens.views(activity.getWindow().getDecorView(), ListView.class).get(0);
	}

	private List<String> rows() {
		return Screens.texts(list());
	}

	private void edit(String word) {
		for (TextView view : Screens.views(activity.getWindow().getDecorView(), TextView.class)) {
			// The whole text must match exactly; when no shown view matches, the test fails with
			// the word as its message.
			if (view.getText().toString().equals(word)) {
				view.performClick();
				return;
			}
		}
		fail(word);
	}

	private int icons(int id) {
		// Only the list's shown descendants count, so remove buttons that are hidden outside edit
		// mode are left out.
		return (int) Screens.views(list(), View.class).stream().filter(view -> view.getId() == id).count();
	}

	private void touch(int action, View row) {
		long now = SystemClock.uptimeMillis();
		// A row's top is relative to the list, so the event lands mid-row in the list's own
		// coordinates, which is what the list's dispatchTouchEvent takes.
		list().dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getWidth() / 2, row.getTop() + row.getHeight() / 2, 0));
	}

	@Test
	public void listsEditsAndDeletesTimers() {
		activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		assertEquals(Arrays.asList("Yoga", "Plank", "Stretch"), rows());

		edit("Edit");
		assertEquals(3, icons(SavedTimerAdapter.VIEWID_SAVED_TIMER_REMOVE_BUTTON));
		edit("Done");
		assertEquals(0, icons(SavedTimerAdapter.VIEWID_SAVED_TIMER_REMOVE_BUTTON));

		edit("Edit");
		// Child 1 is the second row, so removing it leaves timers 1 and 3.
		Screens.views(list().getChildAt(1), View.class).stream()
				.filter(view -> view.getId() == SavedTimerAdapter.VIEWID_SAVED_TIMER_REMOVE_BUTTON).findFirst().get().performClick();
		assertEquals(Arrays.asList("Yoga", "Stretch"), rows());
		assertEquals("1,3", VeamUtil.getPreferenceString(context, "TIMER_INDEX_ARRAY"));
	}

	@Test
	public void dragsATimerToAnotherPlace() {
		activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		edit("Edit");
		touch(MotionEvent.ACTION_DOWN, list().getChildAt(0));
		touch(MotionEvent.ACTION_MOVE, list().getChildAt(1));
		// While a row is dragged over it, the target row is hidden.
		assertEquals(View.INVISIBLE, list().getChildAt(1).getVisibility());
		touch(MotionEvent.ACTION_UP, list().getChildAt(1));
		assertEquals(Arrays.asList("Plank", "Yoga", "Stretch"), rows());
		assertEquals(View.VISIBLE, list().getChildAt(1).getVisibility());
		// Dropping the first row on the second swaps them, and the new order is saved as indexes.
		assertEquals("2,1,3", VeamUtil.getPreferenceString(context, "TIMER_INDEX_ARRAY"));
	}

	@Test
	public void listsNothingWithNoTimersStored() {
		// A null value removes the key, so the activity starts with no stored order.
		VeamUtil.setPreferenceString(context, "TIMER_INDEX_ARRAY", null);
		activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		assertEquals(0, list().getCount());
	}
}
