/*
 * Lets the Dart side push car connection, browse content, playback, queue and error updates into a
 * Kotlin implementation of this interface. setUp builds one BasicMessageChannel for each interface
 * method, and every channel shares the lazily created codec. Each channel name is the method name
 * plus an optional suffix. Each handler reads the first element of the incoming list, casts it to
 * the method's parameter type and calls the implementation. It then replies with a one-element
 * list holding null on success, or the wrapped exception on failure.
 */
package com.belvolix.androidauto.roon_android_auto_native

import androidauto.pigeon.AndroidAutoError
import androidauto.pigeon.CarConnectionStatus
import androidauto.pigeon.CustomMessageCodec
import androidauto.pigeon.MessageEquality
import androidauto.pigeon.PlaybackStateDto
import androidauto.pigeon.QueueDto

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Every method returns nothing, so the reply only tells Dart whether the call threw.
 */
interface AndroidAutoHostApi {
  fun onCarConnectionChanged(status: CarConnectionStatus)
  fun onBrowseContentChanged(items: List<String>)
  fun onPlaybackStateChanged(state: PlaybackStateDto)
  fun onQueueChanged(queue: QueueDto)
  fun onError(error: AndroidAutoError)

  companion object {
    /** The codec used by AndroidAutoHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      CustomMessageCodec()
    }
    /** Sets up an instance of `AndroidAutoHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: AndroidAutoHostApi?, messageChannelSuffix: String = "") {
      // With suffix "car2" a name ends in ".onQueueChanged.car2". With no suffix, a name ends at
      // the method name.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block scopes its own channel value, so the five blocks can reuse the name.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.onCarConnectionChanged$separatedMessageChannelSuffix", codec)
        // A null api removes the handler on this name, so calling setUp with null unregisters all
        // five channels.
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The casts sit outside the try, so only exceptions thrown by the api call are wrapped
            // into a reply.
            val statusArg = args[0] as CarConnectionStatus
            val wrapped: List<Any?> = try {
              api.onCarConnectionChanged(statusArg)
              // The single null element marks success for a method that returns nothing.
              listOf(null)
            } catch (exception: Throwable) {
              // Any Throwable is caught here, Errors included, and its wrapped form is sent
              // instead of propagating.
              MessageEquality.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.onBrowseContentChanged$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The cast to List<String> is unchecked per element because of erasure, so a
            // non-string element only fails when it is read.
            val itemsArg = args[0] as List<String>
            val wrapped: List<Any?> = try {
              api.onBrowseContentChanged(itemsArg)
              listOf(null)
            } catch (exception: Throwable) {
              MessageEquality.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Same pattern as the first channel, carrying a PlaybackStateDto.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.onPlaybackStateChanged$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val stateArg = args[0] as PlaybackStateDto
            val wrapped: List<Any?> = try {
              api.onPlaybackStateChanged(stateArg)
              listOf(null)
            } catch (exception: Throwable) {
              MessageEquality.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.onQueueChanged$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val queueArg = args[0] as QueueDto
            val wrapped: List<Any?> = try {
              api.onQueueChanged(queueArg)
              listOf(null)
            } catch (exception: Throwable) {
              MessageEquality.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Same pattern again; a failure inside onError is itself wrapped and replied.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.onError$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val errorArg = args[0] as AndroidAutoError
            val wrapped: List<Any?> = try {
              api.onError(errorArg)
              listOf(null)
            } catch (exception: Throwable) {
              MessageEquality.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
