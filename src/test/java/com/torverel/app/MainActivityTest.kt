package com.torverel.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("未启动", activity.findViewById<TextView>(R.id.tvConnBadge).text.toString())
    }
}
