/*
 * Lists the five kinds of flag a configuration can declare.
 */
package zenritec

enum class FlagType {
    TOGGLE, ENUM, DIR, FILE, TEXT
}
