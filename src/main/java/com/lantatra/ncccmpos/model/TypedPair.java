/*
 * Pairs a generic content value with a Class reference, with no behavior.
 */
package com.lantatra.ncccmpos.model;

public class TypedPair<E> {
    public E content;
    public Class type;
}
