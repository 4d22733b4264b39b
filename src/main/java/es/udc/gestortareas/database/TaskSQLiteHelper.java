package es.udc.gestortareas.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * CRUD for the tasks table. Every method opens and closes the database itself, so a returned Task
 * is not tied to any cursor.
 */
public class TaskSQLiteHelper extends CommonSQLiteHelper{
	
    // Tasks table name
	private static final String TABLE_TASKS = "tasks";
    
    // Tasks Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_DONE = "done";
    private static final String KEY_INITDATE = "initDate";
    private static final String KEY_ID_CATEGORY = "categoryId";
    
    /**
     * The row-building code reads cursor columns by index 0 to 7, and the SELECT * queries rely on
     * the table being created in this same column order. Reordering either breaks the mapping.
     */
    private static final String[] COLUMNS = {KEY_ID, 
    										 KEY_DESCRIPTION, 
    										 KEY_DATE, 
    										 KEY_TIME, 
    										 KEY_PRIORITY, 
    										 KEY_DONE, 
    										 KEY_INITDATE, 
    										 KEY_ID_CATEGORY};
    
    public TaskSQLiteHelper(Context context) {
		super(context);
	}

	// Adding new Task
    public Task addTask(Task task){
        // No id is put, so SQLite assigns one through AUTOINCREMENT. The stored row is read back
        // with getTask so the caller gets that id. A failed insert returns -1, and getTask then
        // finds no row and returns null.
        Log.d("addTask", task.toString()); 

        // 1. Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. Create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(KEY_DESCRIPTION, task.get_description()); 
        values.put(KEY_DATE, task.get_date());
        values.put(KEY_PRIORITY, task.get_priority());
        values.put(KEY_DONE, task.get_done());
        values.put(KEY_TIME, task.get_time());
        values.put(KEY_INITDATE, task.get_initDate());
        values.put(KEY_ID_CATEGORY, task.get_categoryId());

        // 3. Insert
        long id = db.insert(TABLE_TASKS, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        // 4. Close
        db.close();
        
        return getTask(id);
    }
    
 // Get Task
    public Task getTask(long id){

        // 1. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. Build query
        Cursor cursor = 
        		db.query(TABLE_TASKS, // a. tabla
					COLUMNS, // b. Columnas
					" id = ?",  // c. Selección
					new String[] {String.valueOf(id)}, // d. Valor de Selección
					null, // e. Agrupar Por
					null, // f. Filtro por fila
					null, // g. OrderBy
					null); // h. Limite

        // 3. if we got results get the first one
        if (cursor != null) cursor.moveToFirst();
        
        // No row with that id gives null.
        if(cursor.getCount() < 1){
        	cursor.close();
        	return null;
        }

        // 4.: Build object;
        Task task = new Task();
        task.set_id(Integer.parseInt(cursor.getString(0)));
        task.set_description(cursor.getString(1));
        task.set_date(cursor.getString(2));
        task.set_time(cursor.getString(3));
        task.set_priority(cursor.getInt(4));
        task.set_done(cursor.getInt(5));
        task.set_initDate(cursor.getString(6));
        // categoryId sits in a TEXT column, so it is read as a string and parsed back into a
        // number.
        task.set_categoryId(Integer.parseInt(cursor.getString(7)));
        
        //5. Close
        cursor.close();
        db.close();
        
        //6. Write on log
        Log.d("getTask(" + id +")", task.toString());

        //7. Return
        return task;
    }
    
 // Get Task
    public Task getTaskByDescriptionAndCategory(String description, long categoryId){
    	//1. Build the query
    	String query = "SELECT  * FROM " + TABLE_TASKS + " WHERE " + KEY_DESCRIPTION + "==?" + " AND " + KEY_ID_CATEGORY + "==" + categoryId;
        
    	//2. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
    	
		//3. Run the query
        Cursor cursor = db.rawQuery(query, new String[] { description }); 
        
        //4. Move to the first result
        if (cursor != null) cursor.moveToFirst();
  	  	
        //5.: Build object;
        Task task = new Task();
        // When several tasks in the category share the description, only the first row returned is
        // used. No row throws CursorIndexOutOfBoundsException, which the importers take as "absent".
        try {
            task.set_id(Integer.parseInt(cursor.getString(0)));
            task.set_description(cursor.getString(1));
            task.set_date(cursor.getString(2));
            task.set_time(cursor.getString(3));
            task.set_priority(cursor.getInt(4));
            task.set_done(cursor.getInt(5));
            task.set_initDate(cursor.getString(6));
            task.set_categoryId(Integer.parseInt(cursor.getString(7)));
        } finally {
            //6. Close
            cursor.close();
        }
        db.close();
        
        //7. Write on log
        Log.d("getTaskByDescription(" + description + ")", task.toString());

        //8. Return
        return task;
    }
    
 // Get All Tasks
    public ArrayList<Task> getAllTasks() {
        // Returns every task. The list is empty, never null, when the table has no rows.
        ArrayList<Task> tasks = new ArrayList<Task>();

        // 1. Build the query
        String query = "SELECT  * FROM " + TABLE_TASKS;

        // 2. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 3. Go over each row, build task and add it to list
        Cursor cursor = db.rawQuery(query, null);
        // moveToFirst is false on an empty result, so the loop body never runs.
        if (cursor.moveToFirst()) {
            do {
                Task task = new Task();
                task.set_id(Integer.parseInt(cursor.getString(0)));
                task.set_description(cursor.getString(1));
                task.set_date(cursor.getString(2));
                task.set_time(cursor.getString(3));
                task.set_priority(cursor.getInt(4));
                task.set_done(cursor.getInt(5));
                task.set_initDate(cursor.getString(6));
                task.set_categoryId(Integer.parseInt(cursor.getString(7)));

                // Add task to tasks
                tasks.add(task);
            } while (cursor.moveToNext());
        }
        
        // 4. Close
        cursor.close();
        db.close();
        
        // 5. Write on log
        Log.d("getAllTasks", tasks.toString());

        // 6. return tasks
        return tasks;
    }
    
    /**
     * Tasks with done = 0 come before done ones because of ORDER BY done. Order inside each group
     * is left to SQLite.
     */
    public ArrayList<Task> getTasksByCategory(long categoryId){
    	ArrayList<Task> tasks = new ArrayList<Task>();

    	//1. Build the query
    	String query = "SELECT  * FROM " + TABLE_TASKS + " WHERE " + KEY_ID_CATEGORY + "==" + categoryId + " ORDER BY " + KEY_DONE;

    	//2. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

    	//3. Go over each row, build task and add it to list
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Task task = new Task();
                task.set_id(Integer.parseInt(cursor.getString(0)));
                task.set_description(cursor.getString(1));
                task.set_date(cursor.getString(2));
                task.set_time(cursor.getString(3));
                task.set_priority(cursor.getInt(4));
                task.set_done(cursor.getInt(5));
                task.set_initDate(cursor.getString(6));
                task.set_categoryId(Integer.parseInt(cursor.getString(7)));

                // Add task to tasks
                tasks.add(task);
            } while (cursor.moveToNext());
        }
        
        //4. Close
        cursor.close();
        db.close();
        
        //5. Write on log
        Log.d("getTasksByCategory(" + categoryId + ")", tasks.toString());

        //6. return tasks
        return tasks;
    }
    
    // Get Number of Tasks in one Category
    public int getNumberOfTotalTasksByCategory(long category_ID) {

        // 1. Build the query
        String query = "SELECT  count(*) FROM " + TABLE_TASKS
				+ " WHERE " + KEY_ID_CATEGORY + "==" + category_ID;

        // 2. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 3. Run the query
        Cursor cursor = db.rawQuery(query, null);
        // count(*) always returns exactly one row, so moveToFirst finds it. A category with no
        // tasks gives 0.
        if (cursor != null) cursor.moveToFirst();
        
        // 4. To get the value
        int total = Integer.parseInt(cursor.getString(0));
        
        // 5. Close
        cursor.close();
        db.close();


        // 6. return count
        return total;
    }
    
    // Get Number of pending Tasks in one Category
    public int getNumberOfTasksByCategory(long category_ID) {

        // 1. Build the query
        String query = "SELECT  count(*) FROM " + TABLE_TASKS
                        + " WHERE " + KEY_ID_CATEGORY + "==" + category_ID + " AND " + KEY_DONE + " == 0";

        // 2. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 3. Run the query
        Cursor cursor = db.rawQuery(query, null);
        // Only done = 0 rows are counted. The value differs from getNumberOfTotalTasksByCategory
        // by the number of done tasks.
        if (cursor != null) cursor.moveToFirst();
        
        // 4. To get the value
        int total = Integer.parseInt(cursor.getString(0));
        
        // 5. Close
        cursor.close();
        db.close();


        // 6. return count
        return total;
    }
 // Updating single Task
    public int updateTask(long taskID, Task task) {

        // 1. Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. Create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The whole row is overwritten, including initDate and categoryId, so the caller must pass
        // a complete Task. The row is chosen by taskID, not by task.get_id().
        values.put(KEY_DESCRIPTION, task.get_description());
        values.put(KEY_DATE, task.get_date());
        values.put(KEY_TIME, task.get_time());
        values.put(KEY_PRIORITY, task.get_priority());
        values.put(KEY_DONE, task.get_done());
        values.put(KEY_INITDATE, task.get_initDate());
        values.put(KEY_ID_CATEGORY, task.get_categoryId());

        // 3. Update
        int i = db.update(TABLE_TASKS, //table
                values, // column/value
                KEY_ID+" = ?", // selections
                new String[] { String.valueOf(taskID) }); //selection args

        // 4. Close
        db.close();
        
        Log.d("updateTask(" + taskID + ")", task.toString());

        // Number of rows changed: 0 when no task has that id.
        return i;
    }
 // Deleting single Task
    public void deleteTask(Task task) {

        // 1. Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. Delete
        db.delete(TABLE_TASKS,
                KEY_ID+" = ?",
                new String[] { String.valueOf(task.get_id()) });

        // 3. Close
        db.close();
        
        // Only the id of the passed task decides what is deleted; its other fields are just
        // logged.
        Log.d("deleteTask", task.toString());
    }
    
    // Delete All Tasks by Category
    public void deleteTasksByCategory(long categoryId){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// Removes every task of the category whatever its done value. The categories row itself is
    	// left in place.
    	int rows = db.delete(TABLE_TASKS,
                KEY_ID_CATEGORY +" = ?",
                new String[] { String.valueOf(categoryId) });
    	
    	db.close();
    	
    	Log.d("deleteTasksByCategory("+categoryId+")", String.valueOf(rows));
    }
    
    // Delete Tasks Done by Category
    public void deleteTasksDoneByCategory(long categoryId){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// Only rows with done = 1 are removed; pending tasks stay.
    	int rows = db.delete(TABLE_TASKS,
                KEY_ID_CATEGORY +" = ? AND "+ KEY_DONE + " = 1",
                new String[] { String.valueOf(categoryId) });
    	
    	db.close();
    	
    	Log.d("deleteTasksDoneByCat("+categoryId+")", String.valueOf(rows));
    }
    
    // Delete All Tasks
    public void deleteAllTasks(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	// A null where clause deletes every task. rows is the number removed. Categories and
    	// widgets are untouched.
    	int rows = db.delete(TABLE_TASKS,
                null,
                null);
    	
    	db.close();
    	
    	Log.d("deleteAllTasks", String.valueOf(rows));
    }
}
