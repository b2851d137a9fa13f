/*
 * Callbacks through which RemoteData reports a transfer's start, progress, completion and errors.
 */
package pelnenix.credo_edu.cloud

import java.io.File

interface S3Interface {

    fun onStart()

    fun onProgress(progress:Float)

    fun onCompleted(file: File?)
    fun onError(err: String)

}
