/*
 * Moves files to and from one S3 bucket through the AWS TransferUtility and relays transfer events
 * to an S3Interface. The constructor builds an S3 client from AWSMobileClient's credentials and
 * configuration and keeps it inside tfu, pointing it at a custom host when one is set. upload and
 * download each start an asynchronous transfer and attach a listener that maps progress, state and
 * errors onto the interface. The companion's deletes build a fresh client on each call, apply the
 * same host setting and ignore any error.
 */
package pelnenix.credo_edu.cloud

import android.content.Context

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.DeleteObjectRequest
import com.amazonaws.services.s3.model.DeleteObjectsRequest

import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.utils.Print

import java.io.File

/**
 * s3Interface receives the callbacks for every transfer this instance starts.
 */
class RemoteData(private val context: Context,private val s3Interface: S3Interface){


    private val tfu: TransferUtility

    init {

        val s3 = AmazonS3Client(AWSMobileClient.getInstance().credentialsProvider)
        tfu = TransferUtility.builder()
                .context(context)
                .awsConfiguration(AWSMobileClient.getInstance().configuration)
                .s3Client(s3)
                .build()
        // after build(), which points the client at the configuration's region
        onHost(s3)


    }


    /**
     * Returns as soon as the transfer is queued, and the file is stored under key in the fixed
     * bucket. Results arrive only through s3Interface.
     */
    fun upload(file: File,key:String,type:S3DataContentType){


        val observer = tfu.upload(
                "credousers",
                key,
                file
        )

        observer.setTransferListener(object : TransferListener {

            override fun onProgressChanged(id:Int, bytesCurrent: Long, bytesTotal: Long) {

                // Progress is a percentage of bytes, so 512 of 2048 bytes gives 25.0. When both
                // byte counts are 0 the result is NaN, which never equals 0f, so onStart is not
                // sent for it.
                val progress = ((bytesCurrent.toDouble()/bytesTotal)*100).toFloat()

                // Exceptions thrown by the callbacks are dropped here, so they never reach the
                // transfer utility.
                try {

                    if(progress == 0f){
                        s3Interface.onStart()
                    }

                    s3Interface.onProgress(progress)

                }catch (e:Exception){

                }
            }

            override fun onStateChanged(id:Int, s: TransferState?) {
                // Every state other than COMPLETED, including FAILED and CANCELED, is reported as
                // onStart.
                if(s == TransferState.COMPLETED){

                    s3Interface.onCompleted(file)
                    return

                }
                s3Interface.onStart()
            }

            override fun onError(id:Int, e: Exception?) {

                // A null exception is reported as an empty message.
                s3Interface.onError(e?.toString()?:"")

            }

        })


    }




    fun download(key:String,dest:File?){




        // Without dest, the key becomes a path under the cache directory, so any slashes in the
        // key become nested folders.
        val destFile = dest?: File("${context.cacheDir.path}/$key")

        val observer =  tfu.download("credousers",
                key, destFile)
        Print.e(TAG,"downloading key: $key")
        observer.setTransferListener(object : TransferListener {


            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                val progress = ((bytesCurrent.toDouble()/bytesTotal)*100).toFloat()

                try {

                    if(progress == 0f){
                        s3Interface.onStart()
                    }

                    s3Interface.onProgress(progress)

                }catch (e:Exception){

                }

            }

            override fun onStateChanged(id: Int, s: TransferState?) {

                // As in upload, COMPLETED reports the file and returns.
                if(s == TransferState.COMPLETED){

                    s3Interface.onCompleted(destFile)
                    return

                }
                s3Interface.onStart()
            }

            override fun onError(id: Int, e: Exception?) {
                s3Interface.onError(e?.toString()?:"")
            }


        })

    }







    companion object {


        private val TAG: String = "REMOTE_DAT"

        /**
         * The setting: with the system property `cpr.host` (ApiUtz.HOST) set, S3 is reached on
         * that host's port 8082, path-style.
         */
        private fun onHost(s3: AmazonS3Client) = s3.apply {
            val host = ApiUtz.HOST ?: return@apply
            setEndpoint("http://$host:8082")
            // Path-style access puts the bucket in the URL path, because a bare host and port
            // cannot carry the bucket as a subdomain.
            setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }



        /**
         * Makes a blocking S3 call on the caller's thread with a new client. Failures are ignored,
         * so the caller gets no result.
         */
        fun delete (key:String){

            try {

                onHost(AmazonS3Client(AWSMobileClient.getInstance().credentialsProvider)).deleteObject(DeleteObjectRequest("credousers",key))

            }catch (e:Exception){

            }

        }



        fun delete(keys: List<String>){

            try {


                // All keys go into one multi-object delete request, each without a version id.
                val req = DeleteObjectsRequest("credousers")

                val ver = mutableListOf<DeleteObjectsRequest.KeyVersion>()

                keys.map {

                    ver.add(DeleteObjectsRequest.KeyVersion(it))
                }

                req.keys = ver

                onHost(AmazonS3Client(AWSMobileClient.getInstance().credentialsProvider)).deleteObjects(req)

            }catch (e:Exception){

            }


        }


    }




}
