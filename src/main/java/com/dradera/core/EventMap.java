/*
 * Declares an empty public class with no fields or methods.
 */
package com.dradera.core;

public class EventMap{
}
