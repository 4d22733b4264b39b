package es.udc.gestortareas.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.udc.gestortareas.activities.MainActivity;

/**
 * Owns the schema for tasks, categories and widgets. TaskSQLiteHelper and WidgetSQLiteHelper
 * extend it, so all of them share one database file and one version number.
 */
public class CommonSQLiteHelper extends SQLiteOpenHelper{

	// Database Version
    private static final int DATABASE_VERSION = 9;
    // Database Name
    private static final String DATABASE_NAME = "taskManager";
    
    // Table names
	private static final String TABLE_TASKS = "tasks";
	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_WIDGETS = "widgets";
    
    // Tasks Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_DONE = "done";
    private static final String KEY_INITDATE = "initDate";
    private static final String KEY_ID_CATEGORY = "categoryId";
    
    private static final String KEY_NAME = "name";
    private static final String KEY_TASK_ID = "taskId";
    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing files. onCreate
     * runs only for a new file, so every column added by an upgrade must also appear in the CREATE
     * statements.
     */
    public CommonSQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db){
        // tasks is created before categories. SQLite accepts a FOREIGN KEY that names a table not
        // created yet, so this order works.
        String CREATE_TASKS_TABLE = "CREATE TABLE " 
        		+ TABLE_TASKS + "(" 
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
                + KEY_DESCRIPTION + " TEXT, " 
                + KEY_DATE + " TEXT, " 
                + KEY_TIME + " TEXT, " 
                + KEY_PRIORITY + " INTEGER, "
                + KEY_DONE + " INTEGER, "
                + KEY_INITDATE + " TEXT, " 
                + KEY_ID_CATEGORY + " TEXT, "
                + "FOREIGN KEY (" + KEY_ID_CATEGORY + ") REFERENCES " + TABLE_CATEGORIES + "(" + KEY_ID + ")"
                + ")";
				
                db.execSQL(CREATE_TASKS_TABLE);
        Log.d("CreateTable", TABLE_TASKS);
        
        // A new database already gets protected, simple and hidden here. The ALTER steps in
        // onUpgrade must therefore never run on it.
        String CREATE_CATEGORIES_TABLE = "CREATE TABLE "
        		+ TABLE_CATEGORIES + "(" 
        		+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        		+ KEY_NAME + " TEXT NOT NULL UNIQUE, "
        		+ "protected INTEGER, "
        		+ "simple INTEGER, "
        		+ "hidden INTEGER"
        		+ ")";
				
                db.execSQL(CREATE_CATEGORIES_TABLE);
        Log.d("CreateTable", TABLE_CATEGORIES);
        
        createWidgetTable(db);
        
        // Sets the static tutorial flag only when the file is first created, never on upgrade.
        MainActivity.tutorial	=	true;
    }
    
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if(oldVersion < 3){
    		//Create table
            Log.d("onUpgrade", TABLE_WIDGETS);
            createWidgetTable(db);
    	}
    	if(oldVersion < 4){
    		//Update table
    		Log.d("onUpgrade", TABLE_CATEGORIES);
            updateCategory(db);
    	}
    	if(newVersion == 6){
    		//Update table
    		Log.d("onUpgrade", TABLE_CATEGORIES);
            updateCategory(db);
    	}
        
        
        // Each oldVersion < N step adds what version N introduced. A file several versions behind
        // runs every missing step in order; from version 7, for example, both simple and hidden
        // are added. Running a step twice fails, because ADD COLUMN rejects an existing column
        // name: the newVersion == 6 step above, which would add protected again, never runs now
        // that the version is 9.
        if(oldVersion < 8){
    		//Update table v8
    		Log.d("onUpgrade v8", TABLE_CATEGORIES);
            updateCategorySimple(db);
    	}
        
        if(oldVersion < 9){
    		//Update table v9
    		Log.d("onUpgrade v9", TABLE_CATEGORIES);
            updateCategoryHidden(db);
    	}
        
        // Set after every upgrade, whichever steps ran.
        MainActivity.newVersion	=	true;
    }
    
    /**
     * id has no AUTOINCREMENT because WidgetSQLiteHelper supplies the id itself. taskId is UNIQUE,
     * so a task has at most one widget row.
     */
    private void createWidgetTable(SQLiteDatabase db) {
    	//Create table
    	String CREATE_TASKS_TABLE = "CREATE TABLE " 
        		+ TABLE_WIDGETS + "(" 
                + KEY_ID + " INTEGER PRIMARY KEY, " 
                + KEY_TASK_ID + " INTEGER NOT NULL UNIQUE" 
                + ")";
				
        db.execSQL(CREATE_TASKS_TABLE);
        Log.d("CreateTable", TABLE_WIDGETS);
	}
    
    /**
     * Rows that already exist get NULL in the new column, since no default is given.
     */
    private void updateCategory(SQLiteDatabase db){
    	// Add protected column
		db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + "protected INTEGER");
		Log.d("UpdateTable", TABLE_CATEGORIES);
    }
    
    private void updateCategorySimple(SQLiteDatabase db){
    	// Add simple column
    	db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + "simple INTEGER");
    	Log.d("UpdateTable", TABLE_CATEGORIES);
    }
    
    private void updateCategoryHidden(SQLiteDatabase db){
    	// Add hidden column
		db.execSQL("ALTER TABLE " + TABLE_CATEGORIES + " ADD COLUMN " + "hidden INTEGER");
		Log.d("UpdateTable", TABLE_CATEGORIES);
    }
}
