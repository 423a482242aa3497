/*
 * Records microphone audio into numbered 3GP files in the app's external music folder and plays
 * back the most recent one, switching buttons and a chronometer between idle, recording, stopped
 * and playing states. When the audio folder is empty, a start button opens PopActivity to ask for
 * a base file name, which is written to dateiNamen.txt in a sibling text folder and read back on
 * later launches. Each recording is named base_NN plus a T-delimited timestamp, where NN is the
 * file count plus one; dateiNamenSplitter and audioListeErstellen parse these names into list
 * entries for WiedergabeActivity. stopTon uses isRecording to decide whether to stop the recorder
 * or the player.
 */
package ed.com.audiorecorder

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ed.com.audio05.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * Created anew in aufnahmeTon for every recording and released in stopTon; being lateinit, any
     * access before the first aufnahmeTon throws.
     */
    private lateinit var mediaRecorder: MediaRecorder
    /**
     * Created anew in wiedergabeTon for every playback and released either by its completion
     * listener or by stopTon.
     */
    private lateinit var mediaPlayer: MediaPlayer
    private val LOG_TAG = ""
    /**
     * Chooses the branch in stopTon: true means the recorder is stopped, false means the player is
     * released.
     */
    private var isRecording = false
    private val RECORD_REQUEST_CODE = 101
    private val STORAGE_REQUEST_CODE = 102

    /**
     * A single retriever reused for every file while audioListeErstellen reads durations.
     */
    private val mMR = MediaMetadataRetriever()

    /**
     * Drawable resource id for the current list entry, chosen from the file number modulo 3.
     */
    private var bild = 0
    /**
     * Cached count of files in the audio folder, refreshed by each listFiles call that assigns it.
     */
    private var anzahlDateien = 0

    private var dateiNummer = 0
    private var btn_start:Button? =null

    private var music_Ordner = ""
    private val ordnerNameKurzAudio = "/Audiodateien"
    private var ordnerNameLangAudio = ""
    /**
     * Full path of the last recording; wiedergabeTon plays this path, so playback always targets
     * the file just recorded in this session.
     */
    private var dateiNameLangAudio = ""
    private var dateiNameKurzAudio = ""
    private val datNaErwAudio = ".3gp"

    private val ordnerNameKurzTxt = "/Textdateien"
    private var ordnerNameLangTxt = ""
    private val dateiNameTxt = "dateiNamen.txt"
    private var dateiNameTxtLang = ""
    /**
     * Base name typed by the user, persisted in dateiNamen.txt and used as the prefix of every
     * recording name.
     */
    private var dateiNameTeil1 = ""
    private var dateiNameTeil1Laenge = dateiNameTeil1.length
    /**
     * Two-digit (or longer) sequence number in the file name, for example "03" when two files
     * already exist.
     */
    private var dateiNummerStr = ""

    /**
     * Timestamp wrapped in "T" on both sides; those two letters are the delimiters
     * dateiNamenSplitter cuts at.
     */
    private var datumZeit = ""

    private lateinit var ordnerFileAudio: File
    private lateinit var ordnerFileTxt: File
    private var dateiListe: ArrayList<File> = arrayListOf<File>()
    private var audioListe: ArrayList<WiedergabeListeElementTyp> = arrayListOf<WiedergabeListeElementTyp>()

    companion object {
        // Set to applicationContext in onCreate; reading it before any MainActivity has been
        // created throws because it is lateinit.
        lateinit var context: Context
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<TextView>(R.id.id_tv_titelMain).visibility = View.VISIBLE
        findViewById<Chronometer>(R.id.id_tv_chrm).visibility = View.INVISIBLE
        findViewById<Button>(R.id.aufnahmeButton).visibility = View.VISIBLE
        findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
        findViewById<Button>(R.id.id_but_wiederg).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_stop).isEnabled = false
        findViewById<Button>(R.id.id_but_stop).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_neueauf).isEnabled = false
        findViewById<Button>(R.id.id_but_neueauf).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_ende).isEnabled = false
        findViewById<Button>(R.id.id_but_ende).visibility = View.INVISIBLE

        // getExternalFilesDir creates the app-specific music folder if needed, so both subfolders
        // below can be made with a single mkdir each.
        music_Ordner =
            getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString()
        ordnerNameLangAudio =
            music_Ordner + ordnerNameKurzAudio
        ordnerFileAudio = File(ordnerNameLangAudio)
        ordnerNameLangTxt =
            music_Ordner + ordnerNameKurzTxt
        ordnerFileTxt = File(ordnerNameLangTxt)
        dateiNameTxtLang = "$ordnerNameLangTxt/$dateiNameTxt"

        context = applicationContext
        // The text folder is created only when the name file is missing; mkdir does nothing if the
        // folder already exists.
        try {
            val dateiTxt = File(dateiNameTxtLang)
            if (!dateiTxt.exists()) {
                ordnerFileTxt.mkdir()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val ordner = File(ordnerNameLangAudio)
            if (ordner.exists()) {
                toasterAufruf("Ordner vorhanden")
            } else {
                ordnerFileAudio.mkdir()
                toasterAufruf("Ordner vorhanden")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // An empty audio folder is treated as first use: only the start button is shown, and no
        // stored base name is read.
        if ( istAudioDateiOrdnerLeer() ) {
            findViewById<Button>(R.id.aufnahmeButton).visibility = View.INVISIBLE
            Log.v(LOG_TAG, "154M aufnahmeButton.visibility : " + findViewById<Button>(R.id.aufnahmeButton).visibility)

            findViewById<Button>(R.id.id_but_start).isClickable = true
            btn_start = findViewById<Button>(R.id.id_but_start)
            btn_start?.setOnClickListener {
                val intent = Intent(this, PopActivity::class.java)
                // Request code 1 is what onActivityResult matches to pick up the entered file
                // name.
                startActivityForResult(intent, 1)
            }
            findViewById<Button>(R.id.id_but_start).visibility = View.VISIBLE
        }
        else {
            findViewById<Button>(R.id.id_but_start).isClickable = false
            findViewById<Button>(R.id.id_but_start).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.id_tv_titelMain).visibility = View.VISIBLE
            findViewById<Chronometer>(R.id.id_tv_chrm).visibility = View.VISIBLE
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
            findViewById<Button>(R.id.aufnahmeButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
            findViewById<Button>(R.id.id_but_wiederg).visibility = View.INVISIBLE
            findViewById<Button>(R.id.id_but_stop).isEnabled = false
            findViewById<Button>(R.id.id_but_stop).visibility = View.INVISIBLE
            findViewById<Button>(R.id.id_but_neueauf).isEnabled = false
            findViewById<Button>(R.id.id_but_neueauf).visibility = View.INVISIBLE
            findViewById<Button>(R.id.id_but_ende).isEnabled = false
            findViewById<Button>(R.id.id_but_ende).visibility = View.INVISIBLE

            // Any recordings exist, so the base name saved on first use is read back; use closes
            // the reader even if reading fails.
            dateiNameTeil1 = FileInputStream(File(ordnerFileTxt, dateiNameTxt)).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }

        // listFiles returns null when the folder does not exist, so this !! throws if the mkdir
        // above failed.
        anzahlDateien = ordnerFileAudio.listFiles()!!.size

        // Playback re-counts the files first, resets the chronometer and then plays the most
        // recent recording.
        findViewById<Button>(R.id.id_but_wiederg).setOnClickListener() {
            anzahlDateien = ordnerFileAudio.listFiles()!!.size
            findViewById<Button>(R.id.id_but_stop).isEnabled = true
            findViewById<Chronometer>(R.id.id_tv_chrm).base = SystemClock.elapsedRealtime()
            findViewById<Chronometer>(R.id.id_tv_chrm).stop()
            wiedergabeTon( anzahlDateien )
        }

        EinstellungenActionBar()

        audioSetup()

    }

    /**
     * Refreshes anzahlDateien as a side effect, which later code in aufnahmeTon and audioSetup
     * relies on.
     */
    private fun istAudioDateiOrdnerLeer() : Boolean {
        anzahlDateien = ordnerFileAudio.listFiles()!!.size
        return anzahlDateien == 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /*
    Start Der Anwendung
    Das Fenster wird aufgerufen.
    Name der Datei wird abgefragt.
    */
        if(requestCode == 1){

            // A cancelled dialog leaves dateiNameTeil1 unchanged and only shows "Keine Eingabe".
            if (resultCode == RESULT_OK && data!=null) {

                if (data.hasExtra("dateiName")){
                    var dateiName = data.getStringExtra("dateiName")
                    // An empty entry falls back to "aufnahme" so recording names never start with
                    // a bare underscore.
                    if (dateiName.count() == 0) dateiName = "aufnahme"

                    findViewById<TextView>(R.id.id_tv_titelMain).text = "Dateiname : $dateiName"
                    findViewById<TextView>(R.id.id_tv_titelMain).visibility = View.VISIBLE

                    dateiNameTeil1 = dateiName

                    // Overwrites the name file each time, so only the latest base name survives to
                    // the next launch.
                    val writer = OutputStreamWriter(FileOutputStream(File(ordnerFileTxt, dateiNameTxt)))
                    writer.write(dateiNameTeil1)
                    writer.close()

                    findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
                    findViewById<Button>(R.id.aufnahmeButton).visibility = View.VISIBLE
                    findViewById<Button>(R.id.id_but_stop).isEnabled = false
                    findViewById<Button>(R.id.id_but_stop).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.id_but_neueauf).isEnabled = false
                    findViewById<Button>(R.id.id_but_neueauf).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.id_but_ende).isEnabled = false
                    findViewById<Button>(R.id.id_but_ende).visibility = View.INVISIBLE
                    // Hides the start button so the name can be asked for only once per empty
                    // folder.
                    btn_start?.isEnabled = false
                    btn_start?.visibility = View.INVISIBLE
                }
                else{
                    // This fallback is kept only in memory; the name file is not written in this
                    // branch.
                    dateiNameTeil1 = "aufnahmen"
                }
            }else if (resultCode == RESULT_CANCELED) {
                findViewById<TextView>(R.id.id_tv_titelMain).text = "Keine Eingabe"
                findViewById<TextView>(R.id.id_tv_titelMain).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Click handler for the record button: switches the UI to the recording state, builds the
     * target file name from the base name, file count and time, then starts the recorder.
     */
    fun aufnahmeTon(view: View) {
        isRecording = true
        findViewById<Button>(R.id.id_but_stop).isEnabled = true
        findViewById<Button>(R.id.id_but_stop).visibility = View.VISIBLE
        findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
        findViewById<Button>(R.id.id_but_wiederg).visibility = View.INVISIBLE
        findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
        findViewById<Button>(R.id.aufnahmeButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_neueauf).isEnabled = false
        findViewById<Button>(R.id.id_but_neueauf).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_ende).isEnabled = false
        findViewById<Button>(R.id.id_but_ende).visibility = View.INVISIBLE

        findViewById<Chronometer>(R.id.id_tv_chrm).base = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.id_tv_chrm).visibility = View.VISIBLE
        findViewById<Chronometer>(R.id.id_tv_chrm).start()

        // Yields "T" followed by 12 digits of day, month, year, hour and minute, and another "T".
        datumZeit = "T${SimpleDateFormat("ddMMyyyyHHmm").format(Date())}T"
        val einlesen = istAudioDateiOrdnerLeer()
        try{
            // With an empty folder the number is fixed at 01; otherwise it is the current file
            // count plus one.
            if (einlesen) {
                dateiNameLangAudio = "$ordnerNameLangAudio/${dateiNameTeil1}_01$datumZeit$datNaErwAudio"
                dateiNameKurzAudio = "${dateiNameTeil1}_01${datNaErwAudio}"
                findViewById<TextView>(R.id.id_tv_titelMain).text = getString(R.string.maincontent_titel) + dateiNameKurzAudio
            }
            else {
                Log.v(LOG_TAG, "317M anzahlDateien : $anzahlDateien ")
                // Pads to two digits below 10, for example 2 files give "03", while 9 files give
                // "10".
                if (( ordnerFileAudio.listFiles()!!.size + 1  ) < 10) {
                    dateiNummerStr = "0" + ( ordnerFileAudio.listFiles()!!.size + 1 ).toString()
                }
                else {
                    dateiNummerStr = ( ordnerFileAudio.listFiles()!!.size + 1 ).toString()
                }
                dateiNameLangAudio = "$ordnerNameLangAudio/${dateiNameTeil1}_${dateiNummerStr}$datumZeit$datNaErwAudio"
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }

        // On the first recording of a session the empty-folder branch leaves dateiNummerStr empty,
        // so "01" is filled in to match the long name.
        if (dateiNummerStr == "") dateiNummerStr = "01"
        dateiNameKurzAudio = "${dateiNameTeil1}_${dateiNummerStr}${datNaErwAudio}"
        findViewById<TextView>(R.id.id_tv_titelMain).text = getString(R.string.maincontent_titel) + dateiNameKurzAudio

        try {
            // setAudioSource and setOutputFormat must be called before setOutputFile and
            // setAudioEncoder, and prepare before start; MediaRecorder rejects other orders.
            mediaRecorder = MediaRecorder()
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mediaRecorder.setOutputFile(dateiNameLangAudio)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // Any failure releases the recorder and puts the UI back into the ready-to-record
            // state.
            e.printStackTrace()
            mediaRecorder.release()
            findViewById<Chronometer>(R.id.id_tv_chrm).stop()
            findViewById<Button>(R.id.id_but_stop).isEnabled = false
            findViewById<Button>(R.id.id_but_stop).visibility = View.INVISIBLE
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
            findViewById<Button>(R.id.aufnahmeButton).visibility = View.VISIBLE
            toasterAufruf("Aufnahme nicht möglich")
        }
    }

    /**
     * Click handler for the stop button, shared by recording and playback; afterwards play,
     * new-recording and end buttons are offered.
     */
    fun stopTon(view: View) {
        findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
        findViewById<Button>(R.id.aufnahmeButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_stop).isEnabled = false
        findViewById<Button>(R.id.id_but_stop).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_wiederg).isEnabled = true
        findViewById<Button>(R.id.id_but_wiederg).visibility = View.VISIBLE
        findViewById<Button>(R.id.id_but_neueauf).isEnabled = true
        findViewById<Button>(R.id.id_but_neueauf).visibility = View.VISIBLE
        findViewById<Button>(R.id.id_but_ende).isEnabled = true
        findViewById<Button>(R.id.id_but_ende).visibility = View.VISIBLE
        findViewById<Chronometer>(R.id.id_tv_chrm).stop()
        if (isRecording) {
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
            // stop finalizes the 3GP file before the folder is re-counted, so the new file is
            // included in anzahlDateien.
            mediaRecorder.stop()
            mediaRecorder.reset()
            mediaRecorder.release()
            isRecording = false
            anzahlDateien = ordnerFileAudio.listFiles()!!.size
        } else {
            mediaPlayer.release()
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
        }
    }

    /**
     * Plays dateiNameLangAudio from the start; prepare runs synchronously, so the chronometer
     * starts only once the file has been opened.
     */
    fun wiedergabeTon(dtNr: Int) {
        findViewById<Chronometer>(R.id.id_tv_chrm).base = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.id_tv_chrm).stop()
        findViewById<Chronometer>(R.id.id_tv_chrm).base = SystemClock.elapsedRealtime()
        findViewById<Button>(R.id.id_but_stop).isEnabled = true
        findViewById<Button>(R.id.id_but_stop).visibility = View.VISIBLE
        findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
        findViewById<Button>(R.id.id_but_wiederg).visibility = View.INVISIBLE
        findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
        findViewById<Button>(R.id.aufnahmeButton).visibility = View.INVISIBLE

        mediaPlayer = MediaPlayer()

        mediaPlayer.setDataSource(dateiNameLangAudio)
        mediaPlayer.prepare()
        findViewById<Chronometer>(R.id.id_tv_chrm).start()
        mediaPlayer.start()

        // On natural end the player releases itself and recording is enabled again.
        mediaPlayer.setOnCompletionListener {
            findViewById<Chronometer>(R.id.id_tv_chrm).stop()
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
            findViewById<Button>(R.id.id_but_stop).isEnabled = false
            mediaPlayer.release()
        }
    }

    // Zerlegt den Dateinamen an den letzten beiden "T" (Name, Datum/Zeit, Endung)
    private fun dateiNamenSplitter (dateiNamenLang: String) : List<String> {
        val str = dateiNamenLang.substringBeforeLast("T")
        return listOf(str.substringBeforeLast("T"), str.substringAfterLast("T"), dateiNamenLang.substringAfterLast("T"))
    }

    /**
     * Requests the record permission, enables controls according to microphone presence, then
     * hides the record button when the folder is empty so the start dialog comes first.
     */
    private fun audioSetup() {

        // Returns at once; the user's answer arrives later in onRequestPermissionsResult.
        abfrageErlaubnis( "android.permission.RECORD_AUDIO" , RECORD_REQUEST_CODE)

        if(!hasMicrophone()){
            findViewById<Button>(R.id.id_but_stop).isEnabled = false
            findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
            toasterAufruf("Kein Mikrofon vorhanden")
        }
        else{
            findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
            findViewById<Button>(R.id.id_but_stop).isEnabled = false
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
            findViewById<Button>(R.id.aufnahmeButton).visibility = View.VISIBLE
            toasterAufruf("Mikrofon vorhanden")
        }

        isRecording = true
        findViewById<Button>(R.id.id_but_stop).isEnabled = false
        findViewById<Button>(R.id.id_but_stop).visibility = View.INVISIBLE
        findViewById<Button>(R.id.id_but_wiederg).isEnabled = false
        findViewById<Button>(R.id.id_but_wiederg).visibility = View.INVISIBLE

        if (istAudioDateiOrdnerLeer()) {
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
            findViewById<Button>(R.id.aufnahmeButton).visibility = View.INVISIBLE
        }
        else {
            findViewById<Button>(R.id.aufnahmeButton).isEnabled = true
            findViewById<Button>(R.id.aufnahmeButton).visibility = View.VISIBLE
        }
    }

    /**
     * Builds one list entry per recording file, with an icon, name, formatted time and length, and
     * returns the shared audioListe field that the menu handler also passes on.
     */
    private fun audioListeErstellen() : ArrayList<WiedergabeListeElementTyp> {

        val dateien = ordnerFileAudio.listFiles()
        anzahlDateien = dateien!!.size
        dateiNummer = 0

        dateiListe.clear()
        audioListe.clear()
        // listFiles is called a second time here; the loop below indexes dateiListe by the count
        // from the first call.
        for (value in ordnerFileAudio.listFiles()!!) {
            dateiListe.add(value.absoluteFile)
        }

        for (i in 0 until anzahlDateien) {

            val namenTeile = dateiNamenSplitter(dateiListe[i].name)

            // Requires digits after the last underscore, as in "rec_03" giving 3; any file not
            // following the naming scheme makes toInt throw.
            val dateiNummer = namenTeile[0].substringAfterLast("_").toInt()
            // Joins the base part and the extension, dropping the timestamp, for example
            // "rec_03.3gp".
            val weitergegebeneDatei = "${namenTeile[0]}${namenTeile[2]}"

            // Cuts the 12-digit stamp at fixed positions into day, month, year, hour and minute; a
            // shorter stamp makes these substrings fail.
            val tag = TextUtils.substring(namenTeile[1], 0, 2)
            val monat = TextUtils.substring(namenTeile[1], 2, 4)
            val jahr = TextUtils.substring(namenTeile[1], 4, 8)
            val stunde = TextUtils.substring(namenTeile[1], 8, 10)
            val minute = TextUtils.substring(namenTeile[1], 10, 12)
            val aufnZeitStr = "$tag.$monat.$jahr  $stunde:$minute"

            mMR.setDataSource(ordnerNameLangAudio + "/" + dateiListe[i].name)
            val durationStr = mMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The duration metadata is in milliseconds and is cut down by integer division, for
            // example 2500 gives "Dauer 2 Sekunden".
            val aufnDauerStr = "Dauer " + (durationStr.toInt() / 1000).toString() + " Sekunden"

            // Cycles through three icons by file number: 3 gives ic_android, 4 gives ic_audio, 5
            // gives ic_sun.
            when( dateiNummer % 3 ) {
                0 -> bild = R.drawable.ic_android
                1 -> bild = R.drawable.ic_audio
                else -> {// Hier stehen Anweisungen die ausgeführt werden wenn keine Übereinstimmung vorliegt
                    bild = R.drawable.ic_sun
                }
            }
            val wiederEL= WiedergabeListeElementTyp(bild, weitergegebeneDatei.substringAfterLast("/"), aufnZeitStr, aufnDauerStr)
            audioListe.add(wiederEL)
        }
        return audioListe
    }

    private fun hasMicrophone(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }

    /**
     * Asks for the permission only when it is not already granted; otherwise
     * onRequestPermissionsResult is not invoked for it.
     */
    private fun abfrageErlaubnis(  permissionType: String , requestCode: Int ) {
        if (ContextCompat.checkSelfPermission(this, permissionType) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permissionType), requestCode)
        }
    }

    /**
     * Permissions are asked for one after another: storage is requested only after recording has
     * been granted, and a denial of either disables the record button.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray,) {
        if (requestCode == RECORD_REQUEST_CODE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
                toasterAufruf("Aufnahmeerlaubnis erforderlich")
            } else {
                abfrageErlaubnis("android.permission.WRITE_EXTERNAL_STORAGE", STORAGE_REQUEST_CODE)
            }
        } else if (requestCode == STORAGE_REQUEST_CODE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                findViewById<Button>(R.id.aufnahmeButton).isEnabled = false
                toasterAufruf("Speichererlaubnis erforderlich")
            }
        }
    }

    /**
     * Shows a long toast using the custom_toast layout, centered vertically and moved 500 pixels
     * down.
     */
    fun toasterAufruf(toasterText: String) {
        val layout = layoutInflater.inflate( R.layout.custom_toast, null)
        val text = layout.findViewById<TextView>(R.id.text)
        text.text = toasterText

        val toast = Toast(applicationContext)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 500)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_audio_main_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The list is rebuilt from the folder right before being passed, so the playback
            // screen sees the current files.
            R.id.id_menu_main_top_opt_01 -> {
                val intent = Intent(this, WiedergabeActivity::class.java)
                intent.putExtra("ordnerName", ordnerNameKurzAudio)
                audioListeErstellen()
                intent.putExtra("audioListe", audioListe)
                startActivity(intent)
                true
            }
            R.id.id_menu_main_top_opt_02 -> {
                // Closes only this activity, whereas beenden below closes every activity in the
                // task via finishAffinity.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun beenden(view: View) {
        finishAffinity()
    }

    /**
     * Must run after setContentView, because it looks up the toolbar in the inflated layout and
     * installs it as the action bar.
     */
    fun EinstellungenActionBar() {
        setSupportActionBar(findViewById(R.id.id_toolbar_standard01))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.drawable.ic_launcher_foreground)
        supportActionBar?.setTitle(R.string.haupttitel)
        supportActionBar?.setSubtitle(R.string.subtitel01)
    }
}
