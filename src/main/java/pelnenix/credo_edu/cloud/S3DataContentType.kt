/*
 * Lists the file types that can be sent to S3, each enum name paired with its MIME type string.
 */
package pelnenix.credo_edu.cloud

enum class  S3DataContentType(val mimeType:String){

    //IMAGE FORMATS
    bmp("image/bmp"),jpeg("image/jpeg"),jpg("image/jpg"),gif("image/gif"),tiff("image/tiff"),png("image/png")

    //TEXT
    ,plain("text/plain"),rtf("text/rtf")

    //DOC
    ,msword("application/msword")

    //ZIPPED
    ,zip("application/zip")

    //AUDIO
    ,mpeg("audio/mpeg")

    //PDF
    ,pdf("application/pdf")

    //ZIPPED
    ,xgzip("application/x-gzip"),xcompressed("application/x-compressed")


}
