package app.oauth

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.emoji2.text.t_2
import androidx.fragment.app.w0_2

import com.google.android.material.behavior.SwipeDismissBehavior

import e.k0_2

import j.e0_2
import j.g_2
import j.m_2
import j.o_2
import j.x_2

import j1.j_2

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import k.b1_2
import k.b3_2
import k.k2_2

import l0.e_2
import l0.n0_2

import m0.d_2
import m0.n

import app.ixmebex.AuthCallbackHandler
import ixmebex.ProxyOverrideCallback

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared implementation behind several callbacks; [kind] selects the role of an instance
 * and [target] holds the object it works on.
 */
open class DispatchAdapter(val kind: Int, z: Boolean) : Callback, androidx.emoji2.text.k_2, h0.a_2, k2_2, j1.k_2, x_2, j.k_2, b1_2, l0.c_2, e_2, n, w1.b_2 {
    var target: Any? = null

    constructor(context: Context) : this(1, false) {
        target = context.applicationContext
    }

    constructor(value: Any?, i: Int) : this(i, false) {
        target = value
    }
    override fun onFailure(call: Call, e: IOException) {
        (target as AuthCallbackHandler).onSignInFailed(e)
    }

    /**
     * A non-2xx status is reported as a failure without reading the body; the IOException message
     * carries the response summary.
     */
    override fun onResponse(call: Call, response: Response) {
        val h = target as AuthCallbackHandler
        if (!response.isSuccessful) {
            h.onSignInFailed(IOException("Unexpected response: $response"))
            return
        }

        try {
            // A missing body becomes an empty string, which JSONObject rejects with a
            // JSONException, so it still ends in onSignInFailed.
            val body = response.body?.string() ?: ""
            val json = JSONObject(body)

            // getString throws JSONException when access_token or id_token is absent, so both are
            // required for success.
            val accessToken = json.getString("access_token")
            val idToken = json.getString("id_token")
            // optString yields an empty string rather than null when refresh_token is absent, so
            // the handler always receives a non-null value.
            val refreshToken = json.optString("refresh_token") // optional

            h.storeTokensAndFetchProfile(accessToken, idToken, refreshToken)
        } catch (e: JSONException) {
            h.onSignInFailed(e)
        } catch (e: IOException) {
            h.onSignInFailed(e)
        }
    }

    open fun r(i: Int): d_2? { return null; }
    open fun s(i: Int): d_2? { return null; }

    open fun t(i: Int, i2: Int, bundle: Bundle?): Boolean { return false; }

    override fun c(view: View): Boolean {
        val b1 = target as SwipeDismissBehavior<*>
        if (!b1.r(view)) {
            return false
        }
        // A layout direction of 1 is right-to-left; it flips which side counts as the start edge.
        val n = view.layoutDirection == 1
        val t: Int = b1.d
        // The view is pushed a full width off screen, to the left when b1.d points towards the
        // start edge for this direction, otherwise to the right; e.g. width 300 in left-to-right
        // with b1.d of 0 gives -300.
        n0_2.k(
            view,
            if (t == 0 && n || t == 1 && !n) -view.width else view.width
        )
        view.alpha = 0f
        return true
    }

    override fun f(i: Int) {
    }

    override fun m(i: Int) {
    }

    override fun o(i: Int, f: Float) {
    }

    override fun g(menu: m_2): Boolean {
        val presenter = target as k.k_2
        // The presenter's own root menu is never forwarded, only sub menus reach the callback
        // below.
        if (menu === presenter.c) {
            return false
        }

        // a sub menu always carries the item it was opened from
        (menu as e0_2).A!!

        val e1 = presenter.e
        return if (e1 != null) {
            e1.g(menu)
        } else false
    }

    fun applyProxyOverride(proxyConfig: i1.b_2, executor: ProxyOverrideCallback, listener: androidx.activity.k_2) {
        val feature: j1.c_2 = j1.i_2.a
        val featureSub: j1.c_2 = j1.i_2.c
        val c: Class<String> = String::class.java
        val unmodifiableList: List<i1.a_2> =
            Collections.unmodifiableList<i1.a_2>(proxyConfig.b as ArrayList<i1.a_2>)
        // Each row is a pair of {scheme filter, proxy address}; the filter "*" applies every proxy
        // to all schemes, e.g. two proxies give a 2x2 array.
        val proxyArray = java.lang.reflect.Array.newInstance(c, unmodifiableList.size, 2) as Array<Array<String?>>
        for (i in 0 until unmodifiableList.size) {
            proxyArray[i][0] = "*"
            proxyArray[i][1] = unmodifiableList[i].a
        }
        val unmodifiableList2: List<String> =  Collections.unmodifiableList<String>(proxyConfig.c as ArrayList<String>)
        val bypassArray: Array<String> = unmodifiableList2.toTypedArray<String>()
        // The four-argument call cannot express proxyConfig.a, so it is only used when that flag
        // is false; otherwise the five-argument form needs the extra feature as well.
        if (feature.b()) {
            if (!proxyConfig.a) {
                // The proxy controller is fetched lazily once and then kept in target for later
                // calls.
                if (target == null) {
                    target = j_2.a.getProxyController()
                }
                (target as ProxyControllerBoundaryInterface).setProxyOverride(proxyArray, bypassArray, listener, executor)
                return
            }
        }

        if (feature.b() && featureSub.b()) {
            if (target == null) {
                target = j_2.a.getProxyController()
            }
            (target as ProxyControllerBoundaryInterface).setProxyOverride(proxyArray, bypassArray, listener, executor, proxyConfig.a)
            return
        }
        // Reached when the base feature is missing, or when proxyConfig.a is true without the
        // extra feature.
        throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")

    }

    override fun getStatics(): StaticsBoundaryInterface? {
        return h4.a_2.g(StaticsBoundaryInterface::class.java,
        (target as WebViewProviderFactoryBoundaryInterface).getStatics()) as StaticsBoundaryInterface?
    }

    override fun e(): Array<String?>? {
        return  (target as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()
    }

    override fun getProxyController(): ProxyControllerBoundaryInterface? {
        return h4.a_2.g(ProxyControllerBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getProxyController()) as ProxyControllerBoundaryInterface
    }

    override fun d(menu: m_2, item: MenuItem?) {
        val o = target as g_2
        o.f.removeCallbacksAndMessages(menu)
    }

    override fun k(menu: m_2, o: o_2) {
        val o1 = target as g_2
        // Passing null drops every pending callback on this handler, not only those tagged with
        // this menu.
        o1.f.removeCallbacksAndMessages(null)
            val items = o1.h
            val itemSize = items.size
            var i = 0
            while (true) {
                if (i >= itemSize) {
                    i = -1
                    break
                }
                if (menu === (items[i] as j.f).b) {
                    break
                }
                i++
            }
            // When the menu is found, the following holder (or null if it is the last) is posted
            // 200 ms later, tagged with the menu so d can cancel it.
            if (i != -1) {
                val itemPosition = i + 1
                val menuItemHolder = if (itemPosition < items.size) items[itemPosition] as j.f else null
                o1.f.postAtTime(j.e_2(this, menuItemHolder, o, menu), menu, SystemClock.uptimeMillis() + 200L)
            }
    }

    override fun onCancel() {
        (target as w0_2).a()
    }

    override fun a(menu: m_2, z: Boolean) {
        if (menu is e0_2) {
            // Closing a sub menu first closes its whole parent chain with c(false) before
            // notifying the delegate.
            menu.z.k().c(false)
        }
        val a = target as k.k_2
        val t: x_2? = a.e
        t?.a(menu, z)
    }

    override fun h(menu: m_2) {
        val v = (target as ActionMenuView).v
        v?.h(menu)
    }

    override fun i(menu: m_2, item: MenuItem?): Boolean {
        val a = target as ActionMenuView
        val l = a.A
        if (l != null) {
                val v: Toolbar = (l as b3_2).a
                val listener = v.I
                // Returns true when b1 a toolbar handles the item or the listener consumes it;
                // false only when neither does.
                if (!(v.G.a()) && (listener == null || !(listener as k0_2).a.b.onMenuItemSelected(0, item))) {
                        return false
                }
                    return true
            }
        return false
    }

    override fun setExtras(bundle: Bundle?) {
        d0.f.p(target as ContentInfo.Builder, bundle)
    }

    override fun b(): ClipData {
        return (target as ContentInfo).clip
    }

    override fun l(): ContentInfo {
        return target as ContentInfo
    }

    override fun getSource(): Int {
        return (target as ContentInfo).source
    }

    override fun j(): Int {
        return (target as ContentInfo).flags
    }

    override fun n(p0: Uri) {
        d0.f.o(target as ContentInfo.Builder, p0)
    }

    override fun q(p0: Int) {
        d0.f.n(target as ContentInfo.Builder, p0)
    }

    override fun build(): l0.f? {
         return l0.f(DispatchAdapter((target as ContentInfo.Builder).build()))
    }

    override fun p(failures: h4.a_2) {
        val HANDLER_THREAD_NAME = "EmojiCompatInitializer"
        val i = androidx.emoji2.text.a_2(HANDLER_THREAD_NAME)
        val SIZE_OF_THREAD_POOL = 0
        val MAX_NUMBER_OF_THREADS = 1
        val KEEP_ALIVE_SECONDS = 15
        // With zero core threads, one maximum thread and an unbounded queue, tasks run one at a
        // time on a single thread that exits after 15 idle seconds.
        val n: ThreadPoolExecutor =  ThreadPoolExecutor(SIZE_OF_THREAD_POOL, MAX_NUMBER_OF_THREADS, KEEP_ALIVE_SECONDS.toLong(), TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), i)
        n.allowCoreThreadTimeOut(true)
        n.execute(androidx.emoji2.text.m_2(this, failures, n, 0))
    }

    open override fun toString(): String {
        // Kind 20 is the instance built from a ContentInfo, so only it prints the wrapped object.
        if (kind == 20) return "ContentInfoCompat{$target}"
        return super.toString()
    }

    constructor(uri: Uri, description: ClipDescription, linkUri: Uri) : this(22, false) {
        target =
            if (Build.VERSION.SDK_INT >= 25) {
            n0.f(uri, description, linkUri)
        } else {
            t_2(uri, description, linkUri, 6)
        }
    }

    constructor(clipData: ClipData, i: Int) : this(19, false) {
        target = d0.f.j(clipData, i)
    }

    constructor(textView: TextView) : this(27, false) {
        target = t0.g_2(textView)
    }

    constructor(editText: EditText) : this(26, false) {
        target = AuthCallback(editText)
    }

    constructor(info: ContentInfo) : this(20, false) {
        target = info
    }

    constructor(i: Int) : this(i, false) {
        when (i) {
            24 -> {
                // The access-order flag makes iteration run from least to most recently used
                // entry.
                target = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            }

            else -> {
                target = if (Build.VERSION.SDK_INT >= 26) {
                    m0.f(this)
                } else {
                    m0.e_2(this)
                }
            }
        }
    }
}
