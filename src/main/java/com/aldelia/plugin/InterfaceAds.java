package com.aldelia.plugin;

/** Marks an ads plugin. */
public interface InterfaceAds {
}
