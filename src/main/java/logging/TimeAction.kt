package logging

import message.IMessage
import message.Severity
import progress.model.ProgressSource
import ralvovel.RalvoVelId

/**
 * Marks the start or the end of a timed interval. The label is the source's short name, followed
 * by the interval's name or count where one is given, e.g. "ctx.worker.load".
 */
sealed class TimeAction(override val code: String, action: String, label: String) : IMessage {
    override val severity = Severity.INFO
    override val text = "Subcomponent $action: $label"

    class Started private constructor(label: String) : TimeAction(Companion.code, "Started", label) {
        constructor(id: RalvoVelId, count: Int) : this("${id.shortName()}.$count")
        constructor(id: RalvoVelId, name: String) : this("${id.shortName()}.$name")

        companion object {
            const val code = "TAS"
        }
    }

    class Ended private constructor(label: String) : TimeAction(Companion.code, "Ended", label) {
        constructor(source: ProgressSource) : this(source.shortName())
        constructor(id: RalvoVelId, count: Int) : this("${id.shortName()}.$count")
        constructor(id: RalvoVelId, name: String) : this("${id.shortName()}.$name")

        companion object {
            const val code = "TAE"
        }
    }
}
