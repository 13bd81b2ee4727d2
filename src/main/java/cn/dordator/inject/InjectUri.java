package cn.dordator.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A part of the intent's data URI: type 1 the scheme, 2 the authority, 3 the first path segment,
 * 4 the query parameter named by value. See UriListener.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectUri {
	String value() default "";

	boolean optional() default false;

	int type() default 4;

	String def() default "";
}
