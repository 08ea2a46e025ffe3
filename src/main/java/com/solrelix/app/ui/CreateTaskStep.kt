/*
 * Lists the three stages a task-creation flow can be in.
 */
package com.solrelix.app.ui

enum class CreateTaskStep { Editing, Preview, Success }
