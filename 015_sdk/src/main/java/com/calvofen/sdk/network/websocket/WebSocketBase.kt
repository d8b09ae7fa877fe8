/*
 * Keeps at most one WebSocketProxy for subclasses. connect replaces any existing proxy with a new
 * one built from the environment's version name. close tears the proxy down and clears the field.
 * The state queries fall back to CLOSED when no proxy is held; isInit only says a proxy exists,
 * while isOpen also asks the proxy.
 */
package com.calvofen.sdk.network.websocket

import com.calvofen.sdk.services.authenticate.WebSocketExpandedState
import com.calvofen.sdk.services.authenticate.WebSocketState
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder
import com.calvofen.sdk.utils.Opt

open class WebSocketBase(
    protected val environmentHolder: AbstractCalvofenEnvironmentHolder
) {

    protected var webSocketProxy: WebSocketProxy? = null

    /**
     * Listeners are detached before the old proxy is cancelled and shut down, and the field is
     * then overwritten by createProxy rather than nulled.
     */
    protected fun connect(enablePing: Boolean) {
        if (null != webSocketProxy) {
            webSocketProxy!!.removeListeners() // remove all listeners
            webSocketProxy!!.cancel() // close the previous
            webSocketProxy!!.disconnect() // shutdown the previous thread
        }
        createProxy(enablePing)
    }

    /**
     * Unlike connect, listeners are removed last here, and the field is cleared so isInit turns
     * false.
     */
    private fun disconnect() {
        if (null != webSocketProxy) {
            webSocketProxy!!.cancel()
            webSocketProxy!!.disconnect()
            webSocketProxy!!.removeListeners()
        }
        webSocketProxy = null
    }

    private fun createProxy(enablePing: Boolean) {
        webSocketProxy = WebSocketProxy(environmentHolder.versionName, enablePing)
    }

    open fun close() {
        disconnect()
    }

    open fun isOpen(): Boolean {
        return null != webSocketProxy && webSocketProxy!!.isOpen
    }

    open fun isInit(): Boolean {
        return null != webSocketProxy
    }

    open fun expandedSocketState(): WebSocketExpandedState {
        return Opt.of(webSocketProxy)
            .then { it.expandedSocketState() }
            .or(WebSocketExpandedState.CLOSED)
    }

    open fun socketState(): WebSocketState? {
        return Opt.of(webSocketProxy)
            .then { it.socketState() }
            .or(WebSocketState.CLOSED)
    }
}
