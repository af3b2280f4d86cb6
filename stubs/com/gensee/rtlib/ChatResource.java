// Stands in for the Gensee SDK's chat resources, which no registry serves and no job here uses:
// a plain stand-in that loads nothing.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
