/*
 * Carries a single Class reference, with no other state or behavior.
 */
package com.lantatra.ncccmpos.model;

public class ClassHolder {
    public Class type;
}
