package cn.lorreza.lightxgbeta.update

/**
 * Release nodes; api is the URL of the latest release's metadata on that node.
 */
enum class UpdateNode(val label: String, val api: String) {
    GITHUB("GitHub", "https://api.github.com/repos/example-user/LightXG/releases/latest"),
    GITEE("Gitee", "https://gitee.com/api/v5/repos/sample-dev/LightXG/releases/latest")
}
