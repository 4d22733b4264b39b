package es.udc.gestortareas.external.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts, read from an XML resource of {@code <font name="…" typeface="…"/>} entries, where
 * typeface is a system font family. SimpleFontFactory applies them.
 */
public class FontManager {

	private static final String TAG = "FontManager";
	private static FontManager instance;
	private final Map<String, Typeface> fonts = new HashMap<>();

	public static synchronized FontManager getInstance() {
		if (instance == null) {
			instance = new FontManager();
		}
		return instance;
	}

	public void initialize(Context context, int xmlRes) {
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("font")) {
					fonts.put(parser.getAttributeValue(null, "name"),
							Typeface.create(parser.getAttributeValue(null, "typeface"), Typeface.NORMAL));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(TAG, "Invalid font list", e);
		} finally {
			parser.close();
		}
	}

	// Null when no font has that name, or before initialize.
	Typeface getTypeface(String name) {
		return fonts.get(name);
	}
}
