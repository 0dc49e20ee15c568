/*
 * Empty generic base class with a no-argument constructor.
 */
package es.cyrelin.net;

public abstract class BaseHolder<T> {

    public BaseHolder() {}
}
