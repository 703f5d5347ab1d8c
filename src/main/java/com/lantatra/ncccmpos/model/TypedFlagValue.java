/*
 * Holds a typed element with its class, a menu-origin flag and two passcode strings.
 */
package com.lantatra.ncccmpos.model;

public class TypedFlagValue<E> {
    public Class elementType;
    public E element;
    public boolean fromOtherMenu;
    public String passcode;
    public String newPasscode;
}
