// Stand-in for GreenDroid's GDApplication under the scrambled name the app's Application extends.
package greendroid.a;

import greendroid.app.GDApplication;

public class c extends GDApplication {
}
