package ed.com.audiorecorder

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ed.com.audio05.R

import java.io.File

class WiedergabeActivity : AppCompatActivity(), WiedergabeAdapter.OnAnsichtClickListener {

    private val LOG_TAG = ""
    private var anzahlDateien: Int = 0
    private var dateiNameTeil1 = ""
    private var dateiNummer: Int = 0
    private var dateiListe = ArrayList<File>()

    //der Ordnerpfad der Datei zur Wiedergabe
    private var music_Ordner = ""
    private val ordnerNameKurzAudio = "/Audiodateien"
    private lateinit var ordnerFileAudio: File
    private var ordnerNameLangAudio = ""

    private var audioList = ArrayList<WiedergabeListeElementTyp>()

    private var mediaPlayer: MediaPlayer? = null

    // ------------------------------------- Ende der Deklarationen und Variabeln

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wiedergabe)

        // den Ordner auslesen
        music_Ordner = getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString()
        ordnerFileAudio = File(music_Ordner + ordnerNameKurzAudio)

        // ganzer Pfad
        ordnerNameLangAudio = music_Ordner + ordnerNameKurzAudio

        // die Liste kommt über den Intent
        audioList = getIntent().getSerializableExtra("audioListe") as ArrayList<WiedergabeListeElementTyp>

        val adapter = WiedergabeAdapter(audioList, this)
        findViewById<RecyclerView>(R.id.id_recyc_listeansicht).adapter = adapter
        findViewById<RecyclerView>(R.id.id_recyc_listeansicht).layoutManager = LinearLayoutManager(this)

        // die ActionBar
        EinstellungenActionBar()

    } // Ende der onCreate methode ------------------------------

    override fun onAnsichtClick(item: WiedergabeListeElementTyp, position: Int) {

        toasterAufruf(item.text1 + " wird abgespielt")

        for (elementObject in ordnerFileAudio.listFiles()) {
            dateiListe.add(elementObject.getAbsoluteFile())
        }
        val lokalePfadDatei = dateiListe[position].toString()

        // die Musik abspielen
        // den vorigen Player freigeben
        mediaPlayer?.release()
        // das mediaplayer Objekt um ein Objekt erweitern / initialisiert - ---------------
        mediaPlayer = MediaPlayer()
        // Quelle der Datei beschreiben #
        mediaPlayer?.setDataSource(lokalePfadDatei)
        // vorbereiten
        mediaPlayer?.prepare()
        // abspielen
        mediaPlayer?.start()

    } // Ende onAnsichtClick ......................................................

    // beim Verlassen den Player freigeben
    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }

    fun dateienLoeschen() {

        // ohne Aufnahmen gibt es nichts zu löschen
        if (audioList.isEmpty()) return
        dateiNummer = 0
        // die gesamt Anzahl erfassen
        anzahlDateien = ordnerFileAudio.listFiles().size
        dateiNameTeil1 = audioList[dateiNummer].text1.substringBeforeLast('_')
        do {
            dateiNummer++

            val dateiZumLoeschen = ordnerFileAudio.listFiles { datei -> datei.name.startsWith(dateiNameTeil1 + "_" + dateiNummer.toString().padStart(2, '0') + "T") }
            dateiZumLoeschen?.forEach { it.delete() }

        } while (dateiNummer != anzahlDateien)

        // nochn Mal die gesamt Anzahl neu ermitteln
        anzahlDateien = ordnerFileAudio.listFiles().size
        finishAffinity()
    } //Ende Dateien löschen

    // Toaster Aufruf
    fun toasterAufruf(toasterText: String) {
        val layout = layoutInflater.inflate(R.layout.custom_toast, null)
        val text = layout.findViewById<TextView>(R.id.text)
        text.text = toasterText
        val toast = Toast(applicationContext)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 500)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    } // Ende method toasterAufruf

    //............. OptionsMenu aufruf
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_audio_wiedergabe_activity, menu)
        return true
    }

    // ##################### Item was ausgewählt wurde
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Menu Einträge mit den Funktionen

            R.id.menu_wiedergabe_top_opt_01 -> {
                dateienLoeschen()
                // die Liste löschen
                audioList.clear()
            }

            R.id.menu_wiedergabe_top_opt_02 -> {
                finishAffinity()
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    } // Ende onOptionsItemSelected


    // ................................ ActionBar
    fun EinstellungenActionBar() {
        // sagt das die actionBarView1 die ABar übernimmt
        setSupportActionBar(findViewById<Toolbar>(R.id.id_toolbar_standard01))
        // wenn ein Symbol gezeigt werden soll
        getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        // das Symbol
        getSupportActionBar()?.setIcon(R.drawable.ic_launcher_foreground)
        // der Titel kommt aus den String-Ressourcen
        getSupportActionBar()?.setTitle(R.string.haupttitel)
        // der Subtitel
        getSupportActionBar()?.setSubtitle(R.string.subtitel02)
        // auf dem Symbol soll ein Pfeil sein
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

    } // Ende void  Einstellung

    // sagt die Methode fuer den Pfeil
    override fun onSupportNavigateUp(): Boolean {
        // wo landet man beim Pfeil tippen
        val intentHauptfenster = Intent(this, MainActivity::class.java)
        startActivity(intentHauptfenster)
        onBackPressed()
        return true
    }


} // Ende der Klasse -------------------------------------------------------------
