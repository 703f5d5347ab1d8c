/*
 * An ObjectInputStream that checks each class name in the stream before resolving it. A name
 * matching any denied matcher is rejected even if it is also allowed; otherwise it must match an
 * allowed matcher. allow() registers exact class names and returns this for chaining, so it has to
 * be called before reading objects, because with an empty allowed list every class is rejected.
 */
package io.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class WhitelistObjectInputStream extends ObjectInputStream {
    private final List<NameMatcher> allowed = new ArrayList<NameMatcher>();

    private final List<NameMatcher> denied = new ArrayList<NameMatcher>();

    public WhitelistObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    private void checkClassName(String className) {
        // rejectClass throws, so the first denied match ends the check before the allowed list is
        // consulted.
        for (NameMatcher matcher : denied) {
            if (matcher.matches(className)) {
                rejectClass(className);
            }
        }

        boolean accepted = false;
        // check if class name is accepted
        for (NameMatcher matcher : allowed) {
            if (matcher.matches(className)) {
                accepted = true;
                break;
            }
        }

        // With no allowed matchers, accepted stays false and every class is rejected.
        if (!accepted) {
            rejectClass(className);
        }
    }

    public WhitelistObjectInputStream allow(Class<?>... classes) {
        for (Class<?> type : classes) {
            // Matches on Class.getName(), so each allowed class must be listed itself; subclasses
            // do not match.
            allowed.add(new ExactNameSet(type.getName()));
        }
        return this;
    }

    /**
     * Throws a checked InvalidClassException through rethrow, so it reaches readObject's caller
     * from methods that don't declare it.
     */
    protected void rejectClass(String className) {
        try {
            throw new InvalidClassException("Class name not accepted: " + className);
        } catch (InvalidClassException e) {
            throw rethrow(e);
        }
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The name is checked before super.resolveClass, so a rejected class is not resolved by
        // this stream.
        checkClassName(desc.getName());
        return super.resolveClass(desc);
    }

    /**
     * Throws the given exception unchecked, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast to T is unchecked and erased, so t is thrown unchanged; the RuntimeException
        // return type lets callers write throw rethrow(e).
        throw (T) t;
    }
}
