/*
 * Shows a file-name prompt as a centred popup window sized from the display metrics, and reports
 * the entered name back to its caller. The result is preset to RESULT_CANCELED with the launching
 * intent, so leaving the screen any other way yields a cancel. Tapping the button overwrites that
 * with RESULT_OK and a "dateiName" extra, then finishes.
 */
package ed.com.audiorecorder

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import ed.com.audio05.R

class PopActivity : AppCompatActivity() {
    private val dm = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pop)

        windowManager.getDefaultDisplay().getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        // The window takes 60 % of the display width and 50 % of its height, so a 1080x1920
        // display gives a 648x960 window.
        this.getWindow().setLayout((width * 0.6).toInt(), (height * 0.5).toInt())

        val params = this.getWindow().getAttributes()
        params.gravity = Gravity.CENTER
        params.x = 0
        params.y = -20

        this.getWindow().setAttributes(params)
        // x/y: mit minus passt

        //.Absichtaufrufname
        val intentAufruf = getIntent()

        //.... Ergebniscode
        setResult(Activity.RESULT_CANCELED, intentAufruf)

        // The safe call skips attaching the listener if the layout has no such button.
        findViewById<Button>(R.id.id_but_zurueck)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // nun ein Wert senden
                intentAufruf.putExtra("dateiName", findViewById<EditText>(R.id.id_ed_datname).getText().toString())
                // Ergebniscode === RESULT_OK
                setResult(Activity.RESULT_OK, intentAufruf)
                finish()
            }
        })
    } // Ende onCreate ........................................................

} // Ende Klasse ############################################################
