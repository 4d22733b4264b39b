package es.udc.gestortareas.external.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Creates the framework text views that reach it with FontManager's "default" font, keeping each
 * view's own style (bold, italic). It returns null for any other view, which the inflater then
 * creates as usual.
 */
public class SimpleFontFactory {

	public View onCreateView(String name, Context context, AttributeSet attrs) {
		Typeface font = FontManager.getInstance().getTypeface("default");
		if (font == null || name.contains(".")) {
			return null;
		}
		try {
			Class<?> type = Class.forName("android.widget." + name);
			if (!TextView.class.isAssignableFrom(type)) {
				return null;
			}
			TextView view = (TextView) type.getConstructor(Context.class, AttributeSet.class)
					.newInstance(context, attrs);
			Typeface current = view.getTypeface();
			view.setTypeface(font, current == null ? Typeface.NORMAL : current.getStyle());
			return view;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
