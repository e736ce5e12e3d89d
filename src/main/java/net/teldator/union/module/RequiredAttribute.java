/*
 * Marker annotation with no members, kept at runtime for reflection.
 */
package net.teldator.union.module;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface RequiredAttribute {}
