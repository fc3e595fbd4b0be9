/*
 * Automates a login page inside a WebView by injecting JavaScript and reading back what each
 * script reports. Every script runs through evaluate, and string results are unwrapped from their
 * JSON encoding before being parsed as objects. The page-side trace object on window is the shared
 * state: inspect creates it by hooking the page's jQuery ajax events, and submit refuses to act
 * until it exists. Its counters let each submit mode fire at most once per page load. A caller
 * therefore inspects, fills, then submits, and inspects again to learn how the login request went.
 */
package cn.lorreza.lightxgbeta.data

import android.webkit.WebView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URI
import kotlin.coroutines.resume
import org.json.JSONArray
import org.json.JSONObject

object LearningLoginPage {
    /**
     * Snapshot of what the fill script found after writing the form; each flag is false when its
     * element was missing.
     */
    data class Filled(
        val account: Boolean,
        val password: Boolean,
        val remember: Boolean,
        val rememberAvailable: Boolean,
        val agreement: Boolean,
        val button: Boolean,
    ) {
        /**
         * The remember box is required only when the page offers it: with rememberAvailable false
         * and remember false, the other four flags being true still make this true.
         */
        val ready get() = account && password && agreement && button
            && (!rememberAvailable || remember)

        /**
         * Joins the account, password and remember-login states with " · " for display; agreement
         * and button are not reported here.
         */
        val description: String
            get() = listOf(
                if (account) "账号已填入" else "等待账号输入框",
                if (password) "密码已填入" else "等待密码输入框",
                when {
                    remember -> "已勾选保持登录"
                    rememberAvailable -> "等待保持登录选项"
                    else -> "当前页面未提供保持登录选项"
                },
            ).joinToString(" · ")
    }

    /**
     * A malformed address makes URI throw and yields false, and a null host fails the comparison;
     * trimming slashes lets "/login/" match as well.
     */
    fun isForm(address: String) = runCatching {
        val link = URI(address)
        link.host == "passport2.chaoxing.com" &&
            link.path.trimEnd('/') in setOf("/login", "/mlogin")
    }.getOrElse { false }

    /**
     * Installs the ajax trace once per page, only where jQuery is present, and then returns a
     * snapshot of form, error, policy, captcha and trace state. A login response is parsed only
     * when under 65536 characters. accepted stays null unless status is a boolean or 0/1.
     */
    suspend fun inspect(web: WebView): JSONObject? {
        val script = """
        (function(){
            function shown(e){if(!e||!e.getClientRects().length)return false;for(var n=e;n&&n.nodeType===1;n=n.parentElement){var s=getComputedStyle(n);if(s.display==='none'||s.visibility==='hidden'||Number(s.opacity)===0)return false;}return true;}
            if(location.hostname==='passport2.chaoxing.com'&&window.jQuery&&!window.__lightxgAuthTrace){
                var o=window.__lightxgAuthTrace={sent:0,completed:0,http:0,accepted:null,twoFactor:false,clicks:0,direct:0,foreground:0,scriptError:false};
                function loginRequest(s){try{return /^\/(fanyalogin|fanyaloginbycode)$/.test(new URL(s.url,location.href).pathname);}catch(e){return false;}}
                jQuery(document).on('ajaxSend.lightxgAuth',function(e,x,s){if(loginRequest(s))o.sent++;});
                jQuery(document).on('ajaxComplete.lightxgAuth',function(e,x,s){if(!loginRequest(s))return;o.completed++;o.http=x.status;var d=x.responseJSON;if(!d&&x.responseText&&x.responseText.length<65536){try{d=JSON.parse(x.responseText);}catch(e){}}if(d){if(typeof d.status==='boolean')o.accepted=d.status;else if(d.status===0||d.status===1)o.accepted=!!d.status;o.twoFactor=d.containTwoFactorLogin===true;}});
            }
            var p=document.querySelector('#phone'),w=document.querySelector('#pwd');
            var o=window.__lightxgAuthTrace||{};
            return JSON.stringify({dom:document.readyState!=='loading',form:!!p&&!!w,
                script:typeof window.loginByPhoneAndPwd==='function',
                error:shown(document.querySelector('#err-txt'))&&!!document.querySelector('#err-txt').textContent.trim(),
                policy:shown(document.querySelector('#policyMask')),
                captcha:Array.from(document.querySelectorAll('iframe[src*="captcha"],.yidun_popup,.geetest_panel')).some(function(e){var r=e.getBoundingClientRect();return shown(e)&&r.width>30&&r.height>30;}),
                sent:o.sent||0,completed:o.completed||0,http:o.http||0,accepted:o.accepted,twoFactor:o.twoFactor===true,clicks:o.clicks||0,direct:o.direct||0,foreground:o.foreground||0,scriptError:o.scriptError===true});
        })()"""
        // evaluateJavascript hands back the script's value JSON-encoded, so the returned string
        // arrives as a quoted literal.
        val value = evaluate(web, script) ?: return null
        // Wrapping it in an array and reading element 0 removes that quoting; anything that does
        // not decode to an object gives null.
        return runCatching { JSONArray("[$value]").getString(0) }
            .mapCatching(::JSONObject)
            .getOrNull()
    }

    /**
     * Returns null off the login page or when the page gives no usable answer.
     */
    suspend fun fill(
        web: WebView,
        username: String,
        password: String,
        onlyEmpty: Boolean,
    ): Filled? {
        // onlyEmpty is spliced in as a literal true or false, and quote turns the credentials into
        // JavaScript string literals. The native value setter plus bubbling input and change
        // events make the page's own listeners see the new text. Checkboxes are clicked only while
        // unchecked, and a page without an agreement box counts as agreed.
        val script = """
        (function(){
            if(location.hostname!=='passport2.chaoxing.com'||!/^\/m?login\/?$/.test(location.pathname))return null;
            var p=document.querySelector('#phone'),w=document.querySelector('#pwd');
            function set(e,value){if(!e)return;if(!$onlyEmpty||!e.value){var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');if(d&&d.set)d.set.call(e,value);else e.value=value;e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));}}
            set(p,${JSONObject.quote(username)});set(w,${JSONObject.quote(password)});
            var r=document.querySelector('.auto-lg-next .check-input'),a=document.querySelector('.prompt-info .checkBox');
            if(r&&!r.classList.contains('checked-input'))r.click();
            if(a&&!a.classList.contains('checkedBox'))a.click();
            var b=document.querySelector('#loginBtn')||Array.from(document.querySelectorAll('button,[role="button"],input[type="submit"]')).find(e=>(e.getAttribute('onclick')||'').includes('loginByPhoneAndPwd'));
            return JSON.stringify({account:!!p&&!!p.value,password:!!w&&!!w.value,remember:!!r&&r.classList.contains('checked-input'),rememberAvailable:!!r,agreement:!a||a.classList.contains('checkedBox'),button:!!b&&!b.disabled});
        })()"""
        val value = evaluate(web, script) ?: return null
        val data = runCatching { JSONArray("[$value]").getString(0) }
            .mapCatching(::JSONObject)
            .getOrNull() ?: return null
        return Filled(
            account = data.optBoolean("account"),
            password = data.optBoolean("password"),
            remember = data.optBoolean("remember"),
            rememberAvailable = data.optBoolean("rememberAvailable"),
            agreement = data.optBoolean("agreement"),
            button = data.optBoolean("button"),
        )
    }

    /**
     * With direct false it clicks the login button; with direct true it calls the page's login
     * function, counted separately for foreground. Each mode runs once, and direct mode is refused
     * once any login request has been sent.
     */
    suspend fun submit(
        web: WebView,
        direct: Boolean = false,
        foreground: Boolean = false,
    ): Boolean {
        // Without the trace installed by inspect this returns false, so inspect must run first on
        // each loaded page.
        val result = evaluate(web, """
        (function(){
        if(location.hostname!=='passport2.chaoxing.com'||!/^\/m?login\/?$/.test(location.pathname))return false;
        var p=document.querySelector('#phone'),w=document.querySelector('#pwd');if(!p||!w||!p.value||!w.value)return false;
        var b=document.querySelector('#loginBtn')||Array.from(document.querySelectorAll('button,[role="button"],input[type="submit"]')).find(e=>(e.getAttribute('onclick')||'').includes('loginByPhoneAndPwd'));
        if(!b||b.disabled)return false;
        var o=window.__lightxgAuthTrace;if(!o)return false;
        try{
            if($direct){if(o.sent||typeof window.loginByPhoneAndPwd!=='function')return false;if($foreground){if(o.foreground)return false;o.foreground++;}else{if(o.direct)return false;o.direct++;}window.loginByPhoneAndPwd();}
            else {if(o.clicks||o.sent)return false;o.clicks++;b.click();}return true;
        }catch(e){o.scriptError=true;return false;}
        })()""".trimIndent())
        // A JavaScript boolean comes back as the text true or false.
        return result == "true"
    }

    /**
     * True only when the notice's agree button existed and was clicked.
     */
    suspend fun agreeNotice(web: WebView): Boolean {
        val result = evaluate(web, """
            (function(){if(location.hostname!=='passport2.chaoxing.com')return false;var b=document.querySelector('#readAndAgree');if(!b)return false;b.click();return true;})()""")
        return result == "true"
    }

    // Runs the script in the page; null when it does not answer within two seconds.
    private suspend fun evaluate(web: WebView, script: String): String? {
        return withTimeoutOrNull(2_000) {
            // The isActive check keeps a callback arriving after the timeout has cancelled the
            // wait from resuming it.
            suspendCancellableCoroutine { continuation ->
                web.evaluateJavascript(script) { result ->
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        }
    }
}
