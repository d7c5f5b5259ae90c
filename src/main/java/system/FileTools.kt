/*
 * Resolves files against the process working directory, creates per-class test output folders, and
 * loads classpath resources as text, files or paths. Relative paths are resolved through realPath
 * against cwd, which is made canonical once when the object is first used; absolute paths are
 * returned unchanged. Every resource lookup goes through getExistingResource, which tries the
 * given names in order and throws if none of them is found.
 */
package system

import java.io.File
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.reflect.KClass

object FileTools {
    @JvmField
    val cwd = File(".").canonicalFile
    /**
     * Creates a throwaway temp file only to learn the system temp directory; the file is marked
     * for deletion when the JVM exits.
     */
    val tempDir = File.createTempFile("dummy", ".dummy", null).let { it.deleteOnExit(); it.parentFile }

    @JvmStatic
    fun absoluteDir(dir: File) = realPath(cwd, dir)

    @JvmStatic
    fun absoluteDir(dir: String) = absoluteDir(File(dir))

    @JvmStatic
    fun realPath(firstLocation: File, relative: File): File {
        return if (relative.isAbsolute) relative else File(firstLocation, relative.path)
    }

    @JvmStatic
    fun realPath(firstLocation: String, relative: String): File {
        return realPath(File(firstLocation), File(relative))
    }

    /**
     * Places the folder in a TestResults sibling of cwd, named by the class's simple name, and
     * creates it if needed; for cwd /work/app and class FooSpec this gives
     * /work/app/../TestResults/FooSpec.
     */
    fun testDir(clz: KClass<*>) = cwd.join("../TestResults/${clz.simpleName}").also {it.mkdirs()}

    fun testDir(spec: Any) = testDir(spec::class)

    @JvmStatic
    fun File.canonicalParent() = (this.parentFile ?: File(".")).canonicalFile

    @JvmStatic
    fun File.join(name1: String, vararg name: String): File =
            if (File(name1).isAbsolute) File(File(name1), name.joinToString("/"))
            else File(this, "$name1/${name.joinToString("/")}")


    @JvmStatic
    fun File.copyResource(resource: String, replace: (String) -> String = { it }): File {
        val before = readResource(resource)
        val after = replace(before)

        // Parent folders are created first so the copy can target a directory that does not exist
        // yet.
        this.parentFile.mkdirs()
        this.writeText(after)
        return this
    }

    // Returns the first of the given resource names that exists on the classpath
    fun getExistingResource(vararg resource: String) =
        resource.mapNotNull { object {}.javaClass.getResource(it) }.firstOrNull()
            ?: throw IllegalArgumentException("Resource not found: " + resource.joinToString())

    @JvmStatic
    fun readResource(vararg resource: String) = String(getExistingResource(*resource).readBytes())

    @JvmStatic
    fun resourceAsFile(vararg resource: String) = Paths.get(getExistingResource(*resource).toURI()).toFile()

    @JvmStatic
    fun resourceAsPath(vararg resource: String): Path =  Paths.get(getExistingResource(*resource).toURI())
}
