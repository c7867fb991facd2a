/*
 * Defines three fixed values, Normal, Play and Danger, for styling actions.
 */
package com.torbevel.app.ui.components

enum class ActionStyle { Normal, Play, Danger }
