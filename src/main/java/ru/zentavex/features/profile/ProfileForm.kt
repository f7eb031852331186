/*
 * Shows a centred, scrollable form for choosing a display name and an avatar index, then passes
 * both to save. Both start from the given profile, or from an empty name and index 0 when it is
 * null. They are held in saveable state, so they survive recreation. The preview, the grid and the
 * save call all use the same integer index into avatars.
 */
package ru.zentavex.features.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zentavex.core.protocol.Profile
import ru.zentavex.ui.components.Avatar
import ru.zentavex.ui.components.ScreenHeading

@Composable
fun ProfileForm(profile: Profile?, modifier: Modifier, save: (String, Int) -> Unit) {
    // These initial values are read only once, so a profile arriving later does not overwrite what
    // the user has typed or picked.
    var name by rememberSaveable { mutableStateOf(profile?.name.orEmpty()) }; var avatar by rememberSaveable { mutableIntStateOf(profile?.avatar ?: 0) }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) { Column(Modifier.widthIn(max = 480.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement=Arrangement.spacedBy(20.dp)) {
        // A null profile means first setup, which gets a greeting heading instead of the profile
        // heading.
        Avatar(avatars[avatar],isMe=true); ScreenHeading(if(profile==null)"Познакомимся?" else "Ваш профиль","Имя и аватар увидит собеседник после подключения.")
        // An edit over 32 characters is rejected whole, so an overlong paste leaves the name
        // unchanged rather than truncated.
        OutlinedTextField(name,{if(it.length<=32)name=it},Modifier.fillMaxWidth(),label={Text("Имя")},singleLine=true,shape=RoundedCornerShape(18.dp))
        Text("Выберите аватар",style=MaterialTheme.typography.titleMedium)
        // The flat index is rebuilt from grid position: row 1, column 2 gives 6. The 4 here must
        // match the chunk size.
        avatars.chunked(4).forEachIndexed { row,items-> Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){items.forEachIndexed{col,icon-> val id=row*4+col; Avatar(icon,Modifier.clickable{avatar=id},avatar==id)}} }
        // Saving needs at least one non-whitespace character and no control characters, so "  " or
        // a name with a tab is refused. The name is sent untrimmed.
        Button({save(name,avatar)},Modifier.fillMaxWidth(),enabled=name.isNotBlank()&&name.none{it.isISOControl()}){Text("Сохранить")} } }
}
