/*
 * An integer x,y pair for Java serialization; the empty constructor leaves both at 0.
 */
package org.solmemex.removewatermark.model;

import java.io.Serializable;

public class SerializablePoint implements Serializable {
    public int x, y;

    public SerializablePoint() {
    }

    public SerializablePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
