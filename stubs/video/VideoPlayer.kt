// Stand-in for the Aliyun VOD player SDK setup (not served): it only records that the player
// may now be used.
package video

object VideoPlayer {
    @Volatile
    var isInitialized = false
        private set

    fun init() {
        isInitialized = true
    }
}
