/*
 * Supplies five fixed screenshots from the app's bundled assets to a carousel or pager. In
 * fullscreen mode each holder stretches to fill its parent, and tapping an image asks Views to
 * toggle fullscreen for that position.
 */
package ai.theme.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class ScreenAdapter(private val fullscreen:Boolean, private val views: Views) :
    RecyclerView.Adapter<ScreenAdapter.Companion.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(
            fullscreen,
            LayoutInflater.from(parent.context).inflate(R.layout.image, parent, false)
        )
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        Picasso.get()
            .load("file:///android_asset/screens/screen_${position + 1}.webp")
            .into(holder.image)

        holder.itemView.setOnClickListener {
            views.toggleFull(position)
        }

    }

    override fun getItemCount(): Int {
        // Must match the count of screen_N.webp files in the assets folder.
        return 5
    }


    companion object {
        open class VH(fullscreen:Boolean, itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById<ImageView>(R.id.image)
            init {
                // Layout params exist here because the view was inflated against its parent.
                if(fullscreen){
                    itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
    }
}
