/*
 * Stand-in for the host program's Keyword annotation, which marks the methods that test cases call
 * as keywords. The host itself can't be had here; this plain stand-in lets the plug-in compile and
 * run, and is left out of the plug-in jar.
 */
package com.kms.katalon.core.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Keyword {
}
