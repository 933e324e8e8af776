/*
 * Builds a fixed dark color scheme, a typography set and corner shapes, and applies them through a
 * composable wrapper around MaterialTheme. Outside edit mode, the wrapper also paints the host
 * activity's status and navigation bars with the background color and requests light bar icons. It
 * does this in a SideEffect, which runs after each composition is applied. Palette colors are
 * public so other UI can use them directly, while Panel and Danger are only reachable through the
 * scheme.
 */
package org.garvavex.botlink.ui.theme

import android.app.Activity
import android.view.Window
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * The BotLink palette: a dark background with light text and bright accents.
 */
val DeepSpace = Color(0xFF0B1020)      // background and system bars
val Cream = Color(0xFFE8EEF9)          // text on background and surface
val Gold = Color(0xFF5EEAD4)           // primary
val GoldInk = Color(0xFF06221C)        // text on primary
val Teal = Color(0xFF5EEAD4)           // secondary
val Violet = Color(0xFFC4B5FD)
val Muted = Color(0xFFC5D0E6)          // secondary text
val Stamp = Color(0xFF8EA0C0)
private val Panel = Color(0xFF141A2E)  // surface
private val Danger = Color(0xFFE07A6A) // errors

/**
 * Only this dark scheme exists and BotLinkTheme always passes it, so the look ignores the system
 * light or dark setting; slots not named here keep darkColorScheme defaults.
 */
private val Colors = darkColorScheme(
    primary = Gold,
    onPrimary = GoldInk,
    secondary = Teal,
    onSecondary = DeepSpace,
    background = DeepSpace,
    onBackground = Cream,
    surface = Panel,
    onSurface = Cream,
    surfaceVariant = Color(0xFF1C1A26),
    onSurfaceVariant = Muted,
    error = Danger,
    onError = DeepSpace,
    outline = Color(0xFF3A342C),
)

/**
 * Roles not listed keep Typography defaults; bodyMedium is deliberately given the same size and
 * line height as bodyLarge.
 */
private val Type = Typography(
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, lineHeight = 22.sp),
    labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp),
)

/**
 * Components asking for small, medium or large shapes get these radii, while extraSmall and
 * extraLarge keep library defaults.
 */
private val BotLinkShapes = Shapes(
    small = RoundedCornerShape(9.dp),
    medium = RoundedCornerShape(13.dp),
    large = RoundedCornerShape(18.dp),
)

/**
 * Matching both bars to the background makes the app's edges blend into the system bars.
 */
private fun paintSystemBars(window: Window) {
    window.statusBarColor = DeepSpace.toArgb()
    window.navigationBarColor = DeepSpace.toArgb()
}

@Composable
fun BotLinkTheme(content: @Composable () -> Unit) {
    // The hosting Android view is taken here because its context is cast to the Activity below to
    // reach the window.
    val view = LocalView.current
    // Edit mode (layout preview) has no real Activity window, so bar styling is skipped and only
    // MaterialTheme applies.
    if (!view.isInEditMode) {
        // Window changes are deferred to SideEffect so composition itself stays free of side
        // effects.
        SideEffect {
            val window = (view.context as Activity).window
            paintSystemBars(window)
            // Light icons on the dark system bars.
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
    }
    // Content reads the scheme, shapes and typography through MaterialTheme's composition locals.
    MaterialTheme(colorScheme = Colors, shapes = BotLinkShapes, typography = Type, content = content)
}
