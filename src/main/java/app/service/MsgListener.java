/*
 * Callback for message delivery; returning true consumes the message.
 */
package app.service;

public interface MsgListener {
    boolean msgArrival(int msgID, Object msgBody);
}
