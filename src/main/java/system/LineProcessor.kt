/*
 * Callback that consumes text one line at a time; the companion holds three shared, stateless
 * instances that discard lines, print them to stdout, or print them to stderr.
 */
package system

interface LineProcessor {
    fun process(s: String)
    companion object {
        val silent = object : LineProcessor {
            override fun process(s: String) {}
        }

        val echo = object : LineProcessor {
            override fun process(s: String) {
                println(s)
            }
        }

        val echoToStderr = object : LineProcessor {
            override fun process(s: String) {
                System.err.println(s)
            }
        }
    }
}
