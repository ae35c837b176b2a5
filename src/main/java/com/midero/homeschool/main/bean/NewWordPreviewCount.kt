package com.midero.homeschool.main.bean

/** The new-word preview of a content: characters to read / to write, their times (s) and whether each was studied. */
class NewWordPreviewCount {
    var readCount = 0
    var writeCount = 0
    var readUseTime = 0
    var writeUseTime = 0
    var readStudied = false
    var writeStudied = false
}
