/*
 * Sends JSON commands over a websocket and matches each reply to its caller by transaction id.
 * `send` builds a COMMAND transaction, stores its solver in `transactions` and writes it; writes
 * that fail go to `cmdQueued` and are re-sent when a CONNECTED state event arrives. Incoming text
 * is routed by its type: responses resolve the stored solver, errors reject it, and layer events
 * are flattened and posted to the event bus. While connected, a repeating runnable rejects
 * transactions older than the timeout, and `close` rejects all that remain. The transaction map,
 * the id counter and the queue are only changed on the handler thread.
 */
package com.calvofen.sdk.network.websocket

import android.os.Handler
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.calvofen.promise.Promise
import com.calvofen.promise.solve.PromiseExec
import com.calvofen.promise.solve.PromiseSolver
import com.calvofen.promise.solve.Solver
import com.calvofen.sdk.events.error.HttpException
import com.calvofen.sdk.events.error.SocketErrorRtsEvent
import com.calvofen.sdk.events.sdk.RtsLayersEvent
import com.calvofen.sdk.events.sdk.SocketStateChangeRtsEvent
import com.calvofen.sdk.logger.CalvofenLogger
import com.calvofen.sdk.services.RtsHttp
import com.calvofen.sdk.services.authenticate.WebSocketState
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder
import com.calvofen.sdk.utils.Opt
import com.calvofen.sdk.utils.handlers.Handlers
import java.net.SocketException
import okhttp3.WebSocket
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RtsWebSocket(environmentHolder: AbstractCalvofenEnvironmentHolder, private val rtsHttp: RtsHttp) : WebSocketBase(environmentHolder) {
    private val logger: CalvofenLogger = CalvofenLogger("${this::class.java.simpleName}")

    private val objectMapper = ObjectMapper()

    /**
     * Incremented before each use, so the first command gets id 1.
     */
    private var transactionId = 0

    // commands that could not be sent yet, flushed once the socket is connected
    private var cmdQueued: ArrayList<String> = arrayListOf()

    /**
     * The timestamp is the send time in milliseconds, read by the expiry scan; the solver settles
     * the inner promise created in `send`.
     */
    private class TransactionData(var timestamp: Long,
                                  var solver: Solver<JsonNode>
    )

    /**
     * Pending commands keyed by transId. An entry leaves on response, error, expiry or close, so a
     * late reply for a removed id finds nothing and is ignored.
     */
    private val transactions: MutableMap<Int, TransactionData> = HashMap()

    companion object {
        // The expiry scan runs every 1000 ms and rejects entries older than 10000 ms. For example,
        // a command sent at t=0 is still pending at t=10000 (not strictly greater), so it is
        // rejected at the scan near t=11000.
        private const val TRANSACTION_VALIDATION_INTERVAL = 1000L
        private const val TRANSACTION_TIMEOUT_MS = 10000L

        private val eventBus: EventBus = EventBus.getDefault()
    }

    /**
     * Posting all map and queue work to this one thread serializes it without locks.
     */
    private val handler: Handler = Handlers.forThread("HANDLER_THREAD_SOCKETS")

    /**
     * Keeps start from scheduling the validator twice; the runnable reposts itself only while this
     * is true.
     */
    private var checkingTransactions = false

    private val transactionsValidator: Runnable = object: Runnable {
        override fun run() {
            if(checkingTransactions) {
                clearExpiredTransactions()
                handler.postDelayed(this, TRANSACTION_VALIDATION_INTERVAL)
            }
        }
    }

    private val listener: SocketListener = object : SocketListener {
        override fun onConnect(webSocket: WebSocket) {
            logger.d("Websocket connected to server")
        }

        override fun onTextMessage(message: String) {
            try {
                // This first parse only reads the type, and each handler parses the full text
                // again. Handler parse failures are also caught here, and unknown types are
                // dropped.
                val msg = objectMapper.readValue<RtsMessage>(message, RtsMessage::class.java) ?: return
                when (msg.type) {
                    RtsMessageType.RESPONSE -> handleResponse(message)
                    RtsMessageType.EVENT-> handleEvent(message)
                    RtsMessageType.ERROR-> handleError(message)
                    else -> {

                    }
                }
            } catch (e: JsonProcessingException) {
                logger.e("failed to decode transaction message json := ${e.message}")
            }
        }

        override fun onError(exception: HttpException) {
            logger.d("onError: http exception for socket ${exception.code} (message) ${exception?.response?.message()}")
            logger.d("onError: http exception for socket (body) ${Opt.of(exception.response?.body()).then { it.toString() }}")
            eventBus.post(SocketErrorRtsEvent(exception.code, "Error ${exception.message}"))
        }

        override fun onClose() {
            logger.d("Websocket closed")
        }

        override fun onStateChanged(newState: WebSocketState) {
            logger.d("onStateChanged: newState:=$newState")
            // These events come back into this class's `onEvent`, which starts or stops expiry and
            // flushes the queue.
            eventBus.post(SocketStateChangeRtsEvent(newState))
        }

        override fun onDisconnected() {
            logger.d("Websocket disconnect by server")
        }

        override fun onReconnecting() {
            logger.d("Websocket reconnecting")
        }

        override fun onConnecting() {
            eventBus.post(SocketStateChangeRtsEvent(WebSocketState.CONNECTING))
        }
    }

    private fun handleResponse(message: String?) {
        // Parsing happens on the socket callback, but the map lookup is posted so that it runs on
        // the handler thread.
        val response = objectMapper.readValue<RtsTransactionResponse>(message, RtsTransactionResponse::class.java) ?: return
        handler.post {
            val transactionData = transactions.remove(response.transId)
            val solver = Opt.of(transactionData).then { it.solver }.orNull()
            solver?.let {
                it.resolve(response.data)
            }
        }
    }

    private fun handleEvent(message: String?) {
        val event = objectMapper.readValue<RtsEventMessage>(message, RtsEventMessage::class.java) ?: return
        when (event.name) {
            RtsEvents.LAYERS-> {
                // The same text is parsed again as layers, and the medias node is converted to a
                // name-to-media map. All layers are joined into one list, so two medias with 2 and
                // 3 layers post 5. If data or medias is missing, nothing is posted.
                val layers = objectMapper.readValue<RtsLayers>(message, RtsLayers::class.java) ?: return
                val medias: Map<String, RtsLayersMedia>? = objectMapper.convertValue(
                        layers.data?.medias ?: return,
                        object : TypeReference<Map<String, RtsLayersMedia>>() {}
                )
                val list = ArrayList<RtsLayersDataLayer>()
                medias?.values?.forEach {
                    list.addAll(it.layers)
                }
                eventBus.post(RtsLayersEvent(list))
            }
            else -> {

            }
        }
    }

    private fun handleError(message: String?) {
        val errorMsg = objectMapper.readValue<RtsErrorMessage>(message, RtsErrorMessage::class.java) ?: return
        handler.post {
            // The rejection message carries the error data's text, or "null" when there is none.
            val transactionData = transactions.remove(errorMsg.transId)
            val solver = Opt.of(transactionData).then { it.solver }.orNull()
            solver?.let {
                logger.e("Transaction error")
                it.reject(SocketException("Transaction error: ${Opt.of(errorMsg.data).then { it.toString() }.or("null")}"))
            }
        }
    }

    /**
     * Registers only once, so repeated connects do not subscribe twice. `webSocketProxy` is
     * dereferenced with !! straight after `super.connect`, so it must be set by then.
     */
    fun connect(socketUrl: String): Boolean {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
        super.connect(true)
        webSocketProxy!!.addListener(listener)
        return webSocketProxy!!.connect(socketUrl, rtsHttp.okHttpClient, null)
    }

    /**
     * Posted from `close`, so it runs on the handler thread after work that was already queued.
     */
    private fun clearAllTransactions() {
        for (data in transactions.values) {
            data.solver.reject(SocketException("Socket closing"))
        }
        transactions.clear()
    }

    private fun clearExpiredTransactions() {
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        val it = transactions.iterator()
        while (it!!.hasNext()) {
            val data = it.next().value
            if (System.currentTimeMillis() - data.timestamp > TRANSACTION_TIMEOUT_MS) {
                data.solver.reject(SocketException("Socket closing"))
                it.remove()
            }
        }
    }

    /**
     * Unregistering first means the CLOSED event posted at the end does not reach this instance's
     * `onEvent`. Expiry stops before the remaining transactions are rejected.
     */
    override fun close() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
        if (webSocketProxy != null) {
            webSocketProxy!!.removeListener(listener)
            super.close()
        }
        stopTransactionValidation()
        handler.post { clearAllTransactions() }
        eventBus.post(SocketStateChangeRtsEvent(WebSocketState.CLOSED))
    }

    private fun startTransactionValidation() {
        if (!checkingTransactions) {
            logger.d("startTransactionValidation")
            checkingTransactions = true
            handler.postDelayed(transactionsValidator, TRANSACTION_VALIDATION_INTERVAL)
        }
    }

    private fun stopTransactionValidation() {
        if (checkingTransactions) {
            logger.d("stopTransactionValidation")
            checkingTransactions = false
            handler.removeCallbacks(transactionsValidator)
        }
    }

    /**
     * Two promises are chained. The inner one is settled by the solver stored in `transactions`,
     * and its JsonNode is converted to `responseClass` to settle the outer one. A serialization
     * failure rejects the outer promise directly and leaves the inner one unsettled. The entry is
     * stored before the write, so a queued command can still expire, counted from its first
     * attempt.
     */
    fun <V> send(cmd: RtsCommand, responseClass: Class<V>?): Promise<V> {
        return Promise(PromiseSolver<V> { awaitSolver ->
            Promise(PromiseSolver<JsonNode> { sol ->
                handler.post {
                    try {
                        val transaction = RtsTransaction()
                        transactionId++
                        transaction.transId = transactionId
                        transaction.name = cmd.name
                        transaction.type = RtsMessageType.COMMAND
                        transaction.data = objectMapper.valueToTree(cmd)


                        val cmdMsg = objectMapper.writeValueAsString(transaction)

                        transactions[transaction.transId] = TransactionData(System.currentTimeMillis(), sol)
                        send(cmdMsg)
                    } catch (e: JsonProcessingException) {
                        awaitSolver.reject(e)
                    }
                }
            })
                    .then(PromiseExec<JsonNode, Any?> { response, _ -> awaitSolver.resolve(objectMapper.treeToValue(response, responseClass)) })
                    .error { error -> awaitSolver.reject(error!!) }
        })
    }

    /**
     * Returns false when there is no proxy or the proxy write fails; the text is then queued for
     * the next CONNECTED event.
     */
    private fun send(cmd: String): Boolean {
        val success: Boolean = if (webSocketProxy != null) webSocketProxy!!.send(cmd) else false

        if (!success)
            cmdQueued.add(cmd)
        return success
    }


    /**
     * The list is swapped before the loop, so a send that fails again appends to the new queue
     * rather than to the list being iterated.
     */
    private fun dispatchQueuedMsg() {
        handler.post {
            val msgs = cmdQueued
            cmdQueued = ArrayList()
            for (msg in msgs) {
                send(msg)
            }
        }
    }

    /**
     * Delivered on the main thread. CLOSING stops expiry, and CONNECTED starts it and re-sends
     * queued commands.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SocketStateChangeRtsEvent) {
        when (event.state) {
            WebSocketState.CLOSING -> stopTransactionValidation()
            WebSocketState.CONNECTED -> {
                startTransactionValidation()
                dispatchQueuedMsg()
            }
            else -> {
            }
        }
    }
}
