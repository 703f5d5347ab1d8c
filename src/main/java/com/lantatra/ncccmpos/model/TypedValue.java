/*
 * Holds a generic value together with a separate Class reference, unchecked against it.
 */
package com.lantatra.ncccmpos.model;

public class TypedValue<E> {
    public Class valueClass;
    public E value;
}
