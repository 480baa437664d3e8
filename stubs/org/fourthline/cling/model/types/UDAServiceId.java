// Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceId (e.g. "AVTransport"); equal by id.
package org.fourthline.cling.model.types;

public class UDAServiceId {

    private final String id;

    public UDAServiceId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDAServiceId && id.equals(((UDAServiceId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Only the id; Cling returns the full serviceId URN.
        return id;
    }
}
