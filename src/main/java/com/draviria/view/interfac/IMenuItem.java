package com.draviria.view.interfac;

/**
 * Marker type for the entries of a MenuGroup.
 */
public interface IMenuItem {
}
