/*
 * Stream tags for captured lines, where BOTH serves only as a filter.
 */
package system

enum class StdStream {
    OUT,
    ERR,
    BOTH,
}
