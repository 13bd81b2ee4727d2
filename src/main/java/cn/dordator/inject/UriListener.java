/*
 * Fills fields marked @InjectUri from the data Uri of the current Activity's Intent. hear walks
 * the class and its superclasses and registers one MembersInjector per annotated non-static field.
 * On injectMembers, each injector picks a part of the Uri by the annotation's type, falling back
 * to the annotation's default. It then converts that text to the field's type and sets it
 * reflectively. All injections run under the MembersInjector class lock.
 */
package cn.dordator.inject;

import android.app.Activity;
import android.net.Uri;

import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import roboguice.inject.Nullable;

public class UriListener implements TypeListener {

	@Override
	@SuppressWarnings("unchecked")
	public <I> void hear(TypeLiteral<I> injectableType, TypeEncounter<I> encounter) {
		Class<?> clazz = injectableType.getRawType();
		while (clazz != Object.class) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(InjectUri.class)) {
					if (Modifier.isStatic(field.getModifiers()))
						throw new UnsupportedOperationException("Views may not be statically injected");
					encounter.register(new MembersInjector<I>(field, field.getAnnotation(InjectUri.class), encounter));
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

	public static class MembersInjector<T> implements com.google.inject.MembersInjector<T> {

		protected WeakReference<T> instanceRef;
		protected Field field;
		protected InjectUri annotation;
		protected Provider<Activity> activityProvider;

		public MembersInjector(Field field, Annotation annotation, TypeEncounter<T> encounter) {
			this.field = field;
			this.annotation = (InjectUri) annotation;
			this.activityProvider = encounter.getProvider(Activity.class);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void injectMembers(T instance) {

			synchronized (MembersInjector.class) {

				Uri uri = activityProvider.get().getIntent().getData();

				// The default stays when the intent has no data Uri, or for type 3 when the path
				// has no segments; otherwise it is replaced by what the Uri returns, which may be
				// null.
				Object propertyValue = annotation.def();
				Class<?> fieldType = field.getType();

				if (uri != null) {

					// only query parameters (type 4) may go into non-String fields
					if (annotation.type() != 4 && !(fieldType == String.class)) {
						throw new UnsupportedOperationException(
								"field should be String when type is: TYPE_ACTION/TYPE_SCHEMA/TYPE_AUTHORITY");
					}

					// Type 1 is the scheme, 2 the authority, 3 the first path segment and 4 the
					// query parameter named by value(); other types keep the default.
					switch (annotation.type()) {
						case 1:
							propertyValue = uri.getScheme();
							break;
						case 2:
							propertyValue = uri.getAuthority();
							break;
						case 3:
							List<String> pathSegments = uri.getPathSegments();
							if (pathSegments == null || pathSegments.size() > 0)
								propertyValue = pathSegments.get(0);
							break;
						case 4:
							// A String[] field gets every value of a repeated parameter, e.g.
							// {"42", "7"} for ?id=42&id=7, while a String or int field gets only
							// the first, "42".
							if (fieldType == String[].class) {
								propertyValue = uri.getQueryParameters(annotation.value()).toArray(new String[0]);
							} else {
								propertyValue = uri.getQueryParameter(annotation.value());
							}
							break;
					}
				}

				// A null value only fails when the annotation is not optional and the field lacks
				// @Nullable.
				if (propertyValue == null && !annotation.optional()
						&& Nullable.notNullable(field)) {
					throw new NullPointerException(String.format(
							"Can't inject null value into %s.%s when field is not @Nullable",
							field.getDeclaringClass(), field.getName()));
				}

				field.setAccessible(true);
				// Any exception during conversion or assignment is swallowed, leaving the field
				// unchanged.
				try {

					// Types 1 to 3 store the text as is; type 4 converts it to the field's
					// declared type.
					switch (annotation.type()) {
						case 1:
						case 2:
						case 3:
							field.set(instance, propertyValue.toString());
							break;
						case 4:
							if (propertyValue.getClass() == fieldType
									|| fieldType.isAssignableFrom(propertyValue.getClass())) {
								field.set(instance, propertyValue);
							} else if (fieldType == String.class) {
								field.set(instance, propertyValue.toString());
							} else if (fieldType == char.class || fieldType == Character.class) {
								field.set(instance, propertyValue.toString().charAt(0));
							} else if (fieldType == boolean.class || fieldType == Boolean.class) {
								// Only "", "0", "no" and "false", compared trimmed and
								// lower-cased, give false; any other text, e.g. "2" or "on", gives
								// true.
								String valStr = propertyValue.toString().toLowerCase().trim();
								boolean afterConverting = "yes".equals(valStr)
										|| "true".equals(valStr)
										|| !("".equals(valStr) || "0".equals(valStr) || "no".equals(valStr) || "false"
												.equals(valStr));
								field.set(instance, afterConverting);
							} else if (Number.class.isAssignableFrom(fieldType)
									|| fieldType.isPrimitive()) {
								// Text that does not parse as a number becomes 0. Otherwise it is
								// parsed as a double and narrowed, so "3.9" into an int field
								// gives 3 and "300" into a byte field wraps to 44.
								Double valD = 0D;
								try {
									valD = Double.valueOf(propertyValue.toString());
								} catch (Exception e) {
									valD = 0D;
								}
								if (fieldType == int.class || fieldType == Integer.class) {
									field.set(instance, valD.intValue());
								} else if (fieldType == long.class || fieldType == Long.class) {
									field.set(instance, valD.longValue());
								} else if (fieldType == short.class || fieldType == Short.class) {
									field.set(instance, valD.shortValue());
								} else if (fieldType == double.class || fieldType == Double.class) {
									field.set(instance, valD);
								} else if (fieldType == float.class || fieldType == Float.class) {
									field.set(instance, valD.floatValue());
								} else if (fieldType == byte.class || fieldType == Byte.class) {
									field.set(instance, valD.byteValue());
								}
							}
							break;
					}

				} catch (Exception e) {
				}

			}

		}

	}

}
