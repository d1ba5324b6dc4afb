/*
 * Holds a channel list for a screen. It loads the list through the repository and exposes it,
 * filtered, as LiveData. loadChannels fills the sorted cache allChannels and the category list,
 * then reapplies the current category. filterByCategory only filters that cache, so it shows
 * nothing until a load has succeeded.
 */
package com.mivero.retrox

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ChannelsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = RetroxRepository(application)

    private val _channels = MutableLiveData<List<RetroChannel>>()
    val channels: LiveData<List<RetroChannel>> = _channels

    private val _categories = MutableLiveData<List<String>>()
    val categories: LiveData<List<String>> = _categories

    private val _selectedCategory = MutableLiveData<String>(CATEGORY_ALL)
    val selectedCategory: LiveData<String> = _selectedCategory

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /**
     * Full list from the last successful load, sorted by orden; filters read from it, and a failed
     * load leaves it unchanged.
     */
    private var allChannels: List<RetroChannel> = emptyList()

    fun loadChannels() {
        _loading.value = true
        _error.value = null

        viewModelScope.launch {
            val result = repository.getChannels()
            result
                .onSuccess { canales ->
                    allChannels = canales.sortedBy { it.orden }
                    _categories.value = buildCategoryList(allChannels)
                    // Reapplies the remembered category so that a reload keeps the user's filter.
                    applyFilter(_selectedCategory.value ?: CATEGORY_ALL)
                }
                .onFailure { error ->
                    _error.value = error.message ?: "Error desconocido"
                }
            // Runs after either outcome, so loading also clears on failure.
            _loading.value = false
        }
    }

    fun filterByCategory(categoria: String) {
        _selectedCategory.value = categoria
        applyFilter(categoria)
    }

    private fun applyFilter(categoria: String) {
        _channels.value = if (categoria == CATEGORY_ALL) {
            allChannels
        } else {
            // Trims the category and treats a blank one as none, as buildCategoryList does, so "
            // Music " matches "Music".
            allChannels.filter { it.categoria?.trim().takeIf { value -> !value.isNullOrEmpty() } == categoria }
        }
    }

    private fun buildCategoryList(canales: List<RetroChannel>): List<String> {
        return canales
            .mapNotNull { it.categoria?.trim().takeIf { value -> !value.isNullOrEmpty() } }
            .distinct()
            .sorted()
    }

    companion object {
        /**
         * Marker meaning no filter; applyFilter returns allChannels unfiltered for it.
         */
        const val CATEGORY_ALL = "__ALL__"
    }
}
