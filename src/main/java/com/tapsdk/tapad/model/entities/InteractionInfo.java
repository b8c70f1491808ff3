package com.tapsdk.tapad.model.entities;

/**
 * An ad interaction; TrackerManager sends its tracking URLs only when one is given.
 */
public class InteractionInfo {
}
