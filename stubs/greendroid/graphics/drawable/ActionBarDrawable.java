// Stand-in for GreenDroid's ActionBarDrawable (GreenDroid is not served): an action bar icon drawn from a resource or a drawable.
package greendroid.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class ActionBarDrawable extends DrawableWrapper {

    public ActionBarDrawable(Context context, int resId) {
        this(context, context.getResources().getDrawable(resId));
    }

    public ActionBarDrawable(Context context, Drawable drawable) {
        super(drawable);
    }
}
