/*
 * A rating dialog whose visibility belongs to the caller through a MutableState flag. The caller
 * sets the flag to true to show it, and the composable writes false itself. The star count is
 * state local to this composition and starts at zero. The submit button stays grey and ignores
 * taps until at least one star has been chosen, so a zero-star rating can never be submitted.
 */
package com.talsano.shortcut.compose.ui.widgets

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.common.utils.SystemUtils

/**
 * Asks for a rating while showDialog is true: five stars and a button. Four or five stars open the
 * app's store page; fewer just thank the user. Any choice, or a dismiss, sets showDialog to false.
 */
@Composable
fun RateDialog(showDialog: MutableState<Boolean>) {
    // The early return comes before remember, so the star count leaves the composition while the
    // dialog is hidden and starts again at 0 each time it reopens.
    if (!showDialog.value) return
    val context = LocalContext.current
    // 0 means no star chosen yet; taps set it to a value from 1 to 5.
    var stars by remember { mutableStateOf(0) }
    // A back press or a tap outside the card only closes the dialog; no rating action runs.
    Dialog(onDismissRequest = { showDialog.value = false }) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(id = R.string.rate_title),
                color = Color(0xFF262626),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(id = R.string.rate_content),
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF5A5A5A),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Row(modifier = Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center) {
                // Star i is filled when i is at most stars. With stars = 3, stars 1 to 3 show as
                // filled and 4 to 5 as outlined. Tapping the star already chosen sets the same
                // value again, so a choice can be changed but not cleared back to 0.
                for (i in 1..5) {
                    Text(
                        text = if (i <= stars) "\u2605" else "\u2606",
                        modifier = Modifier
                            .clickable { stars = i }
                            .padding(4.dp),
                        color = Color(0xFFFFA000),
                        fontSize = 32.sp,
                    )
                }
            }
            // The button's colour and its clickable state both test stars > 0, so the grey look
            // and the disabled tap always agree.
            Text(
                text = stringResource(id = R.string.rate_submit),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(100))
                    .background(if (stars > 0) Color(0xFF262626) else Color(0xFFBDBDBD))
                    .clickable(enabled = stars > 0) {
                        // The dialog closes before the store page or the toast, so it is gone
                        // whichever branch runs.
                        showDialog.value = false
                        // The split falls at 4: ratings 4 and 5 go to the store page, and ratings
                        // 1 to 3 only get the thank-you toast.
                        if (stars >= 4) {
                            // The store URL is built from this app's own package name at run time,
                            // so it follows whatever package the build uses.
                            SystemUtils.openPlayStore(
                                context, "https://play.google.com/store/apps/details?id=" + context.packageName
                            )
                        } else {
                            Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .padding(vertical = 11.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
