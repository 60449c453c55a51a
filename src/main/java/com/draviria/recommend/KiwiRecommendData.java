/*
 * Declares an empty public class with no fields or methods.
 */
package com.draviria.recommend;

public class KiwiRecommendData {
}
