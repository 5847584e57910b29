package uz.akfadealer.desktop.app.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit.converter.Converter;
import retrofit.converter.JacksonConverter;

/**
 * JSON converter of the REST clients. Dates use Jackson's defaults (epoch milliseconds, ISO-8601
 * strings also read); properties the client does not know, such as back-references the server
 * sends, are skipped.
 */
public class DataConverter {

    public static Converter jackson() {
        // Without this setting, any field missing from the client classes would make the whole
        // response fail to convert.
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new JacksonConverter(mapper);
    }
}
