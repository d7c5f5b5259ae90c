/*
 * Builds runners: a non-null speed gives ActualRunner, while a null speed or getSitter gives a
 * Sitter.
 */
@file:JvmName("RunnerKt")

package progress.view

fun getRunner(speed: Int? = 5): Runner = if (speed != null) ActualRunner(speed) else Sitter()

fun getSitter(): Runner = Sitter()
