/*
 * Keeps the saved timers in a list whose order is the stored timer index array, which is read and
 * written through VeamUtil. The top-left label toggles edit mode in SavedTimerAdapter, and in that
 * mode list touches go through onTouch. Each change copies the stored array into a list, edits it,
 * stores it back and calls notifyDataSetChanged so the rows are drawn again from the stored order.
 */
package co.branevio.veam31000015;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tab 2: the saved timers, listed by SavedTimerAdapter. Edit mode shows the delete and move icons;
 * a timer is deleted from its icon, or dragged to another place in the order.
 */
public class CalendarActivity extends VeamActivity implements View.OnTouchListener {
	private ListView timerListView;
	private SavedTimerAdapter savedTimerAdapter;
	private TextView editTextView;
	// Position of the timer being dragged.
	private int draggedPosition = AdapterView.INVALID_POSITION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		pageName = "Calendar";

		addBaseBackground(rootLayout);
		// addTab shrinks viewHeight by the tab bar's height, so it must run before addMainView and
		// the list sizing below read viewHeight.
		addTab(rootLayout, 2, true);

		RelativeLayout mainView = addMainView(rootLayout, 0);

		timerListView = new ListView(this);
		timerListView.setBackgroundColor(Color.TRANSPARENT);
		timerListView.setCacheColorHint(Color.TRANSPARENT);
		timerListView.setDivider(null);
		timerListView.setOnTouchListener(this);
		RelativeLayout.LayoutParams layoutParams = createParam(deviceWidth, viewHeight - topBarHeight);
		layoutParams.setMargins(0, topBarHeight, 0, 0);
		mainView.addView(timerListView, layoutParams);

		savedTimerAdapter = new SavedTimerAdapter(this, deviceWidth, topBarHeight, scaledDensity);
		timerListView.setAdapter(savedTimerAdapter);

		addTopBar(mainView, "Calendar", false, true);

		editTextView = new TextView(this);
		editTextView.setText("Edit");
		editTextView.setTextColor(Color.WHITE);
		editTextView.setGravity(Gravity.CENTER);
		// setTextSize takes sp, so dividing by scaledDensity makes the text 4% of the width in
		// pixels: 1080 px at density 3 gives 14.4 sp, or 43.2 px.
		editTextView.setTextSize(deviceWidth * 4.0f / 100.0f / scaledDensity);
		editTextView.setOnClickListener(this);
		mainView.addView(editTextView, createParam(deviceWidth * 20 / 100, topBarHeight));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == editTextView) {
			savedTimerAdapter.setEditMode(!savedTimerAdapter.isEditMode());
			editTextView.setText(savedTimerAdapter.isEditMode() ? "Done" : "Edit");
			savedTimerAdapter.notifyDataSetChanged();
		} else if (v.getId() == SavedTimerAdapter.VIEWID_SAVED_TIMER_REMOVE_BUTTON) {
			List<String> timerIndexes = getTimerIndexes();
			// intValue() selects List.remove(int), so the entry at the row position held in the
			// tag is removed, rather than a search for an Integer object.
			timerIndexes.remove(((Integer) v.getTag()).intValue());
			VeamUtil.setTimerIndexArray(this, timerIndexes);
			savedTimerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * In edit mode a press on a row picks its timer up and hides its row; each row it passes takes
	 * its place in the stored order, and the release shows it again.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Outside edit mode, returning false leaves every touch to the list's usual handling.
		if (!savedTimerAdapter.isEditMode()) {
			return false;
		}
		int position = timerListView.pointToPosition((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			draggedPosition = position;
			if (position != AdapterView.INVALID_POSITION) {
				savedTimerAdapter.setInvisibleItemId(savedTimerAdapter.getItemId(position));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (draggedPosition != AdapterView.INVALID_POSITION && position != AdapterView.INVALID_POSITION && position != draggedPosition) {
				List<String> timerIndexes = getTimerIndexes();
				// Moves the dragged entry one row at a time: with [a, b, c], dragging from 0 over
				// row 1 removes a and inserts it at 1, giving [b, a, c], and the drag continues
				// from 1.
				timerIndexes.add(position, timerIndexes.remove(draggedPosition));
				VeamUtil.setTimerIndexArray(this, timerIndexes);
				draggedPosition = position;
			}
			break;
		default:
			// Up, cancel and any other action end the drag and show the hidden row again.
			draggedPosition = AdapterView.INVALID_POSITION;
			savedTimerAdapter.setInvisibleItemId(savedTimerAdapter.INVALID_ID);
			break;
		}
		savedTimerAdapter.notifyDataSetChanged();
		// Consuming the events in edit mode keeps the list's own touch handling, such as
		// scrolling, from acting during a drag.
		return true;
	}

	private List<String> getTimerIndexes() {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and its add
		// and remove would throw UnsupportedOperationException.
		return new ArrayList<String>(Arrays.asList(VeamUtil.getTimerIndexArray(this)));
	}
}
