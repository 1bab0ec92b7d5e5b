/*
 * Java form of Kotlin string helpers. startsWith uses String.startsWith when case matters and a
 * case-insensitive regionMatches over the prefix's length otherwise. startsWith$default fills a
 * defaulted ignoreCase from a bit mask. Null receivers or arguments make Intrinsics throw.
 */
package app.text;

import kotlin.jvm.internal.Intrinsics;

class StringsJvmKt {

    public static final boolean regionMatches(String receiver, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        return !ignoreCase ? receiver.regionMatches(thisOffset, other, otherOffset, length) : receiver.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static final boolean startsWith(String receiver, String prefix, boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        return !ignoreCase ? receiver.startsWith(prefix) : StringsJvmKt.regionMatches(receiver, 0, prefix, 0, prefix.length(), ignoreCase);
    }

    public static boolean startsWith$default(String receiver, String prefix, boolean ignoreCase, int mask, Object handler) {
        // Bit value 2 in mask marks ignoreCase as not supplied, which replaces it with false.
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }

        return StringsJvmKt.startsWith(receiver, prefix, ignoreCase);
    }
}
