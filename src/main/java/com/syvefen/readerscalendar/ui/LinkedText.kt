/*
 * Text whose links open in another app: either the whole text as one link to a given address, or
 * the web and e-mail addresses found in it.
 */
package com.syvefen.readerscalendar.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.Toast
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import com.syvefen.readerscalendar.R

/** A map search for [location]. */
internal fun placeUri(location: String): String = "geo:0,0?q=" + Uri.encode(location)

/** The web and e-mail addresses in [text], as Linkify finds them. */
internal fun links(text: String): List<Link> {
    val s = SpannableString(text)
    Linkify.addLinks(s, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
    return s.getSpans(0, s.length, URLSpan::class.java).map { Link(s.getSpanStart(it), s.getSpanEnd(it), it.url) }
}

/**
 * Themed text like [T] with underlined links: all of it to [uri] when given, otherwise the
 * addresses found in it. A link no app can open says so.
 */
@Composable
internal fun LinkedText(text: String, fontSize: TextUnit, uri: String? = null, lineHeightScale: Float = 1.25f) {
    val context = LocalContext.current
    val colors = LocalColors.current
    val typo = LocalTypo.current
    val found = remember(text, uri) { if (uri != null) listOf(Link(0, text.length, uri)) else links(text) }
    val open = remember(context) { LinkInteractionListener { openLink(context, (it as LinkAnnotation.Url).url) } }
    val annotated = buildAnnotatedString {
        append(text)
        val style = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))
        found.forEach { addLink(LinkAnnotation.Url(it.uri, style, open), it.start, it.end) }
    }
    BasicText(
        annotated,
        style = TextStyle(
            color = colors.fg,
            fontSize = fontSize,
            fontWeight = typo.weight,
            fontFamily = typo.family,
            textAlign = typo.textAlign,
            lineHeight = fontSize * lineHeightScale,
        ),
    )
}

/** Opens [uri] in whichever app takes it; without one, a short notice. */
private fun openLink(context: Context, uri: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.no_app_for_this, Toast.LENGTH_SHORT).show()
    }
}
