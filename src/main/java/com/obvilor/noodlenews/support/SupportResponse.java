package com.obvilor.noodlenews.support;

import java.util.List;

/**
 * An answer from the publisher's support to this player.
 */
public class SupportResponse {
    public final int id;
    public final String message;
    public final List<String> identifiers;

    public SupportResponse(int id, String message, List<String> identifiers) {
        this.id = id;
        this.message = message;
        this.identifiers = identifiers;
    }
}
