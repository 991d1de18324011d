/*
 * Supplies one row per saved timer to a list shown by CalendarActivity. getCount reloads the timer
 * index strings from VeamUtil and rebuilds the id map. getItem and getItemId read what getCount
 * last loaded, so getCount must run first. getView builds a fresh row each time, with a different
 * layout in edit mode, and can hide the row whose index matches invisibleItemId.
 */
package co.branevio.veam31000015;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class SavedTimerAdapter extends BaseAdapter {
	
    /**
     * Returned by getItemId for a position outside the last loaded array.
     */
    final int INVALID_ID = -1;
    /**
     * Maps each timer index string to its parsed int. It is null until getCount first runs, so
     * getItemId must not be called before that.
     */
    HashMap<String, Integer> mIdMap;

    /**
     * Ids in this range start at 131073, which keeps them apart from the 1 << 16 range used for
     * activity views. Clicks with this id go to CalendarActivity's onClick.
     */
    public static int VIEWID_SAVED_TIMER_REMOVE_BUTTON = (1 << 17) + 1;
    
	private CalendarActivity context;
	private int listWidth;
	private int topMargin;
	private String[] timerIndexArray;
	private boolean editMode;
	private float scaledDensity;
	
	/**
	 * This starts at 0, so until setInvisibleItemId is called, any row whose index parses to 0 is
	 * hidden.
	 */
	private long invisibleItemId;

	public SavedTimerAdapter(CalendarActivity context, int width, int topMargin, float scaledDensity) {
		super();
		
		this.context = context;
		this.listWidth = width;
		this.topMargin = topMargin;
		this.scaledDensity = scaledDensity;
		
		this.editMode = false;
	}
	
	public boolean isEditMode() {
		return this.editMode;
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public void setInvisibleItemId(long id) {
		invisibleItemId = id;
	}

    @Override
    public long getItemId(int position) {
        // For example, loaded strings {"3","7"} give id 7 at position 1 and -1 at position 2. A
        // null entry gives 0.
        if (position < 0 || position >= mIdMap.size()) {
        	return INVALID_ID;
        }
        String item = (String) getItem(position);
        if (item == null) {
        	return 0;
        }
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the timer index itself, so a timer keeps its id when rows are reordered.
        return true;
    }

	@Override
	public int getCount() {
		// This runs on every count query, so the list always reflects the stored timers, at the
		// cost of a reload each time.
		timerIndexArray = VeamUtil.getTimerIndexArray(context);
		mIdMap = new HashMap<String, Integer>();
		if (timerIndexArray != null) {
			for (int i = 0; i < timerIndexArray.length; i++) {
				mIdMap.put(timerIndexArray[i], VeamUtil.parseInt(timerIndexArray[i]));
			}
		}
		return timerIndexArray != null ? timerIndexArray.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return timerIndexArray != null ? timerIndexArray[position] : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A timer index of 0 shows an empty name instead of looking one up.
		int timerIndex = VeamUtil.parseInt((String)getItem(position));
		
        // Get the name
        
		String name = "";
		if (timerIndex != 0) {
			name = VeamUtil.getTimerTitle(context, timerIndex);
		}
        
        // Create the view
        
        LinearLayout view = new LinearLayout(context);
        view.setTag(timerIndex);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.argb(32, 0xff, 0xff, 0xff));

        // Row geometry scales with listWidth. For example, with 1000 the row is 140 high, the
        // icons are 112 square, and the icons are centred with a top margin of (140-112)/2 = 14.
        int itemHeight = listWidth * 14 / 100;
        
        RelativeLayout rowView = new RelativeLayout(context);
        rowView.setBackgroundColor(Color.TRANSPARENT);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        view.addView(rowView, layoutParams);
        
        // Get the typeface
        
        Typeface typefaceRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        
        // Add the name

        int nameWidth = listWidth * 84 / 100;
        int nameLeft = listWidth * 5 / 100;
    	int imageWidth = itemHeight * 80 / 100;
        if (editMode) {
            // Edit mode shifts the name right to 15% and narrows it to 70%, which frees the left
            // edge for the remove button.
            nameWidth = listWidth * 70 / 100;
            nameLeft = listWidth * 15 / 100;
            
            ImageView removeButton = new ImageView(context);
            removeButton.setOnClickListener(context);
            removeButton.setId(VIEWID_SAVED_TIMER_REMOVE_BUTTON);
            // The tag holds the position rather than the timer index, so the click handler must
            // look the timer up through the adapter.
            removeButton.setTag(position);
            removeButton.setImageResource(R.drawable.list_delete_on);
            removeButton.setScaleType(ImageView.ScaleType.FIT_START);

            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            imageLayoutParams.setMargins(0, (itemHeight - imageWidth) / 2, 0, 0);
            rowView.addView(removeButton, imageLayoutParams);
        }
        
        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setText(name);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, listWidth * 5.2f / 100.0f / scaledDensity);
        textView.setTypeface(typefaceRobotoLight);
        RelativeLayout.LayoutParams layoutRelativeParams = new RelativeLayout.LayoutParams(nameWidth, itemHeight);
        layoutRelativeParams.setMargins(nameLeft, 0, 0, 0);
        rowView.addView(textView, layoutRelativeParams);

        // Add the appropriate icon
        
        if (editMode) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.list_move_on);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);

            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            // The move icon sits flush with the right edge, at listWidth minus its width.
            imageLayoutParams.setMargins(listWidth - imageWidth, (itemHeight - imageWidth) / 2, 0, 0);
            rowView.addView(imageView, imageLayoutParams);
        } else {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.setting_arrow);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(listWidth * 3 / 100, listWidth * 5 / 100);
            imageLayoutParams.setMargins(listWidth * 90 / 100, listWidth * 4 / 100, 0, 0);
            rowView.addView(imageView, imageLayoutParams);
        }
        
        // Add the line at the bottom
        
        View lineView = new View(context);
        lineView.setBackgroundColor(Color.argb(32, 0, 0, 0));
        RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(listWidth * 95 / 100, 1);
        lineLayoutParams.setMargins(listWidth * 5 / 100, itemHeight - 1, 0, 0);
        rowView.addView(lineView, lineLayoutParams);

        // INVISIBLE keeps the row's space in the list while hiding its content.
        if (timerIndex == invisibleItemId) {
        	view.setVisibility(View.INVISIBLE);
        }
        return view;
	}
}
