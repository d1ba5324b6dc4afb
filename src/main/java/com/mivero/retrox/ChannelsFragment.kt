/*
 * Shows channels from ChannelsViewModel in a five-column leanback grid, with a row of category
 * chips above it that filter the list through the view model. On view creation it looks up the
 * count label and chip container, builds the adapters, registers LiveData observers and then asks
 * for a load. setupGrid must run before observeViewModel, because the observers write into the
 * lateinit adapter. Picking a channel opens PlaybackActivity. Error values either show a toast or
 * replace the host activity with the expired or login screen.
 */
package com.mivero.retrox

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.VerticalGridView

class ChannelsFragment : Fragment(R.layout.fragment_channels) {

    private val viewModel: ChannelsViewModel by viewModels()

    private lateinit var mAdapter: ArrayObjectAdapter
    private lateinit var bridgeAdapter: ItemBridgeAdapter
    /**
     * Set in onViewCreated and nulled in onDestroyView, because the fragment can outlive its view.
     */
    private var tvCount: TextView? = null
    private var chipsContainer: LinearLayout? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvCount = view.findViewById(R.id.tv_channels_count)
        chipsContainer = view.findViewById(R.id.layout_category_chips)
        setupGrid(view)
        observeViewModel()
        viewModel.loadChannels()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tvCount = null
        chipsContainer = null
    }

    private fun setupGrid(view: View) {
        val gridView = view.findViewById<VerticalGridView>(R.id.channels_grid)
        gridView.setNumColumns(5)
        // Each grid item's click is routed through the presenter's callback to abrirCanal.
        val presenter = ChannelPresenter { canal -> abrirCanal(canal) }
        mAdapter = ArrayObjectAdapter(presenter)
        // ItemBridgeAdapter wraps the ArrayObjectAdapter so the RecyclerView-based
        // VerticalGridView can draw presenter items.
        bridgeAdapter = ItemBridgeAdapter(mAdapter)
        gridView.setAdapter(bridgeAdapter)
    }

    private fun abrirCanal(canal: RetroChannel) {
        // The channel's id, name, logo and activeUrl are passed to the player as extras under
        // these keys.
        val intent = Intent(requireContext(), PlaybackActivity::class.java).apply {
            putExtra("ID_CANAL", canal.id)
            putExtra("NOMBRE_CANAL", canal.nombre)
            putExtra("LOGO_CANAL", canal.logo)
            putExtra("URL_STREAM", canal.activeUrl)
        }
        startActivity(intent)
    }

    private fun observeViewModel() {
        viewModel.channels.observe(viewLifecycleOwner) { canales ->
            mAdapter.clear()
            // Each emission replaces the whole list rather than merging into it.
            mAdapter.addAll(0, canales)
            val count = canales.size
            // Only a count of exactly 1 uses the singular string, so 0 and 2 both use the plural.
            tvCount?.text = if (count == 1)
                getString(R.string.channels_count_singular, count)
            else
                getString(R.string.channels_count_plural, count)

            if (canales.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.channels_empty_subtitle), Toast.LENGTH_SHORT).show()
            } else {
                // Dar foco a la grilla
                view?.findViewById<View>(R.id.channels_grid)?.let { grid ->
                    grid.postDelayed({
                        // By the time the 200 ms delay runs, the fragment may be detached or
                        // hidden. So this checks that again, and skips requestFocus when the grid
                        // already holds focus.
                        if (isAdded && isVisible && grid.visibility == View.VISIBLE && !grid.hasFocus()) {
                            grid.requestFocus()
                        }
                    }, 200L)
                }
            }
        }

        viewModel.categories.observe(viewLifecycleOwner) { categories ->
            buildCategoryChips(categories)
        }

        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
        }

        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                // The "EXPIRED" value shows no toast, while "Sesión expirada" shows one before
                // going to login. Both finish the host activity so Back cannot return to it.
                if (error == "EXPIRED") {
                    startActivity(Intent(requireContext(), ExpiredActivity::class.java))
                    requireActivity().finish()
                } else {
                    Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                    if (error == "Sesión expirada") {
                        startActivity(Intent(requireContext(), LoginActivity::class.java))
                        requireActivity().finish()
                    }
                }
            }
        }
    }

    /**
     * Construye los chips de categoría dinámicamente.
     * Primer chip = todas las categorías, seguido de uno por cada categoría.
     */
    private fun buildCategoryChips(categories: List<String>) {
        // Returns without building when the view is already destroyed.
        val container = chipsContainer ?: return
        // Chips are rebuilt from scratch on each categories emission.
        container.removeAllViews()

        val ctx = requireContext()
        val allLabel = getString(R.string.category_all)

        // Lista de categorías a mostrar: la opción de todas siempre primero
        val chipValues = listOf(ChannelsViewModel.CATEGORY_ALL to allLabel) + categories.map { it to it }

        // For categories ["News", "Sports"], this makes three chips: the all label with
        // CATEGORY_ALL as its value, then "News" and "Sports", each using its name as both value
        // and label.
        for ((categoryValue, categoryLabel) in chipValues) {
            val chip = LayoutInflater.from(ctx)
                .inflate(R.layout.item_category_chip, container, false) as TextView
            chip.text = categoryLabel
            // A null selected category counts as CATEGORY_ALL, so the all chip starts selected when
            // no filter is set.
            chip.isSelected = (categoryValue == (viewModel.selectedCategory.value ?: ChannelsViewModel.CATEGORY_ALL))
            // Pressing down from any chip moves focus into the grid.
            chip.nextFocusDownId = R.id.channels_grid

            chip.setOnClickListener {
                // Selection is redrawn here by clearing every child and marking this chip, because
                // chips are only rebuilt when the categories change.
                viewModel.filterByCategory(categoryValue)
                // Marcar chip seleccionado visualmente
                val count = container.childCount
                for (i in 0 until count) {
                    container.getChildAt(i).isSelected = false
                }
                chip.isSelected = true
            }

            container.addView(chip)
        }
    }
}
