package com.midero.homeschool.qrcode.ui.view

import android.content.Context
import android.util.AttributeSet
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * The scanner view of the scan screen (camera preview + barcode decoding).
 */
class QrScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ZXingScannerView(context, attrs)
