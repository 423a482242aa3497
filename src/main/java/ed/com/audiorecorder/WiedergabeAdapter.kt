/*
 * Feeds a list of WiedergabeListeElementTyp into card rows of a RecyclerView and forwards taps to
 * a listener. Each tap tints the card magenta and passes the element and its current adapter
 * position to the listener. One second later the card turns blue, and nothing here resets it
 * afterwards.
 */
package ed.com.audiorecorder

import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ed.com.audio05.R

class WiedergabeAdapter(private val audioListeW: List<WiedergabeListeElementTyp>,
                        var clickListener: OnAnsichtClickListener)
    : RecyclerView.Adapter<WiedergabeAdapter.ElementContainerAnsicht>() {


    // ................................ ViewHolder wird initialisiert
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ElementContainerAnsicht {
        val layoutInflater = LayoutInflater.from(parent.getContext())
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        val ansichtListeElement = layoutInflater.inflate(R.layout.listen_element, parent, false)
        return ElementContainerAnsicht(ansichtListeElement)
    }

    override fun onBindViewHolder(ansichtElementContainer: ElementContainerAnsicht, position: Int) {
        val listenTyp = audioListeW[position]
        ansichtElementContainer.text1Ansicht.text = listenTyp.text1
        ansichtElementContainer.text2Ansicht.text = listenTyp.text2
        ansichtElementContainer.text3Ansicht.text = listenTyp.text3
        ansichtElementContainer.bildAnsicht.setImageResource(listenTyp.bildQuelle)
        // initialisieren sets the same fields again and replaces the click listener, so a recycled
        // view reports its current element.
        ansichtElementContainer.initialisieren(audioListeW.get(position), clickListener)

    } // ################## Ende on BindViewHolder ##################### # # #

    // .................... ViewHolder..........

    class ElementContainerAnsicht(elementAnsicht: View) : RecyclerView.ViewHolder(elementAnsicht) {

        val text1Ansicht: TextView = elementAnsicht.findViewById(R.id.id_tv_cardelem2)
        val text2Ansicht: TextView = elementAnsicht.findViewById(R.id.id_tv_cardelem3)
        val text3Ansicht: TextView = elementAnsicht.findViewById(R.id.id_tv_cardelem4)
        val bildAnsicht: ImageView = elementAnsicht.findViewById(R.id.id_img_cardelem1)
        /**
         * The root of the inflated row must be a CardView, otherwise this cast throws when the
         * holder is created.
         */
        val mCardView = elementAnsicht as CardView

        fun initialisieren(element: WiedergabeListeElementTyp, aktion: OnAnsichtClickListener) {
            bildAnsicht.setImageResource(element.bildQuelle)
            text1Ansicht.text = element.text1
            text2Ansicht.text = element.text2
            text3Ansicht.text = element.text3

            // beim Tippen kurz einfärben, abspielen und nach einer Sekunde blau setzen
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    mCardView.setCardBackgroundColor(Color.MAGENTA)
                    // adapterPosition is read at tap time, so it reflects the holder's position in
                    // the adapter then, not the position it was bound at.
                    aktion.onAnsichtClick(element, adapterPosition)
                    // The no-argument Handler uses the looper of the calling main thread and runs
                    // the colour change after 1000 ms.
                    Handler().postDelayed(Runnable {
                        mCardView.setCardBackgroundColor(Color.BLUE)

                    }, 1000)


                }
            })
        }
    } //######################## Ende ViewHolder ##########################

    interface OnAnsichtClickListener {
        /**
         * The empty default body means implementers need not override it; WiedergabeActivity
         * overrides it to play the matching file.
         */
        fun onAnsichtClick(item: WiedergabeListeElementTyp, position: Int) {}
    }

    // set the item count in your source
    override fun getItemCount() = audioListeW.size

} // Ende Klasse
