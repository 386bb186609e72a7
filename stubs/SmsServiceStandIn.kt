// Stand-in for the phone's SMS service ("isms", a device part) under Robolectric, used by the tests
// only. Robolectric registers none, so SmsManager.getDefault().divideMessage throws "Sms is not
// supported". This answers every ISms call with the return type's empty value (preferred
// subscription 0, no IMS SMS; asBinder a local Binder), which lets the platform's own divideMessage run; the sends
// themselves go to Robolectric's SmsManager shadow.
package stubs

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

object SmsServiceStandIn {
    fun install() {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.android.internal.telephony.ISms") as Class<out IInterface>
        val binder = Binder()
        // Unlike the phone's isms service, no call here does any work: each only returns its
        // type's default, whatever the arguments.
        val service = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        } as IInterface
        ShadowServiceManager.addBinderService("isms", type, service)
    }
}
