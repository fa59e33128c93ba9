package net;

/**
 * Told when a network operation ends.
 */
public interface NetCallback {
}
