package app.bridge

data class StatusSuccess(val statuses: Map<String, Any?>) : Outcome() {
    /**
     * Overridden so the printed name reads Success, not StatusSuccess.
     */
    override fun toString(): String = "Success(statuses=$statuses)"
}
