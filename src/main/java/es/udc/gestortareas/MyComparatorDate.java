/*
 * Orders tasks with the greater done value first, then by "dd/MM/yyyy" date from earliest to
 * latest, then by description in reverse order.
 */
package es.udc.gestortareas;

import es.udc.gestortareas.database.Task;

import java.util.Comparator;
import java.util.StringTokenizer;

public class MyComparatorDate implements Comparator<Task>{

	@Override
	public int compare(Task lhs, Task rhs) {
		Integer lhsDone = lhs.get_done();
		int diffRes = Integer.valueOf(rhs.get_done()).compareTo(lhsDone);
		if(diffRes != 0) return diffRes;

		String lhsDate = lhs.get_date();
		String rhsDate = rhs.get_date();

		StringTokenizer tokenLhs = new StringTokenizer(lhsDate, "/");
		StringTokenizer tokenRhs = new StringTokenizer(rhsDate, "/");

		int[] resLhs = new int[3];
		int[] resRhs = new int[3];

		int i = 0;
		// The day, month and year go into positions 0, 1 and 2, so the comparison below checks
		// year, then month, then day.
		while (tokenLhs.hasMoreTokens() && tokenRhs.hasMoreTokens()) {
			resLhs[i] = Integer.parseInt(tokenLhs.nextToken().trim());
			resRhs[i] = Integer.parseInt(tokenRhs.nextToken().trim());
			i++;
		}
		if (resLhs[2] > resRhs[2]) return 1;
		if (resLhs[2] < resRhs[2]) return -1;
		// Mismo año
		if (resLhs[1] > resRhs[1]) return 1;
		if (resLhs[1] < resRhs[1]) return -1;
		// Mismo mes
		if (resLhs[0] > resRhs[0]) return 1;
		if (resLhs[0] < resRhs[0]) return -1;
		// Mismo día
		return rhs.get_description().compareTo(lhs.get_description());
	}
}
