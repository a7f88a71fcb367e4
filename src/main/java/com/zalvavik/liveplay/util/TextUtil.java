package com.zalvavik.liveplay.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class TextUtil {
	
	/**
	 * Returns true only when links were found and the view's links are clickable. A null view is
	 * left alone, and null text clears the view.
	 */
	public static boolean setLinkableText(final TextView tv, final String txt) {
		boolean didLink = false;
		if (tv == null) {
			//nothing
		} else  if (txt == null) {
			tv.setText("");
		} else {
			//override the autolink so we can handle it
			final int autoLinkMask = tv.getAutoLinkMask();
			// The mask is cleared so setText does not linkify on its own. Every branch below
			// restores it after the text is set.
			tv.setAutoLinkMask(0);
			if (autoLinkMask != 0) {
				//now look for linkables
				Spannable spannableTxt = new SpannableString(txt);
				if (Linkify.addLinks(spannableTxt, autoLinkMask)
						&& tv.getLinksClickable()) {
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					didLink = true;
				}
				
				//set text based on linkables found
				if (didLink) {
					tv.setText(spannableTxt);

					//restore the autolink property
					tv.setAutoLinkMask(autoLinkMask);
				} else {
					tv.setText(txt);
					tv.setMovementMethod(null);//should be no links
					tv.setAutoLinkMask(autoLinkMask);
				}
			} else {
				tv.setText(txt);
				tv.setMovementMethod(null);
				tv.setAutoLinkMask(autoLinkMask);
			}
		}
		return didLink;
	}
}
