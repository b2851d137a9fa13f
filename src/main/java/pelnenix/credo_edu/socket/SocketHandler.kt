/*
 * Wraps a Socket.IO client that exchanges JSON messages for a room, tagged with an action code,
 * under a master or peripheral role. connect() builds a fresh socket and registers listeners that
 * keep isConnected current and run a five-second keep-alive ping. The outgoing methods each build
 * a message on a new thread and emit it on the "master" or "peripheral" event. Replies arrive on
 * the "res" event and go through handleResponse, which picks a branch by action code and posts the
 * matching SocketCallback method to uiHandler. Every outgoing method first checks isConnected, so
 * connect() must have succeeded before any of them sends.
 */
package pelnenix.credo_edu.socket

import android.content.Context
import android.os.Handler

import com.google.gson.Gson

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.utils.Print
import pelnenix.credo_edu.model.Student

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class SocketHandler(private val context: Context, private val socketCallback: SocketCallback){
    private var socket: Socket? = null
    internal val TAG = "SOCKET_HANDLER"
    private val DESTINATION = ApiUtz.HOST?.let { "http://$it:8081" } ?: "https://socket-server.example"

    /**
     * This flag gates every outgoing method. The connect and reconnect events set it true, and the
     * disconnect and error events set it false; disconnect() itself leaves it unchanged.
     */
    var isConnected = false
    /**
     * Besides naming the emit events, these keys also label fields in incoming enterCli payloads,
     * so changing them changes the wire format both ways.
     */
    internal val MASTER = "master"
    internal val CLIENT = "peripheral"
    internal val ACTION = "action"
    internal val ROOM_ID = "code"
    internal val DEST = "dest"
    internal val DATA = "dat"
    private val ERROR = "err"



    init {
        // Only creates the socket without connecting. tmpDisposeBag and uiHandler are declared
        // below this block, so initSocket must not touch them.
        initSocket()
    }

    // holds the keep-alive ping subscription of the current connection
    internal var tmpDisposeBag = CompositeDisposable()

    private fun initSocket(){
        val opt = IO.Options()
        // TLS to the server; the setting's local host (ApiUtz.HOST) is reached as LOCAL_URL is
        opt.secure = DESTINATION.startsWith("https")
        socket = IO.socket(DESTINATION, opt)
    }

    /** disconnect */
    fun disconnect(){
        Print.e(TAG, "disconnect socket called..")
        // Once socket is null, every socket?.emit call in the send methods becomes a no-op until
        // connect() builds a new socket.
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    /** connect to server */
    fun connect(){
        // When offline, this returns without touching the current socket and without calling
        // socketCallback, so the caller gets no signal.
        if(!ApiUtz.isOnline(context)){
            // no network..
            return
        }

        // Rebuilding the socket means the listeners below are registered once on a new instance
        // rather than piling up on an old one each time connect() is called.
        disconnect()
        initSocket()

        // server listener
        socket!!
            .on("connect",
                Emitter.Listener { _ ->
                    Print.v(TAG, "socket connected")
                    isConnected = true
                    socketCallback.connected()
                    // A disposed CompositeDisposable disposes anything added to it later, so a new
                    // bag is made here before the ping subscription is added.
                    tmpDisposeBag.dispose()
                    tmpDisposeBag = CompositeDisposable()
                    // keep-alive ping every 5 seconds while connected
                    val disposable: Disposable = Observable.interval(5000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Long> {
                            if(isConnected){
                                socket?.emit("cus_ping", 0)
                            }
                        })
                    tmpDisposeBag.add(disposable)
                })
            .on("disconnect",
                Emitter.Listener { _ ->
                    Print.e(TAG, "socket disconnected")
                    isConnected = false
                    socketCallback.disconnected()
                    // This stops the ping. The next connect event replaces the disposed bag.
                    tmpDisposeBag.dispose()
                })
            .on("reconnect", Emitter.Listener { _ ->
                Print.v(TAG, "socket reconnect")
                isConnected = true
            })
            .on("error",
                Emitter.Listener { os->
                    os.forEach {
                        Print.w(TAG, "socket on error!! -> $it")
                    }
                    isConnected = false
                })
            .on("res", Emitter.Listener { os ->
                val datJson = os.first() ?: return@Listener
                try {
                    handleResponse(datJson as JSONObject)
                } catch(e: Exception){
                }
            })
            .on("cus_pong",
                Emitter.Listener { _ ->
                })
        // The connection opens asynchronously; the outcome arrives only through the connect, error
        // and disconnect listeners above.
        socket!!.connect()
        val msg = context.getString(R.string.socket_not_connected_err)
        Print.e(TAG, msg)
        return


    }


    /**
     * In this and the other sending methods, OK is posted once emit returns, with no server
     * acknowledgement awaited. Fail, by contrast, is called directly on the caller's thread.
     */
    fun masterEnter(roomId: String, callback: ResAsyncCallback<Boolean>?){
        if(isConnected){
            Thread(Runnable {
                val data = JSONObject()
                data.put(ACTION, SocketAction.enterMaster.value.toString())
                data.put(ROOM_ID, roomId)
                socket?.emit(MASTER, data)
                uiHandler.post{
                    callback?.OK(true)
                }
            }, TAG)
                .start()
        } else {
            val msg = context.getString(R.string.socket_not_connected_err)
            callback?.Fail(msg)
        }
    }

    fun clientEnter(student: Student, roomId: String, callback: ResAsyncCallback<Boolean>?){
        Print.v(TAG, "let's enter cli, isConnected?: $isConnected")

        // A student without a uid takes the else branch and receives the same not-connected
        // message even when the socket is up.
        if(isConnected && student.uid != null) {
            Thread(Runnable {
                val data = JSONObject()
                data.put(ACTION, SocketAction.enterCli.value.toString())
                data.put(ROOM_ID, roomId)
                data.put("id", student.uid!!)
                socket?.emit(CLIENT, data)

                uiHandler.post {
                    Print.w(TAG, "cli enter ok?!")
                    callback?.OK(true)
                }
            }, TAG)
                .start()
        } else {
            val msg = context.getString(R.string.socket_not_connected_err)
            callback?.Fail(msg)
        }
    }



    fun distribute(dat: JSONObject, roomId: String, to: String?, callback: ResAsyncCallback<Boolean>?){
        if(isConnected){
            Thread(Runnable {
                val data = JSONObject()
                data.put(ACTION, SocketAction.distribute.value.toString())
                data.put(ROOM_ID, roomId)
                data.put(DATA, dat)
                // When to is null, DEST is omitted from the message entirely.
                if(to != null){
                    data.put(DEST, to)
                }

                socket?.emit(MASTER, data)
                uiHandler.post{
                    callback?.OK(true)
                }
            }, TAG)
                .start()
        } else {
            val msg = context.getString(R.string.socket_not_connected_err)
            callback?.Fail(msg)
        }
    }
    /**
     * Unlike the other senders, this has no callback and does nothing at all when not connected.
     */
    fun upload(dat: JSONObject, roomId: String, to: String?){
        if(isConnected){
            Thread(Runnable {
                val data = JSONObject()
                data.put(ACTION, SocketAction.toMaster.value.toString())
                data.put(ROOM_ID, roomId)
                if(to!= null) {
                    data.put(DEST, to)
                }
                data.put(DATA, dat)
                socket?.emit(CLIENT, data)
            }, TAG)
                .start()
        }
    }

    fun close(room: String, callback: ResAsyncCallback<Boolean>?){
        Print.e(TAG, "close socket called")
        if(isConnected){
            Thread(Runnable {
                val data = JSONObject()
                data.put(ACTION, SocketAction.close.value.toString())
                data.put(ROOM_ID, room)
                socket?.emit(MASTER, data)
                uiHandler.post{
                    callback?.OK(true)
                }
            }, TAG)
                .start()
        } else {
            val msg = context.getString(R.string.socket_not_connected_err)
            callback?.Fail(msg)
        }
    }

    fun send(audio: File, room: String, callback: ResAsyncCallback<Boolean>?){
        if(isConnected){
            Thread(Runnable {
                // The whole file is read into memory on the worker thread. The bytes go under
                // DATA, which the voice branch of handleResponse reads back with a ByteArray cast.
                val buffer = audio.readBytes()

                val data = JSONObject()
                data.put(ACTION, SocketAction.voice.value.toString())
                data.put(ROOM_ID, room)
                data.put(DATA, buffer)
                socket?.emit(MASTER, data)
                uiHandler.post{
                    callback?.OK(true)
                }
            }, TAG)
                .start()
        } else {
            val msg = context.getString(R.string.socket_not_connected_err)
            callback?.Fail(msg)
        }
    }


    // handling response
    private fun handleResponse(datJson: JSONObject){
        // Messages without an integer action, or with a code SocketAction.build does not map, are
        // dropped here before any callback runs.
        val action = try {
            SocketAction.build(datJson.getInt(ACTION))
        } catch (e: Exception){
            null
        } ?: return // Unknown action!!



        when(action){
            // errored..
            SocketAction.error ->{
                try{
                    // The ERROR field carries another action code. It is reported only when build
                    // maps it to a SocketAction.
                    val err = datJson.getInt(ERROR)
                    val act = SocketAction.build(err)
                    if(act != null) {
                        uiHandler.post {
                            socketCallback.error(act)
                        }
                    }
                } catch (e: Exception){

                }
            }

            SocketAction.enterMaster -> {
                Print.e(TAG, "master enter signal received..")
                // A missing or non-string DATA field ends handling silently.
                val msg = try { datJson.getString(DATA) } catch (e: Exception){ null } ?: return
                uiHandler.post { socketCallback.master(msg, null) }
            }
            SocketAction.enterCli -> {
                try{
                    Print.e(TAG, "cli enter confirmed from master..")
                    val to = datJson.getString(DEST)
                    val data = datJson.getJSONObject(DATA)
                    // When DEST is "master", DATA is the Student itself and client gets a null
                    // session. Otherwise DATA holds a "master" string and a "peripheral" Student
                    // object, for example {"master":"s1","peripheral":{...}}, which gives
                    // client(student, "s1").
                    if(to == MASTER){
                        val cli = Gson().fromJson(data.toString(), Student::class.java)
                        uiHandler.post{
                            socketCallback.client(cli, null)
                        }
                    } else {
                        val mSession = data.getString(MASTER)
                        val client = Gson().fromJson(data.getJSONObject(CLIENT).toString(), Student::class.java)
                        uiHandler.post{
                            socketCallback.client(client, mSession)
                        }
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }

            SocketAction.distribute -> {
                try{
                    val data = datJson.getJSONObject(DATA)
                    // getJSONObject throws rather than returning null when DATA is missing or not
                    // an object, so that case ends in the catch.
                    if(data != null) {
                        uiHandler.post {
                            socketCallback.distribute(data)
                        }
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }

            }
            SocketAction.toMaster -> {
                try{
                    val data = datJson.getJSONObject(DATA)
                    if(data != null) {
                        uiHandler.post {
                            socketCallback.upload(data)
                        }
                    }
                } catch (e: Exception){

                }
            }
            SocketAction.close -> {
                uiHandler.post{
                    socketCallback.close()
                }
            }
            SocketAction.exit ->{
                val sid = try{
                    datJson.getString(DATA)
                } catch (e: Exception){
                // The exit callback receives the DATA string; without one the message is ignored.
                null} ?: return

                uiHandler.post{
                    socketCallback.exit(sid)
                }
            }

            SocketAction.voice -> {
                try{
                    // Any DATA value that is not a ByteArray makes the cast throw, and the message
                    // is dropped without a callback.
                    val audios = datJson.get(DATA) as ByteArray
                    uiHandler.post{
                        socketCallback.audio(audios)
                    }
                } catch (e: Exception){

                }
            }
        }
    }

    /**
     * A Handler made with no arguments binds to the Looper of the constructing thread, so
     * SocketHandler must be built on a Looper thread such as the main thread, and all posted
     * callbacks run there.
     */
    private val uiHandler = Handler()
}
