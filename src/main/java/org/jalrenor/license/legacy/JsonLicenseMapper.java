/*
 * Converts license objects to and from JSON bytes with the Jackson 1.x API. LicenseSigner uses it
 * between its encryption step and SignedLicense.
 */
package org.jalrenor.license.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.exception.LicenseRuntimeException;

class JsonLicenseMapper {

    /**
     * Writes UTF-8 JSON into an in-memory buffer and leaves out null-valued properties. An
     * IOException becomes an unchecked LicenseRuntimeException, so callers see no checked failure.
     */
    byte[] serialize(Object license) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            JsonFactory jf = createJsonFactory();
            JsonGenerator generator = jf.createJsonGenerator(out, JsonEncoding.UTF8);
            ObjectMapper objectMapper = new ObjectMapper(jf);
            objectMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            generator.setCodec(objectMapper);
            generator.writeObject(license);
        } catch (IOException e) {
            throw new LicenseRuntimeException("Failed to serialize license", e);
        }
        return out.toByteArray();
    }

    <T> T deserialize(byte[] bytes, Class<T> objectType) throws LicenseException {
        try {
            JsonFactory jf = createJsonFactory();
            JsonParser jp = jf.createJsonParser(bytes);
            jp.setCodec(new ObjectMapper());
            return jp.getCodec().readValue(jp, objectType);
        } catch (IOException e) {
            throw new LicenseException("License is invalid", e);
        }
    }

    /**
     * Creates a new factory on each call, so no parser or generator state carries over between
     * calls.
     */
    private JsonFactory createJsonFactory() {
        return new JsonFactory();
    }
}
