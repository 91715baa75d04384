/*
 * Outcome carrying interview statuses by key, printed as Success(statuses=...).
 */
package app.bridge

import ai.dalsano.sdk.InterviewStatus

data class StatusSuccess(val statuses: Map<String, InterviewStatus>) : Outcome() {
    override fun toString(): String = "Success(statuses=$statuses)"
}
