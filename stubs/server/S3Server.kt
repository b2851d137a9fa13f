// Stand-in for S3, where the app keeps the reports that students send their trainers
// (credo_edu/cloud/RemoteData): the served S3 server s3proxy over jclouds' filesystem store in
// target/s3 (one folder a bucket, one file an object), with the bucket credousers made at start. It
// checks each request's signature against the key pair that the Cognito stand-in hands the app.
package stubs.server

import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.jclouds.filesystem.reference.FilesystemConstants
import java.io.File
import java.net.URI
import java.util.Properties

object S3Server {
    const val BUCKET = "credousers"
    const val IDENTITY = "cpr-training"
    const val CREDENTIAL = "cpr-training-secret"

    /** Relative to the app module, where Maven runs the start and the tests. */
    private val folder = File("target/s3")
    private var started = false

    /** The stored object under [key], or null. */
    fun file(key: String) = File(folder, "$BUCKET/$key").takeIf { it.isFile }

    /**
     * Serves on localhost:[port], empty but for the bucket, and installs the Cognito stand-in. A
     * second call does nothing.
     */
    @Synchronized
    fun start(port: Int = 8082) {
        if (started) return
        started = true
        Cognito.install()
        folder.deleteRecursively()
        folder.mkdirs()
        val store = ContextBuilder.newBuilder("filesystem")
                .overrides(Properties().apply { setProperty(FilesystemConstants.PROPERTY_BASEDIR, folder.absolutePath) })
                .build(BlobStoreContext::class.java).blobStore
        store.createContainerInLocation(null, BUCKET)
        val proxy = S3Proxy.builder().blobStore(store).endpoint(URI("http://${take(port)}:$port"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL).build()
        proxy.start()
        hold(port) { proxy.stop() }
    }
}
