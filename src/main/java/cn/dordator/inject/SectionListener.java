/*
 * Finds fields marked @InjectSection in a class and its superclasses and fills each with a newly
 * built BaseSection bound to a view. hear checks each field and registers one
 * SectionMembersInjector per field. When Guice injects an instance, injectMembers tries to fill
 * the field at once for non-Activity instances. Activity instances, fields that stay null and
 * failed attempts are instead queued as copies under the current Activity. A later injectViews
 * call with that Activity replays the queue. The queue is a static WeakHashMap, and the class lock
 * guards every access to it.
 */
package cn.dordator.inject;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.dordator.Application;
import cn.dordator.section.BaseSection;

import com.google.inject.MembersInjector;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.WeakHashMap;

import roboguice.inject.Nullable;

public class SectionListener implements TypeListener {

	@Override
	public <I> void hear(TypeLiteral<I> injectableType, TypeEncounter<I> encounter) {
		Class<?> clazz = injectableType.getRawType();
		// Stops before Object, so annotated fields declared in superclasses are handled too;
		// getDeclaredFields on its own returns only the current class's fields.
		while (clazz != Object.class) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(InjectSection.class)) {
					if (Modifier.isStatic(field.getModifiers()))
						throw new UnsupportedOperationException("Views may not be statically injected");
					if (!(BaseSection.class.isAssignableFrom(field.getType())))
						throw new UnsupportedOperationException(
								"You may only use @InjectSection on fields descended from type BaseSection");
					// Rejects Context subclasses that are not an Activity; plain objects and Views
					// pass this check.
					if (Context.class.isAssignableFrom(field.getDeclaringClass())
							&& !Activity.class.isAssignableFrom(field.getDeclaringClass()))
						throw new UnsupportedOperationException(
								"You may only use @InjectSection in Activity contexts");

					// Each annotated field gets its own injector, so a class with two such fields
					// registers two.
					encounter.register(new SectionMembersInjector<>(field, field
							.getAnnotation(InjectSection.class), encounter));
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

	public static class SectionMembersInjector<T> implements MembersInjector<T> {

		/**
		 * Null in injectors built by the public constructor until injectMembers sets it; queued
		 * copies hold their instance weakly, so the queue does not keep it alive.
		 */
		protected WeakReference<T> instanceRef;
		protected Field field;
		protected Annotation annotation;
		protected Provider<Activity> activityProvider;

		/**
		 * Pending injectors keyed by Activity; an entry is dropped once its Activity key is no
		 * longer strongly reachable.
		 */
		protected static WeakHashMap<Object, ArrayList<SectionMembersInjector<?>>> viewMembersInjectors = new WeakHashMap<Object, ArrayList<SectionMembersInjector<?>>>();

		public SectionMembersInjector(Field field, Annotation annotation, TypeEncounter<T> encounter) {
			this.field = field;
			this.annotation = annotation;
			this.activityProvider = encounter.getProvider(Activity.class);
		}

		/**
		 * Copy used for queuing: shares field, annotation and provider but keeps its own instance,
		 * because the registered injector's instanceRef is overwritten on every injectMembers
		 * call.
		 */
		private SectionMembersInjector(SectionMembersInjector<T> source, T instance) {
			this.field = source.field;
			this.annotation = source.annotation;
			this.activityProvider = source.activityProvider;
			this.instanceRef = new WeakReference<T>(instance);
		}

		@Override
		public void injectMembers(T instance) {

			// Same lock as injectViews, so queuing and replaying never interleave.
			synchronized (SectionMembersInjector.class) {

				Activity activity = activityProvider.get();
				if (activity == null)
					return;

				// Must be set before reallyInjectMembers, which reads its target from instanceRef
				// when the instance is not a View.
				instanceRef = new WeakReference<T>(instance);

				// Activity instances skip the immediate attempt and are always queued. For other
				// instances, a non-null field after the attempt ends here; a null field or any
				// exception falls through to queuing, so injectViews retries it.
				if (!(instance instanceof Activity)) {

					try {
						reallyInjectMembers(instance);
						field.setAccessible(true);
						if (null != field.get(instance))
							return;
					} catch (Exception e) {
						if (Application.debug)
							e.printStackTrace();
					}

				}

				ArrayList<SectionMembersInjector<?>> list = viewMembersInjectors.get(activity);
				if (list == null) {
					list = new ArrayList<SectionMembersInjector<?>>();
					viewMembersInjectors.put(activity, list);
				}
				list.add(new SectionMembersInjector<T>(this, instance));

			}
		}

		/**
		 * Looks up a view from the annotation and builds the section from it. A View searches its
		 * own subtree, an Activity passed as instance searches itself, and any other object is
		 * searched through a reflective findViewById or findViewByTag. The result is set on
		 * contextOrView, which for non-View instances is the object in instanceRef, not the
		 * argument. injectViews depends on this: it passes the Activity as instance while the
		 * queued copy points at the real owner.
		 */
		protected void reallyInjectMembers(Object instance) {
			Object contextOrView = (View.class.isInstance(instance) ? instance : instanceRef.get());

			if (contextOrView == null)
				return;

			if (instance instanceof Context && !(instance instanceof Activity)) {
				throw new UnsupportedOperationException("Can't inject view into a non-Activity context");
			}
			InjectSection injectViewAnnotation = (InjectSection) this.annotation;

			Object toInject = null;

			try {

				View view = null;
				Class<?> fieldType = null;
				try {
					// A non-negative value is a resource id; a negative one switches to a tag
					// lookup, e.g. value -1 with tag "header" runs findViewWithTag("header").
					int resId = injectViewAnnotation.value();
					if (contextOrView instanceof View) {
						if (resId >= 0)
							view = ((View) contextOrView).findViewById(resId);
						else
							view = ((View) contextOrView).findViewWithTag(injectViewAnnotation.tag());
					}
					else if (!(instance instanceof Activity)) {
						if (resId >= 0) {
							try {
								// getMethod finds public methods only, inherited ones included; if
								// there is none, view stays null and the null checks below decide.
								Method method = contextOrView.getClass().getMethod("findViewById", int.class);
								view = (View) method.invoke(contextOrView, resId);
							} catch (SecurityException e) {
								if (Application.debug)
									e.printStackTrace();
							} catch (NoSuchMethodException e) {
								if (Application.debug)
									e.printStackTrace();
							}
						}
						else {
							try {
								Method method = contextOrView.getClass().getMethod("findViewByTag", Object.class);
								view = (View) method.invoke(contextOrView, injectViewAnnotation.tag());
							} catch (SecurityException e) {
								if (Application.debug)
									e.printStackTrace();
							} catch (NoSuchMethodException e) {
								if (Application.debug)
									e.printStackTrace();
							}
						}
					}
					else if (instance instanceof Activity) {
						if (resId >= 0)
							view = ((Activity) instance).findViewById(resId);
						else
							view = ((Activity) instance).getWindow().getDecorView()
									.findViewWithTag(injectViewAnnotation.tag());
					}
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s",
							(toInject != null ? toInject.getClass() : "(null)"), toInject, field.getType(),
							field.getName()), e);
				}

				try {
					// A missing view is only an error when the field lacks @Nullable.
					if (view == null && Nullable.notNullable(field)) {
						throw new NullPointerException(String.format(
								"Can't inject null value into %s.%s when field is not @Nullable",
								field.getDeclaringClass(), field.getName()));
					}

					fieldType = field.getType();

					// Constructors are tried in this order: (Activity, View), then (Activity, int)
					// with the found view's id, then a no-arg constructor. The no-arg one is tried
					// only when the annotation names neither an id (value < 0) nor a tag.
					Constructor<?> con = null;
					try {
						con = fieldType.getConstructor(Activity.class, View.class);
						toInject = con.newInstance((Activity) activityProvider.get(), view);
					} catch (SecurityException e) {
						if (Application.debug)
							e.printStackTrace();
					} catch (NoSuchMethodException e) {
						if (Application.debug)
							e.printStackTrace();
					} catch (InstantiationException e) {
						if (Application.debug)
							e.printStackTrace();
					}

					if (con == null && view != null) {
						try {
							con = fieldType.getConstructor(Activity.class, int.class);
							toInject = con.newInstance((Activity) activityProvider.get(), view.getId());
						} catch (SecurityException e) {
							if (Application.debug)
								e.printStackTrace();
						} catch (NoSuchMethodException e) {
							if (Application.debug)
								e.printStackTrace();
						} catch (InstantiationException e) {
							if (Application.debug)
								e.printStackTrace();
						}
					}

					if (con == null && injectViewAnnotation.value() < 0
							&& TextUtils.isEmpty(injectViewAnnotation.tag())) {
						try {
							con = fieldType.getConstructor();
							toInject = con.newInstance();
						} catch (SecurityException e) {
							if (Application.debug)
								e.printStackTrace();
						} catch (NoSuchMethodException e) {
							if (Application.debug)
								e.printStackTrace();
						} catch (InstantiationException e) {
							if (Application.debug)
								e.printStackTrace();
						}
					}

					// toInject is still null here when every constructor attempt failed or was
					// skipped.
					if (toInject == null && Nullable.notNullable(field)) {
						throw new NullPointerException(String.format(
								"Can't inject null value into %s.%s when field is not @Nullable",
								field.getDeclaringClass(), field.getName()));
					}

					field.setAccessible(true);
					field.set(contextOrView, toInject);

				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s",
							(view != null ? view.getClass() : "(null)"), view, field.getType(),
							field.getName()), e);
				}
			} catch (IllegalAccessException e) {
				// Reflection failures from newInstance, invoke or field.set are rethrown
				// unchecked, with the cause kept.
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}

		}

		/**
		 * Replays every injector queued for this context; call it once the Activity's views exist.
		 * Entries stay in the list, so calling again injects again with newly built sections.
		 */
		@SuppressWarnings("unchecked")
		public static void injectViews(Object context) {
			synchronized (SectionMembersInjector.class) {
				ArrayList<SectionMembersInjector<?>> list = viewMembersInjectors.get(context);
				if (list != null) {
					for (SectionMembersInjector<?> injector : list) {
						((SectionMembersInjector<Object>) injector).reallyInjectMembers(context);
					}
				}
			}
		}

	}

}
