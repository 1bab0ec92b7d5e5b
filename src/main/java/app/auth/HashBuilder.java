/*
 * Accumulates an int hash starting from 1: each append multiplies by 31 and adds the value's hash,
 * with false and null adding 0, so the order of appends changes the result.
 */
package app.auth;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

public class HashBuilder {

    private int result = 1;

    @CanIgnoreReturnValue
    public final HashBuilder appendBoolean(boolean value) {
        this.result = this.result * 31 + (value ? 1 : 0);
        return this;
    }

    @CanIgnoreReturnValue
    public HashBuilder append(Object object) {
        this.result = this.result * 31 + (object == null ? 0 : object.hashCode());
        return this;
    }

    public int build() {
        return this.result;
    }
}
