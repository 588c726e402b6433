/*
 * Writes an ErrorBody as JSON of the shape
 * {"error":{"code","status","message","error-id"?,"details":[...]}}. serialize delegates to
 * writeFailure, which writes the fixed fields and then up to three typed entries in the details
 * array. Stack traces are included only when the instance properties allow failure details to be
 * shown to the user.
 */
package com.e1c.g5rt.server.webflux.support.failures.mapping.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ErrorBody;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

class RestErrorResponseSerializer extends JsonSerializer<ErrorBody> {

    private final IInstanceProperties properties;

    RestErrorResponseSerializer(IInstanceProperties properties) {
        this.properties = properties;
    }

    /**
     * The details array is always written, even when it ends up empty: for example [] when there
     * is no localized message, no JSON payload problem, and stack display is off.
     */
    public void writeFailure(ErrorBody value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException {

        jgen.writeStartObject();
        jgen.writeFieldName("error");
        jgen.writeStartObject();
        jgen.writeNumberField("code", value.getCode());
        jgen.writeStringField("status", value.getStatus());
        jgen.writeStringField("message", value.getMessage());
        // The error-id field is omitted entirely rather than written as null.
        if (value.getErrorId() != null) {
            jgen.writeStringField("error-id", value.getErrorId());
        }

        jgen.writeFieldName("details");
        jgen.writeStartArray();

        var localizedMessage = value.getLocalizedMessage();
        // A null or whitespace-only localized message yields no LocalizedMessage entry.
        if (localizedMessage != null && !localizedMessage.isBlank()) {
            jgen.writeStartObject();
            jgen.writeStringField("@type", "LocalizedMessage");

            // The locale tag is optional inside the entry, while the message is always written.
            if (value.getLocaleTag() != null) {
                jgen.writeStringField("locale", value.getLocaleTag());
            }

            jgen.writeStringField("message", localizedMessage);
            jgen.writeEndObject();
        }

        if (value.isIncorrectJsonPayload()) {
            jgen.writeStartObject();
            jgen.writeStringField("@type", "IncorrectJsonPayload");
            jgen.writeStringField("message", value.getIncorrectJsonMessage());
            jgen.writeEndObject();
        }

        // A cause alone is not enough. The instance setting must also allow it, otherwise the
        // stack stays out of the response.
        if (value.getCause() != null && properties.showFailureDetailsToUser()) {
            jgen.writeStartObject();
            jgen.writeStringField("@type", "Stack");
            jgen.writeStringField("stack", stackTraceOf(value.getCause()));
            jgen.writeEndObject();
        }

        jgen.writeEndArray();
        jgen.writeEndObject();
        jgen.writeEndObject();
    }


    /**
     * Tells Jackson which type this serializer is registered for.
     */
    @Override
    public Class<ErrorBody> handledType() {
        return ErrorBody.class;
    }

    @Nonnull
    private static String stackTraceOf(Throwable throwable) {
        final var writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @Override
    public void serialize(
        ErrorBody value,
        JsonGenerator gen,
        SerializerProvider serializers) throws IOException {

        writeFailure(value, gen, serializers);
    }
}
