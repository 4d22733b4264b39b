/*
 * Shows and manages the tasks of one category, chosen by the "categoryId" extra, in a list backed
 * by the SQLite helpers, with a side drawer, a floating action menu, a search box and a contextual
 * action bar. User actions come in through the drawer, the contextual menu, the options menu and
 * the floating buttons. Each action changes the database first, then the in-memory list `_tasks`,
 * then refreshes `_adapterTask` through `updateLayout` or `notifyDataSetChanged`. Adding and
 * editing happen in `AddTaskActivity`, whose results return through `onActivityResult` under
 * request codes 1 and 2. Task alarms are cancelled or recreated around every delete and edit.
 */
package es.udc.gestortareas.activities;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import es.udc.gestortareas.CommonMethods;
import es.udc.gestortareas.MyAdapterTask;
import es.udc.gestortareas.MyAlarmManager;
import es.udc.gestortareas.MyComparatorDate;
import es.udc.gestortareas.MyComparatorPrio;
import es.udc.gestortareas.R;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.CategorySQLiteHelper;
import es.udc.gestortareas.database.Task;
import es.udc.gestortareas.database.TaskSQLiteHelper;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Activity that owns the task list for one category, along with its drawer and dialogs; it relies
 * on the colours, `isPro` and `cargarPublicidad` inherited from `MyActivity`.
 */
public class TasksActivity extends MyActivity {

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mMenuTitles;

	/**
	 * Tasks of the current category in display order; list indexes given to the action methods
	 * below point into this list.
	 */
	private ArrayList<Task> _tasks = new ArrayList<>();
	private MyAdapterTask _adapterTask;
	private DynamicListView _list;

	/**
	 * Set while a contextual action bar is open and cleared in `onDestroyActionMode`.
	 */
	protected Object mActionMode;

	/**
	 * Stays 0, with `_category` null, when the activity is started without extras.
	 */
	private long _categoryId;
	private Category _category;
	private SearchView _search;

	private FloatingActionMenu floatingActionsMenu;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Static and public, so other code can reach the open database helpers; both are recreated on
	 * every `onCreate`.
	 */
	public static TaskSQLiteHelper dbTasks;
	public static CategorySQLiteHelper dbCategories;
	/**
	 * Integer flags for the protect, simple, hidden and done columns, matching how `Task` and
	 * `Category` store booleans.
	 */
	public final static int TRUE = 1;
	public final static int FALSE = 0;
	private CommonMethods cm;

	public void onCreate(Bundle savedInstanceState) {
		// Without extras, `_tasks` stays the empty list created with the field, and the subtitle
		// is never set.
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasks);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		cm = new CommonMethods(this);
		dbTasks = new TaskSQLiteHelper(this);
		dbCategories = new CategorySQLiteHelper(this);
		if (extras != null) {
			_categoryId = extras.getLong("categoryId");
			_category = dbCategories.getCategory(_categoryId);
			_tasks = dbTasks.getTasksByCategory(_categoryId);
			getSupportActionBar().setSubtitle(_category.get_name());
		}

		// Empty header and footer views are not selectable, and they add padding rows at both
		// ends. The header shifts list positions by one against `_tasks` indexes.
		_list = findViewById(R.id.list_tasks);

		View footerView = new View(this);
		_list.addFooterView(footerView, null, false);

		View headerView = new View(this);
		_list.addHeaderView(headerView, null, false);

		// The adapter must exist before `updateLayout`, because the sorting methods call
		// `_adapterTask.notifyDataSetChanged()`.
		_adapterTask = new MyAdapterTask(this, _category, _tasks, ACTION_BAR_COLOR);
		_list.setAdapter(_adapterTask);

		updateLayout();

		SharedPreferences gpref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Swipe-to-dismiss is on unless the "pref_swipe" preference is false.
		boolean swipe = gpref.getBoolean("pref_swipe", true);
		if (swipe) {
			// When swipe is enabled, the list ends up showing a ScaleInAnimationAdapter that wraps
			// the swipe-undo adapter, which wraps `_adapterTask`. The code still calls
			// `notifyDataSetChanged` only on `_adapterTask`.
			final SimpleSwipeUndoAdapter adapter = new SimpleSwipeUndoAdapter(_adapterTask, this, new OnDismissCallback() {
				public void onDismiss(final ViewGroup listView, final int[] reverseSortedPositions) {
					// Positions arrive in descending order, so removing the highest index first
					// leaves the lower indexes still valid.
					for (int position : reverseSortedPositions) {
						removeTask(position);
					}
				}
			});
			adapter.setAbsListView(_list);
			_list.setAdapter(adapter);
			_list.enableSimpleSwipeUndo();
			ScaleInAnimationAdapter scaleInAdapter = new ScaleInAnimationAdapter(adapter);
			_list.setAdapter(scaleInAdapter);
		}

		// LATERAL MENU /////////////////////////////////////////////////
		mTitle = mDrawerTitle = getSupportActionBar().getTitle();
		// The order of this string array must match the position cases in
		// `DrawerItemClickListener`.
		mMenuTitles = getResources().getStringArray(R.array.arrayNavDrawerTask);
		mDrawerLayout = findViewById(R.id.drawer_layout_tasks);
		mDrawerList = findViewById(R.id.left_drawer);

		// The drawer background is looked up by name from the theme colour, so a drawable named
		// "custom_lateralmenu_" plus `COLOR` must exist for every colour value.
		int resId = getResources().getIdentifier("custom_lateralmenu_" + COLOR, "drawable", getPackageName());
		mDrawerList.setBackground(getResources().getDrawable(resId));
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mMenuTitles));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Both `mTitle` and `mDrawerTitle` hold the same action bar title, so opening or closing
		// the drawer sets the same title again and refreshes the menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		// change the icon for drawer toggle
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		// The drawer indicator is off and the home icon is replaced by a back arrow; pressing it
		// reaches `android.R.id.home` in `onOptionsItemSelected` and closes the activity.
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_navigation_previous_item);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// On API levels below 19, the drawer list's padding is removed.
		if (Build.VERSION.SDK_INT < 19)
			mDrawerList.setPadding(0, 0, 0, 0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		////////////////////////////////////////

		FloatingActionButton newCategoryButton = findViewById(R.id.newCategory);
		FloatingActionButton newTaskButton = findViewById(R.id.newTask);
		FloatingActionButton showCategoryInfoButton = findViewById(R.id.showCategoryInfo);
		FloatingActionButton shareCategoryButton = findViewById(R.id.shareCategory);

		floatingActionsMenu = findViewById(R.id.main_menu);

		// All four floating buttons share the accent colour when normal and the action bar colour
		// when pressed.
		newCategoryButton.setColorNormal(getResources().getColor(ACCENT_COLOR));
		newCategoryButton.setColorPressed(getResources().getColor(ACTION_BAR_COLOR));
		
		newTaskButton.setColorNormal(getResources().getColor(ACCENT_COLOR));
		newTaskButton.setColorPressed(getResources().getColor(ACTION_BAR_COLOR));

		showCategoryInfoButton.setColorNormal(getResources().getColor(ACCENT_COLOR));
		showCategoryInfoButton.setColorPressed(getResources().getColor(ACTION_BAR_COLOR));

		shareCategoryButton.setColorNormal(getResources().getColor(ACCENT_COLOR));
		shareCategoryButton.setColorPressed(getResources().getColor(ACTION_BAR_COLOR));

		findViewById(R.id.listaPrueba).setBackgroundColor(getResources().getColor(BACKGROUND_COLOR));
		findViewById(R.id.content_frame).setBackgroundColor(getResources().getColor(BACKGROUND_COLOR));

		// For pro users, the background image replaces the plain colour just set on both views.
		if (isPro) {
			findViewById(R.id.listaPrueba).setBackground(getResources().getDrawable(BACKGROUND_IMAGE));
			findViewById(R.id.content_frame).setBackground(getResources().getDrawable(BACKGROUND_IMAGE));
		}

		cargarPublicidad();
	}

	/**
	 * Sorts the live list by the saved order preference, then loads a fresh copy of the category's
	 * tasks from the database, sorts it the same way, and passes it to the adapter through
	 * `setEntriesCopy`.
	 */
	public void updateLayout() {
		order_by(_tasks);

		// then get the tasks
		ArrayList<Task> myTasks = dbTasks.getTasksByCategory(_categoryId);

		order_by(myTasks);

		_adapterTask.setEntriesCopy(myTasks);
	}

	/**
	 * A single tap toggles the task's done state and saves it immediately.
	 */
	public void onClickTask(int pos) {
		set_done(pos);
	}

	public void onLongClickTask(int pos, View view) {
		// Adds one to account for the header view at list position 0; `ActionBarCallBackTask`
		// subtracts it again. For example, tapping `_tasks` index 0 gives list position 1.
		int position = pos + 1;
		int colorselect = ACTION_BAR_COLOR;

		View parent = (View) view.getParent();

		mActionMode = startSupportActionMode(new ActionBarCallBackTask(position, parent));
		// The pressed row is highlighted only when its list position matches the tapped item;
		// otherwise its background is cleared.
		if (_list.getPositionForView(parent) == position)
			parent.setBackgroundColor(getResources().getColor(colorselect));
		else
			parent.setBackgroundColor(0);
	}

	/**
	 * Contextual bar for one task. It holds the `_tasks` index and the row view so the highlight
	 * can be removed when the bar closes.
	 */
	class ActionBarCallBackTask implements ActionMode.Callback {

		private int position;
		private View view;

		public ActionBarCallBackTask(int p, View v) {
			position = p - 1;
			view = v;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.activity_main_contextual, menu);
			return true;
		}

		/**
		 * Sets the title every time but returns false, so the inflated menu is left unchanged.
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(R.string.oneselected);
			return false;
		}

		/**
		 * Every handled item calls `mode.finish()`, which triggers `onDestroyActionMode` and
		 * clears the highlight. Sharing needs the pro version; otherwise the upgrade dialog is
		 * shown.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_edit:
				edit_task(position);
				mode.finish();
				return true;
			case R.id.item_remove:
				remove_current_item(position);
				mode.finish();
				return true;
			case R.id.item_copy:
				copyText(position);
				mode.finish();
				return true;
			case R.id.item_share:
				if (isPro) {
					shareTask(position);
				} else {
					cm.getProVersionDialog(ACTION_BAR_COLOR);
				}
				mode.finish();
				return true;
			default:
				return false;
			}
		}

		public void onDestroyActionMode(ActionMode mode) {
			view.setBackgroundColor(0);
			mActionMode = null;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_tasks, menu);

		// The search box filters the adapter on each keystroke and on submit. Closing it filters
		// with "" to show all tasks again. Returning false keeps SearchView's default handling.
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		_search = (SearchView) searchItem.getActionView();
		_search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		_search.setIconifiedByDefault(false); // Do not iconify the widget;
												// expand it by default

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				_adapterTask.filterData(newText);
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				_adapterTask.filterData(query);
				return false;
			}
		};
		_search.setOnQueryTextListener(queryTextListener);

		SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
			public boolean onClose() {
				_adapterTask.filterData("");
				return false;
			}
		};
		_search.setOnCloseListener(closeListener);

		return super.onCreateOptionsMenu(menu);
	}

	// // LATERAL MENU ////////////////////////////////////////////////////////////////

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncs the toggle state after `onRestoreInstanceState` has run, so the home icon matches
		// the drawer.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Maps drawer rows by position: 0 export, 1 toggle all done, 2 remove done tasks, 3 remove
	 * all, 4 exit. After any click, the row is unchecked and the drawer is closed.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				export_this_category();
				break;
			case 1:
				mark_unmark_all_done();
				break;
			case 2:
				remove_selected();
				break;
			case 3:
				remove_all();
				break;
			case 4:
				exit();
				break;
			default:
				break;
			}

			mDrawerList.setItemChecked(position, false);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	public boolean onOptionsItemSelected(MenuItem item) {
		// The floating menu is closed before any options item is handled.
		floatingActionsMenu.close(true);

		switch (item.getItemId()) {
		// Manual sort choices reorder `_tasks` in place with 0 for ascending and 1 for descending.
		// They are not saved, so the next `updateLayout` re-applies the order from the preference.
		case R.id.menu_order_date_asc:
			order_date(_tasks, 0);
			return true;
		case R.id.menu_order_date_desc:
			order_date(_tasks, 1);
			return true;
		case R.id.menu_order_prio_asc:
			order_prio(_tasks, 0);
			return true;
		case R.id.menu_order_prio_desc:
			order_prio(_tasks, 1);
			return true;
		case R.id.menu_settings:
			onPreferences();
			return true;
		case android.R.id.home:
			onCancel();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	public void onCancel() {
		finish();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads "pref_order" as an integer: "0" sorts by priority and "1" by date, both descending;
	 * any other number leaves the order unchanged. A non-numeric value makes `parseInt` throw.
	 */
	public void order_by(ArrayList<Task> entries) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int opt = Integer.parseInt(pref.getString("pref_order", "0"));
		switch (opt) {
		case 0:
			order_prio(entries, 1);
			break;
		case 1:
			order_date(entries, 1);
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void init_language() {
		// Sets the process default locale and the application resources to the "pref_language"
		// value, which defaults to "es".
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String lang = pref.getString("pref_language", "es");
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;

		getApplicationContext().getResources().updateConfiguration(config, null);
	}

	/*******************************************
	 * CATEGORIES *
	 *******************************************/

	public void new_category(String title, int protect, int simple, int hidden) {
		// Any exception while adding is reported as an existing-category toast. `MainActivity` is
		// flagged as changed only when the add succeeds.
		try {
			Category c = new Category(title, protect, simple, hidden);
			dbCategories.addCategory(c);

			MainActivity.setChanged(true);
		} catch (Exception e) {
			Toast.makeText(this, R.string.existsCategory, Toast.LENGTH_LONG).show();
		}
	}

	public void newCategoryDialog() {
		final int color = ACTION_BAR_COLOR;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.newCategory);

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		
		// Dialog padding is set only on API 21 and later; older versions get the holo edit text
		// background instead.
		if (Build.VERSION.SDK_INT >= 21) {
			lay.setPadding(50, 40, 50, 10);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final EditText input = new EditText(this);
		input.setHint(R.string.category);
		if (Build.VERSION.SDK_INT < 21) {
		    input.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
		}
		input.requestFocus();
		
		final CheckBox protect = new CheckBox(this);
		protect.setText(R.string.protect);
		// Checking "protect" when no password is stored opens the password dialog, so the user can
		// create one.
		protect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!(prefs.contains("password")) && isChecked)
					cm.changePasswordDialog(color);
			}
		});

		final CheckBox simple = new CheckBox(this);
		simple.setText(R.string.simple);

		lay.addView(input);
		lay.addView(new TextView(this)); // separador :D

		lay.addView(protect);
		lay.addView(simple);
		builder.setView(lay);

		builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int p = FALSE;
				// Protection is kept only if a password exists at the moment Add is pressed, even
				// if the box is checked.
				if (protect.isChecked() && prefs.contains("password"))
					p = TRUE;
				int s = FALSE;
				if (simple.isChecked())
					s = TRUE;

				// The name is trimmed. New categories from here are never hidden.
				new_category(input.getText().toString().trim(), p, s, FALSE);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		cm.setDialogInterface(builder, color);
	}
	
	public void showCategoryInfoDialog() {

		// Re-reads the category and both counts from the database, so the dialog reflects saved
		// data rather than the filtered list.
		final Category category = dbCategories.getCategory(_categoryId);

		int totalTasks = dbTasks.getNumberOfTotalTasksByCategory(_categoryId);
		int pendingTasks = dbTasks.getNumberOfTasksByCategory(_categoryId);

		// The second count is treated as pending tasks, so done equals total minus pending; for
		// example, 10 total and 3 pending gives 7 done.
		int doneTasks = totalTasks - pendingTasks;

		String numberDoneTasks = getString(R.string.numOfDoneTasks) + ": " + doneTasks;
		String totalNumberTasks = getString(R.string.numOfTasks) + ": " + totalTasks;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = getString(R.string.information);
		title += " - " + category.get_name();
		builder.setTitle(title);

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		if (Build.VERSION.SDK_INT >= 21) {
			lay.setPadding(50, 40, 50, 10);
		}
				
		TextView done = new TextView(this);
		done.setText(numberDoneTasks);

		TextView total = new TextView(this);
		total.setText(totalNumberTasks);

		done.setPadding(0, 20, 0, 0);
		total.setPadding(0, 5, 0, 20);

		total.setTextSize(20);
		done.setTextSize(20);

		done.setTypeface(Typeface.SANS_SERIF);

		lay.addView(total);
		lay.addView(done);

		builder.setView(lay);

		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		cm.setDialogInterface(builder, ACTION_BAR_COLOR);
	}

	public void shareCategory() {
		// Sharing the whole category is limited to pro users; others get the upgrade dialog.
		if (isPro)
			cm.shareCategory(_category, dbTasks);
		else
			cm.getProVersionDialog(ACTION_BAR_COLOR);
	}

	/*******************************************
	 * TASKS *
	 *******************************************/

	public void remove_current_item(final int position) {
		// Asks for confirmation before deleting the task at this `_tasks` index.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.remove);
		builder.setMessage(R.string.areyousure);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeTask(position);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		cm.setDialogInterface(builder, ACTION_BAR_COLOR);
	}

	public void shareTask(int position) {
		// Shares the task's share text as plain text, with subject "Taskr", through a chooser
		// titled with the app name.
		String shareBody = _tasks.get(position).toStringShare();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Taskr");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
	}
	
	public void remove_all() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clean);
		builder.setMessage(R.string.removealltasks);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeAll();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		cm.setDialogInterface(builder, ACTION_BAR_COLOR);
	}

	public void remove_selected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.remove_selected);
		builder.setMessage(R.string.removeallselectedtasks);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeSelected();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		cm.setDialogInterface(builder, ACTION_BAR_COLOR);
	}

	/**
	 * Reads the task for the alarm and the database delete before removing it from `_tasks`,
	 * because removing first would shift the index to another task.
	 */
	public void removeTask(int position) {
		MyAlarmManager.cancelAlarm(this, _tasks.get(position).get_id());
		dbTasks.deleteTask(_tasks.get(position));
		_tasks.remove(position);
		updateLayout();
		_adapterTask.notifyDataSetChanged();
	}

	public void removeAll() {
		// Alarms are cancelled for every task in the list before the category's rows are deleted,
		// so none of them fire afterwards.
		for (Task i : _tasks)
			MyAlarmManager.cancelAlarm(this, i.get_id());

		dbTasks.deleteTasksByCategory(_categoryId);
		updateLayout();
		_adapterTask.clear();
	}

	public void removeSelected() {
		// Cancels every alarm in the list, deletes the done tasks from the database, refills the
		// adapter from the database, then recreates alarms for whatever `_tasks` holds at that
		// point.
		for (Task i : _tasks)
			MyAlarmManager.cancelAlarm(this, i.get_id());

		dbTasks.deleteTasksDoneByCategory(_categoryId);
		_adapterTask.clear();
		_adapterTask.addAll(dbTasks.getTasksByCategory(_categoryId));

		for (Task i : _tasks)
			MyAlarmManager.createAlarm(this, i);

		updateLayout();
	}

	public void set_done(int position) {
		// Flips done between `TRUE` and `FALSE`, for example 1 to 0, then saves through
		// `editTask`, which also re-sorts and refreshes.
		Task e = _tasks.get(position);

		if (e.get_done() == TRUE) // si esta hecho, se desmarca
			e.set_done(FALSE);
		else
			// si no esta hecho, se marca como hecho
			e.set_done(TRUE);

		editTask(position, e.get_id(), e);
	}

	public void edit_task(int position) {
		// Sends every field to `AddTaskActivity` in edit mode; the position is returned in the
		// result so `onActivityResult` case 2 can find the task in `_tasks`.
		Intent i = new Intent(this, AddTaskActivity.class);
		Task tmp = _tasks.get(position);

		i.putExtra("exists", true);
		i.putExtra("position", position);
		i.putExtra("id", tmp.get_id());
		i.putExtra("desc", tmp.get_description());
		i.putExtra("date", tmp.get_date());
		i.putExtra("time", tmp.get_time());
		i.putExtra("prio", tmp.get_priority());
		i.putExtra("done", tmp.get_done());
		i.putExtra("category", tmp.get_categoryId());
		i.putExtra("initDate", tmp.get_initDate());

		startActivityForResult(i, 2);
	}

	public void mark_unmark() {
		// If at least one task is done, every task is set to not done; otherwise every task is set
		// to done. For example, three tasks with one done all become not done. Each task is
		// updated in the database separately.
		boolean allDone = false;
		for (Task i : _tasks)
			if (i.get_done() == TRUE) {
				allDone = true;
				break;
			}

		for (Task i : _tasks) {
			if (allDone)
				i.set_done(FALSE);
			else
				i.set_done(TRUE);

			dbTasks.updateTask(i.get_id(), i);
		}

		updateLayout();
		_adapterTask.notifyDataSetChanged();
	}

	public void mark_unmark_all_done() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mark_unmark);
		builder.setMessage(R.string.areyousure);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mark_unmark();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		cm.setDialogInterface(builder, ACTION_BAR_COLOR);
	}

	/**
	 * Sorts in place with `MyComparatorDate`: type 0 is ascending and any other value is
	 * descending. The adapter is then notified.
	 */
	public void order_date(ArrayList<Task> entries, int type) {
		if (type == 0)
			// 0 = asc
			Collections.sort(entries, new MyComparatorDate());

		else
			// 1 = desc
			Collections.sort(entries, Collections.reverseOrder(new MyComparatorDate()));

		_adapterTask.notifyDataSetChanged();
	}

	/**
	 * Same as `order_date` but uses `MyComparatorPrio`; type 0 is ascending and any other value is
	 * descending.
	 */
	public void order_prio(ArrayList<Task> entries, int type) {
		if (type == 0)
			// 0 = asc
			Collections.sort(entries, new MyComparatorPrio());
		else
			// 1 = desc
			Collections.sort(entries, Collections.reverseOrder(new MyComparatorPrio()));

		_adapterTask.notifyDataSetChanged();
	}

	public void onPreferences() {
		// Opens the preferences screen with request code 1.
		Intent i = new Intent(this, Preferences.class);
		startActivityForResult(i, 1);
	}

	public void onOpenaddtask() {
		// Starts `AddTaskActivity` with this category preselected; the new task comes back in
		// `onActivityResult` case 1.
		Intent i = new Intent(this, AddTaskActivity.class);
		i.putExtra("category", _categoryId);
		startActivityForResult(i, 1);
	}

	/**
	 * Click handlers for the floating buttons: each closes the floating menu first, then runs its
	 * action.
	 */
	public void onOpenaddtask(View view) {
		floatingActionsMenu.close(true);
		onOpenaddtask();
	}

	public void newCategory(View view) {
		floatingActionsMenu.close(true);
		newCategoryDialog();
	}

	public void showCategoryInfo(View view) {
		floatingActionsMenu.close(true);
		showCategoryInfoDialog();
	}

	public void shareCategory(View view) {
		floatingActionsMenu.close(true);
		shareCategory();
	}

	/**
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 is a new task and request code 2 is an edit. Any other code, or a result
		// that is not `RESULT_OK`, is ignored.
		super.onActivityResult(requestCode, resultCode, intent);
		Task task;
		String desc, date, time, categoryName;
		int prio, done, pos;
		Category tmp;
		switch (requestCode) {
		case 1:
			// return from add
			if (resultCode == RESULT_OK) {
				// The result uses the key "descripcion", while edit_task sends "desc". The
				// category comes back by name and is resolved to its id. Missing priority defaults
				// to MEDIUM and missing done to FALSE.
				desc = intent.getStringExtra("descripcion");
				date = intent.getStringExtra("date");
				time = intent.getStringExtra("time");
				prio = intent.getIntExtra("priority", MainActivity.MEDIUM);
				done = intent.getIntExtra("done", FALSE);
				categoryName = intent.getStringExtra("category");
				// The returned category name must match an existing category, because its id is
				// read directly from the result.
				tmp = dbCategories.getCategoryByName(categoryName);

				// `addTask` returns the stored task, which is the one passed to `createAlarm`.
				task = addTask(new Task(desc, date, time, prio, done, tmp.get_id()));

				// create alarms
				MyAlarmManager.createAlarm(this, task);
			}
			break;
		case 2:
			// return from edit
			if (resultCode == RESULT_OK) {
				// Position and id default to 0 if missing. The original creation date is kept from
				// the old task at that position.
				pos = intent.getIntExtra("position", 0);
				long id = intent.getLongExtra("id", 0);
				desc = intent.getStringExtra("descripcion");
				date = intent.getStringExtra("date");
				time = intent.getStringExtra("time");
				prio = intent.getIntExtra("priority", MainActivity.MEDIUM);
				done = intent.getIntExtra("done", FALSE);
				categoryName = intent.getStringExtra("category");

				Task oldTask = _tasks.get(pos);
				tmp = dbCategories.getCategoryByName(categoryName);
				task = new Task(desc, date, time, prio, done, oldTask.get_initDate(), tmp.get_id());
				task.set_id(id);

				// `editTask` returns the number of rows updated. On 1, the alarm is rebuilt from
				// the database copy of the task; otherwise an error toast is shown and the alarms
				// are left as they were.
				int r = editTask(pos, id, task);
				if (r == 1) { // ok
					// edit alarms
					MyAlarmManager.cancelAlarm(this, id);
					Task tmp1 = dbTasks.getTask(id);
					MyAlarmManager.createAlarm(this, tmp1);
				} else
					Toast.makeText(this, R.string.errorNotEdited, Toast.LENGTH_LONG).show();

				// si es diferente de la que tenia, se borra
				if (_categoryId != tmp.get_id())
					_adapterTask.remove(task);
			}
			break;
		default:
			// nothing
			break;
		}
	}

	public Task addTask(Task task) {
		// Saves to the database first, then shows the task here only if its category is the one on
		// screen, re-sorting afterwards.
		Task tmp = dbTasks.addTask(task); // se añade a la db
		// se añade a la vista si es de la misma categoria
		if (tmp.get_categoryId() == _categoryId) {
			_adapterTask.add(tmp);
			updateLayout();
		}

		return tmp;
	}

	public int editTask(int position, long id, Task task) {
		// When no row is updated, the method returns 0 before touching the list, so the screen
		// keeps the old values.
		int r = dbTasks.updateTask(id, task);
		if (r == 0)
			return r;

		_tasks.set(position, task);
		updateLayout();

		_adapterTask.notifyDataSetChanged();

		return r;
	}

	public void restart() {
		// Relaunches the app's launch activity with `FLAG_ACTIVITY_CLEAR_TOP`.
		Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mStartActivity);
	}

	private void onSave() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		onSave();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSave();
	}

	public void exit() {
		finish();
	}

	public void copyText(int position) {
		// Copies only the task description to the clipboard, labelled "Taskr", and confirms with a
		// toast.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Taskr", _tasks.get(position).get_description());
		clipboard.setPrimaryClip(clip);
		Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).show();
	}

	public void export_this_category() {
		Category cat = _category;

		// Writes to a file named after the category in the external storage root; for example, a
		// category "Work" gives Work.txt. An existing file with that name is overwritten.
		String path_file = cat.get_name() + ".txt";

		// The content is the category's info text followed by each task's info text, in current
		// list order.
		String tasks = "";
		tasks += (cat.toStringInfo());
		for (Task t : _tasks)
			tasks = tasks + t.toStringInfo();

		File targetLocation;
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			targetLocation = new File(sdCard.getAbsolutePath(), path_file);

			// try-with-resources closes the writer even when writing fails. Any `IOException`,
			// including opening the file, shows the export error toast.
			try (OutputStreamWriter file = new OutputStreamWriter(new FileOutputStream(targetLocation))) {
				file.write(tasks);
				file.flush();
			}

			Toast.makeText(this, R.string.exportCategoryOk, Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			Toast.makeText(this, R.string.exportError, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

}
