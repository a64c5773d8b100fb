/*
 * Two RecyclerView adapters that draw the caller's history lists in place, holding them by
 * reference, so the caller edits a list and then notifies its adapter. Taps and delete buttons
 * only hand the row's item to the caller's callbacks. The Wi-Fi adapter alone keeps state of its
 * own, the set of revealed ssids, and that set is not saved.
 */
package com.beltenia

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beltenia.databinding.ItemHistoryServerBinding
import com.beltenia.databinding.ItemHistoryWifiBinding
import com.common.ServerConfig
import com.common.WifiConfig

/** The main screen's Wi-Fi history: a tap picks a row, btn_reveal shows or hides its password. */
class WifiHistoryAdapter(
    private val items: List<WifiConfig>,
    private val onPick: (WifiConfig) -> Unit,
    private val onDelete: (WifiConfig) -> Unit
) : RecyclerView.Adapter<WifiHistoryAdapter.Holder>() {
    /** The ssids whose password is shown. */
    private val revealed = mutableSetOf<String>()

    class Holder(val binding: ItemHistoryWifiBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHistoryWifiBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val binding = holder.binding
        // An empty password shows a placeholder instead of nothing after the separator.
        val password = item.password.ifEmpty { binding.root.context.getString(R.string.history_wifi_password_empty) }
        // Reveals are keyed by ssid, not position, so a reveal follows the network when the list
        // is reordered.
        binding.tvWifiSummary.text = if (item.ssid in revealed) "${item.ssid}  ·  $password" else item.ssid
        binding.root.setOnClickListener { onPick(item) }
        binding.btnReveal.setOnClickListener {
            // remove returns false when the ssid was hidden, so this one line toggles it either
            // way.
            if (!revealed.remove(item.ssid)) revealed += item.ssid
            // bindingAdapterPosition gives the row's current place, which may differ from the
            // position it was bound at.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        binding.btnDelete.setOnClickListener { onDelete(item) }
    }
}

/** The main screen's server history: a tap picks a row. */
class ServerHistoryAdapter(
    private val items: List<ServerConfig>,
    private val onPick: (ServerConfig) -> Unit,
    private val onDelete: (ServerConfig) -> Unit
) : RecyclerView.Adapter<ServerHistoryAdapter.Holder>() {

    class Holder(val binding: ItemHistoryServerBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHistoryServerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvServerSummary.text = "${item.serverAddress}:${item.port} (${item.protocol})"
        holder.binding.root.setOnClickListener { onPick(item) }
        holder.binding.btnDeleteServer.setOnClickListener { onDelete(item) }
    }
}
