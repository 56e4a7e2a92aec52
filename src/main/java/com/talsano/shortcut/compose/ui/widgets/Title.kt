/*
 * Builds screen scaffolds whose top bar centres a title across the full width, with an optional
 * navigation icon at the start and an actions row at the end. BaseAppBar and GuideAppBar are
 * fixed-style wrappers. Each supplies a string-resource title, a 17dp back or close icon that
 * forwards taps to navigationClick, a background colour and a minimum bar height, then delegates
 * to TopAppBarCenter. TopAppBarCenter places the slots in a ConstraintLayout keyed by layout ids.
 * It hands the screen body to Scaffold, which passes content the padding needed to clear the bar.
 */
package com.talsano.shortcut.compose.ui.widgets

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.primarySurface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Light variant with a dark grey title on a near-white bar at least 48dp tall, a back icon and no
 * actions.
 */
@Composable
fun BaseAppBar(@StringRes titleResId: Int, navigationClick: (() -> Unit)? = null, content: @Composable (paddingValues: PaddingValues) -> Unit) {
    TopAppBarCenter(title = {
        Text(stringResource(id = titleResId), color = Color(0xFF262626))
    }, Modifier.defaultMinSize(minHeight = 48.dp), navigationIcon = {
        val modifier = Modifier
            .size(17.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // With ?. a null navigationClick makes the tap a no-op, and indication = null
                // means the tap shows no ripple.
                navigationClick?.invoke()
            }
        Icon(
            painterResource(id = R.drawable.ic_back), null,
            modifier,
        )
    },
        backgroundColor = Color(0xFFFAFAFA),
        actions = {},
        content = content)
}

/**
 * Dark variant with a white title and white close icon on black, at least 58dp tall; the caller's
 * modifier is extended with that minimum height and reaches the bar's outer layout through
 * TopAppBarCenter.
 */
@Composable
fun GuideAppBar(@StringRes titleResId: Int, modifier: Modifier = Modifier, navigationClick: (() -> Unit)? = null, content: @Composable (paddingValues: PaddingValues) -> Unit) {
    TopAppBarCenter(title = {
        Text(stringResource(id = titleResId), color = Color.White, textAlign = TextAlign.Center)
    }, modifier.defaultMinSize(minHeight = 58.dp), navigationIcon = {
        val modifier = Modifier
            .size(17.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Tap handling matches BaseAppBar, with no ripple and a null callback ignored.
                navigationClick?.invoke()
            }
        Icon(
            painterResource(id = R.drawable.ic_close), null,
            modifier,
            tint = Color.White,
        )
    },
        backgroundColor = Color.Black,
        actions = {},
        content = content)
}

/**
 * backgroundColor colours both the bar and the Scaffold body; modifier is applied after
 * fillMaxWidth and background, so callers can add height but the bar still fills the width.
 */
@Composable
fun TopAppBarCenter(title: @Composable () -> Unit, modifier: Modifier = Modifier, navigationIcon: (@Composable () -> Unit)? = null, backgroundColor: Color = MaterialTheme.colors.primarySurface, actions: @Composable RowScope.() -> Unit = {}, content: @Composable (PaddingValues) -> Unit) {
    Scaffold(topBar = {
        // Title spans the full width and is centered; the navigation icon sits at the start, actions at the end
        ConstraintLayout(ConstraintSet {
            // These ids must match the layoutId strings on the children below, or that child gets
            // no constraints.
            val title = createRefFor("title")
            val navigationIcon = createRefFor("navigationIcon")
            val actions = createRefFor("actions")
            constrain(title) {
                start.linkTo(parent.start)
                end.linkTo(parent.end)
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
            }
            // With no horizontal link the icon falls to the layout's start edge and is only
            // centred vertically.
            constrain(navigationIcon) {
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
            }
            constrain(actions) {
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                end.linkTo(parent.end)
            }
        },
            Modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .then(modifier)) {
            // The 43dp side padding keeps the centred title clear of the icon, which in both
            // wrappers reaches 37dp from the start: 20dp padding plus a 17dp icon.
            val titleModifier = Modifier
                .layoutId("title")
                .padding(horizontal = 43.dp)
            Box(titleModifier) {
                // Title text defaults to h6 typography unless the title lambda sets its own style.
                ProvideTextStyle(value = MaterialTheme.typography.h6) {
                    CompositionLocalProvider(content = title)
                }
            }
            if (navigationIcon != null) {
                val navigationIconModifier = Modifier
                    .layoutId("navigationIcon")
                    .padding(start = 20.dp)
                    .clickable {}
                Box(navigationIconModifier) {
                    CompositionLocalProvider(content = navigationIcon)
                }
            }
            val actionsModifier = Modifier
                .layoutId("actions")
                .padding(end = 20.dp)
            // Actions run left to right and align to the row's top, while the row itself is
            // centred vertically by its constraints.
            Row(
                actionsModifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                actions()
            }
        }
    }, backgroundColor = backgroundColor, content = content)
}
