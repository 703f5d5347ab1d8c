/*
 * Round-trips objects through Java serialization to test WhitelistObjectInputStream. A HashMap
 * reads back equal when HashMap is allowed. An ArrayList read under the same allow list is refused
 * with an InvalidClassException whose message names the class.
 */
package io.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class WhitelistObjectInputStreamTest {
    private static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its buffer before the bytes are taken below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsAllowedClassAndRefusesOthers() throws Exception {
        // Serialization writes String keys and values without a class descriptor, so allowing
        // HashMap alone is enough to read this map back.
        HashMap<String, String> map = new HashMap<>();
        map.put("MsgCode", "000");
        WhitelistObjectInputStream in = new WhitelistObjectInputStream(new ByteArrayInputStream(serialize(map)))
                .allow(HashMap.class);
        assertEquals(map, in.readObject());

        WhitelistObjectInputStream refusing = new WhitelistObjectInputStream(
                new ByteArrayInputStream(serialize(new ArrayList<>()))).allow(HashMap.class);
        // The method reference lets assertThrows call readObject and return the exception it
        // throws.
        InvalidClassException e = assertThrows(InvalidClassException.class, refusing::readObject);
        assertEquals("Class name not accepted: java.util.ArrayList", e.getMessage());
    }
}
