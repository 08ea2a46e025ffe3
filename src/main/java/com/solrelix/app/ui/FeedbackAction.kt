/*
 * Returns a handler that only navigates to the "feedback" route.
 */
package com.solrelix.app.ui

import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal fun FeedbackAction(navController: NavHostController): () -> Unit = {
    navController.navigate("feedback")
}
