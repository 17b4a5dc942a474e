// Stand-in for React Native's com.facebook.react.bridge.ReactMethod (react-android), which can't run
// here: marks the module methods that the JS side may call. The host in stubs/ finds them through it.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
