/*
 * Orders tasks with the greater done value first, then by higher priority number first, then by
 * description in reverse alphabetical order.
 */
package es.udc.gestortareas;

import es.udc.gestortareas.database.Task;

import java.util.Comparator;

public class MyComparatorPrio implements Comparator<Task>{

	@Override
	public int compare(Task lhs, Task rhs) {
		Integer lhsDone = lhs.get_done();
		int diffRes = Integer.valueOf(rhs.get_done()).compareTo(lhsDone);
		if(diffRes != 0) return diffRes;
		int lhsPriority = lhs.get_priority();
		int rhsPriority = rhs.get_priority();
		if ( lhsPriority > rhsPriority ) return -1;
		if ( rhsPriority > lhsPriority ) return 1;

		return rhs.get_description().compareTo(lhs.get_description());
	}

}
