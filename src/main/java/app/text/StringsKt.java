/*
 * Public forwarder to the package-private StringsJvmKt.startsWith$default, passing every argument
 * through unchanged.
 */
package app.text;

public final class StringsKt {

    public static boolean startsWith$default(String receiver, String prefix, boolean ignoreCase, int mask, Object handler) {
        return StringsJvmKt.startsWith$default(receiver, prefix, ignoreCase, mask, handler);
    }
}
