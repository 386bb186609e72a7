// Stand-in for Google sign-in (Play services' AuthorizationClient), which is not rebuilt; used by
// the tests only. A Robolectric shadow of Identity: getAuthorizationClient(activity) hands back a
// client that grants every request at once with the access token [TOKEN] and the scopes asked for,
// never asking the user. A test names it in @Config(shadows = [GoogleSignInStandIn::class]).
package stubs

import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class GoogleSignInStandIn {
    companion object {
        const val TOKEN = "stand-in-access-token"

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient =
            Proxy.newProxyInstance(AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java)) { _, method, args ->
                check(method.name == "authorize") { "not stood in for: ${method.name}" }
                val scopes = (args[0] as AuthorizationRequest).requestedScopes.map { it.scopeUri }
                Tasks.forResult(AuthorizationResult(null, TOKEN, null, scopes, null, null))
            } as AuthorizationClient
    }
}
