/*
 * Shows a popup grid of test games anchored to a view, and reports the picked game's activity
 * class, mode and title to a listener. The adapter builds its order from a comma-separated list of
 * enum ordinals kept in app preferences under "TestPickerList". Picking a cell dismisses the popup
 * and passes a callback to AppUtils.chooseTestCount; that callback saves the order with the picked
 * game first and then notifies the listener. show(anchor) sizes the grid for the screen and caps
 * its height. It places the popup below or above the anchor with a matching arrow, picks an
 * animation style, and then runs the slide animation.
 */
package com.valtalix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltarix.bubble_pop_activity;
import com.taltarix.compete_activity;
import com.taltarix.little_word_activity;
import com.taltarix.puzzle_word_activity;
import com.taltarix.spell_seven_activity;
import com.taltarix.type_shift_activity;
import com.valrivel.AppUtils;
import com.dorratia.R;
import com.dorratia.memory_test_activity;
import com.dorratia.quiz_hdlsentence_activity;
import com.dorratia.run_word_hdltest_activity;
import com.dorratia.spell_activity;
import com.dorratia.test_activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class TestPickerPopup extends BasePopup {
	private LayoutInflater inflater;
	private PickListener listener;
	private String title;
	private Animation slideAnimation;
	/**
	 * Chooses the animation rule in applyAnimationStyle: 1 to 3 force left, right or centre, and 4
	 * decides from the anchor's horizontal position. The constructor sets 4.
	 */
	private int position;
	private boolean animateOnShow;
	private GridView gridView;
	private ImageView arrowDownView, arrowUpView;
	
	/**
	 * Each constant ties an activity to the mode passed with it, an icon, a title and a locked
	 * flag, and several constants share an activity with different modes. Saved orders store
	 * ordinals, so inserting or reordering constants changes what an existing saved list points
	 * to.
	 */
	enum TestGame {
		eGame1(test_activity.class, 0, R.drawable.icon_question, R.string.test_method_1, true),
		eGame2(little_word_activity.class, 0, R.drawable.icon_little_word, R.string.test_method_2, false),
		eGame3(run_word_hdltest_activity.class, 1, R.drawable.icon_run_word, R.string.test_method_3, true),
		eGame4(spell_activity.class, 0, R.drawable.icon_type_word, R.string.test_method_4, true),
		eGame5(compete_activity.class, 0, R.drawable.icon_compete, R.string.test_method_5, false),
		eGame6(run_word_hdltest_activity.class, 2, R.drawable.icon_diamond_word, R.string.test_method_6, true),
		eGame7(run_word_hdltest_activity.class, 3, R.drawable.icon_exchange, R.string.test_method_7, true),
		eGame8(run_word_hdltest_activity.class, 4, R.drawable.icon_snake_word, R.string.test_method_8, true),
		eGame9(bubble_pop_activity.class, 0, R.drawable.icon_bubble, R.string.test_method_9, false),
		eGame10(puzzle_word_activity.class, 0, R.drawable.icon_puzzle_word, R.string.test_method_10, false),
		eGame11(spell_seven_activity.class, 0, R.drawable.icon_spell_seven, R.string.test_method_11, false),
		eGame12(quiz_hdlsentence_activity.class, 1, R.drawable.icon_fill_sentence, R.string.test_method_12, true),
		eGame13(quiz_hdlsentence_activity.class, 2, R.drawable.icon_listen_sentence, R.string.test_method_13, true),
		eGame14(quiz_hdlsentence_activity.class, 3, R.drawable.icon_char_to_sentence, R.string.test_method_14, true),
		eGame15(memory_test_activity.class, 1, R.drawable.icon_purble_pairs2, R.string.test_method_15, false),
		eGame16(memory_test_activity.class, 2, R.drawable.icon_purble_pairs1, R.string.test_method_16, false),
		eGame17(type_shift_activity.class, 0, R.drawable.icon_type_shift, R.string.test_method_17, false);
		
		TestGame(Class<?> theClass, int mode, int iconRes, int titleRes, boolean locked) {
			testClass = theClass;
			this.mode = mode;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.locked = locked;
		}
		public int getIconRes() { return iconRes; }
		public int getTitleRes() { return titleRes; }
		Class<?> testClass;
		int iconRes;
		int titleRes;
		int mode;
		/**
		 * Negated and passed to AppUtils.chooseTestCount when the game is picked.
		 */
		boolean locked;
	}

	public interface PickListener {
		void onPicked(Class<?> theClass, int mode, String title);
	}

	private class TestPickerAdapter extends BaseAdapter {
		ArrayList <TestGame> items = new ArrayList<TestGame>();

		TestPickerAdapter() {
			// Holds ordinals such as "2,0,1,". StringTokenizer skips empty tokens, so the trailing
			// comma that promote writes adds no item.
			String str = AppUtils.getAppPrefs(context).getString("TestPickerList", "");
			for (StringTokenizer tokenizer = new StringTokenizer(str, ",");
				 tokenizer.hasMoreTokens();)	{
				// A token that is not a number, or an ordinal past the enum's end, throws here,
				// and the exception leaves the constructor.
				items.add(TestGame.values()[Integer.parseInt(tokenizer.nextToken())]);
			}
			// A short list, for example when nothing is saved or after constants were added, is
			// replaced by plain enum order. A list that reaches the enum's length is kept as it
			// is, even if it has duplicates.
			if (items.size() < TestGame.values().length) {
				items.clear();
				items.addAll(Arrays.asList(TestGame.values()));
			}
		}
		
		// Stores the order with the picked game moved to the front
		void promote(TestGame game) {
			SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
			StringBuilder str = new StringBuilder();
			str.append(game.ordinal()).append(",");
			for (int i = 0; i < items.size(); i++) {
				// Enum constants compare by reference, so every copy of the picked game is skipped
				// and it appears only at the front.
				if (items.get(i) != game)
    				str.append(items.get(i).ordinal()).append(",");
			}
			editor.putString("TestPickerList", str.toString());
			editor.apply();
		}

		private class ItemHolder {
			ImageView icon;
			TextView title;
		}

		@Override
		public final int getCount() { return items.size(); }
		@Override
		public final Object getItem(int position) {
			// Returns null past the end, and getView then leaves the recycled view's old content
			// in place.
			if (position < items.size())
				return items.get(position);
			return null;
		}

		@Override
		public final long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder lookups run only when a cell is first inflated; a recycled view brings its
			// holder back through the tag read below.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.menuaction_item_horizontal, parent, false);
				ItemHolder holder = new ItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.icon.setPadding(3, 3, 3, 3);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.title.setTextColor(Color.BLACK);
				holder.title.setTextAppearance(context,
						android.R.style.TextAppearance_Small);
				
				convertView.setTag(holder);
			}
			ItemHolder holder = (ItemHolder) convertView.getTag();
			TestGame game = (TestGame) getItem(position);
			if (game != null) {
				holder.icon.setImageResource(game.getIconRes());
				holder.title.setText(game.getTitleRes());
				// Runs the same dismiss, count choice, promote and notify sequence as the grid's
				// item listener, and ignores any exception.
				convertView.setOnClickListener(v -> {
						dismiss();
						try {
							// Reads the item again by position when the click happens, from
							// whatever adapter the grid holds at that moment.
							final TestGame temp = (TestGame) gridView.getAdapter().getItem(position);
							AppUtils.chooseTestCount((Activity) context, !temp.locked, () -> {
							try {
								promote(temp);
								if (listener != null) {
									listener.onPicked(temp.testClass, temp.mode,
											context.getString(temp.getTitleRes()));
								}
							} catch (Exception e1) {
							}
						});
					} catch (Exception e) {
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * A null title returns before the inflater, animation or content are set up.
	 */
	public TestPickerPopup(Context c, String title) {
		super(c);
		if (title == null)
			return;
		this.title = title;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		slideAnimation = AnimationUtils.loadAnimation(c, R.anim.rail);
		// t runs from -1.1 to 0.45, so the curve starts near -0.01, peaks at 1.2 when the input is
		// about 0.71, and ends near 0.9975.
		slideAnimation.setInterpolator(interpolatedTime -> {
            // rises past the end value, then settles back
            float t = interpolatedTime * 1.55f - 1.1f;
            return 1.2f - t * t;
        });
		 
		// Must follow the inflater and title assignments, because setupContent uses both.
		setupContent(R.layout.test_picker_dialog);
		
		position = 4;
		animateOnShow = true;
	}

	private void setupContent(int resourceId) {
		// Inflated with no parent, so layout parameters are set later in show.
		contentView = inflater.inflate(resourceId, null);
		gridView = (GridView) contentView.findViewById(R.id.gv_test_picker);
		arrowDownView = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUpView = (ImageView) contentView.findViewById(R.id.arrow_up);

		// Without the grid view the title bar and listeners are skipped, and only the bare content
		// is installed.
		if (gridView != null) {
			// Show the title bar with the given title
			View title_bar = contentView.findViewById(R.id.title_bar);
			title_bar.setVisibility(View.VISIBLE);
			TextView tv_title = (TextView) contentView.findViewById(R.id.test_title);
			tv_title.setText(title);

			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(new TestPickerAdapter());
			gridView.setOnItemClickListener((adapter, view, index, id) -> {
					dismiss();
					try {
						final TestGame item = (TestGame) gridView.getAdapter().getItem(index);
						AppUtils.chooseTestCount((Activity) context, !item.locked, () -> {
							try {
								((TestPickerAdapter)gridView.getAdapter()).promote(item);
								if (listener != null) {
									listener.onPicked(item.testClass, item.mode,
											context.getString(item.getTitleRes()));
								}
							} catch (Exception e1) {
							}
						});
					} catch (Exception e) {
					}
				});
		}
		this.setContentView(contentView);
	}
	
	private void applyAnimationStyle(int screenWidth, int offset, int arrowId) {
		// An arrowId of 0, meaning no arrow, is treated like the up arrow and selects the PopDown
		// styles.
		View arrow = (arrowId == R.id.arrow_down) ? arrowDownView : arrowUpView;
        int arrowWidth = arrow.getMeasuredWidth();
        // Moves the anchor's centre left by half the arrow width before comparing it with the
        // screen's quarters.
        offset -= arrowWidth / 2;

        switch (position) {
        case 1:
            popupWindow.setAnimationStyle((arrowId == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
            break;
        case 2:
            popupWindow.setAnimationStyle((arrowId == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
            break;
        case 3:
           	popupWindow.setAnimationStyle((arrowId == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
            break;
        case 4:
	        // On a 1080 px screen i is 270. An offset up to 270 animates from the left, 271 to 809
	        // from the centre, and 810 or more from the right.
	        int i = screenWidth / 4;
	        if (offset <= i)
	            popupWindow.setAnimationStyle((arrowId == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
	        else if (offset > i && offset < i * 3)
	            popupWindow.setAnimationStyle((arrowId == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
	        else
	            popupWindow.setAnimationStyle((arrowId == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
	        break;
        }
    }

	private void placeArrow(int arrowId, int offset, int height) {
		// With arrowId 0, showArrow is the down arrow and hideArrow the up arrow, so both end up
		// invisible.
		ImageView showArrow = (arrowId == R.id.arrow_up) ? arrowUpView : arrowDownView;
        ImageView hideArrow = (arrowId == R.id.arrow_up) ? arrowDownView : arrowUpView;

        if (arrowId != 0) {
			showArrow.setVisibility(View.VISIBLE);
			// offset is measured from the popup's left edge, and half the arrow width is taken off
			// so the arrow's middle sits under the anchor's centre.
			int offsetLeft = offset - showArrow.getMeasuredWidth() / 2;

            // The up arrow sits at the top of the content; the down arrow sits at its bottom, at
            // the clamped content height.
            int offsetTop = arrowId == R.id.arrow_up ? 0 : (height - showArrow.getMeasuredHeight());
			try {
				// Copies the current parameters into RelativeLayout form so that only the margins
				// change. A failure leaves the arrow where its layout put it.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(showArrow.getLayoutParams());
				params.setMargins(offsetLeft, offsetTop, 0, 0);
				showArrow.setLayoutParams(params);
			} catch (Exception e) { }
		} else {
            showArrow.setVisibility(View.INVISIBLE);
		}

        hideArrow.setVisibility(View.INVISIBLE);
	}
	
	public void setListener(PickListener l) {
		listener = l;
	}

	public void show(View anchor) {
		try {
			show2();

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            final int screenWidth = metrics.widthPixels;
            final int screenHeight = metrics.heightPixels;

			contentView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

            // For example, a 1080 px wide screen gives a popup 972 px wide.
            int popupWidth = (int)(screenWidth * 0.9f);
			// Portrait screens get 3 columns and landscape or square screens get 5, which changes
			// the measured height below.
			if (screenHeight > screenWidth) {
				gridView.setNumColumns(3);
			}
			else {
				gridView.setNumColumns(5);
			}
			popupWindow.setWidth(popupWidth);
            contentView.measure(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            int contentHeight = contentView.getMeasuredHeight();
			// A 1920 px tall screen caps the content at 1440 px. The window height is set only
			// when the cap applies.
			int maxHeight = (int)(screenHeight * 0.75f);
			if (contentHeight > maxHeight) {
				contentHeight = maxHeight;
                popupWindow.setHeight(contentHeight);
            }

            int offsetY, offsetX = 0;

            if (screenWidth > popupWidth) {
				// This centers the popup, e.g. 1080 wide gives popupWidth 972 and a 54 px margin.
				// An anchor outside that span aligns the popup's left or right edge with it
				// instead.
				offsetX = (screenWidth - popupWidth) / 2;
				if (anchorRect.centerX() < offsetX) {
					offsetX = anchorRect.left;
				} else if ((offsetX + popupWidth) < anchorRect.centerX()) {
                	offsetX = anchorRect.right - popupWidth;
				}
            }
            // centered by default, below the anchor if it fits
            offsetY = (screenHeight - contentHeight) / 2;
            int arrowId = 0;
            // Prefers below the anchor with the arrow pointing up, and falls back to above the
            // anchor with the arrow pointing down. When neither fits, it keeps the centred offset
            // and shows no arrow.
            if (anchorRect.bottom + contentHeight < screenHeight) {
                offsetY = anchorRect.bottom;
                arrowId = R.id.arrow_up;
            } // display above anchor view
            else if (anchorRect.top > contentHeight) {
                offsetY = anchorRect.top - contentHeight;
                arrowId = R.id.arrow_down;
            }
            // Passes the anchor's centre relative to the popup's left edge, while the animation
            // check below uses the absolute screen coordinate.
            placeArrow(arrowId, anchorRect.centerX() - offsetX, contentHeight);
            applyAnimationStyle(screenWidth, anchorRect.centerX(), arrowId);
			// Shifts the offsets only by positive root-view positions, so a root at or left of or
			// above the screen origin leaves them unchanged.
			if (context != anchor.getContext()) {
				// Make the offsets relative to the anchor's root view.
				int[] parentLocation = new int[2];					
				anchor.getRootView().getLocationOnScreen(parentLocation);
				if (parentLocation[0] > 0)
					offsetX -= parentLocation[0];
				if (parentLocation[1] > 0)
                    offsetY -= parentLocation[1];
			}

            // NO_GRAVITY makes the offsets count from the window's top-left corner.
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, offsetX, offsetY);

			// The constructor sets this flag, so every successful show runs the overshooting slide
			// on the grid.
			if (animateOnShow) {
				gridView.startAnimation(slideAnimation);
			}
		} catch (Exception e) {
		}
	}
}
