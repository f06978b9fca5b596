/*
 * Stands in for the uni-app runtime around one module. Constructing a Host prepares the
 * Robolectric process, module binds a fresh module to the shared instance, and call invokes a
 * JS-exposed method by reflection. Every callback and global event is appended to outputs, so call
 * notes the list's size before it starts and returns only what came after. Waiting pumps the main
 * looper and ends once outputs have stayed still for the quiet time, and after a callback when the
 * method takes one.
 */
package host

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.fastjson.util.TypeUtils
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The uni-app host's part, and no more: gives a module its instance, calls a method that JS may
 * call (annotated UniJSMethod or JSMethod) with JSON arguments, and collects what comes back:
 * callback payloads and global events, waiting for those sent from other threads.
 */
class Host(val context: Context) {
    /** One output: "callback" with its payload, or "event <name>" with its parameters. */
    data class Output(val kind: String, val data: Any?) {
        /**
         * With DisableCircularReferenceDetect, an object that appears twice is printed in full
         * each time, not as a "$ref" reference.
         */
        override fun toString() = "$kind: " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect)
    }

    /**
     * This is a copy-on-write list because modules may add outputs from worker threads while call
     * reads the list in its loop.
     */
    val outputs = CopyOnWriteArrayList<Output>()
    /**
     * The lambda receives the global events the module fires through the instance.
     */
    val instance = UniSDKInstance(context) { name, params -> outputs.add(Output("event $name", params)) }
    /**
     * One callback object serves every call, so payloads are told apart only by their position in
     * outputs.
     */
    private val callback = UniJSCallback { data -> outputs.add(Output("callback", data)) }

    /**
     * The module needs a no-argument constructor, and it is bound to the instance before any
     * method is called on it.
     */
    fun <T : UniModule> module(type: Class<T>): T = type.getDeclaredConstructor().newInstance().also { it.bindInstance(instance) }

    /**
     * Calls the method and waits until outputs stop coming for quietMs (at least one callback
     * when the method takes one), or until timeoutMs. Returns the outputs of this call.
     */
    fun call(module: UniModule, name: String, json: String? = null, timeoutMs: Long = 30000, quietMs: Long = 300): List<Output> {
        // first throws when no public method of that name carries either annotation; with
        // overloads, whichever is listed first is used.
        val method = jsMethod(module.javaClass, name)
        val first = outputs.size
        // The JSON is parsed once, and the same value goes to every parameter that isn't a
        // callback, converted to that parameter's type; with no JSON those parameters get null.
        // For example, a method taking (JSONObject, UniJSCallback) called with {"a":1} gets that
        // object and the shared callback.
        val parsed = if (json.isNullOrBlank()) null else JSON.parse(json)
        val args = method.parameterTypes.map { type ->
            when {
                // Callback parameters always get the shared callback, whatever the JSON holds.
                JSCallback::class.java.isAssignableFrom(type) -> callback
                parsed == null -> null
                else -> TypeUtils.castToJavaBean(parsed, type)
            }
        }
        // An exception thrown by the method comes out wrapped in InvocationTargetException and
        // ends the call.
        method.invoke(module, *args.toTypedArray())
        val wantsCallback = method.parameterTypes.any { JSCallback::class.java.isAssignableFrom(it) }
        val start = System.currentTimeMillis()
        var lastCount = outputs.size
        var lastChange = start
        // The timeout and quiet time are measured in real time; each round runs what is queued on
        // the main looper, then sleeps 20 ms.
        while (System.currentTimeMillis() - start < timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            if (outputs.size != lastCount) {
                lastCount = outputs.size
                lastChange = now
            }
            // Looking only past first keeps an earlier call's callback from counting as this
            // call's answer.
            val answered = !wantsCallback || outputs.drop(first).any { it.kind == "callback" }
            // With quietMs 300, a callback at 100 ms and an event at 250 ms end the wait at about
            // 550 ms. A method whose callback never answers waits the full timeoutMs.
            if (answered && now - lastChange >= quietMs) break
        }
        // Outputs that arrive after this return stay in outputs but come before the next call's
        // start index, so no call returns them.
        return outputs.drop(first)
    }

    companion object {
        /**
         * Class.methods lists the public methods only, inherited ones included.
         */
        fun jsMethod(type: Class<*>, name: String): Method = type.methods.first {
            it.name == name && (it.isAnnotationPresent(UniJSMethod::class.java) || it.isAnnotationPresent(JSMethod::class.java))
        }

        /** The JSON argument of the command: inline, or "@path" for a file. */
        fun readArgs(arg: String?): String? = if (arg != null && arg.startsWith("@")) File(arg.substring(1)).readText() else arg
    }

    /**
     * This block runs after the properties above are set, so the SDK instance exists before any
     * provider is created; every Host built in one process repeats these steps.
     */
    init {
        // A new process starts with FileProvider's path cache empty; Robolectric keeps the last
        // test's folders in it.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Android creates the manifest's content providers when the app starts (okdownload gets
        // its context from one); Robolectric leaves that out.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            // Each provider is created with its manifest info, as on a device; a provider class
            // that can't be loaded throws here.
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        // StatFs reports the storage's free space (okdownload checks it before it writes);
        // Robolectric reports none.
        val blocks = (context.filesDir.usableSpace / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Total, free and available blocks are all set to the usable space of the files folder,
        // capped at Int.MAX_VALUE blocks.
        ShadowStatFs.registerStats("/", blocks, blocks, blocks)
    }
}
