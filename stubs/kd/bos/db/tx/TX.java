package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transaction scopes; the transaction is not modelled.
 */
public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
