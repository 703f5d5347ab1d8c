/*
 * A NameMatcher that accepts only names exactly equal to one of the strings given at construction;
 * the strings are copied into an unmodifiable set, so duplicates collapse.
 */
package io.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ExactNameSet implements NameMatcher {
    private final Set<String> names;

    public ExactNameSet(String... names) {
        this.names = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
    }

    @Override
    public boolean matches(String name) {
        return names.contains(name);
    }
}
