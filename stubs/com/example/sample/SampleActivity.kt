// Stand-in for an installed app to drive (package com.example.sample): a label, a button "OK"
// whose tap changes the label, a text field with a hint, and content taller than the screen.
package com.example.sample

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class SampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val label = TextView(this).apply { text = "Sample" }
        val button = Button(this).apply {
            text = "OK"
            setOnClickListener { label.text = "OK tapped" }
        }
        val field = EditText(this).apply {
            id = android.R.id.edit
            hint = "Type here"
        }
        val tall = TextView(this).apply {
            text = "Bottom"
            height = 1000
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label)
            addView(button)
            addView(field)
            addView(tall)
        }
        setContentView(ScrollView(this).apply { addView(content) })
    }
}
