/*
 * A field annotation kept at run time that carries a length (default 0) and a regEx string, both
 * read through reflection.
 */
package mobi.ixtevan.hcebasewrapper.models.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NullAndLengthValidate {
    int length() default 0;

    String regEx() default "";
}
