package ru.zentavex.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Аватар-эмодзи в круге; selected обводит его, isMe показывает крупно (свой профиль). */
@Composable
fun Avatar(icon: String, modifier: Modifier = Modifier, selected: Boolean = false, isMe: Boolean = false) = Surface(
    modifier.size(if (isMe) 76.dp else 48.dp),
    shape = CircleShape,
    color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
) {
    Box(contentAlignment = Alignment.Center) { Text(icon, fontSize = (if (isMe) 38 else 24).sp) }
}
