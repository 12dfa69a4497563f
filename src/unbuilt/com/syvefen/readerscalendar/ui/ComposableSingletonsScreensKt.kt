/*
 * Exposes the item-content lambda held by ComposableSingletonsScreensKt1.content under the name
 * lambda_1.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsScreensKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = ComposableSingletonsScreensKt1.content
}
