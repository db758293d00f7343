package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * Callbacks from the news client to the game.
 */
public interface INoodleNewsClientDelegate {
    void willShowMoreGames();

    void didDismissMoreGames();

    void willShowCreative(Creative creative, boolean isVideo);

    void didDismissCreative(Creative creative, boolean positive);
}
