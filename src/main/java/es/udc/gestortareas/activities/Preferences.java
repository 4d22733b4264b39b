/*
 * Shows PreferencesFragment, built with the theme's action-bar color id, as the whole content of
 * the screen, and passes the answers to its permission requests back to that fragment.
 */
package es.udc.gestortareas.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import es.udc.gestortareas.R;

public class Preferences extends MyActivity {
	PreferencesFragment prefFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Display the fragment as the main content.
		this.prefFragment = new PreferencesFragment(ACTION_BAR_COLOR);
		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		mFragmentTransaction.replace(android.R.id.content, this.prefFragment);
		mFragmentTransaction.commit();
    }

	public void setIconBack() {
		// Uses the framework action bar from getActionBar, not the support bar used in onCreate.
		android.app.ActionBar actionBar = getActionBar();
	    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_previous_item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
			     finish();
			     return true;
	        default:
	            return super.onOptionsItemSelected(item);      
	  	}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 calls updateWritePermission(true, false) and 2 calls
		// updateWritePermission(false, false); any other code is ignored.
		switch (requestCode) {
		case 1:
			prefFragment.updateWritePermission(true, false);
			break;
		case 2:
			prefFragment.updateWritePermission(false, false);
		}
	}
}
