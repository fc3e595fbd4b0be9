// Stand-in for the release pages that carry the app's updates, announcements and update policy: GitHub
// (api.github.com releases JSON with asset digests, github.com download → objects.githubusercontent.com) and Gitee
// (api/v5 releases JSON, attach_files, gitee.com download). The release body is built from data.json's "releases"
// block in the markdown the app parses (version table, SHA256 row, 三、更新日志, the announcement block, the policy
// marker), and the package it serves is a small APK built here (a zip holding a binary AndroidManifest.xml with the
// release's package, versionCode and versionName), whose size and SHA-256 the metadata reports.
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ReleaseStub(private val data: StubData) {
    private val config get() = data.releases
    private val latest get() = config.getJSONObject("latest")
    private val versionName get() = latest.getString("versionName")
    private val apkName get() = "LightXG-$versionName.apk"
    private var built: Pair<String, ByteArray>? = null
    private val apk: ByteArray get() = synchronized(this) {
        val key = "${config.getString("packageName")}|${latest.getInt("versionCode")}|$versionName"
        built?.takeIf { it.first == key }?.second
            ?: ApkFile.build(config.getString("packageName"), latest.getInt("versionCode"), versionName).also { built = key to it }
    }

    fun answer(request: StubRequest): StubResponse {
        val parts = request.path.trim('/').split('/')
        val down = config.optJSONArray("unavailable")?.stringList().orEmpty()
        val node = if (request.host == "gitee.com") "gitee" else "github"
        if (node in down) return StubResponse.text("stubs: $node is unavailable", 503)
        // Any owner and repo is answered as if it exists, whereas GitHub and Gitee give 404 for a
        // repository or release that does not exist.
        return when {
            // https://api.github.com/repos/<owner>/<repo>/releases/latest
            request.host == "api.github.com" && parts.size == 5 && parts[0] == "repos" && parts[3] == "releases" && parts[4] == "latest" ->
                StubResponse.json(github(parts[1], parts[2]))
            // https://gitee.com/api/v5/repos/<owner>/<repo>/releases/latest
            request.host == "gitee.com" && parts.size == 7 && parts.take(3) == listOf("api", "v5", "repos") && parts[5] == "releases" && parts[6] == "latest" ->
                StubResponse.json(gitee(parts[3], parts[4]))
            // https://gitee.com/api/v5/repos/<owner>/<repo>/releases/<id>/attach_files
            request.host == "gitee.com" && parts.size == 8 && parts.take(3) == listOf("api", "v5", "repos") && parts[7] == "attach_files" ->
                if (parts[6] == latest.getLong("giteeId").toString()) StubResponse.json(JSONArray().put(giteeAsset(parts[3], parts[4])))
                else StubResponse.json(JSONObject().put("message", "Not Found"), 404)
            // https://<github.com|gitee.com>/<owner>/<repo>/releases/download/<tag>/<name>
            parts.size == 6 && parts[2] == "releases" && parts[3] == "download" -> {
                if (parts[4] != latest.getString("tag") || parts[5] != apkName) StubResponse.text("Not Found", 404)
                else if (request.host == "github.com")
                    // GitHub's own redirect points at a signed, short-lived URL with a query
                    // string. This one only repeats owner, repo, tag and file name in the path,
                    // and the objects.githubusercontent.com branch serves it without checking any
                    // signature.
                    StubResponse.redirect("https://objects.githubusercontent.com/github-production-release-asset/${parts[0]}/${parts[1]}/${parts[4]}/${parts[5]}")
                else apkResponse()
            }
            request.host == "objects.githubusercontent.com" && parts.firstOrNull() == "github-production-release-asset" && parts.size == 5 ->
                if (parts[3] == latest.getString("tag") && parts[4] == apkName) apkResponse() else StubResponse.text("Not Found", 404)
            // GitHub and Gitee serve a rendered HTML release page here. This one only wraps the
            // markdown body in a pre element.
            parts.size >= 3 && parts[2] == "releases" ->
                StubResponse.html("<!DOCTYPE html><html><head><title>Releases · ${escapeHtml(parts[0])}/${escapeHtml(parts[1])}</title></head><body><pre>${escapeHtml(body(node, parts[0], parts[1]))}</pre></body></html>")
            else -> StubResponse.notFound(request)
        }
    }

    private fun apkResponse() = StubResponse(200, "application/vnd.android.package-archive", apk,
        listOf("Content-Disposition" to "attachment; filename=$apkName"))

    private fun downloadUrl(host: String, owner: String, repo: String) = "https://$host/$owner/$repo/releases/download/${latest.getString("tag")}/$apkName"

    /**
     * The configured release is returned even when it is marked draft or prerelease. GitHub's
     * releases/latest only returns the newest published non-prerelease release, and gives 404 when
     * there is none. GitHub also sends many more fields, such as author, tarball_url and
     * download_count.
     */
    private fun github(owner: String, repo: String): JSONObject {
        val tag = latest.getString("tag")
        val asset = JSONObject().put("id", latest.getLong("giteeId") + 1).put("name", apkName).put("size", apk.size)
            .put("content_type", "application/vnd.android.package-archive").put("state", "uploaded")
            .put("digest", "sha256:" + sha256Hex(apk)).put("browser_download_url", downloadUrl("github.com", owner, repo))
        return JSONObject().put("id", latest.getLong("giteeId") + 2).put("tag_name", tag).put("name", title())
            .put("draft", latest.optBoolean("draft")).put("prerelease", latest.optBoolean("prerelease"))
            .put("published_at", latest.getString("publishedAt")).put("created_at", latest.getString("publishedAt"))
            .put("html_url", "https://github.com/$owner/$repo/releases/tag/$tag")
            .put("url", "https://api.github.com/repos/$owner/$repo/releases/${latest.getLong("giteeId") + 2}")
            .put("body", body("github", owner, repo)).put("assets", JSONArray().put(asset))
    }

    private fun gitee(owner: String, repo: String): JSONObject = JSONObject().put("id", latest.getLong("giteeId"))
        .put("tag_name", latest.getString("tag")).put("name", title()).put("prerelease", latest.optBoolean("prerelease"))
        .put("created_at", latest.getString("publishedAt")).put("body", body("gitee", owner, repo))
        .put("author", JSONObject().put("login", owner))

    private fun giteeAsset(owner: String, repo: String) = JSONObject().put("id", latest.getLong("giteeId") + 3).put("name", apkName)
        .put("size", apk.size).put("browser_download_url", downloadUrl("gitee.com", owner, repo))

    private fun title() = "Beta测试版 V$versionName"

    companion object {
        val HOSTS = setOf("api.github.com", "github.com", "gitee.com", "objects.githubusercontent.com")
    }

    /** The release body in the layout the app's parsers read. */
    private fun body(node: String, owner: String, repo: String): String = buildString {
        append("# LightXG ").append(title()).append("\n\n")
        append("## 一、版本信息\n\n| 项目 | 内容 |\n| --- | --- |\n")
        append("| 应用程序版本 | ").append(versionName).append(" |\n")
        append("| 版本号 | `").append(latest.getInt("versionCode")).append("` |\n")
        append("| 安装包 | ").append(apkName).append(" |\n")
        append("| 大小 | ").append(apk.size).append(" 字节 |\n")
        append("| SHA256 | `").append(sha256Hex(apk)).append("` |\n\n")
        append("## 二、下载\n\n").append(downloadUrl(if (node == "gitee") "gitee.com" else "github.com", owner, repo)).append("\n\n")
        append("## 三、更新日志\n\n")
        latest.getJSONArray("changelog").stringList().forEach { append("- ").append(it).append('\n') }
        append("\n---\n\n## 四、开发者留信\n\n").append(latest.optString("note")).append("\n")
        config.optJSONObject("announcement")?.let {
            append("\n<!-- LIGHTXG_ANNOUNCEMENT_BEGIN -->\n```json\n").append(it.toString(2)).append("\n```\n<!-- LIGHTXG_ANNOUNCEMENT_END -->\n")
        }
        config.optJSONObject("policy")?.let { append('\n').append(UpdatePolicyText.render(it)).append('\n') }
    }
}

/** Writes the smallest APK the platform's package parser reads: a zip with a binary AndroidManifest.xml. */
object ApkFile {
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    /**
     * The archive carries no signature, so Android's package installer refuses to install it,
     * unlike a published release APK, which is signed. It can be read as a package but not
     * installed.
     */
    fun build(packageName: String, versionCode: Int, versionName: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 1_767_225_600_000L })
            zip.write(manifest(packageName, versionCode, versionName))
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    private fun manifest(packageName: String, versionCode: Int, versionName: String): ByteArray {
        // Attribute names with resource ids come first, in the order of the resource map.
        val strings = listOf("versionCode", "versionName", "package", "android", ANDROID, "manifest", packageName, versionName)
        val pool = stringPool(strings)
        val resourceMap = chunk(0x0180, 8, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x0101021b).putInt(0x0101021c).array())
        val namespace = node(0x0100, intArrayOf(strings.indexOf("android"), strings.indexOf(ANDROID)))
        val ns = strings.indexOf(ANDROID)
        val attributes = listOf(
            intArrayOf(ns, 0, -1, 0x10, versionCode),
            intArrayOf(ns, 1, 7, 0x03, 7),
            intArrayOf(-1, 2, 6, 0x03, 6),
        )
        val element = ByteBuffer.allocate(20 + 20 * attributes.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(-1); putInt(strings.indexOf("manifest"))
            putShort(20); putShort(20); putShort(attributes.size.toShort()); putShort(0); putShort(0); putShort(0)
            attributes.forEach { (namespaceIndex, name, raw, type, value) ->
                putInt(namespaceIndex); putInt(name); putInt(raw); putShort(8); put(0); put(type.toByte()); putInt(value)
            }
        }.array()
        val start = chunk(0x0102, 16, lineAndComment() + element)
        val end = node(0x0103, intArrayOf(-1, strings.indexOf("manifest")))
        val endNamespace = node(0x0101, intArrayOf(strings.indexOf("android"), strings.indexOf(ANDROID)))
        return chunk(0x0003, 8, pool + resourceMap + namespace + start + end + endNamespace)
    }

    private fun lineAndComment() = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(-1).array()

    private fun node(type: Int, values: IntArray) = chunk(type, 16, lineAndComment() +
        ByteBuffer.allocate(4 * values.size).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putInt(it) } }.array())

    private fun stringPool(strings: List<String>): ByteArray {
        val data = ByteArrayOutputStream()
        val offsets = strings.map { text ->
            val offset = data.size()
            val encoded = ByteBuffer.allocate(2 + text.length * 2 + 2).order(ByteOrder.LITTLE_ENDIAN)
            encoded.putShort(text.length.toShort()); text.forEach { encoded.putChar(it) }; encoded.putShort(0)
            data.write(encoded.array())
            offset
        }
        while (data.size() % 4 != 0) data.write(0)
        val header = ByteBuffer.allocate(20 + 4 * strings.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(strings.size); putInt(0); putInt(0); putInt(28 + 4 * strings.size); putInt(0)
            offsets.forEach { putInt(it) }
        }.array()
        return chunk(0x0001, 28, header + data.toByteArray())
    }

    /** A chunk: type, header size, total size, then the rest of the header and the body. */
    private fun chunk(type: Int, headerSize: Int, rest: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + rest.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(type.toShort()).putShort(headerSize.toShort()).putInt(8 + rest.size).put(rest).array()
}
