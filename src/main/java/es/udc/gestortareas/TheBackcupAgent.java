/*
 * Backs up the "taskManager" database file through Android's backup service. FileBackupHelper
 * resolves file names against getFilesDir, which is overridden to return the database's parent
 * directory, so the name finds the database file.
 */
package es.udc.gestortareas;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.util.Log;

import java.io.File;

public class TheBackcupAgent extends BackupAgentHelper {


	private static final String TAG = "TheBackcupAgent";

	private static final String DATABASE_NAME = "taskManager";

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");

		FileBackupHelper auxHelp = new FileBackupHelper(this, DATABASE_NAME);
		addHelper("dbs", auxHelp);
	}

	@Override
	public File getFilesDir()
	{
		File path = getDatabasePath(DATABASE_NAME); 
		Log.d(TAG, path.getAbsolutePath());
		return path.getParentFile();
	}
}
