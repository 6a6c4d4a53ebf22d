package app.shim

/** Whether a connection is closed, or is being closed. */
class ConnectionState {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile var closed = false
    @Volatile var closing = false
}
