/*
 * Supplies the text "Save" as row-scoped content, such as a button label, padded by 12 dp and set
 * at 20 sp.
 */
package com.jalnotor.widget.values.widget.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val WidgetConfigButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Save",
        Modifier.padding(12.dp),
        fontSize = 20.sp
    )
}
