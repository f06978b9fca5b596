package com.drasanix.imgprocesser

import android.graphics.Bitmap

open class NativeImgHandler {
    companion object {
        const val logTag = "NativeImgHandler"

        /**
         * Runs on first use of any of these functions; if the library is missing, that call throws
         * UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("imgprc")
        }

        @JvmStatic
        external fun binary(src: Bitmap, blurRadius: Int): Bitmap

        @JvmStatic
        external fun enhanceSharp(src: Bitmap): Bitmap

        @JvmStatic
        external fun gray(src: Bitmap): Bitmap

        @JvmStatic
        external fun resize(src: Bitmap, newWidth: Int, newHeight: Int, flag: Int): Bitmap

        @JvmStatic
        external fun rotate(src: Bitmap, degree: Int): Bitmap

        @JvmStatic
        external fun saveink(src: Bitmap): Bitmap

        @JvmStatic
        external fun setImgBar(srcBitmap: Bitmap, ratio: Float, n: Int): Bitmap

        @JvmStatic
        external fun softBinary(src: Bitmap, blurRadius: Int): Bitmap

        @JvmStatic
        external fun smartEnhance(src: Bitmap, byGray: Boolean): Bitmap

        @JvmStatic
        external fun transformQuadrilateral(src: Bitmap, points: FloatArray, bkClr: Int): Bitmap

        @JvmStatic
        external fun walfBinary(src: Bitmap, windowSize: Int, k: Int, r: Float): Bitmap
    }
}
