/*
 * Holds the fixed pieces of a promotional dialog as composable lambdas: a title slot, a body row
 * that pairs an image with text, and labels for a confirm and a dismiss button. Each is a val
 * created once when the object is first used, so every caller reuses the same lambda instance. The
 * label lambdas take a RowScope receiver so they fit the row-shaped content slot of Material
 * buttons.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.R

internal object ComposableSingletonsSelfPromotion {
  // Dialog title
  internal val dialogTitle: @Composable () -> Unit = {
    Text("\u5c0f\u660e\u5728\u6b64")
  }

  // Dialog body: app icon next to the promotion text
  internal val dialogBody: @Composable () -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
      // The size is set before the clip, so the 16dp rounded corners cut a fixed 64dp square.
      Image(
          painter = painterResource(R.drawable.self_promotion_elmo),
          contentDescription = "\u827e\u83ab\u7a7a\u95f4\u56fe\u6807",
          modifier = Modifier.size(64.dp).clip(RoundedCornerShape(16.dp))
      )
      // weight(1f) gives the text all the width left after the 64dp image and the 14dp gap, so
      // long text wraps instead of pushing past the row's edge.
      Text(
          "\u770b\u6837\u5b50\u6307\u6325\u5b98\u5728\u7ec8\u7aef\u4e0a\u5b89\u88c5\u4e86\u70e7\u94b12\u554a~\u8981\u4e0d\u8981\u8bd5\u8bd5\u6211\u5f00\u53d1\u7684\u5168\u80fd\u793e\u533a\u8f6f\u4ef6\u827e\u83ab\u7a7a\u95f4\uff0c\u6bcf\u5929\u5e2e\u4f60\u81ea\u52a8\u7b7e\u5230\u793e\u533a\u81ea\u52a8\u5151\u6362\u8d44\u6e90\uff0c\u7ec8\u4e8e\u4e0d\u7528\u624b\u52a8\u53bb\u793e\u533a\u7b7e\u5230\u4e86\uff01",
          modifier = Modifier.weight(1f)
      )
    }
  }

  // Confirm button label
  internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u770b\u770b")
  }

  // Dismiss button label
  internal val dismissButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u4e0d\u7528\u4e86")
  }
}
