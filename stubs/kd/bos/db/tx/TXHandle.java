package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transaction handle; marking it for rollback and closing it do
 * nothing.
 */
public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
