/*
 * Declares an AndroidViewModel that keeps the Application reference and adds no state or methods
 * of its own.
 */
package com.midero.homeschool.main.ui.activity

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class ApplicationViewModel(application: Application):AndroidViewModel(application) {
}
