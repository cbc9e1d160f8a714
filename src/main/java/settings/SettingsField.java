package settings;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Managed field types: int, long, boolean, String, List or Object with same annotations 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD}) 
@Documented
public @interface SettingsField {
    String name();
    // Selects a string input style, or the list element kind; other list kinds use elementClass.
    String type() default "";
    // Lower values are shown first within a class.
    int order() default 0xFFFF;
    int descrId() default 0;
    String description() default "";
    String options() default "";
    Class<?> elementClass() default EmptySettings.class; 
}
