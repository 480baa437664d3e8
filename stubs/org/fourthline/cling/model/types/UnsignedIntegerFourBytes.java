// Stand-in for Cling's org.fourthline.cling.model.types.UnsignedIntegerFourBytes (an InstanceID value).
package org.fourthline.cling.model.types;

public class UnsignedIntegerFourBytes {

    private final long value;

    public UnsignedIntegerFourBytes(long value) {
        // Unchecked here; Cling rejects out-of-range values.
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
