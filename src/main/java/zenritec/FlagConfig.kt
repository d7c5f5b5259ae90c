package zenritec

import kotlinx.serialization.Serializable

/**
 * Every field except type has a default, so serialized configs may omit them.
 */
@Serializable
data class FlagConfig(
    val type: String,
    val values: List<String> = listOf(),
    val aliases: List<String> = listOf(),
    val default: String? = null,
    val hidden: Boolean = false,
    val fileExtension: String? = null,
    val fileMustExist: Boolean = false
) {
    // A flag without a default value has to be given explicitly
    val mandatory get() = default == null
}
