package com.aldelia.plugin;

/** A product of the game's catalogue, as AldeLiaIAPGooglePlay.init reads it. */
class IapItem {
    /**
     * Fields keep Java's defaults until set: null strings and type 0.
     */
    String name;
    String productId;
    int type;
}
