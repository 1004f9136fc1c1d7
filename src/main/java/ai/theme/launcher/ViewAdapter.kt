/*
 * Builds the main list: one header row at position 0, then one row per entry in ViewModel.items.
 * The header holds the screenshot carousel, the download and rating labels and the apply, share
 * and more-options buttons, each of which hands off to ViewModel. Entry rows show a name and
 * thumbnail and open that entry's package when tapped. getItemCount, getItemViewType and the index
 * shift in onBindViewHolder all rely on that single header row, so adding another fixed row means
 * changing all three together.
 */
package ai.theme.launcher

import ai.theme.launcher.carousel.CarouselRecyclerview
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class ViewAdapter(
    private val views: Views,
) :
    RecyclerView.Adapter<ViewAdapter.Companion.VH>() {


    private val layoutInflater: LayoutInflater = views.activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return if (viewType == VT_HEADER) {
            VHeader(views, layoutInflater.inflate(R.layout.view_header, parent, false))
        } else {
            VModel(layoutInflater.inflate(R.layout.view_model, parent, false))
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (holder is VHeader) {
            holder.bind()
        } else if (holder is VModel) {
            // Position 0 is the header, so items are shifted by one
            val model = ViewModel.items[position - 1]
            holder.text.text = model.name
            // Blank links become null, which Picasso treats as no image rather than a path to
            // load.
            Picasso.get().load(model.urlThumb.ifBlank { null }).into(holder.image)
            holder.itemView.setOnClickListener {
                ViewModel.openPackage(views.activity, model.packageName)
            }
        }
    }

    /**
     * Three items give four rows, the header included.
     */
    override fun getItemCount() = ViewModel.items.size + 1


    override fun getItemViewType(position: Int): Int = if (position == 0) VT_HEADER else VT_MODEL


    companion object {
        const val VT_HEADER = 1
        const val VT_MODEL = 2

        open class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

        class VModel(v: View) : VH(v) {
            val image: ImageView = v.findViewById(R.id.view_image)
            val text: TextView = v.findViewById(R.id.view_text)
        }

        class VHeader(views: Views, v: View) : VH(v) {
            private val carouselRecyclerview: CarouselRecyclerview = v.findViewById(R.id.screen_pager2)
            private val tvDownload: TextView = v.findViewById(R.id.tv_downloads)
            private val tvRating: TextView = v.findViewById(R.id.tv_rating)
            private val btnApply: Button = v.findViewById(R.id.button)

            /**
             * Carousel setup and listeners are attached once per holder here, not in bind, so
             * rebinding does not add duplicate listeners.
             */
            init {
                val metrics = views.activity.resources.displayMetrics
                val width = metrics.widthPixels
                carouselRecyclerview.layoutParams.width = width
                // The carousel is screen-wide and 1/1.2 of that tall; a 1080 px wide screen gives
                // a 900 px height.
                carouselRecyclerview.layoutParams.height = (width / 1.2F).toInt()
                carouselRecyclerview.setInfinite(true)
                carouselRecyclerview.adapter = ScreenAdapter(false,views)
                btnApply.setOnClickListener {
                    ViewModel.openTheme(views)
                }

                v.findViewById<ImageButton>(R.id.share).setOnClickListener {
                    ViewModel.showShareOptions(views.activity)

                }

                v.findViewById<ImageButton>(R.id.moreop).setOnClickListener { view ->
                    val popupMenu = PopupMenu(views.activity, view)
                    // Ids are generated on every click and captured by the listener below, so they
                    // only need to be distinct within this one popup.
                    val rate = ViewCompat.generateViewId()
                    val uninstall = ViewCompat.generateViewId()
                    val privacy = ViewCompat.generateViewId()
                    popupMenu.menu.add(1, rate, 1, "Rate")
                    popupMenu.menu.add(1, uninstall, 1, "Uninstall")
                    popupMenu.menu.add(1, privacy, 1, "Privacy Policy")
                    popupMenu.setOnMenuItemClickListener {
                        when (it?.itemId) {
                            rate -> {
                                ViewModel.openPackage(views.activity, views.activity.packageName)
                            }
                            uninstall -> {
                                ViewModel.askToDelete(views.activity)
                            }
                            privacy -> {
                                ViewModel.openBrowser(views.activity)
                            }
                            // A missing item leaves the click unconsumed; any other unmatched id
                            // still falls through to true.
                            null -> {
                                return@setOnMenuItemClickListener false
                            }
                        }
                        return@setOnMenuItemClickListener true
                    }
                    popupMenu.show()
                }
            }

            /**
             * Reads ViewModel again on every bind, so new counts or install state appear whenever
             * the header row is rebound.
             */
            fun bind() {
                tvDownload.text = "${ViewModel.downloads}+ Downloads"
                tvRating.text = "${ViewModel.rating} Ratings"
                // The button text switches between two string resources according to
                // ViewModel.hasInstalled for this context.
                btnApply.setText(if (ViewModel.hasInstalled(itemView.context)) R.string.apply else R.string.apply_ads)
            }
        }
    }
}
