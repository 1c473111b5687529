/*
 * Passes each bottom-navigation selection, together with the four pane views and the activity, to
 * MainActivity.handleNavigationItem, whose Boolean tells NavigationBarView whether to show the
 * item as selected.
 */
package com.veltevia.app

import android.view.MenuItem
import android.view.View
import com.google.android.material.navigation.NavigationBarView

internal class MainActivityNavigationListener(
    private val mirrorPane: View,
    private val ridesharePane: View,
    private val historyPane: View,
    private val earningsPane: View,
    private val activity: MainActivity,
) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean =
        MainActivity.handleNavigationItem(mirrorPane, ridesharePane, historyPane, earningsPane, activity, item)
}
