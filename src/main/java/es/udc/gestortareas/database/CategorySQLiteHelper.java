package es.udc.gestortareas.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * CRUD for the categories table. Like TaskSQLiteHelper, every method opens and closes the database
 * itself. Flags read as NULL (rows of upgraded files) count as 0.
 */
public class CategorySQLiteHelper extends CommonSQLiteHelper {

	private static final String TABLE_CATEGORIES = "categories";

	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PROTECTED = "protected";
	private static final String KEY_SIMPLE = "simple";
	private static final String KEY_HIDDEN = "hidden";

	private static final String[] COLUMNS = {KEY_ID, KEY_NAME, KEY_PROTECTED, KEY_SIMPLE, KEY_HIDDEN};

	public CategorySQLiteHelper(Context context) {
		super(context);
	}

	/**
	 * Stores the category and returns the stored row with its id. A name already taken throws
	 * SQLiteConstraintException, since the name column is UNIQUE.
	 */
	public Category addCategory(Category category) {
		SQLiteDatabase db = this.getWritableDatabase();
		long id;
		try {
			id = db.insertOrThrow(TABLE_CATEGORIES, null, toValues(category));
		} finally {
			db.close();
		}
		Log.d("addCategory", category.get_name());
		return getCategory(id);
	}

	// Null when no category has that id.
	public Category getCategory(long id) {
		return getOne(KEY_ID + " = ?", String.valueOf(id));
	}

	// Null when no category has that name.
	public Category getCategoryByName(String name) {
		return getOne(KEY_NAME + " = ?", name);
	}

	/**
	 * hidden null gives every category; a value gives those whose hidden flag equals it.
	 */
	public ArrayList<Category> getAllCategories(Integer hidden) {
		ArrayList<Category> categories = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = hidden == null
				? db.query(TABLE_CATEGORIES, COLUMNS, null, null, null, null, null)
				: db.query(TABLE_CATEGORIES, COLUMNS, "COALESCE(" + KEY_HIDDEN + ", 0) = CAST(? AS INTEGER)",
						new String[] {String.valueOf(hidden)}, null, null, null);
		while (cursor.moveToNext()) {
			categories.add(fromCursor(cursor));
		}
		cursor.close();
		db.close();
		return categories;
	}

	// Number of rows changed: 0 when no category has that id.
	public int updateCategory(long categoryID, Category category) {
		SQLiteDatabase db = this.getWritableDatabase();
		int rows = db.update(TABLE_CATEGORIES, toValues(category), KEY_ID + " = ?",
				new String[] {String.valueOf(categoryID)});
		db.close();
		return rows;
	}

	// Only the category's row goes; its tasks are deleted by the caller.
	public void deleteCategory(Category category) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CATEGORIES, KEY_ID + " = ?", new String[] {String.valueOf(category.get_id())});
		db.close();
	}

	public void deleteAllCategories() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CATEGORIES, null, null);
		db.close();
	}

	private Category getOne(String selection, String value) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_CATEGORIES, COLUMNS, selection, new String[] {value},
				null, null, null);
		Category category = cursor.moveToFirst() ? fromCursor(cursor) : null;
		cursor.close();
		db.close();
		return category;
	}

	private static ContentValues toValues(Category category) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, category.get_name());
		values.put(KEY_PROTECTED, category.get_protected());
		values.put(KEY_SIMPLE, category.get_simple());
		values.put(KEY_HIDDEN, category.get_hidden());
		return values;
	}

	// getInt reads NULL as 0.
	private static Category fromCursor(Cursor cursor) {
		Category category = new Category(cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
				cursor.getInt(4));
		category.set_id(cursor.getLong(0));
		return category;
	}
}
