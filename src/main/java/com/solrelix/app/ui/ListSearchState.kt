/*
 * Generic immutable state for a paged list search. The defaults give page one, no results, a total
 * of zero, no error and nothing loading.
 */
package com.solrelix.app.ui

data class ListSearchState<T>(
    val input: String = "",
    val keyword: String = "",
    val results: List<T> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
)
