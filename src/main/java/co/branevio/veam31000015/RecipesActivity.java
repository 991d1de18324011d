/*
 * Builds a three-level recipe browser inside one activity: a category list, a recipe list for the
 * chosen category, and a scrolling detail page for the chosen recipe. onCreate builds the category
 * level. onItemClick builds each deeper level on rootLayout and slides it in from the right. The
 * back button in onClick slides the previous level back in. The field currentView records which
 * level is in front, and both handlers check it before acting. The detail page also toggles the
 * recipe's favorite state, which is stored through VeamUtil.
 */
package co.branevio.veam31000015;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RecipesActivity extends VeamActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// Public Constants
	
	public static final int VIEWID_RECIPE_CATEGORY = (1 << 16) + 1;
	public static final int VIEWID_RECIPE = (1 << 16) + 2;
	public static final int VIEWID_ADD_FAVORITE_RECIPE = (1 << 16) + 3;
	
	// Private Constants
	
	private static int VIEW_RECIPE_CATEGORY_LIST = 1;
	private static int VIEW_RECIPE_LIST = 2;
	private static int VIEW_RECIPE_DETAIL = 3;

	// Instance Variables
	
	private RelativeLayout rootLayout;
	/**
	 * mainView holds the category list for the whole life of the activity; it is hidden and shown,
	 * never removed.
	 */
	private RelativeLayout mainView;
	/**
	 * recipeView and recipeDetailView are rebuilt on each selection and are null when their level
	 * is not open, which is why every helper below checks them for null.
	 */
	private RelativeLayout recipeView;
	private RelativeLayout recipeDetailView;

	private int currentView;

	private ListView categoryListView;
	/**
	 * Kept after the recipe list opens so that returning from a detail page can report the list
	 * page again with the same category id and name.
	 */
	private RecipeCategoryObject currentRecipeCategoryObject = null;
	private RecipeCategoryAdapter recipeCategoryAdapter;
	private String currentCategoryName;
	/**
	 * Set when a recipe is opened and read by the favorite button handler in onClick; it stays
	 * null until the first recipe is opened.
	 */
	private RecipeObject currentRecipeObject;

	private ImageView favoriteRecipeImageView;

	private ListView recipeListView;
	private RecipeAdapter recipeAdapter;
	
	// Activity Overrides
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recipes);
        
        // Names the page that is shown at start; the deeper levels report their own page names
        // through trackPageView instead.
        pageName = "RecipeCategoryList/";

        rootLayout = findViewById(R.id.rootLayout);
        
        addBaseBackground(rootLayout);
        addTab(rootLayout, 3, true);

		mainView = addMainView(rootLayout, 0);

        categoryListView = new ListView(this);
        
        // Alpha 0 makes the pressed-row highlight fully transparent, so the RGB part has no
        // visible effect.
        categoryListView.setSelector(new ColorDrawable(Color.argb(0, 0xfd, 0xd4, 0xdb)));
        categoryListView.setBackgroundColor(Color.TRANSPARENT);
        categoryListView.setCacheColorHint(Color.TRANSPARENT);
        categoryListView.setVerticalScrollBarEnabled(false);
        categoryListView.setOnItemClickListener(this);
        
        categoryListView.setPadding(0, 0, 0, 0);
        categoryListView.setDivider(null);
        
        // Add the listview
        
        RelativeLayout.LayoutParams layoutParams = createParam(deviceWidth, viewHeight);
        mainView.addView(categoryListView, layoutParams);

		// The top bar is added after the list so that it is drawn above it within mainView.
		addTopBar(mainView, "Recipes", false, true);
		
		// Set the adapter
		
        RecipeCategoryObject[] recipeCategoryObjects = VeamUtil.getRecipeCategoryObjects(mDb);
        		
        // Each row view from this adapter must carry its position as an Integer tag, because
        // onItemClick looks items up by tag rather than by the position argument.
        recipeCategoryAdapter = new RecipeCategoryAdapter(this, recipeCategoryObjects, deviceWidth, topBarHeight, scaledDensity);
        categoryListView.setAdapter(recipeCategoryAdapter);
        
        recipeView = null;
        currentView = VIEW_RECIPE_CATEGORY_LIST;
    }
    
    /**
     * Back from the recipe list slides mainView in from the left and pushes the list out to the
     * right. Back from the detail page does the same with the list and the detail page, and
     * reports the list page view again. At the category level this method adds nothing beyond
     * super.onClick.
     */
    public void onClick(View v) {
    	super.onClick(v);
    	
    	if (v.getId() == VIEWID_TOP_BAR_BACK_BUTTON) {
    		if (currentView == VIEW_RECIPE_LIST) {
    			// The string arguments equal the names of the public show, hide and remove methods
    			// of this class. Renaming one of those methods breaks that match, so they must
    			// keep their names and stay public.
    			doTranslateAnimation(mainView, 300, -deviceWidth, 0, 0, 0, "showRecipeCategoryList", null);
    			doTranslateAnimation(recipeView, 300, 0, deviceWidth, 0, 0, "removeRecipeList", null);
    			// currentView changes at once while the slide is still running, so a second back
    			// tap during the animation acts on the new level.
    			currentView = VIEW_RECIPE_CATEGORY_LIST;
    		} else if (currentView == VIEW_RECIPE_DETAIL) {
    			doTranslateAnimation(recipeView, 300, -deviceWidth, 0, 0, 0, "showRecipeList", null);
    			doTranslateAnimation(recipeDetailView, 300, 0, deviceWidth, 0, 0, "removeRecipeDetail", null);
    			currentView = VIEW_RECIPE_LIST;
    			if (currentRecipeCategoryObject != null) {
    				trackPageView(String.format("RecipeList/%s/%s/", currentRecipeCategoryObject.getId(), currentRecipeCategoryObject.getName()));
    	        }
    		}
    	} else if (v.getId() == VIEWID_ADD_FAVORITE_RECIPE) {
    		// The favorite button exists only on a detail page, but the guard also covers a click
    		// that arrives before any recipe was opened.
    		if (currentRecipeObject == null) {
    			return;
    		}
  		  // The stored favorite state is read before each toggle rather than cached, so the icon
  		  // always flips relative to what VeamUtil holds. add_on marks a favorite and add_off
  		  // marks a recipe that is not one.
  		  if (VeamUtil.isFavoriteRecipe(this, currentRecipeObject.getId())) {
  			  VeamUtil.deleteFavoriteRecipe(this, currentRecipeObject.getId());
  			  favoriteRecipeImageView.setImageResource(R.drawable.add_off);
  		  } else {
  			  VeamUtil.addFavoriteRecipe(this, currentRecipeObject.getId());
  			  favoriteRecipeImageView.setImageResource(R.drawable.add_on);
  		  }
    	}
    }
    
    /**
     * removeAllViews runs before the layout is detached, and the field is set to null afterwards,
     * so later null checks treat the level as closed.
     */
    public void removeRecipeList() {
    	if (recipeView != null) {
    		recipeView.removeAllViews();
			rootLayout.removeView(recipeView);
			recipeView = null;
    	}
    }
    
    public void removeRecipeDetail() {
    	if (recipeDetailView != null) {
    		recipeDetailView.removeAllViews();
    		rootLayout.removeView(recipeDetailView);
    		recipeDetailView = null;
    	}
    }
    
    public void hideRecipeCategoryList() {
    	if (mainView != null) {
    		mainView.setVisibility(View.GONE);
    	}
    }
    
    public void hideRecipeList() {
    	if (recipeView != null) {
    		recipeView.setVisibility(View.GONE);
    	}
    }
    
    public void hideRecipeDetail() {
    	if (recipeDetailView != null) {
    		recipeDetailView.setVisibility(View.GONE);
    	}
    }

    public void showRecipeCategoryList() {
    	if (mainView != null) {
    		mainView.setVisibility(View.VISIBLE);
    	}
    }
    
    public void showRecipeList() {
    	if (recipeView != null) {
    		recipeView.setVisibility(View.VISIBLE);
    	}
    }
    
    public void showRecipeDetail() {
    	if (recipeDetailView != null) {
    		recipeDetailView.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
	
	/**
	 * Taps are routed by the list that sent them and accepted only when that list's level is in
	 * front. This ignores a tap on a list that is still sliding away.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (l == categoryListView) {
			if (currentView == VIEW_RECIPE_CATEGORY_LIST) {
				// Unboxing the tag fails if a row has no Integer tag, so the adapter must set one
				// on every row.
				RecipeCategoryObject recipeCategoryObject = (RecipeCategoryObject)recipeCategoryAdapter.getItem((Integer)v.getTag());
				
				currentRecipeCategoryObject = recipeCategoryObject;
				
				if (recipeCategoryObject != null) {
					currentCategoryName = recipeCategoryObject.getName();
					
					// Remove the recipeview
					
					if (recipeView != null) {
		        		recipeView.removeAllViews();
		    			rootLayout.removeView(recipeView);
		    			recipeView = null;
					}
					
					// Get the new recipe list
					
					recipeView = addMainView(rootLayout, 0);
					
	                recipeListView = new ListView(this);
	                recipeListView.setSelector(new ColorDrawable(Color.argb(0, 0xfd, 0xd4, 0xdb)));
	                recipeListView.setOnItemClickListener(this);
	                recipeListView.setBackgroundColor(Color.TRANSPARENT);
	                recipeListView.setCacheColorHint(Color.TRANSPARENT);
	                recipeListView.setVerticalScrollBarEnabled(false);
	                recipeListView.setPadding(0, 0, 0, 0);
	                recipeListView.setDivider(null);
	                
	                // Add the listview
	                
	                RelativeLayout.LayoutParams layoutParams = createParam(deviceWidth, viewHeight);
	                recipeView.addView(recipeListView, layoutParams);

			        // recipeCategoryObject.getId() selects which recipes the adapter shows; the
			        // list is fetched once here and is not refreshed while it is open.
			        RecipeObject[] recipeObjects = VeamUtil.getRecipeObjects(this, mDb, recipeCategoryObject.getId());
	                
			        recipeAdapter = new RecipeAdapter(this, recipeObjects, deviceWidth, topBarHeight, scaledDensity);
	                recipeListView.setAdapter(recipeAdapter);
	                
	                addTopBar(recipeView, recipeCategoryObject.getName(), true, true);
	                
			        // mainView slides from 0 to -deviceWidth and is then hidden, while recipeView
			        // enters from +deviceWidth to 0. Both use 300 as the duration argument, so the
			        // two moves stay in step.
			        doTranslateAnimation(mainView, 300, 0, -deviceWidth, 0, 0, "hideRecipeCategoryList", null);
			        doTranslateAnimation(recipeView, 300, deviceWidth, 0, 0, 0, null, null);
			        
			        currentView = VIEW_RECIPE_LIST;
			        
			        if (currentRecipeCategoryObject != null) {
			        	trackPageView(String.format("RecipeList/%s/%s/", currentRecipeCategoryObject.getId(), currentRecipeCategoryObject.getName()));
			        }
				}
			}
			// Clears the selected state on every tap on the category list, whichever branch ran
			// above.
			categoryListView.setSelected(false);
		} else if (l == recipeListView) {
			if (currentView == VIEW_RECIPE_LIST) {
				RecipeObject recipeObject = (RecipeObject)recipeAdapter.getItem((Integer)v.getTag());
				if (recipeObject != null) {
					currentRecipeObject = recipeObject;
					
					// Remove the detail view
					
					if (recipeDetailView != null) {
						recipeDetailView.removeAllViews();
						rootLayout.removeView(recipeDetailView);
						recipeDetailView = null;
					}
					
					// Get the typeface
					
					Typeface typefaceRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
					
					// Create the new detail view
					
					recipeDetailView = addMainView(rootLayout, 0);

					ScrollView scrollView = new ScrollView(this);
					scrollView.setVerticalScrollBarEnabled(false);
					recipeDetailView.addView(scrollView);
					
					LinearLayout wrapLayout = new LinearLayout(this);
					scrollView.addView(wrapLayout);

			        wrapLayout.setOrientation(LinearLayout.VERTICAL);
				    wrapLayout.setPadding(deviceWidth * 3 / 100, deviceWidth * 3 / 100, deviceWidth * 3 / 100, deviceWidth * 3 / 100);

				    // The empty view reserves topBarHeight at the top of the scrolled column, so
				    // the first content starts below that height when scrolled to the top.
				    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(deviceWidth, topBarHeight);
				    View dummyView = new View(this);
				    wrapLayout.addView(dummyView, linearLayoutParams);
				    
				    // Add the image
				    
				    Bitmap bitmap = VeamUtil.getCachedFileBitmapWithWidth(this, recipeObject.getImageUrl(), deviceWidth, 1, false);
				    if (bitmap != null) {
				        ImageView imageView = new ImageView(this);
				        imageView.setImageBitmap(bitmap);
				        
				        int bitmapWidth = bitmap.getWidth();
				        int bitmapHeight = bitmap.getHeight();
				        
				        // wrapLayout pads 3% on each side, which leaves 94% of the width. For
				        // example, deviceWidth 1000 and a 500x250 bitmap give displayWidth 940 and
				        // displayHeight 250*940/500 = 470. This keeps the aspect ratio, even
				        // though FIT_XY stretches the image to the view.
				        int displayWidth = deviceWidth * 94 / 100;
				        int displayHeight = bitmapHeight * displayWidth / bitmapWidth;
				            	 
				        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				        linearLayoutParams = new LinearLayout.LayoutParams(displayWidth, displayHeight);
				        wrapLayout.addView(imageView, linearLayoutParams);
				    }
				    
				    // Add the title, add to favorites button area
				    
				    LinearLayout addToMyRecipesLayout = new LinearLayout(this);
				    addToMyRecipesLayout.setBackgroundColor(Color.TRANSPARENT);
				    addToMyRecipesLayout.setPadding(0, 0, 0, 0);
				    addToMyRecipesLayout.setOrientation(LinearLayout.HORIZONTAL);
				    
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    linearLayoutParams.setMargins(0, 0, 0, 0);
				    wrapLayout.addView(addToMyRecipesLayout, linearLayoutParams);
				    
				    int addButtonWidth = deviceWidth * 12 / 100;

				    int padding = deviceWidth * 3 / 100;
				    
				    TextView recipeTitleView = new TextView(this);
				    recipeTitleView.setText(recipeObject.getTitle());
				    // Dividing by scaledDensity turns a pixel size into sp, so the title ends up
				    // 6% of the screen width in pixels. For example, 1000 px at density 2 gives 30
				    // sp, or 60 px.
				    recipeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 6.0f / 100.0f / scaledDensity);
				    recipeTitleView.setPadding(0, deviceWidth * 3 / 100, 0, 0);
				    recipeTitleView.setTextColor(VeamUtil.getColorFromArgbString("CC000000"));
				    recipeTitleView.setTypeface(typefaceRobotoLight);
				    // The title takes the width left after the button and two paddings. For
				    // example, deviceWidth 1000 gives 1000 - 120 - 60 = 820.
				    linearLayoutParams = new LinearLayout.LayoutParams(deviceWidth - addButtonWidth - padding * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
				    addToMyRecipesLayout.addView(recipeTitleView, linearLayoutParams);
				    
				    String recipeId = recipeObject.getId();
				    favoriteRecipeImageView = new ImageView(this);
				    // The fixed id is how onClick recognizes this button; only one detail page
				    // exists at a time, so the id is never duplicated.
				    favoriteRecipeImageView.setId(VIEWID_ADD_FAVORITE_RECIPE);
					favoriteRecipeImageView.setOnClickListener(this);
					if (VeamUtil.isFavoriteRecipe(this, recipeId)) {
						favoriteRecipeImageView.setImageResource(R.drawable.add_on);
					} else {
						favoriteRecipeImageView.setImageResource(R.drawable.add_off);
					}
					
				    linearLayoutParams = new LinearLayout.LayoutParams(addButtonWidth, addButtonWidth);
				    // The top margin matches the title's 3% top padding, so icon and text line up.
				    linearLayoutParams.setMargins(0, padding, 0, 0);
				    addToMyRecipesLayout.addView(favoriteRecipeImageView, linearLayoutParams);
				    
				    // Add the ingredients
				    
				    TextView headerView = new TextView(this);
				    headerView.setText("Ingredients");
				    headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 3.9f / 100.0f / scaledDensity);
				    headerView.setPadding(0, deviceWidth * 3 / 100, 0, 0);
				    headerView.setTextColor(Color.rgb(0xff, 0x80, 0xbd));
				    headerView.setTypeface(typefaceRobotoLight);
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    wrapLayout.addView(headerView, linearLayoutParams);
				    
				    TextView labelView = new TextView(this);
				    labelView.setText(recipeObject.getIngredients());
				    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 3.9f / 100.0f / scaledDensity);
				    labelView.setPadding(0, deviceWidth * 1 / 100, 0, 0);
				    labelView.setTextColor(VeamUtil.getColorFromArgbString("CC000000"));
				    labelView.setTypeface(typefaceRobotoLight);
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    wrapLayout.addView(labelView, linearLayoutParams);
				    
				    // Add the directions
				    
				    headerView = new TextView(this);
				    headerView.setText("Directions");
				    headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 3.9f / 100.0f / scaledDensity);
				    headerView.setPadding(0, deviceWidth * 3 / 100, 0, 0);
				    headerView.setTextColor(Color.rgb(0xff, 0x80, 0xbd));
				    headerView.setTypeface(typefaceRobotoLight);
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    wrapLayout.addView(headerView, linearLayoutParams);
				    
				    labelView = new TextView(this);
				    labelView.setText(recipeObject.getDirections());
				    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 3.9f / 100.0f / scaledDensity);
				    labelView.setPadding(0, deviceWidth * 1 / 100, 0, 0);
				    labelView.setTextColor(VeamUtil.getColorFromArgbString("CC000000"));
				    labelView.setTypeface(typefaceRobotoLight);
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    wrapLayout.addView(labelView, linearLayoutParams);

				    // Add the nutrition info
				    
				    headerView = new TextView(this);
				    headerView.setText("Nutrition Info");
				    headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 3.9f / 100.0f / scaledDensity);
				    headerView.setPadding(0, deviceWidth * 3 / 100, 0, 0);
				    headerView.setTextColor(Color.rgb(0xff, 0x80, 0xbd));
				    headerView.setTypeface(typefaceRobotoLight);
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    wrapLayout.addView(headerView, linearLayoutParams);
				    
				    labelView = new TextView(this);
				    labelView.setText(recipeObject.getNutrition());
				    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceWidth * 3.9f / 100.0f / scaledDensity);
				    labelView.setPadding(0, deviceWidth * 1 / 100, 0, 0);
				    labelView.setTextColor(VeamUtil.getColorFromArgbString("CC000000"));
				    labelView.setTypeface(typefaceRobotoLight);
				    linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    wrapLayout.addView(labelView, linearLayoutParams);

					// The detail page's top bar shows the category name rather than the recipe
					// title; the title is shown in the body.
					addTopBar(recipeDetailView, currentCategoryName, true, true);

			        doTranslateAnimation(recipeView, 300, 0, -deviceWidth, 0, 0, "hideRecipeList", null);
			        doTranslateAnimation(recipeDetailView, 300, deviceWidth, 0, 0, 0, null, null);
			        
			        currentView = VIEW_RECIPE_DETAIL;
	
			        // Unlike the list page, the detail page view is reported only once, when the
			        // page opens; returning to it is not possible without a new tap.
			        trackPageView(String.format("Recipe/%s/%s/", recipeObject.getId(), recipeObject.getTitle()));
				}
			}
		}
	}
	
	// Base Class Overrides
	
	public void resetProfileButton() {
		super.resetProfileButton();

		boolean hasNewNotification = VeamUtil.hasNewNotification(this);
		resetProfileButtonForView(mainView, hasNewNotification);
		resetProfileButtonForView(recipeView, hasNewNotification);
		resetProfileButtonForView(recipeDetailView, hasNewNotification);
	}
}
