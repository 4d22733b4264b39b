/*
 * Main screen of the task manager: it lists task categories read from SQLite and lets the user
 * open, add, edit, remove, share and copy them, and add tasks. Each change goes to the database
 * first, then to the in-memory _categories list, and then updateLayout re-sorts the list so that
 * positions used by later calls follow the sorted order. Protected categories first call
 * displayBiometricPrompt. A biometric error other than the negative button falls back to
 * passwordDialog, and success in either one runs the deferred action through correctSecurity. The
 * static changed flag lets other code ask onResume to reload everything from the database.
 */
package es.udc.gestortareas.activities;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.biometric.BiometricPrompt;
import androidx.core.view.GestureDetectorCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import es.udc.gestortareas.CommonMethods;
import es.udc.gestortareas.MyAdapterCategory;
import es.udc.gestortareas.MyAlarmManager;
import es.udc.gestortareas.MyComparatorCategory;
import es.udc.gestortareas.R;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.CategorySQLiteHelper;
import es.udc.gestortareas.database.Task;
import es.udc.gestortareas.database.TaskSQLiteHelper;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;
import es.udc.gestortareas.util.BiometricUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends MyActivity
{
	/**
	 * Set through setChanged; onResume reloads from the database only while it is true, and
	 * reloadLayout clears it.
	 */
	private static boolean changed = false;

	/**
	 * One-shot flags read in onCreate; each is reset to false once its dialog has been shown, so
	 * it runs once per setting.
	 */
	public static boolean tutorial = false;
	public static boolean newVersion = false;

	// Database
	public static CategorySQLiteHelper dbCategories;
	/**
	 * Static, so other code can reach the helpers through the class; each onCreate replaces both
	 * instances.
	 */
	public static TaskSQLiteHelper dbTasks;

	private DynamicListView		_list;
	private MenuItem			visibilityCategoriesItem;
	/**
	 * Non-null while a contextual action mode started by a long click is active;
	 * onDestroyActionMode sets it back to null.
	 */
	protected Object			mActionMode;
	private AppCompatActivity	mContext;

	/**
	 * Action codes carried through the biometric and password paths and dispatched by
	 * correctSecurity.
	 */
	private final int UNLOCK_CATEGORY = 0;
	private final int EDIT_CATEGORY = 1;
	private final int REMOVE_CATEGORY = 2;
	private final int SHARE_CATEGORY = 3;

	private SearchView			_search;
	/**
	 * Never assigned here, so dispatchTouchEvent skips it while it stays null.
	 */
	GestureDetectorCompat		mDetector = null;

	/**
	 * Task priorities passed to the Task constructor; URGENT has the lowest number.
	 */
	public final static int HIGH = 1;
	public final static int MEDIUM = 2;
	public final static int LOW = 3;
	public final static int URGENT = 0;

	/**
	 * Integer booleans used for the category flags and the task done field.
	 */
	public final static int TRUE = 1;
	public final static int FALSE = 0;

	private ArrayList<Category>	_categories			= new ArrayList<>();
	private MyAdapterCategory	_adapterCategory;
	/**
	 * Holds either FALSE (0) or null and is passed unchanged to getAllCategories as the filter;
	 * onChangeVisibilityCategories switches between the two.
	 */
	private Integer				allCategories		= 0;
	private CommonMethods		cm;

	private CharSequence		mTitle;
	private FloatingActionMenu	floatingActionsMenu;

	public static void setChanged(boolean changed)
	{
		MainActivity.changed = changed;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate and setContentView so the chosen locale is already in the
		// resources when the layout and strings are loaded.
		init_language();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;

		// Database
		dbTasks = new TaskSQLiteHelper(this);

		dbCategories = new CategorySQLiteHelper(this);
		_categories = dbCategories.getAllCategories(allCategories);

		cm = new CommonMethods(this);
		if (tutorial)
		{
			// The tutorial seeds one category and three tasks with a fixed date and time, with
			// priorities HIGH, URGENT and LOW.
			cm.tutorial(ACTION_BAR_COLOR);

			Category category;

			category = dbCategories.addCategory(new Category(getString(R.string.tutorial), FALSE, FALSE, FALSE));
			dbTasks.addTask(new Task(getString(R.string.tutorialt1), "01/01/2014", "00:00", HIGH, FALSE, category.get_id()));
			dbTasks.addTask(new Task(getString(R.string.tutorialt2), "01/01/2014", "00:00", URGENT, FALSE, category.get_id()));
			dbTasks.addTask(new Task(getString(R.string.tutorialt3), "01/01/2014", "00:00", LOW, FALSE, category.get_id()));

			tutorial = false;
			// Re-read because _categories was loaded before the tutorial category existed.
			_categories = dbCategories.getAllCategories(allCategories);
		}

		if (newVersion)
		{
			cm.newVersion(ACTION_BAR_COLOR);
			newVersion = false;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each first-run dialog is keyed to its own preference flag and written with apply, so it
		// appears once unless the preferences are cleared.
		if (isPro)
		{
			if (!prefs.getBoolean("isProFirstTime", false))
			{
				cm.proVersionDialog(ACTION_BAR_COLOR);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isProFirstTime", true);
				editor.apply();
			}
		}
		else
		{
			if (!prefs.getBoolean("isAdFirstTime", false))
			{
				cm.getProVersionDialog(ACTION_BAR_COLOR);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isAdFirstTime", true);
				editor.apply();
			}
		}

		// Se prepara la lista deslizante
		_list = this.findViewById(R.id.list_category);
		// Header and footer are not selectable, and the header moves every row down by one list
		// position compared with its index in _categories.
		_list.addFooterView(new View(this), null, false);
		_list.addHeaderView(new View(this), null, false);

		//Creamos un nuevo adaptador
		_adapterCategory = new MyAdapterCategory(this, R.id.list_category, _categories, COLOR);
		_list.setAdapter(_adapterCategory);
		updateLayout();

		// La preferencia decide si se activa el deslizamiento para borrar con deshacer
		final boolean useDynamicListView = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("pref_swipe", true);
		// Swipe-to-dismiss with undo is on unless the pref_swipe preference is false.
		if (useDynamicListView)
		{
			SimpleSwipeUndoAdapter adapter = new SimpleSwipeUndoAdapter(_adapterCategory, this, new OnDismissCallback()
			{
				@Override
				public void onDismiss(ViewGroup viewGroup, int[] reverseSortedPositions)
				{
					// Positions are handled highest first, so removing one does not shift the
					// index of those still pending. Protected ones are only removed later, after
					// authentication, so they are passed on as the category itself: by then lower
					// rows may have gone.
					for (int position : reverseSortedPositions)
					{
						if (_categories.get(position).get_protected() == TRUE)
							displayBiometricPrompt(mContext, null, REMOVE_CATEGORY, _categories.get(position), position);
						else
							removeCategory(position);

					}
				}
			});
			// The wrapper is bound to the list and then replaces the plain adapter set above,
			// while later updates keep going to _adapterCategory underneath it.
			adapter.setAbsListView(_list);
			_list.setAdapter(adapter);
			_list.enableSimpleSwipeUndo();
		}

		this.getSupportActionBar().
				setLogo(R.drawable.ic_launcher_intern);
		this.getSupportActionBar().
				setIcon(R.drawable.ic_launcher_intern);

		FloatingActionButton fabCategories;
		FloatingActionButton fabTasks;
		fabCategories = findViewById(R.id.newCategory);
		fabTasks = findViewById(R.id.newTask);
		floatingActionsMenu = findViewById(R.id.main_menu);

		// Colours come from the theme fields; for pro users the background colour is then covered
		// by an image.
		fabCategories.setColorNormal(getResources().getColor(ACCENT_COLOR));
		fabCategories.setColorPressed(getResources().getColor(ACTION_BAR_COLOR));
		fabTasks.setColorNormal(getResources().getColor(ACCENT_COLOR));
		fabTasks.setColorPressed(getResources().getColor(ACTION_BAR_COLOR));
		this.findViewById(R.id.listaPrueba).setBackgroundColor(getResources().getColor(BACKGROUND_COLOR));
		if (isPro)
		{
			this.findViewById(R.id.listaPrueba).setBackground(getResources().getDrawable(BACKGROUND_IMAGE));
		}

		// When the launching intent carries a URI with at least one path segment, the whole URI
		// string is passed on to import a shared category.
		getSharedCategory(getIntent());

		// Anuncio
		cargarPublicidad();
	}

	// Muestra las tareas de la categoria indicada
	public void onClickCategory(int pos)
	{
		// pos is an index into _categories, with no header offset.
		onShowTasks(_categories.get(pos).get_id());
	}

	// Opciones para las categorias
	public void onLongClickCategory(int pos, View v)
	{
		// Adds one for the header view so the value can be compared with getPositionForView; the
		// callback subtracts it again, so for the first category pos 0 becomes list position 1 and
		// then index 0.
		final int position = pos + 1;
		final int color = ACTION_BAR_COLOR;
		final View view = (View)v.getParent();

		mActionMode = startSupportActionMode(new ActionBarCallBackCategory(position, view));

		// Only the pressed row gets the highlight; onDestroyActionMode clears it when the mode
		// ends.
		if (_list.getPositionForView(view) == position) // Si la fila es la pulsada, se resalta
			view.setBackgroundColor(getResources().getColor(color));

		else
			// en caso contrario, se deselecciona
			view.setBackgroundColor(0);
	}

	public void updateLayout()
	{
		// Sorts in place, so any index into _categories taken before a change may point to a
		// different category afterwards.
		Collections.sort(_categories, new MyComparatorCategory());
		_adapterCategory.setEntriesCopy(_categories);
	}

	public void reloadLayout()
	{
		// Rebuilds the adapter from the database using the current allCategories filter instead of
		// patching the list.
		_adapterCategory.clear();
		ArrayList<Category> categories = dbCategories.getAllCategories(allCategories);
		_adapterCategory.addAll(categories);

		updateLayout();

		MainActivity.changed = false;
	}

	/**
	 * The detector only observes events; they always continue to the normal dispatch.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (mDetector != null)
		{
			this.mDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override protected void onPause()
	{
		super.onPause();
		// onSave is called here and in onSaveInstanceState.
		onSave();
		Log.d("onPause", "-");
	}

	@Override protected void onResume()
	{
		super.onResume();
		Log.d("onResume", "-");

		// Reload happens only when some other code has called setChanged(true) since the last
		// reload.
		if (MainActivity.changed) // hay datos cambiados
			reloadLayout();
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		onSave();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);

		// Kept for onChangeVisibilityCategories, which changes its title and icon, so the menu
		// must exist before that toggle runs.
		visibilityCategoriesItem = menu.findItem(R.id.menu_visibility_categories);

		MenuItem searchMenuItem = menu.findItem(R.id.search);
		SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
		_search = (SearchView)searchMenuItem.getActionView();
		_search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		_search.setIconifiedByDefault(false);

		// Every keystroke filters the adapter, and submitting also closes the floating menu;
		// returning false keeps the SearchView's default handling.
		_search.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			public boolean onQueryTextSubmit(String query)
			{
				floatingActionsMenu.close(true);
				_adapterCategory.filterData(query);
				return false;
			}

			public boolean onQueryTextChange(String newText)
			{
				_adapterCategory.filterData(newText);
				return false;
			}
		});

		_search.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override public boolean onClose()
			{
				// Closing the search filters with an empty query, so the adapter returns to its
				// full entries.
				_adapterCategory.filterData("");
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// The floating menu is closed whichever option is chosen, including ones passed on to
		// super.
		floatingActionsMenu.close(true);

		switch (item.getItemId())
		{
			case R.id.menu_settings:
				onPreferences();
				return true;
			case R.id.menu_visibility_categories:
				onChangeVisibilityCategories();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void setTitle(CharSequence title)
	{
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	public void init_language()
	{
		// Uses the saved pref_language value, or the current default language when there is none;
		// for example, with "es" saved both the JVM default locale and the application resources
		// switch to Spanish.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String default_language = Locale.getDefault().getLanguage();
		String languageToLoad = settings.getString("pref_language", default_language);
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Order matters: alarms are cancelled by looking up the category's tasks, so this must happen
	 * before deleteTasksByCategory removes them; the category is then dropped from both the list
	 * and the adapter and the rest re-sorted.
	 */
	public void removeCategory(int position)
	{
		Category category = _categories.get(position);
		dbCategories.deleteCategory(category);

		for (Task t : dbTasks.getTasksByCategory(category.get_id()))
		{
			MyAlarmManager.cancelAlarm(MainActivity.this, t.get_id());
		}

		dbTasks.deleteTasksByCategory(category.get_id());
		_categories.remove(position);
		_adapterCategory.remove(category);
		updateLayout();
	}

	public void remove_current_item(final int position)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.remove);
		ad.setMessage(R.string.areyousure);

		ad.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Protection is read from the list entry when Confirm is pressed, not when the
				// dialog opens.
				if (_categories.get(position).get_protected() == TRUE)
					displayBiometricPrompt(mContext, null, REMOVE_CATEGORY, _categories.get(position), position);
				else
					removeCategory(position);
			}
		});

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		cm.setDialogInterface(ad, ACTION_BAR_COLOR);
	}

	public void onPreferences()
	{
		// Request code 3 gets no handling in onActivityResult beyond the adapter refresh.
		startActivityForResult(new Intent(MainActivity.this, Preferences.class), 3);
	}

	public void onChangeVisibilityCategories()
	{
		// allCategories is an Integer, so null is checked first; comparing a null Integer with
		// FALSE would unbox it and throw a NullPointerException. Any other value changes no menu
		// item and only reloads.
		if (allCategories == null)
		{
			allCategories = FALSE;
			visibilityCategoriesItem.setTitle(R.string.menu_visibility_show);
			visibilityCategoriesItem.setIcon(R.drawable.ic_menu_eye);
		}
		else if (allCategories == FALSE)
		{
			allCategories = null;
			visibilityCategoriesItem.setTitle(R.string.menu_visibility_hide);
			visibilityCategoriesItem.setIcon(R.drawable.ic_menu_eye_off);
		}

		reloadLayout();
	}

	public void onShowTasks(long categoryID)
	{
		// Protection is read from the stored row for this id, not from the in-memory list.
		Category category = dbCategories.getCategory(categoryID);
		if (category.get_protected() == TRUE)
			displayBiometricPrompt(this, categoryID, UNLOCK_CATEGORY, null, 0);
		else
			openCategory(categoryID);
	}

	/**
	 * Which arguments matter depends on action: UNLOCK uses categoryID, EDIT uses category and
	 * position, REMOVE and SHARE use category. Callers pass null or 0 for the rest. A failed attempt
	 * alone triggers nothing.
	 */
	public void displayBiometricPrompt(final AppCompatActivity activity, final Long categoryID, final int action, final Category category, final int position)
	{
		// The prompt is attached to this activity, and activity is only used to post callback work
		// with runOnUiThread, so the dialog and list changes happen on the main thread.
		BiometricUtils.displayBiometricPrompt(this, new BiometricPrompt.AuthenticationCallback()
		{
			@Override public void onAuthenticationError(int errorCode, CharSequence errString)
			{
				super.onAuthenticationError(errorCode, errString);
				// The negative button ends it there. Any other error falls back to the password
				// dialog with the same action arguments.
				if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON)
				{
					Log.i("displayBiometricPrompt", "Biometric error: " + errString + " (" + errorCode + ")");
					activity.runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							passwordDialog(categoryID, action, category, position);
						}
					});
				}
			}

			@Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
			{
				super.onAuthenticationSucceeded(result);
				activity.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						correctSecurity(categoryID, action, category, position);
					}
				});
			}

			@Override public void onAuthenticationFailed()
			{
				super.onAuthenticationFailed();
			}
		});
	}

	public void openCategory(long categoryID)
	{
		Intent intent;
		intent = new Intent(MainActivity.this, TasksActivity.class);
		intent.putExtra("categoryId", categoryID);
		// Request code 2 gets no special handling; the adapter is refreshed when TasksActivity
		// returns.
		startActivityForResult(intent, 2);
	}

	public void passwordDialog(final Long categoryID, final int action, final Category category, final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.unlock_category);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Padding is only set on API 21 and above; older versions get a themed field background
		// instead.
		if (Build.VERSION.SDK_INT >= 21)
			layout.setPadding(50, 40, 50, 10);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final EditText pass = new EditText(this);
		pass.setHint(R.string.password);
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		if (Build.VERSION.SDK_INT < 21)
			pass.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
		pass.requestFocus();
		layout.addView(pass);
		// The empty TextView only adds space under the field.
		layout.addView(new TextView(this));

		builder.setView(layout);
		// The button gets no listener here because the real one is attached in onShow, so a wrong
		// password leaves the dialog open with an error on the field.
		builder.setPositiveButton(R.string.accept, null);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		final int color = ACTION_BAR_COLOR;
		// The dialog is built but not shown, so the OnShowListener can be attached before show is
		// called.
		final AlertDialog dialog = cm.setDialogInterfaceNoShow(builder, color);

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override public void onShow(DialogInterface shownDialog)
			{
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						// The typed text must match the stored password preference exactly; only
						// then is the action run and the dialog dismissed.
						String cadena = prefs.getString("password", "");
						if (cadena.equals(pass.getText().toString()))
						{
							correctSecurity(categoryID, action, category, position);
							dialog.dismiss();
						}
						else
							pass.setError(getText(R.string.password_incorrect));
					}
				});
			}
		});

		dialog.show();
	}

	private void correctSecurity(Long categoryID, int action, Category category, int position)
	{
		// REMOVE looks the category up again with indexOf instead of trusting position, because
		// rows may have been removed or re-sorted while authentication was pending; EDIT still
		// uses the position captured when the dialog was opened.
		switch (action)
		{
			case UNLOCK_CATEGORY:
			{
				openCategory(categoryID);
			}
			break;
			case EDIT_CATEGORY:
			{
				edit_category(position, category);
			}
			break;
			case REMOVE_CATEGORY:
			{
				removeCategory(_categories.indexOf(category));
			}
			break;
			case SHARE_CATEGORY:
			{
				cm.shareCategory(category, dbTasks);
			}
			break;
		}
	}

	public void onOpenaddtask()
	{
		floatingActionsMenu.close(true);
		startActivityForResult(new Intent(MainActivity.this, AddTaskActivity.class), 1);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful add-task result (code 1) creates a task. Priority defaults to MEDIUM
		// and done to FALSE, and the category is found by the name sent back.
		if ((requestCode == 1) && (resultCode == RESULT_OK))
		{
			String descripcion = data.getStringExtra("descripcion");
			String fecha = data.getStringExtra("date");
			String hora = data.getStringExtra("time");
			int prioridad = data.getIntExtra("priority", MEDIUM);
			int done = data.getIntExtra("done", FALSE);
			String category = data.getStringExtra("category");

			long categoryID = dbCategories.getCategoryByName(category).get_id();
			Task alarmTask = addTask(new Task(descripcion, fecha, hora, prioridad, done, categoryID));
			// The alarm uses the task returned by addTask, the one the database helper gave back,
			// not the object built from the extras.
			MyAlarmManager.createAlarm(MainActivity.this, alarmTask);
		}

		// Runs for every result so the rows redraw after any child activity returns.
		_adapterCategory.notifyDataSetChanged();
	}

	public Task addTask(Task task)
	{
		task = dbTasks.addTask(task);
		updateLayout();
		_adapterCategory.notifyDataSetChanged();
		return task;
	}

	// Crea una nueva categoria
	public void new_category(String name, int protect, int shared, int hidden)
	{
		// Any exception from insertion or the refresh is reported as a duplicate name; the name is
		// not checked for being empty.
		try
		{
			_categories.add(dbCategories.addCategory(new Category(name, protect, shared, hidden)));
			updateLayout();
			_adapterCategory.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.existsCategory, Toast.LENGTH_LONG).show();
		}
	}

	// Muestra un dialogo para introducir la nueva categoria
	public void newCategoryDialog()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.newCategory);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (Build.VERSION.SDK_INT >= 21)
			layout.setPadding(50, 40, 50, 10);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final EditText input = new EditText(this);
		input.setHint(R.string.category);

		if (Build.VERSION.SDK_INT < 21)
			input.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
		input.requestFocus();

		final CheckBox checkProtect = new CheckBox(this);
		checkProtect.setText(R.string.protect);
		final int color = ACTION_BAR_COLOR;
		checkProtect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Ticking Protect with no saved password opens the password setup; the Add handler
				// checks for the password again, so if none was saved the category is created
				// unprotected.
				if (!prefs.contains("password") && isChecked)
				{
					cm.changePasswordDialog(color);
				}
			}
		});

		final CheckBox checkSimple = new CheckBox(this);
		checkSimple.setText(R.string.simple);

		layout.addView(input);
		layout.addView(new TextView(this));
		layout.addView(checkProtect);
		layout.addView(checkSimple);

		ad.setView(layout);
		ad.setPositiveButton(R.string.add, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				int protect = FALSE;

				if (checkProtect.isChecked() && prefs.contains("password"))
				{
					protect = TRUE;
				}

				int shared = FALSE;
				if (checkSimple.isChecked())
				{
					shared = TRUE;
				}

				String name = input.getText().toString().trim();
				// New categories always start visible; hidden can only be set from the edit
				// dialog.
				new_category(name, protect, shared, FALSE);
			}
		});

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		cm.setDialogInterface(ad, ACTION_BAR_COLOR);
	}

	// Boton para añadir una categoria nueva
	public void newCategory(View v)
	{
		// Both floating buttons close the menu before opening their dialog or screen.
		floatingActionsMenu.close(true);
		newCategoryDialog();
	}

	// Boton para añadir una tarea nueva
	public void newTask(View v)
	{
		floatingActionsMenu.close(true);
		onOpenaddtask();
	}

	// Actualiza la categoria tras su edicion
	public void edit_category(int position, Category categoryNew)
	{
		// The database row is updated by id, and the list entry at position is replaced with the
		// new object before re-sorting.
		dbCategories.updateCategory(categoryNew.get_id(), categoryNew);
		_categories.set(position, categoryNew);
		updateLayout();
		_adapterCategory.notifyDataSetChanged();
	}

	public void editCategoryDialog(final int position)
	{
		final Category category = _categories.get(position);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.editCategory);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (Build.VERSION.SDK_INT >= 21)
			layout.setPadding(50, 40, 50, 10);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final EditText input = new EditText(this);
		input.setText(category.get_name());
		input.setHint(R.string.category);

		if (Build.VERSION.SDK_INT < 21)
			input.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
		input.requestFocus();

		final CheckBox checkProtect = new CheckBox(this);
		checkProtect.setChecked(category.get_protected() == TRUE);
		checkProtect.setText(R.string.protect);
		final int color = ACTION_BAR_COLOR;
		checkProtect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!prefs.contains("password") && isChecked)
				{
					cm.changePasswordDialog(color);
				}
			}
		});

		final CheckBox checkSimple = new CheckBox(this);
		checkSimple.setChecked(category.get_simple() == TRUE);
		checkSimple.setText(R.string.simple);

		final CheckBox checkHidden = new CheckBox(this);
		checkHidden.setChecked(category.get_hidden() == TRUE);
		checkHidden.setText(R.string.hideCategory);

		layout.addView(input);
		layout.addView(new TextView(this));
		layout.addView(checkProtect);
		layout.addView(checkSimple);
		layout.addView(checkHidden);

		ad.setView(layout);
		// The empty listener only makes the button appear; the real handler is attached to the
		// dialog returned by cm.setDialogInterface, so a name clash keeps the dialog open.
		ad.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{}
		});

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		final AlertDialog ad2 = cm.setDialogInterface(ad, color);

		Button b = ad2.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Taken from the category as it was before the edit, so removing protection needs
				// authentication but newly adding it does not.
				boolean isProtected = category.get_protected() == TRUE;

				int protect = FALSE;
				if (checkProtect.isChecked() && prefs.contains("password"))
				{
					protect = TRUE;
				}

				int shared = FALSE;
				if (checkSimple.isChecked())
				{
					shared = TRUE;
				}

				int hidden = FALSE;
				if (checkHidden.isChecked())
				{
					hidden = TRUE;
				}

				// clonamos el objeto category para el correcto funcionamiento de la contraseña
				Category categoryNew = new Category(category.get_name(), category.get_protected(), category.get_simple(), category.get_hidden());
				// The copy keeps the id, and the list entry stays unchanged until edit_category
				// runs, so cancelling authentication leaves the category as it was.
				categoryNew.set_id(category.get_id());
				categoryNew.set_name(input.getText().toString().trim());
				categoryNew.set_protected(protect);
				categoryNew.set_simple(shared);
				categoryNew.set_hidden(hidden);

				// The clash check only runs when the name changed; for example, renaming "Work" to
				// "Home" while "Home" exists puts an error on the field, but keeping "Work" never
				// matches itself.
				if (!category.get_name().equals(categoryNew.get_name()) && dbCategories.getCategoryByName(categoryNew.get_name()) != null)
				{
					input.setError(getResources().getString(R.string.existsCategory));
				}
				else
				{
					if (isProtected) // category was protected
						displayBiometricPrompt(mContext, category.get_id(), EDIT_CATEGORY, categoryNew, position);
					else
						edit_category(position, categoryNew);

					ad2.dismiss();
				}
			}
		});
	}

	// Acciones del menu contextual de una categoria
	class ActionBarCallBackCategory implements ActionMode.Callback
	{
		/**
		 * Stored as an index into _categories; the constructor removes the header offset that
		 * onLongClickCategory added.
		 */
		private int		position;
		private	View	view;

		public ActionBarCallBackCategory(int position, View view)
		{
			this.position = position - 1;
			this.view = view;
		}

		@Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
		{
			switch (menuItem.getItemId())
			{
				case R.id.item_edit:
					editCategoryDialog(position);
					// Every handled item ends the mode, and onDestroyActionMode then clears the
					// row highlight and mActionMode.
					actionMode.finish();
					return true;

				case R.id.item_remove:
					remove_current_item(position);
					actionMode.finish();
					return true;

				case R.id.item_share:
					// Sharing is only available to pro users; others get the upgrade dialog.
					if (isPro)
						shareCategory(position);
					else
						cm.getProVersionDialog(ACTION_BAR_COLOR);
					actionMode.finish();
					return true;

				case R.id.item_copy:
					copyText(position);
					actionMode.finish();
					return true;
			}
			return false;
		}

		@Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
		{
			getMenuInflater().inflate(R.menu.activity_main_contextual, menu);
			return true;
		}

		@Override public void onDestroyActionMode(ActionMode actionMode)
		{
			view.setBackgroundColor(0);
			mActionMode = null;
		}

		@Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
		{
			// The title is blanked, and returning false reports that the menu was not changed.
			actionMode.setTitle("");
			return false;
		}
	}

	//Clase de escucha para cuando pulsa en el menu deslizante
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position 0 opens the add-task screen, 1 finishes the activity, and any other
			// position does nothing.
			switch (position)
			{
				case 0: // New Task
					onOpenaddtask();
					break;
				case 1: // Close
					exit();
					break;
			}
		}
	}

	public void exit()
	{
		finish();
	}

	public void copyText(final int position)
	{
		ClipboardManager clipboardActual = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		// Copies the category's name as plain text, with no tasks.
		ClipData clip = ClipData.newPlainText("Taskr", _categories.get(position).get_name());
		clipboardActual.setPrimaryClip(clip);
		Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).show();
	}

	public void shareCategory(int position)
	{
		Category category = _categories.get(position);

		// Protected categories share only after authentication, through correctSecurity's SHARE
		// case.
		if (category.get_protected() == TRUE)
			displayBiometricPrompt(this, category.get_id(), SHARE_CATEGORY, category, position);
		else
			cm.shareCategory(category, dbTasks);
	}

	private void getSharedCategory(Intent intent)
	{
		// All three checks must pass; an intent without data or with an empty path does nothing.
		if (intent.getData() != null && intent.getData().getPathSegments() != null && intent.getData().getPathSegments().size() > 0)
		{
			String id = intent.getData().toString();
			cm.shareCategoryExecute(id, this);
		}
	}

	private void onSave()
	{

	}
}
