/*
 * Holds a rectangle in pixels, given as an origin plus a width and height.
 */
package com.welnotix.offerreader.data

data class OfferCardCropRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
)
