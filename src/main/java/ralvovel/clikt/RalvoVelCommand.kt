/*
 * Turns a Clikt command into a CLI with a shared set of logger options. run() builds a logger
 * builder from those options and passes it to the subclass's runWithLoggerBuilder. callMain drives
 * parse() and turns SdspFailException and Clikt's exceptions into an integer exit status, logging
 * failures through a fallback logger. sdspMain hands that status to System.exit. Until run()
 * finishes setup, the fallback logger writes through an "uninitialized" JSON builder at INFO
 * level.
 */
package ralvovel.clikt

import com.github.ajalt.clikt.core.Abort
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.core.PrintCompletionMessage
import com.github.ajalt.clikt.core.PrintHelpMessage
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.eagerOption
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import message.ErrorMessage
import org.apache.logging.log4j.Level
import progress.presenter.ProgressPresentationStrategy
import progress.view.PrettyProgressView
import progress.view.ProgressViewLike
import ralvovel.ErrorCode
import ralvovel.LoggerFormat
import ralvovel.SdspFailException
import ralvovel.RalvoVel
import ralvovel.RalvoVelFactory
import ralvovel.RalvoVelFactory.Companion.progressBarLogBuilder
import ralvovel.RalvoVelFactory.Companion.subprocessLogBuilder

/**
 *  This is a clikt command template which can be used for consistent CLI across SDSP.
 *  Extending this class will provide default logger handling plus a consistent logger CLI API.
 */
abstract class RalvoVelCommand @JvmOverloads constructor(
    private val defaultLoggerContext: String,
    componentVersion: String? = null,
    private val presentationStrategy: ProgressPresentationStrategy = ProgressPresentationStrategy.TOTAL_AND_LATEST,
    private val viewer: ProgressViewLike = PrettyProgressView(),
    private val breakOnNonMonotonicProgression: Boolean = false
) : CliktCommand() {

    /**
     * loggerBuilder is a single static slot shared by every instance in the JVM, and the last
     * run() that finishes setup overwrites it. Reading it before any run() has set it throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        /**
         * the error code logged when CLI parsing fails.
         */
        const val parseFailedCode = "SLCE"
        const val CLI_FLAG_LOGGER_CONTEXT = "--logger-context"
        const val CLI_FLAG_LOGGER_CONTEXT_HELP = "Set the context for the logger context field"

        // the logger builder initialized by the command
        // this variable is uninitialized until command.run() sets it
        lateinit var loggerBuilder: RalvoVelFactory.LogBuilder
    }

    init {
        val versionLocal = componentVersion ?: "unspecified version"
        // This option is eager, so it fires before the other options are validated. callMain
        // catches the PrintMessage, prints the version text and returns 0 unless printError is
        // set.
        eagerOption("-v", "--version", help = "Show the version and exit") { throw PrintMessage(versionLocal) }
    }

    /**
     * This is null when the option is absent, so run() falls back to the constructor's
     * defaultLoggerContext.
     */
    private val loggerContext: String? by option(CLI_FLAG_LOGGER_CONTEXT, help = CLI_FLAG_LOGGER_CONTEXT_HELP)

    private val loggerComponentSuffix: String by option(
        "--logger-component-suffix",
        help = "Set a suffix for logger component field"
    ).default("")

    /**
     * This is null when the option is absent, and run() then uses INFO. Log4j orders levels so
     * that only INFO, DEBUG and TRACE compare >= INFO, which is why WARN, ERROR and OFF turn the
     * progress bar off.
     */
    private val loggerLevel: Level? by option(
        "--logger-level",
        help = "Set the log level for printing (WARN/ERROR also will shutdown progress-bar)"
    ).choice(
        "TRACE" to Level.TRACE,
        "DEBUG" to Level.DEBUG,
        "INFO" to Level.INFO,
        "WARN" to Level.WARN,
        "ERROR" to Level.ERROR,
        "OFF" to Level.OFF,
        ignoreCase = true
    )

    private val loggerFormat: LoggerFormat by option(
        "--logger-format",
        help = "Set the log format of the logger output to TEXT human readable or JSON machine readable"
    ).choice(
        "JSON" to LoggerFormat.JSON,
        "TEXT" to LoggerFormat.TEXT,
        ignoreCase = true
    ).default(LoggerFormat.TEXT)

    /**
     * The flag is false unless --profiler is given, and --no-profiler sets it back to false.
     */
    private val profilerOn: Boolean by option("--profiler").flag("--no-profiler")

    private val progressIndication: Boolean by option("--progress-indication").flag("--no-progress-indication")
    private val loggerFile: String by option("--logger-file", help = "Set path to write logger file").default("")

    /**
     * This builder is passed to parsingFailed when setup throws, and it backs fallbackLogger
     * unless run() replaces currentLoggerBuilder first.
     */
    private val fallbackLoggerBuilder: RalvoVelFactory.LogBuilder =
        subprocessLogBuilder("uninitialized", Level.INFO, formatInJson=true, componentSuffix="", profilerOn=false, loggerFilePath="")

    private var currentLoggerBuilder: RalvoVelFactory.LogBuilder = fallbackLoggerBuilder
    /**
     * Because the value is lazy, it binds to whatever currentLoggerBuilder holds at first access.
     * An error logged before setup goes through the fallback builder, and one logged afterwards
     * goes through the configured builder. The logger name is the runtime subclass, with a
     * companion class unwrapped to its enclosing class.
     */
    private val fallbackLogger: RalvoVel by lazy { currentLoggerBuilder.ralvoVel(unwrapCompanionClass(this::class.java).name) }

    /**
     * Only a non-zero status is logged, and the value is returned unchanged.
     */
    private fun printResult(returnValue: Int): Int {
        if (returnValue != 0) {
            fallbackLogger.error(parseFailedCode, "CLI Parsing failed")
        }
        return returnValue
    }

    fun sdspMain(args: Array<String>): Nothing {
        return sdspMain(args.asList())
    }

    /**
     * Run the CLI and halting the JVM
     */
    fun sdspMain(args: List<String>) : Nothing {
        val exitStatus = callMain(args)
        System.exit(exitStatus)
        // This line is reached only if System.exit returns, and the throw satisfies the Nothing
        // return type.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }

    /**
     * Like sdspMain but lets it continue.
     */
    fun callMain(args: List<String>) : Int {
        // parse(args) invokes run(). Catch clauses are tried in order, so the specific Clikt
        // exceptions listed before CliktError each get their own branch.
        return try {
            parse(args)
            0
        } catch (sdspFailException: SdspFailException) {
            // The cause's stack trace goes out only at debug level, and the exit status comes from
            // the exception's errorCode.
            fallbackLogger.message(ErrorMessage(sdspFailException.errorCode, sdspFailException.message!!))
            if (sdspFailException.cause != null) {
                fallbackLogger.debug(sdspFailException.cause!!.stackTraceToString())
            }
            sdspFailException.errorCode.returnValue
        } catch (programResult: ProgramResult) {
            // A subcommand chose to exit the program.
            // This might be a successful termination.
            // However, we cannot know if it terminated succesfully or unsuccessfully.
            printResult(programResult.statusCode)
        } catch (help: PrintHelpMessage) {
            // This prints the help of the command attached to the context, which may be a
            // subcommand, and prints nothing when there is no context.
            if (help.context != null && help.context?.command != null) {
                println(help.context?.command?.getFormattedHelp())
            }

            printResult(if (help.error) 1 else 0)
        } catch (complete: PrintCompletionMessage) {
            println(complete.message)
            printResult(0)
        } catch (message: PrintMessage) {
            println(message.message)
            printResult(if (message.printError) 1 else 0)
        } catch (error: UsageError) {
            // A usage error keeps its own statusCode, while other CliktErrors and Abort map to 1.
            fallbackLogger.error(parseFailedCode, error.message)
            printResult(error.statusCode)
        } catch (error: CliktError) {
            fallbackLogger.error(parseFailedCode, error.message)
            printResult(1)
        } catch (abort: Abort) {
            fallbackLogger.error(parseFailedCode, abort.message)
            printResult(1)
        }
    }

    /**
     * The method is final so subclasses cannot skip logger setup, and their work belongs in
     * runWithLoggerBuilder.
     */
    final override fun run() {
        // The common boilerplate for initializing the logger depending on CLI args
        var initializedProperly = false
        // The finally also runs when the catch throws. So parsingFailed receives the fallback
        // builder whenever setup throws, runWithLoggerBuilder is then skipped, and callMain logs
        // the failure and returns 1.
        val logBuilder: RalvoVelFactory.LogBuilder = try {
            val loggerContextLocal = this.loggerContext ?: this.defaultLoggerContext
            val loggerLevelLocal = this.loggerLevel ?: Level.INFO
            val withJson = loggerFormat == LoggerFormat.JSON

            // For example, --progress-indication with --logger-level debug gives a progress bar,
            // while the same flag with warn uses the subprocess builder.
            val withProgressBar = progressIndication && loggerLevelLocal >= Level.INFO
            // Only the subprocess builder takes breakOnNonMonotonicProgression; only the progress-bar
            // builder takes presentationStrategy.
            currentLoggerBuilder = if (!withProgressBar) {
                subprocessLogBuilder(
                    loggerContextLocal,
                    loggerLevelLocal,
                    withJson,
                    breakOnNonMonotonicProgression,
                    componentSuffix=loggerComponentSuffix,
                    profilerOn=profilerOn,
                    loggerFilePath=loggerFile
                )
            } else {
                progressBarLogBuilder(
                    loggerContextLocal,
                    loggerLevelLocal,
                    presentationStrategy,
                    withJson,
                    viewer,
                    componentSuffix=loggerComponentSuffix,
                    profilerOn=profilerOn,
                    loggerFilePath=loggerFile
                )
            }
            // initializedProperly is set only after the builder exists and has been published. As
            // a result, any exception from either factory leaves it false.
            loggerBuilder = currentLoggerBuilder
            initializedProperly = true
            currentLoggerBuilder
        } catch (logEx: Throwable) {
            // Every Throwable is wrapped here, Errors included, so callMain sees a
            // SdspFailException carrying the original as its cause.
            throw SdspFailException(ErrorCode.of(1, parseFailedCode), "Error initializing logger: ${logEx.message}", logEx)
        }
        finally {
            // This runs only when setup threw. Subclasses then get a parsingFailed call with the
            // fallback builder before the exception propagates.
            if (!initializedProperly) {
                parsingFailed(fallbackLoggerBuilder)
            }
        }
        runWithLoggerBuilder(logBuilder)
    }

    /**
     * This is called once per run(), only after the logger builder has been built successfully.
     */
    abstract fun runWithLoggerBuilder(logBuilder: RalvoVelFactory.LogBuilder)
    /**
     * This is a hook that does nothing by default, and it receives the fallback builder rather
     * than a configured one.
     */
    open fun parsingFailed(logBuilder: RalvoVelFactory.LogBuilder) {}
}
