/*
 * Sets up the app's look: two variable-font families, a Material 3 typography built on them, a
 * card shape, a tinted backdrop, a raised-card modifier and a gradient pill button. The typography
 * starts from Material's default sizes and swaps only the font settings: display, headline and
 * titleLarge roles use the serif, and the smaller roles use the sans. The composables read
 * MaterialTheme.colorScheme and isSystemInDarkTheme while composing, so their tints follow
 * whatever scheme encloses them. Both raised and GlowButton draw the shadow first, then the shaped
 * background, then clip.
 */
package com.peltara.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Playfair serif family (with italics) and Nunito sans family, as variable fonts. */
val Serif = FontFamily(
    Font(R.font.playfair, weight = FontWeight.W400, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.playfair, weight = FontWeight.W500, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.playfair, weight = FontWeight.W600, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.playfair, weight = FontWeight.W700, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.playfair_italic, weight = FontWeight.W400, style = FontStyle.Italic, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.playfair_italic, weight = FontWeight.W600, style = FontStyle.Italic, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
)

/**
 * Each entry points at the same font file, and its wght axis setting matches the declared
 * FontWeight, so a request for W700 renders the file at axis value 700.
 */
val Sans = FontFamily(
    Font(R.font.nunito, weight = FontWeight.W400, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.nunito, weight = FontWeight.W500, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.nunito, weight = FontWeight.W600, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.nunito, weight = FontWeight.W700, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.nunito, weight = FontWeight.W800, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

/**
 * Only family, weight and (for serif roles) letter spacing change, so each role keeps its default
 * size and line height. For example, titleMedium becomes Sans at weight 700 and headlineSmall
 * becomes Serif at 600.
 */
val LookOutType = run {
    // Material's default Typography is the source of every role's size metrics.
    val base = Typography()
    Typography(
        displayLarge = base.displayLarge.withSerif(),
        displayMedium = base.displayMedium.withSerif(),
        displaySmall = base.displaySmall.withSerif(),
        headlineLarge = base.headlineLarge.withSerif(),
        headlineMedium = base.headlineMedium.withSerif(),
        headlineSmall = base.headlineSmall.withSerif(),
        titleLarge = base.titleLarge.withSerif(),
        titleMedium = base.titleMedium.withSans(700),
        titleSmall = base.titleSmall.withSans(700),
        bodyLarge = base.bodyLarge.withSans(500),
        bodyMedium = base.bodyMedium.withSans(500),
        bodySmall = base.bodySmall.withSans(500),
        labelLarge = base.labelLarge.withSans(700),
        labelMedium = base.labelMedium.withSans(700),
        labelSmall = base.labelSmall.withSans(700),
    )
}

/**
 * Defaults to weight 600, which Serif declares. It zeroes letter spacing, replacing whatever
 * tracking the default role had.
 */
private fun TextStyle.withSerif(w: Int = 600) = copy(fontFamily = Serif, fontWeight = FontWeight(w), letterSpacing = 0.sp)
/**
 * Unlike withSerif, this keeps the default role's letter spacing.
 */
private fun TextStyle.withSans(w: Int) = copy(fontFamily = Sans, fontWeight = FontWeight(w))

/** Rounded card corners (radius 24). */
val CardShape = RoundedCornerShape(24.dp)

/**
 * Theme-tinted backdrop: a vertical gradient from a light or dark wash into the
 * background color, with two soft accent blobs drawn behind the content.
 */
@Composable
fun Backdrop(content: @Composable BoxScope.() -> Unit) {
    // Read during composition, so switching the system theme recomposes with the other wash color
    // and blob alpha.
    val dark = isSystemInDarkTheme()
    val cs = MaterialTheme.colorScheme
    val accent = cs.primary
    // Blob alpha is 0.16 in dark mode and 0.13 in light. The second blob scales it by 0.7, giving
    // 0.112 or 0.091.
    val aTop = accent.copy(alpha = if (dark) 0.16f else 0.13f)
    // The gradient has three evenly spaced stops: the wash, then the background twice. The wash
    // fades out over the top half, and the bottom half is plain background.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(if (dark) Color(0xFF221519) else Color(0xFFFFEEF2), cs.background, cs.background),
                ),
            )
            .drawBehind {
                // Two off-center blobs: top right and lower left.
                drawCircle(
                    brush = Brush.radialGradient(listOf(aTop, Color.Transparent), radius = size.width * 0.8f, center = Offset(size.width * 0.9f, 0f)),
                    radius = size.width * 0.8f, center = Offset(size.width * 0.9f, 0f),
                )
                // Each brush uses the same center and radius as its circle, so the color fades to
                // transparent exactly at the rim. For a 400-wide box, this blob has radius 280 and
                // sits on the left edge at 70% of the height. The first blob has radius 320,
                // centered at x 360 on the top edge.
                drawCircle(
                    brush = Brush.radialGradient(listOf(aTop.copy(alpha = aTop.alpha * 0.7f), Color.Transparent), radius = size.width * 0.7f, center = Offset(0f, size.height * 0.7f)),
                    radius = size.width * 0.7f, center = Offset(0f, size.height * 0.7f),
                )
            },
        content = content,
    )
}

/**
 * Raised card: a shadow tinted with the theme accent, then a filled background
 * clipped to the shape. Color, corner, and elevation are independently overridable.
 */
@Composable
fun Modifier.raised(
    color: Color = MaterialTheme.colorScheme.surface,
    shape: Shape = CardShape,
    elevation: Int = 10,
): Modifier {
    // The shadow tint is more opaque in dark mode (0.5 versus 0.28) so it still shows against dark
    // surfaces.
    val tint = MaterialTheme.colorScheme.primary.copy(alpha = if (isSystemInDarkTheme()) 0.5f else 0.28f)
    // The shadow comes before the clip so it is not cut off. The clip comes last so the content
    // drawn inside stays within the shape.
    return this
        .shadow(elevation.dp, shape, ambientColor = tint, spotColor = tint)
        .background(color, shape)
        .clip(shape)
}

/**
 * Pill button with a horizontal gradient and an accent-tinted glow while
 * enabled; disabled it is faded and has no glow. Content is centered.
 */
@Composable
fun GlowButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // 50 is a percentage of the size, so both ends are full semicircles.
    val shape = RoundedCornerShape(50)
    // The gradient colors are fixed, while the glow uses the theme primary. The ripple from
    // clickable is bounded by the pill because clip comes before it. Padding sits inside, so the
    // content is inset 24dp from each end. When disabled, the shadow is 0dp and the button is
    // drawn at 45% alpha.
    Box(
        modifier
            .height(58.dp)
            .shadow(if (enabled) 16.dp else 0.dp, shape, ambientColor = cs.primary, spotColor = cs.primary)
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                Brush.horizontalGradient(listOf(Color(0xFFD9577F), Color(0xFFB4436C), Color(0xFF8E2F55))),
                shape,
            )
            .clip(shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The Row is centered in the Box as a group, and its children are laid out from the start
        // in order.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Text inside the content picks up white and titleMedium unless it sets its own color
            // or style.
            CompositionLocalProvider(
                LocalContentColor provides Color.White,
                LocalTextStyle provides MaterialTheme.typography.titleMedium,
            ) { content() }
        }
    }
}
