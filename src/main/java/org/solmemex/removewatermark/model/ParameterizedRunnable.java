/*
 * A Runnable that carries two untyped values for a subclass's run() to read and cast.
 */
package org.solmemex.removewatermark.model;

public abstract class ParameterizedRunnable implements Runnable {
    public Object parameter;
    public Object parameter2;
}
