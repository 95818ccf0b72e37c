package com.jalridor.rcplus2corner.ui

import com.jalridor.rcplus2corner.content
import com.jalridor.rcplus2corner.textContaining
import com.jalridor.rcplus2corner.waitUntil
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun loginWithMockServiceShowsReleasedProjects() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = activity.content() as De24LoginView
        login.email.setText("max@example.com")
        login.password.setText("geheim")
        login.submit.performClick()
        waitUntil { activity.content().textContaining("Musterfeld Nord") != null }
        assertNotNull(activity.content().textContaining("Solarpark Nord"))
    }
}
