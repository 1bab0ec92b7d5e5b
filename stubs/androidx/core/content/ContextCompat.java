package androidx.core.content;

/**
 * Stand-in for androidx core's ContextCompat (androidx.core:core, AAR only): the base that
 * ipc.compat.ReceiverCompat extends; it calls nothing on it.
 */
public class ContextCompat {

    protected ContextCompat() {
    }
}
