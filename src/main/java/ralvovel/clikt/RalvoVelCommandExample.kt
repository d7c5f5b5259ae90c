/*
 * Minimal subclass with default logger context "asd" that logs one debug, info and warn message;
 * main runs it through sdspMain, which ends the JVM.
 */
package ralvovel.clikt

import ralvovel.RalvoVelFactory

/**
 * Example usage of [RalvoVelCommand]
 */
class RalvoVelCommandExample : RalvoVelCommand("asd") {
    override fun runWithLoggerBuilder(logBuilder: RalvoVelFactory.LogBuilder) {
        val logger = logBuilder.ralvoVel("mylogger")

        logger.debug("shhhh! we are debugging")
        logger.info("hello from runWithLoggerBuilder()")
        logger.warn("W", "I warn you!")
    }
}

fun main(args: Array<String>): Unit = RalvoVelCommandExample().sdspMain(args)
