package es.udc.gestortareas;

import java.util.Comparator;
import java.util.Locale;

public class MyComparatorString implements Comparator<String>{

	@Override
	public int compare(String lhs, String rhs) {
		//ignoramos mayr y min :   A Z a z c C
		String a = lhs.toLowerCase(Locale.getDefault());
		// Lower-cases with the default locale, so the order depends on it.
		String b = rhs.toLowerCase(Locale.getDefault());
		return a.compareTo(b);
	}
}
