/*
 * Extends Flutter's standard message codec with tagged encodings for the plugin's enum and data
 * types. writeValue writes a one-byte tag and then a nested standard value: an enum as its integer
 * value widened to long, and a data class as the list from toList. readValueOfType reverses this
 * by tag, reading the nested value and rebuilding it through fromValue, fromList or decode.
 * Unknown tags and unmatched values fall through to the parent codec, so each tag must name the
 * same type in both methods.
 */
package androidauto.pigeon;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CustomMessageCodec extends StandardMessageCodec {
  @Override
  public Object readValueOfType(byte type, ByteBuffer buffer) {
    // The tag arrives as a signed byte, so each label casts its unsigned number: (byte) 129 is
    // -127, the same bits that stream.write(129) sends.
    switch (type) {
      case (byte) 129: {
        // The enum's value is read as a nested Long and narrowed to int for fromValue; a null
        // payload gives null rather than an enum.
        Long value = (Long) readValue(buffer);
        return value != null ? AndroidAutoErrorCode.Companion.fromValue((int) value.longValue()) : null;
      }
      // Tags 129 to 145 are enum types and all share this shape; the enum's own fromValue decides
      // what an unknown integer becomes.
      case (byte) 130: {
        Long value = (Long) readValue(buffer);
        return value != null ? LogLevel.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 131: {
        Long value = (Long) readValue(buffer);
        return value != null ? MediaItemType.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 132: {
        Long value = (Long) readValue(buffer);
        return value != null ? ChildrenStyle.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 133: {
        Long value = (Long) readValue(buffer);
        return value != null ? MediaItemIcon.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 134: {
        Long value = (Long) readValue(buffer);
        return value != null ? SingleItemStyle.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 135: {
        Long value = (Long) readValue(buffer);
        return value != null ? PlaybackState.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 136: {
        Long value = (Long) readValue(buffer);
        return value != null ? CarConnectionStatus.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 137: {
        Long value = (Long) readValue(buffer);
        return value != null ? ShuffleMode.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 138: {
        Long value = (Long) readValue(buffer);
        return value != null ? RepeatMode.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 139: {
        Long value = (Long) readValue(buffer);
        return value != null ? FavoriteState.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 140: {
        Long value = (Long) readValue(buffer);
        return value != null ? RadioState.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 141: {
        Long value = (Long) readValue(buffer);
        return value != null ? PlayAction.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 142: {
        Long value = (Long) readValue(buffer);
        return value != null ? ObjectType.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 143: {
        Long value = (Long) readValue(buffer);
        return value != null ? SearchCategory.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 144: {
        Long value = (Long) readValue(buffer);
        return value != null ? RadioMode.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 145: {
        Long value = (Long) readValue(buffer);
        return value != null ? PlayResult.Companion.fromValue((int) value.longValue()) : null;
      }
      case (byte) 146: {
        // readValue consumes the nested value's own type byte and body, which leaves the buffer
        // positioned after this payload for the next read.
        Object value = readValue(buffer);
        // A payload that is not a List, null included, gives null instead of a cast failure.
        List list = value instanceof List ? (List) value : null;
        return list != null ? MediaItemDto.Companion.fromList(list) : null;
      }
      case (byte) 147: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? ChildrenResult.Companion.fromList(list) : null;
      }
      case (byte) 148: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        // SearchQuery, SearchResult, PlayRequest and UiStringsDto are rebuilt through decode, and
        // the other data types through fromList; both take the field list that toList wrote.
        return list != null ? SearchQuery.Companion.decode(list) : null;
      }
      case (byte) 149: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? SearchResult.Companion.decode(list) : null;
      }
      case (byte) 150: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? PlayRequest.Companion.decode(list) : null;
      }
      case (byte) 151: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? PlaybackStateDto.Companion.fromList(list) : null;
      }
      case (byte) 152: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? QueueDto.Companion.fromList(list) : null;
      }
      case (byte) 153: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? QueueItemDto.Companion.fromList(list) : null;
      }
      case (byte) 154: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? AndroidAutoError.Companion.fromList(list) : null;
      }
      case (byte) 155: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? PageRequest.Companion.fromList(list) : null;
      }
      case (byte) 156: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? UiStringsDto.Companion.decode(list) : null;
      }
      case (byte) 157: {
        Object value = readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        return list != null ? LogEntry.Companion.fromList(list) : null;
      }
      // Tags outside 129 to 157 go to the standard codec, which handles its own built-in types.
      default:
        return super.readValueOfType(type, buffer);
    }
  }

  @Override
  public void writeValue(ByteArrayOutputStream stream, Object value) {
    // The checks run in order and the first instanceof match wins; each branch returns after
    // writing its tag and payload, so nothing is written twice.
    if (value instanceof AndroidAutoErrorCode) {
      // write keeps only the low eight bits, so 129 goes out as a single byte that reads back as
      // (byte) 129.
      stream.write(129);
      // Widening getValue to long before the recursive call makes the standard codec encode a
      // Long, which is what readValueOfType casts the payload to.
      writeValue(stream, (long) ((AndroidAutoErrorCode) value).getValue());
      return;
    }
    if (value instanceof LogLevel) {
      stream.write(130);
      writeValue(stream, (long) ((LogLevel) value).getValue());
      return;
    }
    if (value instanceof MediaItemType) {
      stream.write(131);
      writeValue(stream, (long) ((MediaItemType) value).getValue());
      return;
    }
    if (value instanceof ChildrenStyle) {
      stream.write(132);
      writeValue(stream, (long) ((ChildrenStyle) value).getValue());
      return;
    }
    if (value instanceof MediaItemIcon) {
      stream.write(133);
      writeValue(stream, (long) ((MediaItemIcon) value).getValue());
      return;
    }
    if (value instanceof SingleItemStyle) {
      stream.write(134);
      writeValue(stream, (long) ((SingleItemStyle) value).getValue());
      return;
    }
    if (value instanceof PlaybackState) {
      stream.write(135);
      writeValue(stream, (long) ((PlaybackState) value).getValue());
      return;
    }
    if (value instanceof CarConnectionStatus) {
      stream.write(136);
      writeValue(stream, (long) ((CarConnectionStatus) value).getValue());
      return;
    }
    if (value instanceof ShuffleMode) {
      stream.write(137);
      writeValue(stream, (long) ((ShuffleMode) value).getValue());
      return;
    }
    if (value instanceof RepeatMode) {
      stream.write(138);
      writeValue(stream, (long) ((RepeatMode) value).getValue());
      return;
    }
    if (value instanceof FavoriteState) {
      stream.write(139);
      writeValue(stream, (long) ((FavoriteState) value).getValue());
      return;
    }
    if (value instanceof RadioState) {
      stream.write(140);
      writeValue(stream, (long) ((RadioState) value).getValue());
      return;
    }
    if (value instanceof PlayAction) {
      stream.write(141);
      writeValue(stream, (long) ((PlayAction) value).getValue());
      return;
    }
    if (value instanceof ObjectType) {
      stream.write(142);
      writeValue(stream, (long) ((ObjectType) value).getValue());
      return;
    }
    if (value instanceof SearchCategory) {
      stream.write(143);
      writeValue(stream, (long) ((SearchCategory) value).getValue());
      return;
    }
    if (value instanceof RadioMode) {
      stream.write(144);
      writeValue(stream, (long) ((RadioMode) value).getValue());
      return;
    }
    // PlayResult at 145 is the last enum tag; data types start at 146, as on the read side.
    if (value instanceof PlayResult) {
      stream.write(145);
      writeValue(stream, (long) ((PlayResult) value).getValue());
      return;
    }
    // Data classes are flattened with toList and the list is written recursively, so every field
    // passes through this same method and nested enums or data classes get their own tags.
    if (value instanceof MediaItemDto) {
      stream.write(146);
      writeValue(stream, ((MediaItemDto) value).toList());
      return;
    }
    if (value instanceof ChildrenResult) {
      stream.write(147);
      writeValue(stream, ((ChildrenResult) value).toList());
      return;
    }
    if (value instanceof SearchQuery) {
      stream.write(148);
      writeValue(stream, ((SearchQuery) value).toList());
      return;
    }
    if (value instanceof SearchResult) {
      stream.write(149);
      writeValue(stream, ((SearchResult) value).toList());
      return;
    }
    if (value instanceof PlayRequest) {
      stream.write(150);
      writeValue(stream, ((PlayRequest) value).toList());
      return;
    }
    if (value instanceof PlaybackStateDto) {
      stream.write(151);
      // This list comes from toList and must have the field order that
      // PlaybackStateDto.fromList reads back under tag 151.
      writeValue(stream, ((PlaybackStateDto) value).toList());
      return;
    }
    if (value instanceof QueueDto) {
      stream.write(152);
      writeValue(stream, ((QueueDto) value).toList());
      return;
    }
    if (value instanceof QueueItemDto) {
      stream.write(153);
      writeValue(stream, ((QueueItemDto) value).toList());
      return;
    }
    if (value instanceof AndroidAutoError) {
      stream.write(154);
      writeValue(stream, ((AndroidAutoError) value).toList());
      return;
    }
    if (value instanceof PageRequest) {
      stream.write(155);
      writeValue(stream, ((PageRequest) value).toList());
      return;
    }
    if (value instanceof UiStringsDto) {
      // UiStringsDto is written with toList but read back through decode, so the two must agree on
      // field order.
      stream.write(156);
      writeValue(stream, ((UiStringsDto) value).toList());
      return;
    }
    if (value instanceof LogEntry) {
      stream.write(157);
      writeValue(stream, ((LogEntry) value).toList());
      return;
    }
    // Any value not matched above, such as a string, number, list or map, is encoded by the
    // standard codec; custom values nested inside lists or maps come back into this override
    // through its recursive writeValue calls.
    super.writeValue(stream, value);
  }
}
