/*
 * Category list adapter that renders each Category as a card. The card shows the category name,
 * its task count read from the database, a count badge tinted by a color name, and icons for the
 * protected, simple and hidden flags. Clicks and long clicks go back to MainActivity by position.
 * entries is the displayed list and entriesCopy the full set. filterData rebuilds entries from
 * entriesCopy, so callers must refresh the copy through setEntriesCopy whenever the full list
 * changes. It also supplies the undo row views that UndoAdapter requires.
 */
package es.udc.gestortareas;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import es.udc.gestortareas.activities.MainActivity;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.TaskSQLiteHelper;

import java.util.ArrayList;

public class MyAdapterCategory extends ArrayAdapter<Category> implements UndoAdapter {
	/**
	 * entries is the same list object passed to the constructor and handed to ArrayAdapter, so
	 * clearing or adding to it changes what the adapter shows. entriesCopy is a separate snapshot.
	 */
	private ArrayList<Category> entries, entriesCopy = new ArrayList<Category>();
	private Activity activity;

	private TaskSQLiteHelper dbTasks;
	/**
	 * Color name used as a suffix to look up a drawable resource at runtime.
	 */
	private String color;

	public MyAdapterCategory (Activity a, int textViewResourceId, ArrayList<Category> entries, String color) {
		super(a, textViewResourceId, entries);
		this.activity = a;
		this.entries = entries;
		entriesCopy.addAll(entries);
		dbTasks = new TaskSQLiteHelper(activity);
		this.color = color;
	}

	public static class ViewHolder {
		TextView name;
		TextView numTasks;
		MaterialCardView cardView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_parent, null);

			holder = new ViewHolder();
			holder.name = v.findViewById(R.id.rowNameCategory);
			holder.numTasks = v.findViewById(R.id.rowNumTasks);
			holder.cardView = v.findViewById(R.id.rowCardCategory);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		// Listeners are reattached on every bind so a recycled card reports its current position,
		// not the one it was first built for.
		holder.cardView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)activity).onClickCategory(position);
			}
		});

		holder.cardView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				((MainActivity)activity).onLongClickCategory(position, v);
				return true;
			}
		});

		Category category = entries.get(position);
		if (category != null) {
			holder.name.setText(category.get_name());
			// Runs one database count query for each row every time that row is bound.
			holder.numTasks.setText(String.valueOf(dbTasks.getNumberOfTasksByCategory(category.get_id())));

			// The resource name is built from the color name; for example, "blue" looks up
			// numberoftasks_background_blue.
			int id = activity.getResources().getIdentifier("numberoftasks_background_" + color, "drawable", activity.getPackageName());
			holder.numTasks.setBackground(activity.getResources().getDrawable(id));

			// Each flag shows its icon only when it equals TRUE. Both branches set visibility so a
			// recycled row drops the previous category's icons.
			if (category.get_protected() == MainActivity.TRUE) v.findViewById(R.id.rowProtected).setVisibility(View.VISIBLE);
			else v.findViewById(R.id.rowProtected).setVisibility(View.GONE);

			if (category.get_simple() == MainActivity.TRUE) v.findViewById(R.id.rowSimple).setVisibility(View.VISIBLE);
			else v.findViewById(R.id.rowSimple).setVisibility(View.GONE);

			if (category.get_hidden() == MainActivity.TRUE) v.findViewById(R.id.rowHidden).setVisibility(View.VISIBLE);
			else v.findViewById(R.id.rowHidden).setVisibility(View.GONE);

		}
		return v;
	}

	public void setEntriesCopy(ArrayList<Category> entries) {
		entriesCopy.clear();
		entriesCopy.addAll(entries);
	}

	/**
	 * Matches a case-insensitive substring of the name, and an empty query restores every entry
	 * from entriesCopy. For example, "Work" becomes "work" and keeps both "Homework" and "Work".
	 */
	public void filterData(String query) {
		query = query.toLowerCase();
		entries.clear();
		if(query.isEmpty()){
			entries.addAll(entriesCopy);
		}
		else{
			Category category;
			for(int i = 0; i < entriesCopy.size(); i++){
				category = entriesCopy.get(i);
				if(category.get_name().toLowerCase().contains(query)) entries.add(category);
			}		
		}

		notifyDataSetChanged();
	}


	@Override
	public View getUndoClickView(View view) {
		return view.findViewById(R.id.undo_row_undobutton);
	}

	@Override
	public View getUndoView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.undo_row, parent, false);
		}
		return view;
	}
}
