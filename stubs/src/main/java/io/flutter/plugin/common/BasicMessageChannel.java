// Stand-in for the Flutter embedding's BasicMessageChannel: messages through a MessageCodec over a
// BinaryMessenger.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : bytes -> callback.reply(codec.decodeMessage(bytes)));
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        // A handler that throws is not caught here, so the exception reaches the sender; the
        // embedding logs it and replies with null.
        messenger.setMessageHandler(name, handler == null ? null : (ByteBuffer bytes, BinaryMessenger.BinaryReply reply) ->
                handler.onMessage(codec.decodeMessage(bytes), answer -> reply.reply(codec.encodeMessage(answer))));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
