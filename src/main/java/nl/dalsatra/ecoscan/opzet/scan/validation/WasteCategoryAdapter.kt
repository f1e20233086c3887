/*
 * Lists waste categories as one TextView row per category, titled with its title. A click passes
 * that row's category to the listener. setItems replaces the list and rebinds every row.
 */
package nl.dalsatra.ecoscan.opzet.scan.validation

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.dalsatra.android.ecoscan.core.domain.scan.model.WasteCategory
import nl.dalsatra.ecoscan.opzet.R

class WasteCategoryAdapter(
    private val listener: (WasteCategory) -> Unit
) : RecyclerView.Adapter<WasteCategoryAdapter.ViewHolder>() {

    private var items: List<WasteCategory> = listOf()

    fun setItems(items: List<WasteCategory>) {
        this.items = items
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = this.items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = this.items[position]
        holder.title.text = item.title
        holder.title.setOnClickListener { this.listener(item) }
    }

    /**
     * The row layout's root must be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_waste_category, parent, false) as TextView)

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)
}
