package cn.dordator.inject;

import android.app.Activity;
import android.content.Context;

import roboguice.RoboGuice;
import roboguice.inject.ContextScope;

/**
 * Injects objects that Guice does not create (views, listeners) through the context's RoboGuice
 * injector, whose modules (res/values/roboguice.xml) include DordatorModule.
 */
public class DordatorInjector {
	public static void inject(Context context, Object object) {
		RoboGuice.getInjector(context).injectMembers(object);
	}

	public static void injectWithoutViews(Context context, Object object) {
		RoboGuice.getInjector(context).injectMembersWithoutViews(object);
	}

	/**
	 * Makes an activity's @InjectSection fields once its content view is set, in the activity's
	 * scope, as RoboGuice injects its own view fields.
	 */
	public static void injectViews(Activity activity) {
		ContextScope scope = RoboGuice.getInjector(activity).getInstance(ContextScope.class);
		synchronized (ContextScope.class) {
			scope.enter(activity);
			try {
				SectionListener.SectionMembersInjector.injectViews(activity);
			} finally {
				scope.exit(activity);
			}
		}
	}
}
