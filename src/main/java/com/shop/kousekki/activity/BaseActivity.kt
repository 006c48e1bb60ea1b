/*
 * Gives subclasses a warning helper that shows a short, screen-centred toast built from a custom
 * layout whose text view holds the message.
 */
package com.shop.kousekki.activity

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.shop.kousekki.R

abstract class BaseActivity : AppCompatActivity() {
    protected fun warning(message: String) {
        val toast = Toast(this)
        toast.setGravity(Gravity.CENTER, 0, 0)
        val view = LayoutInflater.from(this)
            .inflate(R.layout.toast, null)
        val txtMessage = view.findViewById<TextView>(R.id.txtMessage)
        txtMessage.text = message
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }
}
