package com.veltevia.app.capture

import android.content.Intent

/** Holds the MediaProjection consent result. */
object ProjectionRequestHolder {
    @Volatile
    var resultCode: Int = 0

    @Volatile
    var data: Intent? = null

    /**
     * The two fields are written one after the other, not as one atomic step.
     */
    fun setResult(resultCode: Int, data: Intent?) {
        this.resultCode = resultCode
        this.data = data
    }

    fun clear() {
        resultCode = 0
        data = null
    }
}
