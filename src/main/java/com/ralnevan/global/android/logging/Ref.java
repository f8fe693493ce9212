/*
 * Mutable one-value box whose equals and hashCode follow the boxed value, so boxes holding equal
 * values, or both holding null, are equal.
 */
package com.ralnevan.global.android.logging;

public final class Ref<A> {
    public Ref(A value) {
    	this.value = value;
    }

    public final String toString() {
        String text = (new StringBuilder("Ref[")).append(value).append("]").toString();
        return text;
    }

    public final boolean equals(Object other) {
        boolean result = false;
        if(other instanceof Ref) {
            Object thisValue = value;
            Object otherValue = ((Ref)other).value;
            boolean same;
            // Null equals only null; otherwise the value's own equals decides.
            if(thisValue == null && otherValue == null || thisValue != null && thisValue.equals(otherValue))
                same = true;
            else
                same = false;
            if(same)
                result = true;
        }
        return result;
    }

    public final int hashCode() {
        int hash;
        if(value == null)
            hash = 0;
        else
            hash = value.hashCode();
        return hash;
    }

    /**
     * Public and reassignable; changing it while the box sits in a hash-based collection changes
     * its hash and strands the entry.
     */
    public A value;
}
