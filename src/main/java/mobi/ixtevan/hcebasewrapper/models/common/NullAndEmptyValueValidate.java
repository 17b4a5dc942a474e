/*
 * A field annotation with no elements, kept at run time so that code using reflection can find
 * which fields carry it.
 */
package mobi.ixtevan.hcebasewrapper.models.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NullAndEmptyValueValidate {

}
