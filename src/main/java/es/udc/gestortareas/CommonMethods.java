package es.udc.gestortareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import es.udc.gestortareas.activities.MainActivity;
import es.udc.gestortareas.activities.PreferencesFragment;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.CategorySQLiteHelper;
import es.udc.gestortareas.database.Task;
import es.udc.gestortareas.database.TaskSQLiteHelper;
import es.udc.gestortareas.util.UrlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que contiene funciones comunes a las actividades y fragmentos.
 * 
 * @see MainActivity
 * @see PreferencesFragment
 */

public class CommonMethods {

	private static final String TAG = "CommonMethods";
	public Context context;
	private PreferencesFragment preferencesFragment;
	private static final int MAX_TUTORIAL = 6;
	/**
	 * Static, so the current page is shared by all instances and kept between openings until a
	 * cancel resets it.
	 */
	private static int numTutorial = 0;

	public CommonMethods(Context context) {
		this.context = context;
	}

	public CommonMethods(Context context, PreferencesFragment preferencesFragment) {
		this.context = context;
		this.preferencesFragment = preferencesFragment;
	}

	/**
	 * Comprueba los permisos
	 * 
	 * @param permission permiso
	 * @return si tiene o no el permiso
	 */
	public boolean checkPermission(String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}



	/**
	 * Diálogo que pide confirmación al usuario para borrar todas las tareas
	 * de todas las categorías.
	 *
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void remove_all(final int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		//Establecemos el título
		alertDialog.setTitle(R.string.clean);
		//Establecemos el mensaje
		alertDialog.setMessage(R.string.removealltasks);
		//Establecemos los mensajes de los dos botones
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				removeAll();
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		setDialogInterface(alertDialog, variablecolor);

	}

	/**
	 * Borra todas las tareas de la base de datos.
	 * Se llama desde {@link #remove_all(int)}.
	 * 
	 */
	private void removeAll() {
		// Alarms are cancelled first because their ids come from the task list, which is empty
		// once deleteAllTasks has run. The stored password is also removed, so
		// changePasswordDialog afterwards treats the password as new.
		CategorySQLiteHelper cat = new CategorySQLiteHelper(context);
		TaskSQLiteHelper pst = new TaskSQLiteHelper(context);

		//Cancelamos todas las alarmas
		for (Task task : pst.getAllTasks()) {
			MyAlarmManager.cancelAlarm(context, task.get_id());
		}

		cat.deleteAllCategories();
		pst.deleteAllTasks();
		
		//Además borramos la contraseña si la tuviera
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("password");
		editor.apply();
		
		Toast.makeText(context, R.string.removed, Toast.LENGTH_LONG).show();
		
		//Se ha producido algún cambio
		MainActivity.setChanged(true);
	}
	
	/**
	 * Diálogo que pide confirmación sobre la exportación de todos los datos.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void exportAllDialog(final int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		//Establecemos el título
		alertDialog.setTitle(R.string.createbackup);
		//Establecemos el mensaje
		alertDialog.setMessage(R.string.areyousure);
		//Establecemos los mensajes de los dos botones
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				export_all("/Taskr", "backup.txt");
			}
		
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		setDialogInterface(alertDialog, variablecolor);
	}

	/**
	 * Exporta todos los datos de la base de datos.
	 * Se llama desde {@link #exportAllDialog(int)}.
	 * 
	 * @param folder Nombre de la carpeta en la que se guarda.
	 * @param file Nombre del archivo.
	 */
	private void export_all(String folder, String file) {
		CategorySQLiteHelper categorySQLiteHelper = new CategorySQLiteHelper(context);
		TaskSQLiteHelper taskSQLiteHelper = new TaskSQLiteHelper(context);
		
		ArrayList<Category> categories = categorySQLiteHelper.getAllCategories(null);
		// tasks.get(a) holds the tasks of categories.get(a); the two lists must stay
		// index-aligned.
		ArrayList<ArrayList<Task>> tasks = new ArrayList<>();
		for (Category category : categories ) {
			tasks.add(taskSQLiteHelper.getTasksByCategory(category.get_id()));
		}
		
		// Each category's line comes before its tasks' lines. import_all relies on this order to
		// assign each task to the latest category.
		String text = "";
		for (int a = 0; a < categories.size(); a++) {
			text += categories.get(a).toStringInfo();
			for (Task task : tasks.get(a)) {
				text += task.toStringInfo();
			}
		}

		//Lugar donde se buscará la carpeta (SO)
		File dir = getFolder(folder);
		// The same text is written twice, first to the folder import_all reads and then under the
		// external storage root. Each write shows its own toast.
		writeToFile(dir, file, text);

		//Como mínimo intentamos crear la carpeta en internal storage
		dir = new File(Environment.getExternalStorageDirectory(), folder);
		writeToFile(dir, file, text);
	}


	/**
	 * Método para escribir en el archivo
	 *
	 * @param dir directorio donde se crea el archivo
	 * @param file archivo
	 * @param text texto
	 */
	private void writeToFile(File dir, String file, String text) {
		try {
			boolean ok;
			//Primero creamos la carpeta si no existe
			if (!dir.exists()) {
				// mkdir creates only the last path level. If the parent is missing it returns
				// false, and the error toast is shown instead of writing.
				ok = dir.mkdir();
			} else {
				ok = true;
			}

			//Segundo guardamos el archivo
			if (ok) {
				File f = new File(dir, file);
                // No charset is given, so the platform default is used; import_all's
                // InputStreamReader reads with the same default.
                try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f))) {
					osw.write(text);
					osw.flush();
				}
				//Mostramos un mensaje
				Toast.makeText(context, context.getText(R.string.exportOk)
						+ " " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
			} else {
				//No se ha podido crear la carpeta
				Toast.makeText(context, R.string.exportError, Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			Toast.makeText(context, R.string.exportError, Toast.LENGTH_LONG).show();
			Log.e(TAG, "Error al exportar", e);
		}
	}

	/**
	 * Diálogo que pide confirmación sobre la importación de todos los datos.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void importAllDialog(int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		//Establecemos el título
		alertDialog.setTitle(R.string.restorebackup);
		//Establecemos el mensaje
		alertDialog.setMessage(R.string.areyousure);
		  //Establecemos los mensajes de los dos botones
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			  	@Override
				public void onClick(DialogInterface dialog, int which) {
					import_all("/Taskr", "backup.txt");
				}
			});

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		setDialogInterface(alertDialog, variablecolor);
	}

	/**
	 * Importa todos los datos de la base de datos.
	 * Se llama desde {@link #importAllDialog(int)}.
	 * 
	 * @param folder Nombre de la carpeta desde la que se importa.
	 * @param fichero Nombre del archivo.
	 */
	private void import_all(final String folder, final String fichero) {

		// Not cancelable, so the user cannot leave while the worker thread writes to the database.
		// run() dismisses it at the end on both the success and the IOException paths.
		final ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setMessage(context.getString(R.string.importing));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();

		new Thread() {
			public void run() {
				// Gives this worker thread a Looper, so code run on it that needs one, such as
				// creating a Handler, can do so.
				Looper.prepare();
				//Importamos todos los datos
				final CategorySQLiteHelper catSQLiteHelper = new CategorySQLiteHelper(context);
				TaskSQLiteHelper tasksql = new TaskSQLiteHelper(context);

				// Reads only the copy under getFolder(folder), not the second copy export_all
				// writes under the external storage root.
				try {
					//Scaneamos en busca de un archivo
					File archivo = new File(getFolder(folder), fichero);
					//Creamos el BufferedReader con la codificación correspondiente
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(archivo)));
					//Primera línea a leer
					String linea = br.readLine();
					ArrayList<String> lineas = new ArrayList<>();


					//Leemos todas las líneas, sabiendo que una línea válida empieza por
					// "+" o " - "; en cambio si no empieza así es porque
					// es una descripción con varias líneas e intentamos remediarlo para la importación
					while (linea != null) {

						// A line is kept only if it starts with "+" (category) or " - " (task).
						// Any other line is treated as the continuation of a multi-line
						// description and joined to the previous kept line with "\n". Lines that
						// come before the first kept line are dropped. Because every kept line
						// starts with one of these prefixes, getBytes()[0] and substring(3) below
						// always have enough characters.
						if (linea.startsWith("+") || linea.startsWith(" - ")) {
							//Es una línea válida
							lineas.add(linea);
						} else {
							//La descripción tenía varias líneas
							//Agregamos la línea actual a la última que hemos agregado
							if (lineas.size() > 0) {
								String last = lineas.get(lineas.size() - 1);
								lineas.set(lineas.size() - 1, last + "\n" + linea);
							}
						}
						linea = br.readLine();
					}

					Category currentCategory = null;
					for (String item : lineas) {
						// Byte 43 is ASCII '+'. A category line makes every following task line
						// belong to it. If a category with that name already exists, the tasks are
						// merged into it instead of creating a copy. Task lines before any
						// category line are skipped because currentCategory is still null.
						Log.e("Linea:", item);
						//Comprobamos el primer byte de la línea
						//para saber si es una categoría (byte '+')
						//o una tarea (byte ' ')
						if (item.getBytes()[0] == 43) {
							//Es una categoría así que creamos la categoría
							//Buscamos antes si ya existe
							String name = item.substring(1);
							Log.w("Crear categoria", name);
							currentCategory = catSQLiteHelper.getCategoryByName(name);
							if (currentCategory == null) {
								//La categoría no existía así que la añadimos
								currentCategory = catSQLiteHelper.addCategory(
										new Category(name, 0, 0, 0));
							}
						} else if (currentCategory != null) {
							//Es una tarea
							String itemSub = item.substring(3);
							//Dividimos la tarea usando ' | ' como separador:
							//0 -> Descripción, 1 -> Fecha, 2 -> Prioridad, 3 -> Realizada
							//4 -> Notas
							String[] tareas = itemSub.split(" \\| ");
							// Worked example: " - Buy milk | D T | 2 | false | note" loses its
							// three-character prefix and splits into ["Buy milk", "D T", "2",
							// "false", "note"]. Fewer than five fields skips the line; fields
							// after the fifth are ignored.
							if (tareas.length < 5) {
								continue;
							}

							//Obtenemos fecha y hora
							String[] fechahora = tareas[1].split(" ");
							// The date field needs at least two space-separated tokens. Note that
							// the second token is passed to Task before the first.
							if (fechahora.length < 2) {
								continue;
							}

							Integer prioridad;
							try {
								// A non-numeric priority skips only this task, not the rest of the
								// import.
								prioridad = Integer.valueOf(tareas[2]);
							} catch (NumberFormatException nfe) {
								continue;
							}

							// The lookup's result is unused. A task is added only when the lookup
							// throws, so a task whose description already exists in the same
							// category is not imported again.
							try {
								//Miramos si ya existe una tarea en esa categoría
								//con la misma descripción
								tasksql.getTaskByDescriptionAndCategory(
										tareas[0], currentCategory.get_id());

							} catch (Exception ex) {
								Log.d(TAG, tareas[0]);
								//Si la tarea aún no existía la agregamos
								//Comprobamos el booleano realizada
								int realizada;
								// Only the exact text "false" means not done; any other value,
								// including "False", counts as done.
								if (tareas[3].equals("false")) {
									realizada = 0;
								} else {
									realizada = 1;
								}

								Task t = tasksql.addTask(new Task(
										tareas[0], fechahora[1], fechahora[0],
										prioridad, realizada, tareas[4],
										currentCategory.get_id()));

								// Each imported task gets its alarm registered, matching
								// removeAll, which cancels them.
								MyAlarmManager.createAlarm(context, t);
							}
						}
					}
					//Se ha producido algún cambio
					MainActivity.setChanged(true);
					//No olvidamos cerrar el archivo
					br.close();

					// Toasts are posted to the UI thread through preferencesFragment, which only
					// the two-argument constructor sets.
					preferencesFragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.importOk, Toast.LENGTH_LONG).show();
						}
					});

				} catch (IOException e) {
					preferencesFragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.exportError, Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}

				pDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Devuelve el directorio en el que se guardan los datos
	 *
	 * @param folderName nombre de la carpeta en la que se quiere buscar
	 * @return directorio indicado por {@code folderName}
	 */
	private File getFolder(String folderName) {

		// getExternalFilesDirs returns one entry per storage volume with the primary first, and an
		// entry can be null when its volume is unavailable. The last entry is therefore checked
		// before falling back to the first.
		File[] dirs = ContextCompat.getExternalFilesDirs(context, "");
		//Cogemos sólo la última carpeta (SDCard)
		File dir = dirs[dirs.length - 1];
		//Si no es válida cogemos la primera (Internal storage)
		if (dir == null || !dir.exists()) {
			dir = dirs[0];
		}
		// folderName must start with a separator: "/Taskr" under ".../files" gives
		// ".../files/Taskr".
		return new File(dir.getAbsolutePath() + folderName);
	}

	/**
	 * Función que importa una categoría compartida codificada en Base64.
	 */
	private void import_category(String cadena) {
        // This reverses the encoding in shareCategory: percent-decoding, then URL-safe Base64,
        // then UTF-8. Malformed Base64 throws IllegalArgumentException, which is logged below and
        // passed on to the caller; nothing is imported.
        try {
			//Obtenemos los bytes del base64
			byte[] bytes = Base64.decode(Uri.decode(cadena), Base64.URL_SAFE);
            String text = new String(bytes, "UTF-8");
			//Importamos todos los datos
			Category currentCategory = null;
			CategorySQLiteHelper catSQLiteHelper = new CategorySQLiteHelper(context);
			TaskSQLiteHelper tasksql = new TaskSQLiteHelper(context);

			//Leemos todas las líneas
			String[] lineas = text.split("\n");

			for (String linea : lineas) {

				// split("\n") yields empty strings for blank lines. Skipping them, together with
				// the length check on task lines, keeps getBytes()[0] and substring(3) in range.
				if (linea.isEmpty()) {
					continue;
				}

				//Comprobamos el primer byte de la línea
				//para saber si es una categoría (byte '+')
				//o una tarea (byte ' ')
				if (linea.getBytes()[0] == 43) {
					//Es una categoría así que creamos la categoría
					//Buscamos antes si ya existe
					String name = linea.substring(1);
					// Unlike import_all, a shared category never merges into an existing one. On a
					// name clash it takes "<name> <imported> n", using the lowest free n from 1.
					// For example, if "Work X 1" exists, the new category is "Work X 2", where X
					// is the R.string.imported text.
					Category existe = catSQLiteHelper.getCategoryByName(name);
					if (existe == null) {
						//Si no existe la agregamos
						currentCategory = catSQLiteHelper.addCategory(
								new Category(name, 0, 0, 0));
					} else {
						//Si existe agregamos el número
						name += " " + context.getString(R.string.imported);
						Category existeMore = catSQLiteHelper.getCategoryByName(name + " 1");
						int n = 1;
						while (existeMore != null) {
							n++;
							existeMore = catSQLiteHelper.getCategoryByName(name + " " + n);
						}
						currentCategory = catSQLiteHelper.addCategory(
								new Category(name + " " + n, 0, 0, 0));
					}
				} else if (currentCategory != null && linea.length() >= 3) {
					//Es una tarea
					String itemSub = linea.substring(3);
					//Dividimos la tarea usando ' | ' como separador:
					//0 -> Descripción, 1 -> Fecha, 2 -> Prioridad, 3 -> Realizada
					//4 -> Notas
					String[] tareas = itemSub.split(" \\| ");
					if (tareas.length < 5) {
						continue;
					}

					//Obtenemos fecha y hora
					String[] fechahora = tareas[1].split(" ");
					if (fechahora.length < 2) {
						continue;
					}

					Integer prioridad;
					try {
						prioridad = Integer.valueOf(tareas[2]);
					} catch (NumberFormatException nfe) {
						continue;
					}

					// The target category is always newly created here, so this only skips
					// descriptions repeated within the shared text itself.
					try {
						//Miramos si ya existe una tarea en esa categoría
						//con la misma descripción
						tasksql.getTaskByDescriptionAndCategory(tareas[0], currentCategory.get_id());

					} catch (Exception ex) {
						//Si la tarea aún no existía la agregamos
						//Comprobamos el booleano realizada
						int realizada;
						if (tareas[3].equals("false")) {
							realizada = 0;
						} else {
							realizada = 1;
						}

						Task t = tasksql.addTask(new Task(
								tareas[0], fechahora[1], fechahora[0],
								prioridad, realizada, tareas[4],
								currentCategory.get_id()));

						MyAlarmManager.createAlarm(context, t);
					}
				}
			}
			//Se ha producido algún cambio
			MainActivity.setChanged(true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64", e);
            throw e;
        }
	}

	/**
	 * Diálogo que muestra el tutorial.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void tutorial(final int variablecolor) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		// Pages run from 0 to MAX_TUTORIAL, so the first page's title ends in "(1/7)".
		alertDialog.setTitle(context.getResources().getString(R.string.tutorialtitle) + " (" + (numTutorial + 1) + "/" + (MAX_TUTORIAL + 1) + ")");
		alertDialog.setMessage(getTutorialText());

		if (numTutorial > 0) {
			alertDialog.setNegativeButton(R.string.before, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Navigation rebuilds the dialog with a recursive call. The clicked button
					// dismisses the old dialog, which does not fire onCancel, so the page index is
					// kept.
					if (numTutorial > 0) {
						numTutorial--;
					}
					tutorial(variablecolor);
				}
			});
		}

		if (numTutorial < MAX_TUTORIAL) {
			alertDialog.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (numTutorial < MAX_TUTORIAL) {
						numTutorial++;
					}
					tutorial(variablecolor);

				}
			});
		} else {
			alertDialog.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// "Finish" and the back key both cancel, so the next opening starts at the first
				// page.
				numTutorial = 0;
			}
		});

		setDialogInterface(alertDialog, variablecolor);
	}

	private String getTutorialText() {
		switch (numTutorial) {
			case 0:
				return context.getResources().getString(R.string.tutorial0);
			case 1:
				return context.getResources().getString(R.string.tutorial1);
			case 2:
				return context.getResources().getString(R.string.tutorial2);
			case 3:
				return context.getResources().getString(R.string.tutorial3);
			case 4:
				return context.getResources().getString(R.string.tutorial4);
			case 5:
				return context.getResources().getString(R.string.tutorial5);
			case 6:
				return context.getResources().getString(R.string.tutorial6);
			// Not reached while numTutorial stays within 0..MAX_TUTORIAL. Adding a page needs both
			// a higher MAX_TUTORIAL and a case here.
			default:
				return "";
		}
	}

	/**
	 * Se abre un diálogo con las novedades de la nueva versión.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void newVersion(int variablecolor) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(context.getResources().getString(R.string.news) + " (" + (context.getResources().getString(R.string.textVersion).toLowerCase(Locale.getDefault()).trim()) + ")");
		alertDialog.setMessage(R.string.newsdetails);

		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		setDialogInterface(alertDialog, variablecolor);
	}

	/**
	 * Mensaje que muestra algunas ventajas de la versión Pro y
	 * lleva a Play Store.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void getProVersionDialog(int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		String title = context.getResources().getString(R.string.proversion);
		String message = context.getResources().getString(R.string.getproversiondialog) + "\n\n\n" + context.getResources().getString(R.string.proversionfeatures);

		//Establecemos el título
		alertDialog.setTitle(title);
		//Establecemos el mensaje
		alertDialog.setMessage(message);
		//Establecemos los mensajes de los dos botones
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.setPositiveButton(R.string.playstore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=es.micapps.taskrpro"));
				context.startActivity(intent);
				dialog.cancel();
			}
		});

		setDialogInterface(alertDialog, variablecolor);
	}

	/**
	 * Mensaje informativo sobre la versión Pro.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void proVersionDialog(final int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		String title = context.getResources().getString(R.string.proversion);
		String message = context.getResources().getString(R.string.proversiondialog);

		//Establecemos el título
		alertDialog.setTitle(title);
		//Establecemos el mensaje
		alertDialog.setMessage(message);
		//Establecemos el mensaje del botón
		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		setDialogInterface(alertDialog, variablecolor);
	}

	/**
	 * Muestra un diálogo que permite cambiar la contraseña de la aplicación.
	 * Sirve para nuevas contraseñas o editar contraseñas existentes.
	 * 
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void changePasswordDialog(int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		String title = context.getResources().getString(R.string.password_create);
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		// Padding is set only on API 21 and above; older versions get the holo background further
		// down instead.
		if (Build.VERSION.SDK_INT >= 21) {
			linearlayout.setPadding(50, 40, 50, 10);
		}

		final EditText edittext_old;
		final EditText edittext;
		final EditText edittext2;

		//Obtenemos las preferencias compartidas
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Always created so that changePassword can read it. When no password is stored it is not
		// added to the layout, its text stays empty, and the old-password check is skipped.
		edittext_old = new EditText(context);
		//Si ya hay password marcada se muestra la opción de cambiarla
		if (sharedPrefs.contains("password")) {
			title = context.getResources().getString(R.string.password_edit);
			edittext_old.setHint(R.string.password_old);
			edittext_old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edittext_old.requestFocus();
			linearlayout.addView(edittext_old);
			linearlayout.addView(new TextView(context));
		}

		//Establecemos el título
		alertDialog.setTitle(title);
		//Ponemos los campos de la nueva contraseña
		edittext = new EditText(context);
		edittext.setHint(R.string.password_new);
		edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		linearlayout.addView(edittext);

		edittext2 = new EditText(context);
		edittext2.setHint(R.string.password_repeat);
		edittext2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		linearlayout.addView(edittext2);

		alertDialog.setView(linearlayout);

		if (Build.VERSION.SDK_INT < 21) {
			edittext_old.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
			edittext.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
			edittext2.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
		}

		alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			// The empty listener still makes the builder create the positive button. Its real
			// listener is replaced after show so that a failed check keeps the dialog open.
			public void onClick(DialogInterface dialog, int which) {
				//Necesitamos esto para no cerrar la ventana si algo no se ha hecho correctamente
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog d = setDialogInterface(alertDialog, variablecolor);
		// getButton returns the button only once the dialog is shown, which setDialogInterface has
		// already done.
		d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no cerramos la ventana si algo no se ha hecho correctamente
				if (changePassword(edittext_old, edittext, edittext2)) {
					Toast.makeText(context, R.string.password_success, Toast.LENGTH_LONG).show();
					d.dismiss();
				}
			}
		});
	}

	/**
	 * Cambia la contraseña de la aplicación.
	 * Sirve para nuevas contraseñas o editar contraseñas existentes.
	 * 
	 * @param edittext_old  EditText antigua contraseña
	 * @param edittext      EditText nueva contraseña
	 * @param edittext2     EditText repetir nueva contraseña
	 * 
	 * @see #changePasswordDialog(int)
	 */
	private boolean changePassword(EditText edittext_old, EditText edittext, EditText edittext2) {
		String oldpass = edittext_old.getText().toString();
		String newpass = edittext.getText().toString();
		String newpass2 = edittext2.getText().toString();
		//Obtenemos las preferencias compartidas
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		//Si las contraseñas nuevas no coinciden
		if (!newpass.equals(newpass2)) {
			Log.d("Password", "Las contraseñas no coinciden");
			edittext2.setError(context.getText(R.string.password_error_repeat));
			edittext2.requestFocus();
			return false;
		}

		//Si la antigua contraseña no coincide
		if (sharedPrefs.contains("password") && !sharedPrefs.getString("password", "").equals(oldpass)) {
			Log.d("Password", "Contraseña incorrecta");
			edittext_old.setError(context.getText(R.string.password_error_old));
			edittext_old.requestFocus();
			return false;
		}

		//Cambiamos la contraseña en las preferencias compartidas
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("password", newpass);

		// commit writes synchronously and reports the result, so the dialog closes only after the
		// password is stored.
		if (editor.commit()) {
			Log.d("Password", "Contraseña almacenada");
			return true;
		} else {
			Log.e("Password", "Contraseña no almacenada");
			return false;
		}
	}

	/**
	 * Diálogo que muestra varios colores para elegir el principal de la
	 * aplicación.
	 *
	 * @param variablecolor variable que indica el color de fondo que debe tener el diálogo
	 */
	public void selectColorDialog(int variablecolor) {
		//Creamos en AlertDialog.Builder
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		String title = context.getResources().getString(R.string.color_select);
		ScrollView scrollView = new ScrollView(context);
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		//Colocamos el layout con algo de padding
		linearlayout.setPadding(30, 40, 30, 1);

		//Establecemos el título
		alertDialog.setTitle(title);

		//Creamos todos los botones
		Button boton_one = new Button(context);
		boton_one.setBackgroundColor(context.getResources().getColor(R.color.actionbar));
		Button boton_two = new Button(context);
		boton_two.setBackgroundColor(context.getResources().getColor(R.color.actionbargreen));
		Button boton_three = new Button(context);
		boton_three.setBackgroundColor(context.getResources().getColor(R.color.actionbarblue));
		Button boton_four = new Button(context);
		boton_four.setBackgroundColor(context.getResources().getColor(R.color.actionbarred));
		Button boton_five = new Button(context);
		boton_five.setBackgroundColor(context.getResources().getColor(R.color.actionbarorange));
		Button boton_six = new Button(context);
		boton_six.setBackgroundColor(context.getResources().getColor(R.color.actionbarpurple));
		Button boton_seven = new Button(context);
		boton_seven.setBackgroundColor(context.getResources().getColor(R.color.actionbarblack));

		// Display order (teal, blue, red, green, purple, orange, black) differs from creation
		// order, and the empty TextViews act as spacers. The string each button passes to
		// changeColor is the value stored under "color".
		linearlayout.addView(boton_one);
		linearlayout.addView(new TextView(context));
		linearlayout.addView(boton_three);
		linearlayout.addView(new TextView(context));
		linearlayout.addView(boton_four);
		linearlayout.addView(new TextView(context));
		linearlayout.addView(boton_two);
		linearlayout.addView(new TextView(context));
		linearlayout.addView(boton_six);
		linearlayout.addView(new TextView(context));
		linearlayout.addView(boton_five);
		linearlayout.addView(new TextView(context));
		linearlayout.addView(boton_seven);
		linearlayout.addView(new TextView(context));

		scrollView.addView(linearlayout);
		alertDialog.setView(scrollView);

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The listeners are attached after show because they need d to dismiss the dialog.
		final AlertDialog d = setDialogInterface(alertDialog, variablecolor);
		//Botón verde azulado
		boton_one.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("teal");
				d.dismiss();
			}
		});

		//Botón verde
		boton_two.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("green");
				d.dismiss();
			}
		});

		//Botón azul
		boton_three.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("blue");
				d.dismiss();
			}
		});

		//Botón rojo
		boton_four.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("red");
				d.dismiss();
			}
		});

		//Botón naranja
		boton_five.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("orange");
				d.dismiss();
			}
		});

		//Botón morado
		boton_six.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("purple");
				d.dismiss();
			}
		});

		//Botón negro
		boton_seven.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeColor("black");
				d.dismiss();
			}
		});

	}

	/**
	 * Función que guarda el color seleccionado en el diálogo.
	 *
	 * @param color color del tema
	 * @see #selectColorDialog(int)
	 */
	private void changeColor(String color) {
		//Cogemos el SharedPreferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		//Guardamos el color seleccionado
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("color", color);
		// Only stores the choice; restart() is a separate call.
		editor.apply();
		//Mostramos un mensaje informativo
		Toast.makeText(context, R.string.color_changed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reiniciar aplicación (utilizado tras el cambio del color principal).
	 */
	public void restart() {
		Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// CLEAR_TOP reuses the launch activity if it is already in the task and finishes the
		// activities above it.
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(mStartActivity);
	}

	/**
	 * Establece el icono de un diálogo y lo muestra.
	 * 
	 * @param alertDialog diálogo del que se quiere configurar la interfaz
	 * @param variablecolor variable que indica el color (no se usa)
	 * @return el diálogo ya creado y se muestra
	 */
	public AlertDialog setDialogInterface(AlertDialog.Builder alertDialog, int variablecolor) {
		// variablecolor is ignored. The dialog is returned already shown so callers can reach its
		// buttons.
		alertDialog.setIcon(R.drawable.ic_launcher_dialog);

		return alertDialog.show();
	}

	/**
	 * Establece el icono de un diálogo y lo crea, pero sin mostrarlo.
	 * 
	 * @param alertDialog diálogo del que se quiere configurar la interfaz
	 * @param variablecolor variable que indica el color (no se usa)
	 * @return el diálogo ya configurado
	 */
	public AlertDialog setDialogInterfaceNoShow(AlertDialog.Builder alertDialog, int variablecolor) {
		alertDialog.setIcon(R.drawable.ic_launcher_dialog);
		// Built but not shown, so the caller can still change it before showing it.
		return alertDialog.create();
	}

	/**
	 * Función que acude primero al servicio de acortar la URL para luego
	 * en el onPostExecute generar todo el mensaje.
	 *
	 * @param category categoría a compartir
	 * @param helper helper de base de datos
	 */
	public void shareCategory(Category category, TaskSQLiteHelper helper) {
		Log.d(TAG, "shareCategory(" + category.get_name() + ")");
		String message = "";
		message += category.toStringInfo();

		//Añadimos las tareas de la categoría con sus
		//correspondientes datos
		ArrayList<Task> tasks = helper.getTasksByCategory(category.get_id());
		for (Task task : tasks) {
			message += task.toStringInfo();
		}

		// Mirrors import_category: UTF-8 bytes, then URL-safe Base64, which inserts line breaks
		// because NO_WRAP is absent. Uri.encode then escapes those breaks and the '=' padding.
		try {
			//La categoría se codifica en Base64 dentro de la ruta de la URL
			String shortURL = "https://share.example/" + Uri.encode(Base64.encodeToString(message.getBytes("UTF-8"), Base64.URL_SAFE));

			new URLShort(shortURL, category).execute();
		} catch (Exception e) {
			Toast.makeText(context, R.string.genericError, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "ShareCategory", e);
		}
	}

	/**
	 * Clase que, haciendo uso de {@link UrlUtil}, acorta la URL pasada.
	 * Muestra un diálogo de progreso y, al terminar, comparte la categoría.
	 * 
	 * @see #shareCategory(Category, TaskSQLiteHelper)
	 */
	public class URLShort extends AsyncTask<String, String, JSONObject> {

		/**
		 * The URL arrives through the constructor; the arguments passed to execute() are unused.
		 */
		private String longUrl;
		private ProgressDialog pDialog;
		private Category category;

		public URLShort(String longUrl, Category category) {
			this.longUrl = longUrl;
			this.category = category;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getString(R.string.generatingLink));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			UrlUtil jParser = new UrlUtil();
			return jParser.getShortJSONFromUrl(longUrl);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Si no hay respuesta se comparte la URL larga
			String shortUrl = longUrl;

			// If the shortener returns nothing, or the JSON lacks "shortUrl", the long URL is
			// shared instead.
			if (result != null) {
				try {
					shortUrl = result.getString("shortUrl");
				} catch (JSONException e) {
					Log.e(TAG, "Invalid JSON", e);
				}
			}

			// Resolves by argument types to the private shareCategory(String, Category), not the
			// public overload.
			shareCategory(shortUrl, category);
			pDialog.dismiss();
		}
	}

	public final class URLLong extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		private String shortUrl;
		private MainActivity mainActivity;

		public URLLong(String shortUrl, MainActivity mainActivity) {
			this.shortUrl = shortUrl;
			this.mainActivity = mainActivity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getString(R.string.loadingCategory));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			UrlUtil jParser = new UrlUtil();
			return jParser.getFinalURL(shortUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// La categoría codificada está en la ruta de la URL final
			try {
				URL longUrl = new URL(result);
				// The path keeps its leading slash, so "/ABC" becomes "ABC" before decoding.
				String encodedCategory = longUrl.getPath().substring(1);
				import_category(encodedCategory);
				Toast.makeText(context, R.string.addedCategory, Toast.LENGTH_LONG).show();
			} catch (MalformedURLException e) {
				Log.e(TAG, "Malformed URL", e);
			} catch (IllegalArgumentException e) {
				// Invalid Base64, already logged by import_category: nothing was imported.
			}

			mainActivity.reloadLayout();
			pDialog.dismiss();
		}
	}

	/**
	 * Obtiene la URL larga a partir de la corta, importa la categoría
	 * que contiene y recarga el layout de MainActivity.
	 *
	 * @param shortUrl URL corta de la categoría compartida.
	 * @param mainActivity actividad cuyo layout se recarga.
	 */
	public void shareCategoryExecute(String shortUrl, MainActivity mainActivity) {
		new URLLong(shortUrl, mainActivity).execute();
	}

	/**
	 * Función que genera el mensaje para compartir la categoría
	 * @param url               URL corta generada
	 * @param category          Categoría compartida
	 */
	private void shareCategory(String url, Category category) {
		String shareBody;
		try {
			if (!url.startsWith("http")) {
				url = "https://" + url;
			}
			URL shortUrl = new URL(url);
			shareBody = shortUrl.toString();
		} catch (MalformedURLException e) {
			Toast.makeText(context, R.string.genericError, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Malformed URL", e);
			return;
		}

		//Creamos el intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, category.get_name() + " #Taskr");
		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
		context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.app_name)));
	}
}
