package com.aldelia.plugin;

/** Marks an in-app purchase plugin. */
public interface InterfaceIAP {
}
