package com.midero.homeschool.imageprocess.bean

/** The files a processed photo gives: the black-and-white image and the original crop (paths). */
class ImgProcessorResult {
    var bwImgUrl: String? = null
    var oriCropImgUrl: String? = null
}
