// Stand-in for the platform's ej.annotation.NonNullByDefault: a marker with no members.
package ej.annotation;

/**
 * Marks a package whose types are non-null unless said otherwise.
 */
public @interface NonNullByDefault {
}
