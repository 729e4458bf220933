package com.example.entregaoracullos10.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.example.entregaoracullos10.R
import com.google.android.material.navigation.NavigationView

/** Written by hand as view binding would generate it for activity_home_page.xml. */
class ActivityHomePageBinding private constructor(val root: DrawerLayout) {
    val appBarHomePage = AppBarHomePageBinding(root.findViewById(R.id.appBarHomePage))
    val drawerLayout: DrawerLayout = root
    val navView: NavigationView = root.findViewById(R.id.navView)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityHomePageBinding(inflater.inflate(R.layout.activity_home_page, null, false) as DrawerLayout)
    }
}

/** Written by hand as view binding would generate it for app_bar_home_page.xml. */
class AppBarHomePageBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
}
