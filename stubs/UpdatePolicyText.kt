// Part of the stubs/ release stand-in: writes data.json's "releases.policy" object into the release body as the
// update-policy marker block that update/UpdatePolicy.parse reads.
package stubs

import org.json.JSONObject

object UpdatePolicyText {
    fun render(policy: JSONObject): String =
        "<!-- LIGHTXG_UPDATE_POLICY_BEGIN -->\n```json\n${policy.toString(2)}\n```\n<!-- LIGHTXG_UPDATE_POLICY_END -->"
}
