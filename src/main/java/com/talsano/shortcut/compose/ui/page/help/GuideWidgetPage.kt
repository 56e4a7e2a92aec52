/*
 * Shows a help screen on adding a widget, as a horizontal pager of one or two step-by-step guides
 * under an app bar. When itemCount is 2, GuideWidgetPage adds a pill-shaped two-button selector
 * above the pager. The selector and the pager share pageIndex: a snapshotFlow collector copies the
 * pager's current page into it, and a tap sets it and animates the pager. Each page calls
 * methodPage, which builds a list of GuideWidget entries and draws each one through title,
 * description, imageWidget or desktopButton according to its type. Only page 0 passes gotoDesktop
 * along, and a non-null value selects the list that contains the button.
 */
@file:OptIn(com.google.accompanist.pager.ExperimentalPagerApi::class)

package com.talsano.shortcut.compose.ui.page.help

import android.graphics.Typeface
import android.text.TextUtils
import androidx.annotation.StringRes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.talsano.shortcut.compose.ui.model.GuideWidget
import com.talsano.shortcut.compose.ui.widgets.BaseAppBar
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.launch

/**
 * itemCount sets the pager's page count and whether the selector appears. With 2, the selector is
 * drawn and the pager is pushed down 30.dp. With any other value the pager starts at the top with
 * no selector. Page indexes past 1 match no branch in the pager's when, so they render nothing.
 */
@Composable
fun GuideWidgetPage(navigationClick: (() -> Unit)? = null,
                    gotoDesktop:(() ->Unit)? = null,
                    itemCount:Int = 2){
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState()
    // Holds the highlighted selector index. It is read inside the LazyRow items, so a change
    // recolors both buttons.
    val pageIndex = remember {
        mutableStateOf(0)
    }
    // Keyed on pagerState, so the collector starts once and keeps running while pagerState stays
    // the same. Swiping the pager therefore moves the selector highlight as well.
    LaunchedEffect(pagerState){
        snapshotFlow { pagerState.currentPage }.collect{__current->
            pageIndex.value = __current
        }
    }
    BaseAppBar(titleResId = R.string.how_to_get_a_widget, navigationClick = { navigationClick?.invoke() }){
        // The if is an expression: it emits the Surface, and its value is the trailing 30.dp. The
        // else branch gives 0.dp, so __offset is the pager's top padding either way.
        val __offset = if (itemCount == 2) {
            //ability to select method
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentSize(),
                shape = RoundedCornerShape(100),
                color = Color.White,
                border = BorderStroke(1.dp, Color.Black),
            ){
                // 232.dp is exactly two 116.dp items, so the two halves fill the row with no gap
                // or scrolling.
                LazyRow(modifier = Modifier
                    .width(232.dp)
                    .height(25.dp)){
                    items(2){ index ->
                        val title = stringResource(id = if(index == 0) R.string.first_method else R.string.second_method)
                        val backgroundColor = if(index == pageIndex.value) Color.Black else Color.White
                        // Rounds only the outer side of each half. The left and right halves
                        // together form one pill inside the rounded Surface.
                        val shape = if(index == 0) RoundedCornerShape(topStart = 100.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 100.dp)
                        else RoundedCornerShape(topStart = 0.dp,topEnd = 100.dp, bottomEnd = 100.dp,bottomStart = 0.dp)
                        Text(
                            text = title,
                            modifier = Modifier
                                .width(116.dp)
                                .clickable {
                                    // Setting the index before the scroll starts moves the
                                    // highlight at tap time. It does not wait for the pager's
                                    // currentPage to change, and the collector later writes the
                                    // same value.
                                    pageIndex.value = index
                                    scope.launch {
                                        pagerState.animateScrollToPage(index)
                                    }
                                }
                                .background(
                                    color = backgroundColor,
                                    shape = shape
                                )
                                .fillMaxHeight()
                                .wrapContentHeight(),
                            color = if(index == pageIndex.value)Color.White else Color.Black,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            30.dp//top offset of the pager while the method selector is shown
        }
        else 0.dp

        HorizontalPager(
            count = itemCount,
            modifier = Modifier
                .fillMaxSize()
                .padding(top = __offset, start = 0.dp, bottom = 0.dp, end = 0.dp),
            state = pagerState
        ){ page ->
            when(page){
                // Page 1 always gets the null default, so it always shows the four-image list with
                // no button. Page 0 shows the button list only when the caller supplied
                // gotoDesktop.
                0 -> methodPage(gotoDesktop)
                1 -> methodPage()
            }
        }
    }
}
/**
 * A null gotoDesktop selects the plain four-step list. A non-null one selects the list with two
 * images in step 1 and a button in step 2.
 */
@Composable
fun methodPage(gotoDesktop: (() ->Unit)? = null){
    // Rebuilt on every recomposition of methodPage rather than remembered. Entry order is display
    // order.
    val mList = arrayListOf<GuideWidget>()
    if(gotoDesktop == null){
        // The third argument is the format argument that title inserts into R.string.step, so "1"
        // through "4" number the steps.
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"1"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.choose_widget))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.step1))
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"2"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.swipe_left_right))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.step2))
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"3"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.click_add))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.step3))
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"4"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.go_back_home))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.step4))
    }
    else{
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"1"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.step1_content))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.method1_step1))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.method1_step1_two))
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"2"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.step2_content))
        // Carries no resource id; the render loop turns it into desktopButton using this
        // function's gotoDesktop.
        mList.add(GuideWidget(GuideWidget.TYPE_BTN))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.method1_step2))
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"3"))
        // stringResource is legal here because methodPage is itself composable. The app name
        // becomes the format argument of step3_content.
        mList.add(GuideWidget(GuideWidget.TYPE_DES, R.string.step3_content, stringResource(id = R.string.app_name)))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.method1_step3))
        mList.add(GuideWidget(GuideWidget.TYPE_TITLE,R.string.step,"4"))
        mList.add(GuideWidget(GuideWidget.TYPE_DES,R.string.step4_content))
        mList.add(GuideWidget(GuideWidget.TYPE_IMG,R.drawable.method1_step4))
    }

    LazyColumn(modifier = Modifier
        .padding(top = 5.dp)
        .fillMaxSize()){
        items(mList.size){
            val guide = mList[it]
            // Only these four types are handled; any other type draws nothing. A title entry with
            // null formatArgs is also skipped, because title needs a non-null String.
            when(guide.type){
                GuideWidget.TYPE_DES-> description(resId = guide.resId, formatArgs = guide.formatArgs)
                GuideWidget.TYPE_IMG-> imageWidget(resId = guide.resId)
                GuideWidget.TYPE_BTN-> desktopButton(gotoDesktop = gotoDesktop)
                GuideWidget.TYPE_TITLE->{
                    val formatArgs = guide.formatArgs
                    if(formatArgs != null){
                        title(resId = guide.resId, formatArgs = formatArgs)
                    }
                }
            }
        }
    }
}
/**
 * Formats resId with the single argument; for example R.string.step with "2" yields that string's
 * step-2 text. The text is capped at two lines and then ellipsized.
 */
@Composable
fun title(@StringRes resId: Int, formatArgs: String){
    Box(modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight(),contentAlignment = Alignment.Center){
        Text(text = stringResource(id = resId,formatArgs), modifier = Modifier
            .padding(top = 15.dp)
            .wrapContentWidth()
            .wrapContentHeight(),color = Color.Black, fontSize = 17.sp,fontFamily = FontFamily(Typeface.create("sans-serif-medium",Typeface.NORMAL)),overflow = TextOverflow.Ellipsis,maxLines = 2)
    }
}
@Composable
fun imageWidget(resId: Int){
    Box(modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight(), contentAlignment = Alignment.Center){
        // Decorative image with no content description. FillWidth scales it to the width left
        // after the 50.dp side padding, keeping its aspect ratio for the height.
        Image(painter = painterResource(id = resId), contentDescription = null,modifier = Modifier
            .padding(start = 50.dp, top = 10.dp, end = 50.dp)
            .fillMaxWidth()
            .wrapContentHeight(),contentScale = ContentScale.FillWidth)
    }
}

@Composable
fun description(@StringRes resId: Int, formatArgs: String? = null){
    // TextUtils.isEmpty is true for both null and "", so both fall back to the unformatted string.
    // The !! is reached only after null has been ruled out.
    val __content = if(!TextUtils.isEmpty(formatArgs))stringResource(id = resId,formatArgs!!)
        else stringResource(id = resId)
    Box(modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight(),contentAlignment = Alignment.Center){
        Text(text = __content, modifier = Modifier
            .padding(top = 10.dp, start = 46.dp, end = 46.dp)
            .wrapContentWidth()
            .wrapContentHeight(),color = Color.Black,fontSize = 14.sp)
    }
}
@Composable
fun desktopButton(gotoDesktop: (() ->Unit)?){
    // The scale runs from 1 to 1.03 over 300 ms and then back again, because the repeat mode is
    // Reverse. One full pulse therefore takes 600 ms.
    val infiniteTransition = rememberInfiniteTransition()
    val scale  = infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            animation = tween(300),
            repeatMode = RepeatMode.Reverse
        )
    )
    // Paired with indication = null below, the tap registers without any ripple or press
    // highlight.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    Box(modifier = Modifier
        .clickable(interactionSource = interactionSource, indication = null) {
            gotoDesktop?.invoke()
        }
        .fillMaxWidth()
        .wrapContentHeight()
        .scale(scale.value)
        .padding(start = 28.dp, top = 15.dp, end = 28.dp, bottom = 5.dp)
        .clip(RoundedCornerShape(100))
        .background(Color.Black),contentAlignment = Alignment.Center){
        Text(text = stringResource(id = R.string.get_a_widget), modifier = Modifier
            .wrapContentWidth()
            .padding(vertical = 11.dp, horizontal = 0.dp),color = Color.White,fontSize = 16.sp,fontWeight = FontWeight.Black,overflow = TextOverflow.Ellipsis,maxLines = 2)
    }
}
/**
 * The preview uses the defaults: itemCount 2 and gotoDesktop null. Both pages therefore show the
 * same four-image list, and no button appears.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewGuideWidgetPage(){
    MaterialTheme(){
        GuideWidgetPage()
    }
}
