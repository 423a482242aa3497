/*
 * One playback row: image resource and three texts, Serializable for Intent extras.
 */
package ed.com.audiorecorder

import java.io.Serializable

data class WiedergabeListeElementTyp(
    val bildQuelle: Int,
    val text1: String,
    val text2: String,
    val text3: String
    ) : Serializable
