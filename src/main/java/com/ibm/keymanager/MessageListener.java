package com.ibm.keymanager;

/**
 * @brief Listener for server messages.
 */
public interface MessageListener {
}
