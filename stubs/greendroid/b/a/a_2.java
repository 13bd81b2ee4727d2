// Stand-in for GreenDroid's ActionBarDrawable under the scrambled name the app's base activity uses.
package greendroid.b.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

import greendroid.graphics.drawable.ActionBarDrawable;

public class a_2 extends ActionBarDrawable {

    public a_2(Context context, int resId) {
        super(context, resId);
    }

    public a_2(Context context, Drawable drawable) {
        super(context, drawable);
    }
}
