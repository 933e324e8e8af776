/*
 * A framed block for the install screen, drawn like the home screen's cards.
 */
package org.garvavex.botlink.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.garvavex.botlink.ui.theme.Gold

/**
 * Fills the width and draws the translucent fill and the gold 1 dp border with one 12 dp rounded
 * shape, so the fill and the outline line up. Padding comes after the border, so the 12 dp inset
 * sits inside it. Callers' content gets ColumnScope.
 */
@Composable
fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.035f), shape)
            .border(1.dp, Gold.copy(alpha = 0.3f), shape)
            .padding(12.dp),
        content = content,
    )
}
