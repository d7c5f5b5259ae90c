package ralvovel.progress

/**
 * Whether a log builder serves the main process or a subprocess whose progress is echoed to its
 * parent.
 */
enum class ProgressKind {
    MAIN_PROCESS,
    SUBPROCESS
}
