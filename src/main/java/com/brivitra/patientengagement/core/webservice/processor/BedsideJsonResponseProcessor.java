/*
 * Reads a JSON envelope object from a web response and turns it into the caller's requested type
 * or an exception. Field names inside the envelope are matched one by one: the "Response" value is
 * deserialized through Gson into the configured class, "ErrorMessage" is kept, three other known
 * string fields are read and dropped, and any other field is skipped. The stream is parsed fully
 * and the reader closed before the outcome is chosen, so a server error message takes precedence
 * over any parsed response.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * A web response processor for JSON responses from bedside
 */
public class BedsideJsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    /**
     * Target class for the "Response" value; when null, that value is skipped and getResponse
     * returns null unless an error message is present.
     */
    private Class<T> _type;

    public BedsideJsonResponseProcessor(Class<T> type){
        setResponseType(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResponseType(Class<T> type) {
        _type = type;
    }

    /**
     * Converts the web service response into a Response object.
     * @param responseStream The InputStream containing the response data. Will be closed when parsing completes.
     * @return The Response type created from the input stream.
     */
    @Override
    public T getResponse(InputStream responseStream, Map<String, List<String>> jsonHeaders) throws
            WebServiceFailedException {
        JsonReader reader = null;
        T responseObject = null;
        String errorMessage = null;

        try {
            Gson gson = GsonUtil.getGson();
            // Get the input stream with a buffered reader
            reader = new JsonReader(new BufferedReader(new InputStreamReader(responseStream)));
            // Throws IllegalStateException if the body is not a JSON object; that exception is
            // caught below and reported as a parsing error.
            reader.beginObject();
            while(reader.hasNext()){
                String name = reader.nextName();
                //Use peek to look at the next token
                if ( reader.peek() == JsonToken.NULL ) {
                    reader.skipValue();
                    continue;
                }

                switch (name) {
                    case "Response":
                        if (_type != null) {
                            // Gson consumes exactly this value from the shared reader, leaving it
                            // positioned on the next field name.
                            responseObject = gson.fromJson(reader, _type);
                        } else {
                            reader.skipValue();
                        }
                        break;
                    case "ErrorMessage":
                        errorMessage = reader.nextString();
                        break;
                    case "PatientFriendlyMessage":
                        // The value must still be consumed to keep the reader in step; a
                        // non-string value such as an object makes nextString throw
                        // IllegalStateException.
                        reader.nextString();
                        break;
                    case "PatientFriendlyMessageStringId":
                        reader.nextString();
                        break;
                    case "StackTrace":
                        reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();

        } catch (IOException | JsonSyntaxException | JsonIOException | IllegalStateException e) {
            // Syntax, I/O and token-type failures all map to one ResponseParsingError, with the
            // original exception as cause.
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Checked only after the whole object parsed, so {"Response":{...},"ErrorMessage":"x"}
        // throws WebServerError with "x" and the parsed object is discarded.
        if (errorMessage != null) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebServerError, errorMessage);
        } else {
            return responseObject;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType() {
        return "application/json";
    }
}
