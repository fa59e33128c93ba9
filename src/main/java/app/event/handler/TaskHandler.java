/*
 * Contract for handlers with a start step and a refresh step, both taking no arguments and
 * returning nothing.
 */
package app.event.handler;

public abstract class TaskHandler {
    public abstract void start();
    public abstract void refresh();
}
