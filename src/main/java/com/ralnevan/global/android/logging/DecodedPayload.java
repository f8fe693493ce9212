package com.ralnevan.global.android.logging;

/**
 * The two parts of a purchase's developer payload once it is decoded.
 *
 * @param <P> the type of the developer payload (the store visit id)
 * @param <I> the type of the item bought
 */
public final class DecodedPayload<P, I> {

    public final P developerPayload;
    public final I item;

    public DecodedPayload(P developerPayload, I item) {
        this.developerPayload = developerPayload;
        this.item = item;
    }

    /**
     * @param developerPayload the developer payload
     * @return a decoded payload with no item
     */
    public static <P, I> DecodedPayload<P, I> of(P developerPayload) {
        return new DecodedPayload<P, I>(developerPayload, null);
    }
}
