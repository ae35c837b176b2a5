package geometry

/** A rectangle of pixels: its left, top, width and height. */
class Region(val x: Int, val y: Int, val width: Int, val height: Int)
