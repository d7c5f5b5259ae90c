package zenritec

const val CFG_FLAG = "cfg"
/**
 * The leading slash marks this as an absolute path, not relative.
 */
const val LOGGER_CFG = "/logger-cli-config.json"
