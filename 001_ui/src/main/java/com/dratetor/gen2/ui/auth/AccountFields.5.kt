package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Terms agreement: a checkbox with a line of linked text and an optional error.
@Composable
fun TermsAgreement(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    error: String?,
    founder: Boolean,
    onLegal: (String?) -> Unit,
) {
    val tk = LocalAppTheme.current.tokens
    val linkStyle = TextLinkStyles(SpanStyle(color = tk.primaryLight, fontWeight = FontWeight.SemiBold))
    // Remembered against onLegal so each recomposition reuses the same listeners, which are
    // rebuilt only when a different callback is passed in.
    val openTerms = remember(onLegal) { LinkInteractionListener { onLegal("terms") } }
    val openPrivacy = remember(onLegal) { LinkInteractionListener { onLegal("privacy") } }
    // A null key opens the list of all legal documents.
    val openAll = remember(onLegal) { LinkInteractionListener { onLegal(null) } }
    val agreement = buildAnnotatedString {
        append("I agree to the ")
        withLink(LinkAnnotation.Clickable("terms", linkStyle, openTerms)) {
            append("Terms and Conditions")
        }
        append(", including the limits on liability")
        append(if (founder) ", for myself and for the business I am signing up," else ",")
        append(" and I have read the ")
        withLink(LinkAnnotation.Clickable("privacy", linkStyle, openPrivacy)) {
            append("Privacy Statement")
        }
        append(". See all ")
        withLink(LinkAnnotation.Clickable("legal", linkStyle, openAll)) {
            append("legal documents")
        }
        append(".")
    }
    Column {
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = checked,
                onCheckedChange = onChange,
                modifier = Modifier.semantics { role = Role.Checkbox },
            )
            // The Row aligns children to the top, so the 12.dp top padding lowers the text toward
            // the checkbox; weight(1f) makes it wrap within the width left beside the checkbox.
            Text(
                agreement,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 12.dp).weight(1f),
            )
        }
        // The error line is shown only when error is non-null.
        error?.let {
            Text(it, color = tk.error, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp))
        }
    }
}
