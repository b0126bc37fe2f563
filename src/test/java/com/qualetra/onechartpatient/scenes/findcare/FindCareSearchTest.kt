package com.qualetra.onechartpatient.scenes.findcare

import android.os.Looper
import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFragment
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class FindCareSearchTest : AppTest() {
    private fun search(text: String): RecyclerView {
        val bar = tab()!!.requireView().findViewById<SearchView>(R.id.searchBar)
        bar.setQuery(text, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return tab()!!.requireView().findViewById(R.id.searchRecyclerView)
    }

    @Test
    fun explore() {
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.searchBar).performClick()
        idle()
        println("TAB " + tab())
        val list = search("medicine")
        waitFor("doctors") { rows(list).any { r -> texts(r).any { it.contains("Smith") } } }
        Thread.sleep(500); idle()
        rows(list).forEach { println("ROW " + texts(it)) }
    }
}
