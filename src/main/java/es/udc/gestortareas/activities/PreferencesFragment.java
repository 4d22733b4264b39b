/*
 * Builds the settings screen from the preferences XML resource and attaches a handler to each
 * entry; most handlers hand off to a CommonMethods dialog, always passing the colour given at
 * construction. The two backup entries go through updateWritePermission, which either opens the
 * export or import dialog at once or first asks the host activity for WRITE_EXTERNAL_STORAGE.
 * onCreate must run before updateWritePermission, because it creates cm. Opening the screen also
 * changes the host window's status and navigation bar flags.
 */
package es.udc.gestortareas.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import es.udc.gestortareas.CommonMethods;
import es.udc.gestortareas.R;

public class PreferencesFragment extends PreferenceFragment {

	private static final String TAG = "PreferencesFragment";
	private CommonMethods cm;
	
	/**
	 * Set only by the one-argument constructor. When the system recreates the fragment it uses the
	 * empty constructor, so the colour is then 0.
	 */
	private int color;
	
	public PreferencesFragment(){}
	
	public PreferencesFragment(int color){
		this.color = color;
	}
	
	// Cuando se conecta
	@Override
	public void onAttach(Context ctxt) {
	    super.onAttach(ctxt);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each findPreference below must find its key in this XML; a missing key returns null, and
		// setting its listener then throws NullPointerException.
		addPreferencesFromResource(R.xml.preferences);
		
		nonTranslucentBar();
		
		// Created before the listeners are attached, because every handler and
		// updateWritePermission dereference cm.
		cm = new CommonMethods(getActivity(), this);
		
		ListPreference language = (ListPreference)this.findPreference("pref_language");
		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	    	@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	    		// Returning true lets the ListPreference save the new value; the handler itself
	    		// only shows a long toast.
	    		Toast.makeText( getActivity(), 
	    				getResources().getString(R.string.restart), Toast.LENGTH_LONG).show();
				return true;
			}});
		
		
		Preference removeall = this.findPreference("pref_removeall");
		removeall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				cm.remove_all(color);
				return true;
			}});
		
		Preference createback = this.findPreference("pref_createback");
		createback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				// export = true, so a missing permission is requested with code 1; restore below
				// passes false and uses code 2.
				updateWritePermission(true, true);
				return true;
			}});
		
		Preference restoreback = this.findPreference("pref_restoreback");
		restoreback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
	    		updateWritePermission(false, true);
				return true;
			}});
		
		Preference tutorial = this.findPreference("pref_tutorial");
		tutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				cm.tutorial(color);
				return true;
			}});
		
		Preference version = this.findPreference("pref_proversion");
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				cm.getProVersionDialog(color);
				return true;
			}});
		
		Preference selectcolor = this.findPreference("pref_color");
		selectcolor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				cm.selectColorDialog(color);
				return true;
			}});
		
		Preference changepass = this.findPreference("pref_password");
		changepass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				cm.changePasswordDialog(color);
				return true;
			}});
		
		Preference mail = this.findPreference("pref_mail");
		mail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	    	@Override
			public boolean onPreferenceClick(Preference preference) {
				// If no installed app handles mailto URIs, startActivity throws
				// ActivityNotFoundException.
				Intent mailto = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@apps.example"));  
				mailto.putExtra(Intent.EXTRA_SUBJECT, "Taskr (feedback)");
				startActivity(mailto);
				return true;
			}});
	}
        
    /**
     * With request false and no permission, nothing happens. Otherwise the permission result is
     * delivered to the activity, not to this fragment, so any retry must start there with the same
     * code.
     */
    public void updateWritePermission(boolean export, boolean request){
		if(!cm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
	    	if(request){
				Log.d(TAG, "Write external storage: solicitando permisos");
				// Request code: 1 for export, 2 for import
				int requestCode; 
				if( export )	requestCode = 1;
				else 			requestCode = 2;
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			Log.d(TAG, "Write external storage: tiene permisos");
			if(export) 	cm.exportAllDialog(color);
			else		cm.importAllDialog(color);
		}
	}

	/**
	 * Clearing both translucent flags and FLAG_LAYOUT_NO_LIMITS stops the activity's content from
	 * being laid out under the system bars.
	 */
	public void nonTranslucentBar(){
		// Translúcida a top
		WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		
		// Translúcida a top y bottom
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		getActivity().getWindow().setAttributes(attrs);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	/**
	 * Starts the app's launch intent again; CLEAR_TOP finishes the activities above the launcher
	 * activity if it is already in the task.
	 */
	public void restart() {
	    Intent restart = getActivity().getBaseContext().getPackageManager().
	             getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
	    restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(restart);
    }
}
