/*
 * Holds one lazily built Gson that writes byte arrays as Base64 strings and reads them back. It
 * also holds a TypeAdapterFactory that turns parameterized maps into arrays of Key/Value objects
 * and back. getGson is synchronized, so callers on any thread share one instance. ListToMapAdapter
 * is not registered on that Gson; whoever needs it adds it to a GsonBuilder.
 */
package com.brivitra.patientengagement.core.utilities;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Gson set up for the portal's JSON: binary data is sent as Base64 text.
 */
public class GsonUtil {
    /**
     * Built on first use inside getGson and guarded by the class lock.
     */
    private static Gson _gson;

    private GsonUtil() {
    }

    public static synchronized Gson getGson() {
        if (_gson == null) {
            _gson = new GsonBuilder()
                    .registerTypeAdapter(byte[].class, new Base64Adapter())
                    .create();
        }
        return _gson;
    }

    private static class Base64Adapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            // NO_WRAP keeps the output on one line; Android's DEFAULT flag would put a newline
            // after every 76 characters.
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return Base64.decode(json.getAsString(), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                // Malformed Base64 becomes a JsonParseException, so it surfaces as Gson's usual
                // parse error.
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Reads a map sent as a list of key/value pairs, [{"Key": ..., "Value": ...}], as the portal
     * sends maps whose keys are objects; writes it back the same way.
     */
    public static class ListToMapAdapter implements TypeAdapterFactory {
        private static final String KEY = "Key";
        private static final String VALUE = "Value";

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so raw Maps and all
            // non-map types go to other adapters.
            if (!Map.class.isAssignableFrom(type.getRawType()) || !(type.getType() instanceof ParameterizedType)) {
                return null;
            }
            // For Map<K, V>, argument 0 is K and argument 1 is V; each gets Gson's own adapter, so
            // object keys are written as full JSON values, not as strings.
            Type[] arguments = ((ParameterizedType) type.getType()).getActualTypeArguments();
            TypeAdapter<Object> keyAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(arguments[0]));
            TypeAdapter<Object> valueAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(arguments[1]));
            return (TypeAdapter<T>) new PairListAdapter(keyAdapter, valueAdapter);
        }

        private static class PairListAdapter extends TypeAdapter<Map<Object, Object>> {
            private final TypeAdapter<Object> _keyAdapter;
            private final TypeAdapter<Object> _valueAdapter;

            PairListAdapter(TypeAdapter<Object> keyAdapter, TypeAdapter<Object> valueAdapter) {
                _keyAdapter = keyAdapter;
                _valueAdapter = valueAdapter;
            }

            @Override
            public void write(JsonWriter out, Map<Object, Object> map) throws IOException {
                if (map == null) {
                    out.nullValue();
                    return;
                }
                // E.g. a map from a key written as {"Id":1} to 5 becomes
                // [{"Key":{"Id":1},"Value":5}].
                out.beginArray();
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    out.beginObject();
                    out.name(KEY);
                    _keyAdapter.write(out, entry.getKey());
                    out.name(VALUE);
                    _valueAdapter.write(out, entry.getValue());
                    out.endObject();
                }
                out.endArray();
            }

            @Override
            public Map<Object, Object> read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                Map<Object, Object> map = new LinkedHashMap<>();
                in.beginArray();
                while (in.hasNext()) {
                    // Reset for each pair; a pair without Key or Value stores null for the missing
                    // part, and other names are skipped.
                    Object key = null;
                    Object value = null;
                    in.beginObject();
                    while (in.hasNext()) {
                        String name = in.nextName();
                        if (KEY.equals(name)) {
                            key = _keyAdapter.read(in);
                        } else if (VALUE.equals(name)) {
                            value = _valueAdapter.read(in);
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                    // put replaces the value of an equal key, so the last duplicate wins while
                    // LinkedHashMap keeps the key's first position.
                    map.put(key, value);
                }
                in.endArray();
                return map;
            }
        }
    }
}
