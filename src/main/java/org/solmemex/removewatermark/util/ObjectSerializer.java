/*
 * Turns a Serializable object graph into one Base64 line and back with in-memory object streams; a
 * string reads back only while the same classes stay compatible.
 */
package org.solmemex.removewatermark.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from a Base64 string, so objects fit in preferences and text columns.
 */
public class ObjectSerializer {

    public static String serializeToString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the stream's buffered data so toByteArray holds the whole object.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserializeFromString(String string) throws IOException, ClassNotFoundException {
        // An empty string fails with an IOException, and text that is not Base64 with
        // IllegalArgumentException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
