package com.jetbrains.rust.rover.only

/**
 * Starting at index [from], each slot takes the element [by] places to its right, so the last [by]
 * slots are free to be overwritten.
 */
fun <T> moveByFrom(array: Array<T>, by: Int, from: Int) {
    System.arraycopy(array, from + by, array, from, array.size - from - by)
}
