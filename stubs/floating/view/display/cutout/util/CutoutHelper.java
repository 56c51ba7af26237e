package floating.view.display.cutout.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Replacement for the floating-view library's cutout helper. findSafeArea gives the insets that a
 * display cutout (notch) takes from each edge of the activity's window, as left/top/right/bottom
 * sizes in pixels, from the framework's DisplayCutout. Before Android P, or without a cutout, it
 * is an empty Rect.
 */
public class CutoutHelper {
    public static Rect findSafeArea(Activity activity) {
        Rect safeInsets = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null)
                safeInsets.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return safeInsets;
    }
}
