package com.google.errorprone.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Error Prone's ResultIgnorabilityUnspecified annotation, which the served
 * error_prone_annotations jars lack: marks a method whose result may or may not be ignored.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface ResultIgnorabilityUnspecified {
}
