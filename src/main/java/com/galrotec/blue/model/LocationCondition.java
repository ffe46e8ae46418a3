package com.galrotec.blue.model;

/**
 * The element type of App's selected locations. Nothing reads or writes its members yet.
 */
public class LocationCondition {
}
