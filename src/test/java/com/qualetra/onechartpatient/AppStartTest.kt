package com.qualetra.onechartpatient

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.navigation.Navigation
import com.qualetra.onechartpatient.global.QualeTraApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The app's start, as its host does it: the real Application and the real launcher activity, with
 * the stand-in servers on this machine. Prints the first screen's view tree and writes a PNG of it
 * to target/app-start.png. Start command: mvn -q test -Dtest=AppStartTest
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun appStartsOnItsFirstDestination() {
        launch()
        assertTrue(activity.application is QualeTraApplication)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals(R.id.loginFragment, Navigation.findNavController(activity, R.id.mainNavHostFragment).currentDestination!!.id)

        val root = activity.window.decorView
        println(tree(root, ""))
        // Takes the decor view's laid-out size. A zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, so target/ must exist. Quality 100 has no
        // effect on lossless PNG.
        FileOutputStream("target/app-start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun tree(view: View, indent: String): String {
        // A hidden view and its whole subtree are left out.
        if (view.visibility != View.VISIBLE) return ""
        // An id with no resource entry, such as one generated at runtime, prints as its number.
        val id = if (view.id == View.NO_ID) "" else " #" + try {
            view.resources.getResourceEntryName(view.id)
        } catch (generated: Resources.NotFoundException) {
            view.id.toString()
        }
        val text = if (view is TextView) " \"${view.text}\"" else ""
        // Each level indents two more spaces.
        val children = if (view is ViewGroup) (0 until view.childCount).joinToString("") { tree(view.getChildAt(it), "$indent  ") } else ""
        return "$indent${view.javaClass.simpleName}$id$text\n$children"
    }
}
