/*
 * Anything reporting progress, named for display by a short name.
 */
package progress.model

interface ProgressSource {
    fun shortName(): String
}
