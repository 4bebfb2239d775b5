// Stand-in for the support library's ContextCompat (com.android.support:support-compat), which no
// registry here serves: hands on to the framework.
package android.support.v4.content;

import android.content.Context;

/**
 * Both calls need API 23, unlike the library's.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
