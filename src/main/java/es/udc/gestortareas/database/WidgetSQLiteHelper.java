package es.udc.gestortareas.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Access to the widgets table, using the database file and schema of CommonSQLiteHelper.
 */
public class WidgetSQLiteHelper extends CommonSQLiteHelper{
	
    // Widgets table name
	private static final String TABLE_WIDGETS = "widgets";
    
    // Widgets Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TASK_ID = "taskId";
    
    private static final String[] COLUMNS = {KEY_ID, 
    										 KEY_TASK_ID};
    
    public WidgetSQLiteHelper(Context context) {
		super(context);
	}

	// Adding new Widget
    public Widget addWidget(Widget widget){
        Log.d("addWidget", widget.toString());

        // 1. Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. Create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The caller's id becomes the primary key. Reusing an id fails, and so does a second
        // widget for the same task, because taskId is UNIQUE. In both cases insert returns -1.
        values.put(KEY_ID, widget.get_id());
        values.put(KEY_TASK_ID, widget.get_taskId());

        // 3. Insert
        long id = db.insert(TABLE_WIDGETS, // table
                null, //nullColumnHack
                values);
                
        // 4. Close
        db.close();
        
        // Reads the row back, so the result reflects what is actually stored, or null when nothing
        // matches.
        return getWidget(id);
    }
    
    // Get Widget
    public Widget getWidget(long id){

        // 1. Get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. Build query
        Cursor cursor = 
        		db.query(TABLE_WIDGETS, // a. tabla
					COLUMNS, // b. Columnas
					" id = ?",  // c. Selección
					new String[] {String.valueOf(id)}, // d. Valor de Selección
					null, // e. Agrupar Por
					null, // f. Filtro por fila
					null, // g. OrderBy
					null); // h. Limite

        // 3. if we got results get the first one
        if (cursor != null && cursor.getCount() > 0){
	        // moveToFirst runs only after the non-empty check. No matching row gives null.
	        cursor.moveToFirst();
	        
	        // 4.: Build object;
	        Widget widget = new Widget();
	        widget.set_id(Integer.parseInt(cursor.getString(0)));
	        widget.set_taskId(Integer.parseInt(cursor.getString(1)));
	        
	        //5. Close
	        cursor.close();
	        db.close();
	        
	        //6. Write on log
	        Log.d("getWidget(" + id +")", widget.toString());
	
	        //7. Return
	        return widget;
        } else {
        	if (cursor != null) cursor.close();
        	return null;
        }
    }
    
    // Delete single widget
    public void deleteWidget(Widget widget) {

        // 1. Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. Delete
        db.delete(TABLE_WIDGETS,
                KEY_ID+" = ?",
                new String[] { String.valueOf(widget.get_id()) });

        // 3. Close
        db.close();
        
        // Deletion goes by widget id only; the linked task row is not affected.
        Log.d("deleteWidget", widget.toString());
    }
}
