// Stand-in for the BubbleLayout library (com.daasuu.bl, not served): a plain container that shows its children on
// its own background; no arrow is drawn.
package com.daasuu.bl

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
