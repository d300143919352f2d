/*
 * Robolectric tests that drive the library's dialogs, content screen, tab items, action modes,
 * tinted widgets, list rows, value editors, icon popup menu and worker tasks inside a tabbed
 * content activity that is built fresh before each test. Each test acts through real views, such
 * as button clicks, touch events, drag events and seek bar progress. Callbacks append their
 * results to the shared got list, and the test then asserts on their order. The main looper is
 * idled after each action, so posted callbacks, layout passes and dialog dismissals have run
 * before anything is checked.
 */
package com.solvelin.appsupport.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.BaseTabItem;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.adapter.worker.WorkerRecycledItem;
import com.solvelin.appsupport.adapter.worker.WorkerTask;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogLoading;
import com.solvelin.appsupport.dialogs.DialogPrivacyPolicy;
import com.solvelin.appsupport.runnables.CompletionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library parts as a content screen of the library uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest
{
	/** A tabbed content screen: the content screen with tab items. */
	public static class ContentActivity extends TabbedContentBaseActivity<BaseApplication<?>, ContentFragment, BaseDrawerFragment<?>, BaseActivityState, BaseTabItem<ContentFragment>>
	{
		/**
		 * No preference class is supplied for this test screen.
		 */
		@Override public Class<?> getPreferenceClass() { return null; }
	}

	/**
	 * The fragment type the activity hosts as activity.frag; it keeps the last dropped text so the
	 * drop test can read it back.
	 */
	public static class ContentFragment extends TabbedBaseContentFragment<BaseTabItem<ContentFragment>, BaseApplication<?>, ContentActivity>
	{
		/**
		 * Null until a drop reaches onDropDraggedText, then the text of the latest drop.
		 */
		String dropped;
		@Override protected void onDropDraggedText(String text) { dropped = text; }
	}

	/**
	 * Replaced by start before every test.
	 */
	ContentActivity activity;
	/**
	 * Every callback under test appends here. JUnit makes a new test instance for each method, so
	 * the list starts empty, but within one test the indexes such as got.get(2) depend on
	 * everything added earlier.
	 */
	final List<Object> got = new ArrayList<>();

	@Before
	public void start()
	{
		// setup drives the activity through create, start and resume, so its fragment, toolbar
		// menu and views exist before any test runs.
		activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
		idle();
	}

	/**
	 * Runs every task that is due on the main looper, so posted callbacks, dialog answers and
	 * layout passes finish before the next assertion.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the view to the fragment's root and lays it out. */
	<V extends View> V show(V view, int height)
	{
		((ViewGroup) activity.frag.getView()).addView(view, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		// The idle lets the layout pass run, so a RecyclerView has bound and placed its rows
		// before the caller looks at its children.
		idle();
		return view;
	}

	/**
	 * Sends a single-pointer event at view coordinates x and y, with down time and event time both
	 * set to now and no meta state.
	 */
	static void touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Casts, so a view that is not a TextView throws ClassCastException.
	 */
	static String text(View v) { return ((TextView) v).getText().toString(); }

	int themeColor(int attr)
	{
		TypedValue tv = new TypedValue();
		// resolveRefs is true, so a reference to a colour resource is followed to the colour
		// itself; if the attribute does not resolve, data keeps its default of 0.
		activity.getTheme().resolveAttribute(attr, tv, true);
		return tv.data;
	}

	// ---- 23 dialogs

	@Test
	public void dialogsShowTheirButtonsAndReportTheAnswer()
	{
		// The callback gets false for the negative button and true for the positive one, so the
		// two dialogs fill got with false and then true.
		DialogConfirm.show(activity, "Delete?", "The frame goes.", ok -> got.add(ok));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		DialogConfirm.show(activity, "Delete?", "The frame goes.", ok -> got.add(ok));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(false, true), got);

		// The CompletionListener's entry lands at index 2 because the two confirm answers come
		// first.
		DialogInfo.display(activity, "Saved", "Done.", null, new CompletionListener()
		{
			@Override public void onComplete(boolean ok, Exception e) { got.add("info " + ok); }
		});
		idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Done.", shadowOf(info).getMessage().toString());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(info.isShowing());
		assertEquals("info true", got.get(2));
		// The message is passed first and the title second, and the assertion checks that "Done."
		// still ends up as the dialog's message.
		DialogInfo.showWithInvertedParams(activity, "Done.", "Saved", null);
		idle();
		assertEquals("message first", "Done.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the policy page in a WebView, closed by its button
		DialogPrivacyPolicy.show(activity, "https://example.org/policy", done -> got.add("policy " + done));
		idle();
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		// The policy dialog is this package's ExtAlertDialog, whose custom view is a WebView that
		// has loaded the given URL.
		assertTrue(policy instanceof ExtAlertDialog);
		assertEquals("https://example.org/policy", shadowOf((WebView) shadowOf(policy).getView()).getLastLoadedUrl());
		assertEquals("Close", policy.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		policy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(policy.isShowing());
		// Index 3 follows the two confirm answers and the info dialog's entry.
		assertEquals("policy true", got.get(3));

		// With false, the loading_progress view is expected to be GONE while the dialog shows.
		Dialog loading = DialogLoading.show(activity, false);
		assertTrue(loading.isShowing());
		assertEquals(View.GONE, loading.findViewById(R.id.loading_progress).getVisibility());
	}

	/**
	 * The builder's buttons call onButtonClick with their text. A true answer keeps the dialog
	 * open and a false answer lets it close; a cancel reports null.
	 */
	@Test
	public void confirmBuilderSwapsItsButtonsAndStaysOpenWhileTheAnswerIsTrue()
	{
		// A one-element array lets the anonymous subclass read a value the test changes later,
		// since a plain local would have to be effectively final.
		final boolean[] stay = {true};
		AlertDialog dlg = new DialogConfirmBuilder(activity, "Save?", "Changes were made.")
		{
			@Override public boolean onButtonClick(CharSequence buttonText)
			{
				// The null check is there because a cancel passes null instead of a button text.
				got.add(buttonText == null ? null : buttonText.toString());
				return stay[0];
			}
		}.buttons("Discard", "Later", "Save").show();
		// negative text on the positive button and the other way round
		assertEquals("Discard", dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Save", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The negative and neutral clicks record "Save" and "Later"; stay is true, so the dialog
		// is still showing afterwards.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(dlg.isShowing());
		stay[0] = false;
		// With stay now false, the positive click records "Discard" and the dialog closes.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dlg.isShowing());

		// without texts: "No" on the positive button, "Yes" on the negative one, no neutral; cancel answers null
		AlertDialog plain = new DialogConfirmBuilder(activity, "Quit?", "Sure?")
		{
			@Override public boolean onButtonClick(CharSequence buttonText)
			{
				// The raw text is stored, so the cancel below adds a null entry.
				got.add(buttonText);
				return false;
			}
		}.show();
		assertEquals("No", plain.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Yes", plain.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		plain.cancel();
		idle();
		// The expected order is negative, neutral, positive from the first dialog, then the cancel
		// of the second.
		assertEquals(Arrays.asList("Save", "Later", "Discard", null), got);
	}

	// ---- 24 content screen

	@Test
	public void contentActivityHostsItsTypedFragmentWithMenuAdHolderDropAndTabs()
	{
		ContentFragment frag = activity.frag;
		// The typed frag field and the fragment in R.id.container must be the same object.
		assertSame(frag, activity.getSupportFragmentManager().findFragmentById(R.id.container));
		assertTrue(frag.isInitialised());
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertNotNull(frag.getView().findViewById(R.id.adHolder));
		assertNotNull(activity.menuToolbar.getMenu().findItem(R.id.actionSettings));

		// A uri-list clip is needed so the drop carries a URI whose string form is the expected
		// text.
		ClipData clip = new ClipData("drop", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST},
				new ClipData.Item(Uri.parse("content://frames/heart")));
		View root = frag.getView();
		// A view gets the later events of a drag only if it accepted ACTION_DRAG_STARTED, so the
		// drop would not reach the fragment without this event.
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(clip.getDescription()).build());
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
		assertEquals("content://frames/heart", frag.dropped);

		// a tab item takes its activity from the fragment and shows its view while selected
		BaseTabItem<ContentFragment> tab = new BaseTabItem<>(frag, "Hearts");
		// The tab item takes its activity, in ct, from the fragment it was given.
		assertSame(activity, tab.ct);
		LinearLayout tabs = show(new LinearLayout(activity), 200);
		// rebuildViews puts the tab's view into the given parent, hidden until setSelected(true)
		// is called.
		tab.rebuildViews(tabs);
		assertSame(tabs, tab.getView().getParent());
		assertEquals(View.GONE, tab.getView().getVisibility());
		tab.setSelected(true);
		assertEquals(View.VISIBLE, tab.getView().getVisibility());

		// the fragment's view made again (back stack, tab paging) does not repeat the menu
		int items = activity.menuToolbar.getMenu().size();
		// Detaching destroys the fragment's view and attaching creates it again; commitNow runs
		// each step at once, so the menu size can be compared straight after.
		activity.getSupportFragmentManager().beginTransaction().detach(frag).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(frag).commitNow();
		assertEquals(items, activity.menuToolbar.getMenu().size());

		assertFalse(activity.isFinishingOrDestroyed());
		activity.finish();
		// isFinishingOrDestroyed turns true as soon as finish is called, before the activity is
		// destroyed.
		assertTrue(activity.isFinishingOrDestroyed());
	}

	/**
	 * Each rebuild replaces the old view in place, so the parent never holds two copies; destroy
	 * takes the view out of its parent.
	 */
	@Test
	public void tabRebuildReplacesItsViewInItsParent()
	{
		BaseTabItem<ContentFragment> tab = new BaseTabItem<>(activity.frag, "Hearts");
		LinearLayout tabs = show(new LinearLayout(activity), 200);
		tab.rebuildViews(tabs);
		tab.rebuildViews(tabs);
		assertEquals(1, tabs.getChildCount());
		// With a null parent, the item rebuilds inside the parent its view already has, which here
		// is tabs.
		tab.rebuildViews(null);	// in the item's own parent
		assertEquals(1, tabs.getChildCount());
		assertSame(tabs, tab.getView().getParent());
		tab.destroy();
		assertEquals(0, tabs.getChildCount());
	}

	// ---- 25 multi-select

	@Test
	public void recyclerRowsPressedAndLongPressedOpenTheActionModeWithTheItemsTitle()
	{
		// Each row is 100 pixels high in a 400 pixel list, so row 1 ("beta") spans y 100 to 200,
		// and the touches at y 150 hit it.
		final List<String> items = Arrays.asList("alpha", "beta", "gamma");
		RecyclerView rv = new RecyclerView(activity);
		rv.setLayoutManager(new LinearLayoutManager(activity));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				// This row type is the package's own LinearLayoutCompat, whose isChecked state the
				// test reads during the press.
				LinearLayoutCompat row = new LinearLayoutCompat(activity, null);
				row.addView(new TextView(activity));
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				// ViewHolder is abstract, hence the empty anonymous subclass.
				return new RecyclerView.ViewHolder(row) { };
			}

			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
				((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).setText(items.get(position));
			}

			@Override public int getItemCount() { return items.size(); }
		};
		ActionModeCompat amc = activity.frag.actionModeCompat;
		// No ListView is passed here; the adapter and its item list are wrapped so the selection
		// can read item texts.
		ListActionModeListener selection = new ListActionModeListener(amc, null, new AdapterWrapper(adapter, items));
		amc.prepareListViewForMultiSelect(new ListViewWrapper(rv), null, selection);
		show(rv, 400);
		// Preparing the list for multi-select leaves its adapter in place.
		assertSame(adapter, rv.getAdapter());

		LinearLayoutCompat row = (LinearLayoutCompat) rv.getChildAt(1);
		touch(rv, MotionEvent.ACTION_DOWN, 10, 150);
		// The row is checked as soon as the finger goes down, before any long press.
		assertTrue(row.isChecked());
		// Idling one second passes the long-press timeout. The row then loses its pressed check
		// and the mode opens with the single item's text as title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(row.isChecked());
		assertTrue(amc.isActionModeOpened());
		assertEquals("beta", selection.actionMode.getTitle().toString());
		// The up event ends the long-press gesture so the next touch starts a fresh tap.
		touch(rv, MotionEvent.ACTION_UP, 10, 150);

		// a tap on the selected row deselects it and so closes the mode
		touch(rv, MotionEvent.ACTION_DOWN, 10, 150);
		touch(rv, MotionEvent.ACTION_UP, 10, 150);
		idle();
		assertFalse(amc.isActionModeOpened());
		// Closing the mode this way also leaves nothing selected.
		assertEquals(0, selection.countSelected());
	}

	@Test
	public void actionModeOpensWithTitleCountsSelectionClosesWhenEmptyAndRestoresHistory()
	{
		// Unlike the RecyclerView test, this selection gets the ListView itself as well as the
		// adapter.
		ListView list = show(new ListView(activity), 400);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"alpha", "beta", "gamma"});
		ActionModeCompat amc = activity.frag.actionModeCompat;
		final ListActionModeListener selection = new ListActionModeListener(amc, list, new AdapterWrapper(adapter));
		amc.prepareListViewForMultiSelect(new ListViewWrapper(list), (String item) -> got.add(item), selection);
		assertSame(adapter, list.getAdapter());

		// a tap without a mode only reports the item
		list.performItemClick(null, 0, 0);
		// performItemClick with position 0 reaches the item listener as "alpha" because no action
		// mode is open.
		assertEquals(Arrays.asList("alpha"), got);
		assertEquals(0, selection.countSelected());
		assertFalse(amc.isActionModeOpened());

		// The long-click listener installed by prepareListViewForMultiSelect is called directly
		// for position 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertTrue(amc.isActionModeOpened());
		assertEquals("beta", selection.actionMode.getTitle().toString());
		list.performItemClick(null, 2, 2);
		// With one item selected, the title is that item's text; with two, it becomes the count,
		// as in "2 selected".
		assertEquals("2 selected", selection.actionMode.getTitle().toString());
		list.performItemClick(null, 1, 1);
		// Clicking beta again deselects it and leaves only gamma, so the title goes back to an
		// item text.
		assertEquals("gamma", selection.actionMode.getTitle().toString());
		list.performItemClick(null, 2, 2);
		assertFalse(amc.isActionModeOpened());
		assertNull(selection.actionMode);
		// Clicks made while the mode was open toggled selection only, so got still holds just
		// "alpha".
		assertEquals(1, got.size());

		// another mode is saved while the selection is open and comes back after it
		ActionModeListener editing = new ActionModeListener(amc);
		amc.startActionMode(editing, false, true);
		assertNotNull(editing.actionMode);
		// While the selection mode is open, the editing listener has no ActionMode of its own.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertSame(selection, amc.getActionModeListener());
		assertNull(editing.actionMode);
		// Deselecting the only item closes the selection and the saved editing mode opens again.
		list.performItemClick(null, 0, 0);
		assertSame(editing, amc.getActionModeListener());
		assertNotNull(editing.actionMode);

		// closed by the user (close button): the state ends, the selection is cleared
		editing.actionMode.finish();
		// A user close does not bring back an earlier mode.
		assertFalse(amc.isActionModeOpened());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		selection.actionMode.finish();
		assertFalse(amc.isActionModeOpened());
		// Finishing the selection mode also clears its selected items.
		assertEquals(0, selection.countSelected());

		// a third mode over two saved ones: each comes back in turn
		ActionModeListener viewing = new ActionModeListener(amc), sharing = new ActionModeListener(amc);
		amc.startActionMode(editing, false, true);
		amc.startActionMode(viewing, false, true);
		amc.startActionMode(sharing, false, true);
		assertSame(sharing, amc.getActionModeListener());
		assertNull(editing.actionMode);
		// Saved modes come back in reverse order: closing sharing restores viewing, then closing
		// viewing restores editing.
		amc.closeActionMode();
		assertSame(viewing, amc.getActionModeListener());
		amc.closeActionMode();
		assertSame(editing, amc.getActionModeListener());
		assertNotNull(editing.actionMode);
	}

	// ---- 26 tinted widgets

	/** The placeholder icons are layer lists: the tint reaches every layer. */
	static void assertTinted(int color, Drawable d)
	{
		// Only the first layer is compared when the drawable is a LayerDrawable.
		if (d instanceof LayerDrawable)
			d = ((LayerDrawable) d).getDrawable(0);
		// PorterDuffColorFilter compares colour and mode, so the filter must be SRC_IN with
		// exactly that colour.
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), d.getColorFilter());
	}

	@Test
	public void extWidgetsTintTheirDrawablesAndShowTheirTooltip()
	{
		// The theme's drawableTint colour is the default tint every Ext widget below is expected
		// to use.
		int themeTint = themeColor(R.attr.drawableTint);
		AttributeSet described = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.contentDescription, "Save frame")
				.addAttribute(android.R.attr.drawableLeft, "@drawable/ic_menu_black_24dp").build();
		ButtonExt button = new ButtonExt(activity, described);
		// Drawables given in the attribute set are tinted when the button is built.
		assertTinted(themeTint, button.getCompoundDrawables()[0]);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arrow_back_black_24dp, 0, 0);
		// Drawables set later through setCompoundDrawablesWithIntrinsicBounds get the same tint.
		assertTinted(themeTint, button.getCompoundDrawables()[1]);
		assertTrue(button.performLongClick());
		// A long click shows the content description as a toast and reports the click as handled.
		assertEquals("Save frame", ShadowToast.getTextOfLatestToast());

		ToggleButtonExt toggle = new ToggleButtonExt(activity, described);
		assertTinted(themeTint, toggle.getCompoundDrawables()[0]);

		ImageButtonExt red = new ImageButtonExt(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "#FFFF0000")
				.addAttribute(android.R.attr.src, "@drawable/ic_menu_black_24dp").build());
		// An explicit tint attribute takes the place of the theme colour.
		assertTinted(Color.RED, red.getDrawable());

		ImageViewExt image = new ImageViewExt(activity);
		image.setImageResource(R.drawable.ic_menu_black_24dp);
		// An image set after construction with setImageResource is tinted too.
		assertTinted(themeTint, image.getDrawable());

		ImageViewExt close = new ImageViewExt(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.id, "@id/action_mode_close_button")
				.addAttribute(android.R.attr.src, "@drawable/ic_menu_black_24dp").build());
		// A view with the action mode close button id takes the drawableTintMenuAction colour
		// instead of drawableTint.
		assertTinted(themeColor(R.attr.drawableTintMenuAction), close.getDrawable());
	}

	// ---- 27 list rows

	@Test
	public void rowsShowCheckedAndDisabledStates()
	{
		CheckableListItem row = new CheckableListItem(activity, "Wi-Fi");
		TextView text = (TextView) row.getChildAt(0);
		int plain = text.getCurrentTextColor();
		row.setChecked(true);
		// The check box is looked up only after setChecked(true); child 0 is the row's text.
		CheckBox box = (CheckBox) row.getChildAt(1);
		assertTrue(box.isChecked());
		assertEquals(View.VISIBLE, box.getVisibility());
		// The checked row reports state_checked in its drawable state and changes its text colour.
		assertTrue(Arrays.stream(row.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
		assertTrue(plain != text.getCurrentTextColor());
		row.setChecked(false);
		assertEquals(View.GONE, box.getVisibility());
		// Unchecking hides the box and brings back the exact starting colour.
		assertEquals(plain, text.getCurrentTextColor());
		// in an activity with no view factory: a plain text view
		CheckableListItem plainRow = new CheckableListItem(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "Bluetooth");
		// Child 0 still shows the label when the activity is a plain Activity.
		assertEquals("Bluetooth", text(plainRow.getChildAt(0)));

		ListItem item = new ListItem(activity, "Photos");
		assertTrue(item.getTextView() instanceof TextViewExt);
		item.setIcon(new ColorDrawable(Color.BLUE));
		item.setStyle(ListItem.Style.Hover);
		// The Hover style lays the item out vertically, with its text view as the second child.
		assertEquals(LinearLayout.VERTICAL, item.getOrientation());
		assertSame(item.getTextView(), item.getChildAt(1));
		item.setEnabled(false);
		assertEquals(Color.LTGRAY, item.getTextView().getCurrentTextColor());
		// Disabling greys both the text and the icon with LTGRAY.
		assertEquals(new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN), item.getIcon().getColorFilter());
	}

	@Test
	public void reEnabledListItemLooksAsBeforeItWasDisabled()
	{
		ListItem item = new ListItem(activity, "Photos");
		item.setIcon(new ColorDrawable(Color.BLUE));
		int plain = item.getTextView().getCurrentTextColor();
		item.setEnabled(false);
		// Disabling twice before enabling checks that enabling still restores the first colour.
		item.setEnabled(false);
		item.setEnabled(true);
		assertEquals(plain, item.getTextView().getCurrentTextColor());
		// Enabling removes the icon's colour filter instead of replacing it.
		assertNull(item.getIcon().getColorFilter());
	}

	// ---- 28 value editors

	@Test
	public void editorsTakeValuesFromTheNumpadAndCommitOnFocusLoss()
	{
		SeekEdit seek = new SeekEdit(activity);
		seek.setMinValue(0.5);
		seek.setMaxValue(3);
		seek.setOnChangedListener(value -> got.add(value));
		// The range is 0.5 to 3; the value 1 shows as "1" without a trailing ".0".
		seek.setData("Line spacing", R.drawable.ic_menu_black_24dp, 1, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, null);
		show(seek, 300);
		EditText et = seek.findViewById(R.id.menu_action_edit);
		assertEquals("1", et.getText().toString());

		// A down touch on the edit field opens the numpad popup.
		touch(et, MotionEvent.ACTION_DOWN, 5, 5);
		PopupWindow numpad = popup();
		assertTrue(numpad.isShowing());
		// Keys are found by their label, so "2", "." and "5" type 2.5 into the field.
		for (String key : new String[]{"2", ".", "5"})
			keyOf(numpad.getContentView(), key).performClick();
		assertEquals("2.5", et.getText().toString());
		// Only the done key commits the typed text as the value.
		numpad.getContentView().findViewById(R.id.numpad_done).performClick();
		assertEquals(2.5, seek.getValue(), 0);
		// The step is 0.1, from the one decimal of 0.5, so 2.5 sits at progress (2.5 - 0.5) / 0.1
		// = 20.
		assertEquals(20, ((SeekBar) seek.findViewById(R.id.menu_action_seek)).getProgress());
		assertEquals(Arrays.asList(2.5), got);

		LabelEdit label = show(new LabelEdit(activity), 200);
		label.setOnChangedListener((value, focusChanged) -> got.add(value + " " + focusChanged));
		label.setData("Name", R.drawable.ic_menu_black_24dp, "Hearts", 0);
		EditText name = label.findViewById(R.id.menu_action_edit);
		// While the field has focus, a new text does not change the value.
		name.requestFocus();
		name.setText("Roses");
		assertEquals("Hearts", label.getValue());
		// Moving focus away commits "Roses".
		seek.findViewById(R.id.menu_action_edit).requestFocus();
		assertEquals("Roses", label.getValue());
		// The listener is called twice for the commit, first with focusChanged false and then with
		// true.
		assertEquals(Arrays.asList(2.5, "Roses false", "Roses true"), got.subList(0, 3));
	}

	PopupWindow popup()
	{
		// The latest popup window the application shadow has seen, which here is the numpad or the
		// icon menu.
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	static View keyOf(View keypad, String key)
	{
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any label that contains the text, ignoring case, so the
		// loop below keeps only an exact match.
		keypad.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (text(v).equals(key))
				return v;
		// Thrown when no view's text equals the key exactly.
		throw new AssertionError("no key " + key);
	}

	SeekEdit seekEdit(double min, double max, double value, boolean percent)
	{
		SeekEdit seek = new SeekEdit(activity);
		// Range and percent mode go in before setData, and the tests read the bar's maximum and
		// progress as soon as this returns.
		seek.setShowAsPercent(percent);
		seek.setMinValue(min);
		seek.setMaxValue(max);
		seek.setOnChangedListener(v -> { });
		seek.setData("Value", R.drawable.ic_menu_black_24dp, value, 0, null);
		return seek;
	}

	static void assertAt(SeekEdit seek, int progress, double value, String text)
	{
		// setProgress fires the bar's change listener, which updates the value and the shown text.
		SeekBar sb = seek.findViewById(R.id.menu_action_seek);
		sb.setProgress(progress);
		// The 1e-9 tolerance absorbs floating error from stepping in tenths.
		assertEquals(value, seek.getValue(), 1e-9);
		assertEquals(text, text(seek.findViewById(R.id.menu_action_edit)));
	}

	@Test
	public void seekEditMapsProgressAndValueAtBothEndsLinearPercentAndGeometric()
	{
		SeekEdit linear = seekEdit(0.5, 3, 0.5, false);
		SeekBar sb = linear.findViewById(R.id.menu_action_seek);
		// From 0.5 to 3 in steps of 0.1 gives (3 - 0.5) / 0.1 = 25 positions.
		assertEquals(25, sb.getMax());
		assertEquals(0, sb.getProgress());
		assertAt(linear, 25, 3, "3");
		assertAt(linear, 0, 0.5, "0.5");

		SeekEdit percent = seekEdit(0, 2, 0.5, true);
		sb = percent.findViewById(R.id.menu_action_seek);
		// In percent mode the bar has 10000 positions, and 0.5 out of 0 to 2 sits at 0.5 / 2 *
		// 10000 = 2500.
		assertEquals(10000, sb.getMax());
		assertEquals(2500, sb.getProgress());
		// The field shows the value times 100, so 0.5 reads "50" with "%" as the unit.
		assertEquals("50", text(percent.findViewById(R.id.menu_action_edit)));
		assertEquals("%", text(percent.findViewById(R.id.menu_action_unit)));
		assertAt(percent, 10000, 2, "200");
		assertAt(percent, 0, 0, "0");

		SeekEdit geometric = seekEdit(1, 100, 10, false);
		geometric.setGeometricSeekbar(true);
		sb = geometric.findViewById(R.id.menu_action_seek);
		// 10 is the geometric mean of 1 and 100, so on a geometric bar it sits in the middle, at
		// progress 50.
		assertEquals(50, sb.getProgress());
		assertAt(geometric, 0, 1, "1");
		assertAt(geometric, 99, 100, "100");
		geometric.setValue(10);
		// Setting the value again maps back to the same progress.
		assertEquals(50, sb.getProgress());
	}

	@Test
	public void seekEditStepsAtTheFinestDecimalOfItsEnds()
	{
		SeekEdit seek = seekEdit(0.5, 2.5, 1.2, false);
		// The step comes from the finest decimal of the ends: 0.5 and 2.5 give 0.1, so 1.2 sits at
		// (1.2 - 0.5) / 0.1 = 7.
		assertEquals("1.2", text(seek.findViewById(R.id.menu_action_edit)));
		assertAt(seek, 7, 1.2, "1.2");
		seek = seekEdit(0.1, 0.3, 0.2, false);
		// From 0.1 to 0.3 in steps of 0.1 gives only 2 positions.
		assertEquals(2, ((SeekBar) seek.findViewById(R.id.menu_action_seek)).getMax());
		assertAt(seek, 1, 0.2, "0.2");
	}

	@Test
	public void seekEditShowsTheValuesOwnWholePercent()
	{
		SeekEdit seek = seekEdit(0, 1, 0.29, true);
		// 0.29 * 100 in double arithmetic is 28.999999999999996, yet the field shows 29, the
		// value's own whole percent.
		assertEquals("29", text(seek.findViewById(R.id.menu_action_edit)));
		seek.setValue(0.257);
		// 0.257 is 25.7 percent, and the field shows 25, not a rounded 26.
		assertEquals("25", text(seek.findViewById(R.id.menu_action_edit)));
	}

	@Test
	public void labelEditReturnsTheValueSetOnIt()
	{
		LabelEdit label = new LabelEdit(activity); // with no change listener
		label.setData("Name", R.drawable.ic_menu_black_24dp, "a", 0);
		label.setValue("b");
		assertEquals("b", label.getValue());
	}

	@Test
	public void thumbItemMadeWithADrawableShowsThatDrawable()
	{
		Drawable icon = new ColorDrawable(Color.RED);
		// The item hands back the very drawable it was given.
		assertSame(icon, new ThumbItem("Heart", true, icon).getIcon(activity));
	}

	// ---- 29 icon popup menu

	@Test
	public void iconizedMenuShowsIconsAndReportsTheClickAndTheDismissal()
	{
		IconizedMenu menu = new IconizedMenu(activity, activity.menuToolbar);
		menu.inflate(R.menu.menu_main);
		menu.getMenu().findItem(R.id.actionSettings).setIcon(R.drawable.ic_menu_black_24dp);
		// A click records the item id and a dismissal records "dismissed"; the expected order is
		// the click first.
		menu.setOnMenuItemClickListener(item -> got.add(item.getItemId()));
		menu.setOnDismissListener(m -> got.add("dismissed"));
		menu.show();
		idle();
		// The popup's content view is searched for the ListView that holds the menu rows.
		ListView rows = findList(popup().getContentView());
		View row = rows.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
		rows.performItemClick(row, 0, 0);
		idle();
		assertEquals(Arrays.asList(R.id.actionSettings, "dismissed"), got);
	}

	/**
	 * Searches depth first in child order and returns the first ListView found, or null if there
	 * is none.
	 */
	static ListView findList(View v)
	{
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	// ---- 30 worker tasks

	class Load extends WorkerTask<String, WorkerRecycledItem<String>>
	{
		Load(WorkerRecycledItem<String> row, String result)
		{
			// The completion runnable records this task's result string in got.
			super(LibraryPartsTest.this.activity, row, () -> got.add(result));
		}

		/**
		 * The task's work always succeeds at once, so only the delivery of its result is under
		 * test.
		 */
		@Override public boolean runTask() { return true; }
	}

	@Test
	public void workerResultReachesTheRowOnlyWhileTheRowBelongsToTheTask() throws Exception
	{
		WorkerRecycledItem<String> row = new WorkerRecycledItem<>();
		Load first = new Load(row, "first"), second = new Load(row, "second");
		// The row names first as its current task before first runs.
		row.thread = first;
		Thread worker = new Thread(first);
		worker.start();
		// After join, the worker has finished, but its result is delivered only when the main
		// looper is idled.
		worker.join();
		row.thread = second;	// the row is recycled for another item before the result arrives
		// The row now belongs to second, so first's result is dropped and nothing is recorded.
		idle();
		worker = new Thread(second);
		worker.start();
		worker.join();
		idle();
		assertEquals(Arrays.asList("second"), got);
		// After second's result is delivered, the row's thread field is cleared.
		assertNull(row.thread);
	}
}
