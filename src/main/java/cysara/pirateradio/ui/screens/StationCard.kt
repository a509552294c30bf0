/*
 * Draws one station as a card: its name, a country, codec and bitrate line, a Playing label,
 * scrolling tag chips, and two icon buttons for pinning and playing. It only displays the station
 * and forwards the two taps through onFavoriteClick and onPlayClick; the card body itself takes no
 * clicks. isPlaying comes from the caller and switches both the thicker primary border and the
 * Playing label. Button descriptions carry the station name, so each card's Play and Pin buttons
 * can be told apart by screen readers and by label lookups.
 */
package cysara.pirateradio.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.ui.theme.PirateColorPalette

@Composable
fun StationCard(
    station: RadioStation,
    palette: PirateColorPalette,
    isPlaying: Boolean,
    onPlayClick: () -> Unit,
    onFavoriteClick: () -> Unit
) {
    // Some single tags contain spaces ("classic rock"), so split on commas only.
    val tags = station.tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // isPlaying gives a 2 dp primary border, otherwise a 1 dp cardBorder one.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = palette.surface),
        border = if (isPlaying) BorderStroke(2.dp, palette.primary) else BorderStroke(1.dp, palette.cardBorder)
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the two buttons, keeping
            // them at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Long names are cut to one line with an ellipsis instead of wrapping.
                Text(
                    station.name,
                    color = palette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Reads "Germany • MP3 128 kbps" for country Germany, codec MP3 and bitrate 128.
                Text(
                    "${station.country} • ${station.codec} ${station.bitrate} kbps",
                    color = palette.textSecondary,
                    fontSize = 12.sp
                )
                if (isPlaying) {
                    Text("Playing", color = palette.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // Skipped when no tag survives the filter, as for tags "" or " , ".
                if (tags.isNotEmpty()) {
                    // Tags scroll sideways inside the card rather than wrapping to new lines.
                    Row(
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        tags.forEach { tag ->
                            Text(
                                tag,
                                color = palette.secondary,
                                fontSize = 10.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(palette.surfaceVariant)
                                    .padding(horizontal = 8.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
            }
            // isPinnedFavorite picks the filled star with accent tint and an "Unpin" description,
            // otherwise the outlined star and "Pin".
            IconButton(onClick = onFavoriteClick) {
                Icon(
                    imageVector = if (station.isPinnedFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = if (station.isPinnedFavorite) "Unpin ${station.name}" else "Pin ${station.name}",
                    tint = if (station.isPinnedFavorite) palette.accent else palette.textSecondary
                )
            }
            // Shown and clickable even while this station plays.
            IconButton(onClick = onPlayClick) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "Play ${station.name}",
                    tint = palette.primary
                )
            }
        }
    }
}
