/*
 * Empty abstract class with no members, adding no behavior to subclasses.
 */
package com.welrovel.helper.ui;

public abstract class PlaceholderBaseL{
}
