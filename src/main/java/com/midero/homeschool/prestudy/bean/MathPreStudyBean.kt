package com.midero.homeschool.prestudy.bean

/** A math pre-study: its title and intro, and the video with its images (shown from startAt s) and tutor (at appearAt s). */
class MathPreStudyBean {
    var basicInfo: BasicInfo? = null
    var media: MediaBean? = null

    class BasicInfo {
        var title: String? = null
        var intro: String? = null
    }

    class MediaBean {
        var url: String? = null
        /** seconds */
        var duration: Int? = null
        var images: List<ImagesBean>? = null
        var tutor: TutorBean? = null

        class ImagesBean {
            var url: String? = null
            var startAt: Int = 0
        }

        class TutorBean {
            var appearAt: Int = 0
            var content: String? = null
            var imgUrl: String? = null
        }
    }
}
