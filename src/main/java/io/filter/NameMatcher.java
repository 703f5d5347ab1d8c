package io.filter;

public interface NameMatcher {
    /**
     * Check whenever the {@code name} satisfies the given matcher.
     *
     * @param name The fully qualified class name to be resolved
     * @return {@code true} if {@code name} satisfies the matcher.
     */
    public boolean matches(String name);
}
