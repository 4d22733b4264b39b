/*
 * Orders categories by name with String.compareTo, so uppercase sorts before lowercase.
 */
package es.udc.gestortareas;

import es.udc.gestortareas.database.Category;

import java.util.Comparator;

public class MyComparatorCategory implements Comparator<Category>{

	@Override
	public int compare(Category lhs, Category rhs) {
		return lhs.get_name().compareTo(rhs.get_name());
	}
}
