// Stand-in for the part of the support library that support-v4 r7 lacks: ContextCompat.getColor.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Unlike the support library, this has no fallback below API 23, where Context.getColor
        // does not exist.
        return context.getColor(id);
    }
}
