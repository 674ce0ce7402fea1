// Stand-in for the Flutter embedding's MethodChannel. A call travels as the list [method, arguments]
// and its answer as [result] (success), [code, message, details] (error) or no bytes (not
// implemented), each encoded with StandardMessageCodec.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // The embedding's codec writes the method and arguments as two bare values and puts
        // replies behind a 0 or 1 envelope byte, so these list bytes do not match it.
        messenger.send(name, codec.encodeMessage(Arrays.asList(method, arguments)), callback == null ? null : bytes -> {
            List<?> answer = (List<?>) codec.decodeMessage(bytes);
            if (answer == null) callback.notImplemented();
            else if (answer.size() == 1) callback.success(answer.get(0));
            else callback.error((String) answer.get(0), (String) answer.get(1), answer.get(2));
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (bytes, reply) -> {
            List<?> call = (List<?>) codec.decodeMessage(bytes);
            Result result = new Result() {
                @Override public void success(Object result) {
                    reply.reply(codec.encodeMessage(Collections.singletonList(result)));
                }

                @Override public void error(String code, String message, Object details) {
                    reply.reply(codec.encodeMessage(Arrays.asList(code, message, details)));
                }

                @Override public void notImplemented() {
                    reply.reply(null);
                }
            };
            // As in the embedding, a handler that throws answers Dart with an error reply.
            try {
                handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), result);
            } catch (RuntimeException e) {
                // The embedding also sends the stack trace; here no details go with the error.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
