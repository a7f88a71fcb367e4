package com.zalvavik.liveplay.provider;

import android.content.Context;
import android.graphics.Typeface;

import com.zalvavik.liveplay.component.App;

import java.util.HashMap;
import java.util.Map;

public class TypefaceProvider {
    /**
     * Cache of typefaces.
     */
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Construct a new typeface by font name.
     * @param fileName The font name to get.
     * @return Returns the typeface.
     */
    public static Typeface getTypeface(String fileName) {
        return getTypeface(App.getContext(), fileName);
    }

    /**
     * Construct a new typeface by font name.
     * @param context The context to use.
     * @param fileName The font name to get.
     * @return Returns the typeface.
     */
    public static Typeface getTypeface(Context context, String fileName) {
        // Locking the shared map keeps HashMap access consistent and stops two threads from both
        // creating and inserting the same font.
        synchronized (TypefaceProvider.typefaces) {
            // Typeface from cache
            Typeface typeface = TypefaceProvider.typefaces.get(fileName);

            if (typeface == null) {
                // Create a new typeface
                String fontPath = String.format("fonts/%s.ttf", fileName);

                // Font names map to asset files under fonts with a .ttf suffix, so "Title" loads
                // fonts/Title.ttf.
                typeface = Typeface.createFromAsset(context.getAssets(), fontPath);

                // Only successful loads are cached, so a null result is retried on the next call.
                if (typeface != null) {
                    // Add typeface to cache
                    TypefaceProvider.typefaces.put(fileName, typeface);
                }
            }

            return typeface;
        }
    }
}
