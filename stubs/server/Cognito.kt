// Stand-in for Cognito, the sign-in service behind AWSMobileClient's credentials, which is not
// rebuilt: it hands the app, as its identity's credentials, the key pair that the S3 stand-in
// accepts.
package stubs.server

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobile.client.AWSMobileClient

object Cognito {
    fun install() = AWSMobileClient.getInstance().setCredentialsProvider(object : AWSCredentialsProvider {
        override fun getCredentials() = BasicAWSCredentials(S3Server.IDENTITY, S3Server.CREDENTIAL)

        override fun refresh() {}
    })
}
