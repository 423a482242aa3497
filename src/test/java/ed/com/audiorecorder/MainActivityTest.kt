/*
 * Robolectric tests drive MainActivity, its naming dialog PopActivity and its list
 * WiedergabeActivity through clicks, activity results and menu items, then check views, toasts,
 * files and the states of the shadow recorder and player. The helpers build on each other: starten
 * builds the activity, benennen runs the dialog and hands its result back, and aufnehmen clicks a
 * record button, writes the file the recorder would write and registers a 4000 ms duration.
 * Recordings go to Audiodateien and the stored name to Textdateien, both under the app's external
 * music directory.
 */
package ed.com.audiorecorder

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ed.com.audio05.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.time.Duration

/** Drives the app as a person would, from its launcher activity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Startup creates both subfolders here: Audiodateien holds the recordings and Textdateien
     * holds dateiNamen.txt.
     */
    private val musik = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
    private val audioOrdner = File(musik, "Audiodateien")

    @Before
    fun mikrofon() {
        // Runs before every test so the app finds a microphone; erlaubnisseUndMikrofon turns the
        // feature off only for its last start.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * startup permission request has been made.
     */
    private fun starten(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.button(id: Int) = findViewById<Button>(id)

    private fun MainActivity.titel() = findViewById<TextView>(R.id.id_tv_titelMain).text.toString()

    /**
     * The visibility check makes a hidden button fail the test instead of being clicked anyway;
     * performClick returns true only when a click listener is set.
     */
    private fun MainActivity.klick(id: Int) {
        assertEquals(View.VISIBLE, button(id).visibility)
        assertTrue(button(id).performClick())
    }

    /** Start, type the name in the dialog and leave it by its button (or by back when null). */
    private fun benennen(main: MainActivity, name: String?) {
        main.klick(R.id.id_but_start)
        // Takes the intent MainActivity started for a result and builds PopActivity from it, as
        // the framework would.
        val intent = shadowOf(main).nextStartedActivityForResult
        val pop = Robolectric.buildActivity(PopActivity::class.java, intent.intent).setup().get()
        if (name == null) {
            pop.onBackPressed()
        } else {
            pop.findViewById<EditText>(R.id.id_ed_datname).setText(name)
            pop.findViewById<Button>(R.id.id_but_zurueck).performClick()
        }
        // Passes the dialog's result code and intent to MainActivity's result handling, which the
        // framework would do once PopActivity finishes.
        shadowOf(main).receiveResult(intent.intent, shadowOf(pop).resultCode, shadowOf(pop).resultIntent)
    }

    private fun benannt() = starten().also { benennen(it, "Probe") }

    /**
     * Reads a private field by reflection, so renaming the activity's field breaks these tests;
     * reading it after a click returns whatever instance that click stored.
     */
    private fun feld(activity: Any, name: String) =
        activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** Clicks a record button; the phone's recorder would write the file. */
    private fun aufnehmen(main: MainActivity, id: Int): MediaRecorder {
        main.klick(id)
        val recorder = feld(main, "mediaRecorder") as MediaRecorder
        // The shadow recorder creates no file, so the test writes placeholder content at the
        // recorder's output path to make the recording exist on disk.
        val pfad = shadowOf(recorder).outputPath
        File(pfad).writeText("3gp")
        // Duration 4000 ms with no preparation delay: playback ends once four seconds of looper
        // time pass, and the list card shows "Dauer 4 Sekunden" from the retriever value on the
        // next line.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pfad), ShadowMediaPlayer.MediaInfo(4000, 0))
        ShadowMediaMetadataRetriever.addMetadata(pfad, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        return recorder
    }

    /**
     * Matches a custom toast whose view has a TextView with id R.id.text showing this text.
     */
    private fun gezeigt(text: String) = ShadowToast.showedCustomToast(text, R.id.text)

    @Test
    fun startMitLeeremOrdnerZeigtNurStart() {
        val main = starten()
        assertTrue(audioOrdner.isDirectory)
        assertTrue(File(musik, "Textdateien").isDirectory)
        assertEquals(View.VISIBLE, main.button(R.id.id_but_start).visibility)
        assertEquals(View.INVISIBLE, main.button(R.id.aufnahmeButton).visibility)
        // The first permission requested at startup must be RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        assertTrue(gezeigt("Mikrofon vorhanden"))
    }

    @Test
    fun startMitAufnahmeLiestDenGespeichertenNamen() {
        // Leaves Probe_01 and Probe_02 on disk plus the stored name, so the new start reads
        // "Probe" and the next number is 03.
        zweiAufnahmen()
        val main = starten()
        assertEquals(View.INVISIBLE, main.button(R.id.id_but_start).visibility)
        assertEquals(View.VISIBLE, main.button(R.id.aufnahmeButton).visibility)
        aufnehmen(main, R.id.aufnahmeButton)
        assertEquals("Datei: Probe_03.3gp", main.titel())
    }

    @Test
    fun nameAusDemDialog() {
        val main = benannt()
        assertEquals("Dateiname : Probe", main.titel())
        // The name from the dialog is written to dateiNamen.txt exactly as typed.
        assertEquals("Probe", File(musik, "Textdateien/dateiNamen.txt").readText())
        assertEquals(View.VISIBLE, main.button(R.id.aufnahmeButton).visibility)
        assertTrue(main.button(R.id.aufnahmeButton).isEnabled)
    }

    @Test
    fun leererNameWirdAufnahmeUndAbbruchGibtKeineEingabe() {
        val leer = starten()
        benennen(leer, "")
        // An empty name falls back to "aufnahme".
        assertEquals("Dateiname : aufnahme", leer.titel())
        // Removes the stored name so the second start begins without one.
        File(musik, "Textdateien/dateiNamen.txt").delete()
        val abbruch = starten()
        benennen(abbruch, null)
        // Leaving the dialog by back yields no name: the title shows "Keine Eingabe" and the
        // record button stays hidden.
        assertEquals("Keine Eingabe", abbruch.titel())
        assertEquals(View.INVISIBLE, abbruch.button(R.id.aufnahmeButton).visibility)
    }

    @Test
    fun aufnahmeSchreibtNummeriertenNamen() {
        val main = benannt()
        val recorder = aufnehmen(main, R.id.aufnahmeButton)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).audioSource)
        // The file on disk is the name, a two-digit number, then "T", twelve digits and "T" before
        // ".3gp", while the title on the next lines shows only Probe_01.3gp.
        assertTrue(File(shadowOf(recorder).outputPath).name.matches(Regex("Probe_01T\\d{12}T\\.3gp")))
        assertEquals(audioOrdner, File(shadowOf(recorder).outputPath).parentFile)
        assertEquals("Datei: Probe_01.3gp", main.titel())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.id_tv_chrm).visibility)
        assertEquals(View.VISIBLE, main.button(R.id.id_but_stop).visibility)
    }

    @Test
    fun stopBeendetDieAufnahme() {
        val main = benannt()
        val recorder = aufnehmen(main, R.id.aufnahmeButton)
        main.klick(R.id.id_but_stop)
        // Stop releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        for (id in intArrayOf(R.id.id_but_wiederg, R.id.id_but_neueauf, R.id.id_but_ende)) {
            assertEquals(View.VISIBLE, main.button(id).visibility)
            assertTrue(main.button(id).isEnabled)
        }
    }

    @Test
    fun wiedergabeSpieltDieLetzteAufnahme() {
        val main = benannt()
        val pfad = shadowOf(aufnehmen(main, R.id.aufnahmeButton)).outputPath
        main.klick(R.id.id_but_stop)
        main.klick(R.id.id_but_wiederg)
        // Read after the click, because starting playback stores the player in this field.
        val player = feld(main, "mediaPlayer") as MediaPlayer
        assertEquals(DataSource.toDataSource(pfad), shadowOf(player).dataSource)
        assertTrue(player.isPlaying)
        assertFalse(main.button(R.id.aufnahmeButton).isEnabled)
        // Five seconds of looper time pass the registered 4000 ms duration; completion re-enables
        // recording and releases the player.
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(5))
        assertTrue(main.button(R.id.aufnahmeButton).isEnabled)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun stopBeendetDieWiedergabe() {
        val main = benannt()
        aufnehmen(main, R.id.aufnahmeButton)
        main.klick(R.id.id_but_stop)
        main.klick(R.id.id_but_wiederg)
        val player = feld(main, "mediaPlayer") as MediaPlayer
        // The same stop button also ends playback and releases the player.
        main.klick(R.id.id_but_stop)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun neueAufnahmeNimmtDieNaechsteNummer() {
        val main = zweiAufnahmen()
        assertEquals("Datei: Probe_02.3gp", main.titel())
        // take(9) keeps "Probe_0nT" and drops the digits after it; the names are sorted because
        // File.list gives no fixed order.
        assertEquals(listOf("Probe_01T", "Probe_02T"), audioOrdner.list()!!.map { it.take(9) }.sorted())
    }

    @Test
    fun beendenMitKnopfUndMenue() {
        val main = benannt()
        aufnehmen(main, R.id.aufnahmeButton)
        main.klick(R.id.id_but_stop)
        // The end button finishes the activity, and on a fresh start menu option 02 does the same.
        main.klick(R.id.id_but_ende)
        assertTrue(main.isFinishing)
        val zweite = starten()
        assertTrue(shadowOf(zweite).clickMenuItem(R.id.id_menu_main_top_opt_02))
        assertTrue(zweite.isFinishing)
    }

    @Test
    fun erlaubnisseUndMikrofon() {
        val verweigert = benannt()
        // Answers with request code 101 and a denial for RECORD_AUDIO; recording must then be
        // disabled and a toast shown.
        verweigert.onRequestPermissionsResult(101, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(verweigert.button(R.id.aufnahmeButton).isEnabled)
        assertTrue(gezeigt("Aufnahmeerlaubnis erforderlich"))

        val main = starten()
        // Granting audio makes the activity ask next for WRITE_EXTERNAL_STORAGE, which is then
        // denied using the request code it recorded.
        main.onRequestPermissionsResult(101, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val frage = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, frage.requestedPermissions[0])
        main.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(gezeigt("Speichererlaubnis erforderlich"))

        // With the microphone feature off, a new start reports that there is no microphone.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false)
        starten()
        assertTrue(gezeigt("Kein Mikrofon vorhanden"))
    }

    /** Names the recordings "Probe" and records two. */
    private fun zweiAufnahmen(): MainActivity {
        val main = benannt()
        aufnehmen(main, R.id.aufnahmeButton)
        main.klick(R.id.id_but_stop)
        aufnehmen(main, R.id.id_but_neueauf)
        main.klick(R.id.id_but_stop)
        return main
    }

    /** Opens the list through the main menu. */
    private fun listeOeffnen(main: MainActivity): ActivityController<WiedergabeActivity> {
        assertTrue(shadowOf(main).clickMenuItem(R.id.id_menu_main_top_opt_01))
        // The list is built from the intent the menu click started; idling the main looper runs
        // pending tasks so the cards exist before they are queried.
        val liste = Robolectric.buildActivity(WiedergabeActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return liste
    }

    private fun WiedergabeActivity.karte(position: Int) =
        findViewById<RecyclerView>(R.id.id_recyc_listeansicht).findViewHolderForAdapterPosition(position)!!.itemView as CardView

    private fun CardView.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A card's recording time, "dd.MM.yyyy  HH:mm". */
    private val kartenDatum = Regex("\\d\\d\\.\\d\\d\\.\\d{4}  \\d\\d:\\d\\d")

    @Test
    fun listeZeigtEineKarteJeAufnahme() {
        val liste = listeOeffnen(zweiAufnahmen()).get()
        assertEquals(2, liste.findViewById<RecyclerView>(R.id.id_recyc_listeansicht).adapter!!.itemCount)
        // The card order is not fixed, so the names are sorted before they are compared.
        val namen = (0..1).map { liste.karte(it).text(R.id.id_tv_cardelem2) }
        assertEquals(listOf("Probe_01.3gp", "Probe_02.3gp"), namen.sorted())
        assertTrue(liste.karte(0).text(R.id.id_tv_cardelem3).matches(kartenDatum))
        assertEquals("Dauer 4 Sekunden", liste.karte(0).text(R.id.id_tv_cardelem4))
    }

    @Test
    fun tippenSpieltDieseAufnahme() {
        val steuerung = listeOeffnen(zweiAufnahmen())
        val liste = steuerung.get()
        val karte = liste.karte(1)
        val name = karte.text(R.id.id_tv_cardelem2)
        assertTrue(karte.performClick())
        assertTrue(gezeigt("$name wird abgespielt"))
        val player = feld(liste, "mediaPlayer") as MediaPlayer
        assertTrue(player.isPlaying)
        // The displayed name lacks the T part, so the file is found by its name without ".3gp"
        // plus "T"; single() fails if none or several files match.
        val datei = audioOrdner.listFiles()!!.single { it.name.startsWith(name.removeSuffix(".3gp") + "T") }
        assertEquals(DataSource.toDataSource(datei.path), shadowOf(player).dataSource)
        // A card is magenta right after a tap and blue after one second of looper time.
        assertEquals(Color.MAGENTA, karte.cardBackgroundColor.defaultColor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Color.BLUE, karte.cardBackgroundColor.defaultColor)
        assertTrue(liste.karte(0).performClick())
        // Tapping another card ends the first player and stores a new one, which destroying the
        // activity then ends.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        val zweiter = feld(liste, "mediaPlayer") as MediaPlayer
        steuerung.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(zweiter).state)
    }

    @Test
    fun listeVerlassen() {
        val main = zweiAufnahmen()
        val liste = listeOeffnen(main).get()
        // The home item starts MainActivity and finishes the list.
        assertTrue(shadowOf(liste).clickMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, shadowOf(liste).nextStartedActivity.component!!.className)
        assertTrue(liste.isFinishing)
        val zweite = listeOeffnen(main).get()
        assertTrue(shadowOf(zweite).clickMenuItem(R.id.menu_wiedergabe_top_opt_02))
        assertTrue(zweite.isFinishing)
    }

    @Test
    fun loeschenLeertDenOrdner() {
        val liste = listeOeffnen(zweiAufnahmen()).get()
        // The delete item empties the recordings folder and finishes the list, so the next start
        // shows only the start button.
        assertTrue(shadowOf(liste).clickMenuItem(R.id.menu_wiedergabe_top_opt_01))
        assertTrue(liste.isFinishing)
        assertEquals(0, audioOrdner.listFiles()!!.size)
        val main = starten()
        assertEquals(View.VISIBLE, main.button(R.id.id_but_start).visibility)
        assertEquals(View.INVISIBLE, main.button(R.id.aufnahmeButton).visibility)
        val leer = listeOeffnen(main).get()
        // With the folder already empty, the delete item leaves the list open.
        assertTrue(shadowOf(leer).clickMenuItem(R.id.menu_wiedergabe_top_opt_01))
        assertFalse(leer.isFinishing)
    }

    @Test
    fun nameMitTUndUnterstrichInListeUndBeimLoeschen() {
        val main = starten()
        benennen(main, "Tag_Nacht")
        aufnehmen(main, R.id.aufnahmeButton)
        main.klick(R.id.id_but_stop)
        val liste = listeOeffnen(main).get()
        assertEquals("Tag_Nacht_01.3gp", liste.karte(0).text(R.id.id_tv_cardelem2))
        assertTrue(liste.karte(0).text(R.id.id_tv_cardelem3).matches(kartenDatum))
        assertTrue(shadowOf(liste).clickMenuItem(R.id.menu_wiedergabe_top_opt_01))
        assertEquals(0, audioOrdner.listFiles()!!.size)
    }
}
