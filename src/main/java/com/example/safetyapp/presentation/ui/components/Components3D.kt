/*
 * Shared building blocks with a simple "3D" look used by the screens: a card with shadow, border and
 * a vertical gradient face, a gradient button, a round icon orb, a small pill badge and the footer
 * credit line. Colours come from the callers, usually a bright, a middle and a deep shade of one
 * palette family from Color.kt.
 */
package com.example.safetyapp.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.safetyapp.data.licensing.CommercialConfig
import com.example.safetyapp.presentation.ui.theme.CardBorderDark
import com.example.safetyapp.presentation.ui.theme.CardBorderLight
import com.example.safetyapp.presentation.ui.theme.CardDarkBottom
import com.example.safetyapp.presentation.ui.theme.CardDarkTop
import com.example.safetyapp.presentation.ui.theme.CardLightBottom
import com.example.safetyapp.presentation.ui.theme.CardLightTop
import com.example.safetyapp.presentation.ui.theme.TrustBlue
import com.example.safetyapp.presentation.ui.theme.TrustBlueDeep
import com.example.safetyapp.presentation.ui.theme.TrustBlueLight

/**
 * Cartão com sombra, borda e face em degradê vertical. Sem shadowColor a face segue a superfície
 * do tema (ou color, quando dado) e topColor aparece numa faixa no topo; com shadowColor o cartão
 * inteiro vai de topColor a shadowColor, com texto branco (o cartão vermelho do SOS).
 * Com onClick o cartão inteiro é clicável.
 */
@Composable
fun Card3D(
    modifier: Modifier = Modifier,
    topColor: Color = TrustBlueLight,
    shadowColor: Color? = null,
    borderColor: Color? = null,
    elevation: Dp = 8.dp,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val dark = isSystemInDarkTheme()
    val shape = RoundedCornerShape(22.dp)
    val face = when {
        shadowColor != null -> Brush.verticalGradient(listOf(topColor, shadowColor))
        color != null -> SolidColor(color)
        dark -> Brush.verticalGradient(listOf(CardDarkTop, CardDarkBottom))
        else -> Brush.verticalGradient(listOf(CardLightTop, CardLightBottom))
    }
    Column(
        modifier = modifier
            .shadow(elevation, shape, spotColor = shadowColor ?: topColor)
            .clip(shape)
            .background(face)
            .border(1.dp, borderColor ?: if (dark) CardBorderLight else CardBorderDark, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        if (shadowColor == null) {
            Box(Modifier.fillMaxWidth().height(4.dp).background(topColor))
        }
        CompositionLocalProvider(
            LocalContentColor provides if (shadowColor != null) Color.White else MaterialTheme.colorScheme.onSurface
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content
            )
        }
    }
}

/**
 * Botão com face em degradê: baseColor no topo, midTone no corpo e shadowColor na borda de baixo
 * e na sombra. contentColor pinta o ícone e o texto; desabilitado, o botão fica esmaecido.
 */
@Composable
fun Button3D(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    baseColor: Color = TrustBlueLight,
    midTone: Color = TrustBlue,
    shadowColor: Color = TrustBlueDeep,
    contentColor: Color = Color.White,
    height: Dp = 52.dp,
) {
    val shape = RoundedCornerShape(16.dp)
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.5f)
            .shadow(if (enabled) 6.dp else 0.dp, shape, spotColor = shadowColor)
            .background(
                Brush.verticalGradient(0f to baseColor, 0.85f to midTone, 1f to shadowColor),
                shape
            ),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = contentColor,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = contentColor
        ),
        contentPadding = PaddingValues(horizontal = 16.dp)
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Esfera redonda com degradê diagonal de baseColor a midTone e o ícone branco no centro.
 */
@Composable
fun OrbIcon3D(
    icon: ImageVector,
    baseColor: Color,
    midTone: Color,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    contentDescription: String? = null,
) {
    Box(
        modifier = modifier
            .size(size)
            .shadow(6.dp, CircleShape, spotColor = midTone)
            .background(Brush.linearGradient(listOf(baseColor, midTone)), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = contentDescription, tint = Color.White, modifier = Modifier.size(iconSize))
    }
}

/**
 * Etiqueta em forma de pílula, na cor dada, com texto branco e um ícone opcional à esquerda.
 */
@Composable
fun Badge3D(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .shadow(3.dp, shape, spotColor = color)
            .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0.8f))), shape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * Linha de crédito no fim das telas roladas, com o endereço da loja de CommercialConfig.
 */
@Composable
fun AnunciaCertoFooter(modifier: Modifier = Modifier) {
    Text(
        text = "Desenvolvido por AnunciaCerto • ${CommercialConfig.SITE_FOOTER}",
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Color(0xFF94A3B8),
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center
    )
}
