// Stand-in for GreenDroid's GDApplication (GreenDroid is not served): an application that names its home activity.
package greendroid.app;

import android.app.Application;
import android.content.Intent;

public class GDApplication extends Application {

    /** The home activity class, opened by a Normal action bar's home button; null for none. */
    public Class<?> a() {
        return null;
    }

    /** The intent a Dashboard action bar's home button starts; null for none. */
    public Intent K() {
        return null;
    }
}
