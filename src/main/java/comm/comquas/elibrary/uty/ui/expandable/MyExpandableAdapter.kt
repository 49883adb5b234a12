/*
 * Shows a two-level menu as one flat RecyclerView list, with each child row placed right after its
 * parent. Expansion state lives in the items: an expanded parent has a null children field and its
 * children are shown below it, while a collapsed parent keeps the removed rows in children.
 * Clicking a parent moves rows between the list and that field and notifies the matching range.
 * Clicking a child flips its check mark. Both clicks go to the optional listener.
 */
package comm.comquas.elibrary.uty.ui.expandable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import comm.comquas.elibrary.R

class MyExpandableAdapter(
    private var myItemExpandable: MutableList<MyItemExpandable>,
    private val myExpandableRecyclerClickListener: MyExpandableRecyclerClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view types match MyItemExpandable.type, and OPEN and CLOSE are rotation angles in
     * degrees for the toggle icon.
     */
    companion object {
        const val CHILD = 1
        const val PARENT = 0
        const val OPEN = 0F
        const val CLOSE = 180F
    }

    /**
     * Only PARENT and CHILD inflate a layout; any other type leaves view null, which the non-null
     * assertion in ItemHolder rejects.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        var view: View? = null
        when (viewType) {
            PARENT -> view = inflater.inflate(R.layout.holder_expandable_parent_menu, parent, false)
            CHILD -> view = inflater.inflate(R.layout.holder_expandable_child_menu, parent, false)
        }
        return ItemHolder(view, myExpandableRecyclerClickListener, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: ItemHolder? = holder as? ItemHolder
        val expandable = myItemExpandable[position]


        if (itemHolder != null) {
            itemHolder.ivItemToggle?.let {
                // The angle mirrors the state: 0 when children is null (expanded or childless),
                // 180 when collapsed.
                it.rotation = if (expandable.children == null) OPEN else CLOSE
                if (expandable.children == null) {
                    it.animate().rotation(OPEN).start()
                } else {
                    it.animate().rotation(CLOSE).start()
                }

                // showToggle only sets visibility; a GONE toggle is still found on click, so the
                // row still collapses and expands.
                if (!expandable.showToggle) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                }
            }

            // The !! requires every inflated layout to contain itemText.
            itemHolder.itemText!!.text = expandable.text

            // A non-null imageUrl takes priority and is loaded by Picasso scaled to 50x50;
            // otherwise the icon resource is used.
            expandable.imageUrl?.let {
                val url = expandable.imageUrl
                Picasso.get().load(url).resize(50, 50).into(itemHolder.ivItemIcon)

            } ?: run {
                itemHolder.ivItemIcon?.setImageResource(expandable.icon)
            }

            itemHolder.checkBox?.let {
                it.isChecked = expandable.isCheck
            }
        }
    }

    override fun getItemCount(): Int {
        return myItemExpandable.size
    }

    override fun getItemViewType(position: Int): Int {
        return myItemExpandable[position].type
    }

    /**
     * One row of the flat list; type picks the layout, and children holds the hidden rows of a
     * collapsed parent.
     */
    data class MyItemExpandable(
        val type: Int = 0,
        var text: String = "Default",
        var id: String = "0",
        var slug: String? = "",
        var imageUrl: String? = null,
        var icon: Int = -1,
        var showToggle: Boolean = false,
        var children: List<MyItemExpandable>? = null,
        var isCheck: Boolean = false,

        ) {
        /**
         * Maps title to text, tag to id and isParent to showToggle, leaving the other fields at
         * their defaults.
         */
        constructor(type: Int, title: String, tag: String, icon: Int, isParent: Boolean = false) :
            this(type, title, tag, icon = icon, showToggle = isParent)
    }

    /**
     * The holder is inner so its click handler can read and reshape the adapter's list; viewType
     * is captured once, so a holder always handles clicks as the kind it was created for.
     */
    inner class ItemHolder(v: View?, listener: MyExpandableRecyclerClickListener?, viewType: Int) :
        RecyclerView.ViewHolder(v!!) {
        /**
         * Each lookup yields null when the inflated layout lacks that id, so one holder class
         * serves both layouts.
         */
        var itemText: TextView? = itemView.findViewById(R.id.itemText)
        val ivItemToggle: AppCompatImageView? = itemView.findViewById(R.id.ivItemToggle)
        val ivItemIcon: AppCompatImageView? = itemView.findViewById(R.id.ivItemIcon)
        val checkBox: AppCompatCheckBox? = itemView.findViewById(R.id.checkBox)
        val rl: RelativeLayout? = itemView.findViewById(R.id.rl)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    when (viewType) {
                        PARENT -> {

                            listener?.let {
                                it.onParentClicked(
                                    id = myItemExpandable[adapterPosition].id,
                                    text = myItemExpandable[adapterPosition].text
                                )
                            }

                            // Collapsing and expanding happen only when the clicked row contains a
                            // toggle view.
                            val ivItemToggle = view.findViewById<AppCompatImageView>(R.id.ivItemToggle)

                            ivItemToggle?.let {
                                val parent = myItemExpandable[adapterPosition]
                                // The children of an expanded parent start in the slot right after
                                // it.
                                val nextIndexPosition = myItemExpandable.indexOf(parent) + 1

                                // Example: for [P, c, c, Q], collapsing P at index 0 finds Q at 3,
                                // stores indices 1..2 as children, clears those two rows and
                                // reports 2 removed from position 1; with no later parent the
                                // range ends at the list size.
                                if (parent.children == null) {
                                    // Collapse: the children run up to the next item of the parent's type
                                    val nextParentIndex = myItemExpandable.indexOf(myItemExpandable
                                            .filterIndexed { i, (type) -> i >= nextIndexPosition && type == parent.type }
                                            .firstOrNull()
                                    ).let { if (it == -1) myItemExpandable.size else it }
                                    parent.children = myItemExpandable.slice(nextIndexPosition until nextParentIndex)
                                    val itemCount = parent.children!!.size
                                    if (itemCount > 0) {
                                        // Only the slice's positions are cleared, as removing by
                                        // data-class equality would also drop an equal row
                                        // elsewhere.
                                        myItemExpandable.subList(nextIndexPosition, nextParentIndex).clear()
                                    }
                                    (it).animate().rotation(CLOSE).start()
                                    this@MyExpandableAdapter.notifyItemRangeRemoved(nextIndexPosition, itemCount)
                                } else {
                                    // Expanding puts the stored rows back right after the parent,
                                    // reports them as inserted, and sets children to null to mark
                                    // the parent expanded.
                                    parent.children?.let {
                                        myItemExpandable.addAll(nextIndexPosition, it)
                                        ivItemToggle?.animate()?.rotation(OPEN)
                                            ?.start()

                                        this@MyExpandableAdapter.notifyItemRangeInserted(nextIndexPosition, it.size)
                                        parent.children = null
                                    }
                                }
                            }
                        }

                        // The checkbox is flipped first and its new state is copied into the item,
                        // so the model and the listener both get the value after the click; the !!
                        // requires the child layout to contain checkBox.
                        CHILD -> {
                            checkBox?.let {
                                it.isChecked = !it.isChecked
                            }
                            myItemExpandable[adapterPosition].isCheck = checkBox!!.isChecked
                            listener?.let {
                                it.onChildClicked(
                                    id = myItemExpandable[adapterPosition].id,
                                    text = myItemExpandable[adapterPosition].text,
                                    description = myItemExpandable[adapterPosition].slug.toString(),
                                    isCheck = checkBox?.isChecked
                                )
                            }
                        }
                    }

                }
            })
        }
    }

    /**
     * Rebinds every row so that changes made to items outside the adapter, such as isCheck, appear
     * on screen.
     */
    fun selectedItem() {
        notifyDataSetChanged()

    }

}
