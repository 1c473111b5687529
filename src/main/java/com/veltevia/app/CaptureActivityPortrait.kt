package com.veltevia.app

import com.journeyapps.barcodescanner.CaptureActivity

/** Portrait QR scanning host. */
class CaptureActivityPortrait : CaptureActivity()
