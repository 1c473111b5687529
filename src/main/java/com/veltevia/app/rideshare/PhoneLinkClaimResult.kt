/*
 * Outcomes of a claim: a token, an inactive membership, or failure.
 */
package com.veltevia.app.rideshare

sealed class PhoneLinkClaimResult {
    data class Ok(val token: String) : PhoneLinkClaimResult()
    data object MembershipInactive : PhoneLinkClaimResult()
    data object Failed : PhoneLinkClaimResult()
}
