/*
 * Shows a four-step guide as a horizontal pager of images, with a dot indicator above it and a
 * title that follows the current page. The pager state drives both the indicator and, through a
 * snapshot-flow collector, the pageIndex state that picks the title passed to GuideAppBar.
 * ConstraintLayout pins the indicator card to the top centre and stretches the pager area from
 * below it to the bottom.
 */
@file:OptIn(com.google.accompanist.pager.ExperimentalPagerApi::class)

package com.talsano.shortcut.compose.ui.page.help

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.pager.rememberPagerState
import com.talsano.shortcut.compose.ui.widgets.GuideAppBar

@Composable
fun GuideIconPage(navigationClick: (() -> Unit)? = null) {
    // Titles and images pair up by index, and both lists need the same length: the pager count
    // comes from titles.size, but each page reads imgs[page], so a shorter imgs list would throw
    // on the last pages.
    val titles = listOf(
        com.magicwidget.themepack.iconchanger.allfree.R.string.guide_1,
        com.magicwidget.themepack.iconchanger.allfree.R.string.guide_2,
        com.magicwidget.themepack.iconchanger.allfree.R.string.guide_3,
        com.magicwidget.themepack.iconchanger.allfree.R.string.guide_4,
    )
    val imgs = listOf(
        com.magicwidget.themepack.iconchanger.allfree.R.drawable.img_guide_1,
        com.magicwidget.themepack.iconchanger.allfree.R.drawable.img_guide_2,
        com.magicwidget.themepack.iconchanger.allfree.R.drawable.img_guide_3,
        com.magicwidget.themepack.iconchanger.allfree.R.drawable.img_guide_4,
    )
    // Holds the index of the title being shown. It starts at 0, so the first title appears before
    // the pager reports a page.
    var pageIndex by remember { mutableStateOf(0) }
    val pagerState = rememberPagerState()
    // Keep the shown title in sync with the current pager page
    LaunchedEffect(key1 = pagerState) {
        // snapshotFlow emits only when currentPage actually changes. For example, swiping from
        // page 0 to page 1 sets pageIndex to 1, and the next recomposition shows titles[1]. The
        // effect is keyed on pagerState, so the collector restarts only if that state object is
        // replaced.
        snapshotFlow {
            pagerState.currentPage
        }.collect {
            pageIndex = it
        }
    }

    // These reference names must match the layoutId strings on the children below. A child whose
    // id has no match gets no constraints.
    val constraintSet = ConstraintSet {
        val indicator = createRefFor("pagerIndicator")
        val viewPager = createRefFor("viewPager")

        constrain(indicator) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)

            top.linkTo(parent.top)
        }

        constrain(viewPager) {
            // Hanging the pager from the indicator's bottom keeps the guide content from sliding
            // under the indicator card.
            top.linkTo(indicator.bottom)
            bottom.linkTo(parent.bottom)

            end.linkTo(parent.end)
            start.linkTo(parent.start)
        }
    }

    ConstraintLayout(
        constraintSet = constraintSet,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
    ) {
        GuideAppBar(
            titles[pageIndex],
            Modifier
                .layoutId("viewPager")
                .padding(top = 20.dp),
            navigationClick = { navigationClick?.invoke() }) {
            HorizontalPager(
                count = titles.size,
                state = pagerState
            ) { page ->
                Image(
                    painterResource(id = imgs[page]),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 18.dp)
                        .fillMaxSize()
                )
            }
        }

        // The bottom corner radius equals the 12 dp height, so the card reads as a tab hanging
        // from the top edge.
        Card(
            modifier = Modifier
                .layoutId("pagerIndicator")
                .width(110.dp)
                .height(12.dp),
            shape = RoundedCornerShape(
                topStart = 0.dp,
                topEnd = 0.dp,
                bottomEnd = 12.dp,
                bottomStart = 12.dp
            ),
            elevation = 5.dp,
        ) {
            // Centres the indicator dots inside the fixed 110 dp card.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                HorizontalPagerIndicator(
                    pagerState = pagerState,
                    spacing = 12.dp,
                )
            }
        }
    }
}

@Preview
@Composable
private fun PreviewGuideIconPage() {
    MaterialTheme {
        // Called with the default null callback, so the navigation click does nothing in the
        // preview.
        GuideIconPage()
    }
}
