/*
 * Builds the app's Material 3 look: a day and a night color scheme drawn from one small palette, a
 * compact sans-serif type scale, mostly 8 dp rounded shapes, and a few helpers that depend on
 * them. applyLectoryBars paints both system bars with a scheme's background, so passing it the
 * scheme in use keeps bars and content the same color. LectureTitle and LectoryEmptyState read
 * MaterialTheme during composition, so they pick up these values only when composed inside a theme
 * that uses them.
 */
package ru.tellera.gestaltlectory

import android.view.Window
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Palette shared by both schemes; Pine and Mint swap roles, Pine being the day primary and night
 * inversePrimary and Mint the reverse.
 */
private val Paper = Color(0xFFF5F5F1)
private val Ink = Color(0xFF202724)
private val Pine = Color(0xFF28594E)
private val Mint = Color(0xFFA8D7C7)
private val Night = Color(0xFF181D1B)
private val PaleInk = Color(0xFFE7EDE9)
/**
 * Internal rather than private so other code in the module can use it; inside this file it is the
 * night tertiary color.
 */
internal val Gold = Color(0xFFF0C66A)

/**
 * Every role is set explicitly, so nothing falls back to Material's default light colors.
 */
private val DayColors = lightColorScheme(
    primary = Pine,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8EAE2),
    onPrimaryContainer = Color(0xFF153D36),
    inversePrimary = Mint,
    secondary = Color(0xFF496158),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE2EBE6),
    onSecondaryContainer = Color(0xFF233F37),
    tertiary = Color(0xFF765310),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF9E5B9),
    onTertiaryContainer = Color(0xFF3D2B04),
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE4E9E5),
    onSurfaceVariant = Color(0xFF4F5C55), surfaceTint = Pine,
    inverseSurface = Color(0xFF2E3934),
    inverseOnSurface = Color(0xFFEEF4EF), error = Color(0xFF9A2E25),
    onError = Color.White,
    errorContainer = Color(0xFFF9E1DC),
    onErrorContainer = Color(0xFF58150D), outline = Color(0xFF6D7B72),
    outlineVariant = Color(0xFFCCD6CF), scrim = Color.Black,
    surfaceBright = Color.White,
    surfaceDim = Color(0xFFDCDFDA),
    surfaceContainer = Color(0xFFEEF1EC),
    surfaceContainerHigh = Color(0xFFE8ECE7),
    surfaceContainerHighest = Color(0xFFE2E8E2),
    surfaceContainerLow = Color(0xFFFAFBF8),
    surfaceContainerLowest = Color.White,
)

/**
 * Mirrors the day scheme role by role; surfaceDim reuses the Night background, and the surface
 * containers get lighter from Lowest to Highest.
 */
private val NightColors = darkColorScheme(
    primary = Mint,
    onPrimary = Color(0xFF11392F),
    primaryContainer = Color(0xFF284B40),
    onPrimaryContainer = Color(0xFFC9EADD),
    inversePrimary = Pine,
    secondary = Color(0xFFBBCEC3),
    onSecondary = Color(0xFF223D34),
    secondaryContainer = Color(0xFF2D4038),
    onSecondaryContainer = Color(0xFFDEECE3),
    tertiary = Gold,
    onTertiary = Color(0xFF392900),
    tertiaryContainer = Color(0xFF574317),
    onTertiaryContainer = Color(0xFFFFE6B1),
    background = Night,
    onBackground = PaleInk,
    surface = Color(0xFF212825),
    onSurface = PaleInk,
    surfaceVariant = Color(0xFF303A35),
    onSurfaceVariant = Color(0xFFBAC7BE), surfaceTint = Mint,
    inverseSurface = Color(0xFFE9F0EA),
    inverseOnSurface = Color(0xFF252F2A), error = Color(0xFFFFB4A8),
    onError = Color(0xFF60160D),
    errorContainer = Color(0xFF6E2720),
    onErrorContainer = Color(0xFFFFDFD9), outline = Color(0xFF90A198),
    outlineVariant = Color(0xFF48584F), scrim = Color.Black,
    surfaceBright = Color(0xFF38443D),
    surfaceDim = Night,
    surfaceContainer = Color(0xFF242E28),
    surfaceContainerHigh = Color(0xFF2A352E),
    surfaceContainerHighest = Color(0xFF303D35),
    surfaceContainerLow = Color(0xFF1E2521),
    surfaceContainerLowest = Color(0xFF141916),
)

/**
 * Size and line height are whole sp values, e.g. textRole(26, 32, FontWeight.SemiBold) gives 26 sp
 * text on 32 sp lines; letter spacing is pinned to zero for every role.
 */
private fun textRole(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = FontFamily.SansSerif,
    letterSpacing = 0.sp,
    lineHeight = line.sp,
)

private val Heading = textRole(26, 32, FontWeight.SemiBold)
private val Section = textRole(18, 24, FontWeight.SemiBold)
private val Body = textRole(15, 22)
private val Caption = textRole(12, 17)
/**
 * Same size and line height as Body, only heavier; it backs labelLarge, the style Material buttons
 * use for their text.
 */
private val Control = Body.copy(fontWeight = FontWeight.Medium)

/**
 * All three headline slots share Heading and both large title slots share Section, so they render
 * identically; only titleSmall and labelMedium are new weights derived from existing roles.
 */
val LectoryTypography = Typography(
    headlineLarge = Heading,
    headlineMedium = Heading,
    headlineSmall = Heading,
    titleLarge = Section,
    titleMedium = Section,
    titleSmall = Control.copy(fontWeight = FontWeight.SemiBold),
    bodyLarge = Body,
    bodyMedium = Body,
    bodySmall = Caption,
    labelLarge = Control,
    labelMedium = Caption.copy(fontWeight = FontWeight.Medium),
    labelSmall = Caption,
)

/**
 * Only extraSmall differs at 6 dp; every larger size is 8 dp.
 */
val LectoryShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(8.dp),
)

/**
 * Each call returns the same shared scheme instance, not a new one.
 */
fun lightLectoryColors() = DayColors
fun darkLectoryColors() = NightColors

/**
 * The bar color setters are deprecated on newer Android versions, hence the suppression.
 */
@Suppress("DEPRECATION")
fun applyLectoryBars(window: Window, colors: ColorScheme, dark: Boolean) {
    window.statusBarColor = colors.background.toArgb()
    window.navigationBarColor = colors.background.toArgb()
    WindowCompat.getInsetsController(window, window.decorView).apply {
        // A light appearance draws dark icons, so with dark false the icons are dark over the
        // light background; the flag must agree with the scheme passed in, or icons take the bar's
        // own tone.
        isAppearanceLightStatusBars = !dark
        isAppearanceLightNavigationBars = !dark
    }
}

/**
 * The getter is composable and reads the current theme on each access; under LectoryTypography it
 * yields 18 sp on 24 sp lines, SemiBold, in a serif face.
 */
val LectureTitle: TextStyle
    @Composable get() = MaterialTheme.typography.titleMedium.copy(
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
    )

/**
 * Centered placeholder with an icon, a title, an optional description and up to two buttons; a
 * button appears only when both its label and its callback are non-null.
 */
@Composable
fun LectoryEmptyState(
    title: String,
    description: String? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryAction: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 23.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null content description makes the icon decorative, so accessibility services skip
        // it.
        Icon(
            painterResource(R.drawable.ic_news_notification), null, Modifier.size(42.dp),
            MaterialTheme.colorScheme.primary,
        )
        Text(title, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        description?.let {
            Text(
                it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        if (action != null && onAction != null)
            // Under LectoryShapes, shapes.small is an 8 dp rounded corner.
            Button(onAction, shape = MaterialTheme.shapes.small) {
                Text(action, textAlign = TextAlign.Center)
            }
        if (secondaryAction != null && onSecondaryAction != null)
            // Rendered as a text-only button below the primary one, so the second choice carries
            // less visual weight.
            TextButton(onSecondaryAction) { Text(secondaryAction, textAlign = TextAlign.Center) }
    }
}

/**
 * The app's own icon names for Material icons.
 */
object LectoryIcons {
    val More: ImageVector get() = Icons.Filled.MoreVert
}

/**
 * The content of a button: a drawable icon before its label.
 */
@Composable
fun LectoryActionRow(@DrawableRes icon: Int, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}
