package cn.dordator.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A section (BaseSection) made on the view of the given id, or of the given tag when value is
 * negative. See SectionListener.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectSection {
	int value() default -1;

	String tag() default "";
}
