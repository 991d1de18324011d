/*
 * Builds one view per row: a fixed-height row with the text on the left, an arrow near the right
 * edge and a thin dividing line along the bottom. Every size is a share of listWidth. Subclasses
 * change only getText.
 */
package co.branevio.veam31000015;

import android.content.Context;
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

/**
 * Rows of recipe categories for RecipesActivity, drawn like SavedTimerAdapter's. The first row
 * starts topMargin down, below the top bar, and each row view is tagged with its position.
 */
public class RecipeCategoryAdapter extends BaseAdapter {
	private Context context;
	private Object[] objects;
	private int listWidth;
	private int topMargin;
	private float scaledDensity;

	public RecipeCategoryAdapter(Context context, Object[] objects, int width, int topMargin, float scaledDensity) {
		super();

		this.context = context;
		this.objects = objects;
		this.listWidth = width;
		this.topMargin = topMargin;
		this.scaledDensity = scaledDensity;
	}

	@Override
	public int getCount() {
		return objects.length;
	}

	@Override
	public Object getItem(int position) {
		return objects[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The text of a row. */
	protected String getText(int position) {
		// This default casts to RecipeCategoryObject, so other object types need a getText
		// override, as in RecipeAdapter.
		return ((RecipeCategoryObject) objects[position]).getName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = new LinearLayout(context);
		view.setTag(position);
		view.setOrientation(LinearLayout.VERTICAL);
		// The padding goes on the outer vertical layout, so the first item keeps its row height
		// while the list's content starts topMargin lower.
		view.setPadding(0, position == 0 ? topMargin : 0, 0, 0);

		// 14% of the width, the same share as VeamActivity's topBarHeight: 1080 px gives 151 px
		// rows.
		int itemHeight = listWidth * 14 / 100;

		RelativeLayout rowView = new RelativeLayout(context);
		view.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

		TextView textView = new TextView(context);
		textView.setText(getText(position));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(VeamUtil.getColorFromArgbString("CC000000"));
		// The text height is 5.2% of the width in pixels: 1080 px gives 56.16 px whatever the
		// density.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, listWidth * 5.2f / 100.0f / scaledDensity);
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
		// For 1080 px the text box is 907 px wide, 54 px from the left.
		RelativeLayout.LayoutParams layoutRelativeParams = new RelativeLayout.LayoutParams(listWidth * 84 / 100, itemHeight);
		layoutRelativeParams.setMargins(listWidth * 5 / 100, 0, 0, 0);
		rowView.addView(textView, layoutRelativeParams);

		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.setting_arrow);
		imageView.setScaleType(ImageView.ScaleType.FIT_START);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(listWidth * 3 / 100, listWidth * 5 / 100);
		// For 1080 px the arrow is 32 by 54 px, placed at x 972 and y 43.
		imageLayoutParams.setMargins(listWidth * 90 / 100, listWidth * 4 / 100, 0, 0);
		rowView.addView(imageView, imageLayoutParams);

		View lineView = new View(context);
		lineView.setBackgroundColor(Color.argb(32, 0, 0, 0));
		RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(listWidth * 95 / 100, 1);
		// The 1 px line sits on the row's last pixel, y 150 for 151 px rows, and is indented like
		// the text.
		lineLayoutParams.setMargins(listWidth * 5 / 100, itemHeight - 1, 0, 0);
		rowView.addView(lineView, lineLayoutParams);
		return view;
	}
}
