/*
 * Lists the two kinds of link, dynamic and unified.
 */
package ly.ulink.sdk.models

/**
 * Type of link
 */
enum class ULinkType {
    DYNAMIC,
    UNIFIED
}
