/*
 * Shows FAQ entries as one flat RecyclerView list in which each PARENT row owns the CHILD rows
 * that follow it, up to the next PARENT. Collapsing a parent cuts that run out of the backing list
 * and keeps it in the parent's children field. Expanding puts the run back at the same place and
 * sets the field to null again, so a non-null children value means collapsed. Each bind sets the
 * toggle icon's rotation from that field, and each toggle animates it, while whole-row clicks go
 * to the listener.
 */
package comm.comquas.elibrary.adpt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.uty.ui.expandable.MyExpandableRecyclerClickListener

class FAQExpandableAdapter(
    private var myItemExpandable: MutableList<MyItemExpandable>,
    private var myExpandableRecyclerClickListener: MyExpandableRecyclerClickListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * PARENT and CHILD serve as both the view types and the values of MyItemExpandable.type; OPEN
     * and CLOSE are toggle rotations in degrees.
     */
    companion object {
        const val PARENT: Int = 0
        const val CHILD: Int = 1
        const val OPEN: Float = 0.0f
        const val CLOSE: Float = 180.0f
    }

    inner class ItemHolder(
        v: View,
        myExpandableRecyclerClickListener: MyExpandableRecyclerClickListener?,
        viewType: Int
    ) : RecyclerView.ViewHolder(v) {

        var itemText: TextView? = v.findViewById(R.id.itemText)
        val ivItemToggle: AppCompatImageView? = v.findViewById(R.id.ivItemToggle)

        /**
         * The id and text are looked up at the holder's current adapterPosition when the click
         * happens, so rows that moved after a collapse still report their own item.
         */
        init {
            v.setOnClickListener {
                when (viewType) {
                    PARENT -> {
                        myExpandableRecyclerClickListener?.onParentClicked(
                            myItemExpandable[adapterPosition].id,
                            myItemExpandable[adapterPosition].text
                        )
                    }
                    CHILD -> {
                        myExpandableRecyclerClickListener?.onChildClicked(
                            myItemExpandable[adapterPosition].id,
                            myItemExpandable[adapterPosition].text
                        )
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var v: View? = null
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            PARENT -> {
                v = inflater.inflate(R.layout.holder_expandable_parent_faq, parent, false)
            }
            CHILD -> {
                v = inflater.inflate(R.layout.holder_expandable_child_faq, parent, false)
            }
        }
        // Only PARENT and CHILD inflate a layout; any other view type leaves v null and the !!
        // throws.
        return ItemHolder(v!!, myExpandableRecyclerClickListener, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: ItemHolder? = holder as? ItemHolder
        val currentItem = myItemExpandable[position]
        itemHolder?.ivItemToggle?.setImageResource(R.drawable.my_expandable_toggle)
        itemHolder?.ivItemToggle?.rotation = if (currentItem.children == null) OPEN else CLOSE
        // The listener captures this bind's currentItem, and indexOf finds its position again on
        // each click, because earlier collapses may have shifted it.
        itemHolder?.itemText?.setOnClickListener {
            if (currentItem.type == PARENT) {
                val startIndex = myItemExpandable.indexOf(currentItem) + 1
                if (currentItem.children == null) {
                    // the next item of the same type after this one closes the child range
                    val nextParentIndex = myItemExpandable.indexOf(
                        myItemExpandable.withIndex().firstOrNull { (index, item) ->
                            index >= startIndex && item.type == currentItem.type
                        }?.value
                    ).let { if (it == -1) myItemExpandable.size else it }

                    // For [P0, C1, C2, P1], a click on P0 gives startIndex 1 and nextParentIndex
                    // 3, so children holds C1 and C2, the list becomes [P0, P1], and rows 1 to 2
                    // are reported removed.
                    currentItem.children = myItemExpandable.slice(startIndex until nextParentIndex)
                    // An empty slice still leaves children non-null, so a parent with no rows
                    // under it switches to the collapsed state and zero rows are reported removed.
                    if (currentItem.children!!.isNotEmpty()) {
                        // Only the slice's positions are cleared: the items are data classes, so
                        // removing by equality would also drop equal rows under other parents.
                        myItemExpandable.subList(startIndex, nextParentIndex).clear()
                    }
                    itemHolder?.ivItemToggle?.animate()?.rotation(CLOSE)?.start()
                    notifyItemRangeRemoved(startIndex, currentItem.children!!.size)
                } else {
                    // The stored run goes back directly after the parent, and children is cleared
                    // only after the insert notice, because its size is read there.
                    myItemExpandable.addAll(startIndex, currentItem.children!!)
                    itemHolder?.ivItemToggle?.animate()?.rotation(OPEN)?.start()
                    notifyItemRangeInserted(startIndex, currentItem.children!!.size)
                    currentItem.children = null
                }
            }
        }
        itemHolder?.let { it.itemText!!.text = MyApp.displayMyanmarFont(currentItem.text) }
    }

    override fun getItemCount(): Int {
        return myItemExpandable.size
    }

    override fun getItemViewType(position: Int): Int {
        return myItemExpandable[position].type
    }

    data class MyItemExpandable(
        val type: Int = 0,
        var text: String = "Default",
        var id: String = "0",
        var children: List<MyItemExpandable>? = null
    )
}
