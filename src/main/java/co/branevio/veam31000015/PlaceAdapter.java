/*
 * Adapts a PlaceXml for a list: each row is one place name in a fresh TextView, with padding
 * scaled from the text size so that row height follows the text.
 */
package co.branevio.veam31000015;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Rows of the places near the user for MapActivity's check-in list; text size in sp. */
public class PlaceAdapter extends BaseAdapter {
	private MapActivity context;
	private PlaceXml placeXml;
	private float textSize;

	public PlaceAdapter(MapActivity context, PlaceXml placeXml, float textSize) {
		super();

		this.context = context;
		this.placeXml = placeXml;
		this.textSize = textSize;
	}

	@Override
	public int getCount() {
		return placeXml.getNumberOfPlaces();
	}

	@Override
	public Object getItem(int position) {
		return placeXml.getLocationNameAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since places carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view and typeface are built on every call, and convertView is not reused.
		TextView textView = new TextView(context);
		textView.setText(placeXml.getLocationNameAt(position));
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(VeamUtil.getColorFromArgbString("FF282828"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
		// The sp text size times scaledDensity is the text height in pixels: 16 sp at density 2
		// gives 32 px of side padding and 16 px above and below.
		int padding = (int) (textSize * context.getResources().getDisplayMetrics().scaledDensity);
		textView.setPadding(padding, padding / 2, padding, padding / 2);
		return textView;
	}
}
