package com.solrelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The app's root: takes the activity's [MainViewModel] and hands its state and actions to
 * [SolreLixApp].
 */
@Composable
fun MainScreen(viewModel: MainViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    SolreLixApp(state = state, onAction = viewModel::onAction)
}
