/*
 * Task list adapter for TasksActivity that turns each Task into a card. The card shows the
 * description, a short date, a priority label, a done checkbox and the time. Clicks and long
 * clicks go back to TasksActivity by position. Done tasks are struck through in gray. Open tasks
 * are colored by comparing their date with today and their priority with URGENT. entries is the
 * displayed list and entriesCopy the full set that filterData filters from, kept in step through
 * setEntriesCopy. When the category is simple, the info block and the time are hidden.
 */
package es.udc.gestortareas;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import es.udc.gestortareas.activities.MainActivity;
import es.udc.gestortareas.activities.TasksActivity;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyAdapterTask extends ArrayAdapter<Task> implements UndoAdapter {
	/**
	 * entries is the list given to the superclass constructor, so filterData changes the data the
	 * adapter shows.
	 */
	private ArrayList<Task> entries, entriesCopy = new ArrayList<Task>();
	private Activity mContext;
	private Category category;
	/**
	 * Color resource id passed to getColor for tasks that are due today or urgent.
	 */
	private int color;

	public MyAdapterTask (Activity context, Category category, ArrayList<Task> entries, int color) {
		super(entries);

		this.mContext = context;
		this.category = category;
		this.entries = entries;
		entriesCopy.addAll(entries);
		this.color = color;
	}

	public void setEntriesCopy(ArrayList<Task> entries) {
		entriesCopy.clear();
		entriesCopy.addAll(entries);
	}

	public static class ViewHolder {
		TextView description;
		TextView date;
		TextView priority;
		CheckBox done;
		TextView hour;
		MaterialCardView cardView;
		LinearLayout blockInfo;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		View rowView = convertView;
		ViewHolder holder;

		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			rowView = inflater.inflate(R.layout.row_child, parent, false);
			holder = new ViewHolder();
			holder.description = rowView.findViewById(R.id.rowDescription);
			holder.date = rowView.findViewById(R.id.rowDate);
			holder.priority = rowView.findViewById(R.id.rowPriority);
			holder.done = rowView.findViewById(R.id.rowDone);
			holder.hour = rowView.findViewById(R.id.rowHour);
			holder.cardView = rowView.findViewById(R.id.rowCardTask);
			holder.blockInfo = rowView.findViewById(R.id.rowBlockInfo);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		Task task = entries.get(position);

		if (task != null) {
			holder.description.setText(task.get_description());
			holder.date.setText(task.get_short_date());

			int prio = task.get_priority();
			String strprio = get_string_priority(prio);

			holder.priority.setText(strprio);
			holder.done.setChecked(task.get_done() == MainActivity.TRUE);
			holder.hour.setText(task.get_time());

			holder.cardView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TasksActivity)mContext).onClickTask(position);
				}
			});

			holder.cardView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((TasksActivity)mContext).onLongClickTask(position, v);
					return true;
				}
			});

			// category is fixed for the whole adapter, so in a simple category every row hides the
			// same two views.
			if (category.get_simple() == MainActivity.TRUE) {
				holder.blockInfo.setVisibility(View.GONE);
				holder.hour.setVisibility(View.GONE);
			}

			if(task.get_done() == MainActivity.TRUE){
				holder.description.setPaintFlags(holder.description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.description.setTextColor(mContext.getResources().getColor(R.color.past_gray));
				holder.description.setTypeface(Typeface.create(holder.description.getTypeface(), Typeface.NORMAL));
			}
			else {

				// The strike-through flag is cleared explicitly because a recycled row may have
				// shown a done task.
				holder.description.setPaintFlags(holder.description.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

				// Midnight today; a "dd/MM/yyyy" date parses to midnight too, so the two compare
				// equal exactly when the task is due today.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				Date todayDate = today.getTime();
				Date date;

				try {
					date = sdf.parse(task.get_date());
				} catch (ParseException e) {
					// An unparseable date falls back to the current instant, which is not before
					// midnight today and almost never equal to it, so the row gets the default
					// color unless the task is urgent.
					date = new Date();
				}

				boolean intervalDate = false;
				// Due today or urgent uses the theme color, and both together also make the text
				// bold. Anything else gets the default text color and then turns gray if it is
				// before today.
				if (todayDate.compareTo(date) == 0 || prio == MainActivity.URGENT) {
					holder.description.setTextColor(mContext.getResources().getColor(color));
					if (todayDate.compareTo(date) == 0 && prio == MainActivity.URGENT)
						holder.description.setTypeface(holder.description.getTypeface(), Typeface.BOLD);
					else
						holder.description.setTypeface(Typeface.create(holder.description.getTypeface(), Typeface.NORMAL));
				} else {
					intervalDate = true;
					holder.description.setTextColor(mContext.getResources().getColor(R.color.card_textColor));
					holder.description.setTypeface(Typeface.create(holder.description.getTypeface(), Typeface.NORMAL));
				}
				// For example, a non-urgent task dated yesterday skips the first branch and sets
				// intervalDate. Midnight today is after yesterday's midnight, so its text turns
				// past_gray. An urgent overdue task keeps the theme color instead.
				if (intervalDate) {
					if (todayDate.after(date)) {
						holder.description.setTextColor(mContext.getResources().getColor(R.color.past_gray));
					}
				}
			}
		}
		return rowView;
	}

	/**
	 * Matches a case-insensitive substring of the description, and an empty query restores the
	 * full set before the list is redrawn.
	 */
	public void filterData(String query) {
		query = query.toLowerCase();
		entries.clear();
		if(query.isEmpty()){
			entries.addAll(entriesCopy);
		}
		else{
			Task task;
			for(int i = 0; i < entriesCopy.size(); i++){
				task = entriesCopy.get(i);
				if(task.get_description().toLowerCase().contains(query)) entries.add(task);
			}
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Maps the priority constants to localized labels; any unknown value shows the medium label.
	 */
	private String get_string_priority(int prio) {
		String strprio;

		switch (prio) {
			case MainActivity.URGENT:
				strprio = mContext.getString(R.string.urgent);
				break;
			case MainActivity.HIGH:
				strprio = mContext.getString(R.string.high);
				break;
			case MainActivity.MEDIUM:
				strprio = mContext.getString(R.string.medium);
				break;
			case MainActivity.LOW:
				strprio = mContext.getString(R.string.low);
				break;
			default:
				strprio = mContext.getString(R.string.medium);
				break;
		}

		return strprio;
	}

	@Override
	public View getUndoClickView(View view) {
		return view.findViewById(R.id.undo_row_undobutton);
	}

	@Override
	public View getUndoView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext)
					.inflate(R.layout.undo_row, parent, false);
		}
		return view;
	}

	@Override
	public boolean hasStableIds(){
		return true;
	}
}
