package app.audience

/** The query key written for each key slot of the template. */
class KeyMapper {
    fun defaultKey(name: String): String? = when (name) {
        "SOURCE_USER_ID" -> "source_user_id"
        "SOURCE_ID" -> "source_id"
        else -> null
    }
}
