package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Host-side stand-in, for the tests only. Glide's DrawableDecoderCompat names this AppCompat class in a method
 * that it tries first and leaves when AppCompat is missing (it catches the NoClassDefFoundError). Android's
 * verifier lets such a class load without AppCompat; the JVM's needs the class to verify it, so without this
 * every Glide placeholder (AppUtils.loadLevelIcon) fails on the JVM. AppCompatResources stays absent, so Glide
 * still takes its no-AppCompat path.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, 0);
        getTheme().setTo(theme);
    }
}
