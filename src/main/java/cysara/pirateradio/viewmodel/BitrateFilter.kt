/*
 * Each filter pairs a label with min/max bounds, and the ranges leave gaps: for example, 160 fits
 * only ALL.
 */
package cysara.pirateradio.viewmodel

// Bitrate filter options
enum class BitrateFilter(val label: String, val min: Int, val max: Int) {
    ALL("All Bitrates", 0, 1000),
    LOW("Light (≤64k)", 0, 64),
    STANDARD("Standard (96-128k)", 96, 128),
    HIGH("High (≥192k)", 192, 1000)
}
