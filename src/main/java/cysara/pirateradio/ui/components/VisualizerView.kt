/*
 * Shows the live audio data full-screen in a dialog: a frequency bar chart on top and a waveform
 * line below, with shutdown and close buttons over the top-right corner. drawSpectrum is shared
 * with the mini player's thumbnail, so both render the same bars from the same fftData. The arrays
 * are read as given, and values outside the expected ranges are clamped while drawing.
 */
package cysara.pirateradio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cysara.pirateradio.ui.theme.PirateColorPalette

@Composable
fun VisualizerView(
    fftData: FloatArray,
    waveform: FloatArray,
    palette: PirateColorPalette,
    onClose: () -> Unit,
    onShutdown: () -> Unit
) {
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width instead of the
    // platform's default dialog width. Dismiss requests such as back call onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Text("Visualizer", color = palette.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(24.dp))
                // Weight 1 gives the spectrum all the height left after the title and the fixed
                // 140 dp waveform.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.surface)
                ) {
                    drawSpectrum(fftData, palette)
                }
                Spacer(modifier = Modifier.height(16.dp))
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.surface)
                ) {
                    // At least two samples are needed because the x step divides by size - 1.
                    if (waveform.size < 2) return@Canvas
                    val mid = size.height / 2
                    val step = size.width / (waveform.size - 1)
                    val path = Path()
                    waveform.forEachIndexed { i, v ->
                        val y = mid - v.coerceIn(-1f, 1f) * mid * 0.9f
                        if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
                    }
                    drawPath(path, color = palette.secondary, style = Stroke(width = 2.dp.toPx()))
                }
            }
            // Declared after the Column inside the Box, so the buttons are drawn on top of the
            // content.
            Row(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                val buttonModifier = Modifier.clip(CircleShape).background(palette.primary.copy(alpha = 0.3f))
                IconButton(onClick = onShutdown, modifier = buttonModifier) {
                    ComposableSingletonsVisualizerView.shutdownIcon()
                }
                Spacer(modifier = Modifier.width(8.dp))
                IconButton(onClick = onClose, modifier = buttonModifier) {
                    ComposableSingletonsVisualizerView.closeIcon()
                }
            }
        }
    }
}

/** [fftData] as bars rising from the bottom, in the palette's accent-to-primary gradient. */
internal fun DrawScope.drawSpectrum(fftData: FloatArray, palette: PirateColorPalette) {
    // Returning on empty input also avoids dividing the width by zero.
    if (fftData.isEmpty()) return
    // The gradient spans the full canvas height, so a short bar shows only the primary end near
    // the bottom.
    val brush = Brush.verticalGradient(listOf(palette.accent, palette.primary), startY = 0f, endY = size.height)
    // Each bin gets an equal slot, and its bar is 80% of it, centred. E.g. width 480 with 32 bins
    // gives slot 15 and gap 3, so bar i is 12 wide and starts at i * 15 + 1.5.
    val slot = size.width / fftData.size
    val gap = slot * 0.2f
    fftData.forEachIndexed { i, v ->
        val h = v.coerceIn(0f, 1f) * size.height
        // Corners are capped at half the bar width so very narrow bars don't get a radius wider
        // than themselves.
        drawRoundRect(
            brush = brush,
            topLeft = Offset(i * slot + gap / 2, size.height - h),
            size = Size(slot - gap, h),
            cornerRadius = CornerRadius(minOf(3.dp.toPx(), (slot - gap) / 2))
        )
    }
}
