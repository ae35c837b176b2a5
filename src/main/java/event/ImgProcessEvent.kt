package event

import com.midero.homeschool.imageprocess.bean.ImgProcessorResult

/** A photographed question has been cropped and processed. */
class ImgProcessEvent(val result: ImgProcessorResult)
