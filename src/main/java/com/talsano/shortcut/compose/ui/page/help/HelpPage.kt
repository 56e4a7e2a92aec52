/*
 * Shows a help screen: a list of tappable rounded rows under an app bar titled with the help
 * string. HelpPage puts the app bar around a lazy column and builds one helpItem per entry of
 * settings, by index. Each row shows the entry's string resource with a trailing arrow icon and
 * runs the entry's action when tapped. The preview feeds two entries with empty actions.
 */
package com.talsano.shortcut.compose.ui.page.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsano.shortcut.app.setting.Settings as Settings2
import com.talsano.shortcut.compose.ui.widgets.BaseAppBar
import com.magicwidget.themepack.iconchanger.allfree.R

@Composable
fun HelpPage(settings: List<Settings2>, navigationClick: (() -> Unit)? = null){
    // The app bar always gets a non-null lambda, so when navigationClick is null, tapping
    // navigation does nothing.
    BaseAppBar(
        titleResId = R.string.help,
        navigationClick = {
            navigationClick?.invoke()
        }
    ){
        LazyColumn(
            modifier = Modifier.padding(18.dp, 16.dp, 18.dp, 0.dp)
        ){
            items(settings.size){
                helpItem(settings[it])
            }
        }
    }
}

@Composable
fun helpItem(item: Settings2){
    // Remembered so the same interaction source survives recomposition; with indication = null a
    // tap shows no ripple.
    val mis = remember {
        MutableInteractionSource()
    }
    // Modifier order matters: clickable comes before the bottom padding, so the 12dp gap under
    // each row also fires the action. Clip and background come after the padding, so only the
    // inset area is painted. RoundedCornerShape(100) is percent, giving fully rounded ends.
    val modifier = Modifier
        .clickable(
            interactionSource = mis,
            indication = null
        ) {
            // The action is nullable, and a null action leaves the row inert.
            item.action?.invoke()
        }
        .fillMaxWidth()
        .wrapContentHeight()
        .padding(0.dp, 0.dp, 0.dp, 12.dp)
        .clip(RoundedCornerShape(100))
        .background(Color.White)

    Box(modifier = modifier, contentAlignment = Alignment.CenterEnd) {
        // The 45dp end padding leaves room for the icon, which takes 25dp of end padding plus 10dp
        // of width, 35dp in all, so a 10dp gap remains.
        Text(
            text = stringResource(item.resID),
            modifier = Modifier
                .padding(20.dp, 15.dp, 45.dp, 15.dp)
                .fillMaxWidth(),
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF5A5A5A)
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_item_more),
            modifier = Modifier
                .padding(end = 25.dp)
                .size(10.dp),
            contentDescription = null
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewHelpPage(){
    val list = listOf(
        Settings2(R.string.how_to_get_app_icons){},
        Settings2(R.string.how_to_get_widgets){},
    )
    MaterialTheme {
        HelpPage(settings = list)
    }
}
