package ralvovel

import java.io.FileOutputStream
import java.io.PrintStream
import logging.LoggingEvent
import message.Severity
import org.apache.logging.log4j.Level
import progress.model.AbstractProgressRegistry
import progress.model.EchoProgressRegistry
import progress.model.ProgressDuration
import progress.presenter.ProgressPresentationStrategy
import progress.presenter.ProgressPresenter
import progress.view.PlainProgressView
import progress.view.ProgressViewLike
import progress.view.ZeroViewer
import ralvovel.progress.OutputAnalyzerFilter
import ralvovel.progress.ProgressKind
import ralvovel.progress.ProgressNotifierOutputAnalyzer
import ralvovel.progress.ProgressNotifierRalvoVel

@Suppress("ConstPropertyName")
class RalvoVelFactory {

    /**
     * A blank loggerFilePath means console output only.
     */
    data class Setup(
        val context: String,
        val format: LoggerFormat,
        val level: Level,
        val echoProgress: Boolean,
        val msgCodesSetLevel: String,
        val sanitizer: Map<String, String>,
        val componentSuffix: String,
        val profilerOn: Boolean,
        val loggerFilePath: String = ""
    )

    /**
     * The builder owns the file stream it opens, so callers should call closeLogger when done.
     */
    class LogBuilder(private val setup: Setup, presentationStrategy: ProgressPresentationStrategy?, viewer: ProgressViewLike,
                     breakOnNonMonotonicProgression : Boolean) {
        /**
         * The strategy decides the registry: non-null builds a presenter driving the viewer, and
         * null echoes progress without a view.
         */
        val registry: AbstractProgressRegistry = if (presentationStrategy != null) {
            val presenter = ProgressPresenter(presentationStrategy, viewer, breakOnNonMonotonicProgression = breakOnNonMonotonicProgression)
            presenter.registry
        } else {
            EchoProgressRegistry(breakOnNonMonotonicProgression)
        }.also { it.setHostingLogger(this) }

        /** Convert [loggerFilePath] to a [PrintStream], or null if [loggerFilePath] is blank */
        val filePrintStream: PrintStream? = if (setup.loggerFilePath.isNotBlank()) {
            // The file is opened when the builder is built, replacing any existing content.
            // Autoflush writes each println through at once. A path that cannot be opened throws
            // here.
            PrintStream(FileOutputStream(setup.loggerFilePath), true)
        } else null

        /** The logger outputs, can be modified with [setOutputStream] */
        val outputs = mutableListOf<PrintStream>().apply {
            // The console is always the first output. The file, if any, comes after it.
            add(System.out)

            // If a log file is configured, also write to it
            filePrintStream?.let { add(filePrintStream)}
        }

        /** Message codes mapped to the severity they are rerouted to, parsed from "code=SEVERITY;..." */
        internal val rerouteMap: Map<String, Severity> by lazy {
            // Parsed once, on first access. "E1=WARN;bad;=INFO;E2=NOPE" keeps only E1, because
            // pieces without exactly one '=', with an empty code, or with a name Severity.of
            // returns null for are dropped. An empty string gives an empty map. A repeated code
            // keeps its last severity.
            setup.msgCodesSetLevel.split(";")
                .map { it.split("=") }
                .filter { it.size == 2 && it[0].isNotEmpty() && Severity.of(it[1]) != null}
                .associate { it[0] to Severity.of(it[1])!! }
        }

        /** The main context of LogBuilder. [context] is shared between all functions of LogBuilder. */
        val context: String
            get() = setup.context

        /** The logging level of LogBuilder. [level] is shared between all functions of LogBuilder. */
        val level: Level
            get() = setup.level

        /** Whether Profiler is turned on. [profilerOn] is shared between all functions of LogBuilder. */
        val profilerOn: Boolean
            get() = setup.profilerOn

        /** The logging format of LogBuilder. [format] is shared between all functions of LogBuilder. */
        val format: LoggerFormat
            get() = setup.format

        /** Values in RalvoVel's messages that will be replaced by some sanitized value. */
        val sanitizer: Map<String, String>
            get() = setup.sanitizer

        /**
         * Redirects the loggers to newly specified Output Streams.
         */
        fun setOutputStream(vararg streams: PrintStream) = outputs.apply {
            // This replaces every output, the console and log file included. With no streams
            // given, write prints nowhere. closeLogger still closes the file stream even if it was
            // dropped here.
            clear()
            addAll(streams)
        }

        /**
         * Returns true if the given [severity] will/should print.
         */
        fun isEnabled(severity: Severity) = severity.shouldPrint(level)

        /**
         * Type equals the unsuffixed component name.
         */
        fun ralvoVelProgressNotifier(component: String, duration: ProgressDuration): ProgressNotifierRalvoVel =
            getLogger(component, component, duration)

        fun ralvoVelProgressNotifier(
            componentName: String,
            componentType: String,
            duration: ProgressDuration
        ) = getLogger(componentName, componentType, duration)

        private fun getLogger(
            componentName: String,
            componentType: String,
            duration: ProgressDuration
        ): ProgressNotifierRalvoVel {
            // The suffix goes on the component name only. The type keeps the bare name.
            return ProgressNotifierRalvoVel(
                this,
                watcher = registry,
                duration = duration,
                ralvoVelId = RalvoVelId(
                    context = context,
                    componentName = componentName + setup.componentSuffix,
                    componentType = componentType
                ),
                echoProgress = setup.echoProgress
            )
        }

        /**
         * Creates an instance of RalvoVel with type field identical to component.
         */
        fun ralvoVel(component: String) = RalvoVel(
            this,
            RalvoVelId(
                context = context,
                componentName = component + setup.componentSuffix,
                componentType = component
            )
        )

        /**
         * Creates an instance of RalvoVel with type field identical to [componentType]
         */
        fun ralvoVel(
            componentName: String,
            componentType: String
        ) = RalvoVel(
            this,
            RalvoVelId(
                context = context,
                componentName = componentName + setup.componentSuffix,
                componentType = componentType
            )
        )

        @Suppress("unused")
        fun getOutputAnalyzer(
            component: String,
            duration: ProgressDuration,
            listener: OutputAnalyzerFilter? = null
        ) = getOutputAnalyzer(component, component, duration, listener)

        /**
         * Wraps a fresh progress notifier. A null listener is passed through as is.
         */
        fun getOutputAnalyzer(
            componentName: String,
            componentType: String,
            duration: ProgressDuration,
            listener: OutputAnalyzerFilter? = null
        ) = getLogger(componentName, componentType, duration).let { logger ->
            ProgressNotifierOutputAnalyzer(logger, listener)
        }

        /**
         * Unlike shutdownValidated, this always validates, whatever the level.
         */
        fun shutdown() = registry.shutdownValidated()

        /**
         * Shuts down the underlying registry with validation when the level is at least [Level.INFO],
         * otherwise without validation.
         */
        fun shutdownValidated() = if (setup.level >= Level.INFO) registry.shutdownValidated() else shutdownUnvalidated()

        /**
         * Shuts down the underlying registry without validation
         */
        fun shutdownUnvalidated() = registry.shutdownUnvalidated()

        /**
         * Returns the total runtime reported by the registry.
         */
        fun totalRuntime() = registry.totalRuntime()

        /**
         * Writes the [LoggingEvent] to the outputs using the specified [format].
         */
        fun write(event: LoggingEvent) = ((if (format == LoggerFormat.JSON) event.formatJson() else event.formatText()).let { str -> outputs.forEach { it.println(str) }})

        /**
         * Closes Logger. If Logger writes to File, actually frees the resources of the FileStream.
         */
        fun closeLogger() {
            // Only the file stream is closed. System.out and streams passed to setOutputStream are
            // left open.
            filePrintStream?.close()
        }
    }

    /**
     * Both public factories use the private logBuilder and differ only in the process kind and in
     * whether indication can be shown.
     */
    companion object {
        /**
         * Overload of [logBuilder] to make simpler to initialize the [LogBuilder] of a main process, shape when it
         * should display a process indication for progress bar or progress text and truth-like on non-progress logs.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER", "unused")
        @JvmOverloads
        fun progressBarLogBuilder(
            context: String,
            level: Level,
            presentationStrategy: ProgressPresentationStrategy = ProgressPresentationStrategy.TOTAL_AND_LATEST,
            formatInJson: Boolean = false,
            viewer: ProgressViewLike = PlainProgressView(),
            msgCodesSetLevel: String = "",
            progressIndication: Boolean = true,
            sanitizer: Map<String, String> = mapOf(),
            componentSuffix: String = "",
            profilerOn: Boolean,
            loggerFilePath: String = ""
        ): LogBuilder = logBuilder(
            context = context,
            format = if (formatInJson) LoggerFormat.JSON else LoggerFormat.TEXT,
            kind = ProgressKind.MAIN_PROCESS,
            level = level,
            presentationStrategy = presentationStrategy,
            viewer = viewer,
            msgCodesSetLevel = msgCodesSetLevel,
            showProcessIndication = progressIndication,
            sanitizer = sanitizer,
            componentSuffix = componentSuffix,
            profilerOn = profilerOn,
            loggerFilePath = loggerFilePath
        )

        /**
         * Overload of [logBuilder] to make simpler to initialize the [LogBuilder] of a subprocess, which always
         * echoes its progress and never displays a progress bar.
         */
        @JvmStatic
        @JvmOverloads
        fun subprocessLogBuilder(
            context: String,
            level: Level,
            formatInJson: Boolean = false,
            breakOnNonMonotonicProgression: Boolean = false,
            msgCodesSetLevel: String = "",
            sanitizer: Map<String, String> = mapOf(),
            componentSuffix: String = "",
            profilerOn: Boolean,
            loggerFilePath: String = "",
        ): LogBuilder = logBuilder(
            context = context,
            format = if (formatInJson) LoggerFormat.JSON else LoggerFormat.TEXT,
            kind = ProgressKind.SUBPROCESS,
            level = level,
            breakOnNonMonotonicProgression = breakOnNonMonotonicProgression,
            msgCodesSetLevel = msgCodesSetLevel,
            showProcessIndication = false,
            sanitizer = sanitizer,
            componentSuffix = componentSuffix,
            profilerOn = profilerOn,
            loggerFilePath = loggerFilePath
        )

        /**
         * Creates a [LogBuilder] for the given [context] that only accepts logging messages at [level] or higher.
         * If [showProcessIndication] is set, the text format displays a progress bar and the JSON format of a main
         * process echoes its progress; a subprocess always echoes its progress. An optional [msgCodesSetLevel]
         * says which message codes should be set to which level. [componentSuffix] is appended to the component
         * name whenever a logger or progress notifier is created.
         *
         * @param loggerFilePath: If not blank, logs are also written to this file; otherwise they are only printed
         * on the console
         **/
        private fun logBuilder(
            context: String,
            format: LoggerFormat,
            kind: ProgressKind,
            level: Level,
            presentationStrategy: ProgressPresentationStrategy? = ProgressPresentationStrategy.TOTAL_AND_LATEST,
            viewer: ProgressViewLike = ZeroViewer(),
            breakOnNonMonotonicProgression: Boolean = false,
            msgCodesSetLevel: String = "",
            showProcessIndication: Boolean = false,
            sanitizer: Map<String, String> = mapOf(),
            componentSuffix: String = "",
            profilerOn: Boolean,
            loggerFilePath: String = ""
        ): LogBuilder {

            // Example: main process, TEXT, indication on gives a bar and no echo. The same in JSON
            // gives an echo and no bar.
            val displayProgressBar = showProcessIndication && format == LoggerFormat.TEXT
            // Main process: echoes only for JSON with indication on, so the text bar and the echo
            // never both run. Subprocess: always echoes, even though showProcessIndication is
            // false.
            val echoProgress = when (kind) {
                ProgressKind.MAIN_PROCESS -> showProcessIndication && format == LoggerFormat.JSON
                ProgressKind.SUBPROCESS -> true
            }

            val setup = Setup(
                context = context,
                format = format,
                level = level,
                echoProgress = echoProgress,
                msgCodesSetLevel = msgCodesSetLevel,
                sanitizer = sanitizer,
                componentSuffix = componentSuffix,
                profilerOn = profilerOn,
                loggerFilePath = loggerFilePath
            )

            // Only a text-format logger showing process indication gets a strategy. Null makes
            // LogBuilder use an EchoProgressRegistry, so the viewer is then ignored. A main
            // process in JSON therefore never builds a presenter, even with a viewer passed in.
            val strategyNullIfNot = if (displayProgressBar) presentationStrategy else null

            return LogBuilder(setup, strategyNullIfNot, viewer, breakOnNonMonotonicProgression)
        }
    }
}
